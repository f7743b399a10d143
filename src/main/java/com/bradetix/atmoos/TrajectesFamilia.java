/*
 * Shows the trips of one user, identified by the idUsuari extra, in a list fetched from a server.
 * onCreate sets up the screen and, when a network is up, starts JsonTask, which downloads and
 * parses the trips on a background thread and hands them to TrajectesAdapter on the UI thread. The
 * parsed list is also kept in the trajectes field. The item click handler reads that field by
 * position to show the chosen trip's CO, COV, NOx and PM figures in a dialog whose labels open
 * short explanations.
 */
package com.bradetix.atmoos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class TrajectesFamilia extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private ListView lista;
    ArrayAdapter adaptador;
    List<Trajectes> trajectes = null;
    String idUsuari;
    Dialog dialog;
    AlertDialog alert;

    HttpURLConnection con;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trajectes_familia);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // This relies on setSupportActionBar having run just before, since getSupportActionBar
        // returns null until a toolbar is set.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        idUsuari = intent.getStringExtra("idUsuari");

        TextView tvIdUsuari = findViewById(R.id.tvIdUsuari);
        tvIdUsuari.setText(idUsuari);

        lista = findViewById(R.id.listView);
        // pos indexes the same list object that was given to the adapter, so it matches the tapped
        // row; a tap can only come after the adapter is set, when trajectes already holds that
        // list.
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                dialog = new Dialog(TrajectesFamilia.this);
                dialog.setContentView(R.layout.custom_trajectes_familia);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                dialog.show();
                TextView tvCoAnada = dialog.findViewById(R.id.tvCoAnada);
                TextView tvCovAnada = dialog.findViewById(R.id.tvCovAnada);
                TextView tvNoxAnada = dialog.findViewById(R.id.tvNoxAnada);
                TextView tvPmAnada = dialog.findViewById(R.id.tvPmAnada);

                String co = String.valueOf(trajectes.get(pos).getCo());
                String cov = String.valueOf(trajectes.get(pos).getCov());
                String nox = String.valueOf(trajectes.get(pos).getNox());
                String pm = String.valueOf(trajectes.get(pos).getPm());

                tvCoAnada.setText(co);
                tvCovAnada.setText(cov);
                tvNoxAnada.setText(nox);
                tvPmAnada.setText(pm);

                // Each pollutant label opens an AlertInfo box over the dialog with that
                // pollutant's description text.
                TextView tvCo = dialog.findViewById(R.id.tvCo);
                tvCo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertInfo(getString(R.string.coDes));
                    }
                });
                TextView tvCov = dialog.findViewById(R.id.tvCov);
                tvCov.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertInfo(getString(R.string.vocDes));
                    }
                });

                TextView tvNox = dialog.findViewById(R.id.tvNox);
                tvNox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertInfo(getString(R.string.noxDes));
                    }
                });

                TextView tvPm = dialog.findViewById(R.id.tvPm);
                tvPm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertInfo(getString(R.string.pmDes));
                    }
                });

            }
        });
        // A MalformedURLException can only come from building this URL; when it is caught, the
        // trace is printed and no request is made.
        try {
            if (isOnline()) {
                URL url = new URL("https://app.example/academic/app/trajectesFamiliars.php?idUsuari=" + idUsuari);
                new JsonTask().execute(url);
            } else {
                Toast.makeText(this, "Error de conexión", Toast.LENGTH_LONG).show();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the download off the UI thread: onPreExecute shows the progress dialog, doInBackground
     * fetches and parses, and onPostExecute closes the dialog and either fills the list or shows
     * an error toast.
     */
    public class JsonTask extends AsyncTask<URL, Void, List<Trajectes>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is indeterminate and cancellable, so the user can dismiss it
                    // before the data arrives.
                    progressDialog = ProgressDialog.show(TrajectesFamilia.this,
                            "Recuperant trajectes familiars",
                            "Carregant...", true);
                    progressDialog.setCancelable(true);
                }
            });
        }

        @Override
        protected List<Trajectes> doInBackground(URL... params) {
            try {

                con = (HttpURLConnection) params[0].openConnection();
                // The request waits up to 15 seconds to connect and 10 seconds between reads;
                // either timeout throws, is caught below, and leaves trajectes as it was.
                con.setConnectTimeout(15000);
                con.setReadTimeout(10000);

                int statusCode = con.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {

                    InputStream response = new BufferedInputStream(con.getInputStream());
                    GsonEventoParser gson = new GsonEventoParser();
                    // The parsed list is written to the activity field rather than a local, so the
                    // click handler in onCreate can look items up by position later.
                    trajectes = gson.leerFlujoJson(response);

                } else {
                    // A non-200 reply gives no list, so onPostExecute shows the error toast.
                    trajectes = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                con.disconnect();
            }

            // After a caught exception the field still holds whatever it held before this run.
            return trajectes;
        }

        @Override
        protected void onPostExecute(List<Trajectes> trajectes) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeProgress();
                }
            });

            // The value is null when nothing was assigned (an exception came first), after a
            // non-200 reply, or when the parser returned null.
            if (trajectes != null) {
                // Setting a new adapter replaces any rows shown before.
                adaptador = new TrajectesAdapter(getBaseContext(), trajectes);
                lista.setAdapter(adaptador);


            } else {
                Toast toast = Toast.makeText(getBaseContext(), "Ocurrió un error de Parsing Json", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    public void closeProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // progressDialog is set in onPreExecute, which the task runs before onPostExecute,
                // so it is non-null here; the isShowing check skips a dialog the user already
                // cancelled.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline, as does a network that exists but is not connected.
        return (ni != null && ni.isConnected());
    }

    public void AlertInfo(String Ptext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Ptext).setCancelable(true);

        // The newest box is kept in the alert field; each call creates and shows a new one.
        alert = builder.create();
        alert.show();
    }
}
