/*
 * Drives the game's front end through GameDriver one key or frame at a time, checking the main
 * menu, help, about, sound options, the more-games item, exit confirmation, pause and resume, and
 * the empty save list by the current screen's state number and cursor. Each test boots a fresh
 * driver, and most walk the boot path (sound prompt, intro, menu) before picking an item. One test
 * loads the font class through a loader whose resource streams deliver at most 100 bytes a read,
 * and compares its glyph bytes with the font file read whole.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class FrontEndTest {

	GameDriver d;
	GameEngine menu;

	@Before
	public void boot() throws Exception {
		d = GameDriver.boot();
		menu = d.canvas.gameEngine;
	}

	/** Boot to the main menu, answering the sound prompt with the given key. */
	void toMenu(int soundKey) {
		assertTrue(d.until(menu, 6, 100));
		d.press(soundKey);
		assertEquals(-7, d.state());
		assertTrue(d.until(menu, 7, 400));
		d.press(GameDriver.OK);
		assertTrue(d.until(menu, 1, 200));
	}

	/**
	 * Moves only downward, so an item above the cursor is reached through the wrap from the last
	 * item back to 0.
	 */
	void pick(int item) {
		while (menu.cursor != item) d.press(GameDriver.DOWN);
		d.press(GameDriver.OK);
	}

	@Test
	public void startGoesThroughTheIntroToTheMenuWhoseCursorWraps() {
		toMenu(GameDriver.BACK);
		assertFalse(Screen.soundEnabled);
		assertEquals(0, menu.cursor);
		// UP on item 0 wraps to the last item, 6, and DOWN wraps back to 0.
		d.press(GameDriver.UP);
		assertEquals(6, menu.cursor);
		d.press(GameDriver.DOWN);
		assertEquals(0, menu.cursor);
	}

	@Test
	public void okOnTheSoundPromptTurnsSoundOn() {
		toMenu(GameDriver.OK);
		assertTrue(Screen.soundEnabled);
	}

	@Test
	public void helpTurnsTopicsAndReturnsOnItsItem() {
		toMenu(GameDriver.BACK);
		pick(4);
		assertEquals(2, d.state());
		// On the help screen RIGHT and LEFT turn topics through menu.cursor, which wraps between 0
		// and 1 here; BACK puts the cursor back on Help (4).
		d.press(GameDriver.RIGHT);
		assertEquals(1, menu.cursor);
		d.press(GameDriver.RIGHT);
		assertEquals(0, menu.cursor);
		d.press(GameDriver.LEFT);
		assertEquals(1, menu.cursor);
		d.press(GameDriver.BACK);
		assertEquals(1, d.state());
		assertEquals(4, menu.cursor);
	}

	@Test
	public void aboutShowsItsLinesAndReturns() {
		toMenu(GameDriver.BACK);
		pick(5);
		assertEquals(4, d.state());
		d.frames(3);
		d.press(GameDriver.OK);
		assertEquals(1, d.state());
	}

	@Test
	public void soundOptionsToggleAndApply() {
		toMenu(GameDriver.OK);
		pick(3);
		assertEquals(5, d.state());
		d.press(GameDriver.RIGHT);
		d.press(GameDriver.OK);
		assertFalse(Screen.soundEnabled);
		assertEquals(1, d.state());
		assertEquals(3, menu.cursor);
		// The second round presses LEFT twice before OK to turn sound back on, which also leaves
		// music 0 chosen.
		d.press(GameDriver.OK);
		d.press(GameDriver.LEFT);
		d.press(GameDriver.LEFT);
		d.press(GameDriver.OK);
		assertTrue(Screen.soundEnabled);
		assertEquals(0, Screen.currentMusic);
		assertEquals(1, d.state());
	}

	@Test
	public void moreGamesRequestsTheAddressAndEnds() {
		// The address request is expected as an emulator message, possibly some frames after the
		// exit request, so up to 50 frames run before the check.
		final Vector shown = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				shown.addElement(title + " " + text);
			}
		});
		toMenu(GameDriver.BACK);
		pick(2);
		assertTrue(d.canvas.exitRequested);
		assertTrue(d.canvas.thread == null);
		for (int k = 0; k < 50 && shown.isEmpty(); k++) d.frame();
		assertTrue(shown.toString(), shown.toString().indexOf("http://wap.portal.example/?from=game") >= 0);
	}

	@Test
	public void exitAsksFirstThenCloses() {
		toMenu(GameDriver.BACK);
		pick(6);
		// State 14 is the exit prompt: OK dismisses it to the menu, BACK leads to state -8, and a
		// second BACK requests exit and clears the canvas thread.
		assertEquals(14, d.state());
		d.press(GameDriver.OK);
		assertEquals(1, d.state());
		d.press(GameDriver.OK);
		assertEquals(14, d.state());
		d.press(GameDriver.BACK);
		assertEquals(-8, d.state());
		d.press(GameDriver.BACK);
		assertTrue(d.canvas.exitRequested);
		assertTrue(d.canvas.thread == null);
	}

	@Test
	public void interruptionWaitsForAKeyAndResumes() {
		toMenu(GameDriver.BACK);
		d.press(GameDriver.DOWN);
		// The first key after pauseApp only resumes; it does not move the cursor, which stays 1
		// until the next DOWN.
		d.app.pauseApp();
		assertFalse(d.canvas.resumed);
		d.frames(5);
		d.press(GameDriver.DOWN);
		assertTrue(d.canvas.resumed);
		assertEquals(1, d.state());
		assertEquals(1, menu.cursor);
		d.press(GameDriver.DOWN);
		assertEquals(2, menu.cursor);
	}

	/** Defines GlyphFont itself and hands out resources at most 100 bytes a read, as a packed resource may. */
	static class PiecemealLoader extends ClassLoader {
		PiecemealLoader() {
			super(FrontEndTest.class.getClassLoader());
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.equals("GlyphFont")) return super.loadClass(name, resolve);
			try {
				InputStream in = getParent().getResourceAsStream("GlyphFont.class");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The class bytes come from the parent byte by byte; the capped stream wraps only
				// what this loader hands out.
				for (int b = in.read(); b >= 0; b = in.read()) out.write(b);
				return defineClass(name, out.toByteArray(), 0, out.size());
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}

		public InputStream getResourceAsStream(String name) {
			return new FilterInputStream(super.getResourceAsStream(name)) {
				// FilterInputStream.read(byte[]) goes through this method, so both array reads are
				// capped at 100 bytes.
				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 100));
				}
			};
		}
	}

	@Test
	public void theFontIsReadWholeFromAStreamThatDeliversItInPieces() throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/f.dat"));
		// The file starts with an unsigned 16-bit glyph count, 24 bytes a glyph; a count of 100
		// gives 2400 bytes, which the capped stream delivers in at least 24 reads.
		byte[] glyphs = new byte[in.readUnsignedShort() * 24];
		in.readFully(glyphs);
		Class<?> font = new PiecemealLoader().loadClass("GlyphFont");
		Field data = font.getDeclaredField("glyphData");
		data.setAccessible(true);
		assertArrayEquals(glyphs, (byte[]) data.get(font.newInstance()));
	}

	@Test
	public void continueWithNoSaveShowsEmptySlots() {
		toMenu(GameDriver.BACK);
		pick(1);
		assertEquals(3, d.state());
		// On a fresh record store each slot reports level -1; OK on an empty slot stays in state
		// 3, and UP from slot 0 wraps to 2.
		for (int slot = 0; slot < 3; slot++) assertEquals(-1, Screen.slotHeroLevels[slot]);
		d.press(GameDriver.OK);
		assertEquals(3, d.state());
		d.press(GameDriver.UP);
		assertEquals(2, menu.selectedSlot);
		d.press(GameDriver.BACK);
		assertEquals(1, d.state());
		assertEquals(1, menu.cursor);
	}
}
