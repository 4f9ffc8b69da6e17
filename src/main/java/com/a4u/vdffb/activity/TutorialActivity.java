/*
 * Shows a three-page tutorial in a ViewPager with a page indicator that follows the selected page.
 * On a normal launch it skips straight to MainActivity once the first_run preference is false. The
 * footer button moves to the next page. On the last page it either just finishes (when opened from
 * the main menu) or clears first_run and opens MainActivity.
 */
package com.a4u.vdffb.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.a4u.pageindicatorview.PageIndicatorView;
import com.a4u.vdffb.R;
import com.a4u.vdffb.fragment.TutorialFragment;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity implements TutorialFragment.TutorialListener {
    public ViewPager viewPager;
    /**
     * True only when MainActivity started this screen with its class name as a true extra.
     */
    public boolean launchedFromMain;

    @Override
    public void onFooterClick() {
        int currentViewPagerItem = viewPager.getCurrentItem();

        // With 3 pages, footer clicks on pages 0 and 1 move to 1 and 2. A click on page 2 fails
        // the check and ends the tutorial.
        if (currentViewPagerItem < viewPager.getAdapter().getCount() - 1) {
            viewPager.setCurrentItem(currentViewPagerItem + 1);
        }

        else if (launchedFromMain) {
            finish();
        }

        else {
            // The flag is only cleared on a first-run pass, so a later normal launch skips the
            // tutorial in onCreate.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("first_run", false)
                    .apply();

            openMainActivity();
        }
    }

    public final void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the tutorial off the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        launchedFromMain = getIntent().getBooleanExtra(MainActivity.class.getName(), false);

        // Skip the tutorial if it was already shown and was not opened from the main screen.
        if (!launchedFromMain) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

            boolean isFirstRun = sharedPrefs.getBoolean("first_run", true);

            // Returns before the pager is set up, so viewPager stays null on this path and no
            // other method here may run.
            if (!isFirstRun) {
                openMainActivity();
                return;
            }
        }

        viewPager = findViewById(R.id.view_pager);
        PageIndicatorView pageIndicatorView = findViewById(R.id.page_indicator_view);

        final List<Fragment> fragments = new ArrayList<>();

        // Each array holds a string, a drawable and a string, in that order. Only the last page
        // uses got_it instead of next.
        fragments.add(TutorialFragment.newInstance(new int[]{R.string.tutorial_1, R.drawable.tutorial_1, R.string.next}));
        fragments.add(TutorialFragment.newInstance(new int[]{R.string.tutorial_2, R.drawable.tutorial_2, R.string.next}));
        fragments.add(TutorialFragment.newInstance(new int[]{R.string.tutorial_3, R.drawable.tutorial_3, R.string.got_it}));

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        });
        // With 3 pages the limit is 2, so all tutorial pages stay loaded.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount() - 1);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageIndicatorView.setSelection(position);
            }
        });

        // The indicator's count comes from the adapter, so adding a page above updates it without
        // further changes.
        pageIndicatorView.setCount(viewPager.getAdapter().getCount());
    }
}
