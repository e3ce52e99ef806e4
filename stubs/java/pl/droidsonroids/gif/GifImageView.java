package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for android-gif-drawable's GifImageView. The served library decodes through a native
 * Android library (libpl_droidsonroids_gif.so), which can't load on the JVM under Robolectric: even a
 * plain image in a GifImageView fails to inflate. Here it is an ImageView; the placeholder art is
 * still, so there is no animation to freeze.
 */
public class GifImageView extends ImageView {
    private boolean freezesAnimation;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The flag is only stored in this stub and nothing reads it, unlike the library.
     */
    public void setFreezesAnimation(boolean freezesAnimation) {
        this.freezesAnimation = freezesAnimation;
    }
}
