package com.bellerex.transforms;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base of the app's ViewPager page transformers: a subclass says how a page looks at a position.
 */
public abstract class WBaseTransformer implements ViewPager.PageTransformer {

    /**
     * @param view     the page
     * @param position the page's position relative to the current page: 0 is current, -1 one
     *                 page to the left, 1 one page to the right
     */
    protected abstract void onTransform(View view, float position);

    @Override
    public void transformPage(View page, float position) {
        onTransform(page, position);
    }
}
