/*
 * Shows a recipe's nutrition as an expandable list. The first group is a NutritionHeaderView, and
 * the remaining groups are the recipe's nutrients, offset by one, each of which may expand into
 * sub-elements. Every total and daily value is divided by the current servings count before
 * formatting, so the figures are per serving. The header gets this adapter as its listener along
 * with the servings count, and when it reports a change through servingsChanged the adapter stores
 * the new count and calls notifyDataSetChanged, so every row is rebuilt with the new divisor.
 * Views are inflated fresh on each call and never recycled.
 */
package com.caldato.baseapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.custom.NutritionHeaderView;
import com.caldato.baseapp.http.model.NutrientInfo;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.utils.DecimalUtil;

public class NutrientsAdapter extends BaseExpandableListAdapter implements
		NutritionHeaderView.NutritionHeaderViewListener {
	/**
	 * Group position of the header row; every nutrient lookup uses groupPosition minus 1 to skip
	 * it.
	 */
	private static final int HEADER_GROUP_INDEX = 0;

	private LayoutInflater inflater;
	private RecipeModel recipeModel;
	/**
	 * Divisor for every displayed quantity; it starts from the recipe yield and is later replaced
	 * by the header.
	 */
	private int servings;

	public NutrientsAdapter(Context pContext, RecipeModel pRecipeModel) {
		inflater = LayoutInflater.from(pContext);
		recipeModel = pRecipeModel;
		// The yield is truncated: a yield of 4.5 gives 4 servings, and one below 1 gives 1.
		servings = Math.max(1, (int) pRecipeModel.getYield());
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A new view is inflated for every child, and convertView is ignored.
		View view = inflater.inflate(R.layout.nutrition_list_child_item, null);

		// Children exist only for nutrients with sub-elements, so childPosition indexes that
		// sub-element list.
		NutrientInfo item = recipeModel.getNutrientInfo(groupPosition - 1);
		if (item.getSubElements() != null) {
			item = item.getSubElements().get(childPosition);

			TextView macronutrient = (TextView) view
					.findViewById(R.id.nut_list_macronutrient);
			macronutrient.setText(item.getLabel());

			TextView quantity = (TextView) view
					.findViewById(R.id.nut_list_quantity);
			// Per-serving amount: for example, a total of 12 over 4 servings gives 3 before
			// significant-value formatting, and the unit is appended.
			String s = DecimalUtil.getSignificantValue(item.getTotal()
					/ (double) servings);
			quantity.setText(s + item.getUnit());

			TextView dv = (TextView) view.findViewById(R.id.nut_list_dv);
			// A nutrient without a recommended daily intake shows an empty daily-value cell.
			if (item.isHasRDI()) {
				String dvText = DecimalUtil.getSignificantValue(item.getDaily()
						/ (double) servings)
						+ "%";
				dv.setText(dvText);
			}else{
				dv.setText("");
			}
		}

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int result = 0;

		// disable expandable for first element
		if (groupPosition == HEADER_GROUP_INDEX) {
			return result;
		}

		// Without a recipe, only the header group exists and it never expands.
		if (recipeModel == null) {
			return result;
		}

		NutrientInfo item = recipeModel.getNutrientInfo(groupPosition - 1);
		if (item.getSubElements() != null) {
			result = item.getSubElements().size();
		}

		return result;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getGroupCount() {
		if (recipeModel != null) {
			return recipeModel.getNutrients().size() + 1; // +1 - for the first
															// row
		} else {
			// With no recipe the list still has the header group.
			return 1;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		View view = null;

		if (groupPosition == HEADER_GROUP_INDEX) {

			// A new header is built on each call and given the current servings, so it shows the
			// same value this adapter divides by.
			NutritionHeaderView v = new NutritionHeaderView(
					inflater.getContext());
			view = v;
			v.setListener(this);
			v.setRecipe(recipeModel, servings);

		} else {
			view = inflater.inflate(R.layout.nutrition_list_group_item, null);

			NutrientInfo item = recipeModel.getNutrientInfo(groupPosition - 1);
			if (item != null) {
				TextView macronutrient = (TextView) view
						.findViewById(R.id.nut_list_macronutrient);

				macronutrient.setText(item.getLabel());
				// Label color marks the macronutrient group: protein green, carbs yellow, fat red,
				// and anything else dark grey.
				if (item.isProteinGroup()) {
					macronutrient.setTextColor(inflater.getContext()
							.getResources().getColor(R.color.green));
				} else if (item.isCarbsGroup()) {
					macronutrient.setTextColor(inflater.getContext()
							.getResources().getColor(R.color.yellow));
				} else if (item.isFatGroup()) {
					macronutrient.setTextColor(inflater.getContext()
							.getResources().getColor(R.color.red));
				} else {
					macronutrient.setTextColor(inflater.getContext()
							.getResources().getColor(R.color.grey_dark));
				}
				// The arrow shows only for nutrients with at least one sub-element, which matches
				// getChildrenCount returning zero for a null or empty list.
				if (item.getSubElements() != null
						&& item.getSubElements().size() != 0) {
					if (isExpanded) {
						macronutrient.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.arrow_down, 0, 0, 0);
					} else {
						macronutrient.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.arrow_right, 0, 0, 0);
					}
				} else {
					macronutrient.setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, null);
				}

				TextView quantity = (TextView) view
						.findViewById(R.id.nut_list_quantity);
				// Group totals and daily values use the same per-serving division as the child
				// rows.
				String s = DecimalUtil.getSignificantValue(item.getTotal()
						/ (double) servings);
				quantity.setText(s + item.getUnit());

				TextView dv = (TextView) view.findViewById(R.id.nut_list_dv);
				if (item.isHasRDI()) {
					String dvText = DecimalUtil.getSignificantValue(item
							.getDaily() / (double) servings)
							+ "%";
					dv.setText(dvText);
				} else {
					dv.setText("");
				}
			}

		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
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

	// //// from header view
	@Override
	public void servingsChanged(int pServings) {
		// notifyDataSetChanged makes the list call getGroupView again, which rebuilds the header
		// and every nutrient row with the new servings.
		servings = pServings;
		notifyDataSetChanged();
	}

}
