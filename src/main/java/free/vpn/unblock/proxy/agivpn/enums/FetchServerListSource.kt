/*
 * Records what triggered a server list fetch: app start, a list refresh, the timed schedule, or a
 * stale cache.
 */
package free.vpn.unblock.proxy.agivpn.enums

enum class FetchServerListSource {
    /**
     * 程序进入进行拉取
     */
    APP_START,
    /**
     * 点击进入服务器列表的刷新
     */
    LIST,
    /**
     * 已时间间隔自动拉取
     */
    SCHEDULE_10_MINUTES,
    /**
     * 由于上户拉取时间差过大触发的拉取
     */
    CACHE_TIMEOUT_1_MINUTES
}
