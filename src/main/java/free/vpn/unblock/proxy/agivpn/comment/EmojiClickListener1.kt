/*
 * Passes a tap on the first rating button to AppCommentManager.onEmojiClick, with result "1" and
 * the stored dialog and time.
 */
package free.vpn.unblock.proxy.agivpn.comment

import android.app.Dialog
import android.view.View

import androidx.fragment.app.FragmentActivity

class EmojiClickListener1(
    val manager: AppCommentManager,
    val dialog: Dialog,
    val activity: FragmentActivity?,
    val time: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        manager.onEmojiClick(dialog, "1", activity, time)
    }
}
