/*
 * Sends one text message through a chosen SIM subscription and reports the sent status. A receiver
 * registered for the sent action calls back with the message text on success or null otherwise,
 * then unregisters itself. Failures before sending also report null.
 */
package org.elnenor.token.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import androidx.core.content.ContextCompat;

public class SmsSender {

  private static SmsSender instance;
  private final String deliveredAction = "com.example.digitalrupee.SMS_DELIVERED_ACTION";
  private final String sentAction = "com.example.digitalrupee.SMS_SENT_ACTION";
  /**
   * Replaced on every send; only the latest receiver is kept in the field.
   */
  private BroadcastReceiver sentReceiver;

  private SmsSender() {
  }

  public static SmsSender getInstance() {
    if (instance == null) {
      instance = new SmsSender();
    }
    return instance;
  }

  public void sendSms(final Context context, final SmsCallback callback, String subscriptionId,
      String address, final String message) {

    try {

      sentReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
          // Unregistering first makes each receiver handle a single sent broadcast.
          context.unregisterReceiver(this);
          switch (getResultCode()) {
            // Only RESULT_OK counts as sent; any radio or other error code gives null.
            case Activity.RESULT_OK:
              callback.onResult(message);
              break;
            default:
              callback.onResult(null);
              break;
          }
        }
      };

      // The result comes from our own PendingIntent, so the receiver need not be exported
      ContextCompat.registerReceiver(context, sentReceiver, new IntentFilter(sentAction), ContextCompat.RECEIVER_NOT_EXPORTED);

      SmsManager smsManager;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        // subscriptionId must be a decimal integer; otherwise parseInt throws and the catch
        // reports null.
        smsManager = SmsManager.getSmsManagerForSubscriptionId(Integer.parseInt(subscriptionId));
      } else {
        smsManager = SmsManager.getDefault();
      }

      PendingIntent sentPI;
      PendingIntent deliveredPI;
      // Request code 0 with FLAG_UPDATE_CURRENT means each action reuses one PendingIntent across
      // sends, so overlapping sends share it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Explicit (package set) and immutable: newer Android refuses mutable implicit ones, and
        // only the result code is read
        sentPI = PendingIntent.getBroadcast(context, 0, new Intent(sentAction).setPackage(context.getPackageName()),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // No receiver is registered here for the delivered action.
        deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(deliveredAction).setPackage(context.getPackageName()),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      } else {
        sentPI = PendingIntent.getBroadcast(context, 0, new Intent(sentAction),
            PendingIntent.FLAG_UPDATE_CURRENT);

        deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(deliveredAction),
            PendingIntent.FLAG_UPDATE_CURRENT);
      }
      // The sent status arrives later through sentPI, on the receiver registered above.
      smsManager.sendTextMessage(address, null, message, sentPI, deliveredPI);
    } catch (Exception e) {
        callback.onResult(null);
        AppLogger.getInstance().logException(e);
    }
  }
}
