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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.access.BaseAccessActivity;
import app.access.DrawableIds;
import app.adapters.ChapterPagerAdapter;
import app.audio.AudioPlayer;
import app.audio.AudioPlayerManager;
import app.audio.AudioState;
import app.audio.NotificationActionListener;
import app.audio.playback.AudioPanelController;
import app.audio.playback.AudioPlaylist;
import app.audio.playback.AudioTrack;
import app.bible.content.ContentElement;
import app.bible.content.ContentItem;
import app.bible.navigation.BookCollection;
import app.bible.navigation.BookModel;
import app.bible.navigation.Chapter;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.ChapterText;
import app.bible.navigation.Phrase;
import app.bible.navigation.ScriptureReference;
import app.config.FeatureConfig;
import app.config.PageTransition;
import app.controls.RepeatButton;
import app.controls.ToolbarView;
import app.graphics.ColorUtils;
import app.main.IconIds;
import app.main.LayoutIds;
import app.menu.MenuItemList;
import app.popup.ActionMenuPopup;
import app.render.LayoutMode;
import app.settings.RepeatMode;
import app.text.TextSettings;
import app.util.StringUtils;
import app.views.LayoutView;
import app.views.PlayButton;
import app.views.TransitionView;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.sil.app.android.common.components.CustomViewPager;

public class AudioFragment extends BaseReaderFragment implements CustomViewPager.ChangeListener, AudioManager.OnAudioFocusChangeListener {
	private static final String TAG = "AB-Audio";

	private ChapterPagerAdapter pane2Adapter;
	private float dragStartY;
	private LinearLayout contentLayout;
	private int dragStartHeight;
	private Field scrollerField;
	private long dragStartTime;
	private LayoutView layoutView;
	private float lastTouchY;
	private LinearLayout audioBarLayout;
	private float lastTouchX;
	private FrameLayout separatorFrame;
	private LinearLayout buttonBarLayout;
	private View separatorHandle;
	private TextView titleLabel;
	private View separatorGrip1;
	private PlayButton playButton;
	private View separatorGrip2;
	private AppCompatImageButton barButton0;
	private AppCompatImageButton barButton3;
	private String lastBookId;
	private AppCompatImageButton barButton2;
	private ContentItem contentItem;
	private AppCompatImageButton barButton1;
	private AppCompatImageButton barButton5;
	private AppCompatImageButton barButton4;
	private AppCompatImageButton optionsButton;
	private RepeatButton audioOptions;
	private AppCompatImageButton previousButton;
	private AppCompatImageButton nextButton;
	private AppCompatImageButton speedButton;
	private AppCompatImageButton volumeButton;
	private AppCompatImageButton shareButton;
	private AppCompatImageButton bookmarkButton;
	private AppCompatImageButton closeButton;
	private AppCompatImageButton skipBackButton;
	private AppCompatImageButton skipForwardButton;
	private AppCompatImageButton downloadButton;
	private TextView hintLabel;
	private TextView statusLabel;
	private LinearLayout progressLayout;
	private TabLayout tabLayout;
	private SeekBar seekBar;
	private TextView chapterLabel;
	private TextView elapsedTimeView;
	private TextView durationView;
	private ToolbarView audioToolbar;
	private ToolbarView selectionToolbar;
	private BookModel currentBook;
	private String currentBookId;
	private View contentView;
	private View separatorView;
	private TransitionView transitionView;
	private CustomViewPager pane1Pager;
	private CustomViewPager pane2Pager;
	private ChapterPagerAdapter pane1Adapter;
	private int selectedIndex = -1;
	private boolean isFirstLayout = true;
	private int scrollOffset = 0;
	private ProgressTicker audioTask = null;
	private Phrase currentPhrase = null;
	private String pendingPhraseId = null;
	private ViewPager.OnPageChangeListener pageChangeListener = null;
	private AudioPanelController audioPanel = null;
	private ChapterFragment.ViewState viewState = null;
	private boolean audioFocused = false;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean isSeeking = false;
	private int currentPageIndex = 0;
	private boolean isLoading = false;
	private ContentElement startElement = null;
	private ContentElement endElement = null;
	private boolean separatorDragging = false;

	// Message 0 updates the timer, 1 the state and 2 the player state
	private final Handler playingHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			// Runs on the main looper, so the update methods may touch views. Any other message
			// code is ignored.
			int what = message.what;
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

	private AudioPlayer createAudioPlayer() {
		AudioPlayerManager playerManager = getAudioPlayerManager();
		AudioPlayer player = playerManager.createPlayer(getContext());
		applyPlayerSettings(player);
		attachPlayerListeners(player);
		// Play and pause notification actions both just toggle, so the resulting state comes from
		// the play button, not from which action was sent. Other actions are ignored here.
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
		return IconIds.volume;
	}

	/**
	 * Play is always allowed again before the switch, even when pausing. From PAUSED it resumes
	 * only if both the playlist and its current track are prepared. A missing track, or either one
	 * unprepared, goes through preparePlayback instead. Other states do nothing more.
	 */
	private void togglePlayPause() {
		AudioState audioState = playButton.getAudioState();
		setAllowPlay(true);
		switch (audioState) {
			case PAUSED:
				{
					AudioPlaylist playlist = getAudioPlaylist();
					AudioTrack track = playlist.getCurrentTrack();
					boolean isPrepared = track != null && track.isPrepared();
					updateRepeatSelectionHistory();
					if (playlist.isPrepared() && isPrepared) {
						Log.i(TAG, "Play button pressed: audio already prepared");
						resumePlaylist();
						break;
					}
					Log.i(TAG, "Play button pressed: need to prepare audio");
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
	 * The selected reference is read before clearSelection() because clearing it would lose it.
	 * Action 2 is prepared while the selection still exists. refreshUi runs even when no chapter
	 * page is shown.
	 */
	private void handleSelectionAction(int action) {
		ChapterFragment fragment = getCurrentChapterFragment();
		if (fragment != null) {
			if (action == 2) {
				prepareSelectionAction(action);
			}
			ScriptureReference reference = fragment.getSelectedReference();
			fragment.clearSelection();
			startSelectionPlayback(reference, action);
		}
		refreshUi();
	}

	/**
	 * Refreshes only the pages on either side of the current one. The first page has no previous
	 * page, and the last page (or a pager without an adapter) gets no next-page update.
	 */
	private void updateAdjacentPages(CustomViewPager pager, int value) {
		if (pager != null) {
			ChapterPagerAdapter adapter = (ChapterPagerAdapter) pager.getAdapter();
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
	 * Views are added in the order 0, 4, 1, play, 2, 5, 3, so a button's index is not its place in
	 * the bar. Each listener passes the button's own index.
	 */
	private void addControlButtons(LinearLayout parent) {
		setupPlayButton();
		barButton0 = createIconButton(getSkipIconId(), 0, 1);
		barButton1 = createIconButton(getPlayIconId(), 2, 2);
		barButton2 = createIconButton(getRewindIconId(), 2, 2);
		barButton3 = createIconButton(getRepeatIconId(), 1, 0);
		barButton5 = createIconButton(getVolumeIconId(), 0, 1);
		barButton4 = createIconButton(getShareIconId(), 0, 1);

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
				// Bar clicks are ignored until the pager is ready. The play button has no such
				// check.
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
		return IconIds.rewind;
	}

	/**
	 * The popup is used only for a chapter with audio, with ids 100 to 102 for text, audio and
	 * video. Without audio, or without a chapter, selected text is shared directly when text
	 * sharing is enabled.
	 */
	private void showShareMenu() {
		FeatureConfig features = getBookCollection().getFeatures();
		Chapter chapter = getDisplayChapterSection().getChapter();
		if (chapter != null && chapter.hasAudio()) {
			MenuItemList items = new MenuItemList();
			if (features.isEnabled("bc-allow-share-text")) {
				TextSettings textSettings = getLibrary().getConfig().getTextSettings();
				items.add(100, textSettings != null && textSettings.getOptions().isFormatted()
						? IconIds.shareTextFormatted : IconIds.shareText, getLocalizedString("Share_Text"));
			}
			if (features.isEnabled("bc-allow-share-audio")) {
				items.add(101, DrawableIds.shareAudio, getLocalizedString("Share_Audio"));
			}
			if (features.isEnabled("bc-allow-share-video")) {
				items.add(102, DrawableIds.shareVideo, getLocalizedString("Share_Video"));
			}
			ActionMenuPopup popup = new ActionMenuPopup((BaseAccessActivity) getActivity(), getLibrary());
			popup.setStyleProvider(getStyleProvider());
			popup.setTextProvider(getTextProvider());
			popup.show(items, 0, getBottomBarLayout());
		} else if (features.isEnabled("bc-allow-share-text")) {
			ChapterFragment fragment = getCurrentChapterFragment();
			if (fragment != null) {
				fragment.shareSelectedText();
			}
		}
	}

	/**
	 * For audio books with transitions enabled, pages fade while playing and slide over otherwise.
	 * All other books use SLIDE.
	 */
	private void updatePageTransition(AudioState state) {
		if (transitionView != null) {
			PageTransition defaultTransition = PageTransition.SLIDE;
			PageTransition transition = hasPageTransitions() && BookModel.isAudioBook(getCurrentBook())
					? state == AudioState.PLAYING ? PageTransition.FADE : PageTransition.SLIDE_OVER
					: defaultTransition;
			transitionView.setTransition(transition);
		}
	}

	/**
	 * Releases a finished player. The player is detached from its track before release so the
	 * track never holds a released player. Playback restarts only when the track had been
	 * prepared.
	 */
	private AudioPlayer.CompletionListener createCompletionListener() {
		return new AudioPlayer.CompletionListener() {
			@Override
			public void onComplete(AudioPlayer player) {
				AudioPlaylist playlist = AudioFragment.this.getAudioPlaylist();
				if (playlist != null) {
					AudioTrack track = playlist.findTrack(player);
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
		return IconIds.skip;
	}

	private void lockPane1Swipe() {
		pane1Adapter.setLocked(true);
		pane1Pager.setSwipeable(false);
	}

	/**
	 * Swiping is off for a missing book and for books with a single chapter or only an
	 * introduction.
	 */
	private void setPagerSwipeable(CustomViewPager pager, BookModel book) {
		pager.setSwipeable(book != null && !book.isSingleChapter() && !book.isIntroOnly());
	}

	private ImageButton createPreviousButton() {
		previousButton = createIconButton(DrawableIds.previous, 0, 10);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AudioFragment.accessAudioPanel(AudioFragment.this).previous();
			}
		});
		return previousButton;
	}

	/**
	 * A stored "repeat-mode" setting wins. Otherwise the button's mode is used, or
	 * REPEAT_OFF_CONTINUE_TO_NEXT_PAGE when there is no button.
	 */
	private RepeatMode getRepeatMode() {
		RepeatButton repeatButton = audioOptions;
		RepeatMode defaultMode = repeatButton != null ? repeatButton.getRepeatMode() : RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
		return RepeatMode.fromId(getSettings().getString("repeat-mode", defaultMode.getId()));
	}

	private void lockPane2Swipe() {
		pane2Adapter.setLocked(true);
		pane2Pager.setSwipeable(false);
	}

	/**
	 * Moves pane 1 to the page that matches pane 2's current page. A negative index locks pane 1
	 * against swiping.
	 */
	private void syncPane1Page() {
		int pageIndex = resolveStartPosition(pane2Pager.getCurrentItem());
		if (pageIndex >= 0) {
			pane1Pager.setSwipeable(true);
			pane1Adapter.setLocked(false);
			// While audio focus is held, the page is neither moved nor reported, but
			// currentPageIndex is still updated.
			if (!audioFocused) {
				pane1Pager.setCurrentItem(pageIndex, false);
				ChapterFragment fragment = pane1Adapter.getCurrentFragment();
				if (fragment != null) {
					fragment.updateLayout();
					if (fragment.isLoaded()) {
						fragment.restoreScrollPosition();
					}
				}
				// pageChangeListener must be set before this runs.
				pageChangeListener.onPageSelected(pageIndex);
			}
			currentPageIndex = pageIndex;
		} else {
			lockPane1Swipe();
		}
	}

	private ImageButton createNextButton() {
		nextButton = createIconButton(IconIds.next, 0, 10);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AudioFragment.accessAudioPanel(AudioFragment.this).next();
			}
		});
		return nextButton;
	}

	private String getPaneStyleName(CustomViewPager pager) {
		// Only the two-pane layout gives each pager its own style; otherwise both use the
		// background style.
		return getDisplayConfig().getLayoutMode() == LayoutMode.TWO_PANE
				? pager == pane1Pager ? "ui.pane1" : "ui.pane2"
				: "ui.background";
	}

	private void hideToolbar(ToolbarView toolbar) {
		if (toolbar != null) {
			toolbar.getView().setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the hint for 1.5 s. removeCallbacksAndMessages(null) clears every pending task on
	 * mainHandler, including an earlier hide, so repeated taps keep the hint up for a full 1.5 s
	 * after the last one.
	 */
	private void showRepeatHint(RepeatMode repeatMode) {
		if (hintLabel != null && isFeatureEnabled("audio-repeat-mode-hint")) {
			mainHandler.removeCallbacksAndMessages(null);
			// Hyphens in the mode id become underscores in the string key, so an id "a-b" looks up
			// "Audio_a_b".
			String hint = getLocalizedString("Audio_" + repeatMode.getId().replace("-", "_"));
			hintLabel.setText(hint);
			Typeface typeface = getStyleHelper().getTypeface(getAppDefinition(), "ui.bar.audio.hint.text", getActivity());
			getStyleHelper().applyTextStyle(getAppDefinition(), hintLabel, "ui.bar.audio.hint.text", typeface);
			String backgroundColor = getDisplayConfig().getStyleProperty("ui.bar.audio.hint.text", "background-color");
			// Color.parseColor throws IllegalArgumentException on a value it cannot parse, so the
			// configured value must be a valid colour string.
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
	 * With no selected chapter, or one missing from the book, the index is -1 and pane 2 is
	 * locked.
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
			pane2Pager.setSwipeable(true);
			pane2Adapter.setLocked(false);
			pane2Pager.setCurrentItem(pageIndex, smoothScroll);
			ChapterFragment fragment = pane2Adapter.getCurrentFragment();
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

	private AppCompatImageButton createToolbarButton(int marginStart, int marginEnd) {
		FragmentActivity activity = getActivity();
		AppCompatImageButton button;
		// Returns null when the fragment has no activity, so callers must handle null.
		if (activity != null) {
			button = new AppCompatImageButton(activity);
			int iconSize = dpToPx(24);
			int padding = dpToPx(12);
			// Half the spare room of a standard button is added to the icon size: a 48 px icon in
			// a 96 px button gives 72 px.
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
	 * Unless it follows the selection, the first selected book is cached and kept even if the
	 * selection changes later.
	 */
	private BookModel getCurrentBook() {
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
	 * The chapter page is looked up again when the task runs 100 ms later, and may be gone by
	 * then.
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

	private void setupPlayButton() {
		playButton = createPlayButton(14, 10);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AudioFragment.accessTogglePlayback(AudioFragment.this);
			}
		});
	}

	private ChapterSection getChapterSection(BookCollection collection) {
		BookModel book = getCurrentBook();
		Chapter chapter = getSelectedChapter();
		int span = resolveChapterSpan(getChapterSpan(collection));
		// A span of zero or less gives a plain single-chapter section.
		return span > 0 ? getLibrary().getChapterSection(collection, book, chapter, span) : new ChapterSection(collection, book, chapter);
	}

	private void highlightPhraseById(String phraseId, int duration) {
		ChapterFragment fragment = getAudioChapterFragment();
		if (fragment != null) {
			boolean isFlashing = isFeatureEnabled("audio-highlight-phrase");
			String highlightColor = getDisplayConfig().getStyleProperty("highlighting", "background-color");
			// Pads the page by the audio bar's measured height so a highlighted phrase can sit
			// above the bar. The padding is zero while the bar is hidden.
			fragment.setBottomPadding(isAudioBarVisible() ? audioBarLayout.getMeasuredHeight() : 0);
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
	 * separatorHandle and both grips are assumed to exist whenever separatorView does.
	 */
	private void applySeparatorColors(boolean highlighted) {
		if (separatorView != null) {
			int highlightColor;
			if (highlighted) {
				if (getDisplayConfig().getColorTheme().equals("Dark")) {
					highlightColor = Color.WHITE;
				} else {
					highlightColor = ColorUtils.parseColor(getDisplayConfig().getStyleProperty("ui.bar.action", "color-top"), Color.DKGRAY);
				}
			} else {
				highlightColor = Color.BLACK;
			}
			int lineColor = highlighted ? highlightColor : ColorUtils.parseColor(getDisplayConfig().getStyleProperty("ui.pane-separator-line", "color"), Color.LTGRAY);
			separatorView.setBackgroundColor(lineColor);
			int handleColor = !highlighted ? ColorUtils.parseColor(getDisplayConfig().getStyleProperty("ui.pane-separator-handle", "color"), Color.DKGRAY) : highlightColor;
			separatorHandle.setBackgroundColor(handleColor);
			int gripColor = ColorUtils.parseColor(getDisplayConfig().getStyleProperty("ui.pane-separator-handle-grip", "color"), Color.WHITE);
			separatorGrip1.setBackgroundColor(gripColor);
			separatorGrip2.setBackgroundColor(gripColor);
		}
	}

	private RepeatButton createRepeatButton(int marginStart, int marginEnd) {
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

	private ChapterSection getAudioChapterSection() {
		return getChapterSection(getAudioBookCollection());
	}

	private void clearChapterHighlights() {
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
	 * Before layout the pager's measured height is still 0, so the default position is used until
	 * layout is complete.
	 */
	private void updateSeparatorPosition() {
		if (separatorView != null) {
			setSeparatorPosition(isLayoutComplete() ? pane1Pager.getMeasuredHeight() : getDefaultSeparatorPosition());
		}
	}

	private void createTimeLabels(LinearLayout parent) {
		TextView elapsedView = new TextView(getActivity());
		ViewGroup.MarginLayoutParams elapsedParams = new LinearLayout.LayoutParams(-2, -2);
		elapsedParams.setMargins(0, 0, 0, 0);
		elapsedView.setLayoutParams(elapsedParams);
		elapsedView.setPadding(dpToPx(12), dpToPx(3), dpToPx(8), dpToPx(3));
		elapsedView.setTextColor(Color.GRAY);
		parent.addView(elapsedView);

		seekBar = (SeekBar) LayoutInflater.from(getActivity()).inflate(LayoutIds.seekBar, null);
		// Zero width with weight 1 makes the seek bar take all space left between the two time
		// labels.
		LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, dpToPx(30));
		seekParams.weight = 1.0F;
		seekParams.setMargins(0, 0, 0, 0);
		seekBar.setLayoutParams(seekParams);
		// Progress runs from 0 to 2000. Only user drags seek, so progress set by the timer does
		// not trigger a seek back.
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
		ViewGroup.MarginLayoutParams durationParams = new LinearLayout.LayoutParams(-2, -2);
		durationParams.setMargins(0, 0, 0, 0);
		durationLabel.setLayoutParams(durationParams);
		durationLabel.setPadding(dpToPx(8), dpToPx(3), dpToPx(12), dpToPx(3));
		durationLabel.setTextColor(Color.GRAY);
		parent.addView(durationLabel);

		elapsedTimeView = elapsedView;
		durationView = durationLabel;
	}

	private ChapterSection getDisplayChapterSection() {
		return getChapterSection(getBookCollection());
	}

	/**
	 * Direction 1 plays the last timed phrase of the previous section and 2 the first timed phrase
	 * of the next one. Any other direction, or a missing section or timings, stops after clearing
	 * currentPhrase. A pending playback is always cancelled first.
	 */
	private void playAdjacentPhrase(int direction, Phrase phrase) {
		cancelPendingPlayback();
		if (phrase != null) {
			playPhrase(getAudioPlayer(), phrase);
		} else {
			currentPhrase = null;
			Phrase target;
			if (direction != 1) {
				if (direction != 2) {
					return;
				}
				ChapterSection section = getNextSection(false, false);
				if (!ChapterSection.isValid(section)) {
					return;
				}
				ChapterText text = getChapterText(section);
				if (text == null || !text.hasTimings()) {
					return;
				}
				target = text.getTimings().getFirstPhrase();
			} else {
				ChapterSection section = getPreviousSection(false, false);
				if (!ChapterSection.isValid(section)) {
					return;
				}
				ChapterText text = getChapterText(section);
				if (text == null || !text.hasTimings()) {
					return;
				}
				target = text.getTimings().getLastPhrase();
			}
			playPhrase(getAudioPlayer(), target);
		}
	}

	/**
	 * Prepares the track's player and, once ready, skips the leading part of its media so only the
	 * track's length is heard. Listeners are attached before prepare() so no callback is missed. A
	 * failed prepare is only logged, and play() is then never called.
	 */
	private void prepareSilentTrack(AudioTrack track) {
		AudioPlayer player = track.getPlayer();
		attachPlayerListeners(player);
		player.setPrepareListener(new AudioPlayer.PrepareListener() {
			@Override
			public void onPrepared(AudioPlayer preparedPlayer) {
				AudioPlaylist playlist = AudioFragment.this.getAudioPlaylist();
				// The playlist's current track is used here, not the track passed in.
				AudioTrack currentTrack = playlist.getCurrentTrack();
				currentTrack.markPrepared();
				long duration = preparedPlayer.getDuration();
				// Offset is the part of the media longer than the track: a 10000 ms player with a
				// 4000 ms track gives 6000, so playback seeks to 6000 and the playlist position
				// drops by 6000. A track as long as the media or longer gives 0 and no seek.
				long offset = Math.max(0L, duration - currentTrack.getLength());
				// offset < duration fails only when the track length is zero or less, so such a
				// track plays from the start.
				if (offset > 0L && offset < duration) {
					AudioFragment.accessSeekPlayer(AudioFragment.this, currentTrack.getPlayer(), offset);
					playlist.setPosition(playlist.getPosition() - offset);
				}
				AudioFragment.this.getAudioPlayer().play();
			}
		});
		try {
			player.prepare();
		} catch (Exception e) {
			Log.e("Audio", "Failed to prepare silent audio");
		}
	}

	/**
	 * The conditions are checked when scheduling, not when the task runs a second later.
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
}
