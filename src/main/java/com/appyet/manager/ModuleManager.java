/*
 * Builds the module table once, in the constructor, from app resources: a single forum module
 * keyed by its resource id, whose name and site address also come from resources.
 */
package com.appyet.manager;

import android.content.Context;

import com.appyet.data.Module;
import com.film.noir.movies.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's modules, read from the settings resource.
 */
public class ModuleManager {
    public final Map<Long, Module> modules = new HashMap<>();

    public ModuleManager(Context context) {
        Module forum = new Module();
        forum.id = context.getResources().getInteger(R.integer.forum_module_id);
        forum.name = context.getString(R.string.forum_module_name);
        forum.forumUrl = context.getString(R.string.forum_module_url);
        this.modules.put(forum.id, forum);
    }

    /**
     * Returns null for an id with no module.
     */
    public Module getModule(long id) {
        return this.modules.get(id);
    }
}
