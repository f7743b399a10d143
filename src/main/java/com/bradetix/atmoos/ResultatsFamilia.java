/*
 * Shows the results of one outbound trip passed in through the launching Intent (its time,
 * distance, duration and pollutant figures) and lets the user send them to a server. onCreate
 * copies the extras into fields, fills the labels, and computes each pollutant value from the
 * distance and the transport mode code. It also makes four labels open description dialogs. The
 * floating button starts EnviarTrajecte, which posts the fields together with the text shown in
 * the emission labels, so the server receives exactly the formatted figures on screen. The reply
 * body is stored in msgServer, which the background step writes and onPostExecute reads; a reply
 * containing "ok" returns to MainActivity and closes this screen.
 */
package com.bradetix.atmoos;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class ResultatsFamilia extends AppCompatActivity {
    /**
     * Copied from the Intent extras in onCreate and later sent unchanged, in their string form, as
     * POST parameters.
     */
    String rutaLine, horaAnada, startLat, startLng, endLat, endLng, idUsuari;
    Integer tipusTrajecte, frequencia, sexe, edat, acompanyat, modeTransportAnada, tempsAnada, inciActiu;
    /**
     * msgServer starts empty and is overwritten only when a request gets an HTTP 200 reply.
     * actualitzar goes into the POST body as is.
     */
    String msgServer = "", actualitzar = "0", versionName;
    Double kmAnada;
    /**
     * Kept as fields rather than locals because EnviarTrajecte reads their displayed text back to
     * build the POST body.
     */
    TextView tvCoAnada, tvCovAnada, tvNoxAnada, tvPmAnada, tvCo2Anada, tvCo2eqAnada;
    ProgressBar progressBar;
    /**
     * Holds the most recently created info dialog; each AlertInfo call replaces it.
     */
    AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultats_familia);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must follow setSupportActionBar so that the toolbar is the action bar that shows the up
        // arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // If the lookup fails, versionName stays null and the POST body carries the text "null"
        // for it.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press sends with actualitzar set to "0". A new task object is created each
                // time because an AsyncTask instance can execute only once.
                actualitzar = "0";
                new EnviarTrajecte().execute();
            }
        });

        Intent intent = getIntent();
        idUsuari = intent.getStringExtra("idUsuari");
        // Missing int extras default to 0, which matches no case in the mode switch. Missing
        // string extras are null, so for example the time label would read "null h".
        inciActiu = intent.getIntExtra("inciActiu", 0);
        tipusTrajecte = intent.getIntExtra("tipusTrajecte", 0);
        frequencia = intent.getIntExtra("frequencia", 0);
        sexe = intent.getIntExtra("sexe", 0);
        edat = intent.getIntExtra("edat", 0);
        acompanyat = intent.getIntExtra("acompanyat", 0);
        modeTransportAnada = intent.getIntExtra("modeTransportAnada", 0);
        horaAnada = intent.getStringExtra("horaAnada");
        kmAnada = intent.getDoubleExtra("kmAnada", 0);
        tempsAnada = intent.getIntExtra("tempsAnada", 0);
        startLng = intent.getStringExtra("startLng");
        startLat = intent.getStringExtra("startLat");
        endLng = intent.getStringExtra("endLng");
        endLat = intent.getStringExtra("endLat");
        rutaLine = intent.getStringExtra("rutaLine");

        TextView tvModeTransportAnada = findViewById(R.id.tvModeTransportAnada);
        TextView tvHoraAnada = findViewById(R.id.tvHoraAnada);
        TextView tvKmAnada = findViewById(R.id.tvKmAnada);
        TextView tvTempsAnada = findViewById(R.id.tvTempsAnada);

        tvCoAnada = findViewById(R.id.tvCoAnada);
        tvCovAnada = findViewById(R.id.tvCovAnada);
        tvNoxAnada = findViewById(R.id.tvNoxAnada);
        tvPmAnada = findViewById(R.id.tvPmAnada);
        tvCo2Anada = findViewById(R.id.tvCo2Anada);
        tvCo2eqAnada = findViewById(R.id.tvCo2eqAnada);

        tvHoraAnada.setText(horaAnada + " h");
        // Locale.ENGLISH forces a dot as the decimal separator whatever the device language, so
        // 3.456 km shows as "3.46".
        tvKmAnada.setText(String.format(Locale.ENGLISH, "%.2f", kmAnada) + " " + getString(R.string.kms));

        // The singular unit is used only for exactly 1 minute; 0 and 2 minutes both take the
        // plural string.
        if(tempsAnada != 1) {
            tvTempsAnada.setText(tempsAnada + " " + getString(R.string.minuts));
        } else {
            tvTempsAnada.setText(tempsAnada + " " + getString(R.string.minut));
        }

        // Only the cases that set a phrase make this label visible; modes 6 and 7, and any
        // unmatched mode, leave it as the layout defines it.
        TextView tvFrasesTransport= findViewById(R.id.tvFrasesTransport);

        // Emissions are the distance times a per-km factor for each transport mode
        switch (modeTransportAnada) {
            // Modes 1 and 2 show the literal text "0" for every pollutant instead of "0.000", and
            // that same text is what gets posted.
            case 1: tvModeTransportAnada.setText(R.string.aPeu);
                tvCoAnada.setText("0");
                tvCovAnada.setText("0");
                tvNoxAnada.setText("0");
                tvPmAnada.setText("0");
                tvCo2Anada.setText("0");
                tvCo2eqAnada.setText("0");
                tvFrasesTransport.setText(getString(R.string.frasePeu));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
            case 2: tvModeTransportAnada.setText(R.string.bici);
                tvCoAnada.setText("0");
                tvCovAnada.setText("0");
                tvNoxAnada.setText("0");
                tvPmAnada.setText("0");
                tvCo2Anada.setText("0");
                tvCo2eqAnada.setText("0");
                tvFrasesTransport.setText(getString(R.string.fraseBici));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
            case 3: tvModeTransportAnada.setText(R.string.cotxeGasolina);
                // Each figure is kmAnada times a fixed factor, rounded to three decimals with a
                // dot separator. For 10 km here, CO is 10 × 8.2882 = "82.882" and CO2 is 10 ×
                // 219.34 = "2193.400".
                tvCoAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 8.2882));
                tvCovAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.8528));
                tvNoxAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.5905));
                tvPmAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.0023));
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 219.34));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 223.3009));
                tvFrasesTransport.setText(getString(R.string.fraseCotxeGasolina));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
            case 4: tvModeTransportAnada.setText(R.string.cotxeDiesel);
                tvCoAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.2184));
                tvCovAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.0362));
                tvNoxAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.7421));
                tvPmAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.0428));
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 195.15));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 197.9195));
                tvFrasesTransport.setText(getString(R.string.fraseCotxeDiesel));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
            case 5: tvModeTransportAnada.setText(R.string.cotxeHibridGasolina);
                tvCoAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.0626));
                tvCovAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.0011));
                tvNoxAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.0062));
                // A factor of 0.0 gives "0.000" for any finite distance, unlike the plain "0" used
                // in modes 1, 2 and 9.
                tvPmAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.0));
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 94.45));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 94.8374));
                tvFrasesTransport.setText(getString(R.string.fraseCotxeHibrid));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
            case 6: tvModeTransportAnada.setText(R.string.moto);
                tvCoAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 8.3569));
                tvCovAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 1.2834));
                tvNoxAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.1736));
                tvPmAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.0173));
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 110.06));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 113.9056));
                break;
            case 7: tvModeTransportAnada.setText(R.string.ciclomotor);
                tvCoAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 6.6715));
                tvCovAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 3.7167));
                tvNoxAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.1214));
                tvPmAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.0741));
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 64.16));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 66.7092));
                break;
            case 8: tvModeTransportAnada.setText(R.string.autobus);
                tvCoAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.3841));
                tvCovAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.1483));
                tvNoxAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 1.4822));
                tvPmAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 0.0302));
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 80.74));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 83.72355841));
                tvFrasesTransport.setText(getString(R.string.fraseBus));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
            case 9: tvModeTransportAnada.setText(R.string.metro);
                // Mode 9 shows "0" for the four pollutants, while CO2 and CO2eq share the factor
                // 53.22, so 10 km gives "532.200" for both.
                tvCoAnada.setText("0");
                tvCovAnada.setText("0");
                tvNoxAnada.setText("0");
                tvPmAnada.setText("0");
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 53.22));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada * 53.22));
                tvFrasesTransport.setText(getString(R.string.fraseMetro));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
        }

        // Tapping any of these four labels opens AlertInfo with its description string; the CO2
        // labels get no listener.
        TextView tvCo = findViewById(R.id.tvCo);
        TextView tvCov = findViewById(R.id.tvCov);
        TextView tvNox= findViewById(R.id.tvNox);
        TextView tvPm = findViewById(R.id.tvPm);

        tvCo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertInfo(getString(R.string.coDes));
            }
        });

        tvCov.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertInfo(getString(R.string.vocDes));
            }
        });

        tvNox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertInfo(getString(R.string.noxDes));
            }
        });

        tvPm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertInfo(getString(R.string.pmDes));
            }
        });
    }

    /**
     * Builds a dialog with a message and no buttons. Because it is cancelable, the user closes it
     * by cancelling, for example with the back button.
     */
    public void AlertInfo(String text){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setCancelable(true);
        alert = builder.create();
        alert.show();
    }

    /**
     * Posts the trip off the UI thread. onPreExecute shows the progress bar, doInBackground sends
     * the form body and stores any 200 reply in msgServer, and onPostExecute decides between
     * success and error from that reply. Work goes through the activity's fields, not through task
     * parameters or the return value.
     */
    private class EnviarTrajecte extends AsyncTask<URL, Void, Void> {

        @Override
        protected void onPreExecute() {
            // progressBar is assigned here, before doInBackground starts, so the error paths below
            // can hide it.
            progressBar = findViewById(R.id.progressBar);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(URL... urls) {
            Integer codigoServidor;

            try {
                // The 8000 ms limit bounds only the opening of the connection; going past it
                // throws a SocketTimeoutException, which the IOException branch handles.
                URL url = new URL("https://trips-portal.example/academic/app/enviarTrajecteFamilia.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);
                OutputStreamWriter wr = new OutputStreamWriter(
                        conn.getOutputStream());

                // Name=value pairs are joined by plain concatenation, beginning with "&". Each
                // value appears in its Java string form, so kmAnada 3.5 becomes "&kmAnada=3.5",
                // and each emission value is the label text, such as "82.882".
                String parametres = "&idUsuari=" + idUsuari +
                        "&tipusTrajecte=" + tipusTrajecte +
                        "&frequencia=" + frequencia +
                        "&sexe=" + sexe +
                        "&edat=" + edat +
                        "&acompanyat=" + acompanyat +
                        "&versionName=" + versionName +
                        "&startLng=" + startLng +
                        "&startLat=" + startLat +
                        "&endLng=" + endLng +
                        "&endLat=" + endLat +
                        "&rutaLine=" + rutaLine +
                        "&modeTransportAnada=" + modeTransportAnada +
                        "&horaTrajecte=" + horaAnada +
                        "&kmAnada=" + kmAnada +
                        "&temps=" + tempsAnada +
                        "&coAnada=" + tvCoAnada.getText() +
                        "&covAnada=" + tvCovAnada.getText() +
                        "&noxAnada=" + tvNoxAnada.getText() +
                        "&pmAnada=" + tvPmAnada.getText() +
                        "&co2Anada=" + tvCo2Anada.getText() +
                        "&co2eqAnada=" + tvCo2eqAnada.getText() +
                        "&actualitzar=" + actualitzar;
                // Closing the writer finishes the body. getResponseCode then completes the request
                // and blocks until the status line arrives.
                wr.write(parametres);
                wr.close();
                codigoServidor = conn.getResponseCode();
                Log.d("Código servidor: ", String.valueOf(codigoServidor));
                // Only a 200 reply is read. Lines are joined without separators, so a two-line
                // reply "ok" and "1" becomes "ok1".
                if (codigoServidor == HttpURLConnection.HTTP_OK) {
                    InputStream in = conn.getInputStream();
                    BufferedReader bR = new BufferedReader(
                            new InputStreamReader(in));
                    StringBuilder answer = new StringBuilder();
                    String line;
                    while ((line = bR.readLine()) != null) {
                        answer.append(line);
                    }
                    bR.close();
                    conn.disconnect();
                    msgServer = answer.toString();
                } else {
                    // On a non-200 status msgServer keeps its earlier value, and onPostExecute
                    // still runs afterwards with it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(getBaseContext(), "Error: " +
                                    String.valueOf(codigoServidor), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (final MalformedURLException err) {
                // MalformedURLException is a subclass of IOException, so it has to be caught
                // first. It shows "Error1"; any other I/O failure, including a connect timeout,
                // shows "Error2".
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "Error1", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (final IOException err) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "Error2", Toast.LENGTH_LONG).show();
                    }
                });
            }
            // The result type is Void; the outcome reaches onPostExecute only through msgServer.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("SQL: ", msgServer);
                    // Success means the substring "ok" appears anywhere in the reply, not that the
                    // reply equals "ok".
                    if (msgServer.contains("ok")) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), R.string.ok1, Toast.LENGTH_LONG).show();
                        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task,
                        // removing the activities above it and handing it this intent with
                        // inciActiu, rather than stacking a new copy.
                        Intent intent = new Intent(getBaseContext(), MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("inciActiu", inciActiu);
                        finish();
                        startActivity(intent);
                    } else {
                        // On failure the raw reply text, possibly empty, is shown and logged so
                        // the server's message is visible.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "Error: " + msgServer, Toast.LENGTH_LONG).show();
                        Log.e("SQL server", msgServer);
                    }
                }
            });
        }
    }
}
