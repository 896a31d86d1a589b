/*
 * Builds an alert dialog whose body is a TextView of small HTML made from three optional strings,
 * each HTML-escaped before insertion, with one OK button that only dismisses it.
 */
package com.beldario.appid1716.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Shows a photo's author and licence, and a link to the original picture. Missing values leave
 * their line out.
 */
public class PhotoLicenseDialog extends AlertDialog {

    public PhotoLicenseDialog(Context context, String owner, String license, String original) {
        super(context);
        // Lines go owner, licence, link; with all three empty the dialog still opens, with blank
        // text.
        StringBuilder html = new StringBuilder();
        if (!TextUtils.isEmpty(owner)) {
            html.append("Photo: ").append(TextUtils.htmlEncode(owner)).append("<br>");
        }
        if (!TextUtils.isEmpty(license)) {
            html.append("License: ").append(TextUtils.htmlEncode(license)).append("<br>");
        }
        if (!TextUtils.isEmpty(original)) {
            // The link address is escaped too, so a quote in it cannot end the href early; the
            // visible text is always Original.
            html.append("<a href=\"").append(TextUtils.htmlEncode(original)).append("\">Original</a>");
        }
        TextView text = new TextView(context);
        // 16 dp in pixels, e.g. 32 px at density 2.0; the cast drops any fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(Html.fromHtml(html.toString()));
        // Makes the link open the original in a browser.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        setView(text);
        setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
