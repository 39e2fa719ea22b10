/*
 * Parses app definitions from strings through BookXmlHandler into a fresh BibleNavigator for the
 * SAB context, then reads the results from its AppSettings. The tests cover which elements set
 * which settings, the defaults left by an empty definition, that elements missing optional parts
 * do not stop the parse, and how expiry is counted from days or from a fixed date.
 */
package app.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import app.bible.navigation.BibleNavigator;
import app.book.xml.BookXmlHandler;
import app.settings2.AppContext;
import app.settings2.AppSettings;
import c8.ExpiryConfig;
import c8.SecurityMode;

public class DefinitionXmlTest {

	/**
	 * Each call builds a new navigator, so settings from one parse never carry into another.
	 */
	private static AppSettings parse(String xml) throws Exception {
		BibleNavigator navigator = new BibleNavigator(AppContext.SAB);
		BookXmlHandler handler = new BookXmlHandler();
		handler.setBook(navigator);
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return navigator.getContext();
	}

	@Test
	public void definitionElementsReachTheSettings() throws Exception {
		AppSettings settings = parse("<app-definition type='sab'>"
				+ "<features type='main'><e name='search' value='true'/><feature name='history' value='false'/></features>"
				+ "<translation-mappings default-lang='en'><tm id='Search_Text_Hint'>"
				+ "<t lang='en'>Search</t><t lang='fr'>Rechercher</t></tm></translation-mappings>"
				+ "<menu-items type='top'><menu-item type='link'/><menu-item type='app-rating'/></menu-items>"
				+ "<menu-items type='bottom'><menu-item type='link'/></menu-items>"
				+ "<security mode='register'><pin>2468</pin></security>"
				+ "<interface-languages><writing-system code='fr' type='interface' enabled='true'/>"
				+ "<writing-system code='en' type='interface' enabled='true'/></interface-languages>"
				+ "</app-definition>");
		// The features element is read both as feature and as its short alias e.
		assertTrue(settings.getAppConfig().getBoolean("search"));
		assertFalse(settings.getAppConfig().getBoolean("history"));
		assertEquals("Rechercher", settings.getTranslations().getText("Search_Text_Hint", "fr"));
		// Menu items are split by the type attribute of their menu-items element: two in top, one
		// in bottom.
		assertEquals(2, settings.getTopMenu().size());
		assertEquals(1, settings.getBottomMenu().size());
		assertEquals(SecurityMode.REGISTER, settings.getSecurity().getMode());
		assertEquals("2468", settings.getSecurity().getPin());
		// Register mode gives the security config a users-database-path setting, which the empty
		// definition below lacks.
		assertTrue(settings.getSecurity().getConfig().hasSetting("users-database-path"));
		assertEquals(2, settings.getInterfaceLanguages().size());
		// With fr listed first among the interface languages, the text locale is fr, not the en
		// default of the translation mappings.
		assertEquals("fr", settings.getTextSettings().getLocale());

		// A definition with no children leaves the defaults: any-device security and no expiry.
		AppSettings open = parse("<app-definition type='sab'/>");
		assertEquals(SecurityMode.ANY_DEVICE, open.getSecurity().getMode());
		assertFalse(open.getSecurity().getConfig().hasSetting("users-database-path"));
		assertFalse(open.getExpiry().isEnabled());
	}

	@Test
	public void elementsWithoutOptionalPartsDoNotStopTheLoading() throws Exception {
		// An empty style and a writing-system element outside interface-languages come before the
		// features, and the features after them are still read.
		AppSettings settings = parse("<app-definition type='sab'>"
				+ "<styles type='app'><style category='text'/></styles>"
				+ "<writing-system code='fr' type='interface' enabled='true'/>"
				+ "<features type='main'><e name='search' value='true'/></features>"
				+ "</app-definition>");
		assertTrue(settings.getAppConfig().getBoolean("search"));
	}

	@Test
	public void expiryCountsDaysFromTheFirstStartOrAFixedDate() throws Exception {
		// With 30 days, the day 30 days after the start is not expired, and the day after that is.
		ExpiryConfig expiry = parse("<app-definition type='sab'><expiry-days value='30'/></app-definition>").getExpiry();
		Calendar start = Calendar.getInstance();
		Calendar day = (Calendar) start.clone();
		day.add(Calendar.DAY_OF_MONTH, 30);
		assertFalse(expiry.isExpired(start, day));
		day.add(Calendar.DAY_OF_MONTH, 1);
		assertTrue(expiry.isExpired(start, day));

		expiry = parse("<app-definition type='sab'><expiry-date value='2030-06-01'/></app-definition>").getExpiry();
		Calendar june = Calendar.getInstance();
		// With a fixed date of 2030-06-01, May 31 is not expired and June 2 is; the same calendar
		// is passed as start and as day.
		june.set(2030, Calendar.MAY, 31);
		assertFalse(expiry.isExpired(june, june));
		june.set(2030, Calendar.JUNE, 2);
		assertTrue(expiry.isExpired(june, june));
	}
}
