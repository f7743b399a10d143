/*
 * Plain holder for one list row: an id, an image resource id, and the name and description that
 * FolderAdapter shows.
 */
package com.bradetix.atmoos;

class Folder {
    public String folderName, folderDes ;
    public int folderIcon;
    public String idContaminant;

    public Folder(String idContaminant, int resourceIdImage, String folderName, String folderDes) {
        this.idContaminant = idContaminant;
        this.folderIcon=resourceIdImage;
        this.folderName = folderName;
        this.folderDes = folderDes;

    }

}
