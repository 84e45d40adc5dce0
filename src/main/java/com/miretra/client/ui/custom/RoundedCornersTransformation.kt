/*
 * Picasso transformation that paints the source through a clamped BitmapShader onto a new
 * ARGB_8888 bitmap of the same size. The painted area is a rounded rectangle inset by margin on
 * every side. For example, margin 4 on a 100x100 source fills 4..96 on each axis.
 */
package com.miretra.client.ui.custom

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Rounds the corners by radius pixels, leaving margin pixels transparent around the image.
 */
class RoundedCornersTransformation(private val radius: Float, private val margin: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val rect = RectF(margin.toFloat(), margin.toFloat(), (source.width - margin).toFloat(), (source.height - margin).toFloat())
        Canvas(output).drawRoundRect(rect, radius, radius, paint)
        // The source is recycled because a new bitmap is returned, as Picasso expects of a
        // transformation; the shader has already drawn from it.
        source.recycle()
        return output
    }

    /**
     * Picasso caches transformed images under this key, so it has to change whenever radius or
     * margin does.
     */
    override fun key() = "rounded(radius=$radius, margin=$margin)"
}
