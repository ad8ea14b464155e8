/*
 * Lets a host learn which plugin the page just called; BasePlugin calls setPlugin before every
 * request.
 */
package cn.com.bratetec.nzpos.business.temp.plugin;

/**
 * 插件被页面调用时通知宿主当前插件
 */
public interface PluginCreateListener {
    void setPlugin(BasePlugin plugin);
}
