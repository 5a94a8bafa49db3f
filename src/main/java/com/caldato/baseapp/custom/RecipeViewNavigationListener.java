package com.caldato.baseapp.custom;

/**
 * The previous and next buttons of a RecipeViewTablet.
 */
public interface RecipeViewNavigationListener {

    void onPrevRecipe();

    void onNextRecipe();
}
