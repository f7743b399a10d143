/*
 * Home screen that reads a user id and a flag from the launching intent, shows the id, and wires
 * each button and image to open another screen, passing the id and flag on where that screen needs
 * them. The involvement button first checks connectivity. If online, it runs a background request
 * keyed on the first four characters of the id. The request returns a municipality code, and that
 * code decides which of three involvement screens opens. idUsuari and inciActiu are set once in
 * onCreate and then read by the listeners and by the task, so they must be set before any click.
 * The options menu offers logout, which restarts login in a fresh task.
 */
package com.bradetix.atmoos;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("all")
public class MainActivity extends AppCompatActivity {

    /**
     * Null if the launching intent carried no "idUsuari" extra; every listener and obtenirMun read
     * it after onCreate has set it.
     */
    String idUsuari;
    /**
     * Boxed flag that defaults to 0 when the extra is absent; only the value 1 makes the
     * black-point button visible.
     */
    Integer inciActiu;
    /**
     * Written by obtenirMun.onPostExecute from the server reply; it holds the code that picks the
     * involvement screen.
     */
    String idMuni;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Obtenemos la id del usuario para utilizarlo en todo el proceso
        Intent intentMain = getIntent();
        idUsuari = intentMain.getStringExtra("idUsuari");
        inciActiu = intentMain.getIntExtra("inciActiu", 0);
        // toString works here because getIntExtra always returns a primitive, which is autoboxed,
        // so inciActiu is never null at this point.
        Log.d("inciActiu", inciActiu.toString());

        // Mostramos la id. usuario en el TextView
        TextView textPass = findViewById(R.id.tvIdUsuari);
        textPass.setText(idUsuari);

        // Botones Activity

        // Punt Negre
        final Button btnPuntNegre = findViewById(R.id.btnPuntNegre);
        btnPuntNegre.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getBaseContext(), UbicacioPuntNegre.class);
                intent.putExtra("idUsuari", idUsuari);
                intent.putExtra("inciActiu", inciActiu);
                startActivity(intent);
            }
        });

        // Calcular recorrido

        Button btnEnviarTrajecte = findViewById(R.id.btnEnviarTrajecte);
        btnEnviarTrajecte.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getBaseContext(), Formulari.class);
                // Unlike the black-point and trip screens, only the id is forwarded here, not
                // inciActiu.
                intent.putExtra("idUsuari", idUsuari);
                startActivity(intent);

            }
        });

        // Estado de implicación

        Button btnEstadoImplicacion = findViewById(R.id.btnImplicat);
        btnEstadoImplicacion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Offline, no request is made and the user only sees the connection error toast.
                if (isOnline()) {

                    // A fresh task is created per click, since an AsyncTask instance can be
                    // executed only once.
                    new obtenirMun().execute();

                } else {

                    Toast.makeText(getBaseContext(), R.string.error_connect, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Catálogo de Soluciones

        Button btnCataleg = findViewById(R.id.btnCataleg);
        btnCataleg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getBaseContext(), Cataleg.class);
                startActivity(intent);
            }
        });

        // Recursos educativos

        ImageView ivLinks = findViewById(R.id.ivLinks);
        ivLinks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String url = "https://app-host.example/academic/recursos.php#recursos";
                Uri linkUri = Uri.parse(url);
                Intent linkIntent = new Intent(Intent.ACTION_VIEW, linkUri);
                // The link opens in whatever installed app handles ACTION_VIEW for that URI.
                startActivity(linkIntent);
            }
        });

        // Logo Info

        ImageView ivInfo = findViewById(R.id.ivInfo);
        ivInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getBaseContext(), InfoApp.class);
                startActivity(intent);
            }
        });

        // Logo Mi recorrido

        ImageView ivMeuTrajecte = findViewById(R.id.ivMeuTrajecte);
        ivMeuTrajecte.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getBaseContext(), ElMeuTrajecte.class);
                intent.putExtra("idUsuari", idUsuari);
                intent.putExtra("inciActiu", inciActiu);
                startActivity(intent);
            }
        });

        // Hacemos visible el botón Punto Negro solo si inciActiu es 1

        if (inciActiu == 1) {

            // Nothing here hides the button, so for any flag other than 1 it keeps the visibility
            // set in the layout; the comparison unboxes inciActiu.
            btnPuntNegre.setVisibility(View.VISIBLE);
        }

        // Leemos la versión actual de la app

        String version = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the exception is only printed and version stays the
            // empty string.
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Menú con la opción de cerrar sesión

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();

        if (id == R.id.menu_logout) {

            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK discards the existing back stack, so pressing back after
            // logout cannot return to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }


    // Método para comprobar la Conexión a Internet

    public boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no default network, so true means an
        // active network that reports itself connected.
        return netInfo != null && netInfo.isConnected();
    }


    /**
     * Fetches the municipality for the user's centre off the UI thread; onPostExecute then runs on
     * the UI thread and can start an activity.
     */
    private class obtenirMun extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            StringBuilder sb = new StringBuilder();
            HttpURLConnection urlConnection = null;
            try {
                // Requires idUsuari to have at least four characters; only its first four are sent
                // as idCentre, e.g. a hypothetical id ABCD99 sends idCentre=ABCD.
                URL url = new URL("https://app-host.example/academic/app/obtenirMuni.php?idCentre=" + idUsuari.substring(0, 4));
                urlConnection = (HttpURLConnection) url.openConnection();
                // Read with the platform default charset, in chunks of up to 1024 chars, until
                // read returns -1 at end of stream.
                InputStreamReader ins = new InputStreamReader(urlConnection.getInputStream());
                char[] buff = new char[1024];
                int read = 0;
                while ( (read = ins.read(buff)) != -1){
                    sb.append(buff, 0, read);
                }
            } catch (IOException e) {
                // Se devuelve lo leído hasta el error
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // After an IOException, whatever was read so far is returned, possibly an empty
            // string. onPostExecute then fails to parse it and tells the user.
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // A parse failure, an empty array or a missing idMuni all land in the catch, and
                // no screen opens: the user is told.
                JSONArray jArray = new JSONArray(response);
                // Only the first element of the array is used; any further ones are ignored.
                JSONObject json = jArray.getJSONObject(0);
                idMuni = json.getString("idMuni");
                Intent intent;

                if (idMuni.equals("GRA")) {
                    intent = new Intent(getBaseContext(), Implicat_gra.class);
                }else{
                    intent = new Intent(getBaseContext(), Implicat.class);
                }

                // The switch sets the screen that is actually started: TER or MAT open
                // Implicat_ter, GRA opens Implicat_gra, any other code opens Implicat; e.g. idMuni
                // "MAT" ends in Implicat_ter.
                switch (idMuni){
                    case "TER": case "MAT":
                        intent = new Intent(getBaseContext(), Implicat_ter.class);
                        break;
                    case "GRA":
                        intent = new Intent(getBaseContext(), Implicat_gra.class);
                        break;
                    default:
                        intent = new Intent(getBaseContext(), Implicat.class);
                        break;
                }

                intent.putExtra("idUsuari", idUsuari);
                intent.putExtra("inciActiu", inciActiu);
                startActivity(intent);

            } catch (Exception e) {

                // The JSON problem goes only to the log; the user gets the same connection error
                // text as when offline.
                Log.e("obtenirMuni", e.toString());
                Toast.makeText(getBaseContext(), R.string.error_connect, Toast.LENGTH_LONG).show();
            }
        }
    }
}
