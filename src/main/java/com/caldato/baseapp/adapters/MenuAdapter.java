/*
 * Adapts a two-level list of MenuItem objects to an expandable list: top-level items are groups
 * and their sub-items are children, both drawn with the same menu_item layout. Clicking a row runs
 * the item's action when one is set, and a group without an action instead toggles its own
 * expansion in the parent ExpandableListView. The list is supplied through setMenuItems after
 * construction, and until then the group count is zero.
 */
package com.caldato.baseapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.utils.MenuItem;

import java.util.List;

public class MenuAdapter extends BaseExpandableListAdapter {
    /**
     * Null until setMenuItems is called; getGroupCount then reports no groups.
     */
    private List<MenuItem> _menuItems;
    private LayoutInflater _inflater;

    public MenuAdapter(Context context) {
        _inflater = LayoutInflater.from(context);
    }

    public List<MenuItem> getMenuItems() {
        return _menuItems;
    }

    public void setMenuItems(List<MenuItem> menuItems) {
        // Only the reference is stored and nothing here notifies observers, so a list already on
        // screen does not refresh by itself.
        this._menuItems = menuItems;
    }

    @Override
    public MenuItem getChild(int groupPosition, int childPosition) {
        return getMenuItems().get(groupPosition).getSubItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids come from each item's getPosition value, and because hasStableIds returns true the
        // list treats these values as identifiers across data changes.
        return getChild(groupPosition, childPosition).getPosition();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.menu_item, null);
        }
        final MenuItem item = getChild(groupPosition, childPosition);
        TextView tv = ((TextView) convertView.findViewById(R.id.menuTextView));
        tv.setText(item.getTitle());
        tv.setCompoundDrawablesWithIntrinsicBounds(item.getImageDrawable(), 0, 0, 0);
        // Rows without an icon (drawable id 0) get left padding equal to their right padding, and
        // rows with an icon get none. For example, a right padding of 16 gives an icon-less row a
        // left padding of 16.
        tv.setPadding(item.getImageDrawable() == 0 ? tv.getPaddingRight() : 0, tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A child row without an action does nothing when clicked.
                if (item.getOnMenuItemSelected() != null) {
                    item.getOnMenuItemSelected().performAction();
                }

            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null sub-item list counts as no children rather than failing.
        if (getMenuItems().get(groupPosition).getSubItems() == null) {
            return 0;
        }
        return getMenuItems().get(groupPosition).getSubItems().size();
    }

    @Override
    public MenuItem getGroup(int groupPosition) {
        return getMenuItems().get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        if (getMenuItems() == null) {
            return 0;
        }
        return getMenuItems().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return getGroup(groupPosition).getPosition();
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.menu_item, null);
        }
        final MenuItem item = getGroup(groupPosition);
        int w = 0;
        // The arrow appears only for groups with at least one sub-item, pointing down when
        // expanded and right when collapsed; w = 0 leaves the right drawable empty.
        if (item.getSubItems() != null && item.getSubItems().size() != 0) {
            w = isExpanded ? R.drawable.arrow_down : R.drawable.arrow_right;
        }
        TextView tv = ((TextView) convertView.findViewById(R.id.menuTextView));
        tv.setText(item.getTitle());
        tv.setCompoundDrawablesWithIntrinsicBounds(item.getImageDrawable(), 0, w, 0);
        tv.setPadding(item.getImageDrawable() == 0 ? tv.getPaddingRight() : 0, tv.getPaddingTop(), tv.getPaddingRight(),
                tv.getPaddingBottom());
        // A new listener is set on each bind so it uses this bind's position and expansion state.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (item.getOnMenuItemSelected() != null) {
                    item.getOnMenuItemSelected().performAction();
                } else {
                    // This toggle casts parent to ExpandableListView, so the adapter must be
                    // hosted by one, and it flips the state captured when the row was last bound.
                    if (isExpanded) {
                        ((ExpandableListView) parent).collapseGroup(groupPosition);
                    } else {
                        ((ExpandableListView) parent).expandGroup(groupPosition);
                    }
                }

            }

        });
        return convertView;
    }

    public int getGroupType(int groupPosition) {
        return 1;
    }

    public int getGroupTypeCount() {
        return 1;
    }

}
