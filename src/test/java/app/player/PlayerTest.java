package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.audio.download.Bookmark;

public class PlayerTest {

	@Test
	public void playlistMovesThroughItsTracksAndCountsElapsedTime() {
		Player player = new Player();
		assertFalse(player.isActive());
		Bookmark first = player.addBookmark();
		first.setDuration(90000L);
		Bookmark second = player.addBookmark();

		assertSame(first, player.activePlayer());
		// as when a track completes: its duration is added and the next one starts there
		player.setElapsed(player.getElapsed() + player.activePlayer().getDuration());
		player.moveToNext();
		player.startAt(player.getElapsed());
		assertSame(second, player.activePlayer());
		assertEquals(90000L, player.getOffset());

		player.moveToNext();
		assertFalse(player.isActive());
		assertNull(player.activePlayer());
		// stays at the end
		player.moveToNext();
		assertEquals(2, player.getCurrentIndex());
		assertTrue(player.hasItems());
	}
}
