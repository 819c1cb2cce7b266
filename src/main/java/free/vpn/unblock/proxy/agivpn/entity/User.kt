/*
 * Models an account record parsed from JSON, with a test-flag check and a builder for a request
 * body holding five of its fields.
 */
package free.vpn.unblock.proxy.agivpn.entity

import com.google.gson.Gson
import org.json.JSONObject

data class User(
    val app_id: Int,
    val status: Int,
    val app_uuid: String,
    val password: String,
    val updated_at: String,
    val app_type: Int,
    val created_at: String,
    val id: Int,
    val username: String,
    val device_id: Int,
    val is_test: Int = 0,
) {

    fun isTest() : Boolean {
        // Only the value 1 counts as a test account; 0, 2 or any other value gives false.
        return 1 == is_test
    }

    companion object {
        fun jsonToUser(jsonString: String): User? {
            val gson = Gson()
            // Any parsing exception is swallowed and reported as null.
            return try {
                gson.fromJson(jsonString, User::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }

    fun toJsonReq(): String {
        // Only identity and credential fields go into the body; status, timestamps, id and uuid
        // are left out.
        val keyValueMap =  mapOf(
            "app_id" to app_id,
            "app_type" to app_type,
            "device_id" to device_id,
            "username" to username,
            "password" to password
        )
        return JSONObject(keyValueMap).toString()
    }

    override fun toString(): String {
        return "User(app_id=$app_id, status=$status, app_uuid='$app_uuid', password='$password', " +
            "updated_at='$updated_at', app_type=$app_type, created_at='$created_at', id=$id, " +
            "username='$username', device_id=$device_id, is_test=$is_test)"
    }
}
