package app.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;

import app.adapters.PageAdapter;
import app.audio.AudioSource;
import app.audio.AudioSourceType;
import app.bible.navigation.AudioContinuation;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.AudioRequest;
import app.bible.navigation.Book;
import app.bible.navigation.BookCollection;
import app.bible.navigation.Library;
import app.bible.navigation.Page;
import app.bible.navigation.Phrase;
import app.bible.navigation.PhraseList;
import app.bible.navigation.Reference;
import app.common.Callback;
import app.common.DownloadListener;
import app.common.PlayerControls;
import app.common.ScrollController;
import app.graphics.ColorUtils;
import app.media.FragmentIds;
import app.render.LayoutMode;
import app.media.AudioPlayer;
import app.media.MediaDownload;
import app.media.PlaybackState;
import app.panels.SlidePanel;
import app.player.DownloadedAudio;
import app.player.PlaybackListener;
import app.audio.download.PlayerHolder;
import app.player.PlayerState;
import app.res.Icons;
import app.text.ScrollEvent;
import app.text.TextSelection;
import app.util.StringUtils;
import app.verses.VerseIndex;

import java.lang.reflect.Field;
import java.util.List;

import org.sil.app.android.common.components.CustomViewPager;

/**
 * Shows book pages in one pager, or two, and drives audio for the current page. It covers phrase
 * and verse stepping, page and book moves, and timer playback for pages that have no audio file.
 */
public class AudioFragment extends BaseFragment
        implements CustomViewPager.PageLayoutListener, AudioManager.OnAudioFocusChangeListener
{
    private LinearLayout paneContainer;
    private Field scrollerField;
    private ScrollController scrollController;
    private LinearLayout playerLayout;
    private float dragStart;
    private TextView titleView;
    private PlayerControls playerControls;
    private View separatorView;
    private AppCompatImageButton playButton;
    private AppCompatImageButton pauseButton;
    private String pendingReference;
    private AppCompatImageButton previousPhraseButton;
    private TextSelection textSelection;
    private AppCompatImageButton nextPhraseButton;
    private AppCompatImageButton rewindButton;
    private AppCompatImageButton forwardButton;
    private AppCompatImageButton previousPageButton;
    private AppCompatImageButton nextPageButton;
    private AppCompatImageButton repeatButton;
    private AppCompatImageButton speedButton;
    private AppCompatImageButton closeButton;
    private AppCompatImageButton menuButton;
    private AppCompatImageButton textButton;
    private TextView messageView;
    private TextView subtitleView;
    private SlidePanel contentsPanel;
    private SlidePanel optionsPanel;
    private Book book;
    private View resizeHandle;
    private CustomViewPager mainPager;
    private CustomViewPager secondPager;
    private PageAdapter pagerAdapter;
    private SelectionHelper selectionHelper = null;

    // The phrase now playing, or null.
    private Phrase currentPhrase = null;

    private PlaybackListener playbackListener = null;

    // True while the main pager is moved to the current page.
    private boolean changingPage = false;

    /**
     * The player seeks only for a non-null phrase, but currentPhrase and the highlight are always
     * updated. Passing null therefore clears the current phrase without moving the player.
     */
    private void playPhrase(AudioPlayer player, Phrase phrase) {
        if (phrase != null) {
            seekPlayer(player, phrase.getStartTime());
        }
        currentPhrase = phrase;
        highlightPhrase(phrase, 2);
    }

    private void setCurrentPage(Page page) {
        getLibrary().setCurrentPage(page);
    }

    /**
     * Refreshes the pages on either side of the current item. The previous page is skipped at item
     * 0 and the next page at the last item. With no adapter, only the previous page is updated.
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
     * The download is always for the audio of the playback reference's page. The request and index
     * are used only when the downloaded file is played.
     */
    private void requestAudioDownload(AudioRequest request, int index) {
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onDownloaded(MediaDownload download) {
                AudioFragment.this.hideProgress();
                // The completion callback is attached before onAudioDownloaded is called, so it is
                // in place for anything that call triggers.
                download.setOnComplete(new Callback() {
                    @Override
                    public void onComplete() {
                        onReady(download);
                    }
                });
                AudioFragment.this.onAudioDownloaded((DownloadedAudio) download);
            }

            @Override
            public void onAlreadyDownloaded(MediaDownload download) {
                // Both the fresh and the already-downloaded paths go through the same steps.
                onDownloaded(download);
            }

            @Override
            public void onReady(MediaDownload download) {
                String filename = download.getItem().getFilename();
                playDownloadedAudio(request, filename, index);
            }

            @Override
            public void onFailed(MediaDownload download) {
                AudioFragment.this.hideProgress();
                AudioFragment.this.showMessage(download.getItem().getErrorMessage());
            }
        };
        downloadAudio(getPlaybackReference().getPage().getAudio(), listener);
    }

    /**
     * Loads the next book before reading its pages. The switch happens only when its first page
     * has audio; otherwise the current book is left unchanged. If there is no next book, nothing
     * happens.
     */
    private void moveToNextBook(boolean start) {
        Book nextBook = getLibrary().getBookGroup(getCurrentBook()).getNextBook(getCurrentBook());
        if (nextBook != null) {
            getLibrary().loadBook(nextBook);
            List pages = getPages(nextBook);
            if (pages != null && !pages.isEmpty()) {
                Page firstPage = (Page) pages.get(0);
                if (firstPage.hasAudio()) {
                    getLibrary().setCurrentBook(nextBook);
                    setCurrentPage(firstPage);
                    showCurrentPage(true);
                    showAndInitialisePlayer(start);
                }
            }
        }
    }

    private void showCurrentPage(boolean animate) {
        if (mainPager != null) {
            if (animate) {
                // The slower scroll duration is set only for animated moves; a jump keeps whatever
                // duration was set before.
                setScrollDuration(1000);
            }
            // This flag is true only while setCurrentItem and the second pager sync run. The
            // book-changed notice is sent after it is cleared.
            changingPage = true;
            Book currentBook = getCurrentBook();
            int position = getPagePosition(currentBook);
            mainPager.setCurrentItem(position, animate);
            ChapterFragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.onShown();
            }
            if (secondPager != null) {
                syncSecondPager(animate);
            }
            changingPage = false;
            playbackListener.onBookChanged(currentBook);
        }
    }

    private void setScrollDuration(int duration) {
        ScrollController controller = scrollController;
        if (controller != null) {
            controller.setDuration(duration);
        }
    }

    // Phrase buttons are shown when the audio has timings, skip buttons otherwise.
    private void updateStepButtons() {
        AudioInfo audio = getAudioInfo(getPlaybackReference());
        if (audio != null && audio.hasTimings()) {
            setButtonVisible(playButton, true);
            setButtonVisible(pauseButton, true);
            setButtonVisible(previousPhraseButton, true);
            setButtonVisible(nextPhraseButton, true);
            setButtonVisible(rewindButton, false);
            setButtonVisible(forwardButton, false);
        } else {
            setButtonVisible(playButton, true);
            setButtonVisible(pauseButton, true);
            setButtonVisible(previousPhraseButton, false);
            setButtonVisible(nextPhraseButton, false);
            setButtonVisible(rewindButton, true);
            setButtonVisible(forwardButton, true);
        }
    }

    private void clearMessage() {
        TextView view = messageView;
        if (view != null) {
            view.setText("");
            messageView.setVisibility(View.INVISIBLE);
        }
    }

    private int getColor(String name) {
        // A docked player always gets -1. Otherwise the style colour is used, with the fixed value
        // as the fallback when it cannot be parsed.
        return isPlayerDocked() ? -1 : ColorUtils.parseColor(getAppDefinition().getStyleValue(name, "color"), -7829368);
    }

    /**
     * The returned reference has its page set to the page actually shown, or to null when no move
     * happened. A page in another book is dropped unless the book-swipe feature is on. With
     * audioOnly, a page without audio is not shown. The player is initialised only for pages that
     * have audio.
     */
    private Reference moveToNext(boolean start, boolean audioOnly) {
        Reference reference = getNextReference();
        if (reference != null) {
            Page page = reference.getPage();
            Book referenceBook = reference.getBook();
            Book currentBook = getCurrentBook();
            Page newPage = null;
            if (referenceBook != currentBook && !hasFeature("book-swipe-between-books")) {
                page = null;
            }
            if (page != null) {
                if (page.hasAudio() || !audioOnly) {
                    getLibrary().setCurrentBook(reference.getBook());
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
        // A negative request becomes 0, and the result is capped so the handle still fits. For
        // example, a container of 1000, a handle of 40 and a request of 1200 give 960.
        int max = Math.max(0, height);
        int measuredHeight = paneContainer.getMeasuredHeight();
        int min = Math.min(max, measuredHeight - resizeHandle.getMeasuredHeight());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mainPager.getLayoutParams();
        int currentHeight = layoutParams.height;
        // -1 is MATCH_PARENT, so the measured container height stands in for the current height.
        int oldHeight = currentHeight != -1 ? currentHeight : measuredHeight;
        // The pane is never grown while the second pager is collapsed to zero height; false
        // reports that nothing changed.
        if (secondPager.getMeasuredHeight() < 1 && min > oldHeight) {
            return false;
        }
        // A negative limit (a container smaller than the handle) leaves the size unchanged, but
        // the params are still reapplied. Clearing the weight lets the fixed height take effect.
        if (min >= 0) {
            layoutParams.height = min;
            layoutParams.weight = 0.0F;
        }
        prepareResize();
        mainPager.setLayoutParams(layoutParams);
        onPaneResized(layoutParams.height);
        return true;
    }

    private void setButtonImage(AppCompatImageButton button, int drawableId, int color) {
        if (button != null) {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), drawableId, null);
            if (drawable != null) {
                button.setImageDrawable(ColorUtils.tint(drawable, color));
            }
        }
    }

    /**
     * A stored duration of 0 means unknown. The value then comes from the player and is written
     * back to the audio file when the audio needs it. Without a file, the same default or timer
     * duration as timer playback is used. Without audio, the result is 0.
     */
    private long getAudioDuration(Page page) {
        AudioInfo audio = page.getAudio();
        long duration = 0L;
        if (audio != null) {
            duration = audio.getDuration();
            if (duration == 0L) {
                if (audio.hasAudioFile()) {
                    AudioPlayer player = getAudioPlayer();
                    if (player != null) {
                        duration = player.getDuration();
                        if (audio.needsDuration()) {
                            audio.getAudioFile().setDuration(duration);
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
     * Same as moveToNext, except that the reference is added to the history whenever a page is
     * found, even when audioOnly then skips showing it.
     */
    private Reference moveToPrevious(boolean start, boolean audioOnly) {
        Reference reference = getPreviousReference();
        if (reference != null) {
            Page page = reference.getPage();
            Book referenceBook = reference.getBook();
            Book currentBook = getCurrentBook();
            Page newPage = null;
            if (referenceBook != currentBook && !hasFeature("book-swipe-between-books")) {
                page = null;
            }
            if (page != null) {
                getHistory().add(reference);
                if (page.hasAudio() || !audioOnly) {
                    getLibrary().setCurrentBook(reference.getBook());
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

    public static AudioFragment newInstance(String bookId) {
        AudioFragment fragment = new AudioFragment();
        Bundle args = new Bundle();
        args.putString("book-id", bookId);
        // Each instance gets a fresh fragment id.
        args.putInt("fragment-id", FragmentIds.newId());
        fragment.setArguments(args);
        return fragment;
    }

    private boolean resizePane(int size) {
        // Portrait resizes along the height, otherwise along the width.
        if (isPortrait()) {
            return resizePaneHeight(size);
        }
        return resizePaneWidth(size);
    }

    private void setButtonLayout(AppCompatImageButton button, int marginLeft, int marginRight,
                                 int width, int height, int weight) {
        // Weighted params are used only for a positive weight. Margins are set only on the left
        // and right.
        ViewGroup.MarginLayoutParams params = weight > 0 ? new LinearLayout.LayoutParams(width, height, weight)
                : new LinearLayout.LayoutParams(width, height);
        params.setMargins(marginLeft, 0, marginRight, 0);
        button.setLayoutParams(params);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private AudioInfo getAudioInfo(Reference reference) {
        return findAudio(reference.getBook(), reference.getPage());
    }

    private boolean isRepeatButtonEnabled() {
        Reference reference = getPlaybackReference();
        return hasFeature("audio-repeat-mode-button") && !Book.isUnavailable(reference.getBook());
    }

    // Direction 1 and 2 step to the previous or next phrase; 4 and 5 skip by 10 within the audio.
    private void stepPhrase(int direction) {
        AudioInfo audio = getAudioInfo(getPlaybackReference());
        if (audio != null) {
            PhraseList phrases = audio.getPhrases();
            Phrase current = currentPhrase;
            int index;
            if (current != null) {
                // With no current phrase the index is -1. Direction 1 then gives no phrase, and
                // direction 2 gives the first phrase. Past either end, null is passed to
                // stepToPhrase.
                index = phrases.indexOf(current);
            } else {
                index = -1;
            }
            boolean playing = isPlaying();
            // Playback is paused around the step and resumed only if it was playing before.
            if (playing) {
                pausePlayback();
            }
            AudioPlayer player = getAudioPlayer();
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
        // Same limits as resizePaneHeight, applied to the width.
        int max = Math.max(0, width);
        int measuredWidth = paneContainer.getMeasuredWidth();
        int min = Math.min(max, measuredWidth - resizeHandle.getMeasuredWidth());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mainPager.getLayoutParams();
        int currentWidth = layoutParams.width;
        int oldWidth = currentWidth != -1 ? currentWidth : measuredWidth;
        if (secondPager.getMeasuredWidth() < 1 && min > oldWidth) {
            return false;
        }
        if (min >= 0) {
            layoutParams.width = min;
            layoutParams.weight = 0.0F;
        }
        prepareResize();
        mainPager.setLayoutParams(layoutParams);
        int newWidth = layoutParams.width;
        // In right-to-left layouts the reported position counts from the far edge. A container of
        // 1000 with a pane of 300 reports 700.
        onPaneResized(isRightToLeft() ? paneContainer.getMeasuredWidth() - layoutParams.width : newWidth);
        return true;
    }

    private void setSelectableBackground(AppCompatImageButton button) {
        Context activity = getActivity();
        if (activity != null) {
            // The TypedArray is recycled after one read. The id falls back to 0 when the attribute
            // is absent. Nothing is set while the fragment has no activity.
            TypedArray array = activity.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
            button.setBackgroundResource(array.getResourceId(0, 0));
            array.recycle();
        }
    }

    private void refreshCurrentPage() {
        ChapterFragment fragment = getCurrentPageFragment();
        if (fragment != null) {
            fragment.refreshText();
        }
    }

    private int getPlayIconId() {
        return Icons.play;
    }

    private boolean isSpeedEnabled() {
        return hasFeature("settings-audio-speed") && AudioPlayer.isSpeedSupported();
    }

    /**
     * Within the first 3000 ms of a page, this goes back to the previous page. Audio without
     * timings restarts the current page. Otherwise it plays the previous verse's phrase, or the
     * first phrase on pages without verses.
     */
    private void playPreviousVerse() {
        Reference reference = getPlaybackReference();
        Page page = reference.getPage();
        AudioInfo audio = getAudioInfo(reference);
        if (audio != null) {
            PhraseList phrases = audio.getPhrases();
            boolean hasTimings = audio.hasTimings();
            VerseIndex verseIndex = getAppDefinition().getVerseIndex();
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
                // When the previous verse comes back equal to the current one, the lookup is
                // repeated from the verse's phrase id. An empty phrase id means there is no
                // previous verse.
                if (StringUtils.isNotEmpty(previousVerse) && previousVerse.equals(verse)) {
                    String phraseId = page.getPhraseId(verse);
                    previousVerse = StringUtils.isNotEmpty(phraseId) ? page.getPreviousVerse(phraseId, verseIndex) : "";
                }
                if (StringUtils.isNotEmpty(previousVerse)) {
                    // The first verse maps to the first phrase.
                    if (previousVerse.equals(page.getFirstVerse())) {
                        phrase = phrases.getFirst();
                    } else {
                        phrase = phrases.findById(page.getPhraseId(previousVerse));
                    }
                } else {
                    phrase = null;
                }
                if (phrase != null) {
                    moveToPreviousPage = false;
                }
            } else {
                Phrase current = currentPhrase;
                // Without verses, a later phrase goes back to the first one. The first phrase, or
                // none, stays on the page and plays nothing.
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
                    Reference previous = moveToPrevious(false, false);
                    if (Reference.isValid(previous)) {
                        AudioInfo previousAudio = getAudioInfo(previous);
                        if (previousAudio != null && previousAudio.hasTimings()) {
                            PhraseList previousPhrases = previousAudio.getPhrases();
                            Page previousPage = previous.getPage();
                            String lastVerse = previousPage.getLastVerse(verseIndex);
                            // On the previous page, playback starts at its last verse. It falls
                            // back to the first phrase when the last verse is empty or is also the
                            // first verse.
                            if (StringUtils.isNotEmpty(lastVerse) && !lastVerse.equals(previousPage.getFirstVerse())) {
                                phrase = previousPhrases.findById(previousPage.getPhraseId(lastVerse));
                            } else {
                                phrase = previousPhrases.getFirst();
                            }
                            playPhrase(getAudioPlayer(), phrase);
                        }
                    }
                }
            } else {
                playPhrase(getAudioPlayer(), phrase);
            }
            // Playback resumes only if it was playing and this is still the active player;
            // otherwise only the controls are refreshed.
            if (playing && isActivePlayer()) {
                resumePlayback();
            } else {
                updateControls();
            }
        }
    }

    private CustomViewPager createPager(LinearLayout layout, float weight) {
        CustomViewPager pager = new CustomViewPager(getActivity());
        // Adding the child count keeps the ids of pagers added to the same layout distinct: 453543
        // for the first and 453544 for the second.
        pager.setId(layout.getChildCount() + 453543);
        // Both dimensions are MATCH_PARENT; the weight splits the space between the pagers.
        pager.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, weight));
        pager.setPadding(0, 0, 0, 0);
        pager.setSwipeable(!getLibrary().isSwipeDisabled());
        layout.addView(pager);
        return pager;
    }

    private int getPauseIconId() {
        return Icons.pause;
    }

    private boolean hasPlayerLayout() {
        return playerLayout != null;
    }

    private void playNextVerse() {
        Reference reference = getPlaybackReference();
        Page page = reference.getPage();
        AudioInfo audio = getAudioInfo(reference);
        if (audio != null) {
            PhraseList phrases = audio.getPhrases();
            boolean playing = isPlaying();
            if (playing) {
                pausePlayback();
            }
            String verse = getCurrentVerse(page, audio);
            Phrase phrase;
            if (audio.hasTimings()) {
                // With timings and no current phrase, playback starts at the first phrase. Audio
                // without timings always moves on to the next page.
                if (currentPhrase == null) {
                    phrase = phrases.getFirst();
                } else {
                    phrase = phrases.findById(page.getNextPhraseId(verse, getAppDefinition().getVerseIndex()));
                }
            } else {
                phrase = null;
            }
            clearHighlights();
            if (phrase == null) {
                currentPhrase = null;
                // A null phrase means the end of the page. Playback continues from the first
                // phrase of the next page when that page is timed.
                Reference next = moveToNext(false, false);
                if (Reference.isValid(next)) {
                    AudioInfo nextAudio = getAudioInfo(next);
                    if (nextAudio != null && nextAudio.hasTimings()) {
                        phrase = nextAudio.getPhrases().getFirst();
                        playPhrase(getAudioPlayer(), phrase);
                    }
                }
            } else {
                playPhrase(getAudioPlayer(), phrase);
            }
            if (playing && isActivePlayer()) {
                resumePlayback();
            } else {
                updateControls();
            }
        }
    }

    private void refreshPage(int position) {
        // Out-of-range positions are ignored. instantiateItem may create the fragment, so only a
        // resumed fragment is laid out.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            ChapterFragment fragment = (ChapterFragment) pagerAdapter.instantiateItem(mainPager, position);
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
        AudioPlayer player = createTimerPlayer(duration);
        setTimerPlayer(player);
        if (player != null) {
            try {
                long timerDuration = duration;
                player.setListener(new AudioPlayer.Listener() {
                    @Override
                    public void onPrepared(AudioPlayer preparedPlayer) {
                        long playerDuration = preparedPlayer.getDuration();
                        // Playback starts near the end so that it lasts the timer duration. A
                        // 10000 ms player with a 5000 ms timer seeks to 5000. A timer at least as
                        // long as the player starts from 0.
                        long startPosition = Math.max(0L, playerDuration - timerDuration);
                        if (startPosition > 0L && startPosition < playerDuration) {
                            seekPlayer(preparedPlayer, startPosition);
                        }
                        PlayerState state = getPlayerState(preparedPlayer);
                        state.setTimerBased(true);
                        state.setStartOffset(timerDuration);
                        Reference reference = getPlaybackReference();
                        beginPlayback(reference.getPage(), false);
                    }
                });
                player.start();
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
            audio = page.getAudio();
        } else {
            audio = null;
        }
        if (audio != null) {
            // Walks back through the current book while the audio continues from the previous
            // page. If the walk runs out of pages, the result is false.
            while (audio != null && audio.getContinuation() == AudioContinuation.CONTINUE_FROM_PREVIOUS) {
                page = getCurrentBook().getPreviousPage(page);
                if (page != null) {
                    audio = page.getAudio();
                    continue;
                }
                audio = null;
            }
        }
        return audio != null && audio.isRepeated();
    }

    public void hidePlayer() {
        if (playerLayout != null) {
            // A docked player stays visible and only has its controls refreshed.
            if (isPlayerDocked()) {
                updateControls();
            } else {
                playerLayout.setVisibility(View.GONE);
                onPlayerHidden();
            }
        }
    }

    public void closePanels() {
        closePanel(optionsPanel);
        closePanel(contentsPanel);
        if (isPlayerShown()) {
            updateControls();
        }
    }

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
                showSpeedOptions();
                break;
            case 102:
                showRepeatOptions();
                break;
            // Unknown item ids are ignored.
            default:
                break;
        }
    }

    public void startPlayer() {
        showAndInitialisePlayer(false);
    }

    public void showRepeatOptions() {
        if (getAccessChecker().isAllowed(208)) {
            openPlaybackDialog(2);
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

    public void showAndInitialisePlayer(boolean start) {
        Library library = getLibrary();
        Log.d("AB-Audio", "showAndInitialisePlayer start=" + StringUtils.toString(start));
        // Existing players are released before anything else, even if the page turns out to have
        // no audio and the player is closed.
        releasePlayers();
        closePanels();
        hideBars();
        Reference reference = getPlaybackReference();
        Page page = reference.getPage();
        AudioInfo audio = getAudioInfo(reference);
        if (audio == null) {
            closePlayer();
        } else {
            AudioSource source = getAudioSource(audio);
            AudioSourceType sourceType = source != null ? source.getType() : AudioSourceType.NONE;
            // Nothing past this point runs unless the access check allows the source.
            if (getAccessChecker().canStart(source, 201, 500)) {
                if (sourceType == AudioSourceType.FCBH) {
                    BookCollection collection = getBookCollection();
                    String url = getFcbhService().getAudioUrl(collection, reference);
                    // A null URL keeps whatever URL the audio file already had.
                    if (url != null) {
                        audio.getAudioFile().setUrl(url);
                    }
                }
                if (!audio.hasTimings()) {
                    getTimingLoader().loadTimings(reference);
                }
                currentPhrase = null;
                if (library.isPhraseMode() ? !audio.isComplete() : audio.hasTimings()) {
                    clearPhraseSelection();
                }
                PlayerHolder holder = getPlayerHolder();
                holder.stopAll();
                if (audio.hasAudioFile()) {
                    if (start) {
                        // The state is marked PREPARING only when playback should start right
                        // away.
                        setPlaybackState(PlaybackState.PREPARING);
                    }
                    loadAudioFile(audio);
                    Callback onReady = new Callback() {
                        @Override
                        public void onComplete() {
                            beginPlayback(page, start);
                        }
                    };
                    // beginPlayback waits until the player holder's state is ready.
                    runWhenReady(holder.getState(), onReady);
                } else {
                    startTimerPlayback(audio);
                }
            }
        }
    }

    @Override
    public int getFragmentTypeId() {
        return 50;
    }

    public void onPageScrolled(ScrollEvent event, String reference) {
        if (isAutoHideBars()) {
            // A rising position hides the bars. A falling one shows them only when no text is
            // being selected, no menu is open and nothing is playing.
            if (event.getNewPosition() > event.getOldPosition()) {
                hideBars();
            } else if (event.getNewPosition() < event.getOldPosition()) {
                int playing = getPlayerHolder().getPlaybackState() == PlaybackState.PLAYING ? 1 : 0;
                if (!isSelectingText() && !isMenuOpen() && playing == 0) {
                    showBars();
                }
            }
        }
        LayoutMode layoutMode = getAppDefinition().getLayoutMode();
        LayoutMode twoPane = LayoutMode.TWO_PANE;
        // The other pane follows only in two-pane layout with the link feature on.
        if (layoutMode == twoPane && getAppDefinition().getLayoutSettings().forMode(twoPane).getFeatures().isEnabled("link")) {
            syncLinkedPane(event, reference);
        }
    }

    public boolean showBookPanel(BookCollection collection, boolean update) {
        // The panel is created on first use. When it has no content, the player and bars are left
        // as they are and false is returned.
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

    public void pausePlayback() {
        // Timers are stopped before the players pause. The secondary player is paused only when it
        // is in the PLAYING state.
        stopTimers();
        AudioPlayer player = getAudioPlayer();
        if (PlayerHolder.isPlaying(player)) {
            player.pause();
        }
        AudioPlayer secondaryPlayer = getSecondaryPlayer();
        if (secondaryPlayer != null && getSecondaryPlayerState() == PlaybackState.PLAYING) {
            secondaryPlayer.pause();
        }
        // Any waiting repeat is cancelled. The state becomes PAUSED even if nothing was playing.
        getSessionState().setFlag("repeat-selection-waiting", false);
        cancelRepeat();
        PlaybackState state = PlaybackState.PAUSED;
        setPlaybackState(state);
        updateNotification(state);
    }

    protected void restorePhraseHighlight() {
        // Highlights the current phrase again; with no current phrase, null is passed.
        highlightPhrase(currentPhrase, 1);
        updateTitle();
    }
}
