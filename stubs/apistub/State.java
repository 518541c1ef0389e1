// Stand-in for the app's API server: its in-memory state (accounts, sessions, follows, topics, gifts, posts, files), seeded from seed.json.
package apistub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.awt.image.BufferedImage;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.easemob.chat.EMGroup;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

final class State {
    static final ObjectMapper JSON = new ObjectMapper();
    static final int TOPIC_PENDING = 0, TOPIC_READY = 1, TOPIC_DELETING = 2, TOPIC_DELETED = 3;

    static final class User {
        int uid, gender, coin, isBindQQ, isBindSina, management, questionCount, replyCount, flowers, newComments, newReplies, newFans;
        String accountName, pwd, nickName, bindPhone, mood, headIcon, hxPassword, uuid;
        boolean hxReady;
        final Set<Integer> follows = new LinkedHashSet<>(), blacklist = new LinkedHashSet<>(), games = new LinkedHashSet<>();
        final Map<String, String> platforms = new HashMap<>();
        final List<Integer> album = new ArrayList<>();
    }

    static final class Topic {
        int topicId, owner, gameId, categoryId, maxMember, state;
        String groupId, title, introduction, notice, logo;
        long noticeModifyTime;
        final List<Integer> members = new ArrayList<>();
        final Set<Integer> muted = new HashSet<>(), blacklist = new LinkedHashSet<>(), reporters = new HashSet<>();
    }

    static final class Poster {
        long id, primaryId;
        int uid, gameId, type, floor;
        String title, content;
        final List<JsonNode> images = new ArrayList<>();
    }

    static final class StoredFile {
        int id, uid, width, height;
        String name;
        byte[] bytes;
    }

    final JsonNode seed;
    final long startMillis = System.currentTimeMillis();
    final Random random = new Random();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<Integer, String> sidOf = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>(), smsSent = new HashMap<>();
    final Set<String> verifiedMobiles = new HashSet<>();
    final Map<String, Long> flowersSent = new HashMap<>();
    final LinkedHashMap<Integer, Long> shakes = new LinkedHashMap<>();
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final Map<Integer, StoredFile> files = new HashMap<>();
    final Map<Long, Poster> posters = new LinkedHashMap<>();
    final Map<Long, ObjectNode> collects = new LinkedHashMap<>();
    final List<ObjectNode> comments = new ArrayList<>();
    final Map<String, Integer> votes = new HashMap<>();
    final Map<String, Set<String>> devicePkgs = new HashMap<>();
    final Map<Integer, Deque<String>> giftCodes = new HashMap<>();
    final Map<Integer, LinkedHashMap<Integer, String>> received = new HashMap<>();
    final Map<Integer, Deque<JsonNode>> payAccounts = new HashMap<>();
    final Map<String, JsonNode> paid = new HashMap<>();
    final Set<String> shares = new HashSet<>();
    final Set<String> noticesDelivered = new HashSet<>();
    final List<JsonNode> suggestions = new ArrayList<>();
    final List<JsonNode> chat = new ArrayList<>();
    int nextUid = 10001, nextTopicId = 1, nextFileId = 1;
    long nextIssueId = 1, nextCollectId = 1, nextCommentId = 1;

    State() throws Exception {
        InputStream in = ApiServer.class.getResourceAsStream("seed.json");
        if (in == null) in = new FileInputStream(new File("stubs/apistub/seed.json"));
        try {
            seed = JSON.readTree(in);
        } finally {
            in.close();
        }
        for (JsonNode u : seed.path("users")) {
            User user = newUser(u.path("uid").asInt(), u.path("accountName").asText(), md5(u.path("password").asText()));
            nextUid = Math.max(nextUid, user.uid + 1);
            user.nickName = u.path("nickName").asText();
            user.bindPhone = text(u, "bindPhone");
            user.gender = u.path("gender").asInt();
            user.mood = text(u, "mood");
            user.headIcon = text(u, "headIcon");
            user.coin = u.path("coin").asInt();
            user.hxReady = true;
            for (JsonNode g : u.path("games")) user.games.add(g.asInt());
            for (JsonNode f : u.path("follows")) user.follows.add(f.asInt());
            if (u.path("shaking").asBoolean()) shakes.put(user.uid, startMillis);
        }
        for (JsonNode g : seed.path("gifts")) {
            Deque<String> codes = new ArrayDeque<>();
            for (JsonNode c : g.path("codes")) codes.add(c.asText());
            giftCodes.put(g.path("id").asInt(), codes);
        }
        for (JsonNode a : seed.path("activities")) {
            Deque<JsonNode> accounts = new ArrayDeque<>();
            for (JsonNode c : a.path("accounts")) accounts.add(c);
            payAccounts.put(a.path("activityId").asInt(), accounts);
        }
        for (JsonNode t : seed.path("topics")) {
            Topic topic = new Topic();
            topic.topicId = t.path("topicId").asInt();
            nextTopicId = Math.max(nextTopicId, topic.topicId + 1);
            topic.groupId = t.path("groupId").asText();
            topic.owner = t.path("owner").asInt();
            topic.title = t.path("title").asText();
            topic.introduction = t.path("introduction").asText();
            topic.notice = t.path("notice").asText();
            topic.gameId = t.path("gameId").asInt();
            topic.categoryId = t.path("categoryId").asInt();
            topic.logo = text(t, "logoUrl");
            topic.maxMember = seed.path("topicMaxMembers").asInt();
            topic.noticeModifyTime = startMillis;
            topic.state = TOPIC_READY;
            for (JsonNode m : t.path("members")) topic.members.add(m.asInt());
            topics.put(topic.topicId, topic);
        }
        for (JsonNode m : seed.path("chat")) chat.add(m);
        chat.sort((a, b) -> Long.compare(a.path("timestamp").asLong(), b.path("timestamp").asLong()));
    }

    static String text(JsonNode n, String key) {
        JsonNode v = n.get(key);
        return v == null || v.isNull() ? null : v.asText();
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    User newUser(int uid, String accountName, String pwd) {
        User u = new User();
        u.uid = uid;
        u.accountName = accountName;
        u.pwd = pwd;
        u.coin = seed.path("newUserCoin").asInt();
        u.hxPassword = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        users.put(u.uid, u);
        return u;
    }

    String openSession(User u, String uuid) {
        String old = sidOf.remove(u.uid);
        if (old != null) sessions.remove(old);
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.uid);
        sidOf.put(u.uid, sid);
        if (uuid != null) u.uuid = uuid;
        return sid;
    }

    User findAccount(String name) {
        if (name == null || name.isEmpty()) return null;
        for (User u : users.values()) {
            if (name.equalsIgnoreCase(u.accountName) || name.equals(u.bindPhone)) return u;
        }
        return null;
    }

    /** The profile as the viewer sees it; the owner also gets sid, phone and chat account. */
    ObjectNode userView(User u, User viewer) {
        boolean self = viewer != null && viewer.uid == u.uid;
        int fans = 0;
        for (User o : users.values()) if (o.follows.contains(u.uid)) fans++;
        boolean bound = u.bindPhone != null && !u.bindPhone.isEmpty();
        return ApiServer.obj("uid", u.uid, "sid", self ? sidOf.get(u.uid) : null, "accountName", u.accountName,
                "nickName", u.nickName, "bindPhone", self ? u.bindPhone : null, "headIcon", u.headIcon, "mood", u.mood,
                "followCount", u.follows.size(), "fansCount", fans, "coin", u.coin, "questionCount", u.questionCount,
                "replyCount", u.replyCount, "gender", u.gender, "isBindSina", u.isBindSina, "isBindQQ", u.isBindQQ,
                "isOnline", sidOf.containsKey(u.uid) ? 1 : 0, "management", u.management,
                "hxUuid", self && u.hxReady ? String.valueOf(u.uid) : null, "hxPassword", self && u.hxReady ? u.hxPassword : null,
                "isFollow", viewer != null && viewer.follows.contains(u.uid) ? 1 : 0, "isBindMobile", bound ? 1 : 0,
                "flowerCount", u.flowers);
    }

    List<JsonNode> userViews(Iterable<Integer> uids, User viewer) {
        List<JsonNode> list = new ArrayList<>();
        for (Integer id : uids) {
            User u = users.get(id);
            if (u != null) list.add(userView(u, viewer));
        }
        return list;
    }

    JsonNode find(String array, String key, long value) {
        for (JsonNode n : seed.path(array)) if (n.path(key).asLong() == value) return n;
        return null;
    }

    /** Seeded games of a user plus the games found among the packages of the device the user last signed in on. */
    Set<Integer> gamesOf(User u) {
        Set<Integer> ids = new LinkedHashSet<>(u.games);
        Set<String> pkgs = u.uuid == null ? null : devicePkgs.get(u.uuid);
        if (pkgs != null) {
            for (JsonNode g : seed.path("games")) if (pkgs.contains(g.path("packageName").asText())) ids.add(g.path("gameId").asInt());
        }
        return ids;
    }

    StoredFile store(int uid, String name, byte[] bytes) {
        StoredFile f = new StoredFile();
        f.id = nextFileId++;
        f.uid = uid;
        f.name = name;
        f.bytes = bytes;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img != null) {
                f.width = img.getWidth();
                f.height = img.getHeight();
            }
        } catch (Exception notAnImage) {
        }
        files.put(f.id, f);
        return f;
    }

    static String fileUrl(int fileId) {
        return ApiServer.BASE + "/files/" + fileId;
    }

    boolean containsFilterWord(String... texts) {
        for (String t : texts) {
            if (t == null) continue;
            for (JsonNode w : seed.path("filterWords")) if (!w.asText().isEmpty() && t.contains(w.asText())) return true;
        }
        return false;
    }

    Topic topicByGroup(String groupId) {
        for (Topic t : topics.values()) if (t.groupId != null && t.groupId.equals(groupId)) return t;
        return null;
    }

    /** The chat server's group of a topic: its title, its owner first, its members. */
    static EMGroup chatGroup(Topic t) {
        EMGroup group = new EMGroup(t.groupId, t.title, String.valueOf(t.owner));
        for (int uid : t.members) if (uid != t.owner) group.getMembers().add(String.valueOf(uid));
        return group;
    }

    static long day(long millis) {
        return millis / 86400000L;
    }
}
