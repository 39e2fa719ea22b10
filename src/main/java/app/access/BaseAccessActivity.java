/*
 * Gates an app behind a configurable access check and hosts its shared screens: drawer, menu,
 * messages, settings dialogs, account pages and PIN entry. Settings arrive through setAppConfig,
 * and most helpers return early or null until then; subclasses supply the content view, the
 * container id and the preferences. Drawer helpers need bindDrawerViews first. checkAccessGate
 * reads the security mode and either grants access, shows a calculator, an access-code dialog or a
 * registration form, or exits with a message; those screens report back through resetFlow and
 * onAccessGranted. Fragments are swapped in one container under back-stack names "tr-N", and
 * currentScreen tracks the visible screen through FragmentIds tab ids.
 */
package app.access;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.settings2.AppHost;
import app.settings2.AppSettings;

import c8.SecurityScope;
import c8.SecurityMode;
import media.BorderImageSpec;
import app.model.DialogAction;
import config.LayoutDirection;
import c8.ExpiryConfig;
import core.LabelSource;
import c8.SkipAction;
import c8.Device;


import app.pages.ActionCallback;
import g7.ActivityCallbacks;
import g7.AppEventListener;
import g7.LoadingDialogs;
import g7.PermissionCallback;
import g7.TypefaceSpan;


import app.preferences.SettingItem;

import k7.AccessCodeDialog;
import app.media.AlertDialog;
import k7.CalculatorFragment;
import app.media.DialogHost;
import app.media.DialogListener;
import k7.FontChooserFragment;
import app.media.FragmentIds;
import k7.PinEntryFragment;
import app.media.SettingsFragment;
import k7.SettingsListFragment;
import k7.ShareFragment;
import k7.TimeSettingsFragment;
import k7.UserFormFragment;
import k7.UsersListFragment;

import app.account.AccountBaseFragment;
import app.account.AccountHomeFragment;
import app.account.ChangePasswordFragment;
import app.account.ChangeProfileFragment;
import app.account.DeleteAccountFragment;
import app.account.EditProfileFragment;
import app.account.SignInFragment;
import app.account.SignUpFragment;

import m7.AdsManager;

import app.fonts.FontSettings;
import o7.SettingsPanel;

import app.util.ColorUtils;
import storage.StringCipher;

import util.Clock;
import language.InterfaceLanguageList;
import util.StringUtils;
import util.Translator;

import t8.TextSettings;

import com.google.android.material.navigation.NavigationView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.sil.app.lib.common.analytics.AnalyticsTracker;

/**
 * Base activity providing common functionality for access-controlled apps.
 * Manages drawer, menu, screen lock, PIN entry, registration, and various UI screens.
 */
public abstract class BaseAccessActivity extends AppCompatActivity
        implements ActivityCallbacks, SettingsPanel.SettingChangeListener,
        AppEventListener, PinEntryFragment.PinEntryListener,
        CalculatorFragment.CalculatorListener, AccountBaseFragment.AccountPageListener {

    /** Converts dp to px using the activity context. */
    protected int dpToPx(int dp) {
        // Delegates to ColorUtils with this activity as the context, so the result follows this
        // display's density.
        return ColorUtils.toPixels(this, dp);
    }

    /**
     * The drawer views stay null until bindDrawerViews runs; the open, close and lock helpers
     * check drawerLayout for null, so they do nothing before then.
     */
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Created by createLoadingDialog and closed by dismissLoading; the registration and calculator
     * screens dismiss it before they appear.
     */
    private LoadingDialogs loadingDialog;
    /**
     * Callback from the last checkAccessGate call, kept so that a permission result with request
     * code 200 can rerun the gate and still report to the same caller.
     */
    private PermissionCallback permissionCallback;
    /**
     * Set by setAppConfig; while it is null, getAppSettings returns null and the settings-driven
     * helpers skip their work.
     */
    private AppHost appConfig = null;
    /**
     * Mirrors the last hide or show done through this class; it is never read back from the action
     * bar itself.
     */
    private boolean actionBarVisible = true;
    /**
     * Incremented by every showFragment call to name back-stack entries "tr-1", "tr-2" and so on;
     * it is never reset while the activity lives.
     */
    private int transactionCounter = 0;
    /**
     * Screen id: 0 when unknown, 4 share, 5 calculator, 22 add user, 24 registration, or a tab id
     * reported by a FragmentIds fragment.
     */
    private int currentScreen = 0;
    /**
     * Guards ensureContentView so that setContentView runs at most once, even when both the
     * calculator path and the registration path call it.
     */
    private boolean contentViewSet = false;
    private final AnalyticsTracker analyticsTracker = new AnalyticsTracker();

    /** Returns the root view for the activity layout. */
    public View getContentView() {
        // Subclasses return their inflated root here; bindDrawerViews and ensureContentView
        // dereference it, so the base null only works if neither is called.
        return null;
    }

    /** Sets the current screen identifier used for drawer and navigation logic. */
    protected void setCurrentScreen(int screenId) {
        currentScreen = screenId;
    }

    /** Reads the screen identifier from the fragment in the container. */
    protected int refreshCurrentScreen() {
        // Unlike updateScreenFromFragment, this resets the screen to 0 when the container holds no
        // fragment or a fragment without FragmentIds.
        Fragment current = getSupportFragmentManager()
                .findFragmentById(getContainerId());
        int nextScreen = 0;
        if (current != null && current instanceof FragmentIds) {
            nextScreen = ((FragmentIds)current).getTabId();
        }
        setCurrentScreen(nextScreen);
        return nextScreen;
    }

    /** Hides the soft keyboard for the fragment in the container. */
    protected void hideKeyboard() {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(getContainerId());
        // Uses the window token of the container fragment's view; nothing happens if no fragment
        // is attached or its view is not created yet.
        if (fragment != null) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            View view = fragment.getView();
            if (view != null) {
                IBinder token = view.getWindowToken();
                imm.hideSoftInputFromWindow(token, 0);
            }
        }
    }

    /**
     * Opens the navigation drawer.
     */
    protected void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Closes the navigation drawer.
     */
    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Restricts the drawer to be closed. The drawer will not open.
     */
    protected void lockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Re-enables the drawer. It can be opened now.
     */
    protected void unlockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /** Updates the menu item title with optional font applied. */
    protected void setMenuItemTitle(MenuItem item, String title, Typeface typeface) {
        if (item != null) {
            // The title is translated first. With a typeface, the whole text is wrapped in a
            // TypefaceSpan while the condensed title keeps the plain string. A null translation
            // gives an empty title only on the typeface path.
            String localTitle = localizeText(title);
            if (typeface != null) {
                if (localTitle != null) {
                    SpannableString s = new SpannableString(localTitle);
                    s.setSpan(new TypefaceSpan(typeface), 0, s.length(), 0);
                    item.setTitle(s);
                    item.setTitleCondensed(localTitle);
                } else {
                    item.setTitle("");
                }
            } else {
                item.setTitle(localTitle);
            }
        }
    }

    /** Applies the active typeface to all drawer menu items. */
    protected void applyMenuFonts() {
        AppSettings as = getAppSettings();
        if (as != null) {
            Typeface typeface = loadTypeface("ui.drawer.item.text");
            TextSettings ts = as.getTextSettings();
            // A scale of 100 means default and yields 0, which tells applyMenuItemFont not to
            // resize. Any other percentage is applied to a base of 14, e.g. 120 gives 120 * 14 /
            // 100.0 = 16.8.
            float fontScale = (ts != null && ts.getFontScale() != 100) ? (float) (ts.getFontScale() * 14 / 100.0) : 0;
            Menu menu = getNavigationView().getMenu();
            // Submenu items are styled first and then the parent item itself, so group headers get
            // the same font and size.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Menu subMenu = item.getSubMenu();
                if (subMenu != null && subMenu.size() > 0) {
                    for (int p = 0; p < subMenu.size(); p++)
                        applyMenuItemFont(subMenu.getItem(p), typeface, fontScale);
                }
                applyMenuItemFont(item, typeface, fontScale);
            }
        }
    }

    private void applyMenuItemFont(MenuItem item, Typeface typeface, float fontScale) {
        // The title falls back to plain text only when there is neither a typeface nor a positive
        // size; a null typeface with a size still gets a span.
        if (typeface == null && !(fontScale > 0)) {
            item.setTitle(item.getTitle()); // resets the title without spans
        } else {
            SpannableString s = new SpannableString(item.getTitle());
            // SPAN_INCLUSIVE_INCLUSIVE makes the span also cover text later inserted at either end
            // of the title.
            s.setSpan(new TypefaceSpan(typeface, this, fontScale), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            item.setTitle(s);
        }
    }

    /** Sets the main application configuration. */
    protected void setAppConfig(AppHost config) {
        appConfig = config;
    }

    /** Returns the application configuration. */
    public AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    protected AppHost getAppConfig() {
        return appConfig;
    }

    /** Returns the parsed application settings. */
    protected AppSettings getAppSettings() {
        // AppHost.getContext supplies the parsed settings; the result is null before setAppConfig
        // has been called.
        return (appConfig != null) ? appConfig.getContext() : null;
    }

    /** Returns true if application settings are loaded. */
    protected boolean hasAppSettings() {
        return getAppSettings() != null;
    }

    /** Returns the text settings of the application. */
    protected TextSettings getTranslations() {
        AppSettings settings = getAppSettings();
        return settings != null ? settings.getTextSettings() : null;
    }

    /** Returns the access settings of the application. */
    protected SecurityScope getAccessSettings() {
        // There is no null check here, so this may only be called after settings are loaded.
        return getAppSettings().getSecurity();
    }

    /** Returns true if the drawer is expanded (open). */
    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /** Returns true if the drawer is collapsed (closed). */
    protected boolean isDrawerClosed() {
        return !isDrawerOpen();
    }

    /** Displays the profile edit screen. */
    @Override
    public void onChangeProfile() {
        // Each account callback pushes its page with showFragment, so Back returns to the previous
        // page, and then lets the subclass update through refreshScreenState.
        showFragment(EditProfileFragment.newInstance(),
                "Fragment-Account-Change-Profile");
        refreshScreenState();
    }

    /** Updates internal state after transitioning to a new set of fragments. */
    protected void refreshScreenState() {

    }

    /** Loads and configures the navigation drawer toggle icon. */
    protected void applyNavigationIcon() {
        // Swaps the drawer indicator for a fixed white back arrow; unlike updateDrawerIcon, it
        // ignores the layout direction.
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            Drawable d = ColorUtils.getDrawable(this,
                    StringIds.ic_back, Color.WHITE);
            drawerToggle.setHomeAsUpIndicator(d);
        }
    }

    /** Opens a non-empty link, adding "http://" when it has no scheme. */
    protected void openLinkOrUrl(String link) {
        if (StringUtils.hasText(link)) {
            if (!link.contains(":"))
                link = "http://" + link;
            openUrlInBrowser(link);
        }
    }

    /** Opens the specified URI in a browser. */
    protected boolean openUrlInBrowser(String link) {
        // Returns false, instead of throwing, when no installed app can view the link.
        return launchUri(link, Intent.ACTION_VIEW);
    }

    /** Retrieves transaction pin from preferences */
    protected String getTransactionPin() {
        AppSettings settings = getAppSettings();
        // Returns an empty string when nothing was stored. showPinEntry writes the current
        // back-stack tag here, so after a PIN screen the value looks like "tr-3".
        return settings.getPreferences().getString("transaction-pin", "");
    }

    /** Deletes transaction PIN from preferences */
    protected void clearTransactionPin() {
        AppSettings settings = getAppSettings();
        // Unlike getTransactionPin, this tolerates settings that are not loaded.
        if (settings != null)
            settings.getPreferences().remove("transaction-pin");
    }

    /** Checks if PIN was entered for a transaction */
    protected boolean hasTransactionPin() {
        // True from the moment showPinEntry stores a tag until clearTransactionPin removes it.
        return StringUtils.hasText(getTransactionPin());
    }

    /** Returns the drawable for the page. */
    protected Drawable getTintedDrawable(int resId, int color) {
        Drawable d = ColorUtils.getDrawable(this, resId, color);
        return d;
    }

    protected int getDrawerWidth() {
        // A fixed 60 dp, converted to pixels for this display.
        return dpToPx(60);
    }

    protected int getDefaultActionBarHeight() {
        // A fixed 56 dp, converted to pixels; it does not read the actual bar.
        return dpToPx(56);
    }

    /** Applies the drawer colors and fonts from the settings. */
    protected void applyDrawerStyle() {
        AppSettings ai = getAppSettings();
        if (ai != null) {
            // Each style lookup falls back when the value is missing or cannot be parsed: a white
            // background, black text and black icons.
            String drawerBackground = ai.getStyleValue("ui.drawer", "background-color");
            int color = ColorUtils.parseColorOr(drawerBackground, Color.WHITE);
            getNavigationView().setBackgroundColor(color);
            // All three states map to the same color, so checked and unchecked items look alike.
            // The empty state set is the catch-all and must stay last, because ColorStateList uses
            // the first entry that matches.
            int[][] states = new int[][] {
                    new int[]{-android.R.attr.state_checked}, // unselected
                    new int[]{ android.R.attr.state_checked}, // selected
                    new int[] {}  // default
            };
            int drawerText = ColorUtils.parseColorOr(
                    ai.getStyleValue("ui.drawer.item.text", "color"), Color.BLACK);
            int[] colors = new int[] {
                    drawerText, drawerText, drawerText
            };
            int drawerIcon = ColorUtils.parseColorOr(
                    ai.getStyleValue("ui.drawer.item.icon", "color"), Color.BLACK);
            int[] iconColors = new int[] {
                    drawerIcon, drawerIcon, drawerIcon
            };
            ColorStateList textList = new ColorStateList(states, colors);
            getNavigationView().setItemTextColor(textList);
            ColorStateList iconList = new ColorStateList(states, iconColors);
            getNavigationView().setItemIconTintList(iconList);
            // Rebuilds the title spans with the configured drawer font and scale after the colors
            // are set.
            applyMenuFonts();
        }
    }

    /** Applies the color from the theme to the status bar. */
    protected void applyStatusBarColor() {
        AppSettings ai = getAppSettings();
        if (ai != null) {
            String statusColor = ai.getStyleValue("ui.bar.status", "background-color");
            // The status bar color changes only when the style defines one, and an unparsable
            // value then falls back to opaque black; drawerLayout must already be bound here.
            if (StringUtils.hasText(statusColor)) {
                int defaultColor = 0xFF000000;
                ColorDrawable cd = ColorUtils.getColorDrawable(statusColor, defaultColor);
                drawerLayout.setStatusBarBackground(cd);
            }
        }
    }

    /** Returns the navigation drawer view. */
    protected NavigationView getNavigationView() {
        return navigationView;
    }

    /** Returns the drawer toggle of the action bar. */
    protected ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Loads the specified image for the header of navigation menu.
     * @param  viewId       A unique identifier of the <code>ImageView</code> control.
     * @param  imageResId   Resource identifier of the image.
     */
    protected void setHeaderImage(int viewId, int imageResId) {
        NavigationView navigationView = getNavigationView();
        // Only the first header view is searched; nothing happens when there is no header or the
        // id is not in it.
        if (navigationView != null && navigationView.getHeaderCount() > 0) {
            View headerView = navigationView.getHeaderView(0);
            ImageView iv = (ImageView)headerView.findViewById(viewId);
            if (iv != null)
                iv.setImageResource(imageResId);
        }
    }

    /** Returns the id of the fragment container view. */
    protected int getContainerId() {
        // The base value 0 is not a usable container id; subclasses return the id of the view that
        // showFragment and the access screens fill.
        return 0;
    }

    /**
     * Returns false on the calculator and registration screens.
     */
    protected boolean canShowDrawer() {
        // 5 and 24 are the ids set by showCalculatorScreen and showRegisterScreen, so the drawer
        // stays unavailable while the access gate is on screen.
        return getCurrentScreen() != 5 &&
                getCurrentScreen() != 24;
    }

    private String currentTransactionTag() {
        // Returns the tag of the most recent showFragment transaction without advancing the
        // counter.
        return "tr-" + transactionCounter;
    }

    /** Returns an identifier of the current screen */
    protected int getCurrentScreen() {
        return currentScreen;
    }

    private String newTransactionTag() {
        // Pre-increment, so the first transaction is "tr-1" and currentTransactionTag then returns
        // that same value.
        ++transactionCounter;
        return currentTransactionTag();
    }

    /**
     * Stores whether the action bar is visible.
     * @param visible Pass true when the bar is shown and false when it is hidden.
     */
    protected void setActionBarVisible(boolean visible) {
        actionBarVisible = visible;
    }

    public boolean isActionBarVisible() {
        return actionBarVisible;
    }

    protected MediaFileManager getStartupChecker() {
        return null;
    }

    /**
     * Loads a typeface.
     * @param  fontKey Key prefix for looking the path to the font.
     */
    protected Typeface loadTypeface(String fontKey) {
        // Uses the shared TextStyler from getFontLoader with the current configuration; fontKey is
        // a style key such as "ui.drawer.item.text".
        return getFontLoader().loadTypeface(getAppConfig(), fontKey, this);
    }

    /**
     * Setup menu items and their link.
     * @param  menu    A reference to menu object for adding the items.
     * @param  groupId An optional identifier for the group of items created.
     */
    protected void populateMenu(Menu menu, int groupId) {
        AppSettings settings = getAppSettings();
        if (settings != null) {
            int itemIndex = 0;
            // Item ids and order start at 1000 and follow the settings order, e.g. the third entry
            // becomes id 1002. getTranslations must be non-null here because its locale picks each
            // title.
            for (h8.MenuItem me : settings.getTopMenu()) {
                String title = me.getTitle(getTranslations().getLocale());
                int itemId = itemIndex + 1000;
                android.view.MenuItem menuItem = menu.add(groupId, itemId,
                        itemId, title);
                if (me.hasIcon()) {
                    // Asks for a 24 dp image and falls back to the default image when no sized
                    // variant exists; the icon bitmap is loaded from the app's assets.
                    int iconSize = dpToPx(24);
                    BorderImageSpec image = me.getImages().getSized(iconSize, iconSize);
                    if (image == null)
                        image = me.getImages().getDefault();
                    Bitmap icon = ColorUtils.loadBitmap(getAssets(),
                    image.getPath());
                    Drawable menuIcon = new BitmapDrawable(getResources(), icon);
                    menuItem.setIcon(menuIcon);
                }
                ++itemIndex;
            }
        }
    }

    /** Hides the action bar. */
    public void hideActionBar() {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null)
            toolbar.hide();
        // The flag is cleared even when there is no support action bar to hide.
        setActionBarVisible(false);
    }

    /** Switches the window to fullscreen. */
    public void setImmersiveWindow() {
        final Window window = getWindow();
        // Full screen with no layout limits; showStatusBar reverses exactly these three flags.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Applies the correct UI layout direction orientation, either left to right, or right to left.
     */
    protected void applyLayoutDirection() {
        int direction = getLayoutDirection();
        // The direction goes on the decor view so that every view inherits it, and the toggle icon
        // is then updated to match.
        getWindow().getDecorView().setLayoutDirection(direction);
        updateDrawerIcon();
    }

    /**
     * Determines whether layout should be read from right to left.
     * Layout direction can be set in application settings, it can be defined for
     * interface language, or can be defined per text contents. The preferred direction
     * is also stored in preferences.
     */
    protected int getLayoutDirection() {
        // Only RIGHT_TO_LEFT, an interface language written right to left, or the subclass's text
        // direction change the default LTR; any other source keeps LTR.
        boolean isRightToLeft = false;
        int layoutDirection = View.LAYOUT_DIRECTION_LTR;
        AppSettings settings = getAppSettings();
        if (settings != null) {
            LayoutDirection directionSource = settings.getDirectionSource();
            if (directionSource != null) switch (directionSource) {
                case RIGHT_TO_LEFT: isRightToLeft = true; break;
                case FROM_INTERFACE_LANGUAGE:
                    TextSettings textSettings = settings.getTextSettings();
                    if (textSettings != null && textSettings.getLanguage().isRightToLeft()) {
                        isRightToLeft = true;
                    }
                    break;
                case FROM_TEXT:
                    // Text-driven direction is delegated to getDefaultDirection, which subclasses
                    // can override; the base returns LTR.
                    layoutDirection = getDefaultDirection();
                    break;
                default:
                    break;
            }
            if (isRightToLeft)
                layoutDirection = View.LAYOUT_DIRECTION_RTL;
            // Every call, including those made through isRightToLeft and updateDrawerIcon, writes
            // the result to preferences under "layout-direction".
            settings.getPreferences().putInt("layout-direction", layoutDirection);
        }
        return layoutDirection;
    }

    /** Layout direction used when it depends on the text; left to right by default. */
    protected int getDefaultDirection() {
        return View.LAYOUT_DIRECTION_LTR;
    }

    /** Returns the preferences used for access and registration data. */
    protected SharedPreferences getPreferences() {
        // The base returns null, but the registration, access-code and expiry code call methods on
        // the result, so subclasses return real preferences.
        return null;
    }

    /** Keeps the screen on when the setting is enabled. */
    protected void applyKeepScreenOn() {
        // Reads preferences directly, without the null guards used elsewhere, so the app config
        // must be set. The flag is set or cleared on every call, so turning the setting off also
        // takes effect.
        if (getAppConfig().getContext().getPreferences().getBoolean("keep-screen-on", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Sets window status to prevent showing sensitive data in recent apps */
    protected void setSecureFlag() {
        Window window = getWindow();
        // FLAG_SECURE also blocks screenshots and showing the window on non-secure displays.
        if (window != null)
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** Returns the font loader. */
    protected TextStyler getFontLoader() {
        return TextStyler.INSTANCE;
    }

    /**
     * Popups a dialog that contains message from the app on the screen.
     * @param title Optional message title;
     * @param message Content text.
     * @param onDone An callback to perform after user closes message.
     * @param translateMessage Unused.
     */
    public void showMessage(String title, String message, ActionCallback onDone,
            boolean translateMessage) {
        // The dialog always has a single OK button, and every action reported to the listener runs
        // onDone, not only OK.
        AlertDialog ad = new AlertDialog(title, message);
        ad.setButtons(EnumSet.of(DialogAction.OK));
        ad.setListener(new DialogListener() {
            @Override
            public void onAction(DialogHost fragment, DialogAction action) {
                if (onDone != null)
                    onDone.onAction();
            }
        });
        // Delegates to showMessageFragment, which drops the message when the app component is not
        // active.
        showMessageFragment(ad);
    }

    /** Shows a message without a title. */
    public void showMessage(String message) {
        showMessage("", message, null, false);
    }

    /** Turns actionbar visible */
    protected void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The visibility flag is updated only when the bar actually changes from hidden to shown.
        if (actionBar != null && !actionBar.isShowing()) {
            actionBar.show();
            setActionBarVisible(true);
        }
    }

    /**
     * Handles the selection of an item in the navigation menu.
     * @param  entry A menu entry from the settings.
     */
    protected void handleMenuItem(h8.MenuItem entry) {
        // Rating and Facebook entries get their own handling; every other type is treated as a
        // link for the current locale.
        switch (entry.getType()) {
            case APP_RATING:
                rateApp();
                break;
            case FACEBOOK:
                openFacebookLink(entry);
                break;
            default:
                String link = entry.getUrl(getTranslations().getLocale());
                Log.i("AB-MenuItem", "Link: " + link);
                // The lowercase check makes "TEL:" dial too, while the link is passed on
                // unchanged.
                if (link.toLowerCase().startsWith("tel:")) {
                    launchUri(link, Intent.ACTION_DIAL);
                } else {
                    openLinkOrUrl(link);
                }
                break;
        }
    }

    /**
     * Tries the Facebook app's page scheme first when a page id is set; if there is no page id, or
     * no activity handles that scheme, the ordinary URL opens in the browser.
     */
    private void openFacebookLink(h8.MenuItem me) {
        String url = me.getUrl(getTranslations().getLocale());
        String pageId = me.getFacebookPageId(getTranslations().getLocale());
        boolean done = false;
        if (StringUtils.hasText(pageId))
            done = openUrlInBrowser("fb://page/" + pageId);
        if (!done)
            openUrlInBrowser(url);
    }

    /** Open Google Play application store window for rating the application. */
    private void rateApp() {
        // The store app's market scheme is tried first; if no activity handles it, the same
        // package id is opened on the store's web page instead.
        Uri uri = Uri.parse("market://details?id=" +
                getAppConfig().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags keep the store out of this activity's history and open it as a separate
        // document task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" +
                    getAppConfig().getPackageName())));
        }
    }

    /**
     * Starts an activity for the link with the given action.
     * @param   url An address of a Web site.
     * @return  True when the window is opened, False if no activity is found.
     */
    private boolean launchUri(String url, String action) {
        // launched stays false only when startActivity throws ActivityNotFoundException.
        boolean launched = false;
        try {
            Intent launchBrowser = new Intent(action);
            launchBrowser.setData(Uri.parse(url));
            startActivity(launchBrowser);
            launched = true;
        } catch (ActivityNotFoundException e) {
            // no activity handles the link
        }
        return launched;
    }

    public void updateMessageOnUi(int messageResId) {
        // The fragment is looked up on the calling thread and the value is set later on the UI
        // thread; nothing happens when no message dialog is shown.
        final DialogHost fragment = findMessageFragment();
        if (fragment != null) {
            runOnUiThread(() -> {
                applyMessageValue(fragment, messageResId);
            });
        }
    }

    private static void applyMessageValue(DialogHost fragment, int resId) {
        fragment.setValue(resId);
    }

    /**
     * Sets the toolbar navigation icon matching the current layout direction.
     */
    protected void updateDrawerIcon() {
        if (drawerToggle != null) {
            // isRightToLeft recomputes the direction and writes it to preferences on each call.
            boolean isRightToLeft = isRightToLeft();
            int resId = isRightToLeft ? StringIds.ic_back_rtl : StringIds.ic_back;
            Drawable toggleIcon = getTintedDrawable(resId, 0xFFFFFFFF);
            drawerToggle.setHomeAsUpIndicator(toggleIcon);
        }
    }

    /**
     * Determines whether screen or text view text entry follows right to left direction.
     * @return True if text elements should be aligned to the right, false to left.
     */
    protected boolean isRightToLeft() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private Class getActivityClass(String name) {
        // Activity classes are looked up by name through the AccessApp application, which decides
        // what each name resolves to.
        return getAppComponent().getActivityClass(name);
    }

    protected Class getImageViewerClass() {
        return getActivityClass("ImageViewer");
    }

    protected Class getIntroClass() {
        return getActivityClass("Intro");
    }

    protected Class getEditSettingsClass() {
        return getAppComponent().getEditSettingsClass();
    }

    /**
     * Checks saved access code against entered one
     * @param  codeInput Code entered by a user
     * @return If true, user has a permission.
     */
    private boolean isAccessCodeValid(String codeInput) {
        // All spaces are removed from the input, which is then compared with the code computed for
        // each registered device id, and the first match wins. Empty input, or a registry with no
        // ids, gives false.
        Page deviceRegistry = getDeviceRegistry();
        boolean codeIsValid = false;
        if (StringUtils.hasText(codeInput)) {
            if (deviceRegistry.hasDeviceIds()) {
                List<String> deviceIds = deviceRegistry.getDeviceIds();
                for (String deviceId : deviceIds) {
                    String correctCode = hashAccessCode(deviceId);
                    codeIsValid = codeInput.replace(" ", "").equals(correctCode);
                    if (codeIsValid)
                        break;
                }
            }
        }
        return codeIsValid;
    }

    /** Computes the access code expected for a device id. */
    protected String hashAccessCode(String value) {
        // Ids are trimmed before hashing, so surrounding whitespace does not change the code.
        String trimmed = value.trim();
        SecurityScope config = getAccessSettings();
        // A fixed default key is stored into the scope when none is configured, so later calls
        // reuse the same key.
        if (!config.hasKey()) {
            config.setKey("A2Cx4FG6");
        }
        String algorithm = config.getConfig().getString("access-code-algorithm");
        // Algorithm names are compared exactly: "A" selects the first algorithm, "BB" the second
        // and any other value the third.
        return algorithm.equals("A") ? computeCodeA(trimmed, config) :
                algorithm.equals("BB") ? computeCodeB(trimmed, config) :
                computeCodeC(trimmed, config);
    }

    /** Digits of the encrypted id, reversed and shifted by its first code point. */
    private String computeCodeA(String input, SecurityScope config) {
        // Encrypts the id with the scope key, then walks the cipher text from the end and keeps
        // each code point modulo 10. Because the loop runs backwards, shift ends as the code point
        // at index 0, e.g. cipher text "AB" (65, 66) gives the digits "65" and a shift of 65.
        String encrypted = new StringCipher(config.getKey()).encrypt(input);
        StringBuilder builder = new StringBuilder();
        int shift = 0;
        for (int i = encrypted.length() - 1; i >= 0; i--) {
            builder.append(encrypted.codePointAt(i) % 10);
            shift = encrypted.codePointAt(i);
        }
        // The digit string is made exactly code-length long: extended through
        // StringUtils.extendToLength, then cut to the code length.
        String digits = StringUtils.extendToLength(builder.toString(), config.getCodeLength())
                .substring(0, config.getCodeLength());
        builder.setLength(0);
        // Each digit is shifted and wrapped to a single digit, e.g. the digits "65" with shift 65
        // give (6+65)%10=1 and (5+65)%10=0, so "10".
        for (int i = 0; i < digits.length(); i++) {
            builder.append(Integer.toString((Integer.parseInt(digits.substring(i, i + 1)) + shift) % 10));
        }
        return builder.toString();
    }

    /** Shuffles and shifts the digits of the first algorithm for codes longer than four. */
    private String computeCodeB(String input, SecurityScope config) {
        String code = computeCodeA(input, config);
        StringBuilder builder = new StringBuilder();
        // Codes of four digits or fewer pass through unchanged; longer codes are reordered and
        // then shifted.
        if (config.getCodeLength() > 4) {
            // The reorder keeps the length: the last digit, the third from last, the run from
            // index 2 to length-3, the second, the next to last, then the first, e.g. "123456"
            // becomes "643251".
            builder.append(code.charAt(code.length() - 1));
            builder.append(code.charAt(code.length() - 3));
            builder.append(code.substring(2, code.length() - 3));
            builder.append(code.charAt(1));
            builder.append(code.charAt(code.length() - 2));
            builder.append(code.charAt(0));
            String shuffled = builder.toString();
            // The factor is the product of the first two shuffled digits, 6 * 4 = 24 for "643251".
            // Each digit then gets the factor plus its index, so "643251" turns into "099930".
            int factor = Integer.parseInt(shuffled.substring(0, 1)) * Integer.parseInt(shuffled.substring(1, 2));
            builder.setLength(0);
            for (int i = 0; i < shuffled.length(); i++) {
                builder.append(Integer.toString((Integer.parseInt(shuffled.substring(i, i + 1)) + factor + i) % 10));
            }
        } else {
            builder.append(code);
        }
        return builder.toString();
    }

    /** Combines the second algorithm with the sum of the hexadecimal digits of the id. */
    private String computeCodeC(String input, SecurityScope config) {
        // The second algorithm's code is read as a number, and the sum of the id's hex digits
        // times 12347 is added. Every character of the id must be a hexadecimal digit, or parseInt
        // throws NumberFormatException.
        int base = StringUtils.toInt(computeCodeB(input, config));
        int hexSum = 0;
        for (int i = 0; i < input.length(); i++) {
            hexSum += Integer.parseInt(input.substring(i, i + 1), 16);
        }
        // E.g. the id "1a" sums to 1 + 10 = 11, which adds 135817; when the padded result is
        // longer than the code length, only its first code-length digits are kept.
        String code = StringUtils.padNumber(base + hexSum * 12347, config.getCodeLength());
        return code.length() > config.getCodeLength() ? code.substring(0, config.getCodeLength()) : code;
    }

    private boolean isAlreadyRegistered() {
        SharedPreferences prefs = getPreferences();
        // Any non-empty "registered-user-id" counts as registered; the value itself is not
        // checked.
        boolean registered = StringUtils.hasText(prefs.getString("registered-user-id", ""));
        if (registered)
            Log.i("AB-Register", "User already registered");
        return registered;
    }

    /** Saves access code into shared preferences */
    private void saveAccessCode(String accessCode) {
        // apply writes asynchronously, so the code can be read from these preferences at once but
        // may reach disk later.
        SharedPreferences.Editor prefs = getPreferences().edit();
        prefs.putString("access-code", accessCode);
        prefs.apply();
    }

    /** Retrieves saved access code from shared preferences */
    private String getSavedAccessCode() {
        SharedPreferences preferences = getPreferences();
        // Returns an empty string when nothing is saved, which isAccessCodeValid treats as
        // invalid.
        return preferences.getString("access-code", "");
    }

    /** Returns the settings fragment, if shown. */
    private SettingsFragment findSettingsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Settings");
        // The cast assumes anything tagged "Fragment-Settings" is a SettingsFragment.
        return fragment != null ? (SettingsFragment)fragment : null;
    }

    /** Updates value of a particular setting in list */
    @Override
    public void onSettingChanged(SettingItem setting) {
        // Any open settings list is closed first. The summary updates only if the settings
        // fragment is present, and only a changed interface language triggers a screen refresh.
        removeSettingsList();
        SettingsFragment ssf = findSettingsFragment();
        if (ssf != null) {
            ssf.updateItemSummary(setting);
            String settingKey = setting.getKey();
            if (settingKey != null && settingKey.equals("interface-language"))
                refreshScreenState();
        }
    }

    /** Shows a message with a title. */
    public void showInfoDialog(String title, String message) {
        showMessage(title, message, null, true);
    }

    /** Hides the navigation bar in immersive mode. */
    public void enterFullscreen() {
        View decorView = getWindow().getDecorView();
        // The two flags are added to the current UI visibility, so flags set elsewhere are kept;
        // exitFullscreen clears just these two.
        int uiOptions = decorView.getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /** Exit immersive mode */
    public void exitFullscreen() {
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /** Leaves fullscreen mode so the status bar is shown. */
    public void showStatusBar() {
        Window window = getWindow();
        // The inverse of setImmersiveWindow, which restores the status bar and normal layout
        // limits.
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public int getRealScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return point.x;
    }

    public int getStatusBarHeight() {
        Rect visibleRect = new Rect();
        // The top of the visible frame is the status bar height while the bar is shown. When it is
        // 0, the platform's status_bar_height dimension is used instead, so a height can be
        // reported even when the bar is hidden.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
        int top = visibleRect.top;
        if (top < 0) top = 0;
        if (top == 0) {
            int resourceId = getResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            if (resourceId > 0) {
                top = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return top;
    }

    /** Returns true when the fullscreen flag is not set. */
    public boolean isFullscreen() {
        return (getWindow().getAttributes().flags &
                WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    public int getActionBarHeight() {
        // Before the bar is laid out its height is 0, so the theme's actionBarSize is resolved and
        // converted to pixels; if that attribute cannot be resolved, 0 is returned.
        int h = getSupportActionBar().getHeight();
        if (h == 0) {
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize,
                    tv, true))
                h = TypedValue.complexToDimensionPixelSize(
                        tv.data, getResources().getDisplayMetrics());
        }
        return h;
    }

    /**
     * Returns true when the screen is wider than it is tall.
     */
    public boolean isLandscape() {
        // A square screen counts as portrait, since isPortrait uses >=.
        return getScreenHeight() < getScreenWidth();
    }

    public boolean isPortrait() {
        return getScreenHeight() >= getScreenWidth();
    }

    /**
     * Returns true when the action bar exists and is shown.
     */
    protected boolean isActionBarShowing() {
        ActionBar toolbar = getSupportActionBar();
        return (toolbar != null) && toolbar.isShowing();
    }

    @Override
    public void onBackRequested() {
        // Back and cancel requests from fragments take the same path as the system Back button.
        onBackPressed();
    }

    @Override
    public void onCancelRequested() {
        onBackPressed();
    }

    ////////////////////////////////////////////
    //           L i f e c y c l e            //
    ////////////////////////////////////////////

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the application that the UI is paused; showMessageFragment and the permission
        // handling check isActive to decide whether to act now.
        getAppComponent().pause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and denied or empty results are ignored. A grant
        // that arrives while the app is inactive is stored and replayed from onResume.
        boolean permissionGranted = (grantResults.length > 0) ?
                (grantResults[0] == PackageManager.PERMISSION_GRANTED) : false;
        if (permissionGranted) {
            if (getAppComponent().isActive())
                handlePermissionResult(requestCode);
            else getAppComponent().deferPermissionResult(requestCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AccessApp cmp = getAppComponent();
        cmp.resume();
        // A permission result deferred while paused is taken and cleared before it is handled, so
        // it runs only once.
        if (cmp.hasPendingResult()) {
            final int pendingResult = cmp.takePendingResult();
            cmp.clearPendingResult();
            handlePermissionResult(pendingResult);
        }
    }

    /** Dismisses the message dialog, if shown. */
    public void dismissMessage() {
        if (!isDestroyedState()) {
            // Pending transactions run first, so a dialog shown moments ago is found; this is
            // skipped once the activity is destroyed. dismissAllowingStateLoss avoids an exception
            // when state is already saved.
            getSupportFragmentManager().executePendingTransactions();
            DialogFragment dialog = findMessageFragment();
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    public boolean isDestroyedState() {
        return isDestroyed();
    }

    public void onEmptyHook() {
        // ignore
    }

    protected String localizeText(String value) {
        // All localization goes through the shared Translator instance.
        return Translator.INSTANCE.translate(value);
    }

    protected DialogHost findMessageFragment() {
        Fragment fragment = getSupportFragmentManager().
                findFragmentByTag("Fragment-Message");
        // The cast assumes the message tag only ever holds a DialogHost, which showMessageFragment
        // keeps true.
        return fragment != null ? (DialogHost)fragment : null;
    }

    @Override
    public void onEmailChanged(String email, String name) {
        // Passes the new email and name on to the next account page, which is pushed on the back
        // stack.
        showFragment(ChangeProfileFragment.newInstance(
                1, email, name),
                "Fragment-Account-Enter-Password");
        refreshScreenState();
    }

    @Override
    public void onDeleteAccount() {
        showFragment(DeleteAccountFragment.newInstance(),
                "Fragment-Account-Delete");
        refreshScreenState();
    }

    @Override
    public void onAccountDeleted() {
        FragmentManager fm = getSupportFragmentManager();
        // Two entries are popped synchronously, removing the account pages stacked on top before
        // the screen id is reset to 0.
        fm.popBackStackImmediate();
        fm.popBackStackImmediate();
        setCurrentScreen(0);
        refreshScreenState();
    }

    @Override
    public void onProfileUpdated() {
        final FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate();
        fm.popBackStackImmediate();
        setCurrentScreen(0);
        refreshScreenState();
    }

    protected InterfaceLanguageList getLocaleStore() {
        return getAppComponent().getLocaleStore();
    }

    private Page getDeviceRegistry() {
        return getAppComponent().getDeviceRegistry();
    }

    /** Returns storage */
    protected MediaFileManager getStorage() {
        return getAppComponent().getStorageHelper();
    }

    public void postMessage(AlertDialog alertDialog) {
        // Same as showMessageFragment; it does not switch threads.
        showMessageFragment(alertDialog);
    }

    public void showMessageFragment(AlertDialog alertDialog) {
        // Messages are dropped, not queued, while the app component is inactive.
        if (!getAppComponent().isActive())
            return;
        if (alertDialog.shouldLog()) {
            // Logging keeps the message on one line by replacing newlines with spaces.
            String messageHint = alertDialog.getMessage().replace('\n', ' ');
            Log.i("AB-Message", alertDialog.hasTitle() ?
                    alertDialog.getTitle() + ": " + messageHint :
                    messageHint);
        }
        DialogHost fragment = findMessageFragment();
        FragmentTransaction dialogTrans = getSupportFragmentManager().beginTransaction();
        // Removing the old dialog in the same transaction that shows the new one keeps at most one
        // fragment under "Fragment-Message".
        if (fragment != null)
            dialogTrans.remove(fragment);
        fragment = DialogHost.newInstance(alertDialog);
        fragment.show(dialogTrans, "Fragment-Message");
    }

    protected void showUsersList() {
        // requiresCode is true only in CODE_REQUIRED mode on an allowed device, so the users list
        // opens only then.
        if (requiresCode()) {
            showFragment(UsersListFragment.newInstance(), "Fragment-Users-List");
            refreshScreenState();
        }
    }

    protected void refreshUsersList() {
        // The list is refreshed only when the users list is the fragment currently in the
        // container.
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());
        if (fragment instanceof UsersListFragment) {
            ((UsersListFragment) fragment).refreshList();
        }
    }

    /** Displays saved settings */
    public void showSettingsList(SettingItem currentItem, ActivityCallbacks callback) {
        // An open list is removed before the new one is shown, so only one settings list is on
        // screen; the section passed on is the item's position in the settings screen.
        removeSettingsList();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        getStatusBarHeight();
        int sectionIndex = getAppConfig().getSettingsScreen().indexOf(currentItem);
        SettingsListFragment dialog = SettingsListFragment.newInstance(sectionIndex);
        dialog.setListener(callback);
        dialog.show(trans, "Fragment-Settings-List");
    }

    public void showTimeSettings(SettingItem currentItem, ActivityCallbacks callback) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        getStatusBarHeight();
        int sectionIndex = getAppConfig().getSettingsScreen().indexOf(currentItem);
        TimeSettingsFragment dialog = TimeSettingsFragment.newInstance(sectionIndex);
        dialog.setListener(callback);
        dialog.show(trans, "Fragment-Settings-Time");
    }

    protected AccessApp getAppComponent() {
        // The application object must be an AccessApp; otherwise this cast throws
        // ClassCastException.
        return ((AccessApp)getApplicationContext());
    }

    public void showFontChooser(FontSettings fontOption) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        getStatusBarHeight();
        FontChooserFragment chooser = FontChooserFragment.newInstance(fontOption);
        // This activity is the listener, so onFontChosen reopens the chooser with the new option.
        chooser.setListener(this);
        chooser.show(trans, "Fragment-Font-Chooser");
    }

    protected void removeSettingsList() {
        // The transaction is committed even when nothing is found to remove.
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        Fragment settingsList = getSupportFragmentManager().findFragmentByTag("Fragment-Settings-List");
        if (settingsList != null)
            trans.remove(settingsList);
        trans.commit();
    }

    @Override
    public void onFontChosen(FontSettings newOption) {
        showFontChooser(newOption);
    }

    @Override
    public void onNavigationAction(int menuItemId) {
        // Navigation ids 1 and 2 open the add-user form and the users list; other ids are ignored.
        if (menuItemId == 1) {
            showAddUserDialog();
        } else if (menuItemId == 2) {
            showUsersList();
        }
    }

    protected void createLoadingDialog() {
        // Each call replaces the reference, and resetFlow calls this, so dismissLoading reaches
        // only the newest dialog.
        loadingDialog = LoadingDialogs.create(this);
    }

    protected void dismissLoading() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    protected void showShareScreen() {
        showFragment(new ShareFragment(), "Fragment-Share");
        // The share screen id 4 is set explicitly after showFragment.
        setCurrentScreen(4);
        refreshScreenState();
    }

    public void showDialogWithoutClose(String title, String message) {
        showMessage(title, message, null, false);
    }

    protected void showFirstPin() {
        if (requiresCode()) {
            showPinEntry(1);
            refreshScreenState();
        }
    }

    protected void showPinEntry(int enterCode) {
        // showFragment advances the counter first, so the stored value is the back-stack tag of
        // this PIN entry, e.g. "tr-3".
        showFragment(PinEntryFragment.newInstance(enterCode), "Fragment-PIN-Entry");
        getAppSettings().getPreferences().putString("transaction-pin", currentTransactionTag());
    }

    protected void showSecondPin() {
        showPinEntry(2);
        refreshScreenState();
    }

    @Override
    public void onSessionChanged(String userId) {
        SecurityScope config = getAccessSettings();
        // Only a session id equal to the configured PIN restarts the flow, and resetFlow runs 400
        // ms later on the main thread, after the current callback has returned.
        if (config != null && config.getPin().equals(userId)) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetFlow();
                }
            }, 400);
        }
    }

    private void resetFlow() {
        // The calculator and registration screens are removed in one transaction, and
        // commitAllowingStateLoss lets this run even if state was saved during the delay. The
        // drawer those screens locked is unlocked before onAccessGranted hands control to the
        // subclass.
        createLoadingDialog();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        Fragment calculator = fm.findFragmentByTag("Fragment-Calculator");
        if (calculator != null)
            trans.remove(calculator);
        Fragment registrationForm = fm.findFragmentByTag("Fragment-Users-Register");
        if (registrationForm != null)
            trans.remove(registrationForm);
        trans.commitAllowingStateLoss();
        unlockDrawer();
        onAccessGranted();
    }

    /**
     * Hook for subclasses, called from resetFlow and after a valid access code is saved.
     */
    protected void onAccessGranted() {
    }

    /**
     * Hooks fed by onAccessCodeResult and onFrameResult respectively; the base does nothing.
     */
    protected void onResultCode(int resultCode) {
    }

    protected void onNoResult(int resultCode) {
    }

    @Override
    public void onActionDone() {
        onBackPressed();
    }

    @Override
    public void onExitRequested() {
        finish();
    }

    @Override
    public void onCloseRequested() {
        onBackPressed();
    }

    @Override
    public void onStartupReady() {
        // Startup readiness is forwarded to the onStartupComplete hook.
        onStartupComplete();
    }

    protected void onStartupComplete() {
    }

    protected void showSignInScreen() {
        showFragment(SignInFragment.newInstance(), "Fragment-Account-Sign-In");
        refreshScreenState();
    }

    protected void showSignUpScreen() {
        showFragment(SignUpFragment.newInstance(), "Fragment-Account-Sign-Up");
        refreshScreenState();
    }

    protected void showChangePasswordScreen() {
        showFragment(ChangePasswordFragment.newInstance(),
                "Fragment-Account-Change-Password");
        refreshScreenState();
    }

    protected void showLoginScreen() {
        showFragment(AccountHomeFragment.newInstance(), "Fragment-Account-Login");
        refreshScreenState();
    }

    @Override
    public void onSignIn() {
        showSignInScreen();
    }

    @Override
    public void onSignUp() {
        showSignUpScreen();
    }

    @Override
    public void onMessageSent(String name, String email) {

    }

    @Override
    public void onChangePassword() {
        showChangePasswordScreen();
    }

    /**
     * Replaces the container content and adds a back-stack entry named by newTransactionTag, so
     * Back restores the previous fragment. Because commit is asynchronous, the screen id is read
     * from the fragment object, not from the container.
     */
    protected void showFragment(Fragment fragment, String fragmentTag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(getContainerId(), fragment, fragmentTag);
        transaction.addToBackStack(newTransactionTag());
        transaction.commit();
        updateScreenFromFragment(fragment);
    }

    protected void updateScreenFromFragment(Fragment fragment) {
        int newScreen = 0;
        if (fragment instanceof FragmentIds)
            newScreen = ((FragmentIds)fragment).getTabId();
        // A zero tab id leaves the current screen unchanged, unlike refreshCurrentScreen.
        if (newScreen != 0)
            setCurrentScreen(newScreen);
    }

    @Override
    public void onFrameResult(int resultCode) {
        // Frame results go to onNoResult and access-code results go to onResultCode.
        onNoResult(resultCode);
    }

    @Override
    public void onAccessCodeResult(int resultCode) {
        onResultCode(resultCode);
    }

    /** Shows ads when they are enabled in the settings. */
    protected void initAds() {
        AppSettings settings = getAppSettings();
        // Ads start only when settings exist and enable them; the manager is shared through the
        // application.
        if (settings != null && settings.isAdsEnabled()) {
            AdsManager ads = getAppComponent().getAdsManager();
            ads.init(this, getAppConfig());
            ads.start();
        }
    }

    /** Shows the expiry message once the trial period is over. */
    protected void checkExpiry() {
        AppSettings settings = getAppSettings();
        ExpiryConfig expiry;
        if (settings != null) {
            expiry = settings.getExpiry();
        } else {
            expiry = null;
        }
        // The first run with expiry enabled saves today as "start-date" in yyyy-MM-dd format.
        // Later runs parse that date, and a parse failure leaves the start date at today.
        if (expiry != null && expiry.isEnabled()) {
            Calendar startDate = Calendar.getInstance();
            startDate.set(Calendar.HOUR, 0);
            SharedPreferences preferences = getPreferences();
            String savedDate = preferences.getString("start-date", "");
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            if (StringUtils.hasText(savedDate)) {
                try {
                    Date date = format.parse(savedDate);
                    if (date != null) {
                        startDate.setTime(date);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("start-date", format.format(startDate.getTime()));
                editor.apply();
            }
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR, 0);
            if (expiry.isExpired(startDate, today)) {
                // On expiry the cache is cleared through getStartupChecker, which returns null in
                // this class, so subclasses that enable expiry supply a checker.
                getStartupChecker().clearCache();
                ActionCallback closeAfterMessage = new ActionCallback() {
                    @Override
                    public void onAction() {
                        if (getAppSettings().getExpiry().shouldCloseApp()) {
                            finish();
                        }
                    }
                };
                // The message shows once per settings object; after the flag is set, later checks
                // close the activity directly when the expiry is configured to close the app.
                if (!settings.isExpiryMessageShown()) {
                    settings.setExpiryMessageShown(true);
                    showMessage("", expiry.getMessage(), closeAfterMessage, false);
                } else if (expiry.shouldCloseApp()) {
                    finish();
                }
            }
        }
    }

    protected void handlePermissionResult(int requestCode) {
        // Code 200 reruns the access gate with the callback saved by the last checkAccessGate
        // call, and 203 refreshes an open share screen; other codes are ignored.
        if (requestCode == 200) {
            checkAccessGate(this.permissionCallback);
        } else if (requestCode == 203) {
            Fragment share = getSupportFragmentManager().findFragmentByTag("Fragment-Share");
            if (share != null) {
                ShareFragment sf = (ShareFragment)share;
                sf.refresh();
            }
        }
    }

    protected void checkAccessGate(PermissionCallback callback) {
        AppSettings appSettings = getAppSettings();
        // Stored before anything else, so a deferred permission result can rerun this gate for the
        // same caller.
        permissionCallback = callback;
        if (appSettings != null) {
            SecurityScope accessConfig = appSettings.getSecurity();
            SecurityMode accessMode = accessConfig.getMode();
            Page registry = getDeviceRegistry();
            PermissionHelper helper = createPermissionChecker();
            boolean granted = false;
            // Without the registry permission, an explanation is shown and OK triggers the
            // request. The method returns without calling the callback, and the gate runs again
            // through handlePermissionResult once permission is granted.
            if (accessConfig.isPermissionRequired() && registry.requiresPermission()) {
                if (!registry.isPermitted(helper)) {
                    ActionCallback requestAccessPermission = new ActionCallback() {
                        @Override
                        public void onAction() {
                            getDeviceRegistry().requestPermission(
                                    createPermissionChecker());
                        }
                    };
                    String requestMessage = accessConfig.getTranslations().text("Access_Explain_Permission");
                    showMessage(getAppConfig().getAppName(), requestMessage,
                            requestAccessPermission, false);
                    return;
                }
            }
            // granted stays false for CALCULATOR and for any unlisted mode, so once the permission
            // step passes the callback always gets a result, true or false.
            switch (accessMode) {
                case ANY_DEVICE:
                    granted = true;
                    break;
                case CALCULATOR:
                    showCalculatorScreen();
                    break;
                case CODE_REQUIRED:
                    // A device in the configured list is granted directly. Otherwise an empty
                    // registry exits with an error, and a saved code is checked before the user is
                    // asked for one.
                    granted = requiresCode();
                    if (!granted) {
                        if (!registry.hasDeviceIds()) {
                            showErrorAndExit("Device ID not found");
                        } else {
                            String accessCode = getSavedAccessCode();
                            granted = isAccessCodeValid(accessCode);
                            if (!granted) {
                                showAccessCodeDialog();
                            }
                        }
                    }
                    break;
                case REGISTER:
                    // Registration shows unless the user has registered or a skip is still in
                    // force.
                    granted = !shouldShowRegistration();
                    if (!granted) {
                        showRegisterScreen();
                    }
                    break;
                case RESTRICTED_DEVICES:
                    // Only listed devices pass; other devices see the denied message, and the
                    // activity closes after OK.
                    granted = isDeviceAllowed(accessConfig);
                    if (!granted) {
                        showAccessDeniedMessage();
                    }
                    break;
                default:
                    break;
            }
            // callback may be null; then the outcome shows only in the screens displayed.
            if (callback != null)
                callback.onResult(granted);
        }
    }

    private void showAccessCodeDialog() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        Fragment existing = fm.findFragmentByTag("Fragment-Users-Input-Access-Code");
        if (existing != null)
            trans.remove(existing);
        // Any earlier dialog is removed in the same transaction. The callbacks supply the first
        // device id to display and validate input through isAccessCodeValid; on save they store
        // the code and call onAccessGranted, and cancelling closes the activity.
        AccessCodeDialog dialog = AccessCodeDialog.newInstance(getStatusBarHeight());
        dialog.setCallbacks(new AccessCodeDialog.AccessCodeCallbacks() {
            @Override
            public String getCode() {
                Page registry = getDeviceRegistry();
                String deviceId = "";
                List<String> allowedIds = registry.getDeviceIds();
                if (allowedIds != null && !allowedIds.isEmpty())
                    deviceId = allowedIds.get(0);
                return deviceId;
            }
            @Override
            public void onCodeSaved(String enteredCode) {
                saveAccessCode(enteredCode);
                onAccessGranted();
            }
            @Override
            public boolean checkCode(String enteredCode) {
                return isAccessCodeValid(enteredCode);
            }
            @Override
            public void onCancel() {
                finish();
            }
        });
        dialog.show(trans, "Fragment-Users-Input-Access-Code");
    }

    private PermissionHelper createPermissionChecker() {
        return new PermissionHelper(this);
    }

    private boolean shouldShowRegistration() {
        // Returns false when the user is registered. Otherwise the saved skip date and the
        // configured skip action, which defaults to EVERY_TIME, decide.
        boolean finished = isAlreadyRegistered();
        if (!finished) {
            SharedPreferences prefs = getPreferences();
            String skipDate = prefs.getString("registration-skip-date", "");
            if (StringUtils.hasText(skipDate)) {
                String skipMode = getAccessSettings().getConfig().getString("register-skip-action",
                        SkipAction.EVERY_TIME.getValue());
                if (StringUtils.hasText(skipMode)) {
                    final SkipAction skipAction = SkipAction.fromValue(skipMode);
                    // EVERY_TIME and unknown actions fall through to default, so the registration
                    // form is shown again.
                    if (skipAction != null) {
                        switch (skipAction) {
                            case NEVER_AGAIN:
                                finished = true;
                                break;
                            case AFTER_DAYS:
                                try {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    Date savedDate = sdf.parse(skipDate);
                                    if (savedDate != null) {
                                        // The form stays hidden while the days since the skip are
                                        // fewer than register-skip-days (default 3): a skip 2 days
                                        // ago gives 2 < 3 and no form, while at 3 days the form
                                        // shows. An unparsable date also shows the form.
                                        if (Clock.elapsed(savedDate, Clock.now(), TimeUnit.DAYS)
                                                < getAccessSettings().getConfig().getInt("register-skip-days", 3))
                                            finished = true;
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        return !finished;
    }

    private void showAddUserDialog() {
        if (requiresCode()) {
            // The value 22 passed to the form is also stored as the screen id. encode delegates to
            // hashAccessCode, so the form can compute a device's access code.
            UserFormFragment dialog = UserFormFragment.newInstance(22);
            dialog.setListener(new UserFormFragment.UserFormListener() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onDismiss() {

                }
                @Override
                public String encode(String value) {
                    return BaseAccessActivity.this.hashAccessCode(value);
                }
            });
            showFragment(dialog, "Fragment-Users-Add");
            setCurrentScreen(22);
            refreshScreenState();
        }
    }

    protected void applyCloseIcon() {
        // Works like applyNavigationIcon but sets a white close icon.
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            Drawable d = ColorUtils.getDrawable(this,
                    StringIds.ic_close, Color.WHITE);
            drawerToggle.setHomeAsUpIndicator(d);
        }
    }

    protected void bindDrawerViews(int drawerLayoutId, int navigationViewId) {
        // getContentView must return the inflated root here. The toggle is built on the found
        // DrawerLayout and registered as its listener, so the icon follows the drawer as it
        // slides.
        drawerLayout = (DrawerLayout)getContentView().
                findViewById(drawerLayoutId);
        navigationView = (NavigationView)getContentView().
                findViewById(navigationViewId);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                TextIds.drawer_open, TextIds.drawer_close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The drawer arrow is drawn white, and a white back icon is set as the home-as-up
        // indicator.
        drawerToggle.getDrawerArrowDrawable().setColor(Color.WHITE);
        Drawable toggleIcon = getTintedDrawable(StringIds.ic_back, 0xFFFFFFFF);
        drawerToggle.setHomeAsUpIndicator(toggleIcon);
        drawerLayout.addDrawerListener(drawerToggle);
    }

    protected void ensureContentView() {
        // setContentView runs once; later calls do nothing.
        if (!contentViewSet) {
            setContentView(getContentView());
            contentViewSet = true;
        }
    }

    private void showRegisterScreen() {
        // The content view is set first so that the container exists for the add below.
        ensureContentView();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        Fragment existing = getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register");
        if (existing != null) {
            trans.remove(existing);
        }
        dismissLoading();
        // The form is added rather than replaced and is kept off the back stack; finishing or
        // dismissing it both run resetFlow, which removes it by its tag.
        UserFormFragment userForm = UserFormFragment.newInstance(24);
        userForm.setListener(new UserFormFragment.UserFormListener() {
            @Override
            public void onComplete() {
                resetFlow();
            }

            @Override
            public void onDismiss() {
                resetFlow();
            }

            @Override
            public String encode(String value) {
                return null;
            }
        });
        trans.add(getContainerId(), userForm, "Fragment-Users-Register");
        trans.commitAllowingStateLoss();
        // Screen 24 makes canShowDrawer false, and the action bar is hidden and the drawer locked
        // while the form shows.
        setCurrentScreen(24);
        onScreenShown();
        hideActionBar();
        lockDrawer();
    }

    protected void onScreenShown() {
    }

    protected boolean requiresCode() {
        AppSettings appSettings = getAppSettings();
        if (appSettings != null) {
            SecurityScope accessConfig = appSettings.getSecurity();
            SecurityMode accessMode = accessConfig.getMode();
            if (accessMode == SecurityMode.CODE_REQUIRED) {
                // Returns true only in CODE_REQUIRED mode when the device is on the configured
                // list; any other mode, or missing settings, gives false.
                return isDeviceAllowed(accessConfig);
            }
        }
        return false;
    }

    private boolean isDeviceAllowed(SecurityScope restrictedMode) {
        // The first registry id found among the configured devices selects that user in the user
        // store as a side effect; with no ids, nothing is selected.
        boolean userExists = false;
        Page registry = getDeviceRegistry();
        List<String> allowedIds = registry.getDeviceIds();
        Device user = null;
        if (allowedIds != null && !allowedIds.isEmpty()) {
            for (String deviceId : allowedIds) {
                user = restrictedMode.getDevices().find(deviceId);
                if (user != null) {
                    userExists = true;
                    break;
                }
            }
        }
        if (user != null) {
            getAppComponent().getUserStore().setSelectedUser(user.getId());
        }
        return userExists;
    }

    private void showAccessDeniedMessage() {
        LabelSource resource = getAccessSettings().getTranslations().findMapping("Access_Permission_Denied");
        // This placeholder is used when no translation mapping exists. %device-id% becomes the
        // last two characters of the first registry id, or an empty string when there is none.
        String message = "Error: message missing for access denied";
        if (resource != null) {
            message = resource.textFor(getTranslations().getLocale());
        }
        message = message.replaceAll("%device-id%", getFirstDeviceId());
        showErrorAndExit(message);
    }

    private String getFirstDeviceId() {
        String firstDeviceId = "";
        Page registry = getDeviceRegistry();
        List<String> deviceIds = registry.getDeviceIds();
        if (deviceIds != null && !deviceIds.isEmpty()) {
            firstDeviceId = deviceIds.get(0);
            firstDeviceId = StringUtils.lastChars(firstDeviceId, 2);
        }
        return firstDeviceId;
    }

    private void showErrorAndExit(String message) {
        // After any dialog action the activity finishes.
        ActionCallback exitAfterMessage = new ActionCallback() {
            @Override
            public void onAction() {
                finish();
            }
        };
        showMessage(getAppConfig().getAppName(),
                message, exitAfterMessage, false);
    }

    private void showCalculatorScreen() {
        // Mirrors showRegisterScreen: the content view is ensured, the old calculator removed and
        // a new one added without a back-stack entry. Screen 5 and the locked drawer keep
        // navigation closed, but the action bar stays visible here.
        ensureContentView();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        Fragment existing = fm.findFragmentByTag("Fragment-Calculator");
        if (existing != null) {
            trans.remove(existing);
        }
        dismissLoading();
        CalculatorFragment calculator = CalculatorFragment.newInstance();
        // This activity is the calculator's listener.
        calculator.setListener(this);
        trans.add(getContainerId(), calculator, "Fragment-Calculator");
        trans.commitAllowingStateLoss();
        setCurrentScreen(5);
        onScreenShown();
        lockDrawer();
    }

}
