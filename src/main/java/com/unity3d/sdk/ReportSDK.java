/*
 * Collects device and app details once, then posts queued report steps from a background thread as
 * form-encoded bodies to a URL read from manifest metadata. init must run first: it builds the
 * shared base query and the extra_6 JSON template, registers a battery receiver and starts the
 * submit thread. submitAsync pushes each step onto the front of a shared list under its lock and
 * wakes the thread, which takes entries from the back, oldest first. A failed post goes back to
 * the back and is retried after a pause. shutdown unregisters the battery receiver, sets a
 * volatile flag, wakes the thread and waits for it to end.
 */
package com.unity3d.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ReportSDK {
	private final static String TAG = "Unity";

	//define by ClientLog data
	public static final String _00_REQUEST_PERMISSION = "00_REQUEST_PERMISSION";	//开始权限申请
	public static final String _01_UNITY_INIT_OK = "01_UNITY_INIT_OK";				//unity初始化完成

	private static ReportSDK mInstance = new ReportSDK();
	public static ReportSDK getInstance(){
		return mInstance;
	}
	/**
	 * Queue shared with the submit thread. Every access locks the list itself, which is also the
	 * monitor for wait and notify.
	 */
	private LinkedList<String> mStepList = new LinkedList<>();
	private Thread mThread;
	/**
	 * Volatile because shutdown writes it on the caller's thread while the submit loop reads it.
	 */
	private volatile boolean shutdown;
	private Activity mMainActivity;
	private String mBaseParam;
	/**
	 * Set after a failed post so that the next loop pass waits up to 5 s before retrying, even if
	 * entries are queued.
	 */
	private boolean sleepSubmitThread;
	/**
	 * JSON template with a single %s slot, filled with the current temperature on each submitAsync
	 * call.
	 */
	private String extra_6;
	/**
	 * Raw integer from the battery intent's "temperature" extra, as text; it is 0 when that extra
	 * is absent.
	 */
	private String temperature = "";
	private String mSubmitDomain;
	private String mSubmitURL;

	public void init(Activity mainActivity) {
		mMainActivity = mainActivity;

		// Reads the CLIENT_LOG_URL meta-data entry and falls back to the given default when it is
		// absent or empty.
		mSubmitDomain = getAppMetaString(mainActivity,"CLIENT_LOG_URL","reports.example");
		// Only API 23 (M) gets plain http; every other level uses https.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
			mSubmitURL = "http://" + mSubmitDomain;
		} else {
			mSubmitURL = "https://" + mSubmitDomain;
		}
		
		// Fixed query prefix for every report. Each value goes through the one-argument
		// URLEncoder.encode.
		mBaseParam = "package_name=" + URLEncoder.encode(getPackageName(mainActivity)) +
			"&device_name=" + URLEncoder.encode(Build.DEVICE) +
			"&os=" + URLEncoder.encode(Build.VERSION.RELEASE) +
			"&version=" + URLEncoder.encode(getFullAppVersion(mainActivity)) +
			"&model=" + URLEncoder.encode(Build.MODEL) +
			"&factory=" + URLEncoder.encode(Build.MANUFACTURER);

		// Must run after mMainActivity is set, because the screen-size lookup reads it.
		CollectDeviceInfo();
		// Registering both subscribes to later battery updates and returns the current sticky
		// intent, which seeds temperature before any broadcast arrives.
		Intent batIntent = mMainActivity.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int batTemperature = batIntent.getIntExtra("temperature", 0);
		temperature = batTemperature + "";
		// Cleared before the thread starts, so steps sent right after a second init are queued.
		shutdown = false;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				onSubmitThread();
			}
		});
		mThread.start();
	}

	private void CollectDeviceInfo() {
		extra_6 = "{\"cpu_name\":\"" + getCPUName() +
			"\",\"cpu_count\":\"" + getCPUCount() +
			"\",\"cpu_max_freq\":\"" + getCPUMaxFreq() +
			"\",\"battery_temperature\":\"%s\"" +
			",\"screen_inch\":\"" + getScreenSizeOfDevice() +
			"\"}";
	}
	

	//submit thread
	public void submitAsync(String loadingStep){
		if (shutdown) return;
	
		StringBuilder postData = new StringBuilder(mBaseParam);
		// The timestamp is seconds since the epoch cast to int. loading_step is appended without
		// encoding, so callers must pass form-safe text such as the constants above.
		postData.append("&createtime_local=").append(URLEncoder.encode(getTimeLocal()))
			.append("&timestamp=").append((int)(System.currentTimeMillis()/1000))
			.append("&time_zone=").append(URLEncoder.encode(getTimeZoneId()))
			.append("&loading_step=").append(loadingStep)
			.append("&extra_6=").append(URLEncoder.encode(String.format(extra_6, temperature)));

		synchronized (mStepList) {
			// The newest entry goes to the front, and notify wakes the submit thread if it is
			// waiting.
			mStepList.addFirst(postData.toString());
			mStepList.notify();
		}
	}
	public void shutdown() {
		// Does nothing before init or after an earlier shutdown has cleared mThread.
		if (mThread == null) {
			return;
		}
		
		// init registered the receiver together with starting the thread.
		mMainActivity.unregisterReceiver(mBatInfoReceiver);
		shutdown = true;
		// Wakes the waiting thread so it sees the flag without sitting out the 5 s timeout.
		synchronized (mStepList) {
			mStepList.notify();
		}
		try {
			// Blocks the caller until any post in progress finishes and the loop exits.
			mThread.join();
		} catch (Exception e) {
		} finally {
			mThread = null;
		}
	}
	private void onSubmitThread() {
		OkHttpClient client = new OkHttpClient();
		MediaType mediaType = MediaType.get("application/x-www-form-urlencoded");
		
		while (!shutdown) {
			LinkedList<String> list = mStepList;
			if (list == null) {
				break;
			}
			
			String postData = null;
			synchronized(list) {
				// Waits when the queue is empty or after a failure. The wait ends on notify or
				// after 5000 ms, and continue re-checks shutdown before anything is taken.
				if (sleepSubmitThread || list.size() <= 0) {
					try {
						sleepSubmitThread = false;
						list.wait(5000);
					} catch (Exception e) {
						Log.d(TAG, e.toString());
					}
					continue;
				}
			
				// The back holds the oldest step, because submitAsync adds at the front.
				postData = list.removeLast();
			}
			
			// If shutdown was set while the entry was being taken, the entry is dropped unposted.
			if (postData == null || shutdown) {
				continue;
			}

			Log.d(TAG, postData);
			RequestBody body = RequestBody.create(mediaType, postData);
			Request request = new Request.Builder()
				.url(mSubmitURL)
				.post(body)
				.build();
				
			boolean succ = false;
			// Synchronous call on this thread, and try-with-resources closes the response. Non-2xx
			// codes and exceptions both leave succ false.
			try (Response response = client.newCall(request).execute()) {
				if (!response.isSuccessful()) {
					Log.d(TAG, "submit code:" + response.code());
				} else {
					succ = true;
					Log.d(TAG, "submit code:" + response.code() + " " + response.body().string());
				}
			} catch (Exception e) {
				Log.d(TAG, "submit failed :" + e);
			}

			// A failed entry goes back to the back, so it is retried before newer steps. The flag
			// makes the next pass wait first, though a new submitAsync notify can end that wait
			// early.
			if (!succ) {
				synchronized(list) {
					list.addLast(postData);
				}
				sleepSubmitThread = true;
			}
		}
	}
	
	/**
	 * Toasts must be shown on the UI thread; mMainActivity is set only by init.
	 */
	public void showUIToast(final String text){
		mMainActivity.runOnUiThread(new Runnable(){
			public void run(){
				Toast.makeText(mMainActivity, text, Toast.LENGTH_SHORT).show();
			}
		});
    }
	private String getTimeLocal() {
		// A new formatter on each call, using the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(System.currentTimeMillis()));
	}
	public static String getPackageName(Context context) {
		try {
			// Returns an empty string if the lookup throws.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.packageName;
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return "";
	}

	public String getFullAppVersion(Context context){
		String appVersion = "Unknown";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
			// Example: versionName 1.2 and versionCode 34 give "1.2.34". The result stays
			// "Unknown" if the lookup throws.
			appVersion = appVersion + "." + packageInfo.versionCode;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return appVersion;
	}

	public static String getAppVersionCode(Context context){
		int code = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			code = packageInfo.versionCode;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		// Returns "0" if the lookup throws.
		return "" + code;
	}

	public String getAppVersionName(Context context){
		String appVersion = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return appVersion;
	}

	public static String getAppMetaString(Context app, String key, String default_value){
		try {
			ApplicationInfo appInfo = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
			// no <meta-data> entries at all in the manifest
			if (appInfo.metaData == null) {
				return default_value;
			}
			// String.valueOf turns a missing key into "null", which the next check treats like an
			// empty value, so default_value is returned.
			String msg = String.valueOf(appInfo.metaData.get(key));
			if (msg != null && !"".equalsIgnoreCase(msg) && !"null".equalsIgnoreCase(msg)) {
				return msg;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return default_value;
	}

	private String getTimeZoneId() {
		TimeZone timeZone = TimeZone.getDefault();
		// Returns a zone ID such as "Europe/Berlin", not a GMT offset.
		return timeZone.getID();
	}

	private int getCPUCount() {
		try {
			File dir = new File("/sys/devices/system/cpu/");
			// Only cpu0 through cpu9 match, so the count is at most 10. A null listing throws here
			// and the catch returns 0.
			File[] files = dir.listFiles(new CpuFilter());
			return files.length;
		} catch(Exception e) {
			return 0;
		}
	}
	private class CpuFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			//Check if filename is "cpu", followed by a single digit number
			return Pattern.matches("cpu[0-9]", pathname.getName());
		}
	}

	private String getCPUName() {
		// Get information of CPU(s)
		try (FileReader fr = new FileReader("/proc/cpuinfo"); BufferedReader br = new BufferedReader(fr)) {
			String text;
			// Takes the text after ": " on the first line containing Hardware. The result is
			// "Unknown" when no line matches or anything throws.
			while((text = br.readLine()) != null) {
				if(text.contains("Hardware")) {
					String[] array = text.split(": ",2);
					// Name of the CPU(s)
					return array[1];
				}
			}
		}
		catch(Exception e) {}
		return "Unknown";
	}
	private String getCPUMaxFreq() {
		String max_freq = null;
		String fname = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
		try (FileReader fr = new FileReader(fname); BufferedReader br = new BufferedReader(fr)) {
			String line = br.readLine();
			// The file holds kHz, so 2400000 gives 2400.0 and then "2400.0 MHz".
			double mhz = Integer.parseInt(line) / 1000.0;
			max_freq = String.format("%.1f", mhz) + " MHz";
		} catch (Exception e) {
			max_freq = "0 MHz";
		}
		return max_freq;
	}
	private String getScreenSizeOfDevice() {
		Point point = new Point();
		DisplayMetrics dm = new DisplayMetrics();
		mMainActivity.getWindowManager().getDefaultDisplay().getRealSize(point);
		mMainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		// Diagonal from pixels divided by dpi on each axis. Example: 1080x2400 at 400 dpi gives
		// 2.7 and 6.0; the root of 43.29 is about 6.58, rounded to 6.6.
		double x = Math.pow(point.x / dm.xdpi, 2);
		double y = Math.pow(point.y / dm.ydpi, 2);
		double inch = Math.sqrt(x + y);
		double newinch = (double) Math.round(inch * 10) / 10;

		return String.format("%.1f", newinch);
	}

	public String getGLESVersion() {
		// Needs init first, because mMainActivity is null until then.
		ActivityManager manager = (ActivityManager) mMainActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = manager.getDeviceConfigurationInfo();
		return "OpenGL ES " + info.getGlEsVersion();
	}
	public String getBatteryTemperature() {
		// A null receiver only reads the sticky intent and subscribes to nothing.
		Intent batIntent = mMainActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int batTemperature = batIntent.getIntExtra("temperature", 0);
		return String.valueOf(batTemperature);
	}
	/**
	 * Keeps temperature current while registered; submitAsync reads it each time it builds a
	 * report.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {  
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();  
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {  
				int batTemperature = intent.getIntExtra("temperature", 0); 
				temperature = batTemperature + "";
			}  
		}   
	};
}
