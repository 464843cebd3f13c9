/*
 * Manual run of the app against the trips stub. It opens one load with a token, taken from the
 * load and token properties (7 and driver-token by default), prints the page URL and the status
 * reply, then shuts down the activity and the server.
 */
package com.alvelio.driver;

import java.util.Map;

import stubs.TripsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on its host here, out of the default test run: MainActivity under Robolectric, with
 * stubs/TripsServer.java serving one load. mvn -B test -Dtest=Start -Dload=7 -Dtoken=driver-token
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    TripsServer server = new TripsServer(Map.of(System.getProperty("load", "7"), System.getProperty("token", "driver-token")));
    Host host = new Host();
    System.out.println("Page: " + host.webView.getUrl());
    System.out.println("TripLocation.status(): " + host.call("status", "{}"));
    host.close();
    server.stop();
  }
}
