/*
 * Holds the journal list screen's views, each found once by id under the given root when the
 * binding is built, so the screen's code reads fields rather than searching the view tree; a
 * missing id leaves its field null.
 */
package com.dalretra.sleep.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalretra.sleep.R;
import pl.droidsonroids.gif.GifImageView;

/** What the data-binding compiler would generate: the views of the layout, by id. */
public class ActivityJournalsBinding extends LayoutBinding {
    public final TextView tvTitle;
    public final ImageView milestoneBanner;
    /**
     * The three milestone fields are GifImageView from the android-gif-drawable library, which can
     * play an animated GIF where a plain ImageView shows a still image.
     */
    public final GifImageView milestoneMoon;
    public final GifImageView milestoneMars;
    public final GifImageView milestoneNeptune;
    /**
     * Both progress fields are typed only as View, so callers reach them through View members such
     * as layout params and background.
     */
    public final View progressView1;
    public final View progressView2;
    public final TextView tvMinutesJourneyed;
    public final TextView tvTotalMinutes;
    public final TextView tvNextDestinationTimeLeft;
    /**
     * Each segment RadioButton is bound on its own besides the RadioGroup segmented2, so code can
     * check a segment directly or read the group's checked id.
     */
    public final RadioGroup segmented2;
    public final RadioButton segmentAllSessions;
    public final RadioButton segmentFocus;
    public final RadioButton segmentSleep;
    public final RadioButton segmentMeditation;
    public final ListView journalsListView;

    public ActivityJournalsBinding(Object component, View root) {
        super(component, root);
        tvTitle = root.findViewById(R.id.tvTitle);
        milestoneBanner = root.findViewById(R.id.milestoneBanner);
        milestoneMoon = root.findViewById(R.id.milestoneMoon);
        milestoneMars = root.findViewById(R.id.milestoneMars);
        milestoneNeptune = root.findViewById(R.id.milestoneNeptune);
        progressView1 = root.findViewById(R.id.progressView1);
        progressView2 = root.findViewById(R.id.progressView2);
        tvMinutesJourneyed = root.findViewById(R.id.tvMinutesJourneyed);
        tvTotalMinutes = root.findViewById(R.id.tvTotalMinutes);
        tvNextDestinationTimeLeft = root.findViewById(R.id.tvNextDestinationTimeLeft);
        segmented2 = root.findViewById(R.id.segmented2);
        segmentAllSessions = root.findViewById(R.id.segmentAllSessions);
        segmentFocus = root.findViewById(R.id.segmentFocus);
        segmentSleep = root.findViewById(R.id.segmentSleep);
        segmentMeditation = root.findViewById(R.id.segmentMeditation);
        journalsListView = root.findViewById(R.id.journalsListView);
    }
}
