/*
 * Tests TrajectesFamilia, which fetches the user's family trips from the server into a ListView,
 * where tapping a row opens a dialog with that trip's figures. The first test stores two trips
 * through envia, opens the screen as the link from ElMeuTrajecte would, and checks each row's text
 * and dialog. The second swaps in a server that answers 500 and expects an error toast and no
 * adapter. fila and xifres flatten a row or dialog into one string for comparison.
 */
package com.bradetix.atmoos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The family trips stored for the user, as a list whose rows open their figures. */
public class TrajectesFamiliaTest extends ProvaApp {

    private static String t(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String fila(View v) {
        // Row text is joined with "|" between groups, while sex with age and time with km and
        // minutes are already combined by the row's own text.
        return t(v, R.id.tvTipusTrajecte) + "|" + t(v, R.id.tvFrequencia) + "|" + t(v, R.id.tvSexe)
                + t(v, R.id.tvEdat) + "|" + t(v, R.id.tvModeTransport) + "|" + t(v, R.id.tvHora)
                + t(v, R.id.tvKm) + t(v, R.id.tvTemps);
    }

    private static String xifres(Dialog d) {
        View v = d.getWindow().getDecorView();
        // Only the first four figures of the dialog are compared.
        return t(v, R.id.tvCoAnada) + " " + t(v, R.id.tvCovAnada) + " " + t(v, R.id.tvNoxAnada) + " " + t(v, R.id.tvPmAnada);
    }

    @Test
    public void llistaElsTrajectesFamiliarsIUnaFilaMostraLesSevesXifres() throws Exception {
        envia("enviarTrajecteFamilia.php", "&idUsuari=08011ESOA&tipusTrajecte=1&frequencia=2&sexe=1&edat=40"
                + "&acompanyat=0&modeTransportAnada=9&horaTrajecte=8:05&kmAnada=3.2&temps=12"
                + "&coAnada=0&covAnada=0&noxAnada=0&pmAnada=0&co2Anada=170.304&co2eqAnada=170.304&actualitzar=0");
        envia("enviarTrajecteFamilia.php", "&idUsuari=08011ESOA&tipusTrajecte=3&frequencia=4&sexe=2&edat=67"
                + "&acompanyat=1&modeTransportAnada=8&horaTrajecte=17:30&kmAnada=5.0&temps=20"
                + "&coAnada=1.921&covAnada=0.742&noxAnada=7.411&pmAnada=0.151&co2Anada=403.7&co2eqAnada=418.618&actualitzar=0");

        // the intent ElMeuTrajecte's tvTrajectesFamiliars link sends
        Intent enllac = new Intent(RuntimeEnvironment.getApplication(), TrajectesFamilia.class)
                .putExtra("idUsuari", "08011ESOA");
        TrajectesFamilia a = Robolectric.buildActivity(TrajectesFamilia.class, enllac).setup().get();
        ListView llista = a.findViewById(R.id.listView);
        // The list is filled after an asynchronous fetch, so the test waits for an adapter.
        esperar(() -> llista.getAdapter() != null);
        ListAdapter ad = llista.getAdapter();
        assertEquals(2, ad.getCount());

        View f0 = ad.getView(0, null, llista);
        // Type 1 shows as "Laboral", frequency 2 as weekly, sex 1 as dona, and the hour is padded
        // to "08:05".
        assertEquals("Laboral|1 o més vegades per setmana|" + text(R.string.dona) + " / 40 anys|"
                + text(R.string.metro) + "|08:05 h / 3.2 km / 12 m", fila(f0));
        View f1 = ad.getView(1, null, llista);
        assertEquals("Compres|1 o més vegades a l'any|" + text(R.string.home) + " / 67 anys|"
                + text(R.string.autobus) + "|17:30 h / 5.0 km / 20 m", fila(f1));

        // Opens the second trip first, so a dialog that kept the previous figures would fail the
        // check.
        llista.performItemClick(f1, 1, ad.getItemId(1));
        assertEquals("1.921 0.742 7.411 0.151", xifres(ShadowDialog.getLatestDialog()));
        llista.performItemClick(f0, 0, ad.getItemId(0));
        // Figures sent as "0" are shown as "0.0".
        assertEquals("0.0 0.0 0.0 0.0", xifres(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void unErrorDelServidorAvisaINoOmpleLaLlista() throws Exception {
        // The substitute server answers every request with 500; it is stopped in finally.
        HttpServer error = respon(500, "Internal Server Error");
        try {
            TrajectesFamilia a = Robolectric.buildActivity(TrajectesFamilia.class, new Intent(RuntimeEnvironment.getApplication(),
                    TrajectesFamilia.class).putExtra("idUsuari", "08011ESOA")).setup().get();
            esperar(() -> toast() != null);
            // A failed fetch shows the JSON parse error toast and never sets an adapter.
            assertEquals("Ocurrió un error de Parsing Json", toast());
            assertNull(((ListView) a.findViewById(R.id.listView)).getAdapter());
        } finally {
            error.stop(0);
        }
    }
}
