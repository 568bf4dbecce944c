/*
 * Builds MainActivity under Robolectric and checks that its bridge has a web view and registers
 * "Actualizador" as an instance of the Actualizador class, the setup ActualizadorTest relies on.
 */
package com.callarix.matetotal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void arrancaElPuenteConElActualizador() {
    MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge puente = actividad.getBridge();
    assertNotNull(puente.getWebView());
    assertEquals(Actualizador.class, puente.getPlugin("Actualizador").getInstance().getClass());
  }
}
