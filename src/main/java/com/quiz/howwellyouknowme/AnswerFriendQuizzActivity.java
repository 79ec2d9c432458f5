/*
 * Runs a friend's quiz for the current player. It first asks the server whether this player has
 * already answered the quiz, and only if not does it fetch the quiz and show its questions one at
 * a time. Each tap scores the pick, highlights the owner's correct answer, records a UserAnswer
 * and, after a one-second pause, shows the next question. After the last question the collected
 * answers are posted and the summary screen opens with the score. The network calls are chained
 * through OkHttp callbacks, which run off the main thread, so toasts and question display are
 * posted back with runOnUiThread.
 */
package com.quiz.howwellyouknowme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import com.pixplicity.easyprefs.library.Prefs;
import com.quiz.howwellyouknowme.objects.Quiz;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerFriendQuizzActivity extends Activity {
    /**
     * Set false as soon as an answer is tapped and true again only after the next question's grid
     * is built, so each question records one answer and changes the score at most once.
     */
    private boolean canClickOnAnswer;
    /**
     * The cell holding the owner's correct answer for the question on screen, so a wrong pick can
     * highlight it.
     */
    private LinearLayout correctAnswerLayout;
    private int correctAnswers;
    /**
     * Taken from quiz.questions at index numQuestion - 1.
     */
    private Quiz.Question currentQuestion;
    /**
     * Guards against opening a second cancel dialog while one is already showing.
     */
    private boolean isQuitQuizDialogVisible;
    private Quiz quiz;
    /**
     * quizID and quizOwnerName come from the launching intent's extras and stay null if there are
     * none.
     */
    private String quizID;
    private String quizOwnerName;
    private String yourUserId;
    /**
     * One entry per answered question, in answer order, posted in one request by
     * saveFriendAnswers.
     */
    ArrayList<UserAnswer> quizUserAnswers = new ArrayList<>();
    Animation blinkAnimation;
    private TableLayout mainTableLayout;
    /**
     * One-based position of the current question; it is compared with
     * Constants.NUM_QUESTIONS_PER_QUIZ to detect the last question.
     */
    private int numQuestion;
    private TextView txtQuestion;

    /**
     * Resets the counters and flags, then starts the already-played check. Nothing is shown until
     * the quiz arrives in getQuizInfo's callback. The player id defaults to an empty string when
     * none is stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_friend_quiz);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.quizID = extras.getString("quiz_id");
            this.quizOwnerName = extras.getString("owner_name");
        }
        this.yourUserId = Prefs.getString("user_id", "");
        this.txtQuestion = findViewById(R.id.txtQuestion);
        this.blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink_anim);
        this.numQuestion = 1;
        this.correctAnswers = 0;
        this.canClickOnAnswer = true;
        this.isQuitQuizDialogVisible = false;
        checkAlreadyPlayed();
    }

    /**
     * Rebuilds the answer grid for currentQuestion from scratch, with the question text prefixed
     * by its number, e.g. "3. ...".
     */
    private void displayQuestion() {
        this.txtQuestion.setText(Integer.toString(this.numQuestion) + ". " + this.currentQuestion.question.trim());
        // removeAllViews drops the previous question's cells, so the grid holds only the current
        // answers.
        this.mainTableLayout = findViewById(R.id.table_main);
        this.mainTableLayout.removeAllViews();
        this.mainTableLayout.setStretchAllColumns(true);
        int numAnswers = this.currentQuestion.answers.size();
        int nextAnswer = 0;
        // Two answers per row; an odd last row gets an invisible filler cell
        int numRows = (int) Math.ceil(numAnswers / 2.0f);
        // Example: 5 answers give 5 / 2.0f = 2.5, which ceil turns into 3 rows: answers 0 and 1,
        // then 2 and 3, then 4 beside a filler. With no answers there are no rows and the grid
        // stays empty.
        for (int i = 0; i < numRows; i++) {
            TableRow row = new TableRow(this);
            TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
            row.addView(createAnswerLayout(this.currentQuestion.answers.get(nextAnswer)), lp);
            nextAnswer++;
            if (nextAnswer < numAnswers) {
                row.addView(createAnswerLayout(this.currentQuestion.answers.get(nextAnswer)), lp);
                nextAnswer++;
            } else {
                LinearLayout answerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_answer, null);
                // INVISIBLE, unlike GONE, still occupies layout space, so the row keeps a second
                // cell beside the lone answer.
                answerLayout.setVisibility(View.INVISIBLE);
                row.addView(answerLayout, lp);
            }
            this.mainTableLayout.addView(row);
        }
    }

    /**
     * Builds one tappable answer cell, with the answer text and an image loaded by Glide. It
     * attaches the click handler that scores the pick and advances the quiz. As a side effect it
     * remembers the cell if it holds the owner's correct answer.
     */
    private LinearLayout createAnswerLayout(final Quiz.Answer answer) {
        final LinearLayout answerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_answer, null);
        TextView txtText = answerLayout.findViewById(R.id.txtText);
        ImageView imgImage = answerLayout.findViewById(R.id.imgImage);
        txtText.setText(answer.text);
        // The answer's image name is appended to the server's image path. The image is
        // center-cropped, shows a placeholder while loading and an error drawable if loading
        // fails.
        Glide.with(this).load("https://quizserver.example/trivco/images/" + answer.image).apply(RequestOptions.centerCropTransform().placeholder(R.drawable.img_notloaded).error(R.drawable.img_error).priority(Priority.HIGH)).into(imgImage);
        answerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps made during the one-second pause after a choice, or before the next grid is
                // ready, are ignored here.
                if (!AnswerFriendQuizzActivity.this.canClickOnAnswer) {
                    return;
                }
                AnswerFriendQuizzActivity.this.canClickOnAnswer = false;
                if (answer.isOwnerCorrectAnswer) {
                    answerLayout.setBackgroundResource(R.drawable.button_answer_correct);
                    answerLayout.startAnimation(AnswerFriendQuizzActivity.this.blinkAnimation);
                    AnswerFriendQuizzActivity.this.correctAnswers++;
                } else {
                    answerLayout.setBackgroundResource(R.drawable.button_answer_wrong);
                    if (AnswerFriendQuizzActivity.this.correctAnswerLayout != null) {
                        AnswerFriendQuizzActivity.this.correctAnswerLayout.setBackgroundResource(R.drawable.button_answer_correct);
                        AnswerFriendQuizzActivity.this.correctAnswerLayout.startAnimation(AnswerFriendQuizzActivity.this.blinkAnimation);
                    }
                }
                // On the last question the answer is recorded, then after one second the answers
                // are posted and the summary opens with the score, quiz id and owner name. The
                // return keeps the advance branch below from running.
                if (AnswerFriendQuizzActivity.this.numQuestion == Constants.NUM_QUESTIONS_PER_QUIZ) {
                    AnswerFriendQuizzActivity.this.quizUserAnswers.add(new UserAnswer(AnswerFriendQuizzActivity.this.currentQuestion.id, answer.id));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // saveFriendAnswers only enqueues the request, so the summary starts
                            // without waiting for the server's reply.
                            AnswerFriendQuizzActivity.this.saveFriendAnswers();
                            Intent i = new Intent(AnswerFriendQuizzActivity.this, FriendQuizSummaryActivity.class);
                            i.putExtra("num_correct_answers", AnswerFriendQuizzActivity.this.correctAnswers);
                            i.putExtra("quiz_id", AnswerFriendQuizzActivity.this.quizID);
                            i.putExtra("name", AnswerFriendQuizzActivity.this.quizOwnerName);
                            AnswerFriendQuizzActivity.this.startActivity(i);
                            // finish removes this screen, so going back from the summary does not
                            // return to a finished quiz.
                            AnswerFriendQuizzActivity.this.finish();
                        }
                    }, 1000L);
                    return;
                }
                AnswerFriendQuizzActivity.this.quizUserAnswers.add(new UserAnswer(AnswerFriendQuizzActivity.this.currentQuestion.id, answer.id));
                // The one-second delay leaves the right or wrong highlight visible before the grid
                // is replaced.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AnswerFriendQuizzActivity.this.numQuestion++;
                        // numQuestion is already incremented, so after answering question 1 it
                        // becomes 2 and index 1, the second question, is read.
                        AnswerFriendQuizzActivity.this.currentQuestion = AnswerFriendQuizzActivity.this.quiz.questions.get(AnswerFriendQuizzActivity.this.numQuestion - 1);
                        AnswerFriendQuizzActivity.this.displayQuestion();
                        AnswerFriendQuizzActivity.this.canClickOnAnswer = true;
                    }
                }, 1000L);
            }
        });
        // displayQuestion builds every cell before any tap can happen, so this reference belongs
        // to the question on screen when a click handler reads it.
        if (answer.isOwnerCorrectAnswer) {
            this.correctAnswerLayout = answerLayout;
        }
        return answerLayout;
    }

    /**
     * One chosen answer; Gson serializes the field names as the JSON keys question_id and
     * chosen_answer_id.
     */
    class UserAnswer {
        int chosen_answer_id;
        int question_id;

        public UserAnswer(int question_id, int chosen_answer_id) {
            this.question_id = question_id;
            this.chosen_answer_id = chosen_answer_id;
        }
    }

    /**
     * Request body for saving the answers; Gson turns the fields into the keys method, quiz_id,
     * friend_user_id and userAnswers.
     */
    class SaveUserAnswer {
        String friend_user_id;
        String method;
        String quiz_id;
        ArrayList<UserAnswer> userAnswers = new ArrayList<>();
    }

    /**
     * Posts the player and quiz ids with the method quiz_already_played_by_player. If
     * already_played is false the quiz is loaded; if it is true, or the status is unsuccessful, or
     * the request fails, a toast is shown and the main screen opens. A successful body that cannot
     * be parsed, or that lacks already_played, only prints the stack trace.
     */
    private void checkAlreadyPlayed() {
        JSONObject json = new JSONObject();
        try {
            json.put("method", "quiz_already_played_by_player");
            json.put("user_id", this.yourUserId);
            json.put("quiz_id", this.quizID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String strBodyRequest = json.toString().trim();
        // The media type is shared with CreateQuizActivity; the body is the JSON text built above.
        RequestBody body = RequestBody.create(CreateQuizActivity.MEDIA_TYPE, strBodyRequest);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("https://quizserver.example/trivco/index.php").post(body).addHeader("Content-Type", "application/json").addHeader("cache-control", "no-cache").build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AnswerFriendQuizzActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AnswerFriendQuizzActivity.this.getApplicationContext(), "Please try again later[5]", Toast.LENGTH_SHORT).show();
                    }
                });
                AnswerFriendQuizzActivity.this.startMainActivity();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body before the status is checked.
                final String strResponse = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        JSONObject o = new JSONObject(strResponse);
                        if (!o.getBoolean("already_played")) {
                            // getQuizInfo is started from this callback, so the quiz is fetched
                            // only after the check has passed.
                            AnswerFriendQuizzActivity.this.getQuizInfo();
                            return;
                        } else {
                            AnswerFriendQuizzActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(AnswerFriendQuizzActivity.this.getApplicationContext(), "You have already answered this quiz", Toast.LENGTH_SHORT).show();
                                }
                            });
                            AnswerFriendQuizzActivity.this.startMainActivity();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                AnswerFriendQuizzActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AnswerFriendQuizzActivity.this.getApplicationContext(), "Please try again later[6]", Toast.LENGTH_SHORT).show();
                    }
                });
                AnswerFriendQuizzActivity.this.startMainActivity();
            }
        });
    }

    /**
     * Posts get_quiz_info, maps the reply into Quiz with Gson, and shows question numQuestion - 1
     * on the main thread. numQuestion is still 1 at this point, so that is the first question. An
     * unsuccessful status or a network failure only shows a toast, and the screen stays without a
     * question.
     */
    private void getQuizInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("method", "get_quiz_info");
            json.put("quiz_id", this.quizID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String strBodyRequest = json.toString().trim();
        RequestBody body = RequestBody.create(CreateQuizActivity.MEDIA_TYPE, strBodyRequest);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("https://quizserver.example/trivco/index.php").post(body).addHeader("Content-Type", "application/json").addHeader("cache-control", "no-cache").build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("failure Response", String.valueOf(e.getMessage()));
                AnswerFriendQuizzActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AnswerFriendQuizzActivity.this.getApplicationContext(), "Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String strResponse = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        Gson gson = new Gson();
                        AnswerFriendQuizzActivity.this.quiz = gson.fromJson(strResponse, Quiz.class);
                        // Assigned on the callback thread before the display runnable is posted,
                        // so displayQuestion reads the new question.
                        AnswerFriendQuizzActivity.this.currentQuestion = AnswerFriendQuizzActivity.this.quiz.questions.get(AnswerFriendQuizzActivity.this.numQuestion - 1);
                        AnswerFriendQuizzActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AnswerFriendQuizzActivity.this.displayQuestion();
                            }
                        });
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                AnswerFriendQuizzActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AnswerFriendQuizzActivity.this.getApplicationContext(), "Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * finish closes this screen, so pressing back from the main screen does not return to a quiz
     * in progress.
     */
    private void startMainActivity() {
        Intent startMain = new Intent(this, MainActivity.class);
        startActivity(startMain);
        finish();
    }

    /**
     * Sends every recorded answer with the quiz id and the player id, read again from stored
     * preferences. The reply's content is ignored; only an unsuccessful status or a network
     * failure shows a toast.
     */
    private void saveFriendAnswers() {
        SaveUserAnswer saveUserAnswer = new SaveUserAnswer();
        saveUserAnswer.method = "save_quiz_answers";
        saveUserAnswer.quiz_id = this.quizID;
        saveUserAnswer.friend_user_id = Prefs.getString("user_id", "");
        saveUserAnswer.userAnswers = this.quizUserAnswers;
        Gson gson = new Gson();
        String strBodyRequest = gson.toJson(saveUserAnswer).trim();
        RequestBody body = RequestBody.create(CreateQuizActivity.MEDIA_TYPE, strBodyRequest);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("https://quizserver.example/trivco/index.php").post(body).addHeader("Content-Type", "application/json").addHeader("cache-control", "no-cache").build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("failure Response", String.valueOf(e.getMessage()));
                AnswerFriendQuizzActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AnswerFriendQuizzActivity.this.getApplicationContext(), "Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and discarded; only the status matters here.
                response.body().string();
                if (response.isSuccessful()) {
                    return;
                }
                AnswerFriendQuizzActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AnswerFriendQuizzActivity.this.getApplicationContext(), "Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * super is not called, so back opens the confirmation dialog instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
        showCancelQuizDialog();
    }

    /**
     * The public signature with a View parameter matches the form used by a layout's
     * android:onClick.
     */
    public void OnBackClick(View v) {
        showCancelQuizDialog();
    }

    /**
     * Shows a yes/no dialog; yes returns to the main screen. The flag is cleared on yes, on no,
     * and on cancel, which the dialog allows because it is cancelable, so a later back press can
     * show it again.
     */
    private void showCancelQuizDialog() {
        if (this.isQuitQuizDialogVisible) {
            return;
        }
        new LovelyStandardDialog(this).setTopColorRes(R.color.colorDialogHeader).setButtonsColorRes(R.color.colorDialogButtons).setIcon(R.drawable.icon_exclamation_mark).setCancelable(true).setTitle("Cancel quiz?").setMessage("Are you sure you want to cancel quiz ?").setPositiveButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnswerFriendQuizzActivity.this.isQuitQuizDialogVisible = false;
                AnswerFriendQuizzActivity.this.startMainActivity();
            }
        }).setNegativeButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnswerFriendQuizzActivity.this.isQuitQuizDialogVisible = false;
            }
        }).show().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AnswerFriendQuizzActivity.this.isQuitQuizDialogVisible = false;
            }
        });
        // Set only after show(), and every caller runs on the main thread, so no second call can
        // slip in before the flag is true.
        this.isQuitQuizDialogVisible = true;
    }

    /**
     * Wrapping the base context routes this activity's view inflation through ViewPump's
     * interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
