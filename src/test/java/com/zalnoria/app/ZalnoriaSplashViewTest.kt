/*
 * The splash view: the wordmark path parsed at construction and the frame it draws.
 */
package com.zalnoria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics makes Robolectric paint real pixels into the bitmap, and the pixel checks below
 * depend on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZalnoriaSplashViewTest {
    @Test fun buildsItsWordmarkPathAndDrawsIt() {
        val view = ZalnoriaSplashView(RuntimeEnvironment.getApplication(), isDarkTheme = true)
        // This reads a private field by reflection, so renaming wordmarkRawPath breaks the test.
        val raw = view.javaClass.getDeclaredField("wordmarkRawPath").apply { isAccessible = true }
        val bounds = RectF().also { (raw.get(view) as Path).computeBounds(it, true) }
        // The extremes of the path data: H11.25, V-111 (the h), V38.85 (the y's tail), H586.5.
        assertEquals(RectF(11.25f, -111f, 586.5f, 38.85f).toString(), bounds.toString())
        // This gives the view the 400 by 400 size that the bitmap and the pixel indices assume.
        val spec = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY)
        view.measure(spec, spec)
        view.layout(0, 0, 400, 400)
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(400 * 400).also { bitmap.getPixels(it, 0, 400, 0, 0, 400, 400) }
        // Index 0 is the top-left pixel, which must show the dark background colour.
        assertEquals(Color.parseColor("#0A0A0C"), pixels[0])
        // Only exact matches count, so anti-aliased edge pixels do not; more than 100 shows that
        // the light wordmark colour was painted.
        assertTrue(pixels.count { it == Color.parseColor("#F5F5F7") } > 100)
    }
}
