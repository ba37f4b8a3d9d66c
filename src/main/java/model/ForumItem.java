/*
 * type decides which name a row shows: forumName for Forum rows, title for Topic rows.
 */
package model;

/**
 * A row of a topic list: a topic, or (in Subscribed mode) a forum.
 */
public class ForumItem extends TopicItem {
    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
}
