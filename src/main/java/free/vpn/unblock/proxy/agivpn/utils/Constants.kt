/*
 * Maps lowercase two-letter country codes to their flag drawables, so a server's flag can be
 * looked up by its code.
 */
package free.vpn.unblock.proxy.agivpn.utils

import free.vpn.unblock.proxy.agivpn.R

object Constants {
    /**
     * Lookups need lowercase keys; a code that is missing or written in upper case gets null from
     * get. mapOf keeps insertion order, so iteration starts with sg and then us.
     */
    val countryFlagMapping = mapOf(
        "sg" to R.drawable.ic_flag_sg,
        "us" to R.drawable.ic_flag_us,
        "ae" to R.drawable.ic_flag_ae,
        "at" to R.drawable.ic_flag_at,
        "au" to R.drawable.ic_flag_au,
        "bd" to R.drawable.ic_flag_bd,
        "bh" to R.drawable.ic_flag_bh,
        "br" to R.drawable.ic_flag_br,
        "ca" to R.drawable.ic_flag_ca,
        "cn" to R.drawable.ic_flag_cn,
        "de" to R.drawable.ic_flag_de,
        "es" to R.drawable.ic_flag_es,
        "fr" to R.drawable.ic_flag_fr,
        "gb" to R.drawable.ic_flag_gb,
        "hk" to R.drawable.ic_flag_hk,
        "id" to R.drawable.ic_flag_id,
        "in" to R.drawable.ic_flag_in,
        "it" to R.drawable.ic_flag_it,
        "jp" to R.drawable.ic_flag_jp,
        "kr" to R.drawable.ic_flag_kr,
        "mx" to R.drawable.ic_flag_mx,
        "my" to R.drawable.ic_flag_my,
        "nl" to R.drawable.ic_flag_nl,
        "ph" to R.drawable.ic_flag_ph,
        "pk" to R.drawable.ic_flag_pk,
        "ru" to R.drawable.ic_flag_ru,
        "sa" to R.drawable.ic_flag_sa,
        "tr" to R.drawable.ic_flag_tr,
        "ua" to R.drawable.ic_flag_ua
    )
}
