/*
 * Plain JUnit checks of the settings model rules. They cover how tabs are numbered and labelled,
 * the defaults, active layout, copying and equality of pane configs, watermark placement and name
 * parsing, and how TextConfig writes digits.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import app.render.LayoutMode;
import core.LabelSource;
import util.Alignment;
import util.Bounds;

public class SettingsRulesTest {

	@Test
	public void tabListNumbersUnnamedTabsWithTheLowestFreeNumber() {
		// Unnamed tabs, whether null or empty, take the lowest free number. Since "2" is added
		// first, the next three become "1", "3" and "4", and no tab is found under "".
		TabList tabs = new TabList();
		tabs.addNamed("2");
		tabs.addNamed(null);
		tabs.addNamed("");
		tabs.addNamed(null);
		assertEquals("1", ((Tab) tabs.get(1)).getName());
		assertEquals("3", ((Tab) tabs.get(2)).getName());
		assertEquals("4", ((Tab) tabs.get(3)).getName());
		assertEquals(tabs.get(0), tabs.findTab("2"));
		assertNull(tabs.findTab(""));
	}

	@Test
	public void tabLabelFallsBackToDefaultThenFirstText() {
		Tab tab = new Tab("main");
		tab.getLabelSource().add("fr", "Bible");
		// With no default text, a missing language falls back to the first text added. Once a
		// default is added it wins for "en", while "fr" keeps its own text.
		assertEquals("Bible", tab.getLabel("en"));
		tab.getLabelSource().add(LabelSource.DEFAULT_KEY, "Scripture");
		assertEquals("Scripture", tab.getLabel("en"));
		assertEquals("Bible", tab.getLabel("fr"));
	}

	@Test
	public void paneConfigListDefaultsAndCopies() {
		PaneConfigList list = new PaneConfigList();
		assertEquals(3, list.countActive());
		PaneConfig twoPane = list.findConfig(LayoutMode.TWO_PANE);
		assertEquals("true", twoPane.getPreferences().findEntry("link").getValue());
		assertEquals("60", twoPane.getPreferences().findEntry("size-portrait").getValue());

		// Turning off single pane moves findActiveLayout to TWO_PANE, but getLayout still returns
		// SINGLE_PANE, so getLayout does not follow the active flags.
		list.findConfig(LayoutMode.SINGLE_PANE).setActive(false);
		assertEquals(LayoutMode.TWO_PANE, list.findActiveLayout());
		assertEquals(LayoutMode.SINGLE_PANE, list.getLayout());
		assertFalse(list.isActiveLayout(LayoutMode.SINGLE_PANE));

		twoPane.getAttributes().addAttribute("book", "JHN");
		PaneConfigList copy = new PaneConfigList(list);
		assertEquals(list, copy);
		// Changing the copy makes the two lists unequal, so the copy does not share its
		// preferences with the original.
		copy.findConfig(LayoutMode.TWO_PANE).getPreferences().setInt("size-portrait", 50);
		assertNotEquals(list, copy);
	}

	@Test
	public void watermarkPositionsKeepTheirMargins() {
		// With 1000 by 800 and a 200 by 100 mark, top right gives x = 1000-200-10 = 790 and y = 8.
		// Bottom centre gives x = (1000-200)/2 = 400 and y = 800-100-8 = 692.
		Bounds topRight = WatermarkPosition.computePosition(WatermarkPosition.TOP_RIGHT, 1000, 800, 200, 100, 1);
		assertEquals(790, topRight.x);
		assertEquals(8, topRight.y);
		Bounds bottomCentre = WatermarkPosition.computePosition(WatermarkPosition.BOTTOM_CENTRE, 1000, 800, 200, 100, 1);
		assertEquals(400, bottomCentre.x);
		assertEquals(692, bottomCentre.y);
		assertEquals(WatermarkPosition.BOTTOM_RIGHT, WatermarkPosition.fromValue("bottom-right"));
		// fromValue is case-sensitive, so a capitalised name matches nothing.
		assertNull(WatermarkPosition.fromValue("Bottom-Right"));
	}

	@Test
	public void textConfigWritesNumbersInItsNumeralSystem() {
		TextConfig config = new TextConfig();
		assertEquals("3:16", config.formatText("3:16"));
		// Parsing "arabic" switches to Arabic-Indic digits while keeping the colon, so 3:16
		// becomes U+0663:U+0661U+0666. The text stays left-to-right.
		config.setAlignment(Alignment.parse("arabic"));
		assertEquals("\u0663:\u0661\u0666", config.formatText("3:16"));
		assertFalse(config.isRightToLeft());
	}
}
