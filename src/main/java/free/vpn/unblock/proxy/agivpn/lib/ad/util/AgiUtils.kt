/*
 * Holds a shared country code and turns text into a lowercase hex SHA-1 token.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.util

import android.text.TextUtils

import java.security.MessageDigest

object AgiUtils {
    @JvmField
    @Volatile
    var sCountryCode: String? = null

    @JvmStatic
    fun getHexToken(originText: String): String? {
        // Empty input, or a failure to get the digest, returns null.
        if (!TextUtils.isEmpty(originText)) {
            try {
                val messageDigest = MessageDigest.getInstance("SHA-1")
                messageDigest.update(originText.toByteArray())
                val shaBytes = messageDigest.digest()
                val hexDigits = "0123456789abcdef".toCharArray()
                // Each digest byte becomes two hex characters, so SHA-1's 20 bytes give 40.
                val hex = CharArray(shaBytes.size * 2)
                for (i in shaBytes.indices) {
                    // Masking with 0xFF stops sign extension: byte -85 becomes 171 (0xAB), whose
                    // high nibble 10 maps to 'a' and low nibble 11 to 'b'.
                    val v = shaBytes[i].toInt() and 0xFF
                    hex[i * 2] = hexDigits[v ushr 4]
                    hex[i * 2 + 1] = hexDigits[v and 0xF]
                }
                return String(hex)
            } catch (e: Exception) {
            }

        }
        return null
    }
}
