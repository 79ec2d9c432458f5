/*
 * Picks one of four fixed quiz titles at random, creating a new Random on every call.
 */
package com.quiz.howwellyouknowme;

import java.util.Random;

public class Methods {
    private static final String[] QUIZ_NAMES = {"How well do you know me", "Do you really know me", "My friendship quiz", "Guess my answers"};

    public static String getRandomQuizName() {
        return QUIZ_NAMES[new Random().nextInt(QUIZ_NAMES.length)];
    }
}
