/*
 * Runs the search screen, where a ViewSwitcher flips between an entry page (text field, whole-word
 * and accent check boxes, search button) and a results page. Starting a search builds a
 * PlaybackState from the fields, stores it in the session, clears the pending results and runs a
 * new SearchTask. The task adds results to the list adapter, or hands them to the activity
 * listener when there is no adapter; addResult appends a result to the web view. Signed-in users
 * get a ListView of results, others a web view whose "R-<index>" links select a result. Cancelling
 * returns to the entry page and reloads the book's defaults.
 */
package app.fragments;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.access.TextStyler;
import app.access.StringIds;
import app.bible.navigation.Book;
import app.bible.navigation.SearchResult;
import app.main.LayoutIds;
import app.main.ViewIds;
import app.render.SearchResultRenderer;

import app.common.PlaybackState;

import core.AppConfig;

import g8.KeyboardInfo;

import views.WebViewCallbacks;
import views.WebViewHost;

import app.util.ColorUtils;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchFragment extends BaseReaderFragment {

	/**
	 * The attached activity, cast in onAttach; it receives result selections and is handed to each
	 * SearchTask.
	 */
	private SearchTask.SearchListener listener;
	private View rootView;
	/**
	 * searchEntry points either at the layout's EditText or at customEntry, the field made for the
	 * app keyboard; customEntry is non-null only while that custom field sits in the layout.
	 */
	private EditText searchEntry, customEntry;
	private CheckBox wholeWordsCheck, accentsCheck;
	/**
	 * Book defaults read in loadSearchDefaults and applied to the check boxes by setupFields.
	 */
	private boolean wholeWordsEnabled, accentsEnabled;
	/**
	 * Stays null unless the session enables "search-input-buttons"; onStart passes it to
	 * populateSearchButtons either way.
	 */
	private LinearLayout inputButtons = null;
	private ListView resultList;
	/**
	 * Created only by setupResultsView, and endSearch nulls it so the next results page gets a
	 * fresh adapter; in web-view mode it stays null.
	 */
	private adapters.SearchResultAdapter resultAdapter;
	private TextView searchButton, cancelButton;
	private TextView progressLabel, infoTitle, infoCount;
	private View infoPanel;
	private ProgressBar progressBar;
	private ViewSwitcher viewSwitcher;
	private WebViewHost headerView;
	private WebViewHost infoWebView;
	private View actionBar;
	private SearchResultRenderer searchHelper;
	private Typeface infoTypeface;
	private Typeface entryTypeface;
	/**
	 * The most recent task; selecting a result stops it, and endSearch cancels it while the cancel
	 * label still shows.
	 */
	private SearchTask searchTask = null;

	private void setupResultList() {

		if (resultList != null) {
			// Blocking focus on row children keeps focusable views inside rows from taking clicks
			// away from the list's item listener.
			resultList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					selectResultIndex(pos);
				}
			});
		}
	}

	private void setupSearchButton() {

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaybackState playback = createQuery();
				startSearch(playback);
			}
		});
	}

	private void setupCancelButton() {

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				endSearch();
			}
		});
	}

	private void setupEntryActions() {

		searchEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Other editor actions return false, so the default handling still applies to
				// them.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					PlaybackState playback = createQuery();
					startSearch(playback);
					return true;
				}
				return false;
			}
		});
	}

	private SearchResultRenderer getSearchHelper() {

		// Made once and bound to the session; it renders both the helper page and each result
		// added to the web view.
		if (searchHelper == null) {
			searchHelper = new SearchResultRenderer(session);
		}
		return searchHelper;
	}

	// Wraps the query in a regex group, optionally bounded by word separators
	private String buildPattern(String query, boolean wholeWordsOnly) {
		if (wholeWordsOnly) {
			// The query sits between a group of characters allowed just before a match (including
			// start of text, whitespace and punctuation) and one allowed just after (including end
			// of text), so it is group 2 here and group 1 in the plain form; for "love" the plain
			// form is "(love)".
			return "(^|\\s|\\p{Punct}|\\u00AB|\\u2018|\\u201C|\\u200B|\\uFEFF)(" + query + ")($|\\s|\\p{Punct}|\\u00BB|\\u2019|\\u201D|\\u200B|\\uFEFF)";
		}
		else {
			return "(" + query + ")";
		}
	}

	private PlaybackState createQuery() {

		PlaybackState playback = new PlaybackState();
		// The text is trimmed before the pattern is built, so "  grace " is searched as "grace",
		// giving the pattern "(grace)" with whole words off.
		playback.setText(searchEntry.getText().toString().trim());
		String pattern = buildPattern(playback.getText(), wholeWordsCheck.isChecked());
		playback.setPattern(pattern);
		playback.setWholeWords(wholeWordsCheck.isChecked());
		playback.setMatchAccents(accentsCheck.isChecked());
		// Matching is case-insensitive with Unicode case folding, so non-ASCII letters also match
		// across case.
		playback.setFlags(Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		return playback;
	}

	// Result links from the web view have the form "R-<index>"
	private void openResultRef(String ref) {

		ref = StringUtils.normalize(ref);
		String pref = "R-";
		if (ref.startsWith(pref)) {
			// For "R-12" the substring after the prefix is "12" and result 12 is selected; a
			// non-numeric suffix makes parseInt throw NumberFormatException.
			int n = Integer.parseInt(ref.substring(pref.length()));
			selectResultIndex(n);
		}
	}

	private void setupEntryField() {

		EditText baseEntry = (EditText)rootView.findViewById(ViewIds.searchEntry);
		LinearLayout entryBox = (LinearLayout)rootView.findViewById(ViewIds.entryLayout);

		if (usesCustomKeyboard()) {
			// The custom field is made once per view; it replaces the hidden base field at index 0
			// of the entry box, with 8dp side and 16dp top margins.
			if (customEntry == null) {
				baseEntry.setVisibility(View.GONE);
				searchEntry = customEntry = getKeyboardHelper().createEntryField(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(dpToPx(8), dpToPx(16), dpToPx(8), 0);
				searchEntry.setLayoutParams(params);
				entryBox.addView(searchEntry, 0);
				searchEntry.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						hideKeyboard(searchEntry);
						return true;
					}
				});
			}
			// The keyboard layout is refreshed on every call, even when the custom field already
			// exists.
			KeyboardInfo book = getKeyboardLayout();
			getKeyboardHelper().setLayout(book);
		}
		else {
			// Switching away from the custom keyboard removes the custom field and brings the base
			// field back into use.
			if (customEntry != null) {
				entryBox.removeView(customEntry);
				customEntry = null;
			}
			searchEntry = baseEntry;
			baseEntry.setVisibility(View.VISIBLE);
		}

		String hint = translate("Search_Text_Hint");
		// For right-to-left books the hint gets a leading space and the field resolves its
		// direction with TEXT_DIRECTION_ANY_RTL.
		if (useRelativeLayout()) {
			hint = " " + hint;
			searchEntry.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
		}
		searchEntry.setHint(hint);

		setupEntryActions();

		// This callback cuts the text selection menu down to a single paste item that calls
		// pasteFromClipboard.
		ActionMode.Callback cb = new ActionMode.Callback() {
			private final List selectedIds = new ArrayList();
			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				menu.clear();
				selectedIds.clear();
				int pasteId = 5004;
				// Only ids recorded here survive onPrepareActionMode, which removes every other
				// item the system adds to the menu.
				selectedIds.add(pasteId);
				int color = ColorUtils.resolveColor(getActivity(), StringIds.paste, Color.GRAY);
				// The title is built from the platform's paste label.
				CharSequence title = ColorUtils.colorize(color, getString(android.R.string.paste));
				menu.add(0, pasteId, 0, title);
				return true;
			}
			@Override
			public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
				List toRemove = new ArrayList();
				for (int i = 0; i < menu.size(); i++) {
					int id = menu.getItem(i).getItemId();
					if (!selectedIds.contains(id)) {
						toRemove.add(id);
					}
				}
				// Ids are collected first and removed afterwards, so the loop over the menu does
				// not shift positions while removing.
				for (int i : (List<Integer>)toRemove) {
					menu.removeItem(i);
				}
				return true;
			}
			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
			}
			@Override
			public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
				int id = item.getItemId();
				if (id == 5004) {
					pasteFromClipboard();
					return false;
				}
				return false;
			}
		};

		searchEntry.setCustomSelectionActionModeCallback(cb);
		// The insertion menu gets the same callback only on SDK 26 and later; below that only the
		// selection menu is changed.
		if (Build.VERSION.SDK_INT >= 26) {
			searchEntry.setCustomInsertionActionModeCallback(cb);
		}
	}

	private void setupResultsView() {

		resultList = (ListView)rootView.findViewById(ViewIds.listView);
		setupResultList();
		if (resultAdapter == null) {
			// The adapter is made once and seeded with the session's pending results, so earlier
			// results reappear when the page is rebuilt.
			resultAdapter = new adapters.SearchResultAdapter(getActivity(), getSession(), getSession().getPendingNotifications());
		}

		resultList.setFastScrollEnabled(true);
		resultList.setFastScrollAlwaysVisible(true);
		resultList.setAdapter(resultAdapter);
	}

	private void setupInfoWebView() {

		resultList = (ListView)rootView.findViewById(ViewIds.listView);
		// In web-view mode the list is hidden, and the web view is inserted at the top of
		// webViewLayout with weight 2.
		resultList.setVisibility(View.GONE);

		if (infoWebView == null) {
			int resId = -1;
			infoWebView = createContentsView(resId);

			LinearLayout webBox = (LinearLayout)rootView.findViewById(ViewIds.webViewLayout);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.0f);
			infoWebView.setLayoutParams(lp);
			webBox.addView((View)infoWebView, 0);

			infoWebView.applySettings();
			infoWebView.initialize();
			infoWebView.setupChromeClient();
			// Selection is disabled when there is no current book or when the book's
			// "bc-allow-long-press-select" flag is false.
			if (allowLongPressSelect()) {
				infoWebView.disableSelection();
			}

			WebViewCallbacks callbacks = new WebViewCallbacks() {
				@Override
				public void onLinkClicked(String ref) {
					// Result links clicked in the page are parsed by openResultRef and become
					// result selections.
					openResultRef(ref);
				}
				@Override
				public void onPageLoaded() {
				}
			};
			infoWebView.setCallbacks(callbacks);
		}

		// The background and the helper page are refreshed on every call, not only when the web
		// view is created.
		applyBackgroundColor();
		updateHelperText();
	}

	private void setupInfoViews() {

		infoTypeface = getTypeface(getSession(), "ui.search.info-panel");

		infoPanel = rootView.findViewById(ViewIds.infoPanel);
		progressBar = (ProgressBar)rootView.findViewById(ViewIds.progressBar);

		progressLabel = (TextView)rootView.findViewById(ViewIds.progressLabel);
		progressLabel.setText(translate("Search_Searching"));

		cancelButton = (TextView)rootView.findViewById(ViewIds.cancelButton);
		cancelButton.setText(translate("Search_Cancel_Button"));

		setupCancelButton();

		actionBar = rootView.findViewById(ViewIds.actionBar);
		infoTitle = (TextView)rootView.findViewById(ViewIds.infoTitle);
		infoCount = (TextView)rootView.findViewById(ViewIds.infoCount);

		if (isSignedIn()) {
			setupResultsView();
		}
		else {
			setupInfoWebView();
		}

		// With results already in the session, the count is shown at once and the progress panel
		// hidden, because no task is running.
		if (getSession().hasPendingNotifications()) {
			String format = translate("Search_Number_Found");
			String text = String.format(format, getSession().getPlayback().getMatchCount());
			infoCount.setText(text);
			hideInfoPanel();
		}

		refreshTheme();
	}

	private void loadSearchDefaults() {

		AppConfig config = getBookMetadata();
		// Defaults must be read before setupFields, which applies them; since endSearch also calls
		// this, the check boxes go back to the book defaults after each search.
		wholeWordsEnabled = config.getBoolean("search-whole-words-default");
		accentsEnabled = config.getBoolean("search-accents-default");

		setupFields();
	}

	private void setupFields() {

		entryTypeface = TextStyler.INSTANCE.loadTypeface(getSession(), "ui.search.entry-text", getActivity());

		setupEntryField();

		searchButton = (TextView)rootView.findViewById(ViewIds.searchButton);
		String text = translate("Search");
		if (useRelativeLayout()) {
			text = " " + text + " ";
		}
		searchButton.setText(text);
		setupSearchButton();

		AppConfig config = getBookMetadata();

		wholeWordsCheck = (CheckBox)rootView.findViewById(ViewIds.wholeWordsCheck);
		wholeWordsCheck.setChecked(wholeWordsEnabled);
		// Each check box is hidden when its "-show" flag is false and labelled only when shown.
		if (config.getBoolean("search-whole-words-show") == false) {
			wholeWordsCheck.setVisibility(View.GONE);
		}
		else {
			wholeWordsCheck.setText(translate("Search_Match_Whole_Words"));
		}

		accentsCheck = (CheckBox)rootView.findViewById(ViewIds.accentsCheck);
		accentsCheck.setChecked(accentsEnabled);
		if (config.getBoolean("search-accents-show") == false) {
			accentsCheck.setVisibility(View.GONE);
		}
		else {
			accentsCheck.setText(translate("Search_Match_Accents"));
		}

		boolean enabled = getSession().getSession().isEnabled("search-input-buttons");
		if (enabled) {
			inputButtons = (LinearLayout)rootView.findViewById(ViewIds.inputButtons);
		}

		// Runs after all the entry widgets exist; refreshTheme skips those that are still null.
		refreshTheme();
	}

	private void updateHelperText() {
		if (infoWebView != null) {
			String text = getSearchHelper().renderPage(session.getCurrentBook());
			infoWebView.loadContent(text);
		}
	}

	private boolean allowLongPressSelect() {
		Book book = session.getCurrentBook();
		// True when there is no current book or its "bc-allow-long-press-select" flag is false.
		return book == null || book.getConfig().getBoolean("bc-allow-long-press-select") == false;
	}

	public static SearchFragment newInstance(String searchText) {

		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle();
		// Read back in onCreateView, where it prefills the field and forces the entry page.
		args.putString("text", searchText);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {

		String searchText = null;

		Bundle args = getArguments();
		if (args != null) {
			searchText = args.getString("text");
		}

		rootView = inflater.inflate(LayoutIds.searchFragment, rootContainer, false);
		viewSwitcher = (ViewSwitcher)rootView.findViewById(ViewIds.viewSwitcher);

		boolean hasResults = getSession().hasPendingNotifications();
		boolean isNew = searchText == null;
		// The results page is shown only when results exist and no text was passed in, so opening
		// with "faith" while old results exist shows the entry page prefilled with "faith".
		if (hasResults && isNew) {
			viewSwitcher.showNext();
			setupInfoViews();
		}
		else {
			loadSearchDefaults();
			if (searchText != null) {
				searchEntry.setText(searchText);
			}
		}

		return rootView;
	}

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			try {
				// The activity must implement SearchTask.SearchListener; otherwise attaching fails
				// with a ClassCastException that names the activity.
				listener = (SearchTask.SearchListener)activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement OnSearchListener");
			}
		}
	}

	private void selectResultIndex(int result) {

		String text = "User selected item: " + result;
		Log.i("Search Results", text);

		if (searchTask != null) {
			// The running task is stopped before the listener acts on the selection.
			searchTask.setStopped(true);
		}
		listener.onResultSelected(result);
	}

	private void startSearch(PlaybackState playback) {

		hideKeyboard(searchEntry);

		// Empty text only hides the keyboard; no page change and no task.
		if (StringUtils.isNotEmpty(playback.getText())) {
			// The new playback replaces the old one and pending results are cleared before the
			// results page is set up, so nothing old is shown.
			session.setPlayback(playback);
			session.resetPendingNotifications();

			viewSwitcher.showNext();
			setupInfoViews();
			// A new task is made for each search, since an AsyncTask instance can run only once.
			searchTask = new SearchTask();
			searchTask.attach(getActivity());
			searchTask.setBook(getSession());
			// resultAdapter is null in web-view mode, so the task passes results to the listener
			// instead.
			searchTask.setAdapter(resultAdapter);
			searchTask.setListener(listener);
			searchTask.setLabels(infoTitle, infoCount);
			listener.onSearchStarted();

			Void[] args = new Void[]{};
			searchTask.execute(args);
		}
	}

	private void endSearch() {

		// After showNoMatches the button shows the "again" label, so the task is cancelled only
		// while a search may still be running.
		if (cancelButton.getText().equals(translate("Search_Cancel_Button")) && searchTask != null) {
			searchTask.cancel(true);
		}
		viewSwitcher.showPrevious();
		resultAdapter = null;

		loadSearchDefaults();
		if (searchEntry != null) {
			searchEntry.requestFocus();
		}
	}

	// Appends the result to the web view through its script
	public void addResult(SearchResult result) {

		if (infoWebView != null) {
			// Results are stored in the session only when a web view exists; pos is the new
			// result's index, 0 for the first one.
			session.getPendingNotifications().add(result);
			int pos = session.getPendingNotifications().size() - 1;

			// The first result hides the progress panel.
			if (pos == 0) {
				hideInfoPanel();
			}

			Book book = session.getCurrentBook();
			String info = getSearchHelper().renderResult(result, book, pos);
			// Double quotes are escaped and newlines dropped so the HTML fits in a JavaScript
			// string literal; say "hi" becomes say \"hi\".
			String safeInfo = info.replace("\"", "\\\"").replace("\n", "");
			String js = "addSearchResult(\"" + safeInfo + "\");";
			infoWebView.runScript(js);
		}
	}

	public void hideInfoPanel() {
		if (infoPanel != null) {
			infoPanel.setVisibility(View.GONE);
		}
	}

	public void pasteFromClipboard() {

		Activity activity = getActivity();
		if (searchEntry == null || activity == null) {
			return;
		}

		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null) {
			return;
		}

		ClipDescription description = clipboard.getPrimaryClipDescription();
		// Only plain-text clips are pasted; anything else, or a missing clipboard, leaves the
		// field unchanged.
		if (description == null || !description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
			return;
		}

		// Only the first item of the clip is used.
		String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		// Negative selection values are clamped to 0 and the ends ordered, so a selection from 5
		// back to 2 replaces 2..5, and a bare cursor at 3 inserts at 3.
		int start = Math.max(searchEntry.getSelectionStart(), 0);
		int end = Math.max(searchEntry.getSelectionEnd(), 0);
		int min = Math.min(start, end);
		int max = Math.max(start, end);

		searchEntry.getText().replace(min, max, text, 0, text.length());
	}

	public void showNoMatches() {

		if (infoPanel != null) {
			infoPanel.setVisibility(View.VISIBLE);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		if (progressLabel != null) {
			progressLabel.setText(translate("Search_No_Matches_Found"));
		}
		if (cancelButton != null) {
			// Changing the label also makes endSearch skip the cancel step.
			cancelButton.setText(translate("Search_Again_Button"));
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		// Input buttons and the entry typeface are applied only on the entry page, that is when no
		// results are pending.
		if (!getSession().hasPendingNotifications()) {
			populateSearchButtons(inputButtons);
		}

		if (!getSession().hasPendingNotifications() && entryTypeface != null && searchEntry != null) {
			searchEntry.setTypeface(entryTypeface);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		if (!getSession().hasPendingNotifications() && searchEntry != null) {
			boolean hasCustom = usesCustomKeyboard();
			// The field is rebuilt when the keyboard choice changed since the field was set up,
			// such as a custom keyboard that is on while no custom field exists.
			boolean missing = hasCustom && customEntry == null || !hasCustom && customEntry != null;
			if (missing) {
				setupEntryField();
			}

			searchEntry.setFocusableInTouchMode(true);
			searchEntry.requestFocus();
			if (hasCustom) {
				hideKeyboard(searchEntry);
			}
			else {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						showKeyboard(searchEntry);
					}
				};
				// With the system keyboard, it is shown 100 ms after the focus request by posting
				// to the field.
				searchEntry.postDelayed(r, 100);
			}
		}
	}

	public void refreshTheme() {

		// Every widget is null-checked because this is called both from the entry page setup and
		// from the results page setup, each of which creates only some widgets.
		if (searchEntry != null) {
			getStyler().applyBaseStyle(session, searchEntry, "ui.search.entry-text", getActivity());
		}
		if (searchButton != null) {
			Typeface tf = getTypeface(getSession(), "ui.search.button");
			styleTextView(getSession(), searchButton, "ui.search.button", tf);
		}
		applyTheme();
		if (progressLabel != null) {
			Typeface tf = getTypeface(getSession(), "ui.search.progress-label");
			getStyler().applyTypeface(session, progressLabel, "ui.search.progress-label", tf);
		}
		if (cancelButton != null) {
			Typeface tf = getTypeface(getSession(), "ui.search.progress-button");
			styleTextView(getSession(), cancelButton, "ui.search.progress-button", tf);
		}
		if (wholeWordsCheck != null || accentsCheck != null) {
			Typeface tf = getTypeface(getSession(), "ui.search.checkbox");
			if (wholeWordsCheck != null) {
				getStyler().applyTypeface(session, wholeWordsCheck, "ui.search.checkbox", tf);
			}
			if (accentsCheck != null) {
				getStyler().applyTypeface(session, accentsCheck, "ui.search.checkbox", tf);
			}
		}

		// The color returned here is reused as the list background.
		int color = applyBackgroundColor();
		styleActionBar(actionBar);

		if (resultList != null) {
			resultList.setBackgroundColor(color);
			getStyler().applyTypeface(session, infoTitle, "ui.search.info-panel", infoTypeface);
			getStyler().applyTypeface(session, infoCount, "ui.search.info-panel", infoTypeface);
		}
	}

	private int applyBackgroundColor() {

		String color = getBook().getBackground().getColor();
		// Color.WHITE is passed as the fallback for the book's background color.
		int col = ColorUtils.parseColorOr(color, Color.WHITE);
		rootView.setBackgroundColor(col);

		if (headerView != null) {
			headerView.setBackgroundColor(col);
		}
		if (infoWebView != null) {
			infoWebView.setBackgroundColor(col);
		}

		return col;
	}

	@Override
	public void onDestroyView() {

		if (headerView != null) {
			headerView.release();
			headerView = null;
		}
		if (infoWebView != null) {
			infoWebView.release();
			infoWebView = null;
		}
		// Forgetting the custom field makes setupEntryField create a new one for the next view
		// hierarchy.
		customEntry = null;

		super.onDestroyView();
	}

	public int getTopBarType() {
		return 2;
	}

	@Override
	protected boolean useRelativeLayout() {
		return session.getCurrentBook().isRightToLeft();
	}

	@Override
	protected void onSearchTextSelected(String text) {
		// Selected text is inserted at the cursor of whichever field is current.
		insertTextAtCursor(text, searchEntry);
	}
}
