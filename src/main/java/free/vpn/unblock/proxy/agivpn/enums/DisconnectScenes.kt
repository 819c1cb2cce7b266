/*
 * Names why a connection ended: a user tap on home, the countdown ending or having no requirement,
 * or a server switch.
 */
package free.vpn.unblock.proxy.agivpn.enums

enum class DisconnectScenes {
    /**
     * 用户在首页点击主动断开连接
     */
    USER_HOME,
    /**
     * 连接倒计时计时结束
     */
    TIMEOUT,
    /**
     * 连接倒计时计时无要求
     */
    NO_PERMISSION,
    /**
     * 服务器列表切线切换
     */
    USER_CHANGE
}
