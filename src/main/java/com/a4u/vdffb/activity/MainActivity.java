/*
 * Hosts the main screen as a three-page ViewPager linked to a bottom navigation bar, with toolbar
 * menu actions, ads, billing and rate and exit dialogs. onCreate sets up ads, billing and the
 * permission request, and the pages are built only in onPermissionsGranted; onPermissionsDenied
 * closes the activity. Billing callbacks push the ads-on or ads-off state to the My files page and
 * to the remove-ads menu item. Back presses first return to the first page, then try the exit
 * dialog, then the rate dialog, and only then leave.
 */
package com.a4u.vdffb.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import permission.PermissionHelper;
import permission.PermissionListener;

import com.a4u.feedback.FeedbackActivity;
import com.a4u.vdffb.R;
import com.a4u.vdffb.fragment.HomepageFragment;
import com.a4u.vdffb.fragment.MyFilesFragment;
import com.a4u.vdffb.fragment.PasteLinkFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import ads.AdController;

import util.ConnectivityUtil;

import billing.BillingManager;

import rate.RateDialog;

import app.videos.VideoUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import exit.ExitDialog;

public class MainActivity extends AppCompatActivity implements PermissionListener {
    public final List<Fragment> fragments = new ArrayList<>();
    public ViewPager viewPager;
    public MyFilesFragment myFilesFragment;
    public BottomNavigationView bottomNavigationView;

    public MenuItem removeAdsItem;

    public RateDialog rateDialog;

    public BillingManager billingManager;
    public PermissionHelper permissionHelper;

    public AdController adController;

    @Override
    public void onPermissionsGranted() {
        // The pages are built only after permission is granted, so none exist before that. The
        // order they are added gives the indexes 0, 1 and 2 that selectTab and onPageSelected rely
        // on.
        fragments.add(new HomepageFragment());
        fragments.add(new PasteLinkFragment());
        myFilesFragment = new MyFilesFragment();
        fragments.add(myFilesFragment);

        // Tapping a tab moves the pager, and the pager then sets the tab again in onPageSelected.
        // The round trip ends because the pager is already on that page.
        bottomNavigationView.setOnItemSelectedListener(this::selectTab);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        bottomNavigationView.setSelectedItemId(R.id.navigation_homepage);
                        setTitle(R.string.title_homepage);
                        // Leaving the My files page ends any action mode it has open. Case 2 keeps
                        // the action mode.
                        myFilesFragment.finishActionMode();
                        break;
                    case 1:
                        bottomNavigationView.setSelectedItemId(R.id.navigation_paste_link);
                        setTitle(R.string.title_paste_link);
                        myFilesFragment.finishActionMode();
                        break;
                    case 2:
                        bottomNavigationView.setSelectedItemId(R.id.navigation_my_files);
                        setTitle(R.string.title_my_files);
                        break;
                }
            }
        });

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
        // With three pages the limit is 2, so all pages stay alive and myFilesFragment keeps its
        // state while other tabs are shown.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount() - 1);

        // When the launching intent carries shared text, the screen opens on the paste-link page
        // (index 1).
        if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onPermissionsDenied() {
        // Storage access is required, so a denial closes the screen.
        finish();
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Returns false for any other id, so the navigation bar does not mark that item as selected.
     */
    private boolean selectTab(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_homepage:
                viewPager.setCurrentItem(0);
                return true;

            case R.id.navigation_paste_link:
                viewPager.setCurrentItem(1);
                return true;

            case R.id.navigation_my_files:
                viewPager.setCurrentItem(2);
                return true;
        }

        return false;
    }

    /**
     * Creates the dialog at most once. The minimum launch count of 2 is handed to the dialog,
     * which decides when to appear.
     */
    public final void setUpRateDialog() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The rate dialog is only set up while the "show_rate" preference is on, until the user
        // rated.
        if (sharedPreferences.getBoolean("show_rate", true)) {
            if (rateDialog == null) {
                rateDialog = new RateDialog(this);
                rateDialog.setCancelable(false);
                rateDialog.setCanceledOnTouchOutside(false);
                rateDialog.setAccentColor(ContextCompat.getColor(this, R.color.colorAccent));
                rateDialog.setMinLaunchCount(2);
            }
        }
    }

    public final boolean showRateDialogIfNeeded() {
        // This is false once show_rate is off, because rateDialog stays null then.
        return rateDialog != null && rateDialog.showIfNeeded();
    }

    public void registerAdListener(AdController.Listener listener) {
        adController.addListener(listener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission flow can go through another screen, so its result is forwarded to the
        // helper along with the permission callback.
        permissionHelper.onActivityResult(requestCode);
    }

    public final boolean showExitDialog() {
        return new ExitDialog(this)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .show();
    }

    @Override
    public void onBackPressed() {
        // On any page but the first, Back only returns to page 0. On page 0 the exit dialog is
        // tried first, then the rate dialog, and the activity leaves only when both calls return
        // false.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
        }

        else if (!showExitDialog() && !showRateDialogIfNeeded()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the utility is ready before any restored fragments are
        // created.
        ConnectivityUtil.init(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.title_homepage);

        // Must be created before the billing manager, because onAdsEnabled uses adController.
        adController = new AdController(this);

        setUpRateDialog();

        bottomNavigationView = findViewById(R.id.nav_view);
        viewPager = findViewById(R.id.view_pager);

        billingManager = new BillingManager(this, new BillingManager.Callback() {
            @Override
            public void onAdsEnabled() {
                // Billing can report before permission is granted, and myFilesFragment is null
                // until then.
                if (myFilesFragment != null)
                    myFilesFragment.onAdsStateChanged(true);

                if (!adController.isLoaded())
                    adController.load();

                // false means ads are on, so the remove-ads item may be shown, but only while
                // connected.
                updateRemoveAdsVisibility(false);
            }

            @Override
            public void onAdsRemoved() {
                if (myFilesFragment != null)
                    myFilesFragment.onAdsStateChanged(false);

                updateRemoveAdsVisibility(true);
            }
        });

        permissionHelper = new PermissionHelper(this);

        permissionHelper.setRequired(true);

        // With scoped storage only read access is requested; otherwise write access is requested
        // as well.
        if (VideoUtils.supportsScopedStorage()) {
            permissionHelper.request(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        else {
            permissionHelper.request(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // To show icons in the action bar overflow menu.
        try {
            // Calls the hidden setOptionalIconsVisible by reflection, and only on a menu whose
            // class is named MenuBuilder. Any failure is caught and printed, so the menu still
            // works, just without overflow icons.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        removeAdsItem = menu.findItem(R.id.action_remove_ads);

        // Billing callbacks that ran before the menu existed found removeAdsItem null, so the
        // stored ads state is applied here.
        updateRemoveAdsVisibility(ConnectivityUtil.isAdsRemoved(this));

        return true;
    }

    public final void updateRemoveAdsVisibility(boolean adsRemoved) {
        // Visible only when ads are not removed and a connection exists. Before the menu is
        // inflated this does nothing.
        if (removeAdsItem != null)
            removeAdsItem.setVisible(!adsRemoved && ConnectivityUtil.from(this).isConnected());
    }

    @Override
    public void onDestroy() {
        // Dismissed here so its window does not outlive the activity.
        if (rateDialog != null)
            rateDialog.dismiss();

        billingManager.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_tutorial:
                // The extra is keyed by this class's name and set to true. TutorialActivity reads
                // it as launchedFromMain, so it finishes at the end instead of opening a new main
                // screen.
                startActivity(new Intent(this, TutorialActivity.class).putExtra(MainActivity.class.getName(), true));
                return true;
            case R.id.action_remove_ads:
                billingManager.purchaseRemoveAds();
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            case R.id.action_rate_app:
                ConnectivityUtil.openStorePage(this, getPackageName());
                return true;
            case R.id.action_share:
                // Starting the chooser is wrapped so a failure only prints a stack trace.
                try {
                    Intent sendIntent = new Intent()
                            .setAction(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                            .putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id=" + getPackageName())
                            .setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_app)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.action_privacy_policy: {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://apps.example/privacy-policy/")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case R.id.action_more_apps: {
                try {
                    // Tries the store app first through its package. If that throws, it falls back
                    // to the web page, and a second failure is only printed.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://dev?id=YOUR_DEVELOPER_ID"))
                            .setPackage("com.android.vending"));
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Ads are paused before the activity pauses and resumed after it resumes, mirroring each
        // other.
        adController.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the helper, which then calls onPermissionsGranted or
        // onPermissionsDenied.
        permissionHelper.onRequestPermissionsResult(requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        adController.resume();
    }

}
