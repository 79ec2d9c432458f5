// Stand-in for the app's quiz server (api.quizapp.example, quizapi.example, quizserver.example), which can't be
// had: its one JSON API whatever the path, kept in memory, over HTTPS on 127.0.0.1:443 with the build's
// self-signed key (stubs/hosts points the host names here). Questions come from questions.json beside it;
// every answer image is blank.png. The tests start it once in their JVM with QuizServer.start().
package quizserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class QuizServer {
    private static final Logger LOG = Logger.getLogger("QuizServer");

    private final List<JsonObject> questionBank = new ArrayList<>();
    private final Set<String> images = new HashSet<>();
    private final byte[] blankPng;
    private final Map<Integer, JsonObject> quizzes = new LinkedHashMap<>();
    // quiz id -> answerer's user id -> question id -> chosen answer id
    private final Map<Integer, Map<String, Map<Integer, Integer>>> picks = new HashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private final Random random = new Random();
    private int nextQuizId = 1;

    // Starts the server once per JVM: the key store is the one the JVM trusts (javax.net.ssl.trustStore)
    public static synchronized void start() throws Exception {
        if (System.getProperty("quizserver.started") != null) {
            return;
        }
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        QuizServer quizServer = new QuizServer();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", quizServer::handle);
        server.start();
        System.setProperty("quizserver.started", "true");
    }

    private QuizServer() throws IOException {
        try (InputStream in = QuizServer.class.getResourceAsStream("/questions.json")) {
            for (JsonElement question : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                questionBank.add(question.getAsJsonObject());
                for (JsonElement answer : question.getAsJsonObject().getAsJsonArray("answers")) {
                    images.add(answer.getAsJsonObject().get("image").getAsString());
                }
            }
        }
        try (InputStream in = QuizServer.class.getResourceAsStream("/blank.png")) {
            blankPng = in.readAllBytes();
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        byte[] body;
        if (path.contains("/images/")) {
            boolean known = images.contains(path.substring(path.lastIndexOf('/') + 1));
            status = known ? 200 : 404;
            body = known ? blankPng : new byte[0];
        } else {
            JsonElement answer;
            try {
                answer = call(JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
                status = answer == null ? 404 : 200;
            } catch (RuntimeException e) {
                answer = null;
                status = 400;
            }
            body = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // One call of the API; null when the question or quiz asked for isn't there
    private JsonElement call(JsonObject request) {
        String method = request.get("method").getAsString();
        if (method.equals("get_random_question")) {
            Set<Integer> chosen = new HashSet<>();
            for (JsonElement id : request.getAsJsonArray("ids")) {
                chosen.add(id.getAsInt());
            }
            List<JsonObject> left = new ArrayList<>();
            for (JsonObject question : questionBank) {
                if (!chosen.contains(question.get("id").getAsInt())) {
                    left.add(question);
                }
            }
            return left.isEmpty() ? null : left.get(random.nextInt(left.size()));
        }
        if (method.equals("save_new_quiz")) {
            JsonObject quiz = request.deepCopy();
            quiz.remove("method");
            quiz.addProperty("id", nextQuizId);
            quizzes.put(nextQuizId, quiz);
            picks.put(nextQuizId, new LinkedHashMap<>());
            return result("quiz_id", nextQuizId++);
        }
        if (method.equals("get_user_quizzes")) {
            String userId = request.get("user_id").getAsString();
            JsonArray list = new JsonArray();
            for (JsonObject quiz : quizzes.values()) {
                if (quiz.get("owner_id").getAsString().equals(userId)) {
                    list.add(quizWithAnswerers(quiz));
                }
            }
            return result("quizzes", list);
        }
        if (method.equals("delete_quiz")) {
            int quizId = request.get("quiz_id").getAsInt();
            picks.remove(quizId);
            return result("result", quizzes.remove(quizId) != null);
        }
        if (method.equals("send_notification_to_owner")) {
            JsonObject quiz = quizzes.get(request.get("quiz_id").getAsInt());
            names.put(request.get("answerer_user_id").getAsString(), request.get("name").getAsString());
            LOG.info("to " + quiz.get("owner_id").getAsString() + ": " + request.get("name").getAsString()
                    + " answered your quiz " + quiz.get("quiz_name").getAsString());
            return result("result", true);
        }

        int quizId = request.get("quiz_id").getAsInt();
        if (!quizzes.containsKey(quizId)) {
            return null;
        }
        if (method.equals("quiz_already_played_by_player")) {
            return result("already_played", picks.get(quizId).containsKey(request.get("user_id").getAsString()));
        }
        if (method.equals("get_quiz_info")) {
            JsonObject quiz = quizzes.get(quizId).deepCopy();
            if (request.has("answerer_user_id")) {
                Map<Integer, Integer> chosen = picks.get(quizId).get(request.get("answerer_user_id").getAsString());
                for (JsonElement question : quiz.getAsJsonArray("questions")) {
                    Integer chosenId = chosen == null ? null : chosen.get(question.getAsJsonObject().get("id").getAsInt());
                    for (JsonElement answer : question.getAsJsonObject().getAsJsonArray("answers")) {
                        answer.getAsJsonObject().addProperty("isUserCorrectAnswer",
                                chosenId != null && chosenId == answer.getAsJsonObject().get("id").getAsInt());
                    }
                }
            }
            return quiz;
        }
        if (method.equals("save_quiz_answers")) {
            Map<Integer, Integer> chosen = new HashMap<>();
            for (JsonElement userAnswer : request.getAsJsonArray("userAnswers")) {
                JsonObject pick = userAnswer.getAsJsonObject();
                chosen.put(pick.get("question_id").getAsInt(), pick.get("chosen_answer_id").getAsInt());
            }
            picks.get(quizId).put(request.get("friend_user_id").getAsString(), chosen);
            return result("result", true);
        }
        throw new IllegalArgumentException("unknown method " + method);
    }

    // {quiz_id, quiz_name, user_answerers}: the owner first, then each friend with the answers they got right
    private JsonObject quizWithAnswerers(JsonObject quiz) {
        int quizId = quiz.get("id").getAsInt();
        JsonArray questions = quiz.getAsJsonArray("questions");
        JsonArray answerers = new JsonArray();
        String ownerId = quiz.get("owner_id").getAsString();
        answerers.add(answerer(ownerId, questions.size()));
        for (Map.Entry<String, Map<Integer, Integer>> friend : picks.get(quizId).entrySet()) {
            int correct = 0;
            for (JsonElement question : questions) {
                Integer chosenId = friend.getValue().get(question.getAsJsonObject().get("id").getAsInt());
                for (JsonElement answer : question.getAsJsonObject().getAsJsonArray("answers")) {
                    JsonObject a = answer.getAsJsonObject();
                    if (a.get("isOwnerCorrectAnswer").getAsBoolean() && chosenId != null && chosenId == a.get("id").getAsInt()) {
                        correct++;
                    }
                }
            }
            answerers.add(answerer(friend.getKey(), correct));
        }
        JsonObject entry = result("quiz_id", quizId);
        entry.addProperty("quiz_name", quiz.get("quiz_name").getAsString());
        entry.add("user_answerers", answerers);
        return entry;
    }

    private JsonObject answerer(String userId, int numCorrectAnswers) {
        JsonObject answerer = result("user_id", userId);
        answerer.addProperty("user_name", names.getOrDefault(userId, ""));
        answerer.addProperty("num_correct_answers", numCorrectAnswers);
        return answerer;
    }

    private static JsonObject result(String name, Object value) {
        JsonObject result = new JsonObject();
        result.add(name, new Gson().toJsonTree(value));
        return result;
    }
}
