/*
 * Loads the VPN server list through a chain of network steps: an optional lookup of the device's
 * IP info, choosing and probing API hosts from remote config, registering the device or reading
 * its status, and then fetching the server list. getDataFromNet starts the chain. checkPingApiHost
 * either starts a PingApiHostAsyncTask, whose result returns through onPingApiHost, or goes
 * straight to registerOrStatus. A failed register, status or fetch request ends in
 * callback.onGetServerListError on the main looper, and a loaded list goes to VpnLinkManager. The
 * host lists, the chosen host and the last probe time are shared across calls, and the stored user
 * is read back between requests.
 */
package free.vpn.unblock.proxy.agivpn.serverlist

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import free.vpn.unblock.proxy.agivpn.App
import free.vpn.unblock.proxy.agivpn.common.config.FirebaseRemoteConfigManager
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.common.util.DeviceUtil
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.entity.ApiHostEntity
import free.vpn.unblock.proxy.agivpn.entity.ServerInfo
import free.vpn.unblock.proxy.agivpn.entity.User
import free.vpn.unblock.proxy.agivpn.enums.FetchServerListSource
import free.vpn.unblock.proxy.agivpn.http.BaseHttp
import free.vpn.unblock.proxy.agivpn.http.DefaultRequestCallback
import free.vpn.unblock.proxy.agivpn.http.HttpUtils
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItemGroup
import free.vpn.unblock.proxy.agivpn.link.IGetServerListRes
import free.vpn.unblock.proxy.agivpn.link.IPingApiHostRes
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager
import free.vpn.unblock.proxy.agivpn.utils.AppMMKV
import free.vpn.unblock.proxy.agivpn.utils.DottingUtil
import free.vpn.unblock.proxy.agivpn.utils.EncryptionUtils

import java.util.ArrayList
import java.util.Collections
import java.util.Random
import java.util.UUID

import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements IPingApiHostRes so the probe task created in checkPingApiHost can report back through
 * onPingApiHost. onServerListLoaded casts callback to VpnLinkManager, so a non-empty list needs
 * callback to be one.
 */
class LoadDataHelper(val callback: IGetServerListRes) : IPingApiHostRes {
    /**
     * 拉取ip列表资源的途径
     */
    var fetchServerListSource = FetchServerListSource.APP_START

    /**
     * 检测可用hostIp任务
     */
    var pingApiHostAsyncTask: PingApiHostAsyncTask? = null

    /**
     * 上次ping检测的时间
     */
    @JvmField
    var lastPingTime: Long = 0

    /**
     * 所有可请求的ip列表
     */
    @JvmField
    var allApiHostEntities: MutableList<ApiHostEntity> = ArrayList()

    /**
     * 所有可用的ip列表
     */
    @JvmField
    var validApiHostEntities: MutableList<ApiHostEntity> = ArrayList()

    /**
     * 当前需要请求的ip
     */
    @JvmField
    var currentApiHostEntity: ApiHostEntity? = null


    /**
     * The probe runs again when either host list is empty or the last probe is more than
     * 14,400,000 ms (4 hours) old. Because lastPingTime starts at 0, the first call always probes.
     * Otherwise it goes straight to registerOrStatus with the hosts already known.
     */
    fun checkPingApiHost() {
        //用定时探测频率限制检测，超过四个小时重新检测
        if (allApiHostEntities.isEmpty() || validApiHostEntities.isEmpty() || System.currentTimeMillis() - lastPingTime > 4 * 60 * 60 * 1000) {
            // While a task is still running, this call does nothing, and no registration or status
            // request starts from it.
            if (pingApiHostAsyncTask == null || !pingApiHostAsyncTask!!.isRunning) {
                // Clearing the chosen host makes refreshCurrentApiHostEntity choose again instead
                // of keeping a host from the old list.
                currentApiHostEntity = null
                pingApiHostAsyncTask = null
                var apiHostEntities: MutableList<ApiHostEntity>? = null
                val onlineJson = FirebaseRemoteConfigManager.getOnlineJson(
                    "agi_api_config"
                )
                if (onlineJson != null) {
                    try {
                        // A missing "hosts" key throws JSONException. That exception is swallowed,
                        // so apiHostEntities stays null and the default host is used below.
                        val hostJsonArray = onlineJson.getJSONArray("hosts")
                        apiHostEntities = Gson().fromJson(
                            hostJsonArray.toString(),
                            object : TypeToken<List<ApiHostEntity?>?>() {}.type
                        )
                    } catch (_: JSONException) {
                    }
                }
                if (apiHostEntities != null && apiHostEntities.isNotEmpty()) {
                    allApiHostEntities = apiHostEntities
                } else {
                    // With no usable config there is still exactly one host to probe.
                    // singletonList is immutable, so nothing may add to allApiHostEntities after
                    // this.
                    allApiHostEntities = Collections.singletonList(ApiHostEntity.createDefaultEntity())
                }
                //检测可用ip
                pingApiHostAsyncTask = PingApiHostAsyncTask(this)
                if (!pingApiHostAsyncTask!!.isRunning) {
                    // servers is set before execute(), so the task probes the list chosen just
                    // above.
                    pingApiHostAsyncTask?.servers = allApiHostEntities
                    pingApiHostAsyncTask?.execute()
                }
            }
        } else {
            registerOrStatus()
        }
    }

    /**
     * 无用户或测试用户时先注册设备，否则直接查询用户状态
     */
    fun registerOrStatus() {
        val localUser = AppMMKV.getUser()
        // A device with no stored user, or one whose user reports isTest(), registers first. Any
        // other device goes straight to status().
        if (localUser == null || localUser.isTest()) {
            AGILog.d("yhd", "registerOrStatus register")
            DottingUtil.firebaseAnalytics.logEvent(
                "vpn_active_start",
                Bundle()
            )
            val serverListCallback = object : DefaultRequestCallback() {
                // A failed registration ends the chain here; no status or server list request
                // follows, and the listeners learn that no list comes.
                override fun onFailure(code: Int, errMsg: String) {
                    onServerListFailed()
                }

                override fun onResponse(response: String) {
                    // Success is logged before decryption, so a response that fails to decrypt
                    // still counts as vpn_active_succ.
                    DottingUtil.firebaseAnalytics.logEvent(
                        "vpn_active_succ",
                        Bundle()
                    )
                    AGILog.d("yhd", "register response : $response")
                    val encryptResponse = EncryptionUtils.decrypt(response)
                    AGILog.d("yhd", "register response decrypted")
                    // The decrypted user is stored under "key_user" before status() runs, and
                    // status() reads AppMMKV.getUser() for its credentials.
                    MMKVUtils.MMKVHolder.mmkv.encode("key_user", encryptResponse)
                    status()
                }
            }
            // The register body has base params with no user, plus the device id from getMid. It
            // also has the fixed app_id "1" and app_type "4", which status and fetch send as well.
            val urlPath = BaseHttp.generateRequestUrl("/enc/api/v1/user/devices/register")
            val body = BaseHttp.getBaseBodyParams(App.instance, null)
            body["app_uuid"] = DeviceUtil.getMid(App.instance)
            body["app_id"] = "1"
            body["app_type"] = "4"
            HttpUtils.post(urlPath, BaseHttp.convertToHeaders(BaseHttp.getBaseHeaderParams(App.instance)), JSONObject(body).toString(), serverListCallback)
        } else {
            AGILog.d("yhd", "registerOrStatus status $localUser")
            status()
        }
    }

    /**
     * 向服务器请求用户信息和ip列表
     */
    fun status() {
        // The status response is decrypted, parsed, reported and stored as the current user. Only
        // then is the fetch request built, so status and fetch always run one after the other.
        val serverListCallback = object : DefaultRequestCallback() {
            override fun onFailure(code: Int, errMsg: String) {
                AGILog.e("yhd", "status onFailure code " + code + " errMsg " + errMsg)
                onServerListFailed()
            }

            override fun onResponse(response: String) {
                val encryptResponse = EncryptionUtils.decrypt(response)
                AGILog.d("yhd", "status response decrypted")
                val user = User.jsonToUser(encryptResponse)
                //未连接VPN时上报用户属性
                if (!VpnLinkManager.getInstance().isConnected) {
                    DottingUtil.initRemoteUserProperty(user)
                }
                MMKVUtils.MMKVHolder.mmkv.encode("key_user", encryptResponse)
                //拉取ip列表
                DottingUtil.firebaseAnalytics.logEvent(
                    "vpn_get_servers_start",
                    Bundle().apply {
                        // Each fetch start raises a stored counter. For example, the third start
                        // sends v_count 3 and is_first "0", and only the first sends "1". This
                        // counter is kept apart from the success counter, so the two differ once a
                        // fetch fails.
                        val localVCount = MMKVUtils.getLong("key_fetch_servers_start_times", 0L) + 1L
                        MMKVUtils.putLong(localVCount, "key_fetch_servers_start_times")
                        putLong("v_count", localVCount)
                        putString("is_first", if (localVCount == 1L) "1" else "0")
                        putString("source", fetchServerListSource.name)
                    }
                )
                val serverListCallback = object : DefaultRequestCallback() {
                    override fun onFailure(code: Int, errMsg: String) {
                        onServerListFailed()
                    }

                    override fun onResponse(response: String) {
                        DottingUtil.firebaseAnalytics.logEvent(
                            "vpn_get_servers_succ",
                            Bundle().apply {
                                // Counts successful fetches the same way under its own key.
                                val localVCount =
                                    MMKVUtils.getLong("key_fetch_servers_succ_times", 0L) + 1L
                                MMKVUtils.putLong(localVCount, "key_fetch_servers_succ_times")
                                putLong("v_count", localVCount)
                                putString("is_first", if (localVCount == 1L) "1" else "0")
                                putString("source", fetchServerListSource.name)
                            }
                        )
                        AGILog.d("yhd", "serverList response : $response")
                        val javaListServerItem: List<ServerItemGroup>
                        val encryptResponse = EncryptionUtils.decrypt(response)
                        AGILog.d("yhd", "serverList response decrypt : $encryptResponse")
                        // The decrypted text is parsed twice, into server groups and into protocol
                        // priorities, and both go together to onServerListLoaded.
                        val curServerInfo = ServerInfo.jsonToServerInfo(encryptResponse)
                        // Stores the raw, still-encrypted response under key_server_info, not the
                        // decrypted text.
                        MMKVUtils.MMKVHolder.mmkv.encode("key_server_info", response)
                        javaListServerItem = ServerInfo.transferToServerItemGroup(curServerInfo)
                        val protocolPriorities = ServerInfo.getPriorities(curServerInfo)
                        // onServerListLoaded changes VpnLinkManager state, so it is posted to the
                        // main looper rather than run in the HTTP callback.
                        Handler(Looper.getMainLooper()).post {
                            onServerListLoaded(javaListServerItem, false, protocolPriorities)
                        }
                    }
                }
                // Reads back the user just encoded from the status response, so the fetch sends
                // the credentials the server has just returned.
                val curUser = AppMMKV.getUser()
                val fetchBodyParams = BaseHttp.getBaseBodyParams(App.instance, curUser)
                fetchBodyParams["app_id"] = "1"
                fetchBodyParams["app_type"] = "4"
                if (curUser != null) {
                    fetchBodyParams["username"] = curUser.username
                    fetchBodyParams["password"] = curUser.password
                }
                // device_carrier is always sent empty.
                fetchBodyParams["device_carrier"] = ""
                HttpUtils.post(BaseHttp.generateRequestUrl("/enc/api/v1/serverlist/fetch"), BaseHttp.convertToHeaders(BaseHttp.getBaseHeaderParams(App.instance)), JSONObject(fetchBodyParams).toString(), serverListCallback)
            }
        }
        // After a registration, this reads the user the register callback stored just before
        // calling status(). Without a stored user, no username or password is sent.
        val localUser = AppMMKV.getUser()
        val statusBodyParams = BaseHttp.getBaseBodyParams(App.instance, localUser)
        statusBodyParams["app_id"] = "1"
        statusBodyParams["app_type"] = "4"
        if (localUser != null) {
            statusBodyParams["username"] = localUser.username
            statusBodyParams["password"] = localUser.password
        }
        HttpUtils.post(BaseHttp.generateRequestUrl("/enc/api/v1/user/devices/status"), BaseHttp.convertToHeaders(BaseHttp.getBaseHeaderParams(App.instance)), JSONObject(statusBodyParams).toString(), serverListCallback)
    }

    /** Tells VpnLinkManager, on the main looper, that loading the list failed. */
    private fun onServerListFailed() {
        Handler(Looper.getMainLooper()).post { callback.onGetServerListError() }
    }

    /**
     * Hands a loaded server list to VpnLinkManager, which pings it. isDefaultConfig marks a list
     * that was not fetched just now (the cached or remote-config one), which leaves the fetch time
     * alone. Runs on the main looper.
     */
    fun onServerListLoaded(localData: List<ServerItemGroup>, isDefaultConfig: Boolean, protocolPriorities: List<Int>) {
        // An empty list is treated as a failure and is reported to callback directly, without
        // going through the main-looper post.
        if (localData.isNotEmpty()) {
            val vpnLinkManager = callback as VpnLinkManager
            val serverState = vpnLinkManager.mServerState
            //只在服务器状态为1到3时处理列表
            if (serverState >= 1 && serverState <= 3) {
                AGILog.d("yhd_vpnLink", "getDataFromNet onGetServerListSuccess size " + localData.size)
                if (!isDefaultConfig) {
                    VpnLinkManager.lastServerlistTime = System.currentTimeMillis()
                }
                vpnLinkManager.protocolPriorities = protocolPriorities.toMutableList()
                // toMutableList makes new lists, so VpnLinkManager holds its own copies, separate
                // from localData.
                vpnLinkManager.mAllServers = localData.toMutableList()
                vpnLinkManager.pingServers(localData)
            }
        } else {
            callback.onGetServerListError()
        }
    }

    /**
     * @param fetchServerListSource 拉取数据的途径
     */
    fun getDataFromNet(fetchServerListSource: FetchServerListSource) {
        this.fetchServerListSource = fetchServerListSource
        AGILog.d("yhd", "getDataFromNet start")
        // While connected, the IP lookup is skipped and the chain goes straight to the host check.
        if (VpnLinkManager.getInstance().isConnected) {
            checkPingApiHost()
        } else {
            val getLocalIpCallback = object : DefaultRequestCallback() {
                override fun onFailure(code: Int, errMsg: String) {
                    AGILog.d("yhd", "getLocalIp onFailure code $code errMsg $errMsg")
                    //拉取失败，还是继续尝试
                    checkPingApiHost()
                }

                override fun onResponse(response: String) {
                    // The connection state is checked again because it can change while the
                    // request is in flight. A response that arrives after connecting does not
                    // overwrite the stored IP info.
                    if (!VpnLinkManager.getInstance().isConnected) {
                        MMKVUtils.MMKVHolder.mmkv.encode(
                            "key_local_ip_info",
                            response
                        ) //拿不到用上次的
                    }
                    //继续往下执行ping ip逻辑
                    checkPingApiHost()
                }
            }
            // Each request carries the app's user agent and a fresh random UUID header. Success
            // and failure both continue to checkPingApiHost, so this lookup never stops the list
            // from loading.
            val integrityTokenRequest = Request.Builder()
                .addHeader("user-agent", BaseHttp.getUserAgent())
                .addHeader("Client-Request-UUID", UUID.randomUUID().toString())
                .url("http://ip-api.com/json")
                .build()
            HttpUtils.instance!!.newCall(integrityTokenRequest).enqueue(getLocalIpCallback)
        }
    }

    /**
     * 随机选取一个可用的ip对象
     */
    fun refreshCurrentApiHostEntity() {
        // An already chosen host is kept until checkPingApiHost clears it, so repeated calls keep
        // returning the same host.
        if (currentApiHostEntity != null) {
            return
        }
        if (validApiHostEntities.isNotEmpty()) {
            val size = validApiHostEntities.size
            // Picks uniformly at random. For example, with 3 valid hosts, nextInt(3) gives index
            // 0, 1 or 2.
            val index = Random().nextInt(size)
            AGILog.d("yhd", "refreshCurrentApiHostEntity size $size, index $index")
            currentApiHostEntity = validApiHostEntities[index]
        } else if (allApiHostEntities.isNotEmpty()) {
            currentApiHostEntity = allApiHostEntities[Random().nextInt(allApiHostEntities.size)]
        } else {
            currentApiHostEntity = ApiHostEntity.createDefaultEntity()
        }
    }

    override fun onPingApiHost(list: MutableList<ApiHostEntity>) {
        // Starts the 4-hour window checked in checkPingApiHost. If the task reports an empty list,
        // the next checkPingApiHost call probes again.
        lastPingTime = System.currentTimeMillis()
        validApiHostEntities = list
        // Continues the chain after the probe: registration or status, then the server list fetch.
        registerOrStatus()
    }
}
