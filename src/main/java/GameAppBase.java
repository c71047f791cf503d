/*
 * MIDlet entry point: the constructor stores itself in the static instance and builds the
 * MainCanvas, startApp shows the canvas and starts its thread, and pauseApp and destroyApp stop
 * that thread and the current screen's MIDI.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameAppBase extends MIDlet {
	
	// 视图
	public MainCanvas canvas;
	
	// 用于供应用程序控制
	public static GameAppBase instance;

	public GameAppBase(){
		instance = this;
		canvas = new MainCanvas(this);
		canvas.resumed = true;
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stopThread();
		MainCanvas.currentScreen.stopMidi();
		canvas = null;
		notifyDestroyed();
	}

	protected void pauseApp() {
		canvas.stopThread();
		MainCanvas.currentScreen.stopMidi();
		notifyPaused();
		canvas.hideNotify();
	}

	protected void startApp() {
		if (canvas == null) { canvas = new MainCanvas(this); }
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread(); //启动线程
	}
}
