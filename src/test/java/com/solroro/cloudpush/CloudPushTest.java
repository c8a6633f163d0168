/*
 * Runs the push client under Robolectric against a stub push API server. setUp clears the static
 * Settings cache by reflection and registers a sender id for KEY on the stub. It then enables the
 * client with that key and points it at the stub over plain HTTP. Token results arrive through the
 * handler into a blocking queue that token() waits on. Notifications are read only after the main
 * looper has idled. tearDown closes the server and resets the static callback, grouped message and
 * lifecycle state, so one test does not leak into the next.
 */
package com.solroro.cloudpush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.solroro.cloudpush.utils.APSProperties;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.cloudpush.PushApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(manifest = "com/solroro/cloudpush/AndroidManifest.xml")
public class CloudPushTest {
	private static final String KEY = "app-key";
	/**
	 * Carries an "android" object whose title and alert are expected as the notification title and
	 * text.
	 */
	private static final String PAYLOAD = "{\"android\":{\"title\":\"Hello\",\"alert\":\"You have mail\"}}";

	private Application app;
	private PushApiServer server;
	/**
	 * The handler may be called off the test thread, so results go into a blocking queue that
	 * token() can wait on.
	 */
	private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
	private final APSRetrieveDeviceTokenHandler handler = new APSRetrieveDeviceTokenHandler() {
		public void onSuccess(String deviceToken) {
			results.add(deviceToken);
		}

		public void onError(String error) {
			results.add("error: " + error);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Settings caches its properties over the previous test's application
		Field props = Settings.class.getDeclaredField("properties");
		props.setAccessible(true);
		// The field is static, so the receiver argument is null; this drops the cached value.
		props.set(null, null);
		server = new PushApiServer();
		server.setSenderId(KEY, "sender-1");
		APSCloudPush.enable(app, KEY);
		// The stub serves plain HTTP at its own base URL.
		APSCloudPush.setSecure(false);
		APSCloudPush.setBaseURL(server.getBaseURL());
	}

	@After
	public void tearDown() {
		server.close();
		APSCloudPush.onDestroy(null);
		APSCloudPush.setCallbackHandler(null);
		APSCloudPush.setGroupedNotificationMessage(null);
	}

	private String token() throws InterruptedException {
		// Waits at most 40 s; on a timeout it returns null, so the assertion fails instead of the
		// test hanging.
		return results.poll(40, TimeUnit.SECONDS);
	}

	private List<Notification> notifications() {
		// Runs work queued on the main looper first, so notifications posted there are already in
		// the list.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Resuming and then pausing an activity puts the app in the background before each payload is
	 * delivered. Payloads passed to the callback handler collect in the returned list.
	 */
	private List<String> receiveInBackground(String... payloads) {
		List<String> callbacks = new ArrayList<String>();
		APSCloudPush.setCallbackHandler(callbacks::add);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		APSCloudPush.onResume(activity);
		APSCloudPush.onPause(activity);
		for (String payload : payloads) {
			APSCloudPush.receivePayload(app, payload);
		}
		return callbacks;
	}

	@Test
	public void retrievesTokenFromPushApiAndGcm() throws Exception {
		APSCloudPush.retrieveDeviceToken(handler);
		// The stub builds the token from the sender id set in setUp plus the package name.
		String expected = "gcm-sender-1-" + app.getPackageName();
		assertEquals(expected, token());
		// The retrieved token is also stored locally.
		assertEquals(expected, CCPushService.getInstance().getDeviceTokenLocally(app));
	}

	@Test
	public void registrationBroadcastSendsNewTokenToPushApi() throws Exception {
		APSCloudPush.retrieveDeviceToken(handler);
		String oldToken = token();
		// busy once: the update waits 5 s before it asks again, off the main thread
		server.answerBusy(1);
		app.sendBroadcast(new Intent(PushBroadcastReceiver.GCM_REGISTRATION).putExtra("registration_id", "renewed"));
		shadowOf(Looper.getMainLooper()).idle();
		// Right after the broadcast the stored token is still the old one, since the update runs
		// off the main thread.
		assertEquals(oldToken, CCPushService.getInstance().getDeviceTokenLocally(app));
		// Polls every 100 ms, up to 300 times (about 30 s), until the stored token changes.
		for (int i = 0; i < 300 && oldToken.equals(CCPushService.getInstance().getDeviceTokenLocally(app)); i++) {
			Thread.sleep(100);
		}
		// Only the renewed token reaches the server for KEY.
		assertEquals("[renewed]", server.getTokens(KEY).toString());
		assertEquals("renewed", CCPushService.getInstance().getDeviceTokenLocally(app));
	}

	@Test
	public void receiveBroadcastPostsNotification() throws Exception {
		CCPushService.getInstance().setRegistrationIdLocally(app, "token");
		app.sendBroadcast(new Intent(PushBroadcastReceiver.GCM_RECEIVE).putExtra("payload", PAYLOAD));
		Notification n = notifications().get(0);
		assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("You have mail", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void receiveBroadcastWithoutPayloadPostsNothing() throws Exception {
		CCPushService.getInstance().setRegistrationIdLocally(app, "token");
		// Calls the receiver directly with an intent that has no "payload" extra; no notification
		// may result.
		new PushBroadcastReceiver().onReceive(app, new Intent(PushBroadcastReceiver.GCM_RECEIVE));
		assertTrue(notifications().isEmpty());
	}

	/** An app's activity that extends another Activity subclass. */
	public static class ArrivalActivity extends ListActivity {
	}

	/** Names the arrival activity in the push receiver's meta-data, as an app's manifest does. */
	private void arrivalActivity() throws Exception {
		// Builds receiver info whose meta-data names ArrivalActivity, and registers it with the
		// shadow package manager so the receiver can look it up.
		ActivityInfo receiver = new ActivityInfo();
		receiver.name = PushBroadcastReceiver.class.getName();
		receiver.packageName = app.getPackageName();
		receiver.applicationInfo = app.getApplicationInfo();
		receiver.metaData = new Bundle();
		receiver.metaData.putString("com.solroro.cloudpush.BroadcastReceiver.ArrivalActivity", ArrivalActivity.class.getName());
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
	}

	@Test
	public void receiveBroadcastTrayClickOpensArrivalActivity() throws Exception {
		arrivalActivity();
		CCPushService.getInstance().setRegistrationIdLocally(app, "token");
		app.sendBroadcast(new Intent(PushBroadcastReceiver.GCM_RECEIVE).putExtra("payload", PAYLOAD));
		// Sending the content intent stands in for a tap on the tray entry.
		notifications().get(0).contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, ArrivalActivity.class), opened.getComponent());
		assertEquals(PAYLOAD, opened.getStringExtra("payload"));
	}

	@Test
	public void receiveBroadcastTrayClickKeepsEachNotificationsPayload() throws Exception {
		arrivalActivity();
		CCPushService.getInstance().setRegistrationIdLocally(app, "token");
		String first = "{\"android\":{\"alert\":\"first\"}}";
		app.sendBroadcast(new Intent(PushBroadcastReceiver.GCM_RECEIVE).putExtra("payload", first));
		Notification older = notifications().get(0);
		// Advances the clock between the two posts. The older notification's intent must still
		// carry the first payload after the second one is posted.
		SystemClock.sleep(10);
		app.sendBroadcast(new Intent(PushBroadcastReceiver.GCM_RECEIVE).putExtra("payload", PAYLOAD));
		// Idles the looper so the second notification is really posted before the older one is
		// tapped.
		notifications();
		older.contentIntent.send();
		assertEquals(first, shadowOf(app).getNextStartedActivity().getStringExtra("payload"));
	}

	@Test
	public void bootWithoutPushTypeIsIgnored() {
		// With no push type set, the boot broadcast must leave the unread count at 2. Increasing
		// it by 0 just reads it back.
		CCPushService.getInstance().setPushType(app, PushType.None);
		CCPushService.getInstance().increaseUnreadNotificationMessageCount(app, 2);
		new PushBroadcastReceiver().onReceive(app, new Intent(PushBroadcastReceiver.BOOT_ACTION));
		assertEquals(2, CCPushService.getInstance().increaseUnreadNotificationMessageCount(app, 0));
	}

	@Test
	public void payloadWithoutAndroidPartUsesTopLevelFields() throws Exception {
		// No "android" object is present, so the top-level contentTitle and contentText are used,
		// and the default small icon is ic_dialog_info.
		receiveInBackground("{\"contentTitle\":\"Hello\",\"contentText\":\"You have mail\"}");
		Notification n = notifications().get(0);
		assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("You have mail", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(android.R.drawable.ic_dialog_info, n.getSmallIcon().getResId());
	}

	@Test
	public void payloadWithTextTimeIsShown() throws Exception {
		// A "when" that is not a number still lets the notification be posted with its alert.
		receiveInBackground("{\"android\":{\"alert\":\"You have mail\"},\"when\":\"tomorrow\"}");
		assertEquals("You have mail", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void trayClickRunsCallbackWithPayload() throws Exception {
		List<String> callbacks = receiveInBackground(PAYLOAD);
		Notification n = notifications().get(0);
		assertEquals("You have mail", n.extras.getString(Notification.EXTRA_TEXT));
		// The callback does not run when the notification is posted; after the tap and an idle
		// pass it runs once with the payload.
		assertTrue(callbacks.isEmpty());
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[" + PAYLOAD + "]", callbacks.toString());
	}

	/** The app's launch activity, and no activity resumed yet in this process. */
	private ComponentName newProcessWithLauncher() throws Exception {
		// Registers a MAIN/LAUNCHER activity. Calling onDestroy and nulling the static packageName
		// then mimics a fresh process where no activity has run yet.
		ComponentName launcher = new ComponentName(app, Activity.class);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
		APSCloudPush.onDestroy(null);
		Field packageName = APSCloudPush.class.getDeclaredField("packageName");
		packageName.setAccessible(true);
		packageName.set(null, null);
		return launcher;
	}

	@Test
	public void trayClickInNewProcessLaunchesApp() throws Exception {
		newProcessWithLauncher();
		// The tap receiver launches an activity of the app's own package and hands it the payload.
		new IntentReceiver().onReceive(app, new Intent().putExtra("payload", PAYLOAD));
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals(app.getPackageName(), launched.getComponent().getPackageName());
		assertEquals(PAYLOAD, launched.getStringExtra("payload"));
	}

	@Test
	public void payloadInNewProcessWithFocusAppOnPushStartsApp() throws Exception {
		ComponentName launcher = newProcessWithLauncher();
		// Enables the client again after the reset; with focusAppOnPush set, a received payload
		// starts the launcher activity.
		APSCloudPush.enable(app, KEY);
		APSCloudPush.setFocusAppOnPush(true);
		APSCloudPush.receivePayload(app, PAYLOAD);
		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void senderIdFailureReasonReachesOnError() throws Exception {
		APSCloudPush.enable(app, "unknown-key");
		APSCloudPush.retrieveDeviceToken(handler);
		// The server's reason for failing the sender id lookup reaches onError, which the handler
		// prefixes with "error: ".
		assertEquals("error: Failed receiving GCM SenderId. Unknown app key", token());
	}

	@Test
	public void settingsPersistAcrossNewProperties() {
		APSCloudPush.setSingleCallback(true);
		APSCloudPush.setShowTrayNotification(false);
		Settings.props().setList("list", new String[] { "b", "a", "c" });
		// A fresh properties object over the same preference name reads back the booleans and the
		// list, in its stored order.
		APSProperties again = new APSProperties(app, Settings.APS_PREFERENCES_NAME, false);
		assertTrue(again.getBool(Settings.PROPERTY_SINGLE_CALLBACK, false));
		assertEquals(false, again.getBool(Settings.PROPERTY_SHOW_TRAY_NOTIFICATION, true));
		assertArrayEquals(new String[] { "b", "a", "c" }, again.getList("list", null));
	}

	@Test
	public void senderIdRetriedAfter5xx() throws Exception {
		// The first sender id request gets one busy answer, yet retrieval still ends with the
		// token.
		server.answerBusy(1);
		APSCloudPush.retrieveDeviceToken(handler);
		assertEquals("gcm-sender-1-" + app.getPackageName(), token());
	}

	@Test
	public void groupedMessageCountsUnreadUntilTrayClick() throws Exception {
		// "$number$" is replaced by the unread count, so two payloads give one notification
		// reading "2 new messages".
		APSCloudPush.setGroupedNotificationMessage("$number$ new messages");
		receiveInBackground(PAYLOAD, PAYLOAD);
		List<Notification> posted = notifications();
		assertEquals(1, posted.size());
		assertEquals("2 new messages", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		posted.get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The tray tap resets the unread count to 0.
		assertEquals(0, CCPushService.getInstance().increaseUnreadNotificationMessageCount(app, 0));
	}

	@Test
	public void storedTokenReusedUntilClearStatus() throws Exception {
		CCPushService.getInstance().setRegistrationIdLocally(app, "stored");
		APSCloudPush.retrieveDeviceToken(handler);
		// poll() does not wait, so the stored token must be delivered before retrieveDeviceToken
		// returns.
		assertEquals("stored", results.poll());
		// Clears the stored token, so the next retrieval asks the server again.
		APSCloudPush.clearStatus();
		APSCloudPush.retrieveDeviceToken(handler);
		assertEquals("gcm-sender-1-" + app.getPackageName(), token());
	}
}
