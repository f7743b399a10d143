/*
 * Collects five ratings, a set of factor choices and a free comment from a form, posts them to a
 * server and acts on the text it sends back. onCreate links each RatingBar to a score field and
 * its label, onCheckboxClicked keeps the factors array in step with the checkboxes, and the
 * floating button starts EnviarForm once all five scores exist. EnviarForm posts the form, stores
 * the reply body in msgServer, and onPostExecute picks the outcome by looking for marker
 * substrings in it. A reply containing "1062" opens AlertInsertarAportacio, which can resend the
 * same form with actualitzar set to "1".
 */
package com.bradetix.atmoos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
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
import java.net.URLEncoder;
import java.util.Arrays;

public class Implicat extends AppCompatActivity {

    EditText etComentari, etFactors;
    CheckBox cbFactor5;
    String idUsuari;
    /**
     * Slot i belongs to cbFactor(i+1): it holds that factor's string while the box is checked and
     * null otherwise, and slot 4 is swapped for the typed text just before sending.
     */
    private String[] factors = new String[5];
    RatingBar rbBarri, rbCiutat, rbSalut, rbEntendre, rbUtilitzacio;
    TextView tvNotaBarri, tvNotaCiutat, tvNotaSalut, tvNotaEntendre, tvNotaUtilitzacio;
    /**
     * Each score stays null until its bar's listener first fires, so the send button needs every
     * bar to be touched at least once before it will submit.
     */
    Float notaBarri = null, notaCiutat = null, notaSalut = null, notaEntendre = null, notaUtilitzacio = null;
    /**
     * actualitzar is sent unencoded as "0" from the send button or "1" from the confirm dialog;
     * versionName stays null if the package lookup fails, and string concatenation then sends the
     * text "null".
     */
    String msgServer = "", versionName, actualitzar = "0";
    ProgressBar progressBar;
    AlertDialog alert;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_implicat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            // Flags 0 request no extra package details, since only versionName is read.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        idUsuari = intent.getStringExtra("idUsuari");
        Log.d("idUsuari", idUsuari);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View view) {
                // Setting a bar back to zero stars still counts, because the check is for null and
                // not for a positive score.
                if (notaBarri != null && notaCiutat != null && notaSalut != null && notaEntendre != null && notaUtilitzacio !=null) {
                    // Que no actualitzi el registre, que l'insereixi
                    actualitzar = "0";
                    new EnviarForm().execute();
                } else {
                    Toast.makeText(Implicat.this, R.string.faltenCampsObligatoris, Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Fletxa de tornar del toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        rbBarri = findViewById(R.id.rbBarri);
        tvNotaBarri = findViewById(R.id.tvNotaBarri);
        rbBarri.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // The star rating is doubled to give the score; for example, 3.5 stars gives 7.0,
                // shown as "7.0", and that label text is what EnviarForm later sends as barri.
                notaBarri = rbBarri.getRating()*2;
                tvNotaBarri.setText(String.valueOf(notaBarri));
                // Below 4 is red, above 6 uses #009900 and 4 to 6 inclusive uses #ff9900; for
                // example, 1.5 stars gives 3.0 (red), 2 stars gives 4.0 (middle) and 3 stars gives
                // 6.0 (still middle).
                if (notaBarri < 4) {
                    tvNotaBarri.setTextColor(Color.RED);
                } else if (notaBarri > 6) {
                    tvNotaBarri.setTextColor(Color.parseColor("#009900"));
                } else {
                    tvNotaBarri.setTextColor(Color.parseColor("#ff9900"));
                }
            }
        });

        rbCiutat = findViewById(R.id.rbCiutat);
        tvNotaCiutat = findViewById(R.id.tvNotaCiutat);
        rbCiutat.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // Uses the same doubling and colour bands as the first bar; its label feeds the
                // ciutat parameter.
                notaCiutat = rbCiutat.getRating()*2;
                tvNotaCiutat.setText(String.valueOf(notaCiutat));
                if (notaCiutat < 4) {
                    tvNotaCiutat.setTextColor(Color.RED);
                } else if (notaCiutat > 6) {
                    tvNotaCiutat.setTextColor(Color.parseColor("#009900"));
                } else {
                    tvNotaCiutat.setTextColor(Color.parseColor("#ff9900"));
                }
            }
        });

        rbSalut = findViewById(R.id.rbSalut);
        tvNotaSalut = findViewById(R.id.tvNotaSalut);
        rbSalut.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // Uses the same doubling and colour bands; its label feeds the salut parameter.
                notaSalut = rbSalut.getRating()*2;
                tvNotaSalut.setText(String.valueOf(notaSalut));
                if (notaSalut < 4) {
                    tvNotaSalut.setTextColor(Color.RED);
                } else if (notaSalut > 6) {
                    tvNotaSalut.setTextColor(Color.parseColor("#009900"));
                } else {
                    tvNotaSalut.setTextColor(Color.parseColor("#ff9900"));
                }
            }
        });

        rbEntendre = findViewById(R.id.rbEntendre);
        tvNotaEntendre = findViewById(R.id.tvNotaEntendre);
        rbEntendre.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // Uses the same doubling and colour bands; its label feeds the entendre parameter.
                notaEntendre = rbEntendre.getRating()*2;
                tvNotaEntendre.setText(String.valueOf(notaEntendre));
                if (notaEntendre < 4) {
                    tvNotaEntendre.setTextColor(Color.RED);
                } else if (notaEntendre > 6) {
                    tvNotaEntendre.setTextColor(Color.parseColor("#009900"));
                } else {
                    tvNotaEntendre.setTextColor(Color.parseColor("#ff9900"));
                }
            }
        });

        rbUtilitzacio = findViewById(R.id.rbUtilitzacio);
        tvNotaUtilitzacio = findViewById(R.id.tvNotaUtilitzacio);
        rbUtilitzacio.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // Uses the same doubling and colour bands; its label feeds the utilitzacio
                // parameter.
                notaUtilitzacio = rbUtilitzacio.getRating()*2;
                tvNotaUtilitzacio.setText(String.valueOf(notaUtilitzacio));
                if (notaUtilitzacio < 4) {
                    tvNotaUtilitzacio.setTextColor(Color.RED);
                } else if (notaUtilitzacio > 6) {
                    tvNotaUtilitzacio.setTextColor(Color.parseColor("#009900"));
                } else {
                    tvNotaUtilitzacio.setTextColor(Color.parseColor("#ff9900"));
                }
            }
        });



        // Altres propietats del formulari
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "os_regular.ttf");
        CheckBox cbFactor1 = findViewById(R.id.cbFactor1);
        CheckBox cbFactor2 = findViewById(R.id.cbFactor2);
        CheckBox cbFactor3 = findViewById(R.id.cbFactor3);
        CheckBox cbFactor4 = findViewById(R.id.cbFactor4);
        // Only the fifth checkbox is kept in a field, because doInBackground reads its checked
        // state at send time.
        cbFactor5 = findViewById(R.id.cbFactor5);
        cbFactor1.setTypeface(myTypeface);
        cbFactor2.setTypeface(myTypeface);
        cbFactor3.setTypeface(myTypeface);
        cbFactor4.setTypeface(myTypeface);
        cbFactor5.setTypeface(myTypeface);
        etFactors = findViewById(R.id.etFactors);
        etFactors.setTypeface(myTypeface);
        etComentari = findViewById(R.id.etComentari);
        etComentari.setTypeface(myTypeface);
    }


    /**
     * Asks whether the already stored entry should be replaced, and stores the dialog in alert
     * before showing it.
     */
    public void AlertInsertarAportacio() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alertActualitzarForm)
                .setCancelable(false)
                .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try{
                            // Yes resends the whole form with actualitzar "1", the opposite of the
                            // button's insert request, so the same field values are posted again.
                            new Thread(new Runnable() {
                                @SuppressLint("StaticFieldLeak")
                                @Override
                                public void run() {
                                    actualitzar = "1";
                                    new EnviarForm().execute();
                                }
                            }).start();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    // No only closes the dialog; the form keeps its values and nothing is resent.
                    public void onClick(DialogInterface dialog, int id) {
                        //no fer res
                        dialog.cancel();
                    }
                });
        // Create the AlertDialog object and show it
        alert = builder.create();

        alert.show();
    }



    /**
     * Reads the new checked state and sets or clears the matching factors slot, so the array
     * always mirrors the boxes when the form is sent.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.cbFactor1:
                if (checked)
                    factors[0] = getString(R.string.factor1);
                else
                    factors[0] = null;
                break;
            case R.id.cbFactor2:
                if (checked)
                    factors[1] = getString(R.string.factor2);
                else
                    factors[1] = null;
                break;
            case R.id.cbFactor3:
                if (checked)
                    factors[2] = getString(R.string.factor3);
                else
                    factors[2] = null;
                break;
            case R.id.cbFactor4:
                if (checked)
                    factors[3] = getString(R.string.factor4);
                else
                    factors[3] = null;
                break;
            case R.id.cbFactor5:
                // Checking box 5 shows the free-text field; the slot holds the factor5 string only
                // until doInBackground replaces it with the typed text.
                if (checked) {
                    etFactors.setVisibility(View.VISIBLE);
                    factors[4] = getString(R.string.factor5);
                }
                else {
                    // Unchecking hides the field and empties it, so earlier text is not shown
                    // again if the box is checked once more.
                    etFactors.setVisibility(View.GONE);
                    etFactors.setText("");
                    factors[4] = null;
                }
                break;
        }
        Log.d("Array factors", Arrays.toString(factors));
    }


    /**
     * Takes no real URL argument; it is always started with execute() and no parameters, and it
     * posts to a fixed address.
     */
    private class EnviarForm extends AsyncTask <URL, Void, Void> {
        @Override
        protected void onPreExecute() {
            // The progress bar is looked up each time a send starts and is hidden again on every
            // outcome path below.
            progressBar = findViewById(R.id.progressBar);
            // Each send starts with no reply, so a failed send is not judged by an earlier one.
            msgServer = "";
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
            try {
                // When box 5 is checked, slot 4 becomes the typed text, which may be an empty
                // string if nothing was typed.
                if (cbFactor5.isChecked())
                    factors[4] = etFactors.getText().toString();

                URL url = new URL("https://survey.example/academic/app/enviarImplicat.php");
                HttpURLConnection conn =(HttpURLConnection)url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                // The 8000 ms limit covers only opening the connection.
                conn.setConnectTimeout(8000);
                OutputStreamWriter wr =new OutputStreamWriter(conn.getOutputStream());
                // The body begins with "&". Only idUsuari, factors and comentari are URL-encoded,
                // and the rest is appended as raw text. factors is sent as Arrays.toString, so
                // with only box 2 checked it reads "[null, X, null, null, null]", where X is the
                // factor2 string.
                String queryString = "&idUsuari=" + URLEncoder.encode(idUsuari, "UTF-8") +
                        "&barri=" + tvNotaBarri.getText().toString() +
                        "&ciutat=" + tvNotaCiutat.getText().toString() +
                        "&salut=" + tvNotaSalut.getText().toString() +
                        "&entendre=" + tvNotaEntendre.getText().toString() +
                        "&utilitzacio=" + tvNotaUtilitzacio.getText().toString() +
                        "&factors=" + URLEncoder.encode(Arrays.toString(factors), "UTF-8") +
                        "&comentari=" + URLEncoder.encode(etComentari.getText().toString(), "UTF-8") +
                        "&actualitzar=" + actualitzar +
                        "&versionName=" + versionName;
                // Closing the writer completes the request body; getResponseCode then sends it if
                // needed and blocks until the status line arrives.
                wr.write(queryString);
                wr.close();
                final Integer codigoServidor = conn.getResponseCode();
                Log.d("Código servidor: ", String.valueOf(codigoServidor));

                // Only a 200 reply fills msgServer. Otherwise onPostExecute sees "", and the user
                // may get a second error toast.
                if (codigoServidor == HttpURLConnection.HTTP_OK) {
                    InputStream in = conn.getInputStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(in));
                    StringBuilder total = new StringBuilder();
                    String line;
                    // Lines are joined with no separator, so a multi-line reply becomes one string
                    // for the substring checks in onPostExecute.
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                    r.close();
                    conn.disconnect();
                    msgServer = total.toString();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(getBaseContext(), "Error: " + String.valueOf(codigoServidor), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (MalformedURLException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "Error1", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "Error2", Toast.LENGTH_LONG).show();
                    }
                });
            }
            // This always returns null, and onPostExecute runs after every path, including the
            // ones that have already shown an error toast.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("SQL: ", msgServer);
                    // The checks run in order, so any reply containing "ok" anywhere counts as the
                    // first success, even if it also contains one of the later markers.
                    if(msgServer.contains("ok")) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), R.string.ok1_form, Toast.LENGTH_LONG).show();
                        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task
                        // and removes the activities above it; finish closes this form so Back
                        // cannot return to it.
                        Intent intent = new Intent(getBaseContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        finish();
                        startActivity(intent);
                    } else if(msgServer.contains("trajecte_actualitzat")) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), R.string.ok2_form, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getBaseContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        finish();
                        startActivity(intent);
                    } else if(msgServer.contains("1062")) {
                        progressBar.setVisibility(View.GONE);
                        Log.e("SQL server", msgServer);
                        AlertInsertarAportacio();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "Error: " + msgServer, Toast.LENGTH_LONG).show();
                        Log.e("SQL server", msgServer);
                    }

                }
            });
        }
    }



}
