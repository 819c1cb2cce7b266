package free.vpn.unblock.proxy.agivpn.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import free.vpn.unblock.proxy.agivpn.common.BaseApp

object AppUtils {
    /** Opens this app's page in the store app, or in a browser when no store app is there. */
    @JvmStatic
    fun openGPAppDetail() {
        val context = BaseApp.instance
        val packageName = context.packageName
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
