/*
 * Gathers one forum module's per-user state in one object; the checks below read only fields
 * already set and treat a missing server configuration as no support.
 */
package model;

import java.util.List;
import java.util.Map;

/**
 * The app's user on one forum module: the server's settings, the session, the signed-in member
 * (none for a guest) and the cached forum tree.
 */
public class UserInfo {
    /**
     * The forum site's address.
     */
    public String forumUrl;
    public Map<String, Object> serverConfig;
    public String session;
    public String userId;
    public String userName;
    public List<ForumInfo> forums;

    public boolean isLoggedIn() {
        return this.userId != null;
    }

    public boolean isGuestSearchAllowed() {
        // Only a Boolean TRUE counts; a string "true" or a 1 in the config reads as false.
        return this.serverConfig != null && Boolean.TRUE.equals(this.serverConfig.get("guest_search"));
    }

    public boolean isUnreadSupported() {
        return this.serverConfig != null && Boolean.TRUE.equals(this.serverConfig.get("unread"));
    }
}
