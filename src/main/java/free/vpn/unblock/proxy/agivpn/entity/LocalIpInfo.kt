/*
 * Models an IP location record and exposes fields of the stored copy through companion getters
 * backed by AppMMKV.
 */
package free.vpn.unblock.proxy.agivpn.entity

import com.google.gson.Gson
import free.vpn.unblock.proxy.agivpn.utils.AppMMKV

data class LocalIpInfo(
    val status: String,
    val country: String,
    val countryCode: String,
    val region: String,
    val regionName: String,
    val city: String,
    val zip: String,
    val lat: Double,
    val lon: Double,
    val timezone: String,
    val isp: String,
    val org: String,
    val query: String
) {
    companion object {
        /**
         * Each getter rereads the stored record on every access, and yields an empty string when
         * no record is stored.
         */
        val localCountry: String
            get() = (AppMMKV.getLocalIpInfo()?.country) ?: ""

        val localCity: String get() = (AppMMKV.getLocalIpInfo()?.city) ?: ""

        val localIp: String get() = (AppMMKV.getLocalIpInfo()?.query) ?: "0.0.0.0"

        val localCountryCode: String get() = (AppMMKV.getLocalIpInfo()?.countryCode) ?: ""

        fun jsonToLocalIpInfo(jsonString: String): LocalIpInfo? {
            // Returns null rather than throwing when Gson cannot parse the string.
            return try {
                Gson().fromJson(jsonString, LocalIpInfo::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
}
