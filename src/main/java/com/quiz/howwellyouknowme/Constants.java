/*
 * Collects fixed configuration values in one class: an ad unit identifier, server locations for
 * images and ads, share text and questions per quiz.
 */
package com.quiz.howwellyouknowme;

public class Constants {
    /**
     * Package-private, so only classes in this package can read it.
     */
    static final String ADMOB_FULLSCREEN = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static final String IMAGES_PATH = "https://quizserver.example/trivco/images/";
    static final String SERVER_AD = "https://quizserver.example/services/service_prank_call.php?method=trivco";
    public static final String SHARE_DIALOG_TEXT = "Ask friend how well he know you";
    public static final int NUM_QUESTIONS_PER_QUIZ = 10;
}
