/*
 * Runs the in-app rating prompt. showRateDialog opens a five-button dialog and stores how many
 * times it has been shown in MMKV. Each button goes through one of the EmojiClickListener classes
 * to onEmojiClick, which marks the user as rated. A rating of "5" then opens a dialog that leads
 * to the store's app page; any other rating shows a thank-you toast. Every tap is logged to
 * Firebase Analytics along with the connected duration captured when the dialog opened.
 */
package free.vpn.unblock.proxy.agivpn.comment

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import free.vpn.unblock.proxy.agivpn.R
import free.vpn.unblock.proxy.agivpn.common.BaseApp
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager
import free.vpn.unblock.proxy.agivpn.utils.AppUtils
import free.vpn.unblock.proxy.agivpn.utils.DottingUtil

class AppCommentManager {
    companion object {
        @JvmField
        val instance = Holder.INSTANCE

        /** Whether the user has rated; a rated user is not asked again. */
        const val KEY_RATED = "key_rate_dialog_rated"

        /** How many times the rate dialog has been shown. */
        const val KEY_RATE_SHOW_TIMES = "key_rate_dialog_show_times"
    }

    /**
     * Shows the rate dialog with its five ratings and counts the showing. scene names where it was
     * asked for ("connected"); the ratings carry the connected duration in seconds as their time.
     */
    fun showRateDialog(scene: String, activity: FragmentActivity) {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.dialog_rate)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Read once when the dialog opens and shared by all five buttons. A value that does not
        // parse as an integer, such as "12.5", becomes 0.
        val time = VpnLinkManager.getInstance().formattedConnectedDurationSeconds.toIntOrNull() ?: 0
        dialog.findViewById<View>(R.id.btn_emoji_1).setOnClickListener(EmojiClickListener1(this, dialog, activity, time))
        dialog.findViewById<View>(R.id.btn_emoji_2).setOnClickListener(EmojiClickListener2(this, dialog, activity, time))
        dialog.findViewById<View>(R.id.btn_emoji_3).setOnClickListener(EmojiClickListener3(this, dialog, activity, time))
        dialog.findViewById<View>(R.id.btn_emoji_4).setOnClickListener(EmojiClickListener4(this, dialog, activity, time))
        dialog.findViewById<View>(R.id.btn_emoji_5).setOnClickListener(EmojiClickListener5(this, dialog, activity, time))
        dialog.show()
        // MMKV's decodeInt returns 0 for a key that is missing, so the first showing stores 1.
        val mmkv = MMKVUtils.MMKVHolder.mmkv
        mmkv.encode(KEY_RATE_SHOW_TIMES, mmkv.decodeInt(KEY_RATE_SHOW_TIMES) + 1)
    }

    /**
     * time is the duration captured in showRateDialog, not the duration at the moment of the tap.
     */
    fun onEmojiClick(dialog: Dialog, result: String, activity: Activity?, time: Int) {
        dialog.dismiss()
        // Set for every rating, not only a rating of 5.
        MMKVUtils.MMKVHolder.mmkv.encode(KEY_RATED, true)
        // With a null activity, a rating of 5 shows no dialog, but it is still marked as rated and
        // logged below.
        if (result == "5") {
            if (activity != null) {
                val mGDialog = Dialog(activity)
                mGDialog.setContentView(R.layout.dialog_comment_guide_gp)
                // Not cancelable, so only btn_sure closes this dialog.
                mGDialog.setCancelable(false)
                val window1 = mGDialog.window
                window1?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                val sure = mGDialog.findViewById<View>(R.id.btn_sure)
                sure.setOnClickListener {
                    mGDialog.dismiss()
                    AppUtils.openGPAppDetail()
                    // MMKVUtils.putLong takes the value first and the key second.
                    MMKVUtils.putLong(System.currentTimeMillis(), "key_last_open_gp_timestamp")
                }
                val window = mGDialog.window
                window?.setBackgroundDrawable(ColorDrawable(0))
                mGDialog.show()
            }
        } else {
            // Ratings 1 to 4 end here, with a toast on the application context.
            Toast.makeText(
                BaseApp.instance,
                BaseApp.instance?.getString(R.string.toast_thank_feedback),
                Toast.LENGTH_SHORT
            ).show()
        }
        DottingUtil.firebaseAnalytics.let {
            // The event carries d_time, the connected seconds, and result, the button number as a
            // string.
            val value = Bundle()
            time?.let {
                value.putLong("d_time", it.toLong())
            }
            value.putString("result", result)
            DottingUtil.firebaseAnalytics.logEvent("user_rate_click", value)
        }
    }

    object Holder {
        val INSTANCE = AppCommentManager()
    }
}
