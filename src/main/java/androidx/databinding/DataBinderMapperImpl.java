/*
 * Maps a layout resource id to a new binding for the view inflated from that layout. Only the
 * single-view lookup gives a binding, for five activity layouts. The multi-view lookup, the tag
 * lookup and the BR id names give null or 0, so callers get no binding in those cases.
 */
package androidx.databinding;

import android.view.View;

import com.dalretra.sleep.R;
import com.dalretra.sleep.databinding.ActivityFeedbackBinding;
import com.dalretra.sleep.databinding.ActivityJournalEntryBinding;
import com.dalretra.sleep.databinding.ActivityJournalsBinding;
import com.dalretra.sleep.databinding.ActivityMusicPlayingBinding;
import com.dalretra.sleep.databinding.ActivitySessionTypePickerBinding;

/**
 * What the data-binding compiler would generate: the binding of each layout. DataBindingUtil
 * loads it by this name.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_session_type_picker) return new ActivitySessionTypePickerBinding(component, view);
        if (layoutId == R.layout.activity_music_playing) return new ActivityMusicPlayingBinding(component, view);
        if (layoutId == R.layout.activity_feedback) return new ActivityFeedbackBinding(component, view);
        if (layoutId == R.layout.activity_journals) return new ActivityJournalsBinding(component, view);
        if (layoutId == R.layout.activity_journal_entry) return new ActivityJournalEntryBinding(component, view);
        // Any other layout id, including 0, yields null rather than an exception, so an unknown
        // layout simply has no binding.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
