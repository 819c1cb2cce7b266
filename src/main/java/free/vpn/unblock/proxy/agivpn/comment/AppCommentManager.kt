package free.vpn.unblock.proxy.agivpn.comment

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import free.vpn.unblock.proxy.agivpn.R
import free.vpn.unblock.proxy.agivpn.common.BaseApp
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.utils.AppUtils
import free.vpn.unblock.proxy.agivpn.utils.DottingUtil

/**
 * Single shared instance, created by Holder when first accessed.
 */
class AppCommentManager {
    companion object {
        @JvmField
        val instance = Holder.INSTANCE
    }

    /**
     * The rating dialog always closes first. Only "5" with a non-null activity opens the store
     * guide, and every other result shows a thanks toast. "5" with a null activity shows nothing.
     */
    fun onEmojiClick(dialog: Dialog, result: String, activity: Activity?, time: Int) {
        dialog.dismiss()
        if (result == "5") {
            if (activity != null) {
                val mGDialog = Dialog(activity)
                mGDialog.setContentView(R.layout.dialog_comment_guide_gp)
                mGDialog.setCancelable(false)
                val window1 = mGDialog.window
                window1?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                val sure = mGDialog.findViewById<View>(R.id.btn_sure)
                sure.setOnClickListener {
                    mGDialog.dismiss()
                    AppUtils.openGPAppDetail()
                    // Records when the store page was opened, under key_last_open_gp_timestamp.
                    MMKVUtils.putLong(System.currentTimeMillis(), "key_last_open_gp_timestamp")
                }
                val window = mGDialog.window
                window?.setBackgroundDrawable(ColorDrawable(0))
                mGDialog.show()
            }
        } else {
            Toast.makeText(
                BaseApp.instance,
                BaseApp.instance?.getString(R.string.toast_thank_feedback),
                Toast.LENGTH_SHORT
            ).show()
        }
        // Every rating click logs user_rate_click with result and d_time, including ratings shown
        // nothing.
        DottingUtil.firebaseAnalytics.let {
            val value = Bundle()
            time?.let {
                value.putLong("d_time", it.toLong())
            }
            value.putString("result", result)
            DottingUtil.firebaseAnalytics.logEvent(value, "user_rate_click")
        }
    }

    object Holder {
        val INSTANCE = AppCommentManager()
    }
}
