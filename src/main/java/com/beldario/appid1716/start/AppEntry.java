/*
 * An immutable record of one promo entry: seven public final fields, each set only by the
 * constructor, which stores its arguments without checks, so null strings or any int values pass
 * straight through to readers.
 */
package com.beldario.appid1716.start;

/**
 * One app or offer shown in the promo list and pop-up. id is the package name (type 0), the
 * chooser argument (type 1) or the link (type 2); types 4 (premium) and 5 (in-app store) ignore it.
 */
public class AppEntry {
    public final String name;
    public final String text;
    public final String id;
    public final int type;
    public final int image;
    public final int bigIconRes;
    public final int color;

    public AppEntry(String name, String text, String id, int type, int image, int bigIconRes, int color) {
        this.name = name;
        this.text = text;
        this.id = id;
        this.type = type;
        this.image = image;
        this.bigIconRes = bigIconRes;
        this.color = color;
    }
}
