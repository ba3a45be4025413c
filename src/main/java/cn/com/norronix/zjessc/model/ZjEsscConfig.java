/*
 * Holds SDK-wide settings. The Builder collects the debug flag, channel number and context, and
 * build copies them and installs the DefaultToastLoader singleton. ticket, token and the
 * version-update fields start unset and are assigned directly. showVersion alerts the user with
 * the update message and reports whether the update is mandatory.
 */
package cn.com.norronix.zjessc.model;

import android.content.Context;
import android.text.TextUtils;

import cn.com.norronix.zjessc.callback.ToastLoader;
import cn.com.norronix.zjessc.tools.DefaultToastLoader;
import cn.com.norronix.zjessc.tools.LogUtils;
import cn.com.norronix.zjessc.tools.SDKTools;

public class ZjEsscConfig {

    public boolean debug;
    public String channelNo;
    public Context context;
    public ToastLoader loader;
    public String ticket;
    public String token;
    public String versionUpdateMsg;
    public boolean needVersionUpdate;

    public static Builder newBuilder(Context ctx) {
        return new Builder(ctx);
    }

    public static class Builder {
        public boolean mDebug;
        public String mChannelNo;
        public Context mContext;

        public Builder(Context ctx) {
            mContext = ctx;
        }

        public Builder setDebug(boolean debug) {
            mDebug = debug;
            return this;
        }

        /**
         * The platform string is stored as the channel number and becomes channelNo on build.
         */
        public Builder setPlatform(String platform) {
            mChannelNo = platform;
            return this;
        }

        public ZjEsscConfig build() {
            return new ZjEsscConfig(this);
        }
    }

    private ZjEsscConfig(Builder builder) {
        channelNo = builder.mChannelNo;
        context = builder.mContext;
        debug = builder.mDebug;
        loader = DefaultToastLoader.getInstance();
    }

    /**
     * Returns true only when context is set, the message is non-empty and needVersionUpdate is
     * true; with a message but no required update it still logs and alerts, yet returns false.
     */
    public boolean showVersion() {
        if (context != null && !TextUtils.isEmpty(versionUpdateMsg)) {
            LogUtils.forcedPrint("重要信息:" + versionUpdateMsg);
            SDKTools.alert(context, versionUpdateMsg);
            if (needVersionUpdate)
                return true;
        }
        return false;
    }

    /**
     * Only the token is reset; ticket, channel and version fields keep their values.
     */
    public void clear() {
        token = null;
    }


}
