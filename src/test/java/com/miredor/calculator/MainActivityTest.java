/*
 * Checks MainActivity's keypad through its views, starting each test from a fresh activity made by
 * Start.launch and pressing keys with Start.press by their button labels. Key strings given to
 * input add to what earlier calls in the same test typed, so later assertions show the whole
 * expression built so far. The tests cover how the input is edited, how equals shows and repeats
 * answers, the toasts for errors, and the tint, vibration and sound on a touch.
 */
package com.miredor.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** The jobs of MainActivity, each pressed on its keypad as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void launch() {
        // Start.launch gives the click sound a media info before the activity is built, so the
        // activity can load its player.
        activity = Start.launch();
    }

    /** Presses the keys' buttons and gives the input view's text. */
    private String input(String keys) {
        Start.press(activity, keys);
        // Reads the input view only after every key in the string has been clicked, so it shows
        // the state after the whole sequence.
        return ((TextView) activity.findViewById(R.id.inputString)).getText().toString();
    }

    private String result() {
        return ((TextView) activity.findViewById(R.id.result)).getText().toString();
    }

    @Test
    public void launcherOpensTheKeypadReadingZero() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        assertTrue(activity.findViewById(R.id.equalTo).isShown());
        assertEquals("0", input(""));
        assertEquals("0", result());
    }

    @Test
    public void digitsReplaceALoneZeroAndFollowAGroupOrPercentWithTimes() {
        assertEquals("7", input("07"));
        // Both parentheses press the same button: "(" after "+" opens a group, the second press
        // follows the digit 2 and closes it, and the 3 after ")" gets a "*".
        assertEquals("7+(2)*3", input("+(2)3"));
        assertEquals("7+(2)*3%*4", input("%4"));
    }

    @Test
    public void operatorsAreSwappedAndPercentFollowsOnlyADigit() {
        assertEquals("2*", input("2+-*"));
        assertEquals("2*3%", input("3%"));
        // After "%" the open parenthesis is added with no "*", and a "%" after "(" is ignored.
        assertEquals("2*3%(", input("(%"));
    }

    @Test
    public void dotComesOncePerNumberWithZeroAfterAnOperator() {
        assertEquals("1.5", input("1.5."));
        // The second dot is dropped in each number, and a dot straight after "+" is written as
        // "0.".
        assertEquals("1.5+0.2", input("+.2."));
    }

    @Test
    public void parenthesisOpensOrClosesByWhatPrecedesIt() {
        assertEquals("5*((", input("5(("));
        assertEquals("5*((2))", input("2(("));
        // With no group left open, a press after ")" opens a new one behind a "*".
        assertEquals("5*((2))*(", input("("));
    }

    @Test
    public void backKeepsTheCountsInStep() {
        assertEquals("1.5+(2", input("1.5+(2)<"));
        assertEquals("1.5+(2)", input(")"));
        // "<<<" removes ")", "2" and "(" to leave "1.5+", so the later "(" sees no open group and
        // opens one.
        assertEquals("1.5+2*(", input("<<<2("));
        // Six backs leave "1", and a dot is allowed again because the deleted dot no longer
        // counts.
        assertEquals("1.", input("<<<<<<."));
        // Deleting the last character shows "0" rather than an empty view.
        assertEquals("0", input("<<"));
    }

    @Test
    public void clearResetsBothViewsAndTheCounts() {
        input("2+3=(4.");
        assertEquals("0", input("C"));
        assertEquals("0", result());
        // A dot and then an open parenthesis both work after clear, so the dot and group counts
        // were reset.
        assertEquals("0.*(", input(".("));
    }

    @Test
    public void equalsShowsTheAnswerWithoutTrailingZeros() {
        input("2+8=");
        assertEquals("= 10", result());
        input("C5/2=");
        assertEquals("= 2.5", result());
        input("C50%=");
        assertEquals("= 0.5", result());
        input("C1/10000000000=");
        // Very small answers are shown in scientific notation.
        assertEquals("= 1.0E-10", result());
    }

    @Test
    public void equalsAgainRepeatsTheLastOperatorAndOperand() {
        input("2+3==");
        // 2+3 gives 5, and the second equals adds 3 again, giving 8.
        assertEquals("= 8", result());
        input("C2*(1+4)==");
        // The group's value, 5, is the repeated operand: 10 * 5 gives 50.
        assertEquals("= 50", result());
    }

    @Test
    public void mistakesAreToldByAToast() {
        input("5+=");
        assertEquals("Wrong Format", ShadowToast.getTextOfLatestToast());
        assertEquals("0", result());
        input("C5/0=");
        assertEquals("Division by zero is not allowed", ShadowToast.getTextOfLatestToast());
        // After division by zero the result view shows the expression "5/0" instead of an answer.
        assertEquals("5/0", result());
    }

    @Test
    public void pressIsTintedVibratesAndClicks() {
        Button seven = activity.findViewById(R.id.number7);
        // Keeps the player from before the press so the test can check that it was released once
        // the click made a new one.
        MediaPlayer before = activity.clickSound;
        // The theme's button background is a ripple, which passes the filter on to its shape.
        Drawable shape = ((LayerDrawable) seven.getBackground()).getDrawable(0);
        seven.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP), shape.getColorFilter());
        seven.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNull(shape.getColorFilter());
        // Runs the click that the touch up queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle(); // the tap's click
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Vibrator.class));
        assertTrue(vibrator.isVibrating());
        assertEquals(100, vibrator.getMilliseconds());
        assertTrue(activity.clickSound.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState()); // released, not leaked
    }
}
