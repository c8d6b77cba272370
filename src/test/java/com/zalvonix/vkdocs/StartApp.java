package com.zalvonix.vkdocs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric against the VK API stand-in, signs in as a user would,
 * prints the rows of the list and writes screenshots to target/screens/. Not part of the test run;
 * README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        System.out.println("VK API stand-in at " + host.server.baseUrl());
        MainActivity activity = host.launch();
        screenshot(activity, "welcome");
        Host.click(activity.findViewById(R.id.welcomeLoginButton));
        host.answerSignIn(activity, "Allow");
        Host.waitForList(activity);
        Host.waitFor("the account's name", () -> DrawerListAdapter.drawerName.getText().length() > 0);
        System.out.println("Signed in as " + DrawerListAdapter.drawerName.getText());
        for (String title : Host.titles(activity)) {
            System.out.println("  row: " + title);
        }
        Host.row(activity, 0);
        screenshot(activity, "list");
        host.stop();
    }

    static void screenshot(Activity activity, String name) throws Exception {
        Host.pass(500);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
