// Stand-in for the app's submit APIs (the `apiUrl` that uploadFileAndSubmit and UploadService POST
// apiParams + fileInfos to; servers that can't be had here), served by BackendStandIn on its port.
// Every POST under /api/v1/ is recorded in <data dir>/submits.tsv (path, Authorization header, body)
// and answered {"success":true,"id":<record number>,"received":<the body>}; a path ending in /fail is
// recorded and answered HTTP 500, so a caller's retries can be seen.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class SubmitApiStandIn {
    /** Answers the request if it is a submit; false leaves it to the backend. */
    static synchronized boolean handle(HttpExchange ex, String path, byte[] body, File dataDir) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !path.startsWith("/api/v1/")) return false;
        String text = new String(body, StandardCharsets.UTF_8);
        BackendStandIn.append("submits.tsv", path + "\t" + ex.getRequestHeaders().getFirst("Authorization") + "\t" + text.replace('\n', ' '));
        int id = Files.readAllLines(new File(dataDir, "submits.tsv").toPath(), StandardCharsets.UTF_8).size();
        if (path.endsWith("/fail")) {
            BackendStandIn.send(ex, 500, "{\"success\":false,\"id\":" + id + ",\"message\":\"failing path\"}");
        } else {
            BackendStandIn.send(ex, 200, "{\"success\":true,\"id\":" + id + ",\"received\":" + (text.isEmpty() ? "null" : text) + "}");
        }
        return true;
    }
}
