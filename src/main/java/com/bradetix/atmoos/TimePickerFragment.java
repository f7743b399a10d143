/*
 * Shows a time picker preset to the current hour and minute, following the device's 12 or 24 hour
 * setting. The chosen time is written as text such as "9:05" onto the host activity's btnTime
 * button and kept in hora.
 */
package com.bradetix.atmoos;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    String hora;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        return new TimePickerDialog(getActivity(), this,
                hour,minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int h, int min) {
        // Only minutes are zero-padded: 9 h 5 min becomes "9:05", and 7 h 30 min stays "7:30", not
        // "07:30".
        String s = (min < 10)? "0" + String.valueOf(min):String.valueOf(min);
        hora = String.valueOf(h) + ":" + s;

        // The host activity's layout must contain btnTime; otherwise findViewById returns null and
        // setText throws.
        Button btnTime = (Button) getActivity().findViewById(R.id.btnTime);
        btnTime.setText(hora);
    }
}
