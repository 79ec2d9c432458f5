/*
 * Shows a finished quiz's name and a list of each question with the owner's correct answer and
 * image, then produces a short share link for it. When `save_quiz` is true, the quiz is first
 * posted to the server and the returned id feeds the link. Otherwise the link is built straight
 * from `quiz.id`. Sending and copying work only once the link exists, and either one marks the
 * quiz as shared. Pressing back asks the user to share unless that has already happened.
 */
package com.quiz.howwellyouknowme;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.pixplicity.easyprefs.library.Prefs;
import com.quiz.howwellyouknowme.objects.Quiz;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class YourQuizSummaryActivity extends Activity {
    private TextView txtQuizUrl;
    /**
     * Set only after a successful link build, and that same step turns `isShareLinkGenerated` on.
     */
    private Uri shortShareLink;
    private boolean isShareLinkGenerated;
    /**
     * -1 means the server has not returned an id, so `generateShareLink` falls back to `quiz.id`.
     */
    private Integer quizID = -1;
    private TextView txtQuizName;
    private Quiz quiz;
    private boolean saveQuizToDB;
    /**
     * Keeps repeated back presses from stacking several share dialogs.
     */
    private boolean isQuitQuizDialogVisible;
    private boolean isQuizShared;
    private LinearLayout layQuizPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_quiz_summary);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            quiz = extras.getParcelable("quiz");
            // Defaults to true, so callers that pass no flag upload the quiz.
            saveQuizToDB = extras.getBoolean("save_quiz", true);
        }
        isShareLinkGenerated = false;
        isQuitQuizDialogVisible = false;
        isQuizShared = false;

        txtQuizUrl = findViewById(R.id.txtQuizUrl);
        txtQuizName = findViewById(R.id.txtQuizName);
        layQuizPreview = findViewById(R.id.layQuizPreview);

        // Adds underline to the existing paint flags without clearing the others.
        txtQuizUrl.setPaintFlags(txtQuizUrl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtQuizName.setText(quiz.quiz_name);

        populateQuizPreview();

        // Exactly one path reaches `generateShareLink`: directly here, or after the save response
        // supplies an id.
        if (saveQuizToDB) {
            saveQuizToDatabase();
        } else {
            try {
                generateShareLink();
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a long link embedding the quiz id, the stored owner id and the owner name, then asks
     * Firebase Dynamic Links to shorten it.
     */
    private void generateShareLink() throws UnsupportedEncodingException {
        String owner_name = Prefs.getString("name", "");
        String userId = Prefs.getString("user_id","");

        int quizNumID;

        if (quizID != -1) {
            quizNumID = quizID;
        } else {
            quizNumID = quiz.id;
        }

        // The inner quiz URL is UTF-8 encoded as a whole so its own `&` separators stay inside the
        // `link` parameter.
        String dynamicLink = "https://quizlinks.example/?link=" + URLEncoder.encode("https://quizshare.example/quiz/?quiz_id=" + quizNumID + "&owner_user_id=" + userId + "&owner_name=" + owner_name,"UTF-8")
                + "&apn=com.quiz.howwellyouknowme";

        // A listener registered with the activity runs on the main thread and is dropped when the
        // activity stops, so a result arriving after that is lost.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(Uri.parse(dynamicLink))
                .buildShortDynamicLink()
                .addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            shortShareLink = task.getResult().getShortLink();

                            txtQuizUrl.setText(shortShareLink.toString());
                            isShareLinkGenerated = true;
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Please try again later[2]", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Adds one preview row per question, in list order, numbered from 1.
     */
    private void populateQuizPreview() {
        int questionNum = 1;
        for (Quiz.Question question : quiz.questions) {
            String correctAnswer = "";
            String correctImage = "";
            for (Quiz.Answer answer : question.answers) {
                // If several answers are marked owner-correct, the last one wins. If none is, the
                // text and image stay empty.
                if (answer.isOwnerCorrectAnswer) {
                    correctAnswer = answer.text;
                    correctImage = answer.image;
                }
            }

            LinearLayout previewQuestion = (LinearLayout) getLayoutInflater().inflate(R.layout.item_question_preview, null);
            ImageView imgImage = previewQuestion.findViewById(R.id.imgImage);
            TextView txtQuestion = previewQuestion.findViewById(R.id.txtQuestion);
            TextView txtAnswer = previewQuestion.findViewById(R.id.txtAnswer);

            txtQuestion.setText(Integer.toString(questionNum) + ". " + question.question);
            txtAnswer.setText(correctAnswer);

            Glide.with(this)
                    .load("https://quizserver.example/quiz/images/" + correctImage)
                    .apply(RequestOptions.centerCropTransform()
                            .placeholder(R.drawable.img_notloaded)
                            .error(R.drawable.img_error)
                            .priority(Priority.HIGH)

                    )
                    .into(imgImage);

            layQuizPreview.addView(previewQuestion);
            questionNum++;
        }
    }

    /**
     * Does nothing until the short link exists. Once it does, it opens a share chooser with the
     * link as plain text.
     */
    public void onSendToFriendsClick(View v) throws UnsupportedEncodingException {
        if(isShareLinkGenerated) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shortShareLink.toString());
            startActivity(Intent.createChooser(sendIntent, "Ask friend how well he know you"));

            // Marked as shared as soon as the chooser opens, whether or not anything is sent.
            isQuizShared = true;
        }
    }

    /**
     * Uploads the whole quiz and, from the server's reply, takes the new id that drives the share
     * link.
     */
    private void saveQuizToDatabase() {

        if (quiz == null)
            return;

        OkHttpClient client = new OkHttpClient();

        Gson gson = new Gson();
        // The `Quiz` object itself carries the method name, so it is serialized as the full
        // request body.
        quiz.method = "save_new_quiz";
        String jsonRequest = gson.toJson(quiz).trim();
        RequestBody body = RequestBody.create(CreateQuizActivity.MEDIA_TYPE, jsonRequest);

        Request.Builder requestBuilder = new Request.Builder();

        Request request = requestBuilder.url("https://quizserver.example/quiz/index.php")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("cache-control", "no-cache")
                .build();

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

                String jsonResponse = response.body().string();

                if (response.isSuccessful()) {

                    try {

                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        // `getInt` throws when `quiz_id` is missing; the outer catch then only
                        // logs, and no link is built.
                        quizID = jsonObject.getInt("quiz_id");

                        try {
                            // A returned id of -1 skips link generation entirely.
                            if (quizID != -1) {
                                generateShareLink();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    } catch (Exception ex) {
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

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Copies the short link once it exists and counts that as sharing.
     */
    public void onCopyToClipboardsClick(View v) {
        if(isShareLinkGenerated) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Trivco", shortShareLink.toString());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(this, "Link to quiz copied to clipboard", Toast.LENGTH_SHORT).show();

            isQuizShared = true;
        }
    }

    /**
     * Leaves at once if the quiz was shared. Otherwise it shows a single share reminder whose
     * buttons and cancel all clear the visible flag.
     */
    private void showShareIsImportantDialog() {
        if (isQuizShared) {
            openYourQuizzesActivity();
            return;
        }

        // Ignores repeated back presses while the reminder is already open.
        if (isQuitQuizDialogVisible) {
            return;
        }

        new LovelyStandardDialog(YourQuizSummaryActivity.this)
                .setTopColorRes(R.color.colorDialogHeader)
                .setButtonsColorRes(R.color.colorDialogButtons)
                .setIcon(R.drawable.icon_exclamation_mark)
                .setCancelable(true)
                .setTitle("Share quiz")
                .setMessage("If you don't share quiz with your friends you will not got any feedback ")
                .setPositiveButton("Share now", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // "Share now" delegates to `onSendToFriendsClick`, which does nothing if
                        // the link is not ready yet.
                        isQuitQuizDialogVisible = false;
                        try {
                            onSendToFriendsClick(null);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Share later", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isQuitQuizDialogVisible = false;
                        openYourQuizzesActivity();
                    }
                })
                .show()
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isQuitQuizDialogVisible = false;
                    }
                });

        // Set after `show()`. Any button tap or cancel resets it, so the next back press can show
        // the dialog again.
        isQuitQuizDialogVisible = true;

    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it goes through the share reminder.
        showShareIsImportantDialog();
    }

    /**
     * Opens the quiz list and finishes this screen so back will not return here.
     */
    private void openYourQuizzesActivity() {
        Intent i = new Intent(this, YourQuizzesActivity.class);
        startActivity(i);
        finish();
    }
}
