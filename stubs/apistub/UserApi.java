// Stand-in for the app's API server: the user.* paths (accounts, sessions, SMS codes, follows, blacklist, flowers, shake, albums, notices, collects).
package apistub;

import static apistub.ApiServer.*;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

final class UserApi {
    private UserApi() {
    }

    static void register(Map<String, Handler> on) {
        on.put("/api/user.registerUserInfo", r -> {
            State st = r.st;
            String phone = r.s("bindPhone"), name = r.s("accountName"), pwd = r.s("pwdEncrypt");
            if (r.i("type") == 2) {
                check(phone != null && st.verifiedMobiles.contains(phone), E_CODE, "Please verify the phone number first");
                name = phone;
            }
            check(name != null && !name.isEmpty() && pwd != null && !pwd.isEmpty(), E_PARAM, "Account name and password are required");
            check(st.findAccount(name) == null && (phone == null || phone.isEmpty() || st.findAccount(phone) == null),
                    E_EXISTS, "This account is already registered");
            State.User u = st.newUser(st.nextUid++, name, pwd);
            u.bindPhone = phone;
            u.gender = r.i("gender");
            u.nickName = r.s("nickName") != null ? r.s("nickName") : "user" + u.uid;
            if (phone != null) st.verifiedMobiles.remove(phone);
            st.openSession(u, State.text(r.common, "uuid"));
            return st.userView(u, u);
        });
        on.put("/api/user.login", r -> {
            State.User u = r.st.findAccount(r.s("accountName"));
            check(u != null, E_NO_ACCOUNT, "This account does not exist");
            check(u.pwd.equals(r.s("password")), E_PASSWORD, "Wrong password");
            r.st.openSession(u, State.text(r.common, "uuid"));
            return r.st.userView(u, u);
        });
        on.put("/api/user.loginByOther", r -> {
            State st = r.st;
            String platform = platform(r), key = platformUid(r);
            State.User u = null;
            for (State.User o : st.users.values()) if (key.equals(o.platforms.get(platform))) u = o;
            if (u == null) {
                JsonNode info = r.param.path("platformInfo");
                u = st.newUser(st.nextUid++, platform + "_" + key, null);
                u.nickName = info.has("screen_name") ? info.path("screen_name").asText() : info.has("nickname") ? info.path("nickname").asText() : "user" + u.uid;
                u.headIcon = State.text(info, "profile_image_url");
                u.gender = info.path("gender").asInt();
                bindPlatform(u, platform, key);
            }
            st.openSession(u, State.text(r.common, "uuid"));
            return st.userView(u, u);
        });
        on.put("/api/user.bindOpenPlatform", r -> {
            State.User u = r.user();
            String platform = platform(r), key = platformUid(r);
            for (State.User o : r.st.users.values()) {
                check(o == u || !key.equals(o.platforms.get(platform)), E_EXISTS, "This account is bound to another user");
            }
            bindPlatform(u, platform, key);
            return r.st.userView(u, u);
        });
        on.put("/api/user.logout", r -> {
            State.User u = r.user();
            r.st.sessions.remove(r.st.sidOf.remove(u.uid));
            return null;
        });
        on.put("/api/user.updateUserInfo", r -> {
            State.User u = r.user();
            if (r.s("nickName") != null) u.nickName = r.s("nickName");
            if (r.s("mood") != null) u.mood = r.s("mood");
            if (r.s("bindPhone") != null) u.bindPhone = r.s("bindPhone");
            u.gender = r.i("gender");
            u.isBindQQ = r.i("isBindQQ");
            u.isBindSina = r.i("isBindSina");
            if (r.i("headImageId") != 0) {
                check(r.st.files.containsKey(r.i("headImageId")), E_NOT_FOUND, "No such uploaded image");
                u.headIcon = State.fileUrl(r.i("headImageId"));
            }
            return r.st.userView(u, u);
        });
        on.put("/api/user.resetUserPin", r -> {
            State.User u = r.user();
            check(u.pwd != null && u.pwd.equals(r.s("oldPwd")), E_PASSWORD, "Wrong password");
            check(r.s("newPwd") != null && !r.s("newPwd").isEmpty(), E_PARAM, "A new password is required");
            u.pwd = r.s("newPwd");
            return null;
        });
        on.put("/api/user.resetUserPinByMobile", r -> {
            String mobile = r.s("mobile");
            useCode(r, mobile);
            State.User u = r.st.findAccount(mobile);
            check(u != null, E_NO_ACCOUNT, "No account uses this phone number");
            check(r.s("newPwd") != null && !r.s("newPwd").isEmpty(), E_PARAM, "A new password is required");
            u.pwd = r.s("newPwd");
            return null;
        });
        on.put("/api/user.findUserPin", r -> {
            State.User u = r.st.findAccount(r.s("accountName"));
            check(u != null && u.accountName.contains("@"), E_NO_ACCOUNT, "No account uses this e-mail address");
            return null;
        });
        on.put("/api/user.sendVerificationCode", r -> {
            String mobile = r.s("mobile");
            check(mobile != null && mobile.matches("\\d{11}"), E_PARAM, "Wrong phone number");
            State.User owner = r.st.findAccount(mobile), me = r.userOrNull();
            int type = r.i("type");
            check(type != 1 || owner == null, E_EXISTS, "This phone number is already registered");
            check(type != 2 || owner == null || owner == me, E_EXISTS, "This phone number is bound to another account");
            check(type != 3 || owner != null, E_NO_ACCOUNT, "No account uses this phone number");
            String code = String.format("%06d", r.st.random.nextInt(1000000));
            r.st.smsCodes.put(mobile, code);
            r.st.smsSent.put(mobile, code);
            return null;
        });
        on.put("/api/user.checkVerificationCode", r -> {
            String mobile = r.s("mobile");
            useCode(r, mobile);
            r.st.verifiedMobiles.add(mobile);
            return null;
        });
        on.put("/api/user.bindUserMobile", r -> {
            State.User u = r.user();
            String mobile = r.s("mobile");
            if (r.i("type") == 2) check(u.pwd != null && u.pwd.equals(r.s("pwdEncrypt")), E_PASSWORD, "Wrong password");
            State.User owner = r.st.findAccount(mobile);
            check(owner == null || owner == u, E_EXISTS, "This phone number is bound to another account");
            useCode(r, mobile);
            u.bindPhone = mobile;
            return r.st.userView(u, u);
        });
        on.put("/api/user.getHXUserInfo", r -> {
            State.User u = r.user();
            if (!u.hxReady) {
                u.hxReady = true;
                throw new ApiError(E_HX_NOT_READY, "Your chat account is being prepared");
            }
            return obj("hxUuid", String.valueOf(u.uid), "hxPassword", u.hxPassword);
        });
        on.put("/api/user.addFollowUsers", r -> {
            State.User u = r.user();
            List<Integer> ids = r.ints("followUserIds");
            for (int id : ids) check(id != u.uid && r.st.users.containsKey(id), E_NOT_FOUND, "No such user: " + id);
            for (int id : ids) {
                if (u.follows.add(id)) r.st.users.get(id).newFans++;
            }
            return null;
        });
        on.put("/api/user.getUserFollowList", r -> {
            State.User u = r.user();
            State.User owner = r.i("ouid") == 0 ? u : r.st.users.get(r.i("ouid"));
            check(owner != null, E_NOT_FOUND, "No such user");
            return r.paged(r.st.userViews(owner.follows, u));
        });
        on.put("/api/user.getUserFollowIdList", r -> {
            List<JsonNode> list = new ArrayList<>();
            for (int id : r.user().follows) list.add(obj("id", id));
            return r.paged(list);
        });
        on.put("/api/user.getRecommendUserList", r -> {
            State.User u = r.user();
            List<Integer> ids = new ArrayList<>();
            for (State.User o : r.st.users.values()) {
                if (o != u && !u.follows.contains(o.uid) && !u.blacklist.contains(o.uid) && !o.blacklist.contains(u.uid)) ids.add(o.uid);
            }
            return r.paged(r.st.userViews(ids, u));
        });
        on.put("/api/user.addBlackList", r -> {
            State.User u = r.user();
            check(r.i("ouid") != u.uid && r.st.users.containsKey(r.i("ouid")), E_NOT_FOUND, "No such user");
            u.blacklist.add(r.i("ouid"));
            return null;
        });
        on.put("/api/user.removeBlackList", r -> {
            r.user().blacklist.remove(r.i("ouid"));
            return null;
        });
        on.put("/api/user.getBlackList", r -> {
            State.User u = r.user();
            return r.paged(r.st.userViews(u.blacklist, u));
        });
        on.put("/api/user.isSentFlower", r -> {
            Long day = r.st.flowersSent.get(r.user().uid + ">" + r.i("ouid"));
            return obj("isSent", day != null && day == State.day(System.currentTimeMillis()) ? 1 : 0);
        });
        on.put("/api/user.sendFlower", r -> {
            State.User u = r.user();
            State.User to = r.st.users.get(r.i("ouid"));
            check(to != null && to != u, E_NOT_FOUND, "No such user");
            String pair = u.uid + ">" + to.uid;
            long today = State.day(System.currentTimeMillis());
            Long day = r.st.flowersSent.get(pair);
            check(day == null || day != today, E_ONCE_A_DAY, "You have already sent a flower to this user today");
            r.st.flowersSent.put(pair, today);
            to.flowers++;
            return null;
        });
        on.put("/api/user.getShakeResult", r -> {
            State.User u = r.user();
            r.st.shakes.remove(u.uid);
            State.User match = null;
            for (int id : r.st.shakes.keySet()) {
                State.User o = r.st.users.get(id);
                if (!u.blacklist.contains(id) && !o.blacklist.contains(u.uid)) match = o;
            }
            r.st.shakes.put(u.uid, System.currentTimeMillis());
            check(match != null, E_NOBODY, "Nobody else is shaking right now, try again later");
            return r.st.userView(match, u);
        });
        on.put("/api/user.getPlaySameGameUserList", r -> {
            State.User u = r.user();
            Set<Integer> mine = r.st.gamesOf(u);
            List<JsonNode> list = new ArrayList<>();
            for (State.User o : r.st.users.values()) {
                if (o == u || (r.i("gender") != 0 && o.gender != r.i("gender"))) continue;
                Set<Integer> shared = new LinkedHashSet<>(r.st.gamesOf(o));
                shared.retainAll(mine);
                if (shared.isEmpty()) continue;
                List<JsonNode> games = new ArrayList<>();
                for (int g : shared) games.add(obj("gameId", g, "gameName", r.st.find("games", "gameId", g).path("gameName").asText()));
                ObjectNode view = r.st.userView(o, u);
                view.put("gameList", State.JSON.valueToTree(games));
                list.add(view);
            }
            return r.paged(list);
        });
        on.put("/api/user.getUserListByIds", r -> r.paged(r.st.userViews(r.ints("userIds"), r.userOrNull())));
        on.put("/api/user.getUserAlbum", r -> {
            List<JsonNode> list = new ArrayList<>();
            for (int id : r.user().album) list.add(obj("imageId", id, "imageUrl", State.fileUrl(id)));
            return r.paged(list);
        });
        on.put("/api/user.submitAlbum", r -> {
            State.User u = r.user();
            List<Integer> ids = r.ints("picIds");
            for (int id : ids) check(r.st.files.containsKey(id), E_NOT_FOUND, "No such uploaded image: " + id);
            // newest first, as MyAlbumPage puts a new picture's tile first
            for (int id : ids) if (!u.album.contains(id)) u.album.add(0, id);
            return null;
        });
        on.put("/api/user.deleteAlbum", r -> {
            r.user().album.removeAll(r.ints("picIds"));
            return null;
        });
        on.put("/api/user.getUserJoinGroupIdList", r -> {
            State.User u = r.user();
            List<JsonNode> list = new ArrayList<>();
            for (State.Topic t : r.st.topics.values()) {
                if (t.state == State.TOPIC_READY && t.members.contains(u.uid)) list.add(obj("id", t.groupId));
            }
            return r.paged(list);
        });
        on.put("/api/user.newPickOutMyGameList", r -> {
            String device = r.common.path("uuid").asText();
            Set<String> pkgs = r.st.devicePkgs.get(device);
            if (pkgs == null || r.param.path("isFirstScan").asBoolean()) r.st.devicePkgs.put(device, pkgs = new LinkedHashSet<>());
            for (JsonNode p : r.param.path("pkgNameList")) pkgs.add(p.path("packageName").asText());
            List<JsonNode> list = new ArrayList<>();
            for (JsonNode g : r.st.seed.path("games")) {
                if (!pkgs.contains(g.path("packageName").asText())) continue;
                list.add(obj("gameId", g.path("gameId").asInt(), "forumId", g.path("forumId").asInt(), "packageName", g.path("packageName").asText(),
                        "gameName", g.path("gameName").asText(), "guideCount", g.path("guideCount").asInt(),
                        "questionCount", g.path("questionCount").asInt(), "gameZone", g.path("gameZone").asInt(),
                        "aiderPkgList", g.path("aiderPkgList")));
            }
            return r.paged(list);
        });
        on.put("/api/user.pullNoticeList", r -> {
            State.User u = r.userOrNull();
            String who = u != null ? "u" + u.uid : "d" + r.common.path("uuid").asText();
            List<JsonNode> list = new ArrayList<>();
            for (JsonNode n : r.st.seed.path("notices")) {
                if (!r.st.noticesDelivered.add(who + ":" + n.path("id").asInt())) continue;
                list.add(obj("type", n.path("type").asInt(), "needPop", n.path("needPop").asInt(), "title", n.path("title").asText(),
                        "content", n.path("content").asText(), "pkgDownUrl", State.text(n, "pkgDownUrl"), "appId", n.path("appId").asInt(),
                        "openUrl", State.text(n, "openUrl"), "newCommentCount", 0, "newReplyCount", 0, "newCustomCount", 0, "flowerCount", 0));
            }
            if (u != null) {
                list.add(obj("type", 5, "needPop", 0, "title", "", "content", "", "appId", 0, "newCommentCount", u.newComments,
                        "newReplyCount", u.newReplies, "newCustomCount", u.newFans, "flowerCount", u.flowers));
            }
            return r.paged(list);
        });
        on.put("/api/user.collectIssue", r -> {
            State.User u = r.user();
            for (JsonNode c : r.st.collects.values()) {
                if (c.path("uid").asInt() == u.uid && c.path("issueId").asLong() == r.l("issueId") && c.path("issueType").asInt() == r.i("issueType")) {
                    return obj("collectId", c.path("collectId").asLong());
                }
            }
            long id = r.st.nextCollectId++;
            r.st.collects.put(id, obj("collectId", id, "uid", u.uid, "issueId", r.l("issueId"), "issueType", r.i("issueType"),
                    "gameId", r.i("gameId"), "questionId", r.l("questionId")));
            return obj("collectId", id);
        });
        on.put("/api/user.removeCollect", r -> {
            JsonNode c = r.st.collects.get(r.l("collectId"));
            check(c != null && c.path("uid").asInt() == r.user().uid, E_NOT_FOUND, "No such collection");
            r.st.collects.remove(r.l("collectId"));
            return null;
        });
        on.put("/api/user.recordShare", r -> {
            r.st.shares.add(r.user().uid + ":" + r.i("shareId"));
            return null;
        });
        on.put("/api/user.reviseMyIssue", r -> {
            State.User u = r.user();
            State.Poster p = r.st.posters.get(r.i("type") == 0 ? r.l("questionId") : r.l("replyId"));
            check(p != null, E_NOT_FOUND, "No such post");
            check(p.uid == u.uid, E_FORBIDDEN, "Only the author can revise this post");
            check(r.s("content") != null && !r.s("content").isEmpty(), E_PARAM, "Content is required");
            p.content = r.s("content");
            return null;
        });
    }

    private static void useCode(Req r, String mobile) {
        String code = mobile == null ? null : r.st.smsCodes.get(mobile);
        check(code != null && code.equals(r.s("verificationCode")), E_CODE, "Wrong verification code");
        r.st.smsCodes.remove(mobile);
    }

    private static String platform(Req r) {
        String p = r.s("platformName");
        check(p != null && !p.isEmpty(), E_PARAM, "Platform name is required");
        return p.toLowerCase();
    }

    private static String platformUid(Req r) {
        JsonNode info = r.param.path("platformInfo");
        String key = info.has("uid") ? info.path("uid").asText() : info.path("openid").asText();
        check(!key.isEmpty(), E_PARAM, "Platform account id is missing");
        return key;
    }

    private static void bindPlatform(State.User u, String platform, String key) {
        u.platforms.put(platform, key);
        if (platform.contains("qq") || platform.equals("qzone")) u.isBindQQ = 1;
        if (platform.contains("sina")) u.isBindSina = 1;
    }
}
