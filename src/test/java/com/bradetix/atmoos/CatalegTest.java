/*
 * Drives the pollutant catalogue the way a user does: log in, tap btnCataleg, then work with the
 * list and the detail screen each row opens. The first test pins the row count at 16, checks row
 * 4's content, and checks that the detail's three section buttons show and hide their texts. The
 * second opens every row and checks that the detail screen matches its row. Rows are compared by
 * text and by the drawable resource id, not by pixels.
 */
package com.bradetix.atmoos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class CatalegTest extends ProvaApp {

    private static String t(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int imatge(View v, int id) {
        // Robolectric's drawable shadow reports the resource id the drawable was created from, so
        // images are compared as R.drawable ids.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static View fila(ListView lv, int pos) {
        // Asks the adapter for a fresh row view (null convertView), so a row can be inspected
        // whether or not the list has drawn it.
        return lv.getAdapter().getView(pos, null, lv);
    }

    /** Taps a row the way the list does and returns the detail screen the app opens. */
    private static Contaminant obre(ListView lv, int pos) {
        // Passes the row view, position and id to the list's item-click listener, just as a real
        // tap does; seguent then checks that the started screen is Contaminant.
        lv.performItemClick(fila(lv, pos), pos, lv.getAdapter().getItemId(pos));
        return seguent(Contaminant.class);
    }

    private static ListView cataleg() {
        // 08011ESOA is a code whose centre the test server knows, so the login reaches
        // MainActivity.
        entra("08011ESOA").findViewById(R.id.btnCataleg).performClick();
        return seguent(Cataleg.class).findViewById(R.id.listView);
    }

    @Test
    public void elCatalegMostra16ContaminantsIObreLaFitxaDelsMetallsPesants() {
        ListView lv = cataleg();
        assertEquals(16, lv.getAdapter().getCount());
        View f = fila(lv, 4);
        assertEquals(R.drawable.metalls, imatge(f, R.id.imageViewFolderIcon));
        assertEquals(text(R.string.metallsPesantsName), t(f, R.id.textViewFolderName));
        assertEquals(text(R.string.metallsPesantsDes), t(f, R.id.tvDes));

        Contaminant c = obre(lv, 4);
        // The decor view is the window's root, so findViewById there reaches every view of the
        // detail screen.
        View arrel = c.getWindow().getDecorView();
        assertEquals(R.drawable.metalls, imatge(arrel, R.id.ivContaminant));
        assertEquals(text(R.string.metallsPesantsName), t(arrel, R.id.tvName));
        assertEquals(text(R.string.metallsPesantsDes), t(arrel, R.id.tvDes));
        assertEquals(text(R.string.metallsPesantsCausant), t(arrel, R.id.tvCausant));
        assertEquals(text(R.string.metallsPesantsConse), t(arrel, R.id.tvConse));
        assertEquals(text(R.string.metallsPesantsMesDades), t(arrel, R.id.tvMesDades));

        // Each pair is {toggle button, text it controls}. Every text starts GONE, the first click
        // shows it and a second click hides it again.
        int[][] botons = {{R.id.btnCausant, R.id.tvCausant}, {R.id.btnConse, R.id.tvConse}, {R.id.btnMesDades, R.id.tvMesDades}};
        for (int[] b : botons) {
            View tv = c.findViewById(b[1]);
            assertEquals(View.GONE, tv.getVisibility());
            c.findViewById(b[0]).performClick();
            assertEquals(View.VISIBLE, tv.getVisibility());
            c.findViewById(b[0]).performClick();
            assertEquals(View.GONE, tv.getVisibility());
        }
    }

    @Test
    public void cadaFilaObreLaFitxaDelSeuContaminant() {
        ListView lv = cataleg();
        // Covers all 16 positions, so a row that opens another pollutant's entry is caught by the
        // name, description or image mismatch.
        for (int pos = 0; pos < 16; pos++) {
            View f = fila(lv, pos);
            View c = obre(lv, pos).getWindow().getDecorView();
            String nom = t(f, R.id.textViewFolderName);
            assertFalse(nom.isEmpty() || t(f, R.id.tvDes).isEmpty());
            assertEquals(nom, t(c, R.id.tvName));
            assertEquals(t(f, R.id.tvDes), t(c, R.id.tvDes));
            // The row's name is the assertion message, so a failure names the pollutant.
            assertEquals(nom, imatge(f, R.id.imageViewFolderIcon), imatge(c, R.id.ivContaminant));
            String causes = t(c, R.id.tvCausant), conse = t(c, R.id.tvConse), mes = t(c, R.id.tvMesDades);
            assertFalse(nom, causes.isEmpty() || conse.isEmpty() || mes.isEmpty());
            // The three section texts must be pairwise distinct, which catches a detail screen
            // that reuses one string for two sections.
            assertFalse(nom, causes.equals(conse) || causes.equals(mes) || conse.equals(mes));
        }
    }
}
