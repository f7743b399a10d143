/*
 * Builds each row of a trip list from a Trajectes item, reusing a recycled row view when the list
 * supplies one. Numeric codes for trip type, frequency, sex and transport mode become an icon and
 * Catalan labels or string resources. Age, start time, distance and duration are formatted into
 * short text pieces that read as one line across the row's TextViews.
 */
package com.bradetix.atmoos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class TrajectesAdapter extends ArrayAdapter<Trajectes> {
    Context mContext;
    int layoutResourceId;
    Trajectes data[] = null;

    public TrajectesAdapter(Context context, List<Trajectes> trajectes) {
        // Passing 0 as the layout resource is enough because getView inflates list_row2 itself and
        // never uses the base adapter's default layout.
        super(context, 0, trajectes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a row that has scrolled off screen, and it is refilled rather
        // than inflated again, so the fields below are written again on each call.
        View listItemView = convertView;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (listItemView == null) {
            // Inflating with the parent but attachToRoot false applies the parent's layout
            // parameters while leaving it to the ListView to add the row.
            listItemView = inflater.inflate(R.layout.list_row2,parent,false);
        }
        ImageView imageViewIcon = listItemView.findViewById(R.id.imageViewFolderIcon);

        TextView tvTipusTrajecte = listItemView.findViewById(R.id.tvTipusTrajecte);
        TextView tvFrequencia = listItemView.findViewById(R.id.tvFrequencia);
        TextView tvSexe = listItemView.findViewById(R.id.tvSexe);
        TextView tvEdat = listItemView.findViewById(R.id.tvEdat);
        TextView tvModeTransport = listItemView.findViewById(R.id.tvModeTransport);
        TextView tvHora = listItemView.findViewById(R.id.tvHora);
        TextView tvKm = listItemView.findViewById(R.id.tvKm);
        TextView tvTemps = listItemView.findViewById(R.id.tvTemps);


        Trajectes trajecte = getItem(position);
        // Codes 1 to 5 each pick both an icon and a label; any other code matches no case and sets
        // neither.
        switch (trajecte.getTipusTrajecte()) {
            case 1:
                imageViewIcon.setImageResource(R.drawable.laboral);
                tvTipusTrajecte.setText("Laboral");
                break;
            case 2:
                imageViewIcon.setImageResource(R.drawable.lleure);
                tvTipusTrajecte.setText("Lleure");
                break;
            case 3:
                imageViewIcon.setImageResource(R.drawable.compres);
                tvTipusTrajecte.setText("Compres");
                break;
            case 4:
                imageViewIcon.setImageResource(R.drawable.vacances);
                tvTipusTrajecte.setText("Vacances i/o caps de setmana");
                break;
            case 5:
                imageViewIcon.setImageResource(R.drawable.other);
                tvTipusTrajecte.setText("Altres");
                break;
        }
        // Frequency codes run from 1, the most often, to 4, the least often; other values set no
        // text.
        switch (trajecte.getFrequencia()) {
            case 1:
                tvFrequencia.setText("5 o més vegades per setmana");
                break;
            case 2:
                tvFrequencia.setText("1 o més vegades per setmana");
                break;
            case 3:
                tvFrequencia.setText("1 o més vegades al mes");
                break;
            case 4:
                tvFrequencia.setText("1 o més vegades a l'any");
                break;
        }
        switch (trajecte.getSexe()) {
            case 1:
                tvSexe.setText(R.string.dona);
                break;
            case 2:
                tvSexe.setText(R.string.home);
                break;
            case 3:
                tvSexe.setText(R.string.altres);
                break;
        }
        // With an age of 42 this shows " / 42 anys", so the sex and age views read together, for
        // example as "Dona / 42 anys".
        tvEdat.setText(" / " + trajecte.getEdat() + " anys");

        switch (trajecte.getModeTransport()) {
            case 1:
                tvModeTransport.setText(R.string.aPeu);
                break;
            case 2:
                tvModeTransport.setText(R.string.bici);
                break;
            case 3:
                tvModeTransport.setText(R.string.cotxeGasolina);
                break;
            case 4:
                tvModeTransport.setText(R.string.cotxeDiesel);
                break;
            case 5:
                tvModeTransport.setText(R.string.cotxeHibridGasolina);
                break;
            case 6:
                tvModeTransport.setText(R.string.moto);
                break;
            case 7:
                tvModeTransport.setText(R.string.ciclomotor);
                break;
            case 8:
                tvModeTransport.setText(R.string.autobus);
                break;
            case 9:
                tvModeTransport.setText(R.string.metro);
                break;
        }
        // Only the first five characters of the time are kept, so the string must have at least
        // five; a value like 08:30:00 becomes "08:30 h / ". Together with the km and minutes views
        // the row then reads, for example, 08:30 h / 12 km / 25 m.
        tvHora.setText(trajecte.getHora().substring(0,5) + " h / ");
        tvKm.setText(trajecte.getKm() + " km / ");
        tvTemps.setText(trajecte.getTemps() + " m");

        return listItemView;
    }


}
