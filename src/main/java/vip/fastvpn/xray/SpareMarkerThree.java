/*
 * Declares an empty abstract class that has no declared members.
 */
package vip.fastvpn.xray;

public abstract class SpareMarkerThree {
}
