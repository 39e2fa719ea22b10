/*
 * Owns the app's long-lived services around a single BibleNavigator made in the constructor: the
 * MediaFileManager that reads assets and files, the audio objects, the contents renderer and the
 * history store. The audio controller, downloader and contents renderer are made on first use.
 * load must run first, because every other method reads the navigator that it fills. After that,
 * ensureModelLoaded reads a book's text before it is shown, and saveSection or saveHistory rewrite
 * the history file after each move. The history lives in the navigator's audio queue and is
 * written in full to a file in the app's files folder.
 */
package app.main;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import app.access.AccessManager;
import app.access.MediaFileManager;
import app.audio.download.AudioController;
import app.audio.download.AudioDownloader;
import app.audio.download.AudioRegistry;
import app.audio.download.AudioService;
import app.audio.download.DownloadStorage;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.SfmReader;
import app.book.xml.BookXmlHandler;
import app.common.MediaFile;
import app.history.AudioQueueStore;
import app.history.BaseFragment;
import app.history.HistoryHandlerFactory;
import app.player.FileSearcher;
import app.render.ReaderSettings;
import app.settings2.AppContext;
import app.settings2.AssetReader;

import common.MediaLink;

import contents.ContentsRenderer;
import contents.ContentsXmlHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import html.OutputFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;

import org.sil.app.lib.common.ai.AIManager;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import storage.PathUtils;

import util.Translator;

/**
 * Loads the app at start and the books' text on demand. load() reads the app definition and the
 * book collections from the assets through the MediaFileManager and parses both with
 * BookXmlHandler, which fills the navigator; loadChapter reads the text of one book.
 *
 * Assets (in the assets root): "app-definition.xml" (root app-definition), then the book
 * collections "book-details.xml" (root book-details). A name without ".xml" ("app-definition",
 * "book-details") is taken as an encoded asset when the plain one is missing. The text files of a
 * book (its file elements) are read from the folder named by the collection id,
 * "<collection-id>/<file name>".
 */
public class AppServices {

	public static final String APP_DEFINITION = "app-definition";
	public static final String BOOK_DETAILS = "book-details";
	private static final String XML_EXTENSION = ".xml";
	/**
	 * Resolved against context.getFilesDir(), so the history sits in the app's private files and
	 * is rewritten whole on every save.
	 */
	private static final String HISTORY_FILE = "history.xml";

	private final Context context;
	/**
	 * Made once in the constructor and shared with the MediaFileManager and with every service
	 * made later, so all of them see the same loaded definition.
	 */
	private final BibleNavigator navigator;
	private final MediaFileManager mediaFileManager;
	/**
	 * This field and audioController stay null until their getters first run.
	 */
	private AudioDownloader audioDownloader;
	private AudioController audioController;
	/**
	 * These four are made with the instance and are returned unchanged by their getters.
	 */
	private final AudioService audioService = new AudioService();
	private final AudioRegistry audioRegistry = new AudioRegistry();
	private final AccessManager accessManager = new AccessManager();
	private final AIManager aiManager = new AIManager();
	private ContentsRenderer contentsRenderer;

	public AppServices (Context context) {
		this.context = context;
		this.navigator = new BibleNavigator(AppContext.SAB);
		// The navigator must exist before the manager, which receives it in its constructor.
		this.mediaFileManager = new MediaFileManager(context, navigator);
	}

	//------------------
	// start-up
	//------------------

	/**
	 * Reads the app definition, then the book collections. A missing or unreadable app definition
	 * stops the load and gives false; a missing book-details asset is skipped, since the books can
	 * be declared in the app definition itself.
	 */
	public boolean load () {
		// Stays false unless the definition parses, so every early failure reports false.
		boolean result = false;
		String appDefinition = readXmlAsset(APP_DEFINITION);
		// The null check comes first, so parse never sees a missing asset. A parse failure is
		// logged inside parse and also reaches the else branch below, which logs the manager's
		// last error.
		if (appDefinition != null && parse(appDefinition)) {
			// The steps after parsing run in this order and each reads what the definition put
			// into the navigator: the settings are decoded, the translations go to Translator, the
			// history switch comes from the "history" flag, and then the saved history is read.
			mediaFileManager.decodeSettings(navigator);
			Translator.INSTANCE.setTranslations(navigator.getContext().getTranslations());
			navigator.getHistory().setEnabled(navigator.getContext().getAppConfig().getBoolean("history"));
			loadHistory();
			// The same definition text is parsed a second time with another handler to collect the
			// contents screens. A failure there is only logged and does not change the result.
			parseContents(appDefinition);
			String bookDetails = readXmlAsset(BOOK_DETAILS);
			// With no book-details asset the result is true; with one, the result is true only if
			// it parses. Its books go into the same navigator that the definition filled.
			result = bookDetails == null || parse(bookDetails);
		}
		else {
			Log.e("AB-AppServices", "App definition not loaded: " + mediaFileManager.getLastError());
		}
		return result;
	}

	public BibleNavigator getNavigator () {
		return navigator;
	}

	public MediaFileManager getMediaFileManager () {
		return mediaFileManager;
	}

	/**
	 * Finds the media files of the reader on the device.
	 */
	public FileSearcher getContentLoader () {
		// The same object as getMediaFileManager, seen through its FileSearcher type.
		return mediaFileManager;
	}

	/**
	 * The app's audio; made on first use.
	 */
	public AudioController getAudioController () {
		if (audioController == null) {
			// Gets its own new DownloadStorage, apart from the one inside the downloader, and
			// takes the shared downloader from getAudioDownloader, which makes it if needed.
			audioController = new AudioController(new DownloadStorage(context, mediaFileManager), navigator, getAudioDownloader());
		}
		return audioController;
	}

	public AudioService getAudioService () {
		return audioService;
	}

	public AudioRegistry getAudioRegistry () {
		return audioRegistry;
	}

	public AccessManager getAccessManager () {
		return accessManager;
	}

	public AIManager getAIManager () {
		return aiManager;
	}

	/**
	 * Writes the contents screens as HTML pages; made on first use.
	 */
	public ContentsRenderer getContentsRenderer () {
		if (contentsRenderer == null) {
			contentsRenderer = new ContentsRenderer(navigator);
		}
		return contentsRenderer;
	}

	/**
	 * Downloads chapter audio through the download manager and keeps the downloads in the
	 * audio_downloads table; made on first use.
	 */
	public AudioDownloader getAudioDownloader () {
		if (audioDownloader == null) {
			audioDownloader = new AudioDownloader(context, navigator, mediaFileManager,
					new DownloadStorage(context, mediaFileManager));
		}
		return audioDownloader;
	}

	/**
	 * The user reached the download page, so the reminder that audio needs downloading is done.
	 */
	public void onDownloadPageOpened () {
		// Nothing in this class sets the flag back to true.
		navigator.getContext().getPageCache().putBool("audio-download-needed", false);
	}

	//------------------
	// history
	//------------------

	/**
	 * Reads the saved history ("history.xml" in the app's files) into the navigator's history; a
	 * missing file leaves it empty.
	 */
	public void loadHistory () {
		File file = new File(context.getFilesDir(), HISTORY_FILE);
		if (file.exists()) {
			// The factory fills the navigator's audio queue, which is the same list that
			// saveHistory writes back.
			HistoryHandlerFactory factory = new HistoryHandlerFactory();
			factory.setHistory(navigator.getAudioQueue());
			try (InputStream in = new FileInputStream(file)) {
				// A read or parse error is caught and logged rather than thrown, so start-up goes
				// on.
				factory.parse(new InputSource(in));
			} catch (ParserConfigurationException | SAXException | IOException e) {
				Log.e("AB-AppServices", "Could not read the history: " + e.getMessage());
			}
		}
	}

	/**
	 * Writes the navigator's history, oldest first, as history-item elements with the date and
	 * the reference, its verses included.
	 */
	public void saveHistory () {
		File file = new File(context.getFilesDir(), HISTORY_FILE);
		// FileOutputStream truncates the file, so each save replaces the whole history instead of
		// appending to it.
		try (OutputStream out = new FileOutputStream(file)) {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", null);
			xml.startTag(null, "history");
			for (Object entry : navigator.getAudioQueue()) {
				// Every queue entry must be a BaseFragment, as each one is cast here.
				BaseFragment item = (BaseFragment) entry;
				xml.startTag(null, "history-item");
				// Items without a date get no date attribute.
				if (item.hasDate()) {
					xml.attribute(null, "date", AudioQueueStore.createDateFormat().format(item.getDate()));
				}
				ChapterRequest request = item.getRequest();
				// The ref is the share reference, followed by "|" and the verses when the request
				// has any; a share ref R with verses V gives "R|V".
				xml.attribute(null, "ref", request.getShareRef() + (request.hasVerses() ? "|" + request.getVerses() : ""));
				xml.endTag(null, "history-item");
			}
			xml.endTag(null, "history");
			xml.endDocument();
		} catch (IOException e) {
			// Only logged, so the caller is never told whether the save worked.
			Log.e("AB-AppServices", "Could not save the history: " + e.getMessage());
		}
	}

	//------------------
	// books
	//------------------

	/**
	 * Reads the text of the book's files, in their order, from the collection's asset folder and
	 * gives it to the chapter reader, which replaces the book's pages. A file name without an
	 * extension is read as an encoded asset; a file that cannot be read is left out.
	 */
	public void loadChapter (Book book, BookModel model) {
		// Stays null until a file is read, so a book whose files all fail gives SfmReader null
		// rather than an empty string.
		StringBuilder text = null;
		for (MediaLink link : (Iterable<MediaLink>) model.getMediaLinks()) {
			if (link.isActive()) {
				// Builds the path "<book id>/<link name>", where the book id names the asset
				// folder. Inactive links were skipped above and are never read.
				String path = PathUtils.join(book.getId(), link.getName());
				StringBuilder content = mediaFileManager.loadFileContent(path,
						AssetReader.hasNoExtension(link.getName()));
				if (content != null) {
					if (text == null) {
						text = new StringBuilder();
					}
					else if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
						text.append('\n');
					}
					text.append(content);
				}
			}
		}
		// Runs even when nothing could be read, passing null as the text.
		SfmReader.read(model, text != null ? text.toString() : null);
		if (model.isSongBook()) {
			// Song books then get their glossary set from the model's index entries, sorted by
			// text.
			model.setGlossaryEntries(model.getIndexEntries().sortedByText());
		}
	}

	/**
	 * A renderer of the navigator's pages for the app's screens.
	 */
	public ReaderSettings getReaderSettings () {
		// A new ReaderSettings for OutputFormat.APP on every call.
		return new ReaderSettings(navigator, OutputFormat.APP);
	}

	/**
	 * Loads the book's text when it has none yet.
	 */
	public void ensureModelLoaded (Book book, BookModel model) {
		// A book that already has content is not read again, so calling this before every display
		// reads each book once.
		if (!model.hasAnyContent()) {
			loadChapter(book, model);
		}
	}

	//------------------
	// helper methods
	//------------------

	/**
	 * The plain asset "name.xml" when the assets hold it, else the encoded asset "name"; null when
	 * neither is there.
	 */
	private String readXmlAsset (String name) {
		String result = null;
		String plainName = name + XML_EXTENSION;
		StringBuilder text = null;
		// The plain name wins when both exist: "app-definition.xml" is read unencoded and
		// "app-definition" is then never tried.
		if (assetExists(plainName)) {
			text = mediaFileManager.loadFileContent(plainName, false);
		}
		else if (assetExists(name)) {
			text = mediaFileManager.loadFileContent(name, true);
		}
		// A read that gives null text returns null, the same as a missing asset.
		if (text != null) {
			result = text.toString();
		}
		return result;
	}

	/**
	 * Reads the contents screens of the app definition into the navigator's contents config.
	 */
	private void parseContents (String xml) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// A new parser factory on each call; the handler writes the screens into the
			// navigator's contents config.
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)),
					new ContentsXmlHandler(navigator.getContentsConfig()));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			Log.e("AB-AppServices", "Could not read the contents screens: " + e.getMessage());
		}
	}

	private boolean assetExists (String name) {
		boolean result = false;
		try {
			// Lists only the top level of the assets, so the name must be a bare file name at the
			// root. The list is fetched again on every call.
			String[] names = context.getAssets().list("");
			result = names != null && Arrays.asList(names).contains(name);
		} catch (IOException e) {
			// A failed listing counts as absent.
			result = false;
		}
		return result;
	}

	/**
	 * Runs a new BookXmlHandler on the document; each document gets its own handler, as the
	 * handler keeps the document's root element.
	 */
	private boolean parse (String xml) {
		boolean result = false;
		BookXmlHandler handler = new BookXmlHandler();
		// Every handler writes into the same navigator, so the definition and the book collections
		// build up in it one after the other.
		handler.setBook(navigator);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
			// Set only when the parser returns without an exception.
			result = true;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			Log.e("AB-AppServices", "Could not parse XML: " + e.getMessage());
		}
		return result;
	}

	/**
	 * The user's audio player settings, read from the app's preferences.
	 */
	public settings.PlayerSettings getPlayerSettings () {
		// Built fresh on every call from the preferences in the navigator's config.
		return new settings.PlayerSettings(navigator.getConfig().getPreferences());
	}

	/**
	 * Sets up the audio files the book names: those downloaded before get their place on the
	 * device.
	 */
	public void loadAudioSetup (Book book, BookModel model) {
		for (MediaFile file : (Iterable<MediaFile>) model.getAudioFiles()) {
			// The first call here makes the audio controller if it does not exist yet.
			getAudioController().findLocalFile(file, null);
		}
	}

	/**
	 * Records the chapter of the section in the history and saves the history, when the history
	 * is on and the section stands at a page.
	 */
	public void saveSection (ChapterSection section) {
		// ChapterSection.isValid decides whether the section stands at a page. The request is
		// built from the collection id, the book model's label and the page number.
		if (navigator.isHistoryEnabled() && ChapterSection.isValid(section)) {
			navigator.getAudioQueue().addIfNew(new ChapterRequest(section.getBook().getId(),
					section.getBookModel().getLabel(), section.getPage().getNumber()));
			// Runs whether or not addIfNew added anything, so the whole file is rewritten on every
			// valid move.
			saveHistory();
		}
	}
}
