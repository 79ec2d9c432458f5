/*
 * Loads one quiz from the server, then shows its questions one at a time, each with its answers
 * laid out two per row in a table. Once the response arrives, `getQuizInfo` fills `quiz` and
 * `currentQuestion` and hands off to `displayQuestion` on the UI thread. `OnNextQuestionClick`
 * then moves `numQuestion` forward. Each answer tile is colored and may blink one second after it
 * is built, and the correct answers found so far are added to `correctAnswers`. After the last
 * question the activity opens one of two summary screens, chosen by whether an answerer id was
 * given.
 */
package com.quiz.howwellyouknowme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.quiz.howwellyouknowme.objects.Quiz;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class YouQuizPreviewActivity extends Activity {

    /**
     * Loaded once in `onCreate` and shared by every answer tile that blinks.
     */
    Animation blinkAnimation;

    private Integer quizID;
    private String answererUserId;
    /**
     * Only when this is true and `answererUserId` is empty does the last question lead to the
     * owner's summary screen.
     */
    private Boolean fromYourQuizzes;
    private Quiz quiz;
    private Quiz.Question currentQuestion;
    private TextView txtQuestion;
    private TableLayout mainTableLayout;
    /**
     * `numQuestion` is 1-based, so the current question is `quiz.questions.get(numQuestion - 1)`.
     * `correctAnswers` is never reset, so it sums over every question shown.
     */
    private int numQuestion, correctAnswers;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_your_quiz);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // `getInt` yields 0 when the key is absent.
            quizID = extras.getInt("quiz_id");
            answererUserId = extras.getString("answerer_user_id");
            name = extras.getString("name", "");
            fromYourQuizzes = extras.getBoolean("from_your_quizzes", false);
        }

        numQuestion = 1;

        txtQuestion = findViewById(R.id.txtQuestion);
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink_anim);

        // The request is asynchronous, so `quiz` stays null until the response is handled;
        // `OnNextQuestionClick` ignores taps until then.
        getQuizInfo();
    }

    /**
     * Rebuilds the answer table for `currentQuestion` from scratch. Each call also runs
     * `createAnswerLayout` per answer, which adds to `correctAnswers`, so it should run once per
     * question.
     */
    private void displayQuestion() {

        txtQuestion.setText(Integer.toString(numQuestion) + ". " + currentQuestion.question.trim());

        mainTableLayout = findViewById(R.id.table_main);
        // Clears the rows of the previous question before the new ones are added.
        mainTableLayout.removeAllViews();
        mainTableLayout.setStretchAllColumns(true);

        int numRows;
        int answerIndex = 0;
        TableRow.LayoutParams tableLayoutParams;

        int numAnswers = currentQuestion.answers.size();

        //if numAnswers % 2 != 0 -> odd number
        numRows = (int) Math.ceil(numAnswers / 2.0f);

        for (int i = 0; i < numRows; i++) {

            TableRow layRow = new TableRow(this);

            // Width 0 together with stretch-all-columns gives both cells an equal share of the
            // row.
            tableLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);

            layRow.addView(createAnswerLayout(currentQuestion.answers.get(answerIndex)), tableLayoutParams);

            LinearLayout linearLayout;
            // Advances past the left answer. The right cell is filled only if another answer
            // remains.
            if (++answerIndex < numAnswers) {
                linearLayout = createAnswerLayout(currentQuestion.answers.get(answerIndex));
                answerIndex++;
            } else {
                // An invisible copy of the tile keeps the last odd answer in the left column at
                // its normal width.
                linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_answer, null);
                linearLayout.setVisibility(View.INVISIBLE);
            }

            layRow.addView(linearLayout, tableLayoutParams);

            mainTableLayout.addView(layRow);
        }
    }

    /**
     * Builds one answer tile with its text and server image. It counts the answer toward the score
     * and schedules its highlight.
     */
    private LinearLayout createAnswerLayout(Quiz.Answer answer) {
        LinearLayout answersLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_answer, null);

        TextView txtText = answersLayout.findViewById(R.id.txtText);
        ImageView imgImage = answersLayout.findViewById(R.id.imgImage);

        txtText.setText(answer.text);

        Glide.with(this)
                .load("https://quizserver.example/quiz/images/" + answer.image)
                .apply(RequestOptions.centerCropTransform()
                        .placeholder(R.drawable.img_notloaded)
                        .error(R.drawable.img_error)
                        .priority(Priority.HIGH)

                )
                .into(imgImage);

        // An answer counts when the owner marked it correct and the answerer also picked it. With
        // no answerer id, every owner-correct answer counts.
        if(answer.isOwnerCorrectAnswer && answer.isUserCorrectAnswer)
        {
            correctAnswers++;
        }
        else if(answer.isOwnerCorrectAnswer && answererUserId.equals(""))
        {
            correctAnswers++;
        }

        // The highlight is delayed by 1000 ms. Owner-correct tiles turn green, wrongly chosen
        // tiles turn red, and only the answers relevant to this viewer blink.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if(answer.isOwnerCorrectAnswer && answer.isUserCorrectAnswer) {
                    answersLayout.setBackgroundResource(R.drawable.button_answer_correct);
                    answersLayout.startAnimation(blinkAnimation);
                }
                else if(answer.isOwnerCorrectAnswer) {
                    answersLayout.setBackgroundResource(R.drawable.button_answer_correct);

                    if(answererUserId.equals("")) {
                        answersLayout.startAnimation(blinkAnimation);
                    }
                }
                else if(answer.isUserCorrectAnswer) {
                    answersLayout.setBackgroundResource(R.drawable.button_answer_wrong);

                    answersLayout.startAnimation(blinkAnimation);
                }
            }
        }, 1000);



        return answersLayout;
    }


    /**
     * Posts a `get_quiz_info` request and, on success, parses the reply into `quiz` and shows the
     * first question.
     */
    private void getQuizInfo() {
        JSONObject quizRequest = new JSONObject();

        try {
            quizRequest.put("method", "get_quiz_info");
            quizRequest.put("quiz_id", quizID);

            // The answerer id is sent only when one was passed in, so the owner's own preview
            // omits it.
            if(!answererUserId.equals("")) {
                quizRequest.put("answerer_user_id", answererUserId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonRequest = quizRequest.toString().trim();
        RequestBody body = RequestBody.create(CreateQuizActivity.MEDIA_TYPE, jsonRequest);

        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();

        Request request = requestBuilder.url("https://quizserver.example/quiz/index.php")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("cache-control", "no-cache")
                .build();

        // OkHttp runs these callbacks off the main thread, so every view or toast update is posted
        // with `runOnUiThread`.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("failure Response", String.valueOf(e.getMessage()));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read before the status check; it is only parsed when the response is
                // successful.
                String jsonResponse = response.body().string();

                if (response.isSuccessful()) {

                    try {

                        final Gson gson = new Gson();
                        quiz = gson.fromJson(jsonResponse, Quiz.class);

                        currentQuestion = quiz.questions.get(numQuestion - 1);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayQuestion();
                            }
                        });

                    } catch (Exception ex) {
                        // A parse error or an empty question list lands here and is only logged,
                        // leaving the screen blank with no toast.
                        ex.printStackTrace();
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Please try again later", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void startMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);

        finish();
    }

    /**
     * Always returns to the quiz list and closes this screen, whatever screen opened it.
     */
    public void OnBackClick(View v) {
        Intent i = new Intent(this, YourQuizzesActivity.class);
        startActivity(i);

        finish();
    }

    @Override
    public void onBackPressed() {
        OnBackClick(null);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the context with ViewPump so its inflation interceptors apply to this activity's
        // views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }


    public void OnNextQuestionClick(View v) {
        if (quiz == null) {
            return;
        }
        // At the last question the activity leaves instead of advancing. Owner previews go to the
        // quiz summary without saving again, and all other cases go to the friend summary with the
        // score.
        if (numQuestion == Constants.NUM_QUESTIONS_PER_QUIZ) {

            if(answererUserId.equals("") && fromYourQuizzes) {
                Intent i = new Intent(this, YourQuizSummaryActivity.class);
                // The summary reads this back with `getParcelable`. `save_quiz` false makes it
                // skip the upload and only build a share link.
                i.putExtra("quiz", quiz);
                i.putExtra("save_quiz", false);

                startActivity(i);
                finish();
            }
            else {
                Intent i = new Intent(this, FriendQuizSummaryActivity.class);
                i.putExtra("num_correct_answers", correctAnswers);
                i.putExtra("name", name);

                startActivity(i);
                finish();
            }
        } else {
            // Below the last question, `numQuestion` moves forward and the next question is
            // rebuilt in place.
            numQuestion++;
            currentQuestion = quiz.questions.get(numQuestion - 1);
            this.displayQuestion();
        }
    }
}
