/*
 * Tracks which multi-process activity classes are running which app ids, and picks a class for a
 * new app id. A single instance, built from the application context, keeps a map from each class
 * to its set of ids. The map's insertion order records recency, with the most recently fronted
 * class last. Candidate classes are read once from the package's declared activities, keeping
 * subclasses of MultiProcessBaseActivity. Map changes happen under the instance lock, while
 * messenger-service calls are made outside it.
 */
package io.dcloud.multiprocess;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.FileUtil;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.multiprocess.service.MultiProcessService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 多进程界面管理：记录每个多进程界面类正在运行的 appId，并为 appId 分配可用的界面类
 */
public class AppActivityMgr {
    private static AppActivityMgr sInstance;

    private final Context mContext;
    /**
     * Volatile so that the unlocked reads in removeClass4Running and getAvailableClass see a
     * service set from another thread; until setMessengerService runs, service calls are skipped.
     */
    private volatile MultiProcessService mService;
    /** 正在运行的界面类及其 appId，按移到栈顶的先后排列（最后的在栈顶） */
    private final LinkedHashMap<Class, HashSet<String>> mRunningClasses = new LinkedHashMap<Class, HashSet<String>>();
    /** 清单中声明的多进程界面类 */
    private List<Class> mAppClasses;

    private AppActivityMgr(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AppActivityMgr getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppActivityMgr(context);
        }
        return sInstance;
    }

    public void setMessengerService(MultiProcessService service) {
        mService = service;
    }

    /**
     * Null ids are skipped. The remove before put matters because put on an existing LinkedHashMap
     * key keeps its old position: with A then B running, adding A again must leave the order B, A.
     */
    public synchronized void addClass2Running(String[] appIds, Class clazz) {
        Logger.d("multi_process", "AppActivityMgr.addClass2Running().clazz=" + clazz);
        if (clazz == null || appIds == null) {
            return;
        }
        HashSet<String> ids = new HashSet<String>();
        for (String appId : appIds) {
            if (appId != null) {
                ids.add(appId);
            }
        }
        mRunningClasses.remove(clazz);
        mRunningClasses.put(clazz, ids);
    }

    /** 服务的方法在本对象的锁之外调用：服务加锁后也会调用本对象 */
    public void removeClass4Running(Class clazz) {
        Logger.d("multi_process", "AppActivityMgr.removeClass4Running().clazz=" + clazz);
        if (clazz == null) {
            return;
        }
        synchronized (this) {
            mRunningClasses.remove(clazz);
        }
        MultiProcessService service = mService;
        if (service != null) {
            service.remove4RunningAppBinders(clazz);
        }
    }

    public void removeClass4RunningByApp(String appId) {
        Logger.d("multi_process", "AppActivityMgr.removeClass4RunningByApp().appId=" + appId);
        Class clazz;
        synchronized (this) {
            // Returns the first class, in recency order, whose id set holds appId.
            clazz = findRunningClass(appId);
        }
        if (clazz != null) {
            removeClass4Running(clazz);
        }
    }

    /** 当前正在运行的所有 appId */
    public synchronized HashSet<String> getRunningAppId() {
        // Builds a new set, so callers can change it without touching the map; an id listed by two
        // classes appears once.
        HashSet<String> appIds = new HashSet<String>();
        for (HashSet<String> ids : mRunningClasses.values()) {
            appIds.addAll(ids);
        }
        return appIds;
    }

    /**
     * 返回已运行此 appId 的界面类，否则返回空闲的多进程界面类；
     * 都在使用时复用最久未到栈顶的类，并通知其界面关闭自身
     */
    public Class getAvailableClass(String appId) {
        Class clazz = null;
        synchronized (this) {
            Class running = findRunningClass(appId);
            if (running != null) {
                return running;
            }
            // A free class is the first declared one that has no entry in the map, in the order
            // the package manager listed them.
            List<Class> appClasses = getAppClasses();
            for (Class cls : appClasses) {
                if (!mRunningClasses.containsKey(cls)) {
                    return cls;
                }
            }
            // When all are busy, the first map key that is also a declared class is the least
            // recently fronted one. Undeclared keys are skipped, and if none qualify, null is
            // returned with nothing evicted.
            for (Class cls : mRunningClasses.keySet()) {
                if (appClasses.contains(cls)) {
                    clazz = cls;
                    break;
                }
            }
        }
        if (clazz != null) {
            Logger.d("multi_process", "AppActivityMgr.getAvailableClass().reuse=" + clazz + " appId=" + appId);
            MultiProcessService service = mService;
            if (service != null) {
                Bundle data = new Bundle();
                // The message goes out before removeClass4Running calls remove4RunningAppBinders
                // for the same class.
                data.putInt("FLAG", 2001);
                service.sendMessage2Client(clazz, data);
            }
            removeClass4Running(clazz);
        }
        return clazz;
    }

    /** 将运行此 appId 的界面移到前台 */
    public Class getClass4RunningAppActivities(String appId) {
        Class clazz;
        synchronized (this) {
            clazz = findRunningClass(appId);
            if (clazz != null) {
                // Re-inserting moves the class to the end of the order, so it becomes the last
                // candidate for eviction.
                mRunningClasses.put(clazz, mRunningClasses.remove(clazz));
            }
        }
        if (clazz != null) {
            Intent intent = new Intent(mContext, clazz);
            intent.putExtra("appid", appId);
            // NEW_TASK is required because an application context starts the activity, and
            // REORDER_TO_FRONT brings an existing instance forward instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mContext.startActivity(intent);
        }
        return clazz;
    }

    /** 在可用的界面类中启动 intent 的 appId，并记下此 intent 供界面创建时核对 */
    public void startAppByMain(Intent intent) {
        if (intent == null) {
            return;
        }
        Class clazz = getAvailableClass(intent.getStringExtra("appid"));
        if (clazz == null) {
            return;
        }
        intent.setClass(mContext, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Keyed by the class's full name, so each class keeps only the latest intent written for
        // it.
        FileUtil.writeData2Disk(mContext, clazz.getName(), intent.toUri(0));
        mContext.startActivity(intent);
    }

    /** 读取以 name 保存的数据（界面类启动时的 intent uri） */
    public static Object readData4Disk(Context context, String name) {
        return FileUtil.readData4Disk(context, name);
    }

    private Class findRunningClass(String appId) {
        for (Map.Entry<Class, HashSet<String>> entry : mRunningClasses.entrySet()) {
            if (entry.getValue().contains(appId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private List<Class> getAppClasses() {
        // Built on first use and cached for the life of the instance; it is reached only under the
        // instance lock. If the package lookup fails, the empty list stays cached.
        if (mAppClasses == null) {
            mAppClasses = new ArrayList<Class>();
            ActivityInfo[] activities = null;
            try {
                activities = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (activities != null) {
                for (ActivityInfo info : activities) {
                    try {
                        // Passing false loads the class without running its static initializers,
                        // just to test its type.
                        Class cls = Class.forName(info.name, false, mContext.getClassLoader());
                        if (MultiProcessBaseActivity.class.isAssignableFrom(cls)) {
                            mAppClasses.add(cls);
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mAppClasses;
    }
}
