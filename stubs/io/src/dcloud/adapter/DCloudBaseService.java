package io.src.dcloud.adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the hybrid-app runtime's DCloudBaseService (the runtime is a whole engine and is not rebuilt):
 * a Service that hands its lifecycle on to the *Impl methods its subclasses override.
 */
public class DCloudBaseService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        onCreateImpl();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return onBindImpl(intent);
    }

    @Override
    public void onDestroy() {
        onDestroyImpl();
        super.onDestroy();
    }

    public void onCreateImpl() {
    }

    public IBinder onBindImpl(Intent intent) {
        return null;
    }

    public void onDestroyImpl() {
    }
}
