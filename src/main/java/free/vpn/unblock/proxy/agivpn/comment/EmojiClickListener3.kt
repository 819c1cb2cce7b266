/*
 * Passes a tap on the third rating button to AppCommentManager.onEmojiClick, with result "3" and
 * the stored dialog and time.
 */
package free.vpn.unblock.proxy.agivpn.comment

import android.app.Dialog
import android.view.View

import androidx.fragment.app.FragmentActivity

class EmojiClickListener3(
    val manager: AppCommentManager,
    val dialog: Dialog,
    val activity: FragmentActivity?,
    val time: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        manager.onEmojiClick(dialog, "3", activity, time)
    }
}
