/*
 * Holds a quiz with nested questions and answers. It is parcelled as a single Gson JSON string of
 * the whole object, and that string is parsed back on the other side, so no field is written to
 * the parcel on its own.
 */
package com.quiz.howwellyouknowme.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

// A quiz as the server's JSON holds it; it travels between activities as the "quiz" extra.
public class Quiz implements Parcelable {
    public Integer id;
    public String owner_id;
    public String quiz_name;
    public String method;
    public ArrayList<Question> questions = new ArrayList<>();

    public static class Question {
        public Integer id;
        public String question;
        public ArrayList<Answer> answers = new ArrayList<>();
    }

    public static class Answer {
        public Integer id;
        public String text;
        public String image;
        public boolean isOwnerCorrectAnswer;
        public boolean isUserCorrectAnswer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Exactly one string is written, and createFromParcel must read exactly one string back
        // for the parcel to stay in step.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Quiz> CREATOR = new Creator<Quiz>() {
        @Override
        public Quiz createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Quiz.class);
        }

        @Override
        public Quiz[] newArray(int size) {
            return new Quiz[size];
        }
    };
}
