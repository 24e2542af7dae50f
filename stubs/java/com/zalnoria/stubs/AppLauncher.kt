/*
 * The start: launches the app the way Android would, under Robolectric (there is no device), with
 * the stand-in backend running. It prints what the screen shows and writes a screenshot PNG to
 * target/screenshot.png. Run it with `mvn -q -Pstart test`; the test suite leaves it out.
 */
package com.zalnoria.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        AndroidHost.prepare()
        val activity = AndroidHost.launch().get()
        AndroidHost.run(500)
        val root = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val layers = (0 until root.childCount).map { root.getChildAt(it) }
        val webView = layers.filterIsInstance<WebView>().first()
        println("MainActivity loaded ${shadowOf(webView).lastLoadedUrl}")
        for (layer in layers) {
            val shown = if (layer.visibility == View.VISIBLE) "visible" else "hidden"
            println("  ${layer.javaClass.simpleName}: $shown")
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screenshot.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
        AndroidHost.shutdown()
    }
}
