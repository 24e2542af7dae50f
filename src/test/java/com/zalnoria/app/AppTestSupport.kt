/*
 * Test support: the page's side of the WebView (every script MainActivity evaluates is recorded),
 * small WAV files for the stand-in backend to serve, and the bridges MainActivity installed.
 */
package com.zalnoria.app

import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()

        /** The arguments the page's hook received, e.g. hook("__zalnoriaOfflineUpdate"). */
        fun hook(name: String): List<String> = scripts.filter { it.startsWith("window.$name && ") }
            .map { it.substringAfter("$name(").removeSuffix(");") }

        fun snapshots(): List<JSONObject> = hook("__zalnoriaNativePlaybackUpdate").map(::JSONObject)
    }
}

/** A 16-bit mono PCM WAV of the given length: a tone whose samples are easy to tell apart. */
fun wavFile(dir: File, name: String, seconds: Double, rate: Int = 8000): File {
    val samples = (seconds * rate).toInt()
    val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
    data.putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    data.put("data".toByteArray()).putInt(samples * 2)
    for (i in 0 until samples) data.putShort((8000 * Math.sin(i * 2 * Math.PI * 440 / rate)).toInt().toShort())
    return File(dir, name).apply { parentFile?.mkdirs(); writeBytes(data.array()) }
}

/** The WebView MainActivity put under its splash and offline player. */
fun MainActivity.webView(): WebView =
    (requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.bridge(name: String): T = shadowOf(webView()).getJavascriptInterface(name) as T
