/*
 * Robolectric end-to-end tests that drive the quiz app's activities through their views and
 * dialogs against the in-process QuizServer. The user_id and name saved in Prefs by user() decide
 * whose side the app shows, so a test switches between owner and friend by rewriting them. Server
 * state lasts for the whole JVM, so each test uses its own owner id, and one test's quizzes stay
 * out of another's lists. Server replies arrive on OkHttp's threads, so every check that depends
 * on them goes through waitUntil. nextStarted and startNext follow the app from screen to screen:
 * they take the intent the current activity started and launch it as a new activity.
 */
package com.quiz.howwellyouknowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.pixplicity.easyprefs.library.Prefs;
import com.quiz.howwellyouknowme.objects.Quiz;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import quizserver.QuizServer;

@RunWith(RobolectricTestRunner.class)
public class QuizAppTest {
    // YourQuizSummaryActivity's link service and share URL
    private static final String OWN_LINK_SERVICE = "https://quizlinks.example/?link=";
    private static final String OWN_SHARE_URL = "https://quizshare.example/quiz/?";

    @Before
    public void startServer() throws Exception {
        // Only the first call in the JVM binds the server. Later calls return at once, so quizzes
        // and picks saved by earlier tests are still there.
        QuizServer.start();
    }

    @Test
    public void firstStartGivesAnIdAsksTheNameAndOpensTheMenu() {
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertFalse(Prefs.getString("user_id", "").isEmpty());

        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty name must be refused: the dialog stays open and no name is stored until a
        // non-empty one is confirmed.
        confirm(nameDialog, "");
        assertTrue(nameDialog.isShowing());
        assertEquals("", Prefs.getString("name", ""));
        confirm(nameDialog, "Maria");
        assertFalse(nameDialog.isShowing());
        assertEquals("Maria", Prefs.getString("name", ""));

        // The menu is the content view's first child. Its child 0 opens CreateQuizActivity and its
        // child 1 opens YourQuizzesActivity.
        ViewGroup menu = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        menu.getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so the second assertion sees only
        // the intent from the second click.
        assertEquals(CreateQuizActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu.getChildAt(1).performClick();
        assertEquals(YourQuizzesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createQuizTakesTenDifferentServerQuestionsAndOpensTheSummary() throws Exception {
        user("owner2", "Ana");
        // This first instance only checks cancelling. Whatever dialog the back key leaves as the
        // latest is closed with the back key, then OnBackClick must show "Cancel quiz?", whose
        // positive button returns to MainActivity.
        CreateQuizActivity cancelled = start(CreateQuizActivity.class, new Intent());
        cancelled.onBackPressed();
        backOut(ShadowAlertDialog.getLatestAlertDialog());
        cancelled.OnBackClick(null);
        AlertDialog cancelDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(cancelDialog.isShowing());
        assertEquals("Cancel quiz?", text(cancelDialog.getWindow().getDecorView(), android.R.id.title));
        click(cancelDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(cancelled).getNextStartedActivity().getComponent().getClassName());

        CreateQuizActivity create = start(CreateQuizActivity.class, new Intent());
        waitUntil(() -> text(create, R.id.txtQuestion).startsWith("1. "));
        ((TextView) create.findViewById(R.id.txtQuestion)).setText("");
        create.OnSwapQuestionClick(null);
        waitUntil(() -> text(create, R.id.txtQuestion).startsWith("1. "));

        AlertDialog nameDialog = answerTenQuestions(create);
        EditText name = nameDialog.findViewById(android.R.id.edit);
        // The suggested quiz name must contain only letters, digits and spaces. "Bad name?" fails
        // the filter because of its question mark.
        assertTrue(name.getText().toString().matches("^[a-zA-Z0-9 ]+$"));
        confirm(nameDialog, "Bad name?");
        assertTrue(nameDialog.isShowing());
        assertEquals("Please enter valid quiz name", name.getError().toString());
        confirm(nameDialog, "Quiz two");

        Intent summary = nextStarted(create, YourQuizSummaryActivity.class);
        Quiz quiz = summary.getParcelableExtra("quiz");
        assertEquals("Quiz two", quiz.quiz_name);
        assertEquals("owner2", quiz.owner_id);
        // Ten distinct ids in the set prove that no question repeated across the ten the server
        // handed out.
        Set<Integer> questionIds = new HashSet<>();
        for (Quiz.Question question : quiz.questions) {
            questionIds.add(question.id);
            // answerTenQuestions always picks the first answer, so answer 0 must carry the owner's
            // mark on every question.
            assertTrue(question.answers.get(0).isOwnerCorrectAnswer);
        }
        assertEquals(10, questionIds.size());
    }

    @Test
    public void summarySavesTheQuizPreviewsItAndSharesItsLink() throws Exception {
        user("owner3", "Ana");
        YourQuizSummaryActivity summary = newQuiz("Quiz three");
        String link = text(summary, R.id.txtQuizUrl);
        // ReflectionHelpers reads the field by name regardless of its access, giving the id that
        // save_new_quiz returned.
        int quizId = ReflectionHelpers.getField(summary, "quizID");
        // DynamicLink.Builder derives the short link from the long link alone, so rebuilding it
        // from the same inputs must give the same string.
        assertEquals(shortLink(OWN_LINK_SERVICE, OWN_SHARE_URL, quizId, "owner3"), link);

        Quiz quiz = summary.getIntent().getParcelableExtra("quiz");
        LinearLayout preview = summary.findViewById(R.id.layQuizPreview);
        assertEquals(10, preview.getChildCount());
        for (int i = 0; i < 10; i++) {
            // Each preview row shows "n. " plus the question text and the answer the owner picked,
            // which is always answer 0 here.
            assertEquals((i + 1) + ". " + quiz.questions.get(i).question, text(preview.getChildAt(i), R.id.txtQuestion));
            assertEquals(quiz.questions.get(i).answers.get(0).text, text(preview.getChildAt(i), R.id.txtAnswer));
        }

        // The first back press's dialog is closed with the back key. The second press must then
        // bring up "Share quiz", whose negative button goes on to YourQuizzesActivity.
        summary.onBackPressed();
        backOut(ShadowAlertDialog.getLatestAlertDialog());
        summary.onBackPressed();
        AlertDialog shareDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shareDialog.isShowing());
        assertEquals("Share quiz", text(shareDialog.getWindow().getDecorView(), android.R.id.title));
        click(shareDialog, AlertDialog.BUTTON_NEGATIVE);
        nextStarted(summary, YourQuizzesActivity.class);

        summary.onCopyToClipboardsClick(null);
        ClipboardManager clipboard = (ClipboardManager) summary.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        summary.onSendToFriendsClick(null);
        // The link sent to friends is the EXTRA_TEXT of the intent wrapped in a chooser.
        assertEquals(link, sharedLink(summary));
    }

    @Test
    public void yourQuizzesListsFriendsScoresSharesPreviewsAndDeletes() throws Exception {
        // quizAnsweredByBob ends with Prefs set back to owner4, so the list shows that owner's
        // quizzes.
        int quizId = quizAnsweredByBob("owner4", "Quiz four");
        YourQuizzesActivity list = yourQuizzes();
        View quizRow = ((ViewGroup) list.findViewById(R.id.layAllQuizzes)).getChildAt(0);
        assertEquals("Quiz four", text(quizRow, R.id.txtQuizName));
        ViewGroup players = quizRow.findViewById(R.id.layQuizPlayers);
        // The server lists the owner first in user_answerers, yet only Bob's row must be drawn.
        assertEquals(1, players.getChildCount());
        assertEquals("Bob", text(players.getChildAt(0), R.id.txtPlayerName));
        // Bob picks the owner's answer only on odd questions (1, 3, 5, 7, 9), which gives 5 of 10.
        assertEquals("5/10", text(players.getChildAt(0), R.id.txtNumAnswers));

        quizRow.findViewById(R.id.btnSendToFriends).performClick();
        // The list builds its share link from a different link service and share URL than the
        // summary does, so those two are passed here instead of the constants.
        assertEquals(shortLink("https://links.quizapp.example/?link=", "https://share.quizapp.example/?", quizId, "owner4"), sharedLink(list));

        players.getChildAt(0).findViewById(R.id.imgPreviewQuiz).performClick();
        Intent friendPreview = nextStarted(list, YouQuizPreviewActivity.class);
        assertEquals(quizId, friendPreview.getIntExtra("quiz_id", -1));
        // Previewing from a player's row passes that player's user id. Previewing the owner's own
        // quiz passes an empty one, as the next two lines check.
        assertEquals("friend", friendPreview.getStringExtra("answerer_user_id"));
        quizRow.findViewById(R.id.imgPreviewMyQuiz).performClick();
        assertEquals("", nextStarted(list, YouQuizPreviewActivity.class).getStringExtra("answerer_user_id"));

        YourQuizzesActivity again = yourQuizzes();
        ((ViewGroup) again.findViewById(R.id.layAllQuizzes)).getChildAt(0).findViewById(R.id.imgDeleteQuiz).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> ((ViewGroup) again.findViewById(R.id.layAllQuizzes)).getChildCount() == 0);
    }

    @Test
    public void previewShowsTheOwnersAnswersAndTheFriendsPicks() throws Exception {
        // The link is computed before any preview, from the id of the quiz Bob answered.
        String link = shortLink(OWN_LINK_SERVICE, OWN_SHARE_URL, quizAnsweredByBob("owner5", "Quiz five"), "owner5");
        YourQuizzesActivity list = yourQuizzes();
        View quizRow = ((ViewGroup) list.findViewById(R.id.layAllQuizzes)).getChildAt(0);

        quizRow.findViewById(R.id.imgPreviewMyQuiz).performClick();
        YouQuizPreviewActivity own = startNext(list, YouQuizPreviewActivity.class);
        for (int n = 1; n <= 10; n++) {
            TableRow answers = previewQuestion(own, n);
            assertEquals(R.drawable.button_answer_correct, background(answers.getChildAt(0)));
            own.OnNextQuestionClick(null);
        }
        YourQuizSummaryActivity summary = startNext(own, YourQuizSummaryActivity.class);
        // After the tenth question the owner's preview leads to the summary, which must show the
        // same quiz's link, so no second quiz id is made.
        waitUntil(() -> link.equals(text(summary, R.id.txtQuizUrl)));

        list = yourQuizzes();
        ((ViewGroup) ((ViewGroup) list.findViewById(R.id.layAllQuizzes)).getChildAt(0).findViewById(R.id.layQuizPlayers))
                .getChildAt(0).findViewById(R.id.imgPreviewQuiz).performClick();
        YouQuizPreviewActivity friends = startNext(list, YouQuizPreviewActivity.class);
        for (int n = 1; n <= 10; n++) {
            TableRow answers = previewQuestion(friends, n);
            assertEquals(R.drawable.button_answer_correct, background(answers.getChildAt(0)));
            // Bob picked answer 1 on even questions, so it is marked wrong there. On odd questions
            // it has no background, which background() reports as 0.
            assertEquals(n % 2 == 0 ? R.drawable.button_answer_wrong : 0, background(answers.getChildAt(1)));
            friends.OnNextQuestionClick(null);
        }
        FriendQuizSummaryActivity score = startNext(friends, FriendQuizSummaryActivity.class);
        assertEquals("5/10", text(score, R.id.txtAnswersScore));
        // From the owner's preview the heading names the answerer. After the friend plays (below)
        // it names the owner's questions instead.
        assertEquals("Bob's answers", text(score, R.id.txtQuizOwner));
    }

    @Test
    public void friendAnswersASharedQuizOnceAndSeesTheScore() throws Exception {
        user("owner6", "Ana");
        int quizId = ReflectionHelpers.getField(newQuiz("Quiz six"), "quizID");
        user("friend", "Bob");
        FriendQuizSummaryActivity score = answerAsFriend(quizId, "owner6");
        assertEquals("5/10", text(score, R.id.txtAnswersScore));
        assertEquals("Ana's questions", text(score, R.id.txtQuizOwner));
        // Bob's answers must be on the server before the link is reopened; otherwise
        // quiz_already_played_by_player would still answer false.
        waitForServer("owner6");

        AnswerFriendQuizzActivity again = startNext(openLink(quizId, "owner6"), AnswerFriendQuizzActivity.class);
        // A second visit is turned back to MainActivity with a toast.
        nextStarted(again, MainActivity.class);
        waitUntil(() -> "You have already answered this quiz".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void interstitialAdsLoadButNoneShowsWithoutAnAd() {
        user("owner7", "Ana");
        // The MainActivity check must hold true in this environment before the ad calls are made.
        assertTrue(MainActivity.izminaaNSatiOdPustanjeNaUpdate());
        CreateQuizActivity create = start(CreateQuizActivity.class, new Intent());
        YourQuizzesActivity list = start(YourQuizzesActivity.class, new Intent());
        // Ten calls on each screen must start no activity when no ad is loaded.
        for (int i = 0; i < 10; i++) {
            create.displayInterstitialAds();
            list.displayInterstitialAds();
        }
        assertNull(shadowOf(create).getNextStartedActivity());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void gamePreferencesKeepTheirValuesUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        GamePreferences.saveIsShownOnCancelDialog(context, true);
        GamePreferences.saveLastDateAdShown(context);
        GamePreferences.saveNumGameLaunch(context, 7);
        GamePreferences.saveIsFiveStarRating(context, true);
        assertTrue(GamePreferences.restoreShownOnCancelDialog(context));
        assertTrue(GamePreferences.restoreLastDateAdShown(context).getTime() > 0);
        assertEquals(7, GamePreferences.restoreNumGameLaunch(context));
        assertTrue(GamePreferences.restoreIsFiveStarRating(context));
        // The launch count is kept in the "game_info" preferences file under num_launch.
        assertTrue(context.getSharedPreferences("game_info", Context.MODE_PRIVATE).contains("num_launch"));

        // Clearing resets all four values, but the launch count goes back to 1, not 0, and the ad
        // date goes back to time 0.
        GamePreferences.clearHighScore(context);
        assertFalse(GamePreferences.restoreShownOnCancelDialog(context));
        assertEquals(0, GamePreferences.restoreLastDateAdShown(context).getTime());
        assertEquals(1, GamePreferences.restoreNumGameLaunch(context));
        assertFalse(GamePreferences.restoreIsFiveStarRating(context));
    }

    @Test
    public void noQuizzesShowsLayNoQuizzes() throws Exception {
        user("nobody", "Ana");
        YourQuizzesActivity list = start(YourQuizzesActivity.class, new Intent());
        // With no quizzes for "nobody", the layNoQuizzes view must become visible.
        waitUntil(() -> list.findViewById(R.id.layNoQuizzes).getVisibility() == View.VISIBLE);
    }

    @Test
    public void failedCallSaysPleaseTryAgainLater() throws Exception {
        user("owner9", "Ana");
        // The server's quiz ids start at 1, so quiz 0 is never found and any call naming it gets a
        // 404 with "{}".
        Intent preview = new Intent().putExtra("quiz_id", 0).putExtra("answerer_user_id", "").putExtra("from_your_quizzes", true);
        start(YouQuizPreviewActivity.class, preview).OnNextQuestionClick(null);
        waitUntil(() -> "Please try again later".equals(ShadowToast.getTextOfLatestToast()));

        // Saving a new quiz with no network: a proxy that refuses every connection
        ShadowToast.reset();
        ProxySelector direct = ProxySelector.getDefault();
        // OkHttp uses the default ProxySelector when none is set. Pointing it at loopback port 1
        // makes every connection fail, so saving the quiz errors out.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)));
        try {
            start(YourQuizSummaryActivity.class, new Intent().putExtra("quiz", new Quiz()));
            waitUntil(() -> "Please try again later".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The selector is restored even if the wait fails, so later tests can reach the
            // server.
            ProxySelector.setDefault(direct);
        }
    }

    // The owner makes and saves a quiz, and Bob answers it through its link; returns the quiz id
    private static int quizAnsweredByBob(String owner, String quizName) throws Exception {
        user(owner, "Ana");
        int quizId = ReflectionHelpers.getField(newQuiz(quizName), "quizID");
        user("friend", "Bob");
        // Bob must answer while his own Prefs are set, because the app sends his id and name from
        // there.
        answerAsFriend(quizId, owner);
        waitForServer(owner);
        // Prefs are switched back so the caller sees the owner's side.
        user(owner, "Ana");
        return quizId;
    }

    // CreateQuizActivity as MainActivity opens it, through to the saved quiz's summary with its link made
    private static YourQuizSummaryActivity newQuiz(String quizName) throws Exception {
        CreateQuizActivity create = start(CreateQuizActivity.class, new Intent());
        confirm(answerTenQuestions(create), quizName);
        YourQuizSummaryActivity summary = startNext(create, YourQuizSummaryActivity.class);
        // A non-empty link means the save_new_quiz reply has arrived and the short link has been
        // made.
        waitUntil(() -> !text(summary, R.id.txtQuizUrl).isEmpty());
        return summary;
    }

    // The owner picks each question's first answer, tapping it twice; returns the quiz-name dialog
    private static AlertDialog answerTenQuestions(CreateQuizActivity create) throws Exception {
        for (int n = 1; n <= 10; n++) {
            String number = n + ". ";
            // Waiting for "n. " makes sure the taps land on question n and not on the one before
            // it.
            waitUntil(() -> text(create, R.id.txtQuestion).startsWith(number));
            View first = ((TableRow) ((TableLayout) create.findViewById(R.id.table_main)).getChildAt(0)).getChildAt(0);
            first.performClick();
            first.performClick();
        }
        // The main looper's clock moves 100 ms ahead, so anything the tenth pick posts with a
        // delay runs before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // The friend opens the shared link, backs out of the cancel dialog, and picks the owner's answer on odd
    // questions only, each pick marked
    private static FriendQuizSummaryActivity answerAsFriend(int quizId, String owner) throws Exception {
        AnswerFriendQuizzActivity answer = startNext(openLink(quizId, owner), AnswerFriendQuizzActivity.class);
        answer.onBackPressed();
        // The back key's dialog is closed with the back key. OnBackClick's dialog must then be
        // showing, and its negative button keeps the friend in the quiz.
        backOut(ShadowAlertDialog.getLatestAlertDialog());
        answer.OnBackClick(null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        for (int n = 1; n <= 10; n++) {
            String number = n + ". ";
            waitUntil(() -> text(answer, R.id.txtQuestion).startsWith(number));
            TableRow answers = (TableRow) ((TableLayout) answer.findViewById(R.id.table_main)).getChildAt(0);
            // n = 1 gives pick 0 (the owner's answer) and n = 2 gives pick 1, and so on
            // alternately.
            int pick = n % 2 == 0 ? 1 : 0;
            answers.getChildAt(pick).performClick();
            assertEquals(R.drawable.button_answer_correct, background(answers.getChildAt(0)));
            // After a pick, the owner's answer is always shown as correct, and a differing pick is
            // shown as wrong.
            assertEquals(pick == 1 ? R.drawable.button_answer_wrong : R.drawable.button_answer_correct, background(answers.getChildAt(pick)));
            // A second of looper time lets the app move on to the next question.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return startNext(answer, FriendQuizSummaryActivity.class);
    }

    private static MainActivity openLink(int quizId, String owner) {
        // This is the share URL format the app opens, carrying quiz_id, owner_user_id and
        // owner_name.
        Uri link = Uri.parse("https://quizshare.example/quiz/?quiz_id=" + quizId + "&owner_user_id=" + owner + "&owner_name=Ana");
        return start(MainActivity.class, new Intent(Intent.ACTION_VIEW, link));
    }

    // YourQuizzesActivity as MainActivity opens it, once its list is drawn
    private static YourQuizzesActivity yourQuizzes() throws Exception {
        YourQuizzesActivity list = start(YourQuizzesActivity.class, new Intent());
        // The list is ready once at least one quiz row has been added.
        waitUntil(() -> ((ViewGroup) list.findViewById(R.id.layAllQuizzes)).getChildCount() > 0);
        return list;
    }

    // Question n of a preview, after its answers are marked
    private static TableRow previewQuestion(YouQuizPreviewActivity preview, int n) throws Exception {
        waitUntil(() -> text(preview, R.id.txtQuestion).startsWith(n + ". "));
        // A second of looper time lets the preview mark the answers after the question text
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (TableRow) ((TableLayout) preview.findViewById(R.id.table_main)).getChildAt(0);
    }

    // The friend's picks and name reach the server on OkHttp's threads: wait till the owner's list has them
    private static void waitForServer(String owner) throws Exception {
        OkHttpClient client = new OkHttpClient();
        // This is the same get_user_quizzes call the app makes, sent with the app's MEDIA_TYPE
        // from a client of its own.
        RequestBody body = RequestBody.create(CreateQuizActivity.MEDIA_TYPE, "{\"method\":\"get_user_quizzes\",\"user_id\":\"" + owner + "\"}");
        Request request = new Request.Builder().url("https://quizserver.example/quiz/index.php").post(body).build();
        waitUntil(() -> {
            try {
                String quizzes = client.newCall(request).execute().body().string();
                // The name comes from send_notification_to_owner and the count from
                // save_quiz_answers. An IOException just counts as not yet, so polling continues.
                return quizzes.contains("\"Bob\"") && quizzes.contains("\"num_correct_answers\":5");
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    // The short link made for the share URL that holds the quiz id
    private static String shortLink(String linkService, String shareUrl, int quizId, String owner) throws Exception {
        String content = shareUrl + "quiz_id=" + quizId + "&owner_user_id=" + owner + "&owner_name=Ana";
        // The long link is the link service plus the URL-encoded share URL plus the package name
        // as apn.
        Uri longLink = Uri.parse(linkService + URLEncoder.encode(content, "UTF-8") + "&apn=com.quiz.howwellyouknowme");
        // getResult can be called at once because buildShortDynamicLink returns an already
        // completed Task.
        return FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(longLink).buildShortDynamicLink()
                .getResult().getShortLink().toString();
    }

    private static String sharedLink(Activity activity) throws Exception {
        // Peeking leaves the intent in place for getNextStartedActivity to take below.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static int background(View view) {
        // Gives the drawable resource id Robolectric recorded for the view's background, or 0 when
        // the view has none.
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static void user(String userId, String name) {
        Prefs.putString("user_id", userId);
        Prefs.putString("name", name);
    }

    // Types the text into a LovelyTextInputDialog and presses its confirm button
    private static void confirm(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    // Leaves a dialog with the back key instead of its buttons
    private static void backOut(AlertDialog dialog) {
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent nextStarted(Activity from, Class<? extends Activity> type) throws Exception {
        // Waiting with peek does not consume the intent. The get below does, so the next call sees
        // the next started activity.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T startNext(Activity from, Class<T> type) throws Exception {
        return start(type, nextStarted(from, type));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Idles the main looper while the server's answers come back on OkHttp's threads
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // This runs at most 500 rounds of idling plus a 10 ms sleep, about five seconds, and stops
        // as soon as the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more, so a wait that runs out fails the test here.
        assertTrue(condition.getAsBoolean());
    }
}
