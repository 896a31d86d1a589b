/*
 * Shows one page of info-window text with two fixed license links and a button whose role depends
 * on Prefs.isPremium(). newInstance stores the text in the arguments Bundle, and onCreateView
 * reads it back. The owner must call setCallback, because the callback is a plain field and is not
 * kept in the arguments. In premium mode the button lifts the text's line limit and hides itself.
 * Otherwise it reports route index 0 to the callback, or shows a toast when no callback was set.
 */
package com.beldario.appid1716.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1716.R;
import com.beldario.appid1716.callbacks.RouteListener;
import com.beldario.appid1716.helper.LogUtils;
import com.beldario.appid1716.helper.Prefs;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InfoWindowPagerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InfoWindowPagerFragment extends Fragment implements View.OnClickListener {
    /**
     * Kept so showFullText can lift its line limit after onCreateView has bound it.
     */
    private TextView text;
    private Button unblockButton;
    /**
     * Not stored in the arguments, so a fragment the system recreates keeps this null until
     * setCallback runs again.
     */
    private RouteListener callback;

    public static InfoWindowPagerFragment newInstance(final String text) {
        LogUtils.debug("InfoWindowPagerFragment", "newInstance");
        InfoWindowPagerFragment fragment = new InfoWindowPagerFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(final RouteListener callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogUtils.debug("InfoWindowPagerFragment", "onCreateView");
        View v = inflater.inflate(R.layout.infowindow_fragment_pager, container, false);
        text = v.findViewById(R.id.infowindow_fragment_pager_tv);
        Bundle args = getArguments();
        if (args != null) {
            text.setText(args.getString("text"));
        }

        TextView license1 = v.findViewById(R.id.infowindow_fragment_pager_license_1);
        TextView license2 = v.findViewById(R.id.infowindow_fragment_pager_license_2);
        // LinkMovementMethod makes the anchor spans from Html.fromHtml respond to taps; without it
        // the links render but do nothing.
        license1.setMovementMethod(LinkMovementMethod.getInstance());
        license1.setText(Html.fromHtml("<a href=\"https://www.wikipedia.org/\">Wikipedia</a>"));
        license2.setMovementMethod(LinkMovementMethod.getInstance());
        license2.setText(Html.fromHtml("<a href=\"http://creativecommons.org/licenses/by-sa/3.0/\">Creative Commons Attribution-Share Alike 3.0</a>"));

        unblockButton = v.findViewById(R.id.infowindow_fragment_pager_unblock);
        // The premium flag is read here and again in onClick, so the label and the click action
        // can disagree if the preference changes while the view is shown.
        if (Prefs.isPremium()) {
            unblockButton.setText(getString(R.string.bottom_sheet_more));
        } else {
            unblockButton.setText(getString(R.string.get_full_version));
        }
        unblockButton.setOnClickListener(this);

        return v;
    }

    private void showFullText() {
        // Integer.MAX_VALUE removes any line cap the layout sets, so the whole text shows.
        text.setMaxLines(Integer.MAX_VALUE);
        unblockButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.infowindow_fragment_pager_unblock) {
            if (Prefs.isPremium()) {
                showFullText();
            } else {
                if (callback != null) {
                    callback.onRouteIndex(0);
                } else {
                    Toast.makeText(getContext(), "Error. Info window interface is null", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
