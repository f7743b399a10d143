/*
 * Lets a user choose a map location and pass it to FormulariPuntNegre. On start, recuperarInsti
 * asks the server for the centre matching the first four characters of idUsuari. From the first
 * JSON object it sets lat, lng and idMuni and loads a map page in the WebView centred there. The
 * shared lat and lng fields are then overwritten either by the page, through the Android
 * JavaScript bridge, or by the first device location fix after the locate button is tapped, which
 * also reloads the map. The main button sends the current lat, lng and idMuni, with the incoming
 * extras, to the form.
 */
package com.bradetix.atmoos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class UbicacioPuntNegre extends AppCompatActivity {
    WebView myWebView;
    ProgressBar progressBar;
    FloatingActionButton fab;
    FloatingActionButton fabUbicacio;

    String idUsuari;
    Integer inciActiu;
    LocationManager locationManager;
    AlertDialog alert = null;
    private boolean obtenirCoordenades = false;
    String idMuni;

    Double lng;
    Double lat;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ubicacio_punt_negre);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        idUsuari = intent.getStringExtra("idUsuari");
        // inciActiu defaults to 0 when the extra is absent and is only forwarded to the form.
        inciActiu = intent.getIntExtra("inciActiu", 0);

        progressBar = findViewById(R.id.progressBar);
        myWebView = findViewById(R.id.webview);
        fab = findViewById(R.id.fab);
        fabUbicacio = findViewById(R.id.fabUbicacio);

        // Without a network the centre is never fetched, so lat, lng and idMuni stay null and the
        // map is not loaded.
        if (isOnline()) {
            new recuperarInsti().execute();
        } else {
            Toast.makeText(this, R.string.error_connect, Toast.LENGTH_LONG).show();
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extras carry whatever lat and lng hold at the moment of the tap: the centre,
                // a point picked on the map, or the device fix.
                Intent intent = new Intent(UbicacioPuntNegre.this, FormulariPuntNegre.class);
                intent.putExtra("idUsuari", idUsuari);
                intent.putExtra("inciActiu", inciActiu);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                intent.putExtra("idMuni", idMuni);
                startActivity(intent);
            }
        });

        fabUbicacio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                // Location is only requested once fine location permission is granted; otherwise
                // the permission is asked for and this tap does nothing more.
                if (ContextCompat.checkSelfPermission(UbicacioPuntNegre.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The settings prompt appears only when both the GPS and network providers are
                    // off; one enabled provider is enough to continue.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        AlertNoGps();
                    } else {
                        // This progress bar is hidden by onPageFinished once the listener reloads
                        // the map. The main button stays hidden until that first fix arrives or
                        // the page reports a point.
                        progressBar.setVisibility(View.VISIBLE);
                        obtenirCoordenades = false;
                        fab.setVisibility(View.GONE);
                        // Both providers are asked with no minimum time or distance, so the first
                        // fix from either one is used. The listener removes the updates at that
                        // fix, and onDestroy if none came.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
                    }

                } else {
                    // Request code 1 is the value onRequestPermissionsResult checks.
                    ActivityCompat.requestPermissions(UbicacioPuntNegre.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(locListener);
        }
        super.onDestroy();
    }

    public void AlertNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancellable, so the user must choose: the positive button opens the
        // system location settings and the negative one only closes the dialog.
        builder.setMessage(R.string.recomendacionGPS)
                .setCancelable(false)
                .setPositiveButton(R.string.acuerdo, new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        alert = builder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // The toast shows unless the first permission is fine location and was granted; an
            // empty result array, as when the request is interrupted, also counts as refused. On a
            // grant nothing else happens here, so the user taps the locate button again.
            if (!(permissions.length > 0 && permissions[0].equals(android.Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this, R.string.errorPermisosGPS, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exposed to the page's JavaScript under the name Android, so the map page can report the
     * point the user picks.
     */
    private class WebAppInterface {
        Context context;

        private WebAppInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void getLatLng(String latJS, String lngJS) {
            // Double.valueOf throws NumberFormatException if the page sends text that is not a
            // number.
            lat = Double.valueOf(latJS);
            lng = Double.valueOf(lngJS);
            // JavaScript bridge methods run on a background thread, not the UI thread, so the
            // button change is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fab.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Shows the progress bar for each page load in the WebView and hides it when the load
     * finishes.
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

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }

    /**
     * The first fix after a tap updates lat and lng, reloads the map and stops the updates, so a
     * point picked later on the map is kept.
     */
    public LocationListener locListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lat = location.getLatitude();
            lng = location.getLongitude();
            if (!obtenirCoordenades) {
                String url = "https://app.example/academic/app/ubicarPuntNegre.php" +
                        "?y=" + lat + "&x=" + lng + "&ubicarMarker=1";
                myWebView.loadUrl(url);
                obtenirCoordenades = true;
                fab.setVisibility(View.VISIBLE);
                locationManager.removeUpdates(locListener);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i("TAG2", "onProviderDisabled()");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i("TAG3", "onProviderEnabled()");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i("TAG4", "onStatusChanged()");
        }
    };

    private class recuperarInsti extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... args) {
            StringBuilder result = new StringBuilder();
            HttpURLConnection urlConnection = null;

            try {
                // idUsuari must have at least four characters; for an id starting 0800 the query
                // becomes idCentre=0800.
                String idCentre = idUsuari.substring(0, 4);
                URL url = new URL("https://app.example/academic/app/recuperarInsti.php?idCentre=" + idCentre);
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                // Load the results into a StringBuilder
                int read;
                char[] buff = new char[1024];
                // Reads up to 1024 chars at a time until the end of the stream, appending only the
                // count actually read on each pass.
                while ((read = in.read(buff)) != -1) {
                    result.append(buff, 0, read);
                }
            } catch (IOException e) {
                // Return whatever was read so far
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // An empty or non-JSON response throws here, and an empty array throws at
                // getJSONObject(0); both land in the catch, which logs the error and shows the
                // connection error toast.
                JSONArray jArray = new JSONArray(response);
                JSONObject json = jArray.getJSONObject(0);
                // The coordinates arrive as strings, and the map URL puts lat in y and lng in x,
                // so lat 41.5 and lng 2.1 give ?y=41.5&x=2.1.
                lat = Double.valueOf(json.getString("lat"));
                lng = Double.valueOf(json.getString("lng"));
                idMuni = json.getString("idMuni");
                // JavaScript and the client are set before loadUrl so the first page runs its
                // scripts and drives the progress bar.
                myWebView.getSettings().setJavaScriptEnabled(true);
                myWebView.setWebViewClient(new MyWebViewClient());
                String url = "https://app.example/academic/app/ubicarPuntNegre.php" +
                        "?y=" + lat + "&x=" + lng;
                myWebView.loadUrl(url);
                myWebView.addJavascriptInterface(new WebAppInterface(UbicacioPuntNegre.this), "Android");
            } catch (Exception e) {
                Log.e("RequestInsti", e.toString());
                Toast.makeText(UbicacioPuntNegre.this, R.string.error_connect, Toast.LENGTH_LONG).show();
            }
        }
    }
}
