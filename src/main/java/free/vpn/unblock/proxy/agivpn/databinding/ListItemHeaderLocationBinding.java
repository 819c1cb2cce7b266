package com.google.android.gms.internal.ads;

/**
 * The location list's header row binding: zza is its root layout, zzb its title text.
 */
public final class zznp {
    public final int zzc;
    public final Object zza;
    public final Object zzb;

    public zznp(int kind, Object root, Object title) {
        this.zzc = kind;
        this.zza = root;
        this.zzb = title;
    }
}
