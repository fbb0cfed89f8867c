/*
 * Declares an empty abstract class with nothing declared inside it.
 */
package vip.fastvpn.xray;

public abstract class XrayMarkerD {
}
