/*
 * Shows a swipeable photo gallery whose contents are fetched as JSON from the "url" extra. The
 * response's "gallery" array is parsed into PicPoi objects. Each picture is shown in a
 * PicFragment, and a counter shows the position as "n/total". The pictures array is filled before
 * the counter and the pager are set up, because both read its length. The static currentPage links
 * the page listener, the counter and the page restored after recreation.
 */
package com.beldario.appid1716.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.beldario.appid1716.R;
import com.beldario.appid1716.fragment.PicFragment;
import com.beldario.appid1716.helper.FirebaseUtil;
import com.beldario.appid1716.helper.Helper;
import com.beldario.appid1716.objects.PicPoi;
import com.beldario.appid1716.utils.JsonFetchTask;

public class PhotosActivity extends AppCompatActivity {

    /**
     * Null until a response with a "gallery" JSON array has been parsed.
     */
    PicPoi[] pictures;
    /**
     * Static, so the last viewed page carries over when the screen is recreated (a rotation). A
     * newly opened gallery starts at its first picture.
     */
    private static int currentPage;
    private ProgressBar progressBar;
    private TextView pageCounter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a new launch rather than a recreation, so the gallery starts from
        // the first picture.
        if (savedInstanceState == null) currentPage = 0;
        setContentView(R.layout.gallery_activity);
        // Logs an analytics event named "photo_activity" with an empty bundle.
        FirebaseUtil firebaseUtil = new FirebaseUtil();
        Bundle bundle = new Bundle();
        firebaseUtil.logEvent("photo_activity", bundle);
        setSupportActionBar((Toolbar) findViewById(R.id.gallery_activity_toolbar));
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("");
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
        // When the extra is missing or empty, loadGallery starts no fetch and the screen stays
        // without pictures.
        String url = getIntent().getStringExtra("url");
        pageCounter = findViewById(R.id.gallery_activity_text);
        progressBar = findViewById(R.id.gallery_activity_pb);
        loadGallery(url);
    }

    /**
     * Builds the pager over the parsed pictures. The listener keeps currentPage and the counter in
     * step with swipes.
     */
    private void setupPager() {
        ViewPager viewPager = findViewById(R.id.gallery_activity_pager);
        GalleryPagerAdapter adapter = new GalleryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateCounter(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Moves to the page kept in currentPage, which is 0 on a new launch.
        viewPager.setCurrentItem(currentPage);
    }

    private void updateCounter(int selectedItem) {
        // Evaluated left to right, the integer addition runs before concatenation: position 2 of 5
        // pictures gives 2 + 1 = 3, then "3/5".
        String text = selectedItem + 1 + "/" + pictures.length;
        pageCounter.setText(text);
    }

    /**
     * Creates a new PicFragment for every requested position. It passes the picture URL, author,
     * licence and link under the keys "pic_url", "owner", "license" and "original".
     */
    private class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            String picUrl = pictures[position].getPicture_url();
            String owner = pictures[position].getAuthor();
            String license = pictures[position].getPictureLicense();
            String original = pictures[position].getPicLink();
            bundle.putString("pic_url", picUrl);
            bundle.putString("owner", owner);
            bundle.putString("license", license);
            bundle.putString("original", original);
            PicFragment picFragment = new PicFragment();
            picFragment.setArguments(bundle);
            return picFragment;
        }

        @Override
        public int getCount() {
            return pictures.length;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void handleResponse(JsonElement result) {
        // get returns null when the response has no "gallery" member; parsePictures then leaves
        // pictures unset.
        JsonObject object = result.getAsJsonObject();
        JsonElement gal = object.get("gallery");
        // If pictures is still null here, updateCounter throws. The catch logs the exception and
        // the pager is not set up.
        try {
            parsePictures(gal);
            updateCounter(currentPage);
            setupPager();
        } catch (Exception e) {
            Log.d("PhotosActivity", "Exception = " + e.getMessage());
        }
    }

    private void parsePictures(JsonElement gallery) {
        if (gallery != null && gallery.isJsonArray()) {
            Gson gson = new Gson();
            // Gson maps each array element onto PicPoi fields, giving one picture per element.
            pictures = gson.fromJson(gallery, PicPoi[].class);
        }
    }

    private void showNetworkError() {
        Helper helper = new Helper(this);
        // The toast appears when the failure comes from a missing connection.
        if (!helper.isInternetAvailable()) {
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadGallery(String url) {
        if (url != null && !url.isEmpty()) {
            // Shown for the whole fetch and hidden in both callbacks after the response has been
            // handled.
            progressBar.setVisibility(View.VISIBLE);
            JsonFetchTask jsonFetchTask = new JsonFetchTask() {
                @Override
                public void onFetched(final JsonElement result) {
                    Log.d("PhotosActivity", "onSuccess");
                    handleResponse(result);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFetchFailed() {
                    Log.d("PhotosActivity", "onError");
                    showNetworkError();
                    progressBar.setVisibility(View.GONE);
                }
            };
            // The task receives the gallery URL as its single argument.
            jsonFetchTask.execute(new String[]{url});
        }
    }
}
