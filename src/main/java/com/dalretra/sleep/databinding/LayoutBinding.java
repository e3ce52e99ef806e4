package com.dalretra.sleep.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/** The part that every binding shares: the layouts bind no variables, so there is nothing to execute. */
public abstract class LayoutBinding extends ViewDataBinding {
    protected LayoutBinding(Object component, View root) {
        // The 0 is the count of observed fields. Nothing is observed, so onFieldChange always
        // returns false.
        super(component, root, 0);
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    /**
     * No variable id is accepted.
     */
    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected void executeBindings() {}
    @Override public void invalidateAll() {}
    @Override public boolean hasPendingBindings() { return false; }
}
