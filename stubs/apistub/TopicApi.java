// Stand-in for the app's API server: the topic.* paths (group topics, members, mutes, group blacklist, pending create/delete) and wx chat history.
package apistub;

import static apistub.ApiServer.*;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

final class TopicApi {
    private TopicApi() {
    }

    static void register(Map<String, Handler> on) {
        on.put("/api/topic.createGroup", r -> {
            State st = r.st;
            State.User u = r.user();
            String title = r.s("title");
            check(title != null && !title.trim().isEmpty(), E_PARAM, "A title is required");
            check(!st.containsFilterWord(title, r.s("introduction"), r.s("notice")), E_REJECTED, "The topic was rejected: it contains a forbidden word");
            State.Topic t = new State.Topic();
            t.topicId = st.nextTopicId++;
            t.owner = u.uid;
            t.title = title;
            t.introduction = r.s("introduction");
            t.notice = r.s("notice");
            t.gameId = r.i("gameId");
            t.categoryId = r.i("type");
            if (r.i("logoId") > 0) {
                check(st.files.containsKey(r.i("logoId")), E_NOT_FOUND, "No such uploaded image");
                t.logo = State.fileUrl(r.i("logoId"));
            }
            t.maxMember = st.seed.path("topicMaxMembers").asInt();
            t.noticeModifyTime = System.currentTimeMillis();
            t.members.add(u.uid);
            t.state = State.TOPIC_PENDING;
            st.topics.put(t.topicId, t);
            return obj("topicId", t.topicId);
        });
        on.put("/api/topic.getCreateResult", r -> {
            State.Topic t = r.st.topics.get(r.i("topicId"));
            check(t != null, E_NOT_FOUND, "No such topic");
            if (t.state == State.TOPIC_PENDING) {
                t.state = State.TOPIC_READY;
                t.groupId = String.valueOf(140000000000L + t.topicId);
                EMGroupManager.getInstance().createOrUpdateLocalGroup(State.chatGroup(t));
                throw new ApiError(E_CREATING, "The topic is being created");
            }
            check(t.state == State.TOPIC_READY, E_NOT_MEMBER, "The topic has been deleted");
            return obj("topicId", t.topicId, "groupId", t.groupId);
        });
        on.put("/api/topic.joinGroup", r -> {
            State.User u = r.user();
            State.Topic t = live(r, r.i("topicId"));
            check(!t.blacklist.contains(u.uid), E_FORBIDDEN, "You were removed from this topic");
            if (!t.members.contains(u.uid)) {
                check(t.members.size() < t.maxMember, E_REJECTED, "The topic is full");
                t.members.add(u.uid);
            }
            EMGroupManager.getInstance().topicChanged(t.groupId, String.valueOf(u.uid), true, false);
            return null;
        });
        on.put("/api/topic.quitGroup", r -> {
            State.User u = r.user();
            State.Topic t = live(r, r.i("topicId"));
            check(t.members.contains(u.uid), E_NOT_MEMBER, "You are not in this topic");
            check(t.owner != u.uid, E_FORBIDDEN, "The owner cannot quit; delete the topic instead");
            t.members.remove((Integer) u.uid);
            t.muted.remove(u.uid);
            EMGroupManager.getInstance().topicChanged(t.groupId, String.valueOf(u.uid), false, false);
            return null;
        });
        on.put("/api/topic.reportGroup", r -> {
            check(live(r, r.i("topicId")).reporters.add(r.user().uid), E_REJECTED, "You have already reported this topic");
            return null;
        });
        on.put("/api/topic.getGroupMembers", r -> {
            State.Topic t = live(r, r.i("topicId"));
            r.userOrNull();
            List<JsonNode> list = new ArrayList<>();
            for (int id : t.members) list.add(member(r.st, t, id));
            return r.paged(list);
        });
        on.put("/api/topic.setShutUp", r -> {
            State.Topic t = owned(r, live(r, r.i("topicId")));
            int ouid = r.i("ouid");
            check(t.members.contains(ouid), E_NOT_MEMBER, "This user has left the topic");
            if (r.i("isShutUp") == 1) t.muted.add(ouid);
            else t.muted.remove(ouid);
            return null;
        });
        on.put("/api/topic.addGroupBlackList", r -> {
            State.Topic t = owned(r, byGroup(r));
            int ouid = r.i("ouid");
            check(ouid != t.owner, E_FORBIDDEN, "The owner cannot be removed");
            check(t.members.contains(ouid), E_NOT_MEMBER, "This user has left the topic");
            t.members.remove((Integer) ouid);
            t.muted.remove(ouid);
            t.blacklist.add(ouid);
            EMGroupManager.getInstance().topicChanged(t.groupId, String.valueOf(ouid), false, true);
            return null;
        });
        on.put("/api/topic.removeGroupBlackList", r -> {
            State.Topic t = owned(r, byGroup(r));
            t.blacklist.remove(r.i("ouid"));
            EMGroupManager.getInstance().topicChanged(t.groupId, String.valueOf(r.i("ouid")), false, false);
            return null;
        });
        on.put("/api/topic.getGroupBlacklist", r -> {
            State.Topic t = owned(r, live(r, r.i("topicId")));
            List<JsonNode> list = new ArrayList<>();
            for (int id : t.blacklist) list.add(member(r.st, t, id));
            return r.paged(list);
        });
        on.put("/api/topic.getGroupInfo", r -> {
            State.User u = r.userOrNull();
            State.Topic t = r.i("topicId") != 0 ? r.st.topics.get(r.i("topicId")) : r.st.topicByGroup(r.s("groupId"));
            check(t != null && t.state == State.TOPIC_READY, E_NOT_MEMBER, "This topic no longer exists");
            JsonNode game = r.st.find("games", "gameId", t.gameId);
            int uid = u == null ? 0 : u.uid;
            return obj("groupMute", 0, "isJoin", t.members.contains(uid) ? 1 : 0, "isRemove", t.blacklist.contains(uid) ? 1 : 0,
                    "categoryId", t.categoryId, "topicId", t.topicId, "curMember", t.members.size(), "maxMember", t.maxMember,
                    "groupLogo", t.logo, "introduction", t.introduction, "notice", t.notice, "noticeModifyTime", t.noticeModifyTime,
                    "title", t.title, "gameId", t.gameId, "guideCount", game == null ? 0 : game.path("guideCount").asInt(),
                    "gameLogoUrl", game == null ? null : State.text(game, "iconUrl"), "forumId", game == null ? 0 : game.path("forumId").asInt(),
                    "accountMute", t.muted.contains(uid) ? 1 : 0, "accountOpenTime", "", "deviceMute", 0, "deviceOpenTime", "");
        });
        on.put("/api/topic.updateGroup", r -> {
            State.Topic t = owned(r, live(r, r.i("topicId")));
            String field = r.s("field"), value = r.s("value");
            check(value != null, E_PARAM, "A value is required");
            check(!r.st.containsFilterWord(value), E_REJECTED, "Rejected: the text contains a forbidden word");
            if ("title".equals(field)) t.title = value;
            else if ("introduction".equals(field)) t.introduction = value;
            else if ("notice".equals(field)) {
                t.notice = value;
                t.noticeModifyTime = System.currentTimeMillis();
            } else if ("categoryId".equals(field)) t.categoryId = Integer.parseInt(value);
            else if ("gameId".equals(field)) t.gameId = Integer.parseInt(value);
            else if ("logoId".equals(field)) {
                check(r.st.files.containsKey(Integer.parseInt(value)), E_NOT_FOUND, "No such uploaded image");
                t.logo = State.fileUrl(Integer.parseInt(value));
            } else throw new ApiError(E_PARAM, "Unknown field " + field);
            return obj("result", true, "groupLogo", t.logo);
        });
        on.put("/api/topic.deleteGroup", r -> {
            State.Topic t = owned(r, live(r, r.i("topicId")));
            t.state = State.TOPIC_DELETING;
            EMGroupManager.getInstance().topicDeleted(t.groupId);
            return null;
        });
        on.put("/api/topic.getDeleteResult", r -> {
            State.Topic t = r.st.topics.get(r.i("topicId"));
            check(t != null && t.state >= State.TOPIC_DELETING, E_NOT_FOUND, "This topic is not being deleted");
            if (t.state == State.TOPIC_DELETING) {
                t.state = State.TOPIC_DELETED;
                throw new ApiError(E_DELETING, "The topic is being deleted");
            }
            throw new ApiError(E_DELETED, "The topic has been deleted");
        });
        on.put("/api/wx.getWXChatMessageList", r -> {
            Integer caller = r.st.sessions.get(r.s("sid"));
            check(caller != null, E_SESSION, "Your session has expired, please sign in again");
            String a = String.valueOf(r.l("fromId")), b = String.valueOf(r.l("toId")), group = null;
            if (r.i("type") == 2) {
                State.Topic t = live(r, r.i("toId"));
                group = t.groupId;
            } else {
                check(a.equals(String.valueOf(caller)) || b.equals(String.valueOf(caller)), E_FORBIDDEN, "Not your conversation");
            }
            List<JsonNode> all = new ArrayList<>(r.st.chat), list = new ArrayList<>();
            for (EMMessage m : EMChatManager.getInstance().getCarriedMessages()) all.add(chatMessage(m));
            for (JsonNode m : all) {
                String from = m.path("from").asText(), to = m.path("to").asText();
                boolean hit = group != null ? group.equals(to) : (from.equals(a) && to.equals(b)) || (from.equals(b) && to.equals(a));
                if (!hit) continue;
                if (m.path("msg_id").asText().equals(r.s("msgId"))) break;
                list.add(0, m);
            }
            return r.paged(list);
        });
    }

    /** A message the chat server carried, in the form of the seed's chat history. */
    private static JsonNode chatMessage(EMMessage m) {
        MessageBody b = m.getBody();
        // by EMMessage.Type: TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE
        String type = new String[] {"txt", "img", "video", "loc", "audio", "file"}[m.getType().ordinal()];
        String file = b instanceof FileMessageBody ? ((FileMessageBody) b).getLocalUrl() : null;
        JsonNode body = obj("type", type, "msg", b instanceof TextMessageBody ? ((TextMessageBody) b).getMessage() : null,
                "url", file, "thumb", file, "filename", b instanceof FileMessageBody ? ((FileMessageBody) b).getFileName() : null);
        JsonNode ext = obj("nickname", m.getStringAttribute("nickname", null), "headUrl", m.getStringAttribute("headUrl", null),
                "groupLogo", m.getStringAttribute("groupLogo", null), "groupName", m.getStringAttribute("groupName", null),
                "groupId", m.getStringAttribute("groupId", null), "topicId", m.getIntAttribute("topicId", 0));
        return obj("timestamp", m.getMsgTime(), "from", m.getFrom(), "to", m.getTo(), "msg_id", m.getMsgId(),
                "chat_type", m.getChatType() == EMMessage.ChatType.GroupChat ? "groupchat" : "chat",
                "payload", obj("bodies", Collections.singletonList(body), "ext", ext));
    }

    /** A topic that exists and is not deleted. */
    private static State.Topic live(Req r, int topicId) {
        State.Topic t = r.st.topics.get(topicId);
        check(t != null && t.state == State.TOPIC_READY, E_NOT_FOUND, "This topic no longer exists");
        return t;
    }

    private static State.Topic byGroup(Req r) {
        State.Topic t = r.st.topicByGroup(r.s("groupId"));
        check(t != null && t.state == State.TOPIC_READY, E_NOT_FOUND, "This topic no longer exists");
        return t;
    }

    private static State.Topic owned(Req r, State.Topic t) {
        check(t.owner == r.user().uid, E_FORBIDDEN, "Only the topic owner can do this");
        return t;
    }

    private static JsonNode member(State st, State.Topic t, int uid) {
        State.User u = st.users.get(uid);
        return obj("uid", uid, "nickName", u == null ? "" : u.nickName, "headIcon", u == null ? null : u.headIcon,
                "isRemove", t.blacklist.contains(uid) ? 1 : 0, "isShutUp", t.muted.contains(uid) ? 1 : 0, "isOwner", t.owner == uid ? 1 : 0);
    }
}
