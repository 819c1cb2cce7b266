/*
 * Declares an empty final class with no members.
 */
package co.mellevel.lib.strongswan;

public final class CharonVpnServiceProxyApiModelHelper {
}
