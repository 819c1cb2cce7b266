/*
 * Passes a tap on the fifth rating button to onEmojiClick with result "5", the one value that
 * opens the store-page guide dialog.
 */
package free.vpn.unblock.proxy.agivpn.comment

import android.app.Dialog
import android.view.View

import androidx.fragment.app.FragmentActivity

class EmojiClickListener5(
    val manager: AppCommentManager,
    val dialog: Dialog,
    val activity: FragmentActivity?,
    val time: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        manager.onEmojiClick(dialog, "5", activity, time)
    }
}
