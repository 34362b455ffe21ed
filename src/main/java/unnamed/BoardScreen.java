/*
 * Runs one match-three level and the screens around it as a state machine driven by update and
 * paint each frame. update reads keys through InputCanvas, moves the cursor, swaps pieces, lets
 * pieces fall and clears lines of three or more. It moves between non-negative play states and
 * negative screen states through changeState, which also does each state's entry work. Board data
 * lives in static arrays indexed [column][row]: pieceTypes holds the type in the low five bits
 * plus lock bits 0x40 and 0x80, and cellFlags is 0 off the board, 1 in its low three bits for a
 * plain cell, above 1 for a blocked counter, with 0x80 once cleared. paint redraws only columns
 * with dirtyCells set unless QuestCanvas.needsRepaint asks for everything, so a cell change that
 * is not marked dirty stays unseen until the next full repaint. A level is won when every board
 * cell carries 0x80, and lost when the timer runs out or no move is left.
 */
package unnamed;

import com.ixtatec.jewelq2.JewelQuest2;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The instance holds only text buffers, the tick counter and the particle arrays; all board and
 * game state is static, so every instance shares it.
 */
public final class BoardScreen implements GameScene {
    // Blink counter for the "press a key" prompt on the result screens
    private int animTick = 0;
    // Move search patterns: 8 patterns of 10 bytes each (x and y extent, then four cell offsets;
    // the first two cells are the swap pair, the last two must already match)
    private static byte[] patternOffsets = {
        3, 0, 0, 0, 1, 0, 2, 0, 3, 0,
        3, 0, 3, 0, 2, 0, 1, 0, 0, 0,
        2, 1, 2, 1, 2, 0, 0, 0, 1, 0,
        2, 1, 1, 1, 1, 0, 0, 0, 2, 0,
        2, 1, 0, 1, 0, 0, 1, 0, 2, 0,
        2, 1, 0, 0, 0, 1, 1, 1, 2, 1,
        2, 1, 1, 0, 1, 1, 0, 1, 2, 1,
        2, 1, 2, 0, 2, 1, 0, 1, 1, 1
    };
    private static int tileKinds;  // number of regular piece types
    /**
     * Height of the image for piece type 1, read in initLevel; every cell is this many pixels
     * square, and it also decides wideScreen.
     */
    private static int tileSize;
    /**
     * The cursor sprite is drawn this far right of and below its cell's corner, which is why
     * cursor repairs touch the right and lower neighbours.
     */
    private static int halfTile;
    private static int slideOffset;  // frame of the cursor sprite strip
    /**
     * Cell under the cursor; setCursor copies it into prevCursorCol and prevCursorRow first, so
     * drawCursorHighlights can repaint where the sprite was.
     */
    private static int cursorCol;
    private static int cursorRow;
    private static int prevCursorCol;
    private static int prevCursorRow;
    /**
     * Set by setCursor and by a full repaint; paint then repairs the area around the previous
     * cursor cell once and clears the flag.
     */
    private static boolean redrawNeeded;
    /**
     * loadLevel sets both to 8, matching the 8 by 8 arrays that initLevel allocates.
     */
    private static int boardCols;
    private static int boardRows;
    /**
     * The board height in pixels, pushed further down when needed so that image 61, drawn from
     * this line, ends at the screen edge; HUD items stay at least 2 pixels below it.
     */
    public static int boardBottomY;  // y where the board backdrop ends
    /**
     * Read from the third byte of the level header; randomPieceType compares its low nibble with a
     * random number from 0 to 127.
     */
    private static int specialChance;      // low nibble: chance of spawning a clearing piece
    public static boolean hardMode;
    public static boolean storyMode = true;
    public static boolean resumeMode = false;
    /**
     * While set, the falling step runs in every play state, not only in state 2; update clears it
     * when dropPieces reports that no more falling remains.
     */
    private static boolean matchPending = false;
    /**
     * Set when the select key picks a piece; while set, direction keys go to trySwap instead of
     * moving the cursor.
     */
    private static boolean pieceSelected = false;
    /**
     * False from loadLevel until the first trySwap call; the timer does not run before it is set.
     */
    private static boolean moveMade = false;

    /**
     * Negative values are screens around the board (-1 story, -3 cleared, -4 failed, -5 progress,
     * -8 high scores, -9 menu, -69 main menu); 0 and above are play states. changeState does each
     * state's entry work.
     */
    public static int gameState;
    public static int returnState;       // state to enter after the high score screen (-8)
    public static boolean messageShowing; // true while a popup message is visible
    private static int hintCol1, hintRow1; // first hint piece position
    private static int hintCol2, hintRow2; // second hint piece position
    /**
     * Lowered once per painted play frame; reaching 0 in state 0 plays the hint sound, values 0 to
     * -9 choose the flash frame in drawHint, and -10 restarts it at 120.
     */
    private static int hintCountdown;
    /**
     * Screen position of the board's top-left cell, set by loadLevel; boardY is 0 in every layout
     * loadLevel chooses.
     */
    private static int boardX;
    private static int boardY;
    /**
     * Top-left cell of the pair being swapped, taken as the smaller column and row of the two
     * cells, so the partner is always one cell to the right or one below.
     */
    private static int swapCol;
    private static int swapRow;
    private static boolean swapHorizontal;
    private static int swapTypeA;    // piece at the second swapped cell
    private static int swapTypeB;    // piece at the first swapped cell
    /**
     * States 5 to 8 each end in update once this reaches 3, so their animations paint animStep 0,
     * 1 and 2.
     */
    private static int animStep; // shared counter for swap and clear animations
    /**
     * Frames since the last falling step; with update's threshold of 1 a falling step runs every
     * frame.
     */
    private static int idleTicks;

    // Cell contents (indexed by low 5 bits of the piece value)
    private static int[] typeImageIds = {0, 15, 16, 17, 18, 19, 0, 0, 0, 0, 13, 0, 14};
    /**
     * Chosen by endLevel from the reason the level ended, together with titleTextId.
     */
    private static int titleIconId; // image shown on the level failed screen
    private static int titleTextId; // text shown when that image is missing
    /**
     * Current piece value per cell; 0 means empty, and for off-board cells fillBoard keeps it 0.
     */
    private static byte[][] pieceTypes;
    /**
     * Second buffer: clearMatches writes the next board into it and then swaps the two arrays, so
     * during the clear animation it still holds the pieces that were just removed.
     */
    private static byte[][] pieceTypesNext;
    /**
     * Cell value per position; the low nibble comes from the level file, the higher bits (0x10,
     * 0x20, 0x40, 0x80) are set during play.
     */
    private static byte[][] cellFlags;
    /**
     * Per column, the topmost and bottommost board row, or -1 for a column without board cells,
     * from computeRowExtents; new pieces spawn at the top one and special pieces leave at the
     * bottom one.
     */
    private static int[] firstFilledCol;
    private static int[] lastFilledCol;
    /**
     * Number of nonzero cell bytes read from the level file by loadLevel.
     */
    private static int totalPieces;
    /**
     * Cells cleared so far in this level; randomPieceType can produce type 10 only once this
     * exceeds 25.
     */
    public static int matchCount;
    private static boolean[][] dirtyCells; // whether each cell needs to be redrawn
    /**
     * Asks paint to draw the green selection frame around the cursor cell on the next frame.
     */
    private static boolean highlightPending;

    /**
     * Score whose text is cached in scoreText; -1 forces the text to be rebuilt, which a full
     * repaint does.
     */
    private static int lastScoreShown = -1;
    private static int lastScoreWidth = -1;
    private static int comboCount = 0; // grows with consecutive clears, resets when nothing matches
    private StringBuffer scoreText = new StringBuffer();
    private static int targetScore = 0; // time bonus of the finished level
    private static int displayedScore = 0;
    private StringBuffer infoText = new StringBuffer();
    private static byte[][] fallingLetters; // per-cell floating score value, -1 when empty
    private static int letterFadeTicks; // frames left for the floating score values
    private StringBuffer letterText = new StringBuffer();
    /**
     * Value whose text is cached in letterText, so runs of equal values skip rebuilding the string
     * and measuring its width.
     */
    private static int lastLetter = -1;
    private static int letterHalfWidth = -1;
    private StringBuffer levelText = new StringBuffer();
    private StringBuffer rowText = new StringBuffer();

    /**
     * Ticks left, lowered once per update frame in play after the first move; when it goes below 0
     * the level ends.
     */
    private static int timeLeft;
    /**
     * Full time of the level: the second header byte times 720, plus 1440 outside world 0, so a
     * header value of 3 gives 2160 ticks in world 0 and 3600 in world 1.
     */
    private static int totalTime;
    private static int swapCooldown; // key repeat delay for cursor movement
    /**
     * Blink timing of the progress bar on the -5 screen, advanced in update and read by
     * drawWorldTitle.
     */
    public static int animFrame = 0;
    public static int animFrameLimit = 4;
    public static int animCycle = 0;
    public static boolean animFlip = false;
    /**
     * Score at which addScore next grants an extra attempt; it rises by 50000 each time one is
     * granted.
     */
    public static int nextBonusScore = 0;
    /**
     * While set, the cleared and failed screens ignore keys and the failed screen hides text 121.
     */
    public static boolean waitingForInput;
    private static boolean wideScreen;      // tiles of 22 pixels or more: horizontal timer below the board
    public static boolean timerStopped = false;   // while set, the timer does not run
    public static boolean clearForced = false; // forces the level to count as cleared
    public static boolean noMovesForced = false; // forces the next move check to fail
    private static int bannerTicks = 0; // remaining frames of the extra life banner
    private static int storyTextId = 151; // text shown on the story screen
    private static int storyHeadingId = 148; // heading shown above that text, -1 for none
    private static boolean firstFrame = true;
    public static boolean confirmingQuit;
    public static boolean quitConfirmed = false;
    public static int backdropImageId = 0;
    public static int panelImageId = 25;
    public static int panelFillImageId = 26;
    public static int storyImageId = 48;
    public static int itemCount; // collected clearing items
    public StringBuffer hintText = new StringBuffer();
    /**
     * Set when a type-12 piece is cleared; the next entry into state 2 shows message 0 and adds
     * one item.
     */
    public static boolean itemPending = false;
    /**
     * Set when a swap moves a piece into an empty cell; state 3 then runs the clear animation even
     * without a line, and clearMatches does not show message 2.
     */
    public static boolean bonusPending = false;
    /**
     * Set by hasPossibleMove when no swap helps but an item is held; the hint then flashes over
     * the item counter instead of on pieces.
     */
    public static boolean hintActive = false;
    /**
     * Zero-based level inside the current world; with hardMode it picks the level file, and with
     * world it indexes the story tables.
     */
    public static int levelIndex = 0;
    public static boolean worldCompleted = false;
    public static boolean gameCompleted = false;
    public static boolean showAdvice = false;
    /**
     * Furthest level and world reached, kept by recordBest and read by openLevelMenu to decide
     * which levels can be chosen.
     */
    public static int bestProgress = 0;
    public static int world = 0;
    public static int bestWorld = 0;
    /**
     * Lowered by endLevel and raised by addScore at each score threshold; at 0 or below the failed
     * and story screens end the game.
     */
    public static int attemptsLeft = 3;
    public static int score = 0;
    /**
     * drawGradient starts with bottomColor in the band at y 0 and steps toward topColor by one
     * twenty-fifth of the difference per band.
     */
    public static final int[] bottomColor = {178, 0, 29};
    public static final int[] topColor = {251, 181, 7};
    /**
     * Per-band colour changes in 16.16 fixed point and the band height in whole pixels, from
     * computeGradientSteps.
     */
    public static int colorStepR, colorStepG, colorStepB, gradientStep;
    public static int worldSlot = 1;   // language slot of the title images
    public static int selectedBand = 0;
    private static boolean bonusShown = false;

    /**
     * Frames passed through update since this scene was created.
     */
    public int tickCount = 0;

    // image IDs indexed by language slot
    public static final int[] iconIdsA = {5, 65, 73, 69, 77};
    public static final int[] iconIdsB = {24, 68, 76, 72, 80};
    public static final int[] iconIdsC = {22, 66, 74, 70, 78};
    public static final int[] iconIdsD = {41, 67, 75, 71, 79};
    /**
     * Indexed by world*5 + levelIndex/5, one backdrop per five levels; loadLevel drops the other
     * entries from the image cache.
     */
    public static final int[] backdropIds = {0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 4};
    /**
     * Progress panel image and its fill image, indexed by the five-level band; the two arrays are
     * used together.
     */
    public static final int[] topIds = {25, 27, 29, 31, 33};
    public static final int[] bottomIds = {26, 28, 30, 32, 34};
    /**
     * Story pictures indexed by world*5 + levelIndex/5, as the -1 screen does on entry.
     */
    public static final int[] storyImageIds = {48, 49, 50, 51, 52, 53, 54, 55, 56, 55, 56};
    /**
     * Indexed by world*25 + levelIndex; storyHeadingIds uses the same index, with -1 meaning the
     * page has no heading.
     */
    public static final int[] storyTextIds = {151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205};
    public static final int[] storyHeadingIds = {148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, 148, -1, 149, 149, 149, 149, 149, 149, 149, 149, 149, 150, 150, 150, 150, 150, 149, 149, 148, 148, 148, 150, 148, 148, 150, 148, -1, -1, -1, -1, -1};
    /**
     * Indexed by the world that has just been finished; advanceLevel puts the entry into
     * storyTextId.
     */
    public static final int[] worldCompletedTextIds = {213, 215, -1};
    public static int unseenMessages = 255; // bit set while the matching popup message is still unseen
    public static final int[] messageIds = {206, 207, 208, 209, 210, 211, 212, 214}; // popup message text IDs

    /**
     * Created in initLevel with width and height exchanged; when QuestCanvas.rotated is set,
     * drawBoardBackground and the horizontal timer draw into it and then copy it rotated onto the
     * screen.
     */
    private static Image offscreenBuffer = null;
    /**
     * When false, the score, the item count and the floating score values are not drawn.
     */
    public static boolean hudVisible = true;

    // ---- Particle system ----
    public boolean[] particleActive = new boolean[16];
    /**
     * Sixteen burst slots of 32 particles each; particle i of slot k sits at index k*32+i in each
     * of these arrays.
     */
    public int[] particleX = new int[16 * 32];
    public int[] particleY = new int[16 * 32];
    public int[] particleVx = new int[16 * 32];
    public int[] particleVy = new int[16 * 32];
    public int[] particleLife = new int[16 * 32];
    /**
     * Cycles 0, 1, 2; particles age only when it is 0, so every third update.
     */
    public int particleFrame = 0;

    /**
     * Starts loading the preload list from /seq.bin unless it is already loaded; until firstFrame
     * is cleared, update keeps checking the load and paint shows the loading screen.
     */
    public BoardScreen() {
        storyMode = true;
        // preload the sequence data
        short[] preload = QuestCanvas.loadShorts("/seq.bin", 36);
        if (!(QuestCanvas.isPreloaded(preload))) {
            QuestCanvas.loadInProgress = true;
            QuestCanvas.setPreloadList(preload);
        }
        firstFrame = true;
    }

    // Set up the board arrays and enter the first state.
    private static void initLevel() {
        // The tile size comes from the image of piece type 1, so it must be loaded first; update
        // calls initLevel only once preloading has finished.
        tileSize = QuestCanvas.imageCache[typeImageIds[1]].getHeight();
        halfTile = tileSize >> 1;
        slideOffset = 0;
        swapCooldown = 0;
        // Every board array is 8 by 8 whatever the level, matching the fixed size that loadLevel
        // uses.
        pieceTypesNext = new byte[8][];
        pieceTypes = new byte[8][];
        cellFlags = new byte[8][];
        dirtyCells = new boolean[8][];
        fallingLetters = new byte[8][];
        firstFilledCol = new int[8];
        lastFilledCol = new int[8];
        for (int gx = 0; gx < 8; gx++) {
            pieceTypesNext[gx] = new byte[8];
            pieceTypes[gx] = new byte[8];
            cellFlags[gx] = new byte[8];
            dirtyCells[gx] = new boolean[8];
            fallingLetters[gx] = new byte[8];
        }
        messageShowing = false;
        moveMade = false;
        worldCompleted = false;
        gameCompleted = false;
        showAdvice = false;
        // Large tiles leave room for a horizontal timer below the board
        if (tileSize < 22) {
            wideScreen = false;
        } else {
            wideScreen = true;
        }
        // Story page for the level about to start; in the demo mode only the first level keeps its
        // own page and later ones get text 217.
        storyTextId = storyTextIds[world * 25 + levelIndex];
        storyHeadingId = storyHeadingIds[world * 25 + levelIndex];
        if (levelIndex >= 1 && JewelQuest2.unityDemoMode) {
            storyTextId = 217;
            storyHeadingId = -1;
        }
        // In story mode the level opens on the story page, or on the progress screen when
        // resuming; otherwise it loads at once with no page.
        if (storyMode) {
            if (resumeMode) {
                changeState(-5);
            } else {
                changeState(-1);
            }
        } else {
            waitingForInput = false;
            loadLevel(levelIndex);
            matchCount = 0;
        }
        // offscreen buffer used to draw on rotated screens
        offscreenBuffer = Image.createImage(QuestCanvas.screenHeight, QuestCanvas.screenWidth);
    }

    // Change the game state and do the work of entering it.
    public static void changeState(int newState) {
        // Suspension is allowed by default; states that open a text box or menu turn it back off
        // below.
        QuestCanvas.pendingSuspend = true;
        gameState = newState;
        // Every screen state and state 0 repaint the whole screen on entry.
        if (gameState <= 0) {
            QuestCanvas.needsRepaint = true;
        }
        switch (gameState) {
            case -69: // back to the main menu
                SequenceScreen.instance.returnToMenu();
                QuestCanvas.switchScene(SequenceScreen.instance, false);
                return;
            case -9: // in-game menu
                InputCanvas.setSoftKey(-1, 1);
                QuestCanvas.pendingSuspend = false;
                QuestCanvas.needsRepaint = true;
                SequenceScreen.instance.setMode(4);
                SequenceScreen.loadSequence(29);
                return;
            case -8: // high score screen
                InputCanvas.setSoftKey(-1, 1);
                QuestCanvas.pendingSuspend = false;
                QuestCanvas.needsRepaint = true;
                confirmingQuit = false;
                quitConfirmed = false;
                break;
            case -5: // world progress screen
                animFrame = 0;
                animCycle = 0;
                // A resumed game shows the progress bar lit at once, with no blinking and no
                // sound.
                animFrameLimit = (resumeMode ? -1 : 4);
                animFlip = resumeMode;
                if (!resumeMode) {
                    QuestCanvas.soundPlayer.playOnce(10);
                }
                InputCanvas.setSoftKey(3, 0);
                break;
            case -4: // level failed
                swapCooldown = 0;
                resumeMode = false;
                QuestCanvas.soundPlayer.playOnce(9);
                InputCanvas.setSoftKey(3, 0);
                break;
            case -3: // level cleared
                swapCooldown = 0;
                resumeMode = false;
                QuestCanvas.soundPlayer.playOnce(1);
                InputCanvas.setSoftKey(3, 0);
                break;
            case -1: { // story text screen
                QuestCanvas.pendingSuspend = false;
                // One picture per five levels of a world. The others are dropped from the cache
                // before the current one is loaded.
                storyImageId = storyImageIds[world * 5 + levelIndex / 5];
                for (int i = 0; i < storyImageIds.length; i++) {
                    if (storyImageIds[i] != storyImageId) {
                        QuestCanvas.imageCache[storyImageIds[i]] = null;
                    }
                }
                QuestCanvas.loadImage(storyImageId);
                // The text starts 10 pixels below the picture and keeps a margin of one sixteenth
                // of the screen width on each side; on a 176-pixel screen that is 11 pixels on the
                // left and 154 pixels of width.
                int nextY = QuestCanvas.imageCache[storyImageId].getHeight() + 10;
                SequenceScreen.messageText.setLength(0);
                SequenceScreen.messageText.append(QuestCanvas.storyFont.getString(storyTextId));
                if (QuestCanvas.rotated) {
                    // Rotated screens shift the box 20 pixels, with the sign chosen by the
                    // mirrored flag, matching the picture drawn in paint.
                    QuestCanvas.openTextBoxWithFont(QuestCanvas.storyFont, (QuestCanvas.mirrored ? 20 : -20) + (QuestCanvas.screenWidth >> 4) - 0, nextY, QuestCanvas.screenWidth - ((QuestCanvas.screenWidth >> 4) << 1) + 0, QuestCanvas.screenHeight - nextY - QuestCanvas.mainFont.lineHeight, SequenceScreen.messageText, true, false, true);
                    break;
                }
                QuestCanvas.openTextBoxWithFont(QuestCanvas.storyFont, (QuestCanvas.screenWidth >> 4) - 0, nextY, QuestCanvas.screenWidth - ((QuestCanvas.screenWidth >> 4) << 1) + 0, QuestCanvas.screenHeight - nextY - QuestCanvas.mainFont.lineHeight, SequenceScreen.messageText, true, false, true);
                break;
            }
            case 0:
                hintCountdown = 120; // idle frames before the hint shows
                break;
            case 1:
                QuestCanvas.soundPlayer.playOnce(2);
                highlightPending = true;
                break;
            case 2:
                // An item collected during the last clear is announced and counted when falling
                // starts.
                if (itemPending) {
                    showMessage(0);
                    itemCount++;
                    itemPending = false;
                }
                idleTicks = 0;
                matchPending = true; // let the pieces fall
                hintCountdown = 120;
                QuestCanvas.needsRepaint = true;
                break;
            // The sound is skipped when state 3 came here only because of bonusPending, which sets
            // bonusShown; the flag is reset either way.
            case 5:
                if (!bonusShown) {
                    QuestCanvas.soundPlayer.playOnce(4);
                }
                bonusShown = false;
            // fall through
            case 6:
            case 7:
                animStep = 0;
                break;
            case 8:
                QuestCanvas.soundPlayer.playOnce(5);
                animStep = 0;
                break;
            default:
                break;
        }
        // Show the menu soft key where it belongs
        if ((gameState != -1) && (!messageShowing) && (gameState != -8) && (InputCanvas.getSoftKey(1) != 4)) {
            InputCanvas.setSoftKey(4, 1);
            QuestCanvas.needsRepaint = true;
        }
    }

    /**
     * Moves the cursor one cell per key press, wrapping at the board edges, and steps again in the
     * same direction while it lands on an off-board cell. Landing on a board cell sets a 3-frame
     * key delay, while landing off the board sets none so the loop can step again at once. The
     * loop ends only on a board cell, so with no key held it leaves the cursor where it is.
     */
    private static void moveCursor() {
        int col = cursorCol;
        int row = cursorRow;
        // no key held: allow the next move at once
        if (InputCanvas.pollPressed(65535) == 0) {
            swapCooldown = 0;
        }
        // keep moving until the cursor is on a board cell
        do {
            if (InputCanvas.pollPressed(1) != 0 && swapCooldown == 0) {
                if (--row < 0) {
                    row = boardRows - 1;
                }
                swapCooldown = (cellFlags[col][row] == 0 ? 0 : 3);
            } else if (InputCanvas.pollPressed(2) != 0 && swapCooldown == 0) {
                row += 1;
                if (row >= boardRows) {
                    row = 0;
                }
                swapCooldown = (cellFlags[col][row] == 0 ? 0 : 3);
            } else if (InputCanvas.pollPressed(4) != 0 && swapCooldown == 0) {
                if (--col < 0) {
                    col = boardCols - 1;
                }
                swapCooldown = (cellFlags[col][row] == 0 ? 0 : 3);
            } else if (InputCanvas.pollPressed(8) != 0 && swapCooldown == 0) {
                col += 1;
                if (col >= boardCols) {
                    col = 0;
                }
                swapCooldown = (cellFlags[col][row] == 0 ? 0 : 3);
            }
        } while (cellFlags[col][row] == 0);
        // setCursor runs only on a real move, so prevCursorCol and prevCursorRow keep the last
        // different cell for the repair.
        if (!(col == cursorCol && row == cursorRow)) {
            setCursor(col, row);
        }
        // Selecting needs a plain cell whose piece has no lock bits and no 0x20 marker; on an
        // empty cell or while the cursor frame is sliding nothing is selected, but the key is
        // still consumed.
        if (InputCanvas.pollCurrent(16) != 0 && ((cellFlags[cursorCol][cursorRow] & 7) == 1) && ((pieceTypes[cursorCol][cursorRow] & 0x40) == 0) && ((pieceTypes[cursorCol][cursorRow] & 0x80) == 0) && ((pieceTypes[cursorCol][cursorRow] & 0x20) == 0)) {
            if (slideOffset == 0 && pieceTypes[cursorCol][cursorRow] != 0) {
                pieceSelected = true;
            }
            QuestCanvas.needsRepaint = true;
            InputCanvas.resetKeys();
        }
    }

    /**
     * Runs one frame: loading, popup messages and pause come first, then shared work (timer,
     * particles, item use, falling, swap keys), then the current state's work. Several branches
     * return early, so later steps see the state that an earlier transition left.
     */
    public final void update() {
        tickCount++;
        if (firstFrame) { // still loading
            // Languages 0 and 1 both use slot 0; any language n above 0 uses slot n-1.
            worldSlot = QuestCanvas.language - (QuestCanvas.language == 0 ? 0 : 1);
            for (int i = 0; i < iconIdsA.length; i++) { // free memory
                if (worldSlot != i) {
                    QuestCanvas.imageCache[iconIdsA[i]] = null;
                    QuestCanvas.imageCache[iconIdsB[i]] = null;
                    QuestCanvas.imageCache[iconIdsC[i]] = null;
                    QuestCanvas.imageCache[iconIdsD[i]] = null;
                }
            }
            QuestCanvas.loadImage(iconIdsA[worldSlot]);
            QuestCanvas.loadImage(iconIdsB[worldSlot]);
            QuestCanvas.loadImage(iconIdsC[worldSlot]);
            QuestCanvas.loadImage(iconIdsD[worldSlot]);
            QuestCanvas.preloadStep();
            // The panel uses the five-level band of the level before levelIndex, the band the
            // progress screen shows.
            if (levelIndex > 0) {
                panelImageId = topIds[(levelIndex - 1) / 5];
                panelFillImageId = bottomIds[(levelIndex - 1) / 5];
            } else {
                panelImageId = topIds[0];
                panelFillImageId = bottomIds[0];
            }
            for (int i = 0; i < topIds.length; i++) { // free memory
                if (topIds[i] != panelImageId) {
                    QuestCanvas.imageCache[topIds[i]] = null;
                }
            }
            QuestCanvas.loadImage(panelImageId);
            for (int i = 0; i < bottomIds.length; i++) { // free memory
                if (bottomIds[i] != panelFillImageId) {
                    QuestCanvas.imageCache[bottomIds[i]] = null;
                }
            }
            QuestCanvas.loadImage(panelFillImageId);
            // Loading ends when preloading stops: success enters the level, failure exits the
            // game; until then every frame returns here.
            if (!(QuestCanvas.preloading)) {
                if (QuestCanvas.preloadDone) {
                    QuestCanvas.clearRequested = true;
                    firstFrame = false;
                    initLevel();
                    return;
                }
                QuestCanvas.exitGame();
            }
            return;
        }
        // Popup message: scroll the text and close it when dismissed
        if (messageShowing) {
            // While a popup is open only its text advances; choiceState 2 means the reader
            // dismissed it.
            QuestCanvas.advanceText();
            if (QuestCanvas.choiceState == 2) {
                messageShowing = false;
                QuestCanvas.needsRepaint = true;
                if (InputCanvas.getSoftKey(1) != 4) {
                    InputCanvas.setSoftKey(4, 1);
                    QuestCanvas.needsRepaint = true;
                }
                QuestCanvas.pendingSuspend = true;
            }
            return;
        }
        // Paused: only the pause menu runs.
        if (QuestCanvas.suspended) {
            QuestCanvas.needsRepaint = true;
            SequenceScreen.updatePauseMenu();
            return;
        }
        if ((gameState != -1) && (!messageShowing) && (gameState != -8) && (gameState != -9) && (InputCanvas.getSoftKey(1) != 4)) {
            InputCanvas.setSoftKey(4, 1);
            QuestCanvas.needsRepaint = true;
        }
        switch (gameState) {
            case -5:
            case -4:
            case -3:
                if (InputCanvas.getSoftKey(0) != 3) {
                    InputCanvas.setSoftKey(3, 0);
                }
                break;
            default:
                break;
        }
        // Key mask 262144 saves the state instead of playing, except on the story, high score and
        // menu screens.
        if ((InputCanvas.pollCurrent(262144) != 0) && (gameState != -1) && (gameState != -8) && (gameState != -9)) {
            QuestCanvas.saveState();
            return;
        }
        // The key delay counts down every frame, held key or not.
        if (swapCooldown > 0) {
            swapCooldown--;
        }
        // Popups and non-play states do not use time. While timerStopped is set, the timer does not
        // run.
        if ((gameState >= 0) && (!timerStopped) && moveMade) {
            timeLeft--; // the timer runs only after the first move of the level
        }
        // A negative timer ends the level in any play state, even during an animation.
        if ((gameState >= 0) && (timeLeft < 0)) {
            endLevel(0); // time ran out
        }
        updateParticles();
        // The cursor frame steps through 1 and 2 to 3 and then holds; at 0 it does not advance.
        if (slideOffset != 0 && slideOffset != 3) {
            slideOffset += 1;
            redrawNeeded = true;
            QuestCanvas.needsRepaint = true;
        }
        // Use a collected item to clear the piece under the cursor
        if ((InputCanvas.pollCurrent(131072) != 0) && (gameState == 0) && (!pieceSelected) && (itemCount > 0) && ((cellFlags[cursorCol][cursorRow] & 7) == 1) && ((pieceTypes[cursorCol][cursorRow] & 0x40) == 0) && ((pieceTypes[cursorCol][cursorRow] & 0x80) == 0) && ((cellFlags[cursorCol][cursorRow] & 0x80) == 0)) {
            // Using an item needs state 0, no selection, a plain cell not yet cleared and an
            // unlocked piece.
            redrawNeeded = true;
            int px = cursorCol * tileSize + 0;
            if (QuestCanvas.rotated) {
                if (QuestCanvas.mirrored) {
                    px += QuestCanvas.screenWidth - boardCols * tileSize;
                }
            }
            spawnParticles(px, cursorRow * tileSize + 0, 32);
            // The cell is marked cleared before its piece is removed, and state 5 then lets the
            // gap fill as after a normal clear.
            markCellMatched(cursorCol, cursorRow);
            pieceTypes[cursorCol][cursorRow] = 0;
            dirtyCells[cursorCol][cursorRow] = true;
            itemCount -= 1;
            QuestCanvas.soundPlayer.playOnce(7);
            QuestCanvas.needsRepaint = true;
            changeState(5);
            return;
        }
        // Falling runs in state 2 and, while matchPending is set, in every play state; the cursor
        // can still move meanwhile.
        if (gameState == 2 || (gameState >= 0 && matchPending)) {
            if (!pieceSelected) {
                moveCursor();
            }
            idleTicks += 1;
            // With the threshold at 1 a falling step runs each frame; when dropPieces reports that
            // no more falling remains, state 3 looks for new lines.
            if (idleTicks >= 1) {
                if (!dropPieces()) {
                    matchPending = false;   // nothing falls any more
                    changeState(3);
                }
                idleTicks = 0;
            }
        }
        // With a piece selected, a direction key tries a swap toward that neighbour if it is
        // inside the board, and the select key enters state 2 and clears the selection.
        if ((gameState >= 0) && pieceSelected) {
            if (InputCanvas.pollCurrent(1) != 0) {
                if (cursorRow > 0) {
                    trySwap(cursorCol, cursorRow, cursorCol, cursorRow - 1);
                }
            } else if (InputCanvas.pollCurrent(2) != 0) {
                if (cursorRow < boardRows - 1) {
                    trySwap(cursorCol, cursorRow, cursorCol, cursorRow + 1);
                }
            } else if (InputCanvas.pollCurrent(4) != 0) {
                if (cursorCol > 0) {
                    trySwap(cursorCol, cursorRow, cursorCol - 1, cursorRow);
                }
            } else if (InputCanvas.pollCurrent(8) != 0) {
                if (cursorCol < boardCols - 1) {
                    trySwap(cursorCol, cursorRow, cursorCol + 1, cursorRow);
                }
            } else if (InputCanvas.pollCurrent(16) != 0) {
                pieceSelected = false;
                changeState(2);
                dirtyCells[cursorCol][cursorRow] = true;
            }
        }
        switch (gameState) {
            case -9: // in-game menu
                if (QuestCanvas.pendingSuspend) {
                    QuestCanvas.pendingSuspend = false;
                }
                SequenceScreen.instance.updateMenu();
                break;
            case -8: // high score screen
                if (QuestCanvas.pendingSuspend) {
                    QuestCanvas.pendingSuspend = false;
                }
                if (confirmingQuit) {
                    confirmingQuit = false;
                    // The box has the same position and size as the one drawDialogBox paints.
                    QuestCanvas.openTextBox(10, 58, 152, 118, SequenceScreen.messageText, false, false, false);
                    quitConfirmed = true;
                    return;
                }
                if (InputCanvas.getSoftKey(0) != 3) {
                    InputCanvas.setSoftKey(3, 0);
                    QuestCanvas.needsRepaint = true;
                }
                // Key mask 131088 leaves the table for the state stored in returnState.
                if (InputCanvas.pollCurrent(131088) != 0) {
                    changeState(returnState);
                    return;
                }
                break;
            case -5: // world progress screen
                if (animFrameLimit >= 0) { // blink the new part of the progress bar, slowing down
                    // animFlip toggles every animFrameLimit frames and the limit drops by one
                    // after four toggles, so from a start of 4 the blinking gets faster; once the
                    // limit is below zero the bar stays lit.
                    animFrame++;
                    if (animFrame >= animFrameLimit) {
                        animFrame = 0;
                        animCycle++;
                        if (animCycle >= 4) {
                            animCycle = 0;
                            animFrameLimit--;
                        }
                        animFlip = !animFlip;
                    }
                } else {
                    animFlip = true;
                }
                if (InputCanvas.pollCurrent(131088) != 0) {
                    // With no story page to show, the level loads directly.
                    if (storyTextId != -1) {
                        changeState(-1);
                        return;
                    }
                    loadLevel(levelIndex);
                    return;
                }
                break;
            case -4: // level failed
                // Mask -1 accepts any key once the key delay has run out.
                if ((InputCanvas.pollCurrent(-1) != 0) && (swapCooldown == 0)) {
                    if (waitingForInput) {
                        return;
                    }
                    // Out of attempts: outside story mode the level menu opens; in story mode text
                    // 124 is shown first and the story screen then ends the game.
                    if (attemptsLeft <= 0) { // game over
                        if (!storyMode) { // back to the menu
                            if (!QuestCanvas.isPreloaded(SequenceScreen.menuImages)) {
                                QuestCanvas.setPreloadList(SequenceScreen.menuImages);
                                QuestCanvas.loadInProgress = true;
                                SequenceScreen.loading = true;
                            }
                            if (!QuestCanvas.soundPlayer.playing) {
                                QuestCanvas.soundPlayer.playLoop(0);
                            }
                            openLevelMenu();
                            return;
                        }
                        storyTextId = 124;
                        storyHeadingId = -1;
                        changeState(-1);
                        return;
                    }
                    loadLevel(levelIndex); // retry the level
                    return;
                }
                break;
            case -3: // level cleared: count the time bonus up
                // Each frame the shown bonus rises by 4000000/totalTime and the timer drains by
                // 400, until one more step would pass the target less a margin. With totalTime
                // 2160 and a target of 5000, it shows 1851, then 3702, then jumps to 5000, since
                // 3702 + 2083 is not below 5000.
                if (displayedScore + 4500000 / totalTime < targetScore) {
                    if (timeLeft - 400 > 0) {
                        timeLeft -= 400;
                    } else {
                        timeLeft = 0;
                    }
                    displayedScore += 4000000 / totalTime;
                } else {
                    timeLeft = 0;
                    displayedScore = targetScore;
                }
                if ((InputCanvas.pollCurrent(-1) != 0) && (swapCooldown == 0)) {
                    if (waitingForInput) {
                        return;
                    }
                    if (!storyMode) { // back to the menu
                        if (!QuestCanvas.isPreloaded(SequenceScreen.menuImages)) {
                            QuestCanvas.setPreloadList(SequenceScreen.menuImages);
                            QuestCanvas.loadInProgress = true;
                            SequenceScreen.loading = true;
                        }
                        if (!QuestCanvas.soundPlayer.playing) {
                            QuestCanvas.soundPlayer.playLoop(0);
                        }
                        openLevelMenu();
                        return;
                    }
                    // A key press while the bonus is still counting skips to the full value; the
                    // next press moves on.
                    if (displayedScore >= targetScore) {
                        if (JewelQuest2.unityDemoMode && levelIndex >= 1) {
                            storyTextId = 217;
                            storyHeadingId = -1;
                            changeState(-1);
                            return;
                        }
                        // When the advanced levelIndex is a multiple of five (after the fifth,
                        // tenth level and so on, or 0 after a world ends) and the score makes the
                        // table, the high score screen comes before the progress screen.
                        if (levelIndex % 5 == 0 && saveScore(score)) {
                            returnState = -5;
                            changeState(-8);
                            return;
                        }
                        changeState(-5);
                        return;
                    }
                    displayedScore = targetScore; // skip the count
                    return;
                }
                break;
            case -1: // story text screen
                QuestCanvas.advanceText();
                if (QuestCanvas.choiceState == 2) {
                    // The story screen that follows the last attempt ends the game.
                    if (attemptsLeft <= 0) { // game over
                        if (!storyMode) { // back to the menu
                            if (!QuestCanvas.isPreloaded(SequenceScreen.menuImages)) {
                                QuestCanvas.setPreloadList(SequenceScreen.menuImages);
                                QuestCanvas.loadInProgress = true;
                                SequenceScreen.loading = true;
                            }
                            if (!QuestCanvas.soundPlayer.playing) {
                                QuestCanvas.soundPlayer.playLoop(0);
                            }
                            QuestCanvas.loadGame();
                            QuestCanvas.switchScene(SequenceScreen.instance, false);
                            SequenceScreen.showingText = false;
                            return;
                        }
                        // In story mode the score goes to the high score table if it qualifies,
                        // and -69 returns to the main menu afterwards.
                        if (!JewelQuest2.unityDemoMode && saveScore(score)) {
                            returnState = -69;
                            changeState(-8);
                            return;
                        }
                        SequenceScreen.instance.returnToMenu();
                        QuestCanvas.switchScene(SequenceScreen.instance, false);
                        return;
                    }
                    // After a world's completion text, the first story page of the next world
                    // follows; advanceLevel has already moved world and levelIndex on.
                    if (worldCompleted) {
                        worldCompleted = false;
                        storyTextId = storyTextIds[world * 25 + levelIndex];
                        storyHeadingId = storyHeadingIds[world * 25 + levelIndex];
                        changeState(-1);
                        return;
                    }
                    // The story page has been read, so the level loads.
                    waitingForInput = false;
                    loadLevel(levelIndex);
                    matchCount = 0;
                    return;
                }
                break;
            case 0:
                // State 0 keeps soft key 132 in place 0.
                if (InputCanvas.getSoftKey(0) != 132) {
                    InputCanvas.setSoftKey(132, 0);
                    QuestCanvas.needsRepaint = true;
                }
                if (timeLeft < 0) {
                    endLevel(0); // time's up
                }
                if (!pieceSelected) {
                    moveCursor();
                }
                // The QuestCanvas debug flags force a clear, toggle the timer, force a no-move
                // check, run out the time or add an item; each flag is cleared when it is handled.
                if (QuestCanvas.debugClearLevel) {
                    QuestCanvas.debugClearLevel = false;
                    clearForced = true;
                    changeState(3);
                    return;
                }
                if (QuestCanvas.debugStopTimer) {
                    QuestCanvas.debugStopTimer = false;
                    timerStopped = !timerStopped;
                }
                if (QuestCanvas.debugNoMoves) {
                    QuestCanvas.debugNoMoves = false;
                    noMovesForced = true;
                    changeState(3);
                }
                if (QuestCanvas.debugTimeOut) {
                    QuestCanvas.debugTimeOut = false;
                    timeLeft = -1; // instant time out
                }
                if (QuestCanvas.debugAddItem) {
                    showMessage(0);
                    QuestCanvas.debugAddItem = false;
                    itemCount++;
                    QuestCanvas.needsRepaint = true;
                    return;
                }
                break;
            // Order matters: a clear is handled first, so a level ends only after its last cascade
            // has settled; then the win check and then the move check.
            case 3:
                if (!pieceSelected) {
                    moveCursor();
                }
                if (clearMatches()) {
                    if (bonusPending) {
                        bonusPending = false;
                    }
                    changeState(5);
                    return;
                }
                if (bonusPending) {
                    bonusShown = true;
                    bonusPending = false;
                    changeState(5);
                    return;
                }
                // Every board cell has been cleared: the level is won.
                if (isBoardEmpty()) {
                    advanceLevel();
                    return;
                }
                // No swap, gap move or item is left, so the level is lost.
                if (!hasPossibleMove()) {
                    endLevel(1); // out of moves
                    return;
                }
                changeState(0);
                return;
            // Clear animation: the cursor can still move while it plays.
            case 5:
                if (!pieceSelected) {
                    moveCursor();
                }
                animStep += 1;
                if (animStep >= 3) {
                    // After three frames the per-cell animation bits 0x40 and 0x10 are cleared and
                    // falling resumes.
                    for (int y = 0; y < boardRows; y++) {
                        for (int x = 0; x < boardCols; x++) {
                            cellFlags[x][y] = (byte) (cellFlags[x][y] & ~0x50); // clear the animation flags
                        }
                    }
                    changeState(2);
                    return;
                }
                break;
            // Kept swap: after the slide the cursor follows the moved piece and state 3 resolves
            // the new lines.
            case 6:
                animStep += 1;
                if (animStep >= 3) {
                    finishSwap();
                    changeState(3);
                    return;
                }
                break;
            // Failed swap: the board was already swapped back, so the pieces to draw are exchanged
            // and state 8 plays the slide in reverse; finishSwap runs in both states, which
            // returns the cursor to its start.
            case 7:
                animStep += 1;
                if (animStep >= 3) {
                    finishSwap();
                    int st = swapTypeA;
                    swapTypeA = swapTypeB;
                    swapTypeB = st;
                    changeState(8);
                    return;
                }
                break;
            case 8:
                animStep += 1;
                if (animStep >= 3) {
                    finishSwap();
                    changeState(2);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void openLevelMenu() {
        QuestCanvas.switchScene(SequenceScreen.instance, false);
        SequenceScreen.instance.setMode(4);
        SequenceScreen.instance.runCommand(0, 9);
        SequenceScreen.counters[0] = levelIndex + 1;
        SequenceScreen.counters[3] = world + 1;
        // Highest level the menu offers: in bestWorld it is one past bestProgress, in an earlier
        // world all 25. With bestWorld 1 and world 0 that gives 25.
        SequenceScreen.counters[2] = (SequenceScreen.counters[3] == bestWorld + 1 ? bestProgress + 1 : (SequenceScreen.counters[3] < bestWorld + 1 ? 25 : bestProgress + 1));
        SequenceScreen.stepIndex = selectedBand;
        SequenceScreen.showingText = false;
        QuestCanvas.loadGame();
    }

    // Main paint method — dispatches to state-specific drawing.
    public final void paint(Graphics g) {
        // Draws the loading screen, one of the full-screen states, or the board. In play it
        // redraws only dirty columns, the cursor area and the HUD unless needsRepaint asks for
        // everything, in this order: board, hint, selection frame, particles, floating values,
        // timer, score, item count, cursor sprite, banner.
        if (firstFrame) {
            QuestCanvas.drawLoading(g);
            return;
        }
        if (!QuestCanvas.suspended && !messageShowing) {
            if (gameState == -1) { // story text screen
                if (QuestCanvas.needsRepaint) {
                    g.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
                    if (QuestCanvas.rotated) {
                        g.setColor(0xff000000);
                        g.fillRect(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
                        g.drawImage(QuestCanvas.imageCache[storyImageId], (QuestCanvas.mirrored ? 20 : -20) + (QuestCanvas.screenWidth >> 1) - (QuestCanvas.imageCache[storyImageId].getWidth() >> 1), 0, 20);
                        g.drawImage(QuestCanvas.imageCache[23], (QuestCanvas.mirrored ? 20 : -20) + (QuestCanvas.screenWidth >> 1) - (QuestCanvas.imageCache[23].getWidth() >> 1), QuestCanvas.imageCache[storyImageId].getHeight(), 20);
                    } else {
                        g.drawImage(QuestCanvas.imageCache[storyImageId], 0, 0, 20);
                        g.drawImage(QuestCanvas.imageCache[23], 0, QuestCanvas.imageCache[storyImageId].getHeight(), 20);
                    }
                    QuestCanvas.drawTextPage(g);
                    // The heading is drawn one line above the text, only on the first page.
                    if ((storyHeadingId >= 0) && (QuestCanvas.pageIndex == 0)) { // heading above the first page
                        StringBuffer subtitle = new StringBuffer(QuestCanvas.storyFont.getString(storyHeadingId));
                        subtitle.append(":");
                        QuestCanvas.storyFont.drawText(g, QuestCanvas.textLeft, QuestCanvas.textTop - QuestCanvas.storyFont.lineHeight, subtitle);
                    }
                }
                return;
            }
            if (gameState == -5) {
                drawWorldTitle(g);
                return;
            }
            if (gameState == -8) { // high score screen over the board
                if (QuestCanvas.needsRepaint) {
                    // The high score and menu screens redraw the board behind them only on a full
                    // repaint, then draw their overlay every frame.
                    drawBoardBackground(g, 0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
                    drawColumns(g);
                    drawTimer(g);
                    drawScore(g);
                }
                drawDialogBox(g);
                if ((!SequenceScreen.inputLocked) && (!quitConfirmed)) {
                    if (confirmingQuit) {
                        QuestCanvas.needsRepaint = true;
                        QuestCanvas.drawTextPage(g);
                        return;
                    }
                    SequenceScreen.drawHighScores(g);
                    return;
                }
                QuestCanvas.drawTextPage(g);
                return;
            }
            if (gameState == -9) { // in-game menu over the board
                if (QuestCanvas.needsRepaint) {
                    drawBoardBackground(g, 0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
                    drawColumns(g);
                    drawTimer(g);
                    drawScore(g);
                    drawStripedBackground(g, 0, 0, QuestCanvas.screenWidth, boardBottomY);
                }
                SequenceScreen.drawSequence(g);
                return;
            }
        } else if ((gameState == -1) || (gameState == -5)) {
            if (QuestCanvas.needsRepaint) {
                g.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
                SequenceScreen.showTitle = false;
                SequenceScreen.drawPauseMenu(g);
                SequenceScreen.showTitle = true;
                drawLevelInfo(g);
            }
            return;
        }
        // idle countdown for the hint
        if (gameState >= 0 && !messageShowing) {
            // The countdown runs per painted frame, so its speed follows the paint rate rather
            // than update calls.
            hintCountdown--;
            if ((hintCountdown == 0) && (gameState == 0) && (!QuestCanvas.suspended)) {
                QuestCanvas.soundPlayer.playOnce(3);
            }
        }
        boolean cursorMoved = false;
        if (isCursorNearDirty()) {
            cursorMoved = true;
        }
        if (QuestCanvas.needsRepaint) { // repaint everything
            g.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
            drawBoardBackground(g, 0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
            redrawNeeded = true;
            // Setting lastScoreShown to -1 rebuilds the score text after the full clear.
            lastScoreShown = -1;
            if (gameState >= 0 && pieceSelected) {
                highlightPending = true;
            }
            InputCanvas.paintSoftKeys(g);
        }
        // swap animations
        if ((!QuestCanvas.suspended) && (!messageShowing) && ((gameState == 6) || (gameState == 7) || (gameState == 8))) {
            // During a swap only the two moving cells are drawn each frame; the rest of the board
            // is painted only on a full repaint.
            if (QuestCanvas.needsRepaint) {
                drawColumns(g);
                QuestCanvas.needsRepaint = false;
            }
            drawParticles(g);
            drawSwapAnimation(g);
            drawScore(g);
            drawItemCount(g);
            if (!QuestCanvas.rotated) {
                drawTimer(g);
            }
            return;
        }
        drawColumns(g);
        if ((!QuestCanvas.suspended) && (!messageShowing)) {
            // The result screens repaint everything each frame so the counting bonus and the
            // blinking prompt update.
            if (gameState == -3) { // level cleared
                QuestCanvas.needsRepaint = true;
                drawBoardBackground(g, 0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
                drawColumns(g);
                drawTimer(g);
                g.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
                int nextLayer;
                // Image IDs below 84 are drawn as pictures; otherwise text 128 is drawn in their
                // place.
                if (iconIdsA[worldSlot] < 84) {
                    int iconX = (QuestCanvas.screenWidth - QuestCanvas.imageCache[iconIdsA[worldSlot]].getWidth()) >> 1;
                    int iconY = (QuestCanvas.screenHeight - QuestCanvas.imageCache[iconIdsA[worldSlot]].getHeight()) >> 1;
                    g.drawImage(QuestCanvas.imageCache[iconIdsA[worldSlot]], iconX, iconY - 3, 20);
                    nextLayer = iconY + QuestCanvas.imageCache[iconIdsA[worldSlot]].getHeight();
                    drawOrangeBar(g, 0, nextLayer, QuestCanvas.screenWidth, QuestCanvas.mainFont.lineHeight << 1);
                } else {
                    int iconX = QuestCanvas.screenWidth >> 1;
                    int iconY = (QuestCanvas.screenHeight - QuestCanvas.mainFont.lineHeight) >> 1;
                    int textWidth = QuestCanvas.mainFont.textWidth(128);
                    QuestCanvas.mainFont.drawText(g, iconX - (textWidth >> 1), iconY, 128);
                    nextLayer = iconY + QuestCanvas.mainFont.lineHeight;
                }
                QuestCanvas.mainFont.textWidth(120);
                infoText.setLength(0);
                infoText.append(QuestCanvas.mainFont.getString(120));
                infoText.append('\u00A0'); // nonbreaking space
                infoText.append(displayedScore);
                int textX = (QuestCanvas.screenWidth - QuestCanvas.mainFont.stringWidth(infoText.toString())) >> 1;
                QuestCanvas.mainFont.drawText(g, textX, nextLayer, infoText);
                if ((animTick > 10) && (swapCooldown <= 0)) {
                    QuestCanvas.mainFont.drawText(g, (QuestCanvas.screenWidth - QuestCanvas.mainFont.textWidth(28)) >> 1, nextLayer + QuestCanvas.mainFont.lineHeight, 28);
                }
                animTick++;
                animTick %= 20;
                drawBanner(g);
            }
            if (gameState == -4) { // level failed
                QuestCanvas.needsRepaint = true;
                drawBoardBackground(g, 0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
                drawColumns(g);
                drawTimer(g);
                g.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
                int textY = QuestCanvas.screenHeight >> 1;
                if (titleIconId < 84) {
                    int iconX = (QuestCanvas.screenWidth - QuestCanvas.imageCache[titleIconId].getWidth()) >> 1;
                    int iconY = (QuestCanvas.screenHeight - QuestCanvas.imageCache[titleIconId].getHeight()) >> 1;
                    g.drawImage(QuestCanvas.imageCache[titleIconId], iconX, iconY - 3, 20);
                    textY = iconY + QuestCanvas.imageCache[titleIconId].getHeight();
                    drawOrangeBar(g, 0, textY, QuestCanvas.screenWidth, QuestCanvas.mainFont.lineHeight << 1);
                } else {
                    QuestCanvas.mainFont.drawText(g, (QuestCanvas.screenWidth - QuestCanvas.mainFont.textWidth(titleTextId)) >> 1, textY - (QuestCanvas.mainFont.lineHeight << 1), titleTextId);
                }
                if (!waitingForInput) {
                    int textWidth = QuestCanvas.mainFont.textWidth(121);
                    QuestCanvas.mainFont.drawText(g, (QuestCanvas.screenWidth >> 1) - (textWidth >> 1), textY, 121);
                }
                if ((animTick > 10) && (swapCooldown <= 0)) {
                    QuestCanvas.mainFont.drawText(g, (QuestCanvas.screenWidth - QuestCanvas.mainFont.textWidth(28)) >> 1, textY + QuestCanvas.mainFont.lineHeight, 28);
                }
                animTick++;
                animTick %= 20;
                drawScore(g);
                drawItemCount(g);
            }
            // When the hint flashes on pieces it is drawn here, under the later overlays; when it
            // flashes on the item counter it is drawn after drawItemCount so the counter does not
            // cover it.
            if ((!hintActive) && (gameState == 0) && (hintCountdown <= 0)) {
                drawHint(g);
            }
            // A moved cursor, or dirty cells under the sprite, repair the old sprite area; a
            // selected piece then needs its frame drawn again because the repair covers it.
            if ((gameState >= 0) && (redrawNeeded || cursorMoved)) {
                if (redrawNeeded) {
                    redrawNeeded = false;
                    drawCursorHighlights(g);
                }
                if (pieceSelected) {
                    highlightPending = true;
                }
            }
            if (highlightPending) { // selection frame
                highlightPending = false;
                g.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
                g.setColor(0xff00);
                g.drawRect(cursorCol * tileSize + boardX, cursorRow * tileSize + boardY, tileSize - 1, tileSize - 1);
                g.drawRect(cursorCol * tileSize + 1 + boardX, cursorRow * tileSize + 1 + boardY, tileSize - 3, tileSize - 3);
            }
            drawParticles(g);
            drawFallingLetters(g);
            if (gameState != -3 && gameState != -4) {
                drawTimer(g);
            }
            drawScore(g);
            drawItemCount(g);
            if ((hintActive) && (gameState == 0) && (hintCountdown <= 0)) {
                drawHint(g);
            }
            // The sprite sits half a tile right and down from the cell; the clip and slideOffset
            // pick one frame of a horizontal strip.
            if (gameState >= 0) { // cursor sprite
                int sx = cursorCol * tileSize + boardX + halfTile;
                int sy = cursorRow * tileSize + boardY + halfTile;
                g.setClip(sx, sy, QuestCanvas.imageCache[8].getWidth(), QuestCanvas.imageCache[8].getHeight());
                g.drawImage(QuestCanvas.imageCache[8], sx - slideOffset * QuestCanvas.imageCache[8].getWidth(), sy, 20);
            }
            drawBanner(g);
            return;
        }
        // Paused or with a message open: redraw only on a full repaint, with the stripes and then
        // the message or pause menu on top.
        if (QuestCanvas.needsRepaint) {
            drawTimer(g);
            drawScore(g);
            drawStripedBackground(g, 0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
            if (messageShowing) {
                QuestCanvas.drawTextPage(g);
                return;
            }
            if (QuestCanvas.suspended) {
                drawLevelInfo(g);
                SequenceScreen.showTitle = false;
                SequenceScreen.drawPauseMenu(g);
                SequenceScreen.showTitle = true;
            }
        }
    }

    // Draw the attempts and level text under the title image.
    private void drawLevelInfo(Graphics g) {
        // Hidden while the sequence screen shows its own message or choice.
        if ((SequenceScreen.messageShown) || (SequenceScreen.choiceShown)) {
            return;
        }
        g.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
        int iconX = (QuestCanvas.screenWidth - QuestCanvas.imageCache[iconIdsB[worldSlot]].getWidth()) >> 1;
        g.drawImage(QuestCanvas.imageCache[iconIdsB[worldSlot]], iconX, 18, 20);
        int nextLayer = 18 + QuestCanvas.imageCache[iconIdsB[worldSlot]].getHeight();
        levelText.setLength(0);
        levelText.append(QuestCanvas.mainFont.getString(122));
        levelText.append('\u00A0');
        levelText.append(attemptsLeft);
        int textX = (QuestCanvas.screenWidth - QuestCanvas.mainFont.stringWidth(levelText)) >> 1;
        QuestCanvas.mainFont.drawText(g, textX, nextLayer, levelText);
        int levelY = nextLayer + QuestCanvas.mainFont.lineHeight;
        // finished is true once levelIndex has passed the world's last level, 25 normally or 5 in
        // hard mode; in world 0 the text then names level 1 of the next world.
        boolean finished = ((!hardMode && levelIndex >= 25) || (hardMode && levelIndex >= 5));
        levelText.setLength(0);
        levelText.append(QuestCanvas.mainFont.getString(123));
        levelText.append('\u00A0');
        if (finished && world < 1) {
            levelText.append(world + 2);
        } else {
            levelText.append(world + 1);
        }
        levelText.append('-');
        // On the cleared screen levelIndex has already advanced, so it equals the 1-based number
        // of the cleared level.
        int shownLevel = (gameState == -3 ? levelIndex : levelIndex + 1);
        if (finished && world < 1) {
            shownLevel = 1; // first level of the next world
        }
        levelText.append(shownLevel);
        int levelX = (QuestCanvas.screenWidth - QuestCanvas.mainFont.stringWidth(levelText)) >> 1;
        // The level line is left out after the last world or once the game is completed.
        if ((!finished || world < 1) && (!gameCompleted)) {
            QuestCanvas.mainFont.drawText(g, levelX, levelY, levelText);
        }
    }

    // Fill the area with black stripes, or tile image 82 over it when present.
    private static void drawStripedBackground(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0);
        int right = x + w;
        int bottom = y + h;
        // Without image 82 every second pixel row from the top is filled black, the clip keeping
        // it inside the area; with it, the image is tiled from (x, y) over the area.
        if (QuestCanvas.imageCache[82] == null) {
            for (int sy = 0; sy < bottom; sy += 2) {
                g.fillRect(0, sy, QuestCanvas.screenWidth, 1);
            }
            return;
        }
        int tx = x;
        int tileW = QuestCanvas.imageCache[82].getWidth();
        int tileH = QuestCanvas.imageCache[82].getHeight();
        for (int ty = y; ty <= bottom; ty += tileH) {
            for (; tx <= right; tx += tileW) {
                g.drawImage(QuestCanvas.imageCache[82], tx, ty, 20);
            }
            tx = x;
        }
    }

    // Draw a black bar with orange and gold lines at top and bottom, used behind text.
    private static void drawOrangeBar(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(245, 90, 0);
        g.drawLine(x, y, w, y);
        g.drawLine(x, y + h, w, y + h);
        g.setColor(250, 220, 120);
        g.drawLine(x, y + 1, w, y + 1);
        g.drawLine(x, y + h - 1, w, y + h - 1);
    }

    // Draw the world progress screen with the progress bar and level info.
    private void drawWorldTitle(Graphics g) {
        g.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
        int textY = QuestCanvas.screenHeight >> 1;
        // The panel is drawn only when both image IDs are below 84 and the panel image is loaded;
        // otherwise only the text shows, starting at the middle of the screen.
        if (panelImageId < 84 && panelFillImageId < 84 && QuestCanvas.imageCache[panelImageId] != null) {
            int iconX = (QuestCanvas.screenWidth - QuestCanvas.imageCache[panelImageId].getWidth()) >> 1;
            int iconY = ((QuestCanvas.screenHeight - QuestCanvas.imageCache[panelImageId].getHeight()) >> 1) - QuestCanvas.mainFont.lineHeight;
            g.drawImage(QuestCanvas.imageCache[panelImageId], iconX, iconY, 20);
            // Each quarter of the fill image stands for one level of the band. For levelIndex 3,
            // filledRows is 2: the first quarter stays lit and the first half blinks. For
            // levelIndex 0 the Java remainder is -1, so the steady part is skipped.
            int filledRows = (levelIndex - 1) % 5;
            // A completed world or game shows all four quarters.
            if (gameCompleted || worldCompleted) {
                filledRows = 4;
            }
            int earlierRows = filledRows - 1;
            if (earlierRows > 0) { // parts already earned
                int barHeight = QuestCanvas.imageCache[panelFillImageId].getHeight() * earlierRows / 4;
                g.setClip(0, iconY, QuestCanvas.screenWidth, barHeight);
                g.drawImage(QuestCanvas.imageCache[panelFillImageId], iconX, iconY, 20);
            }
            if (animFlip) { // blinking newly earned part
                int barHeight = QuestCanvas.imageCache[panelFillImageId].getHeight() * filledRows / 4;
                g.setClip(0, iconY, QuestCanvas.screenWidth, barHeight);
                g.drawImage(QuestCanvas.imageCache[panelFillImageId], iconX, iconY, 20);
            }
            g.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
            textY = iconY + QuestCanvas.imageCache[panelImageId].getHeight();
        }
        rowText.setLength(0);
        rowText.append(QuestCanvas.mainFont.getString(122));
        rowText.append('\u00A0'); // nonbreaking space
        rowText.append(attemptsLeft);
        int textX = (QuestCanvas.screenWidth >> 1) - (QuestCanvas.mainFont.stringWidth(rowText.toString()) >> 1);
        QuestCanvas.mainFont.drawText(g, textX, textY, rowText);
        boolean finished = ((!hardMode && levelIndex >= 25) || (hardMode && levelIndex >= 5));
        int nextLayer = textY + QuestCanvas.mainFont.lineHeight;
        levelText.setLength(0);
        levelText.append(QuestCanvas.mainFont.getString(123));
        levelText.append('\u00A0');
        if (finished && world < 1) {
            levelText.append(world + 2);
        } else {
            levelText.append(world + 1);
        }
        levelText.append("-");
        if (finished && world < 1) {
            levelText.append(1); // first level of the next world
        } else {
            levelText.append(levelIndex + 1);
        }
        int levelX = (QuestCanvas.screenWidth >> 1) - (QuestCanvas.mainFont.stringWidth(levelText.toString()) >> 1);
        if ((!finished || world < 1) && (!gameCompleted)) {
            QuestCanvas.mainFont.drawText(g, levelX, nextLayer, levelText);
        }
    }

    // Draw the backdrop tiles (or gradient) behind the given area.
    private static void drawBoardBackground(Graphics g, int x, int y, int w, int h) {
        Graphics screen = null;
        if (QuestCanvas.rotated) { // draw into the buffer, then rotate onto the screen
            screen = g;
            g = offscreenBuffer.getGraphics();
        }
        // Backdrop IDs of 84 and above fill the screen black instead of drawing tiles.
        if (backdropImageId < 84) {
            // Backdrop -1 paints the gradient above boardBottomY, cut off at that line, and then
            // only the bottom strip below it.
            if (backdropImageId == -1) {
                int gradientH = h;
                if (y < boardBottomY) {
                    if (y + h >= boardBottomY) {
                        gradientH = boardBottomY - y;
                    }
                    drawGradient(g, x, y, w, gradientH);
                }
            }
            // Rotated, width and height are exchanged for the buffer. The area is widened to the
            // 64-pixel tile grid: for x 70 and width 20, tiles start at 64 and stop before 128, so
            // one tile column is drawn.
            int right = x + (QuestCanvas.rotated ? h : w);
            int bottom = y + (QuestCanvas.rotated ? w : h);
            int xmin = x & ~0x3f;
            int ymin = y & ~0x3f;
            int xmax = right + 64 - 1 & ~0x3f;
            int ymax = bottom + 64 - 1 & ~0x3f;
            for (int tx = xmin; tx < xmax; tx += 64) {
                for (int ty = ymin; ty < ymax; ty += 64) {
                    // Rows at or below boardBottomY, and the last tile row above it, draw image 61
                    // from boardBottomY, so the strip always starts exactly at that line.
                    if (ty >= boardBottomY) {
                        g.drawImage(QuestCanvas.imageCache[61], tx, boardBottomY, 20);
                    } else {
                        if (backdropImageId >= 0) {
                            g.drawImage(QuestCanvas.imageCache[backdropImageId], tx, ty, 20);
                        }
                        if (ty + 64 >= boardBottomY) {
                            g.drawImage(QuestCanvas.imageCache[61], tx, boardBottomY, 20);
                        }
                    }
                }
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
        }
        if (QuestCanvas.rotated && screen != null) {
            // The mirrored flag picks the rotation direction.
            screen.drawRegion(offscreenBuffer, 0, 0, offscreenBuffer.getWidth(), offscreenBuffer.getHeight(), QuestCanvas.mirrored ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270, 0, 0, 0);
        }
    }

    // Draw the number of collected items.
    private void drawItemCount(Graphics g) {
        if (!hudVisible) {
            return;
        }
        hintText.setLength(0);
        hintText.append(itemCount);
        int hintWidth = QuestCanvas.mainFont.stringWidth(hintText);
        int hintLeft = QuestCanvas.screenWidth - 1 - hintWidth;
        // The item count sits at the left unless the soft keys are swapped, the corner opposite
        // the score, 30 pixels above the bottom but at least 2 pixels below the board.
        if (!InputCanvas.softKeysSwapped) {
            hintLeft = 1;
        }
        int hintTop;
        if ((hintTop = QuestCanvas.screenHeight - 30) < boardBottomY + 2) {
            hintTop = boardBottomY + 2;
        }
        // Rotated screens use fixed corners chosen by the mirrored flag.
        if (QuestCanvas.rotated) {
            if (QuestCanvas.mirrored) {
                hintLeft = 0;
                hintTop = QuestCanvas.mainFont.lineHeight + 2;
            } else {
                hintLeft = QuestCanvas.screenWidth - hintWidth;
                hintTop = QuestCanvas.screenHeight - QuestCanvas.numberFont.lineHeight - (QuestCanvas.mainFont.lineHeight + 2);
            }
        }
        g.setClip(hintLeft, hintTop, hintWidth, QuestCanvas.mainFont.lineHeight);
        QuestCanvas.numberFont.drawText(g, hintLeft, hintTop, hintText);
    }

    // Draw the score.
    private void drawScore(Graphics g) {
        if (!hudVisible) {
            return;
        }
        // The text is rebuilt only when the score has changed.
        if (lastScoreShown != score) {
            lastScoreShown = score;
            scoreText.setLength(0);
            scoreText.append(score);
        }
        int scoreX = 1;
        int scoreWidth = QuestCanvas.mainFont.stringWidth(scoreText) + 0;
        if (!InputCanvas.softKeysSwapped) {
            scoreX = QuestCanvas.screenWidth - 1 - scoreWidth;
        }
        int scoreY = QuestCanvas.screenHeight - QuestCanvas.numberFont.lineHeight;
        // Without the horizontal timer the score is centred at the bottom of the screen; with it,
        // it sits 30 pixels above the bottom but at least 2 pixels below the board.
        if (!wideScreen) {
            scoreX = (QuestCanvas.screenWidth - scoreWidth) >> 1; // centered
        } else if ((scoreY = QuestCanvas.screenHeight - 30) < boardBottomY + 2) {
            scoreY = boardBottomY + 2;
        }
        if (QuestCanvas.rotated) {
            if (QuestCanvas.mirrored) {
                scoreX = 0;
                scoreY = QuestCanvas.screenHeight - QuestCanvas.numberFont.lineHeight - (QuestCanvas.mainFont.lineHeight + 2);
            } else {
                scoreX = QuestCanvas.screenWidth - scoreWidth;
                scoreY = QuestCanvas.mainFont.lineHeight + 2;
            }
        }
        g.setClip(scoreX, scoreY, scoreWidth, QuestCanvas.mainFont.lineHeight);
        QuestCanvas.numberFont.drawText(g, scoreX, scoreY, scoreText);
        lastScoreWidth = scoreWidth;
    }

    // Draw the extra life banner as it sinks toward the middle.
    private static void drawBanner(Graphics g) {
        // bannerTicks starts at 18 in addScore and is lowered before drawing, so the text starts
        // 17 pixels below the centre and rises one pixel per frame until it is centred.
        if (bannerTicks > 0) {
            bannerTicks--;
            int textX = (QuestCanvas.screenWidth - QuestCanvas.mainFont.textWidth(125)) >> 1;
            int textY = ((QuestCanvas.screenHeight - QuestCanvas.mainFont.lineHeight) >> 1) + bannerTicks;
            int textHeight = QuestCanvas.mainFont.lineHeight;
            int textWidth = QuestCanvas.mainFont.textWidth(125);
            g.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
            QuestCanvas.mainFont.drawText(g, textX, textY, 125);
            // Mark covered cells dirty so the board repairs them
            int startCol = (textX - boardX) / tileSize;
            int startRow = (textY - boardY) / tileSize;
            int endCol = startCol + (textWidth / tileSize) + 1;
            int endRow = startRow + (textHeight / tileSize) + 1;
            // Cells under the text are found from its pixel box, and in each covered column only
            // the first and last covered rows are marked dirty.
            for (int c = startCol; c <= endCol; c++) {
                dirtyCells[c][startRow] = true;
                dirtyCells[c][endRow] = true;
            }
        }
    }

    // Draw the floating score values above the cleared cells.
    private void drawFallingLetters(Graphics parent) {
        if (!hudVisible) {
            return;
        }
        // letterFadeTicks starts at 5 in clearMatches; each value is drawn that many pixels below
        // its cell's top edge, so it rises one pixel per frame, and its cell is marked dirty so
        // the old text is erased next frame.
        if (letterFadeTicks > 0) {
            letterFadeTicks--;
            parent.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
            for (int gx = 0; gx < boardCols; gx++) {
                int letterX = boardX + gx * tileSize + (tileSize >> 1);
                int letterY = boardY;
                for (int y = 0; y < boardRows; y++) {
                    byte code;
                    if ((code = fallingLetters[gx][y]) != -1) {
                        // The text and half width are cached for the last value, so neighbouring
                        // cells with equal values skip the rebuild.
                        if (code != lastLetter) {
                            lastLetter = code;
                            letterText.setLength(0);
                            letterText.append(code);
                            letterHalfWidth = (QuestCanvas.mainFont.stringWidth(letterText)) >> 1;
                        }
                        QuestCanvas.mainFont.drawText(parent, letterX - letterHalfWidth, letterY + letterFadeTicks, letterText);
                        dirtyCells[gx][y] = true;
                    }
                    letterY += tileSize;
                    // On the last frame each slot is reset to -1 after drawing.
                    if (letterFadeTicks == 0) {
                        fallingLetters[gx][y] = -1;
                    }
                }
            }
        }
    }

    // Draw the checker pattern base for a cell position.
    private void drawCellBase(Graphics parent, int gx, int y) {
        parent.setClip(boardX + gx * tileSize, boardY + y * tileSize, tileSize, tileSize);
        // Rounding the cell down to even coordinates draws the shared pair image from the same
        // origin drawColumn uses, so the clipped part matches the neighbours: cell (3, 5) uses
        // origin (2, 4).
        int dx = boardX + evenFloor(gx) * tileSize;
        int dy = boardY + evenFloor(y) * tileSize;
        parent.drawImage(QuestCanvas.imageCache[36], dx, dy, 20); // cell pairs
    }

    // Draw the two pieces sliding past each other.
    private void drawSwapAnimation(Graphics parent) {
        // The old cursor area is repaired first, then the current cursor becomes the previous one,
        // so the next repair starts from here.
        drawCursorHighlights(parent);
        prevCursorCol = cursorCol;
        prevCursorRow = cursorRow;
        int ax = swapCol * tileSize + boardX;
        int ay = swapRow * tileSize + boardY;
        drawCellBase(parent, swapCol, swapRow);
        if ((cellFlags[swapCol][swapRow] & 0x80) != 0) {
            parent.drawImage(QuestCanvas.imageCache[10], ax, ay, 20);
        } else if ((cellFlags[swapCol][swapRow] & 0x20) != 0) {
            parent.drawImage(QuestCanvas.imageCache[35], ax, ay, 20);
        }
        if (swapHorizontal) {
            drawCellBase(parent, swapCol + 1, swapRow);
            if ((cellFlags[swapCol + 1][swapRow] & 0x80) != 0) {
                parent.drawImage(QuestCanvas.imageCache[10], ax + tileSize, ay, 20);
            } else if ((cellFlags[swapCol + 1][swapRow] & 0x20) != 0) {
                parent.drawImage(QuestCanvas.imageCache[35], ax + tileSize, ay, 20);
            }
        } else {
            drawCellBase(parent, swapCol, swapRow + 1);
            if ((cellFlags[swapCol][swapRow + 1] & 0x80) != 0) {
                parent.drawImage(QuestCanvas.imageCache[10], ax, ay + tileSize, 20);
            } else if ((cellFlags[swapCol][swapRow + 1] & 0x20) != 0) {
                parent.drawImage(QuestCanvas.imageCache[35], ax, ay + tileSize, 20);
            }
        }
        // The pieces move a third of a tile per frame: with a 24-pixel tile, 0, 8 and 16 pixels
        // for animStep 0, 1 and 2.
        int mid = tileSize * animStep / 3;
        int pieceAX, pieceAY; // piece A moves from the first cell toward the second
        int pieceBX, pieceBY; // piece B moves from the second cell toward the first
        if (swapHorizontal) {
            pieceAX = ax + mid;
            pieceBX = ax + tileSize - mid;
            pieceBY = ay;
            pieceAY = ay;
            dirtyCells[swapCol + 1][swapRow] = true;
        } else {
            pieceBX = ax;
            pieceAX = ax;
            pieceAY = ay + mid;
            pieceBY = ay + tileSize - mid;
            dirtyCells[swapCol][swapRow + 1] = true;
        }
        dirtyCells[swapCol][swapRow] = true;
        // B is the piece now in the first cell, drawn coming in from the second; A is drawn going
        // the other way.
        if (swapTypeB != 0) {
            parent.setClip(pieceBX, pieceBY, tileSize, tileSize);
            parent.drawImage(QuestCanvas.imageCache[typeImageIds[swapTypeB & 0x1f]], pieceBX, pieceBY, 20);
            if ((swapTypeB & 0x40) != 0) {
                parent.drawImage(QuestCanvas.imageCache[58], pieceBX, pieceBY, 20);
            } else if ((swapTypeB & 0x80) != 0) {
                parent.drawImage(QuestCanvas.imageCache[57], pieceBX, pieceBY, 20);
            }
        }
        if (swapTypeA != 0) {
            parent.setClip(pieceAX, pieceAY, tileSize, tileSize);
            parent.drawImage(QuestCanvas.imageCache[typeImageIds[swapTypeA & 0x1f]], pieceAX, pieceAY, 20);
            if ((swapTypeA & 0x40) != 0) {
                parent.drawImage(QuestCanvas.imageCache[58], pieceAX, pieceAY, 20);
            } else if ((swapTypeA & 0x80) != 0) {
                parent.drawImage(QuestCanvas.imageCache[57], pieceAX, pieceAY, 20);
            }
        }
        int hx, hy;
        // The cursor sprite rides on the piece that started under the cursor.
        if (cursorCol == swapCol && cursorRow == swapRow) {
            hx = pieceAX + halfTile;
            hy = pieceAY + halfTile;
        } else {
            hx = pieceBX + halfTile;
            hy = pieceBY + halfTile;
        }
        parent.setClip(hx, hy, QuestCanvas.imageCache[8].getWidth(), QuestCanvas.imageCache[8].getHeight());
        parent.drawImage(QuestCanvas.imageCache[8], hx - slideOffset * QuestCanvas.imageCache[8].getWidth(), hy, 20); // cursor sprite
    }

    // Draw the timer gauge.
    private void drawTimer(Graphics g) {
        Graphics screen = null;
        // The vertical timer draws straight onto the board's graphics, which paint rotates; only
        // the horizontal one goes through the buffer.
        if (QuestCanvas.rotated && wideScreen) { // draw into the buffer, then rotate onto the screen
            screen = g;
            g = offscreenBuffer.getGraphics();
        }
        boolean flash = false;
        // Under 120 ticks, and only in play, the gauge blinks every 2 ticks; under 360 every 8
        // ticks. At 300, 300>>3 is 37, which is odd, so that frame uses the flash colours.
        if (timeLeft < 120 && gameState >= 0) {
            if (((timeLeft >> 1) & 1) != 0) {
                flash = true; // fast blink
            }
        } else if (timeLeft < 360 && ((timeLeft >> 3) & 1) != 0) {
            flash = true; // slow blink
        }
        if (wideScreen) { // horizontal gauge below the board
            int barY = boardBottomY + 10;
            // The gauge strip is four segment images plus the tip; filled is its share of the
            // remaining time, 50 of 100 pixels at half time.
            int barWidth = QuestCanvas.imageCache[59].getWidth() * 4 + QuestCanvas.imageCache[39].getWidth();
            int filled = barWidth * timeLeft / totalTime;
            int empty = barWidth - filled;
            // The gauge and its cap are centred across the screen, or across its height when
            // rotated, but never start left of 0.
            int capX = (((QuestCanvas.rotated ? QuestCanvas.screenHeight : QuestCanvas.screenWidth) - (barWidth + QuestCanvas.imageCache[40].getHeight())) >> 1) + 0;
            if (capX < 0) {
                capX = 0;
            }
            int segmentImage = 59;
            int tipImage = 39;
            int capImage = 40;
            if (flash && gameState != -3) {
                segmentImage = 63;
                tipImage = 64;
                capImage = 81;
            }
            int segX = capX + QuestCanvas.imageCache[capImage].getWidth() - QuestCanvas.imageCache[segmentImage].getWidth();
            g.setClip(segX, barY + 11, QuestCanvas.imageCache[59].getWidth() * 5 + QuestCanvas.imageCache[39].getWidth(), QuestCanvas.imageCache[capImage].getHeight());
            if (QuestCanvas.rotated) {
                screen.setClip(QuestCanvas.mirrored ? 0 : QuestCanvas.screenWidth - 48 + 5, 0, 43, QuestCanvas.screenHeight);
                drawBoardBackground(screen, capX + QuestCanvas.imageCache[capImage].getWidth(), barY + 11, barWidth, QuestCanvas.imageCache[capImage].getHeight());
            } else {
                drawBoardBackground(g, capX + QuestCanvas.imageCache[capImage].getWidth(), barY + 11, barWidth, QuestCanvas.imageCache[capImage].getHeight());
            }
            for (int seg = 0; seg < 5; seg++) {
                // Five segments and the tip are drawn shifted left by the empty width, so the tip
                // marks the remaining time while the clip hides whatever slides past the start.
                g.drawImage(QuestCanvas.imageCache[segmentImage], segX + seg * QuestCanvas.imageCache[segmentImage].getWidth() - empty, barY + 11, 20);
            }
            g.drawImage(QuestCanvas.imageCache[tipImage], segX + 5 * QuestCanvas.imageCache[segmentImage].getWidth() - empty, barY + 11, 20);
            g.setClip(capX, barY, QuestCanvas.imageCache[capImage].getWidth(), QuestCanvas.imageCache[capImage].getHeight());
            g.drawImage(QuestCanvas.imageCache[capImage], capX, barY, 20);
            if (gameState == -3 && displayedScore < targetScore) { // sparks while the bonus counts up
                if (QuestCanvas.rotated) {
                    if (QuestCanvas.mirrored) {
                        spawnParticles(17, capX + (QuestCanvas.imageCache[capImage].getWidth() >> 1) + filled, 32);
                    } else {
                        spawnParticles(barY + 11 - 2, capX + (QuestCanvas.imageCache[capImage].getWidth() >> 1) + (53 - filled), 32);
                    }
                } else {
                    spawnParticles(capX + (QuestCanvas.imageCache[capImage].getWidth() >> 1) + filled, barY + 11 - 2, 32);
                }
            }
        } else { // vertical gauge on the right
            // The vertical gauge fills from the bottom: the filled part starts empty pixels below
            // the top cap.
            int barX = QuestCanvas.screenWidth - 2 - (QuestCanvas.imageCache[40].getWidth() >> 1);
            int barHeight = QuestCanvas.screenHeight - 15 - QuestCanvas.imageCache[40].getHeight();
            int filled = barHeight * timeLeft / totalTime;
            int empty = barHeight - filled;
            g.setClip(QuestCanvas.screenWidth - QuestCanvas.imageCache[40].getWidth(), 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
            drawBoardBackground(g, QuestCanvas.screenWidth - QuestCanvas.imageCache[40].getWidth(), 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);
            if (flash) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0x716C6C);
            }
            g.fillRect(barX + 1, QuestCanvas.imageCache[39].getHeight(), 2, barHeight);
            if (flash) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0x807C7C);
            }
            g.fillRect(barX + 1, QuestCanvas.imageCache[39].getHeight() + 2, 1, barHeight);
            g.setColor(0xF1C743);
            g.fillRect(barX + 1, QuestCanvas.imageCache[39].getHeight() + empty, 1, filled);
            g.setColor(0xB0580F);
            g.fillRect(barX + 1 + 1, QuestCanvas.imageCache[39].getHeight() + empty, 1, filled);
            g.setColor(0);
            g.fillRect(barX + 1 + 2, QuestCanvas.imageCache[39].getHeight() + empty, 1, filled);
            g.drawImage(QuestCanvas.imageCache[39], QuestCanvas.screenWidth - (QuestCanvas.imageCache[39].getWidth() >> 1), QuestCanvas.imageCache[39].getHeight() + empty, 3);
            g.drawImage(QuestCanvas.imageCache[40], QuestCanvas.screenWidth - (QuestCanvas.imageCache[39].getWidth() >> 1), QuestCanvas.screenHeight - 15 + 2, 33);
        }
        if (QuestCanvas.rotated && screen != null) {
            screen.drawRegion(offscreenBuffer, 0, 0, offscreenBuffer.getWidth(), offscreenBuffer.getHeight(), QuestCanvas.mirrored ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270, 0, 0, 0);
        }
    }

    // Draw the hint flash on the two pieces of a possible move, or on the item counter.
    private void drawHint(Graphics g) {
        if (hintCountdown <= -10) { // flash finished, restart the idle countdown
            hintCountdown = 120;
            QuestCanvas.needsRepaint = true;
            return;
        }
        // The flash is a horizontal strip drawn under a one-tile clip, so countdown 0, -1 and -2
        // show frames 0, 1 and 2. The second piece lags three frames: until the countdown reaches
        // -3 its strip lies outside the clip.
        int dx1 = -hintCountdown * tileSize;
        int dx2 = (-hintCountdown - 3) * tileSize;
        if (hintActive) { // only the item counter can help
            int textWidth = QuestCanvas.mainFont.stringWidth(hintText);
            int msx = QuestCanvas.screenWidth - 1 - textWidth;
            if (!InputCanvas.softKeysSwapped) {
                msx = 1;
            }
            int msy;
            if ((msy = QuestCanvas.screenHeight - 30) < boardBottomY + 2) {
                msy = boardBottomY + 2;
            }
            g.setClip(msx, msy, tileSize, tileSize);
            drawBoardBackground(g, msx, msy, tileSize, tileSize);
            drawItemCount(g);
            g.setClip(msx, msy, tileSize, tileSize);
            g.drawImage(QuestCanvas.imageCache[11], msx - dx1, msy, 20);
            return;
        }
        int sx = boardX + hintCol1 * tileSize;
        int sy = boardY + hintRow1 * tileSize;
        g.setClip(sx, sy, tileSize, tileSize);
        g.drawImage(QuestCanvas.imageCache[11], sx - dx1, sy, 20);
        dirtyCells[hintCol1][hintRow1] = true;
        int sx2 = boardX + hintCol2 * tileSize;
        int sy2 = boardY + hintRow2 * tileSize;
        g.setClip(sx2, sy2, tileSize, tileSize);
        g.drawImage(QuestCanvas.imageCache[11], sx2 - dx2, sy2, 20);
        dirtyCells[hintCol2][hintRow2] = true;
    }

    // Redraw the cells under the previous cursor position to remove the old sprite
    private void drawCursorHighlights(Graphics g) {
        if (prevCursorRow == boardRows - 1) { // sprite hangs below the bottom row
            int bx = boardX + prevCursorCol * tileSize;
            int by = boardY + ((prevCursorRow + 1) * tileSize);
            g.setClip(bx, by, tileSize * 2, halfTile);
            drawBoardBackground(g, bx, by, tileSize * 2, halfTile);
        }
        if (prevCursorCol == boardCols - 1) { // sprite hangs past the right column
            int bx = boardX + ((prevCursorCol + 1) * tileSize);
            int by = boardY + prevCursorRow * tileSize;
            g.setClip(bx, by, tileSize, tileSize * 2);
            drawBoardBackground(g, bx, by, tileSize, tileSize * 2);
        } else {
            // Otherwise the right neighbour's column is repainted over the two rows the sprite
            // covers, clamped at the bottom row by clampIndex.
            drawColumn(g, prevCursorCol + 1, prevCursorRow, clampIndex(prevCursorRow, boardRows));
        }
        drawColumn(g, prevCursorCol, prevCursorRow, clampIndex(prevCursorRow, boardRows));
        if ((!wideScreen) && prevCursorCol == boardCols - 1) {
            drawTimer(g); // the vertical timer sits right of the board
        }
    }

    // Draw all board columns that have dirty cells
    private void drawColumns(Graphics g) {
        // A full repaint redraws every column; otherwise each column is redrawn from its first to
        // its last dirty row, clean rows between them included.
        if (QuestCanvas.needsRepaint) {
            for (int x = 0; x < boardCols; x++) {
                drawColumn(g, x, 0, boardRows - 1);
            }
            return;
        }
        for (int x = 0; x < boardCols; x++) {
            boolean hasDirty = false;
            int first = 0;
            for (int y = 0; y < boardRows; y++) {
                if (dirtyCells[x][y]) {
                    hasDirty = true;
                    first = y;
                    break;
                }
            }
            if (hasDirty) {
                int last = first;
                for (int y = first + 1; y < boardRows; y++) {
                    if (dirtyCells[x][y]) {
                        last = y;
                    }
                }
                drawColumn(g, x, first, last);
            }
        }
    }

    // Draw rows y1..y2 of one board column.
    private void drawColumn(Graphics parent, int x, int y1, int y2) {
        int bx = boardX + x * tileSize;
        int by = boardY + y1 * tileSize;
        int offset = tileSize * idleTicks / 1;
        int clipX = bx;
        int clipY = by;
        int clipW = tileSize;
        int clipH = (y2 - y1 + 1) * tileSize;
        parent.setClip(clipX, clipY, clipW, clipH);
        int dx = bx;
        if ((x & 1) != 0) {
            dx -= tileSize; // checker pairs start one tile to the left on odd columns
        }
        // Pair images are drawn every second row from the even row at or above y1; the clip set
        // above keeps only rows y1 to y2 of this column.
        int firstPair = evenFloor(y1);
        int dy = boardY + firstPair * tileSize;
        for (int y = firstPair; y <= y2; y += 2) {
            parent.drawImage(QuestCanvas.imageCache[36], dx, dy, 20); // cell pairs
            dy += tileSize << 1;
        }
        // transition is the cell shifted left by animStep+1 tiles; drawing a frame strip there
        // under the cell clip shows frame animStep+1.
        int transition = bx - (animStep + 1) * tileSize;
        for (int y = y1; y <= y2; y++) {
            // Cells are marked clean here, but while an animation runs the steps below mark them
            // dirty again, so they are drawn again next frame.
            dirtyCells[x][y] = false;
            if ((cellFlags[x][y] & 0x80) != 0) {
                parent.drawImage(QuestCanvas.imageCache[10], bx, by, 20);
            } else if ((cellFlags[x][y] & 0x20) != 0) {
                parent.drawImage(QuestCanvas.imageCache[35], bx, by, 20);
            }
            if (cellFlags[x][y] == 0) { // outside the board
                parent.setClip(bx, by, tileSize, tileSize);
                drawBoardBackground(parent, bx, by, tileSize, tileSize);
                parent.setClip(clipX, clipY, clipW, clipH);
            } else if (pieceTypes[x][y] == 0 && !QuestCanvas.suspended && !messageShowing) { // empty cell: clear animation
                if (gameState == 5 && pieceTypesNext[x][y] != 0) {
                    if ((cellFlags[x][y] & 0x10) != 0) {
                        parent.drawImage(QuestCanvas.imageCache[7], transition + tileSize, by, 20);
                        dirtyCells[x][y] = true;
                    } else {
                        parent.drawImage(QuestCanvas.imageCache[typeImageIds[pieceTypesNext[x][y] & 0x1f]], transition, by + offset, 20);
                        dirtyCells[x][y] = true;
                        if ((pieceTypesNext[x][y] & 0x40) != 0) {
                            parent.drawImage(QuestCanvas.imageCache[58], transition, by + offset, 20);
                        } else if ((pieceTypesNext[x][y] & 0x80) != 0) {
                            parent.drawImage(QuestCanvas.imageCache[57], transition, by + offset, 20);
                        }
                    }
                }
            } else if (!QuestCanvas.suspended && !messageShowing) {
                parent.setClip(clipX, clipY, clipW, clipH);
                parent.drawImage(QuestCanvas.imageCache[typeImageIds[pieceTypes[x][y] & 0x1f]], bx, by, 20);
                if ((pieceTypes[x][y] & 0x40) != 0) {
                    parent.drawImage(QuestCanvas.imageCache[58], bx, by, 20);
                } else if ((pieceTypes[x][y] & 0x80) != 0) {
                    parent.drawImage(QuestCanvas.imageCache[57], bx, by, 20);
                }
                parent.setClip(clipX, clipY, clipW, clipH);
            }
            // A counter hit in this clear (0x40) that is still above 1 shows strip frames chosen
            // by animStep, one that dropped to 1 plays the transition frames, and an untouched
            // counter shows frame 0. Bit 8 chooses image 46 over 9.
            if (((cellFlags[x][y] & 0x40) != 0) && (cellFlags[x][y] & 7) > 1) {
                int markPosition;
                if (animStep == 2) {
                    markPosition = bx - tileSize;
                } else if (animStep == 3) {
                    markPosition = bx;
                } else {
                    markPosition = transition;
                }
                parent.drawImage(QuestCanvas.imageCache[((cellFlags[x][y] & 8) != 0) ? 46 : 9], markPosition, by, 20);
                dirtyCells[x][y] = true;
            } else if ((cellFlags[x][y] & 0x40) != 0) {
                parent.drawImage(QuestCanvas.imageCache[((cellFlags[x][y] & 8) != 0) ? 46 : 9], transition, by, 20);
                dirtyCells[x][y] = true;
            } else if ((cellFlags[x][y] & 7) > 1) {
                parent.drawImage(QuestCanvas.imageCache[((cellFlags[x][y] & 8) != 0) ? 46 : 9], bx, by, 20);
            }
            by += tileSize;
        }
    }

    // Load a level from its resource and fill the board.
    private static void loadLevel(int levelIdx) {
        slideOffset = 0;
        // In the demo mode only the first level can be played; later levels return to the menu.
        if (levelIdx >= 1 && JewelQuest2.unityDemoMode) {
            QuestCanvas.loadGame();
            SequenceScreen.instance.returnToMenu();
            QuestCanvas.switchScene(SequenceScreen.instance, false);
            return;
        }
        // After the game is completed the menu opens instead of a level.
        if (gameCompleted) {
            SequenceScreen.instance.returnToMenu();
            QuestCanvas.switchScene(SequenceScreen.instance, false);
            return;
        }
        QuestCanvas.needsRepaint = true;
        // One backdrop per five levels; the other backdrops are dropped from the cache before it
        // is loaded.
        backdropImageId = backdropIds[world * 5 + levelIndex / 5];
        for (int i = 0; i < backdropIds.length; i++) { // free memory
            if (backdropIds[i] != backdropImageId && backdropIds[i] >= 0) {
                QuestCanvas.imageCache[backdropIds[i]] = null;
            }
        }
        if (backdropImageId >= 0) {
            QuestCanvas.loadImage(backdropImageId);
        }
        panelImageId = topIds[levelIndex / 5];
        for (int i = 0; i < topIds.length; i++) { // free memory
            if (topIds[i] != panelImageId) {
                QuestCanvas.imageCache[topIds[i]] = null;
            }
        }
        QuestCanvas.loadImage(panelImageId);
        panelFillImageId = bottomIds[levelIndex / 5];
        for (int i = 0; i < bottomIds.length; i++) { // free memory
            if (bottomIds[i] != panelFillImageId) {
                QuestCanvas.imageCache[bottomIds[i]] = null;
            }
        }
        QuestCanvas.loadImage(panelFillImageId);
        totalPieces = 0;
        // Hard-mode levels are stored after the 25 normal ones, so hard level 0 reads /L26.dat.
        int levelToLoad = levelIdx + (hardMode ? 25 : 0);
        String resource = "/L" + (levelToLoad + 1) + ".dat";
        InputStream levelStream = QuestCanvas.instance.getClass().getResourceAsStream(resource);

        // fall back to the packed level file
        if (levelStream == null) {
            try {
                byte[] tmpbuf = new byte[1024];
                levelStream = QuestCanvas.instance.getClass().getResourceAsStream("/levels.bin");
                int offsetLength = 4 + (levelToLoad << 2);
                while (offsetLength > 0) {
                    offsetLength -= levelStream.read(tmpbuf, 0, offsetLength < tmpbuf.length ? offsetLength : tmpbuf.length);
                }
                int size = ((levelStream.read() & 0xFF) << 24) | ((levelStream.read() & 0xFF) << 16) | ((levelStream.read() & 0xFF) << 8) | (levelStream.read() & 0xFF);
                while (size > 0) {
                    size -= levelStream.read(tmpbuf, 0, size < tmpbuf.length ? size : tmpbuf.length);
                }
                levelStream.read();
                levelStream.read();
                levelStream.read();
                levelStream.read();
            } catch (IOException e) {
            }
        }

        // read the level header and cells
        try {
            boardRows = 8;
            boardCols = 8;
            // The bottom strip is placed so it ends at the screen edge (the width when rotated),
            // unless the board itself is taller.
            boardBottomY = boardRows * tileSize + 0;
            if (QuestCanvas.rotated) {
                if (boardBottomY < QuestCanvas.screenWidth - QuestCanvas.imageCache[61].getHeight()) {
                    boardBottomY = QuestCanvas.screenWidth - QuestCanvas.imageCache[61].getHeight();
                }
            } else if (boardBottomY < QuestCanvas.screenHeight - QuestCanvas.imageCache[61].getHeight()) {
                boardBottomY = QuestCanvas.screenHeight - QuestCanvas.imageCache[61].getHeight();
            }
            computeGradientSteps(0, boardBottomY);
            // Header of three bytes: piece kinds, time in units of 720 ticks, and the special
            // chance; then one byte per cell, row by row.
            tileKinds = levelStream.read();
            totalTime = levelStream.read() * 720;
            if (world > 0) {
                totalTime += 1440;
            }
            specialChance = levelStream.read();
            int columnWidth = boardCols * tileSize >> 1;
            if (wideScreen) {
                if (QuestCanvas.rotated) {
                    if (QuestCanvas.mirrored) {
                        boardX = QuestCanvas.screenWidth - (columnWidth << 1) - 0;
                    } else {
                        boardX = 0;
                    }
                    boardY = 0;
                } else {
                    boardX = (QuestCanvas.screenWidth >> 1) - columnWidth + 0;
                    boardY = 0;
                }
                if (boardX < 0) {
                    boardX = 0;
                }
                if (boardY < 0) {
                    boardY = 0;
                }
            } else { // leave room for the vertical timer
                // Narrow layouts centre the board in the width minus 8 pixels for the vertical
                // timer: a 176-pixel screen with a 160-pixel board gives boardX 4.
                boardX = ((QuestCanvas.screenWidth - 8) >> 1) - columnWidth + 0;
                boardY = 0;
            }
            for (int y = 0; y < boardRows; y++) {
                for (int x = 0; x < boardCols; x++) {
                    byte cell;
                    // Low three bits above 1 mean a blocked cell, with bit 8 choosing message 5
                    // over 3; any high-nibble bit shows message 5 when 0x80 is set and 4
                    // otherwise.
                    if (((cell = (byte) levelStream.read()) & 7) > 1) {
                        if ((cell & 8) != 0) {
                            showMessage(5);
                        } else {
                            showMessage(3);
                        }
                    }
                    if ((cell & 0xf0) > 0) {
                        if ((cell & 0x80) != 0) {
                            showMessage(5);
                        } else {
                            showMessage(4);
                        }
                    }
                    // The high nibble becomes the piece's flag bits and the low nibble the cell
                    // value; fillBoard later keeps only the 0xc0 part of the piece value.
                    pieceTypes[x][y] = (byte) (cell & 0xf0);
                    cellFlags[x][y] = (byte) (cell & ~0xf0);
                    if (cell != 0) {
                        totalPieces++;
                    }
                }
            }
            // levelIndex changes only after all cells have been read.
            levelIndex = levelIdx;
        } catch (IOException ioe) {
        } finally {
            try {
                if (levelStream != null) {
                    levelStream.close();
                }
            } catch (Exception ignore) {
            }
        }
        int cursorColIdx = boardCols / 2;
        int cursorRowIdx = boardRows / 2;
        // The cursor starts in the middle and steps right until it is on a board cell.
        while (cellFlags[cursorColIdx][cursorRowIdx] == 0) {
            cursorColIdx++;
        }
        // Calling setCursor twice makes the previous position equal the start, so the first repair
        // does not touch the old level's cursor cell.
        setCursor(cursorColIdx, cursorRowIdx);
        setCursor(cursorColIdx, cursorRowIdx);
        int retries = 0;
        matchCount = 0;
        computeRowExtents();
        fillBoard();
        boolean ok;
        // A refill is tried up to three times while the board has no move; if it still has none,
        // the load throws.
        for (ok = hasPossibleMove(); !ok && retries < 3; ok = hasPossibleMove()) {
            retries++;
            fillBoard();
        }
        if (!ok) {
            throw new RuntimeException("Couldn't generate a non-losing level.");
        }
        // The first level of a later world shows message 7.
        if (levelIndex == 0 && world >= 1) {
            showMessage(7);
        }
        changeState(0);
        clearFallingLetters();
        letterFadeTicks = 0;
        bannerTicks = 0;
        moveMade = false;
        QuestCanvas.needsRepaint = true;
        // The timer starts full, but it runs only after the first move.
        timeLeft = totalTime;
        if (SequenceScreen.sequence[1] != 5) {
            QuestCanvas.saveGame();
        }
    }

    // Find the topmost and bottommost board cell of each column.
    private static void computeRowExtents() {
        // The top scan breaks at the first board cell and the bottom scan at the last, so a column
        // with gaps still gets its outermost board rows.
        for (int x = 0; x < boardCols; x++) {
            firstFilledCol[x] = -1;
            lastFilledCol[x] = -1;
            for (int y = 0; y < boardRows; y++) {
                if (cellFlags[x][y] != 0) {
                    firstFilledCol[x] = y;
                    break;
                }
            }
            for (int y = boardRows - 1; y >= 0; y--) {
                if (cellFlags[x][y] != 0) {
                    lastFilledCol[x] = y;
                    break;
                }
            }
        }
    }

    // Move the cursor, remembering the old position for repair.
    private static void setCursor(int x, int y) {
        redrawNeeded = true;
        prevCursorRow = cursorRow;
        prevCursorCol = cursorCol;
        cursorRow = y;
        cursorCol = x;
    }

    /**
     * Replaces the whole piece value and marks the cell dirty so drawColumns redraws it.
     */
    private static void setCell(int gx, int y, int cellData) {
        dirtyCells[gx][y] = true;
        pieceTypes[gx][y] = (byte) cellData;
    }

    // The level is cleared when every board cell has been marked.
    private static boolean isBoardEmpty() {
        // The forced-clear flag is consumed by the first check that sees it.
        if (clearForced) {
            clearForced = false;
            return true;
        }
        for (int y = 0; y < boardRows; y++) {
            for (int x = 0; x < boardCols; x++) {
                if (((cellFlags[x][y] & 0x80) == 0) && cellFlags[x][y] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    // Let pieces fall one cell and spawn new ones at the top of each column.
    private boolean dropPieces() {
        // Because the scan goes upward, moving a piece into a gap leaves a gap just above it that
        // the next row fills, so one pass shifts everything above a gap down one cell and refills
        // the top cell. The result is true only when the pass found an empty cell above an empty
        // cell, so more falling remains, and something moved or spawned; a column with a single
        // gap closes it and returns false.
        boolean sinkHappened = false;
        boolean spawnHappened = false;
        for (int y = boardRows - 1; y >= 1; y--) { // bottom to top, excluding the top row
            for (int x = boardCols - 1; x >= 0; x--) {
                if ((pieceTypes[x][y] == 0) && ((cellFlags[x][y] & 7) == 1)) {
                    if ((cellFlags[x][y - 1] & 7) == 1) {
                        byte cell;
                        if ((cell = pieceTypes[x][y - 1]) == 0) {
                            sinkHappened = true;
                        } else {
                            spawnHappened = true;
                            // keep the falling flag while the cell below is still empty or falling
                            if (y != boardRows - 1 && cellFlags[x][y + 1] != 0 && (pieceTypes[x][y + 1] == 0 || ((pieceTypes[x][y + 1] & 0x20) != 0))) {
                                cell = (byte) ((cell & ~0x20) | 0x20);
                            } else {
                                cell &= ~0x20;
                            }
                        }
                        // A selected piece that a falling piece lands on loses its selection.
                        if ((x == cursorCol) && (y == cursorRow) && (pieceSelected)) {
                            pieceSelected = false;
                        }
                        setCell(x, y, cell);
                        setCell(x, y - 1, 0);
                    }
                } else if ((cellFlags[x][y] & 7) != 0) {
                    pieceTypes[x][y] &= ~0x20;
                }
            }
        }
        for (int x = boardCols - 1; x >= 0; x--) {
            // An empty top board cell of a column gets a new random piece.
            if (firstFilledCol[x] != -1 && ((cellFlags[x][firstFilledCol[x]] & 7) == 1) && pieceTypes[x][firstFilledCol[x]] == 0) {
                setCell(x, firstFilledCol[x], randomPieceType());
                spawnHappened = true;
            }
        }
        if (sinkHappened && spawnHappened) {
            return true;
        }
        return false;
    }

    // Generate a random piece for the current level.
    private static byte randomPieceType() {
        // nextInt() >>> 25 is a number from 0 to 127, so a low nibble of 3 gives type 10 with a
        // chance of 3 in 128; this branch opens only after 25 cleared cells.
        if ((specialChance & 0xf) != 0 && matchCount > 25 && (QuestCanvas.random.nextInt() >>> 25) < (specialChance & 0xf)) {
            showMessage(6);
            return 10;
        }
        int nextInt;
        // Type 12 comes with a chance of 6 in 128 except on the first level of world 0. A plain
        // piece reuses the same random number, taking its upper 16 bits modulo tileKinds, so with
        // 5 kinds it is a type from 1 to 5.
        if ((nextInt = QuestCanvas.random.nextInt()) >>> 25 < 6 && (levelIndex >= 1 || world > 0)) {
            showMessage(1);
            return 12;
        }
        return (byte) ((nextInt >>> 16) % tileKinds + 1);
    }

    // Swap two pieces; keep the swap if it makes a line, otherwise swap back.
    private void trySwap(int x1, int y1, int x2, int y2) {
        boolean dropReplacement = false;
        moveMade = true;
        // A move into an empty board cell is kept even when it forms no line.
        if ((pieceTypes[x2][y2] == 0) && (cellFlags[x2][y2] != 0)) {
            dropReplacement = true;
            bonusPending = true; // moving into an empty cell always counts
        }
        // Only plain cells with unlocked pieces can be swapped
        if (((cellFlags[x1][y1] & 7) == 1) && ((pieceTypes[x1][y1] & 0x40) == 0) && ((pieceTypes[x1][y1] & 0x80) == 0) && ((cellFlags[x2][y2] & 7) == 1) && ((pieceTypes[x2][y2] & 0x40) == 0) && ((pieceTypes[x2][y2] & 0x80) == 0)) {
            byte type1 = pieceTypes[x1][y1];
            setCell(x1, y1, pieceTypes[x2][y2]);
            setCell(x2, y2, type1);
            swapCol = (x1 < x2 ? x1 : x2);
            swapRow = (y1 < y2 ? y1 : y2);
            swapTypeB = pieceTypes[swapCol][swapRow];
            if (y1 == y2) {
                swapTypeA = pieceTypes[swapCol + 1][swapRow];
                swapHorizontal = true;
            } else {
                swapTypeA = pieceTypes[swapCol][swapRow + 1];
                swapHorizontal = false;
            }
            pieceSelected = false;
            // Both cells are tested, since either moved piece may complete a line; isPartOfLine
            // also sets the 0x20 marker on a piece that is in a line.
            if (!isPartOfLine(x1, y1) && !isPartOfLine(x2, y2) && !dropReplacement) { // no line: swap back
                byte cell = pieceTypes[x1][y1];
                setCell(x1, y1, pieceTypes[x2][y2]);
                setCell(x2, y2, cell);
                changeState(7);
                return;
            }
            changeState(6);
            return;
        }
        // A locked piece or a blocked cell cannot move; nothing is swapped and the falling state
        // is entered.
        dirtyCells[x1][y1] = true;
        changeState(2);
    }

    // After a swap animation step, move the cursor to the other cell of the pair.
    private static void finishSwap() {
        // The cursor steps to the other cell of the pair, so after a kept swap it follows the
        // moved piece and after the swap-back it returns.
        if (swapHorizontal) {
            if (cursorCol == swapCol) {
                setCursor(cursorCol + 1, cursorRow);
                return;
            }
            setCursor(cursorCol - 1, cursorRow);
            return;
        }
        if (cursorRow == swapRow) {
            setCursor(cursorCol, cursorRow + 1);
            return;
        }
        setCursor(cursorCol, cursorRow - 1);
    }

    // Mark a board cell as cleared and count it.
    private void markCellMatched(int x, int y) {
        // matchCount rises only the first time a cell is cleared; 0x20 and 0x80 together mark the
        // cell cleared.
        if ((cellFlags[x][y] & 0x80) == 0) {
            matchCount++;
            cellFlags[x][y] |= (0x20 | 0x80);
        }
        // Particles start from the cell's board-relative position, moved right on mirrored rotated
        // screens.
        int px = x * tileSize + 0;
        if (QuestCanvas.rotated) {
            if (QuestCanvas.mirrored) {
                px += QuestCanvas.screenWidth - boardCols * tileSize;
            }
        }
        spawnParticles(px, y * tileSize + 0, 32);
    }

    // Remove all lines of 3 or more, mark their cells and award score.
    private boolean clearMatches() {
        // Writes the next board into pieceTypesNext and swaps it in at the end, so every line test
        // reads the board as it was before this pass. addedDestructionRows counts every affected
        // cell, and addedMatchCount the cells that also earn the combo bonus.
        int addedDestructionRows = 0;
        int addedMatchCount = 0;
        int addedScore = 0;
        boolean supportBelow = false;
        for (int y = 0; y < boardRows; y++) {
            for (int x = 0; x < boardCols; x++) {
                boolean linkScored = false;
                int type = pieceTypes[x][y] & 0x1f;
                if (y == lastFilledCol[x] && (type == 10 || type == 12)) { // special pieces leave at the bottom
                    pieceTypesNext[x][y] = 0;
                    dirtyCells[x][y] = true;
                    addedDestructionRows++;
                } else if (type != 0 && isPartOfLine(x, y)) {
                    if ((cellFlags[x][y] & 7) == 1) {
                        boolean typeUpgrades = false;
                        if ((pieceTypes[x][y] & 0x40) != 0) { // loosen one lock level
                            pieceTypesNext[x][y] = (byte) (pieceTypes[x][y] & ~0x40);
                            typeUpgrades = true;
                        } else if ((pieceTypes[x][y] & 0x80) != 0) {
                            // A double lock (0x80) drops to a single lock (0x40), a single lock is
                            // removed, and the piece itself stays either way.
                            pieceTypesNext[x][y] = (byte) (pieceTypes[x][y] & ~0x80);
                            pieceTypesNext[x][y] = (byte) (pieceTypesNext[x][y] | 0x40);
                            typeUpgrades = true;
                        } else {
                            pieceTypesNext[x][y] = 0;
                        }
                        fallingLetters[x][y] = 0;
                        if (typeUpgrades) {
                            int px = x * tileSize + 0;
                            if (QuestCanvas.rotated) {
                                if (QuestCanvas.mirrored) {
                                    px += QuestCanvas.screenWidth - boardCols * tileSize;
                                }
                            }
                            spawnParticles(px, y * tileSize + 0, 32);
                            dirtyCells[x][y] = true;
                            addedDestructionRows++;
                        } else if (type == 12) {
                            itemPending = true;
                            markCellMatched(x, y);
                        } else if (type == 10 && comboCount == 0) { // penalty piece
                            fallingLetters[x][y] = -75;
                            addedScore -= 75;
                            linkScored = true;
                            int px = x * tileSize + 0;
                            if (QuestCanvas.rotated) {
                                if (QuestCanvas.mirrored) {
                                    px += QuestCanvas.screenWidth - boardCols * tileSize;
                                }
                            }
                            spawnParticles(px, y * tileSize + 0, 32);
                            if (((cellFlags[x][y] & 0x80) != 0) && world >= 1) {
                                matchCount--;
                            } else {
                                cellFlags[x][y] &= ~0x20;
                            }
                            cellFlags[x][y] &= ~0x80;
                            cellFlags[x][y] |= 0x10;
                        } else if ((cellFlags[x][y] & 0x80) == 0) {
                            // In world 0 one clear marks a cell for 50 points; in later worlds the
                            // first clear sets 0x20 for 25 and the second marks the cell for 50.
                            if (world >= 1 && ((cellFlags[x][y] & 0x20) == 0)) { // later worlds need two clears per cell
                                int px = x * tileSize + 0;
                                if (QuestCanvas.rotated) {
                                    if (QuestCanvas.mirrored) {
                                        px += QuestCanvas.screenWidth - boardCols * tileSize;
                                    }
                                }
                                spawnParticles(px, y * tileSize + 0, 32);
                                cellFlags[x][y] |= 0x20;
                                addedScore += 25;
                                fallingLetters[x][y] += 25;
                            } else {
                                markCellMatched(x, y);
                                addedScore += 50;
                                fallingLetters[x][y] += 50;
                            }
                        } else {
                            // A cell that was already cleared only shows particles, with no base
                            // points, but still counts toward the combo bonus.
                            int px = x * tileSize + 0;
                            if (QuestCanvas.rotated) {
                                if (QuestCanvas.mirrored) {
                                    px += QuestCanvas.screenWidth - boardCols * tileSize;
                                }
                            }
                            spawnParticles(px, y * tileSize + 0, 32);
                        }
                        addedDestructionRows++;
                        if (!linkScored) {
                            addedMatchCount++;
                        }
                        dirtyCells[x][y] = true;
                    } else { // blocked cell: lower its counter instead
                        pieceTypesNext[x][y] = pieceTypes[x][y];
                        // The low three bits are at least 2 here, so the decrement cannot borrow
                        // into the higher bits; a counter of 2 becomes 1, a plain cell.
                        cellFlags[x][y]--;
                        cellFlags[x][y] |= 0x40;
                        cellFlags[x][y] &= ~0x8;
                        dirtyCells[x][y] = true;
                        addedDestructionRows++;
                    }
                } else {
                    pieceTypesNext[x][y] = pieceTypes[x][y];
                    // An empty board cell with no gap-move bonus pending brings up message 2 if
                    // this pass cleared nothing.
                    if (type == 0 && cellFlags[x][y] != 0 && (!bonusPending)) {
                        supportBelow = true;
                    }
                }
            }
        }
        // swap arrays
        byte[][] swapArray = pieceTypesNext;
        pieceTypesNext = pieceTypes;
        pieceTypes = swapArray;
        if (addedDestructionRows == 0) {
            comboCount = 0;
            if (supportBelow) {
                showMessage(2);
            }
            return false;
        }
        // The combo grows by the number of affected cells minus 2, up to 10. In world 0 a fresh
        // line of three plain pieces from combo 0 gives combo 1, shows 51 on each cell and adds
        // 3*50 + 3*1 = 153; a cascade of three right after gives combo 2 and 156.
        comboCount += (addedDestructionRows - 3 + 1);
        if (comboCount > 10) {
            comboCount = 10;
        }
        // Shown values get the combo added, except the -75 penalty and the empty slots at -1.
        letterFadeTicks = 5;
        for (int x = 0; x < boardCols; x++) {
            for (int y = 0; y < boardRows; y++) {
                if (fallingLetters[x][y] >= 0) {
                    fallingLetters[x][y] += comboCount;
                }
            }
        }
        addScore(addedScore + addedMatchCount * comboCount);
        return true;
    }

    // Add points; every nextBonusScore points give an extra attempt.
    public static void addScore(int n) {
        score += n;
        // Only one attempt is granted per call, even when n passes several thresholds.
        if (score >= nextBonusScore) {
            attemptsLeft++;
            bannerTicks = 18;
            QuestCanvas.needsRepaint = true;
            nextBonusScore += 50000;
        }
        // A negative result is clamped to 0 after the threshold check.
        if (score < 0) {
            score = 0; // never below zero
        }
    }

    // Reset all floating score slots to empty.
    private static void clearFallingLetters() {
        for (int y = 0; y < boardRows; y++) {
            for (int x = 0; x < boardCols; x++) {
                fallingLetters[x][y] = -1;
            }
        }
    }

    // Return true if the piece at (x,y) is part of a 3+ horizontal or vertical run.
    private static boolean isPartOfLine(int x, int y) {
        int type;
        if ((type = pieceTypes[x][y] & 0x1f) == 0) {
            return false;
        }
        int count = 0;
        // Counts the run through (x, y) in both directions by type bits only, so lock and marker
        // bits do not break a run; the horizontal run is tested first.
        for (int gx = x; gx >= 0 && (pieceTypes[gx][y] & 0x1f) == type; gx--) {
            count++;
        }
        for (int gx = x + 1; gx < boardCols && (pieceTypes[gx][y] & 0x1f) == type; gx++) {
            count++;
        }
        // A found run sets 0x20 on this piece only; moveCursor then refuses to select it.
        if (count >= 3) {
            pieceTypes[x][y] |= 0x20;
            return true;
        }
        count = 0;
        for (int py = y; py >= 0 && (pieceTypes[x][py] & 0x1f) == type; py--) {
            count++;
        }
        for (int py = y + 1; py < boardRows && (pieceTypes[x][py] & 0x1f) == type; py++) {
            count++;
        }
        if (count >= 3) {
            pieceTypes[x][y] |= 0x20;
            return true;
        }
        return false;
    }

    // Index of the next row, clamped to the last one
    private static final int clampIndex(int index, int limit) {
        // Returns the next index capped at the last one: for limit 8, index 3 gives 4 and index 7
        // gives 7.
        if (index >= limit - 1) {
            return limit - 1;
        }
        return index + 1;
    }

    // Show an in-level popup message once.
    private static void showMessage(int index) {
        // Each popup index owns a bit of unseenMessages. The initial 255 covers indices 0 to 7, so
        // every message shows at most once until the mask is reset elsewhere.
        int bit = 1 << index;
        if ((unseenMessages & bit) == 0) {
            return; // already shown
        }
        unseenMessages &= ~bit;
        SequenceScreen.messageText.setLength(0);
        SequenceScreen.messageText.append(QuestCanvas.mainFont.getString(messageIds[index]));
        // The box covers the board area; unrotated it is centred, at x 8 for a 160-pixel board on
        // a 176-pixel screen.
        int boardW = boardCols * tileSize;
        int boardH = boardRows * tileSize + 0;
        if (QuestCanvas.rotated) {
            int diff = (20 + (QuestCanvas.screenWidth - QuestCanvas.screenHeight)) << 1;
            QuestCanvas.openTextBoxAligned((QuestCanvas.screenHeight - boardW - diff + 80) >> 1, 0 + QuestCanvas.mainFont.lineHeight, boardW - 80 + diff, boardH, SequenceScreen.messageText, false, false, true, 1);
        } else {
            QuestCanvas.openTextBoxAligned((QuestCanvas.screenWidth - boardW) >> 1, 0, boardW + 0, boardH, SequenceScreen.messageText, false, false, true, 1);
        }
        messageShowing = true;
        QuestCanvas.needsRepaint = true;
        // Suspension is blocked while the message shows; update turns it back on when the message
        // closes.
        QuestCanvas.pendingSuspend = false;
    }

    // Fill the board with random pieces that form no line yet.
    private static void fillBoard() {
        for (int y = 0; y < boardRows; y++) {
            for (int x = 0; x < boardCols; x++) {
                // Every cell is marked dirty, off-board ones included, so the next paint redraws
                // the whole board.
                dirtyCells[x][y] = true;
                if (cellFlags[x][y] != 0) {
                    while (true) {
                        byte cell;
                        byte type;
                        // special pieces may not start in the bottom cell of a column
                        for (type = (byte) ((cell = randomPieceType()) & 0x1f); y == lastFilledCol[x] && (type == 12 || type == 10); type = (byte) ((cell = randomPieceType()) & 0x1f)) {
                        }
                        // Rows fill top to bottom and left to right, so only the two cells to the
                        // left and the two above are already set; a candidate that would make
                        // three with them is drawn again.
                        if (x >= 2) {
                            int count = 0;
                            for (int gx = x - 1; gx >= 0 && (pieceTypes[gx][y] & 0x1f) == type; gx--) {
                                count++;
                            }
                            if (count == 2) {
                                continue;
                            }
                        }
                        if (y >= 2) {
                            int count = 0;
                            for (int py = y - 1; py >= 0 && (pieceTypes[x][py] & 0x1f) == type; py--) {
                                count++;
                            }
                            if (count == 2) {
                                continue;
                            }
                        }
                        // Keeps the lock flags loaded from the level and replaces the type, so a
                        // refill never merges the old type into the new one.
                        pieceTypes[x][y] = (byte) ((pieceTypes[x][y] & 0xc0) | cell);
                        break;
                    }
                } else {
                    pieceTypes[x][y] = 0;
                }
            }
        }
    }

    // Look for a swap that makes a line and remember it for the hint.
    private static boolean hasPossibleMove() {
        boolean adjacentHint = false;
        hintActive = false;
        if (noMovesForced) {
            noMovesForced = false;
            return false;
        }
        // Rows are scanned from the bottom and columns from the left, so the hint is the first
        // line-making swap found in that order.
        for (int y = boardRows - 1; y >= 0; y--) {
            for (int x = 0; x < boardCols; x++) {
                for (int k = 0; k < 8; k++) {
                    int ki = k * 10;
                    // pattern as stored
                    if (x + patternOffsets[ki] < boardCols && y + patternOffsets[ki + 1] < boardRows) {
                        // Cells 1 and 2 are the swap pair; the move counts when cell 1's piece
                        // matches cells 3 and 4 and both pair cells are plain and unlocked.
                        int stripX1 = x + patternOffsets[ki + 2];
                        int stripY1 = y + patternOffsets[ki + 3];
                        int stripX2 = x + patternOffsets[ki + 4];
                        int stripY2 = y + patternOffsets[ki + 5];
                        int stripX3 = x + patternOffsets[ki + 6];
                        int stripY3 = y + patternOffsets[ki + 7];
                        int stripX4 = x + patternOffsets[ki + 8];
                        int stripY4 = y + patternOffsets[ki + 9];
                        int piece = pieceTypes[stripX1][stripY1] & 0x1f;
                        if (((cellFlags[stripX1][stripY1] & 7) == 1) && (pieceTypes[stripX1][stripY1] != 0 || pieceTypes[stripX2][stripY2] != 0) && ((cellFlags[stripX2][stripY2] & 7) == 1) && ((pieceTypes[stripX1][stripY1] & 0x40) == 0) && ((pieceTypes[stripX1][stripY1] & 0x80) == 0) && ((pieceTypes[stripX2][stripY2] & 0x40) == 0) && ((pieceTypes[stripX2][stripY2] & 0x80) == 0) && piece == (pieceTypes[stripX3][stripY3] & 0x1f) && piece == (pieceTypes[stripX4][stripY4] & 0x1f) && piece != 0) {
                            hintCol1 = stripX1;
                            hintRow1 = stripY1;
                            hintCol2 = stripX2;
                            hintRow2 = stripY2;
                            return true;
                        }
                        // a piece next to an empty cell can always be moved
                        if ((((pieceTypes[stripX1][stripY1] != 0 ? 1 : 0) ^ (pieceTypes[stripX2][stripY2] != 0 ? 1 : 0)) != 0) && ((cellFlags[stripX1][stripY1] & 7) == 1) && ((pieceTypes[stripX1][stripY1] & 0x40) == 0) && ((pieceTypes[stripX1][stripY1] & 0x80) == 0) && ((cellFlags[stripX2][stripY2] & 7) == 1) && ((pieceTypes[stripX2][stripY2] & 0x40) == 0) && ((pieceTypes[stripX2][stripY2] & 0x80) == 0) && stripY1 == stripY2) {
                            // Only pairs in one row with exactly one empty cell count; they are
                            // remembered, but the scan goes on looking for a line-making swap.
                            adjacentHint = true;
                            hintCol1 = stripX1;
                            hintRow1 = stripY1;
                            hintCol2 = stripX2;
                            hintRow2 = stripY2;
                        }
                    }
                    // pattern transposed
                    if (x + patternOffsets[ki + 1] < boardCols && y + patternOffsets[ki] < boardRows) {
                        int stripX1 = x + patternOffsets[ki + 3];
                        int stripY1 = y + patternOffsets[ki + 2];
                        int stripX2 = x + patternOffsets[ki + 5];
                        int stripY2 = y + patternOffsets[ki + 4];
                        int stripX3 = x + patternOffsets[ki + 7];
                        int stripY3 = y + patternOffsets[ki + 6];
                        int stripX4 = x + patternOffsets[ki + 9];
                        int stripY4 = y + patternOffsets[ki + 8];
                        int piece = pieceTypes[stripX1][stripY1] & 0x1f;
                        if (((cellFlags[stripX1][stripY1] & 7) == 1) && ((cellFlags[stripX2][stripY2] & 7) == 1) && ((pieceTypes[stripX1][stripY1] & 0x40) == 0) && ((pieceTypes[stripX1][stripY1] & 0x80) == 0) && ((pieceTypes[stripX2][stripY2] & 0x40) == 0) && ((pieceTypes[stripX2][stripY2] & 0x80) == 0) && (pieceTypes[stripX1][stripY1] != 0 || pieceTypes[stripX2][stripY2] != 0) && piece == (pieceTypes[stripX3][stripY3] & 0x1f) && piece == (pieceTypes[stripX4][stripY4] & 0x1f) && piece != 0) {
                            hintCol1 = stripX1;
                            hintRow1 = stripY1;
                            hintCol2 = stripX2;
                            hintRow2 = stripY2;
                            return true;
                        }
                        if ((((pieceTypes[stripX1][stripY1] != 0 ? 1 : 0) ^ (pieceTypes[stripX2][stripY2] != 0 ? 1 : 0)) != 0) && ((cellFlags[stripX1][stripY1] & 7) == 1) && ((pieceTypes[stripX1][stripY1] & 0x40) == 0) && ((pieceTypes[stripX1][stripY1] & 0x80) == 0) && ((cellFlags[stripX2][stripY2] & 7) == 1) && ((pieceTypes[stripX2][stripY2] & 0x40) == 0) && ((pieceTypes[stripX2][stripY2] & 0x80) == 0) && stripY1 == stripY2) {
                            adjacentHint = true;
                            hintCol1 = stripX1;
                            hintRow1 = stripY1;
                            hintCol2 = stripX2;
                            hintRow2 = stripY2;
                        }
                    }
                }
            }
        }
        if (adjacentHint) {
            return true;
        }
        if (itemCount > 0) { // a collected item can still clear a piece
            hintActive = true;
            return true;
        }
        return false;
    }

    // Check if the cursor cell or a cell under the cursor sprite is marked dirty.
    private static boolean isCursorNearDirty() {
        // The sprite sits half a tile right and down, so it overlaps this cell and its right,
        // lower and diagonal neighbours.
        if (dirtyCells[cursorCol][cursorRow]) {
            return true;
        }
        if (cursorCol < boardCols - 1 && dirtyCells[cursorCol + 1][cursorRow]) {
            return true;
        }
        if (cursorRow < boardRows - 1 && dirtyCells[cursorCol][cursorRow + 1]) {
            return true;
        }
        if (cursorCol < boardCols - 1 && cursorRow < boardRows - 1 && dirtyCells[cursorCol + 1][cursorRow + 1]) {
            return true;
        }
        return false;
    }

    // End the current level — take an attempt and show the failure screen.
    private static void endLevel(int reason) {
        // An attempt is spent and saved before the failure screen opens.
        attemptsLeft--;
        if (SequenceScreen.sequence[1] != 5) {
            QuestCanvas.saveGame();
        }
        // The reason picks the picture and fallback text of the failed screen; only a timeout
        // plays a sound.
        switch (reason) {
            case 0: // time's up
                titleIconId = iconIdsD[worldSlot];
                titleTextId = 126;
                QuestCanvas.soundPlayer.playOnce(6);
                break;
            case 1: // no moves left
                titleIconId = iconIdsC[worldSlot];
                titleTextId = 127;
                break;
            default:
                break;
        }
        changeState(-4);
    }

    // Record the best progress for a world if it is a new record.
    private static void recordBest(int level, int record) {
        if (!storyMode) {
            return;
        }
        // Only worlds 0 and 1 are recorded. In the same world the larger level is kept; a higher
        // world replaces both values.
        if (level >= 2) {
            return;
        }
        if (level == bestWorld) {
            if (record > bestProgress) {
                bestProgress = record;
            }
        } else if (level > bestWorld) {
            bestWorld = level;
            bestProgress = record;
        }
    }

    // Advance to the next level, handling the end of a world.
    private void advanceLevel() {
        // The best is recorded with the level just cleared, before levelIndex moves on.
        recordBest(world, levelIndex);
        if (storyMode) {
            levelIndex++;
        }
        // The bonus is 10000 times the share of time left: 1080 of 2160 ticks gives 5000. It is
        // added to score at once; displayedScore only animates it on the cleared screen.
        targetScore = 10000 * timeLeft / totalTime;
        if (targetScore < 0) {
            targetScore = 0;
        }
        displayedScore = 0;
        addScore(targetScore);
        // The world ends after 25 levels normally or 5 in hard mode; its completion text replaces
        // the next story page.
        if ((hardMode && levelIndex >= 5) || (!hardMode && levelIndex >= 25)) { // world finished
            storyTextId = worldCompletedTextIds[world];
            storyHeadingId = -1;
            if (world < 1) {
                worldCompleted = true;
                gameCompleted = false;
            } else {
                gameCompleted = true;
            }
            levelIndex = 0;
            world++;
            // After the second world the game switches to hard mode and starts again in world 0.
            if (world >= 2) {
                hardMode = (world == 2);
                world = 0;
            }
        } else {
            storyTextId = storyTextIds[world * 25 + levelIndex];
            storyHeadingId = storyHeadingIds[world * 25 + levelIndex];
        }
        if (SequenceScreen.sequence[1] != 5) {
            QuestCanvas.saveGame();
        }
        changeState(-3);
    }

    // closest even integer, rounded down
    private static int evenFloor(int x) {
        // Clears the lowest bit: 5 gives 4, and 4 stays 4.
        return x & ~1;
    }

    // Start a burst of 32 particles at the given point in a free slot.
    private void spawnParticles(int x, int y, int n) {
        int oldestIndex = -1;
        // Takes the highest-numbered free slot; with all 16 busy the burst is dropped.
        for (int k = 0; k < 16; k++) {
            if (!particleActive[k]) {
                oldestIndex = k;
            }
        }
        if (oldestIndex < 0) {
            return;
        }
        particleActive[oldestIndex] = true;
        int m = oldestIndex * 32;
        for (int i = 0; i < n; i++) {
            int mi = m + i;
            // Particles start in an 8-wide grid with one row per 8 particles, so 32 make 8 by 4;
            // speeds run from -4 to 4 and life from 0 to 4.
            particleX[mi] = x + (i & 7);
            particleY[mi] = y + (i >> 3);
            particleVx[mi] = QuestCanvas.random.nextInt() % 5;
            particleVy[mi] = QuestCanvas.random.nextInt() % 5;
            particleLife[mi] = Math.abs(QuestCanvas.random.nextInt() % 5);
        }
    }

    // Move the particles and age them every third frame.
    private void updateParticles() {
        particleFrame++;
        if (particleFrame >= 3) {
            particleFrame = 0;
        }
        for (int k = 0; k < 16; k++) {
            if (particleActive[k]) {
                int m = k * 32;
                particleActive[k] = false;
                for (int i = 0; i < 32; i++) {
                    int mi = m + i;
                    particleX[mi] += particleVx[mi];
                    particleY[mi] += particleVy[mi];
                    // The vertical speed grows by one each frame, a constant downward pull.
                    particleVy[mi]++;
                    if (particleFrame == 0) {
                        particleLife[mi]++;
                    }
                    // A slot stays active while any of its particles has life under 5; with life
                    // rising every third frame, a particle starting at 0 lasts about 15 frames.
                    if (particleLife[mi] < 5) {
                        particleActive[k] = true;
                        QuestCanvas.needsRepaint = true;
                    }
                }
            }
        }
    }

    /**
     * Draws each live particle that is at least partly on screen as one frame of image 47, chosen
     * by its life, using the image width as the frame height.
     */
    private void drawParticles(Graphics g) {
        if ((QuestCanvas.suspended) || (messageShowing)) {
            return;
        }
        int lifePixels = QuestCanvas.imageCache[47].getWidth();
        for (int k = 0; k < 16; k++) {
            if (particleActive[k]) {
                int m = k * 32;
                for (int i = 0; i < 32; i++) {
                    int mi = m + i;
                    int x = particleX[mi];
                    int y = particleY[mi];
                    int life;
                    if ((life = particleLife[mi]) < 5 && particleX[mi] + lifePixels > 0 && particleX[mi] < QuestCanvas.screenWidth && particleY[mi] + lifePixels > 0 && particleY[mi] < QuestCanvas.screenHeight) {
                        g.setClip(x, y, lifePixels, lifePixels);
                        g.drawImage(QuestCanvas.imageCache[47], x, y - life * lifePixels, 20); // frame of the particle strip
                    }
                }
            }
        }
    }

    // Enter the score into the high score table under the player name; true if it made the table.
    public static boolean saveScore(int score) {
        if (JewelQuest2.unityDemoMode) {
            return false;
        }
        String finalName;
        if (QuestCanvas.playerName.length() > 0) {
            finalName = QuestCanvas.playerName.toString();
        } else {
            finalName = QuestCanvas.mainFont.getString(143); // default name
        }
        // insertScore gives the table slot or -1; the name goes into that slot and the game is
        // saved.
        SequenceScreen.selectedSlot = SequenceScreen.insertScore(score);
        if (SequenceScreen.selectedSlot != -1) {
            QuestCanvas.recordNames[SequenceScreen.selectedSlot].setLength(0);
            QuestCanvas.recordNames[SequenceScreen.selectedSlot].append(finalName);
            if (SequenceScreen.sequence[1] != 5) {
                QuestCanvas.saveGame();
            }
            return true;
        }
        return false;
    }

    // Draw a small dialog box with a grey border.
    private static void drawDialogBox(Graphics g) {
        int bx1 = 10;
        int by1 = 58;
        // On rotated screens the box moves right and up by half the difference between width and
        // height.
        if (QuestCanvas.rotated) {
            bx1 = 10 + ((QuestCanvas.screenWidth - QuestCanvas.screenHeight) >> 1);
            by1 = 58 - ((QuestCanvas.screenWidth - QuestCanvas.screenHeight) >> 1);
        }
        g.setClip(bx1, by1, 152, 118);
        g.setColor(0);
        g.fillRect(bx1, by1, 152, 118);
        g.setColor(0x999999);
        g.drawRect(bx1, by1, 151, 117);
    }

    // Split the gradient into 25 bands (1638400 is 25 in 16.16 fixed point).
    private static void computeGradientSteps(int offset, int maxLength) {
        // Each divides a colour difference by 25 in 16.16: red 251-178 = 73 gives 73/25, about
        // 2.92, which is 191365 in fixed point.
        colorStepR = divFixed((topColor[0] - bottomColor[0]) << 16, 1638400);
        colorStepG = divFixed((topColor[1] - bottomColor[1]) << 16, 1638400);
        colorStepB = divFixed((topColor[2] - bottomColor[2]) << 16, 1638400);
        // The band height is truncated to whole pixels: a 200-pixel area gives 8.
        gradientStep = divFixed((maxLength - offset) << 16, 1638400);
        gradientStep >>= 16;
    }

    /**
     * Paints gradient bands from the first band touching y down past y+h; the colour of each band
     * follows from its band number, so a partial repaint matches a full one.
     */
    private static void drawGradient(Graphics g, int x, int y, int w, int h) {
        int rFixed = bottomColor[0] << 16;
        int gFixed = bottomColor[1] << 16;
        int bFixed = bottomColor[2] << 16;
        int band = y / gradientStep; // first band touching the area
        int rClamped = rFixed + mulFixed(colorStepR, band << 16);
        int gClamped = gFixed + mulFixed(colorStepG, band << 16);
        int bClamped = bFixed + mulFixed(colorStepB, band << 16);
        for (int posY = band * gradientStep; posY <= y + h; posY += gradientStep) {
            g.setColor(rClamped >> 16, gClamped >> 16, bClamped >> 16);
            rClamped += colorStepR;
            gClamped += colorStepG;
            bClamped += colorStepB;
            g.fillRect(x, posY, x + w, gradientStep);
        }
    }

    // 16.16 fixed-point multiply
    private static int mulFixed(int n, int other) {
        // Widened to long before the shift so the product does not overflow: 2.0 times 3.0 is
        // 131072*196608 >> 16 = 393216, which is 6.0.
        return (int) (((long) n * other) >> 16);
    }

    // 16.16 fixed-point divide
    private static int divFixed(int n, int other) {
        // Shifting the dividend left by 32 in a long and the quotient right by 16 gives n/other in
        // 16.16: 73<<16 over 25<<16 gives 191365.
        return (int) ((((long) n << 32) / other) >> 16);
    }
}
