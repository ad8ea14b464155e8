/*
 * Holds plugin class names in a single static, mutable list that PluginLoader.init refills.
 */
package cn.com.bratetec.nzpos.business.temp.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * 插件类名列表，由 {@link PluginLoader} 从配置文件读入
 */
public class PluginManage {
    public static final List<String> plugins = new ArrayList<>();
}
