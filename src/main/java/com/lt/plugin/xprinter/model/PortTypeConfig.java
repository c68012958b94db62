/*
 * Plugin model that carries one public string field, portType.
 */
package com.lt.plugin.xprinter.model;

import com.lt.plugin.IPluginModel;

public class PortTypeConfig implements IPluginModel {
    public String portType;
}
