/*
 * Runs one pupil's full trip: the Formulari with sex, age and accompaniment, then the outward map
 * (MapaAnada) and the return map (MapaTornada), each through tram(), then Resultats, which shows
 * the emissions and saves the trip. tram() holds the per-leg rules: the next button appears only
 * after the page returns a route and hides again when a new calculation fails. The single test
 * then checks the stored trip field by field and that the app returns home.
 */
package com.bradetix.atmoos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

public class TrajecteAlumneTest extends ProvaApp {

    /** One leg on a map screen: mode, time, route calculated by the page, then next. */
    private static void tram(Activity a, int spinner, int webId, int mode, int h, int min,
                             String funcio, String... ruta) throws Exception {
        WebView web = a.findViewById(webId);
        // Waits until the leg's map page has loaded at the default centre before touching its
        // controls.
        esperar(() -> String.valueOf(shadowOf(web).getLastLoadedUrl())
                .endsWith("/academic/app/calcularTrajecte.php?y=41.3879&x=2.1699"));
        tria(a, spinner, mode);
        triaHora(a, h, min);
        // Calculating loads a javascript: URL that calls the page function with 'DRIVING'; the
        // assertion checks the exact function name for each leg.
        a.findViewById(R.id.fabCalcularRuta).performClick();
        assertEquals("javascript:" + funcio + "(directionsService, directionsDisplay, 'DRIVING');",
                shadowOf(web).getLastLoadedUrl());
        // Next shows only once the page has given the route, and a new calculation with no route hides it again.
        assertEquals(View.GONE, a.findViewById(R.id.fab).getVisibility());
        // The route values go back through the page callback; on the outward leg the test reads
        // "2.1", "41.4", "rutaAnada", "3.0", "12" as startLng, route line, km and minutes.
        paginaRetorna(web, ruta);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab).getVisibility());
        a.findViewById(R.id.fabCalcularRuta).performClick();
        // A failed calculation (showDialogError) shows errorNoResults and hides next, so a stale
        // route cannot be submitted.
        paginaCrida(web, "showDialogError");
        assertEquals(text(R.string.errorNoResults), toast());
        assertEquals(View.GONE, a.findViewById(R.id.fab).getVisibility());
        // The route is returned again so next reappears before the final tap.
        paginaRetorna(web, ruta);
        a.findViewById(R.id.fab).performClick();
    }

    @Test
    public void unAlumneFaElTrajecteIEsDesa() throws Exception {
        entra("08011ESOA").findViewById(R.id.btnEnviarTrajecte).performClick();

        Formulari form = seguent(Formulari.class);
        // The centre name arrives asynchronously, so the test waits for it before checking course
        // and class.
        esperar(() -> tv(form, R.id.tvInsti).equals("Institut del Parc"));
        assertEquals(text(R.string.eso1), tv(form, R.id.tvCurs));
        assertEquals(text(R.string.linia) + " A", tv(form, R.id.tvClasse));
        form.findViewById(R.id.rbSexe2).performClick();
        ((EditText) form.findViewById(R.id.etEdat)).setText("12");
        form.findViewById(R.id.rbAcompanyatNo).performClick();
        form.findViewById(R.id.fab).performClick();

        // Mode 3 at 8:05 on the outward leg; Resultats later shows it as a petrol car
        // (cotxeGasolina).
        tram(seguent(MapaAnada.class), R.id.spinnerModeTransportAnada, R.id.webview, 3, 8, 5,
                "calculateAndDisplayRoute", "2.1", "41.4", "rutaAnada", "3.0", "12");
        // Mode 6 at 17:30 on the return leg; Resultats shows it as a motorbike.
        tram(seguent(MapaTornada.class), R.id.spinnerModeTransportTornada, R.id.webviewTornada, 6, 17, 30,
                "calculateAndDisplayRouteTornada", "2.2", "41.5", "rutaTornada", "2.0", "9");

        Resultats res = seguent(Resultats.class);
        assertEquals(text(R.string.cotxeGasolina), tv(res, R.id.tvModeTransportAnada));
        assertEquals(text(R.string.moto), tv(res, R.id.tvModeTransportTornada));
        assertEquals("24.865", tv(res, R.id.tvCoAnada));
        assertEquals("16.714", tv(res, R.id.tvCoTornada));
        // Totals add the two legs: 24.865 + 16.714 = 41.579 CO, and for CO2 658.020 + 220.120 =
        // 878.140.
        assertEquals("41.579", tv(res, R.id.tvCoTotal));
        assertEquals("878.140", tv(res, R.id.tvCo2Total));
        res.findViewById(R.id.fab).performClick();

        esperar(() -> text(R.string.ok1).equals(toast()));
        Map<String, String> t = servidor.getTrajecte("08011ESOA");
        // Expected pairs of key and stored value; the times are stored without padding the hour
        // ("8:05").
        String[] esperat = {"sexe", "2", "edat", "12", "acompanyat", "0",
                "modeTransportAnada", "3", "horaAnada", "8:05", "kmAnada", "3.0", "tempsAnada", "12",
                "startLng", "2.1", "rutaLineAnada", "rutaAnada",
                "modeTransportTornada", "6", "horaTornada", "17:30", "kmTornada", "2.0", "tempsTornada", "9",
                "endLat", "41.5", "rutaLineTornada", "rutaTornada",
                "coAnada", "24.865", "coTornada", "16.714", "co2Anada", "658.020", "co2Tornada", "220.120"};
        // Walks the array two at a time, and uses the key as the assertion message so a failure
        // names the field.
        for (int i = 0; i < esperat.length; i += 2) assertEquals(esperat[i], esperat[i + 1], t.get(esperat[i]));
        Intent inici = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), inici.getComponent().getClassName());
        int tornaAInici = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masks the intent's flags so only CLEAR_TOP and SINGLE_TOP are checked and other flags
        // may be present.
        assertEquals(tornaAInici, inici.getFlags() & tornaAInici);
        assertTrue(res.isFinishing());
    }
}
