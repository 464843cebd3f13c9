/*
 * Exposes start, stop and status to the web page through Capacitor. Each runs on the UI thread and
 * is refused unless the WebView shows an https page on the trips.example host. start asks for
 * location permission, then on Android 13+ for notification permission, and beginOnMain checks the
 * arguments before starting TripLocationService in the foreground. stop and status act on that
 * service's static fields instead of binding to it.
 */
package com.alvelio.driver;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "TripLocation",
    permissions = {
      @Permission(alias = "location", strings = {
          "android.permission.ACCESS_FINE_LOCATION",
          "android.permission.ACCESS_COARSE_LOCATION"
      }),
      @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
    })
public class TripLocationPlugin extends Plugin {
  // Reads the WebView's current URL on each call, so leaving the host after a trip starts makes
  // stop and status reject.
  private boolean trusted() {
    String page = getBridge().getWebView().getUrl();
    if (page == null) return false;
    Uri uri = Uri.parse(page);
    return "https".equals(uri.getScheme()) && "trips.example".equals(uri.getHost());
  }

  @PluginMethod
  public void start(PluginCall call) {
    // WebView methods must run on the UI thread, so every entry point hops there first.
    getActivity().runOnUiThread(() -> startOnMain(call));
  }

  private void startOnMain(PluginCall call) {
    if (!trusted()) {
      call.reject("Open the secure Roadline site before starting a trip.");
    } else if (getPermissionState("location") != PermissionState.GRANTED) {
      // Capacitor calls locationGranted with the same call once the user answers.
      requestPermissionForAlias("location", call, "locationGranted");
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "notificationsGranted");
    } else {
      begin(call);
    }
  }

  @PermissionCallback
  private void locationGranted(PluginCall call) {
    // On grant it reruns start from the top, so the page and notification checks still apply.
    if (getPermissionState("location") != PermissionState.GRANTED) call.reject("Allow precise location to start trip tracking.");
    else start(call);
  }

  @PermissionCallback
  private void notificationsGranted(PluginCall call) {
    if (getPermissionState("notifications") != PermissionState.GRANTED) call.reject("Allow notifications so active trip tracking stays visible.");
    else begin(call);
  }

  private void begin(PluginCall call) {
    // Posts to the UI thread because beginOnMain reads the WebView URL, and begin is also reached
    // from a permission callback.
    getActivity().runOnUiThread(() -> beginOnMain(call));
  }

  private void beginOnMain(PluginCall call) {
    // opt returns the raw JSON value, so 42 or 42.0 become 42 while the string "42" is rejected.
    Integer load = TripCredentials.loadId(call.getData().opt("loadId"));
    String token = call.getString("token");
    Long expires = TripCredentials.epochMillis(call.getData().opt("expiresAt"));
    if (!trusted()) call.reject("Open the secure Roadline site and start again.");
    else if (load == null) call.reject("Trip load number is missing or invalid. Reopen your assigned load.");
    else if (token == null || token.isEmpty() || token.length() > 4096) call.reject("Trip token is missing or invalid. Sign in again.");
    else if (expires == null) call.reject("Trip expiry has an invalid format. Refresh the app and start again.");
    else if (expires <= System.currentTimeMillis()) call.reject("Trip credentials have expired. Tap Start Trip to request new credentials.");
    else {
      Intent intent = new Intent(getContext(), TripLocationService.class)
          .putExtra("loadId", load).putExtra("token", token).putExtra("expiresAt", expires.longValue());
      // resolve only means the service was asked to start; if a trip is already running the
      // service ignores this one, and the page learns that only through status.
      try { ContextCompat.startForegroundService(getContext(), intent); call.resolve(); }
      catch (RuntimeException e) { call.reject("Unable to start tracking. Keep the app visible and enable location."); }
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getActivity().runOnUiThread(() -> stopOnMain(call));
  }

  private void stopOnMain(PluginCall call) {
    if (!trusted()) { call.reject("Untrusted page."); return; }
    // STOP is sent only when a trip is active, so stopping with nothing running resolves without
    // starting the service.
    if (TripLocationService.running) getContext().startService(new Intent(getContext(), TripLocationService.class).setAction("STOP"));
    call.resolve();
  }

  @PluginMethod
  public void status(PluginCall call) {
    getActivity().runOnUiThread(() -> statusOnMain(call));
  }

  private void statusOnMain(PluginCall call) {
    // After a stop, loadId reads 0 and running reads false, while lastSent and message keep their
    // last values.
    if (!trusted()) { call.reject("Untrusted page."); return; }
    JSObject status = new JSObject();
    status.put("appVersion", BuildConfig.VERSION_NAME);
    status.put("running", TripLocationService.running);
    status.put("loadId", TripLocationService.activeLoad);
    status.put("lastSent", TripLocationService.lastSent);
    status.put("message", TripLocationService.message);
    call.resolve(status);
  }
}
