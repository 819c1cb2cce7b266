/*
 * Reads persisted app data from an MMKV store. getLocalIpInfo parses a stored JSON string and
 * caches the result in the companion. getUser parses the stored user JSON on every call. When no
 * user is stored, it falls back to an encrypted field in a remote config JSON and decrypts it
 * through EncryptionUtils.
 */
package free.vpn.unblock.proxy.agivpn.utils

import free.vpn.unblock.proxy.agivpn.common.config.FirebaseRemoteConfigManager
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.entity.LocalIpInfo
import free.vpn.unblock.proxy.agivpn.entity.User

interface AppMMKV {
    companion object {
        private var localIpInfo: LocalIpInfo? = null

        fun getLocalIpInfo(): LocalIpInfo? {
            // A cached value wins, and the store is read only while nothing is cached, so a null
            // result is looked up again on the next call.
            localIpInfo?.let { return it }
            val localIpInfoString = MMKVUtils.MMKVHolder.mmkv.decodeString("key_local_ip_info", null)
            if (localIpInfoString != null) {
                localIpInfo = LocalIpInfo.jsonToLocalIpInfo(localIpInfoString)
            } else {
                localIpInfo = null
            }
            return localIpInfo
        }

        /**
         * Not cached: this reads the store, and possibly remote config, on every call.
         */
        fun getUser(): User? {
            var userString = MMKVUtils.MMKVHolder.mmkv.decodeString("key_user", null)

            // Fallback to Firebase Remote Config if MMKV is empty
            if (userString == null) {
                val jsonObject = FirebaseRemoteConfigManager.getOnlineJson("agi_basic_config")
                if (jsonObject != null) {
                    // A missing "ac" field or a failed decryption is caught and gives null instead
                    // of an exception.
                    try {
                        val encString = jsonObject.getString("ac")
                        userString = EncryptionUtils.decrypt(encString)
                    } catch (e: Exception) {
                        userString = null
                    }
                }
            }

            return if (userString != null) {
                User.jsonToUser(userString)
            } else {
                null
            }
        }
    }
}
