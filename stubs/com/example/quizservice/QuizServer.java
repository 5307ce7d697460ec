package com.example.quizservice;

import com.example.quizservice.QuizData.Answer;
import com.example.quizservice.QuizData.Assessment;
import com.example.quizservice.QuizData.Attempt;
import com.example.quizservice.QuizData.Excerpt;
import com.example.quizservice.QuizData.Question;
import com.example.quizservice.QuizData.Suggestion;
import com.example.quizservice.QuizData.Tag;
import com.example.quizservice.QuizData.User;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the quiz server https://api.quiz-service.example (the API that network/ServerClient.java calls), which
 * cannot be reached here. An in-process HTTPS server on 127.0.0.1:443 with its own seed data
 * ({@link QuizData}) and real logic: passwords checked, tokens issued and refreshed, answers marked
 * against the correct answers, progress, reviews and feedback stored, assessments made from
 * suggestion seeds. The app reaches it through a JVM hosts file and trust store (surefire's argLine in pom.xml).
 */
public final class QuizServer {

    /** Version code of the current app build; lower codes are told to upgrade ("force"). */
    private static final int LATEST_VERSION_CODE = 1;
    private static final String[] ACTIVE_FEATURES = {"core", "excerpts", "reasonings", "push-notifications"};
    /** What a newer app supports: a task needing one of these is "update needed", others "unsupported". */
    private static final String[] TARGET_FEATURES = {"core", "excerpts", "reasonings", "video"};
    private static final long TOKEN_SECONDS = 3600;

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;
    private static volatile boolean down;
    private static State state = new State();

    private QuizServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            String path = System.getProperty("quizserver.keystore");
            String pass = System.getProperty("quizserver.keystore.password", "");
            if (path == null) {
                throw new IllegalStateException("system property quizserver.keystore is not set");
            }
            KeyStore ks = loadKeyStore(path, pass.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "quiz-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", new Router());
            // The dispatcher thread takes its daemon flag from the thread that starts the server.
            Thread starter = new Thread(s::start, "quiz-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("quiz server failed to start: " + e, e);
        }
    }

    /** Restores the seed: forgets tokens, answers, reviews, feedback and created assessments/attempts; up again. */
    public static synchronized void reset() {
        synchronized (LOCK) {
            state = new State();
        }
        down = false;
    }

    /** While down, every request gets 503. */
    public static void setDown(boolean isDown) {
        down = isDown;
    }

    /** Makes every access token issued so far unknown (401), keeping refresh tokens, so /refresh works. */
    public static void expireAccessTokens() {
        synchronized (LOCK) {
            state.sessions.clear();
        }
    }

    private static KeyStore loadKeyStore(String path, char[] pass) throws Exception {
        Exception first = null;
        for (String type : new String[] {"JKS", "PKCS12"}) {
            try (InputStream in = new FileInputStream(path)) {
                KeyStore ks = KeyStore.getInstance(type);
                ks.load(in, pass);
                return ks;
            } catch (Exception e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        throw first;
    }

    // ================================================================ state

    private static final class Session {
        final User user;
        final long expires;

        Session(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    private static final class State {
        final Map<String, User> usersByLogin = new HashMap<>();
        final Map<String, User> usersById = new HashMap<>();
        final Map<String, Session> sessions = new HashMap<>();
        /** refresh token → {uid, deviceId}. */
        final Map<String, String[]> grants = new HashMap<>();
        final Map<Integer, Assessment> assessments = QuizData.assessments();
        final Map<Integer, Attempt> attempts = new LinkedHashMap<>();
        final List<Suggestion> suggestions = QuizData.suggestions();
        int nextAssessmentId = 50;
        int nextAttemptId = 301;
        int nextQuestionId = 9001;
        int nextAnswerId = 5001;

        State() {
            for (User u : QuizData.users()) {
                usersByLogin.put(u.username.toLowerCase(Locale.ROOT), u);
                usersByLogin.put(u.email.toLowerCase(Locale.ROOT), u);
                usersById.put(u.uid, u);
            }
            for (Map.Entry<String, int[][]> e : QuizData.attempts().entrySet()) {
                for (int[] pair : e.getValue()) {
                    attempts.put(pair[0], new Attempt(pair[0], e.getKey(), assessments.get(pair[1])));
                }
            }
            for (String[] a : QuizData.seededAnswers()) {
                Attempt at = attempts.get(Integer.parseInt(a[0]));
                record(at, at.assessment.question(Integer.parseInt(a[1])), a[2]);
            }
        }

        Answer record(Attempt at, Question q, String given) {
            Answer ans = new Answer(nextAnswerId++, q.id, given, mark(q, given), q.correct);
            at.answers.put(q.id, ans);
            return ans;
        }
    }

    // ================================================================ HTTP plumbing

    /** A finished response; thrown as an exception for error statuses. */
    private static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String type) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply error(int status, String message) {
        String quoted = JSONObject.quote(message);
        return json(status, "{\"errors\":[{\"message\":" + quoted + "}]}");
    }

    private static final class Router implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) {
            Reply reply;
            try {
                byte[] body = readAll(ex.getRequestBody());
                if (down) {
                    reply = error(503, "The quiz service is down for maintenance. Please try again later.");
                } else {
                    synchronized (LOCK) {
                        reply = route(state, ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                                ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body);
                    }
                }
            } catch (Reply r) {
                reply = r;
            } catch (Throwable t) {
                reply = error(500, "Internal error: " + t);
            }
            try {
                Headers h = ex.getResponseHeaders();
                h.set("Content-Type", reply.type);
                String correlation = ex.getRequestHeaders().getFirst("X-Correlation-Id");
                if (correlation != null) {
                    h.set("X-Correlation-Id", correlation);
                }
                for (Map.Entry<String, String> e : reply.headers.entrySet()) {
                    h.set(e.getKey(), e.getValue());
                }
                ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            } catch (Exception ignored) {
                // client went away
            } finally {
                ex.close();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static final Pattern VERSION = Pattern.compile("/api/assessment/version/android/([^/]+)");
    private static final Pattern ATTEMPT = Pattern.compile("/api/attempt/(\\d{1,9})");
    private static final Pattern PROGRESS = Pattern.compile("/api/attempt/(\\d{1,9})/progress");
    private static final Pattern ANSWER = Pattern.compile("/api/attempt/(\\d{1,9})/question/(\\d{1,9})/answer");
    private static final Pattern REVIEW = Pattern.compile("/api/attempt/(\\d{1,9})/answer/(\\d{1,9})/review");
    private static final Pattern FEEDBACK = Pattern.compile("/api/attempt/(\\d{1,9})/feedback");
    private static final Pattern IMAGE = Pattern.compile("/images/([A-Za-z0-9-]+)\\.png");
    private static final Pattern GUIDE = Pattern.compile("/guides/([A-Za-z0-9-]+)");

    private static Reply route(State s, String method, String path, String query, Headers headers, byte[] body)
            throws Exception {
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Matcher m;
        if (path.equals("/authorise")) {
            allow(method, "POST");
            return authorise(s, body(headers, body));
        } else if (path.equals("/refresh")) {
            allow(method, "POST");
            return refresh(s, body(headers, body));
        } else if ((m = VERSION.matcher(path)).matches()) {
            allow(method, "GET");
            user(s, headers);
            return version(m.group(1));
        } else if (path.equals("/api/assessment/suggest")) {
            allow(method, "GET");
            student(s, headers);
            return suggest(s, query);
        } else if (path.equals("/api/assessment")) {
            allow(method, "POST");
            return createAssessment(s, student(s, headers), body(headers, body));
        } else if (path.equals("/api/attempt")) {
            allow(method, "GET", "POST");
            User u = student(s, headers);
            return method.equals("GET") ? attempts(s, u) : createAttempt(s, u, body(headers, body));
        } else if ((m = ATTEMPT.matcher(path)).matches()) {
            allow(method, "GET");
            return json(200, new JSONObject().put("attempt", attemptDetail(attempt(s, headers, m))));
        } else if ((m = PROGRESS.matcher(path)).matches()) {
            allow(method, "GET");
            JSONArray list = new JSONArray();
            for (Answer a : attempt(s, headers, m).answers.values()) {
                list.put(answerJson(a));
            }
            return json(200, new JSONObject().put("answers", list));
        } else if ((m = ANSWER.matcher(path)).matches()) {
            allow(method, "POST");
            return answer(s, attempt(s, headers, m), Integer.parseInt(m.group(2)), body(headers, body));
        } else if ((m = REVIEW.matcher(path)).matches()) {
            allow(method, "POST");
            return review(attempt(s, headers, m), Integer.parseInt(m.group(2)), body(headers, body));
        } else if ((m = FEEDBACK.matcher(path)).matches()) {
            allow(method, "POST");
            return feedback(attempt(s, headers, m), body(headers, body));
        } else if ((m = IMAGE.matcher(path)).matches()) {
            allow(method, "GET");
            return image(s, m.group(1));
        } else if ((m = GUIDE.matcher(path)).matches()) {
            allow(method, "GET");
            return guide(s, m.group(1));
        }
        throw error(404, "No such endpoint: " + method + " " + path);
    }

    private static void allow(String method, String... allowed) {
        for (String a : allowed) {
            if (a.equals(method)) {
                return;
            }
        }
        Reply r = error(405, "Method " + method + " is not allowed here.");
        r.headers.put("Allow", String.join(", ", allowed));
        throw r;
    }

    /** The request body as JSON: charset from Content-Type, else UTF-8 if valid, else ISO-8859-1. */
    private static JSONObject body(Headers headers, byte[] body) {
        String text = null;
        String type = headers.getFirst("Content-Type");
        if (type != null) {
            Matcher m = Pattern.compile("(?i)charset=\"?([^\";]+)").matcher(type);
            if (m.find() && Charset.isSupported(m.group(1).trim())) {
                text = new String(body, Charset.forName(m.group(1).trim()));
            }
        }
        if (text == null) {
            try {
                text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
            } catch (CharacterCodingException e) {
                text = new String(body, StandardCharsets.ISO_8859_1);
            }
        }
        text = text.trim();
        try {
            return new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (JSONException e) {
            throw error(400, "The request body is not valid JSON.");
        }
    }

    private static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    // ================================================================ auth

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** Issues a new access token: base64 header . base64 JSON payload . random signature. */
    private static String issue(State s, User u, long[] expiresOut) throws JSONException {
        long now = Instant.now().getEpochSecond();
        long exp = now + TOKEN_SECONDS;
        JSONObject payload = new JSONObject()
                .put("uid", u.uid).put("role", u.role).put("title", u.title)
                .put("first_name", u.firstName).put("last_name", u.lastName)
                .put("school_name", u.school).put("school_address", u.address)
                .put("iat", now).put("exp", exp).put("jti", randomHex(8));
        // The token only looks like an HS256 JWT. Its third part is random hex, not an HMAC-SHA256
        // over the first two parts. Both of those parts use standard Base64 with padding, where
        // JWT uses base64url without padding. So any JWT library checking the signature or
        // strictly decoding the parts would reject it. The token is accepted here only because
        // `user` finds the exact string in `sessions`.
        String token = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64(payload.toString()) + "." + randomHex(32);
        s.sessions.put(token, new Session(u, exp * 1000));
        expiresOut[0] = exp;
        return token;
    }

    private static Reply authorise(State s, JSONObject req) throws Exception {
        String username = str(req, "username");
        String password = str(req, "password");
        String deviceId = str(req, "deviceId");
        if (username == null || password == null || deviceId == null || deviceId.trim().isEmpty()) {
            throw error(400, "username, password and deviceId are required.");
        }
        User u = s.usersByLogin.get(username.trim().toLowerCase(Locale.ROOT));
        if (u == null || !u.password.equals(password)) {
            throw error(403, "The username or password is incorrect.");
        }
        long[] exp = new long[1];
        String access = issue(s, u, exp);
        String refresh = randomHex(24);
        s.grants.put(refresh, new String[] {u.uid, deviceId});
        // Written by hand so the token is first and never escaped.
        return json(200, "{\"accessToken\":\"" + access + "\",\"refreshToken\":\"" + refresh
                + "\",\"tokenExpiry\":\"" + Instant.ofEpochSecond(exp[0]) + "\"}");
    }

    private static Reply refresh(State s, JSONObject req) throws Exception {
        String userId = str(req, "userId");
        String deviceId = str(req, "deviceId");
        String[] grant = s.grants.get(str(req, "refreshToken"));
        if (grant == null || !grant[0].equals(userId) || !grant[1].equals(deviceId)) {
            throw error(401, "The refresh token is not valid for this user and device.");
        }
        long[] exp = new long[1];
        String access = issue(s, s.usersById.get(grant[0]), exp);
        // accessToken first, nothing with a '.' before it: the app reads the payload between the
        // body's first two dots.
        return json(200, "{\"accessToken\":\"" + access + "\",\"tokenExpiry\":\"" + Instant.ofEpochSecond(exp[0]) + "\"}");
    }

    /** The user behind the bearer token, or 401. */
    private static User user(State s, Headers headers) {
        List<String> values = headers.get("Authorization");
        if (values != null) {
            for (String v : values) {
                if (v != null && v.regionMatches(true, 0, "Bearer ", 0, 7)) {
                    String token = v.substring(7).trim();
                    Session se = s.sessions.get(token);
                    if (se != null && se.expires > System.currentTimeMillis()) {
                        return se.user;
                    }
                    s.sessions.remove(token);
                }
            }
        }
        throw error(401, "A valid access token is required.");
    }

    private static User student(State s, Headers headers) {
        User u = user(s, headers);
        if (!"student".equals(u.role)) {
            throw error(403, "Only student accounts can do this.");
        }
        return u;
    }

    private static Attempt attempt(State s, Headers headers, Matcher m) {
        User u = student(s, headers);
        Attempt a = s.attempts.get(Integer.parseInt(m.group(1)));
        if (a == null || !a.uid.equals(u.uid)) {
            throw error(404, "No such attempt.");
        }
        return a;
    }

    // ================================================================ endpoints

    private static Reply version(String code) throws Exception {
        int c;
        try {
            c = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            throw error(404, "No such app version: " + code);
        }
        JSONObject o = new JSONObject()
                .put("status", c >= LATEST_VERSION_CODE ? "ok" : "force")
                .put("version", new JSONObject().put("code", c))
                .put("target", new JSONObject().put("code", LATEST_VERSION_CODE).put("features", strings(TARGET_FEATURES)))
                .put("features", strings(ACTIVE_FEATURES));
        Reply r = json(200, o);
        r.headers.put("X-Correlation-Id", UUID.randomUUID().toString());
        return r;
    }

    private static Reply suggest(State s, String query) throws Exception {
        List<String> features = new ArrayList<>();
        boolean given = false;
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (key.matches("features(\\[\\d*])?")) {
                    given = true;
                    features.add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        JSONArray list = new JSONArray();
        for (Suggestion sg : s.suggestions) {
            if (given && !features.containsAll(sg.template.features)) {
                continue;
            }
            int n = sg.template.questions.size();
            list.put(new JSONObject().put("unit", sg.unit).put("name", sg.name).put("seed", sg.seed)
                    .put("course", sg.template.course).put("features", strings(sg.template.features))
                    .put("lengths", new JSONObject().put("total", n).put("minutes", 2 * n)));
        }
        return json(200, list);
    }

    private static Reply createAssessment(State s, User u, JSONObject req) throws Exception {
        String seed = str(req, "seed");
        Suggestion found = null;
        for (Suggestion sg : s.suggestions) {
            if (sg.seed.equals(seed)) {
                found = sg;
            }
        }
        if (found == null) {
            throw error(404, "No assessment can be made from seed " + seed + ".");
        }
        Assessment t = found.template;
        Assessment a = new Assessment(s.nextAssessmentId++, "smart", t.course, t.name, t.description,
                t.features.toArray(new String[0]));
        a.createdDate = LocalDate.now().toString();
        a.modules = t.modules;
        a.topics = t.topics;
        a.excerpts = t.excerpts;
        a.owner = u.uid;
        for (Question q : t.questions) {
            a.questions.add(q.copy(s.nextQuestionId++));
        }
        s.assessments.put(a.id, a);
        return json(200, new JSONObject().put("assessment",
                new JSONObject().put("id", a.id).put("name", a.name).put("questionCount", a.questions.size())));
    }

    private static Reply createAttempt(State s, User u, JSONObject req) throws Exception {
        String id = str(req, "assessment");
        Assessment a = null;
        if (id != null && id.trim().matches("\\d{1,9}")) {
            a = s.assessments.get(Integer.parseInt(id.trim()));
        }
        if (a == null || (a.owner != null && !a.owner.equals(u.uid))) {
            throw error(404, "No such assessment: " + id);
        }
        Attempt at = new Attempt(s.nextAttemptId++, u.uid, a);
        s.attempts.put(at.id, at);
        return json(200, new JSONObject().put("attempts", new JSONArray()
                .put(new JSONObject().put("id", at.id).put("assessment", new JSONObject().put("id", a.id)))));
    }

    private static Reply attempts(State s, User u) throws Exception {
        JSONArray list = new JSONArray();
        for (Attempt at : s.attempts.values()) {
            if (at.uid.equals(u.uid)) {
                list.put(new JSONObject().put("id", at.id).put("assessment", assessmentJson(at.assessment))
                        .put("answered", at.answers.size()));
            }
        }
        return json(200, new JSONObject().put("attempts", list));
    }

    private static JSONObject assessmentJson(Assessment a) throws JSONException {
        JSONObject o = new JSONObject().put("id", a.id).put("course", a.course).put("name", a.name)
                .put("description", a.description).put("questionCount", a.questions.size())
                .put("setter", a.setter == null ? JSONObject.NULL : new JSONObject().put("name", a.setter))
                .put("features", strings(a.features)).put("type", a.type).put("createdDate", a.createdDate)
                .put("modules", tags(a.modules)).put("topics", tags(a.topics));
        if (a.dueDays != null) {
            o.put("dueDays", a.dueDays.intValue());
        }
        return o;
    }

    private static JSONObject attemptDetail(Attempt at) throws JSONException {
        Assessment a = at.assessment;
        JSONObject o = new JSONObject().put("id", at.id)
                .put("presentation", new JSONObject().put("runningHeader", a.course + ": " + a.name));
        if (a.message != null) {
            o.put("message", a.message);
        }
        if (a.studyGuides != null) {
            JSONArray g = new JSONArray();
            for (String[] p : a.studyGuides) {
                g.put(new JSONObject().put("topicName", p[0]).put("webviewUrl", p[1]));
            }
            o.put("studyGuides", g);
        }
        if (a.links != null) {
            JSONArray l = new JSONArray();
            for (String[] p : a.links) {
                l.put(new JSONObject().put("title", p[0]).put("url", p[1]));
            }
            o.put("links", l);
        }
        if (a.excerpts != null) {
            JSONArray e = new JSONArray();
            for (Excerpt x : a.excerpts) {
                e.put(new JSONObject().put("id", x.id).put("title", x.title).put("content", x.content));
            }
            o.put("excerpts", e);
        }
        JSONArray qs = new JSONArray();
        for (Question q : a.questions) {
            JSONObject j = new JSONObject().put("id", q.id).put("question", q.html).put("type", q.type)
                    .put("unit", q.unit);
            if (q.excerpt != null) {
                j.put("excerpt", q.excerpt.intValue());
            }
            if (q.reasoning != null) {
                j.put("reasoning", q.reasoning);
            }
            if (q.image != null) {
                j.put("image", q.image);
            }
            if (q.choices != null) {
                j.put("choices", strings(q.choices));
            }
            Answer ans = at.answers.get(q.id);
            if (ans != null) {
                j.put("answer", answerJson(ans));
            }
            qs.put(j);
        }
        o.put("questions", qs);
        JSONObject as = assessmentJson(a);
        if (a.restrictions != null) {
            as.put("restrictions", strings(a.restrictions));
        }
        o.put("assessment", as);
        return o;
    }

    private static JSONObject answerJson(Answer a) throws JSONException {
        return new JSONObject().put("id", a.id).put("questionId", a.questionId).put("givenAnswer", a.givenAnswer)
                .put("result", a.result).put("correctAnswers", strings(a.correctAnswers.subList(0, 1)));
    }

    private static Reply answer(State s, Attempt at, int questionId, JSONObject req) throws Exception {
        Question q = at.assessment.question(questionId);
        if (q == null) {
            throw error(404, "No such question in this attempt.");
        }
        if (at.answers.containsKey(questionId)) {
            throw error(409, "This question has already been answered.");
        }
        String given = str(req, "givenAnswer");
        if (given == null || given.trim().isEmpty()) {
            throw error(400, "Please enter an answer.");
        }
        if (q.type.equals("number") && number(q, given) == null) {
            throw error(400, "Please enter a number, for example 2.5.");
        }
        if (q.choices != null && !contains(q.choices, given)) {
            throw error(400, "Please choose one of the options.");
        }
        Answer a = s.record(at, q, given);
        return json(200, new JSONObject().put("answer", answerJson(a)));
    }

    private static Reply review(Attempt at, int answerId, JSONObject req) throws Exception {
        Answer found = null;
        for (Answer a : at.answers.values()) {
            if (a.id == answerId) {
                found = a;
            }
        }
        if (found == null) {
            throw error(404, "No such answer in this attempt.");
        }
        String text = str(req, "feedback");
        if (text == null || text.trim().isEmpty()) {
            throw error(400, "Please say why you disagree.");
        }
        found.reviews.add(text);
        return json(200, new JSONObject().put("review", new JSONObject().put("answerId", found.id)
                .put("feedback", text).put("count", found.reviews.size())));
    }

    private static Reply feedback(Attempt at, JSONObject req) throws Exception {
        String[] f = {str(req, "whatWentWell"), str(req, "whatWentBadly"), str(req, "improvementAction")};
        boolean any = false;
        for (int i = 0; i < 3; i++) {
            f[i] = f[i] == null ? "" : f[i];
            any |= !f[i].trim().isEmpty();
        }
        if (!any) {
            throw error(400, "Please fill in at least one box.");
        }
        at.feedback = f;
        return json(200, new JSONObject().put("whatWentWell", f[0]).put("whatWentBadly", f[1])
                .put("improvementAction", f[2]));
    }

    // ================================================================ marking

    /** Marks an answer: numbers by value, everything else trimmed and case-insensitive. */
    private static boolean mark(Question q, String given) {
        if (q.type.equals("number")) {
            BigDecimal g = number(q, given);
            for (String c : q.correct) {
                if (g != null && g.compareTo(new BigDecimal(c)) == 0) {
                    return true;
                }
            }
            return false;
        }
        return contains(q.correct, given);
    }

    private static boolean contains(List<String> options, String given) {
        String g = normal(given);
        for (String o : options) {
            if (normal(o).equals(g)) {
                return true;
            }
        }
        return false;
    }

    private static String normal(String s) {
        return s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /** The number in a typed answer (a trailing copy of the unit and a decimal comma allowed), or null. */
    private static BigDecimal number(Question q, String given) {
        String t = given.trim();
        if (!q.unit.isEmpty() && t.toLowerCase(Locale.ROOT).endsWith(q.unit.toLowerCase(Locale.ROOT))) {
            t = t.substring(0, t.length() - q.unit.length()).trim();
        }
        if (t.indexOf('.') < 0) {
            t = t.replace(',', '.');
        }
        if (!t.matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)")) {
            return null;
        }
        return new BigDecimal(t);
    }

    // ================================================================ images and guides

    private static Reply image(State s, String name) {
        String url = QuizData.BASE + "/images/" + name + ".png";
        for (Assessment a : s.assessments.values()) {
            for (Question q : a.questions) {
                if (url.equals(q.image)) {
                    return new Reply(200, png(320, 200, 0x4caf50), "image/png");
                }
            }
        }
        throw error(404, "No such image: " + name);
    }

    /** A plain PNG of one colour (8-bit RGB, no filter), built by hand. */
    private static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * width];
                for (int x = 0; x < width; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < height; y++) {
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height);
            ihdr.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", ihdr.array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Study-guide pages (opened by the app's web view with ?token= appended). */
    private static Reply guide(State s, String slug) {
        String url = QuizData.BASE + "/guides/" + slug;
        for (Assessment a : s.assessments.values()) {
            if (a.studyGuides != null) {
                for (String[] g : a.studyGuides) {
                    if (g[1].equals(url)) {
                        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + g[0]
                                + "</title></head><body><h1>Study guide: " + g[0] + "</h1><p>Key points for "
                                + a.course + ", " + a.name + ".</p></body></html>";
                        return new Reply(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
                    }
                }
            }
        }
        throw error(404, "No such study guide: " + slug);
    }

    // ================================================================ JSON helpers

    private static JSONArray strings(String[] values) {
        JSONArray a = new JSONArray();
        for (String v : values) {
            a.put(v);
        }
        return a;
    }

    private static JSONArray strings(List<String> values) {
        return strings(values.toArray(new String[0]));
    }

    private static JSONArray tags(List<Tag> tags) throws JSONException {
        JSONArray a = new JSONArray();
        for (Tag t : tags) {
            a.put(new JSONObject().put("id", t.id).put("name", t.name));
        }
        return a;
    }
}
