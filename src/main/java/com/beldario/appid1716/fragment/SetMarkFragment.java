/*
 * Offers a five-level rating prompt plus a later button, and forwards the choice to the host
 * activity, which must implement PermissionListener. onCreateView builds each rating row from a
 * localized label followed by an emoji repeated as many times as the row's level. It also tints
 * the later button with the color passed to newInstance. onClick maps the top three levels, the
 * bottom two and the later button to three different callbacks.
 */
package com.beldario.appid1716.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.callbacks.PermissionListener;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SetMarkFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SetMarkFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach from the host context and used by every click handled in onClick.
     */
    private PermissionListener ratingListener;

    public static SetMarkFragment newInstance (final int color){
        SetMarkFragment fragment = new SetMarkFragment();
        Bundle args = new Bundle();
        args.putInt("titleColor", color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("SetMarkFragment", "onAttach");
        super.onAttach(context);
        try {
            // A host that does not implement PermissionListener makes attaching fail with a
            // ClassCastException naming the context.
            ratingListener = (PermissionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PermissionListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.set_mark, container, false);

        Bundle b = getArguments();
        // Without arguments the color stays 0, an ARGB value with zero alpha, so the later
        // button's text is then fully transparent.
        int titleColor = 0;
        if (b != null)
            titleColor = b.getInt("titleColor");

        Button laterButton = v.findViewById(R.id.set_mark_later);
        laterButton.setOnClickListener(this);
        laterButton.setTextColor(titleColor);

        TextView oneStar = v.findViewById(R.id.set_mark_1);
        oneStar.setOnClickListener(this);
        String starText = getString(R.string.stars_1);
        String emojiUnicode = "";
        // Character.toChars returns a surrogate pair for a code point above 0xFFFF, so each emoji
        // adds two chars. The loop count equals the row's level, here one.
        for(int i = 0; i < 1; i++) {
            emojiUnicode = emojiUnicode + new String(Character.toChars(0x1F620));
        }
        oneStar.setText(starText + " " + emojiUnicode);

        TextView twoStars = v.findViewById(R.id.set_mark_2);
        twoStars.setOnClickListener(this);
        starText = getString(R.string.stars_2);
        emojiUnicode = "";
        for(int i = 0; i < 2; i++) {
            emojiUnicode = emojiUnicode + new String(Character.toChars(0x1F632));
        }
        twoStars.setText(starText + " " + emojiUnicode);

        TextView threeStars = v.findViewById(R.id.set_mark_3);
        threeStars.setOnClickListener(this);
        starText = getString(R.string.stars_3);
        emojiUnicode = "";
        // Three passes append the same code point three times, so the three-star row ends with
        // three identical emoji after a space; the four- and five-star rows follow the same
        // pattern with four and five copies.
        for(int i = 0; i < 3; i++) {
            emojiUnicode = emojiUnicode + new String(Character.toChars(0x1F61E));
        }
        threeStars.setText(starText + " " + emojiUnicode);

        TextView fourStars = v.findViewById(R.id.set_mark_4);
        fourStars.setOnClickListener(this);
        starText = getString(R.string.stars_4);
        emojiUnicode = "";
        for(int i = 0; i < 4; i++) {
            emojiUnicode = emojiUnicode + new String(Character.toChars(0x1F60A));
        }
        fourStars.setText(starText + " " + emojiUnicode);

        TextView fiveStars = v.findViewById(R.id.set_mark_5);
        fiveStars.setOnClickListener(this);
        starText = getString(R.string.stars_5);
        emojiUnicode = "";
        for(int i = 0; i < 5; i++) {
            emojiUnicode = emojiUnicode + new String(Character.toChars(0x1F60D));
        }
        fiveStars.setText(starText + " " + emojiUnicode);

        return v;
    }

    @Override
    public void onClick(final View v) {
        // Ratings 3–5 pass the package name to onHighRating, and ratings 1–2 call onLowRating. The
        // IDs are distinct, so each click triggers at most one callback.
        if (v.getId() == R.id.set_mark_5 || v.getId() == R.id.set_mark_4 || v.getId() == R.id.set_mark_3) {
            // onHighRating receives the app's own package name.
            String appPackageName = getContext().getPackageName();
            ratingListener.onHighRating(appPackageName);
        }
        if (v.getId() == R.id.set_mark_2 || v.getId() == R.id.set_mark_1) {
            ratingListener.onLowRating();
        }
        // "Later" neither rates nor denies; it only calls onRateLater.
        if (v.getId() == R.id.set_mark_later) {
            ratingListener.onRateLater();
        }
    }


}
