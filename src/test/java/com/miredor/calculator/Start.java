/*
 * Runs MainActivity under Robolectric, presses the keys named by a system property and prints what
 * the views and the latest toast show. MainActivityTest uses its launch and press helpers too.
 */
package com.miredor.calculator;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The app's start on its host, Robolectric: {@code mvn -B test -Dtest=Start -Dkeys='12+3='} builds
 * MainActivity, presses the button labelled with each character of keys ("(" and ")" press "()"), and
 * prints the input view, the result view and the last toast. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Activity activity = launch();
        // With no keys property the string is empty, and nothing is pressed.
        press(activity, System.getProperty("keys", ""));
        System.out.println("input:  " + ((TextView) activity.findViewById(R.id.inputString)).getText());
        System.out.println("result: " + ((TextView) activity.findViewById(R.id.result)).getText());
        System.out.println("toast:  " + ShadowToast.getTextOfLatestToast());
    }

    /** The host is told that the click sound exists, then starts MainActivity. */
    static MainActivity launch() {
        // Every data source gets a 100 ms media info with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // setup() drives the activity through create, start and resume, so its views are laid out
        // and can be clicked.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void press(Activity activity, String keys) {
        for (char key : keys.toCharArray()) {
            // Both parenthesis characters press the single "()" button, which decides from the
            // input whether to open or close.
            String label = key == '(' || key == ')' ? "()" : String.valueOf(key);
            ArrayList<View> found = new ArrayList<>();
            // This search ignores case and also finds labels that only contain the text, so the
            // loop below checks for an exact match.
            activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                    // Every button with exactly this label is clicked, and a character with no
                    // matching button does nothing.
                    view.performClick();
                }
            }
        }
    }
}
