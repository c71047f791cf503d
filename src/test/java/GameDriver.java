import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game as GameAppBase builds it, inside MicroEmulator without a window, one frame at a
 * time: keys go in through the canvas, each frame is updated and painted into a 240x320 image.
 */
public class GameDriver {

	/** Key codes after MainCanvas.mapKey. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7, INFO = 51;

	/** A MIDlet that only brings up the emulator's MIDP context. */
	public static class Host extends MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) {}
	}

	private static boolean emulatorUp;

	final GameAppBase app;
	final MainCanvas canvas;
	final Image screen = Image.createImage(240, 320);

	private GameDriver() {
		GameConstants.startEvents.removeAllElements();
		app = new GameAppBase();
		canvas = app.canvas;
		// the statics a fresh program starts with (all tests share one JVM): party, gold, bag, scene, pause
		canvas.gameScreen.resetParty();
		java.util.Arrays.fill(Screen.partyOrder, (short) 0);
		GameScreen.currentEvent = -1;
		GameScreen.scriptPos = 0;
		GameScreen.scriptDone = false;
		GameScreen.facingNpc = null;
		Screen.paused = false;
	}

	/** A new game program on a fresh record store. */
	static GameDriver boot() throws Exception {
		if (!emulatorUp) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", Host.class.getName()});
			emulatorUp = true;
		}
		String[] stores = RecordStore.listRecordStores();
		for (int k = 0; stores != null && k < stores.length; k++) RecordStore.deleteRecordStore(stores[k]);
		return new GameDriver();
	}

	Screen engine() {
		return MainCanvas.currentScreen;
	}

	int state() {
		return MainCanvas.currentScreen.screenId;
	}

	void frame() {
		canvas.update();
		Graphics g = screen.getGraphics();
		canvas.paint(g);
	}

	void frames(int n) {
		for (int k = 0; k < n; k++) frame();
	}

	void press(int key) {
		canvas.keyPressed(key);
		frame();
		canvas.keyReleased(key);
		frame();
	}

	/** Runs frames until the current screen is the given one in the given state, at most limit frames. */
	boolean until(Screen engine, int state, int limit) {
		for (int k = 0; k < limit; k++) {
			if (MainCanvas.currentScreen == engine && engine.screenId == state) return true;
			frame();
		}
		return MainCanvas.currentScreen == engine && engine.screenId == state;
	}

	/** From boot to the main menu, sound off. */
	void toMenu() {
		GameEngine menu = canvas.gameEngine;
		until(menu, 6, 100);
		press(BACK);
		until(menu, 7, 400);
		press(OK);
		if (!until(menu, 1, 200)) throw new IllegalStateException("no main menu");
	}

	/** From boot through New game to the first map, the hero standing. */
	GameScreen newGame() {
		toMenu();
		press(OK);
		if (!until(canvas.gameScreen, 0, 200)) throw new IllegalStateException("no map");
		return canvas.gameScreen;
	}

	/** Holds a direction for the given number of frames, then lets go. */
	void hold(int key, int n) {
		canvas.keyPressed(key);
		frames(n);
		canvas.keyReleased(key);
		frames(2);
	}

	void save(String path) throws Exception {
		ImageIO.write((BufferedImage) ((J2SEMutableImage) screen).getImage(), "png", new File(path));
	}
}
