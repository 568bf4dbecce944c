/*
 * Starts the Capacitor bridge activity, registering Actualizador before super.onCreate builds the
 * bridge.
 */
package com.callarix.matetotal;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(Actualizador.class);
    super.onCreate(savedInstanceState);
  }

}
