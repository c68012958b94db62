package com.lt.plugin.xprinter.model;

import com.lt.plugin.IPluginModel;

import java.util.List;

/**
 * Holds a list of printer commands, each a command name and its arguments, null until set.
 */
public class CommandRequest implements IPluginModel {
    public List<CommandItem> cmds;

    public static class CommandItem implements IPluginModel {
        public String cmd;
        public Object[] arg;
    }
}
