package io.dcloud.appstream;

/**
 * Stand-in for the hybrid-app runtime's StreamAppInfo (the runtime is a whole engine and is not rebuilt):
 * what the runtime knows of one stream app.
 */
public class StreamAppInfo {
    public String appid;
    public String name = "";
    /** 2: downloading, 3: installed */
    public int state;
    public int startCount;
    public long lastStartTime;

    public StreamAppInfo(String appid, int state) {
        this.appid = appid;
        this.state = state;
    }
}
