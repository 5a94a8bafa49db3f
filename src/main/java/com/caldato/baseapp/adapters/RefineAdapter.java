/*
 * Turns two lists of refine checkboxes into a flat list of grid cells. In that list, Strings are
 * group titles or blank spacers, and CheckBoxRefineItem objects are checkboxes. setFilters merges
 * and sorts the items, splits them by UI group, and orders the cells for either the five-column
 * resource setting or a two-column fallback. getView inflates a label or checkbox row for each
 * cell. When a box changes, it updates the item and notifies the RefineSelectedListener.
 */
package com.caldato.baseapp.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.refine.CheckBoxRefineItem;
import com.caldato.baseapp.refine.CheckBoxRefines;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An adapter to customize the refine options list
 * Supports a list of diet & health options & a seperate list of allergy options
 */
public class RefineAdapter extends BaseAdapter {

	public interface RefineSelectedListener
	{
		/**
		 * Called after the item's selected flag has already been set to the new check state.
		 */
		void refineSelected(CheckBoxRefineItem refine);
	}

	/**
	 * Mixed cell list built by setFilters. String cells render as labels, and every other cell is
	 * cast to CheckBoxRefineItem.
	 */
	List<Object> _items;
	List<CheckBoxRefineItem> _diet;
	List<CheckBoxRefineItem> _restrictions;
	private LayoutInflater inflater;
	private RefineSelectedListener _listener;

	public void setListener(RefineSelectedListener listener)
	{
		_listener = listener;
	}
	
	public RefineAdapter(Context context) 
	{
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Sets the data source for the adapter, updates the list & then notifies list of refresh
	 * Performs a complex mapping to build the ui as rows that can be displayed interchangeably
	 * @param diet diet refine items
	 * @param restrictions restriction refine items
	 */
	public void setFilters(List<CheckBoxRefineItem> diet, List<CheckBoxRefineItem> restrictions)
	{
		_diet = diet;
		_restrictions = restrictions;
		_items = new ArrayList<Object>();
		
		List<CheckBoxRefineItem> all = new ArrayList<CheckBoxRefineItem>();
		all.addAll(diet);
		all.addAll(restrictions);
		// Sorts ascending by sort order. Collections.sort is stable, so items with equal sort
		// orders keep diet items ahead of restriction items.
		Collections.sort(all, new Comparator<CheckBoxRefineItem>() {
			
			@Override
			public int compare(CheckBoxRefineItem lhs, CheckBoxRefineItem rhs) {
				final int gt = 1;
				final int lt = -1;
				
				int ret = 0;
				
				int left = lhs.getSortOrder();
				int right = rhs.getSortOrder();
				
				if (left > right)
				{
					ret = gt;
				}
				else if (left < right)
				{
					ret = lt;
				}
				
				return ret;
			}
		});
		
		List<CheckBoxRefineItem> arrDiet = new ArrayList<CheckBoxRefineItem>();
		List<CheckBoxRefineItem> arrAllergy = new ArrayList<CheckBoxRefineItem>();
		
		// Items are split by their own UI group, not by the input list they came from, so a
		// restriction item marked DIET lands with the diet items.
		for (CheckBoxRefineItem i : all) {
			if (i.getUIGroup() == CheckBoxRefines.RefineUIGroup.DIET)
			{
				arrDiet.add(i);
			}
			else
			{
				arrAllergy.add(i);
			}
		}

        int columns = inflater.getContext().getResources().getInteger(R.integer.refine_column_count);

        // In this branch each row is four cells: diet first column, diet second column, allergy
        // first column, allergy second column. The first row holds the two titles, each followed
        // by a blank.
        if (columns == 5) {
            // add titles
            _items.add(inflater.getContext().getResources().getString(R.string.diet_btn_txt));
            _items.add("");
            _items.add(inflater.getContext().getResources().getString(R.string.allergies_btn_txt));
            _items.add("");

            // The first column takes the larger half, because Math.round rounds .5 up. For
            // example, 5 diet items give 3, so the rows pair items 0 and 3, 1 and 4, and then 2
            // with a blank.
            int dietCol1Count = (int) Math.round((double) arrDiet.size() / (double) 2);
            int allerCol1Count = (int) Math.round((double) arrAllergy.size() / (double) 2);

            // each row holds a first-column item and its second-column partner for both groups
            for (int dietIndex = 0, aller = 0;
                 dietIndex < dietCol1Count || aller < allerCol1Count;) {
                if (dietIndex < dietCol1Count) {
                    _items.add(arrDiet.get(dietIndex));

                    if (dietIndex + dietCol1Count < arrDiet.size())
                        _items.add(arrDiet.get(dietIndex + dietCol1Count));
                    else _items.add("");

                    dietIndex++;
                } else {
                    // for already added diet items, add blank
                    _items.add("");
                    _items.add("");
                }

                if (aller < allerCol1Count) {
                    _items.add(arrAllergy.get(aller));

                    if (aller + allerCol1Count < arrAllergy.size())
                        _items.add(arrAllergy.get(aller + allerCol1Count));
                    else
                        _items.add("");

                    aller++;
                } else {
                    // Once the allergy items run out, their two cells stay blank so the diet items
                    // can keep filling rows.
                    _items.add("");
                    _items.add("");
                }
            }
        }
        else {
            // Two-column fallback. Each title sits beside a blank cell so that every group starts
            // on a fresh row.
            _items.add(inflater.getContext().getResources().getString(R.string.diet_btn_txt));
            _items.add(""); //empty cell beside the title

            _items.addAll(arrDiet);
            // Pads the diet group to an even cell count so the allergy title starts a new row. For
            // example, a title, a blank and 3 diet items make 5 cells, and one more blank makes 6.
            if (_items.size() % 2 != 0) {
                _items.add("");
            }

            _items.add(inflater.getContext().getResources().getString(R.string.allergies_btn_txt));
            _items.add(""); //empty cell beside the title
            _items.addAll(arrAllergy);
        }
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return _items == null ? 0 : _items.size();
	}

	@Override
	public Object getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object o = getItem(position);
	
		// A fresh view is inflated for every cell and replaces convertView, so each checkbox
		// starts with no earlier listener.
		if (o instanceof String)
		{
			//All Strings are interspersed as labels
			convertView = inflater.inflate(R.layout.refine_group_item, null);
			
			TextView lblTitle = (TextView)convertView.findViewById(R.id.refine_group_title);
			lblTitle.setText((String)o);
		}
		else
		{
			//All other objects are CheckBoxRefined objects to be displayed in checkboxes
			convertView = inflater.inflate(R.layout.refine_list_item, null);
			CheckBox chk = (CheckBox)convertView.findViewById(R.id.item_check);
			
			final CheckBoxRefineItem refineItem = (CheckBoxRefineItem)o;
			
			if (refineItem.isSelected())
			{
				chk.setTypeface(null, Typeface.BOLD);
			}
			else
			{
				chk.setTypeface(null, Typeface.NORMAL);
			}
			
			// The checked state is applied before the listener is attached, so binding a row does
			// not report a selection.
			chk.setChecked(refineItem.isSelected());
			
			chk.setText(refineItem.getDisplayName(chk.getContext()));
			
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					
					if (isChecked) {
						buttonView.setTypeface(null, Typeface.BOLD);
					} else {
						buttonView.setTypeface(null, Typeface.NORMAL);
					}
					
					refineItem.setSelected(isChecked);
					
					if (_listener != null)
					{
						_listener.refineSelected(refineItem);
					}
				}
			});
		}
		
		return convertView;
	}
}
