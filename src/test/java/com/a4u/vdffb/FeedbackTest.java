/*
 * Checks the feedback screen in one activity: an empty send shows the error, starts nothing and
 * keeps the screen open, and a send with text starts a mail intent carrying that text and
 * finishes.
 */
package com.a4u.vdffb;

import static com.a4u.vdffb.Support.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.a4u.feedback.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void sendNeedsTextThenHandsItToAnEmailApp() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.findViewById(R.id.btn_send).performClick();
        // The error text is the feedback_empty string resource, so this value follows that
        // resource.
        assertEquals("Please write your feedback", String.valueOf(activity.tilFeedback.getError()));
        assertNull(nextStarted());
        assertFalse(activity.isFinishing());

        activity.etFeedback.setText("Works well");
        activity.findViewById(R.id.btn_send).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address comes from the feedback_email string resource, so this value follows that
        // resource.
        assertEquals("mailto:feedback@apps.example", mail.getDataString());
        assertEquals("Works well", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }
}
