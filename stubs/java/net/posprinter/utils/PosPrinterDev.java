package net.posprinter.utils;

/**
 * Stand-in for the printer vendor's SDK (no registry serves it): the kinds of printer port.
 */
public class PosPrinterDev {
    public enum PortType {
        USB, Bluetooth, Ethernet, Unknown
    }
}
