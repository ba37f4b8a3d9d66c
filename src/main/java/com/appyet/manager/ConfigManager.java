/*
 * Reads the search bar style integer from resources once, at construction, and returns it
 * unchanged.
 */
package com.appyet.manager;

import android.content.Context;

import com.film.noir.movies.R;

/**
 * App settings read from the settings resource.
 */
public class ConfigManager {
    public int searchBarStyle;

    public ConfigManager(Context context) {
        this.searchBarStyle = context.getResources().getInteger(R.integer.search_bar_style);
    }

    public int getSearchBarStyle() {
        return this.searchBarStyle;
    }
}
