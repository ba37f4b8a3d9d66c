/*
 * Groups the app's shared enums; TopicListMode selects which server list a topic screen loads.
 */
package com.appyet.context;

public class Constants {
    public enum ScreenName {
        FeedArticleView
    }

    /**
     * Where a topic list takes its topics from.
     */
    public enum TopicListMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }
}
