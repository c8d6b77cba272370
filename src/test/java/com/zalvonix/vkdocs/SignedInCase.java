package com.zalvonix.vkdocs;

import org.junit.After;
import org.junit.Before;

/** A test that starts with the stand-in server running and the user signed in from the welcome screen. */
public abstract class SignedInCase {

    Host host;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = host.signIn();
    }

    @After
    public void tearDown() {
        Host.end();
        host.stop();
    }

    /** Android's storage permission, granted beforehand. */
    static void grantStorage() {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
