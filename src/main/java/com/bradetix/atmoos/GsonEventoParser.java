/*
 * Reads a JSON array from a UTF-8 stream and binds each element, in order, to a Trajectes with
 * Gson; an empty array gives an empty list, and input that does not start with an array makes
 * beginArray throw.
 */
package com.bradetix.atmoos;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GsonEventoParser {

    public List<Trajectes> leerFlujoJson(InputStream in) throws  IOException {
        Gson gson = new Gson();
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        List<Trajectes> messages = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            Trajectes mensaje = gson.fromJson(reader, Trajectes.class);
            messages.add(mensaje);
        }
        reader.endArray();
        reader.close();
        return messages;
    }
}
