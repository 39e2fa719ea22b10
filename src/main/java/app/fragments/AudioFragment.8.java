package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;

import app.R;
import app.access.MediaFileManager;
import app.adapter.PageAdapter;
import app.audio.download.ActionListener;
import app.audio.download.DownloadJobListener;
import app.audio.download.OnAudioEventListener;
import app.audio.download.PlayerHolder;
import app.audio.download.VideoDownloadTask;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.BookCollection;
import app.bible.navigation.BookModel;
import app.bible.navigation.Chapter;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.Phrase;
import app.download.DownloadJob;
import app.download.StringUtils;
import app.files.DownloadHandler;
import app.files.DownloadState;
import app.files.MediaFileListener;
import app.history.BookType;
import app.media.ContentSource;
import app.media.MediaFile;
import app.media.TimingMode;
import app.pages.PagePlayer;
import app.pages.PanelHandler;
import app.playback.ActivityState;
import app.playback.AudioPlayer;
import app.playback.MediaFileInfo;
import app.render.LayoutMode;
import app.scroll.ScrollTarget;
import app.tasks.AudioDownloadTask;
import app.tasks.RepeatMode;
import app.util.ColorUtils;
import app.video.VideoItem;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sil.app.android.common.components.CustomViewPager;

public class AudioFragment extends BaseReaderFragment implements CustomViewPager.PagerLayoutListener,
        AudioManager.OnAudioFocusChangeListener {
    private DownloadHandler downloadHandler;
    private LinearLayout bottomBar;
    private LinearLayout topBar;
    private AppCompatImageButton prevButton;
    private AppCompatImageButton nextButton;
    private String currentBookName;
    private AppCompatImageButton speedButton;
    private AppCompatImageButton barButton0;
    private AppCompatImageButton barButton1;
    private PanelHandler audioPanelHandler;
    private AppCompatImageButton barButton2;
    private AppCompatImageButton barButton3;
    private AppCompatImageButton closeButton;
    private AppCompatImageButton highlightButton;
    private AppCompatImageButton textOnImageButton;
    private TabLayout tabLayout;
    private SeekBar seekBar;
    private TextView elapsedLabel;
    private TextView durationView;
    private PagePlayer audioPanel;
    private PagePlayer bottomBar2;
    private BookModel bookModel;
    private String bookTitle;
    private View contentView;
    private View headerView;
    private DownloadState downloadState;
    private CustomViewPager primaryPager;
    private CustomViewPager secondaryPager;
    private PageAdapter audioModel;
    private int cachedChapterIndex = -1;
    private int currentPage = 0;
    private ProgressTicker audioTask = null;
    private Phrase currentBook = null;
    private ViewPager.OnPageChangeListener pageChangeListener = null;
    private OnAudioEventListener audioBook = null;
    private ChapterFragment.OnSelectedTextListener audioBookListener = null;
    private boolean isSeeking = false;
    private boolean swipeEnabled = false;
    private int currentPageIndex = 0;
    private boolean headerVisible = false;
    private boolean configChanging = false;

    public void showAudioBarAnimated() {
        if (seekBar != null) {
            View view = bottomBar;
            // Animates only when the bar is currently marked as hidden. Repeated calls while the
            // bar is showing do nothing.
            if (view != null && headerVisible) {
                view.setVisibility(View.VISIBLE);
                boolean playing = getCurrentPlayer().getState() == ActivityState.PLAYING;
                AnimationSet set = new AnimationSet(true);
                // Slides in from one bar height below over 500 ms. When playing, the slide-out
                // starts at 2500 ms and lasts 1500 ms, so the bar is gone about 4000 ms after the
                // call.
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
                // fillAfter keeps the bar at the end position of the last animation, off screen
                // when playing and in place when paused.
                set.setFillAfter(true);
                if (topBar != null && !isFullScreen()) {
                    AnimationSet topSet = new AnimationSet(true);
                    // The top bar enters from above, so its offsets are negated. It is not
                    // animated in full screen.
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
                // headerVisible stays true only when the bar will slide out again by itself.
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

    public void playMediaFile(String fileId, AudioPlayer.OnCompletionListener completionListener) {
        ChapterSection section = getChapterSection();
        MediaFile mediaFile;
        // An empty or null id finds no file, and the call then does nothing. Current audio is
        // stopped only once a matching file is found.
        if (StringUtils.isNotEmpty(fileId)) {
            mediaFile = getSession().findMediaFile(fileId, section.getBook());
        } else {
            mediaFile = null;
        }
        if (mediaFile != null) {
            stopAudio2();
            MediaFileListener listener = new MediaFileListener() {
                @Override
                public void onDownloadRequired(MediaFileInfo info) {
                    BookCollection collection = AudioFragment.activeCollectionOf(AudioFragment.this);
                    ChapterSection currentSection = AudioFragment.chapterSectionOf(AudioFragment.this);
                    // The download job's own listener reports the result. The 0 argument is passed
                    // as it stands.
                    DownloadJob job = new AudioDownloadTask(collection, currentSection.getBook(), 0, info.getFile());
                    job.setFileInfo(info);
                    AudioFragment.this.startDownloadJob(job, true);
                }

                @Override
                public void onFileFound(MediaFileInfo info) {
                    onFileReady(info);
                }

                @Override
                public void onFileReady(MediaFileInfo info) {
                    AudioPlayer player = AudioFragment.playerOf(AudioFragment.this);
                    ActionListener track = AudioFragment.trackForPlayer(AudioFragment.this, player);
                    track.setFile(info.getFile());
                    player.setOnPreparedListener(new AudioPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(AudioPlayer preparedPlayer) {
                            preparedPlayer.start();
                        }
                    });
                    // The caller's completion listener is installed on each file that becomes
                    // ready.
                    player.setOnCompletionListener(completionListener);
                    AudioFragment.this.onAudioFileReady(info.getFile(), track.getPlayer());
                }

                @Override
                public void onFileUnavailable(MediaFileInfo info) {
                    AudioFragment.this.showMissingFile(info.getFile().getName());
                }
            };
            ContentSource source = getContentSource(mediaFile);
            requestMediaFile(new VideoDownloadTask(section.getBook(), source, mediaFile, null), listener);
        }
    }

    public BookCollection getActiveCollection() {
        // Any page index above 0 selects the secondary collection.
        return currentPage > 0 ? getSecondaryCollection() : getPrimaryCollection();
    }

    public void startProgressTicker() {
        // Keeps the screen on while progress is tracked. getControlsLayout is null before the view
        // is inflated.
        if(getControlsLayout() != null) getControlsLayout().setKeepScreenOn(true);
        // The existing ticker is stopped before the new one is created, so two threads never post
        // updates side by side.
        stopProgressTicker();
        this.audioTask = new ProgressTicker();
        Thread t0 = new Thread(this.audioTask);
        t0.start();
    }

    public BookCollection getSelectedCollection() {
        return audioModel.getCollection();
    }

    public void prepareAudioView() {
        // The bar is built only once per view. clearViews nulls bottomBar, so the next call after
        // it builds a new bar.
        if (bottomBar == null) {
            LinearLayout layout = (LinearLayout) getControlsLayout().findViewById(R.id.audio_bar_container);
            // Playable content gets an overlay bar that auto-hides. Otherwise the bar is docked
            // below the text.
            if (hasPlayableContent()) {
                addOverlayAudioBar(layout);
            } else {
                addDockedAudioBar(layout);
            }
        }
        ChapterSection section = getChapterSection();
        AudioInfo info = findAudioInfo(section);
        // Audio info is loaded only once per section. A null result means the section has no audio
        // info to load.
        if (info != null && !info.isLoaded()) {
            getMediaService().loadAudioInfo(section);
        }
        updateBarBackground();
        refreshAudioState();
    }

    public void stopAudio() {
        resumePlaylist(getCurrentPlayer().getCurrentTrack());
    }

    public void resumePlaylist(ActionListener track) {
        if (track != null) {
            AudioPlayer player = track.getPlayer();
            AudioPlayer secondaryPlayer = getSecondaryPlayer();
            boolean hasPlayer = player != null || secondaryPlayer != null;
            // Readiness is sampled before loadTrack and preparePlayers. A player that is not ready
            // at this moment is resumed later through the deferred path, not straight away.
            boolean ready = player != null && player.isReady();
            // Nothing happens without a player, while audio is blocked, or for an unavailable
            // track.
            if (hasPlayer && !isAudioBlocked() && track.isAvailable()) {
                if (!track.isLoaded()) {
                    loadTrack(track);
                }
                preparePlayers(player, secondaryPlayer);
                getSession().setStatusText("");
                setResumePlayback(true);
                // The toolbar shows PLAYING before playback has actually started.
                ActivityState state = ActivityState.PLAYING;
                updateToolbarState(state);
                updateTransitionStyle(state);
                startProgressTicker();
                if (ready) {
                    resumePlaying();
                } else {
                    scheduleDeferredResume();
                }
                if (shouldAutoDownload() && !getPreferences().isAudioHintShown()) {
                    showAudioHint();
                }
            }
        }
    }

    public String getDisplayTitle() {
        // In auto-advance mode the title follows the current book, not the stored title.
        if (isAutoAdvance()) { return getCurrentBook().getLabel(); }
        return bookTitle;
    }

    public void pauseAudioAndUpdate() {
        pauseAudio();
        refreshAudioState();
    }

    public void resetPagers() {
        if (hasSession()) {
            getSession().clearPageCache();
            preloadPages(this.primaryPager);
            preloadPages(this.secondaryPager);
        }
    }

    public void pauseAudio() {
        // The ticker is paused first so no progress messages arrive while the players are
        // released.
        pauseTicker();
        stopAudio2();
        releaseAudio();
        releasePlayers();
        stopPlayer();
        ActivityState state = ActivityState.PAUSED;
        updateToolbarState(state);
        updateTransitionStyle(state);
    }

    public boolean isToolbarShown() {
        boolean toolbarVisible = isBarVisible();
        if (toolbarVisible) {
            toolbarVisible = (bottomBar.getVisibility() == View.VISIBLE);
            if (toolbarVisible) {
                // With an overlay bar, a bar that is about to slide out again does not count as
                // shown.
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
            highlightSegment(currentBook, 1);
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
        AudioPlayer player = getQueuedPlaylist();
        if (player != null) {
            // The playing state must be read before stopPlayback, which changes it.
            boolean wasPlaying = PlayerHolder.isPlaying(player);
            stopPlayback();
            seekPlayer(player, 0L);
            // stopAudio resumes the current track through resumePlaylist, so playback restarts
            // from zero only if it was running before.
            if (wasPlaying) {
                stopAudio();
            }
        }
    }

    public void requestAudio(VideoDownloadTask request) {
        if (isUiReady()) {
            if (MediaFileManager.isOnline(requireContext())) {
                if (shouldAutoDownload()) {
                    startSessionForLayout(request);
                } else {
                    confirmAudioDownload(request);
                }
            } else {
                showMessage(getLocalizedString("Audio_Download_Connect"));
                updateToolbarState(ActivityState.PAUSED);
            }
        }
    }

    public boolean hasSelection() {
        ChapterFragment fragment = getPrimaryTrackFragment();
        boolean selected;
        if (fragment != null) {
            selected = fragment.hasSelection();
        } else {
            selected = false;
        }
        // The secondary pane is checked only when the primary pane has no selection.
        if (!selected) {
            ChapterFragment secondFragment = getSecondaryTrackFragment();
            if (secondFragment != null) {
                selected = secondFragment.hasSelection();
            }
        }
        return selected;
    }

    public void scrollToTarget(ScrollTarget target, String collectionId) {
        // Delayed by 100 ms on the main thread so the pager has time to lay out its fragments
        // before scrolling.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BookCollection collection = AudioFragment.this.getSession().findCollection(collectionId);
                BookCollection primaryCollection = AudioFragment.primaryCollectionOf(AudioFragment.this);
                boolean changed = false;
                ChapterFragment fragment = null;
                // Collections are compared by identity. Any collection other than the primary one
                // is treated as the secondary pane.
                if (collection == primaryCollection) {
                    if (AudioFragment.primaryTargetOf(AudioFragment.this) == null
                            || !AudioFragment.primaryTargetOf(AudioFragment.this).isSameAs(target)) {
                        changed = true;
                    }
                    if (changed) {
                        fragment = AudioFragment.primaryFragmentOf(AudioFragment.this);
                        // The new target is stored even when no fragment is attached. A later call
                        // with the same target then does not scroll.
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
                // Scrolls only when the target differs from the one last stored for that pane.
                if (changed && fragment != null) {
                    fragment.resetScroll();
                    fragment.scrollTo(target);
                }
            }
        }, 100L);
    }

    @Override
    protected void clearViews() {
        super.clearViews();
        this.bottomBar = null;
        this.audioPanel = null;
        this.bottomBar2 = null;
    }

    public void fastForwardAudio() {
        ChapterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.fastForward();
        }
    }

    public void refreshAudioState() {
        ActivityState primaryState = getPrimaryState();
        ActivityState secondaryState = getSecondaryState();
        ActivityState state = ActivityState.PLAYING;
        // PLAYING wins if either pane is playing. Otherwise the holder's display state is used, or
        // OFF when there is no holder.
        if (primaryState != state && secondaryState != state) {
            PlayerHolder holder = getCurrentPlayer();
            state = holder != null ? holder.getDisplayState() : ActivityState.OFF;
        }
        updateToolbarState(state);
    }

    protected void startDownloadJob(DownloadJob job, boolean trackJob) {
        DownloadJobListener listener = new DownloadJobListener() {
            // Every failure path hides progress and shows PAUSED, so the play button never stays
            // in a preparing look.
            @Override
            public void onLocationFailed(AudioDownloadTask task) {
                AudioFragment.this.hideProgress();
                AudioFragment.this.updateToolbarState(ActivityState.PAUSED);
                AudioFragment fragment = AudioFragment.this;
                fragment.showError(fragment.getLocalizedString("Audio_Fail_DBT_Location"));
            }

            @Override
            public void onCancelled(DownloadJob downloadJob) {
                AudioFragment.this.hideProgress();
                AudioFragment.this.updateToolbarState(ActivityState.PAUSED);
            }

            @Override
            public void onDownloaded(AudioDownloadTask task) {
                AudioFragment.this.onDownloadComplete(task);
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
                AudioFragment.this.hideProgress();
                AudioFragment.this.updateToolbarState(ActivityState.PAUSED);
            }
        };
        // The job is registered before it runs, so callbacks that arrive at once still find it
        // tracked.
        if (trackJob) {
            trackDownloadJob(job);
        }
        getMediaService().runJob(job, listener);
    }

    /**
     * Callers may pass any state, but it is narrowed first. Audio disabled or no holder gives OFF,
     * and a chapter without audio gives NO_AUDIO. Anything else that is not PLAYING or PREPARING
     * becomes PAUSED. So the switch only ever sees those five states.
     */
    public void updateToolbarState(ActivityState state) {
        if (hasAudioBar()) {
            PlayerHolder holder = getCurrentPlayer();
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
            // The holder records the narrowed state even when the bar is hidden.
            if (holder != null) {
                holder.setState(state);
            }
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
                            // While the layout is being rebuilt, the overlay bar is not scheduled
                            // to hide. Otherwise a rotation during playback would hide the bar
                            // that was just recreated.
                            if (!configChanging) {
                                hideAudioBarDelayed(2500);
                            }
                            break;
                        }
                        // This point is reached only for a docked bar. It stays on screen during
                        // playback instead of auto-hiding.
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
                if (hasPlayableContent()) {
                    boolean notFullScreen = !isFullScreen();
                    // The two buttons swap: barButton2 shows only in full screen, barButton3 only
                    // outside it.
                    setButtonVisible(barButton2, !notFullScreen);
                    setButtonVisible(barButton3, notFullScreen);
                    bottomBar.requestLayout();
                }
                updateRepeatButton();
                updateSeekBar();
            }
        }
    }

    public void requestSegment(VideoItem d_) {
        if (isUiReady())
            if (MediaFileManager.isOnline(requireContext())) {
                confirmVideoDownload(d_);
            } else {
                showMessage(getLocalizedString("Audio_Download_Connect"));
            }
    }

    public void skipAudio() {
        ChapterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.skip();
        }
    }

    public void openTrack(String trackName, boolean isGroup) {
        if (isGroup) {
            // A group only opens the panel and switches to auto-advance. A single phrase plays at
            // once, and only when a playlist is queued.
            if (!isPanelVisible()) { showPanel(); }
            currentBookName = trackName;
            setAutoAdvance(true);
        } else if (getQueuedPlaylist() != null) {
            AudioInfo si = findAudioInfo(getChapterSection());
            if (si != null) {
                Phrase book = si.getPhrases().findById(trackName);
                if (book != null) {
                    stopPlayer();
                    startPhrase(getQueuedPlaylist(), book);
                }
            }
        }
    }

    public void applyTheme() {
        int color = ColorUtils.toColor(getAppSettings().getBackgroundColor(), -1);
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

        // Highlighting is reapplied so it uses the new theme colors.
        if (currentBook != null) { highlightSegment(currentBook, 0); }

        preloadAdjacentPages(primaryPager);
        preloadAdjacentPages(secondaryPager);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Each cast fails with a message naming the missing interface. A context that is not
            // an Activity leaves all three listeners null.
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

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Both transient and permanent focus loss stop playback. Ducking and focus gain are
        // ignored.
        if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange ==
                AudioManager.AUDIOFOCUS_LOSS)) {
            stopPlayback();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Set for the length of the rebuild so updateToolbarState does not schedule the overlay
        // bar to hide.
        this.configChanging = true;
        // Picture-story books rebuild their overlay views and audio bar completely. Two-pane
        // layouts only redo the layout.
        if (BookModel.isPictureStoryModel(getChapterSection().getBook())) {
            removeOverlayViews();
            initLayout();
            prepareAudioView();
            showCurrentPage();
        } else if (getAppSettings().getLayoutMode() == LayoutMode.TWO_PANE) {
            initLayout();
        }
        this.configChanging = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // configChanging is true during the whole view build, and the finally block clears it even
        // if inflation throws.
        this.configChanging = true;
        getViewsForAttach();
        logCreateView("onCreateView");
        try {
            this.contentView = inflater.inflate(R.layout.fragment_audio, container, false);
            initTabLayout();
            // Bars are cleared after inflation so prepareAudioView builds them for the new view.
            clearViews();
            if (hasSession()) {
                this.swipeEnabled = isSwipeEnabled("book-swipe-between-books");
                applyOrientationLock();
                initLayout();
                showCurrentPage();
                eventCallback(BookType.BOOK);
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

    @Override
    public void onResume() {
        super.onResume();
        PlayerHolder holder = getCurrentPlayer();
        if (holder != null) {
            // Each player is restored after the view comes back. The ticker is restarted only when
            // progress should be tracked.
            for (ActionListener track : (List<ActionListener>) holder.getTracks()) {
                restorePlayer(track.getPlayer());
            }
            restoreSecondaryPlayer(getSecondaryPlayer());
        }
        if (shouldTrackProgress()) {
            startProgressTicker();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The ticker is paused on stop so it does not post updates for a view that is not visible.
        pauseTicker();
    }

    public void releaseAudio3() {
        hideAudioControls();
        setPanelVisible(false);
    }

    public void applyPageSettings() {
        int pageSize = getAppSettings().getPageSize();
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

    public void refreshCurrentPage() {
        ChapterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.refresh();
        }
    }

    public void setViewMode(int viewMode) {
        // Rewinds before switching pages. Setting the same mode again does nothing.
        if (currentPage != viewMode) {
            rewindAudio();
            currentPage = viewMode;
        }
    }

    public void advancePages() {
        ChapterFragment fragment = getPrimaryTrackFragment();
        if (fragment != null) {
            fragment.advancePage();
        }
        // Preloads the pages on both sides of the current page index after advancing.
        preloadPage(currentPageIndex - 1);
        preloadPage(currentPageIndex + 1);
    }

    public void requestPermission() {
        if(getLayoutDelegate().hasFeature(207)) {
            this.applySegmentRepeat(1);
        }
    }

    protected void onDownloadComplete(AudioDownloadTask task) {
        // Results for another collection or book are dropped, because the user has moved on. A
        // failed task is passed on as null.
        if (task.getCollection() == getCurrentBook() && task.getBook() == getCurrentReference().getBook()) {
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

    public void updatePageSettings() {
        int pageLayout = getAppSettings().getPageLayout();
        setControllersPosition(pageLayout);
        applyPagerPosition(primaryPager, pageLayout);
        applyPagerPosition(secondaryPager, pageLayout);
    }

    private class ProgressTicker implements Runnable {
        private final AtomicBoolean stopRequested = new AtomicBoolean(false);

        public void requestStop() {
            stopRequested.set(true);
        }

        // Posts update messages to the fragment's handler until a stop is requested
        @Override
        public void run() {
            // Runs on its own thread and only posts messages, so UI work stays on the handler's
            // thread. The poll interval is 20 ms when a selection repeats and 50 ms otherwise.
            int interval = AudioFragment.repeatModeOf(AudioFragment.this) == RepeatMode.REPEAT_SELECTION ? 20 : 50;
            Chapter chapter = AudioFragment.chapterSectionOf(AudioFragment.this).getChapter();
            // Timing support and bar visibility are read once, when the ticker starts. A later
            // change takes effect only when the ticker is restarted.
            boolean hasTiming = chapter != null && chapter.hasAudio() && chapter.getTiming().getMode() != TimingMode.NONE;
            boolean barVisible = AudioFragment.audioBarOf(AudioFragment.this) != null
                    && AudioFragment.audioBarOf(AudioFragment.this).getVisibility() == View.VISIBLE;
            int tick = 0;
            // The loop ends only through requestStop, so each ticker must be asked to stop or it
            // keeps posting.
            while (!stopRequested.get()) {
                // tick cycles 0 to 3, so messages 0 and 1 go out every fourth pass: every 80 ms at
                // a 20 ms interval, or every 200 ms at 50 ms. Message 2 goes out on every pass.
                if (tick == 0) {
                    AudioFragment.handlerOf(AudioFragment.this).sendEmptyMessage(0);
                    if (hasTiming) {
                        AudioFragment.handlerOf(AudioFragment.this).sendEmptyMessage(1);
                    }
                }
                if (barVisible) {
                    AudioFragment.handlerOf(AudioFragment.this).sendEmptyMessage(2);
                }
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
}
