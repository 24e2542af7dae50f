/*
 * Decodes a base64 PNG, which may be a full data URL, writes it under cacheDir/shared and shares
 * it through a FileProvider content URI. Decoding and file work run on the caller's dispatcher. A
 * targeted share or the system chooser is then launched on the main dispatcher. Any thrown error
 * ends in a short toast.
 */
package com.zalnoria.app

import android.content.ClipData
import android.content.Intent
import android.util.Base64
import android.widget.Toast
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

internal suspend fun MainActivity.shareImageCard(
    bridge: MainActivity.NativeShareJsBridge,
    base64DataUrl: String,
    fileName: String,
    title: String,
    shareText: String,
    targetApp: String,
) {
    try {
        // Inputs over 8,000,000 characters are dropped with no toast, because this return is not
        // an exception.
        if (base64DataUrl.length > 8_000_000) return
        // Keeps only the text after the first comma, so "data:image/png;base64,iVBOR..." yields
        // "iVBOR..."; with no comma the whole string is used.
        val base64 = base64DataUrl.substringAfter(",", base64DataUrl).trim()
        if (base64.isEmpty()) return
        // Invalid base64 throws here and is reported by the toast in the catch block.
        val pngBytes = Base64.decode(base64, Base64.DEFAULT)
        val shareDir = File(cacheDir, "shared")
        if (!shareDir.exists()) shareDir.mkdirs()
        // Remove shared files older than one hour.
        val cutoff = System.currentTimeMillis() - (60 * 60 * 1000L)
        shareDir.listFiles()?.forEach { file ->
            if (file.isFile && file.lastModified() < cutoff) file.delete()
        }

        val requestedFileName = fileName.ifBlank { "tunevale-card.png" }
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", and
        // ".png" is appended when missing, so "my card" becomes "my_card.png".
        val safeName = requestedFileName
            .replace(Regex("[^a-zA-Z0-9._-]"), "_")
            .let { if (it.endsWith(".png", ignoreCase = true)) it else "$it.png" }
        val shareFile = File(shareDir, safeName)
        // A file with the same name is overwritten.
        shareFile.writeBytes(pngBytes)

        // FileProvider throws if no provider with this authority covers the file; the catch block
        // handles that case.
        val uri = FileProvider.getUriForFile(this@shareImageCard, "$packageName.fileprovider", shareFile)

        withContext(Dispatchers.Main) {
            val app = targetApp.trim().lowercase(Locale.ROOT)
            if (app.isNotBlank()) {
                // If the targeted share reports success, the chooser is skipped; if it fails, the
                // generic send below is used as a fallback.
                val targeted = bridge.launchTargetedShare(uri, shareText, app)
                if (targeted) return@withContext
            }

            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                if (shareText.isNotBlank()) putExtra(Intent.EXTRA_TEXT, shareText)
                // The ClipData and the read-grant flag together let the receiving app open the
                // content URI.
                clipData = ClipData.newRawUri("Tunevale Card", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(sendIntent, title.ifBlank { "Share Tunevale Card" }))
        }
    } catch (_: Throwable) {
        withContext(Dispatchers.Main) {
            Toast.makeText(this@shareImageCard, "Could not share card.", Toast.LENGTH_SHORT).show()
        }
    }
}
