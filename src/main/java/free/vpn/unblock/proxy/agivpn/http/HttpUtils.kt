/*
 * Sends JSON POST requests through OkHttp after hashing and encrypting the body, and logs each
 * exchange. post puts an MD5 hash of the plain body in a Content-MD5 header. It adds JSON type,
 * user agent and a random request UUID, then AES-encrypts the body and sends it Base64-encoded.
 * Two clients are built lazily: instance has no explicit timeouts, while post uses its own client
 * with 10 s connect and 20 s read timeouts. Both run LoggingInterceptor, which times each call,
 * reports it through DottingUtil keyed by the request UUID, and re-wraps the response body after
 * reading it.
 */
package free.vpn.unblock.proxy.agivpn.http

import android.text.TextUtils
import android.util.Base64

import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.utils.DottingUtil
import free.vpn.unblock.proxy.agivpn.utils.EncryptionUtils

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import okio.Buffer

object HttpUtils {
    /**
     * Client returned by instance; created on its first access.
     */
    @Volatile
    @JvmField
    var mClient: OkHttpClient? = null
    /**
     * Client used by post, built inside post on its first call with connect and read timeouts.
     */
    @Volatile
    @JvmField
    var mClientTimeOut: OkHttpClient? = null
    @JvmStatic
    val instance: OkHttpClient?
        get() {
            // Double-checked locking: the volatile read skips the lock once a client exists, and
            // the second check under the lock stops two threads from each building one.
            if (mClient == null) {
                synchronized(HttpUtils::class.java) {
                    if (mClient == null) {
                        mClient = OkHttpClient.Builder()
                            .addInterceptor(LoggingInterceptor())
                            .build()
                    }
                }
            }
            return mClient
        }

    @JvmStatic
    fun post(url: String?, headers: Headers, requestBody: String, callback: DefaultRequestCallback?) {
        // A null or empty URL returns silently and the callback is never invoked.
        if (TextUtils.isEmpty(url)) {
            return
        }
        AGILog.d("yhd", "requestBody : $requestBody")
        val newHeaders = headers.newBuilder()
        AGILog.d("yhd", "md5 originalBody: $requestBody")
        // The digest covers the plain UTF-8 body before encryption, so the header matches the
        // unencrypted JSON, not the bytes sent.
        val messageDigest = MessageDigest.getInstance("MD5")
        val digest = messageDigest.digest(requestBody.toByteArray(StandardCharsets.UTF_8))
        val hexString = StringBuilder()
        for (b in digest) {
            // Masking with 0xff turns a negative byte into 0..255, and values below 16 give one
            // digit, so a zero is padded: byte 0x0a gives "a", then "0a", keeping the hash at 32
            // characters.
            var hex = Integer.toHexString(0xff and b.toInt())
            if (hex.length == 1) {
                hexString.append('0')
            }
            hexString.append(hex)
        }
        val md5 = hexString.toString()
        AGILog.d("yhd", "md5 md5: $md5")
        newHeaders.add("Content-MD5", md5)
        val newRequest = newHeaders.build()
        // A fresh UUID is made per call; the interceptor reads this header back to tag the
        // analytics event.
        val builder = Request.Builder()
            .headers(newRequest)
            .addHeader("Content-Type", "application/json")
            .addHeader("user-agent", BaseHttp.getUserAgent())
            .addHeader("Client-Request-UUID", UUID.randomUUID().toString())
            .url(url)
        AGILog.d("yhd", "originalBody: $requestBody")
        // The key is the first 16 characters of the app key as UTF-8, which is 16 bytes when those
        // characters are single-byte; substring throws if the app key is shorter than 16.
        val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE, SecretKeySpec(
                EncryptionUtils.getAppKey().substring(0, 16).toByteArray(StandardCharsets.UTF_8),
                "AES/ECB/PKCS7Padding"
            )
        )
        val encryptedBytes = cipher.doFinal(requestBody.toByteArray(StandardCharsets.UTF_8))
        AGILog.d("yhd", "encryptedBytes: $encryptedBytes")
        // NO_WRAP keeps the Base64 output on one line, so the body has no newlines.
        val encryptedBody = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
        AGILog.d("yhd", "encryptedBody: $encryptedBody")
        val encryptedRequestBody =
            RequestBody.create(MediaType.parse("application/json"), encryptedBody)
        val request = builder.post(encryptedRequestBody).build()
        if (mClientTimeOut == null) {
            synchronized(HttpUtils::class.java) {
                if (mClientTimeOut == null) {
                    mClientTimeOut = OkHttpClient.Builder()
                        .addInterceptor(LoggingInterceptor())
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build()
                }
            }
        }
        val call = mClientTimeOut!!.newCall(request)
        // enqueue runs the call on OkHttp's dispatcher threads and reports to callback later; post
        // itself returns at once.
        call.enqueue(callback)
    }

    /**
     * Logs request URL, headers and body, times the exchange, sends an analytics event, then swaps
     * in an in-memory copy of the response body so it can still be read after logging.
     */
    class LoggingInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val startTime = System.nanoTime()
            AGILog.d(
                "yhd", java.lang.String.format(
                    "--> Sending request %s on %s%n%s",
                    request.url(),
                    chain.connection(),
                    request.headers()
                )
            )
            // The body is copied into a local Buffer only for logging; the request is passed on
            // unchanged.
            val buffer = Buffer()
            if (request.body() != null) {
                request.body()!!.writeTo(buffer)
            }
            AGILog.d("yhd", buffer.readUtf8())
            val response = chain.proceed(request)
            val endTime = System.nanoTime()
            AGILog.d(
                "yhd", java.lang.String.format(
                    "<-- Received response for %s in %.1fms%n%s",
                    response.request().url(),
                    (endTime - startTime) / 1e6,
                    response.headers()
                )
            )
            // Nanoseconds divided by 1e6 gives milliseconds, e.g. 12,345,678 ns becomes 12.345678,
            // logged as 12.3 ms.
            val requestTime = (endTime - startTime) / 1e6
            // Any analytics exception is swallowed so it cannot fail the HTTP call.
            try {
                DottingUtil.firebaseAnalytics
                DottingUtil.onEventApiRequest(
                    response.request().header("Client-Request-UUID"), response.request()
                        .url().toString(), response.code().toString(),
                    response.request().method(), requestTime.toString()
                )
            } catch (ignored: Exception) {
            }
            val mediaType = if ((response.body() != null)) response.body()!!
                .contentType() else null
            // string() reads the whole body and closes it, so a new ResponseBody with the same
            // media type is built from the text and returned in its place.
            val ret = response.body()!!.string()
            AGILog.d("yhd", ret)
            val body = ResponseBody.create(mediaType, ret)
            return response.newBuilder().body(body).build()
        }
    }
}
