/*
 * Drives MainActivity through its tabs, the storage permission flow, a shared-text launch, the
 * options menu, the paid and unpaid ad states and what back does on the first tab. Most tests take
 * a launched activity from Support.main, which grants storage first. refuseStorage instead builds
 * the activity without a grant, so the permission request is still pending when it answers it. The
 * purchased flag is set through a static BillingManager call and is put back after every test.
 * Within one test the default shared preferences carry over from one launch to the next, which the
 * rating test depends on.
 */
package com.a4u.vdffb;

import static com.a4u.vdffb.Support.app;
import static com.a4u.vdffb.Support.clickDialogButton;
import static com.a4u.vdffb.Support.grantStorage;
import static com.a4u.vdffb.Support.idle;
import static com.a4u.vdffb.Support.latestDialog;
import static com.a4u.vdffb.Support.launchMain;
import static com.a4u.vdffb.Support.main;
import static com.a4u.vdffb.Support.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.a4u.feedback.FeedbackActivity;
import com.a4u.vdffb.activity.MainActivity;
import com.a4u.vdffb.activity.TutorialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import billing.BillingManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The purchased flag is set by a static call, so a test that buys would leave later tests
     * ad-free unless it is reset to unpaid here.
     */
    @After
    public void storeAnswersUnpaid() {
        BillingManager.setPurchased(false);
    }

    /**
     * Three pages. Selecting the My files item moves the pager to index 2, and paging to index 1
     * selects the Paste link item, so the two stay in step in both directions. Back from a later
     * tab returns to page 0 and does not finish the activity.
     */
    @Test
    public void tabsFollowTheBottomNavigationAndBackReturnsToTheFirst() {
        MainActivity activity = main();
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        assertEquals("Homepage", activity.getTitle().toString());

        activity.bottomNavigationView.setSelectedItemId(R.id.navigation_my_files);
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals("My files", activity.getTitle().toString());

        activity.viewPager.setCurrentItem(1);
        assertEquals(R.id.navigation_paste_link, activity.bottomNavigationView.getSelectedItemId());
        assertEquals("Paste link", activity.getTitle().toString());

        activity.onBackPressed();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals("Homepage", activity.getTitle().toString());
        assertFalse(activity.isFinishing());
    }

    /**
     * With no grant, setup leaves a permission request pending; this answers it with a single
     * denial. The activity must then have built no tab fragments and be showing a dialog, which
     * the callers press.
     */
    private static MainActivity refuseStorage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(activity.fragments.isEmpty());
        assertNotNull(latestDialog());
        return activity;
    }

    /**
     * The positive button starts the app-details settings screen for a result. The activity builds
     * all three fragments on its return even though the result is RESULT_CANCELED, which shows it
     * checks the permission again rather than the result code.
     */
    @Test
    public void refusedStorageOffersSettingsAndBuildsTheTabsOnceGranted() {
        MainActivity activity = refuseStorage();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        // The grant has to be in place before the result is delivered, because the activity checks
        // storage only when the settings screen returns.
        grantStorage();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(3, activity.fragments.size());
        assertFalse(activity.isFinishing());
    }

    /**
     * Refusing and then taking the negative button gives up and finishes the activity.
     */
    @Test
    public void refusedStorageAndLeavingFinishes() {
        MainActivity activity = refuseStorage();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * A plain-text ACTION_SEND launch opens tab 1 and puts the shared text into its link field
     * unchanged.
     */
    @Test
    public void sharedTextOpensThePasteLinkTabWithTheText() {
        MainActivity activity = launchMain(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://m.facebook.com/watch/?v=1")).get();
        assertEquals(1, activity.viewPager.getCurrentItem());
        EditText link = activity.fragments.get(1).getView().findViewById(R.id.et_link);
        assertEquals("https://m.facebook.com/watch/?v=1", link.getText().toString());
    }

    /**
     * Each menu item starts one intent, and nextStarted takes them off the queue in order. Share
     * and rate both point at the store listing for this package; share is wrapped the way a
     * chooser is, with the real ACTION_SEND in EXTRA_INTENT.
     */
    @Test
    public void menuItemsStartTheirIntents() {
        MainActivity activity = main();
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.action_tutorial);
        Intent tutorial = nextStarted();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra(MainActivity.class.getName(), false));

        shadow.clickMenuItem(R.id.action_feedback);
        assertEquals(FeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());

        shadow.clickMenuItem(R.id.action_rate_app);
        assertEquals("market://details?id=com.a4u.vdffb", nextStarted().getDataString());

        shadow.clickMenuItem(R.id.action_share);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.a4u.vdffb"));

        shadow.clickMenuItem(R.id.action_privacy_policy);
        assertEquals("https://apps.example/privacy-policy/", nextStarted().getDataString());

        shadow.clickMenuItem(R.id.action_more_apps);
        Intent moreApps = nextStarted();
        assertEquals("com.android.vending", moreApps.getPackage());
        assertTrue(moreApps.getDataString().startsWith("market://dev?id="));
    }

    /**
     * While unpaid, tapping Remove ads leaves the item visible. Once BillingManager reports a
     * purchase, the next tap hides both the menu item and the native ad slot on the My files page.
     */
    @Test
    public void removeAdsStaysWhileUnpaidAndGoesWithTheAdsOncePaid() {
        MainActivity activity = main();
        View nativeAds = activity.myFilesFragment.getView().findViewById(R.id.fl_native_ads);
        assertTrue(activity.removeAdsItem.isVisible());
        assertEquals(View.VISIBLE, nativeAds.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        assertTrue(activity.removeAdsItem.isVisible());

        BillingManager.setPurchased(true);
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        assertFalse(activity.removeAdsItem.isVisible());
        assertEquals(View.GONE, nativeAds.getVisibility());
    }

    /**
     * On the first tab with ads on, back shows an exit dialog instead of finishing, and its
     * positive button finishes.
     */
    @Test
    public void backOnTheFirstTabShowsTheExitDialogWhileAdsAreOn() {
        MainActivity activity = main();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * When paid, back on the first launch finishes at once. From the second launch it opens
     * rateDialog instead. Tapping rate opens the store listing and stores show_rate as false, so a
     * third launch creates no rateDialog at all.
     */
    @Test
    public void withAdsRemovedBackAsksForARatingFromTheSecondLaunchUntilRated() {
        BillingManager.setPurchased(true);
        MainActivity first = main();
        first.onBackPressed();
        assertTrue(first.isFinishing());

        MainActivity second = main();
        second.onBackPressed();
        assertFalse(second.isFinishing());
        assertTrue(second.rateDialog.isShowing());
        second.rateDialog.findViewById(R.id.btn_rate).performClick();
        assertEquals("market://details?id=com.a4u.vdffb", nextStarted().getDataString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("show_rate", true));

        assertNull(main().rateDialog);
    }
}
