/*
 * Exercises the involvement survey. Each of five rating bars sets a mark of twice its stars,
 * coloured by range. Factor checkboxes are sent as a list, and factor 5 reveals a free-text field.
 * The fab posts everything to enviarImplicat and returns home with ok1_form. A second answer from
 * the same user asks for confirmation before updating. A missing rating blocks sending, and lack
 * of network stops the survey from opening. The centre part of the code decides which survey class
 * opens.
 */
package com.bradetix.atmoos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ImplicatTest extends ProvaApp {

    /**
     * BARRES, NOTES and CAMPS are parallel: index i is the bar, the mark view and the server field
     * of the same question.
     */
    private static final int[] BARRES = {R.id.rbBarri, R.id.rbCiutat, R.id.rbSalut, R.id.rbEntendre, R.id.rbUtilitzacio};
    private static final int[] NOTES = {R.id.tvNotaBarri, R.id.tvNotaCiutat, R.id.tvNotaSalut, R.id.tvNotaEntendre, R.id.tvNotaUtilitzacio};
    private static final String[] CAMPS = {"barri", "ciutat", "salut", "entendre", "utilitzacio"};

    /**
     * seguent checks that the started screen is exactly the given class.
     */
    private static Implicat enquesta(String codi, Class<? extends Implicat> classe) {
        entra(codi).findViewById(R.id.btnImplicat).performClick();
        return seguent(classe);
    }

    private static void puntua(Implicat a, float... estrelles) {
        // Sets the bars in BARRES order; passing fewer values leaves the later bars unrated.
        for (int i = 0; i < estrelles.length; i++) ((RatingBar) a.findViewById(BARRES[i])).setRating(estrelles[i]);
    }

    /** Waits until the AsyncTasks already queued have run and their results reached the main looper. */
    private static void acabaTasques() throws InterruptedException {
        CountDownLatch fet = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the countdown runs only after
        // every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(fet::countDown);
        fet.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String peticionsA(String pagina) {
        // Joins the recorded requests that mention the page; an empty string means none was made.
        return servidor.getPeticions().stream().filter(p -> p.contains(pagina)).reduce("", String::concat);
    }

    @Test
    public void laEnquestaEnviaNotesFactorsIComentari() {
        Implicat a = enquesta("08011ESOA", Implicat.class);
        // Stars 1.5, 2, 3, 3.5 and 5 give marks 3.0, 4.0, 6.0, 7.0 and 10.0: 3.0 is red, 4.0 and
        // 6.0 orange, and 7.0 and 10.0 green.
        puntua(a, 1.5f, 2f, 3f, 3.5f, 5f);
        String[] notes = {"3.0", "4.0", "6.0", "7.0", "10.0"};
        int taronja = Color.parseColor("#ff9900"), verd = Color.parseColor("#009900");
        int[] colors = {Color.RED, taronja, taronja, verd, verd};
        for (int i = 0; i < 5; i++) {
            TextView nota = a.findViewById(NOTES[i]);
            assertEquals(notes[i], nota.getText().toString());
            assertEquals(CAMPS[i], colors[i], nota.getCurrentTextColor());
        }
        a.findViewById(R.id.cbFactor1).performClick();
        a.findViewById(R.id.cbFactor3).performClick();
        EditText altres = a.findViewById(R.id.etFactors);
        assertEquals(View.GONE, altres.getVisibility());
        // Only factor 5 reveals the free-text field.
        a.findViewById(R.id.cbFactor5).performClick();
        assertEquals(View.VISIBLE, altres.getVisibility());
        altres.setText("Menys cotxes");
        ((EditText) a.findViewById(R.id.etComentari)).setText("Molt bé & gràcies");
        a.findViewById(R.id.fab).performClick();

        seguent(MainActivity.class);
        assertEquals(text(R.string.ok1_form), toast());
        Map<String, String> desat = servidor.getImplicat("08011ESOA");
        for (int i = 0; i < 5; i++) assertEquals(notes[i], desat.get(CAMPS[i]));
        // Unchecked factors 2 and 4 are stored as null, and the factor 5 slot holds the free text
        // instead of a label.
        assertEquals("[" + text(R.string.factor1) + ", null, " + text(R.string.factor3) + ", null, Menys cotxes]", desat.get("factors"));
        assertEquals("Molt bé & gràcies", desat.get("comentari"));
    }

    @Test
    public void elMunicipiDelCentreTriaLEnquesta() {
        assertEquals("08011ESOA", enquesta("08011ESOA", Implicat.class).idUsuari);
        // Centre codes 0803, 0804 and 0805 open the subclasses, and each screen receives the full
        // code.
        assertEquals("08031ESOA", enquesta("08031ESOA", Implicat_gra.class).idUsuari);
        assertEquals("08041ESOA", enquesta("08041ESOA", Implicat_ter.class).idUsuari);
        assertEquals("08051ESOA", enquesta("08051ESOA", Implicat_ter.class).idUsuari);
    }

    @Test
    public void cadaNotaTeElColorDelSeuTram() {
        Implicat a = enquesta("08011ESOA", Implicat.class);
        // Tried with stars 1.5, 2, 3 and 3.5, giving 3.0 red, 4.0 orange, 6.0 orange and 7.0
        // green, so each colour boundary is crossed on every bar.
        int[] colors = {Color.RED, Color.parseColor("#ff9900"), Color.parseColor("#ff9900"), Color.parseColor("#009900")};
        float[] estrelles = {1.5f, 2f, 3f, 3.5f};
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                ((RatingBar) a.findViewById(BARRES[i])).setRating(estrelles[j]);
                TextView nota = a.findViewById(NOTES[i]);
                // The mark text is String.valueOf(stars * 2); for example, 1.5 stars gives "3.0".
                assertEquals(CAMPS[i], String.valueOf(estrelles[j] * 2), nota.getText().toString());
                assertEquals(CAMPS[i] + " " + nota.getText(), colors[j], nota.getCurrentTextColor());
            }
        }
    }

    @Test
    public void senseTotesLesNotesNoSEnvia() throws Exception {
        Implicat a = enquesta("08011ESOA", Implicat.class);
        // No bar is rated, so this first attempt must be refused.
        a.findViewById(R.id.fab).performClick();
        assertEquals(text(R.string.faltenCampsObligatoris), toast());
        for (int falta = 0; falta < 5; falta++) {
            // Each round uses a fresh screen from the same intent, so ratings from the last round
            // don't carry over.
            a = Robolectric.buildActivity(Implicat.class, a.getIntent()).setup().get();
            for (int i = 0; i < 5; i++) if (i != falta) ((RatingBar) a.findViewById(BARRES[i])).setRating(3f);
            a.findViewById(R.id.fab).performClick();
            // Toasts are counted over the whole test: the empty attempt makes 1, so round falta
            // makes falta + 2, one new toast per refused attempt.
            assertEquals(CAMPS[falta], falta + 2, ShadowToast.shownToastCount());
            assertEquals(text(R.string.faltenCampsObligatoris), toast());
        }
        // Any task queued by a refused submit has finished before the server's requests are
        // checked.
        acabaTasques();
        assertEquals("", peticionsA("enviarImplicat"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unaSegonaRespostaPreguntaIActualitza() throws Exception {
        // Seeds an earlier answer (barri 2.0) so that the next submit counts as a second answer.
        envia("enviarImplicat.php", "idUsuari=08011ESOA&barri=2.0&actualitzar=0");
        Implicat a = enquesta("08011ESOA", Implicat.class);
        puntua(a, 4f, 4f, 4f, 4f, 4f);
        a.findViewById(R.id.fab).performClick();
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.alertActualitzarForm), shadowOf(d).getMessage().toString());
        // While the dialog is open, nothing has been overwritten yet.
        assertEquals("2.0", servidor.getImplicat("08011ESOA").get("barri"));

        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        seguent(MainActivity.class);
        assertEquals(text(R.string.ok2_form), toast());
        // Confirming sends the update: 4 stars become 8.0.
        assertEquals("8.0", servidor.getImplicat("08011ESOA").get("barri"));
    }

    @Test
    public void senseXarxaAvisaINoObreLEnquesta() throws Exception {
        MainActivity main = entra("08011ESOA");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network is removed after login, so only the tap on the survey button meets the offline
        // check.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.btnImplicat).performClick();
        acabaTasques();
        assertEquals(text(R.string.error_connect), toast());
        // No request to obtenirMuni is made while offline.
        assertEquals("", peticionsA("obtenirMuni"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
