/*
 * Checks TutorialActivity when it is started as the app's launch entry and when it is opened from
 * MainActivity's menu, which is marked by an extra named after MainActivity that is set to true.
 * The first_run preference decides whether a launch shows the tutorial or goes straight on to
 * MainActivity. page finds the current page's fragment by the tag that FragmentPagerAdapter gives
 * its fragments, "android:switcher:" followed by the pager id and the position. footerClick reads
 * the footer label before clicking, so the tests can check the label and the effect of the click
 * together.
 */
package com.a4u.vdffb;

import static com.a4u.vdffb.Support.app;
import static com.a4u.vdffb.Support.idle;
import static com.a4u.vdffb.Support.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.a4u.pageindicatorview.PageIndicatorView;
import com.a4u.vdffb.activity.MainActivity;
import com.a4u.vdffb.activity.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * fromMenu builds an explicit intent carrying the extra; otherwise the package's own launch
     * intent is used, as a launcher would.
     */
    private static ActivityController<TutorialActivity> launch(boolean fromMenu) {
        Intent intent = fromMenu
                ? new Intent(app(), TutorialActivity.class).putExtra(MainActivity.class.getName(), true)
                : app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<TutorialActivity> controller =
                Robolectric.buildActivity(TutorialActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Only works while the fragment for the current item has been added and its view created.
     */
    private static View page(TutorialActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.view_pager + ":" + activity.viewPager.getCurrentItem()).getView();
    }

    /**
     * Returns the label as it was before the click, because the click may change the page and so
     * the footer.
     */
    private static String footerClick(TutorialActivity activity) {
        Button footer = page(activity).findViewById(R.id.btn_footer);
        String label = footer.getText().toString();
        footer.performClick();
        idle();
        return label;
    }

    /**
     * Reads as true until something stores it, so a fresh install counts as a first run.
     */
    private static boolean firstRun() {
        return PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("first_run", true);
    }

    /**
     * Three pages, the first one with its text and image. The footer says Next on pages 0 and 1,
     * and neither click clears first_run or starts anything. On page 2 it says Got it: that click
     * stores first_run as false, starts MainActivity and finishes. A second launch then starts
     * MainActivity and finishes without showing the tutorial.
     */
    @Test
    public void firstLaunchWalksThreePagesThenOpensMain() {
        TutorialActivity activity = launch(false).get();
        PageIndicatorView indicator = activity.findViewById(R.id.page_indicator_view);
        assertEquals(3, indicator.count);
        assertEquals("Browse the site and tap a video to download or play it",
                ((TextView) page(activity).findViewById(R.id.tv_tutorial)).getText().toString());
        assertNotNull(((ImageView) page(activity).findViewById(R.id.iv_tutorial)).getDrawable());

        assertEquals("Next", footerClick(activity));
        assertEquals(1, indicator.selectedPosition);
        assertEquals("Next", footerClick(activity));
        assertEquals(2, indicator.selectedPosition);
        assertTrue(firstRun());
        assertNull(nextStarted());

        assertEquals("Got it", footerClick(activity));
        assertFalse(firstRun());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A second launch skips the tutorial.
        TutorialActivity second = launch(false).get();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    /**
     * With first_run already false, a launch from the menu still shows the tutorial. Three footer
     * clicks finish it without starting MainActivity.
     */
    @Test
    public void fromTheMenuTheLastPageOnlyFinishes() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("first_run", false).commit();
        TutorialActivity activity = launch(true).get();
        assertFalse(activity.isFinishing());
        footerClick(activity);
        footerClick(activity);
        footerClick(activity);
        assertTrue(activity.isFinishing());
        assertNull(nextStarted());
    }

    /**
     * After one Next click the indicator has moved from 0 to 1. After recreate both the current
     * position and the previous one are restored.
     */
    @Test
    public void indicatorKeepsItsSelectionAcrossRecreate() {
        ActivityController<TutorialActivity> controller = launch(false);
        footerClick(controller.get());
        controller.recreate();
        idle();
        PageIndicatorView indicator = controller.get().findViewById(R.id.page_indicator_view);
        assertEquals(1, indicator.selectedPosition);
        assertEquals(0, indicator.lastSelectedPosition);
    }
}
