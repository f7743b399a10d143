/*
 * Checks an access code typed by the user and opens the home screen if the server knows the code's
 * centre. A click trims the code and rejects it with errorCodi when it is shorter than nine
 * characters. It then checks for an active network and only after that starts recuperarInsti. That
 * task fetches the centre record in the background using the first four characters. Its
 * onPostExecute runs on the main thread, parses the JSON array and passes idUsuari and the
 * record's inciActiu to MainActivity; any parsing failure shows errorCodi instead.
 */
package com.bradetix.atmoos;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pantalla d'entrada. El codi d'usuari porta el centre (caràcters 0-3), el curs (4-7) i la línia
 * (8). Si el centre existeix al servidor, obre MainActivity amb idUsuari i inciActiu del centre.
 */
public class LoginActivity extends AppCompatActivity {

    EditText etIdUsuari;
    /**
     * Written on each click and read later by recuperarInsti in both of its methods, so the task
     * uses the code stored by the most recent click.
     */
    String idUsuari;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etIdUsuari = findViewById(R.id.etIdUsuari);

        Button btnEntrar = findViewById(R.id.btnEntrar);
        btnEntrar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Trimmed so that surrounding spaces neither count toward the nine-character
                // minimum nor reach the request URL.
                idUsuari = etIdUsuari.getText().toString().trim();

                // Formulari llegeix el curs als caràcters 4-7 i la línia al 8
                if (idUsuari.length() < 9) {

                    // Rejected before any network check or request; for example, 0801 (four
                    // characters) never reaches the server.
                    Toast.makeText(LoginActivity.this, R.string.errorCodi, Toast.LENGTH_LONG).show();

                } else if (isOnline()) {

                    // The lookup runs off the main thread, and its result arrives in
                    // onPostExecute.
                    new recuperarInsti().execute();

                } else {

                    Toast.makeText(LoginActivity.this, R.string.error_connect, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Método para comprobar la Conexión a Internet

    public boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo gives null when no network is active, so the null check must come
        // before isConnected.
        return netInfo != null && netInfo.isConnected();
    }

    // Comprovem el centre del codi i en llegim inciActiu

    private class recuperarInsti extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            StringBuilder sb = new StringBuilder();
            HttpURLConnection urlConnection = null;
            try {
                // The nine-character minimum keeps substring(0, 4) in range; for example,
                // 08011ESOA sends idCentre=0801.
                URL url = new URL("https://app-host.example/academic/app/recuperarInsti.php?idCentre=" + idUsuari.substring(0, 4));
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStreamReader ins = new InputStreamReader(urlConnection.getInputStream());
                char[] buff = new char[1024];
                int read = 0;
                // Reads in chunks of 1024 chars until the end of the stream, appending only the
                // count actually read.
                while ((read = ins.read(buff)) != -1) {
                    sb.append(buff, 0, read);
                }
            } catch (IOException e) {
                // Se devuelve lo leído hasta el error
            } finally {
                if (urlConnection != null) {
                    // Releases the connection whether or not the read succeeded.
                    urlConnection.disconnect();
                }
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String response) {
            // An empty string, which doInBackground returns when nothing was read, also fails to
            // parse as JSON, so a network error shows the same errorCodi as an unknown centre.
            try {
                // Un centre desconegut torna [] i getJSONObject(0) falla
                JSONArray jArray = new JSONArray(response);
                JSONObject json = jArray.getJSONObject(0);

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra("idUsuari", idUsuari);
                // getInt throws if the record has no inciActiu, and that also ends in the catch
                // below.
                intent.putExtra("inciActiu", json.getInt("inciActiu"));
                startActivity(intent);

            } catch (Exception e) {

                Log.e("RequestInsti", e.toString());
                Toast.makeText(LoginActivity.this, R.string.errorCodi, Toast.LENGTH_LONG).show();
            }
        }
    }
}
