/*
 * Draws one antialiased circle whose fill is a shader over the source, so the output is a square
 * bitmap with transparent corners.
 */
package com.miretra.client.ui.custom

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the image to the circle centred in it.
 */
class CircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(Matrix().apply {
                // Shifts by half the excess, e.g. a 200×100 source gives size 100 and moves the
                // image 50 left, so the circle covers the middle square.
                setTranslate(-(source.width - size) / 2f, -(source.height - size) / 2f)
            })
        }
        val radius = size / 2f
        Canvas(output).drawCircle(radius, radius, radius, paint)
        // Picasso requires transform to recycle the source when it returns a new bitmap.
        source.recycle()
        return output
    }

    override fun key() = "circle"
}
