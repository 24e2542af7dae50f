/*
 * Posts a JSON payload to the given endpoint path on a background dispatcher and copies any
 * Set-Cookie headers into the WebView cookie store. It then turns the response into exactly one of
 * three outcomes: an MFA challenge, a user JSON or an error message. responseHandled tells callers
 * whether the server returned a client-range status.
 */
package com.zalnoria.app

import android.webkit.CookieManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun MainActivity.completeNativeAuthExchange(endpointPath: String, payloadJson: String): AuthExchangeResult =
    withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("${MainActivity.APP_ORIGIN}$endpointPath")
            .post(payloadJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("User-Agent", "TunevaleAndroid/2.10.0")
            .build()

        // use closes the response even when parsing below fails.
        authHttpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // Copy Set-Cookie headers into the WebView cookie store.
            val setCookies = response.headers("Set-Cookie")
            // Cookies are stored before the status is inspected, so error responses can set
            // cookies too; flush persists them.
            if (setCookies.isNotEmpty()) {
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                setCookies.forEach { cookie ->
                    cookieManager.setCookie(MainActivity.APP_ORIGIN, cookie)
                }
                cookieManager.flush()
            }
            // A body that is empty or not JSON gives null, which leads to the fallback error
            // branch.
            val json = runCatching { JSONObject(body) }.getOrNull()
            // This is true for statuses 200 to 499, so 401 gives true, while 503 or a thrown
            // exception gives false.
            val responseHandled = response.code in 200..499
            // This needs a 2xx status, mfaRequired equal to true and a challengeToken key. Because
            // it is checked first, a body that also has "user" still returns the challenge.
            val hasMfaChallenge =
                response.isSuccessful &&
                    json?.optBoolean("mfaRequired") == true &&
                    json.has("challengeToken")
            when {
                hasMfaChallenge -> {
                    AuthExchangeResult(
                        userJson = null,
                        mfaChallengeJson = json?.toString(),
                        error = null,
                        responseHandled = responseHandled,
                    )
                }
                response.isSuccessful && json?.optJSONObject("user") != null -> {
                    val userObject = json.getJSONObject("user")
                    // isNewUser is copied into the user object only when it is true; a false or
                    // missing value adds nothing.
                    val isNewUser = json.optBoolean("isNewUser", false)
                    if (isNewUser) {
                        userObject.put("isNewUser", true)
                    }
                    AuthExchangeResult(
                        userJson = userObject.toString(),
                        mfaChallengeJson = null,
                        error = null,
                        responseHandled = responseHandled,
                    )
                }
                else -> {
                    // The server's non-blank "error" string wins. Otherwise a status 500 gives
                    // "Google sign-in failed (500). Please try again."
                    AuthExchangeResult(
                        userJson = null,
                        mfaChallengeJson = null,
                        error = json?.optString("error")?.takeIf { it.isNotBlank() }
                            ?: "Google sign-in failed (${response.code}). Please try again.",
                        responseHandled = responseHandled,
                    )
                }
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Throwable) {
        // Any other throwable, including DNS or timeout failures, reports responseHandled as false.
        AuthExchangeResult(
            userJson = null,
            mfaChallengeJson = null,
            error = "Network error while completing Google sign-in.",
            responseHandled = false,
        )
    }
    }

/** What one exchange gave: exactly one of user JSON, MFA challenge JSON or error is set. */
internal data class AuthExchangeResult(
    val userJson: String?,
    val mfaChallengeJson: String?,
    val error: String?,
    val responseHandled: Boolean,
)
