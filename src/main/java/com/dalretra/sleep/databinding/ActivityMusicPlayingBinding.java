/*
 * Holds the playing screen's views, each found once by id under the given root when the binding is
 * built; a missing id leaves its field null.
 */
package com.dalretra.sleep.databinding;

import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalretra.sleep.R;
import com.dalretra.sleep.view.RotationView;

/** What the data-binding compiler would generate: the views of the layout, by id. */
public class ActivityMusicPlayingBinding extends LayoutBinding {
    /**
     * A TextureView draws its content as part of the view hierarchy, so it can be moved, faded and
     * layered under the controls like any view.
     */
    public final TextureView videoTextureView;
    public final RelativeLayout layoutControls;
    public final RelativeLayout layoutNav;
    public final RelativeLayout layoutPlay;
    public final Button btnSpeaker;
    public final Button btnPrev;
    public final RotationView rotationView;
    /**
     * btnPlay is an ImageView, not a Button, so code works with it through View members such as
     * click listeners and enabled state.
     */
    public final ImageView btnPlay;
    public final TextView tvTitle;
    public final TextView tvCategory;

    public ActivityMusicPlayingBinding(Object component, View root) {
        super(component, root);
        videoTextureView = root.findViewById(R.id.videoTextureView);
        layoutControls = root.findViewById(R.id.layoutControls);
        layoutNav = root.findViewById(R.id.layoutNav);
        layoutPlay = root.findViewById(R.id.layoutPlay);
        btnSpeaker = root.findViewById(R.id.btnSpeaker);
        btnPrev = root.findViewById(R.id.btnPrev);
        rotationView = root.findViewById(R.id.rotationView);
        btnPlay = root.findViewById(R.id.btnPlay);
        tvTitle = root.findViewById(R.id.tvTitle);
        tvCategory = root.findViewById(R.id.tvCategory);
    }
}
