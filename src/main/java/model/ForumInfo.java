/*
 * Flat record; parentId names another record's forumId, which is how a flat list holds a tree.
 */
package model;

/**
 * One forum of a module's forum tree. Top-level forums have parentId "-1".
 */
public class ForumInfo {
    public String forumId;
    public String parentId;
    public String name;
    public String description;
    public boolean isUnread;
    public String logoUrl;
    public boolean isCategory;
}
