package com.bradetix.atmoos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.RedireccioUrl;
import stubs.ServidorProva;

/** Base of the tests: the stand-in backend, the app's URLs pointed at it, and moving between screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProvaApp {

    static ServidorProva servidor;

    @Before
    public void iniciaServidor() throws Exception {
        if (servidor == null) {
            servidor = new ServidorProva();
            servidor.start(0);
        }
        RedireccioUrl.instala(servidor.getPort());
        servidor.buidar();
    }

    /** Lets the main looper run until cond holds (AsyncTasks run on real threads). */
    static void esperar(BooleanSupplier cond) {
        long fi = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < fi) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timeout");
    }

    /** Waits for the screen the app starts next, checks its class and builds it from the app's own intent. */
    static <T extends Activity> T seguent(Class<T> classe) {
        esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    /** Answers the time dialog that btnTime opens. */
    static void triaHora(Activity a, int h, int min) {
        a.findViewById(R.id.btnTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(h, min);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tria(Activity a, int spinner, int posicio) {
        ((Spinner) a.findViewById(spinner)).setSelection(posicio);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map page reporting its route through the app's "Android" object. */
    static void paginaRetorna(WebView web, String... dades) throws Exception {
        paginaCrida(web, "obtenerDatos", dades);
    }

    /** The page calling a method of the app's "Android" object, on a thread of its own as a WebView does. */
    static void paginaCrida(WebView web, String metode, String... dades) throws Exception {
        Object android = shadowOf(web).getJavascriptInterface("Android");
        Throwable[] error = new Throwable[1];
        for (Method m : android.getClass().getDeclaredMethods()) {
            if (m.getName().equals(metode)) {
                m.setAccessible(true);
                Thread pont = new Thread(() -> {
                    try {
                        m.invoke(android, (Object[]) dades);
                    } catch (Throwable t) {
                        error[0] = t;
                    }
                });
                pont.start();
                pont.join();
            }
        }
        if (error[0] != null) throw new AssertionError(metode, error[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A backend that answers every request with this status and body, in place of the stand-in, until stopped. */
    static HttpServer respon(int codi, String cos) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] b = cos.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(codi, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        RedireccioUrl.instala(s.getAddress().getPort());
        return s;
    }

    /** The text a screen shows in a view. */
    static String tv(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Logs in from the launcher screen with the given code and returns the home screen. */
    static MainActivity entra(String codi) {
        Intent inici = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bradetix.atmoos");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, inici).setup().get();
        ((EditText) login.findViewById(R.id.etIdUsuari)).setText(codi);
        login.findViewById(R.id.btnEntrar).performClick();
        return seguent(MainActivity.class);
    }

    /** Posts a form body to a page of the stand-in, as the app's screens do. */
    static String envia(String pagina, String cos) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("https://app.example/academic/app/" + pagina).openConnection();
        con.setDoOutput(true);
        try (OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream())) {
            out.write(cos);
        }
        return new String(con.getInputStream().readAllBytes());
    }
}
