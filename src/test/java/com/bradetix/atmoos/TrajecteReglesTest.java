/*
 * Checks the rules of the pupil trip screens by building each activity directly from an intent, as
 * the previous screen would send it. intent() assembles the extras, resultats() opens Resultats
 * with two legs, and comprova() compares all eighteen emission fields. noAvanca() asserts that a
 * tap on next shows one new toast with the given message and starts nothing. The tests cover
 * emissions per mode, form and map validation, and the dialog that updates an already saved trip.
 */
package com.bradetix.atmoos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TrajecteReglesTest extends ProvaApp {

    private static Intent intent(Class<?> classe, Object... extres) {
        // Every intent carries the test user, so screens that save or look up data have an id.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), classe).putExtra("idUsuari", "08011ESOA");
        // Takes keys at even positions and values after them; Integer and Double keep their type,
        // any other value is cast to String.
        for (int k = 0; k < extres.length; k += 2) {
            Object v = extres[k + 1];
            if (v instanceof Integer) i.putExtra((String) extres[k], (Integer) v);
            else if (v instanceof Double) i.putExtra((String) extres[k], (Double) v);
            else i.putExtra((String) extres[k], (String) v);
        }
        return i;
    }

    /** Resultats as MapaTornada opens it. */
    private static Resultats resultats(int modeAnada, double kmAnada, int modeTornada, double kmTornada) {
        // Fixes sex, age, times and minutes so only the modes and km vary between cases.
        return Robolectric.buildActivity(Resultats.class, intent(Resultats.class, "sexe", 1, "edat", 11,
                "modeTransportAnada", modeAnada, "horaAnada", "8:00", "kmAnada", kmAnada, "tempsAnada", 10,
                "modeTransportTornada", modeTornada, "horaTornada", "14:00", "kmTornada", kmTornada,
                "tempsTornada", 10)).setup().get();
    }

    /**
     * Order is six outward fields, six return fields, then six totals; comprova expects its
     * figures in this same order.
     */
    private static final int[] EMISSIONS = {R.id.tvCoAnada, R.id.tvCovAnada, R.id.tvNoxAnada, R.id.tvPmAnada,
            R.id.tvCo2Anada, R.id.tvCo2eqAnada, R.id.tvCoTornada, R.id.tvCovTornada, R.id.tvNoxTornada,
            R.id.tvPmTornada, R.id.tvCo2Tornada, R.id.tvCo2eqTornada, R.id.tvCoTotal, R.id.tvCovTotal,
            R.id.tvNoxTotal, R.id.tvPmTotal, R.id.tvCo2Total, R.id.tvCo2eqTotal};

    private static void comprova(Resultats r, String mA, String mT, String... xifres) {
        assertEquals(mA, tv(r, R.id.tvModeTransportAnada));
        assertEquals(mT, tv(r, R.id.tvModeTransportTornada));
        for (int i = 0; i < EMISSIONS.length; i++) assertEquals(xifres[i], tv(r, EMISSIONS[i]));
    }

    @Test
    public void resultatsCalculaEmissionsITotalsSegonsElMode() {
        // On foot outward and diesel car for 10 km back: the outward figures are zero, so the
        // totals equal the return leg.
        comprova(resultats(1, 2.0, 4, 10.0), text(R.string.aPeu), text(R.string.cotxeDiesel),
                "0", "0", "0", "0", "0", "0",
                "2.184", "0.362", "7.421", "0.428", "1951.500", "1979.195",
                "2.184", "0.362", "7.421", "0.428", "1951.500", "1979.195");
        // Bus for 4 km and metro for 6 km: CO2 totals 322.960 + 319.320 = 642.280, and CO2eq
        // 334.894 + 319.320 = 654.214.
        comprova(resultats(8, 4.0, 9, 6.0), text(R.string.autobus), text(R.string.metro),
                "1.536", "0.593", "5.929", "0.121", "322.960", "334.894",
                "0", "0", "0", "0", "319.320", "319.320",
                "1.536", "0.593", "5.929", "0.121", "642.280", "654.214");
    }

    private static void noAvanca(Activity a, int missatge) {
        // Counting toasts proves a new one appeared; toast() alone could return an earlier one
        // with the same text.
        int abans = ShadowToast.shownToastCount();
        a.findViewById(R.id.fab).performClick();
        assertEquals(abans + 1, ShadowToast.shownToastCount());
        assertEquals(text(missatge), toast());
        // peekNextStartedActivity does not consume the queue, so the first real start is still
        // there for getNextStartedActivity later.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void formulariIncompletONoAvancaICompletObreMapaAnada() {
        Formulari f = Robolectric.buildActivity(Formulari.class, intent(Formulari.class)).setup().get();
        EditText edat = f.findViewById(R.id.etEdat);
        edat.setText("12");
        noAvanca(f, R.string.errorForm);                      // no sex chosen
        f.findViewById(R.id.rbSexe3).performClick();
        f.findViewById(R.id.rbAcompanyatSi).performClick();
        // Ages "0", "100" and an empty field are all rejected even with sex and accompaniment set.
        for (String e : new String[]{"0", "100", ""}) {
            edat.setText(e);
            noAvanca(f, R.string.errorForm);
        }
        // Age "1" passes, and the extras carry sex 3, age 1 and accompanied 1.
        edat.setText("1");
        f.findViewById(R.id.fab).performClick();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MapaAnada.class.getName(), i.getComponent().getClassName());
        assertEquals(3, i.getIntExtra("sexe", 0));
        assertEquals(1, i.getIntExtra("edat", 0));
        assertEquals(1, i.getIntExtra("acompanyat", 0));
    }

    @Test
    public void mapesSenseModeOSenseHoraNoAvancen() {
        MapaAnada anada = Robolectric.buildActivity(MapaAnada.class,
                intent(MapaAnada.class, "sexe", 1, "edat", 11)).setup().get();
        anada.findViewById(R.id.fabCalcularRuta).performClick();
        assertEquals(text(R.string.seleccionarTransport), toast());
        // A calculation without a mode leaves next hidden.
        assertEquals(View.GONE, anada.findViewById(R.id.fab).getVisibility());
        tria(anada, R.id.spinnerModeTransportAnada, 2);
        noAvanca(anada, R.string.errorHora);                  // no time
        // Spinner position 0 counts as no mode, so a time alone still gets errorHora.
        tria(anada, R.id.spinnerModeTransportAnada, 0);
        triaHora(anada, 8, 0);
        noAvanca(anada, R.string.errorHora);                  // no mode

        MapaTornada tornada = Robolectric.buildActivity(MapaTornada.class, intent(MapaTornada.class,
                "modeTransportAnada", 2, "horaAnada", "8:00", "kmAnada", 1.0, "tempsAnada", 5)).setup().get();
        // The return map applies the same rule: no time, then no mode, each rejected with
        // errorHora.
        noAvanca(tornada, R.string.errorHora);                // no time
        tria(tornada, R.id.spinnerModeTransportTornada, 0);
        triaHora(tornada, 14, 0);
        noAvanca(tornada, R.string.errorHora);                // no mode
    }

    @Test
    public void unTrajecteRepetitPreguntaIActualitza() throws Exception {
        // Stores a trip first, so the next send finds one already saved and asks before replacing
        // it.
        assertEquals("ok", envia("enviarTrajecte.php", "&idUsuari=08011ESOA&modeTransportAnada=1&actualitzar=0"));
        Resultats r = resultats(3, 1.0, 8, 2.0);
        r.findViewById(R.id.fab).performClick();
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.alertActualitzarTrajecte), shadowOf(pregunta).getMessage().toString());
        // Until the user confirms, the stored trip keeps its first mode.
        assertEquals("1", servidor.getTrajecte("08011ESOA").get("modeTransportAnada"));

        pregunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> text(R.string.ok2).equals(toast()));
        assertEquals("1", servidor.getTrajecte("08011ESOA").get("actualitzar"));
        assertEquals("3", servidor.getTrajecte("08011ESOA").get("modeTransportAnada"));
        // Confirming sends again with actualitzar=1; bus for 2.0 km gives 0.768 CO, twice the
        // 0.384 per km seen in the 4 km bus case.
        assertEquals("0.768", servidor.getTrajecte("08011ESOA").get("coTornada"));
        Intent inici = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), inici.getComponent().getClassName());
    }
}
