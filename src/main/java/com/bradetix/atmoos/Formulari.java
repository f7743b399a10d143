/*
 * Shows the trip form for a user whose id arrives in the intent. Characters of that id fill in the
 * course and class labels, and its first four characters are sent to a server whose JSON reply
 * names the school in tvInsti. Radio-button handlers store the sex, the companion answer and the
 * student/family choice in fields that the send button reads later. The send button checks those
 * fields, the two spinners (family mode only) and the age. It then opens MapaAnada for a student
 * or MapaFamilia for a family member with the values as extras, or shows an error toast.
 */
package com.bradetix.atmoos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class Formulari extends AppCompatActivity {

    /**
     * Read from the launching intent; it must hold at least nine characters because onCreate cuts
     * it at positions 0-4, 4-8 and 8.
     */
    String idUsuari;
    LinearLayout seccioFamilia;
    Spinner spinnerTipusTrajecte, spinnerFrequencia;
    /**
     * Starts true so the form opens in student mode, where the family section's spinners are not
     * required.
     */
    Boolean socAlumne = true;
    /**
     * Both stay null until a matching radio button is checked; sexe then holds 1, 2 or 3 and
     * acompanyat holds 1 or 0.
     */
    Integer sexe, acompanyat;
    TextView tvAcompanyat,  tvInsti;
    RadioButton rbSexe1, rbSexe2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formulari);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        idUsuari = intent.getStringExtra("idUsuari");
        Integer inciActiu = intent.getIntExtra("inciActiu", 0);

        Log.d("idUsuari", idUsuari);

        seccioFamilia = findViewById(R.id.seccioFamilia);

        //spinner tipus de trajecte
        spinnerTipusTrajecte = findViewById(R.id.spinnerTipusTrajecte);
        ArrayAdapter<CharSequence> adapterTipusTrajecte = ArrayAdapter.createFromResource(this, R.array.spinnerTipusTrajecte, R.layout.spinner_item);
        adapterTipusTrajecte.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerTipusTrajecte.setAdapter(adapterTipusTrajecte);

        //spinner tipus de frequencia
        spinnerFrequencia = findViewById(R.id.spinnerFrequencia);
        ArrayAdapter<CharSequence> adapterFrequencia = ArrayAdapter.createFromResource(this, R.array.spinnerFrequencia, R.layout.spinner_item);
        adapterFrequencia.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerFrequencia.setAdapter(adapterFrequencia);

        Typeface tf = Typeface.createFromAsset(getAssets(), "os_regular.ttf");

        rbSexe1 = findViewById(R.id.rbSexe1);
        rbSexe1.setText(R.string.dona);
        rbSexe1.setTypeface(tf);
        rbSexe2 = findViewById(R.id.rbSexe2);
        rbSexe2.setText(R.string.home);
        rbSexe2.setTypeface(tf);
        RadioButton rbSexe3 = findViewById(R.id.rbSexe3);
        rbSexe3.setText(R.string.altres);
        rbSexe3.setTypeface(tf);

        RadioButton rbAcompanyatSi = findViewById(R.id.rbAcompanyatSi);
        rbAcompanyatSi.setText(getText(R.string.si));
        rbAcompanyatSi.setTypeface(tf);
        RadioButton rbAcompanyatNo = findViewById(R.id.rbAcompanyatNo);
        rbAcompanyatNo.setText(getText(R.string.no));
        rbAcompanyatNo.setTypeface(tf);

        tvAcompanyat = findViewById(R.id.tvAcompanayt);

        tvInsti = findViewById(R.id.tvInsti);

        // The school lookup only starts when a network is active; otherwise tvInsti keeps its
        // layout text and a toast reports the error.
        if(isOnline()){
            new recuperarInsti().execute();
        }else{
            Toast.makeText(this, R.string.error_connect, Toast.LENGTH_LONG).show();
        }

        //curs
        TextView tvCurs = findViewById(R.id.tvCurs);
        // Characters 4 to 7 of idUsuari pick the course label. For example, an id whose fifth to
        // eighth characters are "1ESO" shows the eso1 string, and a code with no case leaves
        // tvCurs with its layout text.
        String curs = idUsuari.substring(4, 8);
        switch (curs){
            case "3INF": tvCurs.setText("P3"); break;
            case "4INF": tvCurs.setText("P4"); break;
            case "5INF": tvCurs.setText("P5"); break;
            case "1PRI": tvCurs.setText(getString(R.string.primaria1)); break;
            case "2PRI": tvCurs.setText(getString(R.string.primaria2)); break;
            case "3PRI": tvCurs.setText(getString(R.string.primaria3)); break;
            case "4PRI": tvCurs.setText(getString(R.string.primaria4)); break;
            case "5PRI": tvCurs.setText(getString(R.string.primaria5)); break;
            case "6PRI": tvCurs.setText(getString(R.string.primaria6)); break;
            case "1ESO": tvCurs.setText(getString(R.string.eso1)); break;
            case "2ESO": tvCurs.setText(getString(R.string.eso2)); break;
            case "3ESO": tvCurs.setText(getString(R.string.eso3)); break;
            case "4ESO": tvCurs.setText(getString(R.string.eso4)); break;
            case "1BRE": tvCurs.setText(getString(R.string.bre1)); break;
            case "2BRE": tvCurs.setText(getString(R.string.bre2)); break;
            case "3BRE": tvCurs.setText(getString(R.string.bre3)); break;
            case "1BTX": tvCurs.setText(getString(R.string.batxi1)); break;
            case "2BTX": tvCurs.setText(getString(R.string.batxi2)); break;
            case "1JOC": tvCurs.setText(getString(R.string.joc1)); break;
            case "2JOC": tvCurs.setText(getString(R.string.joc2)); break;
            case "1MEC": tvCurs.setText(getString(R.string.mecanica1)); break;
            case "1ADM": tvCurs.setText(getString(R.string.administratiu1)); break;
            case "1COM": tvCurs.setText(getString(R.string.pfiCome)); break;
            case "1HOS": tvCurs.setText(getString(R.string.pfiHost)); break;
            case "1UEC": tvCurs.setText(getString(R.string.uec)); break;
        }

        //classe
        TextView tvClasse = findViewById(R.id.tvClasse);
        // The ninth character picks the line letter shown after the linia string; only A to E are
        // handled, and any other letter leaves tvClasse unchanged.
        char classe = idUsuari.charAt(8);
        switch (classe){
            case 'A': tvClasse.setText(getString(R.string.linia) + " A"); break;
            case 'B': tvClasse.setText(getString(R.string.linia) + " B"); break;
            case 'C': tvClasse.setText(getString(R.string.linia) + " C"); break;
            case 'D': tvClasse.setText(getString(R.string.linia) + " D"); break;
            case 'E': tvClasse.setText(getString(R.string.linia) + " E"); break;
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // error collects every failed check, so each rule is tested once and a single
                // toast covers them all.
                Boolean error = false;
                Intent intent;

                // socAlumne, set by onRadioButtonClickedAlumneFamiliar, chooses the next screen
                // and whether the two spinners must be filled.
                if(socAlumne){
                    intent = new Intent(getBaseContext(), MapaAnada.class) ;
                }else{
                    intent = new Intent(getBaseContext(), MapaFamilia.class) ;

                    // Position 0 counts as no choice; a picked option is sent as its index in the
                    // resource array, not as its text.
                    if(spinnerTipusTrajecte.getSelectedItemPosition() != 0)
                        intent.putExtra("tipusTrajecte", spinnerTipusTrajecte.getSelectedItemPosition());
                    else
                        error = true;

                    if(spinnerFrequencia.getSelectedItemPosition() != 0)
                        intent.putExtra("frequencia", spinnerFrequencia.getSelectedItemPosition());
                    else
                        error = true;
                }

                intent.putExtra("idUsuari", idUsuari);
                intent.putExtra("idUsuari", idUsuari);
                // acompanyat is passed without a check and is null when neither companion button
                // has been checked.
                intent.putExtra("acompanyat", acompanyat);

                if(sexe != null)
                    intent.putExtra("sexe", sexe);
                else
                    error = true;

                EditText etEdat = findViewById(R.id.etEdat);
                try{
                    // Empty or non-numeric text throws NumberFormatException, which is caught
                    // below; a number is kept only in 1..99, so "12" is sent while "0" or "100"
                    // sets error.
                    Integer edat = Integer.valueOf(etEdat.getText().toString());
                    if(edat >= 1 && edat <= 99){
                        intent.putExtra("edat", edat);
                    }else{
                        error = true;
                    }

                } catch (NumberFormatException e){
                    Log.e("errorEdat", e.toString());
                    error = true;
                }

                // The next screen starts only when every check passed; nothing is sent anywhere
                // before this point.
                if(!error){
                    startActivity(intent);
                }else{
                    Toast.makeText(Formulari.this, R.string.errorForm, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Receives the clicked sex radio button; an event for an unchecked button leaves sexe as it
     * was, and the send button reads the stored code later.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.rbSexe1:
                if (checked)
                    sexe = 1; //1 = dona
                break;
            case R.id.rbSexe2:
                if (checked)
                    sexe = 2; //2 = home
                break;

            case R.id.rbSexe3:
                if (checked)
                    sexe = 3; //3 = altres
                break;

        }
    }

    /**
     * Follows the same pattern for the companion question, storing 1 or 0 in acompanyat.
     */
    public void onRadioButtonClickedAcompanyat(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.rbAcompanyatSi:
                if (checked)
                    acompanyat = 1; //1 = sí
                break;
            case R.id.rbAcompanyatNo:
                if (checked)
                    acompanyat = 0; //0 = no
                break;
        }
    }

    /**
     * Switches between student and family mode. Family mode shows seccioFamilia and sets socAlumne
     * false, which makes the spinners mandatory and routes to MapaFamilia; student mode hides the
     * section again. Both branches set the sex labels to the same strings, so only the companion
     * question text changes.
     */
    public void onRadioButtonClickedAlumneFamiliar(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        switch(view.getId()) {
            case R.id.alumne:
                if (checked){
                    seccioFamilia.setVisibility(View.GONE);
                    socAlumne = true;
                    rbSexe1.setText(R.string.dona);
                    rbSexe2.setText(R.string.home);
                    tvAcompanyat.setText(R.string.acompanyat);
                }
                break;
            case R.id.familiar:
                if (checked){
                    seccioFamilia.setVisibility(View.VISIBLE);
                    socAlumne = false;
                    rbSexe1.setText(R.string.dona);
                    rbSexe2.setText(R.string.home);
                    tvAcompanyat.setText(R.string.acompanyatF);
                }
                break;
        }
    }

    /**
     * Returns false when getActiveNetworkInfo gives null because no network is active, and
     * otherwise reports whether that network is connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Looks up the school name off the UI thread, then sets it on the UI thread once the reply
     * arrives.
     */
    private class recuperarInsti extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            StringBuilder builder = new StringBuilder();

            HttpURLConnection urlConnection = null;
            try {
                // The first four characters of idUsuari are sent as the idCentre query value.
                String idCentre = idUsuari.substring(0, 4);

                URL url = new URL("https://app-server.example/academic/app/recuperarInsti.php?idCentre=" + idCentre);

                urlConnection = (HttpURLConnection) url.openConnection();

                InputStreamReader reader = new InputStreamReader(urlConnection.getInputStream());
                char[] buffer = new char[1024];
                int read;
                // Copies the reply in chunks of up to 1024 chars; read returns -1 at the end of
                // the stream.
                while ((read = reader.read(buffer, 0, buffer.length)) != -1) {
                    builder.append(buffer, 0, read);
                }
            } catch (IOException e) {
                // on a connection error, whatever was read so far is returned
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // After an IOException the builder holds a partial or empty response, which then fails
            // to parse in onPostExecute.
            return builder.toString();

        }

        @Override
        protected void onPostExecute(String result){
            try{
                // Expects a JSON array whose first object has a nom field; an empty array, a
                // missing field or unparsable text throws, is logged, and leaves tvInsti
                // unchanged.
                JSONArray jArray = new JSONArray(result);
                JSONObject row = jArray.getJSONObject(0);
                tvInsti.setText(row.getString("nom"));
            }catch(Exception e){
                Log.e("RequestInsti", e.toString());
            }
        }
    }
}
