/*
 * Holds the last opened forum topic and conversation, shared through the application context.
 */
package com.appyet.context;

import model.ForumConversation;
import model.ForumItem;

/**
 * The topic and the conversation that the user opened last.
 */
public class ForumState {
    public ForumItem currentItem;
    public ForumConversation currentConversation;
}
