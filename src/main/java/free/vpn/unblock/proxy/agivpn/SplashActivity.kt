/*
 * Starts loading the launch placement's ads, then polls on the main thread every
 * CHECK_INTERVAL_MILLIS for a loaded app-open ad. checkAdRunnable either shows the ad, whose
 * completion comes back through onShowAdComplete, or reposts itself until the wait runs out.
 * onShowAdComplete opens MainActivity once and closes the splash.
 */
package free.vpn.unblock.proxy.agivpn

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import free.vpn.unblock.proxy.agivpn.billing.BillingManager
import free.vpn.unblock.proxy.agivpn.databinding.ActivitySplashBinding
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdLoaderHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdShowHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.listener.OnShowAdCompleteListener
import free.vpn.unblock.proxy.agivpn.lib.ad.util.AgiUtils

/**
 * The launcher: shows the splash while the launch ads load, shows the app-open ad once one is
 * loaded (waiting at most MAX_WAIT_MILLIS), then opens the main screen.
 */
class SplashActivity : AppCompatActivity(), OnShowAdCompleteListener {
    private val handler = Handler(Looper.getMainLooper())
    private var waitedMillis = 0L
    private var opened = false

    private val checkAdRunnable = object : Runnable {
        override fun run() {
            if (isFinishing) return
            val builder = AgiAdShowHelper.AdShowBuilder(this@SplashActivity)
            builder.vpnCountry = AgiUtils.sCountryCode
            builder.setAgiShowPlacements(APP_OPEN_PLACEMENT)
            builder.isSubscribed = BillingManager.instance.isSubscribed
            val ad = AgiAdShowHelper(builder).checkAd()
            // Once an ad reports it is shown, polling stops and moving on is left to the ad's
            // completion callback.
            if (ad != null && ad.show(this@SplashActivity, this@SplashActivity)) {
                return
            }
            waitedMillis += CHECK_INTERVAL_MILLIS
            // Subscribers move on after the first check; others after 5000 / 200 = 25 checks,
            // about five seconds.
            if (builder.isSubscribed || waitedMillis >= MAX_WAIT_MILLIS) {
                onShowAdComplete()
            } else {
                handler.postDelayed(this, CHECK_INTERVAL_MILLIS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySplashBinding.inflate(layoutInflater).root)
        val builder = AgiAdLoaderHelper.AdRequestBuilder(this)
        builder.vpnCountry = AgiUtils.sCountryCode
        builder.loadPlacement = "launch"
        builder.isSubscribed = BillingManager.instance.isSubscribed
        AgiAdLoaderHelper(builder).load()
        handler.postDelayed(checkAdRunnable, CHECK_INTERVAL_MILLIS)
    }

    override fun onShowAdComplete() {
        // Stops a second call, from the timeout and from an ad, from starting MainActivity twice.
        if (opened) return
        opened = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Drops a pending check so the runnable does not run against a destroyed activity.
        handler.removeCallbacks(checkAdRunnable)
        super.onDestroy()
    }

    companion object {
        const val APP_OPEN_PLACEMENT = "app_open"
        private const val CHECK_INTERVAL_MILLIS = 200L
        private const val MAX_WAIT_MILLIS = 5000L
    }
}
