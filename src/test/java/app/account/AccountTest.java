/*
 * Robolectric tests of the account flow through MainActivity: signing up, out and in, refused
 * passwords, changing a password, deleting an account, and records kept per user in the sync
 * store. Helpers press views by id and idle the main looper after each press, so posted work and
 * fragment changes finish before the next lookup. Other helpers call the app's SyncDatabase
 * directly. They collect what its callbacks deliver into a local array or list, which is read once
 * the looper is idle.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.R;
import app.access.AccessApp;
import app.access.ViewIds;
import app.main.MainActivity;
import app.main.ReaderScreen;
import app.model.UserProfile;
import app.sync.ActionCallback;
import app.sync.ItemCallback;
import app.sync.SyncDatabase;
import app.sync.SyncDatabaseHolder;
import app.sync.UserRecord;
import app.sync.UserRecordList;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Every helper and test reaches the same SyncDatabase through the application object, so an
	 * account saved in one step is seen by the next.
	 */
	private static SyncDatabase db() {
		return ((AccessApp) RuntimeEnvironment.getApplication()).getSyncDatabase();
	}

	/** The app signed out, showing the account home that its menu opens. */
	private static MainActivity accountHome() {
		db().close();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The menu item must be handled or the test fails here; idling then lets the account
		// screen's transaction commit before its views are looked up.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_account)));
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static MainActivity home() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// onLogout is called directly rather than through the menu, and idling lets whatever it
		// posts finish before the test presses buttons.
		activity.onLogout();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static void type(MainActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		// Without this idle, work the click posts would not have run when the next view is looked
		// up or typed into.
		ShadowLooper.idleMainLooper();
	}

	private static void signUp(MainActivity activity, String name, String email, String password) {
		// The same button id is pressed twice: this press opens the form, and the press after the
		// fields submits it.
		click(activity, ViewIds.signUpButton);
		type(activity, ViewIds.nameEditText, name);
		type(activity, ViewIds.emailEditText, email);
		type(activity, ViewIds.passwordEditText, password);
		// The confirmation always repeats the password, so a mismatch never causes a refusal here.
		type(activity, ViewIds.confirmPasswordEditText, password);
		click(activity, ViewIds.signUpButton);
	}

	/** Signs in through the app's database: the error code, or "" once signed in. */
	private static String signIn(String email, String password) {
		// A one-element array lets the anonymous callback write the result; it stays null if
		// neither callback runs before the looper is idle.
		final String[] result = {null};
		db().storeItem(email, password, new ActionCallback() {
			@Override
			public void onResult(String status, String error) {
				result[0] = status;
			}

			@Override
			public void onComplete() {
				result[0] = "";
			}
		});
		ShadowLooper.idleMainLooper();
		return result[0];
	}

	/** The records under the path of the app's sync store whose child is in the range. */
	private static List<UserRecord> records(String path, String child, String from, String to) {
		// Stays empty if onItems has not been delivered by the time the looper is idle.
		final List<UserRecord> found = new ArrayList<>();
		db().readItems(path, child, from, to, true, new ItemCallback() {
			@Override
			public void onItem(String action, String jsonValue) {
			}

			@Override
			public void onItems(UserRecordList list) {
				found.addAll(list);
			}
		});
		ShadowLooper.idleMainLooper();
		return found;
	}

	private static String shownMessage(MainActivity activity) {
		Fragment message = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
		// Failing here, rather than on a null dialog below, names the missing message fragment.
		assertNotNull(message);
		View root = ((DialogFragment) message).getDialog().getWindow().getDecorView();
		return ((TextView) root.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void signUpShowsTheNameAndEmailOnTheAccountHome() {
		MainActivity activity = accountHome();
		signUp(activity, "Ann Lee", "ann@example.org", "secret1");

		assertEquals("Ann Lee", ((TextView) activity.findViewById(ViewIds.userNameText)).getText().toString());
		assertEquals("ann@example.org", ((TextView) activity.findViewById(ViewIds.userEmailText)).getText().toString());
		assertTrue(activity.isSignedIn());

		// Signing out asks for confirmation; its positive button must be pressed and the looper
		// idled before the signed-in state changes.
		click(activity, ViewIds.signOutButton);
		DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isSignedIn());
		// The first press opens the sign-in form and the second press, after typing, submits it,
		// as in signUp.
		click(activity, ViewIds.signInButton);
		type(activity, ViewIds.emailEditText, "ann@example.org");
		type(activity, ViewIds.passwordEditText, "secret1");
		click(activity, ViewIds.signInButton);
		assertTrue(activity.isSignedIn());
	}

	@Test
	public void aShortPasswordAndAWrongPasswordAreRefused() {
		MainActivity activity = accountHome();
		// "abc12" has five characters, one short of the six the message asks for, so the form
		// refuses it.
		signUp(activity, "Bo Chen", "bo@example.org", "abc12");
		assertEquals("Enter a password of at least 6 characters.", shownMessage(activity));

		// The account is written straight into the database, so a fresh account home can try it
		// with a different password.
		db().saveItem("cy@example.org", "secret1", null);
		activity = accountHome();
		click(activity, ViewIds.signInButton);
		type(activity, ViewIds.emailEditText, "cy@example.org");
		type(activity, ViewIds.passwordEditText, "secret2");
		click(activity, ViewIds.signInButton);
		assertEquals("The email address or password is incorrect.", shownMessage(activity));
	}

	@Test
	public void aChangedPasswordSignsInAndADeletedAccountNoLonger() {
		// Idling after saveItem lets the stored account exist before the activity is built.
		db().saveItem("eve@example.org", "secret1", null);
		ShadowLooper.idleMainLooper();
		MainActivity activity = home();
		click(activity, ViewIds.changePasswordButton);
		type(activity, ViewIds.currentPasswordInput, "secret1");
		type(activity, ViewIds.newPasswordInput, "secret9");
		type(activity, ViewIds.confirmPasswordInput, "secret9");
		click(activity, ViewIds.changePasswordButton);
		// The old password now yields the wrong-password code and the new one signs in, which
		// shows the change was stored.
		assertEquals("ERROR_WRONG_PASSWORD", signIn("eve@example.org", "secret1"));
		assertEquals("", signIn("eve@example.org", "secret9"));

		click(activity, ViewIds.changeProfileButton);
		click(activity, ViewIds.deleteAccountButton);
		type(activity, ViewIds.passwordInput, "secret9");
		click(activity, ViewIds.confirmDeleteButton);
		// After deletion, the same email and password yield the user-not-found code instead of
		// signing in.
		assertEquals("ERROR_USER_NOT_FOUND", signIn("eve@example.org", "secret9"));
	}

	@Test
	public void aSignedInUsersRecordIsSavedAndQueriedUnderTheirId() {
		db().saveItem("dee@example.org", "secret1", null);
		ShadowLooper.idleMainLooper();
		// Only getDatabase is overridden, so the holder works on the app's shared database.
		SyncDatabaseHolder holder = new SyncDatabaseHolder() {
			@Override
			public SyncDatabase getDatabase() {
				return db();
			}
		};
		String uid = holder.getUserName();
		UserProfile note = new UserProfile();
		note.put("date", "2024-05-02");
		note.put("text", "John 3:16");
		holder.addUser(uid, note, null);
		ShadowLooper.idleMainLooper();

		// The range spans the stored date, so exactly one record comes back, named by the note's
		// key and carrying its text.
		List<UserRecord> found = records(uid, "date", "2024-05-01", "2024-05-31");
		assertEquals(1, found.size());
		assertEquals(note.getKey(), found.get(0).getName());
		assertEquals("John 3:16", found.get(0).getItems().get("text"));
		assertTrue(holder.isSignedIn());
	}

	@Test
	public void aSignedInUsersHighlightAndBookmarkAreKeptUnderTheUsersPathAndReadBackWhenTheySignIn() {
		db().saveItem("gus@example.org", "secret1", null);
		ShadowLooper.idleMainLooper();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Verse 2 is selected, the highlight button pressed and the view tagged 2 chosen; the
		// shown page later marks verse 2 with class hlp2.
		ReaderScreen.select(activity, "2");
		View reader = ReaderScreen.reader(activity).getView();
		ReaderScreen.button(reader, R.drawable.ic_highlight).performClick();
		reader.findViewWithTag(2).performClick();
		ReaderScreen.select(activity, "2");
		// Selecting verse 2 again before the bookmark button marks the same verse a second way,
		// giving two stored records.
		ReaderScreen.button(reader, R.drawable.ic_bookmark).performClick();
		// Marks are read back from this per-user path of the sync store, filtered on the verse
		// child.
		String marks = "/users/" + db().getUserName() + "/annotations";
		List<UserRecord> stored = records(marks, "verse", "", "\uf8ff");
		assertEquals(2, stored.size());
		assertEquals("RUT", stored.get(0).getItems().get("book"));

		// a new device: no marks in the local table; the user signs in
		((AccessApp) RuntimeEnvironment.getApplication()).getDatabase().getWritableDatabase().delete("annotations", null, null);
		activity = accountHome();
		click(activity, ViewIds.signInButton);
		type(activity, ViewIds.emailEditText, "gus@example.org");
		type(activity, ViewIds.passwordEditText, "secret1");
		click(activity, ViewIds.signInButton);
		// After signing in, a newly built activity's page shows both marks again although the
		// local table was emptied, so they came from the user's store.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		String html = ReaderScreen.shownPage(activity);
		assertTrue(html, html.contains("<div id=\"2\" class=\"txs seltxt hlp2\">"));
		assertTrue(html, html.contains("<span id=\"bookmarks2\"><span id=\"bookmark0\">"));

		// the highlight taken off here goes from the user's store too, and the bookmark stays
		ReaderScreen.select(activity, "2");
		reader = ReaderScreen.reader(activity).getView();
		ReaderScreen.button(reader, R.drawable.ic_highlight).performClick();
		// Choosing the view tagged 0 takes the highlight off: one record remains, with colour 0,
		// and the reopened page shows verse 2 without hlp2 but with its bookmark.
		reader.findViewWithTag(0).performClick();
		stored = records(marks, "verse", "", "\uf8ff");
		assertEquals(1, stored.size());
		assertEquals(0, ((Number) stored.get(0).getItems().get("color")).intValue());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		html = ReaderScreen.shownPage(activity);
		assertTrue(html, html.contains("<div id=\"2\" class=\"txs seltxt\">"));
		assertTrue(html, html.contains("<span id=\"bookmarks2\"><span id=\"bookmark0\">"));
	}
}
