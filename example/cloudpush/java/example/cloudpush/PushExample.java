package example.cloudpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.solroro.cloudpush.APSCloudPush;
import com.solroro.cloudpush.APSRetrieveDeviceTokenHandler;
import com.solroro.cloudpush.APSTrayClickHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.cloudpush.PushApiServer;

/**
 * The cloud push library as an app uses it, run under Robolectric against the push API stand-in:
 * enable push with an app key, retrieve the device token, receive a push payload, click its tray
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = "example/cloudpush/AndroidManifest.xml")
public class PushExample extends APSCloudPush {
	private static final String APP_KEY = "example-app-key";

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
		}
	}
}
