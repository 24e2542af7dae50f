/*
 * Stores encrypted copies of tracks for offline playback and plays them back through a Media3 data
 * source. A download checks the track JSON and then fetches the stream in ranged chunks. It
 * encrypts the stream with AES-CTR under a keystore key into a temp file that starts with a random
 * IV, and renames that file into place. It then fetches artwork and records the track at the head
 * of a JSON index. Index reads and writes all go through one shared lock, and a synchronized set
 * keeps the same track from downloading twice at once. Playback maps a URI to the same hashed file
 * name and decrypts from any byte position by advancing the counter.
 */
package com.zalnoria.app

import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.webkit.CookieManager
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object OfflineVault {

    private const val VAULT_DIR_NAME = "offline_vault"
    private const val INDEX_FILE_NAME = "index.json"
    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val KEY_ALIAS = "zalnoria_offline_ctr_v1"
    private const val HEADER_IV_SIZE = 16
    /**
     * Guards every read-modify-write of the index file; the helpers ending in Locked assume the
     * caller already holds it.
     */
    private val lock = Any()

    /**
     * Invoked once per accepted download, after the duplicate check, on the thread that called
     * downloadAndEncryptTrack.
     */
    @Volatile
    var onDownloadStarted: (() -> Unit)? = null

    private fun artFileForHash(context: Context, hash: String): File {
        // Non-hex characters are stripped and the length is capped at 64, so any input gives a
        // plain name inside the vault directory; input with no hex digits maps to
        // arthash_none.jpg.
        val cleanHash = hash.lowercase().replace(Regex("[^0-9a-f]"), "").take(64)
        return File(vaultDir(context), "arthash_${cleanHash.ifBlank { "none" }}.jpg")
    }

    // MARK: - Artwork URL helpers

    private fun extractArtworkHash(url: String): String? {
        // Only the app's own origins are stripped, so a URL from any other host keeps its scheme
        // and fails the anchored pattern below.
        val path = url
            .trim()
            .removePrefix("https://musicapp.example")
            .removePrefix("https://www.musicapp.example")
            .removePrefix("https://api.musicapp.example")
        // Accepts /api/artwork/ or /api/art/ followed by 12 to 64 hex digits, an optional
        // lowercase extension and an optional query; for example "/api/art/ABCDEF123456.png?s=1"
        // yields "abcdef123456".
        val match = Regex("""^/api/(?:artwork|art)/([0-9a-fA-F]{12,64})(?:\.[a-z0-9]+)?(?:\?.*)?$""").find(path)
        return match?.groupValues?.get(1)?.lowercase()
    }

    /**
     * Uses the same hashed stem as the track file, so track and artwork names stay paired without
     * exposing the id.
     */
    fun artFileForTrack(context: Context, trackId: String): File =
        File(vaultDir(context), "${safeFileName(trackId).removeSuffix(".rxv")}.jpg")

    fun fileForTrack(context: Context, trackId: String): File =
        File(vaultDir(context), safeFileName(trackId))

    // MARK: - Cached artwork

    fun openCachedArtworkForApiPath(context: Context, urlPath: String): InputStream? {
        // Returns null both for paths that are not artwork paths and for hashes never cached; an
        // empty file counts as absent.
        val hash = extractArtworkHash(urlPath) ?: return null
        val file = artFileForHash(context, hash)
        return if (file.exists() && file.length() > 0L) file.inputStream() else null
    }

    // MARK: - Download

    private val activeDownloads: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * Shared by track chunks and artwork fetches; each chunk read is bounded by the 35-second read
     * timeout.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(35L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Copies under the set's own monitor, as iterating a synchronized set requires.
     */
    fun getDownloadingIds(): List<String> = synchronized(activeDownloads) { activeDownloads.toList() }

    fun downloadAndEncryptTrack(context: Context, trackJson: String): String? {
        // Returns an error message on failure, and null both on success and when the track is
        // already downloading.
        val obj = runCatching { JSONObject(trackJson) }.getOrElse { return "Invalid track payload." }
        val trackId = obj.optString("id", "").trim()
        val rawStreamUrl = obj.optString("streamUrl", "").trim()
        val streamHost = try {
            Uri.parse(rawStreamUrl).host?.lowercase() ?: ""
        } catch (error: Throwable) {
            ""
        }
        // The host is compared exactly after lowercasing, so any host not in this list is
        // rejected.
        val allowedHost = streamHost == "musicapp.example" || streamHost == "www.musicapp.example" ||
            streamHost == "api.musicapp.example" || streamHost == "web.musicapp.example"
        if (trackId.isEmpty() || !rawStreamUrl.startsWith("https://") || !allowedHost) {
            return "Invalid offline stream URL."
        }
        // add returns false while another call holds the id; the finally below removes the id only
        // for calls that got past this line.
        if (!activeDownloads.add(trackId)) return null  // already downloading — skip silently
        onDownloadStarted?.invoke()

        val finalFile = fileForTrack(context, trackId)
        // The temp name comes from the hashed file name, and writeEncryptedTrack deletes any
        // leftover temp file before writing.
        val tempFile = File(vaultDir(context), "${safeFileName(trackId)}.tmp")
        val hadCopy = finalFile.exists()
        try {
            writeEncryptedTrack(context, obj, trackId, rawStreamUrl, finalFile, tempFile)
            return null  // success
        } catch (error: Throwable) {
            // The temp file is removed, and the final file too unless a copy was saved before, so
            // a failed first download leaves the track absent and getTracksJson will prune a
            // leftover index entry, while a failed download again keeps the saved copy.
            tempFile.delete()
            if (!hadCopy) finalFile.delete()
            return error.message?.takeIf { it.isNotBlank() } ?: "Offline save failed."
        } finally {
            activeDownloads.remove(trackId)
        }
    }

    private fun writeEncryptedTrack(
        context: Context,
        obj: JSONObject,
        trackId: String,
        streamUrl: String,
        finalFile: File,
        tempFile: File,
    ) {
        val key = getOrCreateKey()
        // Each file gets a fresh random IV because CTR with the same key and IV would repeat the
        // keystream; the IV is stored unencrypted as the 16-byte header.
        val iv = ByteArray(HEADER_IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        // Cookies are read once before the loop and reused for every chunk request.
        val cookieHeader = runCatching { CookieManager.getInstance().getCookie(streamUrl) }.getOrNull()
        // 3 MiB per request: the first asks for bytes=0-3145727, the next for
        // bytes=3145728-6291455, and so on.
        val chunkSize = 3L * 1024L * 1024L

        tempFile.delete()
        FileOutputStream(tempFile).use { stream ->
            stream.write(iv)
            var offset = 0L
            // -1 means the total size is not yet known, which keeps the loop running until a
            // response reveals it.
            var totalBytes = -1L

            while (totalBytes < 0L || offset < totalBytes) {
                val end = offset + chunkSize - 1
                val request = Request.Builder()
                    .url(streamUrl)
                    .header("Range", "bytes=$offset-$end")
                    .header("User-Agent", "MusicappAndroid/2.10.0")
                    .apply {
                        if (!cookieHeader.isNullOrBlank()) header("Cookie", cookieHeader)
                    }
                    .build()
                val chunkErr = runCatching {
                    httpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful && response.code != 206) throw IOException("HTTP ${response.code}")
                        val range = response.header("Content-Range")
                        if (!range.isNullOrBlank()) {
                            // Takes the number after the last slash, so "bytes 0-3145727/9000000"
                            // sets totalBytes to 9000000; a non-numeric total leaves it unchanged.
                            range.substringAfterLast("/", "").trim().toLongOrNull()?.let { totalBytes = it }
                        }
                        val body = response.body ?: throw IOException("Empty audio response")
                        val buffer = ByteArray(32 * 1024)
                        var downloaded = 0L
                        body.byteStream().use { input ->
                            while (true) {
                                val read = input.read(buffer)
                                if (read <= 0) break
                                // CTR output matches input length, so bytes are written as they
                                // stream and the file length equals header plus payload.
                                cipher.update(buffer, 0, read)?.takeIf { it.isNotEmpty() }?.let(stream::write)
                                downloaded += read
                            }
                        }
                        // A 200 means the server ignored Range and sent the whole body, and zero
                        // bytes means nothing more is coming; both pin the total to the current
                        // end so the loop stops instead of requesting forever.
                        if (response.code == 200 || downloaded == 0L) totalBytes = offset + downloaded
                        offset += downloaded
                    }
                    null
                }.getOrElse { it }
                // The error is captured outside runCatching and rethrown, so the caller's catch
                // deletes the partial files.
                if (chunkErr != null) throw chunkErr
            }
            cipher.doFinal()?.takeIf { it.isNotEmpty() }?.let(stream::write)
            stream.flush()
        }
        // The old copy is removed first so the rename has a free target.
        if (finalFile.exists()) finalFile.delete()
        if (!tempFile.renameTo(finalFile)) throw IOException("Failed to commit offline file")
        // The index is only updated after the encrypted file is committed under its final name.
        finishDownload(context, obj, trackId)
    }

    private fun finishDownload(context: Context, obj: JSONObject, trackId: String) {
        val rawArt = obj.optString("artworkUrl", "").trim()
        // Absolute URLs are kept only for the app's hosts, and a leading slash is resolved against
        // the API origin; anything else means no artwork.
        val artUrl = when {
            rawArt.startsWith("https://") -> {
                val artHost = try {
                    Uri.parse(rawArt).host?.lowercase() ?: ""
                } catch (error: Throwable) {
                    ""
                }
                when (artHost) {
                    "musicapp.example", "www.musicapp.example", "api.musicapp.example", "web.musicapp.example" -> rawArt
                    else -> ""
                }
            }
            rawArt.startsWith("/") -> "https://api.musicapp.example$rawArt"
            else -> ""
        }
        if (artUrl.isNotEmpty()) {
            // Artwork failures do not fail the track download
            kotlin.runCatching {
                val request = Request.Builder().url(artUrl).header("User-Agent", "MusicappAndroid/2.10.0")
                val cookie = runCatching { CookieManager.getInstance().getCookie(artUrl) }.getOrNull()
                if (!cookie.isNullOrBlank()) request.header("Cookie", cookie)
                httpClient.newCall(request.build()).execute().use { response ->
                    if (response.isSuccessful) {
                        val data = response.body?.bytes()
                        if (data != null && data.isNotEmpty()) {
                            // Written under the per-track name and, when the URL carries a hash,
                            // also under the hash name that openCachedArtworkForApiPath serves.
                            artFileForTrack(context, trackId).writeBytes(data)
                            // Also store by artwork hash
                            extractArtworkHash(rawArt)?.let { h -> artFileForHash(context, h).writeBytes(data) }
                        }
                    }
                }
            }
        }

        val entry = JSONObject().apply {
            put("id", trackId)
            put("title", obj.optString("title", "Musicapp Track"))
            put("artist", obj.optString("artist", ""))
            put("album", obj.optString("album", "Musicapp"))
            put("duration", obj.optDouble("duration", 0.0))
            // The raw URL is stored rather than the resolved one, and removeTrack later extracts
            // its hash from this value.
            put("artworkUrl", rawArt)
            put("source", "nodelink")
        }
        synchronized(lock) {
            val index = readIndexLocked(context)
            // The new entry goes first and any older entry with the same id is dropped, so a
            // re-download moves the track to the head without duplicating it.
            val next = JSONArray().apply {
                put(entry)
                for (i in 0 until index.length()) {
                    val item = index.optJSONObject(i) ?: continue
                    if (item.optString("id", "") != trackId) put(item)
                }
            }
            writeIndexLocked(context, next)
        }
    }

    // MARK: - Query

    fun getSavedTrackIds(context: Context): List<String> = synchronized(lock) {
        val index = readIndexLocked(context)
        (0 until index.length()).mapNotNull { i ->
            val id = index.optJSONObject(i)?.optString("id", "") ?: return@mapNotNull null
            // Ids whose encrypted file no longer exists are left out, but unlike getTracksJson the
            // index is not rewritten.
            id.takeIf { it.isNotBlank() && fileForTrack(context, it).exists() }
        }
    }

    fun getTracksJson(context: Context): String = synchronized(lock) {
        val index = readIndexLocked(context)
        val filtered = JSONArray().apply {
            for (i in 0 until index.length()) {
                val item = index.optJSONObject(i) ?: continue
                val id = item.optString("id", "")
                if (id.isNotBlank() && fileForTrack(context, id).exists()) put(item)
            }
        }
        // Rewrites only when an entry was dropped, pruning index entries whose files have been
        // deleted.
        if (filtered.length() != index.length()) writeIndexLocked(context, filtered)
        filtered.toString()
    }

    fun removeTrack(context: Context, trackId: String) {
        synchronized(lock) {
            // Files are deleted inside the lock, so a concurrent finishDownload cannot rewrite the
            // index in between.
            fileForTrack(context, trackId).delete()
            artFileForTrack(context, trackId).delete()
            val index = readIndexLocked(context)
            var removedArtHash: String? = null
            val keptArtHashes = mutableSetOf<String>()
            val filtered = JSONArray().apply {
                for (i in 0 until index.length()) {
                    val item = index.optJSONObject(i) ?: continue
                    val id = item.optString("id", "")
                    val artUrl = item.optString("artworkUrl", "")
                    val h = extractArtworkHash(artUrl)
                    when {
                        id == trackId -> removedArtHash = h
                        else -> {
                            if (h != null) keptArtHashes.add(h)
                            put(item)
                        }
                    }
                }
            }
            // The hash-named artwork is deleted only when no remaining entry refers to the same
            // hash, since several tracks can share one.
            removedArtHash?.takeIf { it !in keptArtHashes }?.let { artFileForHash(context, it).delete() }
            writeIndexLocked(context, filtered)
        }
    }

    // MARK: - Cipher DataSource

    class EncryptedDataSourceFactory(private val context: Context) : DataSource.Factory {
        /**
         * Each source gets the application context, so a player holding it does not keep an
         * activity alive.
         */
        override fun createDataSource(): DataSource = EncryptedDataSource(context.applicationContext)
    }

    class EncryptedDataSource(private val context: Context) : BaseDataSource(false) {
        private var raf: RandomAccessFile? = null
        private var cipher: Cipher? = null
        private var uri: Uri? = null
        private var bytesRemaining = 0L
        private var opened = false

        override fun getUri(): Uri? = uri

        override fun open(dataSpec: DataSpec): Long {
            uri = dataSpec.uri
            // The id comes from the URI host, or from the path with slashes trimmed when there is
            // no host; fileForTrack then hashes it exactly as at download time.
            val trackId = dataSpec.uri.host?.takeIf { it.isNotBlank() }
                ?: dataSpec.uri.path?.trim('/')
                ?: ""
            val file = fileForTrack(context, trackId)
            // A file holding only the 16-byte header has no payload and is treated as missing.
            if (!file.exists() || file.length() <= HEADER_IV_SIZE) throw IOException("Offline encrypted track missing")
            transferInitializing(dataSpec)
            val access = RandomAccessFile(file, "r")
            try {
                val iv = ByteArray(HEADER_IV_SIZE)
                access.readFully(iv)
                val payloadLength = file.length() - HEADER_IV_SIZE
                // A position equal to payloadLength passes and gives zero bytes remaining.
                if (dataSpec.position > payloadLength) throw EOFException()
                // Start the CTR stream at the block holding the requested position
                val blockPosition = dataSpec.position / 16L
                val offsetInBlock = (dataSpec.position % 16L).toInt()
                access.seek(HEADER_IV_SIZE + blockPosition * 16L)
                val nextCipher = Cipher.getInstance("AES/CTR/NoPadding")
                nextCipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), IvParameterSpec(incrementCounter(iv, blockPosition)))
                if (offsetInBlock > 0) {
                    val skipped = ByteArray(offsetInBlock)
                    access.readFully(skipped)
                    nextCipher.update(skipped)
                }
                // With LENGTH_UNSET everything from the position to the end is readable; otherwise
                // the requested length is capped at what the file holds.
                bytesRemaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) payloadLength - dataSpec.position else minOf(dataSpec.length, payloadLength - dataSpec.position)
                raf = access
                cipher = nextCipher
                opened = true
                transferStarted(dataSpec)
                return bytesRemaining
            } catch (error: Throwable) {
                // The file is closed here because raf is not yet assigned, so close() would not
                // reach it.
                runCatching { access.close() }
                throw error
            }
        }

        override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
            if (readLength == 0) return 0
            if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
            // Never reads past bytesRemaining, so a bounded DataSpec stops exactly at its length.
            val maxRead = minOf(readLength.toLong(), bytesRemaining).toInt()
            val activeRaf = raf ?: return C.RESULT_END_OF_INPUT
            val activeCipher = cipher ?: return C.RESULT_END_OF_INPUT
            val encrypted = ByteArray(maxRead)
            val read = activeRaf.read(encrypted, 0, maxRead)
            if (read <= 0) return C.RESULT_END_OF_INPUT
            // The cipher is stateful, so reads must continue in order from the position set in
            // open.
            val decrypted = activeCipher.update(encrypted, 0, read)
            val decryptedLength = decrypted?.size ?: 0
            decrypted?.takeIf { it.isNotEmpty() }?.let { System.arraycopy(it, 0, buffer, offset, decryptedLength) }
            bytesRemaining -= read
            bytesTransferred(decryptedLength)
            return decryptedLength
        }

        override fun close() {
            uri = null
            cipher = null
            try {
                raf?.close()
            } finally {
                raf = null
                // transferEnded is reported only after a successful open, pairing with
                // transferStarted.
                if (opened) {
                    opened = false
                    transferEnded()
                }
            }
        }
    }

    // MARK: - Private helpers

    private fun readIndexLocked(context: Context): JSONArray {
        val file = File(vaultDir(context), INDEX_FILE_NAME)
        if (!file.exists()) return JSONArray()
        // An unreadable or corrupt index is treated as empty, so the next write replaces it.
        return file.runCatching { JSONArray(readText()) }.getOrElse { JSONArray() }
    }

    private fun writeIndexLocked(context: Context, index: JSONArray) {
        val dir = vaultDir(context)
        val temp = File(dir, "$INDEX_FILE_NAME.tmp")
        val final = File(dir, INDEX_FILE_NAME)
        // Writing to a temp file and then renaming keeps readers from seeing a half-written index.
        temp.writeText(index.toString())
        temp.renameTo(final)
    }

    private fun vaultDir(context: Context): File =
        File(context.filesDir, VAULT_DIR_NAME).also { if (!it.exists()) it.mkdirs() }

    private fun safeFileName(trackId: String): String {
        // Keeps the first 32 hex characters of the SHA-256 of the id, so ids with any characters
        // map to fixed-length, filesystem-friendly names.
        val hashed = MessageDigest.getInstance("SHA-256")
            .digest(trackId.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(32)
        return "$hashed.rxv"
    }

    private fun getOrCreateKey(): SecretKey {
        // The key is looked up by alias and created only on first use.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_CTR)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(false)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    // Adds a block count to the big-endian CTR counter
    private fun incrementCounter(iv: ByteArray, blocks: Long): ByteArray {
        // Works on a copy so the IV read from the file header stays unchanged.
        val next = iv.copyOf(HEADER_IV_SIZE)
        var carry = blocks
        var index = HEADER_IV_SIZE - 1
        while (index >= 0 && carry > 0) {
            // Example: a last byte of 0xFF plus 1 gives 0x100, storing 0x00 and carrying 1 into
            // the next byte; the loop ends once the carry is spent.
            val value = (next[index].toInt() and 0xff) + (carry and 0xff)
            next[index] = (value and 0xff).toByte()
            carry = (carry ushr 8) + (value ushr 8)
            index -= 1
        }
        return next
    }
}
