/*
 * A Picasso transformation: it crops the source to a centred square, draws a background disc, then
 * paints the square through a clamped bitmap shader as a circle shrunk by the border. key() names
 * every setting so Picasso's cache keeps results of different settings apart.
 */
package com.beldario.appid1716.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops a picture to the largest centred circle. The circle lies on a disc of backgroundColor
 * (drawn with backgroundAlpha, 0..255) that shows through transparent pixels and as a ring of
 * borderWidth px around the picture.
 */
public class CircleTransform implements Transformation {
    private final int backgroundAlpha;
    private final int borderWidth;
    private final int backgroundColor;

    public CircleTransform(int backgroundAlpha, int borderWidth, int backgroundColor) {
        this.backgroundAlpha = backgroundAlpha;
        this.borderWidth = borderWidth;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        // e.g. a 200×100 source gives size 100, x 50, y 0.
        int y = (source.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap may hand back the source itself when nothing is cropped, so recycling it
        // then would free the square too.
        if (squared != source) {
            source.recycle();
        }

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float radius = size / 2f;

        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(backgroundColor);
        background.setAlpha(backgroundAlpha);
        canvas.drawCircle(radius, radius, radius, background);

        Paint picture = new Paint(Paint.ANTI_ALIAS_FLAG);
        picture.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Clamped at 0: size 100 with border 8 gives radius 42, while a border over 50 leaves the
        // disc alone.
        canvas.drawCircle(radius, radius, Math.max(radius - borderWidth, 0), picture);

        // Freed once drawn, since result holds its own pixels.
        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        return "circle(" + backgroundAlpha + "," + borderWidth + "," + backgroundColor + ")";
    }
}
