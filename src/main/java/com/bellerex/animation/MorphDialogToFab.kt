package com.bellerex.animation

import android.animation.Animator
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.support.annotation.ColorInt
import android.support.annotation.RequiresApi
import android.transition.ChangeBounds
import android.transition.TransitionValues
import android.view.ViewGroup

/**
 * The return of MorphFabToDialog: shrinks the white dialog back into a round FAB of the given
 * colour, while its bounds change.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class MorphDialogToFab(@ColorInt private val color: Int) : ChangeBounds() {

    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
        val view = transitionValues.view
        if (view.width <= 0 || view.height <= 0) return
        transitionValues.values[PROPERTY_COLOR] = DIALOG_COLOR
        // The dialog keeps the rounded background MorphFabToDialog gave it; its radius can be
        // read back from API 24.
        val background = view.background
        transitionValues.values[PROPERTY_CORNER_RADIUS] =
                if (background is GradientDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) background.cornerRadius else 0f
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        super.captureEndValues(transitionValues)
        val view = transitionValues.view
        if (view.width <= 0 || view.height <= 0) return
        transitionValues.values[PROPERTY_COLOR] = color
        transitionValues.values[PROPERTY_CORNER_RADIUS] = view.height / 2f
    }

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? =
            morphAnimator(super.createAnimator(sceneRoot, startValues, endValues), startValues, endValues)
}
