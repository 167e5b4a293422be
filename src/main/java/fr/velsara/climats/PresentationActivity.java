/*
 * Runs a swipeable presentation: page 0 is a summary and every later page shows one slide from
 * ModelePresentation, either as a map or as a regular slide. onCreate loads the slide list, then
 * sizes the pager from it, then builds one navigation dot per page; each step reads what the one
 * before it set, so the order matters. updateNavigation refreshes the dots when the pager settles
 * or gotoPage is called, and a PageChangedEvent goes to the EventBus once scrolling stops.
 */
package fr.velsara.climats;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.velsara.climats.events.EventBus;
import fr.velsara.climats.events.PageChangedEvent;
import fr.velsara.climats.fragments.CartePresentationFragment;
import fr.velsara.climats.fragments.SlidePresentationFragment;
import fr.velsara.climats.fragments.SommairePresentationFragment;
import fr.velsara.climats.models.ModelePresentation;
import fr.velsara.climats.models.data.SlidePresentation;
import fr.velsara.climats.params.CustomApplication;
import fr.velsara.climats.utils.DeviceUtils;

import java.util.List;

public class PresentationActivity extends FragmentActivity implements ViewPager.OnPageChangeListener
{
    public List<SlidePresentation> slides;
    private ViewPager viewPager;
    private ViewGroup bandeauNavigation;
    private int totalNumPages = 0;
    private int lastPage = 0;

    /**
     * Page i maps to slides[i - 1] because position 0 is the summary; with 4 slides the pager has
     * 5 pages and page 3 shows slides[2].
     */
    private FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager())
    {
        @Override
        public Fragment getItem(int i)
        {
            Fragment fragment;

            if (i == 0)
            {
                fragment = new SommairePresentationFragment();
            }
            else
            {
                SlidePresentation slide;

                // A slide whose title, lowercased with the app's locale, is exactly "carte" gets
                // the map fragment instead of a slide fragment.
                if (slides.get(i-1).getTitre().toLowerCase(CustomApplication.getLocale(PresentationActivity.this)).equals("carte"))
                {
                    fragment = new CartePresentationFragment();
                }
                else
                {
                    ModelePresentation modelePresentation = new ModelePresentation(PresentationActivity.this);
                    modelePresentation.openDB();

                    // The full slide is fetched again by id, with the database opened and closed
                    // around this single query each time the pager asks for this page.
                    slide = modelePresentation.getSlide(slides.get(i-1).getId());
                    modelePresentation.closeDB();

                    fragment = SlidePresentationFragment.newInstance(slide);
                }

            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            return totalNumPages;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        BaseActivity.setActionBarParams(this);
        setContentView(R.layout.activity_presentation);

        loadData();

        initPager();

        initNavigation();
    }

    /**
     * Back from any slide returns to the summary first; only on the summary does it leave the
     * activity.
     */
    @Override
    public void onBackPressed()
    {
        if (viewPager.getCurrentItem() == 0)
        {
            super.onBackPressed();
        }
        else
        {
            viewPager.setCurrentItem(0);
        }
    }

    private void loadData()
    {
        ModelePresentation modele = new ModelePresentation(this);
        modele.openDB();
        slides = modele.getListeSlides();
        modele.closeDB();
    }

    private void initPager()
    {
        totalNumPages = slides.size();
        totalNumPages++; // De l'index.

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    private void initNavigation()
    {
        bandeauNavigation = (ViewGroup) findViewById(R.id.navigation);
        bandeauNavigation.setVisibility(View.GONE);

        int hgap = DeviceUtils.convertDpsToPixels(this, 5);
        ImageView img;

        // One dot per page, summary included, so the child at index n is the dot for page n;
        // updateNavigation relies on that.
        for (int i = 0; i < totalNumPages; i++)
        {
            img = new ImageView(this);

            img.setPadding(hgap, 0, hgap, 0);
            img.setImageResource(R.drawable.dot_unchecked);

            bandeauNavigation.addView(img);
        }

    }

    public void gotoPage(int i)
    {
        // Scrolls smoothly only to the current page or a neighbour: from page 1, gotoPage(2)
        // animates while gotoPage(5) jumps, since |1 - 5| = 4 is above 1.
        viewPager.setCurrentItem(i, Math.abs(viewPager.getCurrentItem()-i) <= 1);

        // The dots are refreshed here as well as from the scroll state callback.
        updateNavigation();
    }

    private void updateNavigation()
    {
        // The dot strip is hidden on the summary page and shown on every slide.
        int currentPage = viewPager.getCurrentItem();
        if (currentPage == 0) bandeauNavigation.setVisibility(View.GONE);
        else bandeauNavigation.setVisibility(View.VISIBLE);

        (((ImageView) bandeauNavigation.getChildAt(lastPage))).setImageResource(R.drawable.dot_unchecked);
        (((ImageView) bandeauNavigation.getChildAt(currentPage))).setImageResource(R.drawable.dot_checked);

        // Remembering the page lets the next call uncheck only the previous dot rather than every
        // dot.
        lastPage = currentPage;
    }

    /**
     * Both callbacks are required by OnPageChangeListener and left empty; all handling is in
     * onPageScrollStateChanged.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {}

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // Dots update while settling, when getCurrentItem() already returns the target page. The
        // event is posted once the pager is idle.
        if (state == ViewPager.SCROLL_STATE_IDLE)
        {
            EventBus.getInstance().post(new PageChangedEvent(viewPager.getCurrentItem()));
        }
        else if (state == ViewPager.SCROLL_STATE_SETTLING)
        {
            updateNavigation();
        }
    }
}
