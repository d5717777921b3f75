package com.gardelio.kendang.dangdutkoplo;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView() and, when
 * isToolbarEnabled(), puts a Toolbar above it as the action bar, themed with the attr
 * toolbar_theme. Once the screen's own onCreate has run, onToolbarSwatchReady hands it the
 * toolbar's colours. The other hooks have default bodies that the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private int toolbarTextColor = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setUpToolbar();
        }
    }

    /**
     * Wraps the content view in a vertical column with the toolbar on top. The toolbar context
     * carries the toolbar_theme overlay, so title and action icons take its colours.
     */
    private void setUpToolbar() {
        ViewGroup contentFrame = (ViewGroup) findViewById(android.R.id.content);
        View screen = contentFrame.getChildCount() > 0 ? contentFrame.getChildAt(0) : null;

        Context toolbarContext = this;
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarContext = ThemeUtils.themeFromResource(this, toolbarTheme);
            toolbarTextColor = ThemeUtils.getPrimaryColor(toolbarContext);
        }
        toolbar = new Toolbar(toolbarContext);
        toolbar.setBackgroundColor(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (screen != null) {
            contentFrame.removeView(screen);
            column.addView(screen, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        setContentView(column);
        setSupportActionBar(toolbar);
    }

    /**
     * Runs after the screen's onCreate, when its controls exist, and hands it the toolbar's
     * colours (the text colour is -1 when toolbar_theme is unset). The delayed ad load follows
     * once the window shows.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary),
                    toolbarTextColor);
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the screen's title, which the toolbar shows as the action bar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the screens with the menu they inflated. The menu is shown unless hideMenu is
     * true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    /**
     * Called once the window shows; the screens load their ad container here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The toolbar's background and text colours, -1 for none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * The screen's layout. The default sets none.
     */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        CharSequence title = getTitle();
        return title != null ? title.toString() : "";
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Tells whether a family of platform themes, such as "material", exists on this device.
     */
    static class ThemeHelper {

        ThemeHelper() {
        }

        boolean isThemeAvailable(Context context, String themeName) {
            if (themeName == null || themeName.length() == 0) {
                return false;
            }
            String style = "Theme." + Character.toUpperCase(themeName.charAt(0)) + themeName.substring(1);
            return context.getResources().getIdentifier(style, "style", "android") != 0;
        }
    }
}
