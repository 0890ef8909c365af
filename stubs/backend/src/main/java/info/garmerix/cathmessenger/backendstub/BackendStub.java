// Stand-in for the CathMessenger messenger backend, for local runs and tests. It serves the HTTP API
// that the app's RestClient calls and keeps everything in memory. What the real backend would push
// to devices through Firebase goes to pushSink instead.
package info.garmerix.cathmessenger.backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendStub {
    /** Receives each push the real backend would send to a device (its FCM token) through Firebase. */
    public interface PushSink { void push(String deviceToken, Map<String, String> data); }

    public static final String SOMETHING_ON_SERVER = "theres_something_for_you_on_the_server";
    public volatile PushSink pushSink;
    public volatile long tokenLifetimeMillis = 24 * 3600_000L;

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Set<String> LITERALS = Set.of("registration", "users", "exists", "security", "authenticate",
            "search", "profile", "media", "user", "profilePicture", "message", "thumbnail", "conversation", "interlocutors",
            "leave", "delete", "activedevice", "image", "latest", "range", "typing", "delivered", "seen", "pushtokens", "replayactions");
    private static final Set<String> TEXT_TYPES = Set.of("TEXT", "CONVERSATION_JOIN", "CONVERSATION_LEAVE"), MEDIA_TYPES = Set.of("IMAGE", "VIDEO");
    private static final Pattern PART_NAME = Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\"");
    private static final Map<Integer, String> CODES = new HashMap<>();
    static {
        String[] p = ("0 NotFound 10000 General_ValueIsNull 10001 General_ValueIsNullOrEmpty 11000 Registration_UsernameAlreadyTaken "
                + "12000 Conversation_IdAlreadyExists 12001 Conversation_AlreadyExistsWithTheSameUsers "
                + "12005 Conversation_AttemptToStartAConversationWithABlockedUser 20000 Search_TermIsNullOrEmpty "
                + "9000001 Security_UnknownToken 9000002 Security_TokenExpired 9000003 Security_TokenFormatError").split(" ");
        for (int i = 0; i < p.length; i += 2) CODES.put(Integer.parseInt(p[i]), p[i + 1]);
    }

    static final class User {
        final UUID id = UUID.randomUUID();
        final Instant createdOn = Instant.now();
        final Set<UUID> blocked = new HashSet<>(); // users this one refuses to be added by
        String username, firstName, lastName, accountKey;
        byte[] publicKey, picture = new byte[0];
    }
    static final class Member {
        final UUID userId, invitedBy; final byte[] key; boolean left;
        Member(UUID userId, UUID invitedBy, byte[] key) { this.userId = userId; this.invitedBy = invitedBy; this.key = key; }
    }
    static final class Conv {
        UUID id, initiator; final Instant createdOn = Instant.now();
        final Map<UUID, Member> members = new LinkedHashMap<>();
        final List<Msg> msgs = new ArrayList<>(); // arrival order, oldest first
    }
    static final class Msg {
        UUID id, userId, convId; String type; Instant createdOn; boolean deleted, edited;
        byte[] text = new byte[0], media, thumb;
        final Set<UUID> deliveredTo = new HashSet<>(), seenBy = new HashSet<>();
    }
    record Device(UUID userId, String token, String model, String name) {}
    record Active(UUID userId, UUID convId, String token, Instant createdOn) {}
    /** One device's copy of a queued change; device null = for whichever device of the user asks. */
    record Action(UUID id, UUID event, UUID userId, String device, UUID convId, String type, String payload, Instant occuredOn) {}
    record Session(UUID userId, long expires) {}

    static final class Fail extends RuntimeException {
        final int status; final Integer code; final String value;
        Fail(int status, Integer code, String value, String message) { super(message, null, false, false); this.status = status; this.code = code; this.value = value; }
    }
    static Fail fail(int status, int code, String message) { return new Fail(status, code, CODES.get(code), message); }
    static Fail fail(int status, String message) { return new Fail(status, null, null, message); }

    private final Map<UUID, User> users = new LinkedHashMap<>();
    private final Map<String, User> byName = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<UUID, Conv> convs = new LinkedHashMap<>();
    private final Map<UUID, Msg> msgs = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Active> actives = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();
    private final HttpServer server;
    private ExecutorService pool;

    /** Binds 127.0.0.1:port (0 = a free port); call start() to serve. */
    public BackendStub(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        server.createContext("/", this::handle);
    }

    public BackendStub start() { pool = Executors.newCachedThreadPool(); server.setExecutor(pool); server.start(); return this; }
    public void stop() { server.stop(0); if (pool != null) pool.shutdownNow(); }
    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }
    /** Makes every issued auth token expired, so the next use answers 9000002. */
    public synchronized void expireAllTokens() { sessions.replaceAll((t, s) -> new Session(s.userId(), 0)); }

    public static void main(String[] args) {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stub.pushSink = (token, data) -> System.out.println("push to " + token + ": " + data);
        stub.start();
        System.out.println("CathMessenger backend stub listening on " + stub.baseUrl());
    }

    // ---- HTTP plumbing ----

    final class Req {
        final String method; final String[] segs; final Map<String, String> query = new HashMap<>();
        final byte[] body; final String ctype, token;
        final Set<List<String>> pushes = new LinkedHashSet<>();
        User user; JsonObject json; Map<String, byte[]> parts;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            segs = Arrays.stream(ex.getRequestURI().getPath().split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
            body = ex.getRequestBody().readAllBytes();
            ctype = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "").toLowerCase();
            token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        }

        User me() { return user != null ? user : (user = authenticate(token)); }

        byte[] part(String name) {
            if (!ctype.startsWith("multipart/")) return null;
            if (parts == null) parts = multipart(body, ctype);
            return parts.get(name);
        }

        JsonObject json() {
            if (json != null) return json;
            byte[] b = ctype.startsWith("multipart/") ? part("JsonPayload") : body;
            String s = b == null ? "" : new String(b, UTF_8);
            try {
                return json = s.isBlank() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
            } catch (RuntimeException e) { throw fail(400, 10000, "Body is not a JSON object"); }
        }

        /** The uploaded binary: multipart part "Bytes", or Base64 field "bytes" of a JSON body. */
        byte[] upload() {
            byte[] b = part("Bytes");
            if (b == null) b = bytes(json(), "bytes");
            if (b.length == 0) throw fail(400, 10001, "Bytes is required");
            return b;
        }

        String device() { return str(json(), "deviceToken"); }
        void push(String deviceToken, String value) { if (deviceToken != null) pushes.add(List.of(deviceToken, value)); }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req q = null; int status = 200; byte[] out = null; String ctype = null;
        try {
            q = new Req(ex);
            Object r;
            synchronized (this) { r = route(q); }
            if (r instanceof byte[] b) { out = b; ctype = "application/octet-stream"; }
            else if (r != null) { out = r.toString().getBytes(UTF_8); ctype = "application/json; charset=utf-8"; }
        } catch (Fail f) {
            status = f.status;
            if (f.code != null) ex.getResponseHeaders().set("X-Error-Code", f.code.toString());
            if (f.value != null) ex.getResponseHeaders().set("X-Error-Code-Value", f.value);
            ex.getResponseHeaders().set("X-Error-Message", f.getMessage());
            out = f.getMessage().getBytes(UTF_8); ctype = "text/plain; charset=utf-8";
            if (q != null) q.pushes.clear();
        } catch (RuntimeException e) {
            status = 500;
            String m = String.valueOf(e).replaceAll("[\\r\\n]+", " ");
            ex.getResponseHeaders().set("X-Error-Message", m);
            out = m.getBytes(UTF_8); ctype = "text/plain; charset=utf-8";
            if (q != null) q.pushes.clear();
        }
        if (ctype != null) ex.getResponseHeaders().set("Content-Type", ctype);
        ex.sendResponseHeaders(status, out == null || out.length == 0 ? -1 : out.length);
        if (out != null && out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        ex.close();
        PushSink sink = pushSink;
        // Pushes collected while handling a request go to pushSink, not to Firebase as in the real
        // backend, and only after the response has been sent and the exchange closed. A request
        // that ended in an error has already had its pushes cleared, so it sends none. An
        // exception thrown by the sink is dropped, so one failing push does not stop the ones
        // after it.
        if (sink != null && q != null) for (List<String> p : q.pushes) {
            try { sink.push(p.get(0), Map.of("action", p.get(1))); } catch (RuntimeException ignored) { }
        }
    }

    private Object route(Req q) {
        String[] s = q.segs;
        StringBuilder k = new StringBuilder(q.method);
        for (int i = 0; i < s.length; i++) // ids and usernames become "*"
            k.append(i == 0 ? " " : "/").append(LITERALS.contains(s[i]) && !(i == 1 && s.length == 3 && s[0].equals("users")) ? s[i] : "*");
        String key = k.toString();
        return switch (key) {
            case "POST registration" -> register(q.json());
            case "GET users/*/exists" -> new JsonPrimitive(byName.containsKey(s[1].toLowerCase()));
            case "POST security/authenticate" -> login(q.json());
            case "GET users/search" -> search(q);
            case "GET users/*" -> { q.me(); yield userJson(user(id(s[1]))); }
            case "POST users/profile" -> profile(q);
            case "GET media/user/*/profilePicture" -> { q.me(); yield user(id(s[2])).picture; }
            case "GET media/message/*" -> media(msg(q, id(s[2])), false);
            case "GET media/message/*/thumbnail" -> media(msg(q, id(s[2])), true);
            case "GET conversation" -> conversations(q.me());
            case "POST conversation" -> createConversation(q);
            case "PUT conversation" -> addInterlocutor(q);
            case "GET conversation/*" -> { Conv c = conv(id(s[1])); yield convJson(c, member(c, q.me(), false)); }
            case "GET conversation/*/interlocutors" -> interlocutors(q, conv(id(s[1])));
            case "POST conversation/leave" -> leave(q);
            case "POST conversation/delete" -> deleteConversation(q);
            case "POST conversation/activedevice" -> activeDevice(q, true);
            case "DELETE conversation/activedevice" -> activeDevice(q, false);
            case "POST message" -> send(q, false);
            case "POST message/image" -> send(q, true);
            case "PUT message" -> edit(q);
            case "GET message/*" -> msgJson(msg(q, id(s[1])), q.me());
            case "DELETE message/*" -> deleteMessage(q, msg(q, id(s[1])));
            case "GET message/latest/*" -> { Conv c = conv(id(s[2])); member(c, q.me(), false); yield page(q, c, c.msgs.size()); }
            case "GET message/range/*" -> { Msg m = msg(q, id(s[2])); Conv c = convs.get(m.convId); yield page(q, c, c.msgs.indexOf(m)); }
            case "POST message/typing" -> typing(q);
            case "POST message/delivered" -> delivered(q);
            case "POST message/seen" -> seen(q);
            case "POST pushtokens" -> pushToken(q);
            case "POST replayactions" -> replayActions(q);
            case "PUT replayactions" -> acknowledge(q);
            default -> throw fail(404, 0, "No route " + key);
        };
    }

    // ---- users and security ----

    private Object register(JsonObject b) {
        String name = reqStr(b, "username").trim(), accountKey = reqStr(b, "accountKey");
        byte[] publicKey = reqBytes(b, "publicKey");
        if (byName.containsKey(name.toLowerCase())) throw fail(409, 11000, "Username " + name + " is already taken");
        User u = new User();
        u.username = name; u.accountKey = accountKey; u.publicKey = publicKey;
        u.firstName = Objects.toString(str(b, "firstName"), "");
        u.lastName = Objects.toString(str(b, "lastName"), "");
        users.put(u.id, u);
        byName.put(name.toLowerCase(), u);
        return new JsonPrimitive(u.id.toString());
    }

    private Object login(JsonObject b) {
        User u = byName.get(reqStr(b, "username").toLowerCase());
        if (u == null || !u.accountKey.equals(str(b, "accountKey")))
            throw new Fail(401, null, "WrongUsernameOrPassword", "Wrong username or account key");
        String t = UUID.randomUUID().toString();
        sessions.put(t, new Session(u.id, System.currentTimeMillis() + tokenLifetimeMillis));
        return o("token", o("token", t));
    }

    private User authenticate(String t) {
        if (t == null || !t.trim().matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))
            throw fail(401, 9000003, "Missing or malformed auth token");
        Session s = sessions.get(t.trim());
        if (s == null) throw fail(401, 9000001, "Unknown auth token");
        if (s.expires() < System.currentTimeMillis()) { sessions.remove(t.trim()); throw fail(401, 9000002, "Auth token expired"); }
        return users.get(s.userId());
    }

    private Object search(Req q) {
        String term = q.query.get("searchTerm");
        if (term == null || term.isBlank()) throw fail(400, 20000, "Search term is empty");
        String t = term.trim().toLowerCase();
        User me = q.me();
        JsonArray a = new JsonArray();
        for (User u : users.values())
            if (u != me && (u.username.toLowerCase().contains(t) || name(u).toLowerCase().contains(t))) a.add(o("id", u.id, "name", name(u)));
        return o("result", a);
    }

    private Object profile(Req q) {
        User me = q.me();
        me.picture = q.upload();
        Set<UUID> to = new LinkedHashSet<>(List.of(me.id));
        for (Conv c : convs.values()) if (c.members.containsKey(me.id)) to.addAll(active(c));
        queue(q, to, "5", o("userId", me.id), null, Set.of());
        return null;
    }

    private Object pushToken(Req q) {
        JsonObject b = q.json();
        String t = reqStr(b, "token");
        devices.put(t, new Device(q.me().id, t, str(b, "deviceModel"), str(b, "deviceName")));
        return null;
    }

    // ---- conversations ----

    private Object conversations(User me) {
        JsonArray a = new JsonArray();
        for (Conv c : convs.values()) {
            Member m = c.members.get(me.id);
            if (m != null && !m.left) a.add(convJson(c, m));
        }
        return o("conversations", a);
    }

    private Object interlocutors(Req q, Conv c) {
        member(c, q.me(), false);
        JsonArray a = new JsonArray();
        for (Member m : c.members.values()) {
            User u = users.get(m.userId);
            a.add(o("hasLeftConversation", m.left, "id", u.id, "firstName", u.firstName, "lastName", u.lastName,
                    "username", u.username, "invitedByUserId", m.invitedBy));
        }
        return o("interlocutors", a);
    }

    private Object createConversation(Req q) {
        JsonObject b = q.json();
        User me = q.me();
        UUID id = uuid(b, "id");
        User other = user(uuid(b, "interlocutorUserId"));
        byte[] ownerKey = reqBytes(b, "ownerEncryptedConversationKey"), otherKey = reqBytes(b, "interlocutorEncryptedConversationKey");
        if (other == me) throw fail(400, "A conversation needs another user");
        if (convs.containsKey(id)) throw fail(409, 12000, "Conversation " + id + " already exists");
        if (other.blocked.contains(me.id)) throw fail(403, 12005, name(other) + " has blocked you");
        Set<UUID> pair = Set.of(me.id, other.id);
        if (convs.values().stream().anyMatch(c -> new HashSet<>(active(c)).equals(pair)))
            throw fail(409, 12001, "A conversation with the same users already exists");
        Conv c = new Conv();
        c.id = id; c.initiator = me.id;
        c.members.put(me.id, new Member(me.id, me.id, ownerKey));
        c.members.put(other.id, new Member(other.id, me.id, otherKey));
        convs.put(id, c);
        queue(q, List.of(other.id), "1", o("conversationId", id), id, Set.of());
        return null;
    }

    private Object addInterlocutor(Req q) {
        JsonObject b = q.json();
        User me = q.me();
        Conv c = conv(uuid(b, "conversationId"));
        member(c, me, true);
        User added = user(uuid(b, "interlocutorIdToBeAdded"));
        byte[] key = reqBytes(b, "interlocutorToBeAddedEncryptedConversationKey");
        if (added.blocked.contains(me.id)) throw fail(403, 12005, name(added) + " has blocked you");
        Member old = c.members.get(added.id);
        if (old != null && !old.left) return null;
        List<UUID> others = active(c);
        c.members.put(added.id, new Member(added.id, me.id, key));
        queue(q, List.of(added.id), "1", o("conversationId", c.id), c.id, Set.of());
        queue(q, others, "3", o("conversationId", c.id, "interlocutorId", added.id, "invitedByUserId", me.id), c.id, Set.of());
        return null;
    }

    private Object leave(Req q) {
        JsonObject b = q.json();
        User me = q.me();
        Conv c = conv(uuid(b, "conversationId"));
        Member m = member(c, me, true);
        boolean block = bool(b, "blockInterlocutor");
        m.left = true;
        if (block && !m.invitedBy.equals(me.id)) me.blocked.add(m.invitedBy);
        actives.removeIf(a -> a.userId().equals(me.id) && a.convId().equals(c.id));
        actions.removeIf(a -> a.userId().equals(me.id) && c.id.equals(a.convId()));
        queue(q, active(c), "4", o("interlocutorThatInvitedHimId", m.invitedBy, "interlocutorId", me.id,
                "conversationId", c.id, "hasOptedToBlockInterlocutorThatInvitedHim", block), c.id, Set.of());
        return null;
    }

    private Object deleteConversation(Req q) {
        User me = q.me();
        Conv c = conv(uuid(q.json(), "conversationId"));
        member(c, me, false);
        if (!c.initiator.equals(me.id)) throw fail(403, "Only the initiator can delete the conversation");
        // Pending changes about it are dropped; a device that never got the conversation is not told it was deleted.
        Set<String> never = new HashSet<>();
        actions.removeIf(a -> {
            if (!c.id.equals(a.convId())) return false;
            if (a.type().equals("1")) never.add(a.userId() + "|" + a.device());
            return true;
        });
        convs.remove(c.id);
        c.msgs.forEach(m -> msgs.remove(m.id));
        actives.removeIf(a -> a.convId().equals(c.id));
        queue(q, active(c), "6", o("conversationId", c.id), null, never);
        return null;
    }

    private Object activeDevice(Req q, boolean register) {
        User me = q.me();
        UUID cid = uuid(q.json(), "conversationId");
        if (register) member(conv(cid), me, true);
        String t = q.device();
        if (t == null) return null;
        actives.removeIf(a -> a.userId().equals(me.id) && a.convId().equals(cid) && a.token().equals(t));
        if (register) actives.add(new Active(me.id, cid, t, Instant.now()));
        return null;
    }

    // ---- messages ----

    private Object send(Req q, boolean media) {
        JsonObject b = q.json();
        User me = q.me();
        UUID id = uuid(b, "id");
        Conv c = conv(uuid(b, "conversationId"));
        member(c, me, true);
        String type = Objects.toString(str(b, "type"), media ? "IMAGE" : "TEXT");
        if (!(media ? MEDIA_TYPES : TEXT_TYPES).contains(type)) throw fail(400, 10000, "Unsupported message type " + type + " on this route");
        Msg old = msgs.get(id);
        if (old != null) {
            if (old.userId.equals(me.id) && old.convId.equals(c.id)) return null; // a resend of the same message
            throw fail(409, "Message id " + id + " already exists");
        }
        Msg m = new Msg();
        m.id = id; m.userId = me.id; m.convId = c.id; m.type = type; m.createdOn = date(str(b, "createdOn"));
        if (media) {
            m.media = q.upload();
            m.thumb = bytes(b, "encryptedVideoThumbnail");
        } else {
            m.text = bytes(b, "encryptedMessage");
            if (type.equals("TEXT") && m.text.length == 0) throw fail(400, 10001, "encryptedMessage is required");
        }
        c.msgs.add(m);
        msgs.put(id, m);
        queue(q, active(c), "2", o("messageId", id), c.id, Set.of());
        return null;
    }

    private Object edit(Req q) {
        JsonObject b = q.json();
        Msg m = msg(q, uuid(b, "id"));
        if (!m.userId.equals(q.me().id)) throw fail(403, "Only the author can edit a message");
        if (m.deleted || !m.type.equals("TEXT")) throw fail(400, "Only a text message that was not deleted can be edited");
        m.text = reqBytes(b, "encryptedMessage");
        m.edited = true;
        queue(q, active(convs.get(m.convId)), "7", o("messageId", m.id), m.convId, Set.of());
        return null;
    }

    private Object deleteMessage(Req q, Msg m) {
        if (!m.userId.equals(q.me().id)) throw fail(403, "Only the author can delete a message");
        if (m.deleted) return null;
        // The text stays: the app decrypts TEXT bodies even of deleted messages.
        m.deleted = true;
        m.media = m.thumb = null;
        queue(q, active(convs.get(m.convId)), "8", o("messageId", m.id), m.convId, Set.of());
        return null;
    }

    private Object media(Msg m, boolean thumbnail) {
        byte[] b = thumbnail ? m.thumb : m.media;
        if (m.deleted || b == null || b.length == 0) throw fail(404, 0, "Message " + m.id + " has no " + (thumbnail ? "thumbnail" : "media"));
        return b;
    }

    /** Newest first: up to count messages before index end. */
    private Object page(Req q, Conv c, int end) {
        int count;
        try { count = Integer.parseInt(q.query.getOrDefault("count", "20")); } catch (NumberFormatException e) { count = 20; }
        JsonArray a = new JsonArray();
        for (int i = end - 1; i >= 0 && i >= end - count; i--) a.add(msgJson(c.msgs.get(i), q.me()));
        return o("messages", a);
    }

    private Object typing(Req q) {
        JsonObject b = q.json();
        User me = q.me();
        Conv c = conv(uuid(b, "conversationId"));
        member(c, me, true);
        String v = "user_is_typing:" + c.id + ":" + me.id + ":" + bool(b, "isTyping");
        for (UUID u : active(c)) if (!u.equals(me.id)) devicesOf(u).forEach(t -> q.push(t, v));
        return null;
    }

    private Object delivered(Req q) {
        Msg m = msg(q, uuid(q.json(), "messageId"));
        User me = q.me();
        m.deliveredTo.add(me.id);
        if (!m.userId.equals(me.id)) devicesOf(m.userId).forEach(t -> q.push(t, "message_delivered:" + m.id + ":" + me.id));
        return null;
    }

    private Object seen(Req q) {
        User me = q.me();
        Map<UUID, Map<UUID, List<UUID>>> byConvAndAuthor = new LinkedHashMap<>();
        for (UUID id : uuids(q.json(), "seenMessageIds")) {
            Msg m = msgs.get(id);
            if (m == null || m.userId.equals(me.id) || !convs.get(m.convId).members.containsKey(me.id)) continue;
            m.seenBy.add(me.id);
            byConvAndAuthor.computeIfAbsent(m.convId, k -> new LinkedHashMap<>()).computeIfAbsent(m.userId, k -> new ArrayList<>()).add(id);
        }
        byConvAndAuthor.forEach((cid, byAuthor) -> byAuthor.forEach((author, ids) -> {
            String v = "messages_seen:json_start" + o("userId", me.id, "conversationId", cid, "seenMessageIds", ids) + "json_start";
            devicesOf(author).forEach(t -> q.push(t, v));
        }));
        return null;
    }

    // ---- replay actions ----

    /** Queues a change for each device of each user, but not for the device that made it; pushes to each device. */
    private void queue(Req q, Collection<UUID> to, String type, JsonObject payload, UUID convId, Set<String> skip) {
        User me = q.me();
        String from = q.device();
        UUID event = UUID.randomUUID();
        Instant now = Instant.now();
        for (UUID u : new LinkedHashSet<>(to)) {
            List<String> targets = devicesOf(u);
            if (u.equals(me.id)) targets.remove(from);
            else if (targets.isEmpty()) targets.add(null);
            for (String t : targets) {
                if (skip.contains(u + "|" + t)) continue;
                actions.add(new Action(UUID.randomUUID(), event, u, t, convId, type, payload.toString(), now));
                q.push(t, SOMETHING_ON_SERVER);
            }
        }
    }

    private Object replayActions(Req q) {
        User me = q.me();
        String t = q.device();
        Device d = t == null ? null : devices.get(t);
        if (t != null && (d == null || !d.userId().equals(me.id))) devices.put(t, new Device(me.id, t, null, null));
        Set<UUID> events = new HashSet<>();
        JsonArray a = new JsonArray();
        for (Action x : actions)
            if (x.userId().equals(me.id) && (t == null || x.device() == null || t.equals(x.device())) && events.add(x.event()))
                a.add(o("id", x.id(), "type", x.type(), "jsonPayload", x.payload(), "occuredOn", x.occuredOn()));
        return o("replayActions", a);
    }

    private Object acknowledge(Req q) {
        User me = q.me();
        Set<UUID> ids = new HashSet<>(uuids(q.json(), "replayActionIds"));
        actions.removeIf(a -> a.userId().equals(me.id) && ids.contains(a.id()));
        return null;
    }

    // ---- lookups and JSON ----

    private User user(UUID id) {
        User u = users.get(id);
        if (u == null) throw fail(404, 0, "User " + id + " not found");
        return u;
    }

    private Conv conv(UUID id) {
        Conv c = convs.get(id);
        if (c == null) throw fail(404, 0, "Conversation " + id + " not found");
        return c;
    }

    private static Member member(Conv c, User u, boolean active) {
        Member m = c.members.get(u.id);
        if (m == null || active && m.left) throw fail(403, "Not a member of conversation " + c.id);
        return m;
    }

    private Msg msg(Req q, UUID id) {
        Msg m = msgs.get(id);
        if (m == null) throw fail(404, 0, "Message " + id + " not found");
        member(convs.get(m.convId), q.me(), false);
        return m;
    }

    private static List<UUID> active(Conv c) {
        return c.members.values().stream().filter(m -> !m.left).map(m -> m.userId).toList();
    }

    private List<String> devicesOf(UUID user) {
        return devices.values().stream().filter(d -> d.userId().equals(user)).map(Device::token).collect(Collectors.toCollection(ArrayList::new));
    }

    private static String name(User u) {
        return u.firstName.isEmpty() && u.lastName.isEmpty() ? u.username : u.firstName.trim() + " " + u.lastName.trim();
    }

    private static JsonObject userJson(User u) {
        return o("id", u.id, "firstName", u.firstName, "lastName", u.lastName, "username", u.username, "createdOn", u.createdOn, "publicKey", u.publicKey);
    }

    private static JsonObject convJson(Conv c, Member m) {
        return o("id", c.id, "encryptedConversationKey", m.key, "initiatedByUserId", c.initiator, "createdOn", c.createdOn);
    }

    /** activeDevices lists the asking user's devices that have the message's conversation open. */
    private JsonObject msgJson(Msg m, User me) {
        List<JsonObject> open = actives.stream().filter(a -> a.userId().equals(me.id) && a.convId().equals(m.convId))
                .map(a -> o("createdOn", a.createdOn(), "conversationId", a.convId(), "deviceToken", a.token())).toList();
        return o("wasDeleted", m.deleted, "id", m.id, "userId", m.userId, "conversationId", m.convId, "encryptedMessage", m.text,
                "activeDevices", open, "createdOn", m.createdOn, "type", m.type);
    }

    /** A JSON object from key/value pairs; null values are left out, as the app's Gson does. */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) j.add((String) kv[i], el(kv[i + 1]));
        return j;
    }

    static JsonElement el(Object v) {
        if (v instanceof JsonElement e) return e;
        if (v instanceof byte[] b) return new JsonPrimitive(b64(b));
        if (v instanceof Instant t) return new JsonPrimitive(ISO.format(t));
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Collection<?> c) { JsonArray a = new JsonArray(); c.forEach(x -> a.add(el(x))); return a; }
        return new JsonPrimitive(v.toString());
    }

    /** Like android.util.Base64.DEFAULT: 76-character lines, each ending in "\n". */
    static String b64(byte[] b) {
        return b.length == 0 ? "" : Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(b) + "\n";
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String reqStr(JsonObject o, String k) {
        String s = str(o, k);
        if (s == null || s.isBlank()) throw fail(400, s == null ? 10000 : 10001, k + " is required");
        return s;
    }

    static UUID uuid(JsonObject o, String k) {
        UUID u;
        try { u = UUID.fromString(reqStr(o, k)); } catch (IllegalArgumentException e) { throw fail(400, 10000, k + " is not a valid id"); }
        if (u.getMostSignificantBits() == 0 && u.getLeastSignificantBits() == 0) throw fail(400, 10000, k + " is required");
        return u;
    }

    static UUID id(String s) {
        try { return UUID.fromString(s); } catch (IllegalArgumentException e) { throw fail(404, 0, s + " is not an id"); }
    }

    static byte[] bytes(JsonObject o, String k) {
        String s = str(o, k);
        if (s == null || s.equals("null")) return new byte[0];
        try { return Base64.getMimeDecoder().decode(s); } catch (IllegalArgumentException e) { throw fail(400, 10000, k + " is not Base64"); }
    }

    static byte[] reqBytes(JsonObject o, String k) {
        byte[] b = bytes(o, k);
        if (b.length == 0) throw fail(400, o.has(k) ? 10001 : 10000, k + " is required");
        return b;
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static List<UUID> uuids(JsonObject o, String k) {
        List<UUID> r = new ArrayList<>();
        JsonElement e = o.get(k);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) {
            try { r.add(UUID.fromString(x.getAsString())); } catch (RuntimeException ignored) { }
        }
        return r;
    }

    /** Joda's DateTime.toString() form, e.g. 2026-12-17T11:22:00.000Z or with an offset; now if absent or unreadable. */
    static Instant date(String s) {
        try { return s == null ? Instant.now() : OffsetDateTime.parse(s).toInstant(); } catch (RuntimeException e) { return Instant.now(); }
    }

    static Map<String, byte[]> multipart(byte[] body, String ctype) {
        Map<String, byte[]> parts = new HashMap<>();
        int bi = ctype.indexOf("boundary=");
        if (bi < 0) return parts;
        String boundary = ctype.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] first = ("--" + boundary).getBytes(ISO_8859_1), next = ("\r\n--" + boundary).getBytes(ISO_8859_1), gap = "\r\n\r\n".getBytes(ISO_8859_1);
        int pos = indexOf(body, first, 0);
        while (pos >= 0) {
            int start = pos + (pos == 0 || body[pos] == '-' ? first.length : next.length);
            if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') break;
            int end = indexOf(body, next, start), hdr = indexOf(body, gap, start);
            if (end < 0 || hdr < 0 || hdr > end) break;
            Matcher m = PART_NAME.matcher(new String(body, start, hdr - start, ISO_8859_1));
            if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, hdr + 4, end));
            pos = end;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
