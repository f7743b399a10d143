/*
 * Covers the family trip path: Formulari switched to family mode with trip type and frequency,
 * then MapaFamilia for one leg, then ResultatsFamilia, which shows the emissions and saves the
 * trip under the user's family trips. formulariFamilia fills the form, mapa() opens the map with
 * type 3 and frequency 2 and waits for the page, and pagina plays the page's route callback. The
 * tests check validation on both screens, the stored fields, and emission figures by mode.
 */
package com.bradetix.atmoos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** A family member's trip, Formulari as family -> MapaFamilia -> ResultatsFamilia. */
public class TrajecteFamiliarTest extends ProvaApp {

    /** Home -> Formulari, family path with sex 2, age 45, not accompanied and the given spinners. */
    private static Formulari formulariFamilia(int tipus, int frequencia) {
        entra("08011ESOA").findViewById(R.id.btnEnviarTrajecte).performClick();
        Formulari f = seguent(Formulari.class);
        // Choosing family reveals the family section, which holds the trip type and frequency
        // spinners.
        f.findViewById(R.id.familiar).performClick();
        assertEquals(View.VISIBLE, f.findViewById(R.id.seccioFamilia).getVisibility());
        tria(f, R.id.spinnerTipusTrajecte, tipus);
        tria(f, R.id.spinnerFrequencia, frequencia);
        f.findViewById(R.id.rbSexe2).performClick();
        ((EditText) f.findViewById(R.id.etEdat)).setText("45");
        f.findViewById(R.id.rbAcompanyatNo).performClick();
        return f;
    }

    /** The map page reporting its route through the "Android" object the app registered. */
    private static void pagina(WebView w, String km, String temps) throws Exception {
        // Sends fixed coordinates and a route name, with only km and minutes varying between
        // calls.
        paginaRetorna(w, "2.15", "41.39", "2.1699", "41.3879", "ruta", km, temps);
    }

    private static Intent seguentIntent() {
        // Takes the next started activity from the application shadow, consuming it, so each call
        // sees a new start or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static MapaFamilia mapa() {
        formulariFamilia(3, 2).findViewById(R.id.fab).performClick();
        MapaFamilia m = seguent(MapaFamilia.class);
        WebView w = m.findViewById(R.id.webview);
        esperar(() -> String.valueOf(shadowOf(w).getLastLoadedUrl())
                .endsWith("calcularTrajecteFamilia.php?y=41.3879&x=2.1699"));
        return m;
    }

    @Test
    public void unTrajecteEnMetroEsDesaAlsTrajectesDeLaFamilia() throws Exception {
        MapaFamilia m = mapa();
        WebView w = m.findViewById(R.id.webview);
        // Mode 9 is the metro, and calculating then asks the page for a 'TRANSIT' route.
        tria(m, R.id.spinnerModeTransportAnada, 9);
        triaHora(m, 8, 5);
        m.findViewById(R.id.fabCalcularRuta).performClick();
        assertTrue(shadowOf(w).getLastLoadedUrl().contains("'TRANSIT'"));
        assertEquals(View.GONE, m.findViewById(R.id.fab).getVisibility());
        // showDialogError2 is a different page error from the pupil maps; it yields
        // errorPuntInicialFinal.
        paginaCrida(w, "showDialogError2");
        assertEquals(text(R.string.errorPuntInicialFinal), toast());
        pagina(w, "3.2", "12");
        assertEquals(View.VISIBLE, m.findViewById(R.id.fab).getVisibility());
        m.findViewById(R.id.fab).performClick();

        ResultatsFamilia r = seguent(ResultatsFamilia.class);
        assertEquals(text(R.string.metro), tv(r, R.id.tvModeTransportAnada));
        assertEquals("8:05 h", tv(r, R.id.tvHoraAnada));
        // The results screen formats km with two decimals and a unit ("3.20 km"), while the server
        // later stores "3.2".
        assertEquals("3.20 km", tv(r, R.id.tvKmAnada));
        assertEquals("12 minuts", tv(r, R.id.tvTempsAnada));
        // Metro gives CO2 but no CO; here 3.2 km yields 170.304, which is 53.22 per km.
        assertEquals("170.304", tv(r, R.id.tvCo2Anada));
        assertEquals("0", tv(r, R.id.tvCoAnada));
        r.findViewById(R.id.fab).performClick();

        esperar(() -> text(R.string.ok1).equals(toast()));
        // Saving returns to home once the ok1 toast has shown.
        assertEquals(MainActivity.class.getName(), seguentIntent().getComponent().getClassName());
        List<Map<String, String>> desats = servidor.getTrajectesFamilia("08011ESOA");
        assertEquals(1, desats.size());
        Map<String, String> t = desats.get(0);
        assertEquals("9", t.get("modeTransportAnada"));
        assertEquals("3", t.get("tipusTrajecte"));
        assertEquals("2", t.get("frequencia"));
        assertEquals("2", t.get("sexe"));
        assertEquals("45", t.get("edat"));
        assertEquals("8:05", t.get("horaTrajecte"));
        assertEquals("3.2", t.get("kmAnada"));
        assertEquals("170.304", t.get("co2Anada"));
    }

    @Test
    public void senseTipusOSenseFrequenciaElFormulariNoAvanca() {
        // Position 0 of the type spinner counts as no choice; the form shows errorForm and starts
        // nothing.
        formulariFamilia(0, 2).findViewById(R.id.fab).performClick();
        assertEquals(text(R.string.errorForm), toast());
        assertNull(seguentIntent());

        // The same holds for a frequency left at position 0.
        formulariFamilia(3, 0).findViewById(R.id.fab).performClick();
        assertEquals(text(R.string.errorForm), toast());
        assertNull(seguentIntent());
    }

    @Test
    public void senseModeOSenseHoraElMapaNoAvanca() throws Exception {
        MapaFamilia m = mapa();
        triaHora(m, 8, 5);
        m.findViewById(R.id.fabCalcularRuta).performClick();
        // With no mode chosen, calculating shows seleccionarTransport, and next then reports
        // errorHora.
        assertEquals(text(R.string.seleccionarTransport), toast());
        m.findViewById(R.id.fab).performClick();
        assertEquals(text(R.string.errorHora), toast());
        assertNull(seguentIntent());

        // Starts again from home, so the first half's state does not carry over.
        m = mapa();
        tria(m, R.id.spinnerModeTransportAnada, 9);
        m.findViewById(R.id.fabCalcularRuta).performClick();
        pagina(m.findViewById(R.id.webview), "3.2", "12");
        m.findViewById(R.id.fab).performClick();
        // A route and a mode but no time still block next with errorHora.
        assertEquals(text(R.string.errorHora), toast());
        assertNull(seguentIntent());
    }

    @Test
    public void resultatsFamiliaCalculaLesEmissionsSegonsElMode() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ResultatsFamilia.class)
                .putExtra("idUsuari", "08011ESOA").putExtra("modeTransportAnada", 3).putExtra("kmAnada", 2.0);
        ResultatsFamilia r = Robolectric.buildActivity(ResultatsFamilia.class, i).setup().get();
        assertEquals(text(R.string.cotxeGasolina), tv(r, R.id.tvModeTransportAnada));
        int[] camps = {R.id.tvCoAnada, R.id.tvCovAnada, R.id.tvNoxAnada, R.id.tvPmAnada, R.id.tvCo2Anada, R.id.tvCo2eqAnada};
        // Petrol-car figures for 2.0 km, in the order of the camps array: CO, COV, NOx, PM, CO2,
        // CO2eq.
        String[] gasolina = {"16.576", "1.706", "1.181", "0.005", "438.680", "446.602"};
        for (int k = 0; k < camps.length; k++) assertEquals(gasolina[k], tv(r, camps[k]));
        assertEquals(text(R.string.fraseCotxeGasolina), tv(r, R.id.tvFrasesTransport));

        // putExtra changes the same intent, so this build keeps the 2.0 km and switches to mode 1
        // (on foot), for which every figure is "0".
        r = Robolectric.buildActivity(ResultatsFamilia.class, i.putExtra("modeTransportAnada", 1)).setup().get();
        assertEquals(text(R.string.aPeu), tv(r, R.id.tvModeTransportAnada));
        for (int camp : camps) assertEquals("0", tv(r, camp));
        // On foot still shows a phrase.
        assertEquals(View.VISIBLE, r.findViewById(R.id.tvFrasesTransport).getVisibility());
    }
}
