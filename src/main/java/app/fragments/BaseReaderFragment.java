/*
 * A base fragment for reader screens that reaches the host activity, the navigator session and the
 * app services. Many accessors return null or a default when there is no host or session.
 * getSession caches the navigator in the session field, and most lookups of config, colours, books
 * and sign-in go through it. populateSearchButtons builds rows of buttons from the config's search
 * groups and keeps searchResults and searchButtons in step, so that a clicked button's id finds
 * its term. openMediaItem finds a media file by its source type and reports it through a
 * VideoCallback. onAttach requires the host activity to implement three listener interfaces, and
 * onDestroy reports this fragment to one of them.
 */
package app.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import media.ContentSource;
import model.DownloadMode;
import app.common.MediaFile;
import model.SearchGroup;
import model.SearchTerm;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.sil.app.lib.common.ai.AIManager;
import org.sil.app.lib.common.analytics.AnalyticsEventShareContent;

import app.access.AccessManager;
import app.access.AccessState;
import app.access.MediaFileManager;
import app.access.PermissionHelper;
import app.access.TextStyler;
import app.audio.download.AudioController;
import app.audio.download.AudioRegistry;
import app.audio.download.AudioService;
import app.audio.download.VideoDownloadTask;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.EditSession;
import app.main.AppServices;
import app.main.MainActivity;
import app.main.MainHost;
import app.main.NavigationHistory;
import app.settings.ReaderConfig;
import app.media.FragmentIds;
import storage.PathUtils;
import app.settings2.AppHost;
import media.ActionListener;
import app.playback.ActivityState;
import app.player.FileSearcher;
import app.player.MediaEvent;
import app.sync.SyncDatabase;
import h8.MenuItemType;
import signin.SignInProvider;
import util.FileUtils;
import util.StringUtils;
import g7.LoadingDialogs;
import g8.KeyboardInfo;
import keyboard.KeyboardHelper;
import views.SearchButton;
import views.WebViewHost;
import app.pages.VideoCallback;

public abstract class BaseReaderFragment extends FragmentIds {

    /**
     * Implemented by the host activity; onDestroy passes this fragment to it after the base class
     * has finished destroying.
     */
    public interface OnFragmentDestroyedListener
    {
        public void onFragmentDestroyed(BaseReaderFragment fragment);
    }

    /**
     * Implemented by the host activity; requestReload calls it when no navigator session can be
     * found.
     */
    public interface OnNeedToReloadLibraryListener
    {
        public void onNeedToReloadLibrary();
    }

    /**
     * Both listeners are set in onAttach from the host activity and are not cleared afterwards.
     */
    private OnFragmentDestroyedListener destroyListener;
    private OnNeedToReloadLibraryListener reloadListener;
    /**
     * The dialog last created by showProgress; dismissProgress closes it but leaves the field set.
     */
    private LoadingDialogs progressDialog = null;
    /**
     * Search terms in button order across all groups; the button with id n maps to the term at
     * index n - 1.
     */
    private List searchResults;
    /**
     * Buttons in the same order as searchResults, kept so that styleSearchButtons can restyle them
     * after a theme change.
     */
    private List searchButtons = null;
    /**
     * Read from the "ui.search.buttons" style on each populateSearchButtons call and reused for
     * every later restyle.
     */
    private Typeface buttonTypeface = null;
    /**
     * Set by setSession or cached by getSession on its first successful lookup from the host.
     */
    protected BibleNavigator session;
    private KeyboardHelper keyboardHelper;

    /**
     * On a click, the button's id is used as a 1-based index, so id 3 reads searchResults.get(2),
     * and the term's sanitized input text, not its label, goes to onSearchTextSelected.
     */
    private void attachClickListener(SearchButton theButton) {
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String selText;
                int theId = ((SearchButton)view).getId();
                SearchTerm term = (SearchTerm)getSearchResults(BaseReaderFragment.this).get(theId - 1);
                selText = StringUtils.sanitize(term.getInputText());
                BaseReaderFragment.this.onSearchTextSelected(selText);
            }
        });
    }

    /**
     * The layout params must match the row that will hold the button: LinearLayout params for
     * scroll rows, RelativeLayout params when relativeView, so that populateSearchButtons can add
     * placement rules to them later. The margin and padding are applied equally on all four sides.
     */
    private SearchButton createSearchButton(int width, int height, int margin, int padding, boolean relativeView) {
        ViewGroup.MarginLayoutParams params;
        SearchButton theButton = new SearchButton(getActivity());
        if (!relativeView) {
            params = new LinearLayout.LayoutParams(width, height);
        } else {
            params = new RelativeLayout.LayoutParams(width, height);
        }
        params.setMargins(margin, margin, margin, margin);
        theButton.setLayoutParams(params);

        theButton.setPadding(padding, padding, padding, padding);
        theButton.setSingleLine();
        theButton.setGravity(Gravity.CENTER);
        this.styleTextView(getSession(), theButton, "search-input-buttons", buttonTypeface);
        return theButton;
    }

    /**
     * Shows nothing when the localized message is empty; otherwise every "%filename%" in it
     * becomes the last part of the path.
     */
    private void showFileNotFound(String filePath, String i18Id) {
        String fileName = StringUtils.getFileName(filePath);
        String msg = translate(i18Id);
        if (StringUtils.hasText(msg)) {
            showMessage(null, msg.replaceAll("%filename%", fileName));
        }
    }

    /**
     * Static accessor so that the anonymous click listener can read the private list.
     */
    static List getSearchResults(BaseReaderFragment base) {
        return base.searchResults;
    }

    /**
     * Once a navigator is set here, getSession returns it and stops asking the host.
     */
    public void setSession(BibleNavigator session)
    {
        this.session = session;
    }

    protected void showAudioNotFound(String NameOnly) {
        // display an audio not found message based on relative path
        // localize message and replace the "%filename%" placeholder text
        this.showFileNotFound(NameOnly, "Audio_File_Not_Found");
    }

    /**
     * A FileSearchTask whose searcher is the app services' content loader, or null when the
     * fragment has no host.
     */
    protected class ContentLoadTask extends FileSearchTask {

        public ContentLoadTask(MediaEvent ev, VideoCallback callback) {
            super(ev, callback);
        }

        @Override
        protected FileSearcher getSearcher() {

            FileSearcher loader;
            AppServices services = BaseReaderFragment.this.getAppServices();
            if (services != null) {
                loader = services.getContentLoader();
            }
            else {
                loader = null;
            }
            return loader;

        }
    }

    /**
     * Builds one row per search group and one button per term. Ids run from 1 across all groups,
     * so two groups of 3 and 2 terms give ids 1 to 3 and then 4 to 5. Nothing is built when the
     * config has no groups or dataView is null.
     */
    protected void populateSearchButtons(LinearLayout dataView) {
        boolean relativeView;
        // The navigator's getSession returns the reader config, which holds the search groups.
        AbstractCollection<SearchGroup> searchButtonSet = getSession().getSession().getSearchButtonGroups();
        relativeView = this.useRelativeLayout();

        buttonTypeface = getTypeface(this.getSession(), "ui.search.buttons");

        if ((searchButtonSet != null) && (dataView != null)) {
            // These lists are replaced only when the view is empty, so a repeat call on a filled
            // view keeps the terms and buttons that the old buttons rely on.
            if (dataView.getChildCount() == 0) {
                searchResults = new ArrayList();
                searchButtons = new ArrayList();
            }
            int btnIndex = 1;
            SearchButton btn;
            // getConfigDimension already converts to pixels, so the defaults here are 30 by 35 dp,
            // while margin and padding are converted directly.
            int margin = dpToPx(2);
            int padding = dpToPx(1);
            int w = getConfigDimension("ui.search.buttons", "width", 30);
            int h = getConfigDimension("ui.search.buttons", "height", 35);
            ViewGroup row;

            // Keeps the button area left-to-right whatever layout direction is configured.
            ViewCompat.setLayoutDirection(dataView, ViewCompat.LAYOUT_DIRECTION_LTR);

            // A view that is already filled keeps its rows, and only the restyle below runs.
            if (dataView.getChildCount() == 0) {

                for (SearchGroup searchGrp : searchButtonSet) {
                    // In linear mode each row is a horizontal LinearLayout inside a
                    // HorizontalScrollView, so a long group scrolls sideways instead of wrapping.
                    if (!relativeView) {
                        HorizontalScrollView rowScroll = new HorizontalScrollView(getActivity());
                        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        rowScroll.setLayoutParams(scrollParams);
                        dataView.addView(rowScroll);

                        LinearLayout rowLayout = new LinearLayout(getActivity());
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        rowScroll.addView(rowLayout);
                        row = rowLayout;
                    } else {
                        RelativeLayout rowLayout = new RelativeLayout(getActivity());
                        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rowLayout.setLayoutParams(rowParams);
                        dataView.addView(rowLayout);
                        row = rowLayout;
                    }
                    // Reset for each group, so placement rules never link buttons in different
                    // rows.
                    SearchButton siblingBtn = null;

                    for (SearchTerm searchTerm : searchGrp.getSearchTerms()) {
                        btn = createSearchButton(w, h, margin, padding, relativeView);
                        btn.setText(StringUtils.sanitize(searchTerm.getLabel()));
                        // The id doubles as the 1-based index that the click listener uses to read
                        // searchResults.
                        btn.setId(btnIndex);
                        btnIndex++;
                        if (relativeView) {
                            RelativeLayout.LayoutParams rowParams =
                                    (RelativeLayout.LayoutParams)btn.getLayoutParams();
                            // The first button is pinned to the row's right edge and each later
                            // one sits to the left of the one before it, so a relative row fills
                            // from right to left.
                            if (siblingBtn == null) {
                                rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            }
                            else {
                                rowParams.addRule(RelativeLayout.LEFT_OF, siblingBtn.getId());
                            }
                        }

                        row.addView(btn);
                        attachClickListener(btn);
                        // Terms and buttons are appended together so that their indices stay
                        // aligned with the ids.
                        searchResults.add(searchTerm);
                        searchButtons.add(siblingBtn = btn);
                    }
                }
            }

            // Runs on every call, so a repeat call also picks up a changed typeface or theme.
            styleSearchButtons();
        }
    }

    /**
     * Returns false only when an exception is thrown; when the clipboard service is null the copy
     * is skipped but true is still returned.
     */
    public boolean copyToClipboard(Context context, String text)
    {
        try {
            ClipboardManager clipboard =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            if(clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Any earlier dialog is dismissed first, because the field holds only the newest dialog.
     */
    protected void showProgress() {
        this.dismissProgress();
        progressDialog = LoadingDialogs.create(this.getActivity());
    }

    /**
     * Wraps the file in a VideoDownloadTask and finds its location by source type. ASSETS copies
     * the bundled file, using the source filename when one is set, to "<media dir>/input.<name>"
     * and reports it at once. FCBH, DOWNLOAD and FOLDER report at once when the file is downloaded
     * and present, and otherwise run a ContentLoadTask. For any other type the callback is not
     * called.
     */
    protected void openMediaItem(AudioInfo audioInfo, VideoCallback callback) {
        MediaFile mediaFile = audioInfo.getAudioFile();
        ContentSource src = this.getAudioSource(mediaFile);
        MediaEvent media = new VideoDownloadTask(this.getCurrentBook(), src, mediaFile, null);
        switch (src.getSourceType()) {
            case ASSETS: {
                String assetPath = PathUtils.join(getMediaDirectory(),
                        "input." + StringUtils.toFileName(mediaFile.getFileName()));
                String filename;

                if (mediaFile.hasSourceFilename()) {
                    filename = mediaFile.getSourceFilename();
                }
                else {
                    filename = mediaFile.getFileName();
                }
                // Bundled audio lies in the assets' audio folder.
                filename = getAppServices().getAudioDownloader().getFilePath(filename);
                PathUtils.copyFile(this.requireContext(), filename, assetPath);
                // Points the event's file at the copy, so the callback receives the local path and
                // not the asset path.
                media.getFile().setLocation(assetPath);
                callback.onFound(media);
                break;
            }
            case FCBH:
            case DOWNLOAD:
            case FOLDER: {
                // A file marked as downloaded but missing from disk also starts a search.
                if (!mediaFile.isDownloaded() || !FileUtils.fileExists(mediaFile.getLocation())) {
                    FileSearchTask task = new ContentLoadTask(media, callback);
                    task.execute();
                }
                else {
                    callback.onFound(media);
                }
                break;
            }
            default:
                break;
        }

    }

    protected void showVideoNotFound(String filename) {
        // display a video not found message based on relative path
        // localize message and replace the "%filename%" placeholder text
        this.showFileNotFound(filename, "Video_File_Not_Found");
    }

    /**
     * Does nothing before populateSearchButtons has created the list.
     */
    protected void styleSearchButtons() {
        if (searchButtons != null) {
            for (TextView btn : (List<TextView>) searchButtons) {
                this.styleTextView(getSession(), btn, "ui.search.buttons", buttonTypeface);
            }
        }
    }

    /**
     * Applies the theme's colours to the parts the base class shows: bottom navigation, spacer
     * and search buttons.
     */
    public void applyTheme() {
        applyBottomNavColors();
        updateSpacerColor();
        styleSearchButtons();
    }

    /**
     * A screen's own action bar takes the theme's primary colour.
     */
    protected void styleActionBar(View actionBar) {
        if (actionBar != null) {
            actionBar.setBackgroundColor(getPrimaryColor());
        }
    }

    /**
     * True when the app definition gives a keyboard of its own for typing text.
     */
    protected boolean usesCustomKeyboard() {
        return !getBook().getKeyboards().isEmpty();
    }

    /**
     * Gives the first keyboard from the book definition, or null when it defines none.
     */
    protected KeyboardInfo getKeyboardLayout() {
        return usesCustomKeyboard() ? getBook().getKeyboards().get(0) : null;
    }

    /**
     * Created on first use and reused afterwards.
     */
    protected KeyboardHelper getKeyboardHelper() {
        if (keyboardHelper == null) {
            keyboardHelper = new KeyboardHelper();
        }
        return keyboardHelper;
    }

    /**
     * Records nothing when content is null or analytics are off. Attributes are added only when
     * present: bookCol for a collection, bookId and chapter together for a book, and verse for
     * verses.
     */
    protected void trackShareContent(String type, ChapterRequest content) {
        // if we are tracking then capture the share action
        AppHost theApp = getSession();
        if ((content != null) && theApp.getContext().getAnalytics().isEnabled()) {
            String ref = content.getShareRef();
            Log.i("AB-Analytics", String.format("TrackShareContent: type=%s, ref=%s", type, ref));
            AnalyticsEventShareContent shareContentEvent = new AnalyticsEventShareContent();

            shareContentEvent.withAttribute("contentType", type);
            if (content.hasCollectionId()) {
                shareContentEvent.withAttribute("bookCol", content.getCollectionId());
            }
            if (content.hasBook()) {
                shareContentEvent.withAttribute("bookId", content.getBookId());
                shareContentEvent.withAttribute("chapter", content.getChapter());
            }
            if (content.hasVerses()) {
                shareContentEvent.withAttribute("verse", content.getVerses());
            }

            getHostActivity().getAnalyticsTracker().trackEvent(shareContentEvent);
        }
    }

    protected AIManager getAiManager() {
        MainHost host = this.getMainHost();
        return (host != null) ? host.getAIManager() : null;
    }

    /**
     * Does nothing when no host or controller is available.
     */
    protected void stopPlayer() {
        AudioController audio = getAudioController();
        if (audio != null) {
            audio.stop();
        }
    }

    /**
     * Reads the value from a fresh AccessState built from the current activity and navigator.
     */
    protected int getDisplayMode()
    {
        return getAccessState().getDisplayMode();
    }

    protected AudioInfo findContent(BookModel book, EditSession position) {
        return (book != null) ? book.getAudioInfo(position) : null;
    }

    protected int getPrimaryColor() {
        return this.getAccessState().getPrimaryColor();
    }

    /**
     * Reports OFF when there is no host or audio controller.
     */
    protected ActivityState getPlaybackMode() {
        AudioController player = this.getAudioController();
        return (player != null) ? player.getState() : ActivityState.OFF;
    }

    /**
     * Returns 0 when there is no navigator to build a state from.
     */
    protected int getSecondaryColor() {
        AccessState state = this.getAccessState();
        return (state != null) ? state.getSecondaryColor() : 0;
    }

    protected AudioController getAudioController() {
        MainHost host = this.getMainHost();
        return (host != null) ? host.getAudioController() : null;
    }

    protected ContentSource getContentInfo(AudioInfo audioInfo) {
        return (audioInfo != null) ? this.getAudioSource(audioInfo.getAudioFile()) : null;
    }

    protected ActionListener getCurrentPlaylist() {
        AudioController player = this.getAudioController();
        return (player != null) ? player.getCurrentPlaylist() : null;
    }

    /**
     * Falls back to OFF, just as getPlaybackMode does, when there is no player.
     */
    protected ActivityState getStartPosition() {
        AudioController player = this.getAudioController();
        return (player != null) ? player.getStartPosition() : ActivityState.OFF;
    }

    /**
     * Reads a style value and parses it, and a result of zero or less falls back to defaultValue;
     * the dp value is then converted to pixels. For example, "40" gives dpToPx(40), and "-5" with
     * a default of 30 gives dpToPx(30).
     */
    protected int getConfigDimension(String configSection, String dimensionId,
                                     int defaultValue) {
        String value = this.getConfig().getStyleValue(configSection, dimensionId);
        int dimension = StringUtils.toInt(value);
        if (dimension <= 0) {
            dimension = defaultValue;
        }
        return this.dpToPx(dimension);
    }

    /**
     * Null when no navigator can be found, so callers that chain calls on it need a session.
     */
    protected ReaderConfig getConfig()
    {
        return (this.hasSession()) ? session.getSession() : null;
    }

    /**
     * Null when no navigator has been set or cached; unlike getSession, it does not ask the host.
     */
    protected BookModel getCurrentBook() {
        BibleNavigator session = this.session;
        return (session != null) ? session.getCurrentChapter() : null;
    }

    protected int getVerseCount(int chapter) {
        return this.getSession().getVerseCount(chapter);
    }

    protected EditSession getStartPageCursor() {
        BibleNavigator session = this.session;
        return (session != null) ? session.getStartPageCursor() : null;
    }

    protected EditSession getEndPosition() {
        BibleNavigator session = this.session;
        return (session != null) ? session.getEndPosition() : null;
    }

    protected AppServices getAppServices() {
        MainHost host = getMainHost();
        return (host != null) ? host.getAppServices() : null;
    }

    protected AudioService getAudioService() {
        MainHost host = getMainHost();
        return (host != null) ? host.getAudioService() : null;
    }

    /**
     * Both store accessors expect the app services to exist and do no null check.
     */
    protected MediaFileManager getBookStore() {
        return this.getAppServices().getMediaFileManager();
    }

    protected AccessManager getNoteStore() {
        return this.getAppServices().getAccessManager();
    }

    /**
     * CONTENTS is shown only when the session has contents, and PLANS only when it has highlights;
     * every other item is visible.
     */
    @Override
    protected boolean isItemVisible(MenuItemType section) {
        boolean enabled = true;
        switch (section) {
            case CONTENTS:
                enabled = getSession().hasContents();
                break;
            case PLANS:
                enabled = getSession().hasHighlights();
                break;
            default:
                break;
        }
        return enabled;
    }

    /**
     * A provider is returned only when the current collection has sign-in enabled, and it is found
     * in the config's providers by that collection's provider id; otherwise the result is null.
     */
    protected SignInProvider getSignInProvider() {
        Book collection = getSession().getCurrentBook();
        SignInProvider provider;
        if (collection != null && collection.getSignInConfig().isEnabled()) {
            String providerId = collection.getSignInConfig().getProviderId();
            provider = getConfig().getSignInProviders().find(providerId);
        } else {
            provider = null;
        }
        return provider;
    }

    protected SyncDatabase getProfileStore() {
        return getApp().getSyncDatabase();
    }

    protected boolean isReadOnly() {
        AccessState state = getAccessState();
        return (state != null) && state.isReadOnly();
    }

    /**
     * The state of the host activity's screen; null while no host is attached.
     */
    protected AccessState getAccessState() {
        BibleNavigator session = getSession();
        // A new AccessState is built on each call instead of being cached.
        return (session != null) ? new AccessState(getActivity(), session) : null;
    }

    /**
     * Caches the host's navigator once it is found; while there is no host it returns null and
     * tries again on the next call.
     */
    protected BibleNavigator getSession() {
        if (session == null) {
            session = (getMainHost() != null) ? getMainHost().getBibleNavigator() : null;
        }
        return session;
    }

    /**
     * True only when there is a current collection, its sign-in is enabled and the sync database
     * is enabled.
     */
    protected boolean isCollectionSignInActive() {
        Book collection = getSession().getCurrentBook();
        boolean active;
        if (collection != null) {
            active = collection.getSignInConfig().isEnabled();
            if (active) {
                active = getProfileStore().isEnabled();
            }
        } else {
            active = false;
        }
        return active;
    }

    protected AudioRegistry getAudioRegistry() {
        AppServices services = getAppServices();
        return (services != null) ? services.getAudioRegistry() : null;
    }

    protected String getBookPath() {
        return this.getBookStore().getFolderPath(this.getSession().getPackageName());
    }

    /**
     * Uses the app's external files folder, or the internal files folder when the external one is
     * null, and returns "<folder>/temp/media".
     */
    public String getMediaDirectory() {
        File mediaFolder = getMainHost().getExternalFilesDir(null);
        if (mediaFolder == null) {
            mediaFolder = getMainHost().getFilesDir();
        }

        return PathUtils.join(PathUtils.join(mediaFolder.getAbsolutePath(), "temp"), "media");
    }

    /**
     * Tries "<base>.<ext>" first and then "<base> (1).<ext>", "<base> (2).<ext>" and so on until
     * no file exists; for example, if "John_3_16.png" exists, the result is "John_3_16 (1).png".
     */
    protected String buildUniqueFilePath(ChapterRequest location, String fileExtension) {
        String baseName = buildBaseFileName(location);
        String filePath = PathUtils.join(getBookPath(),  baseName + "." + fileExtension);
        int counter = 0;
        while (FileUtils.fileExists(filePath)) {
            counter++;
            filePath = PathUtils.join(getBookPath(), baseName + " (" + counter + ")." + fileExtension);
        }
        return filePath;
    }

    /**
     * Builds a file name from the book name and the chapter and verse of the
     * location, or from the current date and time when the book is not found.
     *
     * @param location - current location - verse or chapter.
     * @return - name of the file.
     */
    protected String buildBaseFileName(ChapterRequest location) {
        Book collection = getSession().findBook(location.getCollectionId());
        BookModel book = (collection != null) ? collection.findBookModel(location.getBookId()) : null;
        String fileName;
        if (book != null) {
            fileName = book.getLabel();
            // An empty label falls back to the book's title.
            if (StringUtils.isEmpty(fileName)) {
                fileName  = book.getTitle();
            }

            // For example, the label "1 John" with chapter 3 and verses 16 gives "1_John_3_16".
            fileName = fileName.replace(" ", "_");
            fileName += "_" + location.getChapter() + "_" + location.getVerses();
        }
        else {
            Calendar dateTaken = Calendar.getInstance();
            // Year, month and day, then a dash, then hour, minute and second in 24-hour form;
            // Locale.US keeps the digits the same whatever the device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            fileName = dateFormat.format(dateTaken.getTime());
        }
        return fileName;
    }

    protected PermissionHelper createMenuDialog() {
        PermissionHelper dlg = new PermissionHelper(this.getActivity());
        return dlg;
    }
    /**
     * Same lookup as getCurrentPlaylist; null when there is no player.
     */
    protected ActionListener getQueuedPlaylist() {
        AudioController player = this.getAudioController();
        return (player != null) ? player.getCurrentPlaylist() : null;
    }

    /**
     * The cast expects the host activity to implement MainHost.
     */
    protected MainHost getMainHost() {
        return (MainHost)this.getHostActivity();
    }

    protected int getTextSize() {
        return this.getAccessState().getTextSize();
    }

    protected int getColorScheme() {
        return this.getAccessState().getColorScheme();
    }

    /**
     * Skips the dismiss while the screen is closing or has no state.
     */
    protected void dismissProgress() {
        if (progressDialog != null) {
            AccessState state = getAccessState();
            if ((state != null) && !state.isClosing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Replaces the selected text with value, or inserts it at the cursor when nothing is selected,
     * and puts the cursor just after it. For example, "abcdef" with 2..4 selected and value "XY"
     * becomes "abXYef" with the cursor at 4.
     */
    protected void insertTextAtCursor(String value, EditText editor) {
        String scriptBlock = editor.getText().toString();
        int cursorPos = editor.getSelectionStart();

        String before = scriptBlock.substring(0, cursorPos);
        String after = scriptBlock.substring(editor.getSelectionEnd());

        scriptBlock = before + value + after;
        editor.setText(scriptBlock);

        int newPos = cursorPos + value.length();
        editor.setSelection(newPos);

    }

    protected boolean isCompactMode() {
        return this.getAccessState().isCompactMode();
    }

    /**
     * Reads the "layout-direction" preference, which defaults to left-to-right.
     */
    protected boolean isRightToLeft() {
        ReaderConfig config = this.getConfig();
        return (config.getPreferences().getInt("layout-direction", ViewCompat.LAYOUT_DIRECTION_LTR) == ViewCompat.LAYOUT_DIRECTION_RTL);
    }

    protected boolean hasAudioSession() {
        AudioController player = this.getAudioController();
        return (player != null) && player.hasSession();
    }

    protected boolean isPlaying() {
        return this.getPlaybackMode() == ActivityState.PLAYING;
    }

    /**
     * AUTOMATIC always downloads; AUTOMATIC_IF_WIFI downloads only when the device is online and
     * on Wi-Fi; any other mode does not.
     */
    protected boolean shouldAutoDownload() {
        DownloadMode loadMode = this.getConfig().getDownloadMode();
        boolean download = false;
        switch (loadMode) {
            case AUTOMATIC:
                download = true;
                break;
            case AUTOMATIC_IF_WIFI: {
                if (MediaFileManager.isOnline(requireContext()) && MediaFileManager.isWifiConnected(requireContext())) {
                    download = true;
                }
                break;
            }
        }
        return download;
    }

    protected boolean isSignedIn() {
        return this.getMainHost().isSignedIn();
    }

    protected boolean isSyncEnabled() {
        return this.getMainHost().isSyncEnabled();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The checks run only when the context is an Activity. Each failed cast is rethrown with a
        // message; the third cast fills the inherited listener field with the host as an
        // ItemSelectedListener.
        if (activity instanceof Activity) {
            Activity act = (Activity)activity;

            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            try {
                destroyListener = (OnFragmentDestroyedListener)act;
            } catch (ClassCastException e) {
                throw new ClassCastException(act
                        + " must implement OnFragmentDestroyedListener");
            }
            try {
                reloadListener = (OnNeedToReloadLibraryListener)act;
            } catch (ClassCastException e) {
                throw new ClassCastException(act
                        + " must implement OnNeedToReloadLibraryListener");
            }
            try {
                listener = (ItemSelectedListener)act;
            } catch (ClassCastException e) {
                throw new ClassCastException(act
                        + " must implement OnBottomNavigationMenuListener");
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so the host is told only once the fragment is torn down.
        destroyListener.onFragmentDestroyed(this);
    }

    /**
     * May query the host through getSession and cache the navigator as a side effect.
     */
    protected boolean hasSession() {
        return this.getSession() != null;
    }

    /**
     * Subclasses return true to get RelativeLayout rows, which fill from right to left.
     */
    protected boolean useRelativeLayout() {
        return false;
    }

    /**
     * False when there is no state, so a missing session counts as not editable.
     */
    protected boolean isEditable() {
        AccessState state = getAccessState();
        return (state != null) && !state.isReadOnly();
    }

    protected boolean isFullScreen() {
        return this.getAccessState().isFullScreen();
    }

    /**
     * Asks the host to reload the library only when no navigator can be found.
     */
    protected void requestReload() {
        if (!hasSession()) {
            reloadListener.onNeedToReloadLibrary();
        }
    }

    /**
     * Hook called by search button clicks; by default it does nothing.
     */
    protected void onSearchTextSelected(String text) {
        //override and add code to handle flexible search words selected
    }

    protected MainActivity getBaseActivity() {
        return (MainActivity)getActivity();
    }

    protected TextStyler getStyler() {
        return getViewHelper();
    }

    protected NavigationHistory getNavigationHistory() {
        return getMainHost().getNavigationHistory();
    }

    /**
     * A web view for a screen's page that fills its layout, on the given background colour.
     */
    protected WebViewHost createContentsView(int backColor) {
        WebViewHost view = new WebViewHost(getActivity());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(backColor);
        return view;
    }
}
