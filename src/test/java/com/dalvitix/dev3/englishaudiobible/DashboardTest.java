/*
 * Opens the Dashboard activity and checks the intents that its list entries and share menu item
 * start. tap finds a list row by its exact text, clicks it, runs pending main-looper work and
 * returns the activity the click started, so both tests assert on started intents rather than on
 * what the screen shows.
 */
package com.dalvitix.dev3.englishaudiobible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();

    /**
     * Only rows already laid out as children of the ListView are searched, so an entry out of view
     * is not found and fails with an AssertionError naming it.
     */
    private Intent tap(String title) {
        ListView list = (ListView) dashboard.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(title)) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(dashboard).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void emailEntriesStartAnEmailWithTheirAddressSubjectAndText() {
        Intent email = tap("Send feedback");
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:feedback@example.com", email.getDataString());
        assertEquals("Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is a greeting and a blank line.
        assertEquals("Hello,\n\n", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("mailto:support@example.com", tap("Contact support").getDataString());
    }

    @Test
    public void shareItemSharesTheAppName() {
        shadowOf(dashboard).clickMenuItem(R.id.share);
        // The send intent is wrapped in another intent, so the test unwraps it from EXTRA_INTENT
        // before checking it.
        Intent share = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("English Audio Bible", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
