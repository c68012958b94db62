/*
 * Plugin model that carries one public string field, data.
 */
package com.lt.plugin.xprinter.model;

import com.lt.plugin.IPluginModel;

public class DataPayload implements IPluginModel {
    public String data;
}
