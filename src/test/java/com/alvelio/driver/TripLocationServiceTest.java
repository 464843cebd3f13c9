/*
 * Runs TripLocationService against the local trips stub. Tests move the main looper's clock,
 * inject GPS fixes, then poll in real time until the service's network thread has reached the
 * server. They check the uploaded JSON, the service's static running, message and lastSent fields,
 * whether the service stopped itself and whether its notification is gone. Each test closes the
 * host and then stops the server.
 */
package com.alvelio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.TripsServer;

/** Jobs 3 and 4: the service driven as Android drives it, against the stubs/ trips API. */
@RunWith(RobolectricTestRunner.class)
public class TripLocationServiceTest {
  /**
   * Created before the Host, so the stub is listening before the app launches.
   */
  private final TripsServer server = new TripsServer(Map.of("7", "driver-token"));
  private final Host host = new Host();
  private final long hourAhead = System.currentTimeMillis() + 3_600_000;

  /**
   * Declared because the server's constructor throws a checked exception, and Java makes every
   * constructor declare the checked exceptions that field initializers throw.
   */
  public TripLocationServiceTest() throws Exception { }

  @After
  public void close() {
    host.close();
    server.stop();
  }

  /** Time passing on the phone; the service's first upload waits a minute after the phone's boot. */
  private void pass(int seconds) {
    // idleFor moves Robolectric's clock forward and runs main-looper tasks that fall due in that
    // span; real time does not pass.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** The phone's GPS giving a fix taken now. */
  private void fix() {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(41.8781);
    fix.setLongitude(-87.6298);
    fix.setAccuracy(8);
    fix.setSpeed(20);
    fix.setBearing(90);
    fix.setTime(1764576000000L);
    // Stamped with the current elapsed time so the service sees a fresh fix.
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(host.activity.getSystemService(LocationManager.class)).simulateLocation(fix);
    host.idle();
  }

  @Test
  public void aFreshFixIsSentOnceWithTheBearerToken() throws Exception {
    assertEquals(710, shadowOf(host.startTrip(7, "driver-token", hourAhead)).getLastForegroundNotificationId());
    pass(60);
    fix();
    host.await(() -> TripLocationService.lastSent > 0);
    // The expected body shows the 20 m/s speed sent as about 44.74 mph, the fix time in epoch
    // milliseconds sent as a UTC ISO-8601 timestamp, and accuracy and bearing passed on unchanged.
    assertEquals("[{\"latitude\":41.8781,\"longitude\":-87.6298,\"accuracy_meters\":8,\"gps_timestamp\":\"2025-12-01T08:00:00Z\","
        + "\"tracking_method\":\"mobile_app\",\"is_automatic\":true,\"speed_mph\":44.738800000000005,\"heading\":90}]", server.fixes.toString());
    JSONObject status = host.call("status", "{}").getJSONObject("data");
    assertEquals("Location sent · Load 7", status.getString("message"));
    assertEquals(TripLocationService.lastSent, status.getLong("lastSent"));
    // Thirty more seconds stay short of another minute, so there is still only one upload.
    pass(30);
    assertEquals(1, server.fixes.size());
  }

  @Test
  public void aKeptFixIsSentEachMinuteUntilItIsStale() throws Exception {
    host.startTrip(7, "driver-token", hourAhead);
    pass(60);
    fix();
    host.await(() -> server.fixes.size() == 1);
    pass(60);
    host.await(() -> server.fixes.size() == 2);
    pass(60);
    // 200 ms of real time gives the network thread a chance to send a third fix, if one were sent,
    // before the count is checked.
    Thread.sleep(200);
    assertEquals(2, server.fixes.size());
    assertEquals("Waiting for a fresh GPS signal", TripLocationService.message);
  }

  @Test
  public void anEndedAuthorizationEndsTheTrip() throws Exception {
    // "old-token" is not the stub's token for load 7, so the upload gets a 401.
    TripLocationService service = host.startTrip(7, "old-token", hourAhead);
    pass(60);
    fix();
    host.await(() -> !TripLocationService.running);
    assertEquals("Trip authorization ended. Reopen Roadline.", TripLocationService.message);
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertNull(host.notification());
  }

  @Test
  public void stopFromThePageEndsTheTripOnTheServer() throws Exception {
    TripLocationService service = host.startTrip(7, "driver-token", hourAhead);
    assertTrue(host.call("stop", "{}").getBoolean("success"));
    // The page's stop only queues an intent for the service; deliver() runs it, and the server's
    // DELETE removes load 7 from open.
    host.deliver();
    host.await(() -> server.open.isEmpty());
    assertEquals("Tracking stopped", TripLocationService.message);
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertNull(host.notification());
  }

  @Test
  public void theEndTripActionAndExpiryEndTheTrip() throws Exception {
    host.startTrip(7, "driver-token", hourAhead);
    Notification.Action end = host.notification().actions[0];
    assertEquals("End Trip", end.title);
    end.actionIntent.send();
    host.deliver();
    host.await(() -> server.open.isEmpty());
    // Load 8 must be known to the stub for the second trip. Its expiry is 1.5 s ahead, the 1.6 s
    // real sleep passes it, and pass(30) then runs the timed work that ends the trip on the
    // server.
    server.open.put("8", "driver-token");
    host.startTrip(8, "driver-token", System.currentTimeMillis() + 1500);
    Thread.sleep(1600);
    pass(30);
    host.await(() -> server.open.isEmpty());
    assertEquals("Trip expired. Reopen Roadline to start again.", TripLocationService.message);
  }
}
