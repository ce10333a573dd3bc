package com.Solleren.NehaKakkarJukebox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the layout through applyLayout, takes the title and
 * sets up ads when shouldShowAds says so; the theme colours are handed on once the subclass has
 * built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The ad decision of one screen class, worked out once and kept by the subclass.
     */
    public static class ActivityAdState {
        boolean initialized;

        boolean showAds;

        public ActivityAdState() {
        }
    }

    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    protected abstract void applyLayout();

    public void onAdSetup() {
    }

    /**
     * color is the background of the screen's own controls; a toolbarForegroundColor of -1 means
     * the subclass derives it from the toolbar theme.
     */
    protected void onThemeColorsChanged(int color, int toolbarForegroundColor) {
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLayout();
        setTitle(getActivityTitle());
        if (shouldShowAds()) {
            onAdSetup();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onThemeColorsChanged(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }
}
