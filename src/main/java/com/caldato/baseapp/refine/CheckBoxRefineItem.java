/*
 * Pairs one CheckBoxRefines constant with a selection flag. Key, value, display name, sort order
 * and UI group are all read from the constant, and clear only unselects.
 */
package com.caldato.baseapp.refine;

import android.content.Context;

public class CheckBoxRefineItem implements RefineItem {

    private CheckBoxRefines mRefine;

    private boolean mSelected;

    public CheckBoxRefineItem(CheckBoxRefines refine) {
        mRefine = refine;
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getResources().getString(mRefine.getResName());
    }

    @Override
    public String getKey() {
        return mRefine.getKey();
    }

    @Override
    public String getValue() {
        return mRefine.getValue();
    }

    @Override
    public void clear() {
        setSelected(false);
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public CheckBoxRefineItem makeCopy() {
        // The copy shares the same constant; only the selection flag is copied.
        CheckBoxRefineItem refineItem = new CheckBoxRefineItem(mRefine);
        refineItem.setSelected(mSelected);
        return refineItem;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public int getSortOrder() {
        return mRefine.getSortOrder();
    }

    public CheckBoxRefines.RefineUIGroup getUIGroup() {
        return mRefine.getUiGroup();
    }

    protected CheckBoxRefines getRefine() {
        return mRefine;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality depend only on the constant, not on mSelected. Two items for the same
        // constant are equal even if only one is selected, so a set holds at most one item per
        // constant.
        result = prime * result + ((mRefine == null) ? 0 : mRefine.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CheckBoxRefineItem other = (CheckBoxRefineItem) obj;
        // Reference comparison is enough because enum constants are singletons.
        if (mRefine != other.mRefine)
            return false;
        return true;
    }

}
