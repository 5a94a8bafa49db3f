/*
 * Grid version of the gallery tile that inflates its own layout and adds an ingredient-count line
 * and a calories-per-serving line, each a number in a value style followed by a label in a title
 * style. The parent constructor calls init, so this override finds the two extra views during the
 * parent's construction. The fields have no initializers, so those values are kept afterwards.
 */
package com.caldato.baseapp.custom;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.utils.DecimalUtil;

public class GridRecipeItem extends GalleryRecipeItem {

	public GridRecipeItem(Context context) {
		super(context);
	}

	public GridRecipeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridRecipeItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected View getView() {
		return LayoutInflater.from(getContext ()).inflate(R.layout.grid_item, this, false);
	}
	
	TextView _calories;
	TextView _ingredients;

	@Override
	protected void init() {
		// The parent inflates the layout first, so the two views exist before they are looked up.
		super.init();
		
		_calories = (TextView)findViewById(R.id.calories);
		_ingredients = (TextView)findViewById(R.id.ingredients);
	}
	
	@Override
	public void setRecipeModel(RecipeModel model) {
		super.setRecipeModel(model);
		
		// The parent returns early on null but control still comes back here, so this check stops
		// a null model from being read.
		if (model == null)
			return;
		
		// Missing ingredient lines count as 0. With five lines and a label "ingredients", the text
		// is "5 ingredients", with 0..1 in the value style and everything from the space on in the
		// title style.
		String ingredients = String.valueOf(model.getIngredientLines () == null ? 0 : model.getIngredientLines ().size ());
		SpannableStringBuilder ingredientText = new SpannableStringBuilder (ingredients + " " + getContext().getString(R.string.ing_btn2_txt));
		ingredientText.setSpan(new TextAppearanceSpan(getContext(), R.style.recipe_value_font), 0, ingredients.length(), 0);
		ingredientText.setSpan(new TextAppearanceSpan(getContext(), R.style.recipe_title_font), ingredients.length(), ingredientText.length(), 0);
		_ingredients.setText(ingredientText);
		
		String caloriesValue = DecimalUtil.getSignificantValue(model.getCaloriesPerServing());
		SpannableStringBuilder caloriesText = new SpannableStringBuilder (caloriesValue + " " + getContext().getString(R.string.cal_btn2_txt));
		// The value span ends where the number text ends, whatever length the number has.
		caloriesText.setSpan(new TextAppearanceSpan(getContext(), R.style.recipe_value_font), 0, caloriesValue.length(), 0);
		caloriesText.setSpan(new TextAppearanceSpan(getContext(), R.style.recipe_title_font), caloriesValue.length(), caloriesText.length(), 0);
		_calories.setText(caloriesText);
	}
}
