package io.src.dcloud.adapter;

import io.dcloud.streamdownload.DownloadService;

/**
 * Stand-in for the hybrid-app runtime's DCloudAdapterUtil (the runtime is a whole engine and is not rebuilt):
 * names the runtime's download service, which the manifest declares.
 */
public class DCloudAdapterUtil {
    public static Class getDownloadServiceClass() {
        return DownloadService.class;
    }
}
