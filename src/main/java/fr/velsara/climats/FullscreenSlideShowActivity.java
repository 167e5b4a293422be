/*
 * Pages endlessly through the image paths in the "images" extra in full screen, with the "title"
 * extra as title and the home button going back. The adapter reports Integer.MAX_VALUE pages and
 * maps page i to image i modulo the image count. The pager starts near the middle on a multiple of
 * the count, so the first image shows and swiping works in both directions.
 */
package fr.velsara.climats;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import fr.velsara.climats.fragments.SlideShowItemFragment;

import java.util.List;

public class FullscreenSlideShowActivity extends FragmentActivity {

    private List<String> images;
    private int numImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTitle(this.getIntent().getStringExtra("title"));
        super.onCreate(savedInstanceState);
        // This class extends FragmentActivity rather than BaseActivity, so it applies the action
        // bar settings through the static helper.
        BaseActivity.setActionBarParams(this);
        setContentView(R.layout.activity_fullscreen_slideshow);
        this.images = getIntent().getStringArrayListExtra("images");
        // The count is the modulus for every page-to-image mapping.
        this.numImages = images.size();

        initPager();
    }

    private void initPager() {
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return Integer.MAX_VALUE;
            }

            @Override
            public Fragment getItem(int i) {
                SlideShowItemFragment fragment = new SlideShowItemFragment();
                Bundle bundle = new Bundle();
                // Page 7 with 3 images shows images.get(1).
                bundle.putString("imagePath", images.get(i % numImages));
                fragment.setArguments(bundle);
                return fragment;
            }
        };

        ViewPager viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        int halfMaxValue = Integer.MAX_VALUE / 2;
        // Integer.MAX_VALUE / 2 is 1 073 741 823. With 5 images the remainder 3 is subtracted,
        // giving 1 073 741 820, which maps to images.get(0).
        viewPager.setCurrentItem(halfMaxValue - halfMaxValue % numImages);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
