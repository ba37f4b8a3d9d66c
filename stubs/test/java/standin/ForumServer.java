/*
 * Stand-in for the forum site's XML-RPC server (the real site cannot be had), used by tests and by the start command.
 *
 * It loads /standin/forum-data.txt from the classpath into memory and answers the "forum.*" methods from that data
 * (plain XML-RPC types only). Every answer is a struct with "result" (Boolean) and, on failure, "result_text".
 * Sessions: open_session hands out a random token; login ties the token to a user; unknown tokens are guests.
 */
package standin;

import java.io.*;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

public class ForumServer {
    static final String DATA = "/standin/forum-data.txt";

    private final WebServer webServer;

    private ForumServer(WebServer webServer) {
        this.webServer = webServer;
    }

    /** Loads the data file and listens on the loopback address at a free port. */
    public static ForumServer start() throws Exception {
        final Handler handler = new Handler(ForumServer.class.getResourceAsStream(DATA));
        WebServer webServer = new WebServer(0, InetAddress.getLoopbackAddress());
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.setRequestProcessorFactoryFactory(new RequestProcessorFactoryFactory() {
            @SuppressWarnings("rawtypes")
            public RequestProcessorFactory getRequestProcessorFactory(Class c) {
                return request -> handler;
            }
        });
        mapping.addHandler("forum", Handler.class);
        webServer.getXmlRpcServer().setHandlerMapping(mapping);
        ((XmlRpcServerConfigImpl) webServer.getXmlRpcServer().getConfig()).setEnabledForExtensions(false);
        webServer.start();
        return new ForumServer(webServer);
    }

    /** The forum site address; clients post to url() + "/xmlrpc". */
    public String url() {
        return "http://localhost:" + webServer.getPort();
    }

    public void stop() {
        webServer.shutdown();
    }

    static class User {
        String id, login, password, display, avatar;
    }

    static class Forum {
        String id, parent, name, description;
        boolean category;
    }

    static class Post {
        final String author, text;
        final Date time;

        Post(String author, Date time, String text) {
            this.author = author;
            this.time = time;
            this.text = text;
        }
    }

    static class Topic {
        String id, forum, kind, title;
        boolean closed, deleted;
        int views, likes;
        final List<Post> posts = new ArrayList<>();

        String starter() {
            return posts.get(0).author;
        }

        Date last() {
            return posts.get(posts.size() - 1).time;
        }
    }

    static class Conv {
        String id, author, title;
        Date date;
        final Set<String> members = new LinkedHashSet<>();
    }

    static class Session {
        String deviceKey = "", boardKey = "", user;
    }

    /** The XML-RPC methods ("forum.<name>"): every public method here is one of them. */
    public static class Handler {
        private static final String LOGIN = "Please sign in first.";
        private static final String NO_MEMBER = "No such member.";
        private static final List<String> KINDS = Arrays.asList("N", "TOP", "ANN");
        private static final Comparator<Topic> NEWEST = (a, b) -> {
            int c = b.last().compareTo(a.last());
            return c != 0 ? c : b.id.compareTo(a.id);
        };

        private final Map<String, String> config = new HashMap<>();
        private final Map<String, User> users = new LinkedHashMap<>();
        private final Map<String, Forum> forums = new LinkedHashMap<>();
        private final Map<String, Topic> topics = new LinkedHashMap<>();
        private final Map<String, Conv> convs = new LinkedHashMap<>();
        private final Map<String, Set<String>> topicSubs = new HashMap<>();
        private final Map<String, Set<String>> forumSubs = new HashMap<>();
        private final Map<String, Set<String>> read = new HashMap<>();
        private final Map<String, Session> sessions = new HashMap<>();
        private int nextTopicId = 1, nextConvId = 1;

        Handler(InputStream in) throws IOException {
            if (in == null) throw new FileNotFoundException(DATA + " not on the classpath");
            long now = System.currentTimeMillis();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                int no = 0;
                while ((line = reader.readLine()) != null) {
                    no++;
                    if (line.trim().isEmpty() || line.startsWith("#")) continue;
                    try {
                        parse(line.split("\t", -1), now);
                    } catch (RuntimeException e) {
                        throw new IOException(DATA + " line " + no + ": " + e, e);
                    }
                }
            }
            topics.values().forEach(t -> t.posts.subList(1, t.posts.size()).sort(Comparator.comparing(p -> p.time)));
        }

        private void parse(String[] f, long now) {
            switch (f[0]) {
            case "config":
                config.put(f[1], f[2].trim());
                break;
            case "user": {
                User u = new User();
                u.id = f[1];
                u.login = f[2];
                u.password = f[3];
                u.display = f[4];
                u.avatar = f[5].equals("-") ? "" : f[5];
                users.put(u.id, u);
                break;
            }
            case "forum": {
                Forum fo = new Forum();
                fo.id = f[1];
                fo.parent = f[2];
                fo.category = f[3].equals("1");
                fo.name = f[4];
                fo.description = f[5];
                forums.put(fo.id, fo);
                break;
            }
            case "topic": {
                Topic t = new Topic();
                t.id = f[1];
                t.forum = need(forums, f[2]).id;
                t.kind = f[3];
                if (!KINDS.contains(t.kind)) throw new IllegalArgumentException("bad topic kind " + t.kind);
                t.closed = f[4].contains("c");
                t.deleted = f[4].contains("d");
                t.views = Integer.parseInt(f[5]);
                t.likes = Integer.parseInt(f[6]);
                t.posts.add(new Post(need(users, f[7]).id, ago(now, f[8]), f[10]));
                t.title = f[9];
                topics.put(t.id, t);
                nextTopicId = Math.max(nextTopicId, Integer.parseInt(t.id) + 1);
                break;
            }
            case "post":
                need(topics, f[1]).posts.add(new Post(need(users, f[2]).id, ago(now, f[3]), f[4]));
                break;
            case "subscribe":
                set(f[2].equals("topic") ? topicSubs : forumSubs, need(users, f[1]).id).add(f[3]);
                break;
            case "read":
                set(read, need(users, f[1]).id).add(f[2]);
                break;
            case "conversation": {
                Conv c = new Conv();
                c.id = f[1];
                c.author = need(users, f[2]).id;
                c.members.add(c.author);
                for (String id : f[3].split(",")) {
                    c.members.add(need(users, id.trim()).id);
                }
                c.date = ago(now, f[4]);
                c.title = f[5];
                convs.put(c.id, c);
                nextConvId = Math.max(nextConvId, Integer.parseInt(c.id) + 1);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown line type " + f[0]);
            }
        }

        // ---- XML-RPC methods ----

        public synchronized Map<String, Object> get_config() {
            return ok("guest_search", flag("guest_search"), "unread", flag("unread"));
        }

        public synchronized Map<String, Object> open_session(String deviceKey, String boardKey) {
            if (deviceKey.isEmpty() || boardKey.isEmpty()) return fail("A device key and a board key are required.");
            Session s = new Session();
            s.deviceKey = deviceKey;
            s.boardKey = boardKey;
            String token = UUID.randomUUID().toString();
            sessions.put(token, s);
            return ok("session", token);
        }

        public synchronized Map<String, Object> login(String session, String username, String password) {
            User u = byName(username);
            if (u == null || !u.password.equals(password)) return fail("Wrong user name or password.");
            sessions.computeIfAbsent(session, k -> new Session()).user = u.id;
            return ok("user_id", u.id, "username", u.login, "display_name", u.display);
        }

        public synchronized Map<String, Object> get_forum(String session) {
            return ok("forums", forumList(me(session), f -> true));
        }

        public synchronized Map<String, Object> get_topic(String session, String forumId, int start, int count,
                String mode) {
            if (!forums.containsKey(forumId)) return fail("No such forum.");
            String kind = mode.isEmpty() ? "N" : mode;
            if (!KINDS.contains(kind)) return fail("Unknown topic mode: " + mode);
            return topicsResult(me(session), select(t -> t.forum.equals(forumId) && t.kind.equals(kind), true),
                    start, count);
        }

        public synchronized Map<String, Object> get_subscribed_topic(String session, int start, int count) {
            String me = me(session);
            if (me == null) return fail(LOGIN);
            return topicsResult(me, select(t -> set(topicSubs, me).contains(t.id), false), start, count);
        }

        public synchronized Map<String, Object> get_subscribed_forum(String session) {
            String me = me(session);
            if (me == null) return fail(LOGIN);
            return ok("forums", forumList(me, f -> set(forumSubs, me).contains(f.id)));
        }

        public synchronized Map<String, Object> get_participated_topic(String session, int start, int count,
                String userName, String userId) {
            String me = me(session);
            if (me == null && userName.isEmpty() && userId.isEmpty()) return fail(LOGIN);
            User u = resolve(userName, userId, me);
            if (u == null) return fail(NO_MEMBER);
            return topicsResult(me, select(t -> wrote(t, u.id, 0), false), start, count);
        }

        public synchronized Map<String, Object> get_unread_topic(String session, int start, int count) {
            String me = me(session);
            if (me == null) return fail(LOGIN);
            if (!flag("unread")) return fail("Unread topics are turned off on this forum.");
            return topicsResult(me, select(t -> unread(me, t), false), start, count);
        }

        public synchronized Map<String, Object> get_latest_topic(String session, int start, int count) {
            return topicsResult(me(session), select(t -> true, false), start, count);
        }

        public synchronized Map<String, Object> get_user_topic(String session, String userName, String userId) {
            return userTopics(session, userName, userId, 0);
        }

        public synchronized Map<String, Object> get_user_reply_post(String session, String userName, String userId) {
            return userTopics(session, userName, userId, 1);
        }

        public synchronized Map<String, Object> search_topic(String session, String query, int start, int count) {
            String me = me(session);
            if (me == null && !flag("guest_search")) return fail("Please sign in to search.");
            String q = query.trim().toLowerCase(Locale.ROOT);
            if (q.isEmpty()) return fail("Please enter something to search for.");
            Predicate<Topic> p = t -> t.title.toLowerCase(Locale.ROOT).contains(q)
                    || t.posts.stream().anyMatch(post -> post.text.toLowerCase(Locale.ROOT).contains(q));
            return topicsResult(me, select(p, false), start, count);
        }

        public synchronized Map<String, Object> subscribe_topic(String session, String topicId) {
            return subscription(session, topicId, true);
        }

        public synchronized Map<String, Object> unsubscribe_topic(String session, String topicId) {
            return subscription(session, topicId, false);
        }

        public synchronized Map<String, Object> new_topic(String session, String forumId, String subject, String body) {
            String me = me(session);
            if (me == null) return fail(LOGIN);
            if (subject.trim().isEmpty()) return fail("The subject is empty.");
            if (body.trim().isEmpty()) return fail("The message is empty.");
            Forum f = forums.get(forumId);
            if (f == null) return fail("No such forum.");
            if (f.category) return fail("Topics cannot be posted in a category.");
            Topic t = new Topic();
            t.id = String.valueOf(nextTopicId++);
            t.forum = f.id;
            t.kind = "N";
            t.title = subject.trim();
            t.posts.add(new Post(me, new Date(), body));
            topics.put(t.id, t);
            set(read, me).add(t.id);
            return ok("topic_id", t.id);
        }

        public synchronized Map<String, Object> get_conversations(String session, int start, int count) {
            String me = me(session);
            if (me == null) return fail(LOGIN);
            List<Conv> list = convs.values().stream().filter(c -> c.members.contains(me))
                    .sorted((a, b) -> b.date.compareTo(a.date)).collect(Collectors.toList());
            List<Object> out = new ArrayList<>();
            for (Conv c : page(list, start, count)) {
                Map<String, Object> parts = new HashMap<>();
                for (String id : c.members) {
                    User u = users.get(id);
                    Map<String, Object> p = struct("username", u.login.getBytes(StandardCharsets.UTF_8));
                    if (!u.avatar.isEmpty()) p.put("icon_url", u.avatar);
                    parts.put(id, p);
                }
                out.add(struct("conv_id", c.id, "title", c.title, "author", c.author, "date", c.date,
                        "participants", parts));
            }
            return ok("conversations", out.toArray());
        }

        public synchronized Map<String, Object> new_conversation(String session, String recipient, String subject,
                String body) {
            String me = me(session);
            if (me == null) return fail(LOGIN);
            User to = byName(recipient);
            if (to == null) return fail(NO_MEMBER);
            if (subject.trim().isEmpty()) return fail("The subject is empty.");
            Conv c = new Conv();
            c.id = String.valueOf(nextConvId++);
            c.author = me;
            c.members.add(me);
            c.members.add(to.id);
            c.date = new Date();
            c.title = subject.trim();
            convs.put(c.id, c);
            return ok("conv_id", c.id);
        }

        // ---- helpers ----

        /** Topics started by (from = 0) or replied to by (from = 1) the given user, at most 50. */
        private Map<String, Object> userTopics(String session, String userName, String userId, int from) {
            String me = me(session);
            if (me == null) return fail(LOGIN);
            User u = resolve(userName, userId, me);
            if (u == null) return fail(NO_MEMBER);
            Predicate<Topic> p = from == 0 ? t -> t.starter().equals(u.id) : t -> wrote(t, u.id, 1);
            return topicsResult(me, select(p, false), 0, 50);
        }

        private Map<String, Object> subscription(String session, String topicId, boolean on) {
            String me = me(session);
            if (me == null) return fail(LOGIN);
            if (!topics.containsKey(topicId)) return fail("No such topic.");
            if (on) {
                set(topicSubs, me).add(topicId);
            } else {
                set(topicSubs, me).remove(topicId);
            }
            return ok();
        }

        private String me(String session) {
            Session s = sessions.get(session);
            return s == null ? null : s.user;
        }

        private boolean flag(String name) {
            return "1".equals(config.get(name));
        }

        private boolean unread(String me, Topic t) {
            return me != null && !t.deleted && !set(read, me).contains(t.id);
        }

        /** True when user wrote one of the topic's posts from index 'from' on (0 = any post, 1 = a reply). */
        private static boolean wrote(Topic t, String user, int from) {
            return t.posts.subList(from, t.posts.size()).stream().anyMatch(p -> p.author.equals(user));
        }

        private User byName(String name) {
            return users.values().stream().filter(u -> u.login.equalsIgnoreCase(name.trim())).findFirst().orElse(null);
        }

        /** The user given by id (if non-empty), else by name (if non-empty), else the session user. */
        private User resolve(String name, String id, String me) {
            if (!id.isEmpty()) return users.get(id);
            if (!name.isEmpty()) return byName(name);
            return me == null ? null : users.get(me);
        }

        private List<Topic> select(Predicate<Topic> p, boolean withDeleted) {
            return topics.values().stream().filter(t -> (withDeleted || !t.deleted) && p.test(t)).sorted(NEWEST)
                    .collect(Collectors.toList());
        }

        private Map<String, Object> topicsResult(String me, List<Topic> list, int start, int count) {
            return ok("topics", page(list, start, count).stream().map(t -> topicMap(t, me)).toArray());
        }

        private Map<String, Object> topicMap(Topic t, String me) {
            User starter = users.get(t.starter());
            String text = t.posts.get(0).text;
            return struct("topic_id", t.id, "forum_id", t.forum, "forum_name", forums.get(t.forum).name,
                    "title", t.title, "author_id", starter.id, "author_name", starter.display,
                    "author_login", starter.login, "avatar_url", starter.avatar,
                    "reply_count", t.posts.size() - 1, "view_count", t.views, "like_count", t.likes,
                    "post_time", t.posts.get(0).time, "last_reply_time", t.last(),
                    "short_content", text.length() > 100 ? text.substring(0, 100) : text,
                    "is_closed", t.closed, "is_deleted", t.deleted,
                    "is_sticky", t.kind.equals("TOP"), "is_announcement", t.kind.equals("ANN"),
                    "is_subscribed", me != null && set(topicSubs, me).contains(t.id),
                    "is_unread", me != null && !set(read, me).contains(t.id));
        }

        private Object[] forumList(String me, Predicate<Forum> p) {
            List<Object> out = new ArrayList<>();
            for (Forum f : forums.values()) {
                if (!p.test(f)) continue;
                boolean unread = topics.values().stream().anyMatch(t -> t.forum.equals(f.id) && unread(me, t));
                out.add(struct("forum_id", f.id, "parent_id", f.parent, "name", f.name, "description", f.description,
                        "is_category", f.category, "logo_url", "", "unread", unread));
            }
            return out.toArray();
        }

        private static <T> List<T> page(List<T> list, int start, int count) {
            int from = Math.min(Math.max(start, 0), list.size());
            int to = Math.min(from + Math.max(count, 0), list.size());
            return list.subList(from, to);
        }

        /** A struct from key, value, key, value, ... */
        private static Map<String, Object> struct(Object... keysAndValues) {
            Map<String, Object> m = new HashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                m.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return m;
        }

        private static Map<String, Object> ok(Object... keysAndValues) {
            Map<String, Object> m = struct(keysAndValues);
            m.put("result", Boolean.TRUE);
            return m;
        }

        private static Map<String, Object> fail(String message) {
            return struct("result", Boolean.FALSE, "result_text", message);
        }

        private static Set<String> set(Map<String, Set<String>> map, String key) {
            return map.computeIfAbsent(key, k -> new HashSet<>());
        }

        private static <T> T need(Map<String, T> map, String key) {
            T value = map.get(key);
            if (value == null) throw new IllegalArgumentException("unknown id " + key);
            return value;
        }

        private static Date ago(long now, String minutes) {
            return new Date(now - Long.parseLong(minutes.trim()) * 60_000L);
        }
    }
}
