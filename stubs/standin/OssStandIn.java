// Stand-in for Aliyun OSS (a server that can't be had here): an HTTPS server on 443 for
// {bucket}.oss-{region}.aliyuncs.com that stores each object it is sent (PutObject, and the
// InitiateMultipartUpload / UploadPart / CompleteMultipartUpload / ListParts calls of
// resumableUpload) under <store>/<bucket>/<key>, checks the V1 signature against the STS
// credentials the backend stand-in issued, and answers as the OSS Android SDK 2.9.21 needs.
// A plain SSLServerSocket, so header names go out exactly as written (ETag, Content-Type).
// Run: java -cp target/classes standin.OssStandIn <keystore.p12> <store dir> <backend data dir> [--parent]
// (--parent: exit when stdin ends, i.e. when the test JVM that started it is gone, freeing 443)
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class OssStandIn {
    private static File store;
    private static File backendDir;
    // uploadId -> "bucket/key"; the parts wait in <store>/.parts/<uploadId>/<partNumber>
    private static final Map<String, String> uploads = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        store = new File(args[1]);
        backendDir = new File(args[2]);
        if (args.length > 3 && "--parent".equals(args[3])) {
            Thread watch = new Thread(() -> {
                try {
                    while (System.in.read() != -1) { }
                } catch (IOException ignored) { }
                System.exit(0);
            });
            watch.setDaemon(true);
            watch.start();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = null;
        // 443 is the only port the SDK uses; another build holding it is waited for
        for (int i = 0; server == null; i++) {
            try {
                server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
            } catch (BindException e) {
                if (i > 1200) throw e;
                Thread.sleep(250);
            }
        }
        System.out.println("READY 443");
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                String[] start = line.split(" ");
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                while (!(line = readLine(in)).isEmpty()) {
                    int c = line.indexOf(':');
                    headers.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
                }
                byte[] body = readBody(in, headers);
                handle(start[0], start[1], headers, body, out);
            }
        } catch (Exception e) {
            // the client closed the connection
        }
    }

    private static void handle(String method, String target, Map<String, String> headers, byte[] body, OutputStream out) throws Exception {
        String host = headers.get("Host");
        String bucket = host.substring(0, host.indexOf(".oss-"));
        int q = target.indexOf('?');
        String key = URLDecoder.decode(target.substring(1, q < 0 ? target.length() : q), "UTF-8");
        Map<String, String> query = new TreeMap<>();
        if (q >= 0) {
            for (String p : target.substring(q + 1).split("&")) {
                int e = p.indexOf('=');
                query.put(e < 0 ? p : p.substring(0, e), e < 0 ? null : URLDecoder.decode(p.substring(e + 1), "UTF-8"));
            }
        }
        if (!signatureValid(method, bucket, key, query, headers)) {
            error(out, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
            return;
        }
        File object = new File(new File(store, bucket), key);
        String uploadId = query.get("uploadId");
        if ("PUT".equals(method) && uploadId == null) {
            object.getParentFile().mkdirs();
            Files.write(object.toPath(), body);
            reply(out, 200, null, null, "ETag", etag(body));
        } else if ("POST".equals(method) && query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            uploads.put(id, bucket + "/" + key);
            reply(out, 200, "application/xml", "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + xml(key)
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if (uploadId == null || !(bucket + "/" + key).equals(uploads.get(uploadId))) {
            if ("GET".equals(method) && uploadId == null && object.isFile()) {
                byte[] data = Files.readAllBytes(object.toPath());
                reply(out, 200, "application/octet-stream", data, "ETag", etag(data));
            } else {
                error(out, 404, uploadId == null ? "NoSuchKey" : "NoSuchUpload", "Not found: " + key);
            }
        } else {
            File parts = new File(new File(store, ".parts"), uploadId);
            if ("PUT".equals(method)) {
                parts.mkdirs();
                Files.write(new File(parts, query.get("partNumber")).toPath(), body);
                reply(out, 200, null, null, "ETag", etag(body));
            } else if ("GET".equals(method)) {
                StringBuilder list = new StringBuilder("<ListPartsResult><Bucket>" + bucket + "</Bucket><Key>" + xml(key)
                        + "</Key><UploadId>" + uploadId + "</UploadId><IsTruncated>false</IsTruncated>");
                File[] files = parts.listFiles();
                for (File part : files == null ? new File[0] : files) {
                    byte[] data = Files.readAllBytes(part.toPath());
                    // LastModified is fixed here, unlike OSS, which reports when each part was
                    // uploaded.
                    list.append("<Part><PartNumber>").append(part.getName()).append("</PartNumber><LastModified>2020-01-01T00:00:00.000Z</LastModified><ETag>")
                            .append(etag(data)).append("</ETag><Size>").append(data.length).append("</Size></Part>");
                }
                reply(out, 200, "application/xml", list.append("</ListPartsResult>").toString());
            } else if ("POST".equals(method)) {
                // CompleteMultipartUpload: the listed parts, in the listed order, become the object
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                // Parts are joined in the order they are listed, with no check of order or size,
                // unlike OSS, which answers InvalidPartOrder for parts that are not in ascending
                // order and EntityTooSmall for a part under 100 KB that is not the last.
                Matcher m = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>").matcher(new String(body, StandardCharsets.UTF_8));
                while (m.find()) {
                    byte[] data = Files.readAllBytes(new File(parts, m.group(1)).toPath());
                    if (!etag(data).replace("\"", "").equalsIgnoreCase(m.group(2).replace("&quot;", "").replace("\"", ""))) {
                        error(out, 400, "InvalidPart", "ETag of part " + m.group(1) + " does not match");
                        return;
                    }
                    whole.write(data);
                }
                object.getParentFile().mkdirs();
                Files.write(object.toPath(), whole.toByteArray());
                uploads.remove(uploadId);
                // The ETag is the MD5 of the joined bytes, unlike OSS, whose multipart ETag is not
                // the MD5 of the object.
                reply(out, 200, "application/xml", "<CompleteMultipartUploadResult><Location>https://" + host + "/" + xml(key)
                        + "</Location><Bucket>" + bucket + "</Bucket><Key>" + xml(key) + "</Key><ETag>"
                        + etag(whole.toByteArray()) + "</ETag></CompleteMultipartUploadResult>");
            } else {
                // Any other method, such as DELETE, ends the upload but leaves its part files on
                // disk, whereas OSS AbortMultipartUpload deletes the uploaded parts.
                uploads.remove(uploadId);
                reply(out, 204, null, null);
            }
        }
    }

    /** OSS V1: "OSS " + AccessKeyId + ":" + base64(hmac-sha1(secret, StringToSign)), with an issued STS token. */
    private static boolean signatureValid(String method, String bucket, String key, Map<String, String> query,
                                          Map<String, String> headers) throws Exception {
        String auth = headers.get("Authorization");
        String token = headers.get("x-oss-security-token");
        if (auth == null || !auth.startsWith("OSS ") || token == null) return false;
        String keyId = auth.substring(4, auth.lastIndexOf(':'));
        String secret = null;
        File issued = new File(backendDir, "sts.tsv");
        for (String row : issued.isFile() ? Files.readAllLines(issued.toPath(), StandardCharsets.UTF_8) : new java.util.ArrayList<String>()) {
            String[] f = row.split("\t");
            if (f[0].equals(keyId) && f[2].equals(token)) secret = f[1];
        }
        if (secret == null) return false;
        // Date is only signed and never compared with the clock, unlike OSS, which rejects a
        // request whose Date is more than 15 minutes off with RequestTimeTooSkewed.
        StringBuilder toSign = new StringBuilder(method).append('\n')
                .append(headers.getOrDefault("Content-MD5", "")).append('\n')
                .append(headers.getOrDefault("Content-Type", "")).append('\n')
                .append(headers.getOrDefault("Date", "")).append('\n');
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            String name = h.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) ossHeaders.put(name, h.getValue());
        }
        for (Map.Entry<String, String> h : ossHeaders.entrySet()) toSign.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        toSign.append('/').append(bucket).append('/').append(key);
        char sep = '?';
        // Every query parameter goes into the string to sign, whereas OSS signs only its
        // subresources, such as uploads, uploadId and partNumber; for the calls handled here the
        // two are the same.
        for (Map.Entry<String, String> p : query.entrySet()) {
            toSign.append(sep).append(p.getKey());
            if (p.getValue() != null) toSign.append('=').append(p.getValue());
            sep = '&';
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        return auth.substring(auth.lastIndexOf(':') + 1).equals(expected);
    }

    private static String etag(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02X", b));
        return hex.append('"').toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void error(OutputStream out, int status, String code, String message) throws IOException {
        reply(out, status, "application/xml", "<Error><Code>" + code + "</Code><Message>"
                + xml(message) + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>");
    }

    private static void reply(OutputStream out, int status, String type, String xmlBody) throws IOException {
        reply(out, status, type, xmlBody.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(OutputStream out, int status, String type, byte[] body, String... extra) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\n");
        head.append("Server: AliyunOSS\r\nx-oss-request-id: ").append(UUID.randomUUID().toString().replace("-", "")).append("\r\n");
        if (type != null) head.append("Content-Type: ").append(type).append("\r\n");
        for (int i = 0; i + 1 < extra.length; i += 2) head.append(extra[i]).append(": ").append(extra[i + 1]).append("\r\n");
        head.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) out.write(body);
        out.flush();
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                copy(in, body, size);
            }
            while (!readLine(in).isEmpty()) { }
        } else if (headers.containsKey("Content-Length")) {
            copy(in, body, Long.parseLong(headers.get("Content-Length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] buffer = new byte[8192];
        for (int r; n > 0 && (r = in.read(buffer, 0, (int) Math.min(buffer.length, n))) != -1; n -= r) out.write(buffer, 0, r);
        if (n > 0) throw new java.io.EOFException("body cut short: nothing is stored");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) return line.size() == 0 ? null : line.toString("UTF-8");
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }
}
