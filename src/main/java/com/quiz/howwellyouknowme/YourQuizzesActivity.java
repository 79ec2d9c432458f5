/*
 * Shows the quizzes the signed-in user has created, loaded from a JSON web service, as a list with
 * each quiz's players and scores. It also lets the user delete a quiz or share a short link to it.
 * The user id stored in Prefs is read in onCreate and sent with the fetch; getUserQuizzes parses
 * the reply with Gson into userQuizzes, and generateQuizzesLayouts builds one preview view per
 * quiz from that object. Deleting a quiz asks the server first, then removes the quiz from
 * userQuizzes and rebuilds the list. Network callbacks run off the main thread, so every view
 * change and toast is posted with runOnUiThread.
 */
package com.quiz.howwellyouknowme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.pixplicity.easyprefs.library.Prefs;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class YourQuizzesActivity extends Activity {

    /**
     * Container that holds one inflated preview per quiz; it is emptied and refilled on every
     * rebuild.
     */
    private LinearLayout layAllQuizzes;
    /**
     * Stored user id; the fetch request and the answerer filter in generateQuizzesLayouts both use
     * it.
     */
    private String myUserId;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;

    /**
     * Set from the fetch response on an OkHttp thread and read on the UI thread; it stays null
     * until the first successful parse.
     */
    Quizzes userQuizzes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_quizzes);

        layAllQuizzes = findViewById(R.id.layAllQuizzes);
        // Must be read before getUserQuizzes, which sends this value as user_id; an empty string
        // is sent if none is stored.
        myUserId = Prefs.getString("user_id", "");

        // Starts the asynchronous fetch, so the list fills in later; the ad setup below does not
        // wait for it.
        getUserQuizzes();
        adRequest = new AdRequest.Builder().build();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // The ad is only loaded here; displayInterstitialAds shows it later, and only if isLoaded
        // reports it ready.
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so view inflation for this activity goes through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void generateQuizzesLayouts() {

        // Guards calls that arrive before any fetch has parsed.
        if(userQuizzes == null) {
            return;
        }

        // Clears old previews so a rebuild after a delete does not add the quizzes a second time.
        layAllQuizzes.removeAllViews();
        LinearLayout quizPreviewLayout;

        for(Quizzes.Quiz quiz : userQuizzes.quizzes) {

            // Copied to a local per iteration so each click listener below keeps its own quiz's
            // id.
            int selectedQuizId = quiz.quiz_id;

            quizPreviewLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.item_quiz_preview, layAllQuizzes, false);
            final LinearLayout layQuizPlayers = quizPreviewLayout.findViewById(R.id.layQuizPlayers);
            ImageView imgDeleteQuiz = quizPreviewLayout.findViewById(R.id.imgDeleteQuiz);
            ImageView imgPreviewMyQuiz = quizPreviewLayout.findViewById(R.id.imgPreviewMyQuiz);
            Button btnSendToFriends = quizPreviewLayout.findViewById(R.id.btnSendToFriends);

            imgDeleteQuiz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteQuizDialog(selectedQuizId);
                }
            });

            imgPreviewMyQuiz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openQuizPreviewActivity(selectedQuizId, "", "");
                }
            });

            btnSendToFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        generateAndShareLink(selectedQuizId);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });

            TextView txtQuizName = quizPreviewLayout.findViewById(R.id.txtQuizName);
            txtQuizName.setText(quiz.quiz_name);

            // With one entry or fewer, the "no players" panel replaces the header and player list.
            // With two or more, one row is added per entry whose user_id differs from the stored
            // id; for example, three entries where one matches the stored id give two rows.
            if(quiz.user_answerers.size() > 1) {

                LinearLayout quizAnswererRowLayout;
                for(Quizzes.UserAnswerer answerer: quiz.user_answerers) {

                    final String currentUserId = answerer.user_id;
                    final String currentUserName = answerer.user_name;

                    if(!myUserId.equals(currentUserId)) {
                        quizAnswererRowLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.item_quiz_answerer_row, quizPreviewLayout, false);
                        TextView txtPlayerName = quizAnswererRowLayout.findViewById(R.id.txtPlayerName);
                        TextView txtNumAnswers = quizAnswererRowLayout.findViewById(R.id.txtNumAnswers);
                        ImageView imgPreviewQuiz = quizAnswererRowLayout.findViewById(R.id.imgPreviewQuiz);

                        txtPlayerName.setText(answerer.user_name);
                        // Shows the score over the fixed question count, e.g. 7 correct shown
                        // against a per-quiz total of 10 reads "7/10".
                        txtNumAnswers.setText(answerer.num_correct_answers + "/" + Integer.toString(Constants.NUM_QUESTIONS_PER_QUIZ));

                        layQuizPlayers.addView(quizAnswererRowLayout);

                        imgPreviewQuiz.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Passes this answerer's id and name so the preview can show that
                                // player's answers; the owner's own preview button passes empty
                                // strings instead.
                                openQuizPreviewActivity(selectedQuizId, currentUserId, currentUserName);
                            }
                        });
                    }
                }
            } else {
                quizPreviewLayout.findViewById(R.id.layNoPlayers).setVisibility(View.VISIBLE);
                quizPreviewLayout.findViewById(R.id.layQuizPlayersHeader).setVisibility(View.GONE);
                quizPreviewLayout.findViewById(R.id.layQuizPlayers).setVisibility(View.GONE);
            }

            layAllQuizzes.addView(quizPreviewLayout);
        }

    }

    /**
     * Launches the preview screen with the quiz and answerer as extras, plus a flag marking where
     * it came from. The activity finishes before the ad call, so any interstitial shows over the
     * new screen.
     */
    private void openQuizPreviewActivity(int quizId, String answererUserId, String answererName) {
        Intent intent = new Intent(this, YouQuizPreviewActivity.class);
        intent.putExtra("quiz_id", quizId);
        intent.putExtra("answerer_user_id", answererUserId);
        intent.putExtra("name", answererName);
        intent.putExtra("from_your_quizzes", true);

        startActivity(intent);
        finish();
        displayInterstitialAds();
    }

    public void displayInterstitialAds() {

        // The MainActivity check runs first; if it returns false, no ad is shown at all.
        if(!MainActivity.izminaaNSatiOdPustanjeNaUpdate())
            return;

        Random r = new Random();
        // nextInt(2) gives 0 or 1, so this value is 1 or 2 and the ad is attempted about half the
        // time.
        int afisiReklama = r.nextInt(2) + 1;

        if (afisiReklama == 1) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Confirmation before a server-side delete; it cannot be dismissed by tapping outside or back,
     * so only the two buttons close it.
     */
    private void showDeleteQuizDialog(final int selectedQuizId) {
        LovelyStandardDialog dialog = new LovelyStandardDialog(this);
        dialog.setTopColorRes(R.color.colorDialogHeader)
                .setButtonsColorRes(R.color.colorDialogButtons)
                .setIcon(R.drawable.icon_delete_placeholder)
                .setCancelable(false)
                .setTitle("Delete quiz")
                .setMessage("Are you sure you want to delete this quiz ?")
                .setPositiveButton("Delete", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteQuiz(selectedQuizId);
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Builds a long link whose target URL carries the quiz id, owner id and owner name, then asks
     * Firebase Dynamic Links to shorten it. The share chooser opens only after shortening
     * succeeds; a failure shows a toast.
     */
    private void generateAndShareLink(int quiz_id) throws UnsupportedEncodingException {
        String myUsername = Prefs.getString("name", "");
        // Read again from Prefs here, shadowing the field of the same name.
        String myUserId = Prefs.getString("user_id", "");

        // The owner name is inserted raw into this URL; the whole string is then percent-encoded
        // once as the value of the outer link parameter.
        String content = "https://share.quizapp.example/?quiz_id=" + Integer.toString(quiz_id) + "&owner_user_id=" + myUserId + "&owner_name=" + myUsername;
        String link = "https://links.quizapp.example/?link=" + URLEncoder.encode(content, "UTF-8") + "&apn=com.quiz.howwellyouknowme";

        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(Uri.parse(link))
                .buildShortDynamicLink()
                .addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            Uri url = task.getResult().getShortLink();
                            showShareDialog(url.toString());
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Please try again later [9]", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
    }

    private void showShareDialog(String link) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);

        // The chooser lets the user pick any app that accepts plain text.
        startActivity(Intent.createChooser(sendIntent,"Ask friend how well he know you"));
    }

    /**
     * Posts a get_user_quizzes request carrying the stored user id. On success the reply is parsed
     * into userQuizzes and either the previews or the empty-state layout is shown; a failure or
     * non-2xx status shows a toast.
     */
    private void getUserQuizzes() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("method", "get_user_quizzes");
            obj.put("user_id", myUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String json = obj.toString().trim();

        // The JSON body uses the media type defined in CreateQuizActivity.
        RequestBody body = RequestBody.create(CreateQuizActivity.MEDIA_TYPE, json);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://api.quizapp.example/index.php")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("cache-control", "no-cache")

                .build();


        Call call = client.newCall(request);
        // enqueue returns at once; both callbacks run on an OkHttp background thread, hence
        // runOnUiThread for all UI work.
        call.enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                // Something went wrong
                Log.w("failure Response", String.valueOf(e.getMessage()));

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Please try again later", Toast.LENGTH_SHORT).show();

                    }
                });
            }

            public void onResponse(Call call, Response response) throws IOException {

                // Read before the status check because string() consumes the body and can be
                // called only once.
                final String myResponse = response.body().string();

                if (response.isSuccessful()) {

                    try {
                        Gson g = new Gson();

                        // The assignment happens on the background thread, before the runnable
                        // that reads it is posted.
                        userQuizzes = g.fromJson(myResponse, Quizzes.class);
                        runOnUiThread(new Runnable() {

                            public void run() {

                                // An empty quizzes list shows the no-quizzes panel instead of
                                // building previews.
                                if(userQuizzes.quizzes.size() > 0) {

                                    generateQuizzesLayouts();

                                } else {

                                    LinearLayout layNoQuizzes = findViewById(R.id.layNoQuizzes);
                                    layNoQuizzes.setVisibility(View.VISIBLE);

                                }
                            }

                        });

                    } catch (Exception e) {
                        // Parse errors are only printed; the user sees neither a list nor a toast
                        // in that case.
                        e.printStackTrace();
                    }

                } else {

                    runOnUiThread(new Runnable() {
                        public void run() {

                            Toast.makeText(getApplicationContext(), "Please try again later", Toast.LENGTH_SHORT).show();

                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the server to delete the quiz and expects a JSON reply with a boolean "result". If it
     * is true, the quiz is removed from userQuizzes and the list is rebuilt; otherwise a toast is
     * shown.
     */
    private void deleteQuiz(final int selectedQuizId) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("method", "delete_quiz");
            obj.put("quiz_id", selectedQuizId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String json = obj.toString().trim();

        RequestBody body = RequestBody.create(CreateQuizActivity.MEDIA_TYPE, json);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://api.quizapp.example/index.php")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("cache-control", "no-cache")

                .build();


        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                // Something went wrong
                Log.w("failure Response", String.valueOf(e.getMessage()));

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Please try again later", Toast.LENGTH_SHORT).show();

                    }
                });
            }

            public void onResponse(Call call, Response response) throws IOException {

                final String myResponse = response.body().string();

                if (response.isSuccessful()) {

                    try {
                        JSONObject data = new JSONObject(myResponse);

                        // getBoolean throws if the key is missing or not a boolean; the catch
                        // below only prints it.
                        Boolean result = data.getBoolean("result");
                        if(result) {
                            // Removes the first quiz with this id; quiz_id is an Integer, so ==
                            // here unboxes it and compares by value.
                            for(Quizzes.Quiz quiz: userQuizzes.quizzes) {
                                if(quiz.quiz_id == selectedQuizId) {
                                    userQuizzes.quizzes.remove(quiz);
                                    // Leaving the loop right after remove is needed; iterating
                                    // further over the modified ArrayList would throw
                                    // ConcurrentModificationException.
                                    break;
                                }
                            }

                            // The list was changed on this background thread; the rebuild is
                            // posted so the views are touched only on the main thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    generateQuizzesLayouts();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Please try again later[8]", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {

                    runOnUiThread(new Runnable() {
                        public void run() {

                            Toast.makeText(getApplicationContext(), "Please try again later[7]", Toast.LENGTH_SHORT).show();

                        }
                    });
                }
            }
        });
    }

    /**
     * Back always opens MainActivity and finishes this screen, instead of returning to whatever
     * screen was below it.
     */
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Public with a single View parameter, the form an XML onClick handler takes; it opens quiz
     * creation and closes this list.
     */
    public void onCreateNewQuizClick(View view) {
        startActivity(new Intent(this, CreateQuizActivity.class));
        finish();
    }

    /**
     * Gson model of the get_user_quizzes reply; field names must match the JSON keys exactly,
     * since no naming annotations are used.
     */
    public class Quizzes {
        public ArrayList<Quiz> quizzes = new ArrayList<>();

        public class Quiz {
            /**
             * Boxed Integer, so a missing id in the JSON leaves null, and the == comparison in
             * deleteQuiz would then throw on unboxing.
             */
            public Integer quiz_id;
            public String quiz_name;
            public ArrayList<UserAnswerer> user_answerers = new ArrayList<>();
        }

        public class UserAnswerer {
            public String user_id;
            public String user_name;
            /**
             * Boxed as well; a null value is shown as "null" in the score text.
             */
            public Integer num_correct_answers;
        }
    }
}
