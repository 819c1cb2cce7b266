/*
 * Builds the shared parts of signed JSON API requests and sends connection reports.
 * getBaseHeaderParams makes a timestamp nonce and a SHA-1 signature over sorted header fields plus
 * the app key. getBaseBodyParams gathers user, premium, locale, IP, device, channel and carrier
 * fields. statServerLinkStat merges both with server and connection details and posts them through
 * HttpUtils to a URL from generateRequestUrl. Channel id, carrier and user agent are worked out
 * once and then cached in MMKV or in static fields. generateRequestUrl reads, and may replace, the
 * current API host held by LoadDataHelper, which DefaultRequestCallback clears on network failure.
 */
package free.vpn.unblock.proxy.agivpn.http;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import free.vpn.unblock.proxy.agivpn.App;
import free.vpn.unblock.proxy.agivpn.common.BaseApp;
import free.vpn.unblock.proxy.agivpn.common.util.AGILog;
import free.vpn.unblock.proxy.agivpn.common.util.DeviceUtil;
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils;
import free.vpn.unblock.proxy.agivpn.entity.ApiHostEntity;
import free.vpn.unblock.proxy.agivpn.entity.LocalIpInfo;
import free.vpn.unblock.proxy.agivpn.entity.User;
import free.vpn.unblock.proxy.agivpn.entity.VerifiedPremiumEntity;
import free.vpn.unblock.proxy.agivpn.libagivpn.StatUtils;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItem;
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;
import free.vpn.unblock.proxy.agivpn.serverlist.LoadDataHelper;
import free.vpn.unblock.proxy.agivpn.utils.AppMMKV;
import free.vpn.unblock.proxy.agivpn.utils.EncryptionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import okhttp3.Headers;

import org.json.JSONObject;

public final class BaseHttp {
  /**
   * Cached user agent. An empty value means it has not been built yet, so getUserAgent builds it
   * on the first call and reuses it afterwards.
   */
  public static String mAgent = "";

  /**
   * Posts one connection report. connected picks the connection endpoint, otherwise the
   * disconnection endpoint. Numbers are sent as strings, and the response or failure is only
   * logged.
   */
  public static void statServerLinkStat(
      boolean connected,
      App app,
      long connStart,
      long connAt,
      long connTimeout,
      long connEnd,
      String connTime,
      String connError,
      int connectStatus,
      ServerItem serverItem,
      String connUuid,
      int connProto) {

    // Headers are built on each call, so each report gets its own nonce, timestamp and signature.
    HashMap headerMap = getBaseHeaderParams(app);
    HashMap bodyMap = getBaseBodyParams(app, AppMMKV.Companion.getUser());

    bodyMap.put("host_ip", serverItem.host);
    bodyMap.put("host_level", String.valueOf(serverItem.hostLevel));
    bodyMap.put("host_cc", serverItem.countryCode);
    bodyMap.put("host_city", serverItem.city);

    bodyMap.put("host_protocol", String.valueOf(serverItem.protocol));
    bodyMap.put("user_group", serverItem.userGroup);
    bodyMap.put("host_score", String.valueOf(serverItem.score));
    bodyMap.put("client_score", String.valueOf(serverItem.getClientScore()));

    bodyMap.put("conn_uuid", connUuid);
    bodyMap.put("conn_proto", String.valueOf(connProto));
    // The port is looked up for the protocol actually used, passed as connProto.
    bodyMap.put("conn_port", String.valueOf(serverItem.getPort(connProto)));
    bodyMap.put("conn_start", String.valueOf(connStart));
    bodyMap.put("conn_at", String.valueOf(connAt));
    bodyMap.put("conn_time", connTime);
    bodyMap.put("conn_timeout", String.valueOf(connTimeout));
    bodyMap.put("conn_end", String.valueOf(connEnd));
    bodyMap.put("conn_error", connError);

    bodyMap.put("connect_status", String.valueOf(connectStatus));
    bodyMap.put("vpn_ping", String.valueOf(serverItem.delay));

    String url =
        connected
            ? BaseHttp.generateRequestUrl("/enc/api/v1/report/connection")
            : BaseHttp.generateRequestUrl("/enc/api/v1/report/disconnection");

    HttpUtils.post(
        url,
        convertToHeaders(headerMap),
        new JSONObject(bodyMap).toString(),
        new DefaultRequestCallback() {
          @Override
          public void onResponse(String response) {
            AGILog.d("yhd_stat", "stat onResponse : " + response);
          }

          @Override
          public void onFailure(int code, String errMsg) {
            AGILog.d("yhd_stat", "stat onFailure code : " + code + " errMsg : " + errMsg);
          }
        });
  }

  /**
   * Collects the body fields shared by all reports. User fields are added only when user is
   * non-null. Premium flags come from cached JSON under key_verified_premium and default to "0"
   * when that JSON is absent.
   */
  public static HashMap getBaseBodyParams(BaseApp app, User user) {
    HashMap bodyMap = new HashMap();
    if (user != null) {
      bodyMap.put("device_id", String.valueOf(user.getDevice_id()));
      bodyMap.put("activated_at", user.getCreated_at());
    }
    MMKV kv = MMKVUtils.MMKVHolder.mmkv;
    String verifiedPremiumJson =
        kv.decodeString("key_verified_premium", null);
    VerifiedPremiumEntity verifiedPremiumEntity =
        verifiedPremiumJson != null
            ? VerifiedPremiumEntity.Companion.jsonToVerifiedPremiumEntity(verifiedPremiumJson)
            : null;

    bodyMap.put("is_vip", (verifiedPremiumEntity == null) ? "0" :
        String.valueOf(verifiedPremiumEntity.is_vip()));
    bodyMap.put("is_trial_period",  (verifiedPremiumEntity == null) ? "0" :
        String.valueOf(verifiedPremiumEntity.is_trial_period()));

    // country_code comes from the device locale, not from the IP lookup values added below.
    String countryCode = Locale.getDefault().getCountry();
    bodyMap.put("country_code", countryCode.toUpperCase());

    bodyMap.put("device_ip", LocalIpInfo.Companion.getLocalIp());
    bodyMap.put("ip_cc", LocalIpInfo.Companion.getLocalCountryCode());
    bodyMap.put("ip_country", LocalIpInfo.Companion.getLocalCountry());
    bodyMap.put("ip_city", LocalIpInfo.Companion.getLocalCity());

    String deviceModel = Build.MODEL;
    // Joins the model with the platform, e.g. model "X1" gives "X1 Android".
    bodyMap.put("os_name", String.format("%s Android", deviceModel));
    bodyMap.put("os_ver", Build.VERSION.RELEASE);
    bodyMap.put("os_lang", Locale.getDefault().getLanguage());
    bodyMap.put("dev_model", deviceModel);
    bodyMap.put("dev_manufacturer", Build.MANUFACTURER);
    bodyMap.put("app_ver_name", DeviceUtil.getAppVersionName(app));
    // Channel id is read from MMKV first. Only when it is empty is the bundled asset read and the
    // result stored back.
    String cid = kv.decodeString("channel_id", "");
    if (TextUtils.isEmpty(cid)) {
      // channel id comes from the bundled "conf" asset, loaded once
      if (DeviceUtil.sProperties == null) {
        synchronized (DeviceUtil.class) {
          if (DeviceUtil.sProperties == null) {
            Properties properties = new Properties();
            InputStream stream = null;
            try {
              stream = app.getResources().getAssets().open("conf");
              properties.load(stream);
            } catch (Exception | Error e) {
            } finally {
              if (stream != null) {
                try {
                  stream.close();
                } catch (IOException e) {
                }
              }
            }
            DeviceUtil.sProperties = properties;
          }
        }
      }
      cid = DeviceUtil.sProperties.getProperty("cid", "");
      // Strips null characters, e.g. "abc\0\0" becomes "abc".
      if (!TextUtils.isEmpty(cid) && cid.contains("\0")) {
        cid = cid.replace("\0", "");
      }
      if (cid != null) {
        // Stored even when empty. An empty value sends later calls back into this branch, which
        // then reuses the already loaded sProperties instead of reopening the asset.
        MMKVUtils.MMKVHolder.mmkv.encode("channel_id", cid);
      }
    }
    bodyMap.put("app_dist_channel", cid);
    bodyMap.put("device_network", StatUtils.getConnectedNetworkName(app));
    // The carrier is read once from the SIM operator and cached in StatUtils.sImsi. With no
    // operator it caches "" and stops asking. A missing TelephonyManager leaves it null, so the
    // next call tries again.
    if (StatUtils.sImsi == null) {
      TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
        String simOperator = telephonyManager.getSimOperator();
        if (!TextUtils.isEmpty(simOperator)) {
          StatUtils.sImsi = simOperator;
        } else {
          StatUtils.sImsi = "";
        }
      }
    }
    bodyMap.put("device_carrier", StatUtils.sImsi);
    return bodyMap;
  }

  /**
   * Returns the X- headers for a request. The four lowercase fields exist only to compute the
   * signature; they are cleared before the X- headers are added, so callers never see them.
   */
  public static HashMap getBaseHeaderParams(BaseApp app) {
    HashMap headerMap = new HashMap();
    // Nonce and request time both hold the same current millisecond timestamp.
    String nonce = String.valueOf(System.currentTimeMillis());
    String requestUUID = String.valueOf(System.currentTimeMillis());

    headerMap.put("app_package_name", "free.vpn.unblock.proxy.agivpn");
    headerMap.put("app_ver_code", String.valueOf(DeviceUtil.getVersionCode(app)));
    headerMap.put("nonce", nonce);
    headerMap.put("request_time", requestUUID);

    // compute signature
    StringBuilder builder = new StringBuilder();
    // Keys are sorted so the signed string does not depend on HashMap order. Empty keys or values
    // are skipped, and pairs are joined with "&".
    List<String> arr = new ArrayList<>(headerMap.keySet());
    Collections.sort(arr);
    int len = 0;
    for (int i = 0; i < arr.size(); i++) {
      String key = arr.get(i);
      String value = (String) headerMap.get(key);
      if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
        // For version code 12 and timestamp T this gives
        // app_package_name=<package>&app_ver_code=12&nonce=T&request_time=T, with no leading "&".
        if (len == 0) {
          builder.append("");
        } else {
          builder.append("&");
        }
        builder.append(key);
        builder.append("=");
        builder.append(value);
        len++;
      }
    }

    String appKey = EncryptionUtils.getAppKey();
    // The app key is appended last. It is part of the hash but is never sent as a header.
    builder.append("&app_key=").append(appKey);
    String signContent = builder.toString();
    String signature = null;
    try {
      // Logs the signed string with the app_key suffix cut off.
      AGILog.d("yhd", "getSignContent : "
          + signContent.substring(0, signContent.lastIndexOf("&app_key=")));
      // SHA-1 over the default-charset bytes. %02x writes each of the 20 bytes as two lowercase
      // hex digits, giving 40 characters.
      byte[] sign = MessageDigest.getInstance("SHA-1").digest(signContent.getBytes());
      StringBuilder hexString = new StringBuilder();
      for (byte b : sign) {
        hexString.append(String.format("%02x", b));
      }
      signature = hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    headerMap.clear();
    // If SHA-1 is unavailable, signature stays null and X-SIGNATURE is left out.
    if (!TextUtils.isEmpty(signature)) headerMap.put("X-SIGNATURE", signature);
    headerMap.put("X-APP-ID", "1");
    headerMap.put("X-APP-TYPE", "4");
    headerMap.put("X-APP-PACKAGE-NAME", "free.vpn.unblock.proxy.agivpn");
    headerMap.put("X-APP-VER-CODE", String.valueOf(DeviceUtil.getVersionCode(app)));
    headerMap.put("X-APP-VER-NAME", DeviceUtil.getAppVersionName(app));
    headerMap.put("X-NONCE", nonce);
    headerMap.put("X-REQUEST-TIME", requestUUID);
    return headerMap;
  }

  /**
   * Copies each map entry into OkHttp Headers, casting keys and values to String as both header
   * builders store them.
   */
  public static Headers convertToHeaders(HashMap headersMap) {
    Headers.Builder builder = new Headers.Builder();
    for (Object entryObj : headersMap.entrySet()) {
      Map.Entry<String, String> entry = (Map.Entry<String, String>) entryObj;
      builder.add(entry.getKey(), entry.getValue());
    }
    return builder.build();
  }

  /**
   * Prefixes suffixUrl with the current API host's base URL. With no host selected it asks
   * LoadDataHelper to refresh; if there is still none it installs the default entity, so a URL is
   * always produced. DefaultRequestCallback clears this host on network failure, so the next call
   * selects again.
   */
  public static String generateRequestUrl(String suffixUrl) {
    StringBuilder builder = new StringBuilder();
    LoadDataHelper loadDataHelper = VpnLinkManager.getInstance().loadDataHelper;
    if (loadDataHelper.currentApiHostEntity == null) {
      loadDataHelper.refreshCurrentApiHostEntity();
    }
    if (loadDataHelper.currentApiHostEntity == null) {
      loadDataHelper.currentApiHostEntity = ApiHostEntity.Companion.createDefaultEntity();
    }
    String apiBaseUrl = loadDataHelper.currentApiHostEntity.getBase_url();
    AGILog.d("yhd", "getApiBaseUrl " + apiBaseUrl);
    builder.append(apiBaseUrl);
    builder.append(suffixUrl);
    return builder.toString();
  }

  /**
   * Built on first use from version name, version code, OS release, manufacturer and locale, e.g.
   * "...v1.0-10 (android-14;<manufacturer>;US-en)". It is cached in mAgent, so later locale
   * changes are not reflected.
   */
  public static String getUserAgent() {
    if (TextUtils.isEmpty(mAgent)) {
      StringBuilder builder = new StringBuilder("AGIVPN/v");
      builder.append(DeviceUtil.getAppVersionName(App.Companion.getInstance()));
      builder.append("-");
      builder.append(DeviceUtil.getVersionCode(App.Companion.getInstance()));
      builder.append(" (android-");
      builder.append(Build.VERSION.RELEASE);
      builder.append(";");
      builder.append(Build.MANUFACTURER);
      String countryCode = Locale.getDefault().getCountry();
      builder.append(";").append(countryCode.toUpperCase());
      builder.append("-").append(Locale.getDefault().getLanguage());
      builder.append(")");
      mAgent = builder.toString();
    }
    return mAgent;
  }
}
