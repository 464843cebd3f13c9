package com.alvelio.driver;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Registers the app-owned plugin with the Capacitor bridge. */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle state) {
    // Plugins must be registered before super.onCreate builds the bridge.
    registerPlugin(TripLocationPlugin.class);
    super.onCreate(state);
  }
}
