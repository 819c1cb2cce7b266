package free.vpn.unblock.proxy.agivpn.common

import android.app.Application
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Application base: keeps the running application for code without a context, and runs small
 * tasks off the main thread.
 */
open class BaseApp : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    companion object {
        private var app: BaseApp? = null
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()

        @get:JvmName("requireInstance")
        val instance: BaseApp
            get() = app!!

        @JvmStatic
        fun getInstance(): BaseApp = instance

        /** Runs the block on a background thread, one task after another. */
        @JvmStatic
        fun execute(block: () -> Unit) {
            executor.execute(block)
        }
    }
}
