/*
 * Tests how VerseTextFormatter fills the text of a chapter's audio timings from verse items,
 * splitting a verse at the separators held in the settings' title string.
 */
package app.format;

import static org.junit.Assert.assertEquals;

import java.util.EnumSet;

import org.junit.Test;

import app.bible.navigation.BookModel;
import app.bible.navigation.Chapter;
import app.bible.navigation.EditSession;
import app.bible.navigation.Phrase;
import app.bible.navigation.Ref;
import app.markers.Index;
import j8.FontStyle;
import styles.ItemKind;

public class VerseTextFormatterTest {

	@Test
	public void phraseTimingsGetTheWordsBetweenTheTitlesSeparators() {
		Index markers = new Index();
		// Registers "v" as a verse-number character style, the kind of marker the verse items use.
		markers.add("v", FontStyle.CHARACTER_STYLE, EnumSet.of(ItemKind.VERSE_NUMBER));
		EditSession page = new EditSession(0, 1);
		page.addTextItem(new Ref("v", "1 In the beginning, God created the heavens"));
		page.addTextItem(new Ref("v", "2 And the earth was empty."));
		Chapter audio = new Chapter();
		page.setChapter(audio);
		// Timings 1a and 1b share verse 1, so its text is split at the comma; timing 2 takes the
		// whole of verse 2.
		audio.getTimings().add(new Phrase("1a", 0));
		audio.getTimings().add(new Phrase("1b", 1500));
		audio.getTimings().add(new Phrase("2", 3000));
		FormatSettings settings = new FormatSettings();
		settings.setTitle(",");
		settings.setEnabledOverride(true);

		new VerseTextFormatter(settings, markers).applyFormatting(new BookModel(), page);

		// The comma stays with the first part and the space after it is dropped from the second;
		// the verse number is part of neither.
		assertEquals("In the beginning,", audio.getTimings().get(0).getText());
		assertEquals("God created the heavens", audio.getTimings().get(1).getText());
		// A whole-verse timing gets all the verse's text
		assertEquals("And the earth was empty.", audio.getTimings().get(2).getText());
	}

	@Test
	public void theSpaceMarkerMakesEachWordAPhrase() {
		Index markers = new Index();
		markers.add("v", FontStyle.CHARACTER_STYLE, EnumSet.of(ItemKind.VERSE_NUMBER));
		EditSession page = new EditSession(0, 1);
		page.addTextItem(new Ref("v", "1 In the beginning"));
		Chapter audio = new Chapter();
		page.setChapter(audio);
		audio.getTimings().add(new Phrase("1a", 0));
		audio.getTimings().add(new Phrase("1b", 500));
		audio.getTimings().add(new Phrase("1c", 1000));
		FormatSettings settings = new FormatSettings();
		// Adding "\s" makes a space a separator too, so the three timings get the verse's three
		// words.
		settings.setTitle(", \\s");
		settings.setEnabledOverride(true);

		new VerseTextFormatter(settings, markers).applyFormatting(new BookModel(), page);

		assertEquals("In", audio.getTimings().get(0).getText());
		assertEquals("the", audio.getTimings().get(1).getText());
		assertEquals("beginning", audio.getTimings().get(2).getText());
	}
}
