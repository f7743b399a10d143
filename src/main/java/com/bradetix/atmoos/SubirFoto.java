package com.bradetix.atmoos;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Puja la foto d'un punt negre al servidor com a multipart/form-data, amb el nom que el formulari
 * envia al camp foto. S'ha de cridar fora del fil principal.
 */
public class SubirFoto {

    /**
     * Envia el fitxer rutaFoto amb el nom nomFoto. codiCorrecte és l'estat del servidor que
     * compta com a pujada correcta. Torna l'estat rebut, o 0 si no hi ha hagut resposta.
     */
    public int uploadFile(String rutaFoto, String nomFoto, int codiCorrecte) {
        String boundary = "*****" + System.currentTimeMillis() + "*****";
        int codigoServidor = 0;
        try {
            URL url = new URL("https://app-server.example/academic/app/subirFoto.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + boundary + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + nomFoto + "\"\r\n");
            dos.writeBytes("Content-Type: image/jpeg\r\n\r\n");

            FileInputStream fis = new FileInputStream(rutaFoto);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, read);
            }
            fis.close();

            dos.writeBytes("\r\n--" + boundary + "--\r\n");
            dos.close();

            codigoServidor = conn.getResponseCode();
            if (codigoServidor == codiCorrecte) {
                Log.d("SubirFoto", "Foto pujada: " + nomFoto);
            } else {
                Log.e("SubirFoto", "Codi del servidor: " + codigoServidor);
            }
        } catch (IOException e) {
            Log.e("SubirFoto", e.toString());
        }
        return codigoServidor;
    }
}
