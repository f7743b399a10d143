/*
 * Drives the black-spot report flow end to end: from home to the map screen (UbicacioPuntNegre),
 * where the page or the device location picks a point, then to the form (FormulariPuntNegre),
 * which sends the report and an optional camera photo to the test server. The helpers chain in
 * order: mapa() reaches the map once its URL has loaded, puntDeLaPagina plays the page's callback,
 * formulari() builds on both, and camera() registers a fake camera app and taps the photo button.
 * Each test then checks what the server stored, the toast shown and the next activity started.
 */
package com.bradetix.atmoos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

public class PuntNegreTest extends ProvaApp {

    /**
     * Toast text the tests expect after a successful send; both the photo and the no-photo paths
     * end with it.
     */
    private static final String ENVIAT = "El punt negre del camí escolar s'ha enviat correctament.";

    /** From home to the map screen, once the centre's map has loaded. */
    private static UbicacioPuntNegre mapa() {
        MainActivity main = entra("08011ESOA");
        // The black-spot button must be visible for this user before the tap, so a failure here
        // points at the home screen rather than the map.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnPuntNegre).getVisibility());
        main.findViewById(R.id.btnPuntNegre).performClick();
        UbicacioPuntNegre mapa = seguent(UbicacioPuntNegre.class);
        // The map screen loads its page asynchronously; the tests only go on once the WebView has
        // a last loaded URL.
        esperar(() -> url(mapa) != null);
        return mapa;
    }

    private static String url(UbicacioPuntNegre mapa) {
        // Reads the URL from the Robolectric shadow, which records the last loadUrl call; it is
        // null until the first load.
        return shadowOf((WebView) mapa.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** The page's part: it reports the point the user picked through the "Android" object. */
    private static void puntDeLaPagina(UbicacioPuntNegre mapa, String lat, String lng) throws Exception {
        // Invokes the "getLatLng" callback on the WebView with string coordinates, as the page's
        // script would; the map screen then shows its next button.
        paginaCrida(mapa.findViewById(R.id.webview), "getLatLng", lat, lng);
    }

    /** From home to the form, with a point picked on the map. */
    private static FormulariPuntNegre formulari() throws Exception {
        UbicacioPuntNegre mapa = mapa();
        // Uses 41.39 / 2.17 so every form-based test starts from a picked point, which the map
        // requires before its next button appears.
        puntDeLaPagina(mapa, "41.39", "2.17");
        mapa.findViewById(R.id.fab).performClick();
        return seguent(FormulariPuntNegre.class);
    }

    /**
     * Builds a real 64x48 JPEG in memory, with one red pixel, so the upload can be compared byte
     * for byte with what the server received.
     */
    private static byte[] jpeg() throws Exception {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        img.setRGB(10, 10, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer exists for the format; asserting it stops the
        // test from silently uploading an empty array.
        assertTrue(ImageIO.write(img, "jpg", out));
        return out.toByteArray();
    }

    /** Taps the photo button, with a camera app on the device, and returns the intent that opens it. */
    private static Intent camera(FormulariPuntNegre form) throws Exception {
        // Each test has its own files folder, but FileProvider keeps the first one it saw.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it must be made accessible, and get(null) reads it
        // without an instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ComponentName camera = new ComponentName("com.camera", "com.camera.Camera");
        // Without an activity that handles ACTION_IMAGE_CAPTURE in the default category, the
        // package manager shadow resolves nothing for the photo intent.
        shadowOf(form.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filtre = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filtre.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(form.getPackageManager()).addIntentFilterForActivity(camera, filtre);
        form.findViewById(R.id.btnFoto).performClick();
        Intent cameraIntent = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.getAction());
        // The app must hand the camera an output URI; the test later finds the file behind it in
        // the pictures folder.
        assertTrue(cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class) != null);
        return cameraIntent;
    }

    @Test
    public void unPuntDelMapaAmbFotoSEnviaIEsPujaLaFoto() throws Exception {
        UbicacioPuntNegre mapa = mapa();
        // Before any pick, the map opens at the default centre, where y carries the latitude
        // (41.3879) and x the longitude (2.1699).
        assertTrue(url(mapa), url(mapa).contains("ubicarPuntNegre.php?y=41.3879&x=2.1699"));
        // Next stays hidden until a point has been picked.
        assertEquals(View.GONE, mapa.findViewById(R.id.fab).getVisibility());

        puntDeLaPagina(mapa, "41.39", "2.17");
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.fab).getVisibility());
        mapa.findViewById(R.id.fab).performClick();
        FormulariPuntNegre form = seguent(FormulariPuntNegre.class);
        // Extras arrive as doubles; delta 0 demands the exact values the page sent.
        assertEquals(41.39, form.getIntent().getDoubleExtra("lat", 0), 0);
        assertEquals(2.17, form.getIntent().getDoubleExtra("lng", 0), 0);
        assertEquals("BCN", form.getIntent().getStringExtra("idMuni"));

        // Spinner position 2 is the incident type; the server later records it as the string "2".
        tria(form, R.id.spinnerTipusInci, 2);
        ((EditText) form.findViewById(R.id.etObs)).setText("Cotxes a tota velocitat");

        Intent cameraIntent = camera(form);

        // The camera's part: it writes the photo to the file the app gave it.
        File[] fitxers = form.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file must exist: the one the app created for the camera to write into.
        assertEquals(1, fitxers.length);
        byte[] foto = jpeg();
        try (FileOutputStream out = new FileOutputStream(fitxers[0])) {
            out.write(foto);
        }
        // Result data is null, as with a real camera that writes to EXTRA_OUTPUT; the app must
        // rely on the file it created, not on the intent.
        shadowOf(form).receiveResult(cameraIntent, Activity.RESULT_OK, null);

        form.findViewById(R.id.fab).performClick();
        // Both the report and the photo upload must reach the server, so the wait covers both
        // lists.
        esperar(() -> servidor.getPuntsNegres().size() == 1 && servidor.getNomsFotos().size() == 1);
        Map<String, String> punt = servidor.getPuntsNegres().get(0);
        assertEquals("08011ESOA", punt.get("idUsuari"));
        assertEquals("2", punt.get("tipusInci"));
        assertEquals("Cotxes a tota velocitat", punt.get("obs"));
        assertEquals("41.39", punt.get("lat"));
        assertEquals("2.17", punt.get("lng"));
        assertEquals("BCN", punt.get("idMuni"));
        // The report names the uploaded photo, and the same name fetches the bytes the camera
        // wrote.
        assertTrue(punt.get("foto"), punt.get("foto").endsWith(".jpg"));
        assertArrayEquals(foto, servidor.getFoto(punt.get("foto")));

        // After sending, the app returns home with the same user id and shows the success toast.
        MainActivity main = seguent(MainActivity.class);
        assertEquals("08011ESOA", main.idUsuari);
        assertEquals(ENVIAT, toast());
    }

    @Test
    public void senseTipusDIncidenciaAvisaINoEnvia() throws Exception {
        FormulariPuntNegre form = formulari();
        ((EditText) form.findViewById(R.id.etObs)).setText("Sense tipus");
        form.findViewById(R.id.fab).performClick();
        // The type spinner is left at its default; the form reports the missing type at once.
        assertEquals("Falta seleccionar un tipus d'incidència", toast());
        // Gives any background send time to run, then drains the main looper, so the empty list
        // below means nothing was sent rather than not sent yet.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(servidor.getPuntsNegres().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void laUbicacioDelDispositiuDemanaPermisIPosaElPuntAlMapa() throws Exception {
        UbicacioPuntNegre mapa = mapa();
        String abans = url(mapa);

        // Without the permission the tap asks for it.
        mapa.findViewById(R.id.fabUbicacio).performClick();
        // With no permission granted, the tap requests fine location and leaves the map URL
        // unchanged.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(mapa).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(abans, url(mapa));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) mapa.getSystemService(Activity.LOCATION_SERVICE);
        // The GPS provider must be enabled in the shadow, or the app gets no fix to react to.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mapa.findViewById(R.id.fabUbicacio).performClick();
        // Next stays hidden while the app waits for a fix, since no point is known yet.
        assertEquals(View.GONE, mapa.findViewById(R.id.fab).getVisibility());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.401);
        fix.setLongitude(2.175);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        esperar(() -> url(mapa).contains("ubicarMarker=1"));
        // The fix reloads the page at 41.401 / 2.175 with ubicarMarker=1, which places the marker
        // there and lets the user go on.
        assertTrue(url(mapa), url(mapa).endsWith("ubicarPuntNegre.php?y=41.401&x=2.175&ubicarMarker=1"));
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.fab).getVisibility());

        // The user then moves the point on the map; a later fix must not take its place.
        puntDeLaPagina(mapa, "41.39", "2.17");
        fix.setLatitude(41.5);
        // The later time makes this a newer fix; it must still not replace the point the user
        // chose on the page.
        fix.setTime(System.currentTimeMillis() + 1000);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        mapa.findViewById(R.id.fab).performClick();
        // The form receives 41.39 from the page, not 41.5 from the second fix.
        assertEquals(41.39, seguent(FormulariPuntNegre.class).getIntent().getDoubleExtra("lat", 0), 0);
    }

    @Test
    public void senseFotoEsMarcaNoPhotoINoEsPujaRes() throws Exception {
        FormulariPuntNegre form = formulari();
        tria(form, R.id.spinnerTipusInci, 1);
        // The camera is opened and cancelled: no photo.
        shadowOf(form).receiveResult(camera(form), Activity.RESULT_CANCELED, null);
        form.findViewById(R.id.fab).performClick();
        seguent(MainActivity.class);
        assertEquals(1, servidor.getPuntsNegres().size());
        // The report carries "no_photo.png" as its photo name, and no upload request is made at
        // all.
        assertEquals("no_photo.png", servidor.getPuntsNegres().get(0).get("foto"));
        assertEquals(ENVIAT, toast());
        assertTrue(servidor.getNomsFotos().isEmpty());
        assertFalse(servidor.getPeticions().toString().contains("subirFoto"));
    }

    @Test
    public void unEnviamentQueFallaAvisaIDeixaTornarAEnviar() throws Exception {
        FormulariPuntNegre form = formulari();
        tria(form, R.id.spinnerTipusInci, 1);
        // Stopping the server makes the send fail; the finally block restarts it even when an
        // assertion fails, so later tests still have a server.
        servidor.stop();
        try {
            form.findViewById(R.id.fab).performClick();
            // "Error2" is the toast the form shows when the request fails.
            esperar(() -> "Error2".equals(toast()));
            // The send button stays visible, and no activity is started, so the user can retry
            // from the same form.
            assertEquals(View.VISIBLE, form.findViewById(R.id.fab).getVisibility());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            servidor.start(0);
        }
    }
}
