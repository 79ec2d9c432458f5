package com.quiz.howwellyouknowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pixplicity.easyprefs.library.Prefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import quizserver.QuizServer;

@RunWith(RobolectricTestRunner.class)
public class QuizAppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        QuizServer.start();
    }

    @Test
    public void job1_firstStartGivesAnIdAsksTheNameAndOpensTheMenu() {
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertFalse(Prefs.getString("user_id", "").isEmpty());

        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        confirm(nameDialog, "");
        assertTrue(nameDialog.isShowing());
        assertEquals("", Prefs.getString("name", ""));
        confirm(nameDialog, "Maria");
        assertFalse(nameDialog.isShowing());
        assertEquals("Maria", Prefs.getString("name", ""));

        main.onCreateQuizClick(null);
        assertEquals(CreateQuizActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onYourQuizzesClick(null);
        assertEquals(YourQuizzesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // Types the text into a LovelyTextInputDialog and presses its confirm button
    private static void confirm(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Idles the main looper while the server's answers come back on OkHttp's threads
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
