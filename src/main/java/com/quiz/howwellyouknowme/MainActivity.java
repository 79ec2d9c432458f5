/*
 * Launch screen. On creation it makes sure a random per-install id and a user name are stored,
 * asking for the name in a dialog that cannot be dismissed when none exists. Only once a name is
 * stored does it forward a shared quiz link to the answering screen. Its buttons open the create
 * and list screens, and a static helper reports whether a fixed delay after a set moment has
 * passed.
 */
package com.quiz.howwellyouknowme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pixplicity.easyprefs.library.Prefs;
import com.yarolegovich.lovelydialog.LovelyTextInputDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.UUID;

public class MainActivity extends Activity {
    // Interstitial ads wait N_HOURS after this update's release
    static final long UPDATE_RELEASE_TIME = 1785542400000L; // 2026-08-01 00:00 UTC
    static final int N_HOURS = 48;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // An empty stored value counts as missing, so the id is generated once and then kept
        // across launches.
        if (Prefs.getString("user_id", "").equals("")) {
            Prefs.putString("user_id", UUID.randomUUID().toString());
        }

        // With no name yet, the link is handled only after the dialog confirms one, so a friend's
        // quiz is never opened by a user without a name.
        if (Prefs.getString("name", "").equals("")) {
            showEnterNameDialog();
        } else {
            openSharedQuiz();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void showEnterNameDialog() {
        new LovelyTextInputDialog(this)
                .setTopColorRes(R.color.colorDialogHeader)
                .setTitle("Enter your name")
                .setCancelable(false)
                .setIcon(R.drawable.icon_user)
                .setInputFilter("Please enter valid name", new LovelyTextInputDialog.TextFilter() {
                    @Override
                    public boolean check(String text) {
                        // This needs at least one ASCII letter, digit or space, so an empty entry
                        // or an accented letter such as "é" is refused and the dialog stays open.
                        return text.matches("^[a-zA-Z0-9 ]+$");
                    }
                })
                .setConfirmButton(android.R.string.ok, new LovelyTextInputDialog.OnTextInputConfirmListener() {
                    @Override
                    public void onTextInputConfirmed(String text) {
                        Prefs.putString("name", text);
                        openSharedQuiz();
                    }
                })
                .show();
    }

    // A shared quiz link opened the app: answer that friend's quiz
    private void openSharedQuiz() {
        Uri link = getIntent().getData();
        // The method returns silently without a quiz_id; owner_name is not checked and may be
        // passed on as null.
        if (link == null || link.getQueryParameter("quiz_id") == null) {
            return;
        }
        Intent intent = new Intent(this, AnswerFriendQuizzActivity.class);
        intent.putExtra("quiz_id", link.getQueryParameter("quiz_id"));
        intent.putExtra("owner_name", link.getQueryParameter("owner_name"));
        startActivity(intent);
    }

    public static boolean izminaaNSatiOdPustanjeNaUpdate() {
        // 48 * 60 * 60 gives 172800 in int arithmetic, and the 1000L makes the product a long of
        // 172,800,000 ms, so it cannot overflow.
        return System.currentTimeMillis() > UPDATE_RELEASE_TIME + N_HOURS * 60 * 60 * 1000L;
    }

    public void onCreateQuizClick(View v) {
        startActivity(new Intent(this, CreateQuizActivity.class));
    }

    public void onYourQuizzesClick(View v) {
        startActivity(new Intent(this, YourQuizzesActivity.class));
    }
}
