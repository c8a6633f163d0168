package example.cloudpush;

import android.app.Activity;
import android.os.Bundle;

/**
 * The example's message arrival activity, named in the push receiver's meta-data: a click on a
 * tray notification that PushBroadcastReceiver posted for a GCM message opens it with the payload.
 */
public class ArrivalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("arrival activity received: " + getIntent().getStringExtra("payload"));
	}
}
