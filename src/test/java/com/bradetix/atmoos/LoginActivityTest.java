/*
 * Covers the login screen: a known code opens MainActivity with the server's inciActiu, and a code
 * shorter than nine characters is refused at once. A code with an unknown centre is refused after
 * the server answers. With no network, an error appears and no request reaches the server.
 */
package com.bradetix.atmoos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ProvaApp {

    @Test
    public void unCodiConegutObreLaPantallaPrincipal() {
        MainActivity main = entra("08011ESOA");
        assertEquals("08011ESOA", main.idUsuari);
        // The test server's record for centre 0801 has inciActiu 1, and that value reaches
        // MainActivity.
        assertEquals(Integer.valueOf(1), main.inciActiu);
    }

    private LoginActivity provaCodi(String codi) {
        // Built without the launch intent; only the typed code and the click matter here.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etIdUsuari)).setText(codi);
        login.findViewById(R.id.btnEntrar).performClick();
        return login;
    }

    @Test
    public void unCodiCurtOUnCentreDesconegutEsRebutja() {
        provaCodi("0801");
        // The short code is refused synchronously, so the toast can be read at once.
        assertEquals(text(R.string.errorCodi), toast());

        provaCodi("09991ESOA");
        // The unknown centre needs a server round trip, so the test waits for the second toast.
        esperar(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(text(R.string.errorCodi), toast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void senseXarxaAvisaIEsQueda() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        provaCodi("08011ESOA");
        assertEquals(text(R.string.error_connect), toast());
        // @Before empties the request log, so zero requests shows the network check stops the
        // login before any connection.
        assertEquals(0, servidor.getPeticions().size());
    }
}
