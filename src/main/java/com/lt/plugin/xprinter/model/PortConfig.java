/*
 * Plugin model that adds a public int port field to BtPortParams.
 */
package com.lt.plugin.xprinter.model;

import com.lt.plugin.IPluginModel;

public class PortConfig extends BtPortParams implements IPluginModel {
    public int port;
}
