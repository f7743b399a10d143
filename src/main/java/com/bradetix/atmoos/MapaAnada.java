/*
 * Screen where the user sets up the outbound leg of a trip on a web map. Once online, it fetches
 * the institution's coordinates from the first four characters of the id. It then loads a map page
 * centred on them, with JavaScript enabled and a bridge exposed to the page as "Android". The user
 * picks a transport mode in the spinner, and the calculate button calls a page function with that
 * mode. The page answers through obtenerDatos, which stores the start point, polyline, distance
 * and duration and then reveals fab. fab forwards the survey extras, the chosen mode position, the
 * time text from btnTime and the route data to MapaTornada. Any mode change or refresh hides fab
 * again, so a route must be recalculated before continuing.
 */
package com.bradetix.atmoos;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("all")
public class MapaAnada extends AppCompatActivity {

    WebView myWebView;
    ProgressBar progressBar;
    FloatingActionButton fab;
    /**
     * Latitude and longitude of the institution as strings; both stay "0" until recuperarInsti
     * parses a reply, and the refresh menu reuses them.
     */
    String y = "0";
    String x = "0";
    Spinner spinnerModeTransportAnada;
    Button btnTime;
    /**
     * modeTransportString is set by the spinner, horaAnada by the fab click, and the start point
     * and polyline by the JavaScript bridge.
     */
    String modeTransportString, horaAnada, startLng, startLat, rutaLineAnada;
    /**
     * tempsAnada is filled by the bridge; the survey values come from the intent and default to 0
     * when absent.
     */
    Integer modeTransportAnada, inciActiu, tipusTrajecte, frequencia, sexe, edat, acompanyat, tempsAnada;
    /**
     * Null until the page reports a route through obtenerDatos.
     */
    Double kmAnada;
    String idUsuari;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_anada);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        idUsuari = intent.getStringExtra("idUsuari");
        inciActiu = intent.getIntExtra("inciActiu", 0);
        tipusTrajecte = intent.getIntExtra("tipusTrajecte", 0);
        frequencia = intent.getIntExtra("frequencia", 0);
        sexe = intent.getIntExtra("sexe", 0);
        edat = intent.getIntExtra("edat", 0);
        acompanyat = intent.getIntExtra("acompanyat", 0);

        Log.d("idUsuari", idUsuari);
        Log.d("sexe", String.valueOf(sexe));
        Log.d("edat", String.valueOf(edat));
        Log.d("acompanyat", String.valueOf(acompanyat));
        Log.d("modeTransportAnada", String.valueOf(modeTransportAnada));

        // When offline the institution request never runs, so the map is never loaded.
        if (isOnline()) {

            new recuperarInsti().execute();

        } else {

            Toast.makeText(this, R.string.error_connect, Toast.LENGTH_LONG).show();
        }

        // Mediante Spinner podemos seleccionar el modo de transporte de la ida

        spinnerModeTransportAnada = findViewById(R.id.spinnerModeTransportAnada);
        // Entries come from the modeTransport array; position 0 is treated everywhere below as no
        // mode chosen.
        ArrayAdapter<CharSequence> adapterAnada = ArrayAdapter.createFromResource(this,
                R.array.modeTransport, R.layout.spinner_item);
        adapterAnada.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spinnerModeTransportAnada.setAdapter(adapterAnada);

        spinnerModeTransportAnada.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                Log.d("modeTransportTornada", String.valueOf(pos));

                // Positions map to the mode names passed to the page, e.g. pos 4 gives DRIVING and
                // pos 8 gives TRANSIT; every selection hides fab, so a previously calculated route
                // cannot be forwarded after the mode changes.
                switch (pos) {

                    case 0: modeTransportString = ""; fab.setVisibility(View.GONE);
                        break;
                    case 1: modeTransportString = "WALKING"; fab.setVisibility(View.GONE);
                        break;
                    case 2: modeTransportString = "BICYCLING"; fab.setVisibility(View.GONE);
                        break;
                    case 3: modeTransportString = "DRIVING"; fab.setVisibility(View.GONE);
                        break;
                    case 4: modeTransportString = "DRIVING"; fab.setVisibility(View.GONE);
                        break;
                    case 5: modeTransportString = "DRIVING"; fab.setVisibility(View.GONE);
                        break;
                    case 6: modeTransportString = "DRIVING"; fab.setVisibility(View.GONE);
                        break;
                    case 7: modeTransportString = "DRIVING"; fab.setVisibility(View.GONE);
                        break;
                    case 8: modeTransportString = "TRANSIT"; fab.setVisibility(View.GONE);
                        break;
                    case 9: modeTransportString = "TRANSIT"; fab.setVisibility(View.GONE);
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        progressBar = findViewById(R.id.progressBar);
        myWebView = findViewById(R.id.webview);

        // Seguent

        fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Built before validation; it is started only if no check below fails.
                final Intent intent = new Intent(MapaAnada.this, MapaTornada.class);
                intent.putExtra("idUsuari", idUsuari);
                intent.putExtra("inciActiu", inciActiu);
                intent.putExtra("sexe", sexe);
                intent.putExtra("edat", edat);
                intent.putExtra("acompanyat", acompanyat);

                // Mode de transport anada

                Boolean error = false;

                if (spinnerModeTransportAnada.getSelectedItemPosition() != 0){

                    // The spinner position, not the mode string, is what MapaTornada receives.
                    intent.putExtra("modeTransportAnada", spinnerModeTransportAnada.getSelectedItemPosition());

                }else{

                    error = true;
                }

                // Passem la hora d'anada

                horaAnada = btnTime.getText().toString();
                // Any button text without ':' counts as no time chosen.
                if (horaAnada.contains(":")){

                    intent.putExtra("horaAnada", horaAnada);

                }else{

                    error = true;
                }

                // Passem el tempsAnada a la Pàgina Tornada

                intent.putExtra("kmAnada", kmAnada);
                // These values are the ones from the last obtenerDatos call; fab is shown only
                // after such a call.
                intent.putExtra("tempsAnada", tempsAnada);
                intent.putExtra("startLng", startLng);
                intent.putExtra("startLat", startLat);
                intent.putExtra("rutaLineAnada", rutaLineAnada);

                // A missing mode and a missing time both produce the same errorHora message.
                if (error == false){

                    startActivity(intent);
                }else{

                    Toast.makeText(MapaAnada.this, R.string.errorHora, Toast.LENGTH_SHORT).show();
                }
            }
        });

        FloatingActionButton fabCalcularRuta = findViewById(R.id.fabCalcularRuta);

        fabCalcularRuta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // calcular la ruta en el Mapa según modo y coordenadas

                if (spinnerModeTransportAnada.getSelectedItemPosition() != 0){

                    // Runs a function inside the loaded page, with the mode inside single quotes.
                    // The route arrives later through obtenerDatos, which shows fab again.
                    myWebView.loadUrl("javascript:calculateAndDisplayRoute(directionsService, directionsDisplay, '" + modeTransportString + "');");
                    // fab stays hidden until the page reports the new route, so stale route data
                    // from an earlier calculation is not carried forward.
                    fab.setVisibility(View.GONE);
                }else{

                    // Without a chosen mode, no script is run in the page.
                    Toast.makeText(MapaAnada.this, R.string.seleccionarTransport, Toast.LENGTH_SHORT).show();
                }
            }

        });

        // Calcular TimePicker

        btnTime = findViewById(R.id.btnTime);
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogFragment newFragment = new TimePickerFragment();
                // The chosen time is not read here; the fab click later takes it from btnTime's
                // text.
                newFragment.show(getFragmentManager(), "TimePicker");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.menu_refresh) {

            // Reloads the map with the current y and x, which are still "0" if recuperarInsti has
            // not succeeded, and hides fab until a route is computed again.
            myWebView.loadUrl("https://app-host.example/academic/app/calcularTrajecte.php?y=" + y + "&x=" + x);
            fab.setVisibility(View.GONE);

        }

        return super.onOptionsItemSelected(item);
    }

    // Método para comprobar la conexion a internet

    public boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // True only when there is an active network that reports itself connected.
        return netInfo != null && netInfo.isConnected();
    }

    // Recibimos los datos que emite JavaScript y los trasladamos al programa java

    private class WebAppInterface {

        /**
         * Used to show the bridge's toasts.
         */
        Context context;

        /** Instanciar la interfaz y establecer el contexto */
        private WebAppInterface(Context c) {
            context = c;
        }

        /**
         * Called by the page's JavaScript on a WebView background thread, not the UI thread, which
         * is why the view change below is posted with runOnUiThread.
         */
        @JavascriptInterface
        public void obtenerDatos(String startLngJS, String startLatJS, String polyline, String km, String duracion) {

            startLng = startLngJS;
            startLat = startLatJS;
            rutaLineAnada = polyline;
            // Double.valueOf and Integer.valueOf throw NumberFormatException on bad text; e.g. km
            // "12.5" gives 12.5, while duracion must be integer text such as "1800", and "1800.0"
            // would throw.
            kmAnada = Double.valueOf(km);
            tempsAnada = Integer.valueOf(duracion);

            Log.d("startLng", startLng);
            Log.d("startLat", startLat);
            Log.d("rutaLineAnada", rutaLineAnada);
            Log.d("kmAnada", kmAnada.toString());
            Log.d("tempsAnada", tempsAnada.toString());
            // fab is shown on the UI thread only after every field above has been written.
            runOnUiThread(new Runnable() {
                public void run() {
                    fab.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Reports a page search with no results; unlike showDialogError2, it leaves fab's
         * visibility as it was.
         */
        @JavascriptInterface
        public void showDialogError() {
            // Muestra mensaje error si no hay resultados de la ruta de anada
            runOnUiThread(new Runnable() {
                public void run() {

                    Toast.makeText(context, R.string.errorNoResults, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void showDialogError2() {
            // Muestra mensaje error si no punto de ida
            runOnUiThread(new Runnable() {
                public void run() {

                    // Hidden because without a starting point there is no route to forward.
                    fab.setVisibility(View.GONE);
                    Toast.makeText(context, R.string.errorPuntInicial, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows the progress bar while a page loads in myWebView and hides it when the load finishes.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            progressBar.setVisibility(View.GONE);
        }
    }

    // recuperar los datos de las instituciones

    private class recuperarInsti extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            StringBuilder sb = new StringBuilder();
            HttpURLConnection urlConnection = null;
            try {
                // As in the request in MainActivity, idUsuari needs at least four characters, and
                // only those go out as idCentre.
                URL url = new URL("https://app-host.example/academic/app/recuperarInsti.php?idCentre=" + idUsuari.substring(0,4));
                urlConnection = (HttpURLConnection) url.openConnection();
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
            // On an IOException the partial or empty text is returned, and the JSON parse in
            // onPostExecute then fails.
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // Only the first element's lat and lng are read.
                JSONArray jArray = new JSONArray(response);
                JSONObject json = jArray.getJSONObject(0);
                y = json.getString("lat");
                x = json.getString("lng");

                // cargar WebView con coordenadas insti y calcular la ruta en el Mapa según modo y origen

                myWebView.getSettings().setJavaScriptEnabled(true);
                // Set before loading so that the progress bar follows this first page load.
                myWebView.setWebViewClient(new MyWebViewClient());
                myWebView.loadUrl("https://app-host.example/academic/app/calcularTrajecte.php?y=" + y + "&x=" + x);
                // Registers the bridge under the name Android, through which the page calls
                // obtenerDatos and the error methods.
                myWebView.addJavascriptInterface(new WebAppInterface(MapaAnada.this), "Android");

            } catch (Exception e) {

                // On any failure the WebView is never set up, JavaScript stays disabled and no map
                // is shown, so the user is told.
                Log.e("RequestInsti", e.toString());
                // The same connection error text is shown for network, parse and missing-key
                // failures; details go only to the log.
                Toast.makeText(MapaAnada.this, R.string.error_connect, Toast.LENGTH_LONG).show();
            }
        }
    }
}
