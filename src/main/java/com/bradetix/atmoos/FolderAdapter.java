/*
 * Turns an array of Folder objects into list rows, each built from the given layout with the
 * folder's icon, name and description. The same array goes to ArrayAdapter, which sets the row
 * count, and to the data field, which getView indexes by position.
 */
package com.bradetix.atmoos;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FolderAdapter extends ArrayAdapter<Folder> {

    Context mContext;
    int  layoutResourceId;
    /**
     * Indexed directly by position in getView, so positions map one to one to this array.
     */
    Folder[] data = null;

    public FolderAdapter(Context mContext, int layoutResourceId,Folder[] data) {

        super(mContext, layoutResourceId,data);

        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data=data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // inflate the layout
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        // A fresh row is inflated on every call and any recycled convertView is ignored; the cast
        // above requires mContext to be an Activity.
        convertView = inflater.inflate(layoutResourceId, parent, false);

        // find the views of the row
        ImageView imgFolderIcon = convertView.findViewById(R.id.imageViewFolderIcon);
        TextView tvName = convertView.findViewById(R.id.textViewFolderName);
        TextView tvDes = convertView.findViewById(R.id.tvDes);


        // get the folder
        Folder folder = data[position];

        // set the icon
        imgFolderIcon.setImageResource(folder.folderIcon);

        // set the text
        tvName.setText(folder.folderName);
        tvDes.setText(folder.folderDes);

        return convertView;
    }

}
