/*
 * A plain data holder for one module's id, name and forumUrl.
 */
package com.appyet.data;

/**
 * A module of the app. The forum module's forumUrl is the address of its forum site.
 */
public class Module {
    public long id;
    public String name;
    public String forumUrl;
}
