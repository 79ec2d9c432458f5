/*
 * Sets up the Prefs library once when the process starts, before any activity reads or writes
 * through it, in private mode with default shared preferences turned on.
 */
package com.quiz.howwellyouknowme;

import android.app.Application;
import android.content.ContextWrapper;

import com.pixplicity.easyprefs.library.Prefs;

public class QuizApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
    }
}
