package app.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.language.Language;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import app.access.BaseAccessActivity;
import app.audio.AudioPlayerManager;
import app.audio.NotificationActionListener;
import app.bible.navigation.BookModel;
import app.bible.navigation.Chapter;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.Phrase;
import app.config.PageTransition;
import app.controls.RepeatButton;
import app.controls.ToolbarView;
import app.main.LayoutIds;
import app.menu.MenuItemList;
import app.popup.ActionMenuPopup;
import app.render.LayoutMode;
import t8.TextSettings;
import util.StringUtils;
import app.views.PlayButton;
import app.views.TransitionView;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.sil.app.android.common.components.CustomViewPager;
import app.util.ColorUtils;
import app.playback.RepeatMode;
import android.animation.LayoutTransition;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import app.adapters.PageAdapter;
import app.audio.AudioMenuListener;
import app.audio.download.OnAudioEventListener;
import app.bible.navigation.AudioInfo;
import app.player.Player;
import app.bible.navigation.EditSession;
import app.bible.navigation.VerseRange;
import app.config.LayoutType;
import app.settings.PaneConfig;
import media.ActionListener;
import app.plan.view.PlanEntry;
import app.selection.TextSelection;
import app.settings2.AppSettings;
import css.CssRule;
import app.text.RefUtils;
import app.toolbars.RepeatModeListener;
import app.views.PagerScroller;
import java.util.AbstractCollection;
import java.util.Collections;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.BaseBundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import androidx.fragment.app.FragmentStatePagerAdapter;
import book.AudioContinuation;
import app.bible.navigation.Book;
import book.PageElement;
import common.CommonIcons;
import app.media.DialogListener;
import app.media.DialogListeners;
import app.audio.download.Bookmark;
import app.audio.download.AudioController;
import app.audio.download.VideoDownloadTask;
import config.UserPreferences;
import core.AppConfig;
import media.BorderImageSpec;
import app.model.DialogAction;
import model.DownloadMode;
import core.PlayButtonSize;
import core.PlayButtonStyle;
import navigation.ScrollTarget;
import app.playback.ActivityState;
import player.Base;
import player.PlayError;
import app.player.PrepareResult;
import app.access.ViewIds;
import app.settings.ReaderConfig;
import app.settings.Tab;
import app.settings.TabKind;
import app.settings.TabList;
import app.video.VideoItem;
import views.ColorButton;
import views.CompletionCallback;
import java.util.EnumSet;
import java.util.Iterator;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import app.access.StringIds;
import app.access.TextStyler;
import app.bars.TextBar;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.ChapterRequest;
import app.format.FormatSettings;
import app.format.VerseTextFormatter;
import app.ranges.RangeSelection;
import app.settings.SeekbarStyle;
import org.sil.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.sil.app.lib.common.analytics.AnalyticsEventAudioPlay;
import android.app.Activity;
import recording.AudioRecording;
import util.DownloadJob;
import util.TaskList;
import app.media.AlertDialog;
import app.media.DialogHost;
import storage.PathUtils;
import pager.PaneUtils;
import app.audio.download.PlaybackListener;
import app.audio.download.TaskListeners;
import app.player.MediaEvent;
import selection.SelectionList;
import settings.PlayerSettings;
import settings.PlayerSettingsProvider;
import text.TextOptions;
import app.common.MediaFile;
import app.model.ProgressMode;
import types.TransitionType;
import app.bible.navigation.PageTimer;
import widgets.ProgressListener;
import android.content.res.ColorStateList;
import android.net.Uri;
import app.access.MediaFileManager;
import app.audio.options.AudioRecordingListener;
import app.pages.VideoCallback;
import app.main.StepSizes;
import app.common.ChapterFilter;
import media.ContentSource;
import storage.AudioSaver;
import app.video.VideoItemEvent;
import java.util.Timer;
import java.util.TimerTask;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import androidx.core.content.res.ResourcesCompat;
import app.bible.navigation.AudioRequest;
import app.bible.navigation.Page;
import app.common.DownloadListener;
import app.common.ScrollController;
import app.media.FragmentIds;
import app.media.MediaDownload;
import app.panels.SlidePanel;
import app.player.DownloadedAudio;
import app.player.PlayerState;
import app.res.Icons;
import app.text.ScrollEvent;
import app.verses.VerseIndex;
import android.content.res.Configuration;
import java.io.File;
import android.view.animation.AnimationSet;
import app.R;
import app.audio.download.DownloadJobListener;
import app.bible.navigation.BookType;
import app.media.TimingMode;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Besides being a reader fragment, it is given to the primary pager of two panes through
 * setSizeChangedListener, so onPagerLayout repositions the separator after each layout. It is also
 * the audio focus listener: requestAudioFocus and abandonAudioFocus register and unregister this
 * same object, and onAudioFocusChange pauses playback when focus is lost.
 */
public class AudioFragment extends BaseReaderFragment implements CustomViewPager.PagerLayoutListener,
        AudioManager.OnAudioFocusChangeListener {
	private static final String TAG = "AB-Audio";
	private float dragStartY;
	/**
	 * The ViewPager field reached by reflection in setupPager; it is given a PagerScroller so that
	 * page changes can be animated over a chosen duration instead of the pager's default.
	 */
	private Field scrollerField;
	private long dragStartTime;
	private float lastTouchY;
	private float lastTouchX;
	private TextView titleLabel;
	private PlayButton playButton;
	private AppCompatImageButton barButton0;
	private AppCompatImageButton barButton3;
	private String lastBookId;
	private AppCompatImageButton barButton2;
	private AppCompatImageButton barButton1;
	private AppCompatImageButton barButton5;
	private AppCompatImageButton barButton4;
	private AppCompatImageButton optionsButton;
	/**
	 * The repeat-mode button of the docked controls. Its mode is only the default used when no
	 * "repeat-mode" setting is stored. The compact overlay bar never creates it, so it stays null
	 * there and getRepeatModeValue falls back to continuing to the next page.
	 */
	private RepeatButton audioOptions;
	private AppCompatImageButton previousButton;
	private AppCompatImageButton nextButton;
	private AppCompatImageButton speedButton;
	private AppCompatImageButton volumeButton;
	private AppCompatImageButton shareButton;
	private AppCompatImageButton skipBackButton;
	private AppCompatImageButton skipForwardButton;
	private AppCompatImageButton downloadButton;
	private TextView hintLabel;
	private TextView statusLabel;
	private TabLayout tabLayout;
	private SeekBar seekBar;
	private TextView chapterLabel;
	private BookModel currentBook;
	private View contentView;
	private View separatorView;
	private TransitionView transitionView;
	private int selectedIndex = -1;
	private boolean isFirstLayout = true;
	private int scrollOffset = 0;
	/**
	 * Runnable of the ticker thread that is posting progress. startProgressTicker replaces it and
	 * stopProgressTicker stops and clears it, while stopPlaybackTimer only asks it to stop and
	 * leaves the reference set.
	 */
	private ProgressTicker audioTask = null;
	/**
	 * The timed phrase last highlighted. syncTextWithAudio compares it by identity to decide
	 * whether the highlight must move, and the step, skip and repeat methods read and set it as
	 * the playback position in phrase terms. Null means no phrase yet, so a forward step plays the
	 * page's first phrase.
	 */
	private Phrase currentPhrase = null;
	/**
	 * The host activity, taken in onAttach. The primary pager's listener passes it each page
	 * selection except while changingPage is set, and syncPane1Page calls it directly after moving
	 * the primary pager.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = null;
	private ChapterFragment.ViewState viewState = null;
	/**
	 * Main-thread handler for hiding the hint, delayed layout passes and posted download results.
	 * showRepeatMode and cancelPendingPlayback remove every callback and message queued on it, so
	 * anything posted here can be dropped by those calls. Runnables posted through a separate new
	 * Handler are not affected.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Primary pager position last selected or synced; advancePages refreshes the pages on either
	 * side of it.
	 */
	private int currentPageIndex = 0;
	private boolean isLoading = false;
	private boolean separatorDragging = false;

	// Message 0 updates the timer, 1 the state and 2 the player state
	private final Handler playingHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			int what = message.what;
			// The what codes come from ProgressTicker on its own thread. Sending them through this
			// main-looper handler lets the three updates touch views. Values other than 0, 1 and 2
			// are ignored.
			if (what != 0) {
				if (what != 1) {
					if (what == 2) {
						AudioFragment.updatePlayerState(AudioFragment.this);
					}
				} else {
					AudioFragment.invokeUpdateState(AudioFragment.this);
				}
			} else {
				AudioFragment.updateTimer(AudioFragment.this);
			}
		}
	};
    /**
     * The scroller installed by setupPager. Each setupPager call replaces it, so in two panes
     * setScrollDuration reaches only the scroller of the pager that was set up last, the secondary
     * one.
     */
    private PagerScroller pagerScroller;
    private LinearLayout bottomBar;
    private float dragY;
    private LinearLayout topBar;
    private View dividerHandle;
    private TextView headerText;
    private View dividerArrowBefore;
    private AppCompatImageButton toolButton;
    private String lastReference;
    private TextSelection textSelection;
    private AppCompatImageButton rightButton;
    private LinearLayout bottomBar2;
    private TextView timeText;
    private TextView durationText;
    private TextBar mainBar;
    private TextBar textSelectBar;
    /**
     * True once hideBars has started the slide-out animations. The bars stay VISIBLE and only look
     * hidden because of fillAfter, so showBars clears the animations and resets this flag; while
     * it is set, hideBars does nothing.
     */
    private boolean barsHidden = false;
	/**
	 * Primary pager height (or width when the panes sit side by side), saved by swapPanels before
	 * it collapses a pane. A tap on the separator while seeking or buffering resizes the panes
	 * back to it.
	 */
	private int pendingPaneIndex;
	private Field mediaButtonField;
	/**
	 * elapsedRealtime of the last touch-down on the separator; the touch listener uses it to tell
	 * a tap, under 175 ms, from a drag.
	 */
	private long lastSeekMillis;
	/**
	 * Y of the last touch-down on the separator. setDragStartY writes it and getTouchStartY reads
	 * it back for the tap test.
	 */
	private float dragOffset2;
	private FrameLayout contentFrame;
	private AppCompatImageButton barButton;
	private String pendingText;
	private AppCompatImageButton sideButton;
	private AppCompatImageButton menuButton;
	private AppCompatImageButton closeButton;
	private AppCompatImageButton notesButton;
	private AppCompatImageButton textOnImageButton;
	private AppCompatImageButton highlightButton;
	private AppCompatImageButton bookmarkButton2;
	private AppCompatImageButton audioButton;
	private TextView titleView2;
	private String bookId;
	/**
	 * Which pane's page counts as current: 0 for the primary pane, anything above 0 for the
	 * secondary. It decides getCurrentFragment and getActiveCollection, and only setViewMode
	 * changes it.
	 */
	private int currentPage = 0;
	private ChapterFragment.OnSelectedTextListener audioBookListener = null;
	/**
	 * Last scroll target sent to the primary pane's page by scrollToTarget; a later request for
	 * the same target is skipped.
	 */
	private ScrollTarget pendingPlayer = null;
	/**
	 * Last scroll target sent to the secondary pane's page by scrollToTarget; a later request for
	 * the same target is skipped.
	 */
	private ScrollTarget activePlayer = null;

    /**
     * Adapter of the secondary pager in two-pane mode; it stays null with a single pane, and
     * clearPagers releases and clears it.
     */
    private PageAdapter pagerAdapter;
    private LinearLayout pagerContainer;
    private TextView titleView;
    private AppCompatImageButton backButton;
    private String currentBookName;
    private AppCompatImageButton bookmarkButton;
    private AppCompatImageButton repeatSelectionButton;
    private TextView statusText;
    private View headerView;
    private CustomViewPager primaryPager;
    private CustomViewPager secondaryPager;
    /**
     * Adapter of the primary pager. Most page lookups (getCurrentPlayer, refreshPage, preloadPage)
     * go through it. clearPagers releases it and sets it to null until initLayout builds a new
     * one.
     */
    private PageAdapter audioModel;
    private final AudioPlayerManager audioPlayerManager = new AudioPlayerManager();
    /**
     * Chapter position computed once by getChapterPosition, with one extra slot for an intro page;
     * -1 until it is first computed.
     */
    private int cachedChapterIndex = -1;
    /**
     * When false, resumePlaylist refuses to play (isAudioBlocked) and the play button hides while
     * audio plays. togglePlayPause and applyPlayMode set it true before acting.
     */
    private boolean allowPlay = true;
    /**
     * Read as isTopBarPinned, which keeps hideBars from sliding the top bar away. showAudioBar
     * acts only while it is set and leaves it equal to whether audio plays. The PAUSED and docked
     * PLAYING bar states, hidePlayer and removeOverlayViews clear it.
     */
    private boolean headerVisible = false;


    /**
     * Thresholds in pixels, compared with measured pager sizes: a pager under 30 px high in
     * portrait, or under 30 px wide when editable, counts as too small.
     */
    private static final int TWO_PANE_MIN_HEIGHT = 30;
    private static final int MIN_SCREEN_HEIGHT_LANDSCAPE = 30;
    /**
     * Separator handle sizes in dp, used when the "ui.pane-separator-handle" style gives none or a
     * value of 0 or less. The line width default applies to "ui.pane-separator-line" in the same
     * way.
     */
    private static final int PAN_SEPARATOR_DEFAULT_HEIGHT = 60;
    private static final int PAN_SEPARATOR_DEFAULT_WIDTH = 12;
    private static final int PAN_SEPARATOR_LINE_DEFAULT_WIDTH = 2;
    /**
     * Default wait in ms before a selection replays, used when "audio-repeat-selection-wait-time"
     * is not configured.
     */
    private static final int REPEAT_SELECTION_WAIT_TIME = 2000;
    /**
     * Source names of the current repeat selection. updateRepeatSelectionHistory replaces it with
     * a list of one name whenever the resolved name is missing from it.
     */
    private SelectionList phraseHighlighter;
    private float dragStartX;
    /**
     * Raw touch-down coordinate minus the primary pager's size at that moment. A move then gives
     * the new pane size as the raw coordinate minus this offset.
     */
    private float dragOffset;
    private View endEdgeHandle;
    /**
     * Primary and secondary players whose states refreshAudioState and pausePlayback consult. A
     * null player counts as OFF, and clearViews sets both to null.
     */
    private ActionListener audioPanel;
    private ActionListener audioPanel2;
    private TextView seekValue;
    private TextView seekStatus;
    /**
     * True while onCreateView or onConfigurationChanged rebuilds the views. updateToolbarState
     * then does not schedule the overlay bar to slide away in the PLAYING state.
     */
    private boolean configChanging = false;
    private AppCompatImageButton barButton6;
    private AppCompatImageButton barButton7;

    static final String LOG_TAG = "AB-Audio";
    private static final String TAB_NAME = "ui.book.tabs";
    private AppCompatImageButton repeatButton;
    private TextView titleText;
    /**
     * Speech text last highlighted when the audio is speech without timings. It is compared with
     * equals, so the same text is not highlighted again on every tick.
     */
    private String currentSegmentId = null;
    /**
     * Shared flag, read as isAutoAdvance, hasProgressPending and isSeekInProgress. onCreateView
     * sets it from "book-swipe-between-books"; setAutoAdvance and openTrack change it later. It
     * changes how getVerseIndex counts pages, stops seekToStartPosition from using the seek bar,
     * and makes a separator tap restore the saved pane size.
     */
    private boolean isSeeking = false;
    private float dragStart;
    private String pendingReference;
    private AppCompatImageButton previousPageButton;
    private AppCompatImageButton nextPageButton;
    private AppCompatImageButton textButton;
    private TextView subtitleView;
    private SlidePanel contentsPanel;
    private SlidePanel optionsPanel;
    private Book book;
    private View resizeHandle;

    // True while the main pager is moved to the current page.
    private boolean changingPage = false;

    /**
     * The host activity as audio event listener, taken in onAttach; showCurrentPage tells it the
     * collection after each move, and getListF returns it for the back button and the audio
     * settings menu.
     */
    private OnAudioEventListener audioBook = null;

	/**
	 * Builds a player from the shared AudioPlayerManager, gives it the app's player settings and
	 * the completion listener that moves the playlist on, then sets the manager's notification
	 * listener so that the notification's play and pause actions toggle playback as the play
	 * button does. Each call sets that listener again.
	 */
	private ActionListener createPlayerController() {
		AudioPlayerManager playerManager = getAudioPlayerManager();
		ActionListener player = playerManager.createPlayer(getContext());
		applyPlayerSettings(player);
		attachPlayerListeners(player);
		playerManager.setNotificationListener(new NotificationActionListener() {
			@Override
			public void onAction(String action) {
				if (action.equals("androidx.media3.ui.notification.play")
						|| action.equals("androidx.media3.ui.notification.pause")) {
					AudioFragment.accessTogglePlayback(AudioFragment.this);
				}
			}
		});
		return player;
	}

	private int getVolumeIconId() {
		return StringIds.volume;
	}

	/**
	 * Play button handler. A prepared track of this page's audio is resumed, and without one the
	 * page's audio is queued and prepared. Pressing while playing pauses. In any other state, such
	 * as PREPARING, a press does nothing.
	 */
	private void togglePlayPause() {
		ActivityState audioState = playButton.getAudioState();
		// Clears any block left by setResumePlayback(false), so resumePlaylist will not refuse to
		// play.
		setAllowPlay(true);
		switch (audioState) {
			case PAUSED:
				{
					Player playlist = getPlayer();
					Bookmark track = playlist.activePlayer();
					// A track of another page's audio, as after another chapter is opened, is not
					// resumed: the page plays its own audio.
					boolean isPrepared = track != null && track.isPrepared()
							&& track.getAudioInfo() == getAudioInfo(getPlaybackSection());
					// In repeat-selection mode the resolved source name is recorded before
					// playing, so that later repeats can find it.
					updateRepeatSelectionHistory();
					if (playlist.isPrepared() && isPrepared) {
						Log.i(TAG, "Play button pressed: audio already prepared");
						resumePlaylist(getPlayer().activePlayer());
						break;
					}
					Log.i(TAG, "Play button pressed: need to prepare audio");
					// No prepared track, or a track of another page's audio:
					// showAndInitialisePlayer with start set queues the page's files, prepares the
					// first and plays it once ready.
					preparePlayback(true);
					break;
				}
			case PLAYING:
				{
					Log.i(TAG, "Pause button pressed");
					stopPlayback();
					break;
				}
			default:
				break;
		}
	}

	/**
	 * Acts on the page's selected verses. For action 2 the audio is stopped first. The reference
	 * is read before the selection is cleared, because clearing would lose it; a non-null
	 * reference then starts the repeat-selection replay. The controls are refreshed even when
	 * there is no page.
	 */
	private void handleSelectionAction(int action) {
		ChapterFragment fragment = getCurrentChapterFragment();
		if (fragment != null) {
			if (action == 2) {
				prepareSelectionAction(action);
			}
			ChapterRequest reference = fragment.getSelectedReference();
			fragment.clearSelection();
			startSelectionPlayback(reference, action);
		}
		refreshUi();
	}

	/**
	 * Sets the font size of the pages on either side of the pager's current item, which the pager
	 * keeps alive alongside the current one. With three pages and item 0, only item 1 is updated.
	 * The local currentPage hides the field of the same name.
	 */
	private void updateAdjacentPages(CustomViewPager pager, int value) {
		if (pager != null) {
			PageAdapter adapter = (PageAdapter) pager.getAdapter();
			int currentPage = pager.getCurrentItem();
			if (currentPage > 0) {
				updatePageAt(pager, currentPage - 1, value);
			}
			if (adapter != null && currentPage < adapter.getCount() - 1) {
				currentPage++;
				updatePageAt(pager, currentPage, value);
			}
		}
	}

	/**
	 * Builds the transport row: the play button and six bar buttons whose two numbers are left and
	 * right margins in pixels. A click is ignored until the primary pager has an adapter.
	 * Otherwise it sends the button's index to applyPlayMode, where 0 plays from the start, 1 and
	 * 2 step a phrase, 3 moves to the next chapter, and 4 and 5 skip within the audio, except in
	 * single-file stories, where advanceTrack handles the index.
	 */
	private void addControlButtons(LinearLayout parent) {
		setupPlayButton();
		barButton0 = createIconButton(getSkipIconId(), 0, 1);
		barButton1 = createIconButton(getPlayIconId(), 2, 2);
		barButton2 = createIconButton(getRewindIconId(), 2, 2);
		barButton3 = createIconButton(getRepeatIconId(), 1, 0);
		barButton5 = createIconButton(getVolumeIconId(), 0, 1);
		barButton4 = createIconButton(getShareIconId(), 0, 1);

		// Row order from left to right: barButton0, barButton4, barButton1, the play button,
		// barButton2, barButton5, barButton3. updateStepButtons later hides the phrase or the skip
		// buttons depending on whether the audio has timings.
		List<ImageButton> buttons = new ArrayList<>();
		buttons.add(barButton0);
		buttons.add(barButton4);
		buttons.add(barButton1);
		buttons.add(playButton);
		buttons.add(barButton2);
		buttons.add(barButton5);
		buttons.add(barButton3);

		for (ImageButton button : buttons) {
			parent.addView(button);
		}

		barButton0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AudioFragment.isPagerReady(AudioFragment.this)) {
					AudioFragment.accessOnBarButtonClicked(AudioFragment.this, 0);
				}
			}
		});
		barButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AudioFragment.isPagerReady(AudioFragment.this)) {
					AudioFragment.accessOnBarButtonClicked(AudioFragment.this, 1);
				}
			}
		});
		barButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AudioFragment.isPagerReady(AudioFragment.this)) {
					AudioFragment.accessOnBarButtonClicked(AudioFragment.this, 2);
				}
			}
		});
		barButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AudioFragment.isPagerReady(AudioFragment.this)) {
					AudioFragment.accessOnBarButtonClicked(AudioFragment.this, 3);
				}
			}
		});
		barButton4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AudioFragment.isPagerReady(AudioFragment.this)) {
					AudioFragment.accessOnBarButtonClicked(AudioFragment.this, 4);
				}
			}
		});
		barButton5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AudioFragment.isPagerReady(AudioFragment.this)) {
					AudioFragment.accessOnBarButtonClicked(AudioFragment.this, 5);
				}
			}
		});
	}

	private int getRewindIconId() {
		return StringIds.rewind;
	}

	/**
	 * When the chapter has audio, a popup of share choices opens, anchored on the bottom bar. Each
	 * choice is added only when its collection flag allows it: text (id 100, with the formatted
	 * icon when the text settings are formatted), audio (101) and video (102), all handled in
	 * onMenuItemSelected. When the chapter has no audio, the selected text is shared directly if
	 * text sharing is allowed.
	 */
	private void showShareMenu() {
		AppConfig features = getActiveCollection().getConfig();
		Chapter chapter = getDisplayChapterSection().getChapter();
		if (chapter != null && chapter.hasAudio()) {
			MenuItemList items = new MenuItemList();
			if (features.getBoolean("bc-allow-share-text")) {
				TextSettings textSettings = getSession().getConfig().getTextSettings();
				items.add(100, textSettings != null && textSettings.isFormatted()
						? StringIds.shareTextFormatted : StringIds.shareText, translate("Share_Text"));
			}
			if (features.getBoolean("bc-allow-share-audio")) {
				items.add(101, StringIds.shareAudio, translate("Share_Audio"));
			}
			if (features.getBoolean("bc-allow-share-video")) {
				items.add(102, StringIds.shareVideo, translate("Share_Video"));
			}
			ActionMenuPopup popup = new ActionMenuPopup((BaseAccessActivity) getActivity(), getSession());
			popup.setStyleProvider(getStyler());
			popup.setTextProvider(getConfig());
			popup.show(items, 0, getBottomBarLayout());
		} else if (features.getBoolean("bc-allow-share-text")) {
			ChapterFragment fragment = getCurrentChapterFragment();
			if (fragment != null) {
				fragment.shareSelectedText();
			}
		}
	}

	/**
	 * Picks the page transition. An audio book with "page-transitions" on gets FADE while playing
	 * and SLIDE_OVER otherwise; every other book gets SLIDE. Only the transformer last stored in
	 * transitionView changes, which in two panes is the secondary pager's.
	 */
	private void updateTransitionStyle(ActivityState state) {
		if (transitionView != null) {
			PageTransition defaultTransition = PageTransition.SLIDE;
			PageTransition transition = hasPageTransitions() && BookModel.isAudioBook(getCurrentBook())
					? state == ActivityState.PLAYING ? PageTransition.FADE : PageTransition.SLIDE_OVER
					: defaultTransition;
			transitionView.setTransition(transition);
		}
	}

	/**
	 * Completion listener for tracks found in the playlist. The finished player is detached from
	 * its track and released, and if the track had been prepared, restartAudio runs, which seeks
	 * the queued player to 0 and resumes it if it was playing. With no playlist the player is just
	 * released; a player that is not in the playlist is left as it is.
	 */
	private ActionListener.CompletionListener createTrackCompletionListener() {
		return new ActionListener.CompletionListener() {
			@Override
			public void onComplete(ActionListener player) {
				Player playlist = AudioFragment.this.getPlayer();
				if (playlist != null) {
					Bookmark track = playlist.findTrack(player);
					if (track != null) {
						boolean wasPrepared = track.isPrepared();
						track.setPlayer(null);
						player.release();
						if (wasPrepared) {
							AudioFragment.accessRestartPlayback(AudioFragment.this);
						}
					}
				} else {
					player.release();
				}
			}
		};
	}

	private int getSkipIconId() {
		return StringIds.skip;
	}

	/**
	 * Locking the adapter and the pager together keeps the primary pane on its page while the
	 * secondary pane shows a page that has no counterpart.
	 */
	private void lockPane1Swipe() {
		audioModel.setLocked(true);
		primaryPager.setSwipeable(false);
	}

	/**
	 * Swiping is allowed only for a book with more than one chapter that is not just an intro; a
	 * null book cannot be swiped.
	 */
	private void setPagerSwipeable(CustomViewPager pager, BookModel book) {
		pager.setSwipeable(book != null && !BookModel.isSingleChapter(book) && !book.isIntroOnly());
	}

	/**
	 * Previous-chapter button with 0 and 10 px margins. The move passes isPlaying as start, so
	 * audio keeps playing on the previous chapter if it was playing when the button was pressed.
	 */
	private ImageButton createPreviousButton() {
		previousButton = createIconButton(StringIds.previous, 0, 10);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AudioFragment.this.moveToPrevious(isPlaying(), false);
			}
		});
		return previousButton;
	}

	/**
	 * A stored "repeat-mode" setting wins. The repeat button's mode, or
	 * REPEAT_OFF_CONTINUE_TO_NEXT_PAGE when there is no button, is only the default id used when
	 * nothing is stored.
	 */
	private RepeatMode getRepeatModeValue() {
		RepeatButton repeatButton = audioOptions;
		RepeatMode defaultMode = repeatButton != null ? repeatButton.getRepeatMode() : RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
		return RepeatMode.fromId(getSettings().getString("repeat-mode", defaultMode.getId()));
	}

	private void lockPane2Swipe() {
		pagerAdapter.setLocked(true);
		secondaryPager.setSwipeable(false);
	}

	/**
	 * After the secondary pager settles, brings the primary pager to the matching page;
	 * getLinkedPageIndex also selects the matching book in the primary collection. When a page is
	 * found, swiping is unlocked. Unless a page change is already under way, the pager jumps there
	 * without animation, the page relays out and restores its scroll, and the activity is told of
	 * the selection. With no match the primary pane is locked.
	 */
	private void syncPane1Page() {
		int pageIndex = resolveStartPosition(secondaryPager.getCurrentItem());
		if (pageIndex >= 0) {
			primaryPager.setSwipeable(true);
			audioModel.setLocked(false);
			if (!changingPage) {
				primaryPager.setCurrentItem(pageIndex, false);
				ChapterFragment fragment = audioModel.getCurrentFragment();
				if (fragment != null) {
					fragment.updateLayout();
					if (fragment.isLoaded()) {
						fragment.restoreScrollPosition();
					}
				}
				pageChangeListener.onPageSelected(pageIndex);
			}
			currentPageIndex = pageIndex;
		} else {
			lockPane1Swipe();
		}
	}

	private ImageButton createNextButton() {
		nextButton = createIconButton(StringIds.next, 0, 10);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AudioFragment.this.moveToNext(isPlaying(), false);
			}
		});
		return nextButton;
	}

	/**
	 * Background style for a pager: "ui.pane1" or "ui.pane2" in two panes, "ui.background"
	 * otherwise.
	 */
	private String getPagerStyleName(CustomViewPager pager) {
		return getConfig().getLayout() == LayoutMode.TWO_PANE
				? pager == primaryPager ? "ui.pane1" : "ui.pane2"
				: "ui.background";
	}

	private void hideToolbar(ToolbarView toolbar) {
		if (toolbar != null) {
			toolbar.getView().setVisibility(View.GONE);
		}
	}

	/**
	 * When "audio-repeat-mode-hint" is on, shows the repeat mode's name in the hint label for 1.5
	 * s. The text key is "Audio_" plus the mode id with hyphens turned into underscores, so an id
	 * "a-b" looks up "Audio_a_b". Font, style and background come from "ui.bar.audio.hint.text".
	 */
	private void showRepeatMode(RepeatMode repeatMode) {
		if (hintLabel != null && getConfig().isEnabled("audio-repeat-mode-hint")) {
			// Removes every callback and message on mainHandler, not only an earlier hide, so the
			// previous hint's timer cannot hide this one early.
			mainHandler.removeCallbacksAndMessages(null);
			String hint = translate("Audio_" + repeatMode.getId().replace("-", "_"));
			hintLabel.setText(hint);
			Typeface typeface = getViewHelper().getTypeface(getConfig(), "ui.bar.audio.hint.text", getActivity());
			getViewHelper().applyTextStyle(getConfig(), hintLabel, "ui.bar.audio.hint.text", typeface);
			String backgroundColor = getConfig().getStyleValue("ui.bar.audio.hint.text", "background-color");
			if (StringUtils.isNotEmpty(backgroundColor)) {
				hintLabel.setBackgroundColor(Color.parseColor(backgroundColor));
			}
			hintLabel.setVisibility(View.VISIBLE);
			Runnable hideHint = new Runnable() {
				@Override
				public void run() {
					AudioFragment.accessHintLabel(AudioFragment.this).setVisibility(View.GONE);
				}
			};
			mainHandler.postDelayed(hideHint, 1500L);
		}
	}

	/**
	 * Moves the secondary pager to the page of the partner book whose number matches the chapter
	 * number of the selected page, unlocking the pane, relaying the page out and restoring its
	 * scroll. With no selected chapter or no matching page, the secondary pane is locked instead.
	 */
	private void syncPane2Page(boolean smoothScroll) {
		BookModel book = getPane2Book();
		Chapter chapter = getSelectedChapter();
		int pageIndex;
		if (chapter != null) {
			pageIndex = getPageIndex(book, chapter.getNumber());
		} else {
			pageIndex = -1;
		}
		if (pageIndex >= 0) {
			secondaryPager.setSwipeable(true);
			pagerAdapter.setLocked(false);
			secondaryPager.setCurrentItem(pageIndex, smoothScroll);
			ChapterFragment fragment = pagerAdapter.getCurrentFragment();
			if (fragment != null) {
				fragment.updateLayout();
				if (fragment.isLoaded()) {
					fragment.restoreScrollPosition();
				}
			}
		} else {
			lockPane2Swipe();
		}
	}

	/**
	 * Creates the settings (speed) button. Its width wraps and its height is the icon size plus
	 * half the gap up to the standard button size: with 24 dp icons and 48 dp buttons at density
	 * 2, that is 48 + (96 - 48) / 2 = 72 px. Returns null when the fragment has no activity.
	 */
	private AppCompatImageButton createSettingsButton(int marginStart, int marginEnd) {
		FragmentActivity activity = getActivity();
		AppCompatImageButton button;
		if (activity != null) {
			button = new AppCompatImageButton(activity);
			int iconSize = dpToPx(24);
			int padding = dpToPx(12);
			layoutButton(button, marginStart, marginEnd, -2, iconSize + (getButtonSizePx() - iconSize) / 2, 0);
			styleButton(button, getDefaultIconId(), Color.GRAY);
			applyButtonDefaults(button);
			button.setPadding(padding, 0, padding, 0);
		} else {
			button = null;
		}
		return button;
	}

	/**
	 * While currentBook is null, which is how it starts, the session's selected book is returned
	 * on every call.
	 */
	protected BookModel getCurrentBook() {
		if (shouldFollowSelectedBook()) {
			return getSelectedBook();
		}
		if (currentBook == null) {
			currentBook = getSelectedBook();
		}
		return currentBook;
	}

	private void highlightPhrase(Phrase phrase, int duration) {
		if (phrase != null) {
			highlightPhraseById(phrase.getId(), duration);
		}
	}

	/**
	 * Asks the current page to refresh its scroll 100 ms later, after the theme change has reached
	 * its views.
	 */
	private void scheduleFocusRestore() {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				ChapterFragment fragment = AudioFragment.accessChapterFragment(AudioFragment.this);
				if (fragment != null) {
					fragment.refreshScroll();
				}
			}
		}, 100L);
	}

	private void resetSeparatorColors() {
		applySeparatorColors(false);
	}

	/**
	 * Creates the play button with 14 and 10 px margins; its click goes through togglePlayPause.
	 */
	private void setupPlayButton() {
		playButton = createPlayButton(14, 10);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AudioFragment.accessTogglePlayback(AudioFragment.this);
			}
		});
	}

	/**
	 * Section for the collection's selected page. When the collection's tab selects a parallel
	 * book (a span above 0), the session gives the page at that index instead of the plain
	 * selected page.
	 */
	private ChapterSection getChapterSection(Book collection) {
		BookModel book = getCurrentBook();
		EditSession chapter = getSession().getSelectedPage();
		int span = resolveChapterSpan(getChapterSpan(collection));
		return span > 0 ? getSession().getPageAtIndex(collection, book, (Page) chapter, span) : new ChapterSection(collection, book, chapter);
	}

	/**
	 * Highlights a phrase or text element on the audio page in the "highlighting" background
	 * colour, flashing when "audio-highlight-phrase" is on. The page first gets bottom padding
	 * equal to the measured audio bar height while the bar is visible, so a highlighted line near
	 * the bottom is not covered.
	 */
	private void highlightPhraseById(String phraseId, int duration) {
		ChapterFragment fragment = getAudioChapterFragment();
		if (fragment != null) {
			boolean isFlashing = getConfig().isEnabled("audio-highlight-phrase");
			String highlightColor = getConfig().getStyleValue("highlighting", "background-color");
			fragment.setBottomPadding(isAudioBarVisible() ? bottomBar.getMeasuredHeight() : 0);
			fragment.highlightPhrase(phraseId, highlightColor, duration, isFlashing);
		}
	}

	private void showToolbar(ToolbarView toolbar) {
		if (toolbar != null) {
			toolbar.getView().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When highlighted, line and handle share one colour: white in the Dark theme, otherwise the
	 * action bar's top colour, falling back to dark grey. Grip colours never change.
	 * dividerHandle and both grips are assumed to exist whenever separatorView does.
	 */
	private void applySeparatorColors(boolean highlighted) {
		if (separatorView != null) {
			int highlightColor;
			if (highlighted) {
				if (getConfig().getTheme().equals("Dark")) {
					highlightColor = Color.WHITE;
				} else {
					highlightColor = ColorUtils.parseColorOr(getConfig().getStyleValue("ui.bar.action", "color-top"), Color.DKGRAY);
				}
			} else {
				highlightColor = Color.BLACK;
			}
			int lineColor = highlighted ? highlightColor : ColorUtils.parseColorOr(getConfig().getStyleValue("ui.pane-separator-line", "color"), Color.LTGRAY);
			separatorView.setBackgroundColor(lineColor);
			int handleColor = !highlighted ? ColorUtils.parseColorOr(getConfig().getStyleValue("ui.pane-separator-handle", "color"), Color.DKGRAY) : highlightColor;
			dividerHandle.setBackgroundColor(handleColor);
			int gripColor = ColorUtils.parseColorOr(getConfig().getStyleValue("ui.pane-separator-handle-grip", "color"), Color.WHITE);
			dividerArrowBefore.setBackgroundColor(gripColor);
			endEdgeHandle.setBackgroundColor(gripColor);
		}
	}

	/**
	 * Creates the repeat-mode button, sized like createSettingsButton, with a grey icon; null when
	 * there is no activity.
	 */
	private RepeatButton createTextButton(int marginStart, int marginEnd) {
		FragmentActivity activity = getActivity();
		RepeatButton button;
		if (activity != null) {
			button = new RepeatButton(activity);
			int iconSize = dpToPx(24);
			int padding = dpToPx(12);
			layoutButton(button, marginStart, marginEnd, -2, iconSize + (getButtonSizePx() - iconSize) / 2, 0);
			button.setIconColor(Color.GRAY);
			applyButtonDefaults(button);
			button.setPadding(padding, 0, padding, 0);
		} else {
			button = null;
		}
		return button;
	}

	private ChapterSection getChapterSection() {
		return getChapterSection(getActiveCollection());
	}

	/**
	 * Clears the highlighting on both pane pages, so a phrase highlighted in either is removed
	 * before the next one.
	 */
	private void clearHighlights() {
		ChapterFragment audioPage = getAudioChapterFragment();
		if (audioPage != null) {
			audioPage.clearHighlighting();
		}
		ChapterFragment otherPage = getOtherChapterFragment();
		if (otherPage != null) {
			otherPage.clearHighlighting();
		}
	}

	/**
	 * Before the primary pager is measured its height is 0, so the separator line is placed at
	 * half the screen height; afterwards it follows the primary pager's measured height.
	 */
	private void updateSeparatorPosition() {
		if (separatorView != null) {
			setSeparatorPosition(isLayoutComplete() ? primaryPager.getMeasuredHeight() : getDefaultSeparatorPosition());
		}
	}

	/**
	 * Builds the seek row of the docked bar: elapsed label, seek bar and duration label. The seek
	 * bar runs from 0 to 2000, so progress 500 is a quarter of the page. Only drags by the user
	 * seek, through seekToProgress, so progress set in code does not feed back into the player.
	 * The labels are kept as seekValue and durationText for updateProgressBar.
	 */
	private void createTimeLabels(LinearLayout parent) {
		TextView elapsedView = new TextView(getActivity());
		ViewGroup.MarginLayoutParams elapsedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		elapsedParams.setMargins(0, 0, 0, 0);
		elapsedView.setLayoutParams(elapsedParams);
		elapsedView.setPadding(dpToPx(12), dpToPx(3), dpToPx(8), dpToPx(3));
		elapsedView.setTextColor(Color.GRAY);
		parent.addView(elapsedView);

		seekBar = (SeekBar) LayoutInflater.from(getActivity()).inflate(LayoutIds.seekBar, null);
		LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, dpToPx(30));
		seekParams.weight = 1.0F;
		seekParams.setMargins(0, 0, 0, 0);
		seekBar.setLayoutParams(seekParams);
		seekBar.setMax(2000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser) {
					AudioFragment.accessSeekToProgress(AudioFragment.this, progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {}
		});
		parent.addView(seekBar);

		TextView durationLabel = new TextView(getActivity());
		ViewGroup.MarginLayoutParams durationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		durationParams.setMargins(0, 0, 0, 0);
		durationLabel.setLayoutParams(durationParams);
		durationLabel.setPadding(dpToPx(8), dpToPx(3), dpToPx(12), dpToPx(3));
		durationLabel.setTextColor(Color.GRAY);
		parent.addView(durationLabel);

		seekValue = elapsedView;
		durationText = durationLabel;
	}

	private ChapterSection getDisplayChapterSection() {
		return getChapterSection(getActiveCollection());
	}

	/**
	 * Plays the given neighbouring phrase or, when there is none, moves chapter. Direction 1 goes
	 * back and plays the previous chapter's last timed phrase; direction 2 goes forward and plays
	 * the next chapter's first. Any other direction with no phrase does nothing, and nothing plays
	 * when the move fails or the new chapter has no timings.
	 */
	private void playAdjacentPhrase(int direction, Phrase phrase) {
		// Drops every pending post on mainHandler, so a delayed layout pass or a posted download
		// result does not run after the step.
		cancelPendingPlayback();
		if (phrase != null) {
			playPhrase(getCurrentPlaylist(), phrase);
		} else {
			currentPhrase = null;
			Phrase target;
			if (direction != 1) {
				if (direction != 2) {
					return;
				}
				ChapterSection section = moveToNext(false, false);
				if (!ChapterSection.isValid(section)) {
					return;
				}
				AudioInfo text = getAudioInfo(section);
				if (text == null || !text.hasTimings()) {
					return;
				}
				target = text.getTimings().getFirst();
			} else {
				ChapterSection section = moveToPrevious(false, false);
				if (!ChapterSection.isValid(section)) {
					return;
				}
				AudioInfo text = getAudioInfo(section);
				if (text == null || !text.hasTimings()) {
					return;
				}
				target = text.getTimings().getLast();
			}
			playPhrase(getCurrentPlaylist(), target);
		}
	}

	/**
	 * Prepares a silent filler track and, once it is ready, seeks into it so that only the track's
	 * own duration is heard. With a 10000 ms player and a 4000 ms track the offset is 6000: the
	 * player seeks to 6000 and the playlist position moves back by 6000 to match. An offset of 0
	 * leaves the position alone, and a failing prepare is only logged.
	 */
	private void prepareSilentTrack(Bookmark track) {
		ActionListener player = track.getPlayer();
		attachPlayerListeners(player);
		player.setPrepareListener(new ActionListener.PrepareListener() {
			@Override
			public void onPrepared(ActionListener preparedPlayer) {
				Player playlist = AudioFragment.this.getPlayer();
				Bookmark currentTrack = playlist.activePlayer();
				currentTrack.markPrepared();
				long duration = preparedPlayer.getDuration();
				long offset = Math.max(0L, duration - currentTrack.getDuration());
				if (offset > 0L && offset < duration) {
					AudioFragment.accessSeekPlayer(AudioFragment.this, currentTrack.getPlayer(), offset);
					playlist.setPosition(playlist.getPosition() - offset);
				}
				AudioFragment.this.getCurrentPlaylist().play();
			}
		});
		try {
			player.prepare();
		} catch (Exception e) {
			Log.e("Audio", "Failed to prepare silent audio");
		}
	}

	/**
	 * With book audio, "audio-auto-play" on, playing allowed and nothing already playing, playback
	 * starts about 3 s later: 1 s for this post plus the 2 s delay inside playAfterDelay.
	 */
	private void scheduleAutoStart() {
		if (hasAudio() && isAutoPlayEnabled() && canAutoStart()) {
			Runnable starter = new Runnable() {
				@Override
				public void run() {
					AudioFragment.accessStartAutoPlay(AudioFragment.this, 2000);
				}
			};
			new Handler(Looper.getMainLooper()).postDelayed(starter, 1000L);
		}
	}

    // Places the two-pane divider handle and its two arrows at the given position and stores the pane size in percent.
    private void positionDivider(int position) {
        PaneConfig layout = getConfig().getLayouts().getLayout(LayoutMode.TWO_PANE);
        FrameLayout.LayoutParams handleParams = (FrameLayout.LayoutParams) dividerHandle.getLayoutParams();
        FrameLayout.LayoutParams beforeParams = (FrameLayout.LayoutParams) dividerArrowBefore.getLayoutParams();
        FrameLayout.LayoutParams afterParams = (FrameLayout.LayoutParams) endEdgeHandle.getLayoutParams();
        int handleLeft;
        int handleTop;
        int beforeLeft;
        int beforeTop;
        int afterTop;
        int afterLeft;
        if (isPortrait()) {
            handleLeft = contentFrame.getMeasuredWidth() / 2 - dividerHandle.getMeasuredWidth() / 2;
            handleTop = position - dividerHandle.getMeasuredHeight() / 2;
            beforeLeft = dividerHandle.getMeasuredWidth() / 2 + handleLeft - dividerArrowBefore.getMeasuredWidth() / 2;
            int gap = dividerArrowBefore.getMeasuredHeight() * 2;
            // The two arrows sit centred on the handle with a gap of twice an arrow's height
            // between them. For a 30 px handle at top 385 and 2 px arrows the gap is 4, the first
            // arrow's top is 396 and the second's 402.
            beforeTop = dividerHandle.getMeasuredHeight() / 2 + handleTop - dividerArrowBefore.getMeasuredHeight() / 2 - (dividerArrowBefore.getMeasuredHeight() + gap) / 2;
            afterTop = dividerArrowBefore.getMeasuredHeight() + beforeTop + gap;
            // Stored as a whole percentage of the frame, truncated: with a frame 1000 px tall and
            // the separator at 400 px this stores 40.
            int percent = position * 100 / contentFrame.getMeasuredHeight();
            layout.getProperties().setInt("size-portrait", percent);
            afterLeft = beforeLeft;
        } else {
            handleLeft = position - dividerHandle.getMeasuredWidth() / 2;
            handleTop = contentFrame.getMeasuredHeight() / 2 - dividerHandle.getMeasuredHeight() / 2;
            int center = dividerHandle.getMeasuredWidth() / 2 + handleLeft - dividerArrowBefore.getMeasuredWidth() / 2;
            int gap = dividerArrowBefore.getMeasuredWidth() * 2;
            beforeLeft = center - (dividerArrowBefore.getMeasuredWidth() + gap) / 2;
            afterLeft = gap + (dividerArrowBefore.getMeasuredWidth() + beforeLeft);
            beforeTop = dividerHandle.getMeasuredHeight() / 2 + handleTop - dividerArrowBefore.getMeasuredHeight() / 2;
            int percent = position * 100 / contentFrame.getMeasuredWidth();
            layout.getProperties().setInt("size-landscape", percent);
            afterTop = beforeTop;
        }
        // Gravity is cleared so that the margins alone place the three views within the frame.
        handleParams.gravity = Gravity.NO_GRAVITY;
        beforeParams.gravity = Gravity.NO_GRAVITY;
        afterParams.gravity = Gravity.NO_GRAVITY;
        handleParams.setMargins(handleLeft, handleTop, 0, 0);
        beforeParams.setMargins(beforeLeft, beforeTop, 0, 0);
        afterParams.setMargins(afterLeft, afterTop, 0, 0);
        dividerHandle.requestLayout();
        dividerArrowBefore.requestLayout();
        endEdgeHandle.requestLayout();
    }

    /**
     * Static accessors like this one let the anonymous listeners and the ticker reach the
     * fragment's private state; this one gives the primary adapter.
     */
    static PageAdapter pagerAdapterOf(AudioFragment fragment) {
        return fragment.audioModel;
    }

    static Book primaryCollectionOf(AudioFragment fragment) {
        return fragment.getFirstCollection();
    }

    /**
     * Builds the compact bar that lies over picture pages: play button, a seek bar spanning the
     * whole book, a time label, previous and next buttons, and the settings button when there is
     * an audio session. In a right-to-left layout the views are added in reverse order. Paddings
     * here are raw pixels.
     */
    private void buildCompactAudioBar(LinearLayout layout) {
        List views = new ArrayList<>();
        boolean rtl = isLayoutRtl();
        setupPlayButton();
        playButton.setPadding(20, 6, 12, 6);
        views.add(playButton);
        seekBar = new SeekBar(getActivity());
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, -1);
        seekParams.weight = 1.0F;
        seekParams.setMargins(0, 0, 0, 0);
        seekBar.setLayoutParams(seekParams);
        int padding = dp(12);
        seekBar.setPadding(padding, 6, padding, 6);
        seekBar.setMax(2000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    ChapterSection section = AudioFragment.playbackSectionOf(AudioFragment.this);
                    BookModel book = section.getBookModel();
                    EditSession chapter = section.getPage();
                    // Maps the drag to a time in the whole book and finds the page playing at that
                    // time: for a book of 600000 ms and progress 500 of 2000 the time is 150000
                    // ms. Landing on another page stops the audio, shows that page and leaves the
                    // controls paused; a drag within the current page does nothing.
                    EditSession target = book.findPage(book.getPageAtTime(book.getTotalDuration() * progress / bar.getMax()));
                    if (target != chapter) {
                        AudioFragment.this.stopAudio();
                        AudioFragment.goToChapter(AudioFragment.this, target);
                        AudioFragment.updatePlayingOf(AudioFragment.this, false);
                        AudioFragment.this.updatePlaybackState(ActivityState.PAUSED);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        views.add(seekBar);
        timeText = new TextView(getActivity());
        ViewGroup.MarginLayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeParams.setMargins(0, 0, 0, 0);
        timeText.setLayoutParams(timeParams);
        timeText.setPadding(20, 6, 24, 6);
        timeText.setTextColor(Color.WHITE);
        views.add(timeText);
        views.add(createPreviousButton());
        views.add(createNextButton());
        if (hasAudioSession()) {
            views.add(speedButton = createBarButton(getSettingsIcon(), 0, 1));
            speedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioFragment.getListF(AudioFragment.this).onShowAudioSettingsMenu(AudioFragment.getProjUiLang(AudioFragment.this));
                }
            });
        }
        if (rtl) {
            Collections.reverse(views);
        }
        for (View view : (List<View>) views) {
            layout.addView(view);
        }
    }

    /**
     * The session's first collection, or null when there is no session or it has no books.
     */
    private Book getFirstCollection() {
        BibleNavigator library = getSession();
        return library != null && !library.getBooks().isEmpty() ? (Book) library.getBooks().get(0) : null;
    }

    /**
     * Builds the colour panel on first use, then swaps it in for the main text-select bar.
     */
    private void showTextSelectBar() {
        if (textSelectBar == null) {
            buildTextSelectPanel();
            updateTextSelectBar();
        }
        hideBar(mainBar);
        showBar(textSelectBar);
    }

    /**
     * A null selection starts a fresh TextSelection over the page's selection source; a given
     * selection is stored and pushed into that source. The page reloads in both cases so its marks
     * show, even when there is no page fragment.
     */
    private void setTextSelection(TextSelection selection) {
        ChapterFragment fragment = getCurrentTextFragment();
        if (fragment != null) {
            if (selection == null) {
                textSelection = new TextSelection(fragment.getSelectionSource());
            } else {
                textSelection = selection;
                fragment.getSelectionSource().setSelection(selection);
            }
        }
        reloadCurrentPage();
    }

    // Slides the audio bar down (and the top bar up, unless it stays) after the given delay.
    private void hideBars(int delay) {
        // Runs only for the overlay bar, and only when the bars are not already hidden; the docked
        // bar is not slid away here.
        if (seekBar != null && isOverlayAudioBar() && canHideBars()) {
            // Slides the bar down by its own height over 1.5 s, starting after the delay;
            // fillAfter keeps it there while its visibility stays VISIBLE.
            Animation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, bottomBar.getHeight());
            animation.setDuration(1500L);
            long startOffset = delay;
            animation.setStartOffset(startOffset);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            if (topBar != null && !isTopBarPinned()) {
                Animation topAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, -topBar.getHeight());
                topAnimation.setDuration(1500L);
                topAnimation.setStartOffset(startOffset);
                topAnimation.setFillAfter(true);
                topBar.clearAnimation();
                topBar.startAnimation(topAnimation);
            }
            bottomBar.clearAnimation();
            bottomBar.startAnimation(animation);
            barsHidden = true;
        }
    }

    /**
     * Moves the text highlight to follow the playing audio; it runs on the main thread for each
     * message 1 from ProgressTicker. With timings, the phrase at the playing time is highlighted,
     * scrolled to and remembered. For speech audio without timings, the active item's text is
     * highlighted. Nothing happens while the player is not active or the page has no audio info.
     */
    private void syncTextWithAudio() {
        ActionListener player = getCurrentPlaylist();
        if (ActionListener.isActive(player)) {
            ChapterSection section = getPlaybackSection();
            BookModel book = section.getBookModel();
            EditSession chapter = section.getPage();
            AudioInfo audioInfo = getAudioInfo(section);
            if (audioInfo != null) {
                boolean hasTimings = audioInfo.hasTimings();
                int none = 0;
                if (hasTimings) {
                    // Adding the playlist offset turns a position inside the current file into a
                    // time on the page's timeline, which is what the timings use.
                    long position = player.getPosition() + getPlayer().getOffset();
                    Phrase phrase = audioInfo.getTimings().getPhraseAt((int) position);
                    if (phrase != null) {
                        if (phrase != currentPhrase) {
                            clearHighlights();
                            int stopped;
                            // In repeat-selection mode, reaching a phrase past the selection's
                            // last verse (for a selection ending at verse 6, a phrase of verse 7)
                            // pauses, rewinds to the selection's first phrase and plays again.
                            // stopped then keeps this phrase from being highlighted.
                            if (getRepeatModeValue() == RepeatMode.REPEAT_SELECTION && textSelection != null && RefUtils.parseVerse(phrase.getReference()) > RefUtils.parseLastVerse(textSelection.getReference())) {
                                setPlayingState(false);
                                pauseAudio();
                                rewindToSelection();
                                startPlayback();
                                stopped = 1;
                            } else {
                                stopped = 0;
                            }
                            // With a reading-plan result whose range has an end verse, playback
                            // pauses once a phrase beyond that verse begins.
                            if (getSession().hasSearchResults()) {
                                PlanEntry reading = getSession().getSearchState().getResult();
                                VerseRange range = reading.getRange();
                                if (range != null && range.hasEnd() && RefUtils.parseVerse(phrase.getReference()) > reading.getRange().getEndVerse()) {
                                    setPlayingState(false);
                                    pauseAudio();
                                    stopped = 1;
                                }
                            }
                            if (stopped == 0) {
                                scrollToPhrase(book, chapter, audioInfo, phrase);
                                // When one audio covers the whole book, a phrase from another
                                // chapter means the audio has crossed a chapter boundary.
                                // Continuous audio pauses and turns the pager to that chapter;
                                // otherwise playback just pauses there.
                                if (book.hasBookAudio()) {
                                    int phraseChapter = phrase.getChapterNumber();
                                    if (phraseChapter != chapter.getNumber()) {
                                        if (getSession().isContinuousAudio(book)) {
                                            changeChapter(player, book, phraseChapter);
                                        } else {
                                            player.pause();
                                        }
                                    } else {
                                        highlightPhrase(phrase, 1);
                                    }
                                } else {
                                    highlightPhrase(phrase, 1);
                                }
                                currentPhrase = phrase;
                            }
                        }
                    } else {
                        clearHighlights();
                        currentPhrase = null;
                    }
                } else if (audioInfo.isSpeech()) {
                    Bookmark item = getPlayer().activePlayer();
                    if (item != null) {
                        String text;
                        if (item.hasSpeechText()) {
                            text = item.getSpeechItem().getText();
                        } else {
                            text = "";
                        }
                        String previousText = currentSegmentId;
                        // True when the item's text differs from the text last highlighted, or
                        // when nothing was highlighted yet; an item without speech text counts as
                        // the empty string.
                        if ((previousText == null || !previousText.equals(text) ? 1 : none) != 0) {
                            clearHighlights();
                            highlightText(text, 1);
                            currentSegmentId = text;
                        }
                    }
                }
            }
        }
    }

    static PageAdapter secondaryAdapterOf(AudioFragment fragment) {
        return fragment.pagerAdapter;
    }

    static Book secondCollectionOf(AudioFragment fragment) {
        return fragment.getSecondCollection();
    }

    /**
     * Builds the overlay audio bar pinned to the bottom of the content frame. Overlay views left
     * from an earlier build are removed first, so bars do not stack. The selector caption is added
     * over the pages, the given layout turns black and the compact controls fill the bar.
     */
    private void addOverlayAudioBar(LinearLayout layout) {
        LinearLayout bar = new LinearLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        // The overlay bar sits at the bottom of the pane container.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        bar.setLayoutParams(params);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(2, 8, 2, 8);
        prepareAudioOverlay();
        contentFrame.addView(bar);
        bottomBar = bar;
        addOverlayViews(contentFrame);
        layout.setBackgroundColor(Color.BLACK);
        buildCompactAudioBar(bar);
        barsHidden = false;
    }

    /**
     * The second collection, or null when the session has fewer than two.
     */
    private Book getSecondCollection() {
        return getSession().getBooks().size() > 1 ? (Book) getSession().getBooks().get(1) : null;
    }

    /**
     * Audio focus is requested only when "audio-pause-on-phone-call" is on; without it this
     * fragment is not registered for focus changes and calls do not pause the audio.
     */
    private void requestAudioFocus() {
        AppSettings settings = getConfig();
        if (settings != null && settings.isEnabled("audio-pause-on-phone-call")) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.requestAudioFocus(this, 3, 1);
            }
        }
    }

    /**
     * The icon name comes from the "ui.bar.audio.play.icon" style.
     */
    private void updatePlayButton(ActivityState state) {
        PlayButton button = playButton;
        if (button != null) {
            button.setState(state, getIconName("ui.bar.audio.play.icon"));
        }
    }

    /**
     * The host activity as the menu listener used for the back button and the audio settings menu.
     */
    static AudioMenuListener getListF(AudioFragment fragment) {
        return fragment.audioBook;
    }

    static ChapterFragment primaryFragmentOf(AudioFragment fragment) {
        return fragment.getMainTextFragment();
    }

    /**
     * Builds the docked audio bar in the given layout: a row with the repeat and settings buttons
     * at the ends and the transport buttons centred between them, a hint label in the pane
     * container, and a seek row below. The layout is forced left to right, and right-to-left is
     * handled by swapping the two end buttons.
     */
    private void buildMainControls(LinearLayout layout) {
        boolean rtl = isLayoutRtl();
        resetControls();
        LinearLayout row = new LinearLayout(getActivity());
        int buttonSize = getButtonSizePx();
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonSize);
        params.setMargins(0, 0, 0, 0);
        row.setLayoutParams(params);
        row.setGravity(Gravity.CENTER);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutTransition(new LayoutTransition());
        layout.addView(row);
        // The whole container becomes bottomBar, so showing or hiding the bar shows or hides the
        // seek row along with it.
        bottomBar = layout;
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        speedButton = createSettingsButton(0, 0);
        (audioOptions = createTextButton(0, 0)).setRepeatMode(getRepeatModeValue());
        TextView label = hintLabel = new TextView(getActivity());
        int invisible = View.INVISIBLE;
        label.setPadding(dp(4), dp(8), dp(4), dp(12));
        hintLabel.setGravity(Gravity.CENTER);
        pagerContainer.addView(hintLabel);
        hintLabel.setVisibility(View.GONE);
        View firstButton;
        if (rtl) {
            firstButton = speedButton;
        } else {
            firstButton = audioOptions;
        }
        row.addView(firstButton);
        firstButton.setVisibility(View.VISIBLE);
        LinearLayout centerLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
        params.setMargins(0, 0, 0, 0);
        centerLayout.setLayoutParams(centerParams);
        centerLayout.setGravity(Gravity.CENTER);
        centerLayout.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(centerLayout);
        addControlButtons(centerLayout);
        View lastButton;
        if (rtl) {
            lastButton = audioOptions;
        } else {
            lastButton = speedButton;
        }
        row.addView(lastButton);
        lastButton.setVisibility(View.VISIBLE);
        // With an audio session the settings button opens the audio settings menu in the UI
        // language. Without one it is hidden, with visibility 4 when the primary pager is too
        // small and 8 otherwise.
        if (hasAudioSession()) {
            speedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioFragment.getListF(AudioFragment.this).onShowAudioSettingsMenu(AudioFragment.getProjUiLang(AudioFragment.this));
                }
            });
        } else {
            int visibility = isPrimaryPagerTooSmall() ? 4 : 8;
            speedButton.setVisibility(visibility);
        }
        // The repeat button reacts to taps only when the primary pager is too small. Otherwise it
        // is hidden, collapsed without an audio session and invisible with one.
        if (isPrimaryPagerTooSmall()) {
            audioOptions.setListener(new RepeatModeListener() {
                @Override
                public void onRepeatModeChanged(RepeatMode repeatMode) {
                    AudioFragment.applyDisplayMode(AudioFragment.this, repeatMode);
                }
            });
        } else {
            int visibility = !hasAudioSession() ? View.GONE : invisible;
            audioOptions.setVisibility(visibility);
        }
        bottomBar2 = new LinearLayout(getActivity());
        ViewGroup.MarginLayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        barParams.setMargins(0, 0, 0, 18);
        bottomBar2.setLayoutParams(barParams);
        bottomBar2.setGravity(Gravity.CENTER);
        bottomBar2.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(bottomBar2);
        buildControlsBarFor(bottomBar2);
        // The seek row starts GONE; updateProgressBar shows it when the page calls for a seek bar.
        bottomBar2.setVisibility(View.GONE);
    }

    private PageAdapter createPageAdapter(Book collection, int pageIndex, int paneIndex) {
        return new PageAdapter(getAppContext(), getChildFragmentManager(), getSession(), collection, pageIndex, paneIndex);
    }

    /**
     * Reloads the current page and scrolls its first visible verse back to the top, so the reader
     * keeps their place; the toolbar colours are then reapplied.
     */
    private void reloadCurrentPage() {
        ChapterFragment fragment = getCurrentTextFragment();
        if (fragment != null) {
            VerseRange range = fragment.getVisibleRange();
            String verse;
            if (range != null) {
                verse = Integer.toString(range.getStartVerse());
            } else {
                verse = null;
            }
            fragment.reload();
            if (verse != null) {
                scrollToVerse(verse, true);
            }
        }
        refreshToolbars();
    }

    /**
     * Sets the player's title and subtitle. The title is the book title and chapter id ("Mark 3"
     * for book "Mark" and chapter id "3"), or the title alone when there is no chapter; the
     * subtitle is the primary collection's name, empty without one.
     */
    private void updateInfoText(ActionListener player) {
        if (player != null) {
            BookModel book = getCurrentBook();
            EditSession chapter = getCurrentChapter();
            Book collection = getSession().getPrimaryCollection();
            String empty = "";
            String bookName;
            if (book != null) {
                bookName = book.getTitle();
            } else {
                bookName = "";
            }
            player.setTitle(chapter != null ? bookName + " " + chapter.getId() : bookName);
            player.setSubtitle(collection != null ? collection.getName().getText() : empty);
        }
    }

    /**
     * Lets the delayed hide runnable reach the hint label.
     */
    static TextView accessHintLabel(AudioFragment fragment) {
        return fragment.hintLabel;
    }

    static ChapterFragment secondaryFragmentOf(AudioFragment fragment) {
        return fragment.getPartnerTextFragment();
    }

    /**
     * Completion listener for the playlist's players. The finished player is released and cleared
     * from the playlist, then, while the playlist still has a current item, onTrackCompleted moves
     * on.
     */
    private ActionListener.CompletionListener createCompletionListener() {
        return new ActionListener.CompletionListener() {
            @Override
            public void onComplete(ActionListener player) {
                player.release();
                AudioFragment.this.getPlayer().setPlayer(null);
                if (AudioFragment.hasNextAudio(AudioFragment.this)) {
                    AudioFragment.playNextAudio(AudioFragment.this);
                }
            }
        };
    }

    /**
     * Prepares the playlist's first item, chains it behind the current player, then runs the
     * listener. With an empty playlist the listener runs at once.
     */
    private void ensureAudioPrepared(CompletionCallback listener) {
        Player holder = getPlayer();
        Bookmark item = holder.getFirstItem();
        if (item != null) {
            prepareAudio(item, new CompletionCallback() {
                @Override
                public void onComplete() {
                    AudioFragment.attachPreparedAudio(AudioFragment.this, holder, item);
                    CompletionCallback callback = listener;
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
        } else if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Updates the docked seek row for the page, or hides it when the page needs no seek bar. The
     * elapsed time is the position in the active file plus the durations of all the earlier files
     * in the playlist.
     */
    private void updateProgressBar(ChapterSection section) {
        if (bottomBar2 != null) {
            if (shouldShowAudioSeekbar(section)) {
                Player holder = getPlayer();
                Bookmark item = holder.activePlayer();
                long elapsed;
                if (item != null) {
                    ActionListener player = item.getPlayer();
                    if (player != null && player.isReady()) {
                        // A file that ends at a set time within the page counts back from that
                        // end: with an end time of 30000 ms and a 20000 ms player at 5000 ms,
                        // elapsed is 30000 - 15000 = 15000 ms.
                        if (item.hasEndTime()) {
                            elapsed = item.getEndTime() - (player.getDuration() - player.getPosition());
                        } else {
                            elapsed = player.getPosition();
                        }
                    } else {
                        elapsed = 0L;
                    }
                    for (int index = 0; index < holder.getCurrentIndex(); index++) {
                        elapsed += ((Bookmark) holder.getItems().get(index)).getDuration();
                    }
                } else {
                    elapsed = 0L;
                }
                long pageDuration = getPageDuration(section.getPage());
                // A zero page duration gives progress 0 instead of dividing by zero; 15000 ms of a
                // 60000 ms page sets 500 of 2000.
                double fraction = pageDuration > 0L ? (double) elapsed / pageDuration : 0.0;
                int progress = (int) (seekBar.getMax() * fraction);
                bottomBar2.setVisibility(View.VISIBLE);
                seekBar.setProgress(progress);
                updateElapsedTime(elapsed);
                if (durationText != null) {
                    String text = formatTime(pageDuration);
                    durationText.setText(text);
                }
            } else {
                bottomBar2.setVisibility(View.GONE);
            }
        }
    }

    static LinearLayout audioBarOf(AudioFragment fragment) {
        return fragment.bottomBar2;
    }

    static int barHeightOf(AudioFragment fragment) {
        return fragment.getBarHeight();
    }

    /**
     * Creates a player with the playlist completion listener and makes it the playlist's current
     * player.
     */
    private ActionListener createAndAttachSession() {
        ActionListener player = new ActionListener(getContext());
        attachSessionListener(player);
        Player holder = getPlayer();
        if (holder != null) {
            holder.setPlayer(player);
        }
        return player;
    }

    /**
     * The book with the same label in the second collection, or null when the main book or the
     * second collection is missing.
     */
    private BookModel getPartnerBook() {
        BookModel book = getMainBook();
        BookModel partnerBook = null;
        if (book != null) {
            Book collection = getSecondCollection();
            if (collection != null) {
                partnerBook = collection.findBookModel(book.getLabel());
            }
        }
        return partnerBook;
    }

    /**
     * Sets up a pager for a book: background, page transformer, adapter, starting page and a
     * slower scroller. For the primary pager it also builds the audio bar before the adapter is
     * set, first showing the bar when the book has audio and either "audio-turn-on-at-startup" is
     * on or the book is audio only.
     */
    private void setupPager(CustomViewPager pager, PageAdapter adapter, BookModel book) {
        int isMainPager;
        if (pager == primaryPager) {
            isMainPager = 1;
        } else {
            isMainPager = 0;
        }
        int color;
        // A blank book on a dark background gets a fixed colour; other books get the pane's style
        // colour, or -1 when the style has none.
        if (BookModel.isBlank(book) && useDarkBackground()) {
            color = -16777216;
        } else {
            String styleName = getPagerStyleName(pager);
            color = ColorUtils.parseColorOr(getConfig().getStyleValue(styleName, "background-color"), -1);
        }
        pager.setBackgroundColor(color);
        pager.setPageTransformer(false, transitionView = createPageTransformer());
        if (isMainPager != 0) {
            if ((book != null && book.hasAudio() ? 1 : 0) != 0 && !isAudioBarVisible() && (getConfig().isEnabled("audio-turn-on-at-startup") || book.isAudioOnly())) {
                showAudioBar();
            }
            prepareAudioView();
        }
        pager.setAdapter(adapter);
        // The session's current page decides where the pager starts. When the book lacks that
        // page, the primary pane falls back to showCurrentPage and the secondary to syncPane2Page.
        int pageIndex = getPageIndex(book);
        if (pageIndex >= 0) {
            setPagerSwipeable(pager, book);
            pager.setCurrentItem(pageIndex, false);
        } else if (isMainPager != 0) {
            onMainPageMissing();
        } else if (pager == secondaryPager) {
            onPartnerPageMissing();
        }
        if (isMainPager != 0) {
            updatePageInfo();
        }
        try {
            (scrollerField = ViewPager.class.getDeclaredField("mScroller")).setAccessible(true);
            DecelerateInterpolator interpolator = new DecelerateInterpolator();
            pagerScroller = new PagerScroller(pager.getContext(), interpolator);
            updateScrollDuration();
            scrollerField.set(pager, pagerScroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            // the pager keeps its default scroller
        }
    }

    /**
     * A ready player runs the listener at once; otherwise the file is found, downloaded or
     * streamed through startAudioDownload, and the listener runs later.
     */
    private void prepareAudio(Bookmark item, CompletionCallback listener) {
        ActionListener player = item.getPlayer();
        if ((player != null && player.isReady() ? 1 : 0) != 0) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            loadAudio(item, listener);
        }
    }

    /**
     * Sets the overlay seek bar and the "elapsed / total" label for the whole book. With playlist
     * items the time is the active item's start plus the playlist offset, and then either one
     * second per earlier chapter for book-wide audio (chapter 3 adds 2000 ms) or the page's start
     * time. Without items it is the page's start time alone. A zero total gives progress 0.
     */
    private void updateTimeText(ChapterSection section) {
        BookModel book = section.getBookModel();
        EditSession chapter = section.getPage();
        int chapterNumber;
        if (chapter != null) {
            chapterNumber = chapter.getNumber();
        } else {
            chapterNumber = 0;
        }
        Player holder = getPlayer();
        long elapsed;
        if (holder != null && holder.hasItems()) {
            long offset = (holder.hasCurrentItem() ? holder.activePlayer().getStartTime() : 0L) + holder.getOffset();
            if (book.hasBookAudio()) {
                chapterNumber--;
                elapsed = offset + chapterNumber * 1000;
            } else {
                elapsed = offset + book.getPageStartMs(chapterNumber);
            }
        } else {
            elapsed = book.getPageStartMs(chapterNumber);
        }
        long total = book.getTotalDuration();
        double fraction = total > 0L ? (double) elapsed / total : 0.0;
        int progress = (int) (seekBar.getMax() * fraction);
        seekBar.setProgress(progress);
        if (timeText != null) {
            String text = formatTime(elapsed) + " / " + formatTime(total);
            timeText.setText(text);
        }
    }

    static float dragXOf(AudioFragment fragment) {
        return fragment.dragStartX;
    }

    static int screenHeightOf(AudioFragment fragment) {
        return fragment.getScreenHeight();
    }

    /**
     * Adds a playlist entry holding the player; null when there is no playlist.
     */
    private Bookmark attachSession(ActionListener player) {
        Player holder = getPlayer();
        Bookmark item;
        if (holder != null) {
            item = holder.addBookmark();
            item.setPlayer(player);
        } else {
            item = null;
        }
        return item;
    }

    /**
     * Builds the highlight colour panel: one button per "div.hlp" style rule and a last, white
     * button that removes highlights. The buttons share the width left after padding: at 1080 px
     * wide, density 3 and four rules, each is (1080 - 48 - 12 - 30) / 5 - 24 = 174 px.
     */
    private void buildTextSelectPanel() {
        addTextBar(textSelectBar = createTextBar("ui.bar.text-select"), hasSelection());
        LinearLayout barLayout = textSelectBar.getLayout();
        AbstractCollection rules = collectHelpDivisions();
        int marginH = dp(4);
        int marginV = dp(4);
        int buttonWidth = (getWidth() - dp(16) - 12 - dp(10)) / (rules.size() + 1) - marginH * 2;
        int buttonHeight = dp(36);
        for (CssRule rule : (AbstractCollection<CssRule>) rules) {
            addLanguageButton(barLayout, createToolbarButton(buttonWidth, buttonHeight, marginH, marginV), rule.getName());
        }
        addLanguageButton(barLayout, createToolbarButton(buttonWidth, buttonHeight, marginH, marginV), "");
    }

	/**
	 * Each newly selected tab is handled by updateAfterTabChange; reselecting or leaving a tab
	 * does nothing.
	 */
	private void initTabLayout()
	{
		tabLayout = (TabLayout)createContentLayout().findViewById(ViewIds.tab_layout);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				scheduleAutoSeek(AudioFragment.this, tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
			}
		});
	}

	/**
	 * Ignores a null request. A non-null request is cast to VideoDownloadTask, so any other
	 * MediaEvent type throws ClassCastException.
	 */
	private void handleFileFound(final MediaEvent request)
	{
		if (request != null)
		{
			cancelFileSearch();
			Log.d("AB-Audio", "Find file #" + request.getIndex() + ": onFileFound");
			final VideoDownloadTask task = (VideoDownloadTask)request;
			Bookmark audioFile = task.getBookmark();
			if (audioFile != null)
			{
				ActionListener player = audioFile.getPlayer();
				// A track found without a player gets one here, with settings, completion and
				// notification listeners.
				if (player == null)
				{
					player = createPlayerController();
					audioFile.setPlayer(player);
				}
				player.setPrepareListener(new ActionListener.PrepareListener() {
					@Override
					public void onPrepared(ActionListener preparedPlayer)
					{
						Log.d("AB-Audio", "Find file #" + request.getId() + ": Audio file prepared");
						updateNowPlaying(AudioFragment.this, task, preparedPlayer);
					}

					@Override
					public void onError(ActionListener failedPlayer, int code, String message)
					{
						Base.handleError(this, failedPlayer, code, message);
					}
				});
				updateInfoText(player);
				// startPlayback returns IO_ERROR when the file could not be prepared, and the
				// controls then go back to paused.
				if (startPlayback(audioFile.getSource(), player) == PlayError.IO_ERROR)
					updateToolbarState(ActivityState.PAUSED);
			}
			else if (request.hasCallback())
				request.getCallback().onComplete();
		}
	}

	/**
	 * Plays the current playlist after the delay. The runnable is posted through a new Handler, so
	 * clearing mainHandler does not cancel it.
	 */
	private void playAfterDelay(int delay)
	{
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run()
			{
				ActionListener player = getCurrentPlaylist();
				if (player != null)
					player.play();
			}
		}, delay);
	}

	/**
	 * The audio button and repeatSelectionButton are shown only when the current page has audio controls.
	 * repeatSelectionButton is changed only when audioButton exists.
	 */
	private void updateButtonVisibility(boolean playing)
	{
		applyPlayingState2(playing);
		if (audioButton != null)
		{
			EditSession session = getCurrentSection().getPage();
			boolean audioVisible = (session != null && session.hasAudioControls());
			audioButton.setVisibility(audioVisible ? View.VISIBLE : View.GONE);
			View button = repeatSelectionButton;
			if (button != null)
				button.setVisibility(audioVisible ? View.VISIBLE : View.GONE);
		}
		Book book = getActiveBook();
		AppConfig props = book.getConfig();
		// Close, bookmark and notes buttons show only when getVerseCount returns 0 for the
		// collection's section type (0 for the primary collection, 1 for the secondary);
		// text-on-image, copy and share buttons follow the collection's flags.
		boolean contentMode = (getVerseCount(getSectionType(book)) == 0);
		int mode = contentMode ? View.VISIBLE : View.GONE;
		if (closeButton != null)
			closeButton.setVisibility(mode);
		if (bookmarkButton != null)
			bookmarkButton.setVisibility(mode);
		if (notesButton != null)
			notesButton.setVisibility(mode);
		if (textOnImageButton != null)
			textOnImageButton.setVisibility(props.getBoolean("bc-allow-text-on-image") ? View.VISIBLE : View.GONE);
		if (highlightButton != null)
			highlightButton.setVisibility(props.getBoolean("bc-allow-copy-text") ? View.VISIBLE : View.GONE);
		if (bookmarkButton2 != null)
			bookmarkButton2.setVisibility(props.getBoolean("bc-allow-share-text") ? View.VISIBLE : View.GONE);
		updateToolbarColors();
	}

	/**
	 * The touch-down Y stored by setDragStartY.
	 */
	static float getTouchStartY(AudioFragment fragment)
	{
		return fragment.dragOffset2;
	}

	/**
	 * The highlight button of the text-select bar opens the colour panel.
	 */
	static void resetPlayback(AudioFragment fragment)
	{
		fragment.ensureTextSelect();
	}

	/**
	 * Adds one tab. An image tab uses the picture sized for a 24 dp icon, or the default picture
	 * when no sized one exists; a text tab uses its label in the text locale. Null items are
	 * skipped.
	 */
	private void addTab(Tab item)
	{
		if (item != null)
		{
			TabLayout.Tab tab = tabLayout.newTab();
			switch (item.getKind())
			{
				case IMAGE:
					if (item.hasTabs())
					{
						int iconSize = dp(24);
						BorderImageSpec image = item.getTabs().getSized(iconSize, iconSize);
						BorderImageSpec tabImage = (image == null) ? item.getTabs().getDefault() : image;
						Bitmap bitmap = ColorUtils.loadBitmap(getAssets(), tabImage.getPath());
						tab.setIcon(new BitmapDrawable(getResources(), bitmap));
					}
					break;
				case TEXT:
					tab.setText(item.getLabel(getConfig().getTextSettings().getLocale()));
					break;
				default:
					break;
			}
			tabLayout.addTab(tab);
		}
	}

	/**
	 * A wrap-size bar button; the two numbers become left and right margins in pixels.
	 */
	private AppCompatImageButton createBarButton(int iconId, int buttonId, int textId)
	{
		return createButton(iconId, buttonId, textId, -2, -2, 0, -7829368);
	}

	/**
	 * Bars are 76 dp high with the large play button and 56 dp otherwise.
	 */
	private int getBarHeight()
	{
		return dp(getPlayButtonSize() == PlayButtonSize.LARGE ? 76 : 56);
	}

	/**
	 * Starts the audio for a page and runs the callback when it is ready. Pages whose audio
	 * continues from the previous page are walked back to the page that owns the file. If audio is
	 * playing and the page only continues it, the audio is left running; otherwise it is paused
	 * and the owning page's file is looked for. Whenever nothing is started, the callback runs at
	 * once.
	 */
	private void playPageAudio(EditSession page, CompletionCallback callback)
	{
		boolean started = false;
		if (page != null)
		{
			AudioInfo audio = page.getChapter();
			boolean continued = false;
			// Step back to the page where audio that continues across pages begins
			while (audio != null && audio.getContinuation() == AudioContinuation.CONTINUE_FROM_PREVIOUS)
			{
				page = getDisplayedBook().getPreviousPage(page);
				audio = (page != null) ? page.getChapter() : null;
				continued = true;
			}
			if (audio != null)
			{
				boolean playing = isPlaying();
				// For pages 4 and 5 where 5 continues the audio of 4, opening page 5 while 4 plays
				// keeps the audio going instead of restarting it.
				if (!playing || !continued)
				{
					if (playing)
						pauseAudio();
					if (audio.hasAudio())
					{
						VideoCallback listener = new VideoCallback() {
							@Override
							public void onFileReady(MediaEvent request)
							{
								// A file that must be downloaded is requested only while the
								// fragment is started, so a download prompt does not appear for a
								// stopped screen.
								if (!isStopped())
									requestAudio((VideoDownloadTask)request);
							}

							@Override
							public void onStreamReady(MediaEvent request)
							{
								onFound(request);
							}

							@Override
							public void onFound(final MediaEvent request)
							{
								ActionListener player = createPlayer(AudioFragment.this);
								player.setPrepareListener(new ActionListener.PrepareListener() {
									@Override
									public void onPrepared(ActionListener preparedPlayer)
									{
										setPlayerReady(AudioFragment.this, true);
										getPlayer().setPlayer(preparedPlayer);
										if (request.hasCallback())
											request.getCallback().onComplete();
									}

									@Override
									public void onError(ActionListener failedPlayer, int code, String message)
									{
										Base.handleError(this, failedPlayer, code, message);
									}
								});
								setPlayerReady(AudioFragment.this, false);
								startPlayback(request.getFile(), player);
							}

							@Override
							public void onMissing(MediaEvent request)
							{
							}
						};
						ContentSource fileInfo = getContentInfo(audio);
						VideoDownloadTask task = new VideoDownloadTask(getCurrentBook(), fileInfo, audio.getAudioFile(), null);
						task.setCallback(callback);
						findAudioFile(task, listener);
						started = true;
					}
				}
			}
		}
		if (!started && callback != null)
			callback.onComplete();
	}

	/**
	 * Asks before downloading the audio. Ticking the box makes later downloads automatic and
	 * unticking it asks again; Yes starts the download for the layout, and No leaves the controls
	 * paused.
	 */
	private void confirmAudioDownload(final VideoDownloadTask task)
	{
		String title = translate("Audio_Download_Title");
		String message = translate("Audio_Download_Confirm");
		EnumSet<DialogAction> buttons = EnumSet.of(DialogAction.YES, DialogAction.NO);
		DialogListener listener = new DialogListener() {
			@Override
			public void onCheckboxChanged(DialogHost dialog, int id, boolean checked)
			{
				DownloadMode mode = checked ? DownloadMode.AUTOMATIC : DownloadMode.ALWAYS_PROMPT;
				getAudioSettings().setDownloadMode(mode);
			}

			@Override
			public void onAction(DialogHost dialog, DialogAction action)
			{
				if (action == DialogAction.YES)
					startSessionForLayout(task);
				else
					updateToolbarState(ActivityState.PAUSED);
			}
		};
		AlertDialog spec = new AlertDialog(title, message);
		spec.setCheckboxText(translate("Audio_Download_Auto"));
		spec.setButtons(buttons);
		spec.setListener(listener);
		showDialog(spec);
	}

	/**
	 * Colours both text-select bars and tints their buttons, once the main bar exists. Each button
	 * is tinted with the icon it was created with.
	 */
	private void updateToolbarColors()
	{
		if (mainBar != null)
		{
			int background = ColorUtils.parseColorOr(getConfig().getStyleValue("ui.bar.text-select", "background-color"), -1);
			tintPanel(mainBar, background);
			tintPanel(textSelectBar, background);
			int iconColor = ColorUtils.parseColorOr(getConfig().getStyleValue("ui.bar.text-select.icon", "color"), -7829368);
			tintButton(audioButton, CommonIcons.ic_audio, iconColor);
			tintButton(repeatSelectionButton, StringIds.ic_bar_close, iconColor);
			tintButton(textOnImageButton, StringIds.ic_text_on_image, iconColor);
			tintButton(closeButton, StringIds.highlight, iconColor);
			tintButton(notesButton, StringIds.ic_notes, iconColor);
			tintButton(highlightButton, StringIds.close, iconColor);
			tintButton(bookmarkButton2, CommonIcons.ic_share, iconColor);
		}
	}

	/**
	 * The touch-down time stored by setTouchStartTime.
	 */
	static long getTouchStartTime(AudioFragment fragment)
	{
		return fragment.lastSeekMillis;
	}

	static boolean checkSelectionActive(AudioFragment fragment)
	{
		return fragment.isSelectionActive();
	}

	/**
	 * Adds a colour button for a highlight style: the style's themed background, or white for the
	 * empty name, with rounded corners and a border that depends on the theme. The tag holds the
	 * number StringUtils.extractNumber finds in the style name; a click applies that highlight
	 * when it is above 0 and removes highlighting otherwise.
	 */
	private void addLanguageButton(LinearLayout layout, ColorButton button, String styleName)
	{
		String theme = getConfig().getTheme();
		String color = StringUtils.isNotEmpty(styleName) ? getConfig().getThemedStyleValue(styleName, "background-color", theme) : "#FFFFFF";
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.parseColor(color));
		drawable.setCornerRadius(5.0f);
		drawable.setStroke(1, theme.equals("Dark") ? -1 : -7829368);
		ColorUtils.setBackground(button, drawable);
		button.setTag(Integer.valueOf(StringUtils.extractNumber(styleName)));
		layout.addView(button);
		setColorButtonListener(button);
	}

	/**
	 * Creates an image button with the given margins and size; a weight above 0 makes it share the
	 * row. Padding is 5 dp across and 8 dp up and down. Returns null without an activity.
	 */
	private AppCompatImageButton createButton(int iconId, int buttonId, int textId, int width, int height, int margin, int color)
	{
		FragmentActivity activity = getActivity();
		AppCompatImageButton button;
		if (activity != null)
		{
			button = new AppCompatImageButton(activity);
			setButtonLayout(button, buttonId, textId, width, height, margin);
			tintButton(button, iconId, color);
			applyButtonBackground(button);
			int horizontalPadding = dp(5);
			int verticalPadding = dp(8);
			button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		}
		else
			button = null;
		return button;
	}

	private int getChapterIndex(BookModel book)
	{
		return getSession().getChapterIndex(book);
	}

	/**
	 * Builds the panes from the "book-id" argument: selects that book, clears old separator views,
	 * lays the panes top to bottom in portrait and side by side in landscape, and sets up one or
	 * two pagers by the session's layout mode. Without arguments nothing is built.
	 */
	private void initLayout()
	{
		BaseBundle args = getArguments();
		if (args != null)
		{
			bookId = args.getString("book-id");
			BookModel book = selectChapter(bookId);
			contentFrame = (FrameLayout)createContentLayout().findViewById(ViewIds.content_frame);
			LinearLayout container = (LinearLayout)createContentLayout().findViewById(ViewIds.pane_container);
			removeTextBarViews();
			removeTextBarViews();
			container.setOrientation(isVerticalLayout() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			pagerContainer = container;
			LayoutMode mode = getSession().getLayoutMode();
			getConfig().setLayout(mode);
			switch (mode)
			{
				case TWO_PANE:
					setupDualPane(book, selectChapterById(bookId), container);
					break;
				default:
					setupSinglePane(book, container);
					break;
			}
		}
	}

	/**
	 * Asks before downloading a video; Yes starts the download through startVideoDownload, No does
	 * nothing.
	 */
	private void confirmVideoDownload(final VideoItem video)
	{
		String title = translate("Video_Download_Title");
		String message = translate("Video_Download_Confirm");
		EnumSet<DialogAction> buttons = EnumSet.of(DialogAction.YES, DialogAction.NO);
		DialogListener listener = new DialogListener() {
			@Override
			public void onCheckboxChanged(DialogHost dialog, int id, boolean checked)
			{
				DialogListeners.onCheckboxChanged(this, dialog, id, checked);
			}

			@Override
			public void onAction(DialogHost dialog, DialogAction action)
			{
				if (action == DialogAction.YES)
					startVideoDownload(AudioFragment.this, video);
			}
		};
		AlertDialog spec = new AlertDialog(title, message);
		spec.setButtons(buttons);
		spec.setListener(listener);
		showDialog(spec);
	}

	private void stopAudio2()
	{
		getPlayer().stop();
	}

	/**
	 * Shows the element's caption over the picture, 40 px above the bottom, after preparing the
	 * caption text unless the audio hides captions. An empty caption hides the label instead.
	 */
	private void showCaption(BookModel book, EditSession session, AudioInfo audio, PageElement element)
	{
		if (titleView2 != null)
		{
			if (!audio.isCaptionHidden())
				prepareCaption(book, session, audio);
			String caption = element.getCaption();
			if (StringUtils.isNotEmpty(caption))
			{
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)titleView2.getLayoutParams();
				params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 40);
				titleView2.setVisibility(View.VISIBLE);
				titleView2.setText(caption);
				titleView2.requestLayout();
			}
			else
				hideTitleLabel();
		}
	}

	/**
	 * The pane size saved by swapPanels, restored by a tap on the separator.
	 */
	static int getPressedIndex(AudioFragment fragment)
	{
		return fragment.pendingPaneIndex;
	}

	static boolean isPlaybackActive(AudioFragment fragment)
	{
		return fragment.isPlaybackRunning();
	}

	private void setColorButtonListener(ColorButton button)
	{
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				int value = (Integer)((TextView)view).getTag();
				if (value > 0)
					getSelectionListener(AudioFragment.this).applyHighlight(value);
				else
					getSelectionListener(AudioFragment.this).removeHighlight();
				refreshUi();
			}
		});
	}

	/**
	 * Touch handling shared by the separator handle and its two arrows; touches on other views are
	 * left to their own handlers. A touch that ends within 3 px of where it went down and lasts
	 * under 175 ms is a tap; anything else drags the separator.
	 */
	private View.OnTouchListener createTouchListener()
	{
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				if (view != getOverlayView(AudioFragment.this) && view != getStartEdgeHandle(AudioFragment.this) && view != getEndEdgeHandle(AudioFragment.this))
					return false;
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						setTouchStartTime(AudioFragment.this, SystemClock.elapsedRealtime());
						setDragStartX(AudioFragment.this, event.getX());
						setDragStartY(AudioFragment.this, event.getY());
						// The offset is the raw touch minus the primary pager's current size, so a
						// move gives the new size directly: with the pager 600 px tall and the
						// finger at 650, the offset is 50, and a move to 700 asks for a 650 px
						// pane.
						if (isVerticalLayout())
							setSliderOffset(AudioFragment.this, event.getRawY() - getUnitCount(AudioFragment.this));
						else
							setSliderOffset(AudioFragment.this, event.getRawX() - getIndexOffset(AudioFragment.this));
						applyPlayingState(AudioFragment.this, true);
						break;

					case MotionEvent.ACTION_UP:
						// A short touch that barely moved counts as a tap
						if (getTouchStartX(AudioFragment.this) < event.getX() + 3.0f && getTouchStartX(AudioFragment.this) > event.getX() - 3.0f
								&& getTouchStartY(AudioFragment.this) < event.getY() + 3.0f && getTouchStartY(AudioFragment.this) > event.getY() - 3.0f
								&& SystemClock.elapsedRealtime() - getTouchStartTime(AudioFragment.this) < 175L)
						{
							// A tap while seeking or buffering restores the pane size saved by
							// swapPanels; a tap while playing only refreshes the controls.
							if (isSeekActive(AudioFragment.this) || isBufferingNow(AudioFragment.this))
								invokeCanAdvance(AudioFragment.this, getPressedIndex(AudioFragment.this));
							else if (isPlaybackActive(AudioFragment.this))
								refreshAudioControls(AudioFragment.this);
						}
						view.performClick();
						applyPlayingState(AudioFragment.this, false);
						break;

					case MotionEvent.ACTION_MOVE:
						if (isVerticalLayout())
						{
							int value = (int)(event.getRawY() - getDragOffset(AudioFragment.this));
							invokeCanNavigateTo(AudioFragment.this, value);
						}
						else
						{
							int value = (int)(event.getRawX() - getDragOffset(AudioFragment.this));
							// Side by side in right-to-left the primary pane lies on the right, so
							// its width is counted from the right edge.
							int position = isRightToLeft() ? getAudioContainer(AudioFragment.this).getMeasuredWidth() - value : value;
							canPlayChapter(AudioFragment.this, position);
						}
						break;
				}
				return true;
			}
		};
	}

	/**
	 * The page of the pane that currentPage selects.
	 */
	private ChapterFragment getCurrentFragment()
	{
		return getPlayerForPage(currentPage);
	}

	/**
	 * True when the playback section has audio info with timings or audio.
	 */
	private boolean isCurrentFragmentPlaying()
	{
		ChapterSection playbackInfo = getPlaybackSection();
		boolean result = false;
		if (playbackInfo != null && ChapterSection.isValid(playbackInfo))
		{
			AudioInfo info = getAudioInfo(playbackInfo);
			if (info != null && (info.hasTimings() || info.hasAudio()))
				result = true;
		}
		return result;
	}

	/**
	 * instantiateItem returns the page the adapter already holds at that position, or creates it.
	 */
	private void refreshPage(CustomViewPager pager, int position)
	{
		FragmentStatePagerAdapter adapter = (PageAdapter)pager.getAdapter();
		if (adapter != null)
			((ChapterFragment)adapter.instantiateItem(pager, position)).refresh();
	}

	private void pauseAudio()
	{
		getPlayer().pause();
	}

	/**
	 * Rebuilds the tab strip from the session's tabs for the current collection and book, storing
	 * them in the session; without tabs the strip hides. The stored index of tab group 0 is reset
	 * to 0 when it lies beyond the new count, so with 3 tabs a saved index of 5 becomes 0.
	 */
	private void updateTabs()
	{
		if (tabLayout != null)
		{
			BookModel book = getDisplayedBook();
			Book activeBook = getActiveBook();
			tabLayout.removeAllTabs();
			TabList tabs = getSession().getTabs(activeBook, book);
			getSession().setTabs(tabs);
			if (tabs == null)
				tabLayout.setVisibility(View.GONE);
			else
			{
				Iterator iterator = tabs.iterator();
				while (iterator.hasNext())
					addTab((Tab)iterator.next());
				applyTabColors();
				tabLayout.setSelectedTabIndicatorHeight(dp(4));
				tabLayout.setVisibility(View.VISIBLE);
				applyImageTabPadding(tabs);
				clampPageIndex(0, tabs.size());
			}
		}
	}

	/**
	 * The primary pane's last scroll target.
	 */
	static ScrollTarget primaryTargetOf(AudioFragment fragment)
	{
		return fragment.pendingPlayer;
	}

	static boolean isSeekActive(AudioFragment fragment)
	{
		return fragment.isSeekInProgress();
	}

	private void dismissSelection()
	{
		ChapterFragment fragment = getCurrentFragment();
		if (fragment != null)
			fragment.clearSelection();
	}

	/**
	 * Creates the play button with the stored style, ARROW by default, and the stored size. Its
	 * width is the button size plus 2 dp on each side and its height the size plus 4 dp on each
	 * side. Returns null without an activity.
	 */
	private PlayButton createPlayButton(int buttonId, int textId)
	{
		FragmentActivity activity = getActivity();
		PlayButton button;
		if (activity != null)
		{
			button = new PlayButton(activity);
			button.setButtonStyle(PlayButtonStyle.fromName(getUserSettings().getString("audio-play-button-style", PlayButtonStyle.ARROW.getName())));
			button.setButtonSize(getPlayButtonSize());
			int horizontalPadding = dp(4);
			int verticalPadding = dp(2);
			int buttonSizeInPixels = button.getButtonSizeInPixels();
			setButtonLayout(button, buttonId, textId, buttonSizeInPixels + verticalPadding * 2, buttonSizeInPixels + horizontalPadding * 2, 0);
			button.setColor(-7829368);
			applyButtonBackground(button);
			button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		}
		else
			button = null;
		return button;
	}

	private List getChapters(BookModel book)
	{
		return getSession().getChapters(book);
	}

	/**
	 * True once the seek bar shows progress above 0.
	 */
	private boolean hasProgress()
	{
		ProgressBar bar = seekBar;
		return bar != null && bar.getProgress() > 0;
	}

	private void abandonAudioFocus()
	{
		Context activity = getActivity();
		if (activity != null)
		{
			// Focus is abandoned with this fragment as listener, the same object that receives focus
			// changes.
			AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null)
				audioManager.abandonAudioFocus(this);
		}
	}

	private void tintPanel(TextBar bar, int color)
	{
		if (bar != null)
		{
			bar.getTopBar().setBackgroundColor(color);
			bar.getBottomBar().setBackgroundColor(color);
			refreshView(bar.getContent());
		}
	}

	static ScrollTarget secondaryTargetOf(AudioFragment fragment)
	{
		return fragment.activePlayer;
	}

	static boolean isBufferingNow(AudioFragment fragment)
	{
		return fragment.isBuffering();
	}

	/**
	 * Gives image tabs 40 dp of side padding. The TabLayout's first child holds the tab views in
	 * the same order as the list.
	 */
	private void applyImageTabPadding(TabList tabList)
	{
		for (int i = 0; i < tabLayout.getTabCount(); i++)
		{
			if (((Tab)tabList.get(i)).getKind() == TabKind.IMAGE)
			{
				View child = ((ViewGroup)tabLayout.getChildAt(0)).getChildAt(i);
				child.setPadding(dp(40), 0, dp(40), 0);
				child.requestLayout();
			}
		}
	}

    /**
     * Builds the main text-select bar, laid over the pages when the seek bar shows. Each optional
     * button appears only when its flag is on; the close and share buttons always appear. Buttons
     * get zero width and weight 1 with 1 px margins, so they share the bar equally.
     */
    private void addTextSelectButtons(final Book testament) {
        addTextBar(mainBar = createTextBar("ui.bar.text-select"), shouldShowAudioSeekbar());
        List<ImageButton> buttons = new ArrayList<>();
        ViewGroup group = mainBar.getButtonContainer();
        int iconColor = ColorUtils.parseColorOr(getConfig().getStyleValue("ui.bar.text-select.icon", "color"), Color.GRAY);
        if (getConfig().isEnabled("text-select-play-audio")) {
            buttons.add(audioButton = createButton(StringIds.playAudio, 1, 1, 0, -2, 1, iconColor));
            audioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSelectionPlayClicked(AudioFragment.this);
                }
            });
            if (getConfig().isEnabled("audio-repeat-selection-button")) {
                buttons.add(repeatSelectionButton = createButton(StringIds.repeatSelection, 1, 1, 0, -2, 1, iconColor));
                repeatSelectionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Switches to repeat-selection mode, applies a fresh selection over the
                        // page's selected verses and starts the replay loop, which runs until
                        // playback is paused.
                        AudioFragment.this.getConfig().setRepeatMode(RepeatMode.REPEAT_SELECTION);
                        onSelectionChanged(AudioFragment.this, null);
                    }
                });
            }
        }
        if (getConfig().isEnabled("text-on-image")) {
            buttons.add(textOnImageButton = createButton(StringIds.textOnImage, 1, 1, 0, -2, 1, iconColor));
            textOnImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleTextOnImage(AudioFragment.this);
                }
            });
        }
        if (getConfig().isEnabled("annotation-highlights")) {
            buttons.add(closeButton = createButton(StringIds.highlight, 1, 1, 0, -2, 1, iconColor));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetPlayback(AudioFragment.this);
                }
            });
        }
        if (getConfig().isEnabled("annotation-notes")) {
            buttons.add(notesButton = createButton(StringIds.notes, 1, 1, 0, -2, 1, iconColor));
            notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPlaylist(AudioFragment.this);
                }
            });
        }
        if (getConfig().isEnabled("annotation-bookmarks")) {
            buttons.add(bookmarkButton = createButton(StringIds.bookmark, 1, 1, 0, -2, 1, iconColor));
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshMedia(AudioFragment.this);
                }
            });
        }
        buttons.add(highlightButton = createButton(StringIds.close, 1, 1, 0, -2, 1, iconColor));
        highlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseCurrentPage(AudioFragment.this);
            }
        });
        buttons.add(bookmarkButton2 = createButton(CommonIcons.ic_share, 1, 1, 0, -2, 1, iconColor));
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
     * Given the secondary pager's position, finds the section the session gives for it in the
     * secondary collection, selects the book with the same label in the primary collection, and
     * returns the pager index of the page with the same number, or of the first page when the
     * section has none. Returns -1 when no book or page matches.
     */
    private int getLinkedPageIndex(int chapter) {
        Book book = getPrimaryBook();
        Book otherBook = getSecondaryCollection();
        ChapterSection section = getSession().findChapter(otherBook, chapter);
        if (section.hasBook()) {
            BookModel bookModel = book.findBook(section.getBookModel().getLabel());
            if (bookModel != null) {
                getSession().selectBook(book, bookModel);
                int pageNumber;
                if (section.hasPage()) {
                    pageNumber = section.getPage().getNumber();
                } else {
                    pageNumber = 0;
                }
                EditSession page;
                if (pageNumber > 0) {
                    page = bookModel.getPage(pageNumber);
                } else {
                    page = bookModel.getFirstPage();
                }
                if (page != null) {
                    return getPageIndex(bookModel, page.getNumber());
                }
            }
        }
        return -1;
    }

    /**
     * Decides whether the seek row shows for the section's page. When "audio-seekbar-style" is
     * unset or unknown the style is SHOW_IF_NO_TIMING_INFO; SHOW_ALWAYS shows the row whenever the
     * page has audio.
     */
    private boolean isSeekBarNeeded(ChapterSection section) {
        EditSession page = section.getPage();
        boolean show = false;
        if (page != null) {
            SeekbarStyle style = SeekbarStyle.fromString(getConfig().getAppConfig().getString("audio-seekbar-style"));
            SeekbarStyle seekbarStyle = style == null ? SeekbarStyle.SHOW_IF_NO_TIMING_INFO : style;
            switch (seekbarStyle) {
                case SHOW_ALWAYS:
                    show = page.hasAudio();
                    break;
                case SHOW_IF_NO_TIMING_INFO:
                    if (page.hasAudio()) {
                        // Without timings the row shows when there is no audio file entry, or
                        // exactly one file of 3600000 ms or more; a single 40-minute file, or two
                        // files, does not show it.
                        AudioInfo audioInfo = getAudioInfo(section);
                        // A single audio file of an hour or more counts as having no usable timing.
                        if (!audioInfo.hasTimings() && (!audioInfo.hasAudioFile() || audioInfo.getAudioFiles().size() == 1 && ((MediaFile) audioInfo.getAudioFiles().get(0)).getDuration() >= 3600000L)) {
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
     * Refreshes the current page of the pager and the pages on either side of it.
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
     * Ends what playback started: the screen may sleep again, audio focus is given up and the
     * ticker is asked to stop. The audio itself is not paused here.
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

    /**
     * The content frame, for the one-shot layout listener to remove itself from.
     */
    static FrameLayout getOverlayFrame(AudioFragment fragment) {
        return fragment.contentFrame;
    }

    static void callUpdateControls(AudioFragment fragment) {
        fragment.updateControls();
    }

    /**
     * Listens to the primary pager. When scrolling settles and a secondary pager exists, the
     * secondary follows; while scrolling, the adapter is told of it; on a selection the controls
     * refresh, the activity hears of it unless showCurrentPage is moving the pager, and the seek
     * state resets when the selected book changed.
     */
    private void addPrimaryPageListener() {
        primaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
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
                BookModel previousBook = AudioFragment.this.getSession().getSelectedChapter();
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

    /**
     * Creates a timer player with a step size chosen by its length, the long step above 10 s; null
     * when it cannot be prepared.
     */
    private ActionListener createPlayerForDuration(long audioDuration) {
        ActionListener player = new ActionListener(getContext());
        int stepSize = getStepSize(audioDuration);
        if (!player.prepare(getActivity(), stepSize)) {
            player.release();
            player = null;
        }
        return player;
    }

    private long getActivePlayerOffset() {
        return getPlayer().isActive() ? getPlayer().activePlayer().getStartTime() : 0L;
    }

    /**
     * True for picture books; these use the overlay bar and a translucent bar background.
     */
    private boolean hasPlayableContent() {
        ChapterSection section = getPlaybackSection();
        return BookModel.isPicture(section.getBookModel());
    }

    // The reader's audio pauses, and so does the page's own media.
    private void stopPlayback() {
        pausePlayback();
        ChapterFragment page = getCurrentPlayer();
        if (page != null) {
            page.stopPlayback();
        }
    }

    /**
     * Resets the tab index to 0 when it lies past the last of count tabs.
     */
    private void clampPageIndex(int tab, int count) {
        if (getSession().getTabIndex(tab) > count - 1) {
            getSession().setTabIndex(tab, 0);
        }
    }

    /**
     * The activity listener, for the primary pager's page listener.
     */
    static ViewPager.OnPageChangeListener getPageChangeListener(AudioFragment fragment) {
        return fragment.pageChangeListener;
    }

    static void callShowPage(AudioFragment fragment, int page) {
        fragment.showPage(page);
    }

    /**
     * Listens to the secondary pager: once it settles, the primary pager is brought to the
     * matching page.
     */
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

    /**
     * Adds the caption label over the pages, centred 100 px above the bottom with side margins of
     * a tenth of the screen width; it stays empty and invisible until showCaption fills it.
     */
    private void addSelectorText(FrameLayout frameLayout) {
        titleView2 = new TextView(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) (getScreenWidth() * 0.1d);
        layoutParams.setMargins(margin, 0, margin, 100);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        titleView2.setLayoutParams(layoutParams);
        titleView2.setGravity(Gravity.CENTER);
        titleView2.setPadding(20, 6, 20, 6);
        TextStyler.INSTANCE.applyBaseStyle(getSession(), titleView2, "ui.selector.book", getActivity());
        titleView2.setText("");
        titleView2.setVisibility(View.INVISIBLE);
        frameLayout.addView(titleView2);
    }

    private static String getCurrentBookId(BibleNavigator session) {
        return session.getSelectedChapter() != null ? session.getSelectedChapter().getLabel() : "";
    }

    private boolean isLayoutRtl() {
        return getPrefs().getInt("layout-direction", 0) == 1;
    }

    /**
     * Each overlay field is set to null after removal, so a second call skips it. headerVisible
     * and bottomBar2 are reset only together with the footer.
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
            bottomBar2 = null;
        }
    }

    private void refreshPlayers() {
        switchPlayers(getCurrentPlaylist(), getPreviousPlaylist());
    }

    /**
     * Lets the page listener skip reporting moves made by showCurrentPage.
     */
    static boolean isPageChangePending(AudioFragment fragment) {
        return fragment.changingPage;
    }

    static void callSetControlsVisible(AudioFragment fragment, boolean visible) {
        fragment.setControlsVisible(visible);
    }

    /**
     * Adds a silent filler track when the audio info is incomplete and longer than the player's
     * file: a 60000 ms page with a 45000 ms file gets a 15000 ms silent track after it.
     */
    private void addFillerTrack(AudioInfo audioInfo, ActionListener player) {
        if (audioInfo != null && !audioInfo.isComplete()) {
            long playerDuration = player.getDuration();
            long remaining = audioInfo.getDuration() - playerDuration;
            if (remaining > 0L) {
                Bookmark track = addTrack(createPlayerForDuration(remaining));
                track.setDuration(remaining);
                track.setSilent(true);
                track.setAudioInfo(audioInfo);
            }
        }
    }

    /**
     * Creates a bar: a 4 dp separator over a button row of bar height, in the style's background
     * colour (-1 when unset).
     */
    private TextBar createTextBar(String barName) {
        int barHeight = getBarHeight();
        int paddingH = dpToPx(8);
        int paddingV = dpToPx(4);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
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
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(paddingH, paddingV, paddingH, paddingV);
        layout.addView(buttonLayout);
        buttonLayout.setBackgroundColor(ColorUtils.parseColorOr(getConfig().getStyleValue(barName, "background-color"), -1));
        return new TextBar(layout, divider, buttonLayout, barName);
    }

    /**
     * Above 0 gives the secondary pane's page, otherwise the primary's.
     */
    private ChapterFragment getPlayerForPage(int page) {
        return page > 0 ? getNextPlayer() : getCurrentPlayer();
    }

    private boolean isPlayAllowed() {
        return allowPlay;
    }

    /**
     * Removes the separator handle and its two arrows from the content frame and clears their
     * fields, so a rebuild can add new ones.
     */
    private void removeTextBarViews() {
        View first = dividerHandle;
        if (first != null) {
            contentFrame.removeView(first);
            dividerHandle = null;
        }
        View second = dividerArrowBefore;
        if (second != null) {
            contentFrame.removeView(second);
            dividerArrowBefore = null;
        }
        View cover = endEdgeHandle;
        if (cover != null) {
            contentFrame.removeView(cover);
            endEdgeHandle = null;
        }
    }

    /**
     * Hands playback between the primary and secondary players. If a current player exists, the
     * active track's player stops first. With both players, unless the mode is PLAYING, the
     * secondary pauses and the current plays 1 s later; in PLAYING the current pauses. With only
     * the current it pauses, with only the secondary that one pauses, and with neither nothing
     * happens.
     */
    private void switchPlayers(ActionListener currentPlayer, ActionListener previousPlayer) {
        boolean hasPrevious = true;
        boolean hasCurrent = currentPlayer != null;
        if (previousPlayer == null) {
            hasPrevious = false;
        }
        if (hasCurrent) {
            Bookmark activePlayer = getPlayer().activePlayer();
            if (activePlayer != null) {
                activePlayer.stopPlayer();
            }
        }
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

    /**
     * The primary pager, for the secondary pager's listener.
     */
    static CustomViewPager getPrimaryPager(AudioFragment fragment) {
        return fragment.primaryPager;
    }

    static void callRefreshAudioState(AudioFragment fragment) {
        fragment.refreshAudioState();
    }

    /**
     * Formats the chapter with the "audio-phrase-end-chars" setting, marking verse numbers when
     * the timings carry book information.
     */
    private void applyPhraseEndChars(BookModel bookModel, EditSession editChapter, AudioInfo audioInfo) {
        FormatSettings formatSettings = new FormatSettings();
        formatSettings.setTitle(getConfig().getAppConfig().getString("audio-phrase-end-chars"));
        formatSettings.setPassage(bookModel);
        formatSettings.setDocument(getSession());
        formatSettings.setEnabledOverride(true);
        formatSettings.setVerseNumbers(audioInfo.getTimings().hasBookInfo());
        new VerseTextFormatter(formatSettings, getConfig().getIndex()).applyFormatting(bookModel, editChapter);
    }

    /**
     * Adds the overlay top bar: a back button when history is enabled, and the book title.
     */
    private void addHeaderBar() {
        topBar = new LinearLayout(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, -2);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        topBar.setLayoutParams(layoutParams);
        topBar.setPadding(2, 8, 2, 8);
        contentFrame.addView(topBar);
        if (getSession().isHistoryEnabled()) {
            View backView = createButton(StringIds.back, 1, 0, -2, -1, -1, -7829368);
            backView.setPadding(30, 6, 0, 6);
            topBar.addView(backView);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListF(AudioFragment.this).goBack();
                }
            });
        }
        titleView = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(layoutParams2);
        titleView.setPadding(30, 6, 20, 6);
        TextStyler.INSTANCE.applyBaseStyle(getSession(), titleView, "ui.selector.book", getActivity());
        titleView.setVisibility(View.VISIBLE);
        updateTitle();
        topBar.addView(titleView);
    }

    /**
     * The primary adapter's current page, or null before the adapter exists.
     */
    private ChapterFragment getCurrentPlayer() {
        PageAdapter adapter = audioModel;
        return adapter != null ? adapter.getCurrentFragment() : null;
    }

    private void refreshActivePage() {
        ChapterFragment page = getActivePage();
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

    /**
     * Adds a text bar either over the pages or into the bars layout below them.
     */
    private void addTextBar(TextBar bar, boolean overlay) {
        View view = bar.getView();
        ViewGroup group;
        if (overlay) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // An overlay bar is pinned to the bottom of the content frame. Otherwise the bar is
            // stacked in the bars layout.
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            view.setLayoutParams(params);
            group = contentFrame;
        } else {
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            group = getBarsLayout();
        }
        group.addView(view);
    }

    private void refreshLayoutDelayed(int delay) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioFragment.this.refreshLayout();
            }
        }, delay);
    }

    private ChapterFragment getNextPlayer() {
        PageAdapter adapter = pagerAdapter;
        return adapter != null ? adapter.getCurrentFragment() : null;
    }

    private boolean isSettingsOptionEnabled() {
        return getSession().hasSettingsItems();
    }

    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * On a player's first play with analytics on, attaches play and duration events naming the
     * book, collection and chapter. The audio id is the source's getDamId value or, without one,
     * the file name; access is "server" for a remote source and "local" otherwise; the book
     * abbreviation falls back to the title.
     */
    private void logAudioPlay(Bookmark track) {
        ActionListener player = track.getPlayer();
        if (getConfig().getAnalyticsSettings().isEnabled() && player.isFirstPlay()) {
            BibleNavigator session = getSession();
            BookModel book = session.getSelectedChapter();
            Book collection = session.findBookForChapter(book);
            MediaFile audioFile = track.getFile();
            if (collection != null && audioFile != null) {
                String bookCol = collection.getId();
                EditSession page = getCurrentPage();
                ContentSource source = getAudioSource(audioFile);
                String damId;
                if (source != null) {
                    damId = source.getDamId();
                } else {
                    damId = "";
                }
                if (StringUtils.isEmpty(damId)) {
                    damId = audioFile.getFileName();
                }
                String access = getAudioSources().isRemote(source) ? "server" : "local";
                String bookAbbrev;
                if (book.hasAbbreviation()) {
                    bookAbbrev = book.getAbbreviation();
                } else {
                    bookAbbrev = book.getTitle();
                }
                AnalyticsEventAudioPlay play = new AnalyticsEventAudioPlay();
                play.withAttribute("damId", damId).withAttribute("access", access).withAttribute("bookCol", bookCol)
                        .withAttribute("bookId", book.getLabel()).withAttribute("bookAbbrev", bookAbbrev)
                        .withAttribute("chapter", page.getId());
                AnalyticsEventAudioDuration duration = new AnalyticsEventAudioDuration();
                duration.withAttribute("damId", damId).withAttribute("bookCol", bookCol).withAttribute("bookId", book.getLabel())
                        .withAttribute("bookAbbrev", bookAbbrev).withAttribute("chapter", page.getId());
                player.getAnalytics().setPlayEvent(play).setDurationEvent(duration);
            }
        }
    }

    /**
     * The pane container, whose width mirrors the drag position in right-to-left.
     */
    static LinearLayout getAudioContainer(AudioFragment fragment) {
        return fragment.pagerContainer;
    }

    /**
     * Applies the selection and starts its replay loop.
     */
    static void onSelectionChanged(AudioFragment fragment, TextSelection selection) {
        fragment.playSelection(selection);
    }

    /**
     * Chains the next file's media player to start when the current one finishes, through
     * MediaPlayer.setNextMediaPlayer. Only a playing current track is chained, and the chained
     * mark lets onTrackCompleted skip preparing the next file again. Failures are logged.
     */
    private void chainNextPlayer(Player holder, Bookmark next) {
        Bookmark current = holder.activePlayer();
        if (current != null) {
            try {
                if (current.getPlayer().isPlaying()) {
                    current.getPlayer().getMediaPlayer().setNextMediaPlayer(next.getPlayer().getMediaPlayer());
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
     * The selected page's number, 1 when no page is selected.
     */
    private static int getSelectedPageNumber(BibleNavigator session) {
        return session.getSelectedPage() != null ? session.getSelectedPage().getNumber() : 1;
    }

    /**
     * True when a secondary player exists and can play.
     */
    private boolean isPreviousAudioReady() {
        ActionListener player = getPreviousPlaylist();
        return player != null && ActionListener.isPlayable(player);
    }

    /**
     * Releases both adapters and removes the pagers, so initLayout can build them again.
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

    /**
     * Gives the secondary pane weight 1 again and resizes the panes to the primary pager's size.
     */
    private void resetPanes() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) secondaryPager.getLayoutParams();
        layoutParams.weight = 1.0f;
        secondaryPager.setLayoutParams(layoutParams);
        resizePane();
    }

    static View getCorner3(AudioFragment fragment) {
        return fragment.dividerHandle;
    }

    /**
     * The play button of the text-select bar plays the selected verses.
     */
    static void onSelectionPlayClicked(AudioFragment fragment) {
        fragment.playTextSelection();
    }

    /**
     * Runs when a playlist file ends. The finished file's duration is added to the elapsed time
     * and the playlist moves on; a following file starts at the accumulated time, so with files of
     * 20000 and 15000 ms the second starts at 20000. At the end of the playlist the repeat mode
     * decides what comes next.
     */
    private void onTrackCompleted() {
        Player holder = getPlayer();
        Bookmark finished = holder.activePlayer();
        if (finished != null) {
            holder.setElapsed(holder.getElapsed() + finished.getDuration());
        }
        holder.moveToNext();
        if (holder.isActive()) {
            holder.startAt(holder.getElapsed());
            Bookmark next = holder.activePlayer();
            // A prepared next file starts at once. An unprepared one is prepared first, unless the
            // finished file had chained it or is missing, in which case only startAudio runs to
            // fetch what comes next.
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
            // On the last page with a secondary player ready, the current playlist plays again 2 s
            // later.
            playAfterDelay(2000);
        } else {
            RepeatMode repeatMode = getRepeatModeValue();
            stopPlaybackTimer();
            releaseTracks();
            boolean hasRanges = getSession().hasPageRanges();
            int continued = 0;
            // A set range on this page, or one without a page, turns continue-to-next-page into
            // stop-at-end-of-page, so playback does not run past the range.
            if (hasRanges) {
                RangeSelection range = getSession().getRanges().getCurrent();
                if (range.isSet()) {
                    ChapterRequest request = range.getReference();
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
                    continued = 1;
                    break;
                // repeatSelection waits and replays; continued stays 0, so the controls show
                // paused during the wait.
                case REPEAT_SELECTION:
                    repeatSelection();
                    break;
                case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE:
                    if (isLastPage()) {
                        rewindPage();
                        if (!hasNextBook() || !getConfig().isEnabled("audio-goto-next-book")) {
                            break;
                        }
                        goToNextBook(true);
                    } else {
                        if (!getSession().hasNextChapter(getDisplayedBook())
                                || !ChapterSection.isValid(moveToNext(true, true))) {
                            break;
                        }
                    }
                    // Only an actual move to another chapter or book, or the page played again,
                    // sets continued. Every other path ends with the toolbar set to PAUSED.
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

    /**
     * Handles progress of a running task. The title follows the task, and a finished audio
     * recording for the current book and chapter (any chapter for picture stories) goes to
     * handleFileReady on the UI thread. Other tasks, unfinished ones and tasks for another book
     * are ignored.
     */
    private void handleTaskUpdate(final DownloadJob task) {

        this.updateTitle(task.getTitle());
        if (task.isFinished() == false) {
            return;
        }

        if (!(task instanceof AudioRecording)) {
            return;
        }

        final Activity activity = this.getActivity();
        BibleNavigator session = this.getSession();
        final VideoDownloadTask musicPlayer = (VideoDownloadTask) task.getTarget();
        if (session == null || activity == null) {
            return;
        }

        AudioRecording newTask = (AudioRecording) task;
        boolean hasSameBook = getCurrentBookId(session).equals(musicPlayer.getBook().getLabel());
        boolean hasSameChapter =
                this.getStartChapter(session) == newTask.getChapter();
        if (!hasSameBook ||
                (!BookModel.isPictureStoryModel(musicPlayer.getBook()) &&
                        ! hasSameChapter)) {
            return;
        }

        activity.runOnUiThread(() -> handleFileReady(musicPlayer));
    }


    /**
     * Resolves the phrase name to play. A link from currentPhrase overrides the page's own source
     * name, but the phrase chain is followed only when the page itself named a source. A reference
     * prefix is stripped from the result. Returns "" if a name in the chain is not found among the
     * chapter's phrases.
     */
    private String resolveSourceName(EditSession page,
                                     AudioInfo chapterInfo
    ) {
        PageTimer audioFiles = chapterInfo.getTimings();
        String sourceName = page.getSourceName();
        boolean isPhraseName = StringUtils.isNotEmpty(sourceName);
        if (this.currentPhrase != null) {
            sourceName = this.currentPhrase.getLink();
        }
        if (StringUtils.isReference(sourceName)) {
            sourceName = StringUtils.stripReference(sourceName);
        }
        else if (isPhraseName) {
            // Follow the linked phrases until one resolves to a reference
            while (StringUtils.isNotEmpty(sourceName)
                    && !StringUtils.isReference(sourceName)) {
                // Each pass replaces the name by its phrase's link: a page naming "p1", where p1
                // links to "p2" and p2 links to a reference, takes two passes.
                Phrase phrase = audioFiles.findByName(sourceName);
                if (phrase != null) {
                    sourceName = phrase.getLink();
                }
                else {
                    sourceName = "";
                }
                if (StringUtils.isReference(sourceName)) {
                    sourceName = StringUtils.stripReference(sourceName);
                }
            }
        }

        return sourceName;
    }

    private boolean isSecondaryTimerActive()
    {
        return this.audioPanel2 != null &&
                this.audioPanel2.isPlaying();
    }

    /**
     * Arms a replay of the current selection after the configured wait. The replay goes through
     * playSelection, which calls this method again, so the selection keeps replaying every wait
     * until the flag is cleared, as pausePlayback does.
     */
    private void repeatSelection() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        this.getFlags().putBoolean("repeat-selection-waiting", true);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Replay only if the waiting flag has not been cleared meanwhile.
                if (AudioFragment.this.getFlags().getBoolean("repeat-selection-waiting",
                        false)) {
                    AudioFragment.this.getFlags().putBoolean("repeat-selection-waiting",
                            false);
                    AudioFragment fragment = AudioFragment.this;
                    AudioFragment.onSelectionChanged(
                            fragment,
                            fragment.textSelection
                    );
                }
            }
        }, this.getConfig().getInt("audio-repeat-selection-wait-time",
                REPEAT_SELECTION_WAIT_TIME)
        );
    }


    /**
     * Handles a newly selected tab. The assistant tab opens the assistant and the stored tab stays
     * as it was. Any other tab becomes the selection of tab group 0; the controls and pages
     * refresh, playback shows paused, and each pager gets its swipe rule and freshly built pages.
     */
    private void updateAfterTabChange(int tabNum) {

        BibleNavigator session = this.getSession();
        if (session == null || showAssistantTab(session.getPanel(tabNum)))
        {
            return;
        }
            session.setSelectedTab(0, tabNum);
        Log.d("AB-BookFragment", "updateAfterTabChange " + tabNum);
            this.refreshUi();
            this.refreshPages();
        ChapterSection chapterContext = getCurrentSection();
        this.getAudioController().setSection(chapterContext);

        this.setPlaybackState(ActivityState.PAUSED);
        session.onTabChanged();
        if (this.primaryPager != null) {
            this.setPagerSwipeable(this.primaryPager,
                    chapterContext.getBookModel());
            this.stopSetup(this.primaryPager);
        }
        if (this.secondaryPager != null) {
            this.setPagerSwipeable(this.secondaryPager,
                    chapterContext.getBookModel());
            this.stopSetup(this.secondaryPager);
        }
    }

    /**
     * The first separator arrow, for the touch listener's check.
     */
    static View getStartEdgeHandle(AudioFragment fragment) {
        return fragment.dividerArrowBefore;
    }

    static void callStopAndThen(AudioFragment fragment, CompletionCallback callback) {
        fragment.stopAndThen(callback);
    }

    private void doNothing() {
    }


    /**
     * Finishes setting up a found file's track: prepares it and sets the speed. For the active
     * track it seeks to the start position, adds a silent filler when needed and, if openTrack
     * named a phrase group, starts at that phrase and forgets the name. The request's callback
     * runs last.
     */
    private void handleSessionReady(final VideoDownloadTask player,
                                    final ActionListener presenter) {

        Bookmark bookmark = player.getBookmark();
        if (bookmark != null) {
            bookmark.prepare();
            presenter.setSpeed(this.getAudioSpeed());
            if (bookmark == this.getPlayer().activePlayer()) {
                ChapterSection chapterContext =
                        this.getCurrentSection();
                AudioInfo chapterInfo =
                        this.getAudioInfo(chapterContext);
                if (chapterInfo != null) {
                    this.seekToStartPosition(chapterContext,
                            chapterInfo, presenter);
                    this.addFillerTrack(chapterInfo, presenter);
                }
                if (chapterInfo != null && StringUtils.isNotEmpty(
                        this.currentBookName)) {
                    // Start at the phrase named by this.currentBookName.
                    Phrase selectedPhrase = chapterInfo.getTimings().findPhrase(
                            currentBookName);
                    if (selectedPhrase != null) {
                        this.resetCurrentItems();
                        this.applyPhrase(this.getQueuedPlaylist(),
                                selectedPhrase);
                    }
                    this.currentBookName = null;
                }
            }
            if (player.hasCallback()) {
                player.getCallback().onComplete();
            }
        }
    }

    /**
     * Builds the output filename for the selected export type.
     *
     * @param req      the chapter request metadata
     * @param shareType 1 = audio, 2 = video
     * @return the output filename, or empty string for unknown share type
     */
    private String getAudioFileName(ChapterRequest req, int shareType)
    {
        String outputFileName;
        switch (shareType) {
            case 1:
                outputFileName = buildUniqueFilePath(req, "mp3");
                break;
            case 2:
                String appFolderName = getBookStore()
                        .getFolderPath("audio");
                outputFileName = PathUtils.join(appFolderName,
                        "output.mp3");
                break;
            default:
                outputFileName = "";
                break;
        }

        return outputFileName;
    }

    /**
     * True when the session can show the current page.
     */
    private boolean canOpenPage() {
        EditSession currentPage = this.getCurrentPage();
        return this.getSession().isPageAvailable(
                this.getCurrentBookModel(),
                currentPage);
    }


    /**
     * Restores the default progress listener.
     */
    private void resetRepeatMode() {
            this.setProgressListener(ProgressListener.DEFAULT);
    }

    /**
     * Recolours the controls, the play button from "ui.bar.audio.play.icon" and the rest from
     * "ui.bar.audio.icon". getUiIconId returns a colour, -1 for the docked bar. Some bar buttons
     * get icons here other than those they were created with, such as previous and next on
     * barButton1 and barButton3.
     */
    private void updateControlIcons() {


        int normalIconId = this.getUiIconId("ui.bar.audio.play.icon");
        if (this.playButton != null) {
            this.playButton.setIconColor(normalIconId);
        }
        normalIconId = this.getUiIconId("ui.bar.audio.icon");
        this.setButtonIcon(
                this.barButton0, this.getSkipIconId(),
                        normalIconId);
        this.setButtonIcon(
                this.barButton1, this.getPrevIconId(), normalIconId
        );
        this.setButtonIcon(
                this.barButton2, this.getRewindIconId(),
                        normalIconId);
        this.setButtonIcon(
                this.barButton3, this.getNextIconId(), normalIconId
        );
        this.setButtonIcon(
                this.barButton5, this.getVolumeIconId(),
                        normalIconId);
        this.setButtonIcon(this.barButton4, this.getPlayIconId(), normalIconId);
        this.setButtonIcon(this.previousButton, StringIds.PREVIOUS, normalIconId);
        this.setButtonIcon(this.nextButton, StringIds.NEXT, normalIconId);
        if (this.speedButton != null) {
            this.setButtonIcon(this.speedButton, this.getRepeatIconResource(),
                    normalIconId
            );
        }
        if (this.audioOptions != null) {
            this.audioOptions.setIconColor(normalIconId);
        }
    }

    static View getEndEdgeHandle(AudioFragment fragment) {
        return fragment.endEdgeHandle;
    }

    static void callHandleMediaEvent(AudioFragment fragment, MediaEvent event) {
        fragment.handleMediaEvent(event);
    }

    /**
     * Shows the task's dialog, which updateDownloadProgress later feeds with progress.
     */
    private void presentTask(DownloadJob task) {

        this.setBarState(this.getAudioController().createTaskDialog(task));
    }

    /**
     * Stops the audio, then plays or pauses the page as asked.
     */
    private void scheduleForPage(final EditSession page,
                                 final boolean updateBookPosBookmark) {

        this.stopAndThen(new CompletionCallback() {
            @Override
            public void onComplete() {
                AudioFragment.invokeStartPage(AudioFragment.this,
                        page, updateBookPosBookmark);
            }
        });
    }


    /**
     * Collects the style rules for highlight colours: selectors that start with "div.hlp" other
     * than "div.hlp" itself, so "div.hlp2" counts and "div.hlp" does not.
     */
    private TextOptions collectHelpDivisions() {

        TextOptions helpDivSelectors =
                new TextOptions();
        Iterable<CssRule> cssRules =
                this.getConfig().getCssRules();
        for (CssRule cssRule : cssRules) {
            if (cssRule.getSelector().startsWith("div.hlp") &&
                    ! cssRule.getSelector().equals("div.hlp")) {
                helpDivSelectors.add(cssRule);
            }
        }

        return helpDivSelectors;
    }

    private boolean isDelayedPlayback() {
        return false;
    }


    /**
     * Tells the current page, 100 ms later, that audio resumed.
     */
    private void scheduleDeferredResume() {
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                ChapterFragment chapterFragment = AudioFragment.chapterFragmentOf(
                        AudioFragment.this);
                if (chapterFragment != null) {
                    chapterFragment.onAudioResumed();
                }
            }
        }, 100L);
    }

    /**
     * Sets the audio bar's background while it is visible, then recolours the controls. Picture
     * content gets a translucent black, alpha 60 of 255, on the bar, the caption and the top bar,
     * with white caption text; other content gets the "ui.bar.audio" colour made opaque.
     */
    private void updateBarBackground()
    {
        if (this.isAudioBarVisible())
        {
        int argb;
        View view;
        if (this.hasPlayableContent()) {
            argb = Color.argb(60, 0, 0, 0);
            this.bottomBar.setBackgroundColor(argb);
            if (this.titleView2 != null) {
                // White stays readable on the dark overlay.
                this.titleView2.setTextColor(Color.WHITE);
                this.titleView2.setBackgroundColor(argb);
            }
            view = this.topBar;
            if (view != null) {
                view.setBackgroundColor(argb);
            }
        }
        else {
            String hexColor =
                    this.getConfig().getColorProperty(
                            "ui.bar.audio","background-color");
            if (StringUtils.isNotEmpty(hexColor)) {
                // Putting FF after "#" makes a six-digit colour fully opaque: "#336699" becomes
                // "#FF336699".
                hexColor = hexColor.replace("#",
                        "#" + "FF");
                view = this.bottomBar;
                argb = Color.parseColor(hexColor);
                view.setBackgroundColor(argb);
            }
        }
            this.updateControlIcons();
        }
    }

    static float getTouchStartX(AudioFragment fragment) {
        return fragment.dragStartX;
    }

    static void callUpdateLayout(AudioFragment fragment) {
        fragment.updateLayout();
    }

    /**
     * Adds one playlist entry per audio file, or one entry for a single file; audio without a file
     * adds nothing.
     */
    private void queueSelectionItems(AudioInfo chapterInfo)
    {
        Player player = this.getPlayer();
        if (chapterInfo.hasMultipleFiles()) {
            List<MediaFile> trackNames = chapterInfo.getAudioFiles();
            for (MediaFile trackName : trackNames) {
                Bookmark session = player.addBookmark();
                session.setFile(trackName);
                session.setAudioInfo(chapterInfo);
            }
        }
        else if (chapterInfo.hasAudioFile()) {
            Bookmark session = player.addBookmark();
            session.setFile(chapterInfo.getAudioFile());
            session.setAudioInfo(chapterInfo);
        }
    }

    /**
     * When the page has audio files of its own, they are queued and prepared first; then the
     * active track resumes or the controls show paused, as resume asks. Pages without their own
     * files go straight to that step.
     */
    private void playOrPause(EditSession page, final boolean resume) {
        CompletionCallback callback = new CompletionCallback() {
            @Override
            public void onComplete() {
                if (resume) {
                    AudioFragment.this.resumePlaylist(getPlayer().activePlayer());
                } else {
                    AudioFragment.this.setPlaybackState(ActivityState.PAUSED);
                }
            }
        };
        if (this.hasContinuationAudio(page)) {
            this.playContinuation(page, callback);
        } else {
            callback.onComplete();
        }
    }

    /**
     * Icon for one pane or for several.
     */
    private int getRepeatIconResource() {
        return PaneUtils.getPaneCount(
                this.getSession()) == 1 ?
                StringIds.SINGLE_PANE :
                StringIds.MULTI_PANE;
    }

    private boolean isSelectionActive() {
        return this.hasSelection();
    }

    /**
     * Gives the player the track completion listener.
     */
    private void attachPresenterSettings(ActionListener mediaPlayer)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.setCompletionListener(this.createTrackCompletionListener());
        }
    }

    /**
     * The repeat-selection source list.
     */
    static SelectionList getRepeatSelectionTracker(AudioFragment fragment) {
        return fragment.phraseHighlighter;
    }

    static void callSetPaneHeight(AudioFragment fragment, int height) {
        fragment.setPaneHeight(height);
    }

    /**
     * A single-line, centred colour button with equal margins and equal padding.
     */
    private ColorButton createToolbarButton(int width,
                                            int height,
                                            int margin,
                                            int padding)
    {
    	ColorButton btn = new ColorButton(this.getActivity());
    	LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(
        		width, height);
    	btnLayout.setMargins(margin, margin, margin, margin);
    	btn.setLayoutParams(btnLayout);
    	btn.setPadding(padding, padding, padding, padding);
    	btn.setSingleLine();
    	btn.setGravity(Gravity.CENTER);
    	
    	return btn;
    }


    /**
     * Stores the mode, shows its hint and, in repeat-selection mode, records the selection's
     * source name.
     */
    private void applyRepeatMode(RepeatMode mode)
    {
        this.getConfig().setRepeatMode(mode);
        this.showRepeatMode(mode);
        this.updateRepeatSelectionHistory();
    }


    /**
     * True when the secondary pager is under 30 px high in portrait, or under 30 px wide when
     * editable.
     */
    private boolean isSecondaryPagerTooSmall()
    {
        return (this.isPortrait() &&
                this.secondaryPager.getMeasuredHeight() <
                    TWO_PANE_MIN_HEIGHT) ||
                (this.isEditable() &&
                this.secondaryPager.getMeasuredWidth() <
                    MIN_SCREEN_HEIGHT_LANDSCAPE);
    }

    /**
     * Tells the current page, 100 ms later, that audio ended.
     */
    private void scheduleDeferredEnd() {
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                ChapterFragment chapterFragment = AudioFragment.chapterFragmentOf(
                        AudioFragment.this);
                if (chapterFragment != null) {
                    chapterFragment.onAudioEnded();
                }
            }
        }, 100L);
    }

    /**
     * Gives the player a settings provider over the app's player settings; null players are
     * skipped.
     */
    private void applyPlayerSettings(ActionListener presenter) {
        if (presenter != null) {
            PlayerSettings settings = this.getMainHost().getAppServices().getPlayerSettings();
            presenter.setSettingsProvider(new PlayerSettingsProvider(settings));
        }
    }

    static ChapterFragment.OnSelectedTextListener getAudioBookListener(AudioFragment fragment) {
        return fragment.audioBookListener;
    }

    static void accessSeekPlayer(AudioFragment fragment, ActionListener presenter, long position) {
        fragment.seekFileTo(presenter, position);
    }

    /**
     * Creates the separator handle and its two arrows in the content frame. The handle's size
     * comes from its style in dp, 12 by 60 by default, laid along the separator line in either
     * orientation; the arrows are 30 dp by 1 dp. All three share the drag listener and are then
     * placed at the separator.
     */
    private void createPaneSeparators() {
        dividerHandle = new View(this.getActivity());
        int handleWidth = StringUtils.parseInt(this.getConfig().getSizeProperty(
                "ui.pane-separator-handle", "width"));
        if (handleWidth <= 0) {
            handleWidth = PAN_SEPARATOR_DEFAULT_WIDTH;
        }
        int handleHeight = StringUtils.parseInt(this.getConfig().getSizeProperty(
                "ui.pane-separator-handle", "height"));
        if (handleHeight <= 0) {
            handleHeight = PAN_SEPARATOR_DEFAULT_HEIGHT;
        }
        FrameLayout.LayoutParams handleLayout = new FrameLayout.LayoutParams(
                this.isPortrait() ? this.toPx(handleHeight) : this.toPx(handleWidth),
                this.isPortrait() ? this.toPx(handleWidth) : this.toPx(handleHeight));
        dividerHandle.setLayoutParams(handleLayout);
        contentFrame.addView(dividerHandle);
        dividerArrowBefore = new View(this.getActivity());
        FrameLayout.LayoutParams overlayLayout = new FrameLayout.LayoutParams(
                this.isPortrait() ? this.toPx(30) : this.toPx(1),
                this.isPortrait() ? this.toPx(1) : this.toPx(30));
        dividerArrowBefore.setLayoutParams(overlayLayout);
        contentFrame.addView(dividerArrowBefore);
        endEdgeHandle = new View(this.getActivity());
        FrameLayout.LayoutParams edgeLayout = new FrameLayout.LayoutParams(
                this.isPortrait() ? this.toPx(30) : this.toPx(1),
                this.isPortrait() ? this.toPx(1) : this.toPx(30));
        endEdgeHandle.setLayoutParams(edgeLayout);
        contentFrame.addView(endEdgeHandle);
        View.OnTouchListener touchListener = this.createTouchListener();
        dividerHandle.setOnTouchListener(touchListener);
        dividerArrowBefore.setOnTouchListener(touchListener);
        endEdgeHandle.setOnTouchListener(touchListener);
        this.updateSeparatorPosition();
    }

    /**
     * Starts one recording task for the current page's audio; its result goes back to the download
     * request.
     */
    private void startSingleSession(VideoDownloadTask playerWithListener) {
        ChapterSection context = this.getCurrentSection();
        AudioInfo chapterInfo = this.getAudioInfo(context);
        if (chapterInfo != null) {
            DownloadJob task = new AudioRecording(
                    context, chapterInfo);
            task.setTarget(playerWithListener);
            this.startTask(task, true);
        }
    }

    private int getActivePagerWidth() {
        CustomViewPager pager = this.isRightToLeft() ?
                secondaryPager : primaryPager;
        return pager.getMeasuredWidth();
    }

    private boolean isPrimaryPagerTooSmall()
    {
        return (this.isPortrait() &&
                this.primaryPager.getMeasuredHeight() <
                        TWO_PANE_MIN_HEIGHT) ||
                (this.isEditable() &&
                        this.primaryPager.getMeasuredWidth()<
                                MIN_SCREEN_HEIGHT_LANDSCAPE);
    }

    /**
     * Sets the repeat choices and the button's visibility. Where the button is enabled the choices
     * are the session's default for the page, stop at end of page and repeat page, plus repeat
     * selection for pages with audio and timings; the EnumSet drops a default already listed.
     * Otherwise the button is hidden.
     */
    private void updateRepeatButton() {

        boolean isAllowedBook = this.supportsRepeat();
        boolean isRepeatHidden = true;
        if (isAllowedBook) {
            EnumSet<RepeatMode> repeatOptions =
                    EnumSet.noneOf(RepeatMode.class);
            ChapterSection chapterContext =
                    this.getCurrentSection();
            BookModel bookInfo = chapterContext.getBookModel();
            EditSession page = chapterContext.getPage();
            repeatOptions.add(this.getSession().getDefaultRepeatMode(bookInfo,
                    page));
            repeatOptions.add(
                    RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
            repeatOptions.add(RepeatMode.REPEAT_PAGE);
            if (page != null && page.hasAudio() &&
                    page.hasTimings()) {
                repeatOptions.add(RepeatMode.REPEAT_SELECTION);
            }

            if (this.audioOptions != null) {
                this.audioOptions.setRepeatMode(
                        this.getRepeatModeValue());
                this.audioOptions.setAvailableRepeatModes(repeatOptions);
            }
            isRepeatHidden = false;
        }
        if (this.audioOptions != null) {
            int hiddenVisibility = this.hasRepeatControls() ? View.INVISIBLE : View.GONE;
            this.audioOptions.setVisibility(isRepeatHidden ?
                    hiddenVisibility :
                    View.VISIBLE
            );
        }
    }

    /**
     * The ticker thread posts its messages through this handler.
     */
    static Handler handlerOf(AudioFragment fragment) {
        return fragment.playingHandler;
    }

    static void callSetWakeLock(AudioFragment fragment, boolean wake) {
        fragment.setWakeLock(wake);
    }

    /**
     * Shows an indeterminate progress dialog while the audio (1) or video (2) to share is made;
     * Cancel shows the controls paused. Other types get empty texts.
     */
    private void showShareProgressDialog(int shareType) {

        String dialogTitle;
        String dialogMessage;
        switch (shareType)
        {
            case 1 :
                dialogTitle = this.translate("Share_Audio");
                dialogMessage = this.translate("Audio_Creating_Audio");
                break;
            case 2 :
                dialogTitle = this.translate("Share_Video");
                dialogMessage = this.translate("Video_Creating_Video");
                break;
            default :
                dialogTitle = "";
                dialogMessage = "";

        }
        AlertDialog dlg =
                new AlertDialog(dialogTitle, dialogMessage);
        dlg.setMode(
                ProgressMode.INDETERMINATE
        );
        dlg.setButtons(
                EnumSet.of(DialogAction.CANCEL)
        );

        dlg.setListener(new DialogListener() {

            @Override
            public void onValueChanged(DialogHost target,
                          int progressPercent, boolean isProgressIndeterminate) {
                DialogListeners.onValueChanged(this, target, progressPercent,
                        isProgressIndeterminate);
            }

            @Override
            public void onAction(DialogHost target, DialogAction chosenAction) {
                if (chosenAction == DialogAction.CANCEL) {
                    AudioFragment.resetPlaybackControls(AudioFragment.this);
                }
             }
        });

        this.setBarState(dlg);
    }

    /**
     * Formats milliseconds as a duration; the value is cast to int first.
     */
    private String formatTime(long duration) {
        return StringUtils.formatDuration((int) duration);
     }

    private boolean isPlaybackRunning() {
        return this.getPlaybackState() == ActivityState.PLAYING;
    }


    /**
     * Switches playback to another page of the book. The ticker stops and a playing player pauses.
     * Audio continued from the previous page keeps its files, a page with its own files gets them
     * queued, and any other page, or one without audio, clears the playlist. The page becomes
     * current, the controls show playing, and audio that was playing resumes 2 s later.
     */
    private void startPagePlayback(ActionListener presenter, BookModel chapterInfo,
                                   int newPageNum)
    {
        boolean itWasPlaying = this.getPlaybackState() == ActivityState.PLAYING;
        this.stopPlaybackTimer();

        if (ActionListener.isPlaying(presenter)) {
            presenter.pause();
        }
        EditSession page = chapterInfo.getPage(newPageNum);
        if (page != null)
        {
            AudioInfo chapterInfo2 = page.getChapter();
            if (chapterInfo2 != null) {
                switch (chapterInfo2.getPlaybackMode()) {
                    case CONTINUE_FROM_PREVIOUS:
                        break;

                    case PLAY_FILE:
                        releaseAudio();
                        playContinuation(page, null);
                        break;

                    default:
                        releaseAudio();
                        break;
                }
            }
            else {
                // No audio. Stop playback.
                releaseAudio();
            }

            this.updatePageState(page);
            this.setPlaybackActive(true);

            if (itWasPlaying) {
                this.scheduleDelayedSetup(2000);
            }
        }
    }


    /**
     * In repeat-selection mode, makes sure the page's resolved source name is in the selection
     * list, replacing the list with one holding only that name when it is missing.
     */
    private void updateRepeatSelectionHistory()
    {
        if (this.getRepeatModeValue() == RepeatMode.REPEAT_SELECTION)
        {
            ChapterSection chapterContext =
                    this.getCurrentSection();
            AudioInfo chapterInfo =
                    this.getAudioInfo(chapterContext);
            EditSession page = chapterContext.getPage();
            String sourceName =
                    this.resolveSourceName(page, chapterInfo);
            boolean needUpdate = (this.phraseHighlighter == null);
            if ((!needUpdate) &&
                    (! this.phraseHighlighter.contains(sourceName))) {
                needUpdate = true;
            }
            if (needUpdate) {
                this.phraseHighlighter =
                        new SelectionList();
                this.phraseHighlighter.add(sourceName);
            }
        }
    }

    /**
     * Stores the drag offset from the touch-down.
     */
    static void setDragOffset(AudioFragment fragment, float offset) {
        fragment.dragOffset = offset;
    }

    static void callUpdatePageState(AudioFragment fragment, EditSession page) {
        fragment.updatePageState(page);
    }

    /**
     * Single pane: one pager filling the container and showing the first collection.
     */
    private void setupSinglePane(BookModel originalBook, LinearLayout page) {
        primaryPager = createPager(page, 1.0f);
        Book tabs = (Book) this.getSession().getBooks().get(0);
        audioModel = this.createAdapter(tabs,
                    this.getChapterIndex(originalBook), 0);
        this.setupPager(primaryPager, audioModel, originalBook);
        this.attachFirstPageListener();
    }

    /**
     * For picture stories, queues a recording task for each chapter audio and page audio of the
     * book; the last task reports back to the download request. The first task's dialog is shown
     * and the tasks run in turn; a failure or cancel stops the player and shows paused.
     */
    private void startRepeatSessions(VideoDownloadTask player0) {
        ChapterSection chapterContext = this.getCurrentSection();
        BookModel bookInfo = chapterContext.getBookModel();
        Book tabsInfo = getActiveCollection();
        TaskList playbackTasks =
                new TaskList();
        List<AudioInfo> repeatAudioItems = bookInfo.getAudioInfos();
        for (AudioInfo repeatAudio : repeatAudioItems)
        {
            if (repeatAudio.isChapterAudio())
            {
                playbackTasks.add(new AudioRecording(
                        chapterContext, repeatAudio));
            }
            if (repeatAudio.isPageAudio())
            {
                int itemNumber = repeatAudio.getPageIndex();
                playbackTasks.add(new AudioRecording(
                        tabsInfo, bookInfo,
                        itemNumber, repeatAudio.getFilename()));
            }
        }

        if (! playbackTasks.isEmpty())
        {
            DownloadJob startTask = playbackTasks.first();
            playbackTasks.last().setTarget(
                    player0);
            PlaybackListener repeatListener =
                    new PlaybackListener()
                    {
                        @Override
                        public void onRecordingStarted(AudioRecording musicPlayer0)
                        {
                            TaskListeners.onRecordingStarted(this,
                                    musicPlayer0);
                        }

                        @Override
                        public void onFailed(DownloadJob media)
                        {
                            AudioFragment.this.stopPlayer();
                            AudioFragment.this.setPlaybackState(
                                    ActivityState.PAUSED);
                        }

                        @Override
                        public void onRecordingFinished(AudioRecording media)
                        {
                            TaskListeners.onRecordingFinished(this, media);
                        }

                        @Override
                        public void onTaskCompleted(DownloadJob playback)
                        {
                            AudioFragment.onBookmarkUpdate(
                                    AudioFragment.this, playback);
                        }

                        @Override
                        public void onTaskStarted(DownloadJob media)
                        {
                            AudioFragment.this.updateTitle(
                                    media.getTitle());
                        }

                        @Override
                        public void onCancelled(DownloadJob media)
                        {
                            AudioFragment.this.stopPlayer();
                            AudioFragment.this.setPlaybackState(
                                    ActivityState.PAUSED);
                        }
                    };

            playbackTasks.setMode(playbackTasks.getMode());
            this.presentTask(startTask);
            this.getAudioController().playTasks(playbackTasks,
                    repeatListener);
        }
    }

    /**
     * Finds the section for the current page and hands it to the audio controller; null when none
     * is found.
     */
    private ChapterSection resolvePlaybackPosition()
    {
        EditSession currentPage = this.getCurrentPage();
        BibleNavigator bibleNavigator = this.getSession();
        ChapterSection playbackSection =
                bibleNavigator.findSection(
                        this.getActiveCollection(),
                        this.getCurrentBookModel(),
                        currentPage);
        if (playbackSection != null)
        {
            this.getPlayerUi().setSection(playbackSection);
        }

        return playbackSection;
    }

    /**
     * Updates the progress display when a seek bar exists and the player is not OFF: whole-book
     * time for editable picture stories, the page's seek row otherwise.
     */
    private void syncPlaybackState() {
        ChapterSection chapterSection = this.getCurrentSection();
        BookModel bookInfo = chapterSection.getBookModel();
        Player player = this.getPlayer();
        ActivityState mediaState = player != null ?
                player.getState() : ActivityState.OFF;
        if (this.seekBar != null && bookInfo != null &&
                mediaState != ActivityState.OFF) {
            if (this.isEditable() && BookModel.isPictureStoryModel(
                    bookInfo)) {
                this.updateTimeText(chapterSection);
            } else {
                this.updateProgressBar(chapterSection);
            }
        }
    }

    /**
     * Stores the touch-down Y in dragOffset2.
     */
    static void setDragStartY(AudioFragment fragment, float offset) {
        fragment.dragOffset2 = offset;
    }

    static boolean invokeCanNavigateTo(AudioFragment fragment, int pageNum) {
        return fragment.canNavigateTo(pageNum);
    }

    /**
     * Two panes: the stored size percentage for the orientation, 50 when unset, becomes the
     * secondary pager's weight and the rest the primary's, so 30 gives the primary 0.7 and the
     * secondary 0.3. The separator line and its handle sit between them.
     */
    private void setupDualPane(BookModel book1, BookModel book2, LinearLayout page) {

        String sizename = this.isPortrait() ? "size-portrait" : "size-landscape";
        int percent = this.getConfig().getLayoutSettings().getLayout(
                LayoutMode.TWO_PANE).getProperties().getInt(sizename);
        percent = percent == 0 ? 50 : percent;
        float originalFirst = (float) (percent/100.0);
        primaryPager = createPager(page, 1.0f - originalFirst);
        separatorView = new View(this.getActivity());
        int lineWidth = this.getConfig().getIntProperty(
                "ui.pane-separator-line", "width");
        lineWidth = (lineWidth <= 0) ? PAN_SEPARATOR_LINE_DEFAULT_WIDTH :
                lineWidth;
        int width = this.isPortrait() ? ViewGroup.LayoutParams.MATCH_PARENT :
                this.toPx(lineWidth);
        int height = this.isPortrait() ? this.toPx(lineWidth) :
                ViewGroup.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams lineLayout =
                new LinearLayout.LayoutParams(width, height);

        separatorView.setLayoutParams(lineLayout);
        page.addView(separatorView);
        this.createPaneSeparators();
        primaryPager.setSizeChangedListener(this);
        secondaryPager = createPager(page, originalFirst);

        // Runs once, after the next layout pass.
        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        AudioFragment.removeGlobalLayoutListener(
                                AudioFragment.getOverlayFrame(AudioFragment.this), this);
                        AudioFragment.refreshSeekBar(AudioFragment.this);
                    }
                });

        audioModel = this.createAdapter(
                this.getPrimaryCollection(),
                this.getChapterIndex(book1), 0
        );
        this.setupPager(primaryPager, audioModel, book1);
        this.attachFirstPageListener();

        pagerAdapter = this.createAdapter(this.getSecondaryCollection(),
                this.getChapterIndex(book2), 1);
        this.setupPager(secondaryPager, pagerAdapter, book2);
        this.attachSecondPageListener();
    }

    /**
     * Picture stories fetch every audio of the book; other books fetch only the current page's.
     */
    private void startSessionForLayout(VideoDownloadTask playerWithListener) {
        if (BookModel.isPictureStoryModel(getCurrentSection().getBookModel())) {
            this.startRepeatSessions(playerWithListener);
        }
        else {
            this.startSingleSession(playerWithListener);
        }
    }


    private TransitionView createSlideTransition() {
            return new TransitionView();
    }

    private boolean isPrimaryTimerActive()
    {
        return this.audioPanel != null &&
                this.audioPanel.isPlaying();
    }


    /**
     * Tells the current page whether audio is paused.
     */
    private void propagatePaused(boolean on)
    {
        ChapterFragment chapter = this.getChapterFragment();
        if (chapter != null)
        {
            chapter.setAudioPaused(on);
        }
    }

    private void updateElapsedTime(long milliseconds)
    {
        if (this.seekValue != null)
        {
            String durationString = this.formatTime(milliseconds);
            this.seekValue.setText(durationString);
        }
    }

    static void setTouchStartTime(AudioFragment fragment, long millis) {
        fragment.lastSeekMillis = millis;
    }

    static boolean invokeCanAdvance(AudioFragment fragment, int pageNum) {
        return fragment.canAdvanceTo(pageNum);
    }

    private boolean isControlClickable() {
        return this.playButton != null &&
                this.playButton.isClickable();
    }

    // Starts downloading the audio of the next section when it is not yet stored on the device.
    private void startCurrentAudio() {
        if (isAttached() && MediaFileManager.isOnline(requireContext())) {
            ChapterSection section = resolvePlaybackPosition();
            if (section == null) {
                return;
            }
            AudioInfo info = getAudioInfo(section);
            if (info != null) {
                ContentSource source = getContentInfo(info);
                if (!getBookStore().contains(source)) {
                    String name = info.getAudioFile().getFileName();
                    // A download starts only when the controller can name a path for the file.
                    if (StringUtils.isNotEmpty(getAudioController().getFilePath(section.getBook(), source, name))) {
                        startDownloadJob(new AudioRecording(section, info), false);
                    }
                }
            }
        }
    }

    /**
     * Computed once and then reused for the life of the fragment.
     */
    private int getChapterPosition(BookModel chapter) {
        if (cachedChapterIndex < 0) {
            cachedChapterIndex = getChapterIndex(chapter);
            if (chapter.hasIntroPage()) {
                cachedChapterIndex++;
            }
        }

        return cachedChapterIndex;
    }

    private boolean isAutoAdvance() {
        return isSeeking;
    }

    private void setAutoAdvance(boolean autoAdvance) {
        isSeeking = autoAdvance;
    }

    static void setPrimaryTarget(AudioFragment audioFragment, ScrollTarget scrollTarget) {
        audioFragment.pendingPlayer = scrollTarget;
    }

    static boolean canPlayChapter(AudioFragment audioFragment, int chapter) {
        return audioFragment.isChapterPlayable(chapter);
    }

    private void releaseAudio() {
        stopTimers();
        getPlayer().clear();
    }

    /**
     * Turns a page into its pager index. The page's own index is used when the filtered list holds
     * all the book's pages, else its place in that list, plus one for an intro page. In
     * auto-advance mode the book's page offset is added, and books with sections count from the
     * end. With an intro and index 2 the position is 3; with sections and a chapter position of 10
     * it becomes 10 - 3 - 1 = 6.
     */
    private int getVerseIndex(BookModel chapter, EditSession position) {
        int index = 0;
        if (position != null && !position.isIntroduction()) {
            List<EditSession> pages = getChapterList(chapter);
            if (pages != null) {
                index = (pages.size() == chapter.getPages().size()) ?
                        position.getIndex() : pages.indexOf(position);
            }
            if (chapter.hasIntroPage()) {
                index++;
            }
        }

        Book book = getSession().findBookForChapter(chapter);
        if (isAutoAdvance()) {
            index += book.getPageOffset(chapter);
            if (book.hasSections())
                index = (book.getTotalPages() - index - 1);
        } else if (book.hasSections()) {
            index = (getChapterPosition(chapter) - index - 1);
        }

        return index;
    }

    private void handleDownload(VideoDownloadTask task) {
        handleFileFound(task);
    }

    /**
     * With timings, seeks to the session's last reference or, in a single-file story, to the
     * phrase with the page's number. The first phrase's start is set to the player's current
     * position unless that phrase is unset.
     */
    private void applyStartPosition(ChapterSection section, AudioInfo info, ActionListener player) {
        if (info.hasTimings()) {
            BibleNavigator navigator = getSession();
            Phrase beginning = info.getTimings().getFirst();
            if (!beginning.isUnset()) {
                beginning.setStartTime((int) player.getPosition());
            }
            Phrase target = null;
            if (navigator.hasLastReference()) {
                target = info.getTimings().findPhrase(navigator.getLastReference());
            } else if (BookModel.isSingleFileStoryModel(section.getBookModel())) {
                int number = section.getPage().getNumber();
                target = info.getTimings().getPhrase(number);
            }
            if (target != null) {
                seekFileTo(player, target.getStartTime());
            }
        }
    }

    static void setSecondaryTarget(AudioFragment audioFragment, ScrollTarget scrollTarget) {
        audioFragment.activePlayer = scrollTarget;
    }

    /**
     * The notes button brings the primary pane to the secondary pane's page.
     */
    static void showPlaylist(AudioFragment audioFragment) {
        audioFragment.syncPane1Page();
    }

    /**
     * Applies the font size to both panes' current pages.
     */
    private void seekControllers(int position) {
        ChapterFragment fragment = getCurrentPlayer();
        if (fragment != null) {
            fragment.setFontSize(position);
        }
        ChapterFragment nextFragment = getNextPlayer();
        if (nextFragment != null) {
            nextFragment.setFontSize(position);
        }
    }

    private void showAudioInfo(VideoItem item) {
        startDownloadJob(new video.VideoRecording(item.getFilename(), item.getSource()), true);
    }

    /**
     * Pager index of the book's page with this number; a hidden page counts as missing when
     * "hide-empty-chapters" is on. -1 when nothing is found.
     */
    private int getVerseIndexAt(BookModel chapter, int position) {
        if (chapter != null) {
            EditSession section = chapter.findPage(position);
            if (section != null && section.isHidden() && hasSetting("hide-empty-chapters")) {
                section = null;
            }
            if (section != null) {
                return getVerseIndex(chapter, section);
            }
        }

        return -1;
    }

    /**
     * Selects the book with this id in the active collection, loading its text and audio setup
     * when needed. The session's selection is set even when the book is not found.
     */
    private BookModel selectChapter(String chapterId) {
        Book book = getBookForSelection();
        BookModel chapter;
        if (book != null) {
            chapter = book.findBookModel(chapterId);
            getSession().setSelectedChapter(chapter);
            if (chapter != null) {
                if (!chapter.isLoaded()) {
                    getAppServices().loadChapter(book, chapter);
                }
                if (chapter.hasAudioSetup()) {
                    getAppServices().loadAudioSetup(book, chapter);
                }
                getSession().onChapterLoaded(chapter);
            }
        } else {
            chapter = null;
        }
        return chapter;
    }

    /**
     * Seeks within the page in proportion to the seek bar: progress 500 of 2000 on a 60000 ms page
     * seeks to 15000 ms. The elapsed label follows even when there is no player.
     */
    private void seekToProgress(int progress) {
        EditSession position = getPlaybackSection().getPosition();
        if (position != null) {
            ActionListener player = getQueuedPlaylist();
            long duration = getPageDurationMs(position);

            // Compute position to seek to
            int x = (int)(((double) progress / seekBar.getMax()) * duration);

            if (player != null) {
                seekFileTo(player, x);
            }

            updateElapsedTime(x);
        }
    }

    private void attachPlayerListeners(ActionListener player) {
        if (player != null) {
            player.setCompletionListener(createCompletionListener());
        }
    }

    /**
     * Sets currentPageIndex from a primary pager selection.
     */
    static void setPendingSeekPosition(AudioFragment audioFragment, int progress) {
        audioFragment.currentPageIndex = progress;
    }

    static void updateSeekBar(AudioFragment audioFragment, int progress) {
        audioFragment.slideOutControls(progress);
    }

    /**
     * Only a resumed page takes the new size.
     */
    private void setPageFontSize(CustomViewPager pager, int position, int size) {
        FragmentStatePagerAdapter adapter = (PageAdapter) pager.getAdapter();
        if (adapter != null) {
            ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, position);
            if (fragment.isResumed()) {
                fragment.setFontSize(size);
            }
        }
    }

    private int getCurrentVerseIndex(BookModel chapter) {
        return (chapter != null) ? getVerseIndex(chapter, getEndPosition()) : -1;
    }

    /**
     * Finds and loads the book with this id in the secondary collection; null when there is no
     * such collection or book.
     */
    private BookModel selectChapterById(String chapterId) {
        Book book = getSecondaryCollection();
        BookModel chapter;
        if (book != null) {
            chapter = book.findBookModel(chapterId);
            if (chapter != null) {
                if (!chapter.isLoaded()) {
                    getAppServices().loadChapter(book, chapter);
                }
                getSession().onChapterLoaded(chapter);
            }
        } else {
            chapter = null;
        }
        return chapter;
    }

    private void seekFileTo(ActionListener player, long offset) {
        if (player != null) {
            player.seekTo(offset);
        }
    }

    /**
     * Colours the tab strip from the "ui.book.tabs" styles. A negated state attribute matches
     * views without that state. All three colours are the same, so icons and text keep one colour
     * whether selected or not, black when unset.
     */
    private void applyTabColors() {
        int backgroundColor = getStyleColor(TAB_NAME, "background-color");
        tabLayout.setBackgroundColor(backgroundColor);
        if (getSession().getContext().getTheme().equals("Dark")) {
            tabLayout.setSelectedTabIndicatorColor(Color.LTGRAY);
        } else {
            int accentColor = getStyleColor(TAB_NAME, "color");
            tabLayout.setSelectedTabIndicatorColor(accentColor);
        }

        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked * -1 },
                new int[] { android.R.attr.state_checked },
                new int[] { }
        };

        int valueColor = ColorUtils.parseColorOr(getConfig()
                        .getStyleValue(TAB_NAME + ".icon", "color"), 0xFF000000);
        int[] colors = { valueColor, valueColor, valueColor };
        ColorStateList tintList = new ColorStateList(states, colors);
        tabLayout.setTabIconTint(tintList);

        valueColor = ColorUtils.parseColorOr(getConfig()
                .getStyleValue(TAB_NAME + ".text", "color"), 0xFF000000);
        colors = new int[] { valueColor, valueColor, valueColor };
        tintList = new ColorStateList(states, colors);
        tabLayout.setTabTextColors(tintList);
    }

    static void setSliderOffset(AudioFragment audioFragment, float percent) {
        audioFragment.dragOffset = percent;
    }

    static void callPauseAfterFadeOut(AudioFragment audioFragment) {
        audioFragment.pauseAfterFadeOut();
    }

    /**
     * Applies the line height to both panes' current pages.
     */
    private void setControllersPosition(int position) {
        ChapterFragment fragment = getCurrentPlayer();
        if (fragment != null) {
            fragment.setLineHeightAt(position);
        }
        ChapterFragment nextFragment = getNextPlayer();
        if (nextFragment != null) {
            nextFragment.setLineHeightAt(position);
        }
    }

    private int getViewDimension() {
        return isVertical() ? primaryPager.getMeasuredHeight() : primaryPager.getMeasuredWidth();
    }

    /**
     * Locks the orientation from the book's "lock-orientation" preference; quizzes, and two panes
     * on tablets, are forced to portrait. Other values unlock, and a missing value leaves the
     * orientation as it is.
     */
    private void applyOrientationLock() {
        BookModel model = getCurrentBook();
        if (model != null) {
            String orientation = model.getPreferences().getString("lock-orientation");
            if (model.isQuiz()) {
                orientation = "portrait";
            }
            if (isTablet() && getConfig().getLayout() == LayoutMode.TWO_PANE) {
                orientation = "portrait";
            }
            if (orientation != null) {
                if (orientation.equalsIgnoreCase("portrait")) {
                    lockPortrait();
                } else if (orientation.equalsIgnoreCase("landscape")) {
                    lockLandscape();
                } else {
                    unlockOrientation();
                }
            }
        }
    }

    /**
     * With progress on the seek bar and no auto-advance, seeks to where the bar points; otherwise
     * to the start position.
     */
    private void seekToStartPosition(ChapterSection section, AudioInfo info, ActionListener player) {
        if (hasProgress() && !hasProgressPending()) {
            seekToProgress(seekBar.getProgress());
        } else {
            applyStartPosition(section, info, player);
        }
    }

    /**
     * Repeat-on and repeat-off icons, each with its colour.
     */
    private void updateRepeatButton(boolean repeating) {
        int icon = repeating ? StringIds.repeatOn : StringIds.repeatOff;
        int color = repeating ? Color.parseColor("#B20000") : Color.GRAY;

        setButtonColors(repeatButton, icon, color);
    }

    static Bookmark getAudioSession(AudioFragment audioFragment, ActionListener player) {
        return audioFragment.attachSession(player);
    }

    /**
     * Message 2 of the ticker: redraw the page's seek row.
     */
    static void updatePlayerState(AudioFragment audioFragment) {
        audioFragment.updateProgress();
    }

    private void setPageLineHeight(CustomViewPager pager, int position, int lineHeight) {
        FragmentStatePagerAdapter adapter = (PageAdapter) pager.getAdapter();
        if (adapter != null) {
            ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, position);
            if (fragment.isResumed()) {
                fragment.setLineHeightAt(lineHeight);
            }
        }
    }

    private void refreshFragment() {
        ChapterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.setPlayPauseVisibility();
        }
    }

    private int getSectionType(Book book) {
        return (book == getSecondaryCollection()) ? 1 : 0;
    }

    /**
     * Collapses one pane: the other takes all the space by weight and the collapsed one keeps 1
     * px. The primary pager's size is saved first, so a tap on the separator can restore it.
     */
    private void swapPanels(View activeView, View inactiveView) {
        pendingPaneIndex = getViewDimension();

        LinearLayout.LayoutParams lpA = (LinearLayout.LayoutParams) inactiveView.getLayoutParams();
        LinearLayout.LayoutParams lpI = (LinearLayout.LayoutParams) activeView.getLayoutParams();

        lpA.weight = 0.0f;
        lpI.weight = 1;

        if (isVertical()) {
            lpA.height = 1;
        } else {
            lpA.width = 1;
        }

        inactiveView.setLayoutParams(lpA);
        activeView.setLayoutParams(lpI);

        resizePane();
    }


    /**
     * A tab selection arrives here with the tab's position.
     */
    static void scheduleAutoSeek(AudioFragment audioFragment, int sectionType) {
        audioFragment.updateAfterTabChange(sectionType);
    }

    /**
     * Passes each phrase id, or each file name when there are no timings, to the current page's
     * playVideo, then forgets the current phrase and text and refreshes the progress display.
     */
    private void clearAudioState() {
        AudioInfo info = getAudioInfo(getPlaybackSection());
        if (info != null) {
            if (info.hasTimings()) {
                Iterator iterator = info.getTimings().iterator();
                while (iterator.hasNext()) {
                    playVersePhrase((Phrase) iterator.next());
                }
            } else if (info.hasAudioFile()) {
                for (MediaFile file : (List<MediaFile>) info.getAudioFiles()) {
                    playFileName(file.getFileName());
                }
            }
        }

        currentPhrase = null;
        currentSegmentId = null;

        syncPlaybackState();
    }

    /**
     * Cuts the selected verses out of the file at path into the share file; a content URI is first
     * turned into a file path. The result comes back on the main thread to onSelectionAudioSaved.
     */
    private void importAudioFile(ChapterRequest request, String path, int index) {
        String fileName = getAudioFileName(request, index);
        AudioSaver.Listener listener = returnCode -> mainHandler.post(() -> onSelectionAudioSaved(request, fileName, returnCode));
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            path = getBookStore().getPathFromUri(uri);
        }
        EditSession position = getPlaybackSection().getPosition();
        getAudioController().importAudio(request, position.getId(), path, fileName, listener, true);
    }

    /**
     * Play button size from preferences, NORMAL by default.
     */
    private PlayButtonSize getPlayButtonSize() {
        return PlayButtonSize.fromValue(getPreferences().getString("audio-play-button-size", PlayButtonSize.NORMAL.getValue()));
    }

    private void swapPagers() {
        swapPanels(secondaryPager, primaryPager);
    }

    private void setAllowPlay(boolean allowAutoForward) {
        this.allowPlay = allowAutoForward;
    }

    /**
     * Refreshes the content of the resumed pages on either side of the current one.
     */
    private void preloadAdjacentPages(CustomViewPager pager) {
        if (pager != null) {
            PageAdapter adapter = (PageAdapter) pager.getAdapter();
            if (adapter != null) {
                int currentItem = pager.getCurrentItem();
                if (currentItem < adapter.getCount() - 1) {
                    ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, currentItem + 1);
                    if (fragment.isResumed()) {
                        fragment.refreshContent();
                    }
                }
                if (currentItem > 0) {
                    currentItem--;
                    ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, currentItem);
                    if (fragment.isResumed()) {
                        fragment.refreshContent();
                    }
                }
            }
        }
    }

    static void startPlayerFile(AudioFragment audioFragment, Player playerHolder, Bookmark bookmark) {
        audioFragment.chainNextPlayer(playerHolder, bookmark);
    }

    static void refreshAudioControls(AudioFragment audioFragment) {
        audioFragment.refreshControls();
    }

    /**
     * Sends the current phrase id and text to the page, as clearAudioState does for all of them.
     */
    private void resetCurrentItems() {
        playVersePhrase(currentPhrase);
        playFileName(currentSegmentId);
    }

    // Steps the player volume down on a timer spread over the given time until it reaches zero.
    private void fadeOutAudio(int durationMs) {
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Player holder = AudioFragment.this.getPlayer();
                holder.lowerVolume();
                if (holder.getVolume() == 0) {
                    timer.cancel();
                    timer.purge();
                    AudioFragment.callPauseAfterFadeOut(AudioFragment.this);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AudioFragment.callRestoreVolume(AudioFragment.this);
                        }
                    }, 100L);
                }
            }
        };
        long delay;
        // The period is the time per volume step: 3000 ms at volume 15 gives a step every 200 ms.
        // When the volume reaches 0 the timer ends, playback pauses and the volume is restored 100
        // ms later on the main thread.
        long period = delay = durationMs / getPlayer().getVolume();
        timer.schedule(task, delay, period);
    }

    private float getAudioSpeed() {
        return getConfig().getPreferences().getFloat("audio-speed");
    }

    /**
     * Routes a transport button index. Single-file stories go to advanceTrack; otherwise 0 plays
     * the page from the start, 3 moves to the next chapter, and the rest step phrases or skip.
     */
    private void applyPlayMode(int buttonSize) {
        ActionListener player = getQueuedPlaylist();

        setAllowPlay(true);

        if (BookModel.isSingleFileStoryModel(getPlaybackSection().getBookModel())) {
            advanceTrack(buttonSize, player);
        } else {
            switch (buttonSize) {
                case 0:
                    playFromStart();
                    break;
                case 3:
                    playFromEnd();
                    break;
                default:
                    advanceSegment(buttonSize);
                    break;
            }
        }
    }

    private void setWakeLock(boolean on) {
        getControlsLayout().setKeepScreenOn(on);
    }

    static void callRestoreVolume(AudioFragment audioFragment) {
        audioFragment.restoreVolume();
    }

    static void callUpdateAfterPageChange(AudioFragment audioFragment) {
        audioFragment.updateAfterPageChange();
    }

    private void playVersePhrase(Phrase item) {
        if (item != null) {
            playFileName(item.getId());
        }
    }

    /**
     * Finds a track's file and carries on by where it is. Found files are handled at once and
     * files to download go through requestAudio; streams play directly, except remote streams of
     * one source type, whose location is fetched first. A missing file is reported and the
     * controls show paused; a recoverable miss runs its completion.
     */
    private void startAudioDownload(Bookmark selection, CompletionCallback callback) {
        VideoCallback localListener = new VideoCallback() {
            @Override
            public void onFileReady(MediaEvent completedEvent) {
                Log.d(LOG_TAG, "Find file #" + completedEvent.getIndex() + ": onFileNeedsToBeDownloaded");
                AudioFragment.this.requestAudio((VideoDownloadTask) completedEvent);
            }

            @Override
            public void onStreamReady(MediaEvent downloadedEvent) {
                Log.d(LOG_TAG, "Find file #" + downloadedEvent.getIndex() + ": onFileNeedsToBeStreamed");
                if (downloadedEvent.getSource().getSourceType() == ChapterFilter.FCBH && !downloadedEvent.getFile().isLocal()) {
                    AudioRecordingListener listener = new AudioRecordingListener() {
                        @Override
                        public void onFailure(AudioRecording recording) {
                            AudioFragment.this.dismissProgress();
                            AudioFragment fragment = AudioFragment.this;
                            fragment.showMessage(fragment.getLocalizedString("Audio_Fail_DBT_Location"));
                            AudioFragment.this.updateToolbarState(ActivityState.PAUSED);
                        }

                        @Override
                        public void onSuccess(AudioRecording session) {
                            onFound(downloadedEvent);
                        }
                    };

                    Book book = AudioFragment.getBookOf(AudioFragment.this);
                    ChapterSection section = AudioFragment.getSectionOf(AudioFragment.this);
                    AudioRecording recording = new AudioRecording(book, section.getBookModel(), section.getPage().getNumber(), downloadedEvent.getFile().getFileName());
                    recording.setRequest(downloadedEvent);
                    AudioFragment.this.getAudioController().fetchRecording(recording, listener);
                } else {
                    onFound(downloadedEvent);
                }
            }

            @Override
            public void onFound(MediaEvent activatedEvent) {
                AudioFragment.handleFileFound(AudioFragment.this, activatedEvent);
            }

            @Override
            public void onMissing(MediaEvent droppedEvent) {
                AudioFragment.this.showAudioNotFound(droppedEvent.getFile().getFileName());
                AudioFragment.this.updateToolbarState(ActivityState.PAUSED);

                if (droppedEvent.isRecoverable()) {
                    droppedEvent.getCompletion().run();
                }
            }
        };

        updateToolbarState(ActivityState.PREPARING);
        ContentSource source = getAudioSource(selection.getFile());
        VideoDownloadTask audio = new VideoDownloadTask(getCurrentBook(), source, selection.getFile(), selection);
        audio.setCallback(callback);
        findAudioFile(audio, localListener);
    }

    /**
     * Finds the page after the end position and saves it as the current section.
     */
    private ChapterSection resolveNextSection() {
        EditSession position = getEndPosition();
        ChapterSection nextArgs =
                getSession().findNextPage(getBookForSelection(), getCurrentBook(), position);
        if (nextArgs != null)
            getAppServices().saveSection(nextArgs);
        return nextArgs;
    }

    /**
     * Transport buttons for single-file stories, where a page is a stretch of one file. The
     * current phrase's index anchors the steps, and a running player is stopped first. 1 and 2
     * step to the previous or next phrase, changing page when the phrase id is another page
     * number; 3 and 0 go to the current or the next section. After a move a running player plays
     * again 2 s later, otherwise it resumes at once; a stopped one only relays out after 1.5 s.
     */
    private void advanceTrack(int buttonSize, ActionListener player) {
        ChapterSection currentArgs = getPlaybackSection();
        BookModel model = currentArgs.getBookModel();
        EditSession section = currentArgs.getPage();
        AudioInfo info = getAudioInfo(currentArgs);
        int offset;
        if (currentPhrase != null && info != null) {
            offset = info.getTimings().indexOf(currentPhrase);
        } else {
            offset = -1;
        }

        // The page number, compared with phrase ids read as numbers.
        int startVerse = section.getNumber();
        boolean shouldRestart = ActionListener.isActive(player);

        if (shouldRestart) {
            stopPlayback();
        }

        resetCurrentItems();

        boolean restartRequired = false;
        switch (buttonSize) {
            case 1: {
                if (offset - 1 >= 0 && info.hasTimings()) {
                    Phrase phrase = (Phrase) info.getTimings().get(offset - 1);
                    int nextVerse = StringUtils.toInt(phrase.getId());
                    if (nextVerse != startVerse) {
                        startPagePlayback(player, model, nextVerse);
                        seekFileTo(player, phrase.getStartTime());
                        currentPhrase = phrase;
                        restartRequired = true;
                    } else {
                        replayPhrase(player, phrase);
                    }
                }
                break;
            }
            case 2: {
                if (info != null && info.hasTimings()) {
                    if (offset + 1 < info.getTimings().size()) {
                        Phrase phrase = (Phrase) info.getTimings().get(offset + 1);
                        int nextVerse = StringUtils.toInt(phrase.getId());
                        if (nextVerse != startVerse) {
                            startPagePlayback(player, model, nextVerse);
                            seekFileTo(player, phrase.getStartTime());
                            currentPhrase = phrase;
                            restartRequired = true;
                        } else {
                            replayPhrase(player, phrase);
                        }
                    }
                }
                break;
            }
            case 3: {
                ChapterSection nextArgs = resolvePlaybackPosition();
                if (ChapterSection.isValid(nextArgs)) {
                    int nextVerse = nextArgs.getPage().getNumber();
                    boolean isSwitchingTracks = (model != nextArgs.getBookModel());
                    if (isSwitchingTracks) {
                        model = nextArgs.getBookModel();
                        getSession().setSelectedChapter(model);
                    }
                    startPagePlayback(player, model, nextVerse);

                    if (isSwitchingTracks || !model.isAudioOnly()) {
                        setAutoAdvance(false);
                        restartRequired = true;
                    } else {
                        AudioInfo nextInfo = getAudioInfo(nextArgs);
                        Phrase phrase;
                        if (nextInfo != null && nextInfo.hasTimings()
                                && (phrase = nextInfo.getTimings().getPhrase(nextVerse)) != null) {
                            seekFileTo(player, phrase.getStartTime());
                            currentPhrase = phrase;
                            restartRequired = true;
                        }
                    }
                }
                break;
            }
            case 0: {
                ChapterSection nextArgs = resolveNextSection();
                if (ChapterSection.isValid(nextArgs)) {
                    int nextVerse = nextArgs.getPage().getNumber();
                    boolean isSwitchingTracks = (model != nextArgs.getBookModel());
                    if (isSwitchingTracks) {
                        model = nextArgs.getBookModel();
                        getSession().setSelectedChapter(model);
                    }
                    startPagePlayback(player, model, nextVerse);

                    if (isSwitchingTracks || !model.isAudioOnly()) {
                        setAutoAdvance(shouldRestart);
                        restartRequired = true;
                    } else {
                        AudioInfo nextInfo = getAudioInfo(nextArgs);
                        if (nextInfo != null && nextInfo.hasTimings()) {
                            Phrase phrase = nextInfo.getTimings().getPhrase(nextVerse);
                            if (phrase != null) {
                                seekFileTo(player, phrase.getStartTime());
                                currentPhrase = phrase;
                                restartRequired = true;
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        if (shouldRestart) {
            if (restartRequired) {
                scheduleSetup(2000);
            } else {
                resumePlaylist(getPlayer().activePlayer());
            }
        } else if (restartRequired) {
            scheduleUpdate(1500);
        }
    }

    private void setButtonVisible(ImageButton button, boolean visible) {
        if (button != null) {
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    static void callAdvancePlayback(AudioFragment audioFragment) {
        audioFragment.advancePlayback();
    }

    /**
     * The primary pager has settled; the secondary follows.
     */
    static void updateFocusState(AudioFragment audioFragment, boolean focusLoss) {
        audioFragment.handleFocusChange(focusLoss);
    }

    private void playFileName(String selection) {
        if (StringUtils.isNotBlank(selection)) {
            ChapterFragment fragment = getCurrentPlayer();
            if (fragment != null) {
                fragment.playVideo(selection, "", 0, true);
            }
        }
        syncPlaybackState();
    }

    /**
     * Looks for the file by source type and tells the callback. Bundled assets count as found at
     * once. For the other three types the device is searched: a hit is found, and a miss starts an
     * asynchronous search that reports through the callback. Any other type returns without
     * calling back.
     */
    private void findAudioFile(VideoDownloadTask task, VideoCallback callback) {
        ContentSource source = task.getSource();
        ChapterFilter filter = (source != null) ? source.getSourceType() : ChapterFilter.ASSETS;
        Log.d(LOG_TAG, "Find file #" + task.getIndex());
        StringBuilder builder;
        String message;
        switch (filter) {
            case ASSETS:
                {
                    builder = new StringBuilder();
                    builder.append("Find file #");
                    builder.append(task.getIndex());
                    message = ": Look in app assets";
                    break;
                }
            case FOLDER:
            case DOWNLOAD:
            case FCBH:
                {
                    MediaFile file = task.getFile();
                    Book book = getBookForSelection();
                    ChapterRequest request = new ChapterRequest(book.getId(), task.getBook().getLabel(), task.getChapterNumber());
                    boolean found = getAudioController().findLocalFile(file, request);
                    task.setFound(found);
                    if (found) {
                        builder = new StringBuilder();
                        builder.append("Find file #");
                        builder.append(task.getIndex());
                        message = ": Already have path to file on device";
                        break;
                    }
                    Log.d(LOG_TAG, "Find file #" + task.getIndex() + ": Search for file on device");
                    new BaseReaderFragment.ContentLoadTask(task, callback).execute(new String[0]);
                    return;
                }
            default:
                return;
        }
        Log.d(LOG_TAG, builder.append(message).toString());
        callback.onFound(task);
    }

    /**
     * A length over 10000 ms uses the long step.
     */
    private int getStepSize(long startMs) {
        return (startMs > 10000L) ? StepSizes.longStep : StepSizes.shortStep;
    }

    /**
     * Seeks to the phrase, makes it current and highlights it; a null phrase only clears the
     * current phrase.
     */
    private void playPhrase(ActionListener player, Phrase phrase) {
        if (phrase != null) {
            seekPlayer(player, phrase.getStartTime());
        }
        currentPhrase = phrase;
        highlightPhrase(phrase, 2);
    }

    private void setCurrentPage(Page page) {
        getSession().setCurrentPage(page);
    }

    /**
     * Refreshes the pages on either side of the current one.
     */
    private void updateNeighbourPages(CustomViewPager pager, int mode) {
        if (pager != null) {
            PageAdapter adapter = (PageAdapter) pager.getAdapter();
            int currentItem = pager.getCurrentItem();
            if (currentItem > 0) {
                updatePage(pager, currentItem - 1, mode);
            }
            if (adapter != null && currentItem < adapter.getCount() - 1) {
                currentItem++;
                updatePage(pager, currentItem, mode);
            }
        }
    }

    /**
     * Downloads the page's audio when needed, then cuts the selection out of it; a failure shows
     * its reason.
     */
    private void requestAudioDownload(ChapterRequest request, int index) {
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onDownloaded(MediaDownload download) {
                AudioFragment.this.hideProgress();
                download.setOnComplete(new CompletionCallback() {
                    @Override
                    public void onComplete() {
                        onReady(download);
                    }
                });
                AudioFragment.this.onAudioDownloaded((DownloadedAudio) download);
            }

            @Override
            public void onAlreadyDownloaded(MediaDownload download) {
                onDownloaded(download);
            }

            @Override
            public void onReady(MediaDownload download) {
                String filename = download.getItem().getMediaFile().getLocation();
                importAudioFile(request, filename, index);
            }

            @Override
            public void onFailed(MediaDownload download) {
                AudioFragment.this.hideProgress();
                AudioFragment.this.showMessage(download.getItem().getFailureReason());
            }
        };
        downloadAudio(getPlaybackSection().getPage().getAudio(), listener);
    }

    /**
     * Moves to the next book of the group when its first page has audio, showing it and preparing
     * its audio, which plays when start is set.
     */
    private void goToNextBook(boolean start) {
        BookModel nextBook = getSession().getBookGroup(getCurrentBook()).getNextBook(getCurrentBook());
        if (nextBook != null) {
            getSession().onChapterLoaded(nextBook);
            List pages = getChapterList(nextBook);
            if (pages != null && !pages.isEmpty()) {
                Page firstPage = (Page) pages.get(0);
                if (firstPage.hasAudio()) {
                    getSession().setSelectedChapter(nextBook);
                    setCurrentPage(firstPage);
                    showCurrentPage(true);
                    showAndInitialisePlayer(start);
                }
            }
        }
    }

    /**
     * Moves the primary pager to the session's current page, animated over 1 s when asked, then
     * the secondary pager. changingPage is set during the move so the page listener does not
     * report it, and the activity hears of the collection afterwards.
     */
    private void showCurrentPage(boolean animate) {
        if (primaryPager != null) {
            if (animate) {
                setScrollDuration(1000);
            }
            changingPage = true;
            Book currentBook = getActiveCollection();
            int position = getPagePosition(currentBook);
            primaryPager.setCurrentItem(position, animate);
            ChapterFragment fragment = audioModel.getCurrentFragment();
            if (fragment != null) {
                fragment.onShown();
            }
            if (secondaryPager != null) {
                syncSecondPager(animate);
            }
            changingPage = false;
            audioBook.onBookChanged(currentBook);
        }
    }

    private void setScrollDuration(int duration) {
        ScrollController controller = pagerScroller;
        if (controller != null) {
            controller.setDuration(duration);
        }
    }

    // Phrase buttons are shown when the audio has timings, skip buttons otherwise.
    private void updateStepButtons() {
        AudioInfo audio = getAudioInfo(getPlaybackSection());
        if (audio != null && audio.hasTimings()) {
            setButtonVisible(barButton0, true);
            setButtonVisible(barButton3, true);
            setButtonVisible(barButton2, true);
            setButtonVisible(barButton1, true);
            setButtonVisible(barButton5, false);
            setButtonVisible(barButton4, false);
        } else {
            setButtonVisible(barButton0, true);
            setButtonVisible(barButton3, true);
            setButtonVisible(barButton2, false);
            setButtonVisible(barButton1, false);
            setButtonVisible(barButton5, true);
            setButtonVisible(barButton4, true);
        }
    }

    private void clearMessage() {
        TextView view = hintLabel;
        if (view != null) {
            view.setText("");
            hintLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * -1 for the docked bar; otherwise the style's colour, or -7829368 when unset.
     */
    private int getColor(String name) {
        return isPlayerDocked() ? -1 : ColorUtils.parseColorOr(getConfig().getStyleValue(name, "color"), -7829368);
    }

    /**
     * Moves to the chapter after the end position. A chapter in another book counts only with
     * "book-swipe-between-books"; with audioOnly, a chapter without audio is not shown. A shown
     * chapter with audio starts its player. The returned section's page is the page moved to, or
     * null when no move happened.
     */
    private ChapterSection moveToNext(boolean start, boolean audioOnly) {
        ChapterSection reference = resolveNextSection();
        if (reference != null) {
            Page page = (Page) reference.getPage();
            BookModel referenceBook = reference.getBookModel();
            BookModel currentBook = getCurrentBook();
            Page newPage = null;
            if (referenceBook != currentBook && !getConfig().isEnabled("book-swipe-between-books")) {
                page = null;
            }
            if (page != null) {
                if (page.hasAudio() || !audioOnly) {
                    getSession().setCurrentBook(reference.getBook());
                    setCurrentPage(page);
                    showCurrentPage(true);
                    if (page.hasAudio()) {
                        showAndInitialisePlayer(start);
                    }
                    newPage = page;
                }
            } else {
                newPage = page;
            }
            reference.setPage(newPage);
        }
        return reference;
    }

    // Resizes the main pager to the given height, keeping room for the resize handle.
    private boolean resizePaneHeight(int height) {
        int max = Math.max(0, height);
        int measuredHeight = pagerContainer.getMeasuredHeight();
        // The size is clamped between 0 and the container less the handle: with a 1000 px
        // container and a 20 px handle, 1200 becomes 980 and -50 becomes 0.
        int min = Math.min(max, measuredHeight - resizeHandle.getMeasuredHeight());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) primaryPager.getLayoutParams();
        int currentHeight = layoutParams.height;
        int oldHeight = currentHeight != -1 ? currentHeight : measuredHeight;
        // A collapsed secondary pane cannot be squeezed further, so such a request returns false.
        if (secondaryPager.getMeasuredHeight() < 1 && min > oldHeight) {
            return false;
        }
        if (min >= 0) {
            layoutParams.height = min;
            layoutParams.weight = 0.0F;
        }
        prepareResize();
        primaryPager.setLayoutParams(layoutParams);
        onPaneResized(layoutParams.height);
        return true;
    }

    /**
     * Tints the drawable with the colour, only when the drawable exists.
     */
    private void setButtonColors(AppCompatImageButton button, int drawableId, int color) {
        if (button != null) {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), drawableId, null);
            if (drawable != null) {
                button.setImageDrawable(ColorUtils.getDrawable(requireContext(), drawableId, color));
            }
        }
    }

    /**
     * The page's audio length: the stored duration, else the player's duration for a file (stored
     * back when the audio needs it), 5000 ms for default-length pages, or the timer duration.
     */
    private long getAudioDuration(Page page) {
        AudioInfo audio = page.getChapter();
        long duration = 0L;
        if (audio != null) {
            duration = audio.getDuration();
            if (duration == 0L) {
                if (audio.hasAudioFile()) {
                    ActionListener player = getCurrentPlaylist();
                    if (player != null) {
                        duration = player.getDuration();
                        if (audio.needsDuration()) {
                            audio.getAudioFile().setLength(duration);
                        }
                    }
                } else if (audio.usesDefaultDuration()) {
                    duration = 5000L;
                } else {
                    duration = audio.getTimerDuration();
                }
            }
        }
        return duration;
    }

    /**
     * Like moveToNext, for the chapter before the current page; a found chapter is saved as the
     * current section before the move.
     */
    private ChapterSection moveToPrevious(boolean start, boolean audioOnly) {
        ChapterSection reference = getPreviousReference();
        if (reference != null) {
            Page page = (Page) reference.getPage();
            BookModel referenceBook = reference.getBookModel();
            BookModel currentBook = getCurrentBook();
            Page newPage = null;
            if (referenceBook != currentBook && !getConfig().isEnabled("book-swipe-between-books")) {
                page = null;
            }
            if (page != null) {
                getAppServices().saveSection(reference);
                if (page.hasAudio() || !audioOnly) {
                    getSession().setCurrentBook(reference.getBook());
                    setCurrentPage(page);
                    showCurrentPage(true);
                    if (page.hasAudio()) {
                        showAndInitialisePlayer(start);
                    }
                    newPage = page;
                }
            } else {
                newPage = page;
            }
            reference.setPage(newPage);
        }
        return reference;
    }

    /**
     * Creates the fragment for a book; the arguments carry the book id and a new fragment id.
     */
    public static AudioFragment newInstance(String bookId) {
        AudioFragment fragment = new AudioFragment();
        Bundle args = new Bundle();
        args.putString("book-id", bookId);
        args.putInt("fragment-id", FragmentIds.newId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resizes by height in portrait and by width in landscape.
     */
    private boolean resizePane(int size) {
        if (isPortrait()) {
            return resizePaneHeight(size);
        }
        return resizePaneWidth(size);
    }

    /**
     * A weight above 0 makes the button share the row.
     */
    private void setButtonLayout(AppCompatImageButton button, int marginLeft, int marginRight,
                                 int width, int height, int weight) {
        ViewGroup.MarginLayoutParams params = weight > 0 ? new LinearLayout.LayoutParams(width, height, weight)
                : new LinearLayout.LayoutParams(width, height);
        params.setMargins(marginLeft, 0, marginRight, 0);
        button.setLayoutParams(params);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private AudioInfo getAudioInfo(ChapterSection reference) {
        return findAudio(reference.getBook(), reference.getPage());
    }

    /**
     * The audio of the page; null without a page.
     */
    private AudioInfo findAudio(Book collection, EditSession page) {
        return (page != null) ? page.getChapter() : null;
    }

    /**
     * Enabled by "audio-repeat-mode-button" unless the playback collection is unavailable.
     */
    private boolean isRepeatButtonEnabled() {
        ChapterSection reference = getPlaybackSection();
        return getConfig().isEnabled("audio-repeat-mode-button") && !Book.isUnavailable(reference.getBook());
    }

    // Direction 1 and 2 step to the previous or next phrase; 4 and 5 skip by 10 within the audio.
    private void stepPhrase(int direction) {
        AudioInfo audio = getAudioInfo(getPlaybackSection());
        if (audio != null) {
            PageTimer phrases = audio.getTimings();
            Phrase current = currentPhrase;
            int index;
            if (current != null) {
                index = phrases.indexOf(current);
            } else {
                index = -1;
            }
            // Playback pauses around the step and resumes afterwards. Without a current phrase the
            // index is -1, so a forward step plays the first phrase and a backward step goes to
            // the previous chapter's last phrase.
            boolean playing = isPlaying();
            if (playing) {
                pausePlayback();
            }
            ActionListener player = getCurrentPlaylist();
            Phrase phrase = null;
            int target;
            switch (direction) {
                case 1:
                    target = index - 1;
                    if (target >= 0) {
                        phrase = (Phrase) phrases.get(target);
                    }
                    stepToPhrase(direction, phrase);
                    break;
                case 2:
                    target = index + 1;
                    if (target < phrases.size()) {
                        phrase = (Phrase) phrases.get(target);
                    }
                    stepToPhrase(direction, phrase);
                    break;
                case 4:
                    if (player != null) {
                        player.rewind(10);
                        updateProgress();
                    }
                    break;
                case 5:
                    if (player != null) {
                        player.fastForward(10);
                        updateProgress();
                    }
                    break;
                default:
                    break;
            }
            if (playing) {
                resumePlayback();
            }
        }
    }

    // Resizes the main pager to the given width, keeping room for the resize handle.
    private boolean resizePaneWidth(int width) {
        int max = Math.max(0, width);
        int measuredWidth = pagerContainer.getMeasuredWidth();
        int min = Math.min(max, measuredWidth - resizeHandle.getMeasuredWidth());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) primaryPager.getLayoutParams();
        int currentWidth = layoutParams.width;
        int oldWidth = currentWidth != -1 ? currentWidth : measuredWidth;
        if (secondaryPager.getMeasuredWidth() < 1 && min > oldWidth) {
            return false;
        }
        if (min >= 0) {
            layoutParams.width = min;
            layoutParams.weight = 0.0F;
        }
        prepareResize();
        primaryPager.setLayoutParams(layoutParams);
        int newWidth = layoutParams.width;
        // In right-to-left the separator position is reported as the container width less the
        // primary width.
        onPaneResized(isRightToLeft() ? pagerContainer.getMeasuredWidth() - layoutParams.width : newWidth);
        return true;
    }

    /**
     * Uses the theme's selectable item background; the styled attributes are recycled after
     * reading.
     */
    private void setSelectableBackground(AppCompatImageButton button) {
        Context activity = getActivity();
        if (activity != null) {
            TypedArray array = activity.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
            button.setBackgroundResource(array.getResourceId(0, 0));
            array.recycle();
        }
    }


    private int getPlayIconId() {
        return Icons.play;
    }

    /**
     * Speed settings need "settings-audio-speed" and player support.
     */
    private boolean isSpeedEnabled() {
        return getConfig().isEnabled("settings-audio-speed") && ActionListener.isSpeedSupported();
    }

    /**
     * Back button by verse. In the first 3 s of the page it goes to the previous page's last
     * verse. Without timings the page restarts. With verses it goes to the previous verse's
     * phrase, or the first phrase for the first verse. Without verses it returns to the first
     * phrase, or stays when already there. Playback pauses around the step and resumes only while
     * the playlist is active.
     */
    private void playPreviousVerse() {
        ChapterSection reference = getPlaybackSection();
        EditSession page = reference.getPage();
        AudioInfo audio = getAudioInfo(reference);
        if (audio != null) {
            PageTimer phrases = audio.getTimings();
            boolean hasTimings = audio.hasTimings();
            VerseIndex verseIndex = getConfig().getVerseIndex();
            boolean playing = isPlaying();
            if (playing) {
                pausePlayback();
            }
            long position = getPlayerPosition();
            // Near the start of the page, go back to the previous page.
            boolean moveToPreviousPage = true;
            Phrase phrase;
            if (position < 3000L) {
                phrase = null;
            } else if (!hasTimings) {
                restartCurrentPage();
                phrase = null;
                moveToPreviousPage = false;
            } else if (page.hasVerses()) {
                String verse = getCurrentVerse(page, audio);
                String previousVerse = page.getPreviousVerse(verse, verseIndex);
                // When the previous verse equals the current one, the phrase spans it, so the
                // search starts again from the phrase id.
                if (StringUtils.isNotEmpty(previousVerse) && previousVerse.equals(verse)) {
                    String phraseId = page.getPhraseId(verse);
                    previousVerse = StringUtils.isNotEmpty(phraseId) ? page.getPreviousVerse(phraseId, verseIndex) : "";
                }
                if (StringUtils.isNotEmpty(previousVerse)) {
                    if (previousVerse.equals(page.getFirstVerse())) {
                        phrase = phrases.getFirst();
                    } else {
                        phrase = phrases.findPhrase(page.getPhraseId(previousVerse));
                    }
                } else {
                    phrase = null;
                }
                if (phrase != null) {
                    moveToPreviousPage = false;
                }
            } else {
                Phrase current = currentPhrase;
                if ((current != null ? phrases.indexOf(current) : -1) > 0) {
                    phrase = phrases.getFirst();
                } else {
                    phrase = null;
                }
                moveToPreviousPage = false;
            }
            clearHighlights();
            if (phrase == null) {
                if (moveToPreviousPage) {
                    currentPhrase = null;
                    ChapterSection previous = moveToPrevious(false, false);
                    if (ChapterSection.isValid(previous)) {
                        AudioInfo previousAudio = getAudioInfo(previous);
                        if (previousAudio != null && previousAudio.hasTimings()) {
                            PageTimer previousPhrases = previousAudio.getTimings();
                            EditSession previousPage = previous.getPage();
                            String lastVerse = previousPage.getLastVerse(verseIndex);
                            if (StringUtils.isNotEmpty(lastVerse) && !lastVerse.equals(previousPage.getFirstVerse())) {
                                phrase = previousPhrases.findPhrase(previousPage.getPhraseId(lastVerse));
                            } else {
                                phrase = previousPhrases.getFirst();
                            }
                            playPhrase(getCurrentPlaylist(), phrase);
                        }
                    }
                }
            } else {
                playPhrase(getCurrentPlaylist(), phrase);
            }
            if (playing && isActivePlayer()) {
                resumePlayback();
            } else {
                updateControls();
            }
        }
    }

    /**
     * Adds a pager with the given weight. Each new pager gets an id from the container's child
     * count, so two pagers differ; a ViewPager with a fragment adapter needs an id.
     */
    private CustomViewPager createPager(LinearLayout layout, float weight) {
        CustomViewPager pager = new CustomViewPager(getActivity());
        pager.setId(layout.getChildCount() + 453543);
        pager.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, weight));
        pager.setPadding(0, 0, 0, 0);
        pager.setSwipeable(!getSession().isSwipeDisabled());
        layout.addView(pager);
        return pager;
    }

    private int getPauseIconId() {
        return Icons.pause;
    }

    private boolean hasPlayerLayout() {
        return bottomBar != null;
    }

    /**
     * Forward by verse: the first phrase when none is current, else the phrase after the current
     * verse. Past the last phrase, or without timings, the next chapter starts at its first
     * phrase.
     */
    private void playNextVerse() {
        ChapterSection reference = getPlaybackSection();
        EditSession page = reference.getPage();
        AudioInfo audio = getAudioInfo(reference);
        if (audio != null) {
            PageTimer phrases = audio.getTimings();
            boolean playing = isPlaying();
            if (playing) {
                pausePlayback();
            }
            String verse = getCurrentVerse(page, audio);
            Phrase phrase;
            if (audio.hasTimings()) {
                if (currentPhrase == null) {
                    phrase = phrases.getFirst();
                } else {
                    phrase = phrases.findById(page.getNextPhraseId(verse, getConfig().getVerseIndex()));
                }
            } else {
                phrase = null;
            }
            clearHighlights();
            if (phrase == null) {
                currentPhrase = null;
                ChapterSection next = moveToNext(false, false);
                if (ChapterSection.isValid(next)) {
                    AudioInfo nextAudio = getAudioInfo(next);
                    if (nextAudio != null && nextAudio.hasTimings()) {
                        phrase = nextAudio.getTimings().getFirst();
                        playPhrase(getCurrentPlaylist(), phrase);
                    }
                }
            } else {
                playPhrase(getCurrentPlaylist(), phrase);
            }
            if (playing && isActivePlayer()) {
                resumePlayback();
            } else {
                updateControls();
            }
        }
    }

    /**
     * Relays out the resumed primary page at the position; positions outside the adapter are
     * ignored.
     */
    private void refreshPage(int position) {
        if (position >= 0 && position < audioModel.getCount()) {
            ChapterFragment fragment = (ChapterFragment) audioModel.instantiateItem(primaryPager, position);
            if (fragment.isResumed()) {
                fragment.updateLayout();
            }
        }
    }

    // Plays a page without an audio file by running a timer player for its duration.
    private void startTimerPlayback(AudioInfo audio) {
        long duration;
        if (audio.usesDefaultDuration()) {
            duration = 5000L;
        } else {
            duration = audio.getTimerDuration();
        }
        ActionListener player = createPlayerForDuration(duration);
        setTimerPlayer(player);
        if (player != null) {
            try {
                long timerDuration = duration;
                player.setPrepareListener(new ActionListener.PrepareListener() {
                    @Override
                    public void onPrepared(ActionListener preparedPlayer) {
                        long playerDuration = preparedPlayer.getDuration();
                        // The timer file may be longer than needed, so playback starts where only
                        // the duration is left: a 10000 ms file and a 5000 ms duration start at
                        // 5000.
                        long startPosition = Math.max(0L, playerDuration - timerDuration);
                        if (startPosition > 0L && startPosition < playerDuration) {
                            seekPlayer(preparedPlayer, startPosition);
                        }
                        PlayerState state = getPlayerState(preparedPlayer);
                        state.setTimerBased(true);
                        state.setStartOffset(timerDuration);
                        ChapterSection reference = getPlaybackSection();
                        beginPlayback(reference.getPage(), false);
                    }
                });
                player.play();
            } catch (Exception e) {
                player.stop();
            }
        }
    }

    private int getRepeatIconId() {
        return Icons.repeat;
    }

    // Follows pages whose audio continues from the previous page back to the page that owns it.
    private boolean isRepeatedAudio(Page page) {
        AudioInfo audio;
        if (page != null) {
            audio = page.getChapter();
        } else {
            audio = null;
        }
        if (audio != null) {
            while (audio != null && audio.getContinuation() == AudioContinuation.CONTINUE_FROM_PREVIOUS) {
                page = getCurrentBook().getPreviousPage(page);
                if (page != null) {
                    audio = page.getChapter();
                    continue;
                }
                audio = null;
            }
        }
        return audio != null && audio.isRepeated();
    }

    /**
     * Hides the overlay bar; the docked bar only refreshes its state.
     */
    public void hidePlayer() {
        if (bottomBar != null) {
            if (isPlayerDocked()) {
                updateControls();
            } else {
                bottomBar.setVisibility(View.GONE);
                onPlayerHidden();
            }
        }
    }

    /**
     * Closes the options and book panels, refreshing the controls when the bar shows.
     */
    public void closePanels() {
        closePanel(optionsPanel);
        closePanel(contentsPanel);
        if (isPlayerShown()) {
            updateControls();
        }
    }

    /**
     * Handles the share menu: 100 shares the text, 101 shares the selection's audio, 102 its
     * video.
     */
    public void onMenuItemSelected(int itemId) {
        switch (itemId) {
            case 100:
                {
                    ChapterFragment fragment = getCurrentPageFragment();
                    if (fragment != null) {
                        fragment.shareText();
                    }
                    break;
                }
            case 101:
                requestPermission();
                break;
            case 102:
                showRepeatOptions();
                break;
            default:
                break;
        }
    }

    public void startPlayer() {
        showAndInitialisePlayer(false);
    }

    public void showRepeatOptions() {
        if (getAccessChecker().isAllowed(208)) {
            showShareProgressDialog(2);
        }
    }

    public void refreshPages() {
        ChapterFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.refreshImages();
        }
        ChapterFragment secondFragment = getSecondFragment();
        if (secondFragment != null) {
            secondFragment.refreshImages();
        }
    }

    /**
     * Prepares the audio of the playback page, playing it when start is set. Players are released,
     * panels closed and bars hidden first; without audio info the player closes. Remote audio of
     * one source gets its stream URL and missing timings load. The playlist stops, then either the
     * page's files are queued and prepared, or a timer stands in for a page without a file.
     */
    public void showAndInitialisePlayer(boolean start) {
        BibleNavigator library = getSession();
        Log.d("AB-Audio", "showAndInitialisePlayer start=" + StringUtils.toText(start));
        releasePlayers();
        closePanels();
        hideBars();
        ChapterSection reference = getPlaybackSection();
        EditSession page = reference.getPage();
        AudioInfo audio = getAudioInfo(reference);
        if (audio == null) {
            closePlayer();
        } else {
            ContentSource source = getAudioSource(audio.getAudioFile());
            ChapterFilter sourceType = source != null ? source.getSourceType() : ChapterFilter.NONE;
            if (getAccessChecker().canStart(source, 201, 500)) {
                if (sourceType == ChapterFilter.FCBH) {
                    Book collection = getActiveCollection();
                    String url = getAudioController().getAudioUrl(collection, reference);
                    if (url != null) {
                        audio.getAudioFile().setStreamUrl(url);
                    }
                }
                if (!audio.hasTimings()) {
                    getAudioController().loadTimings(reference);
                }
                currentPhrase = null;
                // In phrase mode highlights are cleared for incomplete audio; otherwise for audio
                // with timings.
                if (library.isPhraseMode() ? !audio.isComplete() : audio.hasTimings()) {
                    clearPhraseSelection();
                }
                Player holder = getPlayer();
                holder.stopAll();
                if (audio.hasAudioFile()) {
                    if (start) {
                        setPlaybackState(ActivityState.PREPARING);
                    }
                    queueSelectionItems(audio);
                    CompletionCallback onReady = new CompletionCallback() {
                        @Override
                        public void onComplete() {
                            beginPlayback(page, start);
                        }
                    };
                    runWhenReady(holder.getState(), onReady);
                } else {
                    startTimerPlayback(audio);
                }
            }
        }
    }

    @Override
    public int getFragmentId() {
        return 50;
    }

    /**
     * While "hide-bars-on-scroll" is on, scrolling forward hides the bars and scrolling back shows
     * them, unless text is selected, a menu is open or audio plays. Linked two panes also scroll
     * the other pane to the reference.
     */
    public void onPageScrolled(ScrollEvent event, String reference) {
        if (isAutoHideBars()) {
            if (event.getNewPosition() > event.getOldPosition()) {
                hideBars();
            } else if (event.getNewPosition() < event.getOldPosition()) {
                int playing = getPlayer().getState() == ActivityState.PLAYING ? 1 : 0;
                if (!isSelectingText() && !isMenuOpen() && playing == 0) {
                    showBars();
                }
            }
        }
        LayoutMode layoutMode = getConfig().getLayout();
        LayoutMode twoPane = LayoutMode.TWO_PANE;
        if (layoutMode == twoPane && getConfig().getLayoutSettings().forMode(twoPane).getFeatures().isEnabled("link")) {
            syncLinkedPane(event, reference);
        }
    }

    /**
     * Opens the book panel when it has content, hiding the player, bars and keyboard; false when
     * it is empty.
     */
    public boolean showBookPanel(Book collection, boolean update) {
        if (contentsPanel == null) {
            createBookPanel(collection);
        }
        updateBookPanel(update);
        boolean shown;
        if (contentsPanel.hasContent()) {
            hidePlayer();
            hideBars();
            closeKeyboard();
            openPanel(contentsPanel);
            shown = true;
        } else {
            shown = false;
        }
        return shown;
    }

    /**
     * Pauses both players, stops the ticker and ends any waiting repeat, then shows paused.
     */
    public void pausePlayback() {
        stopTimers();
        ActionListener player = getCurrentPlaylist();
        if (ActionListener.isPlaying(player)) {
            player.pause();
        }
        ActionListener secondaryPlayer = getSecondaryPlayer();
        if (secondaryPlayer != null && getSecondaryPlayerState() == ActivityState.PLAYING) {
            secondaryPlayer.pause();
        }
        // Clearing the flag stops the repeat-selection loop at its next check.
        getFlags().putBoolean("repeat-selection-waiting", false);
        cancelRepeat();
        ActivityState state = ActivityState.PAUSED;
        setPlaybackState(state);
        updateNotification(state);
    }

    protected void restorePhraseHighlight() {
        highlightPhrase(currentPhrase, 1);
        updateTitle();
    }

    /**
     * Slides the overlay bars in over 500 ms and, while audio plays, out again 2.5 s later over
     * 1.5 s. It acts only while headerVisible is set, and leaves it set only while playing.
     */
    public void showAudioBar() {
        if (seekBar != null) {
            View view = bottomBar;
            if (view != null && headerVisible) {
                view.setVisibility(View.VISIBLE);
                boolean playing = getCurrentPlayer().getState() == ActivityState.PLAYING;
                AnimationSet set = new AnimationSet(true);
                Animation slideIn = new TranslateAnimation(0.0F, 0.0F, bottomBar.getHeight(), 0.0F);
                slideIn.setDuration(500L);
                set.addAnimation(slideIn);
                if (playing) {
                    // Slide the bar out again after a pause while audio is playing
                    Animation slideOut = new TranslateAnimation(0.0F, 0.0F, 0.0F, bottomBar.getHeight());
                    slideOut.setDuration(1500L);
                    slideOut.setStartOffset(2500L);
                    set.addAnimation(slideOut);
                }
                set.setFillAfter(true);
                if (topBar != null && !isFullScreen()) {
                    AnimationSet topSet = new AnimationSet(true);
                    Animation topSlideIn = new TranslateAnimation(0.0F, 0.0F, -topBar.getHeight(), 0.0F);
                    topSlideIn.setDuration(500L);
                    topSet.addAnimation(topSlideIn);
                    if (playing) {
                        Animation topSlideOut = new TranslateAnimation(0.0F, 0.0F, 0.0F, -topBar.getHeight());
                        topSlideOut.setDuration(1500L);
                        topSlideOut.setStartOffset(2500L);
                        topSet.addAnimation(topSlideOut);
                    }
                    topSet.setFillAfter(true);
                    topBar.clearAnimation();
                    topBar.setVisibility(View.VISIBLE);
                    topBar.startAnimation(topSet);
                }
                bottomBar.clearAnimation();
                bottomBar.startAnimation(set);
                headerVisible = playing;
            }
        }
    }

    public void setPlaybackSpeed(int i) {
        ChapterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.setPlaybackSpeed(i);
        }
    }

    /**
     * Plays one media file of the current book by id, stopping the playlist first. Files to
     * download start a job; found files and streams go to the current track and play once
     * prepared, with the caller's completion listener. Missing files are reported, and an unknown
     * or empty id does nothing.
     */
    public void playMediaFile(String fileId, ActionListener.CompletionListener completionListener) {
        ChapterSection section = getChapterSection();
        MediaFile mediaFile;
        if (StringUtils.isNotEmpty(fileId)) {
            mediaFile = getSession().findMediaFile(fileId, section.getBookModel());
        } else {
            mediaFile = null;
        }
        if (mediaFile != null) {
            stopAudio2();
            VideoCallback listener = new VideoCallback() {
                @Override
                public void onFileReady(MediaEvent info) {
                    Book collection = AudioFragment.activeCollectionOf(AudioFragment.this);
                    ChapterSection currentSection = AudioFragment.chapterSectionOf(AudioFragment.this);
                    DownloadJob job = new AudioRecording(collection, currentSection.getBookModel(), 0, info.getFile().getFileName());
                    job.setFileInfo(info);
                    AudioFragment.this.startDownloadJob(job, true);
                }

                @Override
                public void onFound(MediaEvent info) {
                    onStreamReady(info);
                }

                @Override
                public void onStreamReady(MediaEvent info) {
                    ActionListener player = AudioFragment.playerOf(AudioFragment.this);
                    Bookmark track = AudioFragment.trackForPlayer(AudioFragment.this, player);
                    track.setFile(info.getFile());
                    player.setPrepareListener(new ActionListener.PrepareListener() {
                        @Override
                        public void onPrepared(ActionListener preparedPlayer) {
                            preparedPlayer.play();
                        }
                    });
                    player.setCompletionListener(completionListener);
                    AudioFragment.this.onAudioFileReady(info.getFile(), track.getPlayer());
                }

                @Override
                public void onMissing(MediaEvent info) {
                    AudioFragment.this.showMissingFile(info.getFile().getFileName());
                }
            };
            ContentSource source = getAudioSource(mediaFile);
            findAudioFile(new VideoDownloadTask(section.getBookModel(), source, mediaFile, null), listener);
        }
    }

    /**
     * The collection of the current pane.
     */
    public Book getActiveCollection() {
        return currentPage > 0 ? getSecondaryCollection() : getPrimaryCollection();
    }

    /**
     * Starts a new ticker thread, stopping any previous one, and keeps the screen on.
     */
    public void startProgressTicker() {
        if(getControlsLayout() != null) getControlsLayout().setKeepScreenOn(true);
        stopProgressTicker();
        this.audioTask = new ProgressTicker();
        Thread t0 = new Thread(this.audioTask);
        t0.start();
    }

    public Book getSelectedCollection() {
        return audioModel.getCollection();
    }

    /**
     * Builds the audio bar once, overlay for picture content and docked otherwise, loads the
     * page's audio info when needed and shows the current state.
     */
    public void prepareAudioView() {
        if (bottomBar == null) {
            LinearLayout layout = (LinearLayout) getControlsLayout().findViewById(R.id.audio_bar_container);
            if (hasPlayableContent()) {
                addOverlayAudioBar(layout);
            } else {
                buildMainControls(layout);
            }
        }
        ChapterSection section = getChapterSection();
        AudioInfo info = getAudioInfo(section);
        if (info != null && !info.isLoaded()) {
            getAudioController().loadAudioInfo(section);
        }
        updateBarBackground();
        refreshAudioState();
    }

    public void stopAudio() {
        stopTimers();
        getPlayer().stop();
    }

    /**
     * Plays the track when playing is allowed and the track is available. A player that is not
     * ready yet is not played now; the page is told 100 ms later that audio resumed. The hint
     * about automatic downloads shows only the first time.
     */
    public void resumePlaylist(Bookmark track) {
        if (track != null) {
            ActionListener player = track.getPlayer();
            ActionListener secondaryPlayer = getSecondaryPlayer();
            boolean hasPlayer = player != null || secondaryPlayer != null;
            boolean ready = player != null && player.isReady();
            if (hasPlayer && !isAudioBlocked() && track.isAvailable()) {
                if (!track.isLoaded()) {
                    loadTrack(track);
                }
                preparePlayers(player, secondaryPlayer);
                getSession().setStatusText("");
                setResumePlayback(true);
                ActivityState state = ActivityState.PLAYING;
                updateToolbarState(state);
                updateTransitionStyle(state);
                startProgressTicker();
                if (ready) {
                    resumePlaying();
                } else {
                    scheduleDeferredResume();
                }
                if (shouldAutoDownload() && !getPreferences().getBoolean("audio-hint-shown", false)) {
                    showAudioHint();
                }
            }
        }
    }

    /**
     * In auto-advance mode the current book's label, else the book id from the arguments.
     */
    public String getDisplayTitle() {
        if (isAutoAdvance()) { return getCurrentBook().getLabel(); }
        return bookId;
    }

    public void pauseAudioAndUpdate() {
        pauseAndReleaseAudio();
        refreshAudioState();
    }

    public void resetPagers() {
        if (hasSession()) {
            getSession().clearPageCache();
            preloadPages(this.primaryPager);
            preloadPages(this.secondaryPager);
        }
    }

    /**
     * Stops everything, ticker, playlist and players, then shows paused.
     */
    public void pauseAndReleaseAudio() {
        pauseTicker();
        stopAudio2();
        releaseAudio();
        releasePlayers();
        stopPlayer();
        ActivityState state = ActivityState.PAUSED;
        updateToolbarState(state);
        updateTransitionStyle(state);
    }

    /**
     * True when the bar is visible and, for picture content, not sliding out.
     */
    public boolean isToolbarShown() {
        boolean toolbarVisible = isBarVisible();
        if (toolbarVisible) {
            toolbarVisible = (bottomBar.getVisibility() == View.VISIBLE);
            if (toolbarVisible) {
                if (hasPlayableContent()) { toolbarVisible = !headerVisible; }
            }
        }
        return toolbarVisible;
    }

    public void clearAudioQueue() {
        ChapterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.clearAudioQueue();
        }
    }

    @Override
    public void onPagerLayout(int l, int t, int r, int b) { updatePagerLayout(); }

    protected void resumeAudio() {
        if (this.getQueuedPlaylist() != null) {
            refreshPlayers();
            highlightSegment(currentPhrase, 1);
            startProgressTicker();
            resetRepeatMode();
            updateToolbarState(ActivityState.PLAYING);
            scheduleDeferredResume();
        }
    }

    protected LinearLayout getControlsLayout() {
        return (LinearLayout) contentView;
    }

    protected void restartAudio() {
        ActionListener player = getQueuedPlaylist();
        if (player != null) {
            boolean wasPlaying = ActionListener.isPlaying(player);
            stopPlayback();
            seekPlayer(player, 0L);
            // startPlayback resumes the current track through resumePlaylist, so playback
            // restarts from zero only if it was running before.
            if (wasPlaying) {
                startPlayback();
            }
        }
    }

    /**
     * Downloads audio when online, asking first unless downloads are automatic; offline shows a
     * message and paused controls.
     */
    public void requestAudio(VideoDownloadTask request) {
        if (isUiReady()) {
            if (MediaFileManager.isOnline(requireContext())) {
                if (shouldAutoDownload()) {
                    startSessionForLayout(request);
                } else {
                    confirmAudioDownload(request);
                }
            } else {
                showMessage(translate("Audio_Download_Connect"));
                updateToolbarState(ActivityState.PAUSED);
            }
        }
    }

    /**
     * True when either pane's page has selected text.
     */
    public boolean hasSelection() {
        ChapterFragment fragment = getPrimaryTrackFragment();
        boolean selected;
        if (fragment != null) {
            selected = fragment.hasSelection();
        } else {
            selected = false;
        }
        if (!selected) {
            ChapterFragment secondFragment = getSecondaryTrackFragment();
            if (secondFragment != null) {
                selected = secondFragment.hasSelection();
            }
        }
        return selected;
    }

    /**
     * Scrolls the pane that shows the collection to the target 100 ms later; a target equal to
     * that pane's last one is skipped.
     */
    public void scrollToTarget(ScrollTarget target, String collectionId) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Book collection = AudioFragment.this.getSession().findBook(collectionId);
                Book primaryCollection = AudioFragment.primaryCollectionOf(AudioFragment.this);
                boolean changed = false;
                ChapterFragment fragment = null;
                if (collection == primaryCollection) {
                    if (AudioFragment.primaryTargetOf(AudioFragment.this) == null
                            || !AudioFragment.primaryTargetOf(AudioFragment.this).isSameAs(target)) {
                        changed = true;
                    }
                    if (changed) {
                        fragment = AudioFragment.primaryFragmentOf(AudioFragment.this);
                        AudioFragment.setPrimaryTarget(AudioFragment.this, target);
                    }
                } else {
                    if (AudioFragment.secondaryTargetOf(AudioFragment.this) == null
                            || !AudioFragment.secondaryTargetOf(AudioFragment.this).isSameAs(target)) {
                        changed = true;
                    }
                    if (changed) {
                        fragment = AudioFragment.secondaryFragmentOf(AudioFragment.this);
                        AudioFragment.setSecondaryTarget(AudioFragment.this, target);
                    }
                }
                if (changed && fragment != null) {
                    fragment.resetScroll();
                    fragment.scrollTo(target);
                }
            }
        }, 100L);
    }

    /**
     * Also forgets the bars and players, so they are rebuilt with the new views.
     */
    @Override
    protected void clearViews() {
        super.clearViews();
        this.bottomBar = null;
        this.mainBar = null;
        this.textSelectBar = null;
        this.audioPanel = null;
        this.audioPanel2 = null;
    }

    public void fastForwardAudio() {
        ChapterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.fastForward();
        }
    }

    /**
     * PLAYING when either panel plays, else the playlist's state, or OFF without a playlist.
     */
    public void refreshAudioState() {
        ActivityState primaryState = getPrimaryState();
        ActivityState secondaryState = getSecondaryState();
        ActivityState state = ActivityState.PLAYING;
        if (primaryState != state && secondaryState != state) {
            Player holder = getPlayer();
            state = holder != null ? holder.getState() : ActivityState.OFF;
        }
        updateToolbarState(state);
    }

    /**
     * Runs a download job with listeners for the busy indicator, progress and controls. Location
     * failures, finished downloads and failures are posted to the main thread; start, progress and
     * cancel are handled on the listener's own thread.
     */
    protected void startDownloadJob(DownloadJob job, boolean trackJob) {
        DownloadJobListener listener = new DownloadJobListener() {
            @Override
            public void onLocationFailed(AudioRecording task) {
                mainHandler.post(() -> {
                    AudioFragment.this.hideProgress();
                    AudioFragment.this.updateToolbarState(ActivityState.PAUSED);
                    AudioFragment fragment = AudioFragment.this;
                    fragment.showError(fragment.getLocalizedString("Audio_Fail_DBT_Location"));
                });
            }

            @Override
            public void onCancelled(DownloadJob downloadJob) {
                AudioFragment.this.hideProgress();
                AudioFragment.this.updateToolbarState(ActivityState.PAUSED);
            }

            @Override
            public void onDownloaded(AudioRecording task) {
                mainHandler.post(() -> AudioFragment.this.onDownloadComplete(task));
            }

            @Override
            public void onStarted(DownloadJob downloadJob) {
                AudioFragment.handleJobStarted(AudioFragment.this, downloadJob);
            }

            @Override
            public void onProgress(DownloadJob downloadJob) {
                AudioFragment.this.updateDownloadProgress(downloadJob.getProgress());
            }

            @Override
            public void onFailed(DownloadJob downloadJob) {
                mainHandler.post(() -> {
                    AudioFragment.this.hideProgress();
                    AudioFragment.this.updateToolbarState(ActivityState.PAUSED);
                });
            }
        };
        if (trackJob) {
            trackDownloadJob(job);
        }
        getAudioController().runJob(job, listener);
    }

    /**
     * Brings the controls in line with a playback state. The state is normalised first: OFF
     * without audio enabled, NO_AUDIO without chapter audio, and PAUSED for anything but PLAYING
     * or PREPARING, so a passed OFF becomes PAUSED when the chapter has audio. The result is
     * stored in the playlist and the controller, and the bars are shown, hidden or refreshed to
     * match.
     */
    public void updateToolbarState(ActivityState state) {
        if (hasAudioBar()) {
            Player holder = getPlayer();
            boolean audioEnabled = holder != null && holder.isAudioEnabled();
            Log.i("AB-Audio", "Updating audio toolbar buttons for state: " + state.name());
            if (audioEnabled) {
                if (hasChapterAudio()) {
                    if (state != ActivityState.PLAYING && state != ActivityState.PREPARING) {
                        state = ActivityState.PAUSED;
                    }
                } else {
                    state = ActivityState.NO_AUDIO;
                }
            } else {
                state = ActivityState.OFF;
            }
            if (holder != null) {
                holder.setState(state);
            }
            getAudioController().setState(state);
            if (isBarVisible()) {
                switch (state) {
                    case PAUSED: {
                        bottomBar.setVisibility(View.VISIBLE);
                        bottomBar.clearAnimation();
                        headerVisible = false;
                        if (!hasPlayableContent()) {
                            adjustForAudioBar();
                        }
                        View view = topBar;
                        if (view != null) {
                            view.clearAnimation();
                            updateHeaderBar();
                            if (isFullScreen()) {
                                topBar.setVisibility(View.INVISIBLE);
                            } else {
                                topBar.setVisibility(View.VISIBLE);
                            }
                        }
                        updatePlayButton(ActivityState.PAUSED);
                        updateTimeLabels();
                        break;
                    }
                    case PLAYING:
                        updatePlayButton(ActivityState.PLAYING);
                        if (hasPlayableContent()) {
                            if (topBar != null) {
                                updateHeaderBar();
                                if (isFullScreen()) {
                                    topBar.clearAnimation();
                                    topBar.setVisibility(View.INVISIBLE);
                                }
                            }
                            if (!configChanging) {
                                hideAudioBarDelayed(2500);
                            }
                            break;
                        }
                        bottomBar.setVisibility(View.VISIBLE);
                        adjustForAudioBar();
                        updateTimeLabels();
                        headerVisible = false;
                        break;
                    case PREPARING:
                        updatePlayButton(ActivityState.PREPARING);
                        break;
                    case OFF:
                    case NO_AUDIO: {
                        bottomBar.setVisibility(View.GONE);
                        clearAudioBarAdjustment();
                        View view = topBar;
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Picture content in full screen shows barButton2 instead of barButton3, and the
                // reverse otherwise.
                if (hasPlayableContent()) {
                    boolean notFullScreen = !isFullScreen();
                    setButtonVisible(barButton2, !notFullScreen);
                    setButtonVisible(barButton3, notFullScreen);
                    bottomBar.requestLayout();
                }
                updateRepeatButton();
                updateStepButtons();
                updateProgress();
            }
        }
    }

    /**
     * Asks before downloading the video when online; offline shows a message.
     */
    public void requestSegment(VideoItem d_) {
        if (isUiReady())
            if (MediaFileManager.isOnline(requireContext())) {
                confirmVideoDownload(d_);
            } else {
                showMessage(translate("Audio_Download_Connect"));
            }
    }

    public void skipAudio() {
        ChapterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.skip();
        }
    }

    /**
     * Opens a named track. For a group the name is kept for handleSessionReady, which starts at it
     * once a file is ready; otherwise the named phrase plays now.
     */
    public void openTrack(String trackName, boolean isGroup) {
        if (isGroup) {
            if (!isPanelVisible()) { showPanel(); }
            currentBookName = trackName;
            setAutoAdvance(true);
        } else if (getQueuedPlaylist() != null) {
            AudioInfo si = getAudioInfo(getChapterSection());
            if (si != null) {
                Phrase book = si.getTimings().findPhrase(trackName);
                if (book != null) {
                    stopPlayer();
                    startPhrase(getQueuedPlaylist(), book);
                }
            }
        }
    }

    /**
     * Reapplies colours to the pagers, bars, tabs and both pages, re-highlights the current phrase
     * and refreshes the neighbouring pages.
     */
    public void applyTheme() {
        int color = ColorUtils.toColor(getConfig().getBackgroundColor(), -1);
        primaryPager.setBackgroundColor(color);
        View view = secondaryPager;
        if (view != null) {
            view.setBackgroundColor(color);
        }
        updateBarBackground();
        refreshTheme();
        updateToolbarColors();
        scheduleFocusRestore();
        applyTabColors();
        updateStatusBarColors();
        ChapterFragment primaryFragment = getPrimaryTrackFragment();
        if (primaryFragment != null) {
            primaryFragment.applyTheme();
        }
        ChapterFragment secondaryFragment = getSecondaryTrackFragment();
        if (secondaryFragment != null) {
            secondaryFragment.applyTheme();
        }

        if (currentPhrase != null) { highlightSegment(currentPhrase, 0); }

        preloadAdjacentPages(primaryPager);
        preloadAdjacentPages(secondaryPager);
    }

    /**
     * The host activity must implement all three listeners; a missing one throws with a message
     * naming it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                this.pageChangeListener = (ViewPager.OnPageChangeListener) activity;
            } catch (ClassCastException exception) {
                throw new ClassCastException(activity + " must implement OnPageChangeListener");
            }
            try {
                this.audioBook = (OnAudioEventListener) activity;
            } catch (ClassCastException exception) {
                throw new ClassCastException(activity + " must implement OnAudioEventListener");
            }
            try {
                this.audioBookListener = (ChapterFragment.OnSelectedTextListener) activity;
            } catch (ClassCastException exception) {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }
    }

    /**
     * A temporary or permanent loss of focus pauses playback; other changes are ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange ==
                AudioManager.AUDIOFOCUS_LOSS)) {
            stopPlayback();
        }
    }

    /**
     * Picture stories rebuild their views and audio bar, and two panes rebuild the pagers; the
     * flag keeps the bar from hiding meanwhile.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        this.configChanging = true;
        if (BookModel.isPictureStoryModel(getChapterSection().getBookModel())) {
            removeOverlayViews();
            clearPagers();
            initLayout();
            prepareAudioView();
            showCurrentPage();
        } else if (getConfig().getLayout() == LayoutMode.TWO_PANE) {
            clearPagers();
            initLayout();
        }
        this.configChanging = false;
    }

    /**
     * Inflates and builds the view; configChanging is cleared in finally even if building fails.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.configChanging = true;
        readFragmentId();
        logCreateView("onCreateView");
        try {
            this.contentView = inflater.inflate(R.layout.fragment_audio, container, false);
            initTabLayout();
            clearViews();
            if (hasSession()) {
                this.isSeeking = isSwipeEnabled("book-swipe-between-books");
                applyOrientationLock();
                initLayout();
                updateTabs();
                showCurrentPage();
                buildBottomNavigation(h8.MenuItemType.BOOK);
            }
        } finally {
            this.configChanging = false;
        }
        return this.contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Listeners are reattached to every track's player, and the ticker restarts while audio plays.
     */
    @Override
    public void onResume() {
        super.onResume();
        Player holder = getPlayer();
        if (holder != null) {
            for (Bookmark track : (List<Bookmark>) holder.getItems()) {
                restorePlayer(track.getPlayer());
            }
            restoreSecondaryPlayer(getSecondaryPlayer());
        }
        if (shouldTrackProgress()) {
            startProgressTicker();
        }
    }

    /**
     * Stops the ticker and gives up focus; the audio itself is not paused.
     */
    @Override
    public void onStop() {
        super.onStop();
        pauseTicker();
    }

    /**
     * Hides the audio bar.
     */
    public void releaseAudio3() {
        hideAudioControls();
        setPanelVisible(false);
    }

    /**
     * Applies the configured font size to the pages.
     */
    public void applyPageSettings() {
        int pageSize = getConfig().getFontSize();
        seekControllers(pageSize);
        applyPagerSize(primaryPager, pageSize);
        applyPagerSize(secondaryPager, pageSize);
    }

    public void rewindAudio() {
        ChapterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.rewind();
        }
    }

    public void seekAudio(int chapter) {
        ChapterFragment fragment = getPrimaryTrackFragment();
        if (fragment != null) {
            fragment.seekTo(chapter);
        }
    }

    public void resetAudioPositions() {
        ChapterFragment primaryFragment = getPrimaryTrackFragment();
        if (primaryFragment != null) {
            primaryFragment.resetPosition();
        }
        ChapterFragment secondaryFragment = getSecondaryTrackFragment();
        if (secondaryFragment != null) {
            secondaryFragment.resetPosition();
        }
    }

    @Override
    protected LinearLayout getContentLayout() {
        return (LinearLayout) getControlsLayout().findViewById(R.id.text_container);
    }

    @Override
    protected LinearLayout getContainer() {
        return (LinearLayout) getControlsLayout().findViewById(R.id.bottom_navigation_layout);
    }

    public void refreshCurrentPage() {
        ChapterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.refresh();
        }
    }

    /**
     * Switches the current pane, rewinding the current page first.
     */
    public void setViewMode(int viewMode) {
        if (currentPage != viewMode) {
            rewindAudio();
            currentPage = viewMode;
        }
    }

    /**
     * Advances the primary page and refreshes the pages on either side of currentPageIndex.
     */
    public void advancePages() {
        ChapterFragment fragment = getPrimaryTrackFragment();
        if (fragment != null) {
            fragment.advancePage();
        }
        preloadPage(currentPageIndex - 1);
        preloadPage(currentPageIndex + 1);
    }

    /**
     * Shows progress and starts making the selection's audio when allowed.
     */
    public void requestPermission() {
        if(getAccessChecker().isAllowed(207)) {
            this.showShareProgressDialog(1);
            createSelectionAudio(1);
        }
    }

    /**
     * Only results for the current collection and book are used.
     */
    protected void onDownloadComplete(AudioRecording task) {
        if (task.getCollection() == getActiveCollection() && task.getBook() == getCurrentReference().getBook()) {
            setBusy(false);
            onAudioDownloaded(task.isSuccessful() ? (VideoDownloadTask) task.getResult() : null);
        }
    }

    public void stopRecording() {
        ChapterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.stopRecording();
        }
    }

    /**
     * The page layout value is set as the pagers' layout direction.
     */
    public void updatePageSettings() {
        int pageLayout = getConfig().getPageLayout();
        setControllersPosition(pageLayout);
        applyPagerPosition(primaryPager, pageLayout);
        applyPagerPosition(secondaryPager, pageLayout);
    }

    /**
     * Background loop that posts update messages; it reads the repeat mode, timing mode and bar
     * visibility once, when it starts.
     */
    private class ProgressTicker implements Runnable {
        private final AtomicBoolean stopRequested = new AtomicBoolean(false);

        /**
         * Sets the flag the loop checks, so it ends after its current tick.
         */
        public void requestStop() {
            stopRequested.set(true);
        }

        public void stop() {
            requestStop();
        }

        // Posts update messages to the fragment's handler until a stop is requested
        @Override
        public void run() {
            // 20 ms ticks in repeat-selection mode, 50 ms otherwise.
            int interval = AudioFragment.repeatModeOf(AudioFragment.this) == RepeatMode.REPEAT_SELECTION ? 20 : 50;
            Chapter chapter = AudioFragment.chapterSectionOf(AudioFragment.this).getChapter();
            boolean hasTiming = chapter != null && chapter.hasAudio() && chapter.getTimings().getMode() != TimingMode.NONE;
            boolean barVisible = AudioFragment.audioBarOf(AudioFragment.this) != null
                    && AudioFragment.audioBarOf(AudioFragment.this).getVisibility() == View.VISIBLE;
            int tick = 0;
            while (!stopRequested.get()) {
                // Messages 0 and 1 go every fourth tick and 2 every tick: at 50 ms the time and
                // highlight update every 200 ms and the progress bar every 50 ms.
                if (tick == 0) {
                    AudioFragment.handlerOf(AudioFragment.this).sendEmptyMessage(0);
                    if (hasTiming) {
                        AudioFragment.handlerOf(AudioFragment.this).sendEmptyMessage(1);
                    }
                }
                if (barVisible) {
                    AudioFragment.handlerOf(AudioFragment.this).sendEmptyMessage(2);
                }
                // An interrupt only cuts the sleep short; the loop ends only when a stop is
                // requested.
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException exception) {
                }
                if (++tick == 4) {
                    tick = 0;
                }
            }
        }
    }

    // The pieces called these members under other names; each one leads to the merged member.

    private boolean shouldShowAudioSeekbar(ChapterSection section) {
        return isSeekBarNeeded(section);
    }

    private boolean shouldShowAudioSeekbar() {
        return isSeekBarNeeded(getPlaybackSection());
    }

    // The duration of the page's audio in ms; 0 when the page has none.
    private long getPageDuration(EditSession page) {
        AudioInfo info = findContent(getCurrentBook(), page);
        return info != null ? info.getDuration() : 0L;
    }

    private long getPageDurationMs(EditSession page) {
        return getPageDuration(page);
    }


    private boolean supportsRepeat() {
        return isRepeatButtonEnabled();
    }


    private PageAdapter createAdapter(Book collection, int bookIndex, int paneIndex) {
        return createPageAdapter(collection, bookIndex, paneIndex);
    }

    private void attachFirstPageListener() {
        addPrimaryPageListener();
    }

    private void attachSecondPageListener() {
        addSecondaryPageListener();
    }

    private void updatePlaybackState(ActivityState state) {
        updateToolbarState(state);
    }

    // Stopped: the fragment is no longer started.
    private boolean isStopped() {
        return !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }


    private ReaderConfig getAudioSettings() {
        return getConfig();
    }

    private ChapterFragment getChapterFragment() {
        return getCurrentFragment();
    }


    /**
     * Returns the colour for the style, not an icon.
     */
    private int getUiIconId(String selector) {
        return getColor(selector);
    }

    private void setButtonIcon(AppCompatImageButton button, int iconId, int color) {
        setButtonColors(button, iconId, color);
    }


    private int getPrevIconId() {
        return StringIds.PREVIOUS;
    }

    private int getNextIconId() {
        return StringIds.NEXT;
    }

    private ActivityState getPlaybackState() {
        return getPlayer().getState();
    }

    private BookModel getCurrentBookModel() {
        return getCurrentBook();
    }

    private void refreshUi() {
        updateControls();
    }


    // The pager asks its adapter again for its pages.
    private void preloadPages(CustomViewPager pager) {
        if (pager != null && pager.getAdapter() != null) {
            pager.getAdapter().notifyDataSetChanged();
        }
    }


    private void playFromStart() {
        ActionListener player = getQueuedPlaylist();
        if (player != null) {
            player.seekTo(0L);
            player.play();
        }
    }

    // The bar's next button: the next chapter, played on where it has audio.
    private void playFromEnd() {
        moveToNext(isPlaying(), false);
    }

    private void rewindPage() {
        seekPlayer(getCurrentPlaylist(), 0L);
    }

    private void hideAudioControls() {
        setControlsVisible(false);
    }


    private void showError(String message) {
        showErrorMessage(message);
    }

    private ActivityState getPrimaryState() {
        return audioPanel != null ? audioPanel.getState() : ActivityState.OFF;
    }

    private ActivityState getSecondaryState() {
        return audioPanel2 != null ? audioPanel2.getState() : ActivityState.OFF;
    }

    private ActivityState getSecondaryPlayerState() {
        return getSecondaryState();
    }

    private boolean hasAudio() {
        BookModel book = getCurrentBook();
        return book != null && book.hasAudio();
    }

    private boolean hasChapterAudio() {
        AudioInfo info = getAudioInfo(getPlaybackSection());
        return info != null && info.hasAudio();
    }

    private boolean isBuffering() {
        return getPlayer().getState() == ActivityState.PREPARING;
    }

    private boolean isPlayerShown() {
        return isAudioBarVisible();
    }


    // Recomputes the panes at the primary pager's present size.
    private boolean resizePane() {
        return primaryPager != null && resizePane(isPortrait() ? primaryPager.getHeight() : primaryPager.getWidth());
    }

    private void updateTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    private boolean isUiReady() {
        return isAdded() && getView() != null;
    }

    private boolean isSelectingText() {
        return hasSelection();
    }

    // The audio controls show the state of the player.
    private void updateControls() {
        updateToolbarState(getPlayer().getState());
    }

    private void refreshControls() {
        updateControls();
    }

    private void refreshToolbars() {
        updateToolbarColors();
    }


    private void hideTitleLabel() {
        if (titleView2 != null) {
            titleView2.setVisibility(View.GONE);
        }
    }

    // The pager is measured once layout has run.
    private boolean isLayoutComplete() {
        return primaryPager != null && primaryPager.getMeasuredHeight() > 0;
    }

    private int getDefaultSeparatorPosition() {
        return getScreenHeight() / 2;
    }

    /**
     * Moves the separator line by translation.
     */
    private void setSeparatorPosition(int position) {
        if (separatorView != null) {
            separatorView.setTranslationY(position);
        }
    }

    private void hideBars() {
        hideBars(0);
    }

    private boolean canHideBars() {
        return !barsHidden;
    }

    // Clearing the slide-out animations puts the bars back in their places.
    private void showBars() {
        if (barsHidden) {
            if (topBar != null) {
                topBar.clearAnimation();
            }
            if (bottomBar != null) {
                bottomBar.clearAnimation();
            }
            barsHidden = false;
        }
    }


    private BookModel getDisplayedBook() {
        return getCurrentBook();
    }

    private Book getBookForSelection() {
        return getActiveCollection();
    }

    private List getChapterList(BookModel book) {
        return getSession().getPages(book);
    }

    private List getPages(Book book) {
        return getSession().getPages(book.getDefaultBookModel());
    }

    /**
     * The position in the pager of the book's page with this number; -1 when it has none.
     */
    private int getPageIndex(BookModel book, int number) {
        List pages = getSession().getPages(book);
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                if (((Page) pages.get(i)).getNumber() == number) {
                    return i;
                }
            }
        }
        return -1;
    }


    private EditSession getCurrentPage() {
        return getPlaybackSection().getPage();
    }

    private EditSession getCurrentChapter() {
        return getPlaybackSection().getPage();
    }

    /**
     * Adds a playlist entry for the player.
     */
    private Bookmark addTrack(ActionListener player) {
        Bookmark track = getPlayer().addBookmark();
        track.setPlayer(player);
        return track;
    }

    private void releaseTracks() {
        getPlayer().stopAll();
    }

    // The playing audio stops and the playlist is emptied for the tracks of the page.
    private void releasePlayers() {
        stopPlayer();
        getPlayer().clear();
    }

    private void updateProgress() {
        updateProgressBar(getPlaybackSection());
    }

    private void updateTimeLabels() {
        updateTimeText(getPlaybackSection());
    }

    private void resumePlayback() {
        resumePlaylist(getPlayer().activePlayer());
    }

    // Plays the active track's prepared player, with audio focus; it is then the audio playing.
    private void resumePlaying() {
        ActionListener player = getPlayer().activePlayer().getPlayer();
        getPlayer().setPlayer(player);
        getAudioController().setCurrentPlaylist(player);
        requestAudioFocus();
        player.play();
    }


    private void applyButtonBackground(AppCompatImageButton button) {
        setSelectableBackground(button);
    }

    private void styleButton(AppCompatImageButton button, int iconId, int color) {
        setButtonColors(button, iconId, color);
    }

    // Icons keep their proportions inside the button.
    private void applyButtonDefaults(AppCompatImageButton button) {
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setAdjustViewBounds(true);
    }

    private void layoutButton(AppCompatImageButton button, int marginStart, int marginEnd, int width, int height, int marginTop) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMarginStart(marginStart);
        params.setMarginEnd(marginEnd);
        params.topMargin = marginTop;
        button.setLayoutParams(params);
    }

    private void refreshView(View view) {
        if (view != null) {
            view.invalidate();
            view.requestLayout();
        }
    }

    private String getLocalizedString(String id) {
        return translate(id);
    }

    private void showPage(int page) {
        if (primaryPager != null) {
            primaryPager.setCurrentItem(page);
        }
    }

    private void setControlsVisible(boolean visible) {
        if (bottomBar != null) {
            bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private TransitionView createPageTransformer() {
        return new TransitionView();
    }


    static void accessRestartPlayback(AudioFragment fragment) {
        fragment.restartAudio();
    }

    static Bookmark trackForPlayer(AudioFragment fragment, ActionListener player) {
        return fragment.getPlayer().findTrack(player);
    }

    static ActionListener playerOf(AudioFragment fragment) {
        return fragment.getCurrentPlaylist();
    }

    static Book getBookOf(AudioFragment fragment) {
        return fragment.getActiveCollection();
    }

    /**
     * Message 0 of the ticker: the elapsed label.
     */
    static void updateTimer(AudioFragment fragment) {
        fragment.updateElapsedTime(fragment.getPlayerPosition());
    }

    private void seekPlayer(ActionListener player, long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    private long getPlayerPosition() {
        ActionListener player = getCurrentPlaylist();
        return player != null ? player.getPosition() : 0L;
    }

    private void setPlaybackState(ActivityState state) {
        updateToolbarState(state);
    }

    private void setPlayingState(boolean playing) {
        updateToolbarState(playing ? ActivityState.PLAYING : ActivityState.PAUSED);
    }

    private void closeKeyboard() {
        View view = getView();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    private boolean hasAudioBar() {
        return bottomBar != null;
    }

    private boolean isAudioBarVisible() {
        return bottomBar != null && bottomBar.getVisibility() == View.VISIBLE;
    }

    private boolean isBarVisible() {
        return isAudioBarVisible();
    }

    private LinearLayout getBottomBarLayout() {
        return bottomBar;
    }

    private ActionListener getSecondaryPlayer() {
        return audioPanel2;
    }

    // A standard button is 48 dp square.
    private int getButtonSizePx() {
        return dp(48);
    }

    private int getShareIconId() {
        return StringIds.shareText;
    }

    private int getDefaultIconId() {
        return R.drawable.ic_settings;
    }

    private int getSettingsIcon() {
        return R.drawable.ic_settings;
    }


    private void tintButton(AppCompatImageButton button, int iconId, int color) {
        setButtonColors(button, iconId, color);
    }

    /**
     * Stops the ticker and forgets it.
     */
    private void stopProgressTicker() {
        ProgressTicker ticker = audioTask;
        if (ticker != null) {
            ticker.requestStop();
            audioTask = null;
        }
    }

    private void pauseTicker() {
        stopPlaybackTimer();
    }

    private void stopTimers() {
        stopPlaybackTimer();
    }

    private void showBar(TextBar bar) {
        if (bar != null) {
            bar.getView().setVisibility(View.VISIBLE);
        }
    }

    private void hideBar(TextBar bar) {
        if (bar != null) {
            bar.getView().setVisibility(View.GONE);
        }
    }

    // A separator takes the colour of the "ui.bar.separator" style, grey when it has none.
    private void styleSeparator(View divider) {
        divider.setBackgroundColor(ColorUtils.parseColorOr(getConfig().getStyleValue("ui.bar.separator", "background-color"), Color.GRAY));
    }

    private void logCreateView(String step) {
        Log.d(LOG_TAG, step);
    }

    private void setBusy(boolean busy) {
        if (busy) {
            showProgress();
        } else {
            hideProgress();
        }
    }


    private UserPreferences getSettings() {
        return getConfig().getPreferences();
    }

    private SharedPreferences getPrefs() {
        return getPreferences();
    }

    private SharedPreferences getUserSettings() {
        return getPreferences();
    }

    private Context getAppContext() {
        return getActivity();
    }

    private BookModel getSelectedBook() {
        return getSession().getSelectedChapter();
    }

    private BookModel getMainBook() {
        return getCurrentBook();
    }

    private Book getPrimaryBook() {
        return getFirstCollection();
    }

    private Book getActiveBook() {
        return getActiveCollection();
    }

    private ChapterFragment getMainFragment() {
        return getCurrentPlayer();
    }

    private ChapterFragment getPrimaryTrackFragment() {
        return getCurrentPlayer();
    }

    private ChapterFragment getMainTextFragment() {
        return getCurrentPlayer();
    }

    private ChapterFragment getSecondFragment() {
        return getNextPlayer();
    }

    private ChapterFragment getSecondaryTrackFragment() {
        return getNextPlayer();
    }

    private ChapterFragment getPartnerTextFragment() {
        return getNextPlayer();
    }

    private ChapterFragment getOtherChapterFragment() {
        return getNextPlayer();
    }

    private ChapterFragment getAudioChapterFragment() {
        return getCurrentFragment();
    }

    private ChapterFragment getActivePage() {
        return getCurrentFragment();
    }

    private boolean hasSetting(String name) {
        return getConfig().isEnabled(name);
    }

    private boolean isSwipeEnabled(String name) {
        return getConfig().isEnabled(name);
    }

    private int getStyleColor(String selector, String property) {
        return ColorUtils.parseColorOr(getConfig().getStyleValue(selector, property), -1);
    }

    private AudioPlayerManager getAudioPlayerManager() {
        return audioPlayerManager;
    }

    // The fragment's own width once laid out, else the screen's.
    private int getWidth() {
        View view = getView();
        return view != null && view.getWidth() > 0 ? view.getWidth() : getScreenWidth();
    }

    /**
     * Bar buttons wait for this before acting.
     */
    static boolean isPagerReady(AudioFragment fragment) {
        return fragment.primaryPager != null && fragment.primaryPager.getAdapter() != null;
    }

    /**
     * True when the primary pager shows its last page.
     */
    private boolean isLastPage() {
        return primaryPager != null && primaryPager.getAdapter() != null
                && primaryPager.getCurrentItem() == primaryPager.getAdapter().getCount() - 1;
    }


    private AppCompatImageButton createIconButton(int iconId, int buttonId, int textId) {
        return createBarButton(iconId, buttonId, textId);
    }

    private ChapterFragment getCurrentChapterFragment() {
        return getCurrentFragment();
    }

    private ChapterFragment getCurrentPageFragment() {
        return getCurrentFragment();
    }

    private ChapterFragment getCurrentTextFragment() {
        return getCurrentFragment();
    }

    private LinearLayout createContentLayout() {
        return getControlsLayout();
    }

    private BookModel getSecondaryBook() {
        return getPartnerBook();
    }

    private BookModel getSecondBook() {
        return getPartnerBook();
    }

    private BookModel getPane2Book() {
        return getPartnerBook();
    }

    private Book getPrimaryCollection() {
        return getFirstCollection();
    }

    private Book getSecondaryCollection() {
        return getSecondCollection();
    }

    private ChapterSection getPlaybackSection() {
        return getChapterSection();
    }

    private ChapterSection getCurrentSection() {
        return getChapterSection();
    }

    private int dp(int value) {
        return dpToPx(value);
    }

    private int toPx(int value) {
        return dpToPx(value);
    }

    // A task's progress (setBarState) is the activity's message, which dismissProgress leaves open.
    private void hideProgress() {
        dismissProgress();
        if (getBaseActivity() != null) {
            getBaseActivity().dismissMessage();
        }
    }

    private boolean isPortrait() {
        return !isLandscape();
    }

    private boolean isVerticalLayout() {
        return isPortrait();
    }

    private boolean isVertical() {
        return isPortrait();
    }

    static ChapterFragment accessChapterFragment(AudioFragment fragment) {
        return fragment.getCurrentFragment();
    }

    static ChapterFragment chapterFragmentOf(AudioFragment fragment) {
        return fragment.getCurrentFragment();
    }

    static ChapterSection playbackSectionOf(AudioFragment fragment) {
        return fragment.getChapterSection();
    }

    static ChapterSection chapterSectionOf(AudioFragment fragment) {
        return fragment.getChapterSection();
    }

    static ChapterSection getSectionOf(AudioFragment fragment) {
        return fragment.getChapterSection();
    }

    static void accessTogglePlayback(AudioFragment fragment) {
        fragment.togglePlayPause();
    }

    static void accessSeekToProgress(AudioFragment fragment, int progress) {
        fragment.seekToProgress(progress);
    }

    static void setDragStartX(AudioFragment fragment, float x) {
        fragment.dragStartX = x;
    }

    static float getDragOffset(AudioFragment fragment) {
        return fragment.dragOffset;
    }

    static View getOverlayView(AudioFragment fragment) {
        return fragment.dividerHandle;
    }

    static Book activeCollectionOf(AudioFragment fragment) {
        return fragment.getActiveCollection();
    }

    static RepeatMode repeatModeOf(AudioFragment fragment) {
        return fragment.getRepeatModeValue();
    }

    // Members the merged code calls that no piece defined; each is written from its callers.

    static void accessOnBarButtonClicked(AudioFragment fragment, int buttonSize) {
        fragment.applyPlayMode(buttonSize);
    }

    /**
     * Plays after the given delay.
     */
    static void accessStartAutoPlay(AudioFragment fragment, int delay) {
        fragment.playAfterDelay(delay);
    }

    static void applyDisplayMode(AudioFragment fragment, RepeatMode repeatMode) {
        fragment.applyRepeatMode(repeatMode);
    }

    /**
     * Chains the prepared item behind the current player.
     */
    static void attachPreparedAudio(AudioFragment fragment, Player holder, Bookmark item) {
        fragment.chainNextPlayer(holder, item);
    }

    static Language getProjUiLang(AudioFragment fragment) {
        return fragment.getConfig().getCurrentLanguage();
    }

    /**
     * Shows the book's page with the target's number.
     */
    static void goToChapter(AudioFragment fragment, EditSession target) {
        fragment.showPage(fragment.getPageIndex(fragment.getCurrentBook(), target.getNumber()));
    }

    static void updatePlayingOf(AudioFragment fragment, boolean playing) {
        fragment.setPlayingState(playing);
    }

    static void handleJobStarted(AudioFragment fragment, DownloadJob job) {
        fragment.setBusy(true);
    }

    /**
     * True while the playlist has a current item.
     */
    static boolean hasNextAudio(AudioFragment fragment) {
        return fragment.getPlayer().hasCurrentItem();
    }

    static void playNextAudio(AudioFragment fragment) {
        fragment.onTrackCompleted();
    }

    static void invokeStartPage(AudioFragment fragment, EditSession page, boolean resume) {
        fragment.playOrPause(page, resume);
    }

    /**
     * Message 1 of the ticker: move the highlight.
     */
    static void invokeUpdateState(AudioFragment fragment) {
        fragment.syncTextWithAudio();
    }

    static void onBookmarkUpdate(AudioFragment fragment, DownloadJob job) {
        fragment.setBusy(false);
        fragment.refreshAudioState();
    }

    /**
     * Redraws the seek row after the first layout of two panes.
     */
    static void refreshSeekBar(AudioFragment fragment) {
        fragment.updateProgress();
    }

    static void resetPlaybackControls(AudioFragment fragment) {
        fragment.setPlaybackState(ActivityState.PAUSED);
    }

    private void addOverlayViews(FrameLayout frame) {
        addSelectorText(frame);
    }

    // The panes are sized from the controls: the bars take their space again.
    private void adjustForAudioBar() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
        }
        updateLayout();
    }

    private void clearAudioBarAdjustment() {
        updateLayout();
    }

    private void advancePlayback() {
        skipAudio();
    }

    // Steps one phrase back (1) or forward (2), or skips back (4) or forward (5) in the audio.
    private void advanceSegment(int buttonSize) {
        stepPhrase(buttonSize);
    }

    private void applyPagerPosition(CustomViewPager pager, int pageLayout) {
        if (pager != null) {
            pager.setLayoutDirection(pageLayout);
        }
    }

    private void applyPagerSize(CustomViewPager pager, int pageSize) {
        if (pager != null) {
            setPageFontSize(pager, pager.getCurrentItem(), pageSize);
        }
    }

    private void applyPlayingState2(boolean playing) {
        setButtonVisible(playButton, !playing || allowPlay);
    }

    private void attachSessionListener(ActionListener player) {
        attachPlayerListeners(player);
    }

    private void buildControlsBarFor(LinearLayout layout) {
        createTimeLabels(layout);
    }

    // The separator's touch listener: a tap sets the pane size, a drag resizes along the height
    // or the width.
    private boolean canAdvanceTo(int size) {
        return resizePane(size);
    }

    private boolean canNavigateTo(int height) {
        return resizePaneHeight(height);
    }

    private boolean canAutoStart() {
        return isPlayAllowed() && !isPlaybackRunning();
    }

    private boolean isAutoPlayEnabled() {
        return getConfig().isEnabled("audio-auto-play");
    }

    private void cancelFileSearch() {
        setBusy(false);
    }

    private void cancelPendingPlayback() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void cancelRepeat() {
        resetRepeatMode();
    }

    private void changeChapter(ActionListener player, BookModel book, int chapter) {
        player.pause();
        showPage(getPageIndex(book, chapter));
    }

    private void clearPhraseSelection() {
        clearHighlights();
        currentSegmentId = null;
    }

    private void closePlayer() {
        hidePlayer();
    }

    private void ensureTextSelect() {
        showTextSelectBar();
    }

    private ChapterSection getCurrentReference() {
        return getPlaybackSection();
    }

    /**
     * The current phrase's id, or the page's first verse.
     */
    private String getCurrentVerse(EditSession page, AudioInfo audio) {
        Phrase phrase = currentPhrase;
        return phrase != null ? phrase.getId() : page.getFirstVerse();
    }

    private String getIconName(String selector) {
        return getConfig().getStyleValue(selector, "icon");
    }

    // The pager position of the session's current page.
    private int getPagePosition(Book collection) {
        Page page = getSession().getCurrentPage();
        // 0 without a current page, unlike getPageIndex, which gives -1.
        return page != null ? getPageIndex(getCurrentBook(), page.getNumber()) : 0;
    }

    private Chapter getSelectedChapter() {
        Page page = getSession().getSelectedPage();
        return page != null ? page.getChapter() : null;
    }

    private ActionListener getPreviousPlaylist() {
        return getSecondaryPlayer();
    }

    private ChapterSection getPreviousReference() {
        return getSession().findPreviousPage(getBookForSelection(), getCurrentBook(), getSession().getCurrentPage());
    }

    private void handleFileReady(VideoDownloadTask task) {
        handleDownload(task);
    }

    // The primary pager has settled: the second pane follows it.
    private void handleFocusChange(boolean animate) {
        syncPane2Page(animate);
    }

    private void handleMediaEvent(MediaEvent event) {
        handleFileFound(event);
    }

    private boolean hasNextBook() {
        return getSession().getBookGroup(getCurrentBook()).getNextBook(getCurrentBook()) != null;
    }

    private boolean hasPageTransitions() {
        return getConfig().isEnabled("page-transitions");
    }

    private boolean hasProgressPending() {
        return isSeeking;
    }

    // The bar hides after the delay, as hideBars does.
    private void hideAudioBarDelayed(int delay) {
        hideBars(delay);
    }

    private void highlightSegment(Phrase phrase, int duration) {
        highlightPhrase(phrase, duration);
    }

    private void highlightText(String text, int duration) {
        highlightPhraseById(text, duration);
    }

    private boolean isActivePlayer() {
        return getPlayer().isActive();
    }

    private boolean isAutoHideBars() {
        return getConfig().isEnabled("hide-bars-on-scroll");
    }

    private boolean isChapterPlayable(int width) {
        return resizePaneWidth(width);
    }

    private boolean isMenuOpen() {
        return optionsPanel != null && isPanelVisible();
    }

    private boolean isOverlayAudioBar() {
        return contentFrame != null && bottomBar != null && bottomBar.getParent() == contentFrame;
    }

    private boolean isPanelVisible() {
        return isAudioBarVisible();
    }

    private void showPanel() {
        showAudioBar();
    }

    private void setPanelVisible(boolean visible) {
        if (bottomBar != null) {
            bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPlayerDocked() {
        return !isOverlayAudioBar();
    }

    private boolean isPlayerEnabled() {
        return hasPlayerLayout();
    }

    private boolean isSeekInProgress() {
        return isSeeking;
    }

    private boolean isTopBarPinned() {
        return headerVisible;
    }

    private void loadAudio(Bookmark item, CompletionCallback listener) {
        startAudioDownload(item, listener);
    }

    private void loadTrack(Bookmark track) {
        track.prepare();
    }

    private void onMainPageMissing() {
        showCurrentPage(false);
    }

    private void onPartnerPageMissing() {
        syncPane2Page(false);
    }

    private void onPageChanged() {
        updateAfterPageChange();
    }

    private void onPaneResized(int size) {
        positionDivider(size);
    }

    private void onPlayerHidden() {
        headerVisible = false;
    }

    private void pauseAfterFadeOut() {
        pausePlayback();
    }

    private void playPage(boolean start) {
        showAndInitialisePlayer(start);
    }

    /**
     * Applies the selection and starts the replay loop in repeatSelection.
     */
    private void playSelection(TextSelection selection) {
        setTextSelection(selection);
        repeatSelection();
    }

    private void playTextSelection() {
        handleSelectionAction(1);
    }

    private void preloadPage(int position) {
        PageAdapter adapter = audioModel;
        if (adapter != null && position >= 0 && position < adapter.getCount()) {
            refreshPage(primaryPager, position);
        }
    }

    private void prepareAudioOverlay() {
        removeOverlayViews();
    }

    private void prepareCaption(BookModel book, EditSession session, AudioInfo audio) {
        applyPhraseEndChars(book, session, audio);
    }

    private void preparePlayback(boolean start) {
        showAndInitialisePlayer(start);
    }

    private void preparePlayers(ActionListener player, ActionListener secondaryPlayer) {
        applyPlayerSettings(player);
        if (secondaryPlayer != null) {
            applyPlayerSettings(secondaryPlayer);
        }
    }

    /**
     * Ends the dragging flag; the colours stay as they are.
     */
    private void prepareResize() {
        separatorDragging = false;
    }

    private void prepareSelectionAction(int action) {
        stopAudio();
    }

    private void prepareTrack(Bookmark track, CompletionCallback callback) {
        prepareAudio(track, callback);
    }

    private void refreshTheme() {
        updateControlIcons();
    }

    /**
     * Seeks to a phrase on the same page, makes it current and highlights it.
     */
    private void replayPhrase(ActionListener player, Phrase phrase) {
        seekFileTo(player, phrase.getStartTime());
        currentPhrase = phrase;
        highlightPhrase(phrase, 1);
    }

    private void resetControls() {
        removeTextBarViews();
    }

    private int resolveStartPosition(int position) {
        return getLinkedPageIndex(position);
    }

    private void restartCurrentPage() {
        restartAudio();
    }

    private void restoreActionBar() {
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    private void restorePlayer(ActionListener player) {
        attachPlayerListeners(player);
    }

    private void restoreSecondaryPlayer(ActionListener player) {
        if (player != null) {
            attachPlayerListeners(player);
        }
    }

    /**
     * Back to full volume after a fade.
     */
    private void restoreVolume() {
        ActionListener player = getCurrentPlaylist();
        if (player != null) {
            player.applyOptions(100);
        }
    }

    // Back to the first phrase of the selected text's first verse.
    private void rewindToSelection() {
        AudioInfo audio = getAudioInfo(getPlaybackSection());
        if (audio != null && audio.hasTimings() && textSelection != null) {
            int firstVerse = RefUtils.parseVerse(textSelection.getReference());
            PageTimer phrases = audio.getTimings();
            for (int i = 0; i < phrases.size(); i++) {
                Phrase phrase = (Phrase) phrases.get(i);
                // The first phrase whose verse is at or after the selection's start: for a
                // selection from verse 5 with phrases of verses 3, 4, 5 and 5, the first phrase of
                // verse 5.
                if (RefUtils.parseVerse(phrase.getReference()) >= firstVerse) {
                    seekFileTo(getQueuedPlaylist(), phrase.getStartTime());
                    currentPhrase = phrase;
                    return;
                }
            }
        }
    }

    /**
     * While preparing, waits for the first file; otherwise calls back at once.
     */
    private void runWhenReady(ActivityState state, CompletionCallback callback) {
        if (state == ActivityState.PREPARING) {
            ensureAudioPrepared(callback);
        } else {
            callback.onComplete();
        }
    }

    private void scheduleSetup(int delay) {
        playAfterDelay(delay);
    }

    private void scheduleUpdate(int delay) {
        updateLayoutDelayed(delay);
    }

    private void scrollToPhrase(BookModel book, EditSession chapter, AudioInfo audio, Phrase phrase) {
        scrollToVerse(phrase.getId(), false);
    }

    private void setPaneHeight(int height) {
        resizePaneHeight(height);
    }

    private void setResumePlayback(boolean resume) {
        setAllowPlay(resume);
    }

    private void setTimerPlayer(ActionListener player) {
        getPlayer().setPlayer(player);
    }

    private boolean shouldFollowSelectedBook() {
        return currentBook == null;
    }

    private boolean shouldTrackProgress() {
        return isPlaybackRunning();
    }

    private void slideOutControls(int progress) {
        seekToProgress(progress);
    }

    private void startAudio(CompletionCallback callback) {
        startCurrentAudio();
    }

    private void startPhrase(ActionListener player, Phrase phrase) {
        playPhrase(player, phrase);
    }

    private void startPlayback() {
        resumePlaylist(getPlayer().activePlayer());
    }

    private void startSelectionPlayback(ChapterRequest reference, int action) {
        if (reference != null) {
            repeatSelection();
        }
    }

    private void startTrack(Bookmark track) {
        resumePlaylist(track);
    }

    private void stepToPhrase(int direction, Phrase phrase) {
        playAdjacentPhrase(direction, phrase);
    }

    /**
     * Stops the audio, then runs the callback.
     */
    private void stopAndThen(CompletionCallback callback) {
        stopAudio();
        if (callback != null) {
            callback.onComplete();
        }
    }

    private void syncSecondPager(boolean animate) {
        syncPane2Page(animate);
    }

    private void trackDownloadJob(DownloadJob job) {
        presentTask(job);
    }

    private void updateAfterPageChange() {
        updateTitle();
        refreshControls();
    }

    private void updateBookPanel(boolean update) {
        updateTabs();
    }

    private void updateHeaderBar() {
        updateTitle();
    }

    // The visible pages take the current pane sizes; the separator follows.
    private void updateLayout() {
        ChapterFragment main = getMainFragment();
        if (main != null) {
            main.updateLayout();
        }
        ChapterFragment second = getSecondFragment();
        if (second != null) {
            second.updateLayout();
        }
        updateSeparatorPosition();
    }

    private void refreshLayout() {
        updateLayout();
    }

    private void updateNotification(ActivityState state) {
        updateToolbarState(state);
    }

    private void updatePage(CustomViewPager pager, int position, int mode) {
        refreshPage(pager, position);
    }

    private void updatePageAt(CustomViewPager pager, int position, int value) {
        setPageFontSize(pager, position, value);
    }

    private void updatePageInfo() {
        updateTitle();
    }

    private void updatePageState(EditSession page) {
        if (page instanceof Page) {
            setCurrentPage((Page) page);
        }
    }

    private void updatePagerLayout() {
        updateSeparatorPosition();
    }

    private void updateScrollDuration() {
        setScrollDuration(1000);
    }

    private void updateStatusBarColors() {
        updateToolbarColors();
    }

    private void updateTextSelectBar() {
        showTextSelectBar();
    }

    private boolean useDarkBackground() {
        return getConfig().isEnabled("dark-background");
    }

    /**
     * Highlights the separator while it is dragged.
     */
    static void applyPlayingState(AudioFragment fragment, boolean dragging) {
        fragment.separatorDragging = dragging;
        fragment.applySeparatorColors(dragging);
    }

    // The separator's position: the height of the first pane, or its width side by side.
    static int getUnitCount(AudioFragment fragment) {
        return fragment.primaryPager.getHeight();
    }

    static int getIndexOffset(AudioFragment fragment) {
        return fragment.primaryPager.getWidth();
    }

    static ActionListener createPlayer(AudioFragment fragment) {
        return fragment.createPlayerController();
    }

    static void invokeStartAudio(AudioFragment fragment, CompletionCallback callback) {
        fragment.startAudio(callback);
    }

    static void onSecondaryPageSettled(AudioFragment fragment) {
        fragment.syncPane1Page();
    }

    // The text-select bar's close button ends the selection; its share button opens the share menu.
    static void pauseCurrentPage(AudioFragment fragment) {
        fragment.dismissSelection();
    }

    static void onPlaybackEnded(AudioFragment fragment) {
        fragment.showShareMenu();
    }

    static void startVideoDownload(AudioFragment fragment, VideoItem video) {
        fragment.showAudioInfo(video);
    }

    /**
     * Holds the "repeat-selection-waiting" flag read by the repeat replay.
     */
    private final Bundle flags = new Bundle();

    private Bundle getFlags() {
        return flags;
    }

    private void applyPhrase(ActionListener player, Phrase phrase) {
        playPhrase(player, phrase);
    }

    private void beginPlayback(EditSession page, boolean start) {
        playOrPause(page, start);
    }

    private AudioController getPlayerUi() {
        return getAudioController();
    }

    private boolean hasRepeatControls() {
        return isRepeatButtonEnabled();
    }

    private void onTrackStarted(Bookmark track) {
        updateInfoText(track.getPlayer());
    }

    private void onAudioDownloaded(VideoDownloadTask task) {
        if (task != null) {
            handleDownload(task);
        }
    }

    private void scheduleDelayedSetup(int delay) {
        scheduleSetup(delay);
    }

    private void setPlaybackActive(boolean active) {
        setPlayingState(active);
    }

    private void startTask(DownloadJob job, boolean trackJob) {
        startDownloadJob(job, trackJob);
    }

    private ViewGroup getBarsLayout() {
        return getControlsLayout();
    }

    private boolean isAudioBlocked() {
        return !isPlayAllowed();
    }

    private int getStartChapter(BibleNavigator session) {
        return getSelectedPageNumber(session);
    }

    private boolean playerReady;

    static void setPlayerReady(AudioFragment fragment, boolean ready) {
        fragment.playerReady = ready;
    }

    private void showCurrentPage() {
        showCurrentPage(false);
    }

    // Opens the file as prepareAudio does: an asset, a downloaded or found file, or the stream.
    private PlayError startPlayback(MediaFile file, ActionListener player) {
        return prepareAudioOrFail(file, player) == PrepareResult.NONE ? null : PlayError.IO_ERROR;
    }

    private void setBarState(AlertDialog dialog) {
        showDialog(dialog);
    }

    private void showMissingFile(String fileName) {
        showAudioNotFound(fileName);
    }

    private void onAudioFileReady(MediaFile file, ActionListener player) {
        startPlayback(file, player);
    }

    static void handleFileFound(AudioFragment fragment, MediaEvent event) {
        fragment.handleFileFound(event);
    }

    /**
     * Per-player state, created on first use and kept.
     */
    private final java.util.Map<ActionListener, PlayerState> playerStates = new java.util.HashMap<>();

    private PlayerState getPlayerState(ActionListener player) {
        PlayerState state = playerStates.get(player);
        if (state == null) {
            state = new PlayerState();
            playerStates.put(player, state);
        }
        return state;
    }

    static ActionListener accessAudioPanel(AudioFragment fragment) {
        return fragment.audioPanel;
    }

    private ProgressListener progressListener = ProgressListener.DEFAULT;

    private void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * The selected tab of the pane that shows the collection; tabs are kept for the first pane,
     * so the second collection's pane is on its first tab.
     */
    private int getChapterSpan(Book collection) {
        return getSession().getTabIndex(collection == getPrimaryCollection() ? 0 : 1);
    }

    /**
     * The parallel book a tab shows: tab 0 is the book itself and tabs 1 to n its parallel books
     * in order, so a tab of another collection gives its own index; the main and assistant tabs
     * give 0, the book itself.
     */
    private int resolveChapterSpan(int tabIndex) {
        Tab tab = getSession().getPanel(tabIndex);
        return tab != null && tab.getOptions() == app.settings.ChatRole.OTHER ? tabIndex : 0;
    }

    /**
     * The pager position of the session's current page in the book; -1 when there is no current
     * page or the book has no page of its number.
     */
    private int getPageIndex(BookModel book) {
        Page page = getSession().getCurrentPage();
        return page != null ? getPageIndex(book, page.getNumber()) : -1;
    }

    /**
     * The file a found-file request asked for is prepared: its track is marked prepared, the
     * player shows what it plays, and the request's callback runs.
     */
    static void updateNowPlaying(AudioFragment fragment, VideoDownloadTask task, ActionListener player) {
        task.getBookmark().markPrepared();
        fragment.updateInfoText(player);
        if (task.hasCallback()) {
            task.getCallback().onComplete();
        }
    }

    /**
     * Scrolls the current page to the verse or phrase (its element id): to the top of the page,
     * or, without atTop, only as far as needed to show it.
     */
    private void scrollToVerse(String verseId, boolean atTop) {
        ChapterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.scrollToElement(verseId, atTop);
        }
    }

    /**
     * The page whose selected verses the colour buttons of the text-select bar mark.
     */
    static ChapterFragment getSelectionListener(AudioFragment fragment) {
        return fragment.getCurrentFragment();
    }

    // The text-select bar's text-on-image button: the page's selected verses, with their
    // reference, go to the text on image screen, in verse order as share as text gives them.
    static void toggleTextOnImage(AudioFragment fragment) {
        ChapterFragment page = fragment.getCurrentFragment();
        if (page != null && page.hasSelection()) {
            String reference = fragment.getSession().formatReference(fragment.getActiveCollection(), page.getSelectedRange());
            fragment.getBaseActivity().showTextOnImage(page.getSelectedText(), reference);
        }
    }

    // The text-select bar's bookmark button: each selected verse is kept as a bookmark (a mark
    // without a highlight colour) and the selection ends.
    static void refreshMedia(AudioFragment fragment) {
        ChapterFragment page = fragment.getCurrentFragment();
        if (page != null && page.hasSelection()) {
            ChapterRequest selection = page.getSelectedReference();
            app.access.AccessApp application = (app.access.AccessApp) fragment.requireContext().getApplicationContext();
            String collectionId = fragment.getActiveCollection().getId();
            // Verses are separated by commas and optional spaces, so "3, 4,5" gives verses 3, 4
            // and 5, each kept with colour 0.
            for (String verse : selection.getVerses().split(",\\s*")) {
                application.getAnnotations().add(collectionId, selection.getBookId(), selection.getChapter(), new app.bookmark.Bookmark(verse, 0));
            }
            fragment.dismissSelection();
            fragment.reloadCurrentPage();
        }
    }

    // Another chapter came into view: the seek bar and the elapsed time start again from 0.
    static void resetSeekState(AudioFragment fragment) {
        if (fragment.seekBar != null) {
            fragment.seekBar.setProgress(0);
        }
        fragment.updateElapsedTime(0L);
    }

    private app.common.ContentSourceList getAudioSources() {
        return getConfig().getMedia();
    }

    // A tab change gives the pager's pages new content, so they are made again.
    private void stopSetup(CustomViewPager pager) {
        PageAdapter adapter = (PageAdapter) pager.getAdapter();
        if (adapter != null) {
            adapter.onStateChanged(true);
            adapter.notifyDataSetChanged();
        }
    }

    // A page whose audio plays files of its own, rather than going on from the previous page's.
    private boolean hasContinuationAudio(EditSession page) {
        AudioInfo audio = page != null ? page.getChapter() : null;
        return audio != null && audio.getContinuation() == AudioContinuation.PLAY_FILE && audio.hasAudio();
    }

    // Queues the page's audio files, unless the playlist holds them already, and prepares the
    // first; the callback runs once it is ready.
    private void playContinuation(EditSession page, CompletionCallback callback) {
        if (!getPlayer().hasItems()) {
            queueSelectionItems(page.getChapter());
        }
        ensureAudioPrepared(callback);
    }

    // Tablets are devices whose smaller screen side is at least 600 dp.
    private boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // The downloaded file is ready: what waits for it runs.
    private void onAudioDownloaded(DownloadedAudio download) {
        download.complete();
    }

    /**
     * The chapter's audio file is downloaded unless it is already on the device; the listener
     * hears the outcome on the main thread.
     */
    private void downloadAudio(Chapter chapter, DownloadListener listener) {
        AudioRecording recording = new AudioRecording(getPlaybackSection(), chapter);
        if (getAudioController().findLocalFile(chapter.getAudioFile(), null)) {
            listener.onAlreadyDownloaded(new DownloadedAudio(recording));
        } else {
            getAppServices().getAudioDownloader().enqueueItem(recording, new PlaybackListener() {
                @Override
                public void onComplete(DownloadJob task) {
                    mainHandler.post(() -> listener.onDownloaded(new DownloadedAudio(recording)));
                }

                @Override
                public void onFailed(DownloadJob task) {
                    mainHandler.post(() -> listener.onFailed(new MediaDownload(recording)));
                }
            });
        }
    }

    private app.access.AccessChecker getAccessChecker() {
        return new app.access.AccessChecker(requireActivity());
    }

    private void openPanel(SlidePanel panel) {
        if (panel != null) {
            panel.open();
        }
    }

    private void closePanel(SlidePanel panel) {
        if (panel != null) {
            panel.close();
        }
    }

    // The book panel lists the books of the collection; it lies over the pages in the content
    // frame and starts closed.
    private void createBookPanel(Book collection) {
        contentsPanel = new SlidePanel(getActivity());
        for (BookModel book : collection.getBookModels()) {
            TextView label = new TextView(getActivity());
            label.setText(book.getName());
            label.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
            contentsPanel.addView(label);
        }
        contentsPanel.setVisibility(View.GONE);
        if (contentFrame != null) {
            contentFrame.addView(contentsPanel);
        }
    }

    // In two linked panes the other pane scrolls to the reference the scrolled pane shows.
    private void syncLinkedPane(ScrollEvent event, String reference) {
        Book collection = getSecondaryCollection();
        if (collection != null && StringUtils.isNotEmpty(reference)) {
            scrollToTarget(new ScrollTarget(reference), collection.getId());
        }
    }

    // Shown once: the first time audio plays while downloads are automatic.
    private void showAudioHint() {
        getPreferences().edit().putBoolean("audio-hint-shown", true).apply();
        showMessage(translate("Audio_Download_Auto"));
    }

    // The progress of the running download goes to the dialog that shows it (presentTask).
    private void updateDownloadProgress(int progress) {
        FragmentActivity activity = getActivity();
        androidx.fragment.app.Fragment dialog = activity != null
                ? activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message") : null;
        if (dialog instanceof DialogHost) {
            ((DialogHost) dialog).setValue(progress);
        }
    }

    /**
     * The assistant's tab opens the assistant for the page's selected verses, or for its chapter
     * when none are selected; false for the other tabs.
     */
    private boolean showAssistantTab(Tab tab) {
        ChapterFragment page = getCurrentFragment();
        return tab != null && tab.getOptions() == app.settings.ChatRole.ASSISTANT && page != null
                && getBaseActivity().showAssistant(page.getSelectedReference());
    }

    /**
     * The verses selected on a page changed: the text-select bar shows while verses are
     * selected, and goes with the highlight colours when none are.
     */
    public void updateSelectionBar() {
        if (hasSelection()) {
            if (mainBar == null) {
                addTextSelectButtons(getActiveCollection());
            }
            hideBar(textSelectBar);
            showBar(mainBar);
        } else {
            hideBar(mainBar);
            hideBar(textSelectBar);
        }
    }

    /**
     * The audio of the page's selected verses, from the start of the first verse's phrase to the
     * end of the last one's (the timings are loaded first if they are not yet): the chapter's
     * audio file is looked for (bundled audio is copied out of the assets) or downloaded, then
     * cut into the share type's file.
     */
    private void createSelectionAudio(int shareType) {
        ChapterFragment page = getCurrentFragment();
        app.selection.SelectionList verses = page.getSelectionSource();
        ChapterRequest selection = page.getSelectedReference();
        ChapterRequest request = new ChapterRequest(getActiveCollection().getId(), selection.getBookId(), selection.getChapter());
        // The range runs from the first selected verse's ref to the last's, such as "4-7".
        request.setVerses(verses.get(0).getRef() + "-" + verses.get(verses.size() - 1).getRef());
        AudioInfo audio = getAudioInfo(getPlaybackSection());
        if (!audio.hasTimings()) {
            getAudioController().loadTimings(getPlaybackSection());
        }
        openMediaItem(audio, new VideoCallback() {
            @Override
            public void onFound(MediaEvent media) {
                importAudioFile(request, media.getFile().getLocation(), shareType);
            }

            @Override
            public void onFileReady(MediaEvent media) {
                requestAudioDownload(request, shareType);
            }

            @Override
            public void onStreamReady(MediaEvent media) {
                requestAudioDownload(request, shareType);
            }

            @Override
            public void onMissing(MediaEvent media) {
                hideProgress();
                showAudioNotFound(media.getFile().getFileName());
            }
        });
    }

    /**
     * ffmpeg has ended: the progress dialog closes, and the cut audio goes to the share intent
     * through the app's file provider.
     */
    private void onSelectionAudioSaved(ChapterRequest request, String fileName, int returnCode) {
        hideProgress();
        // A return code of 0 means success; the file is shared through a chooser, with read access
        // granted to the receiving app.
        if (returnCode == 0) {
            trackShareContent("audio", request);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(getBookStore().getMimeType(fileName));
            intent.putExtra(Intent.EXTRA_STREAM, getBookStore().getFileUri(new File(fileName)));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, null));
        }
    }
}
