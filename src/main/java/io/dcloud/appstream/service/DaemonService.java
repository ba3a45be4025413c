/*
 * Runs a small HTTP-style listener on localhost that lets local clients read app status and launch
 * stream apps. onCreate starts a background thread. The thread picks a port, binds a ServerSocket
 * to localhost and accepts one connection at a time. For each connection it parses the request
 * path, splits it on "&", and acts on the action= value, which can be start, info or close.
 * Replies are a fixed 200 header block followed by a JSON body. The running flag and the
 * serverSocket field are shared by the listener thread, the close action and onDestroy; clearing
 * running and closing the socket ends the loop.
 */
package io.dcloud.appstream.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.AppActivityMgr;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaemonService extends Service {
	public static final String TAG = DaemonService.class.getSimpleName();
	/**
	 * Carriage return and line feed. These end each header line, and a lone CRLF ends the header
	 * block.
	 */
	public static final byte[] CRLF = {13, 10};
	/**
	 * Used to split the request path and the extras string, and to rejoin the extras for "start".
	 */
	private static final String SEPARATOR="&";
	public ServerSocket serverSocket;
	/**
	 * selectPort may change this to 13138 or 13139 before the first bind; later rebinds keep that
	 * port.
	 */
	public int port = 13137;
	/**
	 * Volatile because onDestroy and the close action write it while the listener thread reads it.
	 */
	public volatile boolean running = true; 

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind to this service; it only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "DaemonService onCreate ");
		// Each onCreate starts a new listener thread through startDaemon.
		startDaemon();
		super.onCreate();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		return super.onStartCommand(intent, 1, startId);
	}

	private void startDaemon() {
		running = true;
		listen();
	}

	/**
	 * Returns the text between the first and second spaces, which is the request target. For
	 * example, "GET /?action=info HTTP/1.1" gives "/?action=info". If there is no second space, j
	 * is -1, the test j > i fails, and the method returns null.
	 */
	private String extractPath(String request) {
		int i = request.indexOf(' ');
		if (i != -1) {
			int j = request.indexOf(' ', i + 1);
			if (j > i)
				return request.substring(i + 1, j);
		}
		return null;
	}

	private void listen() {
		// The loop runs on its own thread, so the blocking accept never holds up the service's
		// main thread.
		new Thread() {
			public void run() {
				selectPort();
				while(running) {
					Socket clientSocket = null;
					try {
						int b = -1;
						// Binds lazily, and binds again after the catch block has nulled
						// serverSocket. Binding to localhost accepts only on-device connections.
						if(serverSocket == null) {
							serverSocket = new ServerSocket(port, 0, InetAddress.getByName("localhost"));
						}
						clientSocket = serverSocket.accept();
						StringBuffer sb = new StringBuffer(2048);
						byte[] buffer = new byte[2048];
						try {
							// Only the bytes from this single read, up to 2048, are parsed. Any
							// part of the request that arrives later is never read.
							b = clientSocket.getInputStream().read(buffer);
						} catch (IOException e) {
							b = -1;
							e.printStackTrace();
						}
						// Each byte becomes one char with no charset decoding.
						for (int i = 0; i < b; i++) {
							sb.append((char) buffer[i]);
						}
						String path = extractPath(sb.toString());
						if (!TextUtils.isEmpty(path)) {
							// Example: "/?action=start&appid=abc&launcher=x" splits into three
							// segments. The action comes from the first segment, the appid only
							// from the second, and every later segment is rejoined into extras as
							// "launcher=x".
							String[] params = path.split(SEPARATOR);
							if(params != null && path.length() > 0) {
								path = params[0];
								// getAction keeps everything after "action=", so "/?action=start"
								// gives "start". The checks below ignore case. Any other action
								// gets no reply body and is closed at the end of the loop.
								String action = getAction(path);
								Log.d(getTag(),"DaemonService action= "+ action);
								if("start".equalsIgnoreCase(action)) {
									String appId = "";
									if(params.length > 1) {
										appId = getAppId(params[1]);
									}
									StringBuffer extras = new StringBuffer();
									if(params.length > 2) {
										for(int i = 2; i < params.length; i++) {
											extras.append(params[i]);
											if( i != (params.length - 1) ){
												extras.append(SEPARATOR);
											}
										}
									}
									
									// The OK reply is written and the socket closed before
									// launchApp runs, so the client never learns whether the
									// launch worked. The empty app name means no "__name__" extra
									// is set.
									if(TextUtils.isEmpty(appId)) {
										respondAndClose(clientSocket,String.format("{\"ret\":\"%s\",\"des\":\"%s\"}", "1", "no appid"));
									} else {
										respondAndClose(clientSocket,String.format("{\"ret\":\"%s\",\"des\":\"%s\"}","0", "OK"));
										launchApp(appId, "",extras.toString());
									}
								} else if("info".equalsIgnoreCase(action)) {
									respondAndClose(clientSocket, buildStatus());
								} else if("close".equalsIgnoreCase(action)) {
									// Clears running and closes the listening socket first, then
									// replies on the connection already accepted. The loop ends
									// after this request.
									closeServerSocket();
									respondAndClose(clientSocket,String.format("{\"ret\":\"%s\",\"des\":\"%s\"}", "0", "OK"));
								}
							}
						}
						// For an empty path or an unhandled action, this closes the connection
						// without writing a response. For handled actions respondAndClose has
						// already closed it, and a second close of a socket does nothing.
						clientSocket.close();
					} catch (Exception e) {
						e.printStackTrace();
						if(clientSocket != null) {
							// 请求处理失败：关闭该连接，监听端口保留
							try {
								clientSocket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						} else if(serverSocket != null) {
							// Reached when accept or the bind lookup failed while a listening
							// socket existed. Nulling the field makes the next pass bind again if
							// running is still true.
							try {
								serverSocket.close();
								serverSocket = null;
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						} else if(running) {
							// 端口绑定失败：稍后再试
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					} 
				}
			}
		}.start();
	}
	
	/** 依次检查 13137、13138、13139 端口，选取未被占用的端口 */
	private void selectPort() {
		// "In use" means something on localhost accepted a TCP connection on that port. If all
		// three ports answer, the port falls back to 13137; the bind then fails and the loop
		// retries every second.
		if(isPortInUse(13137)) {
			port = 13138;
			if(isPortInUse(13138)) {
				port = 13139;
				if( isPortInUse(13139) ) {
					port = 13137;
				}
			}
		}
	}

	/**
	 * Example: "/?action=close" gives "close".
	 */
	private String getAction(String path) {
		return getParam(path,"action=");
	}
	/**
	 * Example: "appid=abc" gives "abc".
	 */
	private String getAppId(String path) {
		return getParam(path, "appid=");
	}
	/**
	 * 根据参数字段返回参数值
	 * @param path
	 * @param param
	 * @return 若参数字段为空或不存在，则返回空字符串
	 */ 
	private String getParam(String path,String param){
		String result = "";
		if (TextUtils.isEmpty(param)) {
			return result;
		}
		if (TextUtils.isEmpty(path)) {
			return result;
		} 
		// Matches the key anywhere in the segment and keeps the rest up to its end. For example,
		// "x_appid=7" gives "7".
		if(path.contains(param)) {
			result = path.substring(path.indexOf(param)+param.length());
		}
		return result;
	}
		

	/**
	 * IOExceptions are logged here, so a failed write never reaches the listener loop's catch
	 * block.
	 */
	private void respondAndClose(Socket socket, String result) {
		if(socket == null) {
			return;
		}
		try {
			writeResponse(socket,result);
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static final String CONTENT_TYPE = "Content-Type: application/json";

	/**
	 * 响应返回：写出响应头和内容
	 * @param socket
	 * @param result
	 */

	public void writeResponse(Socket socket, String result) throws IOException {
		// Content-Length uses the UTF-8 byte count, not the string length, so non-ASCII text is
		// sized correctly. Closing the socket's output stream also closes the socket.
		byte[] data = result.getBytes("UTF-8");
		writeHeaders(data.length, socket.getOutputStream());
		socket.getOutputStream().write(data);
		socket.getOutputStream().flush();
		socket.getOutputStream().close();

	}

	private void writeHeaders(long len, OutputStream outputStream) throws IOException {
		writeLine(outputStream, "HTTP/1.1 200 OK");
		writeLine(outputStream, CONTENT_TYPE);
		// With the wildcard CORS headers, browser pages from any origin can read the reply.
		writeLine(outputStream, "Access-Control-Allow-Origin: *");
		writeLine(outputStream, "Access-Control-Allow-Headers: *");
		writeLine(outputStream, "Content-Length: " + len);
		// The empty line ends the header block. The body must follow directly.
		outputStream.write(CRLF);
		outputStream.flush();
	}

	public void writeLine(OutputStream out, String s) throws IOException {
		writeRaw(out, s);
		out.write(CRLF);
	}

	private void writeRaw(OutputStream out, String s) throws IOException {
		// Uses the platform default charset. Every header written here is ASCII.
		out.write(s.getBytes());
	}
	
	public boolean isPortInUse(int port) {
		// result starts as true, so a failed address lookup counts as in use and selectPort moves
		// on to the next port.
		boolean result = true;
		try {
			result = isPortOpen("localhost",port);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 判断指定主机的端口是否开放
	 * @param ip
	 * @param port
	 * @throws UnknownHostException
	 */
	public boolean isPortOpen(String ip, int port) throws UnknownHostException {
		boolean connected = false;
		Socket socket = null;
		InetAddress addr = InetAddress.getByName(ip);
		try {
			// Connects with no timeout. The probe socket is closed in the finally block either
			// way.
			socket = new Socket(addr, port);
			connected = true;
		} catch (IOException e) {
			connected = false;
		} finally {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
			}
		}
		return connected;
	}
	
	private void closeServerSocket() {
		// Clearing running before closing the socket makes the loop exit instead of binding again.
		running = false;
		if(serverSocket != null) {
			try {
				serverSocket.close();
				serverSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onDestroy() {
		running = false;
		if(serverSocket != null) {
			try {
				serverSocket.close();
				serverSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Example: running apps {a, b} with last run app a give active {"appid":"a"} and unactive
	 * [{"appid":"b"}]. If a JSONException is thrown, the JSON built so far is returned.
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
			// Running ids come from AppActivityMgr here, while ProtectService reads
			// BaseInfo.sRunningApp.
			HashSet<String> runningAppIds = AppActivityMgr.getInstance(getBaseContext()).getRunningAppId();
			if(runningAppIds != null) {
				Iterator<String> it = runningAppIds.iterator();
				while(it.hasNext()) {
					String appId = it.next();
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
	
	public void launchApp(String appId,String appName,String appExtras) {
		if (TextUtils.isEmpty(appId)) {
			return;
		}
		Intent intent = new Intent();
		if (!TextUtils.isEmpty(appName)) {
			intent.putExtra("__name__", appName);
		}
		// The activity is started from an application context, outside any activity, so the intent
		// needs FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// When BaseInfo.isForQihooHelper returns true, the intent targets an activity in another
		// package; otherwise it targets StreamAppMainActivity in this package.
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
			// Each key=value pair is read only up to its second "=", so "extras=a=b" gives "a".
			// Keys ignore case. Pairs without "=" and unknown keys are skipped. "__sc" is kept
			// only for none, auto or force, and "__am" is true only for exactly "t".
			String[] extras = appExtras.split(SEPARATOR);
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
					}
					else if(temp[0].equalsIgnoreCase("__am")){
						intent.putExtra("__am", TextUtils.equals(temp[1], "t"));
					}
					else if (temp[0].equalsIgnoreCase("__adurl")) {
						try {
							String url = URLDecoder.decode(temp[1],"UTF-8");
							intent.putExtra("__first_web_url__", url);
							intent.putExtra("__start_first_web__", true);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					else if(temp[0].equalsIgnoreCase("launcher")) {
						launcherType = temp[1];
					}
				}
			}
		}
		// Defaults to "scheme" when no launcher pair is given.
		intent.putExtra("__launcher__", launcherType);
		intent.putExtra("appid", appId);
		getApplicationContext().startActivity(intent);
	}
	
	public static String getTag() {
		return TAG;
	}
}
