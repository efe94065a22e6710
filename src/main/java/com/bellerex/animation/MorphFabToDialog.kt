package com.bellerex.animation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.support.annotation.ColorInt
import android.support.annotation.RequiresApi
import android.transition.ChangeBounds
import android.transition.TransitionValues
import android.view.ViewGroup

/**
 * Shared-element transition that grows a round FAB of the given colour into a white dialog with
 * rounded corners of dialogCornerRadius px, while its bounds change.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class MorphFabToDialog(@ColorInt private val color: Int, private val dialogCornerRadius: Int) : ChangeBounds() {

    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
        val view = transitionValues.view
        if (view.width <= 0 || view.height <= 0) return
        transitionValues.values[PROPERTY_COLOR] = color
        transitionValues.values[PROPERTY_CORNER_RADIUS] = view.height / 2f
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        super.captureEndValues(transitionValues)
        val view = transitionValues.view
        if (view.width <= 0 || view.height <= 0) return
        transitionValues.values[PROPERTY_COLOR] = DIALOG_COLOR
        transitionValues.values[PROPERTY_CORNER_RADIUS] = dialogCornerRadius.toFloat()
    }

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? =
            morphAnimator(super.createAnimator(sceneRoot, startValues, endValues), startValues, endValues)
}

internal const val PROPERTY_COLOR = "com.bellerex:morph:color"
internal const val PROPERTY_CORNER_RADIUS = "com.bellerex:morph:cornerRadius"

/**
 * The colour of the dialog end of the morph.
 */
internal const val DIALOG_COLOR = Color.WHITE

/**
 * Plays the bounds change together with a background that moves from the start colour and corner
 * radius to the end ones. Null when either end was not captured.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal fun morphAnimator(changeBounds: Animator?, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
    if (changeBounds == null || startValues == null || endValues == null) return null
    val startColor = startValues.values[PROPERTY_COLOR] as Int? ?: return null
    val endColor = endValues.values[PROPERTY_COLOR] as Int? ?: return null
    val startRadius = startValues.values[PROPERTY_CORNER_RADIUS] as Float? ?: return null
    val endRadius = endValues.values[PROPERTY_CORNER_RADIUS] as Float? ?: return null

    val background = GradientDrawable()
    background.setColor(startColor)
    background.cornerRadius = startRadius
    endValues.view.background = background

    val colorAnimator = ObjectAnimator.ofArgb(background, "color", startColor, endColor)
    val cornerAnimator = ObjectAnimator.ofFloat(background, "cornerRadius", startRadius, endRadius)

    val morph = AnimatorSet()
    morph.playTogether(changeBounds, colorAnimator, cornerAnimator)
    return morph
}
