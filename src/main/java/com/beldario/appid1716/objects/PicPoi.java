/*
 * Read-only holder whose fields Gson fills by reflection using the field names. Renaming a field
 * changes which JSON key it reads, and a key absent from the JSON leaves its field null.
 */
package com.beldario.appid1716.objects;

/**
 * One entry of a place's "gallery" array, read by Gson.
 */
public class PicPoi {
    private String picture_url;
    private String author;
    private String pictureLicense;
    private String picLink;

    public String getPicture_url() {
        return picture_url;
    }

    public String getAuthor() {
        return author;
    }

    public String getPictureLicense() {
        return pictureLicense;
    }

    public String getPicLink() {
        return picLink;
    }
}
