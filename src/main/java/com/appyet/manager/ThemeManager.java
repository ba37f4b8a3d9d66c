/*
 * Reads the dark-theme flag and the action bar and floating button colours from resources once, at
 * construction; getThemeConfig hands out the one live ThemeConfig, so a field a caller changes is
 * what every later reader sees.
 */
package com.appyet.manager;

import android.content.Context;

import com.film.noir.movies.R;

/**
 * The app's theme, read from the settings resource.
 */
public class ThemeManager {
    public static class ThemeConfig {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public boolean darkTheme;
    public final ThemeConfig themeConfig = new ThemeConfig();

    public ThemeManager(Context context) {
        this.darkTheme = context.getResources().getBoolean(R.bool.dark_theme);
        this.themeConfig.ActionBarBgColor = context.getString(R.string.action_bar_bg_color);
        this.themeConfig.FloatActionButtonBgColor = context.getString(R.string.float_action_button_bg_color);
    }

    public boolean isDarkTheme() {
        return this.darkTheme;
    }

    public ThemeConfig getThemeConfig() {
        return this.themeConfig;
    }
}
