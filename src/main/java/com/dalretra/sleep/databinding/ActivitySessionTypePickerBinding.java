/*
 * Holds the session picker screen's views, each found once by id under the given root when the
 * binding is built; a missing id leaves its field null.
 */
package com.dalretra.sleep.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalretra.sleep.R;
import com.dalretra.sleep.view.MyNumberPicker;
import com.dalretra.sleep.view.RotationView;

/** What the data-binding compiler would generate: the views of the layout, by id. */
public class ActivitySessionTypePickerBinding extends LayoutBinding {
    public final RelativeLayout layoutNav;
    public final RelativeLayout layoutNext;
    public final TextView tvColon;
    public final TextView tvMin;
    public final TextView tvTitle;
    /**
     * Both pickers are MyNumberPicker, whose change listener receives the picker typed as
     * MyNumberPicker, so one listener can tell the hour picker from the minute picker by comparing
     * against these fields.
     */
    public final MyNumberPicker pickerHour;
    public final MyNumberPicker pickerMinute;
    public final RotationView rotationView;
    public final VideoView videoview;
    public final View videoDimView;
    public final Button btnSleep;
    public final Button btnMeditate;
    public final Button btnFocus;
    public final Button goToJournalButton;
    public final ImageView ivNext;
    public final LinearLayout layoutPickers;

    public ActivitySessionTypePickerBinding(Object component, View root) {
        super(component, root);
        // Four layout ids here are snake_case while their fields are camelCase; renaming an id in
        // the layout means changing the matching R.id reference here too.
        layoutNav = root.findViewById(R.id.layout_nav);
        layoutNext = root.findViewById(R.id.layout_next);
        tvColon = root.findViewById(R.id.tv_colon);
        tvMin = root.findViewById(R.id.tv_min);
        tvTitle = root.findViewById(R.id.tvTitle);
        pickerHour = root.findViewById(R.id.pickerHour);
        pickerMinute = root.findViewById(R.id.pickerMinute);
        rotationView = root.findViewById(R.id.rotationView);
        // videoview is a VideoView, which plays through a SurfaceView, unlike the TextureView of
        // the playing screen.
        videoview = root.findViewById(R.id.videoview);
        videoDimView = root.findViewById(R.id.videoDimView);
        btnSleep = root.findViewById(R.id.btnSleep);
        btnMeditate = root.findViewById(R.id.btnMeditate);
        btnFocus = root.findViewById(R.id.btnFocus);
        goToJournalButton = root.findViewById(R.id.goToJournalButton);
        ivNext = root.findViewById(R.id.ivNext);
        layoutPickers = root.findViewById(R.id.layoutPickers);
    }
}
