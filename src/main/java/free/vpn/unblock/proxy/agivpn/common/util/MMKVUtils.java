/*
 * Stores and reads long values in one MMKV instance with id "agivpn", which the nested holder
 * class creates lazily on first use; putLong takes the value before the key.
 */
package free.vpn.unblock.proxy.agivpn.common.util;

import com.tencent.mmkv.MMKV;

@SuppressWarnings("unused")
public final class MMKVUtils {

    public static final class MMKVHolder{
        public static final MMKV mmkv = MMKV.mmkvWithID("agivpn");
    }

    public static void putLong(long value, String key) {
        MMKVHolder.mmkv.encode(key, value);
    }

    public static long getLong(String key, long defaultValue) {
        return MMKVHolder.mmkv.decodeLong(key, defaultValue);
    }
}
