/*
 * Tests the launch without a saved token: the welcome screen shows with the toolbar hidden and the
 * drawer locked closed. Approving sign-in loads the account and its list, and a restart then skips
 * the welcome screen. Cancelling leaves everything as it was. Unlike SignedInCase tests, each test
 * here starts unsigned with its own Host.
 */
package com.zalvonix.vkdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.vk.sdk.VKAccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1 welcome, J2 sign in, and the launch with a saved token. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        // The Host is stopped even when an assertion fails, so the next test starts fresh.
        host.stop();
    }

    @Test
    public void welcomeWithoutTokenThenSignInLoadsTheAccount() {
        MainActivity activity = host.launch();
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        // The drawer cannot be swiped open before sign-in.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(Gravity.START));
        View signIn = activity.findViewById(R.id.welcomeLoginButton);
        assertNotNull(signIn);

        Host.click(signIn);
        host.answerSignIn(activity, "Allow");
        Host.waitForList(activity);

        assertNotNull(App.vkToken);
        // The approved sign-in belongs to the account with id "1".
        assertEquals("1", VKAccessToken.currentToken().userId);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        Host.waitFor("the account's name", () -> DrawerListAdapter.drawerName.getText().toString().equals("Anna Sokolova"));
        assertEquals("Report 2026.pdf", Host.title(Host.row(activity, 0)));
        assertEquals(10, DocsListFragment.adapter.getItemCount());

        // a restart finds the saved token and shows the list at once
        activity = host.restart();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        // A null welcome button means the welcome screen was never inflated.
        assertNull(activity.findViewById(R.id.welcomeLoginButton));
        Host.waitForList(activity);
        assertTrue(Host.titles(activity).contains("Shopping list.txt"));
    }

    @Test
    public void cancelledSignInStaysOnWelcome() {
        MainActivity activity = host.launch();
        Host.click(activity.findViewById(R.id.welcomeLoginButton));
        host.answerSignIn(activity, "Cancel");

        // A cancelled sign-in stores no token and leaves the welcome screen and hidden toolbar in
        // place.
        assertNull(App.vkToken);
        assertNotNull(activity.findViewById(R.id.welcomeLoginButton));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
    }
}
