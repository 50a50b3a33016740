/*
 * Connection kinds; DslrCamera defaults to USB and passes its kind to disconnect.
 */
package eu.chainfire.libdslr;

public enum ConnectionType {
    USB,
    WIFI_SELF,
    WIFI_WFT,
    WIFI_SMARTPHONE
}
