/*
 * Answers the game's JSON-over-HTTP calls from in-memory players. A GET goes to serveFile. A POST
 * is parsed, checked and answered inside one synchronized block, so requests and the public
 * setters, grantReward and advanceClock never interleave. In answer, only INDEXER and REGISTER may
 * skip x-user-id. Any other method first has its x-sign checked against that player's token, then
 * settle catches energy, videos and treasures up to the shifted clock, and only then does call
 * apply the method. One nextId counter numbers events, history items, games and withdrawals
 * together. lib.json is read again whenever its modification time changes. If it cannot be read,
 * libArray gives empty arrays, so production speed and game rewards become 0 and level 1, while
 * HIRE_PIRATE and WATCH_VIDEO refuse with NO_LIBRARY.
 */
package org.talvalio.hunters.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the app's game server, NOT the real one: a small in-process HTTP server on
 * 127.0.0.1 (a free port) for the app's start and its tests. It keeps players in memory only,
 * checks x-sign (MD5 of "userId:method:body:token") against the player's stored token, and answers
 * each method of Constants.METHOD from the request and the player's state by the plain rules below.
 *
 * Requests: POST {@link #url()}, body {"method": "...", "params": {...}}, headers x-no-auth
 * (INDEXER, REGISTER; signed with empty userId and token) or x-user-id, and x-sign. Answers always
 * come with HTTP 200: {"result":true,"response":{...}} or {"result":false,"error":{"code","message"}}.
 * The settings files are served by GET at basePath + "files/lib.json" and "files/localization.json",
 * read from the assets folder (default src/main/assets, relative to the working dir).
 *
 * Rules: timestamps in userInfo are seconds since epoch, dates (registerDate, date,
 * createTimestamp) are milliseconds. A new player has food 100, money 50, energy 5 of 5 (one back
 * every 600 s), 5 videos a day. Ten money make one treasure; the processing queue pays treasures
 * at the sum of the hired pirates' productionPerHour. A game reward is the sum of the gameOilMapping
 * scores of the finished fields' tiles, paid as food and experience; level follows lib.json's
 * userLevel. A watched video pays lib.json's offers.adcel in money (5 when absent).
 */
public final class GameServer {
    public static final int START_FOOD = 100;
    public static final int START_MONEY = 50;
    public static final int MAX_ENERGY = 5;
    public static final int ENERGY_REFILL_SECONDS = 600;
    public static final int VIDEOS_PER_DAY = 5;
    public static final int MONEY_PER_TREASURE = 10;
    public static final String LIB_PATH = "files/lib.json";
    public static final String LOCALIZATION_PATH = "files/localization.json";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Path assets;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int indexerVersion = 1;
    private int storeVersion = 12;
    private int minStableVersion = 12;
    private long clockOffset = 0;
    private int nextUserId = 1;
    private int nextId = 1;

    private GameServer(Path assets) throws IOException {
        this.assets = assets;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on a free port, serving the settings files from src/main/assets. */
    public static GameServer start() throws IOException {
        return start(Paths.get("src", "main", "assets"));
    }

    /** Starts on a free port, serving lib.json and localization.json from the given folder. */
    public static GameServer start(Path assetsDir) throws IOException {
        return new GameServer(assetsDir);
    }

    /** The POST address for Constants.URL.address; also the basePath the indexer gives. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The indexer's version: above the bundled 1, the app downloads the settings files. */
    public synchronized void setIndexerVersion(int version) {
        indexerVersion = version;
    }

    /** The indexer's currentStoreVersion: above the app's build 12, the app asks for an update. */
    public synchronized void setStoreVersion(int version) {
        storeVersion = version;
    }

    /** Grants a reward (as an offer wall would): money, a history item and an event for STATE. */
    public synchronized void grantReward(String userId, int amount) {
        Player p = players.get(userId);
        if (p == null) throw new IllegalArgumentException("unknown player " + userId);
        reward(p, amount, "Reward", "offerwall");
        p.events.add(map("id", nextId++, "type", "reward",
                "data", map("amount", amount, "service", "offerwall")));
    }

    /** Moves the server's clock forward, for energy refills and the processing queue. */
    public synchronized void advanceClock(long seconds) {
        clockOffset += seconds;
    }

    // ---------------------------------------------------------------- state

    private static final class Player {
        String userId, token, nickName;
        long registerDate;
        int food = START_FOOD, money = START_MONEY, treasures, experience;
        int energy = MAX_ENERGY;
        long energyTimestamp;
        int videos = VIDEOS_PER_DAY;
        long videoDay;
        int expectedTreasures;
        long processingTimestamp;
        final Map<Integer, Integer> pirates = new LinkedHashMap<>();
        final List<Map<String, Object>> events = new ArrayList<>();
        final List<Map<String, Object>> history = new ArrayList<>();
        final List<Map<String, Object>> gameHistory = new ArrayList<>();
        final List<Map<String, Object>> withdrawals = new ArrayList<>();
        final Map<String, Boolean> games = new HashMap<>(); // gameId -> finished
    }

    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private long nowMillis() {
        return System.currentTimeMillis() + clockOffset * 1000;
    }

    private long now() {
        return nowMillis() / 1000;
    }

    // ---------------------------------------------------------------- http

    private void handle(HttpExchange ex) throws IOException {
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                serveFile(ex);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            synchronized (this) {
                answer = GSON.toJson(answer(ex, body));
            }
            send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.equals("/" + LIB_PATH) ? "lib.json"
                : path.equals("/" + LOCALIZATION_PATH) ? "localization.json" : null;
        Path file = name == null ? null : assets.resolve(name);
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(file));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(HttpExchange ex, String body) {
        try {
            JsonObject req;
            try {
                req = JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Refused("BAD_REQUEST", "the body is not a JSON object");
            }
            String method = req.has("method") ? req.get("method").getAsString() : "";
            JsonObject params = req.has("params") && req.get("params").isJsonObject()
                    ? req.getAsJsonObject("params") : new JsonObject();
            String sign = ex.getRequestHeaders().getFirst("x-sign");
            boolean noAuth = ex.getRequestHeaders().containsKey("x-no-auth");
            Object response;
            if (noAuth) {
                if (!method.equals("INDEXER") && !method.equals("REGISTER"))
                    throw new Refused("AUTH_REQUIRED", method + " needs x-user-id");
                checkSign(sign, "", method, body, "");
                response = method.equals("INDEXER") ? indexer() : register();
            } else {
                String userId = ex.getRequestHeaders().getFirst("x-user-id");
                Player p = userId == null ? null : players.get(userId);
                if (p == null) throw new Refused("UNKNOWN_USER", "unknown player " + userId);
                checkSign(sign, p.userId, method, body, p.token);
                settle(p);
                response = call(p, method, params);
            }
            return map("result", true, "response", response);
        } catch (Refused r) {
            return map("result", false, "error", map("code", r.code, "message", r.getMessage()));
        }
    }

    private static void checkSign(String sign, String userId, String method, String body, String token)
            throws Refused {
        String expected = md5(userId + ":" + method + ":" + body + ":" + token);
        if (!expected.equalsIgnoreCase(sign == null ? "" : sign))
            throw new Refused("BAD_SIGN", "x-sign does not match");
    }

    // ---------------------------------------------------------------- methods

    private Object indexer() {
        return map("version", indexerVersion, "basePath", url(), "libPath", LIB_PATH,
                "localizationPath", LOCALIZATION_PATH, "currentStoreVersion", storeVersion,
                "minStableVersion", minStableVersion);
    }

    private Object register() {
        Player p = new Player();
        p.userId = String.valueOf(nextUserId++);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        p.token = hex(bytes);
        p.nickName = "Pirate" + p.userId;
        p.registerDate = nowMillis();
        p.energyTimestamp = now();
        p.processingTimestamp = now();
        p.videoDay = now() / 86400;
        players.put(p.userId, p);
        return map("userId", p.userId, "hashAuth", p.token, "registerDate", p.registerDate);
    }

    private Object call(Player p, String method, JsonObject params) throws Refused {
        switch (method) {
            case "AUTH":
                return map("money", p.money, "availableVideoCount", p.videos, "userInfo", userInfo(p));
            case "STATE":
                return map("money", p.money, "availableVideoCount", p.videos, "events", p.events);
            case "CLEAR_EVENTS": {
                int maxId = intParam(params, "maxId");
                int before = p.events.size();
                p.events.removeIf(e -> (Integer) e.get("id") <= maxId);
                return map("result", before - p.events.size());
            }
            case "HISTORY":
                return map("historyItems", p.history);
            case "HIRE_PIRATE": {
                int id = intParam(params, "pirateId");
                lib(); // refuses when lib.json cannot be read
                JsonObject pirate = null;
                for (JsonElement e : libArray("pirates"))
                    if (e.getAsJsonObject().get("id").getAsInt() == id) pirate = e.getAsJsonObject();
                if (pirate == null) throw new Refused("UNKNOWN_PIRATE", "no pirate " + id + " in lib.json");
                int price = pirate.get("price").getAsInt();
                if (p.food < price) throw new Refused("NOT_ENOUGH_FOOD", "the pirate costs " + price + " food");
                p.food -= price;
                p.pirates.merge(id, 1, Integer::sum);
                return map("result", true, "userInfo", userInfo(p));
            }
            case "GOLD_PROCESSING": {
                int amount = intParam(params, "amount");
                int used = amount - amount % MONEY_PER_TREASURE;
                if (used <= 0) throw new Refused("BAD_AMOUNT", "at least " + MONEY_PER_TREASURE + " money");
                if (used > p.money) throw new Refused("NOT_ENOUGH_MONEY", "only " + p.money + " money");
                if (p.expectedTreasures == 0) p.processingTimestamp = now();
                p.money -= used;
                p.expectedTreasures += used / MONEY_PER_TREASURE;
                return map("result", true, "userInfo", userInfo(p));
            }
            case "START_WITHDRAWAL": {
                int amount = intParam(params, "amount");
                String type = strParam(params, "type"), account = strParam(params, "account");
                if (amount <= 0) throw new Refused("BAD_AMOUNT", "amount must be positive");
                if (type.isEmpty() || account.isEmpty()) throw new Refused("BAD_ACCOUNT", "type and account are needed");
                if (amount > p.treasures) throw new Refused("NOT_ENOUGH_TREASURES", "only " + p.treasures + " treasures");
                p.treasures -= amount;
                Map<String, Object> w = map("id", nextId++, "type", type, "account", account,
                        "amount", amount, "createTimestamp", nowMillis(), "status", "pending");
                p.withdrawals.add(0, w);
                return map("result", true, "userInfo", userInfo(p), "withdrawal", w);
            }
            case "WITHDRAWALS":
                return map("withdrawalItemList", p.withdrawals);
            case "GAME_START": {
                if (p.energy <= 0) throw new Refused("NO_ENERGY", "no energy left");
                if (p.energy >= MAX_ENERGY) p.energyTimestamp = now();
                p.energy--;
                String gameId = "g" + nextId++;
                p.games.put(gameId, false);
                return map("gameId", gameId, "userInfo", userInfo(p));
            }
            case "GAME_FINISH": {
                String gameId = strParam(params, "gameId");
                if (!Boolean.FALSE.equals(p.games.get(gameId)))
                    throw new Refused("UNKNOWN_GAME", "no open game " + gameId);
                p.games.put(gameId, true);
                int food = gameReward(params.get("fields"));
                p.food += food;
                p.experience += food;
                p.gameHistory.add(0, map("id", nextId++, "amount", String.valueOf(food), "date", nowMillis()));
                return map("food", food, "userInfo", userInfo(p), "historyItems", p.gameHistory);
            }
            case "GAME_HISTORY":
                return map("historyItems", p.gameHistory);
            case "WATCH_VIDEO": {
                if (p.videos <= 0) throw new Refused("NO_VIDEOS", "no videos left today");
                JsonObject offers = lib().has("offers") ? lib().getAsJsonObject("offers") : new JsonObject();
                int amount = offers.has("adcel") && offers.get("adcel").getAsInt() > 0
                        ? offers.get("adcel").getAsInt() : 5;
                p.videos--;
                reward(p, amount, "Video", "admobVideo");
                return map("result", true, "money", p.money, "availableVideoCount", p.videos,
                        "watchReward", amount);
            }
            case "GET_TOP": {
                List<Player> sorted = new ArrayList<>(players.values());
                sorted.sort((a, b) -> Integer.compare(b.experience, a.experience));
                List<Object> top = new ArrayList<>();
                for (int i = 0; i < sorted.size() && i < 100; i++) {
                    Player t = sorted.get(i);
                    top.add(map("place", i + 1, "userId", Integer.parseInt(t.userId),
                            "userName", t.nickName, "experience", t.experience));
                }
                return map("top", top);
            }
            case "CHANGE_NICKNAME": {
                String nick = strParam(params, "nickName").trim();
                if (nick.isEmpty()) throw new Refused("BAD_NICKNAME", "the nickname is empty");
                p.nickName = nick;
                return map("userInfo", userInfo(p));
            }
            default:
                throw new Refused("UNKNOWN_METHOD", "unknown method " + method);
        }
    }

    // ---------------------------------------------------------------- rules

    /** Brings energy, daily videos and the processing queue up to the server's clock. */
    private void settle(Player p) {
        long now = now();
        if (p.energy < MAX_ENERGY) {
            long refills = (now - p.energyTimestamp) / ENERGY_REFILL_SECONDS;
            if (refills > 0) {
                p.energy = (int) Math.min(MAX_ENERGY, p.energy + refills);
                p.energyTimestamp = p.energy >= MAX_ENERGY ? now : p.energyTimestamp + refills * ENERGY_REFILL_SECONDS;
            }
        }
        if (now / 86400 != p.videoDay) {
            p.videoDay = now / 86400;
            p.videos = VIDEOS_PER_DAY;
        }
        int speed = speed(p);
        if (p.expectedTreasures == 0 || speed == 0) {
            p.processingTimestamp = now; // nothing is produced, so no time is banked
        } else {
            int paid = (int) Math.min(p.expectedTreasures, (now - p.processingTimestamp) * speed / 3600);
            if (paid > 0) {
                p.treasures += paid;
                p.expectedTreasures -= paid;
                p.processingTimestamp = now;
            }
        }
    }

    /** Treasures an hour: productionPerHour times the number hired, over all pirates. */
    private int speed(Player p) {
        int sum = 0;
        for (JsonElement e : libArray("pirates")) {
            JsonObject o = e.getAsJsonObject();
            Integer n = p.pirates.get(o.get("id").getAsInt());
            if (n != null && o.has("productionPerHour")) sum += n * o.get("productionPerHour").getAsInt();
        }
        return sum;
    }

    /**
     * Sum over the fields of the score of each tile. A field holds a tile id of gameOilMapping
     * (0 = empty).
     */
    private int gameReward(JsonElement fields) {
        Map<Integer, Integer> score = new HashMap<>();
        for (JsonElement e : libArray("gameOilMapping")) {
            JsonObject o = e.getAsJsonObject();
            score.put(o.get("id").getAsInt(), o.get("score").getAsInt());
        }
        int sum = 0;
        if (fields != null && fields.isJsonArray()) {
            for (JsonElement f : fields.getAsJsonArray()) {
                sum += score.getOrDefault(f.getAsInt(), 0);
            }
        }
        return sum;
    }

    private void reward(Player p, int amount, String title, String gate) {
        p.money += amount;
        p.history.add(0, map("id", nextId++, "title", title, "amount", String.valueOf(amount),
                "date", nowMillis(), "gate", gate));
    }

    private int level(int experience) {
        int level = 1;
        for (JsonElement e : libArray("userLevel")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("expValue").getAsInt() <= experience) level = Math.max(level, o.get("lvl").getAsInt());
        }
        return level;
    }

    /** Every field User.updateUserInfo reads. */
    private Map<String, Object> userInfo(Player p) {
        int speed = speed(p);
        long end = p.expectedTreasures > 0 && speed > 0
                ? p.processingTimestamp + ((long) p.expectedTreasures * 3600 + speed - 1) / speed
                : p.processingTimestamp;
        List<Object> pirates = new ArrayList<>();
        p.pirates.forEach((id, n) -> pirates.add(map("id", id, "amount", n)));
        return map("nickName", p.nickName, "level", level(p.experience), "experience", p.experience,
                "food", p.food, "money", p.money, "treasures", p.treasures,
                "energy", map("amount", p.energy, "maxAmount", MAX_ENERGY,
                        "refillSpeed", ENERGY_REFILL_SECONDS, "updateTimestamp", p.energyTimestamp),
                "processingQueue", map("expectedTreasures", p.expectedTreasures,
                        "timestampEnd", end, "currentTimestamp", p.processingTimestamp),
                "pirates", pirates);
    }

    // ---------------------------------------------------------------- helpers

    /** lib.json from the assets folder, read again when the file changes. */
    private JsonObject lib;
    private long libModified = -1;

    private JsonObject lib() throws Refused {
        Path file = assets.resolve("lib.json");
        try {
            long modified = Files.getLastModifiedTime(file).toMillis();
            if (lib == null || modified != libModified) {
                lib = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                libModified = modified;
            }
            return lib;
        } catch (IOException | RuntimeException e) {
            throw new Refused("NO_LIBRARY", "cannot read " + file.toAbsolutePath() + ": " + e);
        }
    }

    private JsonArray libArray(String name) {
        try {
            JsonElement e = lib().get(name);
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (Refused r) {
            return new JsonArray();
        }
    }

    private static int intParam(JsonObject params, String name) throws Refused {
        try {
            return params.get(name).getAsInt();
        } catch (RuntimeException e) {
            throw new Refused("BAD_REQUEST", "params." + name + " must be a number");
        }
    }

    private static String strParam(JsonObject params, String name) {
        JsonElement e = params.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
