/*
 * Toggles one view between GONE and VISIBLE; both calls do nothing until bar has been set.
 */
package com.appyet.manager;

import android.view.View;

/**
 * Hides and shows MainActivity's 50 dp bar below the action bar.
 */
public class ToolbarHelper {
    public View bar;

    public void hide() {
        if (this.bar != null) {
            this.bar.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (this.bar != null) {
            this.bar.setVisibility(View.VISIBLE);
        }
    }
}
