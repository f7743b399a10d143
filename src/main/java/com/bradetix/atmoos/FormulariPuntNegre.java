/*
 * Collects a report of a problem spot at a location passed in the intent: a type chosen in a
 * spinner, free-text notes and an optional camera photo. The photo flow runs through
 * dispatchTakePictureIntent and createImageFile, which records mCurrentPhotoPath, then the camera
 * app and onActivityResult, which either shows a scaled preview or clears the path. The send
 * button checks the type and connectivity, then on a worker thread starts enviarPuntNegre and,
 * when a photo path is set, uploads the file with SubirFoto under nomFoto. enviarPuntNegre POSTs
 * the fields and on HTTP 200 returns to MainActivity; on any failure it shows the send button
 * again.
 */
package com.bradetix.atmoos;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormulariPuntNegre extends AppCompatActivity {

    /**
     * nomFoto is the name sent to the server; enviarPuntNegre.onPreExecute sets it, not
     * createImageFile.
     */
    String idUsuari, idMuni, versionName, nomFoto;
    Boolean hayFoto = false;
    Integer inciActiu;
    /**
     * Request code passed with the camera intent to startActivityForResult.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Empty means no photo; createImageFile sets it to the new file's path, and a cancelled
     * capture resets it to empty.
     */
    String mCurrentPhotoPath = "";
    Button btnFoto;
    Spinner spinnerTipusInci;
    ImageView ivFoto;
    EditText etObs;
    ProgressBar progressBar;
    Double lat, lng;
    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formulari_punt_negre);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // If the package lookup fails, versionName stays null and is later sent as the text
            // "null".
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();

        idUsuari = intent.getStringExtra("idUsuari");
        inciActiu = intent.getIntExtra("inciActiu", 0);
        // Missing coordinates default to 0.
        lat = intent.getDoubleExtra("lat", 0);
        lng = intent.getDoubleExtra("lng", 0);
        idMuni = intent.getStringExtra("idMuni");

        Log.d("idUsuari", idUsuari);

        spinnerTipusInci = findViewById(R.id.spinnerTipusInci);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tipusIncidencia, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerTipusInci.setAdapter(adapter);

        etObs = findViewById(R.id.etObs);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //si el tipus d'incidència no és el primer enviem el punt negre, si no enviem un msg d'error
                if(spinnerTipusInci.getSelectedItemPosition() != 0){
                    // The connectivity check runs only after the type check passes, so an empty
                    // type is reported even when offline.
                    if(isOnline()){
                        // Enviamos la petición
                        try {
                            // The request and the upload start on a new thread. AsyncTask.execute
                            // calls onPreExecute on the calling thread before returning, so
                            // nomFoto is already set when uploadFile reads it.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    new enviarPuntNegre().execute();
                                    if(!mCurrentPhotoPath.equals("")){//si no hay foto no mandamos nada
                                        Log.d("Ruta foto",mCurrentPhotoPath);
                                        // uploadFile is called on this thread right after execute
                                        // returns, while the POST proceeds on the AsyncTask's own
                                        // background thread, so neither waits for the other.
                                        new SubirFoto().uploadFile(mCurrentPhotoPath, nomFoto, HttpURLConnection.HTTP_OK);
                                    }
                                }
                            });
                            thread.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        Toast.makeText(FormulariPuntNegre.this, "No hi ha connexió a internet", Toast.LENGTH_LONG).show();

                    }
                }else{
                    Toast.makeText(FormulariPuntNegre.this, "Falta seleccionar un tipus d'incidència", Toast.LENGTH_LONG).show();
                }
            }
        });

        //Fotos
        //boton tomar foto
        btnFoto = findViewById(R.id.btnFoto);
        //imagen de la foto
        ivFoto = findViewById(R.id.ivFoto);

        btnFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent();
            }
        });
    }

    /**
     * Creates an empty .jpg in the app's external Pictures folder for the camera to fill. The name
     * is JPEG_, a yyyyMMdd_HHmmss timestamp and an underscore, and createTempFile adds generated
     * characters before the suffix, so two files made in the same second still differ.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat(
                "yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the path for later display and upload
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Does nothing when no app can take a photo; otherwise it asks the camera to write into a new
     * file rather than return a thumbnail.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // An IOException leaves photoFile null, so the camera is not opened.
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e("error", ex.toString());
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws IllegalArgumentException; the content URI lets the camera app write into
                // the file.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.example.android.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture refreshes the preview. Cancelling leaves an empty file, so
        // the report goes without a photo.
        if (resultCode == RESULT_OK) {
            setPic();
        } else {
            mCurrentPhotoPath = "";
            hayFoto = false;
            ivFoto.setImageBitmap(null);
        }
    }

    /**
     * Decodes the photo at reduced size for the preview and marks hayFoto.
     */
    private void setPic() {
        // Get the dimensions of the View
        int targetW = ivFoto.getWidth();
        int targetH = ivFoto.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds true, decodeFile only fills outWidth and outHeight and returns
        // no bitmap, so the size is known without loading the pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        // The decoder uses powers of two, so a factor of 10 decodes at 1/8 size, giving 500x375
        // for that 4000x3000 photo.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        ivFoto.setImageBitmap(bitmap);
        hayFoto = true;
    }

    /**
     * Same check as in Formulari: false when no network is active.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Sends the report fields as a POST and moves the UI to its result; it takes no URL arguments
     * and builds the URL itself.
     */
    private class enviarPuntNegre extends AsyncTask<URL, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The error paths hide the progress bar with or without a photo.
            progressBar = findViewById(R.id.progressBar);
            //si no hi ha foto, no hi ha progrés d'enviament
            if(mCurrentPhotoPath.equals("")){
                // A placeholder name is sent so the foto field always has a value. Hiding fab
                // prevents a second send.
                nomFoto = "no_photo.png";
                // runOnUiThread is needed because this onPreExecute runs on the worker thread that
                // called execute, not on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        fab.setVisibility(View.GONE);
                    }
                });
            }else{
                // With a photo, the server name is a fresh timestamp plus .jpg, separate from the
                // local temp file name; SubirFoto receives this same name.
                SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd_HHmmss");
                String dataFoto = sdf.format(new Date());
                nomFoto = dataFoto + ".jpg";

                runOnUiThread(new Runnable() {
                    public void run() {
                        fab.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
            }

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(URL... urls) {
            URL url = null;
            try {
                url = new URL("https://app-server.example/academic/app/enviarPuntNegre.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // setDoOutput(true) with POST lets a request body be written through the stream
                // that getOutputStream opens below.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                // Set a timeout, otherwise the thread could wait indefinitely.
                conn.setConnectTimeout(8000);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                // The body is form-encoded. Only obs passes through URLEncoder, and the other
                // values are written as their string forms; tipusInci is the spinner index, which
                // is above 0 here because onClick checked it.
                wr.write("&idUsuari=" + idUsuari
                        + "&lng=" + lng
                        + "&lat=" + lat
                        + "&tipusInci=" + spinnerTipusInci.getSelectedItemPosition()
                        + "&obs=" + URLEncoder.encode(etObs.getText().toString(), "UTF-8")
                        + "&idMuni=" + idMuni
                        + "&versionName=" + versionName
                        + "&foto=" + nomFoto);

                // Closing the writer flushes the body before the response code is requested.
                wr.close();

                //Se envía el punto negro al servidor
                Integer codigoServidor = conn.getResponseCode();
                Log.d("Código servidor: ", String.valueOf(codigoServidor));

                if(codigoServidor == HttpURLConnection.HTTP_OK){
                    // Read the response
                    InputStream is = conn.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;

                    // The reply is read to the end and discarded; only the status code decides the
                    // outcome.
                    while ((line = rd.readLine()) != null) {
                    }
                    rd.close();
                    conn.disconnect();

                    // The toast and the navigation touch views, so they run on the UI thread;
                    // MainActivity gets back idUsuari and inciActiu from the launching intent.
                    FormulariPuntNegre.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(FormulariPuntNegre.this, MainActivity.class);
                            Toast.makeText(FormulariPuntNegre.this, "El punt negre del camí escolar s'ha enviat correctament.", Toast.LENGTH_SHORT).show();
                            intent.putExtra("idUsuari", idUsuari);
                            intent.putExtra("inciActiu", inciActiu);

                            startActivity(intent);
                        }
                    });

                }else{
                    // A non-200 status hides the progress bar and restores the send button so the
                    // user can retry, with the code shown in the toast.
                    FormulariPuntNegre.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            fab.setVisibility(View.VISIBLE);
                            Toast.makeText(FormulariPuntNegre.this, "No s'ha pogut enviar el punt negre. Codi d'error del servidor: " + String.valueOf(codigoServidor), Toast.LENGTH_LONG).show();
                        }
                    });
                }

            } catch (MalformedURLException e) {
                // MalformedURLException is caught before IOException because it is a subclass;
                // both paths restore the UI the same way a server error does.
                FormulariPuntNegre.this.runOnUiThread(new Runnable() {
                    public void run() {
                            progressBar.setVisibility(View.GONE);
                            fab.setVisibility(View.VISIBLE);
                            Toast.makeText(FormulariPuntNegre.this, "Error1", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (IOException e) {
                FormulariPuntNegre.this.runOnUiThread(new Runnable() {
                    public void run() {
                            progressBar.setVisibility(View.GONE);
                            fab.setVisibility(View.VISIBLE);
                            Toast.makeText(FormulariPuntNegre.this, "Error2", Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Results reach the UI through runOnUiThread calls, so nothing is returned for
            // onPostExecute.
            return null;
        }
    }
}
