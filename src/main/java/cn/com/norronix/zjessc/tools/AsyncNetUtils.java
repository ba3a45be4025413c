/*
 * Sends JSON POST requests to the SDK server on a background thread and hands the parsed replies
 * back through Callback objects on the thread that started the request. Endpoint methods such as
 * getToken, checkVersion, validSign and notifyOnResult build a body with RequestParam and call the
 * asynchronous post. That post runs the blocking post on a new Thread and returns the outcome
 * through a Handler. A reply whose "success" flag is true goes to onResult, and anything else goes
 * to onError with a code string. Adapter classes turn the JSONObject into the type the caller
 * wants; TokenCallback stores token and ticket in the shared SDK config, which handleHeader then
 * adds to each later request.
 */
package cn.com.norronix.zjessc.tools;

import android.os.Handler;
import android.text.TextUtils;

import cn.com.norronix.zjessc.ZjEsscSDK;
import cn.com.norronix.zjessc.model.Area;
import cn.com.norronix.zjessc.model.RequestParam;
import cn.com.norronix.zjessc.model.VersionCheck;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncNetUtils {

    public static final String ENDPOINT_RELEASE = "http://203.0.113.1:8080/";
    public static final String ENDPOINT_DEBUG = "http://203.0.113.2:9090/";
    /**
     * Each URL is ENDPOINT + SERVER_NAME + a relative path, for example ENDPOINT + "sdk/" +
     * "comm/sdkToken"; both parts can be changed at runtime through setDebug and setDev.
     */
    public static String ENDPOINT = ENDPOINT_RELEASE;
    public static String SERVER_NAME = "sdk/";
    /**
     * When true, the blocking post logs the full URL before sending.
     */
    public static boolean showUrl;

    /**
     * Each asynchronous post overwrites this, so it only ever refers to the most recently started
     * request thread.
     */
    public static Thread currentThread;

    /**
     * 设置服务器地址
     *
     * @param isDebug 是否是调试模式
     */
    public static void setDebug(boolean isDebug) {
        // Only the base address switches here; the path prefix is chosen separately by setDev.
        ENDPOINT = isDebug ? ENDPOINT_DEBUG : ENDPOINT_RELEASE;
    }

    public static void setDev(boolean isDev) {
        // The dev prefix is used only when isDev and the config's debug flag are both true; any
        // other combination falls back to "sdk/".
        SERVER_NAME = isDev && ZjEsscSDK.getConfig().debug ? "sdk_dev/" : "sdk/";
    }

    /**
     * 请求token
     *
     * @param callback 回调
     */
    public static void getToken(Callback<Void> callback) {
        // Empty name and id card are passed on to encryptPersonInfo, so the token is requested
        // without personal details.
        getToken("", "", callback);
    }

    /**
     * 请求token
     *
     * @param name     名字
     * @param idCard   身份证号
     * @param callback 回调
     */
    public static void getToken(String name, String idCard, Callback<Void> callback) {
        // Seconds since the epoch; the same value goes into the "random-Param" header and into
        // encryptPersonInfo, so both parts of the request carry the same timestamp.
        final long timestamp = System.currentTimeMillis() / 1000;
        LogUtils.i("获取token-" + timestamp + "(sdkToken)");
        // This map is the header map, not body fields: it reaches the four-argument post, where
        // handleHeader applies it after the default headers.
        post(ENDPOINT + SERVER_NAME + "comm/sdkToken", new HashMap<String, String>() {{
            put("random-Param", timestamp + "");
        }}, new RequestParam()
                .encryptPersonInfo("comm/sdkToken", timestamp, idCard, name)
                .build(), new TokenCallback(callback));
    }

    /**
     * 检测版本
     */
    public static void checkVersion() {
        // VersionCheck caches the last outcome; while needCheck is false, the cached flags are
        // copied into the config and no request is made.
        VersionCheck versionCheck = VersionCheck.get();
        if (!versionCheck.needCheck()) {
            LogUtils.i("缓存时间内不检查版本");
            ZjEsscSDK.getConfig().needVersionUpdate = versionCheck.needVersionUpdate;
            ZjEsscSDK.getConfig().versionUpdateMsg = versionCheck.versionUpdateMsg;
            return;
        }
        LogUtils.i("检查版本(checkVersion)");
        // Only three outcomes change state: success, code "-100" and code "-200". Any other error
        // leaves both the config and the cache unchanged.
        post(ENDPOINT + SERVER_NAME + "comm/validVesion", new RequestParam()
                        .put("channelNo", ZjEsscSDK.getConfig().channelNo)
                        .put("version", "2.0.6")
                        .put("system", "2")
                        .put("type", "1")
                        .build(),
                new Callback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject obj) {
                        // Success stores "no update needed" in the cache, but the config's update
                        // fields are not changed here.
                        new VersionCheck(false, "").save();
                    }

                    @Override
                    public void onError(String code, ZjEsscException e) {
                        // For example, code "-100" sets needVersionUpdate to true and "-200" sets
                        // it to false; in both cases the server message is kept in the config and
                        // in the cache.
                        if ("-100".equals(code) || "-200".equals(code)) {
                            boolean needVersionUpdate = "-100".equals(code);
                            ZjEsscSDK.getConfig().needVersionUpdate = needVersionUpdate;
                            ZjEsscSDK.getConfig().versionUpdateMsg = e.getMessage();
                            new VersionCheck(needVersionUpdate, e.getMessage()).save();
                        }
                    }
                });
    }

    /**
     * 验证签名获取基本信息
     *
     * @param path      校验路径
     * @param type      类型
     * @param signature 签名
     */
    public static void validSign(String path, String type, String signature, Callback<ArrayList<Area>> callback) {
        LogUtils.i("校验签名(validSign)");
        // The path is URL-encoded before it is placed in the JSON body, and AreasCallBack turns
        // the reply into a list of Area.
        post(ENDPOINT + SERVER_NAME + "csb/validateSign", new RequestParam()
                        .put("channelNo", ZjEsscSDK.getConfig().channelNo)
                        .put("signature", signature)
                        .put("type", type)
                        .put("path", URLEncoder.encode(path))
                        .build(), new AreasCallBack(callback));
    }

    public static void notifyOnResult(String idCard, String name, String aaz500, String aaz502,
                                      String aab300, String yab003, String aab301,
                                      String aae041, String status, Callback<JSONObject> callback) {
        LogUtils.i("调用结果(notifyOnResult)");
        // Name and id card are each sent under two keys (userName and aac003, userID and aac002);
        // the callback receives the raw JSON reply.
        post(ENDPOINT + SERVER_NAME + "csb/notifyOnResult", new RequestParam()
                .put("channelNo", ZjEsscSDK.getConfig().channelNo)
                .put("userName", name)
                .put("userID", idCard)
                .put("aac003", name)
                .put("aac002", idCard)
                .put("signSeq", aaz500)
                .put("signLevel", aaz502)
                .put("signNo", aab300)
                .put("validDate", yab003)
                .put("aab301", aab301)
                .put("signDate", aae041)
                .put("actionType", status)
                .build(), callback);
    }

    public static void fingerprintUserInfo(String serialNumber, Callback<JSONObject> callback) {
        // The serial number string is sent as the whole body, with no RequestParam wrapping and no
        // extra headers.
        post(ENDPOINT + SERVER_NAME + "comm/fingerprintPayment", serialNumber, callback);
    }

    /**
     * Each map entry becomes a body field through RequestParam, unlike the map in getToken, which
     * becomes headers.
     */
    public static void post(String url, Map<String, String> params, Callback<JSONObject> callback) {
        RequestParam postParams = new RequestParam();
        for (String paramName : params.keySet()) {
            postParams.put(paramName, params.get(paramName));
        }
        post(url, postParams.build(), callback);
    }

    public static void post(String url, String data, Callback<JSONObject> callback) {
        post(url, null, data, callback);
    }

    /**
     * post请求
     *
     * @param url      服务器地址
     * @param header   消息头数据
     * @param data     数据
     * @param callback 回调
     */
    public static void post(final String url, final Map<String, String> header, final String data, final Callback<JSONObject> callback) {
        // The Handler binds to the Looper of the calling thread, so this method must be called on
        // a thread that has one, such as the main thread; both callback methods then run on that
        // thread.
        final Handler handler = new Handler();
        currentThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String result = post(url, header, data);
                    // Thread.interrupted also clears the flag; if the thread was interrupted
                    // during the blocking call, the reply is dropped and the interrupt branch
                    // reports a "500" error instead.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject obj = new JSONObject(result);
                                // A missing "success" counts as failure; a failure without "code"
                                // or "message" is reported as "500" with the generic service error
                                // text.
                                if (obj.optBoolean("success", false)) {
                                    callback.onResult(obj);
                                } else {
                                    callback.onError(obj.optString("code", "500"), new ZjEsscException(obj.optString("code", "500"), obj.optString("message", "服务异常，请稍后重试")));
                                }
                            } catch (Exception e) {
                                // This catch handles a body that is not valid JSON, and also any
                                // exception thrown inside callback.onResult; both are reported to
                                // onError as "500".
                                e.printStackTrace();
                                LogUtils.e(e);
                                callback.onError("500", new ZjEsscException("500", "服务异常，请稍后重试", e));
                            }
                        }
                    });
                } catch (ZjEsscException e) {
                    e.printStackTrace();
                    LogUtils.e(ZjEsscSDK.class.getSimpleName(), e);
                    // If the thread was interrupted, no error callback is posted, and this check
                    // clears the interrupt flag.
                    if (!Thread.interrupted()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e.code, e);
                            }
                        });
                    }
                } catch (final InterruptedException e) {
                    LogUtils.e(ZjEsscSDK.class.getSimpleName(), e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError("500", new ZjEsscException("500", "服务异常，请稍后重试", e));
                        }
                    });
                    // Sets the interrupt status again, because the check in the try block cleared
                    // it.
                    Thread.currentThread().interrupt();
                }
            }
        });
        currentThread.start();
    }

    /**
     * post请求
     *
     * @param url    服务器地址
     * @param header 消息头数据
     * @param data   json数据
     * @return 响应内容
     */
    public static String post(final String url, final Map<String, String> header, final String data) throws ZjEsscException {
        // Runs the request on the calling thread and returns the body text only for HTTP 200;
        // every other outcome throws ZjEsscException with code "401" or "500".
        URL httpUrl;
        HttpURLConnection conn = null;
        OutputStream out = null;
        PrintWriter writer = null;
        try {

            httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            // 设置请求方式为post
            conn.setRequestMethod("POST");
            conn.setReadTimeout(15 * 1000); // 读取超时 单位毫秒
            conn.setConnectTimeout(15 * 1000); // 连接超时 单位毫秒
            // 设置是否从httpUrlconn读入
            conn.setDoInput(true);
            // 设置是否向httpUrlconn输出。此外发送post请求必须设置该属性
            conn.setDoOutput(true);
            // Post 请求不能使用缓存
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");

            // The body is written as-is, so data must already be a JSON string.
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("accept", "application/json");

            // Runs after the fixed headers, so its values and the caller's header map replace any
            // fixed header with the same name.
            handleHeader(conn, header);

            if (ZjEsscSDK.getConfig().debug) {
                LogUtils.i("测试环境");
            }
            if (showUrl) LogUtils.i(url);
            LogUtils.i(data);
            // 连接，从postUrl.openConnection()至此的配置必须要在connect之前完成
            // 要注意的是conn.getOutputStream会隐含的进行connect。
            // 用outputstream传入json格式的参数
            out = conn.getOutputStream();
            writer = new PrintWriter(out);
            writer.write(data);
            writer.flush();
            // This sends the request and blocks until the status line arrives or one of the
            // 15-second timeouts expires.
            int code = conn.getResponseCode();
            LogUtils.i("responseCode:" + code);
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream input = conn.getInputStream();
                String result = getStringFromInputStream(input);
                LogUtils.i(result);
                return result;
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 also calls clear on the shared SDK config before throwing; the exception
                // carries code "401" and a message ending in "[401]".
                ZjEsscException e = new ZjEsscException("401", "会话已过期，请重试[" + code + "]");
                LogUtils.e(ZjEsscSDK.class.getSimpleName(), e);
                ZjEsscSDK.getConfig().clear();
                throw e;
            } else {
                // Any other status, for example 404 or 302, gives code "500" with the status
                // appended, as in "...[404]".
                ZjEsscException e = new ZjEsscException("500", "服务异常，请稍后重试[" + code + "]");
                LogUtils.e(ZjEsscSDK.class.getSimpleName(), e);
                throw e;
            }
        } catch (IOException e) {
            // Network failures and timeouts arrive as IOException and are rethrown as code "500",
            // with the original exception kept as the cause.
            e.printStackTrace();
            LogUtils.e(ZjEsscSDK.class.getSimpleName(), e);
            throw new ZjEsscException("500", "服务异常，请稍后重试", e);
        } finally {
            // Runs whether the request returned or threw; the writer is closed before the stream
            // it wraps, and disconnect releases the connection.
            try {
                if (writer != null) {
                    writer.close();
                }
                if (out != null) {
                    out.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole stream into memory in 1 KB chunks and closes it; a 2500-byte body takes
     * reads of 1024, 1024 and 452 bytes before read returns -1.
     */
    public static String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        is.close();
        // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
        String result = os.toString();// 把流中的数据转换成字符串
        os.close();
        return result;
    }

    /**
     * 处理请求头
     */
    public static void handleHeader(HttpURLConnection conn, Map<String, String> header) {
        // AppInfo can be null, and then the three app headers are left out; the other default
        // headers are always sent, as the text "null" when a getter returns null, because of the +
        // "" concatenation.
        AppUtils.AppInfo app = AppUtils.getAppInfo();
        if (app != null) {
            conn.setRequestProperty("packageName", app.getPackageName() + "");
            conn.setRequestProperty("versionName", app.getVersionName() + "");
            conn.setRequestProperty("versionCode", app.getVersionCode() + "");
        }
        conn.setRequestProperty("source", "android");
        conn.setRequestProperty("manufacturer", DeviceUtils.getManufacturer() + "");
        conn.setRequestProperty("model", DeviceUtils.getModel() + "");
        conn.setRequestProperty("sdkVersion", DeviceUtils.getSDKVersion() + "");
        conn.setRequestProperty("sdkDesc", "Android-sdzsbk-2.0.6");
        conn.setRequestProperty("channelNo", ZjEsscSDK.getConfig().channelNo + "");
        conn.setRequestProperty("deviceId", AppUtils.getRegistrationId(ZjEsscSDK.getConfig().context) + "");
        // Caller headers come after the defaults and override any with the same name. The token is
        // set last, so a non-empty config token replaces a "token" entry from the caller.
        if (header != null && !header.isEmpty()) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // The token header is only sent once a token has been stored in the config, for example by
        // TokenCallback.
        if (!TextUtils.isEmpty(ZjEsscSDK.getConfig().token)) {
            conn.setRequestProperty("token", ZjEsscSDK.getConfig().token);
        }
    }

    /**
     * Callback
     */
    public interface Callback<E> {
        /**
         * 请求成功
         */
        void onResult(E el);

        /**
         * 请求失败
         */
        void onError(String code, ZjEsscException e);
    }

    /**
     * Takes the "body" object of a token reply, copies token and ticket into the shared config
     * when they are present, then reports success to the wrapped callback with null.
     */
    public static class TokenCallback implements Callback<JSONObject> {

        public Callback<Void> callback;

        public TokenCallback(Callback<Void> callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(JSONObject obj) {
            JSONObject data = obj.optJSONObject("body");
            if (data.has("token")) {
                ZjEsscSDK.getConfig().token = data.optString("token");
            }
            if (data.has("ticket")) {
                ZjEsscSDK.getConfig().ticket = data.optString("ticket");
            }
            // Success is reported even when neither key is present, in which case the config keeps
            // its previous values.
            callback.onResult(null);
        }

        @Override
        public void onError(String code, ZjEsscException e) {
            callback.onError(code, e);
        }
    }

    /**
     * Discards the reply content and passes on only success or failure.
     */
    public static class VoidCallback implements Callback<JSONObject> {

        public Callback<Void> callback;

        public VoidCallback(Callback<Void> callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(JSONObject obj) {
            callback.onResult(null);
        }

        @Override
        public void onError(String code, ZjEsscException e) {
            callback.onError(code, e);
        }
    }

    /**
     * Passes the "body" field on as a string; optString gives "" when the field is missing and the
     * JSON text when body is an object.
     */
    public static class StringCallback implements Callback<JSONObject> {

        public Callback<String> callback;

        public StringCallback(Callback<String> callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(JSONObject obj) {
            callback.onResult(obj.optString("body"));
        }

        @Override
        public void onError(String code, ZjEsscException e) {
            callback.onError(code, e);
        }
    }

    /**
     * Converts body.list into Area objects. A successful reply never leads to onError: a missing
     * body, type "1", an empty list or a parse error all lead to onResult(null).
     */
    public static class AreasCallBack implements Callback<JSONObject> {

        public Callback<ArrayList<Area>> callback;

        public AreasCallBack(Callback<ArrayList<Area>> callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(JSONObject obj) {
            try {
                JSONObject data = obj.optJSONObject("body");
                // 无数据或 type 为 "1" 时不返回区域列表
                if (data == null || (!data.isNull("type") && "1".equals(data.getString("type")))) {
                    callback.onResult(null);
                    return;
                }
                JSONArray array = data.optJSONArray("list");
                if (array == null || array.length() == 0) {
                    callback.onResult(null);
                    return;
                }
                ArrayList<Area> areas = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // An entry that is not an object makes item null; the exception that follows
                    // is caught below, and the whole result becomes null.
                    JSONObject item = array.optJSONObject(i);
                    areas.add(new Area(item.optString("aab301"), item.optString("aab302"),
                            item.optString("aaz500"), item.optString("aaz502"),
                            item.optString("code"), item.optString("signInfo")));
                }
                callback.onResult(areas);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after an exception, so areas already parsed are dropped.
            callback.onResult(null);
        }

        @Override
        public void onError(String code, ZjEsscException e) {
            callback.onError(code, e);
        }
    }

}
