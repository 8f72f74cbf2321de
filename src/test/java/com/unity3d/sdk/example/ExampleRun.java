/*
 * Launcher for the example, the stand-in for the game's player and device: it starts the stub
 * report server, gives the device's battery intent, starts ExampleActivity and prints what the
 * server received and the toast. Run it with: mvn test -Dtest=ExampleRun
 */
package com.unity3d.sdk.example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ReportServer server = new ReportServer();
		server.start();
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 315));
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		server.await(2);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		server.stop();
	}
}
