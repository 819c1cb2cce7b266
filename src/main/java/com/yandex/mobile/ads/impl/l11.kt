package com.yandex.mobile.ads.impl

import android.content.Context
import android.os.Handler
import android.os.Looper

class l11(
    context: Context,
    adLoadingPhasesManager: d4,
    private val adShowApiControllerFactory: eb0,
    private val handler: Handler,
    private val adLoadingResultReporter: f4,
) : a10<xa0> {
    private var interstitialListener: bo? = null
    private var adLoadingListener: a4? = null
    private var requestId: String? = null

    constructor(
        context: Context,
        adLoadingPhasesManager: d4,
        adShowApiControllerFactory: eb0,
    ) : this(
        context,
        adLoadingPhasesManager,
        adShowApiControllerFactory,
        Handler(Looper.getMainLooper()),
        f4(
            context,
            adLoadingPhasesManager,
        ),
    )

    fun a(adConfiguration: q2) {
        adLoadingResultReporter.a(
            n5(adConfiguration),
        )
    }

    fun a(reportParameterManager: m30) {
        adLoadingResultReporter.a(reportParameterManager)
    }

    fun a(interstitialListener: bo?) {
        this.interstitialListener = interstitialListener
    }

    fun a(listener: a4) {
        this.adLoadingListener = listener
    }

    fun a(requestId: String?) {
        this.requestId = requestId
    }

    override fun a(ad: xa0) {
        adLoadingResultReporter.a()
        val interstitialAd = adShowApiControllerFactory.a(ad)
        // Listener callbacks run on the handler's thread, which is the main looper unless a
        // handler is passed in. The reporter call above runs earlier, on the caller's thread.
        handler.post {
            interstitialListener?.a(interstitialAd)
            // The loading listener is notified after the interstitial listener, in the same posted
            // task.
            adLoadingListener?.a()
        }
    }

    override fun a(error: z2) {
        adLoadingResultReporter.a(error.c())
        // The error is rebuilt with the stored requestId so listeners can tell which request
        // failed. The reporter receives only error.c().
        val requestError = z2(
            error.b(),
            error.c(),
            error.d(),
            requestId,
        )
        handler.post {
            interstitialListener?.a(requestError)
            adLoadingListener?.a()
        }
    }
}
