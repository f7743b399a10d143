/*
 * Fetches a user's trip records as a JSON array from a backend and shows them in per-leg and total
 * views, with links to a form, a family trips screen and short pollutant descriptions. onCreate
 * reads the idUsuari extra, checks connectivity and starts recuperarTrajecte. Its onPreExecute
 * finds and shows the progress bar, which is kept in a field, and doInBackground downloads the raw
 * body. onPostExecute then fills the views, sums the four pollutant totals and hides the bar. A
 * reply of ten characters or fewer skips parsing: it shows a toast and opens MainActivity instead.
 */
package com.bradetix.atmoos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElMeuTrajecte extends AppCompatActivity {

    /**
     * Set from the launching intent in onCreate before the download starts; the click listeners
     * read it when clicked, so each opened screen receives the same value.
     */
    String idUsuari;
    /**
     * Holds the dialog most recently built by AlertInfo; each call replaces it.
     */
    AlertDialog alert;
    /**
     * Looked up in onPreExecute and used again in onPostExecute, so it is only set once the task
     * has started; when offline the task never runs and the bar is never touched.
     */
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_el_meu_trajecte);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getBaseContext(), Formulari.class);
                i.putExtra("idUsuari", idUsuari);
                startActivity(i);
            }
        });
        TextView tvFamiliars = findViewById(R.id.tvTrajectesFamiliars);
        tvFamiliars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getBaseContext(), TrajectesFamilia.class);
                i.putExtra("idUsuari", idUsuari);
                startActivity(i);
            }
        });
        Intent intent = getIntent();
        // Read before the task starts on the next lines, because doInBackground builds the request
        // URL from this field.
        idUsuari = intent.getStringExtra("idUsuari");
        // Without a connection no request is made: only a toast is shown and every view keeps its
        // layout text.
        if (isOnline()) {
            new recuperarTrajecte().execute();
        }
        else {
            Toast.makeText(this, R.string.error_connect, Toast.LENGTH_LONG).show();
        }

        // Each of the four pollutant labels opens a cancelable dialog with its own description
        // string through AlertInfo.
        TextView tvCo = findViewById(R.id.tvCo);
        tvCo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertInfo(getString(R.string.coDes));
            }
        });
        TextView tvCov = findViewById(R.id.tvCov);
        tvCov.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertInfo(getString(R.string.vocDes));
            }
        });
        TextView tvNox = findViewById(R.id.tvNox);
        tvNox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertInfo(getString(R.string.noxDes));
            }
        });
        TextView tvPm = findViewById(R.id.tvPm);
        tvPm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertInfo(getString(R.string.pmDes));
            }
        });
    }

    /**
     * Builds and shows a dialog holding only a message and no buttons; setCancelable(true) lets
     * the back key dismiss it.
     */
    public void AlertInfo (String info){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(info)
                .setCancelable(true);
        alert = builder.create();
        alert.show();
    }


    /**
     * AsyncTask with no input or progress values; its String result is the raw response body,
     * which onPostExecute parses on the main thread.
     */
    private class recuperarTrajecte extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Stored in the activity field so that onPostExecute hides this same bar.
            progressBar = findViewById(R.id.progressBar);
            // onPreExecute already runs on the main thread, and runOnUiThread called from the main
            // thread runs the Runnable at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

        }

        /**
         * Runs off the main thread and returns the whole body as one string; an error status makes
         * getInputStream throw, so such a reply yields an empty string that onPostExecute treats
         * as no trip.
         */
        protected String doInBackground(Void... params) {
            StringBuilder result = new StringBuilder();
            HttpURLConnection urlConnection = null;
            try {
                // The id is URL-encoded as UTF-8; String.valueOf turns a missing extra into the
                // text null instead of throwing.
                URL url = new URL("https://backend.example/academic/app/recuperarTrajecte.php?idUsuari="
                        + URLEncoder.encode(String.valueOf(idUsuari), "UTF-8"));
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());

                // Load the results into a StringBuilder
                int read;
                // Reads in chunks of 1024 chars; append takes only the read count, so a short
                // final chunk adds no leftover chars from the previous read.
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    result.append(buff, 0, read);
                }

            } catch (IOException e) {
                // on failure, whatever was read so far is returned
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result.toString();
        }

        protected void onPostExecute(String response) {
            Log.d("JSON", String.valueOf(response.length()));
            // Replies of 10 characters or fewer take the no-trip branch without parsing, for
            // example the empty string after a failed read, or an empty array [] of length 2.
            if (response.length() > 10) {
                try {
                    // A JSONException skips everything after the failing call; the handler below
                    // hides the progress bar and tells the user.
                    JSONArray respJSON = new JSONArray(response);

                    TextView transAnada = findViewById(R.id.tvModeTransportAnada), transTornada = findViewById(R.id.tvModeTransportTornada),
                            horaAnada = findViewById(R.id.tvHoraAnada), horaTornada = findViewById(R.id.tvHoraTornada),
                            kmAnada = findViewById(R.id.tvKmAnada), kmTornada = findViewById(R.id.tvKmTornada),
                            tempsAnada = findViewById(R.id.tvTempsAnada), tempsTornada = findViewById(R.id.tvTempsTornada),
                            coAnada = findViewById(R.id.tvCoAnada), coTornada = findViewById(R.id.tvCoTornada), coTotal = findViewById(R.id.tvCoTotal),
                            covAnada = findViewById(R.id.tvCovAnada), covTornada = findViewById(R.id.tvCovTornada), covTotal = findViewById(R.id.tvCovTotal),
                            noxAnada = findViewById(R.id.tvNoxAnada), noxTornada = findViewById(R.id.tvNoxTornada), noxTotal = findViewById(R.id.tvNoxTotal),
                            pmAnada = findViewById(R.id.tvPmAnada), pmTornada = findViewById(R.id.tvPmTornada), pmTotal = findViewById(R.id.tvPmTotal);
                    TextView frasesTransport = findViewById(R.id.tvFrasesTransport);

                    // Records are applied in array order, so a later record with the same viatge
                    // value overwrites the earlier one's views; any viatge other than a or t is
                    // ignored.
                    for (int i = 0; i < respJSON.length(); i++) {
                        JSONObject trajecteJSON = respJSON.getJSONObject(i);
                        if (trajecteJSON.getString("viatge").equals("a")){
                            // Only this a branch sets frasesTransport, and only for modes that
                            // have a phrase. Modes 6 and 7, and any value outside 1 to 9, leave it
                            // in its layout state, and an unlisted mode also leaves transAnada
                            // unchanged.
                            switch (trajecteJSON.getInt("modeTransport")) {
                                case 1:
                                    transAnada.setText(getString(R.string.aPeu));
                                    frasesTransport.setText(getString(R.string.frasePeu));
                                    frasesTransport.setVisibility(View.VISIBLE);
                                    break;
                                case 2:
                                    transAnada.setText(getString(R.string.bici));
                                    frasesTransport.setText(getString(R.string.fraseBici));
                                    frasesTransport.setVisibility(View.VISIBLE);
                                    break;
                                case 3:
                                    transAnada.setText(getString(R.string.cotxeGasolina));
                                    frasesTransport.setText(getString(R.string.fraseCotxeGasolina));
                                    frasesTransport.setVisibility(View.VISIBLE);
                                    break;
                                case 4:
                                    transAnada.setText(getString(R.string.cotxeDiesel));
                                    frasesTransport.setText(getString(R.string.fraseCotxeDiesel));
                                    frasesTransport.setVisibility(View.VISIBLE);
                                    break;
                                case 5:
                                    transAnada.setText(getString(R.string.cotxeHibridGasolina));
                                    frasesTransport.setText(getString(R.string.fraseCotxeHibrid));
                                    frasesTransport.setVisibility(View.VISIBLE);
                                    break;
                                case 6:
                                    transAnada.setText(getString(R.string.moto));
                                    break;
                                case 7:
                                    transAnada.setText(getString(R.string.ciclomotor));
                                    break;
                                case 8:
                                    transAnada.setText(getString(R.string.autobus));
                                    frasesTransport.setText(getString(R.string.fraseBus));
                                    frasesTransport.setVisibility(View.VISIBLE);
                                    break;
                                case 9:
                                    transAnada.setText(getString(R.string.metro));
                                    frasesTransport.setText(getString(R.string.fraseMetro));
                                    frasesTransport.setVisibility(View.VISIBLE);
                                    break;
                            }
                            // Keeps the first five chars, e.g. 08:30:00 becomes 08:30 h; hora
                            // needs at least five characters.
                            horaAnada.setText(trajecteJSON.getString("hora").substring(0,5) + " h");
                            // km is printed as Java prints a double, e.g. 3.5 gives 3.5 followed
                            // by the kms string.
                            kmAnada.setText(String.valueOf(trajecteJSON.getDouble("km"))+" "+getString(R.string.kms));
                            tempsAnada.setText(String.valueOf(trajecteJSON.getInt("temps")) + " "+getString(R.string.minuts));
                            // Locale.ENGLISH fixes a dot as the decimal separator, which the
                            // totals below rely on when they parse this text back with
                            // Double.valueOf.
                            coAnada.setText(String.format(Locale.ENGLISH, "%.3f", trajecteJSON.getDouble("co")));
                            covAnada.setText(String.format(Locale.ENGLISH,  "%.3f", trajecteJSON.getDouble("cov")));
                            noxAnada.setText(String.format(Locale.ENGLISH, "%.3f", trajecteJSON.getDouble("nox")));
                            pmAnada.setText(String.format(Locale.ENGLISH, "%.3f", trajecteJSON.getDouble("pm")));
                        }
                        else if (trajecteJSON.getString("viatge").equals("t")){
                            // For the t record only the mode label is set; no phrase is shown for
                            // this leg.
                            switch (trajecteJSON.getInt("modeTransport")) {
                                case 1:
                                    transTornada.setText(getString(R.string.aPeu));
                                    break;
                                case 2:
                                    transTornada.setText(getString(R.string.bici));
                                    break;
                                case 3:
                                    transTornada.setText(getString(R.string.cotxeGasolina));
                                    break;
                                case 4:
                                    transTornada.setText(getString(R.string.cotxeDiesel));
                                    break;
                                case 5:
                                    transTornada.setText(getString(R.string.cotxeHibridGasolina));
                                    break;
                                case 6:
                                    transTornada.setText(getString(R.string.moto));
                                    break;
                                case 7:
                                    transTornada.setText(getString(R.string.ciclomotor));
                                    break;
                                case 8:
                                    transTornada.setText(getString(R.string.autobus));
                                    break;
                                case 9:
                                    transTornada.setText(getString(R.string.metro));
                                    break;
                            }
                            horaTornada.setText(trajecteJSON.getString("hora").substring(0,5) + " h");
                            kmTornada.setText(String.valueOf(trajecteJSON.getDouble("km"))+" kilòmetres");
                            tempsTornada.setText(String.valueOf(trajecteJSON.getInt("temps")) + " minuts");
                            coTornada.setText(String.format(Locale.ENGLISH, "%.3f", trajecteJSON.getDouble("co")));
                            covTornada.setText(String.format(Locale.ENGLISH,  "%.3f", trajecteJSON.getDouble("cov")));
                            noxTornada.setText(String.format(Locale.ENGLISH, "%.3f", trajecteJSON.getDouble("nox")));
                            pmTornada.setText(String.format(Locale.ENGLISH, "%.3f", trajecteJSON.getDouble("pm")));
                        }
                    }
                    // Totals are summed from the displayed three-decimal text, not from the raw
                    // JSON numbers. For example, co 0.1234 shown as 0.123 plus 0.2006 shown as
                    // 0.201 gives 0.324. Both legs' views must hold numeric text at this point.
                    coTotal.setText(String.format(Locale.ENGLISH,  "%.3f", Double.valueOf(coAnada.getText().toString())+Double.valueOf(coTornada.getText().toString())));
                    covTotal.setText(String.format(Locale.ENGLISH,  "%.3f", Double.valueOf(covAnada.getText().toString())+Double.valueOf(covTornada.getText().toString())));
                    noxTotal.setText(String.format(Locale.ENGLISH,  "%.3f", Double.valueOf(noxAnada.getText().toString())+Double.valueOf(noxTornada.getText().toString())));
                    pmTotal.setText(String.format(Locale.ENGLISH,  "%.3f", Double.valueOf(pmAnada.getText().toString())+Double.valueOf(pmTornada.getText().toString())));

                    // The bar is hidden only after every view and total has been filled.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } catch (JSONException e) {
                    // Reached on a malformed array or a record missing a key that is read; views
                    // filled before the failing call keep their new text.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(ElMeuTrajecte.this, R.string.errorTrajecte, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // No-trip path: hide the bar, show a toast, then move on to MainActivity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ElMeuTrajecte.this, R.string.noTrajecte, Toast.LENGTH_LONG).show();
                        // Opens MainActivity with the same idUsuari and the inciActiu MainActivity
                        // sent here. This activity is not finished and stays on the back stack.
                        Intent i = new Intent(getBaseContext(), MainActivity.class);
                        i.putExtra("idUsuari", idUsuari);
                        i.putExtra("inciActiu", getIntent().getIntExtra("inciActiu", 0));
                        startActivity(i);
                    }
                });

            }
        }


    }
    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }



}
