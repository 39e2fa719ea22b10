/*
 * Serves as the base for the app's content fragments, giving them the app session, the current
 * book's settings and page cache, styling, messages and orientation control. It can build a bottom
 * navigation bar and a thin spacer view inside the layout a subclass returns from getContainer,
 * colors both from book styles, and passes item taps to the listener. prepareAudio opens an asset,
 * a local file or a stream depending on the file's source, and the inner FileSearchTask looks for
 * a missing media file in the background. The page cache key "file-to-find" links these steps:
 * each new task stores its request index there, and only the task whose index still matches
 * reports its result.
 */
package app.media;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.access.AccessApp;
import app.access.BaseAccessActivity;
import app.access.MediaFileManager;
import app.access.TextStyler;
import app.settings2.AppHost;
import app.settings2.AppSettings;

import core.AppConfig;
import media.BorderImageSpec;
import app.common.ChapterFilter;
import media.ContentSource;
import app.model.DialogAction;
import app.common.MediaFile;
import app.model.PageCache;
import app.model.ProgressMode;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;

import media.ActionListener;
import app.player.FileSearcher;
import app.player.MediaEvent;
import app.player.Player;
import app.player.PrepareResult;

import app.pages.ActionCallback;
import app.pages.IntroPage;
import app.pages.VideoCallback;
import app.pages.WebViewHost;

import h8.MenuItemType;

import app.util.ColorUtils;
import storage.PathUtils;

import app.common.Database;
import util.StringUtils;
import util.Translator;

import app.language.Language;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.EnumSet;
import java.util.Random;

public abstract class FragmentIds extends Fragment implements
        NavigationBarView.OnItemSelectedListener {

    /**
     * Read from the "fragment-id" argument by readFragmentId and used in the debug log tag.
     */
    protected int fragmentId;
    /**
     * Set by buildBottomNavigationItems and null until then; hasBottomNavigation tests exactly
     * that.
     */
    protected BottomNavigationView bottomNavigation;
    /**
     * Created lazily by addSpacer as the container's first child. removeSpacer and clearViews
     * reset it to null, so the next showSpacer makes a new one.
     */
    protected View spacerView;
    /**
     * Receives bottom navigation taps; when it is null, taps are reported as not handled.
     */
    protected ItemSelectedListener listener;

    private DownloadManager downloadManager = null;
    private MediaFileManager taskListener = null;

    // Notification events:

    public interface ItemSelectedListener {
        boolean onItemSelected(MenuItem item);
    }

    //****** APP CONSTANTS

    protected interface Constant {
        /**
         * Only menu entries at positions below this count in the book's menu can get a navigation
         * item.
         */
        int NAV_BUTTONS = 5;
        /**
         * Added to an entry's position to form its item id, so every id is at least 5000 and a
         * selected id of 0 can mean none.
         */
        int NAV_OFFSET = 5000;

        int DP_MARGIN = 4;
        int DP_ICON_SIZE = 24;
    }

    /**
     * Yields a value from 10000 to 99998 inclusive, since nextInt(89999) returns 0 to 89998.
     * Uniqueness is not checked, and a new Random is made on each call.
     */
    protected static int randomId() {
        final Random rand = new Random();
        return rand.nextInt(89999) + 10000;
    }

    /**
     * Runs a media file search off the UI thread. onPreExecute may attach a progress listener and
     * doInBackground calls searchFile. The result comes back on the UI thread through
     * onPostExecute or, after cancel, onCancelled. Subclasses supply the FileSearcher.
     */
    public abstract class FileSearchTask extends AsyncTask<String, Integer, String> {

        private final MediaEvent request;
        private final VideoCallback callback;
        /**
         * Guards notifyResult so the callback gets at most one outcome notice per task.
         */
        private boolean notified = false;

        /**
         * Stays null for streamed files, so the searcher then gets no progress callback and no
         * search dialog appears.
         */
        private IntroPage listener = null;
        private boolean progressShown = false; // Set once progress has been reported

        public FileSearchTask(MediaEvent request, VideoCallback callback) {
            this.request = request;
            this.callback = callback;
            // Storing the index at construction marks this task as the newest search. An older
            // task that finishes later finds a different index in onSearchResult and drops its
            // result. This needs the book's page cache to exist.
            saveFileToFind(request);
        }

        /**
         * Builds an indeterminate dialog whose only button is Cancel. Cancel calls cancel(true),
         * so onCancelled runs instead of onPostExecute. The dialog reaches the activity through
         * hideTaskProgress, which calls postMessage.
         */
        private void showSearchDialog() {
            AlertDialog dialog = new AlertDialog("", getSearchLabel());
            dialog.setMode(ProgressMode.INDETERMINATE);
            dialog.setButtons(EnumSet.of(DialogAction.CANCEL));
            dialog.setListener(new DialogListener() {
                @Override
                public void onAction(DialogHost host, DialogAction action) {
                    cancel(true);
                }
            });
            hideTaskProgress(dialog);
        }

        protected abstract FileSearcher getSearcher();

        // The search's progress is the activity's message, which a reader's own dismissProgress
        // leaves open.
        private void dismissProgress() {
            BaseAccessActivity activity = getHostActivity();
            if (activity != null) {
                activity.dismissMessage();
            }
        }

        // Notifies the callback once about the outcome of the search

        private void notifyResult() {
            // For DOWNLOAD and FCBH sources the callback hears that the file is ready, even after
            // cancellation: as a stream when the session streams that source and kind, as a file
            // otherwise. Any other source reports onMissing only when not cancelled. The flag is
            // set in every case, so a cancelled search of another source ends with no notice.
            if (!notified) {
                ChapterFilter source = request.getSource().getSourceType();
                if (source == ChapterFilter.DOWNLOAD || source == ChapterFilter.FCBH) {
                    if (getSession().usesStreamAccess(request.getSource(), request.getKind())) {
                        callback.onStreamReady(request);
                    } else {
                        callback.onFileReady(request);
                    }
                } else if (!this.isCancelled()) {
                    callback.onMissing(request);
                }
                notified = true;
            }
        }

        /**
         * Returns null when the subclass provides no searcher; searchFile passes that on as a
         * failed search.
         */
        protected String findAudioFile(MediaEvent request, IntroPage listener) {
            FileSearcher searcher = getSearcher();
            if (searcher != null) {
                return searcher.findAudio(request, listener);
            } else {
                return null;
            }
        }

        protected String findVideoFile(MediaEvent request, IntroPage listener) {
            FileSearcher searcher = getSearcher();
            if (searcher != null) {
                return searcher.findVideo(request, listener);
            } else {
                return null;
            }
        }

        /**
         * The varargs are ignored, and the request's kind decides the search. An audio hit is
         * written back to the MediaFile as its location and downloaded flag, which makes a later
         * prepareAudio open it as a local file. A video hit only returns the path, and any other
         * kind returns null.
         */
        protected String searchFile(String... strings) {
            String path = null;
            switch (request.getKind()) {
                case AUDIO:
                    MediaFile file = request.getFile();
                    path = findAudioFile(request, listener);
                    if (StringUtils.hasText(path)) {
                        file.setLocation(path);
                        file.setDownloaded(true);
                    }
                    break;
                case VIDEO:
                    path = findVideoFile(request, listener);
                    break;
            }
            return path;
        }

        /**
         * Runs on the UI thread for each published progress. Setting progressShown first means
         * onSearchResult later dismisses the message.
         */
        protected void onSearchProgress(Integer... values) {
            progressShown = true;
            showSearchDialog();
        }

        /**
         * Any kind other than VIDEO, audio included, gets the audio label.
         */
        private String getSearchLabel() {
            String labelId;
            switch (request.getKind()) {
                case VIDEO:
                    labelId = "Video_Looking_For_File";
                    break;
                default:
                    labelId = "Audio_Looking_For_File";
                    break;
            }
            return translate(labelId);
        }

        /**
         * Runs only for an uncancelled task. Example: task A saves index 4, then task B saves 7.
         * When A finishes, the stored 7 differs from 4, so A's result is only logged while B's
         * result goes on. A non-empty path leads to onFound, and an empty or null path goes
         * through notifyResult.
         */
        protected void onSearchResult(String path) {
            if (progressShown) {
                dismissProgress();
            }
            int id = peekFileToFind(FragmentIds.this);
            if (request.getIndex() == id) {
                if (StringUtils.hasText(path)) {
                    callback.onFound(request);
                } else {
                    notifyResult();
                }
            } else {
                Log.d("AB-Audio",
                        "Find file #" + request.getIndex() +
                                ": Result ignored since we have launched a more recent search");
            }
        }

        /**
         * A cancelled task still goes through notifyResult, so a download-type source can report
         * ready after cancellation.
         */
        protected void onSearchCancelled(String path) {
            notifyResult();
        }

        // Async task notifications:

        @Override
        protected String doInBackground(String... strings) {
            return searchFile(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            onSearchResult(s);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onSearchProgress(values);
        }

        @Override
        protected void onCancelled(String s) {
            onSearchCancelled(s);
        }

        // Listen for search progress only when the file is not streamed
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ContentSource source = request.getSource();
            if (!getSession().usesStreamAccess(source, request.getKind())) {
                // Each progress callback from the searcher publishes 0. The value is unused; it
                // only triggers onSearchProgress on the UI thread.
                listener = new IntroPage() {
                    @Override
                    public void onProgress() {
                        FileSearchTask.this.publishProgress(0);
                    }
                };
            }
        }
    }

    /**
     * Exclusive checking keeps one item checked. Turning it off for group 0 lets every item be
     * unchecked, and it is turned back on afterwards. This runs when no entry matches the page
     * being shown.
     */
    private static void uncheckMenuItems(BottomNavigationView bottomNav) {
        bottomNav.getMenu().setGroupCheckable(0, true, false);
        for (int k = 0; k < bottomNav.getMenu().size(); k++) {
            bottomNav.getMenu().getItem(k).setChecked(false);
        }
        bottomNav.getMenu().setGroupCheckable(0, true, true);
    }

    private String resolveAudioPath(String path) {
        return PathUtils.resolvePath(getContext(), path, "audio");
    }

    /**
     * Returns -1 when no search has stored an index. Requires a current book with a page cache.
     */
    private int getFileToFind() {
        PageCache prefs = getPrefStore();
        return prefs.getInt("file-to-find", -1);
    }

    /**
     * Static access lets the inner task read the value through the outer instance it belongs to.
     */
    static int peekFileToFind(FragmentIds fragment) {
        return  fragment.getFileToFind();
    }


    //***** Base utility methods

    protected SharedPreferences getPreferences() {
        // Yields null while no application is reachable, that is, when the fragment is detached.
        AccessApp app = getApp();
        SharedPreferences prefs = null;
        if (app != null) {
            prefs = app.getPreferences();
        }
        return prefs;
    }

    protected AppSettings getBook() {
        // These getters yield null whenever a link in the chain from activity to application,
        // session and book is missing, so callers must handle null.
        AppHost session = getSession();
        return session != null ? session.getContext() : null;
    }

    protected AppConfig getBookMetadata() {
        AppSettings book = getBook();
        return book != null ? book.getAppConfig() : null;
    }

    protected TextStyler getViewHelper() {
        return TextStyler.INSTANCE;
    }

    protected int getFragmentId() {
        return fragmentId;
    }

    protected Player getPlayer() {
        // Unlike the null-checked getters, this needs an attached fragment.
        return getApp().getPlayer();
    }

    public int getTabId() {
        // Returns 0 here; subclasses tied to a tab override it.
        return 0;
    }

    protected Database getDatabase() {
        AccessApp app = getApp();
        return app != null ? app.getDatabase() : null;
    }

    protected PageCache getPrefStore() {
        AppSettings book = getBook();
        return book != null ? book.getPageCache() : null;
    }

    // Base methods for all derived classes

    protected int getScreenHeight() {
        // Reads the default display's metrics from the activity's window manager on each call, so
        // the fragment must be attached.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    protected int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    // Core support methods linked to Application

    protected String translate(String labelId) {
        Translator strings = Translator.INSTANCE;
        return strings.translate(labelId);
    }

    protected int getStyleInt(String selector, String field) {
        // Falls back to 0, a transparent ARGB color, when the style value is missing or
        // unparseable.
        return getStyleIntOrDefault(selector, field, 0);
    }

    protected int getStyleIntOrDefault(String selector, String field, int overrideDefault) {
        // Needs a session and a book; both are dereferenced without checks.
        String colorValue = getSession().getContext().getStyleValue(selector, field);
        return ColorUtils.parseColorOr(colorValue, overrideDefault);
    }

    protected Typeface getTypeface(AppHost host, String selector) {
        return getViewHelper().loadTypeface(host, selector, getContext());
    }

    protected boolean hasBottomNavigation() {
        return bottomNavigation != null;
    }

    protected boolean isAttached() {
        return getContext() != null;
    }

    protected boolean hasFlag(String property) {
        // Stays false when there is no session; otherwise it reads the boolean from the book's app
        // config.
        boolean flag = false;
        AppHost host = getSession();
        if (host != null) {
            flag = host.getContext().getAppConfig().getBoolean(property);
        }
        return flag;
    }

    protected void hideBottomNavigation() {
        // Posts to the UI thread, so it may be called from other threads, and any exception from
        // posting is swallowed. After the bar is hidden, the spacer is hidden too unless another
        // visible child shares the container.
        Activity activity = getActivity();
        if (hasBottomNavigation() && activity != null) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bottomNavigation.setVisibility(View.GONE);
                        hideSpacerIfEmpty();
                    }
                });
            } catch (Exception ex) {
                // Ignored
            }
        }
    }

    protected void hideSpacer() {
        if (spacerView != null) {
            spacerView.setVisibility(View.GONE);
        }
    }

    protected void hideSpacerIfEmpty() {
        // hasVisibleChildren skips the spacer itself, so the spacer alone never keeps itself
        // shown.
        if (spacerView != null && !hasVisibleChildren()) {
            spacerView.setVisibility(View.GONE);
        }
    }

    protected void hideKeyboard(EditText editor) {
        // Hides the soft keyboard through the editor's window token. A null editor or a detached
        // fragment makes this a no-op.
        if (editor != null) {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
                }
            }
        }
    }

    protected boolean hasActiveAudio() {
        // Treats a visible action bar on the host activity as the sign of active audio; false when
        // detached.
        BaseAccessActivity activity = getHostActivity();
        return activity != null ? activity.isActionBarVisible() : false;
    }

    protected boolean isAudioDownloadNeeded() {
        PageCache prefs = getPrefStore();
        return prefs.getBool("audio-download-needed", false);
    }

    protected boolean isItemVisible(MenuItemType kind) {
        // Every entry is shown here; subclasses override this to filter bottom menu entries by
        // type.
        return true;
    }

    protected boolean hasVisibleChildren() {
        boolean children = false;
        // Requires getContainer to return a layout, which this class does not do by itself.
        LinearLayout panel = getContainer();
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            if (child != spacerView && child.getVisibility() == View.VISIBLE) {
                children = true;
                break;
            }
        }
        return children;
    }

    protected boolean isLandscape() {
        // Square screens count as portrait.
        int width = getScreenWidth();
        int height = getScreenHeight();
        return width > height;
    }

    protected boolean isKeyboardDisabled() {
        return false;
    }

    protected void lockLandscape() {
        Activity activity = getActivity();
        if (activity != null) {
            // Sensor landscape still allows both landscape directions; unlockOrientation undoes
            // the lock.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            Log.i("Orientation", "Screen orientation locked to Landscape");
        }
    }

    protected void lockPortrait() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            Log.i("Orientation", "Screen orientation locked to Portrait");
        }
    }

    protected PrepareResult prepareAudio(MediaFile mediaFile, ActionListener listener) {
        // Returns PrepareResult.NONE on success or when nothing was tried, otherwise the
        // listener's failure or FILE_NOT_FOUND. The "audio-download-needed" flag is cleared first.
        // A file with a name uses that name as its path, otherwise its location. A null source
        // counts as ASSETS, resolved under the "audio" folder. FOLDER, DOWNLOAD and FCBH files
        // open locally when downloaded, stream when the session says audio is available, and
        // otherwise report FILE_NOT_FOUND. Volume options apply only after a successful open.
        PrepareResult failure = PrepareResult.NONE;
        ContentSource source = getAudioSource(mediaFile);
        String path = (mediaFile.hasFile() ? mediaFile.getFileName() : mediaFile.getLocation());
        boolean success = false;
        setAudioDownloadNeeded(false);
        // getSourceType is called only when the source is non-null.
        ChapterFilter type = (source != null) ? source.getSourceType() : ChapterFilter.ASSETS;
        switch (type) {
            case ASSETS: {
                String fullPath = resolveAudioPath(path);
                success = listener.openAsset(getAssets(), fullPath);
                if (!success) {
                    String msg = "Failed to open audio file: " + listener.getErrorDetail();
                    showErrorMessage(msg);
                    failure = listener.getFailure();
                }
                break;
            }
            case FOLDER:
            case DOWNLOAD:
            case FCBH:
                if (mediaFile.isDownloaded()) {
                    String localFilePath = mediaFile.getLocation();
                    // A downloaded file with an empty location leaves success false and failure
                    // NONE; prepareAudioOrFail then checks the listener's readiness.
                    if (StringUtils.hasText(localFilePath)) {
                        success = listener.openFile(getContext(), localFilePath);
                        if (!success) {
                            String msg = "Failed to prepare audio file";
                            showErrorMessage(msg);
                            failure = listener.getFailure();
                        }
                    }
                } else if (getSession().isAudioAvailable(source)) {
                    Log.i("AB-Audio", "Preparing audio file for streaming: " +
                            StringUtils.getFileName(path));
                    // Only non-local DOWNLOAD files get a stream URL built from the source
                    // address; other files keep the stream URL they already carry.
                    if (!mediaFile.isLocal() && source.getSourceType() == ChapterFilter.DOWNLOAD) {
                        // Update stream path to use download URL:
                        String streamUrl = buildAudioUrl(source, path);
                        mediaFile.setStreamUrl(streamUrl);
                    }
                    String url = mediaFile.getStreamUrl();
                    Log.d("AB-Audio", "Stream URL: " + url);
                    success = listener.openStream(url);
                    if (!success) {
                        failure = listener.getFailure();
                    }
                } else {
                    failure = PrepareResult.FILE_NOT_FOUND;
                }
                break;
            default:
                break;
        }
        if (success) {
            listener.applyOptions(mediaFile.getVolume());
        }
        return failure;
    }


    protected void logDebug(String message) {
        // The tag joins the runtime class name and the fragment id, for example
        // "SettingsFragment-3" for id 3.
        Log.d(getClass().getSimpleName() + "-" + getFragmentId(), message);
    }

    protected void buildBottomNavigation(MenuItemType selectedItem) {
        buildBottomNavigationItems(selectedItem, "");
    }

    protected PrepareResult prepareAudioOrFail(MediaFile mediaFile, ActionListener listener) {
        // A null media file, or an attempt that reported no failure, is still checked against the
        // listener. If the listener is not ready, an error is shown and the listener's failure is
        // returned.
        PrepareResult failure = PrepareResult.NONE;
        if (mediaFile != null) {
            failure = prepareAudio(mediaFile, listener);
        }
        // Report a failure if the player is still not ready
        if (failure == PrepareResult.NONE && !listener.isReady()) {
            showErrorMessage("Failed to prepare audio file");
            failure = listener.getFailure();
        }
        return failure;
    }

    protected void buildBottomNavigationItems(MenuItemType selectedItem, String name) {
        // Builds nothing unless the book's bottom menu is enabled and non-empty and both the
        // container and the activity exist. Positions count all entries, hidden ones too. With
        // seven entries and entry 1 hidden, the bar gets ids 5000, 5002, 5003 and 5004, and
        // entries at position 5 or later are never shown. An entry is selected when its type
        // matches and either its link id equals name, or name is empty and the entry has no link
        // id.
        if (getBook().getBottomMenu().isEnabled() &&
                !getBook().getBottomMenu().isEmpty()) {
            LinearLayout panel = getContainer();
            FragmentActivity activity = getActivity();
            if (panel != null && activity != null) {
                BottomNavigationView bottomNav = new BottomNavigationView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                bottomNav.setLayoutParams(params);
                bottomNav.setLayoutTransition(new LayoutTransition());
                bottomNav.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
                panel.addView(bottomNav);

                int selectedItemId = 0;
                int index = 0;
                for (h8.MenuItem item : getBook().getBottomMenu()) {
                    if (index < Constant.NAV_BUTTONS && isItemVisible(item.getType())) {

                        String label = item.getTitle(getBook().getCurrentLanguage().getCode());
                        int id = index + Constant.NAV_OFFSET;
                        MenuItem navItem = bottomNav.getMenu().add(0, id, 0, label);
                         if (item.hasIcon()) {
                            int iconSize = dpToPx(Constant.DP_ICON_SIZE);
                            // Prefers an image sized to 24 dp in pixels and falls back to the
                            // default image.
                            BorderImageSpec icon = item.getImages().getSized(iconSize, iconSize);
                            if (icon == null) {
                                icon = item.getImages().getDefault();
                            }
                            Bitmap bitmap = ColorUtils.loadBitmap(getAssets(),
                                    icon.getPath());
                            navItem.setIcon(new BitmapDrawable(getResources(), bitmap));
                        }

                        // Compare selected current item being displayed (if any)
                        if (item.getType() == selectedItem) {
                            if ((item.hasLinkId() && name != null &&
                                    name.equals(item.getLinkId().getText())) ||
                                    (StringUtils.isEmpty(name) && !item.hasLinkId())) {
                                selectedItemId = id;
                            }
                        }
                    }
                    index++;
                }
                // Ids start at 5000, so 0 means no entry matched; every item is then unchecked
                // instead.
                if (selectedItemId > 0) {
                    bottomNav.setSelectedItemId(selectedItemId);
                } else {
                    uncheckMenuItems(bottomNav);
                }
                // The listener is set only after the initial selection, so setSelectedItemId above
                // does not reach it.
                bottomNav.setOnItemSelectedListener(this);
                this.bottomNavigation = bottomNav;
                applyBottomNavColors();

                // Adds the spacer above the content if needed and makes it visible.
                showSpacer();
            }
        }
    }

    protected void readFragmentId() {
        // Leaves fragmentId unchanged when there are no arguments; a missing key yields 0.
        BaseBundle args = getArguments();
        if (args != null) {
            fragmentId = args.getInt("fragment-id", 0);
        }
    }

    protected void showMessage(String message) {
        // The single-argument form goes to the activity's message display, the same as
        // reportError.
        reportError(message);
    }

    protected void reportError(String message) {
        BaseAccessActivity activity = getHostActivity();
        if (activity != null) {
            activity.showMessage(message);
        }
    }

    protected void removeSpacer() {
        // Removes the spacer from the container and forgets it, so the next showSpacer creates a
        // fresh one.
        if (spacerView != null) {
            LinearLayout contentPanel = getContainer();
            contentPanel.removeView(spacerView);
            spacerView = null;
        }
    }

    protected void showMessage(String header, String message) {
        BaseAccessActivity activity = getHostActivity();
        if (activity != null) {
            activity.showDialogWithoutClose(header, message);
        }
    }

    protected void dismissProgress() {
        // Closes whatever message the activity is showing.
        BaseAccessActivity activity = getHostActivity();
        if (activity != null) {
            activity.dismissMessage();
        }
    }

    protected void showDialog(String header, String message, ActionCallback listener, boolean escapeOnDismiss) {
        BaseAccessActivity activity = getHostActivity();
        if (activity != null) {
            activity.showMessage(header, message, listener, escapeOnDismiss);
        }
    }

    protected void clearSpacer() {
        removeSpacer();
    }

    protected void addSpacer() {
        // Inserts a full-width strip DP_MARGIN (4 dp) high at index 0 of the container, then tints
        // it. Does nothing if a spacer already exists.
        if (spacerView == null) {
            View view = new View(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(Constant.DP_MARGIN));
            params.setMargins(0, 0, 0, 0);
            view.setLayoutParams(params);
            view.setPadding(0, 0, 0, 0);
            LinearLayout contentPanel = getContainer();
            contentPanel.addView(view, 0);

            spacerView = view;
            applySpacerBackground(spacerView);
        }
    }

    protected void setAudioDownloadNeeded(boolean flag) {
        // Requires a current book with a page cache.
        PageCache prefs = getPrefStore();
        prefs.putBool("audio-download-needed", flag);
    }

    protected WebViewHost getPageSpec(int pageId) {
        AccessApp app = getApp();
        return app.getWebViewHost(getActivity(), pageId);
    }

    // Application style methods

    public void applyTextStyle(AppHost session, TextView view,
                               String selector, Context context) {
        getViewHelper().applyBaseStyle(session, view, selector, context);
    }

    protected String decodeUrl(String src) {
        // Decodes percent escapes and turns "+" into a space. On an unsupported encoding the input
        // comes back unchanged.
        String result = src;
        try {
            result = URLDecoder.decode(src, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Keep as-is
        }
        return result;
    }

    protected void showBottomNavigation() {
        // Like hideBottomNavigation, this posts to the UI thread and swallows posting errors.
        // Showing the bar also recreates the spacer if needed and shows it.
        Activity activity = getActivity();
        if (hasBottomNavigation() && activity != null) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bottomNavigation.setVisibility(View.VISIBLE);
                        showSpacer();
                    }
                });
            } catch (Exception ex) {
                // Ignored
            }
        }
    }

    protected void showSpacer() {
        addSpacer();
        if (spacerView != null) {
            spacerView.setVisibility(View.VISIBLE);
        }
    }


    protected int dpToPx(int dpSize) {
        // Converts using the current activity's display, so the fragment must be attached.
        return ColorUtils.toPixels(getActivity(), dpSize);
    }

    protected void showDialog(AlertDialog dialog) {
        // Same as showTaskProgress: the dialog is shown as the activity's message fragment.
        showTaskProgress(dialog);
    }

    protected void showTaskProgress(final AlertDialog dialog) {
        BaseAccessActivity activity = getHostActivity();
        if (activity != null) {
            activity.showMessageFragment(dialog);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning false leaves the tapped item unselected in the bar when no listener is set.
        return listener != null ? listener.onItemSelected(item) : false;
    }

    // Style methods

    protected void styleTextView(AppHost session, TextView view,
                                 String selector, Typeface typeface) {
        // Text color defaults to gray and the background to white. The stroke uses the fill color,
        // so the rounded box with a 5-pixel radius shows no separate border.
        getViewHelper().applyTypeface(session, view, selector, typeface);
        int color = ColorUtils.parseColorOr(session.getContext().getStyleValue(selector,
                "color"), Color.GRAY);
        view.setTextColor(color);

        int innerColor = ColorUtils.parseColorOr(session.getContext().getStyleValue(selector,
                "background-color"), Color.WHITE);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(innerColor);
        gradientDrawable.setCornerRadius(5);
        gradientDrawable.setStroke(1, innerColor);

        view.setBackground(gradientDrawable);
    }

    protected AccessApp getApp() {
        // Null while detached, which the null-checked getters in this class rely on.
        Context activity = getActivity();
        return activity != null ? (AccessApp) activity.getApplicationContext() : null;
    }

    protected void hideTaskProgress(final AlertDialog dialog) {
        BaseAccessActivity activity = getHostActivity();
        if (activity != null) {
            activity.postMessage(dialog);
        }
    }

    protected void showSnackbar(String message, int flags) {
        Activity mActivity = getActivity();
        if (mActivity != null) {
            View view = mActivity.findViewById(android.R.id.content);
            Snackbar.make(view, message, flags).show();
        }
    }

    protected void showKeyboard(EditText editor) {
        if (editor != null && !isKeyboardDisabled()) {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    protected AppHost getSession() {
        AccessApp app = getApp();
        return app != null ? app.getAppHost() : null;
    }

    protected void showErrorMessage(String message) {
        // Posts to the UI thread, so it can be called from any thread. When the current language
        // is unset or is the translations' default, the text shows as a short toast; in any other
        // language it goes through reportError.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Language language = getSession().getContext().getCurrentLanguage();
                    if (language == null || language.getCode().equals(
                            getSession().getContext().getTranslations().getDefaultLanguage())) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        reportError(message);
                    }
                }
            });
        }
    }

    protected AssetManager getAssets() {
        Context context = getActivity();
        return context != null ? context.getAssets() : null;
    }

    protected void unlockOrientation() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Log.i("Orientation", "Screen orientation unlocked");
        }
    }

    protected void applyBottomNavColors() {
        // ColorStateList uses the first matching state set, so the selected state must come before
        // the empty set, which matches any state. Icons and labels default to dark gray, and to
        // black when selected. The spacer is retinted at the end.
        BottomNavigationView bottomNav = this.bottomNavigation;
        if (bottomNav != null) {
            int itemBg = getStyleInt("ui.bottom-navigation", "background-color");
            bottomNav.setBackgroundColor(itemBg);
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_selected},
                    new int[]{}
            };
            int defaultColor = ColorUtils.parseColorOr(
                    getBook().getStyleValue("ui.bottom-navigation.item.icon",
                            "color"), Color.DKGRAY);
            int selectedColor = ColorUtils.parseColorOr(
                    getBook().getStyleValue("ui.bottom-navigation.item.icon.selected",
                            "color"), Color.BLACK);
            int[] colors = new int[]{selectedColor, defaultColor};
            ColorStateList itemColors = new ColorStateList(states, colors);
            bottomNav.setItemIconTintList(itemColors);


            defaultColor = ColorUtils.parseColorOr(
                    getBook().getStyleValue("ui.bottom-navigation.item.text",
                            "color"), Color.DKGRAY);
            selectedColor = ColorUtils.parseColorOr(
                    getBook().getStyleValue("ui.bottom-navigation.item.text.selected",
                            "color"), Color.BLACK);
            colors = new int[]{selectedColor, defaultColor};
            itemColors = new ColorStateList(states, colors);
            bottomNav.setItemTextColor(itemColors);

            updateSpacerColor();
        }
    }

    protected ContentSource getAudioSource(MediaFile file) {
        // Looks up the source by the file's source key in the book's media; needs a session.
        return getSession().getContext().getMedia().getMediaSource(file.getSource());
    }

    protected void saveFileToFind(MediaEvent request) {
        // A null request leaves the stored index as it was.
        if (request != null) {
            PageCache prefs = getPrefStore();
            prefs.putValue("file-to-find", request.getIndex());
        }
    }

    protected LinearLayout getContainer() {
        // Returns null here. The bottom navigation, spacer and visibility helpers work only in
        // subclasses that return their layout.
        return null;
    }

    /**
     * The layout that holds the fragment's content; the container unless a fragment names another.
     */
    protected LinearLayout getContentLayout() {
        return getContainer();
    }

    /**
     * Drops the references to the views of a destroyed view.
     */
    protected void clearViews() {
        // Only the spacer is cleared; bottomNavigation keeps its reference.
        spacerView = null;
    }

    protected void selectPage(int pageNo) {
        // Passes the page number to the activity's updateMessageOnUi; nothing happens while
        // detached.
        BaseAccessActivity activity = getHostActivity();
        if (activity != null) {
            activity.updateMessageOnUi(pageNo);
        }
    }

    protected BaseAccessActivity getHostActivity() {
        return (BaseAccessActivity) getActivity();
    }

    protected void updateSpacerColor() {
        applySpacerBackground(spacerView);
    }

    protected void applySpacerBackground(View spacerView) {
        // The book's ui.background style value and the theme's ToolbarShadowColor go to pickColor,
        // and the chosen color tints the view. A null view is skipped. Needs a current book.
        if (spacerView != null) {
            int defaultColor = getBook().getColorSet().getColor(
                    "ToolbarShadowColor", getBook().getTheme());
            String localColor = getBook().getStyleValue("ui.background",
                    "background-color");
            int itemBg = ColorUtils.pickColor(localColor, defaultColor);
            ColorUtils.tint(spacerView, itemBg);
        }
    }

    // Append file path to the source's base URL
    protected String buildAudioUrl(ContentSource source, String path) {
        // Joins the source address and the path with exactly one slash and encodes spaces only.
        // Example: address "base" and path "Ch 1.mp3" give "base/Ch%201.mp3", and address "base/"
        // gives the same.
        String url = source.getAddress();
        return (url + (url.endsWith("/") ? "" : "/") +
                path).replaceAll(" ", "%20");
    }

    public static int newId() {
        // Public entry to randomId; values fall between 10000 and 99998.
        return randomId();
    }
}
