package dagger.internal

import android.os.RemoteException
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

import androidx.appcompat.widget.WithHint

import com.google.android.gms.internal.ads.zzabr
import com.google.android.gms.internal.ads.zzbzt
import com.google.android.gms.internal.ads.zzdar
import com.google.android.gms.internal.ads.zzdci
import com.google.android.gms.internal.ads.zzdcj
import com.google.android.gms.internal.ads.zzer
import com.google.android.gms.internal.ads.zzewj
import com.google.android.gms.internal.ads.zzfd
import com.google.android.gms.internal.measurement.zzai
import com.google.android.gms.internal.measurement.zzal
import com.google.android.gms.internal.measurement.zzap
import com.google.android.gms.internal.measurement.zzat
import com.google.android.gms.internal.measurement.zzg
import com.google.android.gms.internal.measurement.zzh
import com.google.android.gms.internal.measurement.zzrg
import com.google.android.gms.internal.measurement.zzrh
import com.google.android.gms.measurement.internal.zzec
import com.google.android.gms.measurement.internal.zzeg

import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

class Preconditions : zzdar, zzec {
    override fun zza(obj: Any?) {
        (obj as zzdcj).`zza$1`()
    }

    override fun zza_3(): Any? {
        zzeg.zzaJ
        return (zzrg.zza.zzb.zza_2() as zzrh).zza()
    }

    companion object {
        @JvmField
        val zza = Preconditions()

        @JvmField
        val zza_2 = zzdci(1)

        @JvmField
        val `zza$1` = Preconditions()

        @JvmStatic
        fun checkBuilderRequirement(type: Class<*>, obj: Any?) {
            if (obj == null) {
                throw IllegalStateException(type.canonicalName + " must be set")
            }
        }

        @JvmStatic
        fun checkNotNullFromProvides(obj: Any?) {
            if (obj == null) {
                throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
            }
        }

        @JvmStatic
        fun zza(
            scope: zzal,
            function: zzat,
            interaction: zzg,
            arguments: ArrayList<zzap>
        ): zzap {
            val name = function.zza
            // A name found in scope must resolve to zzai, or it is an error. hasOwnProperty is
            // handled only when scope has no entry of that name.
            if (scope.zzt(name)) {
                val prop = scope.zzf(name)
                if (prop is zzai) {
                    return prop.zza(interaction, arguments)
                }
                throw IllegalArgumentException(String.format("%s is not a function", name))
            }
            if ("hasOwnProperty" == name) {
                zzh.zzh(1, "hasOwnProperty", arguments)
                return if (scope.zzt(
                        interaction.zzb(arguments[0]).zzi()
                    )
                ) zzap.zzk else zzap.zzl
            }
            throw IllegalArgumentException(String.format("Object has no function %s", name))
        }

        @JvmStatic
        fun zza(ref: AtomicReference<*>, invoker: zzewj) {
            // Nothing is invoked when the reference is empty. RemoteException and
            // NullPointerException are logged, and any other exception propagates.
            val listener = ref.get() ?: return
            try {
                invoker.zza(listener)
            } catch (e: RemoteException) {
                zzbzt.zzl("#007 Could not call remote method.", e)
            } catch (e: NullPointerException) {
                zzbzt.zzk("NullPointerException occurs when invoking a method from a delegating listener.", e)
            }
        }

        @JvmStatic
        fun onCreateInputConnection(textView: View, editorInfo: EditorInfo, inputConnection: InputConnection?) {
            // An existing hint is kept. Otherwise the nearest WithHint ancestor supplies it, and
            // the walk stops at the first parent that is not a View.
            if (inputConnection == null || editorInfo.hintText != null) {
                return
            }
            var parent = textView.parent
            while (parent is View) {
                if (parent is WithHint) {
                    editorInfo.hintText = parent.getHint()
                    return
                }
                parent = parent.parent
            }
        }

        @JvmStatic
        fun optimizeReadOnlySet(set: Set<*>): Set<*> {
            // Empty and one-element sets are replaced by immutable ones. Larger sets are returned
            // as the same instance.
            val size = set.size
            return when (size) {
                0 -> {
                    setOf()
                }

                1 -> {
                    Collections.singleton(set.iterator().next())
                }

                else -> set
            }
        }

        @JvmStatic
        fun zza(timeUs: Long, data: zzfd, outputs: Array<zzabr>) {
            // The loop keeps going while zzd - zzc, the bytes left, is at least 2. Type and size
            // are each a run of bytes: every 255 adds 255 and reads on. For example, 255, 255, 3
            // gives 513.
            while (data.zzd - data.zzc > 1) {
                var payloadType = 0
                do {
                    // If the bytes run out in the middle of a field, the field becomes -1, and the
                    // check below then skips the rest of the unit.
                    if (data.zzd - data.zzc == 0) {
                        payloadType = -1
                        break
                    }
                    val payloadTypeByte = data.zzk()
                    payloadType += payloadTypeByte
                } while (payloadTypeByte == 255)

                var payloadSize = 0
                do {
                    if (data.zzd - data.zzc == 0) {
                        payloadSize = -1
                        break
                    }
                    val payloadSizeByte = data.zzk()
                    payloadSize += payloadSizeByte
                } while (payloadSizeByte == 255)

                // This is taken right after the size bytes, so it is the payload's end however
                // much of the payload is read below.
                val nextPayloadPosition = data.zzc + payloadSize
                if (payloadSize == -1 || payloadSize > data.zzd - data.zzc) {
                    zzer.zze("CeaUtil", "Skipping remainder of malformed SEI NAL unit.")
                    // Skip the rest of the NAL unit.
                    data.zzF(data.zzd)
                    continue
                }

                // Only type 4 payloads of at least 8 bytes are parsed. zze is read only for
                // provider 49, and provider 47 has one byte skipped before the user data type.
                if (payloadType == 4 && payloadSize >= 8) {
                    val countryCode = data.zzk()
                    val providerCode = data.zzo()
                    val userIdentifier = if (providerCode == 49) data.zze() else 0
                    val userDataTypeCode = data.zzk()
                    if (providerCode == 47) {
                        data.zzG(1)
                    }

                    val messageIsSupportedCeaUserData = countryCode == 181 &&
                            (providerCode == 49 || providerCode == 47) &&
                            userDataTypeCode == 3

                    val isExpectedUserIdentifier =
                        if (providerCode == 49) userIdentifier == 1195456820 else true

                    if (messageIsSupportedCeaUserData && isExpectedUserIdentifier) {
                        zzb(timeUs, data, outputs)
                    }
                }

                // Move to the next payload regardless of how much of this one was read.
                data.zzF(nextPayloadPosition)
            }
        }

        @JvmStatic
        fun zzb(timeUs: Long, data: zzfd, outputs: Array<zzabr>) {
            val caption = data.zzk()
            // If bit 0x40 is clear, nothing is read for any output. The low five bits give up to
            // 31 entries of 3 bytes each, so a count of 20 gives 60 bytes.
            if ((caption and 0x40) == 0) {
                return
            }

            val captionCount = caption and 0x1f
            data.zzG(1)
            val ccHeaderMarker = data.zzc

            for (output in outputs) {
                val sampleSize: Int = 3 * captionCount
                // Every output reads the same caption data from the start.
                data.zzF(ccHeaderMarker)
                output.zzq(sampleSize, data)
                // When timeUs is -9223372036854775807, only zzq runs for each output and zzs is
                // skipped.
                if (timeUs != -9223372036854775807L) {
                    output.zzs(timeUs, 1, sampleSize, 0, null)
                }
            }
        }
    }
}
