/*
 * Header for a recipe's nutrition screen showing calories per serving, a daily-value percentage,
 * diet and health labels, an editable servings count and three weighted bars for the protein,
 * carbs and fat shares. setRecipe must run first, because it stores the recipe and the fallback
 * servings value and fills every view. Later accepted or canceled edits to the servings field
 * recompute the figures and notify the listener with the new count. The computation in setRecipe
 * passes notify false, so the listener hears only about changes made in the field.
 */
package com.caldato.baseapp.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldato.baseapp.R;
import com.caldato.baseapp.http.model.NutrientInfo;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.utils.DecimalUtil;
import com.caldato.baseapp.utils.GoogleAnalyticsHelper;

public class NutritionHeaderView extends RelativeLayout
{
	private RecipeModel _recipeModel;
	private TextView _calServing;
	private TextView _dailyValue;
	private CancelableEditText _servings;
	private TextView _dietLabel;
	
	private View _proteinChart;
	private View _carbsChart;
	private View _fatChart;
	
	public NutritionHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public NutritionHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NutritionHeaderView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context)
	{
		addView(LayoutInflater.from(context).inflate(R.layout.nutrition_header, null));
		_calServing = (TextView)findViewById(R.id.nutrition_calories);
		_dailyValue = (TextView)findViewById(R.id.dailyValue);
		_servings = (CancelableEditText)findViewById(R.id.nutrition_servings);
		_servings.setImeOptions(EditorInfo.IME_ACTION_DONE);
		_servings.setListener(new CancelableEditText.CancelableEditTextListener() {
			
			// Text captured when the field was last tapped, restored if the user backs out.
			private String prevValue;
			@Override
			public void onCancelableEditTextEditingStarted() {
				prevValue = _servings.getText().toString();
			}
			
			@Override
			public void onCancelableEditTextEditingCanceled() {
				// The old text is restored first and then checked, so an empty or non-positive
				// value from before editing also falls back.
				_servings.setText(prevValue);
				// Fall back to the last servings value set from the recipe when the input is empty or not positive
				if (NutritionHeaderView.this._servings.getText().length() == 0 || Integer.parseInt(_servings.getText().toString()) <= 0)
				{
					_servings.setText(Integer.toString(mServingsValue));
				}
				calculateNutrition();
			}
			
			@Override
			public void onCancelableEditTextAccepted() {
				// An empty field or an entry such as 0 is replaced by mServingsValue, for example
				// 4 from setRecipe, before the totals are recomputed.
				if (NutritionHeaderView.this._servings.getText().length() == 0 || Integer.parseInt(_servings.getText().toString()) <= 0)
				{
					_servings.setText(Integer.toString(mServingsValue));
				}
				
					
				calculateNutrition();
				// The analytics event is sent only on accept, not on cancel.
				GoogleAnalyticsHelper.sendEvent("AndroidApp", "nutrition_screen",	"servingsCount_changed", 0L);
			}
		});
		_dietLabel = (TextView)findViewById(R.id.diet_lbl);
		
		_proteinChart = findViewById(R.id.imgProteinBar);
		_carbsChart = findViewById(R.id.imgCarbBar);
		_fatChart = findViewById(R.id.imgFatBar);
	}
	
	public void setRecipe (RecipeModel recipe, int servings)
	{
		_recipeModel = recipe;
		this.mServingsValue = servings;
		_servings.setText(String.valueOf(servings));

		StringBuilder dietLabel = new StringBuilder();
		if (_recipeModel.getDietLabels() != null)
			for(String dl : _recipeModel.getDietLabels())
				dietLabel.append(dl).append(", ");
		if (_recipeModel.getHealthLabels() != null)
			for(String dl : _recipeModel.getHealthLabels())
				dietLabel.append(dl).append(", ");

		// Every label is followed by ", ", so the trailing separator is trimmed; with no labels
		// the text stays empty.
		if (dietLabel.toString().endsWith(", "))
			dietLabel.delete(dietLabel.length() - 2, dietLabel.length());
		
		_dietLabel.setText(dietLabel);
		// Places the cursor after the number so typing appends to it.
		_servings.setSelection(_servings.getText().toString().length());
		// Runs after the field is set, because calculateNutrition reads the servings count back
		// from the field.
		calculateNutrition(false);
		initializeChart();
	}
	
	private void calculateNutrition(boolean notify)
	{
		int servings = Integer.parseInt(_servings.getText().toString());
		_calServing.setText(DecimalUtil.getSignificantValue(_recipeModel.getCaloriesPerServing((double)servings)));
		// With 8 servings and a daily value of 203, the result 25.375 is truncated by the int cast
		// and shows as 25%.
		_dailyValue.setText((int)(_recipeModel.getDaily() / (double)servings) + "%");
		if (getListener() != null && notify)
			getListener().servingsChanged(servings);
	}
	
	private void calculateNutrition()
	{
		calculateNutrition(true);
	}
	
	/**
	 * Servings passed to setRecipe, used as the fallback whenever an edit leaves the field empty
	 * or not positive.
	 */
	private int mServingsValue;
	
	private void initializeChart()
	{
        NutrientInfo fat, carbs, protein;

        fat = _recipeModel.getNutrients().get ("Fat");
        carbs = _recipeModel.getNutrients().get ("Carbs");
        protein = _recipeModel.getNutrients().get ("Protein");

        double proteinValue = (protein != null) ? protein.getTotal() : 0;
        double fatValue = (fat != null) ? fat.getTotal() : 0;
        double carbsValue = (carbs != null) ? carbs.getTotal() : 0;
        double multFactor = 100.0;
        
        // Bar weights are the percentage share of each macronutrient
        double total = proteinValue + fatValue + carbsValue;
        // With protein 20, fat 30 and carbs 50, the total is 100 and the weights are 20, 50 and 30
        // after the int cast. Each width is 0, so the bars split the width by these weights.
        proteinValue = (proteinValue * multFactor) / total;
        carbsValue = (carbsValue * multFactor) / total;
        fatValue = (fatValue * multFactor) / total;

        _proteinChart.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (int)proteinValue));
        
    	LinearLayout.LayoutParams carbParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (int)carbsValue);
    	// Two-pixel side margins separate the middle carb bar from its neighbours.
    	carbParams.setMargins(2, 0, 2, 0);
    	_carbsChart.setLayoutParams(carbParams);
    	
    	_fatChart.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (int)fatValue));		

	}
	
	public interface NutritionHeaderViewListener
	{
		public void servingsChanged(int servingCount);
	}

	private NutritionHeaderViewListener _listener;
	public NutritionHeaderViewListener getListener() {
		// May return null; calculateNutrition checks for that before notifying.
		return _listener;
	}

	public void setListener(NutritionHeaderViewListener listener) {
		_listener = listener;
	}
}
