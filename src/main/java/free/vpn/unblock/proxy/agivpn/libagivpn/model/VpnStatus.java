/*
 * Keeps the last reported traffic totals and rates in a static array, along with a static,
 * synchronized list of listeners interested in them.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn.model;

import java.util.Vector;

public final class VpnStatus {

    /**
     * Index order matches updateByteCount: down total, up total, down rate, up rate.
     */
    public static long[] sLastByteCount = new long[]{0, 0, 0, 0};
    public static final Vector<ByteCountListener> byteCountListener = new Vector<>();

    public interface ByteCountListener {
        void updateByteCount(long downTotal, long upTotal, long downRate, long upRate);
    }

    /**
     * 添加字节统计的监听
     *
     * @param boet
     */
    public synchronized static void addByteCountListener(ByteCountListener boet) {
        if (!byteCountListener.contains(boet)) {
            boet.updateByteCount(sLastByteCount[0], sLastByteCount[1], sLastByteCount[2], sLastByteCount[3]);
            byteCountListener.add(boet);
        }
    }

}
