/*
 * Shows a recipe as an ExpandableListView with a RecipeHeaderView as its header and an
 * instructions button as a footer. It listens to the header: share, bookmark, log and open-page
 * events are passed on to an optional RecipeViewListener. Tab switches are handled here by
 * swapping the list's adapter between ingredients and nutrients and adding or removing the footer.
 * setRecipe builds both adapters and must run before a tab switch, or the adapters are still null.
 */
package com.caldato.baseapp.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.caldato.baseapp.R;
import com.caldato.baseapp.adapters.IngredientsAdapter;
import com.caldato.baseapp.adapters.NutrientsAdapter;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.utils.AppUtils;

public class RecipeView extends RelativeLayout implements
		RecipeHeaderViewListener {
	
	private RecipeViewListener _listener;
	private ExpandableListView _expandableListView;
	private RecipeHeaderView _recipeHeaderView;
	private IngredientsAdapter _ingredientsAdapter;
	private NutrientsAdapter _nutrientsAdapter;
	private Button _instructionsButton;
	private View _recipeFooterView;

	public RecipeView(Context context) {
		super(context);
		init();
	}

	public RecipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecipeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// With a null root the inflated layout's own layout_ attributes are ignored, and addView
		// applies this view's default params.
		addView(inflater.inflate(R.layout.recipeview_handset, null));

		_expandableListView = (ExpandableListView) findViewById(R.id.list);
		_recipeHeaderView = new RecipeHeaderView(getContext());
		_recipeHeaderView.setListener(this);
		// The header is added here, before any setAdapter call, which older Android versions
		// require for list headers.
		_expandableListView.addHeaderView(_recipeHeaderView);
		_expandableListView.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				// When a focused row is recycled, focus is cleared, and for an EditText the
				// keyboard is hidden so it does not stay open for a view that has left the screen.
				if (view.hasFocus()) {
					// Hide the keyboard and drop focus when a view goes to the scrap heap
					if (view instanceof EditText)
						AppUtils.hideKeyboard(view);

					view.clearFocus();
				}
			}
		});

		// The footer is inflated once and reused; the tab handlers attach and detach it.
		_recipeFooterView = inflater.inflate(R.layout.view_instructions_button, null);
		_instructionsButton = (Button) _recipeFooterView.findViewById(R.id.btnInstructions);
	}

	public void setListener(RecipeViewListener listener) {
		_listener = listener;
	}

	public void setRecipe(final RecipeModel recipe) {
		// Both adapters are built at once so the tab handlers can swap between them without
		// rebuilding.
		_ingredientsAdapter = new IngredientsAdapter(getContext(), recipe);
		_nutrientsAdapter = new NutrientsAdapter(getContext(), recipe);

		_recipeHeaderView.setRecipe(recipe);

		_expandableListView.setAdapter(_ingredientsAdapter);
		_expandableListView.addFooterView(_recipeFooterView);

		_instructionsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The final recipe parameter lets the click handler open that recipe's source URL
				// later.
				AppUtils.openLink(getContext(), recipe.getSourceUrl());
			}
		});
	}

	@Override
	public void onGoToRecipeHtml(RecipeModel recipe) {
		if (_listener != null)
			_listener.onGoToRecipeHtml(recipe);
	}

	@Override
	public void onShareRecipe(RecipeModel recipe, View view) {
		if (_listener != null)
			_listener.onShareRecipe(recipe, view);
	}

	@Override
	public void onLogRecipeAsEaten(RecipeModel recipe) {
		if (_listener != null)
			_listener.onLogRecipeAsEaten(recipe);
	}

	@Override
	public void onAddRemoveBookmark(RecipeModel recipe) {
		if (_listener != null)
			_listener.onAddRemoveBookmark(recipe);
	}

	@Override
	public void onShowIngredients() {
		// The keyboard is hidden before the rows that may hold focus are replaced.
		AppUtils.hideKeyboard(this);
		_expandableListView.setAdapter(_ingredientsAdapter);
		// Removing before adding keeps a single footer at the end of the ingredients list instead
		// of stacking copies on repeated taps.
		_expandableListView.removeFooterView(_recipeFooterView);
		_expandableListView.addFooterView(_recipeFooterView);
	}

	@Override
	public void onShowCalories() {
		AppUtils.hideKeyboard(this);
		_expandableListView.setAdapter(_nutrientsAdapter);
		// The nutrients tab shows no instructions footer; removing a footer that is not attached
		// only returns false.
		_expandableListView.removeFooterView(_recipeFooterView);
	}
}
