package com.caldato.baseapp.custom;

import android.view.View;

import com.caldato.baseapp.sqlite.model.RecipeModel;

/**
 * Actions on the recipe shown by a RecipeView or RecipeViewTablet.
 */
public interface RecipeViewListener {

    void onGoToRecipeHtml(RecipeModel recipe);

    void onShareRecipe(RecipeModel recipe, View anchor);

    void onLogRecipeAsEaten(RecipeModel recipe);

    void onAddRemoveBookmark(RecipeModel recipe);
}
