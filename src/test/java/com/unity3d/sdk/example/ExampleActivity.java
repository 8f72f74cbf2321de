/*
 * Stand-in for the Unity game's Android player activity: the game's part in calling the SDK, and
 * no more. Its manifest is src/test/AndroidManifest.xml.
 */
package com.unity3d.sdk.example;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import com.unity3d.sdk.PermissionsUtils;
import com.unity3d.sdk.ReportSDK;

/**
 * Unity activity that initialises the SDK when created and shuts it down when destroyed.
 */
public class ExampleActivity extends Activity {
	/**
	 * The tests build their grantResults arrays in this order.
	 */
	public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ReportSDK sdk = ReportSDK.getInstance();
		// The SDK is initialised before the first submit, so the permission step is sent.
		sdk.init(this);
		sdk.submitAsync(ReportSDK._00_REQUEST_PERMISSION);
		PermissionsUtils.getInstance().checkPermissions(this, PERMISSIONS, new PermissionsUtils.IPermissionsResult() {
			@Override
			public void OnPassPermissions() {
				sdk.submitAsync(ReportSDK._01_UNITY_INIT_OK);
				// This reads the GLES version and the battery temperature when the check passes.
				sdk.showUIToast(sdk.getGLESVersion() + ", battery " + sdk.getBatteryTemperature());
			}

			@Override
			public void OnForbidPermissions() {
				sdk.showUIToast("Permissions forbidden");
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Without this forwarding, PermissionsUtils never sees the user's answer, and neither
		// callback runs.
		PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	protected void onDestroy() {
		// The SDK is shut down before the activity finishes being destroyed.
		ReportSDK.getInstance().shutdown();
		super.onDestroy();
	}
}
