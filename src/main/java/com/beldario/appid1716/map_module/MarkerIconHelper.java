/*
 * Produces the bitmap for an attraction's map marker. getBitmapIconForAttractions picks a gold
 * background for highly rated items. It then tries the icon saved on the device, then the icon URL
 * when a download is allowed, and otherwise the bundled normal pin. Picasso loads run
 * synchronously through get(), resized to 68 dp and passed through CircleTransform.
 */
package com.beldario.appid1716.map_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

import com.beldario.appid1716.R;
import com.beldario.appid1716.theme.BackgroundColorProvider;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.helper.LogUtils;
import com.beldario.appid1716.views.CircleTransform;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MarkerIconHelper {
    private Context context;
    private BackgroundColorProvider colorsManager;
    final String LOG_TAG = "MarkerIconHelper";
    private Helper helper;
    private String appId = "";
    public MarkerIconHelper(Context context, String appId) {
        this.context = context;
        this.colorsManager = new BackgroundColorProvider(context);
        this.appId = appId;
        helper = new Helper(context);
    }

    public Bitmap getBitmapIconForAttractions(HashMap<String, String> hashMap, boolean needDownload) {
        LogUtils.debug(LOG_TAG, "getBitmapIconForAttractions");

        String iconURL = hashMap.get("icon_url");
        String serverId = hashMap.get("server_id");
        int backgroundColor = -1;
        int rating = 0;
        try {
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric value,
            // which leaves the rating at 0.
            rating = Integer.parseInt(hashMap.get("ratingPlus"));
        }catch (NumberFormatException ignored){

        }

        // Only a rating above 100 sets the gold background; otherwise -1 is passed on to
        // CircleTransform.
        if (rating > 100)
            backgroundColor = Color.parseColor("#FFD700");

        Bitmap bitmap = null;
        // A row with no icon URL gets the normal pin without touching the file cache.
        if ((iconURL != null) && (!iconURL.isEmpty())) {
            bitmap = bitmapFromFile(serverId, backgroundColor);
            if ((bitmap == null) && needDownload) {
                bitmap = bitmapFromUrl(iconURL, backgroundColor);
            }
        } else {
            bitmap = getNormalBitmap();
        }
        // Covers a failed file load with downloads disabled, and any other null result.
        if (bitmap == null) {
            LogUtils.debug(LOG_TAG, "bitmap == null");
            bitmap = getNormalBitmap();
        }

        return bitmap;
    }

    private Bitmap bitmapFromUrl(String iconURL, int backgroundColor) {
        Bitmap bitmap = null;

        // 68 dp converted to pixels for the screen density, for example 136 px at density 2.0.
        int size = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 68, context.getResources().getDisplayMetrics());
        try {
            // get() blocks until the image is loaded; an IOException falls back to the normal pin,
            // while other exceptions reach the caller.
            bitmap = Picasso.with(context).load(iconURL).resize(size, size).transform(new CircleTransform(250, 0, backgroundColor)).get();
        } catch (IOException e) {
            bitmap = getNormalBitmap();
        }
        return bitmap;
    }

    private Bitmap bitmapFromFile(String itemId, int backgroundColor) {
        Bitmap bitmap = null;
        // The saved icon is named after the item's server id, inside a folder per app id.
        File iconPicture = new File(helper.getMobotexFolder() + "pics/" + appId + "/" + itemId + ".jpg");
        int size = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 68, context.getResources().getDisplayMetrics());
        try {
            bitmap = Picasso.with(context).load(iconPicture).resize(size, size).transform(new CircleTransform(250, 0, backgroundColor)).get();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception e: " + e);
        }
        return bitmap;
    }

    private Drawable getDrawableById(int id) {
        return context.getResources().getDrawable(id);
    }

    private Bitmap getNormalBitmap() {
        Drawable drawableNormal = getDrawableById(R.drawable.normal_pin);
        return drawableToBitmap(drawableNormal);
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        // A BitmapDrawable's own bitmap is returned as is; other drawables are drawn onto a new
        // ARGB_8888 bitmap at their intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

}
