package com.lt.plugin.xprinter.model;

import com.lt.plugin.IPluginModel;

/**
 * Holds a device address (a Bluetooth MAC, a USB device name or a host), null until set.
 */
public class BtPortParams implements IPluginModel {
    public String address;
}
