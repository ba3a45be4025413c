/*
 * Stand-in for the social-security-card SDK's server (outside code that can't be had): a small
 * HTTP server on loopback answering comm/sdkToken, comm/validVesion, csb/validateSign,
 * csb/notifyOnResult and comm/fingerprintPayment in the {success, code, message, body} form that
 * AsyncNetUtils reads. A run starts it and sets AsyncNetUtils.ENDPOINT to start()'s answer.
 * It checks each request's headers and body (400 when wrong, 404 for another path), keeps the
 * tokens it issued (401 for any other token), the cards that a run registers with addCard and the
 * results notified for them.
 */
package zjessc.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZjEsscServer {

    /** Paths received, after the server name (e.g. "comm/sdkToken"). */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final List<JSONObject> cards = new CopyOnWriteArrayList<>();
    /** actionType notified per signSeq. */
    public final Map<String, String> results = new ConcurrentHashMap<>();
    public volatile String latestVersion = "2.0.6";
    public volatile String minVersion = "2.0.0";
    private HttpServer server;

    /** Starts on a free loopback port; returns the endpoint ("http://127.0.0.1:port/"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A card of the person whose signature validateSign is given; aaz500 is its sign sequence. */
    public void addCard(String signature, String name, String idCard, String aab301, String aab302,
                        String aaz500, String aaz502, String code) throws JSONException {
        cards.add(new JSONObject().put("signature", signature).put("name", name).put("idCard", idCard)
                .put("aab301", aab301).put("aab302", aab302).put("aaz500", aaz500).put("aaz502", aaz502)
                .put("code", code).put("signInfo", signature + "." + aaz500));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.indexOf('/', 1) + 1);
        received.add(endpoint);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Headers headers = exchange.getRequestHeaders();
        String token = headers.getFirst("token");
        int status = 200;
        String answer = null;
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !"android".equals(headers.getFirst("source"))
                    || isEmpty(headers.getFirst("channelNo"))) {
                status = 400;
            } else if (!endpoint.equals("comm/sdkToken") && !endpoint.equals("comm/validVesion")
                    && (token == null || !tokens.contains(token))) {
                status = 401;
            } else {
                answer = answer(endpoint, headers, body);
                if (answer == null) status = 404;
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
        }
        byte[] out = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String endpoint, Headers headers, String body) throws JSONException {
        switch (endpoint) {
            case "comm/sdkToken": {
                // personInfo: AES of the person, Base64 (whole blocks); random-Param: the seconds it was made at
                byte[] personInfo = Base64.getDecoder().decode(new JSONObject(body).getString("personInfo"));
                if (personInfo.length == 0 || personInfo.length % 16 != 0
                        || !headers.getFirst("random-Param").matches("\\d{10}")) {
                    throw new IllegalArgumentException("personInfo");
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return ok(new JSONObject().put("token", token).put("ticket", UUID.randomUUID().toString()));
            }
            case "comm/validVesion": {
                String version = json(headers, body).getString("version");
                if (compare(version, minVersion) < 0) return fail("-100", "当前版本过低，请升级到" + latestVersion);
                if (compare(version, latestVersion) < 0) return fail("-200", "有新版本" + latestVersion + "可用");
                return ok(new JSONObject().put("version", latestVersion));
            }
            case "csb/validateSign": {
                JSONObject request = json(headers, body);
                if (URLDecoder.decode(request.getString("path"), StandardCharsets.UTF_8).isEmpty()) throw new IllegalArgumentException("path");
                JSONArray list = new JSONArray();
                for (JSONObject card : cards) {
                    if (card.getString("signature").equals(request.getString("signature"))) list.put(card);
                }
                if (list.length() == 0) return fail("-1", "签名校验失败");
                // one card: nothing to choose
                if (list.length() == 1) return ok(new JSONObject().put("type", "1"));
                return ok(new JSONObject().put("type", request.getString("type")).put("list", list));
            }
            case "csb/notifyOnResult": {
                JSONObject request = json(headers, body);
                JSONObject card = card(request.getString("signSeq"));
                if (card == null || !card.getString("idCard").equals(request.getString("aac002"))
                        || !request.getString("aac002").equals(request.getString("userID"))
                        || !card.getString("name").equals(request.getString("aac003"))) {
                    return fail("-2", "用户信息不符");
                }
                results.put(card.getString("aaz500"), request.getString("actionType"));
                return ok(new JSONObject().put("signSeq", card.getString("aaz500")).put("actionType", request.getString("actionType")));
            }
            case "comm/fingerprintPayment": {
                JSONObject card = card(body.trim());
                if (card == null) return fail("-3", "无此签发记录");
                return ok(new JSONObject().put("name", card.getString("name")).put("idCard", card.getString("idCard"))
                        .put("aab301", card.getString("aab301")).put("aab302", card.getString("aab302"))
                        .put("actionType", results.get(card.getString("aaz500"))));
            }
            default:
                return null;
        }
    }

    /** The JSON body, whose channelNo must be the header's. */
    private static JSONObject json(Headers headers, String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        if (!headers.getFirst("channelNo").equals(request.getString("channelNo"))) throw new IllegalArgumentException("channelNo");
        return request;
    }

    private JSONObject card(String signSeq) throws JSONException {
        for (JSONObject card : cards) {
            if (card.getString("aaz500").equals(signSeq)) return card;
        }
        return null;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static String ok(JSONObject body) throws JSONException {
        return new JSONObject().put("success", true).put("code", "200").put("message", "成功").put("body", body).toString();
    }

    private static String fail(String code, String message) throws JSONException {
        return new JSONObject().put("success", false).put("code", code).put("message", message).toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
