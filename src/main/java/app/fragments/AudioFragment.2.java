package app.fragments;

import android.animation.LayoutTransition;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;

import app.adapters.PageAdapter;
import app.audio.AudioMenuListener;
import app.audio.download.OnAudioEventListener;
import app.audio.download.PlayerHolder;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.BookCollection;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.EditSession;
import app.bible.navigation.Library;
import app.bible.navigation.Phrase;
import app.bible.navigation.VerseRange;
import app.config.LayoutType;
import app.layout.Layout;
import app.media.ActionListener;
import app.media.PlaybackState;
import app.plans.PlanReading;
import app.playback.RepeatMode;
import app.selection.TextSelection;
import app.settings2.AppSettings;
import app.styles.CssRule;
import app.text.RefUtils;
import app.toolbars.AudioOptions;
import app.toolbars.BarPanel;
import app.toolbars.RepeatModeListener;
import app.utils.ColorUtils;
import app.views.OnCompleteListener;
import app.views.PagerScroller;
import app.views.PlayButton;
import app.views.SlidePageTransformer;

import java.lang.reflect.Field;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.sil.app.android.common.components.CustomViewPager;

public class AudioFragment extends BaseFragment implements CustomViewPager.PagerCallback, AudioManager.OnAudioFocusChangeListener {
    private PageAdapter partnerAdapter;
    private LinearLayout audioContainer;
    private Field scrollerField;
    private PagerScroller pagerScroller;
    private float dragX;
    private LinearLayout bottomBar;
    private float dragY;
    private FrameLayout paneContainer;
    private LinearLayout topBar;
    private View dividerHandle;
    private TextView headerText;
    private View dividerArrowBefore;
    private PlayButton playButton;
    private View dividerArrowAfter;
    private AppCompatImageButton toolButton;
    private String lastReference;
    private TextSelection textSelection;
    private AppCompatImageButton speedButton;
    private AudioOptions audioOptions;
    private AppCompatImageButton leftButton;
    private AppCompatImageButton rightButton;
    private TextView hintLabel;
    private LinearLayout bottomBar2;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView durationText;
    private BarPanel mainBar;
    private BarPanel textSelectBar;
    private SlidePageTransformer pageTransformer;
    private CustomViewPager mainPager;
    private CustomViewPager partnerPager;
    private PageAdapter mainAdapter;
    private Phrase currentPhrase = null;
    private String currentSpeechText = null;
    private AudioMenuListener audioMenuListener = null;
    private boolean barsHidden = false;

    // Places the two-pane divider handle and its two arrows at the given position and stores the pane size in percent.
    private void positionDivider(int position) {
        Layout layout = getAppSettings().getLayouts().getLayout(LayoutType.TWO_PANE);
        FrameLayout.LayoutParams handleParams = (FrameLayout.LayoutParams) dividerHandle.getLayoutParams();
        FrameLayout.LayoutParams beforeParams = (FrameLayout.LayoutParams) dividerArrowBefore.getLayoutParams();
        FrameLayout.LayoutParams afterParams = (FrameLayout.LayoutParams) dividerArrowAfter.getLayoutParams();
        int handleLeft;
        int handleTop;
        int beforeLeft;
        int beforeTop;
        int afterTop;
        int afterLeft;
        if (isPortrait()) {
            handleLeft = paneContainer.getMeasuredWidth() / 2 - dividerHandle.getMeasuredWidth() / 2;
            handleTop = position - dividerHandle.getMeasuredHeight() / 2;
            beforeLeft = dividerHandle.getMeasuredWidth() / 2 + handleLeft - dividerArrowBefore.getMeasuredWidth() / 2;
            int gap = dividerArrowBefore.getMeasuredHeight() * 2;
            // The two arrows are spaced by twice an arrow's height and centred as a pair on the
            // handle's centre. With arrows 10 high, gap 20 and the handle centred at 300,
            // beforeTop is 300 - 5 - 15 = 280 and afterTop is 280 + 10 + 20 = 310, so the pair
            // spans 280 to 320 around 300.
            beforeTop = dividerHandle.getMeasuredHeight() / 2 + handleTop - dividerArrowBefore.getMeasuredHeight() / 2 - (dividerArrowBefore.getMeasuredHeight() + gap) / 2;
            afterTop = dividerArrowBefore.getMeasuredHeight() + beforeTop + gap;
            // The stored size is the integer percentage of the container height, truncated;
            // position 450 in a 1500-pixel container stores 30. The container must already be
            // measured, because a measured height of 0 makes this division throw.
            int percent = position * 100 / paneContainer.getMeasuredHeight();
            layout.getProperties().setInt("size-portrait", percent);
            afterLeft = beforeLeft;
        } else {
            handleLeft = position - dividerHandle.getMeasuredWidth() / 2;
            handleTop = paneContainer.getMeasuredHeight() / 2 - dividerHandle.getMeasuredHeight() / 2;
            int center = dividerHandle.getMeasuredWidth() / 2 + handleLeft - dividerArrowBefore.getMeasuredWidth() / 2;
            int gap = dividerArrowBefore.getMeasuredWidth() * 2;
            // Landscape lays the arrows side by side with the same rule along x. With arrows 10
            // wide, gap 20 and the handle centred at 300, center is 295, beforeLeft is 280 and
            // afterLeft is 310.
            beforeLeft = center - (dividerArrowBefore.getMeasuredWidth() + gap) / 2;
            afterLeft = gap + (dividerArrowBefore.getMeasuredWidth() + beforeLeft);
            beforeTop = dividerHandle.getMeasuredHeight() / 2 + handleTop - dividerArrowBefore.getMeasuredHeight() / 2;
            int percent = position * 100 / paneContainer.getMeasuredWidth();
            layout.getProperties().setInt("size-landscape", percent);
            afterTop = beforeTop;
        }
        // Gravity is cleared so the margins below act as absolute offsets from the container's
        // top-left corner.
        handleParams.gravity = 0;
        beforeParams.gravity = 0;
        afterParams.gravity = 0;
        handleParams.setMargins(handleLeft, handleTop, 0, 0);
        beforeParams.setMargins(beforeLeft, beforeTop, 0, 0);
        afterParams.setMargins(afterLeft, afterTop, 0, 0);
        dividerHandle.requestLayout();
        dividerArrowBefore.requestLayout();
        dividerArrowAfter.requestLayout();
    }

    static PageAdapter mainAdapterOf(AudioFragment fragment) {
        return fragment.mainAdapter;
    }

    static BookCollection firstCollectionOf(AudioFragment fragment) {
        return fragment.getFirstCollection();
    }

    private void buildCompactAudioBar(LinearLayout layout) {
        List views = new ArrayList<>();
        boolean rtl = isLayoutRtl();
        createPlayButton();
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
                    BookModel book = section.getBook();
                    EditSession chapter = section.getChapter();
                    // The 0–2000 progress is mapped onto the whole book's duration. With a 600000
                    // ms book, progress 500 picks the chapter at 150000 ms. Only a move into a
                    // different chapter stops audio and changes page; a drag within the current
                    // chapter does not seek.
                    EditSession target = book.getChapter(book.getChapterAtTime(book.getTotalDuration() * progress / bar.getMax()));
                    if (target != chapter) {
                        AudioFragment.this.stopAudio();
                        AudioFragment.goToChapter(AudioFragment.this, target);
                        AudioFragment.updatePlayingOf(AudioFragment.this, false);
                        AudioFragment.this.updatePlaybackState(PlaybackState.PAUSED);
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
        ViewGroup.MarginLayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
        timeParams.setMargins(0, 0, 0, 0);
        timeText.setLayoutParams(timeParams);
        timeText.setPadding(20, 6, 24, 6);
        timeText.setTextColor(-1);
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
            // Views are collected in left-to-right order and reversed once for right-to-left
            // layouts before they are added.
            Collections.reverse(views);
        }
        for (View view : (List<View>) views) {
            layout.addView(view);
        }
    }

    private BookCollection getFirstCollection() {
        Library library = getLibrary();
        // This returns null when there is no library or it has no collections.
        return library != null && !library.getCollections().isEmpty() ? (BookCollection) library.getCollections().get(0) : null;
    }

    private void showTextSelectBar() {
        // The text-select bar is built and filled only the first time it is shown, then reused.
        if (textSelectBar == null) {
            buildTextSelectPanel();
            updateTextSelectBar();
        }
        hideBar(mainBar);
        showBar(textSelectBar);
    }

    private void setTextSelection(TextSelection selection) {
        TextPageFragment fragment = getCurrentTextFragment();
        if (fragment != null) {
            // A null selection starts a fresh empty selection over the page's source. In both
            // cases the page reloads, even when no text fragment exists.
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
        // Bars hide only once the compact bar's seek bar exists, the audio bar is an overlay, and
        // hiding is allowed.
        if (seekBar != null && isOverlayAudioBar() && canHideBars()) {
            Animation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, bottomBar.getHeight());
            animation.setDuration(1500L);
            long startOffset = delay;
            animation.setStartOffset(startOffset);
            // Fill-after keeps the bars at their slid-out position when the animation ends. A
            // TranslateAnimation moves only the drawing and not the layout.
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
                // Any running animation is cleared first so a new hide restarts from the current
                // state instead of queueing.
                topBar.clearAnimation();
                topBar.startAnimation(topAnimation);
            }
            bottomBar.clearAnimation();
            bottomBar.startAnimation(animation);
            // The hidden flag is set right away, before the delayed animation has started.
            barsHidden = true;
        }
    }

    private void syncTextWithAudio() {
        ActionListener player = getAudioPlayer();
        if (PlayerHolder.isActive(player)) {
            ChapterSection section = getPlaybackSection();
            BookModel book = section.getBook();
            EditSession chapter = section.getChapter();
            AudioInfo audioInfo = getAudioInfo(section);
            if (audioInfo != null) {
                boolean hasTimings = audioInfo.hasTimings();
                int none = 0;
                if (hasTimings) {
                    // Timings are looked up by the player position plus the holder's offset,
                    // narrowed to int for getPhraseAt.
                    long position = player.getPosition() + getPlayerContext().getOffset();
                    Phrase phrase = audioInfo.getTimings().getPhraseAt((int) position);
                    if (phrase != null) {
                        if (phrase != currentPhrase) {
                            clearHighlight();
                            int stopped;
                            // In repeat-selection mode, reaching a phrase past the selection's
                            // last verse rewinds to the selection and restarts. The phrase is then
                            // neither highlighted nor stored as current, so the next tick compares
                            // afresh.
                            if (getRepeatModeValue() == RepeatMode.REPEAT_SELECTION && textSelection != null && RefUtils.parseVerse(phrase.getReference()) > RefUtils.parseLastVerse(textSelection.getReference())) {
                                setPlayingState(false);
                                pauseAudio();
                                rewindToSelection();
                                startPlayback();
                                stopped = 1;
                            } else {
                                stopped = 0;
                            }
                            // An active plan reading pauses playback once a phrase passes the
                            // reading's end verse. Ranges without an end never stop playback here.
                            if (getLibrary().hasActivePlanReading()) {
                                PlanReading reading = getLibrary().getPlanProgress().getCurrentReading();
                                VerseRange range = reading.getRange();
                                if (range != null && range.hasEnd() && RefUtils.parseVerse(phrase.getReference()) > reading.getRange().getEndVerse()) {
                                    setPlayingState(false);
                                    pauseAudio();
                                    stopped = 1;
                                }
                            }
                            if (stopped == 0) {
                                scrollToPhrase(book, chapter, audioInfo, phrase);
                                // With book-level audio one track spans several chapters. A phrase
                                // in another chapter either moves the page to that chapter
                                // (continuous audio) or pauses, and it is highlighted only when it
                                // lies in the shown chapter.
                                if (book.hasBookAudio()) {
                                    int phraseChapter = phrase.getChapterNumber();
                                    if (phraseChapter != chapter.getNumber()) {
                                        if (getLibrary().isContinuousAudio(book)) {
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
                        clearHighlight();
                        currentPhrase = null;
                    }
                } else if (audioInfo.isSpeech()) {
                    OnAudioEventListener item = getPlayerContext().getCurrentItem();
                    if (item != null) {
                        String text;
                        if (item.hasSpeechText()) {
                            text = item.getSpeechItem().getText();
                        } else {
                            text = "";
                        }
                        String previousText = currentSpeechText;
                        // Speech highlighting is redrawn only when the item's text differs from
                        // the last one shown. An item without speech text counts as the empty
                        // text.
                        if ((previousText == null || !previousText.equals(text) ? 1 : none) != 0) {
                            clearHighlight();
                            highlightText(text, 1);
                            currentSpeechText = text;
                        }
                    }
                }
            }
        }
    }

    static PageAdapter partnerAdapterOf(AudioFragment fragment) {
        return fragment.partnerAdapter;
    }

    static BookCollection secondCollectionOf(AudioFragment fragment) {
        return fragment.getSecondCollection();
    }

    private void buildOverlayAudioBar(LinearLayout layout) {
        LinearLayout bar = new LinearLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, 0);
        // Gravity 81 is BOTTOM | CENTER_HORIZONTAL, so the overlay bar sits at the bottom of the
        // pane container.
        params.gravity = 81;
        bar.setLayoutParams(params);
        bar.setGravity(17);
        bar.setPadding(2, 8, 2, 8);
        paneContainer.addView(bar);
        bottomBar = bar;
        prepareAudioOverlay();
        addOverlayViews(paneContainer);
        layout.setBackgroundColor(-16777216);
        buildCompactAudioBar(bar);
        barsHidden = false;
    }

    private BookCollection getSecondCollection() {
        return getLibrary().getCollections().size() > 1 ? (BookCollection) getLibrary().getCollections().get(1) : null;
    }

    private void requestAudioFocus() {
        AppSettings settings = getAppSettings();
        if (settings != null && settings.isEnabled("audio-pause-on-phone-call")) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService("audio");
            if (audioManager != null) {
                // This requests permanent focus on the music stream, and only while the
                // "audio-pause-on-phone-call" setting is enabled. Focus changes come back to this
                // fragment's listener.
                audioManager.requestAudioFocus(this, 3, 1);
            }
        }
    }

    private void updatePlayButton(PlaybackState state) {
        PlayButton button = playButton;
        if (button != null) {
            button.setState(state, getIconName("ui.bar.audio.play.icon"));
        }
    }

    static AudioMenuListener getListF(AudioFragment fragment) {
        return fragment.audioMenuListener;
    }

    static TextPageFragment mainTextFragmentOf(AudioFragment fragment) {
        return fragment.getMainTextFragment();
    }

    private void buildMainControls(LinearLayout layout) {
        boolean rtl = isLayoutRtl();
        resetControls();
        LinearLayout row = new LinearLayout(getActivity());
        int buttonSize = getButtonSizePx();
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, buttonSize);
        params.setMargins(0, 0, 0, 0);
        row.setLayoutParams(params);
        row.setGravity(17);
        row.setOrientation(0);
        row.setLayoutTransition(new LayoutTransition());
        layout.addView(row);
        bottomBar = layout;
        // The row is forced left-to-right, and the rtl flag swaps which button goes first and last
        // by hand instead.
        layout.setLayoutDirection(0);
        speedButton = createSettingsButton(0, 0);
        (audioOptions = createTextButton(0, 0)).setRepeatMode(getRepeatModeValue());
        TextView label = hintLabel = new TextView(getActivity());
        int invisible = 4;
        label.setPadding(dp(4), dp(8), dp(4), dp(12));
        hintLabel.setGravity(17);
        audioContainer.addView(hintLabel);
        hintLabel.setVisibility(8);
        View firstButton;
        if (rtl) {
            firstButton = speedButton;
        } else {
            firstButton = audioOptions;
        }
        row.addView(firstButton);
        firstButton.setVisibility(0);
        LinearLayout centerLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(0, -1, 1.0F);
        params.setMargins(0, 0, 0, 0);
        centerLayout.setLayoutParams(centerParams);
        centerLayout.setGravity(17);
        centerLayout.setOrientation(0);
        row.addView(centerLayout);
        addControlButtons(centerLayout);
        View lastButton;
        if (rtl) {
            lastButton = audioOptions;
        } else {
            lastButton = speedButton;
        }
        row.addView(lastButton);
        lastButton.setVisibility(0);
        if (hasAudioSession()) {
            speedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioFragment.getListF(AudioFragment.this).onShowAudioSettingsMenu(AudioFragment.getProjUiLang(AudioFragment.this));
                }
            });
        } else {
            // Visibility 4 (INVISIBLE) keeps the button's space in the row, while 8 (GONE)
            // collapses it.
            int visibility = isPrimaryPagerTooSmall() ? 4 : 8;
            speedButton.setVisibility(visibility);
        }
        if (isPrimaryPagerTooSmall()) {
            audioOptions.setListener(new RepeatModeListener() {
                @Override
                public void onRepeatModeChanged(RepeatMode repeatMode) {
                    AudioFragment.applyDisplayMode(AudioFragment.this, repeatMode);
                }
            });
        } else {
            int visibility = !hasAudioSession() ? 8 : invisible;
            audioOptions.setVisibility(visibility);
        }
        bottomBar2 = new LinearLayout(getActivity());
        ViewGroup.MarginLayoutParams barParams = new LinearLayout.LayoutParams(-1, -2);
        barParams.setMargins(0, 0, 0, 18);
        bottomBar2.setLayoutParams(barParams);
        bottomBar2.setGravity(17);
        bottomBar2.setOrientation(0);
        layout.addView(bottomBar2);
        buildControlsBarFor(bottomBar2);
        // The second bar starts gone; updateProgressBar shows it only when the page's audio seek
        // bar should appear.
        bottomBar2.setVisibility(8);
    }

    private PageAdapter createPageAdapter(BookCollection collection, int pageIndex, int paneIndex) {
        return new PageAdapter(getAppContext(), getChildFragmentManager(), getLibrary(), collection, pageIndex, paneIndex);
    }

    private void reloadCurrentPage() {
        TextPageFragment fragment = getCurrentTextFragment();
        if (fragment != null) {
            // The first visible verse is remembered before reload and scrolled back to afterward,
            // so reloading does not lose the reading position.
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

    private void updateNotificationText(ActionListener player) {
        if (player != null) {
            BookModel book = getCurrentBook();
            EditSession chapter = getCurrentChapter();
            BookCollection collection = getLibrary().getPrimaryCollection();
            String empty = "";
            String bookName;
            if (book != null) {
                bookName = book.getName();
            } else {
                bookName = "";
            }
            // The title is the book name followed by the chapter label, for example "John 3". A
            // missing book gives an empty name, and a missing collection gives an empty subtitle.
            player.setTitle(chapter != null ? bookName + " " + chapter.getLabel() : bookName);
            player.setSubtitle(collection != null ? collection.getInfo().getName() : empty);
        }
    }

    static TextView hintLabelOf(AudioFragment fragment) {
        return fragment.hintLabel;
    }

    static TextPageFragment partnerTextFragmentOf(AudioFragment fragment) {
        return fragment.getPartnerTextFragment();
    }

    private ActionListener.OnCompletionListener createCompletionListener() {
        return new ActionListener.OnCompletionListener() {
            @Override
            public void onCompletion(ActionListener player) {
                // The finished player is released and removed from the holder before the next
                // audio starts, so the next item never reuses it.
                player.release();
                AudioFragment.this.getPlayerContext().setPlayer(null);
                if (AudioFragment.hasNextAudio(AudioFragment.this)) {
                    AudioFragment.playNextAudio(AudioFragment.this);
                }
            }
        };
    }

    private void ensureAudioPrepared(OnCompleteListener listener) {
        PlayerHolder holder = getPlayerContext();
        OnAudioEventListener item = holder.getFirstItem();
        if (item != null) {
            prepareAudio(item, new OnCompleteListener() {
                @Override
                public void onComplete() {
                    AudioFragment.attachPreparedAudio(AudioFragment.this, holder, item);
                    OnCompleteListener callback = listener;
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
        } else if (listener != null) {
            listener.onComplete();
        }
    }

    private void updateProgressBar(ChapterSection section) {
        if (bottomBar2 != null) {
            if (shouldShowAudioSeekbar(section)) {
                PlayerHolder holder = getPlayerContext();
                OnAudioEventListener item = holder.getCurrentItem();
                long elapsed;
                if (item != null) {
                    ActionListener player = item.getPlayer();
                    if (player != null && player.isPrepared()) {
                        if (item.hasEndTime()) {
                            // When the item has an end time, elapsed is counted back from that
                            // end. With end time 90000, duration 120000 and position 100000,
                            // elapsed is 90000 - 20000 = 70000.
                            elapsed = item.getEndTime() - (player.getDuration() - player.getPosition());
                        } else {
                            elapsed = player.getPosition();
                        }
                    } else {
                        elapsed = 0L;
                    }
                    // The durations of all items before the current one are added, so elapsed is
                    // measured from the start of the page's audio.
                    for (int index = 0; index < holder.getCurrentIndex(); index++) {
                        elapsed += ((OnAudioEventListener) holder.getItems().get(index)).getDuration();
                    }
                } else {
                    elapsed = 0L;
                }
                long pageDuration = getPageDuration(section.getChapter());
                // A page duration of 0 gives progress 0 instead of dividing by zero. Elapsed 30000
                // of 120000 gives 2000 * 0.25 = 500.
                double fraction = pageDuration > 0L ? (double) elapsed / pageDuration : 0.0;
                // This needs the seek bar to have been built, because only bottomBar2 is checked
                // for null.
                int progress = (int) (seekBar.getMax() * fraction);
                bottomBar2.setVisibility(0);
                seekBar.setProgress(progress);
                updateElapsedTime(elapsed);
                if (durationText != null) {
                    String text = formatTime(pageDuration);
                    durationText.setText(text);
                }
            } else {
                bottomBar2.setVisibility(8);
            }
        }
    }

    static LinearLayout bottomBar2Of(AudioFragment fragment) {
        return fragment.bottomBar2;
    }

    static int barHeightOf(AudioFragment fragment) {
        return fragment.getBarHeight();
    }

    private ActionListener createAndAttachSession() {
        ActionListener player = new ActionListener(getContext());
        attachSessionListener(player);
        PlayerHolder holder = getPlayerContext();
        // Without a holder the new player is still returned, but it is not attached to anything.
        if (holder != null) {
            holder.setPlayer(player);
        }
        return player;
    }

    private BookModel getPartnerBook() {
        BookModel book = getMainBook();
        BookModel partnerBook = null;
        if (book != null) {
            BookCollection collection = getSecondCollection();
            if (collection != null) {
                partnerBook = collection.getBook(book.getId());
            }
        }
        return partnerBook;
    }

    private void setupPager(CustomViewPager pager, PageAdapter adapter, BookModel book) {
        int isMainPager;
        if (pager == mainPager) {
            isMainPager = 1;
        } else {
            isMainPager = 0;
        }
        int color;
        // Blank books get an opaque black background when the dark background is in use. Otherwise
        // the pager style's background-color is used, falling back to white (-1) when it cannot be
        // parsed.
        if (BookModel.isBlank(book) && useDarkBackground()) {
            color = -16777216;
        } else {
            String styleName = getPagerStyleName(pager);
            color = ColorUtils.parseColor(getAppSettings().getStyle(styleName, "background-color"), -1);
        }
        pager.setBackgroundColor(color);
        pager.setPageTransformer(false, pageTransformer = createPageTransformer());
        if (isMainPager != 0) {
            // The audio bar opens by itself only on the main pager, and only for books with audio
            // that either show audio on open or are audio only.
            if ((book != null && book.hasAudio() ? 1 : 0) != 0 && !isAudioBarVisible() && (book.showsAudioOnOpen() || book.isAudioOnly())) {
                showAudioBar();
            }
            prepareAudioView();
        }
        pager.setAdapter(adapter);
        int pageIndex = getPageIndex(book);
        // A negative page index means the book has no page in this pager. The main pager and the
        // partner pager each report that through their own handler.
        if (pageIndex >= 0) {
            setPagerSwipeable(pager, book);
            pager.setCurrentItem(pageIndex, false);
        } else if (isMainPager != 0) {
            onMainPageMissing();
        } else if (pager == partnerPager) {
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

    private void prepareAudio(OnAudioEventListener item, OnCompleteListener listener) {
        ActionListener player = item.getPlayer();
        // An item whose player is already prepared completes the callback at once, on the calling
        // thread, instead of loading again.
        if ((player != null && player.isPrepared() ? 1 : 0) != 0) {
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            loadAudio(item, listener);
        }
    }

    private void updateTimeText(ChapterSection section) {
        BookModel book = section.getBook();
        EditSession chapter = section.getChapter();
        int chapterNumber;
        if (chapter != null) {
            chapterNumber = chapter.getNumber();
        } else {
            chapterNumber = 0;
        }
        PlayerHolder holder = getPlayerContext();
        long elapsed;
        if (holder != null && holder.hasItems()) {
            long offset = (holder.hasCurrentItem() ? holder.getCurrentItem().getStartTime() : 0L) + holder.getOffset();
            if (book.hasBookAudio()) {
                // For book-level audio each earlier chapter adds a fixed 1000 to the offset.
                // Chapter 3 with offset 5000 gives 5000 + 2 * 1000 = 7000. A missing chapter
                // counts as chapter 0.
                chapterNumber--;
                elapsed = offset + chapterNumber * 1000;
            } else {
                elapsed = offset + book.getChapterStartTime(chapterNumber);
            }
        } else {
            elapsed = book.getChapterStartTime(chapterNumber);
        }
        long total = book.getTotalDuration();
        // A total duration of 0 leaves the seek bar at 0 instead of dividing by zero.
        double fraction = total > 0L ? (double) elapsed / total : 0.0;
        int progress = (int) (seekBar.getMax() * fraction);
        seekBar.setProgress(progress);
        if (timeText != null) {
            String text = formatTime(elapsed) + " / " + formatTime(total);
            timeText.setText(text);
        }
    }

    static float dragXOf(AudioFragment fragment) {
        return fragment.dragX;
    }

    static int screenHeightOf(AudioFragment fragment) {
        return fragment.getScreenHeight();
    }

    private OnAudioEventListener attachSession(ActionListener player) {
        PlayerHolder holder = getPlayerContext();
        OnAudioEventListener item;
        if (holder != null) {
            item = holder.createItem();
            item.setPlayer(player);
        } else {
            item = null;
        }
        return item;
    }

    private void buildTextSelectPanel() {
        addTextBar(textSelectBar = createTextBar("ui.bar.text-select"), hasTextSelection());
        LinearLayout barLayout = textSelectBar.getLayout();
        AbstractCollection rules = collectHelpDivisions();
        int marginH = dp(4);
        int marginV = dp(4);
        // Space is shared among one button per rule plus one trailing button with an empty name,
        // which is why the divisor is rules + 1. At 3 pixels per dp, a 1080-pixel width and 3
        // rules give (1080 - 48 - 12 - 30) / 4 - 24 = 223.
        int buttonWidth = (getWidth() - dp(16) - 12 - dp(10)) / (rules.size() + 1) - marginH * 2;
        int buttonHeight = dp(36);
        for (CssRule rule : (AbstractCollection<CssRule>) rules) {
            addLanguageButton(barLayout, createToolbarButton(buttonWidth, buttonHeight, marginH, marginV), rule.getName());
        }
        addLanguageButton(barLayout, createToolbarButton(buttonWidth, buttonHeight, marginH, marginV), "");
    }
}
