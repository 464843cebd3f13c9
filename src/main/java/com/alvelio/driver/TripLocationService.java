/*
 * Runs one trip at a time as a location foreground service. onStartCommand stores load, token and
 * expiry, registers for GPS fixes and starts a 30-second tick on the main looper. Fixes from
 * onLocationChanged or the tick go through sendLatest, which posts them one at a time to the trip
 * API on a single network thread. The plugin reads the public statics, and stopTrip is the shared
 * shutdown path that clears them, cancels work, requests a DELETE for the trip and drops the
 * notification.
 */
package com.alvelio.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TripLocationService extends Service implements LocationListener {
  private static final String CHANNEL = "cte_active_trip";
  private static final int NOTIFICATION = 710;
  /**
   * Static and volatile so the plugin can read them across threads without holding the service;
   * lastSent and message survive a stop.
   */
  public static volatile boolean running = false;
  public static volatile int activeLoad = 0;
  public static volatile long lastSent = 0L;
  public static volatile String message = "Tracking stopped";
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private LocationManager locations;
  private volatile Location latest;
  private volatile String token;
  private volatile long expiresAt;
  /**
   * Set on the main thread and cleared in the network task's finally, so only one POST is queued
   * or in flight.
   */
  private volatile boolean sending;
  private volatile HttpURLConnection connection;
  /**
   * Uses elapsedRealtime, so wall-clock changes cannot shorten the 60-second gap in sendLatest.
   */
  private long lastAttempt = 0;

  @Override public void onCreate() {
    super.onCreate();
    locations = (LocationManager) getSystemService(LOCATION_SERVICE);
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Active delivery tracking", NotificationManager.IMPORTANCE_LOW));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is handled like STOP, ending any trip in progress.
    if (intent == null || "STOP".equals(intent.getAction())) {
      message = "Tracking stopped";
      stopTrip();
      return START_NOT_STICKY;
    }
    if (running) {
      message = "End the current trip before starting another.";
      return START_NOT_STICKY;
    }
    activeLoad = intent.getIntExtra("loadId", 0);
    token = intent.getStringExtra("token");
    expiresAt = intent.getLongExtra("expiresAt", 0);
    // Missing extras default to 0 or null, so absent or expired values stop the service here.
    if (activeLoad <= 0 || token == null || expiresAt <= System.currentTimeMillis()) {
      stopTrip();
      return START_NOT_STICKY;
    }
    running = true;
    lastSent = 0;
    message = "Waiting for GPS · Load " + activeLoad;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(NOTIFICATION, notification());
      // GPS only, at most every 30 seconds with no distance limit, delivered on the main looper
      // alongside tick.
      locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30_000, 0, this, Looper.getMainLooper());
      handler.post(tick);
    } catch (SecurityException e) {
      message = "Location permission was removed. Reopen Roadline to allow it.";
      stopTrip();
    } catch (RuntimeException e) {
      message = "Location is unavailable. Reopen Roadline and check permissions.";
      stopTrip();
    }
    return START_NOT_STICKY;
  }

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!running) return;
      // Checked every tick, so tracking ends within about 30 seconds of expiresAt even when no
      // fixes arrive.
      if (System.currentTimeMillis() >= expiresAt) {
        message = "Trip expired. Reopen Roadline to start again.";
        stopTrip();
        return;
      }
      // Fix age uses the elapsed-realtime clock: a fix taken at 100 s and checked at 230 s is 130
      // s old, past 120 s, so nothing is sent.
      if (latest == null || SystemClock.elapsedRealtimeNanos() - latest.getElapsedRealtimeNanos() >= 120_000_000_000L) {
        message = "Waiting for a fresh GPS signal";
        notifyStatus();
      } else sendLatest();
      handler.postDelayed(this, 30_000);
    }
  };

  @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
  @Override public void onProviderEnabled(String provider) { message = "Waiting for a fresh GPS signal"; notifyStatus(); }
  @Override public void onProviderDisabled(String provider) { message = "Turn on phone location to resume updates"; notifyStatus(); }
  @Override public void onLocationChanged(Location location) { latest = new Location(location); sendLatest(); }

  private void sendLatest() {
    // Attempts are at least 60 s apart: one started at 10 s blocks later sends until 70 s,
    // whatever fixes arrive meanwhile.
    if (!running || sending || latest == null || System.currentTimeMillis() >= expiresAt || SystemClock.elapsedRealtime() - lastAttempt < 60_000) return;
    sending = true;
    lastAttempt = SystemClock.elapsedRealtime();
    // Fix, token and load are snapshotted here so the network task is unaffected when stopTrip
    // clears the fields.
    Location fix = new Location(latest);
    String credential = token;
    int load = activeLoad;
    network.execute(() -> {
      try {
        // Rechecked because stopTrip may have run while this task waited in the queue.
        if (!running) return;
        JSONObject payload = new JSONObject()
            .put("latitude", fix.getLatitude()).put("longitude", fix.getLongitude())
            .put("accuracy_meters", fix.getAccuracy()).put("gps_timestamp", Instant.ofEpochMilli(fix.getTime()).toString())
            .put("tracking_method", "mobile_app").put("is_automatic", true);
        // metres per second to miles per hour
        if (fix.hasSpeed()) payload.put("speed_mph", fix.getSpeed() * 2.23694);
        if (fix.hasBearing()) payload.put("heading", fix.getBearing());
        HttpURLConnection request = open(load + "/location", "POST", credential);
        connection = request;
        request.setDoOutput(true);
        try (OutputStream out = request.getOutputStream()) { out.write(payload.toString().getBytes(StandardCharsets.UTF_8)); }
        int code = request.getResponseCode();
        request.disconnect();
        // 401, 403 and 404 end the trip via the main thread; any other non-2xx code, including a
        // 3xx since redirects are off, keeps tracking and retries later.
        if (code == 401 || code == 403 || code == 404) {
          message = "Trip authorization ended. Reopen Roadline.";
          handler.post(this::stopTrip);
        } else if (code >= 200 && code < 300) {
          lastSent = System.currentTimeMillis();
          message = "Location sent · Load " + load;
        } else message = "Update failed. Retrying the latest location.";
      } catch (Exception e) {
        message = "Offline or unavailable. Retrying the latest location.";
      } finally {
        connection = null;
        sending = false;
        if (running) handler.post(this::notifyStatus);
      }
    });
  }

  private HttpURLConnection open(String path, String method, String credential) throws Exception {
    HttpURLConnection request = (HttpURLConnection) new URL("https://trips.example/api/mobile-trips/" + path).openConnection();
    request.setInstanceFollowRedirects(false);
    request.setConnectTimeout(15_000);
    request.setReadTimeout(15_000);
    request.setRequestMethod(method);
    request.setRequestProperty("Authorization", "Bearer " + credential);
    request.setRequestProperty("Content-Type", "application/json");
    request.setRequestProperty("Accept", "application/json");
    return request;
  }

  private Notification notification() {
    // Distinct request codes keep the two PendingIntents apart; End Trip delivers STOP to
    // onStartCommand.
    PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, TripLocationService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent open = PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("Roadline trip tracking is active")
        .setContentText(message)
        .setContentIntent(open)
        .setOngoing(true)
        .addAction(android.R.drawable.ic_media_pause, "End Trip", stop)
        .build();
  }

  private void notifyStatus() {
    if (running) getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
  }

  /**
   * running goes false first so pending ticks, sendLatest and queued network tasks return early.
   */
  private void stopTrip() {
    running = false;
    handler.removeCallbacks(tick);
    if (locations != null) locations.removeUpdates(this);
    if (connection != null) connection.disconnect();
    // Token and load are captured before clearing so the DELETE still names and authorizes the
    // trip.
    String credential = token;
    int load = activeLoad;
    token = null;
    latest = null;
    activeLoad = 0;
    if (credential != null && !network.isShutdown()) network.execute(() -> {
      try { HttpURLConnection request = open(String.valueOf(load), "DELETE", credential); request.getResponseCode(); request.disconnect(); }
      catch (Exception ignored) { }
    });
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
  @Override public void onDestroy() {
    // Reaching here while running means stopTrip was skipped, so no DELETE is sent and the page
    // sees the interrupted message.
    if (running) message = "Tracking interrupted. Reopen Roadline to start again.";
    running = false;
    handler.removeCallbacksAndMessages(null);
    if (locations != null) locations.removeUpdates(this);
    token = null;
    latest = null;
    activeLoad = 0;
    // Already-queued tasks, such as a pending DELETE, still run after shutdown; stopTrip's
    // isShutdown check refuses new ones.
    network.shutdown();
    super.onDestroy();
  }
}
