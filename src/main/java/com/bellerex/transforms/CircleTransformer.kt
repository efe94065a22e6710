package com.bellerex.transforms

import android.graphics.Bitmap
import com.squareup.picasso.Transformation
import com.bellerex.helpers.BitmapHelper

/**
 * Picasso transformation that crops the image to a circle.
 */
class CircleTransformer : Transformation {

    override fun transform(source: Bitmap): Bitmap = BitmapHelper.getCircleBitmap(source, true)

    override fun key(): String = "circle"
}
