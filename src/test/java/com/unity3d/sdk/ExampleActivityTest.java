/*
 * Robolectric tests that run ExampleActivity against the local ReportServer stub and check the
 * form fields ReportSDK posts. Before each test, setUp starts the server and leaves a sticky
 * battery broadcast at temperature 315. After each test, tearDown shuts down the shared SDK
 * instance and then stops the server. launch runs the activity through its full setup and blocks
 * until a given number of reports have arrived. Two tests set Build.VERSION.SDK_INT to 28 to take
 * the pre-Q permission path.
 */
package com.unity3d.sdk;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.os.Looper;

import com.unity3d.sdk.example.ExampleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
	private final ReportServer server = new ReportServer();
	/**
	 * The same singleton that ExampleActivity.onCreate initialises, so the tests can call into the
	 * SDK state the activity set up.
	 */
	private final ReportSDK sdk = ReportSDK.getInstance();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server.start();
		// The broadcast is sticky, so the system keeps it for receivers registered later; the
		// first reports are expected to carry this 315.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 315));
	}

	@After
	public void tearDown() {
		sdk.shutdown();
		server.stop();
	}

	private ExampleActivity launch(int reports) throws Exception {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// With reports 0 this returns at once, because the wait loop only runs while the stored
		// count is below the requested one.
		server.await(reports);
		return activity;
	}

	@Test
	public void startReportsBothStepsWithAppAndBatteryDetails() throws Exception {
		launch(2);
		// This second broadcast is not sticky, and idling the main looper delivers it. Only the
		// third report is expected to show 402, while the first two keep 315.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 402));
		shadowOf(Looper.getMainLooper()).idle();
		sdk.submitAsync("02_NEXT");
		List<Map<String, String>> reports = server.await(3);
		assertEquals(ReportSDK._00_REQUEST_PERMISSION, reports.get(0).get("loading_step"));
		assertEquals(ReportSDK._01_UNITY_INIT_OK, reports.get(1).get("loading_step"));
		for (Map<String, String> report : reports.subList(0, 2)) {
			assertEquals("com.unity3d.sdk.example", report.get("package_name"));
			assertEquals("1.2.34", report.get("version"));
			assertTrue(report.get("createtime_local").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			// The timestamp is in seconds and may differ from the current time by at most 60.
			assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(report.get("timestamp")), 60);
			assertEquals(TimeZone.getDefault().getID(), report.get("time_zone"));
			assertTrue(report.get("extra_6").contains("\"battery_temperature\":\"315\""));
		}
		assertTrue(reports.get(2).get("extra_6").contains("\"battery_temperature\":\"402\""));
	}

	@Test
	public void shutdownQueuesNothingAndASecondInitSendsAtOnce() throws Exception {
		sdk.shutdown();
		ExampleActivity activity = launch(2);
		sdk.shutdown();
		// This step is submitted after shutdown, and the test expects the third report to be
		// SECOND, so LOST must be neither sent nor held for the next init.
		sdk.submitAsync("LOST");
		sdk.init(activity);
		// Shutdown runs on its own thread with a 10 s join, so a blocking shutdown right after
		// init fails the assertion instead of hanging the test.
		Thread stop = new Thread(sdk::shutdown);
		stop.start();
		stop.join(10000);
		assertFalse("shutdown right after init returns", stop.isAlive());
		sdk.init(activity);
		sdk.submitAsync("SECOND");
		List<Map<String, String>> reports = server.await(3);
		assertEquals("SECOND", reports.get(2).get("loading_step"));
	}

	@Test
	public void failedPostIsRetriedBeforeNewerSteps() throws Exception {
		// With the server down, the posts fail. launch(0) does not wait, and the one-second sleep
		// gives the SDK time to log the failure under the "Unity" tag.
		server.stop();
		launch(0);
		Thread.sleep(1000);
		assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.startsWith("submit failed")));
		server.start();
		// After the restart, both steps must still arrive in their original order.
		List<Map<String, String>> reports = server.await(2);
		assertEquals(ReportSDK._00_REQUEST_PERMISSION, reports.get(0).get("loading_step"));
		assertEquals(ReportSDK._01_UNITY_INIT_OK, reports.get(1).get("loading_step"));
	}

	@Test
	public void appLookUpsReadTheManifest() {
		assertEquals("com.unity3d.sdk.example", ReportSDK.getPackageName(app));
		assertEquals("1.2.34", sdk.getFullAppVersion(app));
		assertEquals("34", ReportSDK.getAppVersionCode(app));
		assertEquals("1.2", sdk.getAppVersionName(app));
		assertEquals("localhost:8443/report", ReportSDK.getAppMetaString(app, "CLIENT_LOG_URL", "none"));
		// A key missing from the manifest meta-data yields the supplied default.
		assertEquals("none", ReportSDK.getAppMetaString(app, "MISSING", "none"));
	}

	@Test
	public void deviceLookUpsAndToast() throws Exception {
		ExampleActivity activity = launch(2);
		ConfigurationInfo gles = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits and the minor in its lower
		// 16, so 0x30002 gives 3 and 2.
		gles.reqGlEsVersion = 0x30002;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
		assertEquals("OpenGL ES 3.2", sdk.getGLESVersion());
		assertEquals("315", sdk.getBatteryTemperature());
		sdk.showUIToast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void belowQAMissingPermissionWaitsForTheForwardedResult() throws Exception {
		// 28 is below Android Q, where the permission check takes the path tested here.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		// Only the first of the two permissions is granted, so the activity must request both and
		// report just one step until the result arrives.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ExampleActivity.PERMISSIONS[0]);
		ExampleActivity activity = launch(1);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(ExampleActivity.PERMISSIONS, request.requestedPermissions);
		assertEquals(PermissionsUtils.getInstance().mRequestCode, request.requestCode);
		// Request code 1 stands in for mRequestCode. The null toast shows that this result, with
		// both permissions denied, must be ignored.
		activity.onRequestPermissionsResult(1, ExampleActivity.PERMISSIONS, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
		assertNull(ShadowToast.getTextOfLatestToast());
		// A single denied permission is enough to take the forbidden path.
		activity.onRequestPermissionsResult(PermissionsUtils.getInstance().mRequestCode, ExampleActivity.PERMISSIONS, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
		assertEquals("Permissions forbidden", ShadowToast.getTextOfLatestToast());
		// Once both permissions are granted, OnPassPermissions runs and the second step reaches
		// the server.
		activity.onRequestPermissionsResult(PermissionsUtils.getInstance().mRequestCode, ExampleActivity.PERMISSIONS, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
		assertEquals(ReportSDK._01_UNITY_INIT_OK, server.await(2).get(1).get("loading_step"));
	}

	@Test
	public void belowQGrantedPermissionsPassAtOnce() throws Exception {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		// With both permissions already granted, no request is made, and both steps are posted
		// during launch.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ExampleActivity.PERMISSIONS);
		ExampleActivity activity = launch(2);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertEquals(ReportSDK._01_UNITY_INIT_OK, server.await(2).get(1).get("loading_step"));
	}
}
