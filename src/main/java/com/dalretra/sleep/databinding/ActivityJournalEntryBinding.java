/*
 * Holds a journal entry screen's views, each found once by id under the given root when the
 * binding is built; a missing id leaves its field null.
 */
package com.dalretra.sleep.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalretra.sleep.R;

/** What the data-binding compiler would generate: the views of the layout, by id. */
public class ActivityJournalEntryBinding extends LayoutBinding {
    public final TextView tvSessionType;
    public final TextView tvSessionDate;
    public final TextView tvSessionStatus;
    public final TextView tvSessionDiary;
    /**
     * The diary has a TextView and an EditText as separate fields, so code that changes the diary
     * text must pick which one it sets.
     */
    public final EditText etSessionDiary;

    public ActivityJournalEntryBinding(Object component, View root) {
        super(component, root);
        tvSessionType = root.findViewById(R.id.tvSessionType);
        tvSessionDate = root.findViewById(R.id.tvSessionDate);
        tvSessionStatus = root.findViewById(R.id.tvSessionStatus);
        tvSessionDiary = root.findViewById(R.id.tvSessionDiary);
        etSessionDiary = root.findViewById(R.id.etSessionDiary);
    }
}
