/*
 * Runs the game's frame loop on a MIDP canvas: a thread from startThread calls updateGame and a
 * blocking repaint each pass, then sleeps out the rest of frameTime. Startup is spread over
 * frames, one loadStep per updateGame call, loading the save record, fonts and strings, sequence
 * tables, image preloads and sounds until gameReady is set. paint picks one view from shared
 * static flags, drawing through backBuffer when rotated. switchScene only queues a scene, which
 * updateGame swaps in. Progress is saved as one RecordStore record that is read back in the same
 * field order, and a shared text box pages wrapped text.
 */
package unnamed;

import com.ixtatec.jewelq2.JewelQuest2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class QuestCanvas extends InputCanvas implements Runnable
{
	/**
	 * When true, startup step 0 swaps screenWidth and screenHeight, and paint draws each frame
	 * into backBuffer and then copies it rotated onto the real screen; the flag is kept in the
	 * save record.
	 */
	public static boolean rotated = false;
	/**
	 * Picks the rotation used for that copy: 270 degrees when true, 90 when false; also saved.
	 */
	public static boolean mirrored = true;
	/**
	 * Created with the device height as its width and the device width as its height, so it
	 * matches the swapped logical size used in rotated mode.
	 */
	private static Image backBuffer = null;

	/**
	 * Target milliseconds per loop pass, taken from the FRAMETIME property or 83 when that is
	 * missing or not a number.
	 */
	public static int frameTime;
	public static MIDlet midlet;
	public static QuestCanvas instance;

	public static Thread thread;
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Set when a FORCESCREENWIDTH or FORCESCREENHEIGHT property supplied that dimension;
	 * sizeChanged then leaves that dimension unchanged.
	 */
	public static boolean forcedWidth;
	public static boolean forcedHeight;
	public static String appName;

	public static String version;
	public static boolean soundEnabled;
	/**
	 * Asks paint to draw the soft keys again; paint clears it at the end of a frame unless
	 * forceRedraw was set, which keeps it for one more frame.
	 */
	public static boolean needsRepaint;

	/**
	 * One-shot request for paint to fill the whole screen black before the scene; paint resets it.
	 */
	public static boolean clearRequested;
	public static boolean forceRedraw;
	public static boolean suspended;

	/**
	 * hidden stops updateGame and repaint in the run loop. shown and canHide make showNotify and
	 * hideNotify take turns, since each method clears its own guard and sets the other's.
	 */
	public static boolean hidden;
	public static boolean pendingSuspend;
	public static boolean shown;

	public static boolean canHide;
	/**
	 * Soft key ids captured by saveState so restoreState or showNotify can put them back;
	 * showNotify resets them to -1 after restoring.
	 */
	public static int savedSlotA;
	public static int savedSlotB;

	public static boolean readyFlag;
	public static boolean resumeFlag;
	/**
	 * Set by writeRecord when a write fails and saveWarned is still false. While it is set, paint
	 * shows only the error text and updateGame waits for a key, then sets saveWarned so
	 * writeRecord does not raise the screen again.
	 */
	public static boolean saveFailed;
	public static boolean saveWarned;
	public static SoundPlayer soundPlayer;

	public static GameRandom random;
	private boolean cheatArmed;
	/**
	 * Digits collected since arming; entry ends as soon as the value reaches 1000 or more.
	 */
	private int cheatCode;
	public static boolean showMemory;

	/**
	 * Reused text buffers, emptied with setLength(0) before each refill.
	 */
	private StringBuffer memText;
	public static boolean showFps;
	/**
	 * fpsTimer marks the start of the current one-second window and frameCount counts updates
	 * within it; lastFps holds the count of the last finished window and shownFps the value
	 * currently in fpsText, so the text is rebuilt only when it changes.
	 */
	private long fpsTimer;
	private int frameCount;

	private int lastFps;
	private int shownFps;
	private StringBuffer fpsText;
	/**
	 * Once exiting is set, updateGame decrements exitDelay each frame and calls exitGame when it
	 * drops below zero, so a delay of 3 gives calls at 2, 1, 0 and exits on the fourth frame.
	 */
	public boolean exiting;
	public int exitDelay;

	/**
	 * nextScene is the scene queued by switchScene; updateGame moves it into currentScene and
	 * paint draws it in place of currentScene until then.
	 */
	public static GameScene currentScene;
	public static GameScene nextScene;
	public static boolean keepState;
	public static BitmapFont mainFont;
	public static BitmapFont storyFont;
	public static BitmapFont numberFont;

	/**
	 * Font chosen by the last layoutText call; handleTextInput and drawTextPage read it, so
	 * layoutText has to run before them.
	 */
	private static BitmapFont textBoxFont;
	public static boolean gameReady;
	public static StringBuffer playerName;
	public static long hideTime;
	public static boolean pausedFlag;
	public static boolean loadingScreen;
	public static boolean logoScreen;
	public static int menuIndex;
	public static String menuTitle;
	public static boolean menuMode;
	public boolean firstShow;
	public static boolean debugClearLevel;
	public static boolean debugNoMoves;
	public static boolean debugStopTimer;
	public static boolean debugAddItem;
	public static boolean debugTimeOut;
	/**
	 * Startup step run by the next updateGame call; numbers with no case in the switch only
	 * advance, and step 10 sets gameReady.
	 */
	public int loadStep;
	public static boolean loadFinished;
	public static boolean newGame;
	public static boolean gameWon;
	/**
	 * Five high-score entries, with name and score at the same index, written and read in index
	 * order by saveGame and loadGame.
	 */
	public static StringBuffer[] recordNames;
	public static int[] recordScores;
	public static boolean saveLoaded;
	public static boolean flagL;
	public static int volume;
	public static int language;
	/**
	 * Copy of the text shown by the text box; layoutText fills it from the caller's buffer.
	 */
	public static StringBuffer textBuffer;
	/**
	 * Value from getPageOffset for the current pageIndex, passed to drawPage as the page start.
	 */
	private static int textScroll;
	/**
	 * Lines per page, from the box height minus padding divided by the font's line height.
	 */
	private static int lineCount;
	public static int pageIndex;
	public static int textAlign;
	/**
	 * 0 while more pages follow, 1 on the last page, and 2 once handleTextInput sees the confirm
	 * or skip key.
	 */
	public static int choiceState;
	public static int textPadding;
	public static int textLeft;
	public static int textTop;
	public static int textRight;
	/**
	 * imageCache slots for the two markers drawn by drawTextPage: A below the text while more
	 * pages follow, B above it when earlier pages exist.
	 */
	public static int iconIndexA;
	public static int iconIndexB;
	public static boolean textMode;
	public static boolean textWrap;
	public static boolean textCentered;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textMaxWidth;
	/**
	 * Holds 85 slots, but loadImage, isPreloaded and preloadStep act only on ids below 84; larger
	 * ids in a list are passed over.
	 */
	public static Image[] imageCache;
	/**
	 * preloadList holds the image ids being loaded and preloadIndex the next position in it;
	 * preloading stays true until the list is finished, when preloadDone turns true.
	 */
	public static int preloadIndex;
	public static boolean preloading;
	public static boolean preloadDone;
	public static short[] preloadList;
	public static int barColor;
	/**
	 * While set, preloadStep loads one image per call, paint leaves out the scene's soft keys and
	 * drawLoading draws its progress bar.
	 */
	public static boolean loadInProgress;

	static {
		// Starting values; loadGame and initDefaults replace most of the settings and progress
		// values during startup.
		QuestCanvas.forceRedraw = false;
		QuestCanvas.suspended = false;
		QuestCanvas.hidden = false;
		QuestCanvas.pendingSuspend = false;
		QuestCanvas.shown = true;
		QuestCanvas.canHide = true;
		QuestCanvas.savedSlotA = -1;
		QuestCanvas.savedSlotB = -1;
		QuestCanvas.readyFlag = true;
		QuestCanvas.saveFailed = false;
		QuestCanvas.saveWarned = false;
		QuestCanvas.random = new GameRandom();
		QuestCanvas.showFps = false;
		QuestCanvas.currentScene = null;
		QuestCanvas.nextScene = null;
		QuestCanvas.gameReady = false;
		QuestCanvas.playerName = new StringBuffer();
		QuestCanvas.hideTime = 0L;
		QuestCanvas.pausedFlag = false;
		QuestCanvas.loadingScreen = false;
		QuestCanvas.logoScreen = false;
		QuestCanvas.menuIndex = 0;
		QuestCanvas.menuMode = false;
		QuestCanvas.debugClearLevel = false;
		QuestCanvas.debugNoMoves = false;
		QuestCanvas.debugStopTimer = false;
		QuestCanvas.debugAddItem = false;
		QuestCanvas.debugTimeOut = false;
		QuestCanvas.loadFinished = false;
		QuestCanvas.newGame = false;
		QuestCanvas.gameWon = false;
		QuestCanvas.recordNames = new StringBuffer[5];
		QuestCanvas.recordScores = new int[5];
		QuestCanvas.flagL = false;
		QuestCanvas.volume = 4;
		QuestCanvas.language = 1;
		QuestCanvas.textBuffer = new StringBuffer();
		QuestCanvas.textAlign = 4;
		QuestCanvas.textPadding = 4;
		QuestCanvas.iconIndexA = 44;
		QuestCanvas.iconIndexB = 45;
		QuestCanvas.textMode = false;
		QuestCanvas.textWrap = false;
		QuestCanvas.textCentered = false;
		QuestCanvas.textX = -1;
		QuestCanvas.textY = -1;
		QuestCanvas.textWidth = -1;
		QuestCanvas.textMaxWidth = -1;
		QuestCanvas.imageCache = new Image[85];
		QuestCanvas.preloading = false;
		QuestCanvas.preloadDone = false;
		QuestCanvas.preloadList = null;
		// Outline colour of the progress bar as a packed RGB int for Graphics.setColor.
		QuestCanvas.barColor = 13408614;
		QuestCanvas.loadInProgress = false;
	}

	/**
	 * Reads optional app properties. A missing property returns null, which Integer.parseInt
	 * rejects with NumberFormatException, so a missing value and a malformed one both fall back to
	 * the canvas size or the default frame time.
	 */
	public QuestCanvas(final MIDlet app) {
		this.memText = new StringBuffer();
		this.fpsText = new StringBuffer();
		this.firstShow = false;
		this.loadStep = 0;
		QuestCanvas.midlet = app;
		instance = this;
		try {
			QuestCanvas.screenWidth = Integer.parseInt(app.getAppProperty("FORCESCREENWIDTH"));
			QuestCanvas.forcedWidth = true;
		}
		catch (NumberFormatException numberFormatException) {
			QuestCanvas.screenWidth = getWidth();
			QuestCanvas.forcedWidth = false;
		}
		try {
			QuestCanvas.screenHeight = Integer.parseInt(app.getAppProperty("FORCESCREENHEIGHT"));
			QuestCanvas.forcedHeight = true;
		}
		catch (NumberFormatException numberFormatException2) {
			QuestCanvas.forcedHeight = false;
			QuestCanvas.screenHeight = getHeight();
		}
		app.getAppProperty("MIDlet-Name");
		// version is later given to the text box font as parameter 4 in handleTextInput.
		QuestCanvas.version = app.getAppProperty("MIDlet-Version");
		QuestCanvas.appName = app.getAppProperty("MIDlet-Info-URL");
		app.getAppProperty("MIDlet-Vendor");
		final String appProperty2;
		if ((appProperty2 = app.getAppProperty("SOUNDPRESENT")) != null) {
			appProperty2.equals("N");
		}
		InputCanvas.softKeysSwapped = false;
		try {
			// A missing or malformed FRAMETIME gives 83 ms, about 12 frames a second.
			QuestCanvas.frameTime = Integer.parseInt(app.getAppProperty("FRAMETIME"));
		}
		catch (final NumberFormatException ex2) {
			QuestCanvas.frameTime = 83;
		}
		// Each high-score name needs its own buffer before loadGame or initDefaults append to it.
		for (int i = 0; i < QuestCanvas.recordNames.length; ++i) {
			QuestCanvas.recordNames[i] = new StringBuffer();
		}
		// The first scene is a SequenceScreen; the startup steps and the first-run branch in
		// updateGame cast currentScene to that type.
		QuestCanvas.currentScene = new SequenceScreen();
		QuestCanvas.backBuffer = Image.createImage(QuestCanvas.screenHeight, QuestCanvas.screenWidth);
	}

	/**
	 * Starts the loop thread only if the thread field is null, so a repeated call does nothing
	 * while a loop is running.
	 */
	public final synchronized void startThread() {
		if (QuestCanvas.thread == null) {
			QuestCanvas.thread = new Thread(this);
			QuestCanvas.thread.start();
		}
	}

	/**
	 * run tests this field on every pass, so clearing it ends the loop after the current
	 * iteration.
	 */
	public static synchronized void stopThread() {
		QuestCanvas.thread = null;
	}

	/**
	 * Each pass times itself: after the update and a blocking repaint it sleeps frameTime minus
	 * the time spent, but never less than 5 ms. With frameTime 83, 30 ms of work gives a 53 ms
	 * sleep, and 100 ms of work still gives 5 ms.
	 */
	public final void run() {
		try {
			while (QuestCanvas.thread != null) {
				final long currentTimeMillis = System.currentTimeMillis();
				// After showNotify, the first pass waits 100 ms before drawing and then forces the
				// soft keys to be repainted.
				if (this.firstShow) {
					try {
						Thread.sleep(100L);
					}
					catch (final Exception ex) {}
					this.firstShow = false;
					QuestCanvas.needsRepaint = true;
				}
				// While hidden, the pass only sleeps: the game does not update and nothing is
				// painted.
				if (!QuestCanvas.hidden) {
					this.updateGame();
					try {
						// serviceRepaints blocks until the pending paint has run, so the frame is
						// drawn before the sleep begins.
						this.repaint();
						this.serviceRepaints();
					}
					catch (final Exception ex2) {}
				}
				final int n;
				if ((n = Math.max(5, (int)(QuestCanvas.frameTime - (System.currentTimeMillis() - currentTimeMillis)))) > 0) {
					try {
						Thread.sleep(n);
					}
					catch (final Exception ex3) {}
				}
			}
		}
		catch (final Exception ex4) {}
	}

	/**
	 * Runs once per hide: records the time, marks the game paused and hidden, saves the soft keys
	 * and stops sound through saveState, and asks for a full clear on the next frame. Setting
	 * shown lets the next showNotify run.
	 */
	public final void hideNotify() {
		if (!QuestCanvas.canHide) {
			return;
		}
		QuestCanvas.canHide = false;
		QuestCanvas.hideTime = System.currentTimeMillis();
		QuestCanvas.pausedFlag = true;
		QuestCanvas.hidden = true;
		saveState();
		QuestCanvas.needsRepaint = true;
		QuestCanvas.clearRequested = true;
		resetKeys();
		QuestCanvas.shown = true;
	}

	/**
	 * Soft keys are captured on every call; the rest is skipped if already suspended. A pending
	 * suspend becomes a real one here, which clears the soft keys and sets resumeFlag. Sound is
	 * stopped if a player exists.
	 */
	public static void saveState() {
		QuestCanvas.savedSlotA = getSoftKey(0);
		QuestCanvas.savedSlotB = getSoftKey(1);
		if (QuestCanvas.suspended) {
			return;
		}
		if (QuestCanvas.pendingSuspend) {
			QuestCanvas.suspended = true;
			clearSoftKeys();
			QuestCanvas.resumeFlag = true;
		}
		QuestCanvas.needsRepaint = true;
		if (QuestCanvas.soundPlayer != null) {
			QuestCanvas.soundPlayer.stopSound();
		}
	}

	/**
	 * Undoes saveState: puts the saved soft keys back into slots 0 and 1, ends the suspended state
	 * and asks for a full clear.
	 */
	public static void restoreState() {
		setSoftKey(QuestCanvas.savedSlotA, 0);
		setSoftKey(QuestCanvas.savedSlotB, 1);
		QuestCanvas.suspended = false;
		QuestCanvas.needsRepaint = true;
		QuestCanvas.clearRequested = true;
		resetKeys();
	}

	/**
	 * Runs once after each hide, and also on the first show because the static initialiser sets
	 * shown. Saved soft keys are restored only if a suspend was pending or active. firstShow makes
	 * run delay its next frame.
	 */
	public final void showNotify() {
		if (!QuestCanvas.shown) {
			return;
		}
		QuestCanvas.shown = false;
		QuestCanvas.hidden = false;
		QuestCanvas.needsRepaint = true;
		QuestCanvas.clearRequested = true;
		resetKeys();
		if (QuestCanvas.pendingSuspend || QuestCanvas.suspended) {
			setSoftKey(QuestCanvas.savedSlotA, 0);
			setSoftKey(QuestCanvas.savedSlotB, 1);
			QuestCanvas.savedSlotA = -1;
			QuestCanvas.savedSlotB = -1;
		}
		this.firstShow = true;
		QuestCanvas.canHide = true;
	}

	/**
	 * Picks one view in priority order: loading text, logo, menu line, startup progress, save
	 * error, then the normal scene. Each early view returns without the FPS, memory and soft-key
	 * overlays. From the menu view on, a rotated frame is drawn into backBuffer, and graphics2
	 * keeps the real Graphics that receives the rotated copy.
	 */
	public final synchronized void paint(Graphics graphics) {
		Graphics graphics2 = null;
		if (QuestCanvas.loadingScreen) {
			graphics.setColor(0);
			graphics.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
			graphics.fillRect(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
			QuestCanvas.mainFont.rightEdge = QuestCanvas.screenWidth;
			QuestCanvas.mainFont.maxLines = 10;
			// Centred horizontally using the string's width and placed two line heights plus 16
			// pixels above the bottom edge.
			QuestCanvas.mainFont.drawWrappedText(graphics, (QuestCanvas.screenWidth - QuestCanvas.mainFont.textWidth(14)) / 2, QuestCanvas.screenHeight - 15 - QuestCanvas.mainFont.lineHeight * 2 - 1, 14, 0);
			return;
		}
		if (QuestCanvas.logoScreen) {
			SequenceScreen.drawBackground(graphics);
			paintSoftKeys(graphics);
			QuestCanvas.mainFont.drawTextBlock(graphics, 27, 65, 75, -4, 0);
			return;
		}
		// in rotated mode everything is drawn into the back buffer first
		if (QuestCanvas.currentScene != null && QuestCanvas.rotated) {
			graphics2 = graphics;
			graphics = QuestCanvas.backBuffer.getGraphics();
		}
		if (QuestCanvas.menuMode) {
			graphics.setColor(0);
			graphics.fillRect(0, QuestCanvas.menuIndex * QuestCanvas.mainFont.lineHeight, QuestCanvas.screenWidth, QuestCanvas.mainFont.lineHeight);
			QuestCanvas.mainFont.drawLabel(graphics, 0, QuestCanvas.menuIndex * QuestCanvas.mainFont.lineHeight, QuestCanvas.screenWidth, QuestCanvas.menuTitle, 0);
			return;
		}
		if (!QuestCanvas.gameReady) {
			graphics.setColor(0);
			graphics.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
			graphics.fillRect(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
			// A preload list with more than 11 entries gives a bar for image preloading; otherwise
			// the bar shows the 11 startup steps through loadStep.
			if (QuestCanvas.preloadList != null && QuestCanvas.preloadList.length > 11) {
				drawLoading(graphics);
			}
			else {
				drawProgress(graphics, 11, this.loadStep);
			}
			if (QuestCanvas.rotated && QuestCanvas.backBuffer != null) {
				graphics2.drawRegion(QuestCanvas.backBuffer, 0, 0, QuestCanvas.backBuffer.getWidth(), QuestCanvas.backBuffer.getHeight(), QuestCanvas.mirrored ? Sprite.TRANS_ROT270 : Sprite.TRANS_ROT90, 0, 0, 0);
			}
			return;
		}
		if (QuestCanvas.saveFailed) {
			graphics.setColor(0);
			graphics.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
			graphics.fillRect(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
			QuestCanvas.mainFont.rightEdge = QuestCanvas.screenWidth;
			// The error screen shows soft key id 3 in slot 0 and none in slot 1; updateGame
			// dismisses it on a key press.
			setSoftKey(3, 0);
			setSoftKey(-1, 1);
			paintSoftKeys(graphics);
			// The side margins are one sixteenth of the screen width each, for example 11 pixels
			// at 176 pixels wide.
			QuestCanvas.mainFont.rightEdge = QuestCanvas.screenWidth - (QuestCanvas.screenWidth >> 4);
			QuestCanvas.mainFont.maxLines = 10;
			QuestCanvas.mainFont.drawWrappedText(graphics, QuestCanvas.screenWidth >> 4, 20, 90, 0);
			if (QuestCanvas.rotated && QuestCanvas.backBuffer != null) {
				graphics2.drawRegion(QuestCanvas.backBuffer, 0, 0, QuestCanvas.backBuffer.getWidth(), QuestCanvas.backBuffer.getHeight(), QuestCanvas.mirrored ? Sprite.TRANS_ROT270 : Sprite.TRANS_ROT90, 0, 0, 0);
			}
			return;
		}
		if (QuestCanvas.clearRequested || QuestCanvas.forceRedraw) {
			graphics.setColor(0);
			graphics.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
			graphics.fillRect(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
			QuestCanvas.needsRepaint = true;
			QuestCanvas.clearRequested = false;
		}
		if (QuestCanvas.currentScene != null) {
			// While a switch is queued, only the incoming scene is painted, and its soft keys are
			// not.
			if (QuestCanvas.nextScene == null) {
				QuestCanvas.currentScene.paint(graphics);
				if (!QuestCanvas.loadInProgress) {
					QuestCanvas.mainFont.rightEdge = QuestCanvas.screenWidth;
					paintSoftKeys(graphics);
				}
			}
			else {
				QuestCanvas.nextScene.paint(graphics);
			}
		}
		if (QuestCanvas.showFps) {
			this.drawFps(graphics);
		}
		if (QuestCanvas.showMemory) {
			this.drawMemory(graphics);
		}
		// When a repaint was requested, the soft keys are drawn here even if the scene branch
		// above already drew them.
		if (QuestCanvas.needsRepaint && !QuestCanvas.loadInProgress) {
			QuestCanvas.mainFont.rightEdge = QuestCanvas.screenWidth;
			paintSoftKeys(graphics);
		}
		// forceRedraw keeps needsRepaint set for one extra frame; without it the request is used
		// up.
		if (QuestCanvas.forceRedraw) {
			QuestCanvas.forceRedraw = false;
		}
		else {
			QuestCanvas.needsRepaint = false;
		}
		if (QuestCanvas.rotated && QuestCanvas.backBuffer != null) {
			graphics2.drawRegion(QuestCanvas.backBuffer, 0, 0, QuestCanvas.backBuffer.getWidth(), QuestCanvas.backBuffer.getHeight(), QuestCanvas.mirrored ? Sprite.TRANS_ROT270 : Sprite.TRANS_ROT90, 0, 0, 0);
		}
	}

	/**
	 * Counts frames, and once more than a second has passed since the window began, publishes the
	 * count as lastFps and starts a new window. The frame that closes a window is not counted.
	 */
	private void updateFps() {
		if (System.currentTimeMillis() - this.fpsTimer > 1000L) {
			this.fpsTimer = System.currentTimeMillis();
			this.lastFps = this.frameCount;
			this.frameCount = 0;
			return;
		}
		++this.frameCount;
	}

	/**
	 * Draws the rate at the top-left on a black box exactly as wide as the text.
	 */
	private void drawFps(final Graphics graphics) {
		if (this.shownFps != this.lastFps) {
			this.shownFps = this.lastFps;
			this.fpsText.setLength(0);
			this.fpsText.append(this.lastFps);
		}
		graphics.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
		final int width = QuestCanvas.mainFont.stringWidth(this.fpsText);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, QuestCanvas.mainFont.lineHeight);
		QuestCanvas.mainFont.drawText(graphics, 0, 0, this.fpsText);
	}

	/**
	 * Shows Runtime free memory right-aligned at the top of the screen; the long value is cast to
	 * int before it is formatted.
	 */
	private void drawMemory(final Graphics graphics) {
		this.memText.setLength(0);
		this.memText.append((int)Runtime.getRuntime().freeMemory());
		final int width = QuestCanvas.mainFont.stringWidth(this.memText);
		graphics.setColor(0);
		graphics.fillRect(QuestCanvas.screenWidth - width, 0, width, QuestCanvas.mainFont.lineHeight);
		QuestCanvas.mainFont.drawText(graphics, QuestCanvas.screenWidth - width, 0, this.memText);
	}

	// key 128 arms the code entry, then digits build a four-digit debug code
	private void handleCheats() {
		InputCanvas.pollCurrent(32);
		// Pressing the arming key again restarts the code at zero.
		if (InputCanvas.pollCurrent(128) != 0) {
			this.cheatArmed = true;
			this.cheatCode = 0;
			return;
		}
		if (this.cheatArmed) {
			final int pollCurrent = InputCanvas.pollCurrent(130880);
			if (pollCurrent != 0) {
				// Each press appends getDigitPressed as the next decimal digit. For example, 2, 0,
				// 0, 5 gives 2, 20, 200 and then 2005, which ends entry and toggles the FPS
				// readout.
				this.cheatCode = this.cheatCode * 10 + getDigitPressed();
				if (this.cheatCode >= 1000) {
					this.cheatArmed = false;
					// Entry is disarmed whatever the code; a code that matches no branch below
					// does nothing.
					if (this.cheatCode == 2005) {
						QuestCanvas.showFps = !QuestCanvas.showFps;
					}
					if (this.cheatCode == 2006) {
						QuestCanvas.showMemory = !QuestCanvas.showMemory;
					}
					if (this.cheatCode == 2007) {
						System.gc();
					}
					if (this.cheatCode == 2008) {
						QuestCanvas.debugClearLevel = true;
					}
					if (this.cheatCode == 2009) {
						QuestCanvas.debugNoMoves = true;
					}
					if (this.cheatCode == 2010) {
						QuestCanvas.debugStopTimer = true;
					}
					if (this.cheatCode == 2011) {
						QuestCanvas.debugAddItem = true;
					}
					if (this.cheatCode == 2012) {
						BoardScreen.addScore(10000);
					}
					if (this.cheatCode == 2013) {
						QuestCanvas.debugTimeOut = true;
					}
					if (this.cheatCode == 2014) {
						BoardScreen.bestWorld = 1;
						BoardScreen.bestProgress = 24;
						saveGame();
					}
					// Writes a record holding a single empty string to the pcsname store.
					if (this.cheatCode == 3000) {
						saveNameRecord();
					}
					if (this.cheatCode == 2015) {
						// Turns on hard mode and resets world and level index to 0.
						BoardScreen.hardMode = true;
						BoardScreen.world = (BoardScreen.levelIndex = 0);
					}
					if (this.cheatCode == 2016) {
						BoardScreen.hudVisible = !BoardScreen.hudVisible;
					}
				}
			}
		}
	}

	/**
	 * Stops sound before asking the MIDlet to quit.
	 */
	public static void exitGame() {
		QuestCanvas.soundPlayer.stopSound();
		((JewelQuest2)QuestCanvas.midlet).quit();
	}

	/**
	 * Synchronized with paint. It first resumes a pending first-run sequence, then runs one
	 * startup step per call until gameReady, or else runs a normal frame: exit countdown,
	 * save-error wait, scene swap, debug codes, scene update and FPS count.
	 */
	private synchronized void updateGame() {
		// Finishes the new-game path set up in step 2 once its queued preload is done; clearing
		// loadFinished makes this run only once.
		if (QuestCanvas.newGame && QuestCanvas.loadFinished && QuestCanvas.preloadDone) {
			QuestCanvas.loadFinished = false;
			if (QuestCanvas.gameWon) {
				((SequenceScreen)QuestCanvas.currentScene).setMode(4);
				SequenceScreen.loadSequence(3);
			}
			else {
				((SequenceScreen)QuestCanvas.currentScene).setMode(71);
			}
		}
		if (!QuestCanvas.gameReady) {
			// preloadStep runs on every startup frame with loadInProgress set, so a queued list
			// loads one image per frame.
			QuestCanvas.loadInProgress = true;
			preloadStep();
			switch (this.loadStep) {
				case 0: {
					loadGame();
					// The logical size is swapped only after loadGame has read the rotated flag,
					// so later steps and paint use the rotated size.
					if (QuestCanvas.rotated) {
						final int screenHeight = QuestCanvas.screenHeight;
						QuestCanvas.screenHeight = QuestCanvas.screenWidth;
						QuestCanvas.screenWidth = screenHeight;
						break;
					}
					break;
				}
				case 1: {
					// The fonts are built before any strings are loaded, because loadGlyphs on the
					// number and story fonts takes its data from mainFont.
					QuestCanvas.mainFont = new BitmapFont(37, "/mainfont.font");
					QuestCanvas.numberFont = new BitmapFont(60, "/numbers.font");
					QuestCanvas.storyFont = new BitmapFont(38, "/storyFont.font");
					boolean saveLoaded = false;
					// With no save record, English strings are loaded and defaults are set;
					// initDefaults needs mainFont's strings for the score names. A fresh record is
					// then written, and the local flag skips the language switch.
					if (!QuestCanvas.saveLoaded) {
						QuestCanvas.mainFont.loadStrings("/en.dat");
						QuestCanvas.numberFont.loadGlyphs(QuestCanvas.mainFont, 113);
						QuestCanvas.storyFont.loadGlyphs(QuestCanvas.mainFont, 112);
						saveLoaded = true;
						initDefaults();
						saveGame();
					}
					if (!saveLoaded) {
						// Language codes 0 and 1 both use the English table; a code outside 0 to 5
						// loads no table.
						switch (QuestCanvas.language) {
							case 0: {
								QuestCanvas.mainFont.loadStrings("/en.dat");
								break;
							}
							case 1: {
								QuestCanvas.mainFont.loadStrings("/en.dat");
								break;
							}
							case 2: {
								QuestCanvas.mainFont.loadStrings("/fr.dat");
								break;
							}
							case 3: {
								QuestCanvas.mainFont.loadStrings("/it.dat");
								break;
							}
							case 4: {
								QuestCanvas.mainFont.loadStrings("/de.dat");
								break;
							}
							case 5: {
								QuestCanvas.mainFont.loadStrings("/es.dat");
								break;
							}
						}
					}
					// The glyphs are copied again after the language table; on the no-save path
					// these repeat the earlier calls.
					QuestCanvas.numberFont.loadGlyphs(QuestCanvas.mainFont, 113);
					QuestCanvas.storyFont.loadGlyphs(QuestCanvas.mainFont, 112);
					break;
				}
				case 2: {
					// Entries 34, 35 and 37 of the seq.bin pack are read as little-endian short
					// lists.
					SequenceScreen.splashImages = loadShorts("/seq.bin", 34);
					SequenceScreen.menuImages = loadShorts("/seq.bin", 35);
					SequenceScreen.firstRunImages = loadShorts("/seq.bin", 37);
					// A new game picks its opening sequence from detectLocale; the value 3 instead
					// queues a preload of the menu images and is resumed at the top of
					// updateGame once loadFinished and preloadDone are both set.
					if (QuestCanvas.newGame) {
						setPreloadList(SequenceScreen.firstRunImages);
						((SequenceScreen)QuestCanvas.currentScene).setMode(4);
						final int detectLocale;
						if ((detectLocale = SequenceScreen.detectLocale()) == 3) {
							QuestCanvas.gameWon = true;
							if (!isPreloaded(SequenceScreen.menuImages)) {
								QuestCanvas.loadInProgress = true;
								setPreloadList(SequenceScreen.menuImages);
								QuestCanvas.loadFinished = true;
								QuestCanvas.preloading = true;
							}
							break;
						}
						SequenceScreen.loadSequence(detectLocale);
						break;
					}
					else {
						// For a returning player, the menu images are queued unless every one of
						// them is already cached.
						if (!isPreloaded(SequenceScreen.menuImages)) {
							setPreloadList(SequenceScreen.menuImages);
							break;
						}
						break;
					}
				}
				case 4: {
					(QuestCanvas.soundPlayer = new SoundPlayer()).setSoundCount(SoundPlayer.soundNames.length);
					for (int i = 0; i < SoundPlayer.soundNames.length; ++i) {
						QuestCanvas.soundPlayer.loadSound(i, SoundPlayer.soundNames[i]);
					}
					break;
				}
				// Steps 3 and 5 to 9 have no case and only advance loadStep, giving the 11 steps
				// that the progress bar in paint assumes.
				case 10: {
					QuestCanvas.gameReady = true;
					QuestCanvas.loadInProgress = false;
					break;
				}
			}
			// loadStep keeps counting after step 10, but gameReady then sends every call past this
			// block.
			++this.loadStep;
			return;
		}
		flushKeys();
		if (this.exiting) {
			if (--this.exitDelay < 0) {
				exitGame();
			}
			return;
		}
		// While the error screen is up, nothing else updates until a poll on mask 131088 reports a
		// key.
		if (QuestCanvas.saveFailed) {
			if (InputCanvas.pollCurrent(131088) != 0) {
				QuestCanvas.saveFailed = false;
				QuestCanvas.saveWarned = true;
				clearSoftKeys();
				QuestCanvas.needsRepaint = true;
			}
			return;
		}
		// The queued scene takes over here, at the start of a frame, so a scene is never replaced
		// in the middle of its own update.
		if (QuestCanvas.nextScene != null) {
			if (QuestCanvas.keepState) {
				QuestCanvas.keepState = false;
			}
			else {
				QuestCanvas.currentScene = null;
			}
			QuestCanvas.currentScene = QuestCanvas.nextScene;
			QuestCanvas.nextScene = null;
			QuestCanvas.needsRepaint = true;
		}
		this.handleCheats();
		// If a switch was queued after the swap above, the update is skipped until the next frame
		// swaps it in.
		if (QuestCanvas.currentScene != null && QuestCanvas.nextScene == null) {
			QuestCanvas.currentScene.update();
		}
		this.updateFps();
	}

	/**
	 * Only queues the change; updateGame swaps it in on its next call, and paint draws the queued
	 * scene until then. keepState is cleared at the swap.
	 */
	public static void switchScene(final GameScene nextScene, final boolean keepState) {
		QuestCanvas.keepState = keepState;
		QuestCanvas.nextScene = nextScene;
		System.gc();
	}

	/**
	 * Writes settings, board progress, the rotation flags, the five high scores and names, and the
	 * player name in the fixed order that loadGame reads. Returns writeRecord's status, 0 on
	 * success and negative on failure, or 0 without writing when the MIDlet class's flag is set.
	 */
	public static int saveGame() {
		int writeRecord = 0;
		if (JewelQuest2.unityDemoMode) {
			return 0;
		}
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
			dataOutputStream.writeInt(QuestCanvas.soundEnabled ? 1 : 0);
			dataOutputStream.writeInt(QuestCanvas.language);
			dataOutputStream.writeInt(QuestCanvas.volume);
			dataOutputStream.writeInt(BoardScreen.levelIndex);
			dataOutputStream.writeInt(BoardScreen.world);
			dataOutputStream.writeBoolean(BoardScreen.hardMode);
			dataOutputStream.writeInt(BoardScreen.bestProgress);
			dataOutputStream.writeInt(BoardScreen.bestWorld);
			dataOutputStream.writeInt(BoardScreen.score);
			dataOutputStream.writeInt(BoardScreen.attemptsLeft);
			dataOutputStream.writeInt(BoardScreen.unseenMessages);
			// hardMode is written a second time as an int; loadGame reads both copies, so the
			// layout has to keep both fields.
			dataOutputStream.writeInt(BoardScreen.hardMode ? 1 : 0);
			dataOutputStream.writeInt(BoardScreen.itemCount);
			dataOutputStream.writeInt(QuestCanvas.rotated ? 1 : 0);
			dataOutputStream.writeInt(QuestCanvas.mirrored ? 1 : 0);
			for (int i = 0; i < 5; ++i) {
				dataOutputStream.writeInt(QuestCanvas.recordScores[i]);
			}
			for (int j = 0; j < 5; ++j) {
				dataOutputStream.writeUTF(QuestCanvas.recordNames[j].toString());
			}
			dataOutputStream.writeUTF(QuestCanvas.playerName.toString());
			// If a write throws IOException, the result stays 0.
			writeRecord = writeRecord("save.dat", byteArrayOutputStream);
		}
		catch (IOException ex) {}
		finally {
			// Each stream is closed in its own try, so a failure closing one still lets the other
			// close.
			for (int k = 0; k < 2; ++k) {
				try {
					switch (k) {
						case 0: {
							if (byteArrayOutputStream != null) {
								byteArrayOutputStream.close();
								byteArrayOutputStream = null;
							}
							break;
						}
						case 1: {
							if (dataOutputStream != null) {
								dataOutputStream.close();
								dataOutputStream = null;
							}
							break;
						}
					}
				}
				catch (IOException ex2) {}
			}
		}
		return writeRecord;
	}

	/**
	 * Reads save.dat field by field in saveGame's order; with no record it sets newGame and uses
	 * starting values. nextBonusScore is not stored but worked out from score.
	 */
	public static void loadGame() {
		if (JewelQuest2.unityDemoMode) {
			QuestCanvas.soundEnabled = false;
			QuestCanvas.language = 0;
			QuestCanvas.volume = 4;
			BoardScreen.levelIndex = 0;
			BoardScreen.bestProgress = 0;
			BoardScreen.world = 0;
			BoardScreen.bestWorld = 0;
			BoardScreen.score = 0;
			BoardScreen.nextBonusScore = 50000;
			BoardScreen.attemptsLeft = 5;
			BoardScreen.hardMode = false;
			BoardScreen.itemCount = 0;
			return;
		}
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;
		try {
			QuestCanvas.saveLoaded = ((byteArrayInputStream = openRecord("save.dat")) != null);
			if (QuestCanvas.saveLoaded) {
				dataInputStream = new DataInputStream(byteArrayInputStream);
				QuestCanvas.soundEnabled = (dataInputStream.readInt() != 0);
				QuestCanvas.language = dataInputStream.readInt();
				QuestCanvas.volume = dataInputStream.readInt();
				BoardScreen.levelIndex = dataInputStream.readInt();
				BoardScreen.world = dataInputStream.readInt();
				BoardScreen.hardMode = dataInputStream.readBoolean();
				BoardScreen.bestProgress = dataInputStream.readInt();
				BoardScreen.bestWorld = dataInputStream.readInt();
				BoardScreen.score = dataInputStream.readInt();
				BoardScreen.attemptsLeft = dataInputStream.readInt();
				// Rounds score up to the next multiple of 50000 and keeps exact multiples: 73000
				// gives 100000, 100000 stays 100000, and 0 gives 0.
				BoardScreen.nextBonusScore = ((BoardScreen.score % 50000 != 0) ? ((BoardScreen.score / 50000 + 1) * 50000) : (BoardScreen.score / 50000 * 50000));
				BoardScreen.unseenMessages = dataInputStream.readInt();
				// The int copy of hardMode is read after the boolean one, so its value wins.
				BoardScreen.hardMode = (dataInputStream.readInt() != 0);
				BoardScreen.itemCount = dataInputStream.readInt();
				QuestCanvas.rotated = (dataInputStream.readInt() != 0);
				QuestCanvas.mirrored = (dataInputStream.readInt() != 0);
				for (int i = 0; i < 5; ++i) {
					QuestCanvas.recordScores[i] = dataInputStream.readInt();
				}
				for (int j = 0; j < 5; ++j) {
					QuestCanvas.recordNames[j].setLength(0);
					QuestCanvas.recordNames[j].append(dataInputStream.readUTF());
				}
				QuestCanvas.playerName.setLength(0);
				QuestCanvas.playerName.append(dataInputStream.readUTF());
			}
			else {
				// newGame sends startup step 2 into the first-run sequence and turns off the
				// loading bars.
				QuestCanvas.newGame = true;
				QuestCanvas.soundEnabled = false;
				QuestCanvas.language = 0;
				QuestCanvas.volume = 4;
				BoardScreen.levelIndex = 0;
				BoardScreen.bestProgress = 0;
				BoardScreen.world = 0;
				BoardScreen.bestWorld = 0;
				BoardScreen.score = 0;
				BoardScreen.nextBonusScore = 50000;
				BoardScreen.attemptsLeft = 5;
				BoardScreen.hardMode = false;
				BoardScreen.itemCount = 0;
			}
		}
		catch (IOException ex) {}
		finally {
			for (int k = 0; k < 2; ++k) {
				try {
					switch (k) {
						case 0: {
							if (byteArrayInputStream != null) {
								byteArrayInputStream.close();
								byteArrayInputStream = null;
							}
							break;
						}
						case 1: {
							if (dataInputStream != null) {
								dataInputStream.close();
								dataInputStream = null;
							}
							break;
						}
					}
				}
				catch (IOException ex2) {}
			}
		}
	}

	/**
	 * Opens the named store, creating it if needed, and wraps record 1. Returns null if the record
	 * cannot be read or the store fails to close; the store is closed before the stream is
	 * returned.
	 */
	private static ByteArrayInputStream openRecord(final String s) {
		RecordStore open = null;
		try {
			open = RecordStore.openRecordStore(s, true);
		}
		catch (RecordStoreException ex) {}
		ByteArrayInputStream byteArrayInputStream = null;
		boolean b = false;
		try {
			// A newly created store has no record 1, so getRecord throws and the method returns
			// null, which loadGame treats as no save.
			byteArrayInputStream = new ByteArrayInputStream(open.getRecord(1));
			b = true;
		}
		catch (final RecordStoreException ex2) {
		}
		catch (final Exception ex3) {
		}
		finally {
			try {
				if (open != null) {
					open.closeRecordStore();
				}
			}
			catch (Exception ex5) {
				b = false;
			}
		}
		if (b) {
			return byteArrayInputStream;
		}
		return null;
	}

	/**
	 * Overwrites record 1, or adds it when setRecord reports it missing. Returns 0 on success, -3
	 * when the store is full, -2 for other errors during the add, and -1 when the add returns
	 * another id or for any other error. A non-zero result raises the error screen unless it was
	 * already acknowledged.
	 */
	private static int writeRecord(final String s, final ByteArrayOutputStream byteArrayOutputStream) {
		RecordStore open = null;
		int n = 0;
		try {
			(open = RecordStore.openRecordStore(s, true)).setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
		}
		catch (InvalidRecordIDException ex2) {
			try {
				if (open.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size()) != 1) {
					n = -1;
				}
			}
			catch (RecordStoreFullException ex) {
				n = -3;
			}
			catch (Exception ex3) {
				n = -2;
			}
		}
		catch (RecordStoreFullException ex4) {
			n = -3;
		}
		catch (Exception ex5) {
			n = -1;
		}
		finally {
			try {
				if (open != null) {
					open.closeRecordStore();
				}
			}
			catch (Exception ex7) {}
		}
		System.gc();
		if (n != 0 && !QuestCanvas.saveWarned) {
			setSoftKey(3, 0);
			QuestCanvas.saveFailed = true;
		}
		return n;
	}

	/**
	 * Turns each pair of bytes into one short, low byte first: bytes 0x34 and 0x12 give 0x1234,
	 * values above 0x7FFF come out negative, and an odd last byte is dropped.
	 */
	public static short[] loadShorts(final String s, final int n) {
		final byte[] readResource;
		final short[] array = new short[(readResource = readResource(s, n)).length >> 1];
		for (int i = 0; i < array.length; ++i) {
			array[i] = (short)((short)(readResource[i << 1] & 0xFF) | (short)(readResource[(i << 1) + 1] & 0xFF) << 8);
		}
		return array;
	}

	// the pack starts with a table of 4-byte offsets; each entry holds a 4-byte length followed by the data
	private static byte[] readResource(final String s, final int n) {
		final byte[] array = new byte[4096];
		InputStream resourceAsStream = null;
		byte[] array2;
		try {
			resourceAsStream = QuestCanvas.midlet.getClass().getResourceAsStream(s);
			int n2;
			// Skips the 4-byte header and the n entries before this one, for example 4 + 136 = 140
			// bytes for n = 34, reading through the scratch array at most 4096 bytes at a time.
			for (n2 = 4 + (n << 2); n2 > 0; n2 -= resourceAsStream.read(array, 0, (n2 < array.length) ? n2 : array.length)) {
			}
			// This big-endian entry is used as a count of bytes to skip from the current position
			// to reach the entry's length field.
			int n3 = 0 | (resourceAsStream.read() & 0xFF) << 24 | (resourceAsStream.read() & 0xFF) << 16 | (resourceAsStream.read() & 0xFF) << 8 | (resourceAsStream.read() & 0xFF);
			while (n3 > 0) {
				n3 -= resourceAsStream.read(array, 0, (n3 < array.length) ? n3 : array.length);
			}
			// The big-endian length that follows sets the size of the returned array.
			final int n4 = 0 | (resourceAsStream.read() & 0xFF) << 24 | (resourceAsStream.read() & 0xFF) << 16 | (resourceAsStream.read() & 0xFF) << 8 | (resourceAsStream.read() & 0xFF);
			array2 = new byte[n4];
			final byte[] array3 = array2;
			int n5 = 0;
			int n6;
			// Reads in a loop because one read may return fewer bytes; it stops when the array is
			// full or read returns 0 or -1.
			for (n6 = 1; n5 < array3.length && n6 > 0; n6 = resourceAsStream.read(array3, n5, array3.length - n5), n5 += n6) {}
			System.gc();
		}
		catch (Exception ex) {
			array2 = null;
			System.gc();
		}
		finally {
			try {
				if (resourceAsStream != null) {
					resourceAsStream.close();
					System.gc();
				}
			}
			catch (IOException ex2) {}
		}
		return array2;
	}

	/**
	 * Writes a record holding one empty UTF string to the pcsname store; like every writeRecord
	 * call, a failure can raise the error screen.
	 */
	private static void saveNameRecord() {
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream(30));
			dataOutputStream.writeUTF("");
			writeRecord("pcsname", byteArrayOutputStream);
		}
		catch (IOException ex) {}
		finally {
			for (int i = 0; i < 2; ++i) {
				try {
					switch (i) {
						case 0: {
							if (byteArrayOutputStream != null) {
								byteArrayOutputStream.close();
								byteArrayOutputStream = null;
							}
							break;
						}
						case 1: {
							if (dataOutputStream != null) {
								dataOutputStream.close();
								dataOutputStream = null;
							}
							break;
						}
					}
				}
				catch (IOException ex2) {}
			}
		}
	}

	/**
	 * Used on the first run after the string table is loaded, since the five default high-score
	 * names and the player name come from mainFont strings 102 to 106 and 143. Default scores fall
	 * from 10000 to 1000.
	 */
	private static void initDefaults() {
		BoardScreen.attemptsLeft = 3;
		BoardScreen.score = 0;
		BoardScreen.nextBonusScore = 50000;
		QuestCanvas.recordScores[0] = 10000;
		QuestCanvas.recordScores[1] = 8000;
		QuestCanvas.recordScores[2] = 5000;
		QuestCanvas.recordScores[3] = 2000;
		QuestCanvas.recordScores[4] = 1000;
		for (int i = 0; i < 5; ++i) {
			for (int j = 0; j < 15; ++j) {
				QuestCanvas.recordNames[i].setLength(0);
			}
		}
		QuestCanvas.recordNames[0].append(QuestCanvas.mainFont.getString(102));
		QuestCanvas.recordNames[1].append(QuestCanvas.mainFont.getString(103));
		QuestCanvas.recordNames[2].append(QuestCanvas.mainFont.getString(104));
		QuestCanvas.recordNames[3].append(QuestCanvas.mainFont.getString(105));
		QuestCanvas.recordNames[4].append(QuestCanvas.mainFont.getString(106));
		QuestCanvas.playerName.setLength(0);
		QuestCanvas.playerName.append(QuestCanvas.mainFont.getString(143));
	}

	/**
	 * Uses mainFont and alignment 4; the arguments are x, y, width, the value layoutText calls
	 * textMaxWidth and uses as the box height, the text, and three flags.
	 */
	public static void openTextBox(final int n, final int n2, final int n3, final int n4, final StringBuffer sb, final boolean b, final boolean b2, final boolean b3) {
		layoutText(QuestCanvas.mainFont, n, n2, n3, n4, sb, b, b2, b3, 4);
	}

	/**
	 * Same as openTextBox but draws with the given font.
	 */
	public static void openTextBoxWithFont(final BitmapFont bitmapFont, final int n, final int n2, final int n3, final int n4, final StringBuffer sb, final boolean b, final boolean b2, final boolean b3) {
		layoutText(bitmapFont, n, n2, n3, n4, sb, b, b2, b3, 4);
	}

	/**
	 * Same as openTextBox with a caller-chosen alignment for drawTextPage.
	 */
	public static void openTextBoxAligned(final int n, final int n2, final int n3, final int n4, final StringBuffer sb, final boolean b, final boolean b2, final boolean b3, final int n5) {
		layoutText(QuestCanvas.mainFont, n, n2, n3, n4, sb, b, b2, b3, n5);
	}

	/**
	 * Stores the box geometry and text, then works out the inner edges, the line count and the
	 * vertical centring. It then checks whether the text fits on one page and sets the soft keys
	 * to match. It has to run before handleTextInput or drawTextPage, which reuse textBoxFont and
	 * these fields.
	 */
	private static void layoutText(final BitmapFont textBoxFont, final int textX, final int textY, final int textWidth, final int textMaxWidth, final StringBuffer sb, final boolean textMode, boolean textWrap, final boolean textCentered, final int textAlign) {
		QuestCanvas.textBoxFont = textBoxFont;
		// Passing textBuffer itself skips the copy, which would otherwise empty the source before
		// reading it.
		if (sb != QuestCanvas.textBuffer) {
			QuestCanvas.textBuffer.setLength(0);
			QuestCanvas.textBuffer.append(sb.toString());
		}
		QuestCanvas.textScroll = 0;
		QuestCanvas.pageIndex = 0;
		QuestCanvas.textAlign = textAlign;
		QuestCanvas.textWrap = textWrap;
		QuestCanvas.textCentered = textCentered;
		QuestCanvas.textMode = textMode;
		QuestCanvas.textX = textX;
		QuestCanvas.textY = textY;
		QuestCanvas.textWidth = textWidth;
		QuestCanvas.textMaxWidth = textMaxWidth;
		// textMode overrides textWrap only in this local copy; the textWrap field keeps the
		// caller's value.
		if (QuestCanvas.textMode) {
			textWrap = false;
		}
		QuestCanvas.textLeft = textX + QuestCanvas.textPadding;
		QuestCanvas.textRight = textX + textWidth - QuestCanvas.textPadding;
		// In rotated mode the left edge moves right by half the width-minus-height difference, and
		// the right edge moves left by the same amount unless the sequence's first entry is 1. At
		// 320 by 240 each edge moves 40 pixels.
		if (QuestCanvas.rotated) {
			QuestCanvas.textLeft += QuestCanvas.screenWidth - QuestCanvas.screenHeight >> 1;
			if (SequenceScreen.sequence[0] != 1) {
				QuestCanvas.textRight -= QuestCanvas.screenWidth - QuestCanvas.screenHeight >> 1;
			}
		}
		QuestCanvas.textBoxFont.rightEdge = QuestCanvas.textRight;
		// Height 100, padding 4 and line height 14 give 92 / 14 = 6 lines, or 84 pixels, so
		// textTop is y + 8 and the spare space is split evenly above and below.
		QuestCanvas.lineCount = (textMaxWidth - QuestCanvas.textPadding * 2) / QuestCanvas.textBoxFont.lineHeight;
		QuestCanvas.textTop = textY + (textMaxWidth - QuestCanvas.lineCount * QuestCanvas.textBoxFont.lineHeight >> 1);
		QuestCanvas.textBoxFont.maxLines = QuestCanvas.lineCount;
		// A result of -1 for page 1 means the whole text fits on page 0, so the box starts in
		// state 1, the last page.
		if (QuestCanvas.textBoxFont.getPageOffset(QuestCanvas.textLeft, QuestCanvas.textBuffer, QuestCanvas.pageIndex + 1) == -1) {
			QuestCanvas.choiceState = 1;
		}
		else {
			QuestCanvas.choiceState = 0;
		}
		// Both soft keys are cleared first. With more pages, textCentered puts id 47 in slot 0 and
		// textMode puts 144 in slot 1. On a single page textMode is switched off and textCentered
		// puts id 3 in slot 0. textWrap, after the textMode override, then puts id 0 in slot 1.
		setSoftKey(-1, 1);
		setSoftKey(-1, 0);
		if (QuestCanvas.choiceState == 0) {
			if (textCentered) {
				setSoftKey(47, 0);
			}
			if (QuestCanvas.textMode) {
				setSoftKey(144, 1);
			}
		}
		else {
			QuestCanvas.textMode = false;
			if (textCentered) {
				setSoftKey(3, 0);
			}
		}
		if (textWrap) {
			setSoftKey(0, 1);
		}
		QuestCanvas.needsRepaint = true;
	}

	public static void advanceText() {
		handleTextInput(true, true);
	}

	/**
	 * Handles one key for the shared text box. b and b2 add the keys polled with masks 131072 and
	 * 16 to mask 2 as page-forward keys. Confirm on the last page, or the mask 262144 key in
	 * textMode before it, sets choiceState 2; mask 1 goes back a page.
	 */
	public static void handleTextInput(final boolean b, final boolean b2) {
		QuestCanvas.textBoxFont.setParameter(4, QuestCanvas.version);
		// The font is shared, so this box's right edge and line limit are put back before any page
		// is measured.
		QuestCanvas.textBoxFont.rightEdge = QuestCanvas.textRight;
		QuestCanvas.textBoxFont.maxLines = QuestCanvas.lineCount;
		if (((b && InputCanvas.pollCurrent(131072) != 0) || (b2 && InputCanvas.pollCurrent(16) != 0) || InputCanvas.pollCurrent(2) != 0) && QuestCanvas.choiceState != 1) {
			QuestCanvas.needsRepaint = true;
			// pageIndex is increased before the lookup, so textScroll holds the new page's start;
			// the check for pageIndex + 1 then decides whether this page is the last.
			QuestCanvas.textScroll = QuestCanvas.textBoxFont.getPageOffset(QuestCanvas.textLeft, QuestCanvas.textBuffer, ++QuestCanvas.pageIndex);
			if (QuestCanvas.textBoxFont.getPageOffset(QuestCanvas.textLeft, QuestCanvas.textBuffer, QuestCanvas.pageIndex + 1) == -1) {
				QuestCanvas.choiceState = 1;
				if (b) {
					setSoftKey(3, 0);
				}
				if (QuestCanvas.textMode) {
					setSoftKey(-1, 1);
				}
			}
			else {
				// b controls whether the forward soft key is shown, just as it controls the
				// forward key.
				QuestCanvas.choiceState = 0;
				if (b) {
					setSoftKey(47, 0);
				}
				if (QuestCanvas.textMode) {
					setSoftKey(144, 1);
				}
			}
		}
		else if ((InputCanvas.pollCurrent(131088) != 0 && QuestCanvas.choiceState == 1) || (QuestCanvas.textMode && QuestCanvas.choiceState != 1 && InputCanvas.pollCurrent(262144) != 0)) {
			QuestCanvas.choiceState = 2;
		}
		else if (InputCanvas.pollCurrent(1) != 0 && QuestCanvas.pageIndex > 0) {
			// Going back always leaves the last-page state, so the forward and, in textMode, skip
			// soft keys come back.
			QuestCanvas.needsRepaint = true;
			QuestCanvas.choiceState = 0;
			if (b) {
				setSoftKey(47, 0);
			}
			if (QuestCanvas.textMode) {
				setSoftKey(144, 1);
			}
			QuestCanvas.textScroll = QuestCanvas.textBoxFont.getPageOffset(QuestCanvas.textLeft, QuestCanvas.textBuffer, --QuestCanvas.pageIndex);
		}
		else {
			InputCanvas.pollCurrent(-1);
		}
	}

	/**
	 * Draws the current page using the box's alignment and edges, then restores the font's earlier
	 * right edge and alignment for other users; maxLines keeps the box's value.
	 */
	public static void drawTextPage(final Graphics graphics) {
		final int rightEdge = QuestCanvas.textBoxFont.rightEdge;
		final int alignment = QuestCanvas.textBoxFont.alignment;
		QuestCanvas.textBoxFont.alignment = QuestCanvas.textAlign;
		QuestCanvas.textBoxFont.rightEdge = QuestCanvas.textRight;
		QuestCanvas.textBoxFont.maxLines = QuestCanvas.lineCount;
		graphics.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
		int textLeft = QuestCanvas.textLeft;
		// Alignment bit 0 moves the x origin to the middle of the box: with textLeft 10 and
		// textRight 110 it starts at 60.
		if ((QuestCanvas.textBoxFont.alignment & 0x1) != 0x0) {
			textLeft += QuestCanvas.textRight - QuestCanvas.textLeft >> 1;
			if (QuestCanvas.rotated) {
				if (SequenceScreen.sequence[0] == 16) {
					textLeft += QuestCanvas.screenWidth - QuestCanvas.screenHeight >> 1;
				}
				if (SequenceScreen.sequence[0] == 16) {
					QuestCanvas.textBoxFont.rightEdge += QuestCanvas.screenWidth - QuestCanvas.screenHeight >> 1;
				}
			}
		}
		QuestCanvas.textBoxFont.drawPage(graphics, textLeft, QuestCanvas.textTop, QuestCanvas.textBuffer, QuestCanvas.textScroll);
		// The lower marker is right-aligned to the box's outer edge just below the last line;
		// anchor 20 is TOP | LEFT.
		if (QuestCanvas.choiceState != 1 && QuestCanvas.imageCache[QuestCanvas.iconIndexA] != null) {
			graphics.drawImage(QuestCanvas.imageCache[QuestCanvas.iconIndexA], QuestCanvas.textRight + QuestCanvas.textPadding - QuestCanvas.imageCache[QuestCanvas.iconIndexA].getWidth() + 0, QuestCanvas.textTop + QuestCanvas.textBoxFont.lineHeight * QuestCanvas.lineCount + 0, 20);
		}
		if (QuestCanvas.pageIndex > 0 && QuestCanvas.imageCache[QuestCanvas.iconIndexB] != null) {
			graphics.drawImage(QuestCanvas.imageCache[QuestCanvas.iconIndexB], QuestCanvas.textRight + QuestCanvas.textPadding - QuestCanvas.imageCache[QuestCanvas.iconIndexB].getWidth() + 0, QuestCanvas.textTop - QuestCanvas.textPadding - 0, 20);
		}
		QuestCanvas.textBoxFont.rightEdge = rightEdge;
		QuestCanvas.textBoxFont.alignment = alignment;
	}

	/**
	 * Loads id n into the cache only once; ids 84 and up are ignored, and a failed load leaves
	 * null so that a later call tries again.
	 */
	public static void loadImage(final int n) {
		if (n < 84 && QuestCanvas.imageCache[n] == null) {
			QuestCanvas.imageCache[n] = createImage(n);
		}
	}

	/**
	 * Queues a list for preloadStep and restarts it from the first entry.
	 */
	public static void setPreloadList(final short[] preloadList) {
		QuestCanvas.preloadList = preloadList;
		QuestCanvas.preloadDone = false;
		QuestCanvas.preloadIndex = 0;
		QuestCanvas.preloading = true;
	}

	/**
	 * True when every id below 84 in the list is cached; ids 84 and up count as loaded.
	 */
	public static boolean isPreloaded(final short[] array) {
		for (int i = 0; i < array.length; ++i) {
			if (array[i] < 84 && QuestCanvas.imageCache[array[i]] == null) {
				return false;
			}
		}
		return true;
	}

	// while loading, one image per frame is loaded; otherwise the whole list at once
	public static void preloadStep() {
		if (QuestCanvas.preloadList == null) {
			return;
		}
		if (!QuestCanvas.preloading) {
			return;
		}
		try {
			// Loading one image per call lets paint show progress between images; preloadIndex
			// counts every entry, including ones skipped because they are cached or out of range.
			if (QuestCanvas.loadInProgress) {
				if (QuestCanvas.preloadList[QuestCanvas.preloadIndex] < 84 && QuestCanvas.imageCache[QuestCanvas.preloadList[QuestCanvas.preloadIndex]] == null) {
					loadImage(QuestCanvas.preloadList[QuestCanvas.preloadIndex]);
				}
				++QuestCanvas.preloadIndex;
				if (QuestCanvas.preloadIndex >= QuestCanvas.preloadList.length) {
					QuestCanvas.preloading = false;
					QuestCanvas.preloadDone = true;
					QuestCanvas.loadInProgress = false;
				}
			}
			else {
				for (int i = 0; i < QuestCanvas.preloadList.length; ++i) {
					if (QuestCanvas.preloadList[i] < 84 && QuestCanvas.imageCache[QuestCanvas.preloadList[i]] == null) {
						loadImage(QuestCanvas.preloadList[i]);
					}
				}
				QuestCanvas.preloading = false;
				QuestCanvas.preloadDone = true;
			}
		}
		catch (final Exception ex) {
			// After an exception the list stops loading and is left not done.
			QuestCanvas.preloading = false;
			QuestCanvas.preloadDone = false;
		}
	}

	/**
	 * For a returning player while loadInProgress is set, clears any soft keys, draws cached image
	 * 42 centred, and shows a bar for the preload position.
	 */
	public static void drawLoading(final Graphics progress) {
		if (QuestCanvas.newGame) {
			return;
		}
		if (!QuestCanvas.loadInProgress) {
			return;
		}
		if (getSoftKey(0) != -1 || getSoftKey(1) != -1) {
			clearSoftKeys();
		}
		if (QuestCanvas.imageCache[42] != null) {
			progress.drawImage(QuestCanvas.imageCache[42], QuestCanvas.screenWidth - QuestCanvas.imageCache[42].getWidth() >> 1, QuestCanvas.screenHeight - QuestCanvas.imageCache[42].getHeight() >> 1, 20);
		}
		if (progress == null) {
			System.out.println(" 1 ********** g = null");
		}
		drawProgress(progress, QuestCanvas.preloadList.length, QuestCanvas.preloadIndex);
	}

	/**
	 * Draws a 100-pixel bar filled to n2 out of n, so 3 of 11 gives 100 * 3 / 11 = 27 columns. It
	 * draws nothing for a new game or before the first startup step has run.
	 */
	private static void drawProgress(final Graphics graphics, final int n, final int n2) {
		if (QuestCanvas.newGame) {
			return;
		}
		if (QuestCanvas.instance.loadStep <= 0) {
			return;
		}
		// When SequenceScreen.mode is 0 the bar sits at mid-height without a label; otherwise it
		// is 15 pixels above the bottom with text 116 centred above it.
		final boolean b = SequenceScreen.mode == 0;
		if (graphics == null) {
			System.out.println(" 2 ********** g = null");
		}
		int screenHeight = QuestCanvas.screenHeight - 15;
		int n3 = QuestCanvas.screenWidth - 100 >> 1;
		final int n4 = 100 * n2 / n;
		if (b) {
			screenHeight = QuestCanvas.screenHeight >> 1;
			n3 = (QuestCanvas.screenWidth >> 1) - 50;
		}
		graphics.setColor(0);
		graphics.fillRect(n3 - 2, screenHeight, 103, 6);
		graphics.setColor(QuestCanvas.barColor);
		graphics.drawRect(n3 - 2, screenHeight, 103, 6);
		if (QuestCanvas.mainFont != null && !b) {
			if (QuestCanvas.rotated) {
				QuestCanvas.mainFont.rightEdge = QuestCanvas.screenWidth;
			}
			QuestCanvas.mainFont.drawText(graphics, (QuestCanvas.screenWidth >> 1) - (QuestCanvas.mainFont.textWidth(116) >> 1), screenHeight - QuestCanvas.mainFont.lineHeight - 1, 116);
		}
		for (int i = n3; i < n3 + n4; ++i) {
			// Each column's colour brightens with its x position, and each channel is capped at
			// 255.
			graphics.setColor(Math.min(100 + i, 255), Math.min(21 + i, 255), Math.min(15 + i, 255));
			graphics.drawLine(i, screenHeight + 2, i, screenHeight + 4);
		}
	}

	/**
	 * Tries the image's own path from ImageResources first, then entry n of the img.bin pack;
	 * returns null if both fail, and loadImage stores that as an empty slot.
	 */
	private static Image createImage(final int n) {
		try {
			return Image.createImage(ImageResources.imagePaths[n]);
		}
		catch (Exception ex) {
			try {
				final byte[] readResource;
				return Image.createImage(readResource = readResource("/img.bin", n), 0, readResource.length);
			}
			catch (Exception ex2) {
				return null;
			}
		}
	}

	/**
	 * Follows the new canvas size except for a dimension fixed by a FORCESCREEN property.
	 */
	public final void sizeChanged(final int n, final int n2) {
		if (!QuestCanvas.forcedWidth) {
			QuestCanvas.screenWidth = n;
		}
		if (!QuestCanvas.forcedHeight) {
			QuestCanvas.screenHeight = n2;
		}
	}
}
