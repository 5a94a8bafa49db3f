package com.caldato.baseapp.custom;

import com.caldato.baseapp.sqlite.model.RecipeModel;

/**
 * Asks for the next page of recipes. lastRecipe may be null.
 */
public interface LoadMoreListener {

    void onLoadMore(RecipeModel lastRecipe);
}
