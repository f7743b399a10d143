/*
 * Shows the emissions of a two-leg trip, outward (Anada) and return (Tornada), and sends the trip
 * to a server. onCreate reads the trip from the launching Intent. It multiplies each leg's
 * distance by per-kilometre factors chosen by the transport code, writes the results into text
 * views, then sums the two legs from the text it just wrote. The floating button starts
 * EnviarTrajecte, which POSTs the trip fields and those same view texts, and the reply string then
 * decides whether to return to MainActivity, report an error, or ask to resend with actualitzar
 * set to "1".
 */
package com.bradetix.atmoos;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Activity that keeps the whole trip in fields so the background send reads the same values
 * onCreate displayed; all shared state lives on this one instance.
 */
public class Resultats extends AppCompatActivity {

    /**
     * Per-leg result views are kept as fields because both the totals in onCreate and the POST
     * body in EnviarTrajecte read their text back, so what is shown and what is sent are the same
     * three-decimal strings.
     */
    TextView tvCoAnada, tvCoTornada, tvCovAnada, tvCovTornada, tvNoxAnada, tvNoxTornada, tvPmAnada, tvPmTornada;
    TextView tvCo2Anada, tvCo2Tornada, tvCo2eqAnada, tvCo2eqTornada;
    /**
     * Trip data is copied once from the Intent in onCreate and reused unchanged in the POST body.
     */
    Integer acompanyat, inciActiu;
    Integer modeTransportAnada, modeTransportTornada, tempsAnada, tempsTornada, edat, sexe;
    Double kmAnada, kmTornada;
    /**
     * versionName stays null if the package lookup fails, and string concatenation then writes the
     * text null into the request.
     */
    String idUsuari, horaAnada, horaTornada, versionName;
    String startLat, startLng, endLat, endLng, rutaLineAnada, rutaLineTornada;
    ProgressBar progressBar;
    /**
     * Holds the most recently built dialog; AlertInfo and AlertInsertarAportacio each overwrite
     * it.
     */
    AlertDialog alert;

    /**
     * msgServer is written on the background thread and read in onPostExecute on the main thread.
     * Each send empties it first, so a failed send reaches the final else branch.
     */
    String msgServer = "";
    /**
     * Sent as the last request parameter: the floating button sets "0" for a first send and the
     * confirmation dialog sets "1" before resending.
     */
    String actualitzar = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultats);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Reads the app's version name so it can travel with the trip; on failure only the
            // stack trace is printed and the activity carries on.
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        // Missing numeric extras fall back to 0 and missing string extras come back as null, so a
        // leg with no data gets transport code 0 and matches no case in the switches below.
        idUsuari = intent.getStringExtra("idUsuari");
        inciActiu = intent.getIntExtra("inciActiu", 0);
        sexe = intent.getIntExtra("sexe", 0);
        edat = intent.getIntExtra("edat", 0);
        acompanyat = intent.getIntExtra("acompanyat", 0);
        modeTransportAnada = intent.getIntExtra("modeTransportAnada", 0);
        horaAnada = intent.getStringExtra("horaAnada");
        kmAnada = intent.getDoubleExtra("kmAnada", 0);
        tempsAnada = intent.getIntExtra("tempsAnada", 0);
        modeTransportTornada = intent.getIntExtra("modeTransportTornada", 0);
        horaTornada = intent.getStringExtra("horaTornada");
        kmTornada = intent.getDoubleExtra("kmTornada", 0);
        tempsTornada = intent.getIntExtra("tempsTornada", 0);

        // Coordinates and route lines are kept as the strings received and are only forwarded to
        // the server, never shown on screen.
        startLng = intent.getStringExtra("startLng");
        startLat = intent.getStringExtra("startLat");
        rutaLineAnada = intent.getStringExtra("rutaLineAnada");
        endLng = intent.getStringExtra("endLng");
        endLat = intent.getStringExtra("endLat");
        rutaLineTornada = intent.getStringExtra("rutaLineTornada");

        // Each extra is logged under its own key as the tag.
        Log.d("idUsuari", idUsuari);
        Log.d("sexe", String.valueOf(sexe));
        Log.d("edat", String.valueOf(edat));
        Log.d("acompanyat", String.valueOf(acompanyat));
        Log.d("modeTransportAnada", String.valueOf(modeTransportAnada));
        Log.d("horaAnada", horaAnada);
        Log.d("kmAnada", String.valueOf(kmAnada));
        Log.d("tempsAnada", String.valueOf(tempsAnada));
        Log.d("modeTransportTornada", String.valueOf(modeTransportTornada));
        Log.d("horaTornada", horaTornada);
        Log.d("kmTornada", String.valueOf(kmTornada));
        Log.d("tempsTornada", String.valueOf(tempsTornada));
        Log.d("startLng", String.valueOf(startLng));
        Log.d("startLat", String.valueOf(startLat));
        Log.d("rutaLineAnada", String.valueOf(rutaLineAnada));
        Log.d("endLng", String.valueOf(endLng));
        Log.d("endLat", String.valueOf(endLat));
        Log.d("rutaLineTornada", String.valueOf(rutaLineTornada));

        TextView tvModeTransportAnada = findViewById(R.id.tvModeTransportAnada);
        TextView tvHoraAnada = findViewById(R.id.tvHoraAnada);
        TextView tvKmAnada = findViewById(R.id.tvKmAnada);
        TextView tvTempsAnada = findViewById(R.id.tvTempsAnada);
        TextView tvModeTransportTornada = findViewById(R.id.tvModeTransportTornada);
        TextView tvHoraTornada = findViewById(R.id.tvHoraTornada);
        TextView tvKmTornada = findViewById(R.id.tvKmTornada);
        TextView tvTempsTornada = findViewById(R.id.tvTempsTornada);
        tvCoAnada = findViewById(R.id.tvCoAnada);
        tvCoTornada = findViewById(R.id.tvCoTornada);
        TextView tvCoTotal = findViewById(R.id.tvCoTotal);
        tvCovAnada = findViewById(R.id.tvCovAnada);
        tvCovTornada = findViewById(R.id.tvCovTornada);
        TextView tvCovTotal = findViewById(R.id.tvCovTotal);
        tvNoxAnada = findViewById(R.id.tvNoxAnada);
        tvNoxTornada = findViewById(R.id.tvNoxTornada);
        TextView tvNoxTotal = findViewById(R.id.tvNoxTotal);
        tvPmAnada = findViewById(R.id.tvPmAnada);
        tvPmTornada = findViewById(R.id.tvPmTornada);
        TextView tvPmTotal = findViewById(R.id.tvPmTotal);
        tvCo2Anada = findViewById(R.id.tvCo2Anada);
        tvCo2Tornada = findViewById(R.id.tvCo2Tornada);
        TextView tvCo2Total = findViewById(R.id.tvCo2Total);
        tvCo2eqAnada = findViewById(R.id.tvCo2eqAnada);
        tvCo2eqTornada = findViewById(R.id.tvCo2eqTornada);
        TextView tvCo2eqTotal = findViewById(R.id.tvCo2eqTotal);

        tvHoraAnada.setText(horaAnada + " h");
        // The distance is printed with Java's default double text, so 12.5 shows as 12.5 followed
        // by the kms string.
        tvKmAnada.setText(kmAnada + " " + getString(R.string.kms));
        // The singular unit is used only for exactly 1 minute; 0 and every other count take the
        // plural, e.g. 0 gives 0 plus the minuts string.
        if (tempsAnada != 1) tvTempsAnada.setText(tempsAnada + " " + getString(R.string.minuts));
        else tvTempsAnada.setText(tempsAnada + " " + getString(R.string.minut));
        tvHoraTornada.setText(horaTornada + " h");
        tvKmTornada.setText(kmTornada + " " + getString(R.string.kms));
        if (tempsTornada != 1) tvTempsTornada.setText(tempsTornada + " " + getString(R.string.minuts));
        else tvTempsTornada.setText(tempsTornada + " " + getString(R.string.minut));

        // The phrase view is shared by both legs, but only the outward switch writes to it or
        // makes it visible, so the phrase follows the outward mode alone.
        TextView tvFrasesTransport = findViewById(R.id.tvFrasesTransport);
        // Codes 1 to 9 fill the six outward pollutant views, each as kmAnada times a fixed
        // per-kilometre factor shown with three decimals, e.g. 10 km with code 3 gives 10*8.2882,
        // shown as 82.882. Any other code leaves the views holding their layout text.
        switch (modeTransportAnada){
            case 1:  // Caminant
                tvModeTransportAnada.setText(R.string.aPeu);
                // The walking and cycling modes write the plain string "0" so the totals step can
                // still parse it as a number.
                tvCoAnada.setText("0");
                tvCovAnada.setText("0");
                tvNoxAnada.setText("0");
                tvPmAnada.setText("0");
                tvCo2Anada.setText("0");
                tvCo2eqAnada.setText("0");
                tvFrasesTransport.setText(getString(R.string.frasePeu));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
            case 2:  // Bicicleta
                tvModeTransportAnada.setText(R.string.bici);
                tvCoAnada.setText("0");
                tvCovAnada.setText("0");
                tvNoxAnada.setText("0");
                tvPmAnada.setText("0");
                tvCo2Anada.setText("0");
                tvCo2eqAnada.setText("0");
                tvFrasesTransport.setText(getString(R.string.fraseBici));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
            case 3:  // Cotxe gasolina
                tvModeTransportAnada.setText(R.string.cotxeGasolina);
                // Locale.ENGLISH keeps the decimal separator a dot; a comma from another locale
                // would make Double.valueOf fail when the totals read this text back.
                tvCoAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*8.2882));
                tvCovAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.8528));
                tvNoxAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.5905));
                tvPmAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.0023));
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*219.34));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*223.3009));
                tvFrasesTransport.setText(getString(R.string.fraseCotxeGasolina));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
            case 4:  // Cotxe diesel
                tvModeTransportAnada.setText(R.string.cotxeDiesel);
                tvCoAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.2184));
                tvCovAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.0362));
                tvNoxAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.7421));
                tvPmAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.0428));
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*195.15));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*197.9195));
                tvFrasesTransport.setText(getString(R.string.fraseCotxeDiesel));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
            case 5:  // Cotxe Híbrid gasolina
                tvModeTransportAnada.setText(R.string.cotxeHibridGasolina);
                tvCoAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.0626));
                tvCovAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.0011));
                tvNoxAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.0062));
                // A factor of 0.0 makes this value 0.000 for any distance, which still parses for
                // the totals.
                tvPmAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.0));
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*94.45));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*94.8374));
                tvFrasesTransport.setText(getString(R.string.fraseCotxeHibrid));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
            case 6:  // Moto
                // Codes 6 and 7 set no phrase, so the phrase view keeps whatever text and
                // visibility the layout gives it.
                tvModeTransportAnada.setText(R.string.moto);
                tvCoAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*8.3569));
                tvCovAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*1.2834));
                tvNoxAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.1736));
                tvPmAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.0173));
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*110.06));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*113.9056));
                break;
            case 7:  // Ciclomotor
                tvModeTransportAnada.setText(R.string.ciclomotor);
                tvCoAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*6.6715));
                tvCovAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*3.7167));
                tvNoxAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.1214));
                tvPmAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.0741));
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*64.16));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*66.7092));
                break;
            case 8:  // Bus
                tvModeTransportAnada.setText(R.string.autobus);
                tvCoAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.38410472));
                tvCovAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.1483));
                tvNoxAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*1.4822));
                tvPmAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*0.0302));
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*80.74));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*83.72355841));
                tvFrasesTransport.setText(getString(R.string.fraseBus));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
            case 9:  // Metro
                // Metro writes "0" for the four non-CO2 pollutants and uses the single factor
                // 53.22 for both CO2 and CO2eq, so those two views always match for this leg.
                tvModeTransportAnada.setText(R.string.metro);
                tvCoAnada.setText("0");
                tvCovAnada.setText("0");
                tvNoxAnada.setText("0");
                tvPmAnada.setText("0");
                tvCo2Anada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*53.22));
                tvCo2eqAnada.setText(String.format(Locale.ENGLISH, "%.3f", kmAnada*53.22));
                tvFrasesTransport.setText(getString(R.string.fraseMetro));
                tvFrasesTransport.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Same codes and per-kilometre factors as the outward switch, applied to kmTornada; this
        // switch never touches the phrase view.
        switch (modeTransportTornada){
            case 1:  // Caminant
                tvModeTransportTornada.setText(R.string.aPeu);
                tvCoTornada.setText("0");
                tvCovTornada.setText("0");
                tvNoxTornada.setText("0");
                tvPmTornada.setText("0");
                tvCo2Tornada.setText("0");
                tvCo2eqTornada.setText("0");
                break;
            case 2:  // Bicicleta
                tvModeTransportTornada.setText(R.string.bici);
                tvCoTornada.setText("0");
                tvCovTornada.setText("0");
                tvNoxTornada.setText("0");
                tvPmTornada.setText("0");
                tvCo2Tornada.setText("0");
                tvCo2eqTornada.setText("0");
                break;
            case 3:  // Cotxe gasolina
                tvModeTransportTornada.setText(R.string.cotxeGasolina);
                tvCoTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*8.2882));
                tvCovTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.8528));
                tvNoxTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.5905));
                tvPmTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.0023));
                tvCo2Tornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*219.34));
                tvCo2eqTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*223.3009));
                break;
            case 4:  // Cotxe diesel
                tvModeTransportTornada.setText(R.string.cotxeDiesel);
                tvCoTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.2184));
                tvCovTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.0362));
                tvNoxTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.7421));
                tvPmTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.0428));
                tvCo2Tornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*195.15));
                tvCo2eqTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*197.9195));
                break;
            case 5:  // Cotxe Híbrid gasolina
                tvModeTransportTornada.setText(R.string.cotxeHibridGasolina);
                tvCoTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.0626));
                tvCovTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.0011));
                tvNoxTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.0062));
                tvPmTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.0));
                tvCo2Tornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*94.45));
                tvCo2eqTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*94.8374));
                break;
            case 6:  // Moto
                tvModeTransportTornada.setText(R.string.moto);
                tvCoTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*8.3569));
                tvCovTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*1.2834));
                tvNoxTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.1736));
                tvPmTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.0173));
                tvCo2Tornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*110.06));
                tvCo2eqTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*113.9056));
                break;
            case 7:  // Ciclomotor
                tvModeTransportTornada.setText(R.string.ciclomotor);
                tvCoTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*6.6715));
                tvCovTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*3.7167));
                tvNoxTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.1214));
                tvPmTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.0741));
                tvCo2Tornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*64.16));
                tvCo2eqTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*66.7092));
                break;
            case 8:  // Bus
                tvModeTransportTornada.setText(R.string.autobus);
                tvCoTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.3841));
                tvCovTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.1483));
                tvNoxTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*1.4822));
                tvPmTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*0.0302));
                tvCo2Tornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*80.74));
                tvCo2eqTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*83.72355841));
                break;
            case 9:  // Metro
                tvModeTransportTornada.setText(R.string.metro);
                tvCoTornada.setText("0");
                tvCovTornada.setText("0");
                tvNoxTornada.setText("0");
                tvPmTornada.setText("0");
                tvCo2Tornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*53.22));
                tvCo2eqTornada.setText(String.format(Locale.ENGLISH, "%.3f", kmTornada*53.22));
                break;
            default:
                break;
        }

        // Totals are read back from the displayed text, not recomputed from the distances, so they
        // add values already rounded to three decimals. With 1 km each way by code 3, PM shows
        // 0.002 twice and the total is 0.004, while 2 km of raw product, 0.0046, would show as
        // 0.005. This step needs both legs' views to hold numeric text, which the switches provide
        // for codes 1 to 9.
        tvCoTotal.setText(String.format(Locale.ENGLISH, "%.3f", Double.valueOf(tvCoAnada.getText().toString())+Double.valueOf(tvCoTornada.getText().toString())));
        tvCovTotal.setText(String.format(Locale.ENGLISH, "%.3f", Double.valueOf(tvCovAnada.getText().toString())+Double.valueOf(tvCovTornada.getText().toString())));
        tvNoxTotal.setText(String.format(Locale.ENGLISH, "%.3f", Double.valueOf(tvNoxAnada.getText().toString())+Double.valueOf(tvNoxTornada.getText().toString())));
        tvPmTotal.setText(String.format(Locale.ENGLISH, "%.3f", Double.valueOf(tvPmAnada.getText().toString())+Double.valueOf(tvPmTornada.getText().toString())));
        tvCo2Total.setText(String.format(Locale.ENGLISH, "%.3f", Double.valueOf(tvCo2Anada.getText().toString())+Double.valueOf(tvCo2Tornada.getText().toString())));
        tvCo2eqTotal.setText(String.format(Locale.ENGLISH, "%.3f", Double.valueOf(tvCo2eqAnada.getText().toString())+Double.valueOf(tvCo2eqTornada.getText().toString())));

        // Enviar Trayecto FAB
        FloatingActionButton fab = findViewById(R.id.fab);
        // A fresh send always goes out with actualitzar "0"; only the dialog path sends "1".
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actualitzar = "0";
                new EnviarTrajecte().execute();
            }
        });

        // Info CO
        TextView tvCo = findViewById(R.id.tvCo);
        // Tapping a pollutant label shows that pollutant's description string in a dismissible
        // dialog; the same pattern repeats for COV, NOx and PM.
        tvCo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertInfo(getString(R.string.coDes));
            }
        });

        // Info COV
        TextView tvCov = findViewById(R.id.tvCov);
        tvCov.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertInfo(getString(R.string.vocDes));
            }
        });

        // Info NOx
        TextView tvNox = findViewById(R.id.tvNox);
        tvNox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertInfo(getString(R.string.noxDes));
            }
        });

        // Info PM
        TextView tvPm = findViewById(R.id.tvPm);
        tvPm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertInfo(getString(R.string.pmDes));
            }
        });
    }

    // Insertar alerta **********************************************************************************************//
    public void AlertInsertarAportacio(){
        // Shown when the server reply contains "1062". It is not cancelable, so the user must
        // choose: yes resends the same trip with actualitzar "1", and no only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alertActualitzarTrajecte).setCancelable(false).setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // The resend is started from a new plain thread, so EnviarTrajecte's
                            // onPreExecute runs on that thread rather than on the UI thread.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // actualitzar is set before execute because doInBackground
                                    // reads the field when it builds the body, so this send
                                    // carries "1".
                                    actualitzar = "1";
                                    new EnviarTrajecte().execute();
                                }
                            });
                            thread.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Nothing is resent and actualitzar keeps its current value.
                        dialogInterface.cancel();
                    }
                });
        alert = builder.create();
        alert.show();

    }  // Fi AlertInsertarAportacio

    //Redondejar Dobles.
    public static double round(double value, int precision){
        // Rounds to the given number of decimal places with half-up rounding; a negative precision
        // throws IllegalArgumentException before any work.
        if (precision < 0) throw new IllegalArgumentException();

        // new BigDecimal(double) keeps the exact binary value, so inputs stored just under a half
        // round down: round(1.005, 2) gives 1.0 because 1.005 is held slightly below 1.005, while
        // round(2.5, 0) gives 3.0.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(precision, RoundingMode.HALF_UP);
        // Converting back yields the nearest double to the rounded decimal, so the result can
        // still carry binary error beyond the requested places.
        return bd.doubleValue();
    }

    // Alerta info
    public void AlertInfo(String missatge){
        // Cancelable with no buttons, so back or a tap outside is the way to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(missatge).setCancelable(true);
        alert = builder.create();
        alert.show();
    }

    // Tasca Asíncrona -> Enviar resultats al servidor.
    private class EnviarTrajecte extends AsyncTask<URL, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The progress bar is looked up at the start of every send and shared with the later
            // callbacks through the activity field.
            progressBar = findViewById(R.id.progressBar);
            // Each send starts with no reply, so a failed send is not judged by an earlier one.
            msgServer = "";

            // onPreExecute runs on whichever thread called execute, which is a worker thread on
            // the confirmation path, so the view change is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
            super.onPreExecute();
        }

        /**
         * Opens a connection to a fixed endpoint, writes the form body and reads the status. On
         * 200 it stores the reply in msgServer; on any other status or exception it shows a toast.
         * Every path returns null, so the outcome reaches onPostExecute only through msgServer.
         */
        @Override
        protected Void doInBackground(URL... urls) {
            // URL del server
            try {
                URL obj = new URL("https://trips.example/academic/app/enviarTrajecte.php");
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                // setDoOutput(true) must come before getOutputStream so the connection can carry a
                // request body.
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                // Connecting is limited to 8000 ms; exceeding it throws a SocketTimeoutException,
                // which is an IOException and so lands in the Error2 branch.
                con.setConnectTimeout(8000);

                // Dades a enviar.
                OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
                // The body is key=value pairs joined by & with a leading &. Values are appended as
                // their string forms: Integer and Double fields as Java text, null strings as
                // null, and pollutant values as the three-decimal text on screen. trol is always
                // 0.
                out.write(
                        ""
                                + "&idUsuari=" + idUsuari
                                + "&sexe=" + sexe
                                + "&edat=" + edat
                                + "&acompanyat=" + acompanyat
                                + "&versionName=" + versionName
                                + "&trol=0"
                                + "&startLng=" + startLng
                                + "&startLat=" + startLat
                                + "&endLng=" + endLng
                                + "&endLat=" + endLat
                                + "&rutaLineAnada=" + rutaLineAnada
                                + "&rutaLineTornada=" + rutaLineTornada
                                + "&modeTransportAnada=" + modeTransportAnada
                                + "&horaAnada=" + horaAnada
                                + "&kmAnada=" + kmAnada
                                + "&tempsAnada=" + tempsAnada
                                + "&modeTransportTornada=" + modeTransportTornada
                                + "&horaTornada=" + horaTornada
                                + "&kmTornada=" + kmTornada
                                + "&tempsTornada=" + tempsTornada
                                + "&coAnada=" + tvCoAnada.getText()
                                + "&coTornada=" + tvCoTornada.getText()
                                + "&covAnada=" + tvCovAnada.getText()
                                + "&covTornada=" + tvCovTornada.getText()
                                + "&noxAnada=" + tvNoxAnada.getText()
                                + "&noxTornada=" + tvNoxTornada.getText()
                                + "&pmAnada=" + tvPmAnada.getText()
                                + "&pmTornada=" + tvPmTornada.getText()
                                + "&co2Anada=" + tvCo2Anada.getText()
                                + "&co2Tornada=" + tvCo2Tornada.getText()
                                + "&co2eqAnada=" + tvCo2eqAnada.getText()
                                + "&co2eqTornada=" + tvCo2eqTornada.getText()
                                + "&actualitzar=" + actualitzar
                );

                // Closing the writer flushes the body; it has to happen before getResponseCode,
                // which completes the request and reads the status line.
                out.close();

                // Estat Servidor
                final Integer codigoServidor = con.getResponseCode();

                Log.d("Código servidor: ", String.valueOf(codigoServidor));

                // Si el código recibido es "OK".
                if (codigoServidor == HttpURLConnection.HTTP_OK) {
                    // The response body is read only for status 200; other statuses skip it.
                    InputStream in = con.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    StringBuilder builder = new StringBuilder();
                    // readLine drops line breaks, so a multi-line reply is joined without
                    // separators before the substring checks in onPostExecute.
                    String output;

                    while ((output = br.readLine()) != null) builder.append(output);
                    br.close();
                    con.disconnect();
                    msgServer = builder.toString();
                }
                else {
                    // Non-200 replies leave msgServer empty and show the numeric status.
                    // onPostExecute still runs afterwards.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(getBaseContext(), "Error: " + String.valueOf(codigoServidor), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            catch (MalformedURLException MUE) {
                // An invalid URL string shows Error1 and leaves msgServer empty.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "Error1", Toast.LENGTH_LONG).show();
                    }
                });
            }
            catch (IOException IOE) {
                // Network failures, including connect timeouts and stream errors, show Error2 and
                // leave msgServer empty.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "Error2", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // onPostExecute already runs on the main thread, so runOnUiThread runs this Runnable
            // straight away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // msgServer is only filled when the server answers 200. After a failed
                    // request it is "", which falls through to the final branch.
                    Log.d("SQL: ", msgServer);
                    // The checks are substring tests in this order, so any reply containing "ok"
                    // takes this branch even if it also holds "trajecte_actualitzat" or "1062".
                    // "trajecte_actualitzat" itself has no "ok", so it falls through to the second
                    // check.
                    if (msgServer.contains("ok")) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(),  R.string.ok1, Toast.LENGTH_LONG).show();

                        // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity
                        // in the task, removes the activities above it, and hands it this Intent
                        // instead of creating a new instance; inciActiu is passed back unchanged.
                        Intent intent = new Intent(getBaseContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("inciActiu", inciActiu);
                        finish(); // Finalizar actividad
                        startActivity(intent);
                    }
                    else if (msgServer.contains("trajecte_actualitzat")) {
                        // The update reply shows the ok2 message and returns to MainActivity the
                        // same way as a first insert.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), R.string.ok2, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(getBaseContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("inciActiu", inciActiu);
                        finish(); // Finalizar actividad
                        startActivity(intent);
                    }
                    else if (msgServer.contains("1062")){
                        // The reply is logged as an error and the user is asked whether to resend
                        // the trip with actualitzar "1".
                        progressBar.setVisibility(View.GONE);
                        Log.e("SQL server", msgServer);
                        AlertInsertarAportacio();
                    }
                    else{
                        // Any other reply text is shown after Error: and logged.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "Error: " + msgServer, Toast.LENGTH_LONG).show();
                        Log.e("SQL server", msgServer);
                    }
                }
            });

        }
    }  // Fi Asincron
}  // Fi Class
