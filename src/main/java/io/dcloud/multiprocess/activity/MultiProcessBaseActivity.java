/*
 * Hosts a web app inside one process of a multi-process setup and keeps a session with
 * MultiProcessService over AIDL. onCreate fixes the launch intent, reads the app id and launch
 * flags, and binds the service. Once connected, it registers its app ids and its own class with
 * the server. Every request is a Bundle keyed by an integer FLAG sent through sendMessageToServer,
 * and replies or server-initiated callbacks pass through handleBundle, where FLAG 2001 finishes
 * the activity. Around that it forwards events to an optional side bar, tracks dialogs for
 * dismissal on destroy, and may show an exit dialog that offers a home-screen shortcut on back.
 */
package io.dcloud.multiprocess.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.EntryProxy;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.StreamR;
import io.dcloud.appstream.SideBar;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.ui.PermissionGuideWindow;
import io.dcloud.common.util.AppPermissionUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.multiprocess.aidl.IMultiProcessClient;
import io.dcloud.multiprocess.aidl.IMultiProcessServer;
import io.dcloud.multiprocess.service.MultiProcessService;

import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 *  基于多进程 manager 的 BaseActivity， 所有的多进程界面依赖于此 activity
 */
@SuppressWarnings("deprecation")
public class MultiProcessBaseActivity
		extends WebAppActivity {

	/**
	 * Null until onServiceConnected and reset to null on disconnect; sendMessageToServer also
	 * checks the binder is alive before each call.
	 */
	public IMultiProcessServer mServer;
	/**
	 *  记录此界面相关的 appId，服务连接后用于启动会话
	 */
	public List<String> mAppIds = null;
	
	/**
	 * Created in onCreate with the no-argument Handler constructor, so it is tied to the looper of
	 * the thread running onCreate; ActivityHandler adds no behaviour of its own.
	 */
	public ActivityHandler mHandler = null;
	/**
	 * Set by the back-guide dialog when the first shortcut attempt returns 1, run on the next
	 * onRestart, and cleared only when the permission check there returns something other than 1,
	 * so it may run on several restarts.
	 */
	public Runnable mPendingRestart;

	/**
	 * Created only in closeAppStreamSplash for stream apps; every other use null-checks it, so
	 * non-stream apps simply skip side-bar forwarding.
	 */
	public SideBar mSideBar = null;

	/**
	 * Assigned by onAppStart(IApp) and onAppActive(IApp) and cleared in onAppStop, so code reached
	 * after the app stops must allow for null.
	 */
	public IApp mApp = null;

	public String mCurrentAppId; // 此变量表示当前 activity 所打开的 appId

	public boolean mFirstStart = false; // 当前应用是否首次打开

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order here matters: checkIntentAndChangeIntent may swap the intent before the app id
		// is read from it. mAppIds must exist before binding because onServiceConnected reads it.
		// super.onCreate runs last, so the base class sees the final intent and fields.
		DeviceInfo.initPath(that);
		Logger.initLogger(that);
		checkIntentAndChangeIntent();
		// 手动禁用 webView 多进程模式
		PlatformUtil.disableWebViewMultiProcess(that);
		// Synchronized because the binder callback on onServiceConnected reads this list while the
		// UI thread may write it.
		mAppIds = Collections.synchronizedList(new ArrayList<String>());
		Intent intent = getIntent();
		mCurrentAppId = intent.getStringExtra("appid");
		readLaunchFlags();
		mHandler = new ActivityHandler();
		Logger.d("multi_process", "MultiProcessBaseActivity.onCreate().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onCreate().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onCreate().appId=" + mCurrentAppId);
		// Binding is asynchronous; until mServiceConnection is called, every server request
		// returns null and is dropped.
		bindMultiProcessService();
		IntentFilter filter = new IntentFilter("SERVER_SEND_BROAD_CAST");
		registerReceiver(mServerReceiver, filter);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRestart() {
		Logger.d("multi_process", "MultiProcessBaseActivity.onRestart().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onRestart().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onRestart().mCurrentAppId=" + mCurrentAppId);

		// Rewrites the appid extra from mCurrentAppId so the base class works on the id this
		// activity is bound to, whatever the intent held before.
		getIntent().putExtra("appid", mCurrentAppId);

		// 将当前界面移到栈顶
		moveApp2StackTop(mCurrentAppId);
		super.onRestart();

		// Retries the deferred shortcut step from the exit dialog once the user returns, after
		// dismissing any permission guide window; mApp must still be set at this point.
		if (mPendingRestart != null) {
			PermissionGuideWindow.getInstance(mApp.getActivity()).dismissWindow();
			mPendingRestart.run();
		}
	}
	
	/**
	 * 只处理与当前 appId 相符的 intent，当前没有 appId 时采用 intent 中的 appId
	 */
	@Override
	public void onNewIntentImpl(Intent intent) {
		Logger.d("multi_process","MultiProcessBaseActivity.onNewIntentImpl().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process","MultiProcessBaseActivity.onNewIntentImpl().that=" + that);
		Logger.d("multi_process","MultiProcessBaseActivity.onNewIntentImpl().appId=" + mCurrentAppId);
		// Example: with mCurrentAppId "A", an intent for "B" is dropped and one for "A" is
		// handled. With no current id, "B" is adopted. An intent without an appid extra is always
		// passed on.
		if (intent != null) {
			if (intent.hasExtra("appid")) {
				String appIdT = intent.getStringExtra("appid");
				Logger.d("multi_process","MultiProcessBaseActivity.onNewIntentImpl().intent.appIdT=" + appIdT);
				if (!TextUtils.isEmpty(mCurrentAppId) && mCurrentAppId.equals(appIdT)) {
					super.onNewIntentImpl(intent);
				} else if (TextUtils.isEmpty(mCurrentAppId) && !TextUtils.isEmpty(appIdT)) {
					mCurrentAppId = appIdT;
					super.onNewIntentImpl(intent);
				}
			} else {
				super.onNewIntentImpl(intent);
			}
		}
	}
	
	@Override
	public void onResume() {
		// 手动禁用 webView 多进程模式
		PlatformUtil.disableWebViewMultiProcess(that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onResume().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onResume().that=" + that);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// The side bar sees the back press first, but its result does not stop the rest of this
		// method.
		if (mSideBar != null) {
			mSideBar.onBackPressed();
		}
		// backPressed result 2 asks the server to close the stream app, 1 means handled here, and
		// anything else falls through to the shortcut prompt logic.
		int ret = backPressed();
		if (2 == ret) {
			notifyServerCloseStreamApp();
			return;
		}
		if (1 == ret) {
			return;
		}
		
		// When the app does not configure this, stream apps default to "queryOnce" and all others
		// to "none", which skips both prompts.
		String shortCutType = mApp != null ? mApp.shortcutQuit() : null;
		
		if(PdrUtil.isEmpty(shortCutType)){
			shortCutType = BaseInfo.isStreamApp(that) ? "queryOnce" : "none";
		}
		
		// 是否设置桌面快捷方式
		if (PdrUtil.isEquals(shortCutType, "queryOnce") && isCurrentWebViewLaunched() // 应用启动后才提示
				&& !ShortCutUtil.hasShortcut(that, mApp.obtainAppName()) && mFirstStart // 应用首次启动后退出时的提示
				&& !mSplashShowing) { // 启动图存在时不提示
			// Cleared before any early return, so "queryOnce" prompts at most once per activity
			// instance even when the stored setting suppresses it.
			mFirstStart = false;
			// 用户设置了不提示
			if(BaseInfo.isStreamApp(that)){
				// A stored map whose "ShortCut" entry is the string "true" suppresses the prompt;
				// the back press is then consumed without closing.
				Object shortCutState = FileUtil.readData4Disk(that, "streamAppSettingConfig");
				if(shortCutState instanceof HashMap<?, ?>){
					HashMap<?, ?> shortcutStateConfig = (HashMap<?, ?>) shortCutState;
					if("true".equals(shortcutStateConfig.get("ShortCut"))){
						return;
					}
				}
			}  
			
			if(mApp != null) {
				showBackGuideDialog();
				return;
			}
		}
		
		// Unlike "queryOnce", "query" does not require mFirstStart, so it prompts on every back
		// press while no shortcut exists.
		if(PdrUtil.isEquals(shortCutType, "query") && isCurrentWebViewLaunched() // 应用启动后才提示
				&& !ShortCutUtil.hasShortcut(that, mApp.obtainAppName()) && !mSplashShowing) { // 启动图存在时不提示
			mFirstStart = false;
			// 用户设置了不提示
			if(BaseInfo.isStreamApp(that)){
				Object shortCutState = FileUtil.readData4Disk(that, "streamAppSettingConfig");
				if(shortCutState instanceof HashMap<?, ?>){
					HashMap<?, ?> shortcutStateConfig = (HashMap<?, ?>) shortCutState;
					if("true".equals(shortcutStateConfig.get("ShortCut"))){
						return;
					}
				}
			}
			
			if(mApp != null) {
				showBackGuideDialog();
				return;
			}
		}
		
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// 释放start应用时，unbind的receiver
		if(mApp != null ){
			mApp.unRegisterReceiver();
		}
		
		// Dismiss tracked dialogs before the window goes away, so none stays attached to a
		// destroyed activity.
		releaseAllDialogs();
		Logger.d("multi_process", "MultiProcessBaseActivity.onDestroy().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onDestroy().that=" + that);
		if (mSideBar != null) {
			mSideBar.onDestroy();
		}
		mSideBar = null;
		BaseInfo.sAppIsTests.remove(mCurrentAppId);
		
		// endSession must run before unbinding, because sendMessageToServer silently does nothing
		// once mServer is gone.
		endSession();
		unbindMultiProcessService();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the failure is caught instead of aborting destroy.
		try {
			unregisterReceiver(mServerReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		// Nulled after super.onDestroy, which is why onServiceConnected checks mAppIds for null.
		mAppIds.clear();
		mAppIds = null ;
		Logger.stopWriteLogToSdCardThread();
	}

	/**
	 * 忽略 appId 与当前 appId 不同的 intent
	 */
	@Override
	public void setIntent(Intent newIntent) {
		// Example: with mCurrentAppId "A", an intent carrying appid "B" is ignored. Intents
		// without appid, or any intent while no id is set yet, are accepted.
		if (newIntent != null && newIntent.hasExtra("appid")) {
			String appId = newIntent.getStringExtra("appid");
			if (!TextUtils.isEmpty(mCurrentAppId) && !mCurrentAppId.equals(appId)) {
				return;
			}
		}
		super.setIntent(newIntent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The side bar observes every touch but never consumes it; super always dispatches the
		// event as well.
		if (mSideBar != null) {
			mSideBar.handleTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onAppStart(String appid) {
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStart().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStart().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStart().appId=" + appid);
		super.onAppStart(appid);
	}

	@Override
	public void onAppStart(IApp app) {
		// Hands the running app to the side bar so its menus act on the right app.
		mApp = app;
		if (mSideBar != null) {
			mSideBar.setApp(mApp);
		}
	}

	@Override
	public void onAppStop(String appid) {
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStop().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStop().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppStop().appId=" + appid);
		super.onAppStop(appid);
		// Unregister before dropping the reference; after this, the side bar is detached from the
		// app as well.
		if(mApp != null ){
			mApp.unRegisterReceiver();
		}
		mApp = null;
		
		if (mSideBar != null) {
			mSideBar.setApp((IApp) null);
		}
	}
	
	@Override
	public void onAppActive(String appid) {
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppActive().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppActive().that=" + that);
		Logger.d("multi_process", "MultiProcessBaseActivity.onAppActive().appId=" + appid);
		super.onAppActive(appid);
	}

	@Override
	public void onAppActive(IApp app) {
		mApp = app;
		if (mSideBar != null) {
			mSideBar.setApp(mApp);
		}
	}

	/** stream模式 */
	@Override
	public void closeAppStreamSplash(String appid) {
		super.closeAppStreamSplash(appid);
		// Only stream apps or the stream voice framework get a side bar, created once the splash
		// closes and attached with a null frame.
		if(BaseInfo.isStreamApp(that) 
				|| BaseInfo.isStreamAppFrameworkVoice(that)){
			mSideBar = new SideBar(that);
			mSideBar.setApp(mApp);
			mSideBar.attach((FrameLayout) null);
		}
		
	}

	@Override
	public void setSideBarVisibility(int visibility) {
		if (mSideBar != null) {
			mSideBar.setVisibility(visibility);
		}
	}

	@Override
	public void closeSideBar() {
		if (mSideBar != null && mSideBar.isOpen()) {
			mSideBar.close();
		}
	}

	@Override
	public void sideBarShowMenu(String position, String bgImgUrl, IWebview pWebView, String viewUUID) {
		if (mSideBar != null) {
			mSideBar.showMenu(position, bgImgUrl, pWebView, viewUUID);
		}
	}

	@Override
	public void sideBarHideMenu() {
		if (mSideBar != null) {
			mSideBar.hideMenu();
		}
	}

	/**
	 * Removes the appid extra, finishes, then posts only the parent's onDestroy to the UI thread.
	 * Returns 1 when the service triggered the close and 0 otherwise; the only caller passes true.
	 */
	private int closeSelf(boolean isService) {
		Logger.d("multi_process", "MultiProcessBaseActivity.closeSelf().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.closeSelf().that=" + that);
		// 先将数据去除掉
		getIntent().removeExtra("appid");
		finish();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callSuperOnDestroy();
			}
		});
		if(isService){
			return 1;
		}
		return 0;
	}
	
	/**
	 * Calls WebAppActivity's onDestroy directly, so this class's own onDestroy cleanup (session
	 * end, unbind, receiver) is not run by this path.
	 */
	private void callSuperOnDestroy(){
		super.onDestroy();
	}

	/**
	 * 绑定服务
	 */
	private void bindMultiProcessService() {
		Logger.d("multi_process", "MultiProcessBaseActivity.bindMPS().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.bindMPS().that=" + that);
		// The activity class travels as a Serializable extra so the service can tell which
		// activity class is binding; BIND_AUTO_CREATE starts the service if it is not running.
		Intent serviceIntent = new Intent(that, MultiProcessService.class);
		serviceIntent.putExtra("APP_CLASS", that.getClass());
		bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 解绑服务
	 */
	private void unbindMultiProcessService() {
		Logger.d("multi_process", "MultiProcessBaseActivity.unBindMPS().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.unBindMPS().that=" + that);
		// Called from onDestroy after endSession has used the connection for the last time.
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}
	}

	/**
	 * 启动会话并绑定当前运行的界面类
	 */
	private void startSessionWithAppIds(String... appIds) {
		Logger.d("multi_process","MultiProcessBaseActivity.startSessionAndBindRunningClass().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process","MultiProcessBaseActivity.startSessionAndBindRunningClass().that=" + that);
		// Sends FLAG 10005 with the ids and this class. The reply goes through handleBundle, so a
		// reply carrying FLAG 2001 closes this activity at once.
		Bundle data = new Bundle();
		data.putInt("FLAG", 10005);
		data.putStringArray("APP_IDS", appIds);
		data.putSerializable("APP_CLASS", that.getClass());
		handleBundle(sendMessageToServer(data));
	}

	/**
	 * 销毁掉当前的会话
	 */
	private void endSession() {
		Logger.d("multi_process", "MultiProcessBaseActivity.endSession().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.endSession().that=" + that);
		// Sends FLAG 1001 with this class; the reply is ignored, and nothing is sent if the
		// service is not connected.
		Bundle data = new Bundle();
		data.putInt("FLAG", 1001);
		data.putSerializable("APP_CLASS", that.getClass());
		sendMessageToServer(data);
	}

	/**
	 * 向服务端请求目标界面类并启动
	 */
	public void startApp(Intent intent) {
		Logger.d("multi_process", "MultiProcessBaseActivity.startApp().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.startApp().that=" + that);
		// FLAG 1007 is written into the caller's intent itself. The server's reply picks the
		// activity class to launch; with no reply or no APP_CLASS, nothing starts.
		if (intent == null || intent.getExtras() == null) {
			return;
		}
		intent.putExtra("FLAG", 1007);
		Bundle data = sendMessageToServer(intent.getExtras());
		if (data == null) {
			return;
		}
		Class cls = (Class) data.getSerializable("APP_CLASS");
		if (cls != null) {
			intent.setClass(this, cls);
			startActivity(intent);
		}
	}

	/**
	 * 将启动 intent 交给服务端处理
	 */
	public void startAppByMain(Intent intent) {
		Logger.d("multi_process", "MultiProcessBaseActivity.startAppByMain().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.startAppByMain().that=" + that);
		if (intent == null || intent.getExtras() == null) {
			return;
		}
		// Unlike startApp, the whole intent is sent as a parcelable under FLAG 1008, and the
		// server's reply is not used here.
		Bundle bundle = new Bundle();
		bundle.putInt("FLAG", 1008);
		bundle.putParcelable("intent", intent);
		sendMessageToServer(bundle);

	}

	/**
	 * 将当前的 class 移到栈顶
	 */
	public void moveApp2StackTop(String currentAppId) {
		Logger.d("multi_process", "MultiProcessBaseActivity.moveClass2StackTop().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.moveClass2StackTop().that=" + that);
		// Sends FLAG 1010 with the given app id; called from onRestart with mCurrentAppId.
		Bundle data = new Bundle();
		data.putInt("FLAG", 1010);
		data.putString("appid", currentAppId);
		sendMessageToServer(data);
	}

	/**
	 * 通知服务端关闭流应用
	 */
	private void notifyServerCloseStreamApp() {
		Logger.d("multi_process", "MultiProcessBaseActivity.notifyServerCloseStreamAppMainActivity().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process","MultiProcessBaseActivity.notifyServerCloseStreamAppMainActivity().that=" + that);
		// Sends FLAG 1014 with this class; reached from onBackPressed when backPressed returns 2.
		Bundle data = new Bundle();
		data.putSerializable("APP_CLASS", that.getClass());
		data.putInt("FLAG", 1014);
		sendMessageToServer(data);
	}

	/**
	 * 将信息发到中心 binder 点
	 */
	private Bundle sendMessageToServer(Bundle data) {
		Logger.d("multi_process", "MultiProcessBaseActivity.sendMessage2MS().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.sendMessage2MS().that=" + that);
		// A synchronous binder call that blocks the calling thread until the server returns. It
		// returns null when unbound, the binder is dead, or the call throws RemoteException, so
		// every caller must accept null.
		if (mServer != null && mServer.asBinder().isBinderAlive()) {
			try {
				return mServer.onClientSendData2Server(data, mClient);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 提供给 client 统一处理 Bundle
	 * 
	 * @param data
	 * @return 1 表示已关闭自身，否则为 0
	 */
	private int handleBundle(Bundle data) {
		Logger.d("multi_process", "MultiProcessBaseActivity.handleBundle().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.handleBundle().that=" + that);
		// Used both for replies to startSessionWithAppIds and for server-initiated callbacks
		// through mClient; only FLAG 2001 has an effect, and all other flags return 0.
		if (data == null || data.isEmpty()) {
			return 0;
		}
		int what = data.getInt("FLAG");
		int ret = 0;
		switch (what) {
		case 2001:
			Logger.d("multi_process", "MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client()" +
					".MSG_FROM_SERVICE_FINISH_SELF");
			ret = closeSelf(true);
			break;
		default:
			break;
		}
		return ret;
	}
	
	private void applyGeolocationInjection(Intent intent){
		if(intent != null){
			// Only overwrites the static BaseInfo flag when the extra is present, so an intent
			// without it keeps the previous process-wide value.
			if(intent.hasExtra("injectionGeolocationJS")){
				BaseInfo.injectionGeolocationJS = intent.getBooleanExtra("injectionGeolocationJS", false);
			}
		}
	}
	
	/****************************************************************************************/

	public static class ActivityHandler extends Handler {
	}

	/****************************************************************************************/

	/**
	 * 此回调是服务端主动而起的。
	 */
	public IMultiProcessClient mClient = new IMultiProcessClient.Stub() {
		// Runs on a binder thread when the server pushes data; the int from handleBundle goes back
		// to the server as the call's result.
		@Override
		public int onServerSendData2Client(Bundle data) throws RemoteException {
			Logger.d("multi_process", "MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().Process.myPid()=" + Process.myPid());
			Logger.d("multi_process", "MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().that=" + that);
			return handleBundle(data);
		}
	};

	/**************************************************************************************/
	
	/**
	 * 用来关联 SERVER
	 */
	public ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.d("multi_process", "MultiProcessBaseActivity.mServiceConnection.onServiceDisconnected().Process.myPid()=" + Process.myPid());
			Logger.d("multi_process", "MultiProcessBaseActivity.mServiceConnection.onServiceDisconnected().that=" + that);
			// Clears the dead proxy so requests become no-ops, then binds again at once.
			mServer = null;
			// 重新绑定服务
			bindMultiProcessService();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.d("multi_process", "MultiProcessBaseActivity.mServiceConnection.onServiceConnected().Process.myPid()=" + Process.myPid());
			Logger.d("multi_process", "MultiProcessBaseActivity.mServiceConnection.onServiceConnected().that=" + that);
			// Example: with mAppIds empty and mCurrentAppId "A", a single FLAG 10005 request is
			// sent with ["A"]. If both are filled, two requests are sent, first the list, then the
			// current id on its own.
			mServer = IMultiProcessServer.Stub.asInterface(service);
			if (mAppIds != null && mAppIds.size() > 0) {
				startSessionWithAppIds(mAppIds.toArray(new String[mAppIds.size()]));
			}
			if(!TextUtils.isEmpty(mCurrentAppId)){
				startSessionWithAppIds(mCurrentAppId);
			}
		}
	};

	/**************************************************************************************/

	public BroadcastReceiver mServerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d("multi_process", "MultiProcessBaseActivity.mMultiProcessManagerStarted.onReceive().Process.myPid()=" + Process.myPid());
			Logger.d("multi_process", "MultiProcessBaseActivity.mMultiProcessManagerStarted.onReceive().that=" + that);
			if (intent != null) {
				String action = intent.getAction();
				// Only the "SERVER_SEND_BROAD_CAST" action is handled. FLAG 3000 rebinds when
				// there is no live binder, 3001 re-reads the geolocation flag, and a missing FLAG
				// (-1) is ignored.
				if (!TextUtils.isEmpty(action) && "SERVER_SEND_BROAD_CAST".equals(action)) {
					int type = intent.getIntExtra("FLAG", -1);
					switch (type) {
					case 3000:
						if(mServer == null || !mServer.asBinder().isBinderAlive()){
							bindMultiProcessService();
						}
						break;
					case 3001:
						applyGeolocationInjection(intent);
						break;
					default:
						break;
					}
				}
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public String getSDKShortCurActivityName() {
		// Asks the server with FLAG 1012 and returns "" when there is no connection or the reply
		// is empty; Bundle.getString with a default value needs API 12, hence the TargetApi
		// annotation.
		Bundle data = new Bundle();
		data.putInt("FLAG", 1012);
		Bundle result = sendMessageToServer(data);
		if (result != null && !result.isEmpty()) {
			return result.getString("activityNameSDK", "");
		}
		return "";
	}
	
	/**
	 * 检查是否需要改变这个 intent
	 */
	private void checkIntentAndChangeIntent(){
		Logger.d("multi_process", "MultiProcessBaseActivity.checkIntentAndChangeIntent().Process.myPid()=" + Process.myPid());
		Logger.d("multi_process", "MultiProcessBaseActivity.checkIntentAndChangeIntent().that=" + that);
		// A launch intent may be stored as a URI string under this class's name. It replaces the
		// current intent only when both intents carry appid and the stored id is non-empty and
		// different. mCurrentAppId is still null here, so the setIntent override accepts the swap.
		Object obj = AppActivityMgr.readData4Disk(that, getClass().getName());
		if(obj != null && obj instanceof String){
			Intent selfIntent = getIntent();
			Intent startIntent = null ;
			try {
				startIntent = Intent.parseUri((String) obj, 0);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			if(startIntent != null){
				if(startIntent.hasExtra("appid") && selfIntent.hasExtra("appid")){
					String createAppId = selfIntent.getStringExtra("appid");
					String startAppId = startIntent.getStringExtra("appid");
					Logger.d("multi_process", "MultiProcessBaseActivity.checkIntentOrChangeIntent()" +
							".createAppId=" + createAppId + " startAppId=" + startAppId);
					if(!TextUtils.isEmpty(startAppId) && !startAppId.equals(createAppId)){
						setIntent(startIntent);
					}
				}
			}
		}
		// The stored record is deleted whether or not it was used, so it affects only one
		// creation.
		FileUtil.deleteFile(that, getClass().getName());
	}
	
	/**
	 * 读取启动 intent 中的测试、首次启动及定位注入标记
	 */
	private void readLaunchFlags() {
		Intent intent = getIntent();
		if (intent != null) {
			// An app counts as a test build if BaseInfo already marks it or the intent carries
			// __am=true; otherwise any earlier mark for this id is removed.
			if (BaseInfo.checkAppIsTest(mCurrentAppId)
					|| (intent.hasExtra("__am") && intent.getBooleanExtra("__am", false))) {
				// 是否是am启动测试版本
				BaseInfo.sAppIsTests.put(mCurrentAppId, "__am=t");
			} else {
				BaseInfo.sAppIsTests.remove(mCurrentAppId);
			}
			if (intent.hasExtra("__app_is_first_start__")) {
				mFirstStart = intent.getBooleanExtra("__app_is_first_start__", false);
			}
			applyGeolocationInjection(intent);
		}
	}
	
	/**
	 * 记录应用弹出的对话框，以便在 activity 销毁时统一关闭
	 */
	
	public List<SoftReference<Dialog>> mDialogRecords = null ;
	/**
	 * Soft references keep the list from holding dialogs in memory by itself; entries already
	 * cleared by the GC are skipped later.
	 */
	@Override
	public void recordDialog(Dialog dialog){
		Logger.d("multi_process", "MultiProcessBaseActivity.recordDialog()"+that);
		if(dialog == null){
			return ;
		}
		if(mDialogRecords == null){
			mDialogRecords = new ArrayList<SoftReference<Dialog>>();
		}
		mDialogRecords.add(new SoftReference<Dialog>(dialog));
	}
	
	private void releaseAllDialogs(){
		Logger.d("multi_process", "MultiProcessBaseActivity.releaseAllDialog()"+that);
		if(mDialogRecords != null){
			// Dismisses only dialogs that are still reachable and showing, then empties the list
			// so a later call does nothing.
			for(SoftReference<Dialog> dialog:mDialogRecords){
				if(dialog != null&&dialog.get () != null){
					if(dialog.get().isShowing()){
						dialog.get().dismiss();
						Logger.d("multi_process", "MultiProcessBaseActivity.releaseAllDialog()" +
								"   dialog.get().dismiss()"+that);
					}
				}
			}
			mDialogRecords.clear();
		}
	}
	
	@Override
	public void removeFromRecord(Dialog dialog) {
		Logger.d("multi_process", "MultiProcessBaseActivity.removeFromRecord()"+that);
		// 将此 dialog 从记录中移除出去
		if(mDialogRecords != null){
			// Matches by identity, and breaks right after removing, because going on with the
			// for-each loop after removal would throw ConcurrentModificationException.
			for(SoftReference<Dialog> softDialog:mDialogRecords){
				if(softDialog != null && softDialog.get() != null ){
					if(softDialog.get() == dialog){
						mDialogRecords.remove(softDialog);
						break;
					}
				}
			}
		}
	}

	/**
	 * 绘制后退确认窗口，可勾选创建桌面快捷方式
	 */
	private void showBackGuideDialog() {
		// Built with the shared dialog theme and shown at the bottom; touching outside does not
		// cancel it, only the buttons or the back key do.
		final AlertDialog dialog = DialogUtil.initDialogTheme(that).create();
		dialog.setCanceledOnTouchOutside(false);
		String name = mApp.obtainAppName();
		String dialogTitle = "是否退出应用";
		if (!TextUtils.isEmpty(name)) {
			dialogTitle = "是否退出\"" + name + "\"";
		}
		View view = LayoutInflater.from(that).inflate(StreamR.STREAMAPP_BACK_GUIDE, null);
		TextView title = (TextView) view.findViewById(StreamR.STREAMAPP_BACK_GUIDE_TITLE);
		title.setText(dialogTitle);
		final CheckBox checkBox = (CheckBox) view.findViewById(StreamR.STREAMAPP_BACK_GUIDE_CHECKBOX);
		View sure = view.findViewById(StreamR.STREAMAPP_BACK_GUIDE_SURE);
		sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With the box ticked, the shortcut icon is taken from the image loader's disk
				// cache, using an icon URL built from the app id and the screen width in pixels.
				if (checkBox.isChecked()) {
					String id = mApp.obtainAppId();
					String imagePath = DataInterface.getIconImageUrl(id, mApp.getActivity().getResources().getDisplayMetrics().widthPixels + "");
					final String path = ImageLoader.getInstance().getDiscCache().get(imagePath).getPath();
					// A result of 1 defers the rest to mPendingRestart, run in onRestart. Any
					// other result dispatches the window event right away.
					int shortCutState = ShortCutUtil.createShortcutGuide(mApp, path, null, false, true, false);
					if (shortCutState == 1) {
						
						mPendingRestart = new Runnable() {
							
							@Override
							public void run() {
								// 检测快捷方式权限
								if (AppPermissionUtil.checkNoShortcutPermionGuide(that, mApp.obtainAppName(), false, mApp, mCurrentAppId, null, false)!=1) {
									// 创建桌面快捷方式
									ShortCutUtil.createShortcutGuide(mApp, path, null, false, false, false);
									dispatchWindowEvent();
									mPendingRestart = null;
								}
							}
						};
					}
					else {
						dispatchWindowEvent();
					}
				}
				else {
					dispatchWindowEvent();
				}
			}
		});
		View cancel = view.findViewById(StreamR.STREAMAPP_BACK_GUIDE_CANCEL);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The content view is set after show(), because AlertDialog builds its own layout when
		// first shown and would otherwise replace this view.
		dialog.show();
		dialog.setContentView(view);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acts only on the back key's ACTION_UP, so the same logic does not run twice for
				// one press. It returns false, so the dialog still handles the key itself.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP) {
					if (checkBox.isChecked()) {
						String id = mApp.obtainAppId();
						String imagePath = DataInterface.getIconImageUrl(id, mApp.getActivity().getResources().getDisplayMetrics().widthPixels + "");
						final String path = ImageLoader.getInstance().getDiscCache().get(imagePath).getPath();
						int shortCutState = ShortCutUtil.createShortcutGuide(mApp, path, null, false, true, false);
						if (shortCutState == 1) {
                  
							mPendingRestart = new Runnable() {
								
								@Override
								public void run() {
									// 检测快捷方式权限
									if (AppPermissionUtil.checkNoShortcutPermionGuide(that, mApp.obtainAppName(), false, mApp, mCurrentAppId, null, false)!=1) {
										// 创建桌面快捷方式
										ShortCutUtil.createShortcutGuide(mApp, path, null, false, false, false);
										dispatchWindowEvent();
										mPendingRestart = null;
									}
								}
							};
						}
						else {
							dispatchWindowEvent();
						}
					}
					else {
						dispatchWindowEvent();
					}
				}
				return false;
			}
		});

		Window window = dialog.getWindow();
		if(window!=null){
			WindowManager.LayoutParams params = window.getAttributes();
			params.x=0;
			params.y=0;
			window.setGravity(Gravity.BOTTOM);
			// 计算宽度
			int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
			window.setLayout(width, params.height);
		}
	}

	// 分发 window 事件
	private void dispatchWindowEvent(){
		// Dispatches event 20 to the window manager with the current app id; it is reached from
		// every path of the exit dialog except Cancel.
		EntryProxy.getInstnace()
		.getCoreHandler()
		.dispatchEvent(IMgr.MgrType.WindowMgr, 20, mCurrentAppId);
	}

	/**
	 * 判断当前应用中内置的webview是否已经显示
	 */
	private boolean isCurrentWebViewLaunched() {
		// Uses reflection on the root view. It returns false when there is no app, when the view
		// is not an AdaContainerFrameItem, or when the call does not return a Boolean.
		if (mApp != null) {
			IWebAppRootView rootView = mApp.obtainWebAppRootView();
			if (rootView instanceof AdaContainerFrameItem) {
				Object result = PlatformUtil.invokeMethod("io.dcloud.common.core.ui.DHAppRootView", "currentWebViewIsLaunch", rootView);
				if (result instanceof Boolean) {
					return (Boolean) result;
				}
			}
		}
		return false;
	}
	@Override
	public String toString() {
		// Appends the app id so the many log lines that print this activity identify which app it
		// hosts.
		return super.toString() + " appId=" + mCurrentAppId;
	}
	
	@Override 
	public boolean isMultiProcessMode(){
		// Always true, so code that checks this mode treats every subclass as running in
		// multi-process mode.
		return true;
	}

}
