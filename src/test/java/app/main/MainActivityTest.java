/*
 * Drives MainActivity under Robolectric to check what the app definition makes its first screen
 * show: the drawer's items, the reader's bottom bar, and the gates that security and expiry
 * settings put in front of the reader. Each test may first merge an extra definition snippet
 * through define, then build the activity through start, so every lookup by fragment tag happens
 * after posted work has run. The drawer's item count is the common sign of whether the reader was
 * let through: it stays zero while any gate is showing. hasText searches a dialog's view tree for
 * its message.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.xml.sax.InputSource;

import app.R;
import app.access.AccessApp;
import app.book.xml.BookXmlHandler;
import app.fragments.ContentsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Reads more of an app definition into the loaded one, as the app's loader does. */
	private static void define(String xml) throws Exception {
		BookXmlHandler handler = new BookXmlHandler();
		// The handler writes into the application's host object rather than a new one, so an
		// activity started after this call reads the snippet's settings along with the rest of the
		// definition.
		handler.setBook(((AccessApp) RuntimeEnvironment.getApplication()).getAppHost());
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
	}

	private static MainActivity start() {
		// setup() takes the activity through create, start, resume and first layout; idling the
		// main looper afterwards runs the work those steps posted, so fragments and dialogs can be
		// looked up by tag at once.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static Menu drawer(MainActivity activity) {
		return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
	}

	@Test
	public void startShowsTheDrawerItemsOfTheDefinition() {
		MainActivity activity = start();
		// Without define, only the shipped definition applies, and it gives one drawer item.
		assertEquals(1, drawer(activity).size());
		assertEquals("About this app", drawer(activity).getItem(0).getTitle().toString());
		assertEquals("Scripture Reader", activity.getTitle().toString());

		// the action bar's home button toggles the drawer
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

		// the drawer's link opens its address
		assertTrue(drawer(activity).performIdentifierAction(1000, 0));
		// Robolectric records the started intent instead of launching it, so the link is checked
		// as an ACTION_VIEW request for its address rather than as a screen of the app.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/about", view.getDataString());
	}

	@Test
	public void readerShowsTheBottomBarWhoseContentsItemOpensTheContents() throws Exception {
		define("<app-definition type='sab'><menu-items type='bottom'>"
				+ "<menu-item type='book'><title><translation lang='en'>Read</translation></title></menu-item>"
				+ "<menu-item type='contents'><title><translation lang='en'>Contents</translation></title></menu-item>"
				+ "</menu-items></app-definition>");
		MainActivity activity = start();
		// The bar lives in the reader fragment's view, so the search starts there rather than at
		// the activity's root.
		BottomNavigationView bar = ReaderScreen.find(ReaderScreen.reader(activity).getView(), BottomNavigationView.class);
		assertNotNull(bar);
		assertEquals("Contents", bar.getMenu().getItem(1).getTitle().toString());

		// The test expects selecting 5001 to open the contents; idling runs the fragment
		// replacement before the container is checked.
		bar.setSelectedItemId(5001);
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ContentsFragment);
	}

	@Test
	public void accessCodeGateRefusesAWrongCode() throws Exception {
		// The device id is fixed before start so every run begins from the same value.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "4a5b6c7d8e9f0a1b");
		define("<app-definition type='sab'><security mode='code-required'/></app-definition>");
		MainActivity activity = start();

		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Input-Access-Code");
		assertNotNull(dialog);
		assertEquals(0, drawer(activity).size());
		// The dialog fragment's views sit in its own window, not the activity's, so lookups go
		// through that window's decor view.
		View root = ((DialogFragment) dialog).getDialog().getWindow().getDecorView();
		EditText code = root.findViewById(R.id.access_code_input);
		code.setText("123456");
		root.findViewById(R.id.access_code_ok).performClick();
		ShadowLooper.idleMainLooper();
		// A wrong code leaves the gate open, the drawer empty and the activity running, so the
		// user can try again.
		assertTrue(((DialogFragment) dialog).getDialog().isShowing());
		assertEquals(0, drawer(activity).size());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void calculatorModeOffersNoScreenUntilItsCodeIsEntered() throws Exception {
		define("<app-definition type='sab'><security mode='calculator'><pin>12+3</pin></security></app-definition>");
		MainActivity activity = start();
		RoboMenu menu = new RoboMenu(activity);
		// False from onCreateOptionsMenu keeps the menu from being shown, so while the calculator
		// is up the app offers no screen.
		assertFalse(activity.onCreateOptionsMenu(menu));
		assertFalse(menu.hasVisibleItems());

		View calculator = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Calculator").getView();
		// The presses type the characters of the pin in order and then press equals.
		for (int key : new int[] { R.id.calc_key_1, R.id.calc_key_2, R.id.calc_key_add, R.id.calc_key_3, R.id.calc_key_equals }) {
			calculator.findViewById(key).performClick();
		}
		// Advances the looper clock by 400 ms as well as idling, so work the calculator posted
		// with a delay runs too.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		// A fresh menu is needed because the first one was filled while the gate was still up.
		menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(menu.findItem(R.id.menu_search).isVisible());
	}

	@Test
	public void registrationIsAskedUntilTheUserIsRegistered() throws Exception {
		define("<app-definition type='sab'><security mode='register'/></app-definition>");
		MainActivity activity = start();
		Fragment form = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register");
		assertNotNull(form);
		assertEquals(0, drawer(activity).size());
		// The registration form hides the action bar as well as leaving the drawer empty.
		assertFalse(activity.getSupportActionBar().isShowing());

		// submitting the form leaves the reader with its bar and no loading dialog
		form.getView().findViewById(R.id.user_form_primary).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, drawer(activity).size());
		assertTrue(activity.getSupportActionBar().isShowing());
		// Every dialog shown during the test, including any loading dialog, must be closed by now.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}

		// The registration outlives the activity, so a second start in the same test skips the
		// form.
		activity = start();
		assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register"));
	}

	@Test
	public void expiredDefinitionShowsItsExpiryMessage() throws Exception {
		define("<app-definition type='sab'><expiry stop-on-expiry='false'><filename>This trial has ended.</filename></expiry>"
				+ "<expiry-date value='2001-01-01'/></app-definition>");
		MainActivity activity = start();
		Fragment message = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
		assertNotNull(message);
		View root = ((DialogFragment) message).getDialog().getWindow().getDecorView();
		// With stop-on-expiry false, the text in the filename element is what the expiry dialog
		// shows.
		assertTrue(hasText(root, "This trial has ended."));
	}

	@Test
	public void expiryThatStopsTheAppClosesItOnlyThroughItsMessage() throws Exception {
		define("<app-definition type='sab'><expiry stop-on-expiry='true'><filename>This trial has ended.</filename></expiry>"
				+ "<expiry-date value='2001-01-01'/></app-definition>");
		MainActivity activity = start();
		DialogFragment message = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
		// With stop-on-expiry true, neither the reader nor the drawer items are built behind the
		// message.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("Fragment-Reader"));
		assertEquals(0, drawer(activity).size());
		// Back does not dismiss the message or finish the activity; only the positive button
		// closes the app.
		message.getDialog().onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(message.getDialog().isShowing());
		assertFalse(activity.isFinishing());

		((androidx.appcompat.app.AlertDialog) message.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());

		// a later start closes at once, with no gate or reader behind it
		activity = start();
		// The stopped state outlives the first activity, so a new start finishes immediately.
		assertTrue(activity.isFinishing());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("Fragment-Reader"));
	}

	/**
	 * Depth-first search that compares each TextView's whole text exactly and returns at the first
	 * match; false when no TextView in the tree matches.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
