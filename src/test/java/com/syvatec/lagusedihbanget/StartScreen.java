package com.syvatec.lagusedihbanget;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts a screen the way Android would, with Robolectric as the host, and shows it:
 *
 *     mvn -B test -Dtest=StartScreen -Dscreen=Audio281421
 *
 * (default screen Audio281420). It launches the screen from its MAIN/LAUNCHER entry, writes a PNG
 * of it to target/SCREEN.png and prints the text a user sees. Not part of the plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio281420");
        ScreenDriver driver = new ScreenDriver();
        Activity activity = driver.launch(screen);
        // A playlist that needs expanding comes from the content server a moment later.
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) activity.findViewById(
                activity.getResources().getIdentifier("recycler", "id", activity.getPackageName()));
        driver.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        File png = ScreenDriver.screenshot(activity, new File("target/" + screen + ".png"));
        System.out.println("=== " + screen + ": " + png.getAbsolutePath());
        System.out.print(ScreenDriver.visibleText(activity));
        System.out.println("===");
    }
}
