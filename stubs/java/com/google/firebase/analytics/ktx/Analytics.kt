// Stand-in for firebase-analytics-ktx: the Kotlin entry points this app calls, over the
// FirebaseAnalytics stand-in.
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)

inline fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    logEvent(name, ParametersBuilder().apply(block).bundle)
}

class ParametersBuilder {
    /** The bundle the parameters go into, under the name the released library gives it. */
    @JvmField
    val zza = Bundle()

    val bundle: Bundle
        get() = zza

    fun param(key: String, value: String) = zza.putString(key, value)
    fun param(key: String, value: Long) = zza.putLong(key, value)
    fun param(key: String, value: Double) = zza.putDouble(key, value)
}
