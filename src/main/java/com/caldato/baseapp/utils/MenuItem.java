/*
 * Holds one entry of a menu tree: a title, a drawable resource id, optional child items, a
 * selection callback and a sort position. Equality and hashing look only at the title and the
 * drawable id. Natural ordering looks only at position, so sorting a list orders it by position,
 * and two items at the same position compare as 0 even when they are not equal.
 */
package com.caldato.baseapp.utils;

import java.util.List;

public class MenuItem implements Comparable<MenuItem> {

    private String mTitle;
    /**
     * Resource id of the item's image, and one of the two fields that equals and hashCode use.
     */
    private int mImageDrawable;
    private List<MenuItem> mSubItems;
    private OnMenuItemSelected mOnMenuItemSelected;
    /**
     * Sort key, read only by compareTo.
     */
    private int mPosition;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public int getImageDrawable() {
        return mImageDrawable;
    }

    public void setImageDrawable(int imageDrawable) {
        this.mImageDrawable = imageDrawable;
    }

    public List<MenuItem> getSubItems() {
        return mSubItems;
    }

    public void setSubItems(List<MenuItem> subItems) {
        this.mSubItems = subItems;
    }

    public OnMenuItemSelected getOnMenuItemSelected() {
        return mOnMenuItemSelected;
    }

    public void setOnMenuItemSelected(OnMenuItemSelected onMenuItemSelected) {
        this.mOnMenuItemSelected = onMenuItemSelected;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals checks, so equal items always hash alike, and a
        // null title adds 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + mImageDrawable;
        result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof MenuItem))
            return false;
        MenuItem other = (MenuItem) obj;
        if (mImageDrawable != other.mImageDrawable)
            return false;
        if (mTitle == null) {
            if (other.mTitle != null)
                return false;
        } else if (!mTitle.equals(other.mTitle))
            return false;
        return true;
    }

    @Override
    public int compareTo(MenuItem otherMenuItem) {
        int position1 = this.mPosition;
        int position2 = otherMenuItem.mPosition;
        if (position1 > position2) {
            return 1;
        } else if (position1 < position2) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Callback run when the item is chosen. It takes no arguments, so any context it needs must be
     * held by the implementing object.
     */
    public interface OnMenuItemSelected {
        void performAction();
    }

}
