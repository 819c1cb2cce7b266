/*
 * Tells where a connect or disconnect action came from: the home screen or the server list.
 */
package free.vpn.unblock.proxy.agivpn.enums

enum class ConnSource {
    /**
     * 首页连接和断开
     */
    HOME,
    /**
     * 服务器列表连接和断开
     */
    LIST
}
