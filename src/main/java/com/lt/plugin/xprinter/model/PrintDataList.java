/*
 * Plugin model holding a list of strings, each converted in order to bytes through
 * JsonUtils.toBytes.
 */
package com.lt.plugin.xprinter.model;

import com.lt.plugin.IPluginModel;
import com.lt.plugin.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class PrintDataList implements IPluginModel {
    public List<String> datas;

    public List<byte[]> convertDatasToBytes() {
        List<byte[]> bytes = new ArrayList<>();
        // A null list counts as empty, so the method then returns a new empty list instead of
        // failing.
        int length = datas != null ? datas.size() : 0;
        for (int i = 0; i < length; i++) {
            bytes.add(JsonUtils.toBytes(datas.get(i)));
        }
        return bytes;
    }
}
