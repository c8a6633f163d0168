/*
 * Listens for incoming-SMS broadcasts, rebuilds the message by decoding every PDU and joining
 * their bodies in order, logs it with the sender of the first part and vibrates the device for one
 * second.
 */
package com.dalnonex.android.touchtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.telephony.SmsMessage;

public class TouchTestReceiver extends BroadcastReceiver{
	private static final String smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";
	private static final String pdusKey = "pdus";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(smsReceivedAction) && intent.getExtras() != null) {
			// Each entry is the raw byte array of one part of a message that may span several
			// PDUs.
			Object[] pdus = (Object[])intent.getExtras().get(pdusKey);
			// An empty PDU array is ignored, so msgs[0] below always exists.
			if (pdus.length > 0) {
				SmsMessage[] msgs = new SmsMessage[pdus.length];
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < pdus.length; i++) {
					msgs[i] = android.telephony.SmsMessage.createFromPdu((byte[])pdus[i]);
					sb.append(msgs[i].getMessageBody());
				}
				TTLog.log("SMS from " + msgs[0].getOriginatingAddress() + " : " + sb.toString());
				Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				// The duration is in milliseconds.
				vibrator.vibrate(1000);
			}
		}
	}

}
