/*
 * Bound service that exposes IService through MyBinder. getInfo returns a status JSON with the
 * same keys DaemonService uses, but the running list comes from BaseInfo.sRunningApp.
 * startStreamApp passes the caller's app id, name and extras to launchApp, which builds and starts
 * the launch intent. onCreate sets up DeviceInfo paths, and since onCreate runs before onBind,
 * this happens before any binder is handed out.
 */
package io.dcloud.appstream.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtectService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Each call creates a new MyBinder. All of them forward to this service's methods.
		return new MyBinder();
	}
	
	public class MyBinder extends IService.Stub {
		/**
		 * The private constructor means only the enclosing service creates instances.
		 */
		private MyBinder() {
		}

		@Override
		public String getInfo() {
			return buildStatus();
		}
		
		/**
		 * Not declared in IService, so a Proxy cannot reach it. It returns the same JSON as
		 * getInfo.
		 */
		public String getApps() {
			return buildStatus();
		}

		@Override
		public void startStreamApp(String appId, String appName, String appExtras) throws RemoteException {
			// Remote calls arrive on a binder thread. launchApp starts the activity from the
			// application context with FLAG_ACTIVITY_NEW_TASK.
			launchApp(appId,appName,appExtras);
		}
	}
	
	@Override
	public void onCreate() {
		DeviceInfo.initPath(getApplicationContext());
		super.onCreate();
	}
	
	/**
	 * Example: sRunningApp {a, b} with sLastRunApp a give active {"appid":"a"} and unactive
	 * [{"appid":"b"}]. With no last run app, active is an empty object and every running id is
	 * listed.
	 */
	public String buildStatus() {
		JSONObject json = new JSONObject(); 
		try {
			json.put("ret", 0);  
			/**获取并返回当前apk包的版本信息**/
			String appVersion = "";
			try {  
				PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);  
				appVersion = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			json.put("ver", appVersion);
			json.put("pname", getApplicationContext().getPackageName());
			json.put("vb", BaseInfo.sBaseVersion);
			JSONObject active = new JSONObject();
			if(!TextUtils.isEmpty(BaseInfo.sLastRunApp)) {
				active.put("appid", BaseInfo.sLastRunApp);
			}
			json.put("active", active);
			JSONArray unactive = new JSONArray();
			if(BaseInfo.sRunningApp != null) {
				for (String appId : BaseInfo.sRunningApp) {
					if(!appId.equals(BaseInfo.sLastRunApp)){
						JSONObject aui = new JSONObject();
						aui.put("appid", appId);
						unactive.put(aui);
					}
				}
			}
			json.put("unactive", unactive);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Unlike the HTTP path, appName comes from the caller, so "__name__" is set whenever the
	 * caller passes a non-empty name.
	 */
	private void launchApp(String appId,String appName,String appExtras) {
		if (TextUtils.isEmpty(appId)) {
			return;
		}
		Intent intent = new Intent();
		if (!TextUtils.isEmpty(appName)) {
			intent.putExtra("__name__", appName);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if(BaseInfo.isForQihooHelper(getApplicationContext())){
			intent.setClassName("com.qihoo.appstore",
			"io.dcloud.appstream.StreamAppListFakeActivity");
		}else{
			intent.setClassName(getApplicationContext()
				.getPackageName(),
				"io.dcloud.appstream.StreamAppMainActivity");
		}
		
		String launcherType = "scheme";

		if(!TextUtils.isEmpty(appExtras)) {
			// Example: "__sc=auto&__am=t&launcher=push" sets __sc to "auto", __am to true and
			// __launcher__ to "push".
			String[] extras = appExtras.split("&");
			for(String s : extras) {
				String[] temp = s.split("=");
				if(temp.length >= 2) {
					if(temp[0].equalsIgnoreCase("extras")) {
						intent.putExtra("__extras__",temp[1]);
					}
					
					else if(temp[0].equalsIgnoreCase("__sc")){
						if (TextUtils.equals("none", temp[1])) {
							intent.putExtra("__sc", "none");
						} else if (TextUtils.equals("auto", temp[1])) {
							intent.putExtra("__sc", "auto");
						} else if (TextUtils.equals("force", temp[1])) {
							intent.putExtra("__sc", "force");
						}
					}else if(temp[0].equalsIgnoreCase("__am")){
						// True only for the exact lowercase value "t"; any other value stores
						// false.
						intent.putExtra("__am", TextUtils.equals(temp[1], "t"));
					}else if (temp[0].equalsIgnoreCase("__adurl")) {
						try {
							// URL decoding turns "%xx" escapes into bytes and "+" into a space
							// before the URL is stored.
							String url = URLDecoder.decode(temp[1],"UTF-8");
							intent.putExtra("__first_web_url__", url);
							intent.putExtra("__start_first_web__", true);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}else if(temp[0].equalsIgnoreCase("launcher")) {
						launcherType = temp[1];
					}
				}
			}
		}
		intent.putExtra("__launcher__", launcherType);
		intent.putExtra("appid", appId);
		getApplicationContext().startActivity(intent);
	}
	
}
