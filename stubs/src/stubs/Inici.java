package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bradetix.atmoos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Start of the app here, where Robolectric is the phone: starts ServidorProva, opens the app's
 * launcher screen, types the user code given as -Dcodi=..., taps the button and prints what the
 * home screen then shows (or the message the login gives). It plays the host's part and no more.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Inici {

    @Test
    public void inicia() throws Exception {
        ServidorProva servidor = new ServidorProva();
        RedireccioUrl.instala(servidor.start(0));
        String codi = System.getProperty("codi", "");
        Application app = RuntimeEnvironment.getApplication();

        Intent inici = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(inici.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(classe, inici).setup().get();
        ((EditText) login.findViewById(R.id.etIdUsuari)).setText(codi);
        login.findViewById(R.id.btnEntrar).performClick();

        long fi = System.currentTimeMillis() + 15000;
        while (shadowOf(app).peekNextStartedActivity() == null && ShadowToast.shownToastCount() == 0
                && System.currentTimeMillis() < fi) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent seguent = shadowOf(app).getNextStartedActivity();
        if (seguent == null) {
            System.out.println("Login (" + codi + "): " + ShadowToast.getTextOfLatestToast());
        } else {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> classeMain = (Class<? extends Activity>) Class.forName(seguent.getComponent().getClassName());
            Activity main = Robolectric.buildActivity(classeMain, seguent).setup().get();
            System.out.println(main.getTitle() + ": " + ((TextView) main.findViewById(R.id.tvIdUsuari)).getText()
                    + ", botó Punt Negre " + (main.findViewById(R.id.btnPuntNegre).getVisibility() == View.VISIBLE ? "visible" : "amagat"));
        }
        servidor.stop();
    }
}
