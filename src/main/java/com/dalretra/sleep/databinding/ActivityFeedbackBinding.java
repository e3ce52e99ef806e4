/*
 * Holds the feedback screen's two labels and two buttons, each found once by id under the given
 * root when the binding is built, so later code reads fields instead of searching the view tree.
 */
package com.dalretra.sleep.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalretra.sleep.R;

/** What the data-binding compiler would generate: the views of the layout, by id. */
public class ActivityFeedbackBinding extends LayoutBinding {
    public final TextView howWasYourSessionTitle;
    public final Button feedbackButton1;
    public final Button feedbackButton2;
    public final TextView didNotTextView;

    /**
     * A missing id leaves its field null.
     */
    public ActivityFeedbackBinding(Object component, View root) {
        super(component, root);
        howWasYourSessionTitle = root.findViewById(R.id.howWasYourSessionTitle);
        feedbackButton1 = root.findViewById(R.id.feedbackButton1);
        feedbackButton2 = root.findViewById(R.id.feedbackButton2);
        didNotTextView = root.findViewById(R.id.didNotTextView);
    }
}
