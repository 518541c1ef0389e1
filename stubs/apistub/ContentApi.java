// Stand-in for the app's API server: games, apps, forums, gifts, pay accounts, ads, posts and replies, comments, votes, search and the sys.* paths.
package apistub;

import static apistub.ApiServer.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

final class ContentApi {
    private ContentApi() {
    }

    static void register(Map<String, Handler> on) {
        on.put("/api/game.getAppInfoList", r -> {
            List<JsonNode> list = new ArrayList<>();
            for (JsonNode a : r.st.seed.path("apps")) {
                if ((r.i("gameId") == 0 || a.path("gameId").asInt() == r.i("gameId")) && (r.i("type") == 0 || a.path("type").asInt() == r.i("type"))) {
                    list.add(app(r.st, a, false, false));
                }
            }
            return r.paged(list);
        });
        on.put("/api/game.getAppDetailInfo", r -> {
            JsonNode a = r.st.find("apps", "id", r.i("appId"));
            if (a == null) a = gameApp(r.st, r.i("appId")); // the app asks by game id too (FloatBallController)
            check(a != null, E_NOT_FOUND, "No such app");
            return app(r.st, a, r.i("tabVisible") == 1, r.i("typeVisible") == 1);
        });
        on.put("/api/forum.getForumDetailInfo", r -> {
            JsonNode g = r.st.find("games", "forumId", r.i("forumId"));
            check(g != null, E_NOT_FOUND, "No such forum");
            JsonNode a = null;
            for (JsonNode x : r.st.seed.path("apps")) if (x.path("gameId").asInt() == g.path("gameId").asInt() && x.path("type").asInt() == 2) a = x;
            check(a != null, E_NOT_FOUND, "No such forum");
            return app(r.st, a, r.i("tabVisible") == 1, r.i("typeVisible") == 1);
        });
        on.put("/api/forum.getSubClassification", r -> {
            JsonNode g = r.st.find("games", "gameId", r.i("gameId"));
            check(g != null, E_NOT_FOUND, "No such game");
            return obj("subClassification", g.path("subClassifications").path(String.valueOf(r.i("tabId"))));
        });
        on.put("/api/forum.gallery.getBeautifulDetailList", r -> {
            JsonNode gallery = r.st.find("galleries", "groupId", r.i("groupId"));
            check(gallery != null, E_NOT_FOUND, "No such gallery");
            List<JsonNode> list = new ArrayList<>();
            for (JsonNode img : gallery.path("images")) {
                int[] size = imageSize(img.path("downUrl").asText());
                list.add(obj("id", img.path("id").asInt(), "width", size[0], "height", size[1], "downUrl", img.path("downUrl").asText()));
            }
            return r.paged(list);
        });
        on.put("/api/forum.gallery.getImageList", r -> {
            List<JsonNode> list = new ArrayList<>();
            for (JsonNode gallery : r.st.seed.path("galleries")) {
                JsonNode front = gallery.path("images").path(0);
                int[] size = imageSize(front.path("downUrl").asText());
                list.add(obj("groupId", gallery.path("groupId").asInt(), "despWord", gallery.path("despWord").asText(),
                        "frontUrl", front.path("downUrl").asText(), "frontWidth", size[0], "frontHeight", size[1]));
            }
            return r.paged(list);
        });
        on.put("/api/forum.addForumPoster", r -> {
            State.User u = r.user();
            check(r.s("content") != null || r.param.path("tagImageList").size() > 0, E_PARAM, "A post needs text or images");
            State.Poster p = post(r, u, r.l("primaryId"), r.s("title"), r.s("content"));
            p.type = r.i("type");
            if (r.l("primaryId") == 0) u.questionCount++;
            else u.replyCount++;
            return obj("successId", p.id, "floor", p.floor);
        });
        on.put("/api/reply.addGuideImageReply", r -> {
            State.User u = r.user();
            check(r.l("questionId") != 0, E_PARAM, "A question id is required");
            State.Poster p = post(r, u, r.l("questionId"), null, r.s("leadWord"));
            u.replyCount++;
            State.Poster q = r.st.posters.get(r.l("questionId"));
            if (q != null && q.uid != u.uid) r.st.users.get(q.uid).newReplies++;
            return obj("replyId", p.id, "floor", p.floor);
        });
        on.put("/api/forum.getTagImgListInPoster", r -> {
            r.userOrNull();
            State.Poster p = r.st.posters.get(r.l("posterId") != 0 ? r.l("posterId") : r.l("primaryId"));
            check(p != null, E_NOT_FOUND, "No such post");
            return r.paged(p.images);
        });
        on.put("/api/comment.commentIssue", r -> {
            State.User u = r.user();
            check(r.s("comment") != null && !r.s("comment").trim().isEmpty(), E_PARAM, "A comment is required");
            long id = r.st.nextCommentId++;
            r.st.comments.add(obj("commentId", id, "uid", u.uid, "comment", r.s("comment"), "issueId", r.l("issueId"),
                    "issueType", r.i("issueType"), "questionId", r.l("questionId"), "parentCommentId", r.l("parentCommentId"),
                    "parentUserId", r.i("parentUserId"), "gameId", r.i("gameId")));
            State.Poster p = r.st.posters.get(r.l("issueId"));
            int notified = r.i("parentUserId") != 0 ? r.i("parentUserId") : p != null ? p.uid : 0;
            State.User to = r.st.users.get(notified);
            if (to != null && to != u) to.newComments++;
            return obj("commentId", id);
        });
        on.put("/api/vote.voteIssue", r -> {
            r.st.votes.put(r.user().uid + ":" + r.i("issueType") + ":" + r.l("issueId"), r.i("vote"));
            return null;
        });
        on.put("/api/gift.getGameGiftList", r -> {
            State.User u = r.userOrNull();
            List<JsonNode> list = new ArrayList<>();
            for (JsonNode g : r.st.seed.path("gifts")) {
                int giftType = g.path("giftType").asInt();
                boolean typeOk = r.i("type") == 0 || (r.i("type") == 2 ? giftType == 2 : giftType == 1 || giftType == 4);
                if (r.i("giftId") != 0 ? g.path("id").asInt() == r.i("giftId")
                        : typeOk && (r.i("gameId") == 0 || g.path("gameId").asInt() == r.i("gameId")
                        // or by the id of the game's app (ForumInfoPage's gift button)
                        || gameApp(r.st, g.path("gameId").asInt()) != null && gameApp(r.st, g.path("gameId").asInt()).path("id").asInt() == r.i("gameId"))) {
                    list.add(gift(r.st, g, u));
                }
            }
            return r.paged(list);
        });
        on.put("/api/gift.getReceivedGiftList", r -> {
            State.User u = r.user();
            List<JsonNode> list = new ArrayList<>();
            LinkedHashMap<Integer, String> mine = r.st.received.get(u.uid);
            if (mine != null) for (int id : mine.keySet()) list.add(0, gift(r.st, r.st.find("gifts", "id", id), u));
            return r.paged(list);
        });
        on.put("/api/gift.receiveGift", r -> {
            State.User u = r.user();
            JsonNode g = r.st.find("gifts", "id", r.i("id"));
            check(g != null, E_NOT_FOUND, "No such gift");
            LinkedHashMap<Integer, String> mine = r.st.received.get(u.uid);
            if (mine == null) r.st.received.put(u.uid, mine = new LinkedHashMap<>());
            if (!mine.containsKey(r.i("id"))) {
                check(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(g.path("startTime").asText()).getTime() <= System.currentTimeMillis(),
                        E_NOT_YET, "This gift is not open yet");
                check(u.coin >= g.path("coin").asInt(), E_COIN, "Not enough coins");
                check(g.path("conditions").asInt() != 1 || u.isBindQQ == 1 || u.isBindSina == 1, E_FORBIDDEN, "Bind a QQ or Sina account first");
                Deque<String> codes = r.st.giftCodes.get(r.i("id"));
                check(!codes.isEmpty(), E_NO_CODES, "All codes of this gift are gone");
                mine.put(r.i("id"), codes.poll());
                u.coin -= g.path("coin").asInt();
            }
            return gift(r.st, g, u);
        });
        on.put("/api/pay.receivePay", r -> {
            State.User u = r.user();
            JsonNode activity = r.st.find("activities", "activityId", r.i("activityId"));
            check(activity != null, E_NOT_FOUND, "No such activity");
            String key = u.uid + ":" + r.i("activityId");
            JsonNode given = r.st.paid.get(key);
            if (given == null) {
                check(!activity.path("needShare").asBoolean() || r.st.shares.contains(u.uid + ":" + r.i("shareId")), E_SHARE_FIRST,
                        "Share this game first to receive an account");
                Deque<JsonNode> left = r.st.payAccounts.get(r.i("activityId"));
                check(!left.isEmpty(), E_NO_PAY, "All free accounts have been handed out");
                r.st.paid.put(key, given = left.poll());
            }
            return obj("account", given.path("account").asText(), "url", given.path("url").asText());
        });
        on.put("/api/ad.getAdInfoList", r -> {
            List<JsonNode> list = new ArrayList<>();
            for (JsonNode a : r.st.seed.path("ads")) {
                if (a.path("adId").asInt() != r.i("adId")) continue;
                list.add(obj("id", a.path("id").asInt(), "gameId", a.path("gameId").asInt(), "title", a.path("title").asText(),
                        "description", a.path("description").asText(), "url", a.path("url").asText(), "imageUrl", a.path("imageUrl").asText(),
                        "effectTime", r.st.startMillis, "invalidTime", r.st.startMillis + a.path("validDays").asLong() * 86400000L));
            }
            return r.paged(list);
        });
        on.put("/api/sys.filter.getFilterWords", r -> {
            List<JsonNode> list = new ArrayList<>();
            for (JsonNode w : r.st.seed.path("filterWords")) list.add(w);
            return r.paged(list);
        });
        on.put("/api/sys.search.search", r -> {
            String kw = r.s("keyword") == null ? "" : r.s("keyword").trim().toLowerCase();
            check(!kw.isEmpty(), E_PARAM, "A keyword is required");
            int type = r.i("type");
            List<JsonNode> list = new ArrayList<>();
            if (type == 1 || type == 2) {
                for (State.Poster p : r.st.posters.values()) {
                    String text = (p.title == null ? "" : p.title) + " " + (p.content == null ? "" : p.content);
                    if (p.id == p.primaryId && text.toLowerCase().contains(kw) && (r.i("gameId") == 0 || p.gameId == r.i("gameId"))) {
                        list.add(obj("title", p.title != null ? p.title : p.content, "type", type, "gameId", p.gameId,
                                "gameName", gameName(r.st, p.gameId), "guideId", p.id, "questionId", p.id));
                    }
                }
            } else if (type == 3) {
                for (JsonNode g : r.st.seed.path("games")) {
                    if (g.path("gameName").asText().toLowerCase().contains(kw)) {
                        list.add(obj("title", g.path("gameName").asText(), "type", type, "gameId", g.path("gameId").asInt(), "gameName", g.path("gameName").asText()));
                    }
                }
            } else if (type == 5) {
                for (State.Topic t : r.st.topics.values()) {
                    if (t.state == State.TOPIC_READY && t.title.toLowerCase().contains(kw) && (r.i("gameId") == 0 || t.gameId == r.i("gameId"))) {
                        list.add(obj("title", t.title, "type", type, "gameId", t.gameId, "gameName", gameName(r.st, t.gameId), "guideId", (long) t.topicId));
                    }
                }
            } else {
                for (State.User u : r.st.users.values()) {
                    if (u.nickName != null && u.nickName.toLowerCase().contains(kw)) {
                        list.add(obj("title", u.nickName, "type", type, "userId", u.uid, "nickName", u.nickName));
                    }
                }
            }
            return r.paged(list);
        });
        on.put("/api/sys.suggest.submitSuggest", r -> {
            check(r.s("suggestion") != null && !r.s("suggestion").trim().isEmpty(), E_PARAM, "Please write your suggestion");
            r.st.suggestions.add(r.param);
            return null;
        });
        on.put("/api/sys.update.updateSplashInfo", r -> {
            JsonNode s = r.st.seed.path("splash");
            return obj("existNew", s.path("version").asInt() > r.i("localVersion") ? 1 : 0, "version", s.path("version").asInt(),
                    "imageUrl", s.path("imageUrl").asText(), "effectTime", r.st.startMillis,
                    "invalidTime", r.st.startMillis + s.path("validDays").asLong() * 86400000L);
        });
        on.put("/api/sys.update.upgradePkg", r -> {
            JsonNode s = r.st.seed.path("upgrade");
            int vc = r.common.path("vc").asInt();
            return obj("existNew", s.path("vc").asInt() > vc ? 1 : 0, "newVc", s.path("vc").asInt(), "newVn", s.path("vn").asText(),
                    "newBuild", s.path("build").asText(), "downUrl", s.path("downUrl").asText(),
                    "isForce", vc < s.path("forceBelowVc").asInt() ? 1 : 0, "updateDesp", s.path("desp").asText());
        });
        on.put("/api/video.getResolvedInfoList", r -> {
            String url = r.s("url");
            check(url != null && url.matches("(?i)https?://.+"), E_VIDEO, "This video can only be played in a browser");
            List<JsonNode> list = new ArrayList<>();
            list.add(obj("no", 1, "size", 0L, "seconds", 0L, "key", r.s("type"), "fileId", "", "src", url));
            return r.paged(list);
        });
    }

    /** Stores a post (primaryId 0 opens a thread) with its tag images, and drops the uploads named in invalidIds. */
    private static State.Poster post(Req r, State.User u, long primaryId, String title, String content) {
        State st = r.st;
        List<JsonNode> images = new ArrayList<>();
        for (JsonNode t : r.param.path("tagImageList")) {
            State.StoredFile f = st.files.get(t.path("imgId").asInt());
            check(f != null, E_NOT_FOUND, "No such uploaded image: " + t.path("imgId").asInt());
            images.add(obj("imgUrl", State.fileUrl(f.id), "width", f.width, "height", f.height, "despWord", State.text(t, "despWord"),
                    "replyVisible", t.path("replyVisible").asInt(), "floatTagList", t.path("floatTagList")));
        }
        for (int id : r.ints("invalidIds")) st.files.remove(id);
        State.Poster p = new State.Poster();
        p.id = st.nextIssueId++;
        p.primaryId = primaryId == 0 ? p.id : primaryId;
        p.uid = u.uid;
        p.gameId = r.i("gameId");
        p.title = title;
        p.content = content;
        p.images.addAll(images);
        p.floor = 1;
        for (State.Poster o : st.posters.values()) if (o.primaryId == p.primaryId) p.floor = Math.max(p.floor, o.floor + 1);
        if (primaryId != 0 && !st.posters.containsKey(primaryId)) p.floor = Math.max(p.floor, 2);
        st.posters.put(p.id, p);
        return p;
    }

    /** The width and height of a picture this server makes (an /img/ URL); 0 and 0 for any other. */
    private static int[] imageSize(String url) throws IOException {
        String img = BASE + "/img/";
        BufferedImage read = url.startsWith(img) ? ImageIO.read(new ByteArrayInputStream(png(url.substring(img.length())))) : null;
        return read == null ? new int[2] : new int[] {read.getWidth(), read.getHeight()};
    }

    /** The game's own app (type 2), or null. */
    private static JsonNode gameApp(State st, int gameId) {
        for (JsonNode x : st.seed.path("apps")) if (x.path("gameId").asInt() == gameId && x.path("type").asInt() == 2) return x;
        return null;
    }

    private static String gameName(State st, int gameId) {
        JsonNode g = st.find("games", "gameId", gameId);
        return g == null ? null : g.path("gameName").asText();
    }

    /** An AppPojo: the seeded app with counts from the state, its game's forum, and the tab and type maps when asked for. */
    private static ObjectNode app(State st, JsonNode a, boolean tabs, boolean types) {
        int gameId = a.path("gameId").asInt();
        JsonNode g = st.find("games", "gameId", gameId);
        int gifts = 0, plugins = 0, remain = 0;
        for (JsonNode x : st.seed.path("gifts")) if (x.path("gameId").asInt() == gameId) gifts++;
        for (JsonNode x : st.seed.path("apps")) if (x.path("gameId").asInt() == gameId && x.path("type").asInt() == 1) plugins++;
        Deque<JsonNode> left = st.payAccounts.get(a.path("activityId").asInt());
        if (left != null) remain = left.size();
        List<String> pkgs = new ArrayList<>();
        pkgs.add(a.path("packageName").asText());
        if (g != null) for (JsonNode p : g.path("aiderPkgList")) pkgs.add(p.asText());
        List<JsonNode> shots = new ArrayList<>();
        int n = 0;
        for (JsonNode s : a.path("imgshots")) shots.add(obj("id", ++n, "width", 64, "height", 64, "downUrl", s.asText()));
        return obj("id", a.path("id").asInt(), "forumId", g == null ? 0 : g.path("forumId").asInt(), "appName", a.path("appName").asText(),
                "iconUrl", State.text(a, "iconUrl"), "appCate", State.text(a, "appCate"), "versionName", State.text(a, "versionName"),
                "fileSize", (long) ApiServer.apkSize(State.text(a, "downUrl")), "packageName", a.path("packageName").asText(),
                "sloganWord", State.text(a, "sloganWord"), "versionCode", a.path("versionCode").asInt(), "downUrl", State.text(a, "downUrl"),
                "bgUrl", State.text(a, "bgUrl"), "introduce", State.text(a, "introduce"), "shortName", State.text(a, "shortName"),
                "giftCount", gifts, "pluginCount", plugins, "guideCount", g == null ? 0 : g.path("guideCount").asInt(),
                "questionCount", g == null ? 0 : g.path("questionCount").asInt(), "activityId", a.path("activityId").asInt(),
                "activityStartTime", State.text(a, "activityStartTime"), "activityEndTime", State.text(a, "activityEndTime"),
                "activityRemainCount", remain, "imgshotList", shots, "pkgNameList", pkgs,
                "tabMap", tabs && g != null ? g.path("tabs") : obj(), "typeMap", types && g != null ? g.path("types") : obj(),
                "videoPicUrl", State.text(a, "videoPicUrl"), "videoUrl", State.text(a, "videoUrl"));
    }

    /** A GiftPojo as this user sees it: codes left, and the user's own code once received. */
    private static ObjectNode gift(State st, JsonNode g, State.User u) {
        int id = g.path("id").asInt(), total = g.path("codes").size(), left = st.giftCodes.get(id).size();
        Map<Integer, String> mine = u == null ? null : st.received.get(u.uid);
        String code = mine == null ? null : mine.get(id);
        return obj("id", id, "gameId", g.path("gameId").asInt(), "giftType", g.path("giftType").asInt(), "title", g.path("title").asText(),
                "iconUrl", State.text(g, "iconUrl"), "bannerUrl", State.text(g, "bannerUrl"), "content", State.text(g, "content"),
                "startTime", State.text(g, "startTime"), "endTime", State.text(g, "endTime"), "validStartTime", State.text(g, "validStartTime"),
                "validTime", State.text(g, "validTime"), "remainCount", left, "remainPercent", (total == 0 ? 0 : left * 100 / total) + "%",
                "isReceived", code != null ? 1 : 0, "coin", g.path("coin").asInt(), "giftCode", code, "approach", State.text(g, "approach"),
                "conditions", g.path("conditions").asInt());
    }
}
