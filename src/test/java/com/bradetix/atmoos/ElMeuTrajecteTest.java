/*
 * Checks the trip screen opened from the home icon. With a trip saved beforehand, it must show the
 * formatted outbound and return values and the per-pollutant totals, and it must link to the form
 * and family trips. A response that is not a trip shows errorTrajecte and hides the progress bar.
 * With no trip saved, the screen shows noTrajecte and returns to the home screen for the same
 * user.
 */
package com.bradetix.atmoos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** My trip (ElMeuTrajecte) from the home screen. */
public class ElMeuTrajecteTest extends ProvaApp {

    private static ElMeuTrajecte obre() {
        // Logs in with a code the test server knows and taps ivMeuTrajecte.
        entra("08011ESOA").findViewById(R.id.ivMeuTrajecte).performClick();
        return seguent(ElMeuTrajecte.class);
    }

    @Test
    public void mostraElTrajecteDesatIEnllacaAmbUnNouIAmbElsFamiliars() throws Exception {
        // Posts the trip straight to the test server before the screen opens, so the screen's
        // request finds a saved trip for 08011ESOA.
        envia("enviarTrajecte.php", "&idUsuari=08011ESOA"
                + "&modeTransportAnada=3&horaAnada=8:05&kmAnada=2.0&tempsAnada=10"
                + "&coAnada=16.576&covAnada=1.706&noxAnada=1.181&pmAnada=0.005"
                + "&modeTransportTornada=8&horaTornada=17:30&kmTornada=3.0&tempsTornada=15"
                + "&coTornada=1.152&covTornada=0.445&noxTornada=4.447&pmTornada=0.091&actualitzar=0");
        ElMeuTrajecte a = obre();
        // PM total is the last figure checked, so waiting for it (0.005 + 0.091 = 0.096) waits for
        // the loaded trip to be shown.
        esperar(() -> tv(a, R.id.tvPmTotal).equals("0.096"));

        assertEquals(text(R.string.cotxeGasolina), tv(a, R.id.tvModeTransportAnada));
        // The hour sent as 8:05 is shown zero-padded as 08:05 with an h suffix.
        assertEquals("08:05 h", tv(a, R.id.tvHoraAnada));
        assertEquals("2.0 km", tv(a, R.id.tvKmAnada));
        assertEquals("10 minuts", tv(a, R.id.tvTempsAnada));
        assertEquals(text(R.string.autobus), tv(a, R.id.tvModeTransportTornada));
        assertEquals("17:30 h", tv(a, R.id.tvHoraTornada));
        // Only the number before the first space is checked for the return distance.
        assertEquals("3.0", tv(a, R.id.tvKmTornada).split(" ")[0]);
        assertEquals("15 minuts", tv(a, R.id.tvTempsTornada));
        // Each row is outbound, return and total for one pollutant, with the total as the sum; for
        // example, CO is 16.576 + 1.152 = 17.728, shown to three decimals.
        String[][] figures = {
                {"16.576", "1.152", "17.728"}, {"1.706", "0.445", "2.151"},
                {"1.181", "4.447", "5.628"}, {"0.005", "0.091", "0.096"}};
        int[][] ids = {
                {R.id.tvCoAnada, R.id.tvCoTornada, R.id.tvCoTotal},
                {R.id.tvCovAnada, R.id.tvCovTornada, R.id.tvCovTotal},
                {R.id.tvNoxAnada, R.id.tvNoxTornada, R.id.tvNoxTotal},
                {R.id.tvPmAnada, R.id.tvPmTornada, R.id.tvPmTotal}};
        for (int i = 0; i < ids.length; i++)
            for (int j = 0; j < 3; j++) assertEquals(figures[i][j], tv(a, ids[i][j]));

        a.findViewById(R.id.tvCo).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Tapping the CO label opens an AlertDialog whose message is the coDes text.
        assertEquals(text(R.string.coDes), shadowOf((AlertDialog) d).getMessage().toString());

        a.findViewById(R.id.fab).performClick();
        // seguent consumes each started screen, so the two links are checked one after the other,
        // each carrying idUsuari.
        assertEquals("08011ESOA", seguent(Formulari.class).idUsuari);
        a.findViewById(R.id.tvTrajectesFamiliars).performClick();
        assertEquals("08011ESOA", seguent(TrajectesFamilia.class).idUsuari);
    }

    @Test
    public void unaRespostaQueNoEsUnTrajecteAvisa() throws Exception {
        MainActivity main = entra("08011ESOA");
        // Logs in first, against the usual server. From here on, every request gets HTTP 200 with
        // a PHP warning body instead of trip data.
        HttpServer error = respon(200, "<b>Warning</b>: mysqli_connect(): Too many connections");
        try {
            main.findViewById(R.id.ivMeuTrajecte).performClick();
            ElMeuTrajecte a = seguent(ElMeuTrajecte.class);
            esperar(() -> text(R.string.errorTrajecte).equals(toast()));
            assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        } finally {
            // Stops the override; the next @Before redirects URLs back to the shared server.
            error.stop(0);
        }
    }

    @Test
    public void senseTrajecteDesatAvisaITornaAlInici() {
        // The server is emptied by @Before, so no trip exists for this code.
        obre();
        esperar(() -> text(R.string.noTrajecte).equals(toast()));
        MainActivity main = seguent(MainActivity.class);
        assertEquals("08011ESOA", main.idUsuari);
        // The button is visible for 08011ESOA, which shows the returned MainActivity also received
        // that centre's inciActiu.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnPuntNegre).getVisibility());
    }
}
