package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SyncDatabaseHolderTest {

	@Test
	public void withoutDatabaseCallsReportAnError() {
		SyncDatabaseHolder holder = new SyncDatabaseHolder() {
			@Override
			public SyncDatabase getDatabase() {
				return null;
			}
		};
		String[] heard = new String[2];
		holder.signIn(new ActionCallback() {
			@Override
			public void onResult(String status, String error) {
				heard[0] = status;
				heard[1] = error;
			}

			@Override
			public void onComplete() {
			}
		});
		assertNull(heard[0]);
		assertEquals("Unable to sign in: database is not enabled.", heard[1]);
		assertFalse(holder.isSignedIn());
		assertNull(holder.getUserName());
		holder.closeDatabase();
	}
}
