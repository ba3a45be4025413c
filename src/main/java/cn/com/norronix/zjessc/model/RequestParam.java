/*
 * Builds a JSON request body through chained put calls on one shared JSONObject and returns it as
 * text from build. encryptPersonInfo adds a signed, AES-encrypted, Base64-encoded personInfo
 * field. It reads the channel number from ZjEsscSDK.getConfig(), so the SDK config must exist
 * before it is called.
 */
package cn.com.norronix.zjessc.model;

import cn.com.norronix.zjessc.ZjEsscSDK;
import cn.com.norronix.zjessc.tools.EncryptUtils;
import cn.com.norronix.zjessc.tools.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParam {
    /**
     * The single body that every put and encryptPersonInfo writes into; it is public, so callers
     * can also change it directly before build.
     */
    public JSONObject jo = new JSONObject();

    /**
     * Each put overload returns this for chaining; a JSONException is only logged, so a failed put
     * leaves the body unchanged and the chain goes on.
     */
    public RequestParam put(String k, String v) {
        try {
            jo.put(k, v);
        } catch (JSONException e) {
            LogUtils.e(e);
        }
        return this;
    }

    public RequestParam put(String k, JSONObject v) {
        try {
            jo.put(k, v);
        } catch (JSONException e) {
            LogUtils.e(e);
        }
        return this;
    }

    public RequestParam put(String k, JSONArray v) {
        try {
            jo.put(k, v);
        } catch (JSONException e) {
            LogUtils.e(e);
        }
        return this;
    }

    public RequestParam encryptPersonInfo(String url, long timestamp, String idCard, String name) {

        try {
            // Hashes the URL with its query, e.g. url /api/person, timestamp 1700000000000 and
            // channel C1 give "/api/person?timestamp=1700000000000&chanelNo=C1"; a null channelNo
            // is concatenated as "null".
            String sign = EncryptUtils.encryptMD5ToString(url + "?timestamp=" + timestamp + "&chanelNo=" + ZjEsscSDK.getConfig().channelNo);
            // AES key is derived from the request timestamp
            String aesKey = timestamp + "YOUR_KEY_SUFFIX";

            JSONObject person = new JSONObject();
            person.put("sign", sign);
            person.put("idCard", idCard);
            person.put("name", name);
            String personJson = person.toString();
            // The JSON text of sign, idCard and name is encrypted with AES-CBC using the
            // timestamp-based key and a fixed IV, and the Base64 output bytes become the
            // personInfo string.
            String encrypted = new String(EncryptUtils.encryptAES2Base64(personJson.getBytes(), aesKey.getBytes(), "AES/CBC/PKCS5Padding",
                    "YOUR_AES_IV_16CH".getBytes()));
            jo.put("personInfo", encrypted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String build() {
        return jo.toString();
    }
}
