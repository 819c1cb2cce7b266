/*
 * Drains a tunnel file descriptor by reading packets and discarding them on one shared instance
 * from getInstance. run loops over single-packet reads until one ends or fails, and stop
 * interrupts and joins the reading thread before closing the descriptor. run needs mFd to be set,
 * and stop expects mThread to be the thread running it.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn;

import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.nio.ByteBuffer;

public final class PacketDropper implements Runnable {
    public static final Object sLock = new Object();
    public static PacketDropper sPacketDropper;
    public volatile ParcelFileDescriptor mFd;
    public Thread mThread;
    public int mtu;

    public static PacketDropper getInstance() {
        if (sPacketDropper == null) {
            synchronized (PacketDropper.class) {
                if (sPacketDropper == null) sPacketDropper = new PacketDropper();
            }
        }
        return sPacketDropper;
    }

    @Override
    public synchronized void run() {
        try {
            if (mFd == null) return;
            FileInputStream inputStream = new FileInputStream(mFd.getFileDescriptor());
            // Falls back to 1500 bytes when mtu is zero or negative.
            ByteBuffer buffer = ByteBuffer.allocate(mtu <= 0 ? 1500 : mtu);
            while (pollOut(inputStream, buffer)) {}
        } catch (Throwable ignored) {
        }
    }

    // Reads and discards one packet; returns false when reading should stop.
    private boolean pollOut(FileInputStream inputStream, ByteBuffer buffer) {
        // On Android N and later the channel read blocks; interrupting the reading thread closes
        // the channel and makes the read throw, which ends the loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // A negative length means end of stream; clearing the buffer lets the next read
                // fill it from the start.
                int length = inputStream.getChannel().read(buffer);
                buffer.clear();
                return length >= 0;
            } catch (Throwable ignored) {
                return false;
            }
        } else {
            // The older path polls instead: it reads only when bytes are available and otherwise
            // sleeps 250 ms. It stops on end of stream, on interruption, or on any exception, such
            // as the InterruptedException from an interrupted sleep.
            try {
                boolean needSleep = false;
                if (inputStream.available() > 0) {
                    int length = inputStream.read(buffer.array());
                    buffer.clear();
                    return length >= 0 && !Thread.interrupted();
                } else {
                    needSleep = true;
                }
                if (needSleep) {
                    Thread.sleep(250);
                }
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * Does nothing without a descriptor. Under sLock it interrupts and joins the reader so the
     * reader has exited before the descriptor closes; any failure is printed, and mFd is cleared
     * anyway.
     */
    public void stop() {
        if (mFd != null) {
            synchronized (sLock) {
                try {
                    mThread.interrupt();
                    mThread.join();
                    mFd.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                mFd = null;
            }
        }
    }
}
