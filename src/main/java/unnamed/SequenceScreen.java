/*
 * Drives the game's menu screens from data sequences loaded out of /seq.bin. Each sequence is a
 * short array with a seven-value header (its own id, which is pushed as a return target, then
 * kind, title string, two soft keys, entry count and start entry), followed by four-value entries
 * (label or option code, command, argument or counter group, visibility condition). loadSequence
 * filters a sequence and makes it current, updateMenu reads keys each frame and runs the selected
 * entry through runCommand, and drawSequence paints the list, markers and scroll bar from the same
 * static state. Sequences call each other through a five-slot call stack, so back keys return to
 * the caller's id. setMode switches between splash, menu, timed, name-entry and game-start modes,
 * and update and paint dispatch on that mode.
 */
package unnamed;

import com.ixtatec.jewelq2.JewelQuest2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor stores itself in instance, and nearly all state is static, so the static loaders
 * and painters share it with update and paint.
 */
public final class SequenceScreen implements GameScene {
	/**
	 * Frames left before another up, down or counter press is accepted; set to 3 on each such
	 * press and counted down in updateMenu.
	 */
	public static int cooldown;
	/**
	 * Set by paint in mode 74 once the message has been drawn; update in that mode waits for it.
	 */
	public static boolean ready = false;
	
	/**
	 * Set by the constructor; static methods use it to reach setMode, moveSelection, updateMenu
	 * and messageText.
	 */
	public static SequenceScreen instance;
	/**
	 * While true, update only advances preloading and paint only draws the loading screen.
	 */
	public static boolean loading = true;
	/**
	 * Cleared by initialize after the first locale check, so later initializations go straight to
	 * returnToMenu.
	 */
	public static boolean firstRun = true;
	
	/**
	 * Pairs of image cache index and background colour, one pair per splash; splashIndex << 1
	 * picks the image and the next slot the fill colour, so these four values give two splashes.
	 */
	public static final int[] splashSlots = new int[] {
		12, 16777215, 20, 16777215
	};
	/**
	 * Which splash pair mode 1 shows; advanced by update.
	 */
	public int splashIndex;
	/**
	 * True while a wipe is still animating; updateMenu and drawSequence hold back message text
	 * while it is set.
	 */
	public static boolean transitioning = false;
	/**
	 * True while drawWipe runs on each paint; it stays true after a wipe-in finishes and goes
	 * false after a wipe-out.
	 */
	public static boolean transitionActive = false;
	/**
	 * Start time of the current timed screen in milliseconds; compared against 2000 for splashes
	 * and 10000 for sequence 3.
	 */
	private static long lastTickTime = 0L;
	/**
	 * Index of the selected entry in the current sequence; the cursor is moved off separator rows
	 * (type 8).
	 */
	public static int stepIndex;
	/**
	 * Index of the first entry shown in the visible window of the list.
	 */
	public static int scrollTop;
	/**
	 * The current filtered sequence: seven header shorts, then four shorts per entry, so entry i
	 * starts at 7 + i * 4.
	 */
	public static short[] sequence;
	/**
	 * Title string id from header slot 2; -1 suppresses the title in drawSequence and
	 * drawNameEntry.
	 */
	public static int textId;
	/**
	 * Cleared by loadSequence and by a finished wipe-out; updateMenu takes a false value as its
	 * cue to set the soft keys once. loadSequence sets it for kind 1 sequences, which skips that
	 * setup.
	 */
	public static boolean showingText = false;
	/**
	 * Ids of sequences to return to; command 0 pushes, and back keys and the language and
	 * orientation choices pop. It has five slots.
	 */
	public static int[] callStack = new int[5];
	/**
	 * Index of the top call-stack entry, -1 when empty; setMode(4) and updatePauseMenu reset it.
	 */
	public static int stackTop = -1;
	/**
	 * Reused for the text of counter values so that drawing a number needs no new buffer.
	 */
	private static final StringBuffer numberBuffer = new StringBuffer();
	/**
	 * Screen mode dispatched by update and paint: 1 cycles splashes, 3 is a timed screen, 4 the
	 * sequence menu, 73 high-score naming, 74 a message. Other values such as 55 or 76 leave both
	 * idle.
	 */
	public static int mode;
	/**
	 * Name typed for a new high-score row in mode 73; capped by maxNameLength.
	 */
	public static StringBuffer nameBuffer;
	/**
	 * Text typed on kind 6 sequences; handleSelect reads it.
	 */
	public static StringBuffer textInput;
	/**
	 * While true, name entry shows string 147 and ignores typing for hintTimer frames.
	 */
	public static boolean showHint = false;
	/**
	 * Frames left before the hint hides; reset to 15 when it does.
	 */
	public static int hintTimer = 15;
	/**
	 * Frames left in which pressing the same digit again cycles the last character; at -1 that
	 * window is closed.
	 */
	public static int inputTimeout = -1;
	// Multi-tap character tables per keypad digit (with and without accented letters)
	private static final char[][] multiTapChars;
	/**
	 * Used when inputMode is 2. In both tables the row index is the digit, and each row ends with
	 * that digit, so cycling past the letters reaches the number.
	 */
	private static final char[][] multiTapCharsPlain;
	public static short[] firstRunImages;
	/**
	 * Image set that setMode(1) preloads before showing splashes.
	 */
	public static short[] splashImages;
	/**
	 * Image set that returnToMenu and the language choice need preloaded.
	 */
	public static short[] menuImages;
	/**
	 * Toggled every 6 blinkTicks; shared by the name-entry cursor and the high-score row
	 * highlight.
	 */
	private static boolean cursorBlink = false;
	private static int blinkTicks = 0;
	/**
	 * True while a message box opened by command 6 is up (drawWipe also sets it when a wipe ends);
	 * updateMenu then only pages the text.
	 */
	public static boolean messageShown = false;
	/**
	 * Set when a kind 2 choice dialog opens and cleared when one of its entries runs.
	 */
	public static boolean choiceShown = false;
	/**
	 * When true, updateMenu ignores the soft, select, up and down keys it checks against this
	 * flag, and readNameInput ignores delete.
	 */
	public static boolean inputLocked = false;
	/**
	 * Shared text for every box this class opens; it is cleared and refilled before each
	 * openTextBox call.
	 */
	public static final StringBuffer messageText = new StringBuffer();
	/**
	 * Four groups of three: value, minimum, maximum. A counter entry's group number times 3 gives
	 * its value index. Sequence 9 uses group 0 for the level and group 1 for the world, and group
	 * 2 holds the volume.
	 */
	public static int[] counters = new int[12];
	/**
	 * High-score row being named in mode 73; set to -1 once a name is stored.
	 */
	public static int selectedSlot;
	/**
	 * When false, drawSequence and drawNameEntry skip the title text.
	 */
	public static boolean showTitle = true;
	/**
	 * Set once the new high-score name is stored, so updateNameEntry stops reading keys.
	 */
	public static boolean nameSubmitted;
	/**
	 * Makes initialize run only on the first update.
	 */
	public boolean initialized = false;
	
	static {
		nameBuffer = new StringBuffer(5);
		textInput = new StringBuffer(5);
		// Row 0 offers '_' before '0' and row 1 holds only '1'.
		multiTapChars = new char[][] {
			{'_', '0'}, {'1'},
			{'A', 'B', 'C', 'a', 'b', 'c', '\u00c0', '\u00c1', '\u00c2', '\u00c4', '\u00c7', '\u00e0', '\u00e1', '\u00e2', '\u00e4', '\u00e7', '2'},
			{'D', 'E', 'F', 'd', 'e', 'f', '\u00c8', '\u00c9', '\u00ca', '\u00cb', '\u00e8', '\u00e9', '\u00ea', '\u00eb', '3'},
			{'G', 'H', 'I', 'g', 'h', 'i', '\u00cc', '\u00cd', '\u00ce', '\u00cf', '\u00ec', '\u00ed', '\u00ee', '\u00ef', '4'},
			{'J', 'K', 'L', 'j', 'k', 'l', '5'},
			{'M', 'N', 'O', 'm', 'n', 'o', '\u00d1', '\u00d2', '\u00d3', '\u00d4', '\u00d6', '\u00f1', '\u00f2', '\u00f3', '\u00f4', '\u00f6', '6'},
			{'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '\u00df', '7'},
			{'T', 'U', 'V', 't', 'u', 'v', '\u00d9', '\u00da', '\u00db', '\u00dc', '\u00f9', '\u00fa', '\u00fb', '\u00fc', '8'},
			{'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'}
		};
		multiTapCharsPlain = new char[][] {
			{'_', '0'}, {'1'}, {'A', 'B', 'C', 'a', 'b', 'c', '2'}, {'D', 'E', 'F', 'd', 'e', 'f', '3'},
			{'G', 'H', 'I', 'g', 'h', 'i', '4'}, {'J', 'K', 'L', 'j', 'k', 'l', '5'},
			{'M', 'N', 'O', 'm', 'n', 'o', '6'}, {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'},
			{'T', 'U', 'V', 't', 'u', 'v', '8'}, {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'}
		};
		String[] languageCodes = new String[] {
			"EN", "FR", "IT", "DE", "ES"
		};
	}
	
	/**
	 * Only registers this object as instance so that static code can reach it.
	 */
	public SequenceScreen() {
		String[] waitTexts = new String[] {
			"Please Wait", "Patientez", "Attendere Prego", "Bitte warten", "Espera por favor"
		};
		instance = this;
	}
	
	/**
	 * Always loads menu sequence 0 first through setMode(4). On the first run it seeds the volume
	 * group (value 4, range 0 to 4), then asks detectLocale for a sequence id. A result of 0 also
	 * switches to splash mode. The sequence with the returned id (0, 3 or 33) is then loaded over
	 * the menu.
	 */
	private void initialize() {
		setMode(4);
		if(firstRun) {
			counters[6] = 4;
			counters[7] = 0;
			counters[8] = 4;
			firstRun = false;
			int localeResult;
			if((localeResult = detectLocale()) == 0) {
				setMode(1);
			}
			loadSequence(localeResult);
		} else {
			returnToMenu();
		}
	}
	
	/**
	 * Keeps or drops entries by their condition slot (entry offset 3) according to game progress.
	 * Entries with condition 0 always stay. For a nonzero condition the local flag decides: when
	 * it is set, the slot is zeroed so the copy pass keeps the entry; otherwise count falls and
	 * the copy leaves the entry out. Conditions 10, 13, 15 and 19 always keep; unlisted nonzero
	 * values always drop. The zeroing writes into the array passed in, and that same array is
	 * returned when nothing is dropped.
	 */
	private static short[] filterSequence(short[] seq) {
		int type = 7;
		short count = seq[5];
		for(int index = 0; index < seq[5]; ++index) {
			// type tracks the offset of entry index, so seq[type + 3] is its condition and cmd is
			// its label slot.
			int typeField = seq[type + 3];
			short cmd = seq[7 + index * 4 + 0];
			if(typeField != 0) {
				boolean hide = false;
				// Condition 1 keeps an entry once any progress exists (level or world above 0, or
				// hard mode); the single exception drops label 20 at level 0, world 0 in hard
				// mode.
				if(typeField == 1) {
					if(BoardScreen.levelIndex != 0 || BoardScreen.world != 0 || BoardScreen.hardMode) {
						hide = true;
						if(cmd == 20 && BoardScreen.hardMode && BoardScreen.levelIndex == 0 && BoardScreen.world == 0) {
							hide = false;
						}
					}
				} else if(typeField == 10) {
					hide = true;
					if(JewelQuest2.unityDemoMode) {
						hide = true;
					}
				} else if(typeField == 2) {
					// Condition 2 is the reverse: kept only at level 0, world 0 in normal mode.
					hide = BoardScreen.levelIndex == 0 && BoardScreen.world == 0 && !BoardScreen.hardMode;
				} else if(typeField == 15) {
					hide = true;
					if(JewelQuest2.unityDemoMode) {
						hide = true;
					}
				} else if(typeField == 11) {
					// Condition 11 keeps an entry only after some best progress or world is
					// recorded; 14 keeps it outside demo mode, 16 only at the very start of hard
					// mode, and 17 and 18 split on story mode.
					hide = BoardScreen.bestProgress > 0 || BoardScreen.bestWorld > 0;
				} else if(typeField == 13) {
					hide = true;
				} else if(typeField == 14) {
					hide = !JewelQuest2.unityDemoMode;
				} else if(typeField == 16) {
					hide = BoardScreen.hardMode && BoardScreen.levelIndex == 0 && BoardScreen.world == 0;
				} else if(typeField == 17) {
					hide = BoardScreen.storyMode;
				} else if(typeField == 18) {
					hide = !BoardScreen.storyMode;
				} else if(typeField == 19) {
					hide = true;
				}
				if(hide) {
					seq[type + 3] = 0;
				} else {
					--count;
				}
			}
			type += 4;
		}
		short[] result;
		// Example: five entries with two dropped leave count 3 and a new array of 7 + 3 * 4 = 19
		// shorts. The header is copied and its count slot rewritten.
		if(count != seq[5]) {
			result = new short[7 + count * 4];
			System.arraycopy(seq, 0, result, 0, 7);
			result[5] = count;
			int src = 7;
			type = 7;
			for(int i = 0; i < seq[5]; ++i) {
				short typeField;
				// Only entries whose condition slot is now 0 are copied, in their original order.
				if((typeField = seq[src + 3]) == 0) {
					System.arraycopy(seq, src, result, type, 4);
					type += 4;
				}
				src += 4;
			}
		} else {
			result = seq;
		}
		return result;
	}
	
	/**
	 * Reads sequence id from /seq.bin, filters it and makes it current. It resets the marker
	 * animation and cooldown, writes the sound label, picks the starting entry, seeds per-sequence
	 * counters and opens the box that the sequence's kind needs. A negative id only requests a
	 * repaint and stops any wipe. In demo mode, id 16 starts the game through setMode(33) instead.
	 */
	public static void loadSequence(int id) {
		QuestCanvas.needsRepaint = true;
		transitionActive = false;
		if(id < 0) {
			return;
		}
		if(id == 3) {
			// Sequence 3 is timed: its 10-second timer starts here, and a box with string 139
			// opens inside the frame image, lowered by three eighths of (image height - 50).
			// Example: height 210 gives 60, so y is 136.
			lastTickTime = System.currentTimeMillis();
			QuestCanvas.pausedFlag = false;
			instance.messageText.setLength(0);
			instance.messageText.append(QuestCanvas.mainFont.getString(139));
			QuestCanvas.openTextBoxAligned(20, 76 + (((QuestCanvas.imageCache[62].getHeight() - 50 >> 2) + (QuestCanvas.imageCache[62].getHeight() - 50 >> 3)) + 0), QuestCanvas.imageCache[62].getWidth() - 50, QuestCanvas.imageCache[62].getHeight() - 50, instance.messageText, false, false, false, 1);
		}
		if(id == 16 && JewelQuest2.unityDemoMode) {
			instance.setMode(33);
			return;
		}
		animationFrame = 0;
		shakeX = 0;
		cooldown = 0;
		short[] raw;
		// filterSequence may hand back the loaded array itself, with its condition slots
		// rewritten.
		sequence = filterSequence(raw = QuestCanvas.loadShorts("/seq.bin", id));
		// A NullPointerException in this block, such as one from an absent sound player, is
		// ignored and loading continues.
		try {
			short count = sequence[5];
			for(int i = 0; i < count; ++i) {
				int index = 7 + i * 4 + 0;
				// Entries labelled 2 are rewritten to 2 or 1 so the label matches the sound state;
				// command 2 flips this value again later.
				if(sequence[index] == 2) {
					sequence[index] = (short)(QuestCanvas.soundPlayer.enabled ? 2 : 1);
				}
			}
			// The volume counter shows 0 while sound is off.
			if(!QuestCanvas.soundPlayer.enabled) {
				counters[6] = 0;
			} else {
				counters[6] = QuestCanvas.volume;
			}
		} catch(NullPointerException ex) {
			
		}
		// Starts at the header's initial entry and steps past separator entries; if all remaining
		// entries are separators, the index ends equal to the count.
		stepIndex = sequence[6];
		while(stepIndex < sequence[5] && isTypeAt(stepIndex, 8)) {
			++stepIndex;
		}
		scrollTop = 0;
		// Sequence 3 ignores its header's initial entry. The cursor goes to entry 1 when sound is
		// on and to entry 0 otherwise.
		if(id == 3) {
			if(QuestCanvas.soundEnabled) {
				stepIndex = 1;
			} else {
				stepIndex = 0;
			}
		} else if(id == 9) {
			counters[0] = 1;
			counters[1] = 1;
			counters[2] = BoardScreen.bestWorld > 0 ? 25 : BoardScreen.bestProgress + 1;
			counters[3] = 1;
			counters[4] = 1;
			counters[5] = BoardScreen.bestWorld + 1;
			QuestCanvas.soundPlayer.stopSound();
		}
		textId = sequence[2];
		showingText = false;
		QuestCanvas.clearRequested = true;
		QuestCanvas.needsRepaint = true;
		short kind;
		// Kind 4 switches the font colour mode. Kinds 1, 2 and 6 open a box: kind 1 shows the
		// first entry's label string as paged text, kind 2 the title as a choice prompt, and kind
		// 6 the title in a box the size of the frame image.
		if((kind = sequence[1]) == 4) {
			QuestCanvas.mainFont.colorMode = 6;
		}
		if(kind == 1) {
			showingText = true;
			instance.messageText.setLength(0);
			instance.messageText.append(QuestCanvas.mainFont.getString(sequence[7]));
			QuestCanvas.mainFont.setParameter(4, QuestCanvas.version);
			QuestCanvas.openTextBox(8, 25, QuestCanvas.screenWidth - 16, (QuestCanvas.screenHeight >> 2) * 3 + 0, instance.messageText, false, true, true);
		} else if(kind == 2) {
			choiceShown = true;
			instance.messageText.setLength(0);
			instance.messageText.append(QuestCanvas.mainFont.getString(textId));
			// Sequences 5 and 6 get an inset box at the top. Other sequences shown while this
			// scene is not current get a wider box at y 75. Otherwise the box sits inside the
			// frame image.
			if(sequence[0] == 5 || sequence[0] == 6) {
				QuestCanvas.openTextBoxAligned(4 - QuestCanvas.textPadding + 25, 0 + QuestCanvas.mainFont.lineHeight, QuestCanvas.screenWidth - 8 + (QuestCanvas.textPadding << 1) - 50, QuestCanvas.screenHeight - 75, instance.messageText, false, false, false, 1);
			} else if(QuestCanvas.currentScene != instance) {
				QuestCanvas.openTextBoxAligned(4 - QuestCanvas.textPadding, 75, QuestCanvas.screenWidth - 8 + (QuestCanvas.textPadding << 1), QuestCanvas.screenHeight - 75, instance.messageText, false, false, false, 1);
			} else {
				QuestCanvas.openTextBoxAligned(20, 76, QuestCanvas.imageCache[62].getWidth() - 50, QuestCanvas.imageCache[62].getHeight() - 50, instance.messageText, false, false, false, 1);
			}
		} else {
			if(kind == 6) {
				instance.messageText.setLength(0);
				instance.messageText.append(QuestCanvas.mainFont.getString(textId));
				QuestCanvas.openTextBoxAligned(-5, 51, QuestCanvas.imageCache[62].getWidth(), QuestCanvas.imageCache[62].getHeight(), instance.messageText, false, false, false, 1);
			}
		}
		// A counter whose minimum equals its maximum offers no choice, so the cursor moves down
		// past it.
		if(isTypeAt(stepIndex, 9)) {
			int idx = sequence[7 + stepIndex * 4 + 2] * 3;
			if(counters[idx + 1] == counters[idx + 2]) {
				instance.moveSelection(2);
			}
		}
		InputCanvas.clearSoftKeys();
	}
	
	/**
	 * Records the mode and marks a suspend as pending. Every handled case clears that mark except
	 * 71 while it still needs menu images, so unhandled modes such as 55 or 76 keep it. Cases 70,
	 * 71 and 75 read their option code from the selected entry's label slot.
	 */
	public final void setMode(int newMode) {
		mode = newMode;
		QuestCanvas.pendingSuspend = true;
		InputCanvas.clearSoftKeys();
		switch(newMode) {
			case 1:
				QuestCanvas.newGame = false;
				// Splash mode restarts at the first pair and its timer; if the splash images are
				// not loaded yet, update shows the loading screen until they are.
				this.splashIndex = 0;
				lastTickTime = System.currentTimeMillis();
				QuestCanvas.pendingSuspend = false;
				if(!QuestCanvas.isPreloaded(splashImages)) {
					QuestCanvas.setPreloadList(splashImages);
					loading = true;
				}
				break;
			case 3:
				lastTickTime = System.currentTimeMillis();
				QuestCanvas.pendingSuspend = false;
				QuestCanvas.soundPlayer.playOnce(8);
				break;
			case 4:
				QuestCanvas.pendingSuspend = false;
				// Menu mode forgets any return path and loads the root sequence 0.
				stackTop = -1;
				loadSequence(0);
				break;
			case 6:
				QuestCanvas.pendingSuspend = false;
				QuestCanvas.exitGame();
				break;
			case 33:
				QuestCanvas.pendingSuspend = false;
				// Starts a fresh story game: world and level 0, 3 attempts, next bonus at 50000,
				// normal difficulty and no items. Progress is saved before switching to the board.
				BoardScreen.world = 0;
				BoardScreen.levelIndex = 0;
				BoardScreen.score = 0;
				BoardScreen.nextBonusScore = 50000;
				BoardScreen.attemptsLeft = 3;
				BoardScreen.hardMode = false;
				BoardScreen.itemCount = 0;
				BoardScreen.unseenMessages = 255;
				BoardScreen.storyMode = true;
				QuestCanvas.readyFlag = true;
				BoardScreen.resumeMode = false;
				QuestCanvas.saveGame();
				QuestCanvas.clearRequested = true;
				QuestCanvas.switchScene(new BoardScreen(), true);
				QuestCanvas.soundPlayer.stopSound();
				QuestCanvas.soundPlayer.playOnce(1);
				break;
			case 52:
				// Continues the saved game; an exhausted attempt count is refilled to 3.
				QuestCanvas.loadGame();
				QuestCanvas.pendingSuspend = false;
				QuestCanvas.clearRequested = true;
				QuestCanvas.readyFlag = true;
				if(BoardScreen.attemptsLeft <= 0) {
					BoardScreen.attemptsLeft = 3;
				}
				BoardScreen.resumeMode = true;
				BoardScreen.storyMode = true;
				QuestCanvas.switchScene(new BoardScreen(), true);
				QuestCanvas.soundPlayer.stopSound();
				QuestCanvas.soundPlayer.playOnce(1);
				break;
			case 70: {
				QuestCanvas.pendingSuspend = false;
				// A selected label of 18 turns sound on; any other value turns it off and sets
				// volume 0. A stored volume of 0 is raised to 4 first, so switching on is audible.
				// Afterwards the splashes start.
				int index = 7 + stepIndex * 4;
				short arg = sequence[index + 0];
				if(QuestCanvas.volume == 0) {
					QuestCanvas.volume = 4;
				}
				QuestCanvas.soundPlayer.setVolume(QuestCanvas.volume);
				QuestCanvas.soundPlayer.setEnabled(arg == 18);
				QuestCanvas.soundEnabled = (arg == 18);
				QuestCanvas.saveGame();
				if(arg == 18) {
					QuestCanvas.soundPlayer.playOnce(2);
				} else {
					QuestCanvas.volume = 0;
				}
				setMode(1);
				QuestCanvas.needsRepaint = true;
				return;
			}
			case 71: {
				// Without the menu images this only queues their preload and returns; the mode
				// stays 71 and the language is not applied in this call.
				if(!QuestCanvas.isPreloaded(menuImages)) {
					QuestCanvas.loadInProgress = true;
					QuestCanvas.setPreloadList(menuImages);
					QuestCanvas.loadFinished = true;
					loading = true;
					return;
				}
				QuestCanvas.newGame = false;
				QuestCanvas.pendingSuspend = false;
				int index = 7 + stepIndex * 4 + 0;
				// Labels 5 to 9 choose the English, French, Italian, German and Spanish string
				// files, stored as language 1 to 5. The number and story fonts then reload glyphs
				// through mainFont with ids 113 and 112.
				switch(sequence[index]) {
					case 5:
						QuestCanvas.mainFont.loadStrings("/en.dat");
						QuestCanvas.language = 1;
						break;
					case 6:
						QuestCanvas.mainFont.loadStrings("/fr.dat");
						QuestCanvas.language = 2;
						break;
					case 7:
						QuestCanvas.mainFont.loadStrings("/it.dat");
						QuestCanvas.language = 3;
						break;
					case 8:
						QuestCanvas.mainFont.loadStrings("/de.dat");
						QuestCanvas.language = 4;
						break;
					case 9:
						QuestCanvas.mainFont.loadStrings("/es.dat");
						QuestCanvas.language = 5;
						break;
				}
				QuestCanvas.numberFont.loadGlyphs(QuestCanvas.mainFont, 113);
				QuestCanvas.storyFont.loadGlyphs(QuestCanvas.mainFont, 112);
				mode = 4;
				QuestCanvas.saveGame();
				// After saving, it returns to the calling sequence if one is stacked, otherwise it
				// opens sequence 3.
				if(stackTop >= 0) {
					loadSequence(callStack[stackTop]);
					--stackTop;
				} else {
					loadSequence(3);
				}
				QuestCanvas.needsRepaint = true;
				break;
			}
			case 73:
				QuestCanvas.pendingSuspend = false;
				InputCanvas.clearSoftKeys();
				// Name entry starts with an empty name and only soft key 3 on the left.
				InputCanvas.setSoftKey(3, 0);
				nameBuffer.setLength(0);
				nameSubmitted = false;
				break;
			case 74: {
				InputCanvas.clearSoftKeys();
				QuestCanvas.needsRepaint = true;
				QuestCanvas.pendingSuspend = false;
				// ready stays false until paint has drawn this box. When the frame image is not
				// cached, the box is sized from the screen instead.
				ready = false;
				instance.messageText.setLength(0);
				instance.messageText.append(QuestCanvas.mainFont.getString(14));
				int w = QuestCanvas.screenWidth;
				int h = QuestCanvas.screenHeight;
				if(QuestCanvas.imageCache[62] != null) {
					w = QuestCanvas.imageCache[62].getWidth();
					h = QuestCanvas.imageCache[62].getHeight();
				}
				QuestCanvas.openTextBox(20, 76, w - 50, h - 50, instance.messageText, false, false, false);
				break;
			}
			case 75: {
				QuestCanvas.pendingSuspend = false;
				int index = 7 + stepIndex * 4 + 0;
				// Labels 227, 228 and 229 pick portrait, rotated mirrored and rotated unmirrored.
				// Width and height swap only when the rotated flag changes, so choosing the
				// current orientation leaves them alone.
				switch(sequence[index]) {
					case 227:
						if(QuestCanvas.rotated) {
							int temp = QuestCanvas.screenHeight;
							QuestCanvas.screenHeight = QuestCanvas.screenWidth;
							QuestCanvas.screenWidth = temp;
						}
						QuestCanvas.rotated = false;
						break;
					case 228:
						if(!QuestCanvas.rotated) {
							int temp = QuestCanvas.screenHeight;
							QuestCanvas.screenHeight = QuestCanvas.screenWidth;
							QuestCanvas.screenWidth = temp;
						}
						QuestCanvas.rotated = true;
						QuestCanvas.mirrored = true;
						break;
					case 229:
						if(!QuestCanvas.rotated) {
							int temp = QuestCanvas.screenHeight;
							QuestCanvas.screenHeight = QuestCanvas.screenWidth;
							QuestCanvas.screenWidth = temp;
						}
						QuestCanvas.rotated = true;
						QuestCanvas.mirrored = false;
						break;
				}
				mode = 4;
				QuestCanvas.saveGame();
				// Unlike the language choice, an empty stack leaves the current sequence in place.
				if(stackTop >= 0) {
					loadSequence(callStack[stackTop]);
					--stackTop;
				}
				break;
			}
		}
	}
	
	/**
	 * Per-frame logic. The first call runs initialize. While loading, it only steps the preload;
	 * when preloading stops, it either clears loading and restarts the timers of the timed modes,
	 * or exits the game if preloadDone is false.
	 */
	public final void update() {
		if(!initialized) {
			initialize();
			initialized = true;
		}
		QuestCanvas.clearRequested = true;
		if(loading) {
			QuestCanvas.preloadStep();
			if(!QuestCanvas.preloading) {
				if(QuestCanvas.preloadDone) {
					loading = false;
					// Modes 12 and 45 keep showingText across a finished load; other modes clear
					// it so updateMenu sets the soft keys again.
					if(mode != 12 && mode != 45) {
						showingText = false;
					}
					if(mode == 1 || mode == 3) {
						lastTickTime = System.currentTimeMillis();
					}
					QuestCanvas.needsRepaint = true;
					return;
				}
				QuestCanvas.exitGame();
				return;
			} else {
				return;
			}
		}
		switch(mode) {
			case 1:
				// A splash advances on any key, after 2 seconds, or at once when its image is not
				// cached. After the last of the splashSlots.length / 2 splashes, the sound setting
				// is applied and the menu opens.
				if(InputCanvas.pollCurrent(-1) != 0 || System.currentTimeMillis() - lastTickTime >= 2000L || QuestCanvas.imageCache[splashSlots[splashIndex << 1]] == null) {
					++splashIndex;
					if(splashIndex >= splashSlots.length >> 1) {
						QuestCanvas.soundPlayer.setEnabled(QuestCanvas.soundEnabled);
						QuestCanvas.soundPlayer.playOnce(8);
						setMode(4);
						return;
					}
					lastTickTime = System.currentTimeMillis();
					return;
				} else {
					return;
				}
			case 4:
				updateMenu();
				return;
			case 3:
				// The timed screen returns to the menu after 10 seconds or on any key.
				if(System.currentTimeMillis() - lastTickTime >= 10000L) {
					returnToMenu();
				}
				if(InputCanvas.pollCurrent(-1) != 0) {
					returnToMenu();
					setMode(4);
				}
				return;
			case 73:
				updateNameEntry();
				return;
			case 74:
				// ready is set by paint, so runCommand(16) runs only after the message has been
				// drawn once; command 16 itself does nothing.
				if(ready) {
					runCommand(16, -1);
					return;
				} else {
					return;
				}
		}
	}
	
	/**
	 * Executes an entry's command with its argument: 0 calls another sequence, 1 sets a mode, 2
	 * toggles sound, 4 and 5 restore state, 6 shows a message with a wipe, 20 calls
	 * InputCanvas.launchUrl with appName, 21 returns up the call stack and 22 handles the advice
	 * choice. Command 16 and unknown commands do nothing.
	 */
	public final void runCommand(int command, int arg) {
		switch(command) {
			case 0:
				// Command 0 does not push sequence 1, so going back from the called sequence skips
				// past it.
				if(sequence[0] != 1) {
					++stackTop;
					callStack[stackTop] = sequence[0];
				}
				loadSequence(arg);
				break;
			case 1:
				setMode(arg);
				break;
			case 2: {
				if(QuestCanvas.soundPlayer != null) {
					// Flips sound and rewrites the selected entry's label to 2 for on or 1 for
					// off, matching the values loadSequence writes. Turning sound on stops any
					// sound and plays sound 2 as a sample.
					int index = 7 + stepIndex * 4 + 0;
					if(QuestCanvas.soundPlayer.enabled) {
						QuestCanvas.soundPlayer.stopSound();
						QuestCanvas.soundPlayer.setEnabled(false);
						sequence[index] = 1;
					} else {
						QuestCanvas.soundPlayer.setEnabled(true);
						QuestCanvas.soundPlayer.stopSound();
						QuestCanvas.soundPlayer.playOnce(2);
						sequence[index] = 2;
					}
					QuestCanvas.soundEnabled = QuestCanvas.soundPlayer.enabled;
					QuestCanvas.saveGame();
					QuestCanvas.needsRepaint = true;
				}
				break;
			}
			case 4:
				// Command 4 restores state and sets the pending suspend again; command 5 also
				// reloads the saved game and brings this scene back at the menu.
				QuestCanvas.restoreState();
				QuestCanvas.pendingSuspend = true;
				break;
			case 5:
				QuestCanvas.restoreState();
				QuestCanvas.loadGame();
				instance.returnToMenu();
				QuestCanvas.switchScene(instance, false);
				break;
			case 6:
				messageShown = true;
				instance.messageText.setLength(0);
				instance.messageText.append(QuestCanvas.mainFont.getString(arg));
				QuestCanvas.mainFont.setParameter(4, QuestCanvas.version);
				// The box geometry is the same whether or not the game is suspended: rotated
				// screens move it right by 20 when mirrored and left by 20 otherwise, and shorten
				// it by two lines. Only an unsuspended screen fades in with a wipe; when
				// suspended, messageShown is already true, so the box shows at once.
				if(!QuestCanvas.suspended) {
					if(QuestCanvas.rotated) {
						QuestCanvas.openTextBox(8 + (QuestCanvas.mirrored ? 20 : -20), 25, QuestCanvas.screenWidth - 16, 160 - (QuestCanvas.mainFont.lineHeight << 1), instance.messageText, false, true, true);
					} else {
						QuestCanvas.openTextBox(8, 25, QuestCanvas.screenWidth - 16, 160, instance.messageText, false, true, true);
					}
				} else if(QuestCanvas.rotated) {
					QuestCanvas.openTextBox(8 + (QuestCanvas.mirrored ? 20 : -20), 25, QuestCanvas.screenWidth - 16, 160 - (QuestCanvas.mainFont.lineHeight << 1), instance.messageText, false, true, true);
				} else {
					QuestCanvas.openTextBox(8, 25, QuestCanvas.screenWidth - 16, 160, instance.messageText, false, true, true);
				}
				if(!QuestCanvas.suspended) {
					startWipeIn(0);
				}
				break;
			case 16:
				break;
			case 20: {
				int result;
				// Result 2 exits the game; any other result goes back to the menu.
				if((result = InputCanvas.launchUrl(QuestCanvas.appName)) == 2) {
					QuestCanvas.pendingSuspend = false;
					QuestCanvas.exitGame();
					break;
				}
				setMode(4);
				break;
			}
			case 21: {
				int count;
				// Argument 0 counts as 1. The entry count - 1 below the top is loaded and count
				// entries are popped. Example: stack [0, 3, 9] with top 2 and arg 2 loads 3 and
				// leaves top 0. With too few stacked entries it falls back to the menu.
				int back = (count = arg == 0 ? 1 : arg) - 1;
				if(stackTop >= back) {
					loadSequence(callStack[stackTop - back]);
					stackTop -= count;
				} else {
					returnToMenu();
				}
				break;
			}
			case 22:
				// Argument 1 asks for advice: a score that saveScore accepts sends the board to
				// state -8. Otherwise, and for any other argument, the board goes to its
				// returnState.
				BoardScreen.showAdvice = arg == 1;
				if(BoardScreen.showAdvice) {
					if(BoardScreen.saveScore(BoardScreen.score)) {
						BoardScreen.changeState(-8);
					} else {
						BoardScreen.changeState(BoardScreen.returnState);
					}
				} else {
					BoardScreen.changeState(BoardScreen.returnState);
				}
				break;
		}
	}
	
	/**
	 * True when entry index exists and its command slot equals type; type 8 marks separator rows
	 * and type 9 counter rows.
	 */
	private static boolean isTypeAt(int index, int type) {
		if(index < sequence[5] && sequence[7 + index * 4 + 1] == type) {
			return true;
		}
		return false;
	}
	
	/**
	 * The same check on the argument slot, which counter rows use as their counter group.
	 */
	private static boolean isGroupAt(int index, int group) {
		if(index < sequence[5] && sequence[7 + index * 4 + 2] == group) {
			return true;
		}
		return false;
	}
	
	/**
	 * Per-frame input for a sequence screen, also used by the pause menu. In order, it sets the
	 * soft keys after a load, pages an open message, advances the marker animation, handles the
	 * right soft key, runs kind-specific text handling, adjusts counter rows, moves the cursor,
	 * handles select and finally runs the selected entry.
	 */
	public final void updateMenu() {
		if(!showingText) {
			showingText = true;
			InputCanvas.clearSoftKeys();
			// The left soft key is hidden when a sequence with id 2 or 7 has its cursor on a
			// counter row; moveSelection applies the same rule as the cursor moves.
			if(sequence[0] != 2 && sequence[0] != 7 || !isTypeAt(stepIndex, 9)) {
				InputCanvas.setSoftKey(sequence[3], 0);
			} else {
				InputCanvas.setSoftKey(-1, 0);
			}
			InputCanvas.setSoftKey(sequence[4], 1);
		}
		QuestCanvas.clearRequested = false;
		if(messageShown) {
			// Nothing happens during a wipe. Once the message is dismissed, the cursor and window
			// return to the header's start entry, the soft keys are restored and a wipe-out
			// starts; when suspended there is no wipe, so messageShown is cleared here instead.
			if(transitioning) {
				return;
			}
			QuestCanvas.advanceText();
			if(QuestCanvas.choiceState == 2 || InputCanvas.pollCurrent(262144) != 0) {
				if(QuestCanvas.suspended) {
					messageShown = false;
				}
				stepIndex = sequence[6];
				scrollTop = stepIndex;
				InputCanvas.clearSoftKeys();
				InputCanvas.setSoftKey(sequence[3], 0);
				InputCanvas.setSoftKey(sequence[4], 1);
				QuestCanvas.needsRepaint = true;
				if(!QuestCanvas.suspended) {
					startWipeOut(0);
				}
			}
			return;
		}
		// animationFrame cycles through the six sway offsets, one per frame.
		animationFrame++;
		if(animationFrame >= swayOffsets.length) {
			animationFrame = 0;
		}
		short kind = sequence[1];
		if(InputCanvas.pollCurrent(262144) != 0 && !inputLocked) {
			// The right soft key's id picks the action. 19 or 232 accepts a choice by running the
			// first entry's command and argument (sequence[8], sequence[9]). 0 goes back to the
			// calling sequence, or to the menu from a kind 5 sequence. 230 exits.
			switch(InputCanvas.getSoftKey(1)) {
				case 19:
				case 232:
					if(kind == 2) {
						choiceShown = false;
						runCommand(sequence[8], sequence[9]);
					}
					return;
				case 0:
					if(14 == sequence[0]) {
						showHint = false;
					}
					if(stackTop >= 0) {
						loadSequence(callStack[stackTop]);
						--stackTop;
						return;
					}
					if(kind == 5) {
						returnToMenu();
					}
					return;
				case 230:
					QuestCanvas.exitGame();
					return;
			}
		}
		// Kind 1 pages its text; when finished, it returns to the calling sequence, which must be
		// on the stack.
		if(kind == 1) {
			QuestCanvas.advanceText();
			if(QuestCanvas.choiceState == 2) {
				loadSequence(callStack[stackTop]);
				--stackTop;
			}
			return;
		}
		if(kind == 6) {
			// Kind 6 shows soft key 3 on the left only while text has been typed, and repaints
			// only when that changes.
			if(InputCanvas.getSoftKey(0) != 3) {
				if(textInput.length() > 0) {
					InputCanvas.setSoftKey(3, 0);
					QuestCanvas.needsRepaint = true;
				}
			} else if(textInput.length() <= 0) {
				InputCanvas.setSoftKey(-1, 0);
				QuestCanvas.needsRepaint = true;
			}
			++blinkTicks;
			if(blinkTicks == 6) {
				blinkTicks = 0;
				cursorBlink = !cursorBlink;
			}
			// When the multi-tap window runs out, lastKey is forgotten so the next press of the
			// same digit starts a new character.
			if(inputTimeout >= 0) {
				--inputTimeout;
				if(inputTimeout < 0) {
					lastKey = -1;
				}
			}
			// Kind 6 text allows up to 10 characters and uses the accented table.
			maxNameLength = 10;
			inputMode = 0;
			// While the hint shows, typing is blocked; the hint hides after 15 frames.
			if(showHint) {
				--hintTimer;
				if(hintTimer <= 0) {
					QuestCanvas.needsRepaint = true;
					showHint = false;
					hintTimer = 15;
				}
				return;
			}
			readNameInput(textInput);
		} else if(kind == 2) {
			QuestCanvas.handleTextInput(false, false);
		}
		// On a counter row of a kind 0 or 5 sequence, a press in mask 12 moves the value by one
		// within its minimum and maximum: bit 4 decrements, otherwise it increments. p records
		// whether the value actually changed.
		if(InputCanvas.pollPressed(12) != 0 && cooldown == 0 && (kind == 5 || kind == 0) && isTypeAt(stepIndex, 9)) {
			cooldown = 3;
			int idx = sequence[7 + stepIndex * 4 + 2] * 3;
			boolean p = true;
			if(InputCanvas.pollPressed(4) != 0) {
				--counters[idx];
				if(counters[idx] < counters[idx + 1]) {
					counters[idx] = counters[idx + 1];
					p = false;
				}
			} else {
				++counters[idx];
				if(counters[idx] > counters[idx + 2]) {
					counters[idx] = counters[idx + 2];
					p = false;
				}
			}
			if(sequence[1] == 5) {
				// On kind 5, changing the world counter (index 3) resets the level maximum: the
				// furthest reached world allows up to bestProgress + 1, earlier worlds allow 25,
				// and the level is clamped. Example: bestWorld 1 and bestProgress 7 give world 2 a
				// limit of 8, so level 12 becomes 8.
				if(idx == 3) {
					if(counters[idx] == BoardScreen.bestWorld + 1) {
						counters[2] = BoardScreen.bestProgress + 1;
						if(counters[0] > counters[2]) {
							counters[0] = counters[2];
						}
					} else {
						counters[2] = counters[idx] < BoardScreen.bestWorld + 1 ? 25 : BoardScreen.bestProgress + 1;
						if(counters[0] > counters[2]) {
							counters[0] = counters[2];
						}
					}
				}
				QuestCanvas.needsRepaint = true;
			}
			// The volume row (group 2) applies its value at once: above 0 enables sound at that
			// volume, and 0 disables it. The setting is saved each time, and a sample plays only
			// when the value changed.
			if(isGroupAt(stepIndex, 2) && QuestCanvas.soundPlayer != null) {
				int volume;
				if((volume = counters[idx]) > 0) {
					QuestCanvas.soundPlayer.setEnabled(true);
					QuestCanvas.soundPlayer.setVolume(volume);
					QuestCanvas.volume = volume;
					QuestCanvas.soundEnabled = true;
				} else {
					QuestCanvas.soundPlayer.setEnabled(false);
					QuestCanvas.volume = 0;
					QuestCanvas.soundEnabled = false;
				}
				QuestCanvas.saveGame();
				if(p) {
					QuestCanvas.soundPlayer.stopSound();
					QuestCanvas.soundPlayer.playOnce(2);
				}
			}
			QuestCanvas.needsRepaint = true;
		}
		// Because a press sets 3 and this decrement runs in the same frame, a held key is accepted
		// every third frame.
		if(cooldown > 0) {
			--cooldown;
		}
		// Up and down move the cursor on kind 0 and 5 lists; the cooldown is set even on other
		// kinds.
		if(InputCanvas.pollPressed(1) != 0 && !inputLocked && cooldown == 0) {
			if(kind == 0 || kind == 5) {
				moveSelection(1);
			}
			cooldown = 3;
		}
		if(InputCanvas.pollPressed(2) != 0 && !inputLocked && cooldown == 0) {
			if(kind == 0 || kind == 5) {
				moveSelection(2);
			}
			cooldown = 3;
		}
		// Select: soft key 115 on the left returns to the menu, a choice dialog runs its second
		// entry (sequence[12], sequence[13]), and name entry submits when key 131072 is part of
		// the press.
		if(InputCanvas.pollCurrent(268566544) != 0 && !inputLocked) {
			if(InputCanvas.getSoftKey(0) == 115) {
				returnToMenu();
				return;
			} else {
				if(kind == 2) {
					choiceShown = false;
					runCommand(sequence[12], sequence[13]);
					return;
				}
				if(kind == 6 && InputCanvas.pollCurrent(131072) != 0) {
					handleSelect();
				}
			}
		}
		// On sequence 3, time spent hidden is added to the start time, so the 10-second timer
		// counts only visible time.
		if(QuestCanvas.pausedFlag && sequence[0] == 3) {
			long now = System.currentTimeMillis();
			lastTickTime += now - QuestCanvas.hideTime;
			QuestCanvas.pausedFlag = false;
		}
		// The selected entry runs on key 16, on select when the left soft key is 3, or
		// automatically when sequence 3 times out.
		if(InputCanvas.pollCurrent(16) != 0 && !inputLocked || sequence[0] == 3 && System.currentTimeMillis() - lastTickTime >= 10000L || InputCanvas.pollCurrent(131072) != 0 && !inputLocked && InputCanvas.getSoftKey(0) == 3) {
			// A timeout of sequence 3 keeps the current sound setting, saves it and goes to the
			// splashes.
			if(sequence[0] == 3 && System.currentTimeMillis() - lastTickTime >= 10000L) {
				QuestCanvas.soundPlayer.setVolume(QuestCanvas.volume);
				QuestCanvas.soundPlayer.setEnabled(QuestCanvas.soundEnabled);
				QuestCanvas.saveGame();
				if(QuestCanvas.soundEnabled) {
					QuestCanvas.soundPlayer.playOnce(2);
				}
				setMode(1);
				QuestCanvas.needsRepaint = true;
				return;
			}
			if(InputCanvas.getSoftKey(0) == 115) {
				returnToMenu();
				return;
			}
			// Kind 5 starts a non-story level at the chosen world and level (the counters are
			// 1-based and the board is 0-based). storyMode is cleared after the board is
			// constructed, and mode 55 leaves this screen idle.
			if(sequence[1] == 5) {
				int firstCounter = counters[0];
				int world;
				BoardScreen.world = (world = counters[3]) - 1;
				BoardScreen.levelIndex = firstCounter - 1;
				BoardScreen.itemCount = 0;
				BoardScreen.score = 0;
				BoardScreen.attemptsLeft = 3;
				BoardScreen.nextBonusScore = 50000;
				BoardScreen.hardMode = false;
				BoardScreen.selectedBand = stepIndex;
				QuestCanvas.clearRequested = true;
				BoardScreen.unseenMessages = 0;
				QuestCanvas.switchScene(new BoardScreen(), true);
				BoardScreen.storyMode = false;
				QuestCanvas.readyFlag = false;
				mode = 55;
				return;
			}
			// On kind 6 the text is submitted unless key 4096 is also down; other kinds run the
			// selected entry's command and argument.
			if(sequence[1] == 6) {
				if(InputCanvas.pollCurrent(4096) == 0) {
					handleSelect();
				}
			} else {
				if(sequence[1] == 2) {
					choiceShown = false;
				}
				int base = 7 + stepIndex * 4;
				runCommand(sequence[base + 1], sequence[base + 2]);
			}
		}
	}
	
	/**
	 * Places score into the table, which it treats as highest first. The loop walks from the end
	 * and keeps the smallest index with a lower score. Lower rows shift down one, the last row
	 * falls off, the new row gets an empty name and the table is saved. It returns the slot, or -1
	 * when no row is beaten. Example: [500, 300, 100] with 350 gives slot 1 and [500, 350, 300]; a
	 * tie does not beat a row.
	 */
	public static int insertScore(int score) {
		int length = QuestCanvas.recordScores.length;
		for(int i = QuestCanvas.recordScores.length - 1; i >= 0; --i) {
			if(score > QuestCanvas.recordScores[i]) {
				length = i;
			}
		}
		if(length <= QuestCanvas.recordScores.length - 1) {
			for(int i = QuestCanvas.recordScores.length - 1; i > length; --i) {
				QuestCanvas.recordScores[i] = QuestCanvas.recordScores[i - 1];
				QuestCanvas.recordNames[i].setLength(0);
				QuestCanvas.recordNames[i].append(QuestCanvas.recordNames[i - 1].toString());
			}
			QuestCanvas.recordScores[length] = score;
			QuestCanvas.recordNames[length].setLength(0);
			QuestCanvas.saveGame();
			return length;
		}
		return -1;
	}
	
	/**
	 * Draws the current mode, and only the loading screen while loading. The background is redrawn
	 * only when a repaint was requested, except in modes 3 and 74, which always draw it.
	 */
	public final void paint(Graphics graphics) {
		if(loading) {
			QuestCanvas.drawLoading(graphics);
			return;
		}
		if(QuestCanvas.needsRepaint) {
			drawBackground(graphics);
		}
		switch(mode) {
			case 1:
				// A splash fills the screen with its pair's colour and centres its image
				// horizontally at the top; with no image cached, nothing is drawn for it.
				if(QuestCanvas.imageCache[splashSlots[splashIndex << 1]] != null) {
					graphics.setColor(splashSlots[(splashIndex << 1) + 1]);
					graphics.fillRect(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
					Image image = QuestCanvas.imageCache[splashSlots[splashIndex << 1]];
					graphics.drawImage(image, QuestCanvas.screenWidth - image.getWidth() >> 1, 0, 20);
					return;
				}
				break;
			case 3: {
				graphics.setColor(0);
				graphics.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
				graphics.fillRect(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
				int width = QuestCanvas.imageCache[42].getWidth();
				int height = QuestCanvas.imageCache[42].getHeight();
				graphics.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
				drawBackground(graphics);
				graphics.setColor(0);
				// Strings 28 and 118 are centred in the bottom two line heights; only the upper
				// line gets a black band behind it.
				graphics.fillRect(0, QuestCanvas.screenHeight - (QuestCanvas.mainFont.lineHeight << 1), QuestCanvas.screenWidth, QuestCanvas.mainFont.lineHeight);
				QuestCanvas.mainFont.colorMode = 2;
				int width28 = QuestCanvas.mainFont.textWidth(28);
				QuestCanvas.mainFont.drawText(graphics, QuestCanvas.screenWidth - width28 >> 1, QuestCanvas.screenHeight - (QuestCanvas.mainFont.lineHeight << 1), 28);
				int width118 = QuestCanvas.mainFont.textWidth(118);
				QuestCanvas.mainFont.drawText(graphics, QuestCanvas.screenWidth - width118 >> 1, QuestCanvas.screenHeight - QuestCanvas.mainFont.lineHeight, 118);
				return;
			}
			case 4:
				drawSequence(graphics);
				InputCanvas.paintSoftKeys(graphics);
				return;
			case 73:
				drawHighScores(graphics);
				return;
			case 74:
				drawBackground(graphics);
				drawTitle(graphics);
				QuestCanvas.drawTextPage(graphics);
				// Marks that the message has been drawn, which releases update's wait.
				ready = true;
				return;
			default:
				return;
		}
	}
	
	/**
	 * Centres image 6 horizontally at the top (anchor 20 is Graphics.TOP | Graphics.LEFT) and, in
	 * menu mode, adds the title frame. Without that image it fills the screen with one solid
	 * colour instead.
	 */
	public static void drawBackground(Graphics graphics) {
		if(QuestCanvas.imageCache[6] != null) {
			graphics.drawImage(QuestCanvas.imageCache[6], (QuestCanvas.screenWidth >> 1) - (QuestCanvas.imageCache[6].getWidth() >> 1), 0, 20);
			if(mode == 4) {
				drawTitle(graphics);
				return;
			}
		} else {
			graphics.setColor(13133870);
			graphics.fillRect(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
			return;
		}
	}
	
	/**
	 * Draws frame image 62 at (-5, 51), moved right by half the width surplus on rotated screens.
	 * Rotated screens also get an 18-pixel strip of the same image at the bottom; the clip shows
	 * its rows from 27 to 9 above its lower edge.
	 */
	private static void drawTitle(Graphics graphics) {
		if(QuestCanvas.imageCache[62] != null) {
			int x = -5;
			if(QuestCanvas.rotated) {
				x = -5 + (QuestCanvas.screenWidth - QuestCanvas.screenHeight >> 1);
			}
			graphics.drawImage(QuestCanvas.imageCache[62], x, 51, 20);
			if(QuestCanvas.rotated) {
				graphics.setClip(x, QuestCanvas.screenHeight - 18, QuestCanvas.screenWidth, 18);
				graphics.drawImage(QuestCanvas.imageCache[62], x, QuestCanvas.screenHeight - QuestCanvas.imageCache[62].getHeight() + 9, 20);
				graphics.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
			}
		}
	}
	
	/**
	 * Shortens buffer in place until the font says it fits maxWidth. length counts down from the
	 * original length, so each pass cuts the previous suffix plus one more original character,
	 * then appends the suffix again. Example: "ABCDEFG" becomes "ABCDEF...", then "ABCDE...",
	 * until it fits. Text that already fits is returned untouched, and the returned buffer is
	 * always the one passed in.
	 */
	private static StringBuffer truncateText(StringBuffer buffer, int maxWidth, StringBuffer suffix) {
		int length = buffer.length();
		StringBuffer result = buffer;
		while(QuestCanvas.mainFont.stringWidth(result) > maxWidth) {
			result = buffer;
			buffer.setLength(--length);
			result.append((Object) suffix);
		}
		return result;
	}
	
	/**
	 * Wraps the suffix string for truncateText.
	 */
	private static StringBuffer truncateWithSuffix(StringBuffer buffer, int maxWidth, String suffix) {
		return truncateText(buffer, maxWidth, new StringBuffer(suffix));
	}
	
	/**
	 * Draws the score table in a 152 by 118 panel at (10, 58), moved right and up by half the
	 * width surplus on rotated screens. Rows are 11 pixels high and start two rows below the
	 * heading. Each row shows the rank, the name cut to fit with "...", and the right-aligned
	 * score. In mode 73 the selected row shows the name being typed, with a blinking outline and
	 * cursor.
	 */
	public static void drawHighScores(Graphics graphics) {
		int x = 10;
		int y = 58;
		if(QuestCanvas.rotated) {
			x = 10 + (QuestCanvas.screenWidth - QuestCanvas.screenHeight >> 1);
			y = 58 - (QuestCanvas.screenWidth - QuestCanvas.screenHeight >> 1);
		}
		graphics.setColor(0);
		graphics.fillRect(x, y, 152, 118);
		graphics.setColor(6174210);
		// Stripes fall behind rows 0, 2, 4 and so on, set 2 pixels low, one for each i from 1 to
		// length - 2.
		for(int i = 1; i < QuestCanvas.recordScores.length - 1; ++i) {
			graphics.fillRect(x, y + 4 + i * 2 * 11 + 2, 152, 11);
		}
		StringBuffer rank = new StringBuffer();
		StringBuffer name = new StringBuffer();
		StringBuffer score = new StringBuffer();
		// The blink timer also advances here, so the highlight toggles every 6 calls.
		blinkTicks++;
		if(blinkTicks == 6) {
			blinkTicks = 0;
			cursorBlink = !cursorBlink;
		}
		for(int i = 0; i < QuestCanvas.recordScores.length; ++i) {
			int rowY = y + 4 + (i + 2) * 11;
			name.setLength(0);
			if(mode == 73 && i == selectedSlot && cursorBlink) {
				graphics.setColor(9043968);
				graphics.drawRect(x + 10, rowY, 142, 11);
			}
			if(mode == 73 && i == selectedSlot) {
				name.append(nameBuffer.toString());
			} else {
				name.append(QuestCanvas.recordNames[i].toString());
			}
			score.setLength(0);
			score.append(QuestCanvas.recordScores[i]);
			rank.setLength(0);
			rank.append(i + 1);
			// The name starts one non-breaking-space width after the rank and may reach the
			// score's left edge.
			int nbspWidth = QuestCanvas.mainFont.stringWidth("\u00a0");
			int nameX = x + 10 + QuestCanvas.mainFont.stringWidth(rank) + nbspWidth;
			int scoreX;
			name = truncateWithSuffix(name, (scoreX = x + 152 - 10 - QuestCanvas.mainFont.stringWidth(score)) - nameX, "...");
			QuestCanvas.mainFont.drawText(graphics, x + 10, rowY + 0, rank);
			if(mode == 73 && i == selectedSlot && cursorBlink) {
				graphics.setColor(9043968);
				// The cursor block sits 10 pixels left of the score.
				graphics.fillRect(x + 152 - 10 - QuestCanvas.mainFont.stringWidth(score) - 10, rowY, 5, 11);
			}
			QuestCanvas.mainFont.drawText(graphics, x + 10 + QuestCanvas.mainFont.stringWidth(rank) + nbspWidth, rowY + 0, name);
			QuestCanvas.mainFont.drawText(graphics, x + 152 - 10 - QuestCanvas.mainFont.stringWidth(score), rowY + 0, score);
		}
		graphics.setColor(10066329);
		graphics.drawRect(x, y, 151, 117);
		QuestCanvas.mainFont.drawText(graphics, QuestCanvas.screenWidth - QuestCanvas.mainFont.textWidth(22) >> 1, y + 4, 22);
	}
	
	/**
	 * Paints the current sequence. Text, choice, high-score and name-entry kinds delegate and
	 * return. List kinds then draw the selection markers and, on a repaint, the title, the visible
	 * rows and a scroll bar when the list overflows. When this scene is current, marker areas are
	 * repainted with background inside a clip before drawing, which erases the previous marker.
	 */
	public static void drawSequence(Graphics graphics) {
		// While active, the wipe squares are drawn before anything else on each paint.
		if(transitionActive) {
			drawWipe(graphics);
		}
		short kind;
		switch(kind = sequence[1]) {
			case 1:
				if(transitioning) {
					return;
				}
				QuestCanvas.drawTextPage(graphics);
				return;
			case 2: {
				// A title wider than the screen falls back to the paged text box. Otherwise its
				// wrapped lines are centred vertically with alignment 1 around the screen's centre
				// line, and alignment 4 is restored afterwards.
				if(QuestCanvas.mainFont.textWidth(textId) > QuestCanvas.screenWidth) {
					QuestCanvas.drawTextPage(graphics);
					return;
				}
				int[] lines;
				int lineCount = (lines = QuestCanvas.mainFont.layoutLines(textId, QuestCanvas.screenWidth, 1, 0))[0];
				QuestCanvas.mainFont.alignment = 1;
				QuestCanvas.mainFont.drawText(graphics, (QuestCanvas.screenWidth >> 1) + 0, (QuestCanvas.screenHeight - lineCount * QuestCanvas.mainFont.lineHeight >> 1) + 0, textId);
				QuestCanvas.mainFont.alignment = 4;
				return;
			}
			case 3:
				drawHighScores(graphics);
				return;
			case 6:
				drawNameEntry(graphics);
				return;
			default:
				break;
		}
		if(messageShown) {
			if(transitioning) {
				return;
			}
			QuestCanvas.drawTextPage(graphics);
			return;
		}
		if(QuestCanvas.imageCache[14] != null && sequence[1] != 4) {
			// Counter rows get arrows from the two halves of image 21: the right half sits left of
			// the value while it can go lower, and the left half sits right of it while it can go
			// higher. y centres the arrow in its row.
			if(isTypeAt(stepIndex, 9)) {
				int idx = sequence[7 + stepIndex * 4 + 2] * 3;
				int w = QuestCanvas.imageCache[21].getWidth() / 2;
				int h = QuestCanvas.imageCache[21].getHeight() / 2;
				int leftX = 48;
				int y = 80 + (stepIndex - scrollTop) * (QuestCanvas.mainFont.lineHeight + 4) + (QuestCanvas.mainFont.lineHeight + 4 >> 1) - (h >> 1);
				if(QuestCanvas.currentScene == instance) {
					graphics.setClip(48 - shakeY, y, w, h);
					drawBackground(graphics);
				}
				if(QuestCanvas.rotated) {
					leftX = 48 + (QuestCanvas.screenWidth - QuestCanvas.screenHeight >> 1);
				}
				if(counters[idx] > counters[idx + 1]) {
					graphics.setClip(leftX - shakeX, y, w, h);
					graphics.drawImage(QuestCanvas.imageCache[21], leftX - w - shakeX, y, 20);
				}
				int rightX = 124;
				if(QuestCanvas.currentScene == instance) {
					graphics.setClip(124 + shakeY, y, w, h);
					drawBackground(graphics);
				}
				if(QuestCanvas.rotated) {
					rightX = 124 + (QuestCanvas.screenWidth - QuestCanvas.screenHeight >> 1);
				}
				if(counters[idx] < counters[idx + 2]) {
					graphics.setClip(rightX + shakeX, y, w, h);
					graphics.drawImage(QuestCanvas.imageCache[21], rightX + shakeX, y, 20);
				}
			} else {
				// Other rows get two animated markers from image 14, a strip of square frames as
				// wide as the image is high, placed 4 pixels outside the label centred at x 86 (10
				// + 152 / 2). Drawing at x - offset * height shows one frame through the clip.
				int textW = QuestCanvas.mainFont.textWidth(sequence[7 + stepIndex * 4 + 0]);
				int height = QuestCanvas.imageCache[14].getHeight();
				int x = 86 - (textW >> 1) - height - 4;
				if(QuestCanvas.rotated) {
					x += QuestCanvas.screenWidth - QuestCanvas.screenHeight >> 1;
				}
				int y = 80 + (stepIndex - scrollTop) * (QuestCanvas.mainFont.lineHeight + 4) + (QuestCanvas.mainFont.lineHeight + 4 >> 1) - (height >> 1);
				if(QuestCanvas.currentScene == instance) {
					graphics.setClip(x, y + shakeY, height, height);
					drawBackground(graphics);
				}
				graphics.setClip(x, y + shakeX, height, height);
				graphics.drawImage(QuestCanvas.imageCache[14], x - swayOffsets[animationFrame] * height, y + shakeX, 20);
				int x2 = 86 + (textW >> 1) + 4;
				if(QuestCanvas.rotated) {
					x2 += QuestCanvas.screenWidth - QuestCanvas.screenHeight >> 1;
				}
				if(QuestCanvas.currentScene == instance) {
					graphics.setClip(x2, y + shakeY, height, height);
					drawBackground(graphics);
				}
				graphics.setClip(x2, y + shakeX, height, height);
				// The right marker uses frame animationFrame * 5 % 6, which runs the cycle
				// backwards: frame 1 shows 5, frame 2 shows 4.
				graphics.drawImage(QuestCanvas.imageCache[14], x2 - swayOffsets[animationFrame * (swayOffsets.length - 1) % swayOffsets.length] * height, y + shakeX, 20);
			}
		}
		if(QuestCanvas.needsRepaint) {
			graphics.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
			QuestCanvas.mainFont.rightEdge = QuestCanvas.screenWidth;
			if(textId != -1 && showTitle) {
				int textWidth = QuestCanvas.mainFont.textWidth(textId);
				QuestCanvas.mainFont.drawText(graphics, (QuestCanvas.screenWidth - textWidth >> 1) + 0, 55, textId);
			}
			// The list shows as many rows of lineHeight + 4 as fit in 110 pixels, one fewer on a
			// rotated menu. Example: lineHeight 14 gives 6 rows of 18 and a listHeight of 108.
			int rows = 110 / (QuestCanvas.mainFont.lineHeight + 4);
			if(QuestCanvas.rotated && mode == 4) {
				--rows;
			}
			short count = sequence[5];
			int startY = 80;
			int listHeight;
			if(count < rows) {
				listHeight = count * (QuestCanvas.mainFont.lineHeight + 4);
			} else {
				listHeight = rows * (QuestCanvas.mainFont.lineHeight + 4);
			}
			graphics.setClip(10, 80, 152, listHeight);
			for(int row = scrollTop; row < count && row < scrollTop + rows; ++row) {
				int entry;
				if((entry = 7 + row * 4 + 0) >= 0) {
					if(sequence[entry] > 0) {
						QuestCanvas.mainFont.textWidth(sequence[entry]);
					}
					// Counter rows show their value instead of a label. Adding height - width on
					// rotated screens moves the centred text right by half the width surplus.
					if(isTypeAt(row, 9)) {
						numberBuffer.setLength(0);
						int idx = sequence[7 + row * 4 + 2] * 3;
						numberBuffer.append(counters[idx]);
						int numberWidth = QuestCanvas.mainFont.stringWidth(numberBuffer);
						if(QuestCanvas.rotated) {
							numberWidth += QuestCanvas.screenHeight - QuestCanvas.screenWidth;
						}
						QuestCanvas.mainFont.drawText(graphics, 10 + (152 - numberWidth >> 1), startY + 2, numberBuffer);
					} else if(sequence[entry] > 0) {
						int entryWidth = QuestCanvas.mainFont.textWidth(sequence[entry]);
						if(QuestCanvas.rotated) {
							entryWidth += QuestCanvas.screenHeight - QuestCanvas.screenWidth;
						}
						// The selected row is drawn with colour index 83, and the colour is reset
						// right after.
						if(stepIndex == row) {
							QuestCanvas.mainFont.setColorIndex(83);
							QuestCanvas.mainFont.drawText(graphics, 10 + (152 - entryWidth >> 1), startY + 2, sequence[entry]);
							QuestCanvas.mainFont.resetColor();
						} else {
							QuestCanvas.mainFont.drawText(graphics, 10 + (152 - entryWidth >> 1), startY + 2, sequence[entry]);
						}
					}
				}
				startY += QuestCanvas.mainFont.lineHeight + 4;
			}
			// Sequence 3's text box is drawn over the list.
			if(sequence[0] == 3) {
				graphics.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
				QuestCanvas.drawTextPage(graphics);
			}
			// The scroll track is 7 pixels wide at x 166. The thumb spreads listHeight - 4 over
			// count entries and adds the remainder to its length. Example: listHeight 108, 9
			// entries and 6 rows give unit 11 and remainder 5, so a 71-pixel thumb at y 115 when
			// scrollTop is 3. While suspended, the bar is not moved for rotation.
			if(scrollTop > 0 || count > scrollTop + rows) {
				if(!QuestCanvas.suspended) {
					int barX = 166;
					if(QuestCanvas.rotated) {
						barX = 166 + (QuestCanvas.screenWidth - QuestCanvas.screenHeight >> 1);
					}
					graphics.setClip(barX + 0, 80, 8, listHeight);
					graphics.setColor(0);
					graphics.fillRect(barX + 0, 80, 7, listHeight - 1);
					graphics.setColor(7424806);
					graphics.drawRect(barX + 0, 80, 7, listHeight - 1);
					int unit = (listHeight - 4) / count;
					int rem = (listHeight - 4) % count;
					graphics.fillRect(barX + 2 + 0, 82 + scrollTop * unit + 0, 4, unit * rows + rem);
				} else {
					graphics.setClip(166, 80, 8, listHeight);
					graphics.setColor(0);
					graphics.fillRect(166, 80, 7, listHeight - 1);
					graphics.setColor(7424806);
					graphics.drawRect(166, 80, 7, listHeight - 1);
					int unit = (listHeight - 4) / count;
					int rem = (listHeight - 4) % count;
					graphics.fillRect(168, 82 + scrollTop * unit + 0, 4, unit * rows + rem);
				}
			}
		}
	}
	
	/**
	 * Moves the cursor one entry up (1) or down (2), wrapping at both ends and scrolling so the
	 * cursor stays visible. It then calls itself again in the same direction while the cursor
	 * lands on a separator or on a counter whose minimum equals its maximum. Finally it updates
	 * the left soft key as updateMenu does.
	 */
	private void moveSelection(int direction) {
		int visibleRows = 110 / (QuestCanvas.mainFont.lineHeight + 4);
		if(QuestCanvas.rotated && mode == 4) {
			--visibleRows;
		}
		short count = sequence[5];
		if(direction == 1) {
			--stepIndex;
			if(stepIndex < 0) {
				// Wrapping up to the last entry scrolls so it becomes the bottom visible row; for
				// example, 9 entries and 6 rows give scrollTop 3.
				stepIndex = count - 1;
				if(stepIndex >= visibleRows) {
					scrollTop = stepIndex - (visibleRows - 1);
				}
			} else if(stepIndex < scrollTop) {
				--scrollTop;
			}
			// Separator rows just above the cursor are scrolled into view as well.
			for(int i = stepIndex - 1; i >= 0 && i < scrollTop && isTypeAt(i, 8); --i) {
				--scrollTop;
			}
		} else if(direction == 2) {
			++stepIndex;
			if(stepIndex >= count) {
				// Wrapping down returns the window to the top.
				stepIndex = 0;
				scrollTop = stepIndex;
			}
			if(stepIndex >= scrollTop + visibleRows) {
				++scrollTop;
			}
		}
		if(isTypeAt(stepIndex, 8)) {
			moveSelection(direction);
		}
		if(isTypeAt(stepIndex, 9)) {
			int idx = sequence[7 + stepIndex * 4 + 2] * 3;
			if(counters[idx + 1] == counters[idx + 2]) {
				moveSelection(direction);
			}
		}
		if((sequence[0] != 2 && sequence[0] != 7) || !isTypeAt(stepIndex, 9)) {
			InputCanvas.setSoftKey(sequence[3], 0);
		} else {
			InputCanvas.setSoftKey(-1, 0);
		}
		QuestCanvas.needsRepaint = true;
	}
	
	/**
	 * Loads menu sequence 0; if the menu images are not ready, it queues them and shows the
	 * loading screen until update finishes the preload.
	 */
	public final void returnToMenu() {
		QuestCanvas.needsRepaint = true;
		setMode(4);
		if(!QuestCanvas.isPreloaded(menuImages)) {
			QuestCanvas.setPreloadList(menuImages);
			QuestCanvas.loadInProgress = true;
			loading = true;
		}
	}
	
	/**
	 * Multi-tap text input into buffer. The delete mask removes the last character and sets right
	 * soft key 0 once the buffer is empty. Both delete and mask 8388608 end the current character,
	 * so the next press starts a new one. A digit press goes to cycleCharacter, and right soft key
	 * 218 is shown while text exists.
	 */
	private static void readNameInput(StringBuffer buffer) {
		int deleting;
		if((deleting = InputCanvas.pollCurrent(-2147221504) != 0 && !inputLocked ? 1 : 0) != 0) {
			if(buffer.length() >= 1) {
				buffer.setLength(buffer.length() - 1);
				if(buffer.length() == 0) {
					InputCanvas.setSoftKey(0, 1);
					QuestCanvas.needsRepaint = true;
				}
			}
			lastKey = -1;
		}
		if(InputCanvas.pollCurrent(8388608) != 0) {
			lastKey = -1;
		}
		int key;
		if((key = InputCanvas.getDigitPressed()) != -1) {
			boolean same = false;
			// A press counts as a repeat only when it matches lastKey inside the window, and each
			// press restarts the 10-frame window; in inputMode 1 repeats are not tracked.
			if(inputMode != 1) {
				if(key == lastKey) {
					same = true;
				}
				inputTimeout = 10;
				lastKey = key;
			}
			cycleCharacter(buffer, key, same);
		}
		if(buffer.length() > 0) {
			InputCanvas.setSoftKey(218, 1);
			QuestCanvas.needsRepaint = true;
		}
	}
	
	/**
	 * Picks a character from the keypad row for key, which must be a digit 0 to 9. In inputMode 1
	 * it takes the row's last entry, the digit itself. A repeat moves to the next entry and wraps
	 * to the first; a new key starts at the first. A repeat replaces the last character, and a new
	 * character is appended while under maxNameLength. Example: three quick presses of 2 give "A",
	 * then "B", then "C" in one place. When the buffer is full, lastKey is cleared so further
	 * presses do not cycle.
	 */
	private static void cycleCharacter(StringBuffer buffer, int key, boolean same) {
		char[] chars;
		if(inputMode == 2) {
			chars = multiTapCharsPlain[key];
		} else {
			chars = multiTapChars[key];
		}
		if(inputMode == 1) {
			charIndex = chars.length - 1;
		} else if(same) {
			++charIndex;
			if(charIndex >= chars.length) {
				charIndex = 0;
			}
		} else {
			charIndex = 0;
		}
		char ch = chars[charIndex];
		if(same && buffer.length() >= 1) {
			buffer.setCharAt(buffer.length() - 1, ch);
			return;
		}
		if(buffer.length() < maxNameLength) {
			buffer.append(ch);
			return;
		}
		lastKey = -1;
	}
	
	/**
	 * Returns the id of the sequence to open. With no stored language, it loads the string file
	 * matching the start of the microedition.locale property (en, fr, it, de or es), stores
	 * language 1 to 5 and returns 3; a missing property or no match returns 33. With a stored
	 * language, it returns 3 for a new game and 0 otherwise.
	 */
	public static int detectLocale() {
		if(QuestCanvas.language == 0) {
			String property;
			if((property = System.getProperty("microedition.locale")) != null) {
				if(property.startsWith("en")) {
					QuestCanvas.mainFont.loadStrings("/en.dat");
					QuestCanvas.language = 1;
					return 3;
				}
				if(property.startsWith("fr")) {
					QuestCanvas.mainFont.loadStrings("/fr.dat");
					QuestCanvas.language = 2;
					return 3;
				}
				if(property.startsWith("it")) {
					QuestCanvas.mainFont.loadStrings("/it.dat");
					QuestCanvas.language = 3;
					return 3;
				}
				if(property.startsWith("de")) {
					QuestCanvas.mainFont.loadStrings("/de.dat");
					QuestCanvas.language = 4;
					return 3;
				}
				if(property.startsWith("es")) {
					QuestCanvas.mainFont.loadStrings("/es.dat");
					QuestCanvas.language = 5;
					return 3;
				}
			}
			return 33;
		} else {
			if(!QuestCanvas.newGame) {
				return 0;
			}
			return 3;
		}
	}
	
	/**
	 * Submits typed text according to the current sequence id. Sequence 14 compares it with a
	 * fixed code word: a match starts story mode in hard mode at world 2, level 0, clears the text
	 * and saves, and any other non-empty text is cleared and the hint shown. Sequence 16 stores
	 * non-empty text as the player name and starts a new game through setMode(33). Empty text and
	 * other sequences do nothing.
	 */
	private void handleSelect() {
		short kind;
		switch(kind = sequence[0]) {
			case 14:
				if(textInput.toString().compareTo("EMMA") == 0) {
					BoardScreen.hardMode = true;
					BoardScreen.levelIndex = 0;
					BoardScreen.world = 2;
					QuestCanvas.clearRequested = true;
					QuestCanvas.readyFlag = true;
					BoardScreen.resumeMode = false;
					BoardScreen.storyMode = true;
					QuestCanvas.soundPlayer.stopSound();
					QuestCanvas.switchScene(new BoardScreen(), true);
					textInput.setLength(0);
					// setMode(76) only records the mode and clears the soft keys, since no case
					// handles 76.
					setMode(76);
					QuestCanvas.saveGame();
					return;
				}
				if(textInput.length() > 0) {
					textInput.setLength(0);
					showHint = true;
					InputCanvas.setSoftKey(0, 1);
					QuestCanvas.needsRepaint = true;
					return;
				}
				break;
			case 16:
				if(textInput.length() > 0) {
					QuestCanvas.playerName.setLength(0);
					QuestCanvas.playerName.append((Object) textInput);
					textInput.setLength(0);
					setMode(33);
				}
				break;
			default:
				return;
		}
	}
	
	/**
	 * Draws the title text and an input field one line high at mid-screen, 15 pixels narrower on
	 * each side when rotated. The typed text is centred in the field, with a 5-pixel cursor block
	 * just right of it while the blink is on; the hint string 147 appears a line below.
	 */
	private static void drawNameEntry(Graphics graphics) {
		if(textId != -1 && showTitle) {
			QuestCanvas.drawTextPage(graphics);
		}
		int y = (QuestCanvas.screenHeight >> 1) + 0;
		if(showHint) {
			int hintWidth = QuestCanvas.mainFont.textWidth(147);
			int hintY = y + QuestCanvas.mainFont.lineHeight + 6;
			QuestCanvas.mainFont.drawText(graphics, QuestCanvas.screenWidth - hintWidth >> 1, hintY, 147);
		}
		int lineH = QuestCanvas.mainFont.lineHeight + 0;
		graphics.setColor(0);
		graphics.fillRect(4 + (QuestCanvas.rotated ? 15 : 0), y, QuestCanvas.screenWidth - 8 - (QuestCanvas.rotated ? 30 : 0), lineH);
		graphics.setColor(9043968);
		graphics.drawRect(3 + (QuestCanvas.rotated ? 15 : 0), y - 1, QuestCanvas.screenWidth - 8 + 1 - (QuestCanvas.rotated ? 30 : 0), lineH + 1);
		if(QuestCanvas.rotated) {
			QuestCanvas.mainFont.rightEdge = QuestCanvas.screenWidth;
		}
		int textWidth = QuestCanvas.mainFont.stringWidth(textInput);
		QuestCanvas.mainFont.drawText(graphics, QuestCanvas.screenWidth - textWidth >> 1, y + 0, textInput);
		int inputWidth = QuestCanvas.mainFont.stringWidth(textInput);
		int cursorY = y + 0;
		if(cursorBlink) {
			graphics.fillRect((QuestCanvas.screenWidth >> 1) + (inputWidth >> 1), cursorY, 5, QuestCanvas.mainFont.lineHeight);
		}
	}
	
	/**
	 * Paints the pause overlay from the same sequence state; nothing is drawn while resumeFlag
	 * waits for updatePauseMenu to load the pause sequence.
	 */
	public static void drawPauseMenu(Graphics graphics) {
		if(QuestCanvas.resumeFlag) {
			return;
		}
		graphics.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
		if(messageShown) {
			QuestCanvas.drawTextPage(graphics);
			return;
		}
		drawSequence(graphics);
	}
	
	/**
	 * On resume it clears the call stack and loads sequence 7 afresh; otherwise it runs the normal
	 * menu logic.
	 */
	public static void updatePauseMenu() {
		if(QuestCanvas.resumeFlag) {
			InputCanvas.clearSoftKeys();
			stackTop = -1;
			loadSequence(7);
			QuestCanvas.resumeFlag = false;
			QuestCanvas.needsRepaint = true;
			return;
		}
		instance.updateMenu();
	}
	
	/**
	 * Frame numbers into marker image 14; each value times the image height gives the frame's x
	 * offset.
	 */
	public static final int[] swayOffsets = new int[] {
		0, 1, 2, 3, 4, 5
	};
	/**
	 * Index into swayOffsets, advanced once per updateMenu.
	 */
	public static int animationFrame;
	/**
	 * Pixel offset added to markers and arrows when drawn; loadSequence resets it to 0.
	 */
	public static int shakeX;
	/**
	 * Offset used in the background-repaint clips for markers and arrows.
	 */
	public static int shakeY;
	/**
	 * Digit of the last multi-tap press; -1 means the next press starts a new character.
	 */
	public static int lastKey = -1;
	/**
	 * Position in the current key's character row; -1 before any press.
	 */
	public static int charIndex = -1;
	/**
	 * Length cap for typed text; kind 6 sequences raise it to 10.
	 */
	public static int maxNameLength = 5;
	/**
	 * 0 cycles through the accented table, 1 enters only digits, and 2 cycles through the plain
	 * table.
	 */
	public static int inputMode = 0;
	/**
	 * Mode 73 loop for naming a new high-score row. Confirming with an empty name stores default
	 * string 143; otherwise digits edit nameBuffer, and confirming with text stores it trimmed.
	 * Either way the table is saved, editing stops and the menu returns.
	 */
	private void updateNameEntry() {
		QuestCanvas.clearRequested = true;
		QuestCanvas.needsRepaint = true;
		if(nameBuffer.length() <= 0 && InputCanvas.pollCurrent(131072) != 0 && nameBuffer.length() == 0) {
			nameSubmitted = true;
			QuestCanvas.recordNames[selectedSlot].setLength(0);
			QuestCanvas.recordNames[selectedSlot].append(QuestCanvas.mainFont.getString(143));
			QuestCanvas.saveGame();
			selectedSlot = -1;
			returnToMenu();
		}
		if(!nameSubmitted && selectedSlot != -1) {
			if(inputTimeout >= 0) {
				--inputTimeout;
				if(inputTimeout < 0) {
					lastKey = -1;
				}
			}
			readNameInput(nameBuffer);
			if(nameBuffer.length() > 0) {
				// Soft key 3 always shows on the left; soft key 0 shows on the right only while a
				// name exists.
				InputCanvas.setSoftKey(3, 0);
				InputCanvas.setSoftKey(0, 1);
			} else {
				InputCanvas.clearSoftKeys();
				InputCanvas.setSoftKey(3, 0);
			}
			if(InputCanvas.pollCurrent(268566528) != 0 && nameBuffer.length() != 0) {
				nameSubmitted = true;
				QuestCanvas.recordNames[selectedSlot].setLength(0);
				QuestCanvas.recordNames[selectedSlot].append(nameBuffer.toString().trim());
				QuestCanvas.saveGame();
				selectedSlot = -1;
				returnToMenu();
			}
		}
	}
	
	/**
	 * Current side of each wipe square, from 0 to 44.
	 */
	public static int wipeSize = 0;
	/**
	 * Fill colour of the squares.
	 */
	public static int wipeColor = 0;
	/**
	 * True grows the squares until they cover the screen; false shrinks them.
	 */
	public static boolean wipeIn = true;
	/**
	 * Starts a covering wipe from empty squares; the soft keys are hidden until it ends.
	 */
	private static void startWipeIn(int color) {
		wipeIn = true;
		transitioning = true;
		transitionActive = true;
		wipeSize = 0;
		wipeColor = color;
		InputCanvas.clearSoftKeys();
	}
	
	/**
	 * Starts an uncovering wipe from full 44-pixel squares.
	 */
	private static void startWipeOut(int color) {
		wipeIn = false;
		transitioning = true;
		transitionActive = true;
		wipeSize = 44;
		wipeColor = color;
		InputCanvas.clearSoftKeys();
	}
	
	/**
	 * Grows or shrinks a square centred in each 44-pixel cell by 4 pixels per frame, so the wipe
	 * takes 11 frames. When the squares reach 44 or 0, the end state is fixed. A finished wipe-in
	 * shows the box that was prepared. A finished wipe-out lets updateMenu set the soft keys
	 * again.
	 */
	private static void drawWipe(Graphics graphics) {
		// Each paint during a wipe changes the size by 4 before drawing, so the first frame
		// already draws 4-pixel squares.
		if(transitioning) {
			wipeSize += wipeIn ? 4 : -4;
		}
		int step = 44;
		int startX;
		// Squares are centred in their cells: size 20 gives an offset of 12 in both directions.
		int y = startX = 44 - wipeSize >> 1;
		// On a wipe-out the background is painted first, so the shrinking squares reveal it.
		if(!wipeIn) {
			drawBackground(graphics);
		}
		graphics.setColor(wipeColor);
		int size = wipeSize;
		while(y < QuestCanvas.screenHeight) {
			for(int x = startX + 0; x < QuestCanvas.screenWidth; x += step) {
				graphics.fillRect(x, y, wipeSize, size);
			}
			y += step;
		}
		// The size is pinned to its end value, and messageShown takes the wipe's direction, so a
		// finished wipe-out ends the message that updateMenu was paging.
		if(wipeSize >= 44 || wipeSize <= 0) {
			wipeSize = wipeIn ? 44 : 0;
			transitionActive = wipeIn;
			messageShown = wipeIn;
			QuestCanvas.needsRepaint = true;
			if(messageShown && transitioning) {
				QuestCanvas.openTextBoxAligned(QuestCanvas.textX, QuestCanvas.textY, QuestCanvas.textWidth, QuestCanvas.textMaxWidth, QuestCanvas.textBuffer, QuestCanvas.textMode, QuestCanvas.textWrap, QuestCanvas.textCentered, QuestCanvas.textAlign);
			} else if(transitioning) {
				showingText = false;
			}
			transitioning = false;
		}
	}
}
