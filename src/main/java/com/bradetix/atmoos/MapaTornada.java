/*
 * Collects the return leg of a trip and passes it on with the outbound leg. onCreate reads the
 * outbound values from the launching intent and starts recuperarInsti, which looks up a point for
 * the user's centre and reloads the route page in the WebView around it. The user picks a mode and
 * a time, and fabCalcularRuta asks the page to compute the route. The page answers through the
 * "Android" bridge: obtenerDatos stores the end point, polyline, km and minutes, then shows fab.
 * fab forwards everything to Resultats, and every mode change or reload hides it again.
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

public class MapaTornada extends AppCompatActivity {
    WebView myWebView;
    ProgressBar progressBar;
    Button btnTime;

    /**
     * These user values are never changed here; fab copies them unchanged into the intent for
     * Resultats.
     */
    String idUsuari;
    Integer inciActiu;
    Integer sexe;
    Integer edat;
    Integer acompanyat;

    /**
     * Outbound values read in onCreate and only forwarded, never changed.
     */
    Integer modeTransportAnada;
    String horaAnada;
    Double kmAnada;
    Integer tempsAnada;
    String startLng;
    String startLat;
    String rutaLineAnada;

    Spinner spinnerModeTransportTornada;

    /**
     * horaTornada is read from btnTime's text when fab is clicked; the other return fields are
     * written only by obtenerDatos.
     */
    String horaTornada;
    Double kmTornada;
    Integer tempsTornada;
    String endLng;
    String endLat;
    String rutaLineTornada;

    /**
     * Both start as "0", so the first page load uses y=0 and x=0. They keep those values until
     * recuperarInsti replaces them with the "lat" and "lng" strings from the server.
     */
    String y = "0";
    String x = "0";
    /**
     * Stays null until the spinner reports a selection. It is quoted as-is into the JavaScript
     * call made by fabCalcularRuta.
     */
    String modeTransportString;

    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_tornada);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        // Obtenim els extres de l'intent
        idUsuari = intent.getStringExtra("idUsuari");
        // getIntExtra returns 0 for a missing key, which for the spinner index means the empty
        // first entry.
        inciActiu = intent.getIntExtra("inciActiu", 0);
        sexe = intent.getIntExtra("sexe",0);
        edat = intent.getIntExtra("edat",0);
        acompanyat = intent.getIntExtra("acompanyat",0);

        modeTransportAnada = intent.getIntExtra("modeTransportAnada",0);
        horaAnada = intent.getStringExtra("horaAnada");
        kmAnada = intent.getDoubleExtra("kmAnada",0.0);
        tempsAnada = intent.getIntExtra("tempsAnada",0);
        startLng = intent.getStringExtra("startLng");
        startLat = intent.getStringExtra("startLat");
        rutaLineAnada = intent.getStringExtra("rutaLineAnada");

        Log.d("idUsuari",idUsuari);
        Log.d("sexe",String.valueOf(sexe));
        Log.d("edat",String.valueOf(edat));
        Log.d("acompanyat",String.valueOf(acompanyat));
        Log.d("modeTransportAnada",String.valueOf(modeTransportAnada));
        Log.d("horaAnada",horaAnada);
        Log.d("kmsAnada",String.valueOf(kmAnada));
        Log.d("tempsAnada",String.valueOf(tempsAnada));
        Log.d("startLng",String.valueOf(startLng));
        Log.d("startLat",String.valueOf(startLat));
        Log.d("rutaLineAnada",String.valueOf(rutaLineAnada));

        // The task is started before myWebView is assigned below. This works because onPostExecute
        // runs on the main thread, which cannot happen until onCreate has returned. Offline, only
        // a toast is shown and the page still loads with y and x at "0".
        if (isOnline()) { new recuperarInsti().execute(); }
        else { Toast.makeText(this,R.string.error_connect,Toast.LENGTH_LONG).show(); }

        spinnerModeTransportTornada = findViewById(R.id.spinnerModeTransportTornada);
        ArrayAdapter<CharSequence> adapterModesTransport =
                ArrayAdapter.createFromResource(this, R.array.modeTransport, R.layout.spinner_item);
        adapterModesTransport.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerModeTransportTornada.setAdapter(adapterModesTransport);
        // Preselects the outbound mode's position, so the return defaults to the same entry of the
        // modeTransport array.
        spinnerModeTransportTornada.setSelection(modeTransportAnada);

        // Maps the spinner position to a mode string. 0 gives "", 1 "WALKING", 2 "BICYCLING", 3 to
        // 7 "DRIVING", and 8 and 9 "TRANSIT"; for example, position 5 sends "DRIVING". Each of
        // these cases hides fab, so a route computed for the previous mode cannot be submitted.
        spinnerModeTransportTornada.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("modeTransportTornada",String.valueOf(position));
                switch (position){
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

        progressBar = findViewById(R.id.progressBar);
        myWebView = findViewById(R.id.webviewTornada);
        // The bridge is exposed to page script under the name "Android", which is how the page
        // reaches obtenerDatos and the two error methods.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.loadUrl("https://routes.example/academic/app/calcularTrajecte.php?y=" + y + "&x=" + x);
        myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two independent checks set this flag, and either one blocks the launch.
                Boolean error = false;
                Intent intent = new Intent(MapaTornada.this,Resultats.class);

                intent.putExtra("idUsuari",idUsuari);
                intent.putExtra("inciActiu", inciActiu);
                intent.putExtra("sexe",sexe);
                intent.putExtra("edat",edat);
                intent.putExtra("acompanyat",acompanyat);

                intent.putExtra("modeTransportAnada",modeTransportAnada);
                intent.putExtra("horaAnada",horaAnada);
                intent.putExtra("kmAnada",kmAnada);
                intent.putExtra("tempsAnada",tempsAnada);

                // Position 0 is the empty entry and counts as no mode chosen.
                if (spinnerModeTransportTornada.getSelectedItemPosition() != 0){ intent.putExtra("modeTransportTornada",spinnerModeTransportTornada.getSelectedItemPosition()); }
                else { error = true; }

                // The only check on the time is a colon in the button text. "18:30" passes; any
                // text without a colon is rejected.
                horaTornada = btnTime.getText().toString();

                if (horaTornada.contains(":")) { intent.putExtra("horaTornada",horaTornada); }
                else { error = true; }

                // obtenerDatos has already set these, because fab only becomes visible after that
                // call.
                intent.putExtra("kmTornada",kmTornada);
                intent.putExtra("tempsTornada",tempsTornada);

                intent.putExtra("startLng",startLng);
                intent.putExtra("startLat",startLat);
                intent.putExtra("endLng",endLng);
                intent.putExtra("endLat",endLat);

                intent.putExtra("rutaLineAnada",rutaLineAnada);
                intent.putExtra("rutaLineTornada",rutaLineTornada);

                // Both failures show the same errorHora toast, even when the time is valid and
                // only the mode is missing.
                if (!error){ startActivity(intent); }
                else { Toast.makeText(MapaTornada.this,R.string.errorHora,Toast.LENGTH_SHORT).show(); }
            }
        });

        FloatingActionButton fabCalcularRuta = findViewById(R.id.fabCalcularRuta);

        fabCalcularRuta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The mode is quoted into a JavaScript call to functions and objects defined by
                // the loaded page. fab stays hidden until obtenerDatos delivers the route.
                myWebView.loadUrl("javascript:calculateAndDisplayRouteTornada(directionsService, directionsDisplay, '" + modeTransportString + "');");
                fab.setVisibility(View.GONE);
            }
        });

        // Assigned last in onCreate. The fab handler only reads it on a click, after onCreate has
        // finished.
        btnTime = findViewById(R.id.btnTime);

        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the framework DialogFragment and getFragmentManager, not the support
                // versions.
                DialogFragment timePicker = new TimePickerFragment();
                timePicker.show(getFragmentManager(), "TimePicker");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_refresh:
                // Reloads the page with the current y and x. A fresh page has no route yet, so fab
                // is hidden until obtenerDatos runs again.
                myWebView.loadUrl("https://routes.example/academic/app/calcularTrajecte.php?y=" + y + "&x=" + x);
                fab.setVisibility(View.GONE);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which counts as offline
     * here.
     */
    public boolean isOnline(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Fetches the centre record in the background; onPostExecute parses it on the main thread and
     * reloads the WebView.
     */
    private class recuperarInsti extends AsyncTask<Void,Void,String> {

        @Override
        protected String doInBackground(Void... params) {
            StringBuilder stringBuilder = new StringBuilder();
            HttpURLConnection client= null;

            try {
                // The first four characters of idUsuari select the centre, so idUsuari must be at
                // least four characters long.
                URL url = new URL("https://routes.example/academic/app/recuperarInsti.php?idCentre=" + idUsuari.substring(0,4));
                client = (HttpURLConnection) url.openConnection();
                InputStreamReader isr = new InputStreamReader(client.getInputStream());
                final int BUFFER_SIZE = 1024;
                char[] buffer = new char[BUFFER_SIZE];
                int bytesRead;

                // Reads characters rather than bytes, and appends only the count actually read on
                // each pass.
                while ((bytesRead = isr.read(buffer)) != -1) {
                    stringBuilder.append(buffer, 0, bytesRead);
                }
            } catch (IOException e){}
            finally {
                if (client != null) { client.disconnect(); }}
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String message){
            try{
                // The body must be a JSON array whose first object has "lat" and "lng". An empty
                // array throws at getJSONObject(0) and is caught below.
                JSONArray jsonArray = new JSONArray(message);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                y = jsonObject.getString("lat");
                x = jsonObject.getString("lng");

                // Repeats the WebView setup from onCreate, now with the server's coordinates in
                // the query.
                myWebView.getSettings().setJavaScriptEnabled(true);
                myWebView.setWebViewClient(new MyWebViewClient());
                myWebView.loadUrl("https://routes.example/academic/app/calcularTrajecte.php?y=" + y + "&x=" + x);
                myWebView.addJavascriptInterface(new WebAppInterface(MapaTornada.this), "Android");
            } catch (Exception e) {
                Log.e("RequestInsti", e.toString());
                Toast.makeText(MapaTornada.this,R.string.error_connect,Toast.LENGTH_LONG).show();
            }
        }
    }

    private class WebAppInterface {
        Context context;

        /**
         * The activity is passed in, so the toasts below are shown with its context.
         */
        private WebAppInterface(Context c){
            this.context = c;
        }

        /**
         * JavaScript passes every value as a string. kmTornada must parse as a double and
         * tempsTornada as an integer: "12.5" and "34" work, but "34.0" makes Integer.valueOf
         * throw. These fields are written on the JavaScript thread, not the UI thread, and fab is
         * shown on the UI thread once they are all set.
         */
        @JavascriptInterface
        public void obtenerDatos(String endLng, String endLat, String rutaLineTornada, String kmTornada, String tempsTornada){

            MapaTornada.this.endLng = endLng;
            MapaTornada.this.endLat = endLat;
            MapaTornada.this.rutaLineTornada = rutaLineTornada;
            MapaTornada.this.kmTornada = Double.valueOf(kmTornada);
            MapaTornada.this.tempsTornada = Integer.valueOf(tempsTornada);

            Log.d("endLng",MapaTornada.this.endLng);
            Log.d("endLat",MapaTornada.this.endLat);
            Log.d("rutaLineTornada",MapaTornada.this.rutaLineTornada);
            Log.d("kmTornada",MapaTornada.this.kmTornada.toString());
            Log.d("tempsTornada",MapaTornada.this.tempsTornada.toString());
            runOnUiThread(new Runnable() {
                public void run() {
                    fab.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Shows the no-results toast but leaves fab as it is, unlike showDialogError2.
         */
        @JavascriptInterface
        public void showDialogError() {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context,R.string.errorNoResults,Toast.LENGTH_SHORT).show();
                }
            });

        }

        /**
         * Also hides fab, so values from an earlier obtenerDatos call cannot be sent after the
         * end-point error.
         */
        @JavascriptInterface
        public void showDialogError2(){
            // Les crides de JavaScript no arriben pel fil de la interfície
            runOnUiThread(new Runnable() {
                public void run() {
                    fab.setVisibility(View.GONE);
                    Toast.makeText(context,R.string.errorPuntFinal,Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows progressBar while a page loads and hides it when loading finishes. Because a client is
     * set, links the page follows also load inside this WebView.
     */
    private class MyWebViewClient extends WebViewClient{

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
}
