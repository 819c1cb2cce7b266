package free.vpn.unblock.proxy.agivpn.enums

/**
 * Where the user came to the Premium page from.
 */
enum class PremiumSource {
    /**
     * 底部导航
     */
    NAV_BAR,
    /**
     * 启动后默认页
     */
    APP_START,
    /**
     * 服务器列表中选择高级服务器
     */
    LOCATION_LIST
}
