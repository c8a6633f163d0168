/*
 * Robolectric test that sends TouchTestReceiver an SMS_RECEIVED broadcast carrying one raw PDU,
 * then checks that the sender and text were logged and that the vibrator ran for 1000 ms.
 */
package com.dalnonex.android.touchtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TouchTestReceiverTest {

	@Test
	public void smsIsLoggedAndVibrates() {
		// SMS-DELIVER from +15551234567, UCS-2 text "Hello"
		String hex = "00040B915155214365F7000842105101030000" + "0A00480065006C006C006F";
		// Turns the hex text into bytes, two characters per byte, so a string of 2n characters
		// gives n bytes.
		byte[] pdu = new byte[hex.length() / 2];
		for (int i = 0; i < pdu.length; i++) pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		Context context = RuntimeEnvironment.getApplication();
		// The PDU goes in the "pdus" extra as an Object array holding one byte array.
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu});

		new TouchTestReceiver().onReceive(context, intent);

		boolean logged = false;
		// Any log entry containing the expected text counts, and logged stays true once set.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) logged |= item.msg.contains("SMS from +15551234567 : Hello");
		assertTrue(logged);
		assertEquals(1000, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}
}
