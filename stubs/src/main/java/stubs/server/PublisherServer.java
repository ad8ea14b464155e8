/*
 * Stand-in for the app-publisher update server and the POS-status server that ServerApi names
 * (servers that can't be had): a small HTTP server on this machine answering from a folder of
 * published releases. The app reaches it through the JVM's HTTP proxy setting.
 * Folder: apk/<pkg>-<code>.apk (an APK build), vue/<index>.zip (the web-app files release <index>
 * adds or changes, e.g. intelligent-agriculture/1.0.0/index/index.html).
 */
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PublisherServer {
    /**
     * POST /api/pos/save 收到的表单，按到达顺序
     */
    public static final List<Map<String, String>> SAVED = Collections.synchronizedList(new ArrayList<>());

    // 按请求生成的 zip：full-<to> 为 1..to 的文件合并，patch-<from>-<to> 内含每个新版本的 <index>.zip
    private static final Pattern BUILT = Pattern.compile("vue/(?:full|patch-(\\d+))-(\\d+)\\.zip");
    private static final Pattern RELEASE = Pattern.compile("(\\d+)\\.zip");

    private final File mFolder;

    private PublisherServer(File folder) {
        mFolder = folder;
    }

    /**
     * args: 发布目录 端口
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("publisher server on " + server.getAddress() + ", releases in " + new File(args[0]).getAbsolutePath());
    }

    /**
     * 在 127.0.0.1:port 启动（port 为 0 时任选空闲端口），用完 stop(0)
     */
    public static HttpServer start(File folder, int port) throws IOException {
        PublisherServer s = new PublisherServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/b-plats/api/app/native", ex -> json(ex, s.apk(query(ex))));
        server.createContext("/b-plats/api/app/resource", ex -> json(ex, s.resource(query(ex))));
        server.createContext("/b-plats/api/app/download", s::download);
        server.createContext("/api/pos/save", s::save);
        server.start();
        return server;
    }

    // data 为比 code 新的最高版本 apk 的下载路径，没有则为空
    private Map<String, Object> apk(Map<String, String> q) {
        String prefix = q.get("pkg") + "-";
        int newest = Integer.parseInt(q.get("code"));
        String path = "";
        for (String name : list("apk")) {
            if (name.startsWith(prefix) && name.endsWith(".apk")) {
                int code = Integer.parseInt(name.substring(prefix.length(), name.length() - 4));
                if (code > newest) {
                    newest = code;
                    path = "apk/" + name;
                }
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "OK");
        r.put("message", path.isEmpty() ? "已是最新版本" : "有新版本");
        r.put("data", path);
        return r;
    }

    // index 为 0 给全量 zip（method 2），否则给增量 zip，没有更新的版本时只有 message
    private Map<String, Object> resource(Map<String, String> q) {
        int index = Integer.parseInt(q.get("index"));
        List<Integer> newer = new ArrayList<>();
        for (int i : releases()) {
            if (i > index) newer.add(i);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "OK");
        if (newer.isEmpty()) {
            r.put("message", "资源已是最新版本");
            return r;
        }
        int to = newer.get(newer.size() - 1);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("path", index == 0 ? "vue/full-" + to + ".zip" : "vue/patch-" + index + "-" + to + ".zip");
        data.put("method", index == 0 ? 2 : 1);
        data.put("index", to);
        data.put("indexes", newer);
        r.put("data", data);
        return r;
    }

    private void download(HttpExchange ex) throws IOException {
        String path = query(ex).get("path");
        Matcher m = BUILT.matcher(path);
        if (m.matches()) {
            int from = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
            int to = Integer.parseInt(m.group(2));
            Map<String, byte[]> entries = new LinkedHashMap<>();
            for (int i : releases()) {
                if (i > from && i <= to) {
                    if (m.group(1) == null) {
                        unzip(new File(mFolder, "vue/" + i + ".zip"), entries);
                    } else {
                        entries.put(i + ".zip", read(new FileInputStream(new File(mFolder, "vue/" + i + ".zip"))));
                    }
                }
            }
            send(ex, 200, zip(entries));
        } else if (new File(mFolder, path).isFile()) {
            send(ex, 200, read(new FileInputStream(new File(mFolder, path))));
        } else {
            send(ex, 404, ("no " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void save(HttpExchange ex) throws IOException {
        Map<String, String> fields = parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
        SAVED.add(fields);
        System.out.println("pos/save " + fields);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "OK");
        json(ex, r);
    }

    private List<String> list(String dir) {
        String[] names = new File(mFolder, dir).list();
        return names == null ? Collections.emptyList() : Arrays.asList(names);
    }

    // vue/ 下已发布的版本号，从小到大
    private List<Integer> releases() {
        List<Integer> indexes = new ArrayList<>();
        for (String name : list("vue")) {
            Matcher m = RELEASE.matcher(name);
            if (m.matches()) indexes.add(Integer.parseInt(m.group(1)));
        }
        Collections.sort(indexes);
        return indexes;
    }

    private static void unzip(File zip, Map<String, byte[]> entries) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> all = zipFile.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                if (!entry.isDirectory()) entries.put(entry.getName(), read(zipFile.getInputStream(entry)));
            }
        }
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) out.write(buffer, 0, len);
            return out.toByteArray();
        }
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        return parse(ex.getRequestURI().getRawQuery());
    }

    // k=v&k=v（URL 编码）
    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return fields;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static void json(HttpExchange ex, Map<String, Object> body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
