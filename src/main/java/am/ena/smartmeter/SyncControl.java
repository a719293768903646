/*
 * Runs a background sender that checks the local database on a timer and starts uploads through
 * MyApp.sqlServer. The timer fires 10 s after scheduling and then every intervalMs. Each tick is
 * posted to a Handler, so checkSendData runs on the thread that created the service. Each tick
 * sends at most one kind of data, in the order indications, pictures, new subscribers. Repeated
 * empty checks back the interval off from one minute to one hour to one day, and the service stops
 * itself when the background setting is off.
 */
package am.ena.smartmeter;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import am.ena.utils.AppLog;

import java.util.Timer;
import java.util.TimerTask;

public class SyncControl extends Service {

    private int failureCount;
    /**
     * One minute; every started send and every lost connection resets the interval to this value.
     */
    private final int defaultIntervalMs = 60000;
    private int intervalMs = defaultIntervalMs;
    private final String tag = this.getClass().getSimpleName();
    private TimerTask syncTask;
    private Timer timer;

    /**
     * The timer is scheduled already at construction; onStartCommand may cancel it and schedule it
     * again.
     */
    public SyncControl() {
        failureCount = 0;
        AppLog.error(tag, "service starting");
        startSyncTimer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.debug(tag, "MyService onBind");
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debug(tag, "MyService onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelSyncTask();
        AppLog.debug(tag, "MyService onDestroy");
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        AppLog.debug(tag, "MyService onRebind");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // Without the retry flag the timer is rebuilt, which also picks up the current intervalMs.
        // START_STICKY asks the system to recreate the service after it is killed.
        if ((flags & Service.START_FLAG_RETRY) == 0) {
            AppLog.error(tag,"service restarted");
            startSyncTimer();
        }
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.debug(tag, "MyService onUnbind");
        return super.onUnbind(intent);
    }

    private void cancelSyncTask() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
        // The timer is cancelled but the field is kept; startSyncTimer replaces it with a new one.
        if (timer != null)
            timer.cancel();
    }

    private void checkSendData() {
        // While a send is in progress, no new batch starts and failureCount stays unchanged.
        if (MyApp.sending) {
            return;
        }
        int indicationsCount = MyApp.database.queryInt("SELECT COUNT(*) FROM Tasks WHERE Status = 2");
        int picturesCount = MyApp.database.queryInt("SELECT COUNT(*) FROM Tasks WHERE Status = 3");
        int newSubCount = MyApp.database.queryInt("SELECT COUNT(*) FROM NewSub WHERE status = 0");
        if (indicationsCount > 0) {
            AppLog.error(tag, "indications count > 0");
            failureCount = 0;
            intervalMs = defaultIntervalMs;
            MyApp.sqlServer.sendIndications();
            MyApp.sending = true;
        } else  if (picturesCount > 0) {
            AppLog.error(tag, "pictures count > 0");
            failureCount = 0;
            intervalMs = defaultIntervalMs;
            MyApp.sqlServer.sendPictures();
            MyApp.sending = true;
        } else if (newSubCount > 0) {
            AppLog.error(tag, "newsub count > 0");
            failureCount = 0;
            intervalMs = defaultIntervalMs;
            MyApp.sqlServer.sendNewSubs();
            MyApp.sending = true;
        } else {
            AppLog.error(tag, "data from send not existing");
            failureCount++;

            // Six empty checks in a row step the interval up: 60,000 ms becomes 3,600,000 ms, then
            // 86,400,000 ms, where it stays. intervalMs is read only by timer.schedule, so a new
            // value applies from the next startSyncTimer call.
            if (failureCount > 5) {
                failureCount = 0;
                if (intervalMs == defaultIntervalMs) {
                    intervalMs = 1000 * 60 * 60;
                } else if (intervalMs == 1000 * 60 * 60) {
                    intervalMs = 1000 * 60 * 60 * 24;
                }
            }
        }
    }

    private void startSyncTimer() {
        final Handler handler = new Handler();
        // Cancels any earlier task and timer first, so only one schedule is active.
        cancelSyncTask();
        timer = new Timer();
        syncTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (MyApp.settings.getBackground()) {
                                AppLog.error(tag, "background send on");
                                if (MyApp.networkEvents.isConnected()) {
                                    AppLog.error(tag, "checkSendData");
                                    checkSendData();
                                } else {
                                    AppLog.error(tag, "network connect fail");
                                    failureCount = 0;
                                    intervalMs = defaultIntervalMs;
                                }
                            } else {
                                AppLog.error(tag, "service background is off");
                                stopSelf();
                            }
                        } catch (Exception e) {
                            AppLog.error(tag, "error");
                        }
                    }
                });
            }
        };
        timer.schedule(syncTask, 10000, intervalMs);
    }
}
