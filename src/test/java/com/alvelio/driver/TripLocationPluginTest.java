/*
 * Tests the TripLocation plugin through the bridge. Each test gets a fresh Host, so a fresh
 * activity and callback counter, sends start or status as the page would, answers any permission
 * dialogs, and checks the replies, the intent given to the service and the trip's notification.
 * close() tears down the host after every test.
 */
package com.alvelio.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2, 5 and 6: the page's calls to TripLocation through the bridge, and the trip's notification. */
@RunWith(RobolectricTestRunner.class)
public class TripLocationPluginTest {
  private final Host host = new Host();
  /**
   * 3,600,000 ms is one hour past the test's construction, so the credentials stay unexpired for
   * the whole test.
   */
  private final long hourAhead = System.currentTimeMillis() + 3_600_000;

  @After
  public void close() {
    host.close();
  }

  /**
   * Expects a failed reply; getJSONObject throws if the reply has no error object.
   */
  private String rejection(String id) throws Exception {
    return host.reply(id).getJSONObject("error").getString("message");
  }

  /**
   * Answers no dialogs, so callers grant the permissions with allow() first.
   */
  private String rejection(Object loadId, String token, long expiresAt) throws Exception {
    return rejection(host.send("start", Host.trip(loadId, token, expiresAt)));
  }

  @Test
  public void launchOpensTheRoadlineSiteAndThePluginAnswers() throws Exception {
    assertEquals("https://trips.example", host.webView.getUrl());
    assertEquals("1.0.2-uat", host.call("status", "{}").getJSONObject("data").getString("appVersion"));
  }

  @Test
  public void startAsksForLocationThenNotificationsAndStartsTheService() throws Exception {
    // send returns before any reply, because the plugin is waiting on the dialogs. There is a
    // separate answer for location and then for notifications, and the reply is read only after
    // both.
    String id = host.send("start", Host.trip(7, "driver-token", hourAhead));
    assertArrayEquals(Host.LOCATION, host.answer(true));
    assertArrayEquals(Host.NOTIFICATIONS, host.answer(true));
    assertTrue(host.reply(id).getBoolean("success"));
    Intent started = host.nextService();
    assertEquals(TripLocationService.class.getName(), started.getComponent().getClassName());
    assertEquals(7, started.getIntExtra("loadId", 0));
    assertEquals("driver-token", started.getStringExtra("token"));
    assertEquals(hourAhead, started.getLongExtra("expiresAt", 0));
  }

  @Test
  public void refusedPermissionsReject() throws Exception {
    String id = host.send("start", Host.trip(7, "driver-token", hourAhead));
    host.answer(false);
    assertEquals("Allow precise location to start trip tracking.", rejection(id));
    // On this second start, the first answer allows location and the second refuses notifications.
    // Neither start leaves a started-service intent behind.
    id = host.send("start", Host.trip(7, "driver-token", hourAhead));
    host.answer(true);
    host.answer(false);
    assertEquals("Allow notifications so active trip tracking stays visible.", rejection(id));
    assertNull(host.nextService());
  }

  @Test
  public void badInputAndAnotherPageReject() throws Exception {
    host.allow();
    // 2147483648 is one past Integer.MAX_VALUE (2147483647), so it is rejected like the fraction.
    // The expiresAt of 1000 ms after the epoch is long past.
    assertEquals("Trip load number is missing or invalid. Reopen your assigned load.", rejection(7.5, "driver-token", hourAhead));
    assertEquals("Trip load number is missing or invalid. Reopen your assigned load.", rejection(2147483648L, "driver-token", hourAhead));
    assertEquals("Trip token is missing or invalid. Sign in again.", rejection(7, "", hourAhead));
    assertEquals("Trip credentials have expired. Tap Start Trip to request new credentials.", rejection(7, "driver-token", 1000));
    // Even with valid input, a start is rejected once the WebView has loaded another origin.
    host.webView.loadUrl("https://elsewhere.example/");
    assertEquals("Open the secure Roadline site before starting a trip.", rejection(7, "driver-token", hourAhead));
    assertNull(host.nextService());
  }

  @Test
  public void statusGivesTheRunningTrip() throws Exception {
    host.startTrip(7, "driver-token", hourAhead);
    JSONObject status = host.call("status", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("running"));
    assertEquals(7, status.getInt("loadId"));
    // 0 because no fix has been uploaded yet.
    assertEquals(0, status.getLong("lastSent"));
    assertEquals("Waiting for a fresh GPS signal", status.getString("message"));
  }

  @Test
  public void theNotificationShowsTheMessageAndOpensTheApp() throws Exception {
    host.startTrip(7, "driver-token", hourAhead);
    Notification shown = host.notification();
    assertEquals("Roadline trip tracking is active", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Waiting for a fresh GPS signal", shown.extras.getString(Notification.EXTRA_TEXT));
    // Turning off the GPS provider in the shadow LocationManager, then idling, changes the
    // notification text.
    shadowOf(host.activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    host.idle();
    shown = host.notification();
    assertEquals("Turn on phone location to resume updates", shown.extras.getString(Notification.EXTRA_TEXT));
    // Sending the content intent records an activity start, which is read back from the shadow
    // application.
    shown.contentIntent.send();
    assertEquals(MainActivity.class.getName(), shadowOf(host.activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
  }
}
