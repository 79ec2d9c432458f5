/*
 * Builds a quiz one question at a time. Each question is fetched at random from the quiz server
 * and shown as a grid of answer tiles. The tile the owner taps is marked as the owner's answer,
 * and the question is then stored in quiz. getRandomQuestion posts the ids of the questions
 * already stored, parses the reply into currentQuestion and hands it to displayQuestion on the
 * main thread. A tap in createAnswerLayout either loops back to getRandomQuestion or, at the last
 * question, opens the naming dialog, whose confirmation passes the quiz on to the summary screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.pixplicity.easyprefs.library.Prefs;
import com.quiz.howwellyouknowme.objects.Quiz;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;
import com.yarolegovich.lovelydialog.LovelyTextInputDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateQuizActivity extends Activity {
    /**
     * JSON media type for request bodies; FriendQuizSummaryActivity reuses it for its own request.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
    /**
     * 1-based number of the question on screen; it is the prefix in txtQuestion and is compared
     * with Constants.NUM_QUESTIONS_PER_QUIZ to detect the last question.
     */
    private int numQuestion;
    private TextView txtQuestion;
    /**
     * Question last received from the server; it joins quiz.questions only once one of its answers
     * is tapped.
     */
    private Quiz.Question currentQuestion;
    private TableLayout mainTableLayout;
    /**
     * Set while the cancel dialog is open so that repeated back presses do not stack a second
     * dialog.
     */
    private boolean isQuitQuizDialogVisible;
    /**
     * Gate for answer taps: true after a question is drawn, false from the first tap until the
     * next question is drawn, so a double tap cannot add the same question twice.
     */
    private boolean canClickOnAnswer;
    private Quiz quiz;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_quiz);
        txtQuestion = findViewById(R.id.txtQuestion);
        numQuestion = 1;
        isQuitQuizDialogVisible = false;
        quiz = new Quiz();
        // The quiz is tied to the user id saved in Prefs; an empty string is stored if none was
        // saved.
        quiz.owner_id = Prefs.getString("user_id", "");
        quiz.quiz_name = Methods.getRandomQuizName();

        // Glide.get returns the shared Glide instance, so raising its memory category affects
        // image loading app-wide, not only on this screen.
        Glide.get(this).setMemoryCategory(MemoryCategory.HIGH);

        // The first question is requested asynchronously and appears only after the server reply
        // arrives.
        getRandomQuestion();

        adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // The interstitial starts loading now so it may be ready by the time
        // displayInterstitialAds checks isLoaded.
        interstitialAd.loadAd(adRequest);


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump interceptors act on the views this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Redraws the question text and the answer grid from currentQuestion, then re-enables answer
     * taps; it touches views, so it must run on the main thread, which is why getRandomQuestion
     * posts it through runOnUiThread.
     */
    private void displayQuestion() {
        txtQuestion.setText(Integer.toString(numQuestion) + ". " + currentQuestion.question.trim());

        mainTableLayout = findViewById(R.id.table_main);
        // Old rows are removed first, because both advancing and swapping reuse the same table.
        mainTableLayout.removeAllViews();
        mainTableLayout.setStretchAllColumns(true);

        int index = 0;
        int number_of_answers = currentQuestion.answers.size();

        // Two answers per row; an odd last answer is paired with an invisible placeholder
        for (int row = 0; row < Math.ceil(number_of_answers / 2f); row++) {
            // Worked example: 5 answers give ceil(5 / 2f) = 3 rows; the first two rows take
            // indexes 0-1 and 2-3, and the third takes index 4 plus the placeholder.
            TableRow tableRow = new TableRow(this);
            // Both cells share these params; with all columns stretched, the table widens them to
            // fill the row.
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);


            LinearLayout layoutAnswer1 = createAnswerLayout(currentQuestion.answers.get(index));
            tableRow.addView(layoutAnswer1, layoutParams);

            index++;
            LinearLayout layoutAnswer2 = null;
            if (index < number_of_answers) {
                layoutAnswer2 = createAnswerLayout(currentQuestion.answers.get(index));
                index++;
            } else {
                // The placeholder is INVISIBLE rather than GONE, so it still occupies its cell and
                // the lone answer keeps the same column layout as full rows.
                layoutAnswer2 = ((LinearLayout) getLayoutInflater().inflate(R.layout.item_answer, null));
                layoutAnswer2.setVisibility(View.INVISIBLE);
            }

            tableRow.addView(layoutAnswer2, layoutParams);

            mainTableLayout.addView(tableRow);
        }
        // Taps are allowed again only now that the new answers are on screen.
        canClickOnAnswer = true;


    }

    /**
     * Inflates one answer tile and loads its image by file name from the quiz server. It also
     * attaches the tap handler that records the owner's choice and advances the quiz.
     */
    private LinearLayout createAnswerLayout(final Quiz.Answer answer) {
        LinearLayout layoutAnswer = ((LinearLayout) getLayoutInflater().inflate(R.layout.item_answer, null));

        TextView txtAnswerText = layoutAnswer.findViewById(R.id.txtText);
        ImageView imgAnswerImage = layoutAnswer.findViewById(R.id.imgImage);
        txtAnswerText.setText(answer.text);

        // The placeholder shows while the image loads, and the error drawable shows if it cannot
        // be fetched.
        Glide.with(CreateQuizActivity.this).load("https://quizapi.example/images/" + answer.image)
                .apply(RequestOptions.centerCropTransform().placeholder(R.drawable.img_notloaded).error(R.drawable.img_error).priority(Priority.HIGH))
                .into(imgAnswerImage);

        layoutAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canClickOnAnswer) {
                    return;
                }
                canClickOnAnswer = false;
                // The tapped answer is flagged as the owner's own answer, and the question object
                // carrying that flag is what gets stored in the quiz.
                answer.isOwnerCorrectAnswer = true;
                quiz.questions.add(currentQuestion);

                // At the last question the counter is not advanced and taps stay blocked; the
                // naming dialog opens after a 100 ms delay through a Handler on the main thread.
                if (numQuestion == Constants.NUM_QUESTIONS_PER_QUIZ) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            CreateQuizActivity.this.showEnterQuizDialog();
                        }
                    }, 100);
                } else {
                    // Otherwise the counter moves on and the next question is fetched; it is
                    // displayed when the reply arrives.
                    numQuestion++;
                    getRandomQuestion();
                }


            }
        });
        return layoutAnswer;
    }

    /**
     * Requests one random question from the server, sending the ids of the questions already in
     * quiz.questions. The current, unanswered question is not in that list yet, so a swap sends
     * the same ids as the original request.
     */
    private void getRandomQuestion() {
        String json = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "get_random_question");
            JSONArray array = new JSONArray();
            for (Quiz.Question question : quiz.questions) {
                array.put(question.id);
            }
            jsonObject.put("ids", array);
            json = jsonObject.toString();
        } catch (Exception es) {

        }

        // If building the JSON failed, no request is sent and the screen keeps its current state.
        if (json == null) {
            return;
        }

        RequestBody requestBody = RequestBody.create(MEDIA_TYPE, json);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://quizapi.example/index.php")
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .addHeader("cache-control", "no-cache")
                .build();
        // enqueue runs the call off the main thread and invokes these callbacks on a background
        // thread, so every UI update below goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("failure Response", String.valueOf(e.getMessage()));
                CreateQuizActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(CreateQuizActivity.this.getApplicationContext(), "Please try again later", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status is checked; string() consumes the body and
                // closes the response.
                String responseBody = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        Gson gson = new Gson();
                        // currentQuestion is replaced on the network thread, and displayQuestion
                        // reads it afterwards on the main thread.
                        currentQuestion = gson.fromJson(responseBody, Quiz.Question.class);
                        CreateQuizActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayQuestion();
                            }
                        });
                    } catch (Exception es) {
                        es.printStackTrace();
                    }
                } else {
                    CreateQuizActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(CreateQuizActivity.this.getApplicationContext(), "Please try again later", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the owner to name the finished quiz, prefilled with the random name from onCreate; the
     * dialog cannot be dismissed without confirming.
     */
    private void showEnterQuizDialog() {

        LovelyTextInputDialog txtInputDialog = new LovelyTextInputDialog(this)
                .setTopColorRes(R.color.colorDialogHeader)
                .setTitle("Enter quiz name")
                .setCancelable(false)
                .setInitialInput(quiz.quiz_name)
                .setIcon(R.drawable.icon_user)


                .setInputFilter("Please enter valid quiz name", new LovelyTextInputDialog.TextFilter() {
                    @Override
                    public boolean check(String text) {
                        // Accepts only ASCII letters, digits and spaces, and needs at least one of
                        // them; for example "My Quiz 2" passes, while "Quiz!" or an empty name
                        // fails.
                        return text.matches("^[a-zA-Z0-9 ]+$");
                    }
                })
                .setConfirmButton(android.R.string.ok, new LovelyTextInputDialog.OnTextInputConfirmListener() {
                    @Override
                    public void onTextInputConfirmed(String text) {
                        // On confirm, the named quiz travels to YourQuizSummaryActivity as the
                        // "quiz" extra, this activity finishes, and an interstitial may then be
                        // shown.
                        Intent intent = new Intent(CreateQuizActivity.this, YourQuizSummaryActivity.class);
                        quiz.quiz_name = text;
                        intent.putExtra("quiz", quiz);
                        startActivity(intent);
                        finish();
                        displayInterstitialAds();
                    }
                });
        txtInputDialog.show();
    }

    /**
     * Shows a Yes/No dialog before leaving: Yes returns to MainActivity, while No and cancelling
     * only clear the visibility flag.
     */
    private void showCancelQuizDialog() {


        if (isQuitQuizDialogVisible) {
            return;
        }

        LovelyStandardDialog okCancelDialog = new LovelyStandardDialog(this);
        okCancelDialog.setTopColorRes(R.color.colorDialogHeader)
                .setButtonsColorRes(R.color.colorDialogButtons)
                .setIcon(R.drawable.icon_exclamation_mark)
                .setCancelable(true)
                .setTitle("Cancel quiz?")
                .setMessage("Are you sure you want to cancel quiz ?")

                .setPositiveButton("Yes", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isQuitQuizDialogVisible = false;
                        openMainActivity();
                    }
                })
                .setNegativeButton("No", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isQuitQuizDialogVisible = false;
                    }
                })

                .show()
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isQuitQuizDialogVisible = false;
                    }
                });
        // The flag is set after show(), so the guard above blocks duplicates until one of the
        // three handlers clears it.
        isQuitQuizDialogVisible = true;

    }

    /**
     * Both system back and the on-screen back button go through the cancel dialog instead of
     * closing directly.
     */
    public void onBackPressed() {
        showCancelQuizDialog();
    }

    public void OnBackClick(View v) {
        showCancelQuizDialog();
    }

    private void openMainActivity() {
        Intent intent = new Intent(CreateQuizActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Replaces the shown question without changing numQuestion; the skipped question is never
     * added to the quiz.
     */
    public void OnSwapQuestionClick(View v) {
        getRandomQuestion();
    }

    /**
     * Shows the interstitial on about half of the calls, and only when
     * MainActivity.izminaaNSatiOdPustanjeNaUpdate() returns true and the ad has finished loading.
     */
    public void displayInterstitialAds() {

        if (!MainActivity.izminaaNSatiOdPustanjeNaUpdate()) {
            return;
        }
        int randomBrojReklamekratki = 2;

        // nextInt(2) yields 0 or 1, so randomNum is 1 or 2, and the ad is tried only when it is 1.
        int randomNum = new Random().nextInt(randomBrojReklamekratki) + 1;
        if (randomNum == 1 && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
