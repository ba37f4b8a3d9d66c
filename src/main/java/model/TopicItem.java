/*
 * Plain data with no behaviour: state flags, can* flags, reply, view and like counts, three forms
 * of the author's name, two timestamps, a short text preview and an avatar address.
 */
package model;

import java.util.Date;

/**
 * A topic as a topic list gets it from the forum server.
 */
public class TopicItem {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public boolean isUnread;
    public int viewCount;
    public String authorName;
    public String authorDisplayName;
    public String authorLoginName;
    public int likeCount;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String avatarUrl;
    public boolean isSubscribed;
    public boolean isApproved;
    public boolean canDelete;
    public boolean isMoved;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
}
