package app.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;

import adapters.PageAdapter;
import book.AudioContinuation;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.EditSession;
import book.PageElement;
import book.PlaybackInfo;
import common.CommonIcons;
import app.media.DialogListener;
import app.media.DialogListeners;
import dialogs.DialogSpec;
import dialogs.MessageDialog;
import app.render.LayoutMode;
import app.audio.download.Bookmark;
import app.audio.download.VideoDownloadTask;
import model.AppConfig;
import model.AudioFileInfo;
import model.BorderImageSpec;
import model.DialogAction;
import model.DownloadMode;
import model.PlayButtonSize;
import model.PlayButtonStyle;
import navigation.ScrollTarget;
import player.ActionListener;
import player.ActivityState;
import player.Base;
import player.FileRequest;
import player.PlayError;
import app.main.IconIds;
import app.main.ViewIds;
import tabs.Tab;
import app.settings.TabKind;
import app.settings.TabList;
import text.StringUtils;
import toolbar.TextSelectBar;
import util.ColorUtils;
import video.VideoItem;
import views.ColorButton;
import views.CompletionCallback;
import views.FileFoundListener;
import views.PanelView;
import views.PlayButton;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.sil.app.android.common.components.CustomViewPager;

public class AudioFragment extends BaseFragment implements CustomViewPager.OnLayoutListener, AudioManager.OnAudioFocusChangeListener
{
	private PageAdapter pagerAdapter;
	private LinearLayout audioContainer;
	private int pendingPaneIndex;
	private Field mediaButtonField;
	private long lastSeekMillis;
	private PanelView panelView;
	private float dragOffset2;
	private FrameLayout contentFrame;
	private AppCompatImageButton barButton;
	private String pendingText;
	private AppCompatImageButton sideButton;
	private AppCompatImageButton menuButton;
	private AppCompatImageButton barButton2;
	private AppCompatImageButton closeButton;
	private AppCompatImageButton notesButton;
	private AppCompatImageButton textOnImageButton;
	private AppCompatImageButton highlightButton;
	private AppCompatImageButton bookmarkButton2;
	private AppCompatImageButton audioButton;
	private AppCompatImageButton closeButton2;
	private TextView titleView2;
	private TabLayout tabLayout;
	private SeekBar seekBar;
	private TextView durationView;
	private TextSelectBar textSelectBar;
	private TextSelectBar textSelectBar2;
	private BookModel currentChapter;
	private String bookId;
	private View contentView;
	private View coverView;
	private boolean isFirstLayout = true;
	private int currentPage = 0;
	private String currentSegmentId = null;
	private ChapterFragment.OnSelectedTextListener audioBookListener = null;
	private ScrollTarget pendingPlayer = null;
	private ScrollTarget activePlayer = null;

	private void initTabLayout()
	{
		tabLayout = (TabLayout)createContentLayout().findViewById(ViewIds.tab_layout);
		// Selecting a tab schedules an auto-seek to that tab's position; reselecting does nothing.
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
	 * FileRequest type throws ClassCastException.
	 */
	private void handleFileFound(final FileRequest request)
	{
		if (request != null)
		{
			cancelFileSearch();
			Log.d("AB-Audio", "Find file #" + request.getId() + ": onFileFound");
			final VideoDownloadTask task = (VideoDownloadTask)request;
			Bookmark audioFile = task.getAudioFile();
			if (audioFile != null)
			{
				ActionListener player = audioFile.getPlayer();
				// Reuses the player already attached to the audio file and creates one only if it
				// has none.
				if (player == null)
				{
					player = createPlayerController();
					audioFile.setPlayer(player);
				}
				player.setOnPreparedListener(new ActionListener.PrepareListener() {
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
				// On an IO error the toolbar is put into the paused state so it does not show
				// playback that never started.
				if (startPlayback(audioFile.getSource(), player) == PlayError.IO_ERROR)
					updateToolbarState(ActivityState.PAUSED);
			}
			else if (request.hasCallback())
				request.getCallback().onComplete();
		}
	}

	private void playAfterDelay(int delay)
	{
		// Posts to the main thread. The player is looked up when the runnable runs, not when it is
		// scheduled, so nothing plays if there is none by then.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run()
			{
				ActionListener player = getActivePlayer();
				if (player != null)
					player.play();
			}
		}, delay);
	}

	/**
	 * The audio button and closeButton2 are shown only when the current page has audio controls.
	 * closeButton2 is changed only when audioButton exists.
	 */
	private void updateButtonVisibility(boolean playing)
	{
		applyPlayingState2(playing);
		if (audioButton != null)
		{
			EditSession session = getSelectionInfo().getPage();
			boolean audioVisible = (session != null && session.hasAudioControls());
			audioButton.setVisibility(audioVisible ? View.VISIBLE : View.GONE);
			View button = closeButton2;
			if (button != null)
				button.setVisibility(audioVisible ? View.VISIBLE : View.GONE);
		}
		Book book = getCurrentBook();
		AppConfig props = book.getConfig();
		// The content-mode buttons are visible only when the section has zero verses.
		boolean contentMode = (getVerseCount(getSectionType(book)) == 0);
		int mode = contentMode ? View.VISIBLE : View.GONE;
		if (closeButton != null)
			closeButton.setVisibility(mode);
		if (barButton2 != null)
			barButton2.setVisibility(mode);
		if (notesButton != null)
			notesButton.setVisibility(mode);
		if (textOnImageButton != null)
			textOnImageButton.setVisibility(props.isEnabled("bc-allow-text-on-image") ? View.VISIBLE : View.GONE);
		if (highlightButton != null)
			highlightButton.setVisibility(props.isEnabled("bc-allow-copy-text") ? View.VISIBLE : View.GONE);
		if (bookmarkButton2 != null)
			bookmarkButton2.setVisibility(props.isEnabled("bc-allow-share-text") ? View.VISIBLE : View.GONE);
		updateToolbarColors();
	}

	/**
	 * Static accessors like this let the anonymous touch listener read private fields. This one
	 * returns dragOffset2.
	 */
	static float getTouchStartY(AudioFragment fragment)
	{
		return fragment.dragOffset2;
	}

	static void resetPlayback(AudioFragment fragment)
	{
		fragment.ensureTextSelect();
	}

	private void addTab(Tab item)
	{
		if (item != null)
		{
			TabLayout.Tab tab = tabLayout.newTab();
			switch (item.getKind())
			{
				case IMAGE:
					if (item.hasImage())
					{
						int iconSize = dp(24);
						BorderImageSpec image = item.getImages().getImageForSize(iconSize, iconSize);
						// Uses the 24 dp image when one exists, otherwise the default image.
						BorderImageSpec tabImage = (image == null) ? item.getImages().getDefaultImage() : image;
						Bitmap bitmap = ColorUtils.loadBitmap(getThemeContext(), tabImage.getFilename());
						tab.setIcon(new BitmapDrawable(getResources(), bitmap));
					}
					break;
				case TEXT:
					// Text tabs take their title in the schema's language.
					tab.setText(item.getTitle(getAppSettings().getSchema().getLanguageCode()));
					break;
				default:
					break;
			}
			tabLayout.addTab(tab);
		}
	}

	/**
	 * Width and height -2 equal ViewGroup.LayoutParams.WRAP_CONTENT; -7829368 is the ARGB value of
	 * Color.GRAY.
	 */
	private AppCompatImageButton createBarButton(int iconId, int buttonId, int textId)
	{
		return createButton(iconId, buttonId, textId, -2, -2, 0, -7829368);
	}

	private int getBarHeight()
	{
		// 76 dp for the large play button, 56 dp for every other size.
		return dp(getPlayButtonSize() == PlayButtonSize.LARGE ? 76 : 56);
	}

	/**
	 * Plays the audio that belongs to a page. The callback completes exactly once: through the
	 * download task when a file lookup starts, or directly at the end when nothing was started.
	 */
	private void playPageAudio(EditSession page, CompletionCallback callback)
	{
		boolean started = false;
		if (page != null)
		{
			AudioInfo audio = page.getAudio();
			boolean continued = false;
			// Step back to the page where audio that continues across pages begins
			while (audio != null && audio.getContinuation() == AudioContinuation.CONTINUE_FROM_PREVIOUS)
			{
				page = getDisplayedBook().getPreviousPage(page);
				audio = (page != null) ? page.getAudio() : null;
				continued = true;
			}
			if (audio != null)
			{
				boolean playing = isAudioPlaying();
				// Audio already playing after stepping back is the same continuing track, so it is
				// left running rather than restarted.
				if (!playing || !continued)
				{
					if (playing)
						pauseAudio();
					if (audio.hasAudio())
					{
						FileFoundListener listener = new FileFoundListener() {
							@Override
							public void onDownloadNeeded(FileRequest request)
							{
								// When the fragment is stopped, no download is requested and the
								// callback is not completed here.
								if (!isStopped())
									requestAudioDownload((VideoDownloadTask)request);
							}

							@Override
							public void onFileDownloaded(FileRequest request)
							{
								onFileFound(request);
							}

							@Override
							public void onFileFound(final FileRequest request)
							{
								ActionListener player = createPlayer(AudioFragment.this);
								player.setOnPreparedListener(new ActionListener.PrepareListener() {
									@Override
									public void onPrepared(ActionListener preparedPlayer)
									{
										setPlayerReady(AudioFragment.this, true);
										getPlayer().load(request.getSource().getLocation());
										if (request.hasCallback())
											request.getCallback().onComplete();
									}

									@Override
									public void onError(ActionListener failedPlayer, int code, String message)
									{
										Base.handleError(this, failedPlayer, code, message);
									}
								});
								// The player is marked not ready until onPrepared flips it back.
								setPlayerReady(AudioFragment.this, false);
								startPlayback(request.getSource(), player);
							}

							@Override
							public void onCancelled(FileRequest request)
							{
							}
						};
						AudioFileInfo fileInfo = findAudioSource(audio.getFilename());
						VideoDownloadTask task = new VideoDownloadTask(getLibrary(), fileInfo, audio.getFilename(), null);
						task.setCompletionCallback(callback);
						findAudioFile(task, listener);
						started = true;
					}
				}
			}
		}
		if (!started && callback != null)
			callback.onComplete();
	}

	private void confirmAudioDownload(final VideoDownloadTask task)
	{
		String title = getLocalizedString("Audio_Download_Title");
		String message = getLocalizedString("Audio_Download_Confirm");
		EnumSet<DialogAction> buttons = EnumSet.of(DialogAction.YES, DialogAction.NO);
		// The checkbox choice is saved as soon as it changes, not when a button is pressed. Ticked
		// means AUTOMATIC, unticked means ALWAYS_PROMPT.
		DialogListener listener = new DialogListener() {
			@Override
			public void onCheckboxChanged(MessageDialog dialog, int id, boolean checked)
			{
				DownloadMode mode = checked ? DownloadMode.AUTOMATIC : DownloadMode.ALWAYS_PROMPT;
				getAudioSettings().setDownloadMode(mode);
			}

			@Override
			public void onButtonClicked(MessageDialog dialog, DialogAction action)
			{
				if (action == DialogAction.YES)
					startAudioDownload(AudioFragment.this, task);
				else
					updateToolbarState(ActivityState.PAUSED);
			}
		};
		DialogSpec spec = new DialogSpec(title, message);
		spec.setCheckboxText(getLocalizedString("Audio_Download_Auto"));
		spec.setButtons(buttons);
		spec.setListener(listener);
		showDialog(spec);
	}

	private void updateToolbarColors()
	{
		if (textSelectBar != null)
		{
			// A missing style falls back to -1 (white) for the background and grey for the icons.
			int background = ColorUtils.parseColor(getAppSettings().getStyleValue("ui.bar.text-select", "background-color"), -1);
			tintPanel(textSelectBar, background);
			tintPanel(textSelectBar2, background);
			int iconColor = ColorUtils.parseColor(getAppSettings().getStyleValue("ui.bar.text-select.icon", "color"), -7829368);
			tintButton(audioButton, CommonIcons.ic_audio, iconColor);
			tintButton(closeButton2, IconIds.ic_bar_close, iconColor);
			tintButton(textOnImageButton, IconIds.ic_text_on_image, iconColor);
			tintButton(closeButton, IconIds.ic_close, iconColor);
			tintButton(notesButton, IconIds.ic_notes, iconColor);
			tintButton(highlightButton, CommonIcons.ic_copy, iconColor);
			tintButton(bookmarkButton2, CommonIcons.ic_share, iconColor);
		}
	}

	/**
	 * Returns lastSeekMillis, which the tap test compares against the current elapsed time.
	 */
	static long getTouchStartTime(AudioFragment fragment)
	{
		return fragment.lastSeekMillis;
	}

	static boolean checkSelectionActive(AudioFragment fragment)
	{
		return fragment.isSelectionActive();
	}

	private void addColorButton(LinearLayout layout, ColorButton button, String styleName)
	{
		String theme = getAppSettings().getColorTheme();
		// A null or empty style name gives a white fill. Color.parseColor throws
		// IllegalArgumentException on a value it cannot parse.
		String color = StringUtils.isNotEmpty(styleName) ? getAppSettings().getThemedStyleValue(styleName, "background-color", theme) : "#FFFFFF";
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.parseColor(color));
		drawable.setCornerRadius(5.0f);
		// Dark theme gets a white outline; all other themes get grey.
		drawable.setStroke(1, theme.equals("Dark") ? -1 : -7829368);
		ColorUtils.setBackground(button, drawable);
		// The tag holds the number taken from the style name, and the click listener reads it
		// back.
		button.setTag(Integer.valueOf(StringUtils.extractNumber(styleName)));
		layout.addView(button);
		setColorButtonListener(button);
	}

	/**
	 * Returns null when the fragment has no activity, so callers must null-check the result.
	 */
	private AppCompatImageButton createButton(int iconId, int buttonId, int textId, int width, int height, int margin, int color)
	{
		FragmentActivity activity = getActivity();
		AppCompatImageButton button;
		if (activity != null)
		{
			button = new AppCompatImageButton(activity);
			setupButton(button, buttonId, textId, width, height, margin);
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
	 * Does nothing without arguments. The layout mode is copied into app settings before the panes
	 * are built; only TWO_PANE gets two chapters, and every other mode uses one pane.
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
			// The text bar views are detached before the panes are rebuilt in the container.
			removeTextBarViews2();
			removeTextBarViews();
			container.setOrientation(isVerticalLayout() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			audioContainer = container;
			LayoutMode mode = getSession().getLayoutMode();
			getAppSettings().setLayoutMode(mode);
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

	private void confirmVideoDownload(final VideoItem video)
	{
		String title = getLocalizedString("Video_Download_Title");
		String message = getLocalizedString("Video_Download_Confirm");
		EnumSet<DialogAction> buttons = EnumSet.of(DialogAction.YES, DialogAction.NO);
		DialogListener listener = new DialogListener() {
			@Override
			public void onCheckboxChanged(MessageDialog dialog, int id, boolean checked)
			{
				DialogListeners.onCheckboxChanged(this, dialog, id, checked);
			}

			@Override
			public void onButtonClicked(MessageDialog dialog, DialogAction action)
			{
				// Only YES acts; NO just closes the dialog.
				if (action == DialogAction.YES)
					startVideoDownload(AudioFragment.this, video);
			}
		};
		DialogSpec spec = new DialogSpec(title, message);
		spec.setButtons(buttons);
		spec.setListener(listener);
		showDialog(spec);
	}

	private void stopAudio2()
	{
		getPlayer().stop();
	}

	private void showCaption(BookModel book, EditSession session, AudioInfo audio, PageElement element)
	{
		if (titleView2 != null)
		{
			if (!audio.getSettings().isCaptionHidden())
				prepareCaption(book, session, audio);
			String caption = element.getCaption();
			if (StringUtils.isNotEmpty(caption))
			{
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)titleView2.getLayoutParams();
				// The bottom margin of 40 is in raw pixels, not dp.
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
	 * Returns pendingPaneIndex, used when a tap happens during seek or buffering.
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
				// The tag must be an Integer and the view a TextView. A positive value applies
				// that highlight; zero or less removes it.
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
	 * Handles touches only on the overlay and the two edge handles. Any other view gets false so
	 * its own handling runs; for these three, every event is consumed by returning true.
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
							if (isSeekActive(AudioFragment.this) || isBufferingNow(AudioFragment.this))
								invokeCanAdvance(AudioFragment.this, getPressedIndex(AudioFragment.this));
							else if (isPlaybackActive(AudioFragment.this))
								refreshAudioControls(AudioFragment.this);
						}
						// performClick runs on every release, drags included, and the playing
						// state set on ACTION_DOWN is cleared after it.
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
							// In right-to-left layouts the position is mirrored against the
							// container width. With a width of 1080 and a value of 300, the
							// position is 780.
							int position = isRightToLeft() ? getAudioContainer(AudioFragment.this).getMeasuredWidth() - value : value;
							canPlayChapter(AudioFragment.this, position);
						}
						break;
				}
				return true;
			}
		};
	}

	private ChapterFragment getCurrentFragment()
	{
		return getPlayerForPage(currentPage);
	}

	private boolean isCurrentFragmentPlaying()
	{
		PlaybackInfo playbackInfo = getPlaybackInfo();
		boolean result = false;
		// True only when playback info is valid and its audio has timings or an audio file; no
		// playback state is checked.
		if (playbackInfo != null && playbackInfo.isValid())
		{
			AudioInfo info = getAudioInfoFor(playbackInfo);
			if (info != null && (info.hasTimings() || info.hasAudio()))
				result = true;
		}
		return result;
	}

	private void refreshPage(CustomViewPager pager, int position)
	{
		FragmentStatePagerAdapter adapter = (PageAdapter)pager.getAdapter();
		// instantiateItem returns the page fragment already held for that position, or creates
		// one. A null adapter skips the refresh.
		if (adapter != null)
			((ChapterFragment)adapter.instantiateItem(pager, position)).refresh();
	}

	private void pauseAudio()
	{
		getPlayer().pause();
	}

	private void updateTabs()
	{
		// Tabs are rebuilt from scratch each time. The session stores the list even when it is
		// null, and a null list hides the tab bar.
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
				// Must run after the tabs are added, since it pads the tab views by index.
				applyImageTabPadding(tabs);
				// Keeps the page index inside the new tab count.
				clampPageIndex(0, tabs.size());
			}
		}
	}

	static ScrollTarget getPendingScrollTarget(AudioFragment fragment)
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

	private PlayButton createPlayButton(int buttonId, int textId)
	{
		FragmentActivity activity = getActivity();
		PlayButton button;
		if (activity != null)
		{
			button = new PlayButton(activity);
			// The button style comes from user settings, with ARROW as the default.
			button.setButtonStyle(PlayButtonStyle.fromName(getUserSettings().getString("audio-play-button-style", PlayButtonStyle.ARROW.getName())));
			button.setButtonSize(getPlayButtonSize());
			int horizontalPadding = dp(4);
			int verticalPadding = dp(2);
			int buttonSizeInPixels = button.getButtonSizeInPixels();
			setupButton(button, buttonId, textId, buttonSizeInPixels + verticalPadding * 2, buttonSizeInPixels + horizontalPadding * 2, 0);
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

	private boolean hasProgress()
	{
		// True only when the seek bar exists and has moved past zero.
		ProgressBar bar = seekBar;
		return bar != null && bar.getProgress() > 0;
	}

	private void releaseAudioFocus()
	{
		Context activity = getActivity();
		if (activity != null)
		{
			// "audio" is the value of Context.AUDIO_SERVICE. Focus is abandoned with this fragment
			// as listener, the same object that receives focus changes.
			AudioManager audioManager = (AudioManager)activity.getSystemService("audio");
			if (audioManager != null)
				audioManager.abandonAudioFocus(this);
		}
	}

	private void tintPanel(TextSelectBar bar, int color)
	{
		if (bar != null)
		{
			bar.getTopBar().setBackgroundColor(color);
			bar.getBottomBar().setBackgroundColor(color);
			refreshView(bar.getContent());
		}
	}

	static ScrollTarget getActiveScrollTarget(AudioFragment fragment)
	{
		return fragment.activePlayer;
	}

	static boolean isBufferingNow(AudioFragment fragment)
	{
		return fragment.isBuffering();
	}

	private void applyImageTabPadding(TabList tabList)
	{
		// Assumes the tab list order matches the tab views, and that the layout's first child
		// holds one view per tab.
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
}
