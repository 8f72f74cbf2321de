/*
 * Checks runtime permissions for an activity and reports the outcome through one stored callback.
 * checkPermissions either answers at once or starts a system request, and the activity must
 * forward its own permission result to onRequestPermissionsResult, which then reports pass or
 * forbid. The callback lives in the shared singleton, so each checkPermissions call replaces the
 * one before it.
 */
package com.unity3d.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtils {
	private static PermissionsUtils permissionsUtils = null;
	public static PermissionsUtils getInstance() {
		if (permissionsUtils == null) {
			permissionsUtils = new PermissionsUtils();
		}
		return permissionsUtils;
	}

	public interface IPermissionsResult {
		void OnPassPermissions();
		void OnForbidPermissions();
	}

	private IPermissionsResult	mPermissionsResult;
	public final int mRequestCode = 20230417;

    private PermissionsUtils(){}

	/**
	 * The callback is stored before any branch so that the later asynchronous result can reach it.
	 * On API 29 (Q) or later, pass is reported at once without checking anything.
	 */
	public void checkPermissions(Activity activity, String[] permissions, IPermissionsResult permissionsResult)  {
		mPermissionsResult = permissionsResult;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			mPermissionsResult.OnPassPermissions();
			return;
		}
		List<String> permissionList = new ArrayList<>(permissions.length);
		for (int i = 0; i < permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(permissions[i]);
			}
		}
		
        if (permissionList.size() > 0) {
            // The whole given array is requested, not only the missing entries. The answer arrives
            // later through the activity's result callback.
            ActivityCompat.requestPermissions(activity, permissions, mRequestCode);
            return;
        }
		mPermissionsResult.OnPassPermissions();
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		// Results that arrive before any checkPermissions call are ignored.
		if (mPermissionsResult==null) return;
		if (mRequestCode == requestCode) {
			boolean hasPermissionsDismiss = false;
			// One denial makes the whole request forbidden, and an empty grantResults array counts
			// as pass.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					hasPermissionsDismiss = true;
				}
			}
			if (hasPermissionsDismiss) {
				mPermissionsResult.OnForbidPermissions();
			} else {
				mPermissionsResult.OnPassPermissions();
			}
		}
	}
}
