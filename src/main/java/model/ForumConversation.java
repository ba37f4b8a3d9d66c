/*
 * Holds one listed conversation; title names its row, and date decides whether the row shows a
 * time or a date.
 */
package model;

import java.util.Date;
import java.util.HashMap;

public class ForumConversation {
    public String id;
    public String title;
    /**
     * The author's key in userInfo.
     */
    public String author;
    public Date date;
    /**
     * Each participant's key mapped to a map that may hold "icon_url" (String) and "username" (bytes).
     */
    public HashMap<Object, Object> userInfo;
}
