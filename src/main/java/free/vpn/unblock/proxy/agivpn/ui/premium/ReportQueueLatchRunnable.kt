package free.vpn.unblock.proxy.agivpn.ui.premium

import android.database.SQLException
import android.util.Log
import com.google.android.datatransport.Priority
import com.google.android.datatransport.Transport
import com.google.android.datatransport.runtime.TransportImpl
import com.google.android.datatransport.runtime.TransportRuntime
import com.google.android.datatransport.runtime.logging.Logging
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport
import com.google.firebase.crashlytics.internal.send.ReportQueue
import java.util.concurrent.CountDownLatch

/**
 * Forces queued reports out at highest priority, then releases the latch. countDown runs once
 * whether the upload ran, the transport was another type, or the database threw.
 */
internal class ReportQueueLatchRunnable (private val queue: ReportQueue, private val latch: CountDownLatch) : Runnable {
    override fun run() {
        try {
            val transport: Transport<CrashlyticsReport> = queue.transport
            val priority = Priority.HIGHEST

            if (transport is TransportImpl<CrashlyticsReport>) {
                val transportImpl = transport as TransportImpl<CrashlyticsReport>
                val encode = transportImpl.transportContext.withPriority(priority)
                TransportRuntime.getInstance().uploader.logAndUpdateState(encode, 1)
            } else {

                val tag = Logging.getTag("ForcedSender")
                // Level 5 equals Log.WARN, matching the Log.w call below.
                if (Log.isLoggable(tag, 5)) {
                    Log.w(tag, String.format("Expected instance of `TransportImpl`, got `%s`.", transport as Any))
                }
            }
        } catch (e: SQLException) {
            // Database failures are ignored; the latch is released below
        }
        latch.countDown()
    }

}
