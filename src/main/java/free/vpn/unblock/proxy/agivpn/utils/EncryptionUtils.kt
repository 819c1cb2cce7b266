package free.vpn.unblock.proxy.agivpn.utils

import android.util.Base64
import free.vpn.unblock.proxy.agivpn.R
import free.vpn.unblock.proxy.agivpn.common.BaseApp
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The API's encoding: AES (ECB, PKCS7) keyed with the first 16 characters of the app key, in
 * Base64, as HttpUtils.post encrypts request bodies.
 */
object EncryptionUtils {
    @JvmStatic
    fun getAppKey(): String = BaseApp.instance.getString(R.string.app_key)

    @JvmStatic
    fun decrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(getAppKey().substring(0, 16).toByteArray(StandardCharsets.UTF_8), "AES")
        )
        return String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8)
    }
}
