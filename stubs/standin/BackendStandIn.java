// Stand-in for the app's backend (its `url` option; a server that can't be had here), plain HTTP on
// 127.0.0.1. It issues fresh STS credentials for the OSS stand-in, registers uploaded files under new
// ids and keeps what it issued and registered in <data dir>: sts.tsv (accessKeyId, secret, token,
// fileName, path, mimeType), files.tsv (fileId, fileUrl), uploads.tsv (url, fileName, path, mimeType)
// and objects/ for the files PUT to the upload URLs it handed out.
// Run: java -cp target/classes standin.BackendStandIn <port, 0 = any free> <data dir>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request goes through one handler, which first offers it to SubmitApiStandIn, so a POST
 * under /api/v1/ is answered before any bearer check; all other requests are routed by method and
 * path. The STS-token and upload-URL calls need only an Authorization header of "Bearer " plus at
 * least one more character, and the token itself is never compared with anything. An upload URL
 * from getOssUploadResult is remembered with its Content-Type and x-upload-token, and a PUT to it
 * must send headers that begin with those values; the file is stored once and the URL is then
 * forgotten, so a second PUT gets 404. Replies are hand-built JSON, and any exception becomes a
 * 500 that carries its text.
 */
public class BackendStandIn {
    static final String REGION = "cn-hangzhou";
    static final String BUCKET = "standin-bucket";
    private static File dataDir;
    private static int port;
    // upload URL handed out by getOssUploadResult -> headers its PUT must carry
    private static final Map<String, Map<String, String>> pendingPuts = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        dataDir = new File(args[1]);
        dataDir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", BackendStandIn::handle);
        server.start();
        port = server.getAddress().getPort();
        System.out.println("READY " + port);
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = read(ex.getRequestBody());
            String bearer = ex.getRequestHeaders().getFirst("Authorization");
            if (SubmitApiStandIn.handle(ex, path, body, dataDir)) return;
            boolean signedIn = bearer != null && bearer.startsWith("Bearer ") && bearer.length() > 7;
            if ("GET".equals(ex.getRequestMethod()) && "/api/v2/common/oss/sts/token".equals(path)) {
                if (!signedIn) { send(ex, 401, "{\"code\":401,\"message\":\"no token\"}"); return; }
                String keyId = "STS." + random(), secret = random(), token = random() + random();
                append("sts.tsv", keyId + "\t" + secret + "\t" + token + "\t" + query.get("fileName") + "\t"
                        + query.get("path") + "\t" + query.get("mimeType"));
                send(ex, 200, "{\"code\":200,\"result\":{\"region\":\"" + REGION + "\",\"bucket\":\"" + BUCKET
                        + "\",\"accessKeyId\":\"" + keyId + "\",\"accessKeySecret\":\"" + secret
                        + "\",\"securityToken\":\"" + token + "\"}}");
            } else if ("POST".equals(ex.getRequestMethod()) && "/basic/api/oss/changeFileId".equals(path)) {
                Matcher m = Pattern.compile("\"fileUrl\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(body, StandardCharsets.UTF_8));
                if (!m.find()) { send(ex, 400, "{\"code\":400,\"message\":\"fileUrl missing\"}"); return; }
                String fileId = random();
                append("files.tsv", fileId + "\t" + m.group(1));
                send(ex, 200, "{\"code\":200,\"result\":{\"fileId\":\"" + fileId + "\",\"fileUrl\":\"" + m.group(1) + "\"}}");
            } else if ("GET".equals(ex.getRequestMethod()) && "/basic/api/oss/getOssUploadResult".equals(path)) {
                if (!signedIn) { send(ex, 401, "{\"code\":401,\"message\":\"no token\"}"); return; }
                String name = query.get("fileName");
                String filename = random() + (name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
                String url = "http://127.0.0.1:" + port + "/upload/" + query.get("path") + filename;
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", query.get("mimeType"));
                headers.put("x-upload-token", random());
                pendingPuts.put(url, headers);
                append("uploads.tsv", url + "\t" + name + "\t" + query.get("path") + "\t" + query.get("mimeType"));
                send(ex, 200, "{\"platform\":\"standin\",\"basePath\":\"upload/\",\"path\":\"" + query.get("path")
                        + "\",\"filename\":\"" + filename + "\",\"url\":\"" + url + "\",\"headers\":{\"Content-Type\":\""
                        + headers.get("Content-Type") + "\",\"x-upload-token\":\"" + headers.get("x-upload-token") + "\"}}");
            } else if ("PUT".equals(ex.getRequestMethod()) && path.startsWith("/upload/")) {
                Map<String, String> expected = pendingPuts.get("http://127.0.0.1:" + port + path);
                if (expected == null) { send(ex, 404, "{\"code\":404}"); return; }
                for (Map.Entry<String, String> h : expected.entrySet()) {
                    String sent = ex.getRequestHeaders().getFirst(h.getKey());
                    if (sent == null || !sent.startsWith(h.getValue())) { send(ex, 403, "{\"code\":403,\"message\":\"bad " + h.getKey() + "\"}"); return; }
                }
                File object = new File(new File(dataDir, "objects"), path.substring("/upload/".length()));
                object.getParentFile().mkdirs();
                Files.write(object.toPath(), body);
                pendingPuts.remove("http://127.0.0.1:" + port + path);
                send(ex, 200, "");
            } else {
                send(ex, 404, "{\"code\":404,\"message\":\"no such api\"}");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"code\":500,\"message\":\"" + e + "\"}");
        }
    }

    static synchronized void append(String file, String row) throws IOException {
        Files.write(new File(dataDir, file).toPath(), (row + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) query.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), "UTF-8"));
        }
        return query;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
