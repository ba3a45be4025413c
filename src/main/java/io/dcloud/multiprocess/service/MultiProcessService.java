/*
 * Runs the service end of the cross-process channel. Client processes bind to it, receive a
 * MultiProcessServiceImpl, and send Bundles whose int FLAG selects an action on the shared
 * AppActivityMgr, such as marking a class running or stopped, finding a free class or starting an
 * app. A session ties an app class to the binder of the client that runs it: classBinders records
 * the pairing, and clientCallbacks holds the client so that its death can be noticed.
 * sendMessage2Client uses that pairing to call a class's client back, and remove4RunningAppBinders
 * undoes it. The state-changing methods are synchronized on the service, and RemoteCallbackListExt
 * takes the same lock when a client dies.
 */
package io.dcloud.multiprocess.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.multiprocess.aidl.IMultiProcessClient;
import io.dcloud.multiprocess.aidl.IMultiProcessServer;
import io.src.dcloud.adapter.DCloudBaseService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultiProcessService extends DCloudBaseService {
    /**
     * Shared manager obtained in onCreateImpl and cleared again in onDestroyImpl.
     */
    public AppActivityMgr appActivityMgr;
    /**
     * Maps an app class to the binder of the client that started a session for it. Its values are
     * later matched against client binders by reference (==).
     */
    public Map<Class, IBinder> classBinders = Collections.synchronizedMap(new HashMap());
    /**
     * Holds the registered clients. The subclass turns a client's death into stopping the class
     * mapped to that client's binder.
     */
    public RemoteCallbackList<IMultiProcessClient> clientCallbacks = new RemoteCallbackListExt();
    /**
     * Created on the first bind and then reused, so every bind returns the same Binder object.
     */
    public MultiProcessServiceImpl serviceImpl = null;

    @Override
    public void onCreateImpl() {
        Logger.d("multi_process", "MultiProcessService.onCreateImpl().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessService.onCreateImpl()");
        super.onCreateImpl();
        this.appActivityMgr = AppActivityMgr.getInstance(getApplicationContext());
        // Hands this service to the manager; onDestroyImpl sets it back to null.
        this.appActivityMgr.setMessengerService(this);
    }

    @Override
    public IBinder onBindImpl(Intent intent) {
        Logger.d("multi_process", "MultiProcessService.onBindImpl().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessService.onBindImpl()");
        Logger.d("multi_process", "MultiProcessService.onBindImpl().packageName=" + getPackageName());
        if (this.serviceImpl == null) {
            this.serviceImpl = new MultiProcessServiceImpl();
        }
        return this.serviceImpl;
    }

    @Override
    public void onDestroyImpl() {
        Logger.d("multi_process", "MultiProcessService.onDestroyImpl()");
        // kill unregisters every client and disables further registration. This happens before the
        // map and the manager are dropped.
        this.clientCallbacks.kill();
        this.classBinders.clear();
        this.classBinders = null;
        this.appActivityMgr.setMessengerService(null);
        this.appActivityMgr = null;
        this.serviceImpl = null;
        super.onDestroyImpl();
    }

    public class MultiProcessServiceImpl extends IMultiProcessServer.Stub {
        @Override
        public Bundle onClientSendData2Server(Bundle data, IMultiProcessClient client) throws RemoteException {
            Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server()");
            // Null or empty data is answered with null. Otherwise each call gets a fresh reply
            // Bundle, which stays empty except for flags 1007 and 1012. A missing FLAG reads as 0
            // and, like any unknown value, falls through all three switches and returns that empty
            // Bundle.
            if (data != null && !data.isEmpty()) {
                Bundle reply = new Bundle();
                int flag = data.getInt("FLAG");
                switch (flag) {
                    case 1000:
                        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_SESSION");
                        MultiProcessService.this.startSession(data, client);
                        break;
                    case 1001:
                        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_END_SESSION");
                        MultiProcessService.this.endSession(data, client);
                        break;
                    case 1003:
                        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_STOP_RUN_CLASS");
                        MultiProcessService.this.stopRunClass(data);
                        break;
                    case 1004:
                        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_STOP_RUN_CLASS_BY_APP");
                        MultiProcessService.this.stopRunClassByApp(data);
                        break;
                    case 1010:
                        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_MOVE_CLASS_2_STACK_TOP");
                        MultiProcessService.this.moveClass2StackTop(data);
                        break;
                    case 1012:
                        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_GET_SDK_SHORT_CUT_ACTIVITY_NAME");
                        reply.putString("activityNameSDK", ShortCutUtil.activityNameSDK);
                        break;
                    case 1014:
                        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_CLOSESTREAMAPPMAINACTIVITY");
                        // Calls closeSplashPage by class name through PlatformUtil, passing false
                        // for its single boolean parameter.
                        PlatformUtil.invokeMethod("io.dcloud.appstream.StreamAppMainActivity", "closeSplashPage", null, new Class[]{Boolean.TYPE}, new Object[]{Boolean.FALSE});
                        break;
                    default:
                        // Flags not matched above fall into this switch and then into the next
                        // one, so together the three switches act as one dispatch table.
                        switch (flag) {
                            case 1006:
                                Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_END_SESSION_AND_STOP_RUN_CLASS");
                                MultiProcessService.this.endSessionAndStopClass(data, client);
                                break;
                            case 1007:
                                Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_GET_AVAILABLE_CLASS");
                                Class cls = MultiProcessService.this.getAvailableClass(data);
                                reply.putInt("FLAG", 1007);
                                // The Class itself travels as a Serializable value. It is null
                                // whenever the manager returns null for the appid.
                                reply.putSerializable("APP_CLASS", cls);
                                break;
                            case 1008:
                                Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_APP_BY_MAIN");
                                MultiProcessService.this.startAppByMain(data);
                                break;
                            default:
                                switch (flag) {
                                    case 10002:
                                        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_RUN_CLASS");
                                        MultiProcessService.this.runClass(data);
                                        break;
                                    case 10005:
                                        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_SESSION_AND_RUN_CLASS");
                                        // Replaces the reply Bundle with the method's result.
                                        // Because checkBeforeBindService returns null, flag 10005
                                        // is answered with a null Bundle.
                                        reply = MultiProcessService.this.startSessionAndRunClass(data, client);
                                        break;
                                    default:
                                        break;
                                }
                        }
                }
                return reply;
            }
            return null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Behaves as the standard list, with added logging and with class cleanup when a registered
     * client's process dies.
     */
    public class RemoteCallbackListExt extends RemoteCallbackList<IMultiProcessClient> {
        @Override
        public void onCallbackDied(IMultiProcessClient callback) {
            Logger.d("multi_process", "MultiProcessService.RemoteCallbackListExt.onCallbackDied()");
            super.onCallbackDied(callback);
            // Stop the class whose client binder has died
            synchronized (MultiProcessService.this) {
                Iterator iterator = MultiProcessService.this.classBinders.keySet().iterator();
                while (true) {
                    if (iterator.hasNext()) {
                        Class clazz = (Class) iterator.next();
                        // Compares by reference against the binder stored when the session
                        // started. Only the first matching class is stopped.
                        if (callback.asBinder() == MultiProcessService.this.classBinders.get(clazz)) {
                            MultiProcessService.this.appActivityMgr.removeClass4Running(clazz);
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        @Override
        public boolean unregister(IMultiProcessClient callback) {
            Logger.d("multi_process", "MultiProcessService.RemoteCallbackListExt.unregister()");
            return super.unregister(callback);
        }
    }

    /**
     * Removes the class's pairing and, if there was one, unregisters the client whose binder
     * matched it. The search runs between beginBroadcast and finishBroadcast, which must always be
     * paired, and the unregister happens only after the broadcast is closed. A class with no
     * mapping leaves clientCallbacks untouched.
     */
    public synchronized void remove4RunningAppBinders(Class clazz) {
        Logger.d("multi_process", "MultiProcessService.remove4RunningAppBinders()");
        IBinder cb = this.classBinders.remove(clazz);
        if (cb != null) {
            int count = this.clientCallbacks.beginBroadcast();
            IMultiProcessClient client = null;
            for (int i = 0; i < count; i++) {
                IMultiProcessClient item = this.clientCallbacks.getBroadcastItem(i);
                if (cb == item.asBinder()) {
                    client = item;
                    break;
                }
            }
            this.clientCallbacks.finishBroadcast();
            if (client != null) {
                this.clientCallbacks.unregister(client);
            }
        }
    }

    /**
     * Returns the int that the class's client answers with. It returns 0 when the class has no
     * matching registered client, when that client's binder is no longer alive, or when the call
     * throws. For example, after a session for class A, classBinders holds A mapped to binder b.
     * The loop finds the callback whose asBinder() is b, the broadcast is finished, and then
     * onServerSendData2Client is called on that callback.
     */
    public synchronized int sendMessage2Client(Class clazz, Bundle data) {
        Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--1");
        IBinder cb = this.classBinders.get(clazz);
        int count = this.clientCallbacks.beginBroadcast();
        IMultiProcessClient client = null;
        int i = 0;
        while (true) {
            if (i >= count) {
                break;
            } else if (cb == this.clientCallbacks.getBroadcastItem(i).asBinder()) {
                client = this.clientCallbacks.getBroadcastItem(i);
                break;
            } else {
                i++;
            }
        }
        // The broadcast is finished before the remote call is made, so it is not held open for the
        // length of that call.
        this.clientCallbacks.finishBroadcast();
        Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--2");
        if (client != null) {
            Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--3");
            if (client.asBinder().isBinderAlive()) {
                Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--4");
                try {
                    Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--5");
                    return client.onServerSendData2Client(data);
                } catch (Exception e) {
                    Logger.d("multi_process", "MultiProcessService.sendMessage2Client().e=" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--6");
        return 0;
    }

    /**
     * A session is recorded only when both the class and the client are present. Registering the
     * client is what later triggers onCallbackDied if the client's process goes away.
     */
    public synchronized void startSession(Bundle data, IMultiProcessClient client) {
        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.startSession()");
        if (data == null || data.isEmpty()) {
            return;
        }
        Class clazz = (Class) data.getSerializable("APP_CLASS");
        if (clazz != null && client != null) {
            this.classBinders.put(clazz, client.asBinder());
            this.clientCallbacks.register(client);
        }
    }

    /**
     * Removes the pairing and unregisters the client independently, so either of them may be
     * absent. The class is then passed to removeClass4Running as read, which may be null.
     */
    public synchronized void endSession(Bundle data, IMultiProcessClient client) {
        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.endSession()");
        if (data == null || data.isEmpty()) {
            return;
        }
        Class clazz = (Class) data.getSerializable("APP_CLASS");
        if (clazz != null) {
            this.classBinders.remove(clazz);
        }
        if (client != null) {
            this.clientCallbacks.unregister(client);
        }
        this.appActivityMgr.removeClass4Running(clazz);
    }

    /**
     * Runs a single appid under the class, wrapped in a one-element array for addClass2Running.
     */
    public synchronized void runClass(Bundle data) {
        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.runClass()");
        if (data == null || data.isEmpty()) {
            return;
        }
        String appId = data.getString("appid");
        Class clazz = (Class) data.getSerializable("APP_CLASS");
        this.appActivityMgr.addClass2Running(new String[]{appId}, clazz);
    }

    public synchronized void stopRunClass(Bundle data) {
        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.stopRunClass()");
        if (data == null || data.isEmpty()) {
            return;
        }
        Class clazz = (Class) data.getSerializable("APP_CLASS");
        this.appActivityMgr.removeClass4Running(clazz);
    }

    /**
     * Stops by appid rather than by class.
     */
    public synchronized void stopRunClassByApp(Bundle data) {
        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.stopRunClassByApp()");
        if (data == null || data.isEmpty()) {
            return;
        }
        String appId = data.getString("appid");
        this.appActivityMgr.removeClass4RunningByApp(appId);
    }

    public synchronized Class getAvailableClass(Bundle data) {
        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.getAvailableClass()");
        if (data == null || data.isEmpty()) {
            return null;
        }
        String appId = data.getString("appid");
        return this.appActivityMgr.getAvailableClass(appId);
    }

    /**
     * Combines startSession and runClass, taking a whole APP_IDS array. Unlike startSession, it
     * stores the pairing whenever the client is non-null, even if APP_CLASS is missing. The
     * returned Bundle comes from checkBeforeBindService.
     */
    public synchronized Bundle startSessionAndRunClass(Bundle data, IMultiProcessClient client) {
        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.startSessionAndRunClass()");
        if (data == null || data.isEmpty()) {
            return null;
        }
        Class clazz = (Class) data.getSerializable("APP_CLASS");
        String[] appIds = data.getStringArray("APP_IDS");
        if (client != null) {
            this.classBinders.put(clazz, client.asBinder());
            this.clientCallbacks.register(client);
        }
        this.appActivityMgr.addClass2Running(appIds, clazz);
        return checkBeforeBindService(clazz);
    }

    public synchronized void endSessionAndStopClass(Bundle data, IMultiProcessClient client) {
        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.endSessionAndStopClass()");
        if (data == null || data.isEmpty()) {
            return;
        }
        Class clazz = (Class) data.getSerializable("APP_CLASS");
        if (client != null) {
            this.clientCallbacks.unregister(client);
        }
        this.appActivityMgr.removeClass4Running(clazz);
    }

    /**
     * Always returns 0; the dispatcher ignores the result.
     */
    public synchronized int startAppByMain(Bundle data) {
        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.startAppByMain()");
        if (data != null && !data.isEmpty()) {
            Intent intent = data.getParcelable("intent");
            this.appActivityMgr.startAppByMain(intent);
        }
        return 0;
    }

    public synchronized void moveClass2StackTop(Bundle data) {
        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.moveClass2StackTop()");
        if (data == null || data.isEmpty()) {
            return;
        }
        String appId = data.getString("appid");
        this.appActivityMgr.getClass4RunningAppActivities(appId);
    }

    /**
     * Returns null for every class, which makes null the value that flag 10005 replies with.
     */
    private Bundle checkBeforeBindService(Class clazz) {
        Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.checkBeforeBindServiceMessage()");
        return null;
    }
}
