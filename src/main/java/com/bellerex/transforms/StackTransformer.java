package com.bellerex.transforms;

import android.view.View;

public class StackTransformer extends WBaseTransformer {

    /**
     * Apply a x translation to the page while the ViewPager is animating between two pages.
     * A ViewPager slides horizontally from the right to the left,
     * so we take the negative measured width and we multiply it with the position for obtaining
     * the actual X of the page. Pages with a negative position keep an X translation of 0.
     *
     * @param view     the fragment view
     * @param position the position of the fragment defined by the ViewPager
     */
    @Override
    protected void onTransform(View view, float position) {
        // For example, width 1080 at position 0.5 gives -540; positions of 0 or below leave the
        // page unshifted.
        view.setTranslationX(-view.getWidth() * (position < 0 ? 0f : position));
    }
}
