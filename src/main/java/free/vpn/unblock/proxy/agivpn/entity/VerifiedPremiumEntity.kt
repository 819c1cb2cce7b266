package free.vpn.unblock.proxy.agivpn.entity

import com.google.gson.Gson

data class VerifiedPremiumEntity(
    var app_id: Int? = 0,//	应用识别号
    var app_package_name: String? = "",//	应用包名
    var app_type: Int? = 0,//	应用类型
    var auto_renewing: Int? = 0,//	自动续费状态
    var country_code: String? = "",//	国家码
    var device_id: Int? = 0,//	用户设备号
    var effective_at_ms: Long? = 0,//	会员权益生效时间
    var expire_at_ms: Long? = 0,//	会员权益到期时间(毫秒)
    var is_trial_period: Int? = 0,//	是否处于试用期:0-该会员状态不处于试用期 1-该会员状态处于试用期
    var is_vip: Int? = 0,//	用户会员类型:0=免费用户 1=VIP用户
    var order_id: String? = "",//	订单号
    var payment_platform: Int? = 0,//	支付平台
    var payment_state: Int? = 0,//	订阅最新状态
    var product_id: String? = "",//	商品id
    var purchase_at_ms: Long? = 0//	会员权益生成时间(毫秒)
) {
    // 0 = not VIP, 1 = VIP, 2 = VIP in trial period (unknown trial state counts as trial)
    fun isVip(): Int {
        return if (is_vip == null || is_vip == 0) {
            0
        } else if (is_vip == 1) {
            if (is_trial_period == null || is_trial_period != 0) {
                2
            } else {
                1
            }
        } else {
            // Any is_vip value other than 0 or 1 is treated as not VIP.
            0
        }
    }

    companion object {
        fun jsonToVerifiedPremiumEntity(jsonString: String): VerifiedPremiumEntity? {
            // Gson returns null for empty input and throws JsonSyntaxException on malformed JSON.
            // A field sent as JSON null stays null despite its default.
            return Gson().fromJson(jsonString, VerifiedPremiumEntity::class.java)
        }
    }
}
