package free.vpn.unblock.proxy.agivpn.common.config

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONException
import org.json.JSONObject

object FirebaseRemoteConfigManager {
    /**
     * The active remote value of the key parsed as a JSON object; null when the key has no value
     * or the value is not a JSON object.
     */
    @JvmStatic
    fun getOnlineJson(key: String): JSONObject? {
        val value = FirebaseRemoteConfig.getInstance().getString(key)
        if (value.isEmpty()) {
            return null
        }
        return try {
            JSONObject(value)
        } catch (e: JSONException) {
            null
        }
    }
}
