/*
 * Shows one photo with its author credit. The arguments carry the image URL, owner, license and
 * source, and Picasso loads the image only when the URL is non-empty. Tapping the credit opens
 * PhotoLicenseDialog with the owner, license and source values.
 */
package com.beldario.appid1716.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1716.R;
import com.beldario.appid1716.views.PhotoLicenseDialog;
import com.squareup.picasso.Picasso;

/**
 * A simple {@link Fragment} subclass.
 */
public class PicFragment extends Fragment {

    public PicFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The arguments must be set before the view is created; all four values are read from them
        // before inflating.
        Bundle args = getArguments();
        final String picUrl = args.getString("pic_url");
        final String owner = args.getString("owner");
        final String license = args.getString("license");
        final String original = args.getString("original");
        View v = inflater.inflate(R.layout.pic_fragment, container, false);
        ImageView imageView = v.findViewById(R.id.pic_fragment_iv);
        if (picUrl != null && !picUrl.isEmpty()) {
            Picasso.with(getActivity()).load(picUrl).into(imageView);
        }

        TextView photo = v.findViewById(R.id.pic_fragment_owner);
        // The credit view is optional in the layout; without it, no click handler is set.
        if (photo != null) {
            SpannableString ss = new SpannableString("Photo: " + owner);
            // The span starts at index 7, the length of the "Photo: " prefix, so only the owner
            // part is underlined. For owner "ABC" the text has 10 characters and indices 7 to 10
            // are underlined.
            ss.setSpan(new UnderlineSpan(), 7, ss.length(), 0);
            photo.setText(ss);

            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new PhotoLicenseDialog(getContext(), owner, license, original).show();
                }
            });
        }


        return v;
    }

}
