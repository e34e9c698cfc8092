/*
 * Lists the walkthrough pages in display order. Each constant pairs a title string resource with a
 * page layout resource, which callers read through the two getters.
 */
package com.selraria.smartuv.walkthrought;

import com.selraria.smartuv.R;

/**
 * The walkthrough pages, in the order they are shown.
 */
public enum ModelObject {
    FIRST(R.string.walkthrought_page1, R.layout.walkthrought_page1),
    SECOND(R.string.walkthrought_page2, R.layout.walkthrought_page2),
    THIRD(R.string.walkthrought_page3, R.layout.walkthrought_page3);

    private final int titleResId;
    private final int layoutResId;

    ModelObject(int titleResId, int layoutResId) {
        this.titleResId = titleResId;
        this.layoutResId = layoutResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getLayoutResId() {
        return layoutResId;
    }
}
