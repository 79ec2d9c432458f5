/*
 * Shows the score at the end of a quiz, in one of two layouts chosen by the launching intent. A
 * non-empty "quiz_id" extra means a friend has just answered someone's quiz, so the answerer
 * layout is used and the server is asked to notify the quiz owner. An empty one selects the owner
 * layout. Each exit path, back or create-new, starts the next screen and finishes this one.
 */
package com.quiz.howwellyouknowme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pixplicity.easyprefs.library.Prefs;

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

public class FriendQuizSummaryActivity extends Activity
{
    /**
     * Count of correct answers from the "num_correct_answers" extra; Bundle.getInt gives 0 when
     * the key is absent.
     */
    Integer numCorrectAnswers;
    String quizId;
    /**
     * Name for the heading, from the "name" extra; the heading is left untouched when this is
     * empty.
     */
    String ownerName;
    Button btnCreateNewQuiz;
    TextView txtCreateQuizText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        if(extras != null)
        {
            numCorrectAnswers = extras.getInt("num_correct_answers");
            quizId            = extras.getString("quiz_id", "");
            ownerName         = extras.getString("name", "");
        }


        // A non-empty quiz id selects the answerer layout; both layouts must provide the views
        // looked up below.
        if(!quizId.equals(""))
            setContentView(R.layout.activity_quiz_summary_answerer);
        else
            setContentView(R.layout.activity_quiz_summary_owner);


        btnCreateNewQuiz     = findViewById(R.id.btnCreateNewQuiz);
        txtCreateQuizText    = findViewById(R.id.txtCreateQuizText);
        TextView txtQuizOwner= findViewById(R.id.txtQuizOwner);
        TextView txtScore    = findViewById(R.id.txtAnswersScore);
        // The score reads correct answers over the per-quiz total; for example, 7 correct with a
        // total of 10 shows "7/10".
        txtScore.setText(Integer.toString(numCorrectAnswers) + "/" + Constants.NUM_QUESTIONS_PER_QUIZ);

        if(!quizId.equals(""))
        {
            // Only answerers trigger the owner notification; the owner view never sends one.
            sendNotificationToQuizOwner();
            // In the answerer view the heading names whose questions were answered, while in the
            // owner view it names whose answers are shown.
            if(ownerName != null && !ownerName.equals(""))
                txtQuizOwner.setText(ownerName + "'s questions");
        }
        else
        {
            if(ownerName != null && !ownerName.equals(""))
                txtQuizOwner.setText(ownerName + "'s answers");
        }
    }

    /**
     * Posts a notification request naming the answerer and the quiz, without waiting on its
     * result. It is skipped when no user id is stored, because the request identifies the answerer
     * by that id.
     */
    private void sendNotificationToQuizOwner()
    {
        final String user_id = Prefs.getString("user_id","");
        final String name    = Prefs.getString("name", "");

        if(user_id.equals(""))
            return;

        OkHttpClient client = new OkHttpClient();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "send_notification_to_owner");
            jsonObject.put("answerer_user_id", user_id);
            jsonObject.put("quiz_id", quizId);
            jsonObject.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = jsonObject.toString().trim();

        RequestBody requestBody = RequestBody.create(CreateQuizActivity.MEDIA_TYPE, json);
        Request request = new Request.Builder()
                .url("https://quizapi.example/index.php")
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .addHeader("cache-control", "no-cache")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("failure Response", String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and discarded; only the status code matters here.
                response.body().string();

                // Network failures are only logged, but a non-success reply shows a toast on the
                // main thread.
                if(!response.isSuccessful())
                {
                    FriendQuizSummaryActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(FriendQuizSummaryActivity.this.getApplicationContext(), "Please try again later", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void OnBackClick(View v)
    {
        onBackPressed();
    }

    /**
     * Back opens MainActivity and finishes this screen.
     */
    public void onBackPressed()
    {
        openMainActivity();
    }

    private void openMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Starts a new quiz of the user's own and closes this summary.
     */
    public void OnCreateQuizClick(View v)
    {
        Intent intent = new Intent(this, CreateQuizActivity.class);
        startActivity(intent);
        finish();
    }
}
