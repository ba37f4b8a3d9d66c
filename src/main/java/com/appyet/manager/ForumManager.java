/*
 * Turns XML-RPC answers from each module's forum site into model objects. getUserInfo and getApi
 * create the per-module user and client on first use. connect then loads the server config and
 * opens a session, and most calls pass that session as the first argument. List methods either
 * throw on refusal, through check, or return a Response carrying the server's message. The forum
 * tree and subscription lists stay cached until a sign-in clears them.
 */
package com.appyet.manager;

import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ForumApi;
import model.ConversationPage;
import model.ForumConversation;
import model.ForumInfo;
import model.TopicItem;
import model.UserInfo;

/**
 * The forum data layer: one user, session and forum client per module, the models built from the
 * server's answers, and the caches of the forum tree and of the subscribed forums. The calls block,
 * so they run in background tasks.
 */
public class ForumManager {
    public final ModuleManager moduleManager;
    public final KeyStore keyStore;
    /**
     * Keyed by module id and guarded by this manager's lock through getUserInfo.
     */
    public final Map<Long, UserInfo> users = new HashMap<>();
    public final Map<Long, ForumApi> apis = new HashMap<>();
    /**
     * Guarded by locking the map itself, which is separate from the manager's lock.
     */
    public final Map<Long, List<ForumInfo>> subscribedForums = new HashMap<>();
    /**
     * One key pair serves all modules, taken from the key store for the first module that
     * connects.
     */
    public String deviceKey;
    public String boardKey;

    public ForumManager(ModuleManager moduleManager, KeyStore keyStore) {
        this.moduleManager = moduleManager;
        this.keyStore = keyStore;
    }

    /**
     * Never returns null: the first call for a module creates its UserInfo from the module's
     * forumUrl, with no session or user yet.
     */
    public synchronized UserInfo getUserInfo(long moduleId) {
        UserInfo user = this.users.get(moduleId);
        if (user == null) {
            Module module = this.moduleManager.getModule(moduleId);
            user = new UserInfo();
            user.forumUrl = module.forumUrl;
            this.users.put(moduleId, user);
        }
        return user;
    }

    /**
     * The client is made once per module from the user's forumUrl and then reused.
     */
    public synchronized ForumApi getApi(long moduleId) throws Exception {
        ForumApi api = this.apis.get(moduleId);
        if (api == null) {
            api = new ForumApi(getUserInfo(moduleId).forumUrl);
            this.apis.put(moduleId, api);
        }
        return api;
    }

    public boolean hasKeys() {
        // Both keys must be set; if either is null, connect fetches them again.
        return this.deviceKey != null && this.boardKey != null;
    }

    public void setKeys(String deviceKey, String boardKey) {
        this.deviceKey = deviceKey;
        this.boardKey = boardKey;
    }

    public void loadServerConfig(long moduleId) throws Exception {
        // The config struct is stored whole, since no check is made here.
        getUserInfo(moduleId).serverConfig = getApi(moduleId).call("get_config");
    }

    /**
     * Opens a guest session with the keys set before.
     */
    public void openSession(long moduleId) throws Exception {
        // check throws when the server refuses, so no session is stored in that case.
        Map<String, Object> answer = check(getApi(moduleId).call("open_session", this.deviceKey, this.boardKey));
        getUserInfo(moduleId).session = (String) answer.get("session");
    }

    /**
     * Loads the server config and opens a session with this install's keys, where not done yet.
     */
    public UserInfo connect(long moduleId) throws Exception {
        UserInfo user = getUserInfo(moduleId);
        // Order matters: the config is loaded first, then the keys, then the session. Each step is
        // skipped once done, so repeat calls send no requests.
        if (user.serverConfig == null) {
            loadServerConfig(moduleId);
        }
        if (user.session == null) {
            // Keys already set are kept, even if they came from another module's user.
            if (!hasKeys()) {
                setKeys(this.keyStore.getDeviceKey(user), this.keyStore.getBoardKey(user));
            }
            openSession(moduleId);
        }
        return user;
    }

    public ForumApi.Response<Void> signIn(long moduleId, String userName, String password) throws Exception {
        UserInfo user = connect(moduleId);
        // A refused login is not thrown; the caller gets the Response with the server's message.
        Map<String, Object> answer = getApi(moduleId).call("login", user.session, userName, password);
        ForumApi.Response<Void> response = ForumApi.response(answer, null);
        if (response.success) {
            user.userId = (String) answer.get("user_id");
            user.userName = (String) answer.get("username");
            // Dropping the cached tree makes the next getForums reload it for the signed-in user;
            // the subscribed list is cleared for the same reason.
            user.forums = null;
            clearSubscribedCache(moduleId);
        }
        return response;
    }

    /**
     * The module's whole forum tree, loaded once and kept in the user's forums.
     */
    public List<ForumInfo> getForums(long moduleId) throws Exception {
        UserInfo user = connect(moduleId);
        if (user.forums == null) {
            // The whole tree comes in one call. A refusal throws and leaves the cache null, so the
            // next call tries again.
            user.forums = forums(check(getApi(moduleId).call("get_forum", user.session)));
        }
        return user.forums;
    }

    /**
     * Looks the forum up in the cached tree only, so it may run on the main thread.
     */
    public ForumInfo getForum(long moduleId, String forumId) {
        List<ForumInfo> forums = getUserInfo(moduleId).forums;
        if (forums != null) {
            for (ForumInfo forum : forums) {
                // Ids are compared with equals, and the first match wins.
                if (forum.forumId.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    public List<TopicItem> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // The page number is turned into an offset: page 2 with pageSize 20 asks for items from
        // 40, and page 0 asks from item 0.
        return topics(moduleId, "get_topic", forumId, page * pageSize, pageSize, mode);
    }

    public List<TopicItem> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_subscribed_topic", page * pageSize, pageSize);
    }

    public List<TopicItem> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // Unlike the other list calls, this one also names the user whose topics are listed.
        return topics(moduleId, "get_participated_topic", page * pageSize, pageSize, text(userName), text(userId));
    }

    public List<TopicItem> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_unread_topic", page * pageSize, pageSize);
    }

    public List<TopicItem> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_latest_topic", page * pageSize, pageSize);
    }

    public List<TopicItem> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        // For this method the query comes before the offset and count.
        return topics(moduleId, "search_topic", text(query), page * pageSize, pageSize);
    }

    public ForumApi.Response<List<TopicItem>> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, "get_user_topic", userName, userId);
    }

    public ForumApi.Response<List<TopicItem>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, "get_user_reply_post", userName, userId);
    }

    /**
     * Fills the subscribed forums cache from the server when it is empty.
     */
    public void syncSubscribedForums(long moduleId) throws Exception {
        // Only an absent entry triggers a load; an empty list cached earlier counts as loaded.
        if (getSubscribedForums(moduleId) == null) {
            // getForums runs first so that the session exists before get_subscribed_forum uses it.
            getForums(moduleId);
            List<ForumInfo> forums = forums(check(getApi(moduleId).call("get_subscribed_forum", getUserInfo(moduleId).session)));
            synchronized (this.subscribedForums) {
                this.subscribedForums.put(moduleId, forums);
            }
        }
    }

    /**
     * Returns null while nothing is cached, which syncSubscribedForums treats as not loaded.
     */
    public List<ForumInfo> getSubscribedForums(long moduleId) {
        synchronized (this.subscribedForums) {
            return this.subscribedForums.get(moduleId);
        }
    }

    public void clearSubscribedCache(long moduleId) {
        synchronized (this.subscribedForums) {
            this.subscribedForums.remove(moduleId);
        }
    }

    public ForumApi.Response<Void> subscribeTopic(long moduleId, String topicId) throws Exception {
        // Uses the stored session without connecting first.
        return ForumApi.response(getApi(moduleId).call("subscribe_topic", getUserInfo(moduleId).session, topicId), null);
    }

    public ForumApi.Response<Void> unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return ForumApi.response(getApi(moduleId).call("unsubscribe_topic", getUserInfo(moduleId).session, topicId), null);
    }

    public ForumApi.Response<String> newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        // connect supplies the session, opening one if needed, before the request is sent.
        Map<String, Object> answer = getApi(moduleId).call("new_topic", connect(moduleId).session, forumId, subject, body);
        // topic_id is read even on refusal, but response keeps it only on success.
        return ForumApi.response(answer, (String) answer.get("topic_id"));
    }

    public ForumApi.Response<String> newConversation(long moduleId, String recipient, String subject, String body) throws Exception {
        Map<String, Object> answer = getApi(moduleId).call("new_conversation", connect(moduleId).session, recipient, subject, body);
        return ForumApi.response(answer, (String) answer.get("conv_id"));
    }

    @SuppressWarnings("unchecked")
    public ForumApi.Response<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        // The offset is page * pageSize, as for the topic lists.
        Map<String, Object> answer = getApi(moduleId).call("get_conversations", connect(moduleId).session, page * pageSize, pageSize);
        ConversationPage conversationPage = new ConversationPage();
        conversationPage.conversations = new ArrayList<>();
        // Entries are built even when the server refused; ForumApi.response then drops the page.
        for (Object o : array(answer.get("conversations"))) {
            Map<String, Object> map = (Map<String, Object>) o;
            ForumConversation conversation = new ForumConversation();
            conversation.id = (String) map.get("conv_id");
            conversation.title = (String) map.get("title");
            conversation.author = (String) map.get("author");
            conversation.date = (Date) map.get("date");
            // The participants struct is copied into a new map.
            conversation.userInfo = new HashMap<Object, Object>((Map<Object, Object>) map.get("participants"));
            conversationPage.conversations.add(conversation);
        }
        return ForumApi.response(answer, conversationPage);
    }

    public ForumApi.Response<List<TopicItem>> userTopics(long moduleId, String method, String userName, String userId) throws Exception {
        // A refusal here is returned in the Response, not thrown.
        Map<String, Object> answer = getApi(moduleId).call(method, getUserInfo(moduleId).session, text(userName), text(userId));
        return ForumApi.response(answer, topicList(answer));
    }

    /**
     * Calls a list method with the session first; a refusal is thrown with the server's message.
     */
    public List<TopicItem> topics(long moduleId, String method, Object... params) throws Exception {
        // The session is prepended: params (forumId, 40, 20, mode) become (session, forumId, 40,
        // 20, mode).
        Object[] args = new Object[params.length + 1];
        args[0] = getUserInfo(moduleId).session;
        System.arraycopy(params, 0, args, 1, params.length);
        // check throws with result_text as the message when the server refuses.
        return topicList(check(getApi(moduleId).call(method, args)));
    }

    @SuppressWarnings("unchecked")
    public static List<TopicItem> topicList(Map<String, Object> answer) {
        List<TopicItem> topics = new ArrayList<>();
        // A missing "topics" member yields an empty list.
        for (Object o : array(answer.get("topics"))) {
            Map<String, Object> map = (Map<String, Object>) o;
            TopicItem topic = new TopicItem();
            topic.topicId = (String) map.get("topic_id");
            topic.forumId = (String) map.get("forum_id");
            topic.title = (String) map.get("title");
            topic.authorDisplayName = (String) map.get("author_name");
            topic.authorLoginName = (String) map.get("author_login");
            topic.avatarUrl = (String) map.get("avatar_url");
            topic.replyCount = (Integer) map.get("reply_count");
            topic.viewCount = (Integer) map.get("view_count");
            topic.likeCount = (Integer) map.get("like_count");
            topic.postTime = (Date) map.get("post_time");
            topic.lastReplyTime = (Date) map.get("last_reply_time");
            topic.shortContent = (String) map.get("short_content");
            // Flags use Boolean.TRUE.equals, so a missing or non-Boolean flag reads as false.
            topic.isClosed = Boolean.TRUE.equals(map.get("is_closed"));
            topic.isDeleted = Boolean.TRUE.equals(map.get("is_deleted"));
            topic.isSticky = Boolean.TRUE.equals(map.get("is_sticky"));
            topic.isAnnouncement = Boolean.TRUE.equals(map.get("is_announcement"));
            topic.isSubscribed = Boolean.TRUE.equals(map.get("is_subscribed"));
            topic.isUnread = Boolean.TRUE.equals(map.get("is_unread"));
            topics.add(topic);
        }
        return topics;
    }

    @SuppressWarnings("unchecked")
    public static List<ForumInfo> forums(Map<String, Object> answer) {
        List<ForumInfo> forums = new ArrayList<>();
        for (Object o : array(answer.get("forums"))) {
            Map<String, Object> map = (Map<String, Object>) o;
            ForumInfo forum = new ForumInfo();
            forum.forumId = (String) map.get("forum_id");
            // ForumBrowseFragment filters on this parent id to build each level.
            forum.parentId = (String) map.get("parent_id");
            forum.name = (String) map.get("name");
            forum.description = (String) map.get("description");
            forum.logoUrl = (String) map.get("logo_url");
            forum.isCategory = Boolean.TRUE.equals(map.get("is_category"));
            forum.isUnread = Boolean.TRUE.equals(map.get("unread"));
            forums.add(forum);
        }
        return forums;
    }

    public static Map<String, Object> check(Map<String, Object> answer) throws Exception {
        // Anything but Boolean true in "result" is a refusal; result_text may be null, which gives
        // an exception with no message.
        if (!Boolean.TRUE.equals(answer.get("result"))) {
            throw new Exception((String) answer.get("result_text"));
        }
        return answer;
    }

    public static Object[] array(Object value) {
        // The Apache XML-RPC client returns arrays as Object[]; a missing member becomes an empty
        // array instead of null.
        return value == null ? new Object[0] : (Object[]) value;
    }

    /**
     * XML-RPC has no null: a missing text is sent empty.
     */
    public static String text(String value) {
        return value == null ? "" : value;
    }
}
