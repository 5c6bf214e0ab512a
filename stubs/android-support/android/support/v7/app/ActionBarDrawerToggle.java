// Stand-in for the Android Support Library class android.support.v7.app.ActionBarDrawerToggle
// (appcompat-v7), which can't be had here. It drives the navigation button of the framework
// toolbar: with the drawer indicator (a framework icon) a click opens or closes the drawer;
// without it the button shows the home-as-up icon and a click goes to the listener given by
// setToolbarNavigationClickListener.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private static final int DRAWER_INDICATOR = android.R.drawable.ic_menu_sort_by_size;

    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;
    private boolean drawerIndicatorEnabled = true;
    private int homeAsUpIndicator = 0;
    private View.OnClickListener toolbarNavigationClickListener = null;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerIndicatorEnabled) {
                    toggle();
                } else if (toolbarNavigationClickListener != null) {
                    toolbarNavigationClickListener.onClick(v);
                }
            }
        });
    }

    public void syncState() {
        if (drawerIndicatorEnabled) {
            showDrawerIndicator();
        } else {
            showHomeAsUpIndicator();
        }
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        if (enable != drawerIndicatorEnabled) {
            drawerIndicatorEnabled = enable;
            syncState();
        }
    }

    public boolean isDrawerIndicatorEnabled() {
        return drawerIndicatorEnabled;
    }

    public void setHomeAsUpIndicator(int resId) {
        homeAsUpIndicator = resId;
        if (!drawerIndicatorEnabled) {
            showHomeAsUpIndicator();
        }
    }

    public void setToolbarNavigationClickListener(View.OnClickListener onToolbarNavigationClickListener) {
        toolbarNavigationClickListener = onToolbarNavigationClickListener;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (drawerIndicatorEnabled) {
            toolbar.setNavigationContentDescription(closeDrawerContentDescRes);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (drawerIndicatorEnabled) {
            toolbar.setNavigationContentDescription(openDrawerContentDescRes);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    private void toggle() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    private void showDrawerIndicator() {
        toolbar.setNavigationIcon(DRAWER_INDICATOR);
        toolbar.setNavigationContentDescription(drawerLayout.isDrawerOpen(GravityCompat.START)
                ? closeDrawerContentDescRes : openDrawerContentDescRes);
    }

    private void showHomeAsUpIndicator() {
        // With no indicator set (0), the icon is cleared here; the Support Library falls back to
        // the theme's up arrow.
        toolbar.setNavigationIcon(homeAsUpIndicator);
        toolbar.setNavigationContentDescription(0);
    }
}
