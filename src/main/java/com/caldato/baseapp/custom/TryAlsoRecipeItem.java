/*
 * Builds a "try also" recipe card that adds two styled lines to the gallery card: the ingredient
 * count and the calories per serving. getView is overridden to inflate the tryalso_item layout.
 * init looks up the two extra text views after super.init. setRecipeModel lets the parent handle
 * the model first, then writes each line as a number in the value style followed by a label in the
 * title style.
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

public class TryAlsoRecipeItem extends GalleryRecipeItem {

	public TryAlsoRecipeItem(Context context) {
		super(context);
	}
	
	public TryAlsoRecipeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TryAlsoRecipeItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View getView() {
		// Passing this as parent resolves the layout params, while attachToRoot false leaves
		// adding the view to the caller.
		return LayoutInflater.from(getContext()).inflate(R.layout.tryalso_item, this, false);
	}
	
	@Override
	protected void init() {
		super.init();

		// findViewById searches only this item's own hierarchy, so the inflated layout must
		// already be part of it when init runs.
		_calories = (TextView) findViewById(R.id.calories);
		_ingredients = (TextView) findViewById(R.id.ingredients);
	}
	
	TextView _calories;
	TextView _ingredients;

	@Override
	public void setRecipeModel(RecipeModel recipeModel) {
		super.setRecipeModel(recipeModel);
		// A null model leaves both count lines with whatever text they already had.
		if (recipeModel == null) return;
		
		String ingCount = String.valueOf(recipeModel.getIngredientLines().size());
		SpannableStringBuilder ingText = new SpannableStringBuilder(ingCount + " " + getContext().getString(R.string.ing_btn2_txt));
		// With 12 ingredients the text is "12 " plus the label: chars 0 to 1 get the value style,
		// and from index 2 (the space) to the end gets the title style.
		ingText.setSpan(new TextAppearanceSpan(getContext(), R.style.recipe_value_font), 0, ingCount.length(), 0);
		ingText.setSpan(new TextAppearanceSpan(getContext(), R.style.recipe_title_font), ingCount.length(), ingText.length(), 0);
		_ingredients.setText(ingText);
		
		String calCount = DecimalUtil.getSignificantValue(recipeModel.getCaloriesPerServing());
		SpannableStringBuilder calText = new SpannableStringBuilder(calCount + " " + getContext().getString(R.string.cal_btn2_txt));
		calText.setSpan(new TextAppearanceSpan(getContext(), R.style.recipe_value_font), 0, calCount.length(), 0);
		calText.setSpan(new TextAppearanceSpan(getContext(), R.style.recipe_title_font), calCount.length(), calText.length(), 0);
		_calories.setText(calText);
	}
}
