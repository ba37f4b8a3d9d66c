/*
 * Builds the forum site's web addresses from the user's forumUrl, one for a topic and one for a
 * conversation; the ids are appended as they are, with no encoding.
 */
package api;

import model.UserInfo;

/**
 * Links to the pages of the user's forum site.
 */
public class ApiResponse {
    /**
     * An announcement belongs to no single forum, so its link names only the topic. The title is
     * not part of the link.
     */
    public static String buildShareLink(UserInfo user, String topicId, String title, String forumId, boolean isAnnouncement) {
        if (isAnnouncement) {
            return user.forumUrl + "/viewtopic.php?t=" + topicId;
        }
        // A forum topic with forumId "4" and topicId "17" gives forumUrl +
        // "/viewtopic.php?f=4&t=17".
        return user.forumUrl + "/viewtopic.php?f=" + forumId + "&t=" + topicId;
    }

    public static String buildConversationLink(UserInfo user, String conversationId) {
        return user.forumUrl + "/conversation.php?id=" + conversationId;
    }
}
