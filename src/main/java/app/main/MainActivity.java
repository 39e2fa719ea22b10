/*
 * Runs the reader app's single activity. On create it binds the drawer and applies the look
 * settings; on the first resume it checks expiry and access; only after access is granted does it
 * show the options menu, fill the drawer and open the current chapter. Navigation meets in
 * openReference, which records the visit in the history and then calls showReader. showReader
 * selects the book, chapter and page in the shared navigator and shows an AudioFragment. Fragments
 * and tasks report back through the listener interfaces this class implements: contents, songs,
 * plan links, search results, downloads and page swipes.
 */
package app.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import org.sil.app.lib.common.ai.AIManager;

import app.R;
import app.access.BaseAccessActivity;
import app.access.MediaFileManager;
import app.assistant.AssistantFragment;
import app.audio.download.AudioController;
import app.audio.download.AudioService;
import app.audio.download.OnAudioEventListener;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookContent;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.Page;
import app.bible.navigation.SearchResult;
import app.bible.navigation.SearchHit;
import app.bible.navigation.SongOrder;
import app.fragments.AudioFragment;
import app.fragments.AudioSpeedFragment;
import app.fragments.BaseReaderFragment;
import app.fragments.ChapterFragment;
import app.fragments.ContentsFragment;
import app.fragments.SearchFragment;
import app.fragments.SearchTask;
import app.fragments.SongListFragment;
import app.fragments.LayoutFragment;
import app.fragments.DownloadFragment;
import app.fragments.VerseImageFragment;
import app.history.HistoryFragment;
import app.language.Language;
import app.media.FragmentIds;
import app.media.SettingsFragment;
import app.plan.view.PlanEntry;
import app.plan.view.PlanState;
import app.plans.PlanDatabase;
import app.plans.PlanFragment;
import base.PageHost;

import contents.ContentsItem;
import navigation.ScrollTarget;

/**
 * The app's activity: it hands the loaded app definition to BaseAccessActivity, applies what the
 * definition sets, runs the expiry check and the access gate, and once access is granted fills
 * the drawer from the definition's menu items.
 */
public class MainActivity extends BaseAccessActivity implements MainHost, PageHost,
		ContentsFragment.OnContentsMenuListener, SongListFragment.SongSelectListener,
		BaseReaderFragment.OnFragmentDestroyedListener, BaseReaderFragment.OnNeedToReloadLibraryListener,
		FragmentIds.ItemSelectedListener, DownloadFragment.DownloadListener, SearchTask.SearchListener,
		ViewPager.OnPageChangeListener, OnAudioEventListener, ChapterFragment.OnSelectedTextListener {

	private View contentView;
	/**
	 * Tags under which the search and reader screens are added; getSearchFragment finds the search
	 * screen by SEARCH_TAG.
	 */
	private static final String SEARCH_TAG = "Fragment-Search";
	private static final String READER_TAG = "Fragment-Reader";
	/**
	 * Set on the first onResume, so the expiry check and the gate run once per activity instance
	 * and not on every return to the foreground.
	 */
	private boolean gateChecked = false;
	/**
	 * While false, onCreateOptionsMenu shows no menu. onAccessGranted sets it and invalidates the
	 * menu so the menu is built.
	 */
	private boolean accessGranted = false;
	/**
	 * Both are kept for the life of the activity and handed out by getPageBuilder and
	 * getNavigationHistory.
	 */
	private final BookContent pageBuilder = new BookContent();
	private final NavigationHistory navigationHistory = new NavigationHistory();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAppConfig(getAppComponent().getAppHost());
		ensureContentView();
		bindDrawerViews(R.id.drawer_layout, R.id.nav_view);
		applyLayoutDirection();
		applyDrawerStyle();
		applyStatusBarColor();
		applyKeepScreenOn();
		// With "security-prevent-screenshots" on, the secure flag is set during creation, before
		// any content is shown.
		if (getAppSettings().getAppConfig().getBoolean("security-prevent-screenshots")) {
			setSecureFlag();
		}
		// Drawer taps go to onDrawerItemSelected, which maps each item id back to its top menu
		// entry.
		getNavigationView().setNavigationItemSelectedListener(this::onDrawerItemSelected);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The toggle is synced here, after onCreate has restored the drawer, so the home button's
		// indicator matches the drawer's state.
		getDrawerToggle().syncState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu while access is pending. onAccessGranted
		// invalidates the menu so this method runs again.
		if (!accessGranted) {
			return false;
		}
		getMenuInflater().inflate(R.menu.main, menu);
		// Each item shows only when its feature is present: accounts when "user-accounts" is on,
		// plans when there are highlights, contents when there is at least one screen, songs when
		// the current collection has a song book, search when the session enables "search", and
		// downloads when some collection has audio.
		menu.findItem(R.id.menu_account).setVisible(isSyncEnabled());
		menu.findItem(R.id.menu_plans).setVisible(getBibleNavigator().hasHighlights());
		menu.findItem(R.id.menu_history).setVisible(getBibleNavigator().isHistoryEnabled());
		menu.findItem(R.id.menu_contents).setVisible(getBibleNavigator().hasContents()
				&& !getBibleNavigator().getContentsConfig().getScreens().isEmpty());
		menu.findItem(R.id.menu_songs).setVisible(findSongBook() != null);
		menu.findItem(R.id.menu_search).setVisible(getBibleNavigator().getSession().isEnabled("search"));
		menu.findItem(R.id.menu_layout).setVisible(hasLayoutChoice());
		menu.findItem(R.id.menu_downloads).setVisible(hasAudio());
		DownloadFragment downloads = getDownloadFragment();
		// Start and Delete show only while the download screen exists and has a non-empty
		// selection. onItemsChanged and onPageChanged invalidate the menu so this is worked out
		// again.
		boolean selected = downloads != null && downloads.getItems() != null
				&& !downloads.getItems().getSelectedItems().isEmpty();
		menu.findItem(R.id.menu_download_start).setVisible(selected);
		menu.findItem(R.id.menu_download_delete).setVisible(selected);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.menu_account) {
			showLoginScreen();
			return true;
		}
		if (item.getItemId() == R.id.menu_settings) {
			showFragment(new SettingsFragment(), "Fragment-Settings");
			return true;
		}
		if (item.getItemId() == R.id.menu_plans) {
			showFragment(new PlanFragment(), "Fragment-Plans");
			return true;
		}
		if (item.getItemId() == R.id.menu_history) {
			showFragment(new HistoryFragment(), "Fragment-History");
			return true;
		}
		if (item.getItemId() == R.id.menu_contents) {
			// Opens the first contents screen. The item is visible only when the screen list is
			// not empty, which keeps get(0) in range.
			String screenId = getBibleNavigator().getContentsConfig().getScreens().get(0).getId();
			showFragment(ContentsFragment.newInstance(screenId), "Fragment-Contents");
			return true;
		}
		if (item.getItemId() == R.id.menu_songs) {
			showSongList(SongOrder.BY_SONG_NUMBER);
			return true;
		}
		if (item.getItemId() == R.id.menu_search) {
			showFragment(SearchFragment.newInstance(null), SEARCH_TAG);
			return true;
		}
		if (item.getItemId() == R.id.menu_layout) {
			showFragment(new LayoutFragment(), "Fragment-Layout");
			return true;
		}
		if (item.getItemId() == R.id.menu_downloads) {
			showFragment(DownloadFragment.newInstance(), "Fragment-Downloads");
			return true;
		}
		if (item.getItemId() == R.id.menu_download_start) {
			// The item is visible only when getDownloadFragment found the screen while the menu
			// was built.
			getDownloadFragment().requestDownloadStart();
			return true;
		}
		if (item.getItemId() == R.id.menu_download_delete) {
			getDownloadFragment().refreshDownloads();
			return true;
		}
		// Other items, the home button among them, go first to the drawer toggle and then to the
		// base class.
		return getDrawerToggle().onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * The expiry check and the access gate run once the activity is active, since their messages
	 * are shown only then. An expired app that stops on expiry runs no gate behind its message.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!gateChecked) {
			// Set before the checks run, so another onResume while the gate is pending does not
			// start a second check.
			gateChecked = true;
			checkExpiry();
			// An expired app that keeps running still goes through the gate.
			if (getAppSettings().isExpiryMessageShown() && getAppSettings().getExpiry().shouldCloseApp()) {
				return;
			}
			// onAccessGranted runs only when access is granted. On refusal nothing happens here
			// and the menu stays hidden.
			checkAccessGate(granted -> {
				if (granted) {
					onAccessGranted();
				}
			});
		}
	}

	@Override
	protected void onAccessGranted() {
		accessGranted = true;
		dismissLoading();
		showActionBar();
		invalidateOptionsMenu();
		initAds();
		// The drawer menu is cleared before populateMenu, so a repeated grant does not add the
		// items twice.
		getNavigationView().getMenu().clear();
		populateMenu(getNavigationView().getMenu(), 0);
		applyMenuFonts();
		setTitle(getBibleNavigator().getAppName());
		BookModel first = getBibleNavigator().getCurrentChapter();
		if (first != null) {
			// Calls showReader directly rather than openReference, so this first opening at page 1
			// is not added to the history. With no current chapter, no reader is shown.
			showReader(new ChapterRequest(getBibleNavigator().getCurrentBook().getId(), first.getLabel(), 1));
		}
	}

	/**
	 * The layout chooser is offered where there are books to choose between and the definition
	 * turns more than one layout on.
	 */
	private boolean hasLayoutChoice() {
		BibleNavigator navigator = getBibleNavigator();
		return navigator.getBooks().size() > 1 && navigator.getSession().getPaneConfigs().countActive() > 1;
	}

	private boolean onDrawerItemSelected(@NonNull MenuItem item) {
		closeDrawer();
		// The item id minus 1000 is the entry's index in the top menu; id 1003, for example, picks
		// entry 3. The drawer closes before the entry is handled.
		handleMenuItem(getAppSettings().getTopMenu().get(item.getItemId() - 1000));
		return true;
	}

	/**
	 * A drawer or bottom bar item of type contents opens its contents screen (the first one where
	 * it names none), plans the plan screen and book the reader on its book (the current one where
	 * it names none); links, rating and Facebook items are handled as the base activity does.
	 */
	@Override
	protected void handleMenuItem(h8.MenuItem entry) {
		// The link id's text, when present, names the screen or book to open; null selects the
		// default.
		String target = entry.hasLinkId() ? entry.getLinkId().getText() : null;
		BibleNavigator navigator = getBibleNavigator();
		switch (entry.getType()) {
			case CONTENTS:
				// With no target, the first contents screen is used, so this needs at least one
				// screen to exist.
				showFragment(ContentsFragment.newInstance(target != null ? target
						: navigator.getContentsConfig().getScreens().get(0).getId()), "Fragment-Contents");
				break;
			case PLANS:
				showFragment(new PlanFragment(), "Fragment-Plans");
				break;
			case BOOK:
				// A target book opens at page 1 with no collection id, so showReader looks it up
				// in the current collection. Without a target, the selected chapter and page open
				// again.
				openReference(target != null ? new ChapterRequest(null, target, 1) : new ChapterRequest(null,
						navigator.getSelectedChapter().getLabel(), navigator.getSelectedPage().getNumber()));
				break;
			default:
				super.handleMenuItem(entry);
				break;
		}
	}

	@Override
	public View getContentView() {
		// Inflated once with no parent and then cached, so every caller gets the same view.
		if (contentView == null) {
			contentView = getLayoutInflater().inflate(R.layout.activity_access_drawer, null);
		}
		return contentView;
	}

	@Override
	protected int getContainerId() {
		return R.id.fragment_container;
	}

	@Override
	protected SharedPreferences getPreferences() {
		return getAppComponent().getPreferences();
	}

	@Override
	protected MediaFileManager getStartupChecker() {
		return getAppComponent().getStorageHelper();
	}

	@Override
	public BibleNavigator getBibleNavigator() {
		return getAppComponent().getAppHost();
	}

	@Override
	public AppServices getAppServices() {
		return getAppComponent().getServices();
	}

	@Override
	public AIManager getAIManager() {
		return getAppServices().getAIManager();
	}

	@Override
	public AudioController getAudioController() {
		return getAppServices().getAudioController();
	}

	@Override
	public AudioService getAudioService() {
		return getAppServices().getAudioService();
	}

	@Override
	public boolean isSignedIn() {
		// Being signed in is read as the sync database being enabled.
		return getAppComponent().getSyncDatabase().isEnabled();
	}

	@Override
	public boolean isSyncEnabled() {
		return getAppSettings().getAppConfig().getBoolean("user-accounts");
	}

	/**
	 * Records the visit in the history and shows the reference in the reader.
	 */
	@Override
	public void openReference(ChapterRequest request) {
		if (getBibleNavigator().isHistoryEnabled()) {
			// a reference without a collection is recorded in the current one, where it opens
			getBibleNavigator().getAudioQueue().addIfNew(request.hasCollectionId() ? request : new ChapterRequest(
					getBibleNavigator().getCurrentBook().getId() + "|" + request.getBookId() + "|" + request.getChapter() + "|" + request.getVerses()));
			// The whole history file is rewritten on every recorded visit. With the history off,
			// the visit is shown without being recorded.
			getAppServices().saveHistory();
		}
		showReader(request);
	}

	/**
	 * Selects the reference's book and chapter (in its collection, or the current one) and shows
	 * the reader on them, scrolled to the first verse the reference names.
	 */
	private void showReader(ChapterRequest request) {
		BibleNavigator navigator = getBibleNavigator();
		// A collection that is not found, or a book that the collection lacks, leaves the
		// navigator unchanged and shows nothing.
		Book book = request.hasCollectionId() ? navigator.findBook(request.getCollectionId()) : navigator.getCurrentBook();
		BookModel model = book != null ? book.findBookModel(request.getBookId()) : null;
		if (model != null) {
			navigator.setCurrentBook(book);
			// The text is read before findPage runs, so the page is looked up in a model that has
			// its text loaded.
			getAppServices().ensureModelLoaded(book, model);
			navigator.setSelectedChapter(model);
			navigator.setSelectedPage(model.findPage(request.getChapter()));
			AudioFragment reader = AudioFragment.newInstance(model.getLabel());
			showFragment(reader, READER_TAG);
			if (request.hasVerses()) {
				// Runs the pending transaction at once so that the reader is attached before it is
				// asked to scroll. Only the first verse of the range is used, given to
				// ScrollTarget as text.
				getSupportFragmentManager().executePendingTransactions();
				reader.scrollToTarget(new ScrollTarget(Integer.toString(request.getFromVerse())), book.getId());
			}
		}
	}

	/**
	 * The reader's page links that the page does not open itself: a reference opens in the reader.
	 */
	@Override
	public void onLinkClicked(ChapterFragment page, String link) {
		// Links with the "PLAN-" prefix are plan progress buttons. Any other link opens only when
		// canOpenLink finds its book, and is ignored otherwise.
		if (link.startsWith("PLAN-")) {
			onPlanProgressLink(page, link);
		} else if (canOpenLink(link)) {
			openReference(new ChapterRequest(link));
		}
	}

	/**
	 * The buttons of the plan progress block on a plan reading's page: close the block, continue
	 * the reading in its next chapter, or complete it and go on to the next reading or to the plan.
	 */
	private void onPlanProgressLink(ChapterFragment page, String link) {
		// The plan state comes from the navigator's getSearchState. With no current reading in it,
		// the link does nothing.
		PlanState state = getBibleNavigator().getSearchState();
		PlanEntry entry = state.getResult();
		if (entry == null) {
			return;
		}
		if (link.equals("PLAN-close")) {
			state.clear();
			page.refresh();
		} else if (link.equals("PLAN-continue")) {
			ChapterRequest reading = entry.getReference();
			// Continue opens the same book, in the reading's collection, at the page after the
			// selected one; selected page 4 gives page 5.
			openReference(new ChapterRequest(reading.getCollectionId(), reading.getBookId(), getBibleNavigator().getSelectedPage().getNumber() + 1));
		} else {
			// Every other link first marks the reading complete. "PLAN-next" then moves to the
			// day's next reading when there is one; every other case, the last reading included,
			// clears the state and returns to the plans screen.
			new PlanDatabase(this, getBibleNavigator()).completeItem(state);
			PlanEntry next = state.getDay().getNext(entry);
			if (link.equals("PLAN-next") && next != null) {
				state.set(state.getPlan(), state.getDay(), next);
				openReference(next.getReference());
			} else {
				state.clear();
				showFragment(new PlanFragment(), "Fragment-Plans");
			}
		}
	}

	/**
	 * The page's parent must be an AudioFragment, as it is cast to one.
	 */
	@Override
	public void onSelectionChanged(ChapterFragment page) {
		((AudioFragment) page.getParentFragment()).updateSelectionBar();
	}

	@Override
	public void onBookChanged(Book book) {
		getBibleNavigator().setCurrentBook(book);
	}

	@Override
	public void onShowAudioSettingsMenu(Language language) {
		showFragment(new AudioSpeedFragment(), "Fragment-Audio-Speed");
	}

	/**
	 * The reader's back button returns to the screen shown before.
	 */
	@Override
	public void goBack() {
		// Handled as the system back press, so screens on the back stack are popped first.
		onBackPressed();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * The reader's pager moved: the page at the position becomes the selected page and is added to
	 * the history.
	 */
	@Override
	public void onPageSelected(int position) {
		BibleNavigator navigator = getBibleNavigator();
		// Gives the selected chapter's pages. A null list or a position past its end is ignored.
		List pages = navigator.loadChapterPages(navigator.getSelectedChapter());
		if (pages != null && position < pages.size()) {
			navigator.setSelectedPage((Page) pages.get(position));
			// The section found for the current book, chapter and new page goes to saveSection,
			// which records it only when the history is on.
			getAppServices().saveSection(navigator.findSection(navigator.getCurrentBook(), navigator.getSelectedChapter(), (Page) pages.get(position)));
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public BookContent getPageBuilder() {
		return pageBuilder;
	}

	@Override
	public NavigationHistory getNavigationHistory() {
		return navigationHistory;
	}

	/**
	 * True when the link is a reference to a book of the app: of its collection, or of the
	 * current one when it names none.
	 */
	public boolean canOpenLink(String link) {
		ChapterRequest request = new ChapterRequest(link);
		BibleNavigator navigator = getBibleNavigator();
		// Makes the same lookups as showReader, so a link that passes here finds its book there
		// too.
		Book book = request.hasCollectionId() ? navigator.findBook(request.getCollectionId()) : navigator.getCurrentBook();
		return book != null && book.findBookModel(request.getBookId()) != null;
	}

	@Override
	public void onContentsPageLoaded() {
		// Nothing waits for the page
	}

	@Override
	public void onContentsOpened() {
		closeDrawer();
	}

	/**
	 * A reference item opens its reference; an item linking elsewhere opens its address.
	 */
	@Override
	public void onContentsItemSelected(ContentsItem item) {
		if (item.getLinkType() == ContentsItem.LinkType.LINK_TO_REFERENCE) {
			openReference(new ChapterRequest(item.getLinkTarget()));
		} else {
			openLinkOrUrl(item.getLinkTarget());
		}
	}

	/**
	 * The first song book of the current collection; null when it has none.
	 */
	private BookModel findSongBook() {
		Book book = getBibleNavigator().getCurrentBook();
		if (book != null) {
			// Stops at the first song book in the collection's order.
			for (BookModel model : book.getBookModels()) {
				if (model.isSongBook()) {
					return model;
				}
			}
		}
		return null;
	}

	/**
	 * Lists the songs of the current collection's song book in the order given.
	 */
	public void showSongList(SongOrder order) {
		// Needs a song book in the current collection; the songs item is shown only when
		// findSongBook finds one.
		showFragment(SongListFragment.newInstance(getBibleNavigator(), findSongBook().getLabel(), order),
				"Fragment-Songs");
	}

	@Override
	public void onSongSelected(SearchHit song) {
		Book book = getBibleNavigator().getCurrentBook();
		// The song's page number becomes the request's chapter, in the current collection's first
		// song book.
		openReference(new ChapterRequest(book.getId(), findSongBook().getLabel(), song.getPageNumber()));
	}

	@Override
	public void onFragmentDestroyed(BaseReaderFragment fragment) {
		// The screens keep no state here
	}

	@Override
	public void onNeedToReloadLibrary() {
		// The navigator is made with the app's services and is always there
	}

	/**
	 * A bottom bar item: its id is its place in the bottom menu plus 5000.
	 */
	@Override
	public boolean onItemSelected(MenuItem item) {
		// Bottom id 5002, for example, selects bottom menu entry 2.
		handleMenuItem(getAppSettings().getBottomMenu().get(item.getItemId() - 5000));
		return true;
	}

	/**
	 * Opens the assistant for a verse, verses or chapter of the current collection, where the
	 * navigator shows it for that book; false where it does not.
	 */
	public boolean showAssistant(ChapterRequest request) {
		BibleNavigator navigator = getBibleNavigator();
		Book book = navigator.getCurrentBook();
		// The book is looked up only in the current collection.
		BookModel bookModel = book != null ? book.findBookModel(request.getBookId()) : null;
		if (bookModel == null || !navigator.shouldShowAssistant(book, bookModel)) {
			return false;
		}
		showFragment(AssistantFragment.newInstance(request), "Fragment-Assistant");
		return true;
	}

	/**
	 * Whether a book collection has chapter audio, which the download page lists.
	 */
	private boolean hasAudio() {
		// Stops at the first collection that has audio.
		for (Book book : getBibleNavigator().getBooks()) {
			if (book.hasAudio()) {
				return true;
			}
		}
		return false;
	}

	private DownloadFragment getDownloadFragment() {
		// Null when no fragment has the downloads tag, as findFragmentByTag gives.
		return (DownloadFragment) getSupportFragmentManager().findFragmentByTag("Fragment-Downloads");
	}

	/**
	 * A page moved to another level (such as the download page to a collection's books), which
	 * clears its selection, so the menu's actions on selected items are updated.
	 */
	@Override
	public void onPageChanged(int pageId, String path) {
		invalidateOptionsMenu();
	}

	/**
	 * The selection on the download page changed: Download and Delete are shown while items are
	 * selected.
	 */
	@Override
	public void onItemsChanged() {
		invalidateOptionsMenu();
	}

	/**
	 * Text on image for a verse (the reader's text-select bar): pick and crop a background, edit
	 * the text, save the composed image.
	 */
	public void showTextOnImage(String text, String reference) {
		showFragment(VerseImageFragment.newInstance(text, reference), "Fragment-Text-On-Image");
	}

	@Override
	public void onBack() {
		// Pops one screen off the back stack; the account callbacks below reuse it.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onChangePasswordSuccess() {
		onBack();
	}

	@Override
	public void onChangeEmail() {
		onChangeProfile();
	}

	@Override
	public void onEditProfile() {
		onChangeProfile();
	}

	@Override
	public void onLogout() {
		showLoginScreen();
	}

	// The search screen's task reports here; the results go to the search screen shown

	private SearchFragment getSearchFragment() {
		return (SearchFragment) getSupportFragmentManager().findFragmentByTag(SEARCH_TAG);
	}

	@Override
	public void onSearchStarted() {
	}

	@Override
	public void onSearchCompleted() {
		// Shows the no-match message only when the navigator has no pending notifications, the
		// list from which onResultSelected takes results.
		if (!getBibleNavigator().hasPendingNotifications() && getSearchFragment() != null) {
			getSearchFragment().showNoMatches();
		}
	}

	@Override
	public void onFirstResultFound() {
		// Each search callback checks that the screen still exists, as the task's reports can
		// arrive after it has gone.
		if (getSearchFragment() != null) {
			getSearchFragment().hideInfoPanel();
		}
	}

	@Override
	public void onResultAdded(SearchResult result) {
		if (getSearchFragment() != null) {
			getSearchFragment().addResult(result);
		}
	}

	/**
	 * Opens the chapter of the chosen result at its verse.
	 */
	@Override
	public void onResultSelected(int index) {
		// The index is a position in the navigator's pending notifications.
		openReference(getBibleNavigator().getPendingNotifications().get(index).getReference());
	}
}
