/*
 * Lists every checkbox filter option. Each constant carries the query key ("diet" or "health"),
 * the query value sent with it, a string resource for its label, the UI group it appears under,
 * and a sort order. CheckBoxRefineItem wraps one constant and delegates all of these reads to it.
 */
package com.caldato.baseapp.refine;

import com.caldato.baseapp.R;

public enum CheckBoxRefines {
    /**
     * UI group does not follow the key: LOW_SUGAR, VEGAN, VEGETARIAN, PALEO and ALCOHOL_FREE use
     * key "health" but group DIET. The twenty sort orders are 1 to 20, each used once, and they
     * differ from the declaration order.
     */
    BALANCED("diet", "balanced", R.string.s_balanced, RefineUIGroup.DIET, 10),
    HIGH_PROTEIN("diet", "high-protein", R.string.s_high_protein, RefineUIGroup.DIET, 9),
    HIGH_FIBER("diet", "high-fiber", R.string.s_high_fiber, RefineUIGroup.DIET, 7),
    LOW_FAT("diet", "low-fat", R.string.s_low_fat, RefineUIGroup.DIET, 2),
    LOW_CARB("diet", "low-carb", R.string.s_low_carb, RefineUIGroup.DIET, 11),
    LOW_SODIUM("diet", "low-sodium", R.string.s_low_sodium, RefineUIGroup.DIET, 4),
    DIARY_FREE("health", "dairy-free", R.string.s_dairy_free, RefineUIGroup.ALLERGIES, 14),
    GLUTEN_FREE("health", "gluten-free", R.string.s_gluten_free, RefineUIGroup.ALLERGIES, 12),
    LOW_SUGAR("health", "sugar-conscious", R.string.s_low_sugar, RefineUIGroup.DIET, 6),
    VEGAN("health", "vegan", R.string.s_vegan, RefineUIGroup.DIET, 3),
    VEGETARIAN("health", "vegetarian", R.string.s_vegetarian, RefineUIGroup.DIET, 1),
    WHEAT_FREE("health", "wheat-free", R.string.s_wheat_free, CheckBoxRefines.RefineUIGroup.ALLERGIES, 20),
    PALEO("health", "paleo", R.string.s_paleo, CheckBoxRefines.RefineUIGroup.DIET, 5),
    EGG_FREE("health", "egg-free", R.string.s_egg_free, CheckBoxRefines.RefineUIGroup.ALLERGIES, 16),
    PEANUT_FREE("health", "peanut-free", R.string.s_peanut_free, CheckBoxRefines.RefineUIGroup.ALLERGIES, 19),
    TREE_NUT_FREE("health", "tree-nut-free", R.string.s_tree_nut_free, CheckBoxRefines.RefineUIGroup.ALLERGIES, 17),
    SOY_FREE("health", "soy-free", R.string.s_soy_free, CheckBoxRefines.RefineUIGroup.ALLERGIES, 18),
    FISH_FREE("health", "fish-free", R.string.s_fish_free, CheckBoxRefines.RefineUIGroup.ALLERGIES, 13),
    SHELLFISH_FREE("health", "shellfish-free", R.string.s_shellfish_free, CheckBoxRefines.RefineUIGroup.ALLERGIES, 15),
    ALCOHOL_FREE("health", "alcohol-free", R.string.s_alcohol_free, CheckBoxRefines.RefineUIGroup.DIET, 8);

    private final String mKey;
    private final String mValue;
    private final int mResName;
    private final RefineUIGroup mGroup;
    private final int mSortOrder;

    private CheckBoxRefines(String key, String value, int resName, final RefineUIGroup group,
                            final int sortOrder) {
        mKey = key;
        mValue = value;
        mResName = resName;
        mGroup = group;
        mSortOrder = sortOrder;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public int getResName() {
        return mResName;
    }

    public RefineUIGroup getUiGroup() {
        return mGroup;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    /**
     * These equal the key strings passed to the constants above, so comparing a key against them
     * identifies its query parameter.
     */
    public static final String KEY_FILTER_RESTRICTIONS = "health";
    public static final String KEY_FILTER_DIET = "diet";

    public static enum RefineUIGroup {
        DIET,
        ALLERGIES
    }
}
