/*
 * Saves and restores small game settings in one private SharedPreferences file, "game_info": a
 * dialog-shown flag, the time an ad was last shown, a launch counter and a five-star rating flag.
 * Each save writes one key with commit, which writes synchronously and returns whether the write
 * succeeded. Restores fall back to defaults for keys that were never saved.
 */
package com.quiz.howwellyouknowme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

public class GamePreferences
{
    private static final String GAME_INFO = "game_info";

    public static boolean saveIsShownOnCancelDialog(Context context, boolean isOkCancelShown) {
        SharedPreferences settings = context.getSharedPreferences(GAME_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_ok_cancel_shown", isOkCancelShown);

        return editor.commit();
    }

    public static boolean restoreShownOnCancelDialog(Context context) {
        SharedPreferences settings = context.getSharedPreferences(GAME_INFO, Context.MODE_PRIVATE);
        // Defaults to false until saveIsShownOnCancelDialog has stored a value.
        boolean isOkCancelShown = settings.getBoolean("is_ok_cancel_shown", false);

        return isOkCancelShown;
    }

    /**
     * Stores the current time, in milliseconds since the epoch, under "last_played_date";
     * restoreLastDateAdShown reads it back from that key.
     */
    public static boolean saveLastDateAdShown(Context context) {
        SharedPreferences settings = context.getSharedPreferences(GAME_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();


        Calendar c = Calendar.getInstance();

        editor.putLong("last_played_date", c.getTime().getTime());

        return editor.commit();
    }

    public static Date restoreLastDateAdShown(Context context) {
        SharedPreferences settings = context.getSharedPreferences(GAME_INFO, Context.MODE_PRIVATE);
        // A date that was never saved defaults to 0, so the returned Date is the start of the
        // epoch, older than any saved time.
        Long lastDate = settings.getLong("last_played_date", 0);

        return new Date(lastDate);
    }

    public static boolean saveNumGameLaunch(Context context, int numGameLaunch) {
        SharedPreferences settings = context.getSharedPreferences(GAME_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("num_launch", numGameLaunch);

        return editor.commit();
    }

    public static int restoreNumGameLaunch(Context context) {
        SharedPreferences settings = context.getSharedPreferences(GAME_INFO, Context.MODE_PRIVATE);
        // With no saved count, the launch number starts at 1 rather than 0.
        int numLaunch = settings.getInt("num_launch", 1);

        return numLaunch;
    }

    public static boolean saveIsFiveStarRating(Context context, boolean isFiveStar) {
        SharedPreferences settings = context.getSharedPreferences(GAME_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_5_stars", isFiveStar);

        return editor.commit();
    }

    public static boolean restoreIsFiveStarRating(Context context) {
        SharedPreferences settings = context.getSharedPreferences(GAME_INFO, Context.MODE_PRIVATE);
        boolean isFiveStar = settings.getBoolean("is_5_stars", false);

        return isFiveStar;
    }

    /**
     * clear() removes every key in "game_info", so the ad date, launch count, rating flag and
     * dialog flag all revert to their defaults.
     */
    public static void clearHighScore(Context context) {
        SharedPreferences settings = context.getSharedPreferences(GAME_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

}
