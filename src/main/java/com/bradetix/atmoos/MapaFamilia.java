/*
 * Shows a web map of a trip to a centre and sends the chosen route, travel mode and time on to
 * ResultatsFamilia. onCreate copies the caller's extras, starts recuperarInsti to fetch the
 * centre's coordinates when a network is up, and loads the map page. That fetch stores the
 * coordinates and loads the page again at them. The route button asks the page's JavaScript to
 * draw a route, and the page answers through the "Android" bridge by filling the route fields and
 * revealing fab. Every step that could leave the route out of date hides fab: a new mode, a new
 * route request, a refresh, or an error from the page.
 */
package com.bradetix.atmoos;

import android.app.FragmentManager;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapaFamilia extends AppCompatActivity {

    WebView myWebView;
    FloatingActionButton fab;
    ProgressBar progressBar;
    /**
     * Route fields start null and are filled only by obtenerDatos; modeTransportString holds the
     * travel mode passed to the page script.
     */
    String startLat, startLng, endLat, endLng, rutaLine, horaAnada, modeTransportString;
    Double kmAnada;
    /**
     * modeTransportAnada keeps the spinner position, and 0 means no mode is chosen, which the fab
     * handler rejects.
     */
    Integer tempsAnada, modeTransportAnada = 0;
    Spinner spinnerModeTransportAnada;
    Button btnTime;
    /**
     * The coordinates start as "0" so the first map load has values to put in its query string
     * until recuperarInsti replaces them.
     */
    String idUsuari, institutLat = "0", institutLng = "0";
    /**
     * These values come from the calling screen and are passed on unchanged to ResultatsFamilia.
     */
    Integer inciActiu, tipusTrajecte, frequencia, sexe, edat, acompanyat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_familia);

        Intent i = getIntent();
        idUsuari = i.getStringExtra("idUsuari");
        // Missing int extras read as 0.
        inciActiu = i.getIntExtra("inciActiu", 0);
        tipusTrajecte = i.getIntExtra("tipusTrajecte", 0);
        frequencia = i.getIntExtra("frequencia", 0);
        sexe = i.getIntExtra("sexe", 0);
        edat = i.getIntExtra("edat", 0);
        acompanyat = i.getIntExtra("acompanyat", 0);

        Log.d("idUsuari", idUsuari);
        Log.d("tipusTrajecte", String.valueOf(tipusTrajecte));
        Log.d("frequencia", String.valueOf(frequencia));
        Log.d("sexe", String.valueOf(sexe));
        Log.d("edat", String.valueOf(edat));
        Log.d("acompanyat", String.valueOf(acompanyat));

        // The fetch starts only with an active connection. Without one the map keeps the "0","0"
        // coordinates from the first load.
        if (isOnline()) {
            new recuperarInsti().execute();
        } else {
            Toast.makeText(MapaFamilia.this, R.string.error_connect, Toast.LENGTH_LONG).show();
        }

        spinnerModeTransportAnada = findViewById(R.id.spinnerModeTransportAnada);
        ArrayAdapter<CharSequence> adapterAnada = ArrayAdapter.createFromResource(MapaFamilia.this, R.array.modeTransport, R.layout.spinner_item);
        adapterAnada.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerModeTransportAnada.setAdapter(adapterAnada);
        spinnerModeTransportAnada.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // Stores the spinner position, which is the mode code (0 is the prompt).
                modeTransportAnada = position;

                // Positions 3 to 7 all map to "DRIVING" and 8 to 9 to "TRANSIT". The exact
                // position still travels in modeTransportAnada: choosing position 5 stores 5 there
                // and "DRIVING" here. Each case hides fab, so route data from an earlier mode
                // cannot be sent with a new one.
                switch (position) {
                    case 0:
                        modeTransportString = "";
                        fab.setVisibility(View.GONE);
                        break;
                    case 1:
                        modeTransportString = "WALKING";
                        fab.setVisibility(View.GONE);
                        break;
                    case 2:
                        modeTransportString = "BICYCLING";
                        fab.setVisibility(View.GONE);
                        break;
                    case 3:
                        modeTransportString = "DRIVING";
                        fab.setVisibility(View.GONE);
                        break;
                    case 4:
                        modeTransportString = "DRIVING";
                        fab.setVisibility(View.GONE);
                        break;
                    case 5:
                        modeTransportString = "DRIVING";
                        fab.setVisibility(View.GONE);
                        break;
                    case 6:
                        modeTransportString = "DRIVING";
                        fab.setVisibility(View.GONE);
                        break;
                    case 7:
                        modeTransportString = "DRIVING";
                        fab.setVisibility(View.GONE);
                        break;
                    case 8:
                        modeTransportString = "TRANSIT";
                        fab.setVisibility(View.GONE);
                        break;
                    case 9:
                        modeTransportString = "TRANSIT";
                        fab.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Barra progrés
        progressBar = findViewById(R.id.progressBar);

        // Webview que carga el mapa
        myWebView = findViewById(R.id.webview);
        // JavaScript must be on for the page to run its route script and call back into the
        // bridge.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new MyWebViewClient());
        // This load normally runs before recuperarInsti finishes, so it uses y=0&x=0.
        // onPostExecute loads the page again with the real values.
        myWebView.loadUrl("https://mapes.example/academic/app/calcularTrajecteFamilia.php?y=" + institutLat + "&x=" + institutLng);
        Log.d("url", "https://mapes.example/academic/app/calcularTrajecteFamilia.php?y=" + institutLat + "&x=" + institutLng);
        // An object added with addJavascriptInterface only becomes visible to page scripts from
        // the next page load. The page exposes it after the reload in onPostExecute or a refresh.
        myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks set the same flag, so a missing mode and a missing time show the
                // same errorHora message.
                Boolean error = false;
                Intent i = new Intent(MapaFamilia.this, ResultatsFamilia.class);
                i.putExtra("idUsuari", idUsuari);
                i.putExtra("inciActiu", inciActiu);
                i.putExtra("tipusTrajecte", tipusTrajecte);
                i.putExtra("frequencia", frequencia);
                i.putExtra("sexe", sexe);
                i.putExtra("edat", edat);
                i.putExtra("acompanyat", acompanyat);
                // Si es troba transport seleccionat
                if (modeTransportAnada != 0) {
                    i.putExtra("modeTransportAnada", modeTransportAnada);
                } else {
                    error = true;
                }

                // Si es troba hora seleccionada
                horaAnada = btnTime.getText().toString();
                // The time counts as chosen only if the button text contains a colon, as in
                // "08:30". Any other text is rejected.
                if (horaAnada.contains(":")) {
                    i.putExtra("horaAnada", horaAnada);
                } else {
                    error = true;
                }

                // The route extras are copied without checks. They are still null until
                // obtenerDatos runs, but fab is only visible after that.
                i.putExtra("kmAnada", kmAnada);
                i.putExtra("tempsAnada", tempsAnada);
                i.putExtra("startLng", startLng);
                i.putExtra("startLat", startLat);
                i.putExtra("endLng", endLng);
                i.putExtra("endLat", endLat);
                i.putExtra("rutaLine", rutaLine);

                if (!error) {
                    startActivity(i);
                } else {
                    Toast.makeText(MapaFamilia.this, R.string.errorHora, Toast.LENGTH_SHORT).show();
                }
            }
        });

        FloatingActionButton fabCalcularRuta = findViewById(R.id.fabCalcularRuta);
        fabCalcularRuta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This reads the spinner directly, and its position equals modeTransportAnada.
                // Position 0 asks the user to pick a mode first.
                if (spinnerModeTransportAnada.getSelectedItemPosition() != 0) {
                    // The loaded page must define calculateAndDisplayRoute, directionsService and
                    // directionsDisplay. modeTransportString is put inside single quotes and only
                    // ever holds one of the fixed values set in the spinner switch. fab stays
                    // hidden until obtenerDatos delivers the new route.
                    myWebView.loadUrl("javascript:calculateAndDisplayRoute(directionsService, directionsDisplay, '" + modeTransportString + "');");
                    fab.setVisibility(View.GONE);
                } else {
                    Toast.makeText(MapaFamilia.this, R.string.seleccionarTransport, Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnTime = findViewById(R.id.btnTime);
        btnTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TimePickerFragment timePickerFragment = new TimePickerFragment();
                FragmentManager fragmentManager = getFragmentManager();
                // The picker is shown under the tag "TimePicker". The fab handler later reads the
                // chosen time back from btnTime's text.
                timePickerFragment.show(fragmentManager, "TimePicker");
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh, menu);
        // Returning true shows the refresh menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opció de refrescar la consulta
        switch (item.getItemId()) {
            case R.id.menu_refresh :
                // A refresh reloads the page at the current coordinates and hides fab, so the
                // route has to be calculated again before it can be sent.
                myWebView.loadUrl("https://mapes.example/academic/app/calcularTrajecteFamilia.php?y=" + institutLat + "&x=" + institutLng);
                fab.setVisibility(View.GONE);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress bar for every page load, including the reloads, and hides it when the
     * page finishes.
     */
    private class MyWebViewClient extends WebViewClient {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Page scripts reach these methods as Android.<method>. They run on a WebView thread, not the
     * UI thread, so every view change is posted with runOnUiThread.
     */
    private class WebAppInterface {
        Context context;

        private WebAppInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void obtenerDatos(String start_Lng, String start_Lat, String end_Lng, String end_Lat, String ruta, String km, String temps) {
            startLng = start_Lng;
            startLat = start_Lat;
            endLng = end_Lng;
            endLat = end_Lat;
            rutaLine = ruta;
            kmAnada = Double.valueOf(km);
            tempsAnada = Integer.valueOf(temps);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fab.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void showDialogError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.errorNoResults, Toast.LENGTH_SHORT).show();
                }
            });

        }
        @JavascriptInterface
        public void showDialogError2() {
            // A bad start or end point also hides fab, so stale route data cannot be sent.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fab.setVisibility(View.GONE);
                    Toast.makeText(context, R.string.errorPuntInicialFinal, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Fetches the centre's coordinates off the UI thread and applies them to the map in
     * onPostExecute.
     */
    private class recuperarInsti extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection connection = null;
            StringBuilder builder = new StringBuilder();
            try {
                // The centre id is the first four characters of idUsuari, so idUsuari must be at
                // least four characters long.
                String urlString = "https://mapes.example/academic/app/recuperarInsti.php?idCentre=" + idUsuari.substring(0, 4);
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                // The body is read in 1024-character chunks with the platform's default charset.
                InputStreamReader reader = new InputStreamReader(connection.getInputStream());
                char[] buffer = new char[1024];
                int numRead = 0;
                while ((numRead = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, numRead);
                }
            } catch (IOException e) {
                // Error request
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Expects a JSON array whose first object has "lat" and "lng". On any parse or key
                // error the map keeps its first load and the user is told.
                JSONArray jsonArray = new JSONArray(result);
                // Only the first element of the array is used.
                JSONObject jsonResultado = jsonArray.getJSONObject(0);

                institutLat = jsonResultado.getString("lat");
                institutLng = jsonResultado.getString("lng");

                // Webview que carga el mapa
                myWebView.getSettings().setJavaScriptEnabled(true);
                myWebView.setWebViewClient(new MyWebViewClient());
                // This is the load that centres the map on the fetched coordinates. Registering
                // the client and bridge again here keeps them attached to the page that is
                // loading.
                myWebView.loadUrl("https://mapes.example/academic/app/calcularTrajecteFamilia.php?y=" + institutLat + "&x=" + institutLng);
                myWebView.addJavascriptInterface(new WebAppInterface(MapaFamilia.this), "Android");

            } catch (Exception e) {
                Log.e("RequestInsti", e.toString());
                Toast.makeText(MapaFamilia.this, R.string.error_connect, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true only when there is an active network and it is connected. A null NetworkInfo
     * means there is no network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

}
