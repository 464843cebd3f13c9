/*
 * Launches MainActivity under Robolectric for the tests and stands in for the page, the driver and
 * Android around it. Building a Host sets the WebView package and launches the activity. Its
 * methods post plugin calls into Capacitor's JavaScript bridge, read back the replies the bridge
 * evaluates in the WebView, answer permission requests, and start and feed TripLocationService by
 * hand from the intents the app recorded. Nearly every step ends in idle(), so the plugin's work
 * and the main thread's work are finished before a test looks. Each test makes its own Host and
 * must call close() afterwards.
 */
package com.alvelio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Android's part around the app under Robolectric, which has no WebView provider: a current WebView package and a
 * do-nothing ServiceWorkerController (named in robolectric.properties) for Capacitor's bridge, the page's script
 * calling the TripLocation plugin, the driver answering permission dialogs and Android running the started service.
 */
final class Host {
  /**
   * The plugin must ask for exactly these permissions, in this order, because tests compare them
   * with what answer() returns.
   */
  static final String[] LOCATION = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
  static final String[] NOTIFICATIONS = {"android.permission.POST_NOTIFICATIONS"};
  /**
   * Instance initializers run in textual order, so launch must come before activity and activity
   * before webView, or launch.get() and getBridge() would run on null.
   */
  final ActivityController<MainActivity> launch = launch();
  final MainActivity activity = launch.get();
  final WebView webView = activity.getBridge().getWebView();
  /**
   * Null until startTrip(), and set back to null once deliver() destroys a service that stopped
   * itself, so close() destroys only a live one.
   */
  ServiceController<TripLocationService> service;
  /**
   * Counts the calls sent so far, so the first callback id is "call1".
   */
  private int calls;

  /**
   * Robolectric shadow whose getInstance builds a new controller on every call; that controller
   * gives null settings and drops the client it is handed.
   */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
      };
    }
  }

  /**
   * Static because the field initializer calls it before any activity exists; the WebView package
   * has to be set before the activity is built.
   */
  private static ActivityController<MainActivity> launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.135";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Posts TripLocation.method(options) as the page's script does and returns its callback id. */
  String send(String method, String options) {
    String id = "call" + ++calls;
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"TripLocation\",\"methodName\":\"" + method
        + "\",\"options\":" + options + "}");
    idle();
    return id;
  }

  /** The reply to a call, as the page gets it through window.Capacitor.fromNative(...). */
  JSONObject reply(String id) throws Exception {
    idle();
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    JSONObject reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    assertEquals(id, reply.getString("callbackId"));
    return reply;
  }

  /**
   * Suits only calls that reply without a dialog, because nothing here answers one.
   */
  JSONObject call(String method, String options) throws Exception {
    return reply(send(method, options));
  }

  /** Answers the permission dialog on screen as the driver does; returns the permissions it asked for. */
  String[] answer(boolean allow) throws Exception {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
    dispatch.setAccessible(true);
    dispatch.invoke(activity, request.requestCode, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    idle();
    return request.requestedPermissions;
  }

  /**
   * loadId is an Object so that tests can put values such as 7.5 or 2147483648 into the JSON; the
   * token is quoted but not escaped. For example, trip(7, "driver-token", 1000) gives
   * {"loadId":7,"token":"driver-token","expiresAt":1000}.
   */
  static String trip(Object loadId, String token, long expiresAt) {
    return "{\"loadId\":" + loadId + ",\"token\":\"" + token + "\",\"expiresAt\":" + expiresAt + "}";
  }

  /** The driver having allowed location and notifications. */
  void allow() {
    shadowOf(activity.getApplication()).grantPermissions(LOCATION);
    shadowOf(activity.getApplication()).grantPermissions(NOTIFICATIONS);
  }

  /** Starts a trip from the page with permissions allowed, then runs the service that the plugin started. */
  TripLocationService startTrip(int load, String token, long expiresAt) throws Exception {
    allow();
    assertTrue(call("start", trip(load, token, expiresAt)).getBoolean("success"));
    service = Robolectric.buildService(TripLocationService.class, nextService()).create().startCommand(0, 1);
    idle();
    return service.get();
  }

  /** The trip's notification as the phone shows it, or null. */
  Notification notification() {
    // 710 is the id TripLocationServiceTest expects on the service's foreground notification.
    return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(710);
  }

  /**
   * Removes the recorded intent as it returns it, and gives null when there is none; tests that
   * expect null depend on this.
   */
  Intent nextService() {
    return shadowOf(activity.getApplication()).getNextStartedService();
  }

  /** Delivers the next intent that the app sent to the service, and destroys the service if it stopped itself. */
  void deliver() {
    // Gives start id 2, and destroys a self-stopped service as Android would.
    service.withIntent(nextService()).startCommand(0, 2);
    if (shadowOf(service.get()).isStoppedBySelf()) {
      service.destroy();
      service = null;
    }
    idle();
  }

  /** Runs what is queued on the plugin thread and the main thread. */
  void idle() {
    // Three rounds let work that one looper posts to another, such as plugin thread to main thread
    // and back, still run in the same call. Loopers whose thread has ended are skipped, since
    // nothing can run on them.
    for (int round = 0; round < 3; round++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) if (looper.getThread().isAlive()) shadowOf(looper).idle();
    }
  }

  /** Waits, as real time passes for the service's network thread, until done holds. */
  void await(BooleanSupplier done) throws InterruptedException {
    // Up to 1000 waits of 10 ms, about 10 s of real time, with an idle between waits so results
    // the network thread posts reach the main looper. The final assert makes a timeout fail the
    // test.
    for (int wait = 0; wait < 1000 && !done.getAsBoolean(); wait++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue(done.getAsBoolean());
  }

  void close() {
    if (service != null) service.destroy();
    launch.pause().stop().destroy();
  }
}
