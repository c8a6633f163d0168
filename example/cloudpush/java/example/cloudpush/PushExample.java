package example.cloudpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solroro.cloudpush.APSCloudPush;
import com.solroro.cloudpush.APSRetrieveDeviceTokenHandler;
import com.solroro.cloudpush.APSTrayClickHandler;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.internal.DefaultManifestFactory;
import org.robolectric.internal.ManifestFactory;

import stubs.cloudpush.PushApiServer;

/**
 * The cloud push library as an app uses it, run under Robolectric against the push API stand-in:
 * enable push with an app key, retrieve the device token, receive a push payload, click its tray
 * notification; then receive a GCM RECEIVE broadcast and click the tray notification that
 * PushBroadcastReceiver posts for it, which opens ArrivalActivity.
 */
@RunWith(PushExample.AppRunner.class)
public class PushExample extends APSCloudPush {
	private static final String APP_KEY = "example-app-key";

	/**
	 * Gives Robolectric the example's manifest and the build's aapt package of it (example/cloudpush/
	 * on the test class path), so the package manager knows the receivers' meta-data.
	 */
	public static class AppRunner extends RobolectricTestRunner {
		public AppRunner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected ManifestFactory getManifestFactory(Config config) {
			Properties properties = new Properties();
			properties.setProperty("android_merged_manifest", AppRunner.class.getResource("AndroidManifest.xml").toString());
			properties.setProperty("android_resource_apk", AppRunner.class.getResource("resources.ap_").toString());
			return new DefaultManifestFactory(properties);
		}
	}

	public PushExample() {
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try (PushApiServer server = new PushApiServer()) {
			server.setSenderId(APP_KEY, "123456789");
			System.out.println("push API stand-in at " + server.getBaseURL());

			enable(app, APP_KEY);
			setSecure(false);
			setBaseURL(server.getBaseURL());
			setCallbackHandler(payload -> System.out.println("callback: " + payload));
			setTrayClickHandler(new APSTrayClickHandler() {
				public void onLaunchedApp() {
					System.out.println("tray click launched the app");
				}

				public void onFocusedApp() {
					System.out.println("tray click focused the app");
				}
			});

			final BlockingQueue<String> token = new LinkedBlockingQueue<String>();
			retrieveDeviceToken(new APSRetrieveDeviceTokenHandler() {
				public void onSuccess(String deviceToken) {
					token.add(deviceToken);
				}

				public void onError(String error) {
					token.add("error: " + error);
				}
			});
			System.out.println("device token: " + token.poll(30, TimeUnit.SECONDS));

			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			onResume(activity);
			onPause(activity);
			receivePayload(app, "{\"android\":{\"title\":\"Example\",\"alert\":\"Hello from the push API\"}}");
			shadowOf(Looper.getMainLooper()).idle();

			NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification tray = shadowOf(manager).getAllNotifications().get(0);
			System.out.println("tray notification: " + tray.extras.getString(Notification.EXTRA_TITLE) + " / "
					+ tray.extras.getString(Notification.EXTRA_TEXT));
			tray.contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			onDestroy(activity);
			manager.cancelAll();

			// a GCM message: PushBroadcastReceiver posts its own tray notification, whose click opens
			// the activity named in the receiver's meta-data (ArrivalActivity)
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
					.putExtra("payload", "{\"android\":{\"title\":\"Example\",\"alert\":\"Hello from GCM\"}}"));
			shadowOf(Looper.getMainLooper()).idle();
			tray = shadowOf(manager).getAllNotifications().get(0);
			System.out.println("GCM tray notification: " + tray.extras.getString(Notification.EXTRA_TITLE) + " / "
					+ tray.extras.getString(Notification.EXTRA_TEXT));
			shadowOf(app).clearNextStartedActivities();
			tray.contentIntent.send();
			Intent opened = shadowOf(app).getNextStartedActivity();
			System.out.println("tray click opens " + opened.getComponent());
			Class<? extends Activity> arrival = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
			Robolectric.buildActivity(arrival, opened).setup();
		}
	}
}
