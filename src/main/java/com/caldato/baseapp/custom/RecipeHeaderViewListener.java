package com.caldato.baseapp.custom;

/**
 * Actions of a RecipeHeaderView: the recipe actions plus its two tabs.
 */
public interface RecipeHeaderViewListener extends RecipeViewListener {

    void onShowIngredients();

    void onShowCalories();
}
