/*
 * Replaces the shared plugin class-name list with the entries from one asset file, read as UTF-8.
 */
package cn.com.bratetec.nzpos.business.temp.loader;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 从 assets 中的插件配置文件读入插件类名，一行一个，# 开头为注释
 */
public class PluginLoader {

    public static void init(Context context, String configName) {
        // Clearing first means a repeated init replaces the list instead of appending to it.
        PluginManage.plugins.clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(configName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first makes an indented "#" line count as a comment. For example, "  #
                // x", a blank line and " a.b.C " leave only "a.b.C".
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    PluginManage.plugins.add(line);
                }
            }
        } catch (IOException e) {
            // If reading fails, the names read before the failure stay in the list.
            e.printStackTrace();
        }
    }
}
