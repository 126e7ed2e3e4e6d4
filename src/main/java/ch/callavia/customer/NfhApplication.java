/*
 * Creates the high-importance orders notification channel as soon as the process starts, before
 * any activity runs. It logs success or a missing NotificationManager, and does nothing below
 * Android 8.
 */
package ch.callavia.customer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class NfhApplication extends Application {
  /**
   * MainActivity uses the same ID for its copy of the channel, so both sources refer to one
   * channel.
   */
  public static final String ORDERS_CHANNEL_ID = "orders";

  @Override
  public void onCreate() {
    super.onCreate();
    ensureOrdersNotificationChannel();
  }

  private void ensureOrdersNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    // A missing manager is logged and channel creation is skipped without failing startup.
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) {
      Log.e("NFH_PUSH", "NotificationManager non disponibile");
      return;
    }

    NotificationChannel channel = new NotificationChannel(
      ORDERS_CHANNEL_ID,
      "Aggiornamenti ordini",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Notifiche sullo stato degli ordini e richieste di recensione.");
    channel.enableVibration(true);
    manager.createNotificationChannel(channel);
    Log.i("NFH_PUSH", "Canale notifiche orders inizializzato");
  }
}
