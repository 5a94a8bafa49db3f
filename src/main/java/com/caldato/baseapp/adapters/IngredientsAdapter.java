/*
 * Lists a recipe's ingredient lines as childless groups of an expandable list, each drawn as a
 * checkbox. A box's checked state comes from AppContext for that line and recipe, and toggling it
 * adds the line to, or removes it from, the shopping list through AppContext.
 */
package com.caldato.baseapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.R;
import com.caldato.baseapp.sqlite.model.RecipeModel;

public class IngredientsAdapter extends BaseExpandableListAdapter {
    /**
     * Group count and labels read its ingredient lines list on every call, so changes to that list
     * appear on the next refresh.
     */
    private RecipeModel _recipe;
    private LayoutInflater _inflater;

    public IngredientsAdapter(Context context, RecipeModel recipe) {
        _recipe = recipe;
        _inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Groups have no children, so child lookups return null, or the convertView they were
        // given.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Zero children per group means no row can expand.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return _recipe.getIngredientLines().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled view is given; a recycled row is rebound
            // below.
            convertView = _inflater.inflate(R.layout.ingredient_list_item, null);
        }
        final String line = _recipe.getIngredientLines().get(groupPosition);
        CheckBox c = ((CheckBox) convertView.findViewById(R.id.ingredient_checkbox));
        c.setText(line);
        // The old listener is removed before setChecked. Otherwise a recycled row's listener,
        // still bound to a previous line, would fire during rebinding and change that line's
        // shopping-list state.
        c.setOnCheckedChangeListener(null);
        c.setChecked(AppContext.getInstance().isIngredientChecked(line, _recipe));
        // The listener captures this bind's line and recipe, so each toggle acts on the line the
        // row currently shows.
        c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppContext.getInstance().addIngredientToShoppingList(line, _recipe);
                } else {
                    AppContext.getInstance().removeIngredientFromShoppingList(line, _recipe);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not reported as stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return 1;
    }

    @Override
    public int getGroupTypeCount() {
        return 1;
    }

}
