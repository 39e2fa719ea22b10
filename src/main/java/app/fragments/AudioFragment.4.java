package app.fragments;

import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.List;

import app.access.StringIds;
import app.access.StyleApplier;
import app.adapters.PageAdapter;
import app.audio.download.Bookmark;
import app.audio.download.PlayerHolder;
import app.bars.TextBar;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.EditSession;
import app.controls.CompletionCallback;
import app.controls.MediaControls;
import app.controls.PlaybackController;
import app.format.FormatSettings;
import app.format.VerseTextFormatter;
import app.main.IconIds;
import app.main.ViewIds;
import app.media.AudioFile;
import app.media.AudioSource;
import app.player.ActionListener;
import app.player.ActivityState;
import app.playback.RepeatMode;
import app.ranges.RangeSelection;
import app.selection.SelectionState;
import app.selection.TextSelection;
import app.settings.SeekbarStyle;
import app.ui.ColorUtils;
import app.util.StringUtils;
import org.sil.app.android.common.components.CustomViewPager;
import org.sil.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.sil.app.lib.common.analytics.AnalyticsEventAudioPlay;

public class AudioFragment extends BaseReaderFragment implements CustomViewPager.OnScrollChangedListener, AudioManager.OnAudioFocusChangeListener {
    private PageAdapter pagerAdapter;
    private LinearLayout pagerContainer;
    private MediaControls mediaControls;
    private LinearLayout bottomBar;
    private FrameLayout contentFrame;
    private LinearLayout topBar;
    private View corner3;
    private TextView titleView;
    private View corner4;
    private PlaybackController audioBar;
    private View coverView;
    private AppCompatImageButton backButton;
    private String currentBookName;
    private AppCompatImageButton nextButton;
    private AppCompatImageButton playButton;
    private AppCompatImageButton bookmarkButton;
    private AppCompatImageButton highlightButton;
    private AppCompatImageButton notesButton;
    private AppCompatImageButton textOnImageButton;
    private AppCompatImageButton closeButton;
    private AppCompatImageButton bookmarkButton2;
    private AppCompatImageButton audioButton;
    private AppCompatImageButton repeatSelectionButton;
    private TextView titleView2;
    private LinearLayout controlsLayout;
    private TextView statusText;
    private TextBar textSelectBar;
    private BookModel currentBook;
    private View headerView;
    private View footerView;
    private CustomViewPager primaryPager;
    private CustomViewPager secondaryPager;
    private PageAdapter audioModel;
    private int cachedChapterIndex = -1;
    private boolean allowPlay = true;
    private ProgressTicker audioTask = null;
    private ViewPager.OnPageChangeListener pageChangeListener = null;
    private boolean pageChangePending = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean headerVisible = false;
    private SelectionState selectionState = null;

    /**
     * Buttons appear in the bar in the order they are added to the list. Close and done are always
     * present. The bar overlays the content when the audio seek bar is shown.
     */
    private void addTextSelectButtons(final Book testament) {
        addTextBar(textSelectBar = createTextBar("ui.bar.text-select"), shouldShowAudioSeekbar());
        List<ImageButton> buttons = new ArrayList<>();
        ViewGroup group = textSelectBar.getButtonContainer();
        int iconColor = ColorUtils.parseOrDefault(getAppSettings().getValue("ui.bar.text-select.icon", "color"), Color.GRAY);
        if (isFeatureEnabled("text-select-play-audio")) {
            buttons.add(audioButton = createButton(StringIds.playAudio, 1, 1, 0, -2, 1, iconColor));
            audioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSelectionPlayClicked(AudioFragment.this);
                }
            });
            // The repeat-selection button exists only alongside the play-audio button.
            if (isFeatureEnabled("audio-repeat-selection-button")) {
                buttons.add(repeatSelectionButton = createButton(IconIds.repeatSelection, 1, 1, 0, -2, 1, iconColor));
                repeatSelectionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The repeat mode is set before playback starts, so onTrackCompleted sees
                        // REPEAT_SELECTION when the selection ends.
                        AudioFragment.this.getAppSettings().setRepeatMode(RepeatMode.REPEAT_SELECTION);
                        onSelectionChanged(AudioFragment.this, null);
                    }
                });
            }
        }
        if (isFeatureEnabled("text-on-image")) {
            buttons.add(textOnImageButton = createButton(IconIds.textOnImage, 1, 1, 0, -2, 1, iconColor));
            textOnImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleTextOnImage(AudioFragment.this);
                }
            });
        }
        if (isFeatureEnabled("annotation-highlights")) {
            buttons.add(highlightButton = createButton(IconIds.highlight, 1, 1, 0, -2, 1, iconColor));
            highlightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetPlayback(AudioFragment.this);
                }
            });
        }
        if (isFeatureEnabled("annotation-notes")) {
            buttons.add(notesButton = createButton(IconIds.notes, 1, 1, 0, -2, 1, iconColor));
            notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPlaylist(AudioFragment.this);
                }
            });
        }
        if (isFeatureEnabled("annotation-bookmarks")) {
            buttons.add(bookmarkButton = createButton(IconIds.bookmark, 1, 1, 0, -2, 1, iconColor));
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshMedia(AudioFragment.this);
                }
            });
        }
        buttons.add(closeButton = createButton(StringIds.close, 1, 1, 0, -2, 1, iconColor));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseCurrentPage(AudioFragment.this);
            }
        });
        buttons.add(bookmarkButton2 = createButton(StringIds.done, 1, 1, 0, -2, 1, iconColor));
        bookmarkButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlaybackEnded(AudioFragment.this);
            }
        });
        for (ImageButton button : buttons) {
            group.addView(button);
        }
    }

    /**
     * Maps a chapter of the secondary book onto a page index of the same book model in the primary
     * book, selecting that model in the library on the way. Gives -1 when the section has no book,
     * the primary book lacks the model, or no page is found.
     */
    private int getLinkedPageIndex(int chapter) {
        Book book = getPrimaryBook();
        Book otherBook = getSecondaryBook();
        ChapterSection section = getLibrary().findChapter(otherBook, chapter);
        if (section.hasBook()) {
            BookModel bookModel = book.findBook(section.getBookModel().getId());
            if (bookModel != null) {
                getLibrary().selectBook(book, bookModel);
                int pageNumber;
                if (section.hasPage()) {
                    pageNumber = section.getPage().getNumber();
                } else {
                    pageNumber = 0;
                }
                EditSession page;
                // A missing page number or 0 falls back to the first page.
                if (pageNumber > 0) {
                    page = bookModel.getPage(pageNumber);
                } else {
                    page = bookModel.getFirstPage();
                }
                if (page != null) {
                    return getPageIndex(bookModel, page);
                }
            }
        }
        return -1;
    }

    /**
     * A section without a page never gets a seek bar. SHOW_ALWAYS still requires the page to have
     * audio.
     */
    private boolean isSeekBarNeeded(ChapterSection section) {
        EditSession page = section.getPage();
        boolean show = false;
        if (page != null) {
            SeekbarStyle style = SeekbarStyle.fromString(getFeatures().getString("audio-seekbar-style"));
            // A style string that fromString turns into null is treated as SHOW_IF_NO_TIMING_INFO.
            SeekbarStyle seekbarStyle = style == null ? SeekbarStyle.SHOW_IF_NO_TIMING_INFO : style;
            switch (seekbarStyle) {
                case SHOW_ALWAYS:
                    show = page.hasAudio();
                    break;
                case SHOW_IF_NO_TIMING_INFO:
                    if (page.hasAudio()) {
                        // By Java precedence, the test below reads: no timings, and either no
                        // files or exactly one file of at least 3600000 ms (60 × 60 × 1000).
                        AudioInfo audioInfo = getAudioInfo(section);
                        // A single audio file of an hour or more counts as having no usable timing.
                        if (!audioInfo.hasTimings() && (!audioInfo.hasFiles() || audioInfo.getFiles().size() == 1 && ((AudioFile) audioInfo.getFiles().get(0)).getDuration() >= 3600000L)) {
                            show = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return show;
    }

    /**
     * Refreshes the current page and its neighbours, skipping positions outside 0..count-1. A
     * missing pager or adapter leaves everything as is.
     */
    private void refreshVisiblePages(CustomViewPager pager) {
        if (pager != null) {
            PageAdapter adapter = (PageAdapter) pager.getAdapter();
            if (adapter != null) {
                int currentItem = pager.getCurrentItem();
                refreshPage(pager, currentItem);
                if (currentItem > 0) {
                    refreshPage(pager, currentItem - 1);
                }
                if (currentItem < adapter.getCount() - 1) {
                    currentItem++;
                    refreshPage(pager, currentItem);
                }
            }
        }
    }

    /**
     * Clears keep-screen-on, gives up audio focus and stops the progress ticker. A missing layout
     * or ticker is simply skipped.
     */
    private void stopPlaybackTimer() {
        if (getControlsLayout() != null) {
            getControlsLayout().setKeepScreenOn(false);
        }
        abandonAudioFocus();
        ProgressTicker ticker = audioTask;
        if (ticker != null) {
            ticker.stop();
        }
    }

    private void updateTitle() {
        if (titleView != null) {
            String title = getDisplayedBook() != null ? getDisplayedBook().getName() : "";
            titleView.setText(title);
        }
    }

    static FrameLayout getContentFrame(AudioFragment fragment) {
        return fragment.contentFrame;
    }

    static void callUpdateControls(AudioFragment fragment) {
        fragment.updateControls();
    }

    private void addPrimaryPageListener() {
        primaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is ViewPager.SCROLL_STATE_IDLE. Focus is updated only once scrolling has
                // settled and a second pager exists.
                if (getSecondPager(AudioFragment.this) != null && state == 0) {
                    updateFocusState(AudioFragment.this, false);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pagerAdapterOf(AudioFragment.this).onStateChanged(false);
            }

            @Override
            public void onPageSelected(int position) {
                onPageChangedRefresh(AudioFragment.this);
                Log.d("BookFragment", "onPageSelected " + position);
                // The selected chapter is captured before the outside listener and the seek update
                // run, then compared by reference afterwards to detect a chapter change.
                BookModel previousBook = AudioFragment.this.getSession().getSelectedChapter();
                // The outside listener is skipped while a page change is pending. The seek
                // position is still recorded below.
                if (!isPageChangePending(AudioFragment.this)) {
                    getPageChangeListener(AudioFragment.this).onPageSelected(position);
                }
                setPendingSeekPosition(AudioFragment.this, position);
                if (previousBook != AudioFragment.this.getSession().getSelectedChapter()) {
                    resetSeekState(AudioFragment.this);
                }
            }
        });
    }

    private ActionListener createPlayerForDuration(long audioDuration) {
        ActionListener player = new ActionListener(getContext());
        int stepSize = getStepSize(audioDuration);
        // When prepare fails, the player is released first and null is returned, so callers get
        // either a prepared player or null.
        if (!player.prepare(getActivity(), stepSize)) {
            player.release();
            player = null;
        }
        return player;
    }

    private long getActivePlayerOffset() {
        // 0 when no player is active.
        return getPlayer().isActive() ? getPlayer().activePlayer().getOffset() : 0L;
    }

    private boolean hasPlayableContent() {
        ChapterSection section = getPlaybackInfo();
        return isPlayerEnabled() && BookModel.isPicture(section.getBookModel());
    }

    private void stopCurrentPlayback() {
        PageFragment page = getCurrentPlayer();
        if (page != null) {
            page.stopPlayback();
        }
    }

    /**
     * An index past the last page goes back to 0. With count 0, any index of 0 or more is reset.
     */
    private void clampPageIndex(int tab, int count) {
        if (getSession().getTabIndex(tab) > count - 1) {
            getSession().setTabIndex(tab, 0);
        }
    }

    static ViewPager.OnPageChangeListener getPageChangeListener(AudioFragment fragment) {
        return fragment.pageChangeListener;
    }

    static void callShowPage(AudioFragment fragment, int page) {
        fragment.showPage(page);
    }

    private void addSecondaryPageListener() {
        secondaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (getPrimaryPager(AudioFragment.this) != null && state == 0) {
                    onSecondaryPageSettled(AudioFragment.this);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                secondaryAdapterOf(AudioFragment.this).onStateChanged(false);
            }

            @Override
            public void onPageSelected(int position) {
                onPageChangedRefresh(AudioFragment.this);
            }
        });
    }

    private void addSelectorText(FrameLayout frameLayout) {
        titleView2 = new TextView(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Side margins are 10% of the screen width, e.g. 108 px each on a 1080 px screen. The
        // label sits 100 px above the bottom and starts empty and invisible.
        int margin = (int) (getScreenWidth() * 0.1d);
        layoutParams.setMargins(margin, 0, margin, 100);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        titleView2.setLayoutParams(layoutParams);
        titleView2.setGravity(Gravity.CENTER);
        titleView2.setPadding(20, 6, 20, 6);
        StyleApplier.INSTANCE.apply(getSession(), titleView2, "ui.selector.book", getActivity());
        titleView2.setText("");
        titleView2.setVisibility(View.INVISIBLE);
        frameLayout.addView(titleView2);
    }

    private static String getSelectedBookId(BibleNavigator session) {
        // Empty when no chapter is selected.
        return session.getSelectedChapter() != null ? session.getSelectedChapter().getId() : "";
    }

    private boolean isLayoutRtl() {
        // A stored value of 1 means right-to-left. A missing value counts as 0.
        return getPrefs().getInt("layout-direction", 0) == 1;
    }

    /**
     * Each overlay field is set to null after removal, so a second call skips it. headerVisible
     * and controlsLayout are reset only together with the footer.
     */
    private void removeOverlayViews() {
        ((LinearLayout) getControlsLayout().findViewById(ViewIds.barsContainer)).removeAllViews();
        LinearLayout header = topBar;
        if (header != null) {
            contentFrame.removeView(header);
            topBar = null;
        }
        TextView selectorText = titleView2;
        if (selectorText != null) {
            contentFrame.removeView(selectorText);
            titleView2 = null;
        }
        restoreActionBar();
        LinearLayout footer = bottomBar;
        if (footer != null) {
            contentFrame.removeView(footer);
            bottomBar = null;
            headerVisible = false;
            controlsLayout = null;
        }
    }

    private void refreshPlayers() {
        switchPlayers(getCurrentPlaylist(), getPreviousPlaylist());
    }

    static boolean isPageChangePending(AudioFragment fragment) {
        return fragment.pageChangePending;
    }

    static void callSetControlsVisible(AudioFragment fragment, boolean visible) {
        fragment.setControlsVisible(visible);
    }

    private void addFillerTrack(AudioInfo audioInfo, ActionListener player) {
        // A filler only pads an incomplete chapter. For example, 300000 ms expected minus 240000
        // ms from the player leaves a 60000 ms silent track. Zero or negative remainders add
        // nothing.
        if (audioInfo != null && !audioInfo.isComplete()) {
            long playerDuration = player.getDuration();
            long remaining = audioInfo.getDuration() - playerDuration;
            if (remaining > 0L) {
                Bookmark track = addTrack(createPlayerForDuration(remaining));
                track.setDuration(remaining);
                track.setSilent(true);
            }
        }
    }

    /**
     * Builds a vertical bar with a 4 dp divider above a full-width button row of bar height.
     * Orientation 1 is VERTICAL, gravity 17 is CENTER, -1 in layout params is MATCH_PARENT, and -1
     * as the default colour is opaque white.
     */
    private TextBar createTextBar(String barName) {
        int barHeight = getBarHeight();
        int paddingH = dpToPx(8);
        int paddingV = dpToPx(4);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(1);
        View divider = new View(getActivity());
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, dpToPx(4));
        params.setMargins(0, 0, 0, 0);
        divider.setLayoutParams(params);
        divider.setPadding(0, 0, 0, 0);
        styleSeparator(divider);
        layout.addView(divider);
        LinearLayout buttonLayout = new LinearLayout(getActivity());
        ViewGroup.MarginLayoutParams buttonParams = new LinearLayout.LayoutParams(-1, barHeight);
        buttonParams.setMargins(0, 0, 0, 0);
        buttonLayout.setLayoutParams(buttonParams);
        buttonLayout.setGravity(17);
        buttonLayout.setPadding(paddingH, paddingV, paddingH, paddingV);
        layout.addView(buttonLayout);
        buttonLayout.setBackgroundColor(ColorUtils.parseOrDefault(getAppSettings().getValue(barName, "background-color"), -1));
        return new TextBar(layout, divider, buttonLayout, barName);
    }

    /**
     * A page above 0 takes the fragment from pagerAdapter. Page 0 or below takes it from
     * audioModel.
     */
    private PageFragment getPlayerForPage(int page) {
        return page > 0 ? getNextPlayer() : getCurrentPlayer();
    }

    private boolean isPlayAllowed() {
        return allowPlay;
    }

    private void removeTextBarViews() {
        View first = corner3;
        if (first != null) {
            contentFrame.removeView(first);
            corner3 = null;
        }
        View second = corner4;
        if (second != null) {
            contentFrame.removeView(second);
            corner4 = null;
        }
        View cover = coverView;
        if (cover != null) {
            contentFrame.removeView(cover);
            coverView = null;
        }
    }

    private void switchPlayers(ActionListener currentPlayer, ActionListener previousPlayer) {
        boolean hasPrevious = true;
        boolean hasCurrent = currentPlayer != null;
        if (previousPlayer == null) {
            hasPrevious = false;
        }
        // Whenever a current player exists, the active track is stopped before either player is
        // paused.
        if (hasCurrent) {
            Bookmark activePlayer = getPlayer().activePlayer();
            if (activePlayer != null) {
                activePlayer.stopPlayer();
            }
        }
        // With both players, a PLAYING state pauses the current player. Any other state pauses the
        // previous player and resumes play after 1000 ms.
        if (hasCurrent && hasPrevious) {
            switch (getPlaybackMode()) {
                case PLAYING:
                    break;
                default:
                    previousPlayer.pause();
                    playAfterDelay(1000);
                    return;
            }
        } else if (!hasCurrent) {
            if (hasPrevious) {
                previousPlayer.pause();
            }
            return;
        }
        currentPlayer.pause();
    }

    static CustomViewPager getPrimaryPager(AudioFragment fragment) {
        return fragment.primaryPager;
    }

    static void callRefreshAudioState(AudioFragment fragment) {
        fragment.refreshAudioState();
    }

    private void applyPhraseEndChars(BookModel bookModel, EditSession editChapter, AudioInfo audioInfo) {
        FormatSettings formatSettings = new FormatSettings();
        formatSettings.setTitle(getFeatures().getString("audio-phrase-end-chars"));
        formatSettings.setPassage(bookModel);
        formatSettings.setDocument(getSession());
        formatSettings.setEnabledOverride(true);
        formatSettings.setVerseNumbers(audioInfo.getOptions().isPhraseEnd());
        new VerseTextFormatter(formatSettings, getAppSettings().getPhraseProvider()).applyFormatting(bookModel, editChapter);
    }

    private void addHeaderBar() {
        topBar = new LinearLayout(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, -2);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        topBar.setLayoutParams(layoutParams);
        topBar.setPadding(2, 8, 2, 8);
        contentFrame.addView(topBar);
        // The back button is added only when history is enabled.
        if (getSession().isHistoryEnabled()) {
            View backView = createButton(StringIds.back, 1, 0, -2, -1, -1, -7829368);
            backView.setPadding(30, 6, 0, 6);
            topBar.addView(backView);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingsListenerOf(AudioFragment.this).goBack();
                }
            });
        }
        titleView = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(layoutParams2);
        titleView.setPadding(30, 6, 20, 6);
        StyleApplier.INSTANCE.apply(getSession(), titleView, "ui.selector.book", getActivity());
        titleView.setVisibility(View.VISIBLE);
        // The title is set before the view is added. It is empty when no book is displayed.
        updateTitle();
        topBar.addView(titleView);
    }

    private PageFragment getCurrentPlayer() {
        PageAdapter adapter = audioModel;
        return adapter != null ? adapter.getActiveFragment() : null;
    }

    private void refreshActivePage() {
        PageFragment page = getActivePage();
        if (page != null) {
            page.refreshAudio();
        }
    }

    static CustomViewPager getSecondPager(AudioFragment fragment) {
        return fragment.secondaryPager;
    }

    static void onPageChangedRefresh(AudioFragment fragment) {
        fragment.onPageChanged();
    }

    private void addTextBar(TextBar bar, boolean overlay) {
        View view = bar.getView();
        ViewGroup group;
        if (overlay) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
            // 81 is Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, which pins an overlay bar to the
            // bottom of the content frame. Otherwise the bar is stacked in the bars layout.
            params.gravity = 81;
            view.setLayoutParams(params);
            group = contentFrame;
        } else {
            view.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            group = getBarsLayout();
        }
        group.addView(view);
    }

    /**
     * Posted to the main looper, so the layout refresh runs on the UI thread after delay ms. The
     * runnable keeps the fragment referenced until it runs.
     */
    private void refreshLayoutDelayed(int delay) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioFragment.this.refreshLayout();
            }
        }, delay);
    }

    private PageFragment getNextPlayer() {
        PageAdapter adapter = pagerAdapter;
        return adapter != null ? adapter.getActiveFragment() : null;
    }

    private boolean isSettingsOptionEnabled() {
        return getAppSettings().isOptionEnabled();
    }

    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Analytics events are attached only when analytics are enabled and this is the player's first
     * play, and only if the book's collection and the track's audio file are known.
     */
    private void logAudioPlay(Bookmark track) {
        ActionListener player = track.getPlayback();
        if (getAppSettings().getAnalyticsSettings().isEnabled() && player.isFirstPlay()) {
            BibleNavigator session = getSession();
            BookModel book = session.getSelectedChapter();
            Book collection = session.getBookFor(book);
            AudioFile audioFile = track.getAudioFile();
            if (collection != null && audioFile != null) {
                String bookCol = collection.getId();
                EditSession page = getCurrentPage();
                AudioSource source = getAudioSource(audioFile);
                String damId;
                if (source != null) {
                    damId = source.getDamId();
                } else {
                    damId = "";
                }
                // damId falls back to the file name when there is no source or its id is empty.
                if (StringUtils.isEmpty(damId)) {
                    damId = audioFile.getName();
                }
                String access = getAudioSources().isRemote(source) ? "server" : "local";
                String bookAbbrev;
                // Books without an abbreviation report their name instead.
                if (book.hasAbbreviation()) {
                    bookAbbrev = book.getAbbreviation();
                } else {
                    bookAbbrev = book.getName();
                }
                AnalyticsEventAudioPlay play = new AnalyticsEventAudioPlay();
                play.withAttribute("damId", damId).withAttribute("access", access).withAttribute("bookCol", bookCol)
                        .withAttribute("bookId", book.getId()).withAttribute("bookAbbrev", bookAbbrev)
                        .withAttribute("chapter", page.getChapterId());
                AnalyticsEventAudioDuration duration = new AnalyticsEventAudioDuration();
                duration.withAttribute("damId", damId).withAttribute("bookCol", bookCol).withAttribute("bookId", book.getId())
                        .withAttribute("bookAbbrev", bookAbbrev).withAttribute("chapter", page.getChapterId());
                player.getAnalytics().setPlayEvent(play).setDurationEvent(duration);
            }
        }
    }

    static LinearLayout getPagerContainer(AudioFragment fragment) {
        return fragment.pagerContainer;
    }

    static void onSelectionChanged(AudioFragment fragment, TextSelection selection) {
        fragment.playSelection(selection);
    }

    private void chainNextPlayer(PlayerHolder holder, Bookmark next) {
        Bookmark current = holder.activePlayer();
        if (current != null) {
            try {
                // The next player is linked only while the current one is playing. The chained
                // flag then tells onTrackCompleted not to prepare the next track again.
                if (current.getPlayback().isPlaying()) {
                    current.getPlayback().getMediaPlayer().setNextMediaPlayer(next.getPlayback().getMediaPlayer());
                    current.setChained(true);
                }
            } catch (Exception e) {
                Log.e("Audio", "Failed to set next audio player");
            }
        }
    }

    private void updateLayoutDelayed(int delay) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioFragment.this.updateLayout();
            }
        }, delay);
    }

    /**
     * 1 when no page is selected.
     */
    private static int getSelectedPageNumber(BibleNavigator session) {
        return session.getSelectedPage() != null ? session.getSelectedPage().getNumber() : 1;
    }

    private boolean isPreviousAudioReady() {
        ActionListener player = getPreviousPlaylist();
        return player != null && PlayerHolder.isPlayable(player);
    }

    /**
     * Both adapters are released and cleared before the views are removed. Without a container
     * nothing is touched.
     */
    private void clearPagers() {
        if (pagerContainer != null) {
            PageAdapter primaryAdapter = audioModel;
            if (primaryAdapter != null) {
                primaryAdapter.release();
                audioModel = null;
            }
            PageAdapter secondaryAdapter = pagerAdapter;
            if (secondaryAdapter != null) {
                secondaryAdapter.release();
                pagerAdapter = null;
            }
            pagerContainer.removeAllViews();
            primaryPager = null;
            secondaryPager = null;
        }
    }

    private void resetPanes() {
        // The secondary pager gets a weight of 1 before resizePane recomputes the panes.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) secondaryPager.getLayoutParams();
        layoutParams.weight = 1.0f;
        secondaryPager.setLayoutParams(layoutParams);
        resizePane();
    }

    static View getCorner3(AudioFragment fragment) {
        return fragment.corner3;
    }

    static void onSelectionPlayClicked(AudioFragment fragment) {
        fragment.playTextSelection();
    }

    /**
     * Completion handler that advances to the next track, continues to another page or book,
     * repeats, or stops, depending on what the player holds and on the repeat mode.
     */
    private void onTrackCompleted() {
        PlayerHolder holder = getPlayer();
        Bookmark finished = holder.activePlayer();
        if (finished != null) {
            holder.setElapsed(holder.getElapsed() + finished.getDuration());
        }
        // The finished track's duration is added to the elapsed total before moving on, so startAt
        // gets the position where the next track begins, e.g. 90000 ms after a first track of
        // 90000 ms.
        holder.moveToNext();
        if (holder.isActive()) {
            holder.startAt(holder.getElapsed());
            Bookmark next = holder.activePlayer();
            // A prepared track starts at once. An unprepared one is prepared here only if the
            // finished track did not hand off to it through setNextMediaPlayer, because
            // MediaPlayer starts a chained next player by itself.
            if (next.isPrepared()) {
                startTrack(next);
            } else if (finished != null && !finished.isChained()) {
                prepareTrack(next, new CompletionCallback() {
                    @Override
                    public void onComplete() {
                        Bookmark track = AudioFragment.this.getPlayer().activePlayer();
                        if (track.needsDisplay()) {
                            AudioFragment.this.onTrackStarted(track);
                        }
                        invokeStartAudio(AudioFragment.this, null);
                    }
                });
            } else {
                startAudio(null);
            }
        } else if (isLastPage() && isPreviousAudioReady()) {
            continueAfterDelay(2000);
        } else {
            RepeatMode repeatMode = getRepeatModeValue();
            stopPlaybackTimer();
            releaseTracks();
            // Inside a set range that has no page, or names the selected page, continuing to the
            // next page becomes stopping at the end of the page, so playback stays within the
            // range.
            boolean hasRanges = getSession().hasPageRanges();
            int continued = 0;
            if (hasRanges) {
                RangeSelection range = getSession().getRanges().getCurrent();
                if (range.isSet()) {
                    ChapterRequest request = range.getReference();
                    // No selected page gives 0 here, while getSelectedPageNumber gives 1.
                    int pageNumber = getSession().getSelectedPage() != null ? getSession().getSelectedPage().getNumber() : 0;
                    if ((!request.hasPage() || request.getPageNumber() == pageNumber) && repeatMode == RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
                        repeatMode = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
                    }
                }
            }
            switch (repeatMode) {
                case REPEAT_PAGE:
                    rewindPage();
                    setAutoAdvance(false);
                    playPage(true);
                    break;
                case REPEAT_SELECTION:
                    repeatSelection();
                    break;
                case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE:
                    // On the last page the page is rewound first, even when no next book follows
                    // or the feature is off.
                    if (isLastPage()) {
                        rewindPage();
                        if (!hasNextBook() || !isFeatureEnabled("audio-goto-next-book")) {
                            break;
                        }
                        goToNextBook(true);
                    } else {
                        if (!getSession().hasNextChapter(getDisplayedBook())) {
                            break;
                        }
                        goToNextChapter(true, true);
                    }
                    // Only an actual move to another chapter or book sets continued. Every other
                    // path, including both repeat modes, ends with the toolbar set to PAUSED.
                    continued = 1;
                    break;
                default:
                    break;
            }
            if (continued == 0) {
                updateToolbarState(ActivityState.PAUSED);
            }
        }
    }
}
