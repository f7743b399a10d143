/*
 * Checks the home screen reached by logging in. It shows the user's code, and btnPuntNegre is
 * visible only for the centre with inciActiu set. Logout starts a fresh LoginActivity task, the
 * info icon opens InfoApp with an up button, and the links icon hands a view intent for the
 * resources page to the browser.
 */
package com.bradetix.atmoos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends ProvaApp {

    @Test
    public void laPantallaPrincipalMostraElCodiIPuntNegreNomesAmbInciActiu() {
        MainActivity main = entra("08011ESOA");
        assertEquals("08011ESOA", ((TextView) main.findViewById(R.id.tvIdUsuari)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnPuntNegre).getVisibility());

        // The server's record for centre 0802 leads to btnPuntNegre being GONE.
        main = entra("08021ESOA");
        assertEquals("08021ESOA", ((TextView) main.findViewById(R.id.tvIdUsuari)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.btnPuntNegre).getVisibility());
    }

    @Test
    public void elMenuTancaLaSessioIBuidaLaPila() {
        MainActivity main = entra("08011ESOA");
        // The PopupMenu only supplies a Menu instance for onCreateOptionsMenu to fill, so the
        // logout item can be selected directly.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.tvIdUsuari)).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.menu_logout));
        // peek leaves the intent queued for seguent, which then builds the login screen from it.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertNotNull(i);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masked so that only the two flags are checked, whatever other flags the intent carries.
        assertEquals(flags, i.getFlags() & flags);
        LoginActivity login = seguent(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.etIdUsuari).getVisibility());
    }

    @Test
    public void laIconaInfoObreLaInformacioDeLApp() {
        entra("08011ESOA").findViewById(R.id.ivInfo).performClick();
        InfoApp info = seguent(InfoApp.class);
        assertEquals(text(R.string.infoApp), ((TextView) info.findViewById(R.id.tvInfo)).getText().toString());
        // The up arrow is on when the DISPLAY_HOME_AS_UP bit is set, which
        // setDisplayHomeAsUpEnabled(true) does in InfoApp.
        assertTrue((info.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void laIconaEnllacosObreElsRecursosAlNavegador() {
        entra("08011ESOA").findViewById(R.id.ivLinks).performClick();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The expected URI includes the fragment, so the link opens at that section.
        assertEquals(Uri.parse("https://app-host.example/academic/recursos.php#recursos"), i.getData());
    }
}
