package free.vpn.unblock.proxy.agivpn.ui

import android.animation.ObjectAnimator
import android.app.Activity
import android.os.CountDownTimer

/**
 * Runs the connect progress animation. mCountDownTimer spans the animation's duration and stays
 * set until the run finishes or a caller cancels it, so it tells that a run is still under way.
 */
object ProgressAnimatorHelper {
    @JvmField
    var mCountDownTimer: CountDownTimer? = null

    @JvmStatic
    fun startProgressAnimator(activity: Activity?, animator: ObjectAnimator) {
        activity ?: return
        activity.runOnUiThread {
            mCountDownTimer?.cancel()
            mCountDownTimer = object : CountDownTimer(animator.duration, 1000) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    if (mCountDownTimer === this) {
                        mCountDownTimer = null
                    }
                }
            }.start()
            animator.start()
        }
    }
}
