package com.caldato.baseapp.refine;

import android.content.Context;

/**
 * One search filter. getKey and getValue are what the search request sends.
 */
public interface RefineItem {

    String getKey();

    String getValue();

    String getDisplayName(Context context);

    boolean isSelected();

    RefineItem makeCopy();

    void clear();
}
