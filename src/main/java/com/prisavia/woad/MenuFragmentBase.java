/*
 * Base fragment for screens with a toolbar menu. It keeps the toolbar's Menu and offers
 * null-tolerant helpers to show, check, enable and retint menu items and to set view text or
 * visibility. It also swaps the icons of checkable items between two drawables. setupToolbar must
 * run before the helpers that read the stored menu (getMenu, setMenuItemEnabledById,
 * refreshAllIcons). putIconState must register an item before updateIconState or refreshAllIcons,
 * because the icon map is created lazily there. applyForceDark and showPreferenceFragment do not
 * use the menu: one darkens a WebView under a night configuration, the other pushes a child
 * preference fragment onto the back stack.
 */
package com.prisavia.woad;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prisavia.common.MenuIconState;
import androidx.preference.PreferenceFragmentCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

public abstract class MenuFragmentBase extends Fragment {
    /**
     * Raw map from menu item id (boxed Integer) to MenuIconState. It stays null until the first
     * putIconState call, and updateIconState and refreshAllIcons read it without a null check.
     */
    private Map iconStates = null;

    /**
     * The toolbar's own Menu object, captured by setupToolbar. It is null until then, and while it
     * is null setMenuItemEnabledById does nothing.
     */
    private Menu menu = null;

    static void setMenuItemChecked(Menu menuArg, int menuId, boolean check) {
        if (menuArg != null) {
            MenuItem theMenuItem = menuArg.findItem(menuId);
            if (theMenuItem != null) {
                theMenuItem.setChecked(check);
            }
        }
    }

    private void setMenu(Menu menu) {
        this.menu = menu;
    }

    /**
     * Looks the id up under the given view and writes the text only if the match is a TextView or
     * a subclass of it. A wrong id or a view that is not a TextView is skipped without error.
     */
    static void setTextViewText(View view, int resourceId, String text) {
        if (view != null) {
            View tempView = view.findViewById(resourceId);
            if (tempView instanceof TextView) {
                TextView theView = (TextView) tempView;
                theView.setText(text);
            }
        }
    }

    static void setMenuItemVisible(Menu menuArg, int menuId, boolean visible) {
        if (menuArg != null) {
            MenuItem theMenuItem = menuArg.findItem(menuId);
            if (theMenuItem != null) {
                // Only calls setVisible when the state actually changes, so repeated calls with
                // the same value leave the item untouched.
                if (theMenuItem.isVisible() != visible) {
                    theMenuItem.setVisible(visible);
                }
            }
        }
    }

    /**
     * Unlike the static helpers, this needs menuArg to be non-null. An id missing from the menu
     * yields null, which updateIconState ignores.
     */
    private void refreshMenuItemIcon(Menu menuArg, int menuId) {
        MenuItem theMenuItem = menuArg.findItem(menuId);
        updateIconState(theMenuItem);
    }

    void putIconState(int menuId, int icon1, int icon2, boolean hasBorder) {
        if (iconStates == null) {
            iconStates = new HashMap(1);
        }
        // A second call with the same id replaces the earlier icon pair.
        iconStates.put(menuId, new MenuIconState(icon1, icon2, hasBorder));
    }

    void setMenuItemEnabledById(int menuId, boolean value) {
        if (menu != null) {
            MenuItem theItem = menu.findItem(menuId);
            applyMenuItemEnabled(theItem, value);
        }
    }

    public void setMenuItemEnabled(Menu menu, int menuItemId, boolean enabled) {
        if (menu != null) {
            MenuItem theItem = menu.findItem(menuItemId);
            applyMenuItemEnabled(theItem, enabled);
        }
    }

    void applyMenuItemEnabled(MenuItem theItem, boolean value) {
        if (theItem != null) {
            theItem.setEnabled(value);
            // On API 19 and below, tint the icon to reflect the enabled state
            if (Build.VERSION.SDK_INT <= 19) {
                int theColor;
                int theResource;
                // In the fixed light mode a disabled icon uses the no-disable secondary text
                // color. In every other night-mode setting it uses the plain secondary color.
                // Enabled icons use the primary text color in both branches.
                if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
                    if (!value) {
                        theResource = android.R.attr.textColorSecondaryNoDisable;
                    } else {
                        theResource = android.R.attr.textColorPrimary;
                    }
                } else {
                    if (!value) {
                        theResource = android.R.attr.textColorSecondary;
                    } else {
                        theResource = android.R.attr.textColorPrimary;
                    }
                }
                // Dark gray is the fallback color when the theme attribute does not resolve.
                theColor = MainActivity.resolveThemeColor(getContext(), theResource, Color.DKGRAY);
                Drawable theIcon = theItem.getIcon();
                if (theIcon != null) {
                    // mutate() gives this item its own drawable state, so the color filter does
                    // not spread to other uses of the same icon resource. SRC_IN keeps the icon's
                    // shape from its alpha and replaces its color.
                    theIcon = theIcon.mutate();
                    theIcon.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
                    theIcon.invalidateSelf();
                }
            }
        }
    }

    Menu getMenu() {
        return menu;
    }

    void applyForceDark(WebSettings settings) {
        if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            // Darkening is applied only under a night configuration. In day mode the settings are
            // left as they are and nothing is reset.
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                // API 33 (Tiramisu) and later use algorithmic darkening on WebSettings itself;
                // earlier releases go through the androidx compatibility call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    settings.setAlgorithmicDarkeningAllowed(true);
                } else {
                    WebSettingsCompat.setForceDark(settings, 2);
                }
            }
        }
    }

    void applyMenuTheme(int menuId, int overflowId) {
        MainActivity.inflateSubMenu(getActivity(), menu, menuId, overflowId);
    }

    protected void showPreferenceFragment(int id, PreferenceFragmentCompat fragment, String tag) {
        // Replaces whatever child sits in container id and adds the change to the back stack under
        // tag, so back navigation removes it. commit() throws IllegalStateException once the
        // fragment state has been saved. That case is swallowed, and the preference screen is
        // simply not shown.
        try {
            getChildFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(id, fragment)
                    .addToBackStack(tag)
                    .commit();
        } catch (IllegalStateException ex) {
            ;
        }
    }

    void setupToolbar(Toolbar.OnMenuItemClickListener toolbarListener, View view, int toolbarId, int menu) {
        Toolbar theToolbar = view.findViewById(toolbarId);
        if (theToolbar != null) {
            // The menu reference is taken before inflating. inflateMenu fills that same Menu
            // object, so the stored reference sees the new items.
            setMenu(theToolbar.getMenu());
            theToolbar.inflateMenu(menu);
            theToolbar.setOnMenuItemClickListener(toolbarListener);
            if (this.menu != null) {
                // The first inflated item is forced visible, whatever its menu resource declares.
                this.menu.getItem(0).setVisible(true);
                // Enable the group dividers on the toolbar menu
                if (this.menu instanceof MenuBuilder) {
                    MenuBuilder menuBuilder = (MenuBuilder) this.menu;
                    // setOptionalIconsVisible also shows icons beside overflow entries, not only
                    // the group dividers.
                    menuBuilder.setOptionalIconsVisible(true);
                    menuBuilder.setGroupDividerEnabled(true);
                }
                MainActivity.applyShowAsActionPolicy(this.menu, this.getContext());
            }
        }
    }

    protected void setViewVisibility(int id, int visibility) {
        if (getView() != null) {
            View theView = getView().findViewById(id);
            if (theView != null) {
                theView.setVisibility(visibility);
            }
        }
    }

    void updateIconState(MenuItem item) {
        if (item != null) {
            // iconStates must already exist (see putIconState). The id is boxed to match the map's
            // Integer keys.
            MenuIconState state = (MenuIconState) iconStates.get(item.getItemId());
            // Items without a registered state, and items that are not checkable, keep whatever
            // icon they already have.
            if (state != null) {
                if (item.isCheckable()) {
                    if (item.isChecked()) {
                        /*
                         * Menu item is now checked - assign the second icon
                         */
                        item.setIcon(state.getCheckedIcon());
                        // For bordered icons, the checked state clears any color filter left by
                        // the unchecked branch, so the drawable shows its own colors.
                        if (state.hasBorder()) {
                            item.getIcon().setColorFilter(null);
                        }
                    } else {
                        /*
                         * Menu item is now unchecked - assign the first icon
                         */
                        item.setIcon(state.getUncheckedIcon());
                        if (state.hasBorder()) {
                            // The matrix maps each color channel as out = in x (1 - c/255) + c,
                            // where c is that channel of the theme's lightTextColor. Black pixels
                            // become c and white pixels stay 255. For example, with c = 128 a red
                            // value of 0 becomes 128, while 255 gives 255 - 128 + 128 = 255. Alpha
                            // is scaled by the theme color's alpha over 255.
                            float[] colorMatrix;
                            ColorMatrixColorFilter matrix;
                            TypedValue tempValue = new TypedValue();
                            // The color comes from the running MainActivity's theme rather than
                            // from this fragment's context.
                            MainActivity.getInstance().getTheme().resolveAttribute(R.attr.lightTextColor, tempValue, true);
                            int iconColor = ContextCompat.getColor(MainActivity.getInstance(), tempValue.resourceId);
                            colorMatrix = new float[]{
                                    1.0f - (((float) Color.red(iconColor)) / 255.0f), 0.0f, 0.0f, 0.0f, (float) Color.red(iconColor),
                                    0.0f, 1.0f - (((float) Color.green(iconColor)) / 255.0f), 0.0f, 0.0f, (float) Color.green(iconColor),
                                    0.0f, 0.0f, 1.0f - (((float) Color.blue(iconColor)) / 255.0f), 0.0f, (float) Color.blue(iconColor),
                                    0.0f, 0.0f, 0.0f, (float) Color.alpha(iconColor) / 255.0f, 0.0f,
                            };
                            matrix = new ColorMatrixColorFilter(colorMatrix);
                            item.getIcon().setColorFilter(matrix);
                        }
                    }
                }
            }
        }
    }

    void refreshAllIcons() {
        // Re-applies the icons for every registered id against the stored menu, so both
        // putIconState and setupToolbar must have run first.
        for (int id : (Set<Integer>) iconStates.keySet()) {
            refreshMenuItemIcon(menu, id);
        }
    }

    protected MenuFragmentBase() {
    }
}
