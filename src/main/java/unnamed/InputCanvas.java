/*
 * Turns platform key events into bit masks and serves them as input state. keyPressed and
 * keyReleased OR bits into pressedKeys and releasedKeys. flushKeys folds those into currentKeys,
 * which holds what was pressed since the previous flush, and heldKeys, which holds what is still
 * down; the poll methods and getDigitPressed read those two. Direction codes and digits 2, 4, 6
 * and 8 are remapped when QuestCanvas.rotated and mirrored are set, and the soft-key bits swap
 * with softKeysSwapped. Releasing code -11 runs handleBackKey, which may drive SequenceScreen or
 * block one soft-key bit.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class InputCanvas extends Canvas
{
    /**
     * Bits from keyPressed since the last flushKeys; flushKeys zeroes it.
     */
    public static int pressedKeys;
    /**
     * Bits of keys pressed and not yet released, carried across flushes.
     */
    public static int heldKeys;
    /**
     * Copy of pressedKeys taken at the last flushKeys, so a press shows here for only one flush
     * interval.
     */
    public static int currentKeys;
    /**
     * Bits from keyReleased since the last flushKeys; they clear heldKeys there and are then
     * zeroed.
     */
    public static int releasedKeys;
    /**
     * Label values for the two soft keys, passed to mainFont for drawing; -1 means no label.
     */
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    /**
     * Exchanges which soft-key code group sets bit 17 and which sets bit 18, and which slot number
     * maps to leftSoftKey or rightSoftKey.
     */
    public static boolean softKeysSwapped;
    /**
     * Set by handleBackKey; while it is set, polling a mask that includes the blockable soft-key
     * bit returns 10 instead of key state.
     */
    private static boolean keysBlocked = false;
    /**
     * Records that a blocked poll happened, so the next flushKeys lifts the block.
     */
    private static boolean blockTriggered = false;

    public InputCanvas()
    {
        setFullScreenMode(true);
    }

    /**
     * Order matters: heldKeys first gains this interval's presses, then loses its releases. A key
     * pressed and released between two flushes therefore appears in currentKeys but not in
     * heldKeys. Example: digit 5 down and up gives pressedKeys = releasedKeys = 4112; after the
     * flush currentKeys is 4112 and heldKeys has lost those bits.
     */
    public static final void flushKeys()
    {
        currentKeys = pressedKeys;
        heldKeys = heldKeys | pressedKeys;
        heldKeys &= ~releasedKeys;
        releasedKeys = 0;
        pressedKeys = 0;

        // A block ends at the first flush after a poll has met it; if no poll meets it, it stays
        // on.
        if (blockTriggered)
        {
            keysBlocked = false;
            blockTriggered = false;
        }
    }

    /**
     * Reads heldKeys, so a key reports for as long as it is down, across any number of flushes.
     */
    public static final int pollPressed(int mask)
    {
        // The blockable bit is always the one set by the -7/-14/-15/7/14 code group, whichever way
        // softKeysSwapped points. While blocked, any mask containing it yields 10, which is
        // nonzero, and arms the unblock in flushKeys.
        if ((mask & (softKeysSwapped ? 131072 : 262144)) != 0 && keysBlocked)
        {
            blockTriggered = true;
            return 10;
        }
        return heldKeys & mask;
    }

    /**
     * Same block rule as pollPressed, but reads currentKeys, so a key reports only in the one
     * interval after it was pressed.
     */
    public static final int pollCurrent(int mask)
    {
        if ((mask & (softKeysSwapped ? 131072 : 262144)) != 0 && keysBlocked)
        {
            blockTriggered = true;
            return 10;
        }
        return currentKeys & mask;
    }

    /**
     * Each recognised code ORs a mask into pressedKeys, and unknown codes are ignored. Several
     * masks carry two bits: one bit for the key and a low bit (0 to 4) that other codes share, so
     * one poll mask can match more than one key. For example, digit 2 normally sets 513 (bits 9
     * and 0), and code -1 unrotated sets 1048577 (bits 20 and 0), so polling bit 0 sees either.
     */
    public void keyPressed(int keyCode)
    {
        boolean useRightBank = false;

        // In SequenceScreen mode 4 with sequence[0] equal to 14 or 16, the digits 2, 4, 6 and 8
        // keep their unrotated masks; codes -1 to -4 are remapped regardless.
        if (SequenceScreen.mode == 4 && (SequenceScreen.sequence[0] == 16 || SequenceScreen.sequence[0] == 14))
        {
            useRightBank = true;
        }

        switch (keyCode)
        {
            default:
                break;

            // Codes -1 to -4 are permuted by orientation. When rotated and not mirrored, -1, -2,
            // -3 and -4 send the masks that -3, -4, -2 and -1 send unrotated; when rotated and
            // mirrored, they send the masks of -4, -3, -1 and -2.
            case -1:
                if (!QuestCanvas.rotated)
                {
                    pressedKeys |= 1048577;
                }
                else if (!QuestCanvas.mirrored)
                {
                    pressedKeys |= 4194308;
                }
                else
                {
                    pressedKeys |= 8388616;
                }

                break;

            case -2:
                if (!QuestCanvas.rotated)
                {
                    pressedKeys |= 2097154;
                }
                else if (!QuestCanvas.mirrored)
                {
                    pressedKeys |= 8388616;
                }
                else
                {
                    pressedKeys |= 4194308;
                }

                break;

            case -3:
                if (!QuestCanvas.rotated)
                {
                    pressedKeys |= 4194308;
                }
                else if (!QuestCanvas.mirrored)
                {
                    pressedKeys |= 2097154;
                }
                else
                {
                    pressedKeys |= 1048577;
                }

                break;

            case -4:
                if (!QuestCanvas.rotated)
                {
                    pressedKeys |= 8388616;
                }
                else if (!QuestCanvas.mirrored)
                {
                    pressedKeys |= 1048577;
                }
                else
                {
                    pressedKeys |= 2097154;
                }

                break;

            // Sets bit 28 plus bit 4; digit 5 also sets bit 4.
            case -5:
                pressedKeys |= 268435472;
                break;

            // This group sets bit 18 unless softKeysSwapped is set, in which case it sets bit 17;
            // the -6 group below does the opposite, so swapping exchanges the two bits without
            // changing any poll mask.
            case -7:
            case -14:
            case -15:
            case 7:
            case 14:
                if (!softKeysSwapped)
                {
                    pressedKeys |= 262144;
                }
                else
                {
                    pressedKeys |= 131072;
                }

                break;

            case -6:
            case -13:
            case 6:
            case 13:
                if (!softKeysSwapped)
                {
                    pressedKeys |= 131072;
                }
                else
                {
                    pressedKeys |= 262144;
                }

                break;

            // Bit 31, the sign bit, written as the negative int literal.
            case -8:
                pressedKeys |= -2147483648;
                break;

            // Codes 35, 42 and 48 to 57 are Canvas.KEY_POUND, KEY_STAR and KEY_NUM0 to KEY_NUM9;
            // 0, 1, 3, 7, 9, # and * each set a single bit.
            case 35:
                pressedKeys |= 128;
                break;

            case 42:
                pressedKeys |= 32;
                break;

            case 48:
                pressedKeys |= 64;
                break;

            case 49:
                pressedKeys |= 256;
                break;

            // Digits 2, 4, 6 and 8 turn with the screen. When rotated and not mirrored, they send
            // the masks of 4, 8, 2 and 6; when mirrored, those of 6, 2, 8 and 4. The digit bit
            // moves too, so getDigitPressed reports the remapped digit.
            case 50:
                if (QuestCanvas.rotated && !useRightBank)
                {
                    if (QuestCanvas.mirrored)
                    {
                        pressedKeys |= 8200;
                    }
                    else
                    {
                        pressedKeys |= 2052;
                    }
                }
                else
                {
                    pressedKeys |= 513;
                }

                break;

            case 51:
                pressedKeys |= 1024;
                break;

            case 52:
                if (QuestCanvas.rotated && !useRightBank)
                {
                    if (QuestCanvas.mirrored)
                    {
                        pressedKeys |= 513;
                    }
                    else
                    {
                        pressedKeys |= 32770;
                    }
                }
                else
                {
                    pressedKeys |= 2052;
                }

                break;

            // Digit 5 is not remapped; it sets bit 12 plus the shared bit 4.
            case 53:
                pressedKeys |= 4112;
                break;

            case 54:
                if (QuestCanvas.rotated && !useRightBank)
                {
                    if (QuestCanvas.mirrored)
                    {
                        pressedKeys |= 32770;
                    }
                    else
                    {
                        pressedKeys |= 513;
                    }
                }
                else
                {
                    pressedKeys |= 8200;
                }

                break;

            case 55:
                pressedKeys |= 16384;
                break;

            case 56:
                if (QuestCanvas.rotated && !useRightBank)
                {
                    if (QuestCanvas.mirrored)
                    {
                        pressedKeys |= 2052;
                    }
                    else
                    {
                        pressedKeys |= 8200;
                    }
                }
                else
                {
                    pressedKeys |= 32770;
                }

                break;

            case 57:
                pressedKeys |= 65536;
        }
    }

    /**
     * Mirrors keyPressed code for code, writing the same masks into releasedKeys, so with
     * unchanged orientation flags a release clears exactly the bits its press set. The mapping
     * uses rotated, mirrored and softKeysSwapped as they are at release time.
     */
    public void keyReleased(int keyCode)
    {
        boolean useRightBank = false;

        if (SequenceScreen.mode == 4 && (SequenceScreen.sequence[0] == 16 || SequenceScreen.sequence[0] == 14))
        {
            useRightBank = true;
        }

        switch (keyCode)
        {
            default:
                break;

            case -1:
                if (!QuestCanvas.rotated)
                {
                    releasedKeys |= 1048577;
                }
                else if (!QuestCanvas.mirrored)
                {
                    releasedKeys |= 4194308;
                }
                else
                {
                    releasedKeys |= 8388616;
                }

                break;

            case -2:
                if (!QuestCanvas.rotated)
                {
                    releasedKeys |= 2097154;
                }
                else if (!QuestCanvas.mirrored)
                {
                    releasedKeys |= 8388616;
                }
                else
                {
                    releasedKeys |= 4194308;
                }

                break;

            case -3:
                if (!QuestCanvas.rotated)
                {
                    releasedKeys |= 4194308;
                }
                else if (!QuestCanvas.mirrored)
                {
                    releasedKeys |= 2097154;
                }
                else
                {
                    releasedKeys |= 1048577;
                }

                break;

            case -4:
                if (!QuestCanvas.rotated)
                {
                    releasedKeys |= 8388616;
                }
                else if (!QuestCanvas.mirrored)
                {
                    releasedKeys |= 1048577;
                }
                else
                {
                    releasedKeys |= 2097154;
                }

                break;

            case -5:
                releasedKeys |= 268435472;
                break;

            case -7:
            case -14:
            case -15:
            case 7:
            case 14:
                if (!softKeysSwapped)
                {
                    releasedKeys |= 262144;
                }
                else
                {
                    releasedKeys |= 131072;
                }

                break;

            case -6:
            case -13:
            case 6:
            case 13:
                if (!softKeysSwapped)
                {
                    releasedKeys |= 131072;
                }
                else
                {
                    releasedKeys |= 262144;
                }

                break;

            case -8:
                releasedKeys |= -2147483648;
                break;

            // Code -11 sets no bit; keyPressed ignores it, and only its release triggers the back
            // handling.
            case -11:
                handleBackKey();
                break;

            case 35:
                releasedKeys |= 128;
                break;

            case 42:
                releasedKeys |= 32;
                break;

            case 48:
                releasedKeys |= 64;
                break;

            case 49:
                releasedKeys |= 256;
                break;

            case 50:
                if (QuestCanvas.rotated && !useRightBank)
                {
                    if (QuestCanvas.mirrored)
                    {
                        releasedKeys |= 8200;
                    }
                    else
                    {
                        releasedKeys |= 2052;
                    }
                }
                else
                {
                    releasedKeys |= 513;
                }

                break;

            case 51:
                releasedKeys |= 1024;
                break;

            case 52:
                if (QuestCanvas.rotated && !useRightBank)
                {
                    if (QuestCanvas.mirrored)
                    {
                        releasedKeys |= 513;
                    }
                    else
                    {
                        releasedKeys |= 32770;
                    }
                }
                else
                {
                    releasedKeys |= 2052;
                }

                break;

            case 53:
                releasedKeys |= 4112;
                break;

            case 54:
                if (QuestCanvas.rotated && !useRightBank)
                {
                    if (QuestCanvas.mirrored)
                    {
                        releasedKeys |= 32770;
                    }
                    else
                    {
                        releasedKeys |= 513;
                    }
                }
                else
                {
                    releasedKeys |= 8200;
                }

                break;

            case 55:
                releasedKeys |= 16384;
                break;

            case 56:
                if (QuestCanvas.rotated && !useRightBank)
                {
                    if (QuestCanvas.mirrored)
                    {
                        releasedKeys |= 2052;
                    }
                    else
                    {
                        releasedKeys |= 8200;
                    }
                }
                else
                {
                    releasedKeys |= 32770;
                }

                break;

            case 57:
                releasedKeys |= 65536;
        }
    }

    /**
     * Drops all pending and latched key state, so nothing pressed before the call shows as current
     * or held afterwards; the block flags are left as they are.
     */
    public static void resetKeys()
    {
        pressedKeys = 0;
        heldKeys = 0;
        currentKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Tests currentKeys bits 8 to 16 for digits 1 to 9, then bit 6 for 0, and returns the first
     * match, or -1 if none. If several digits came in one interval, the lowest wins and 0 comes
     * last. None of these masks contains bit 17 or 18, so the soft-key block never affects this
     * method.
     */
    public static final int getDigitPressed()
    {
        if (pollCurrent(256) != 0)
        {
            return 1;
        }

        if (pollCurrent(512) != 0)
        {
            return 2;
        }

        if (pollCurrent(1024) != 0)
        {
            return 3;
        }

        if (pollCurrent(2048) != 0)
        {
            return 4;
        }

        if (pollCurrent(4096) != 0)
        {
            return 5;
        }

        if (pollCurrent(8192) != 0)
        {
            return 6;
        }

        if (pollCurrent(16384) != 0)
        {
            return 7;
        }

        if (pollCurrent(32768) != 0)
        {
            return 8;
        }

        if (pollCurrent(65536) != 0)
        {
            return 9;
        }

        if (pollCurrent(64) != 0)
        {
            return 0;
        }

        return -1;
    }

    /**
     * Slots 0 and 1 pick leftSoftKey and rightSoftKey, or the reverse when softKeysSwapped is set;
     * any other slot is ignored. A key of -2 is stored as -1, the no-label value.
     */
    public static void setSoftKey(int key, int slot)
    {
        if (key == -2)
        {
            key = -1;
        }

        if (!softKeysSwapped && slot == 0 || softKeysSwapped && slot == 1)
        {
            leftSoftKey = key;
        }
        else if (!softKeysSwapped && slot == 1 || softKeysSwapped && slot == 0)
        {
            rightSoftKey = key;
        }
    }

    /**
     * Draws each set label with QuestCanvas.mainFont. Unrotated, leftSoftKey sits 2 pixels from
     * the left and rightSoftKey is right-aligned 2 pixels in, both at y = bottom - lineHeight + 3.
     * Example: a 240x320 screen, lineHeight 12 and a right label 30 wide give x = 240 - 30 - 2 =
     * 208 and y = 320 - 12 + 3 = 311.
     */
    public static void paintSoftKeys(Graphics g)
    {
        // When rotated, width and height are exchanged so the keys are placed on the turned screen;
        // the clip covers the screen as drawn.
        int softKeyStripRight = QuestCanvas.rotated ? QuestCanvas.screenHeight : QuestCanvas.screenWidth;
        int softKeyStripBottom = QuestCanvas.rotated ? QuestCanvas.screenWidth : QuestCanvas.screenHeight;
        g.setClip(0, 0, QuestCanvas.screenWidth, QuestCanvas.screenHeight);

        if (leftSoftKey != -1)
        {
            // When rotated and mirrored, leftSoftKey goes to (2, 2). Unmirrored, it goes to the
            // far corner of the exchanged axes, pulled in by its width and by one line height plus
            // 2.
            if (QuestCanvas.rotated)
            {
                if (QuestCanvas.mirrored)
                {
                    QuestCanvas.mainFont.drawText(g, 2, 2, leftSoftKey);
                }
                else
                {
                    QuestCanvas.mainFont.drawText(g, softKeyStripBottom - QuestCanvas.mainFont.textWidth(leftSoftKey), softKeyStripRight - QuestCanvas.mainFont.lineHeight - 2,
                                                  leftSoftKey);
                }
            }
            else
            {
                // clipHeight is set to the screen height only on the unrotated paths; rotated
                // drawing uses whatever value mainFont already holds.
                QuestCanvas.mainFont.clipHeight = QuestCanvas.screenHeight;
                QuestCanvas.mainFont.drawText(g, 2, softKeyStripBottom - QuestCanvas.mainFont.lineHeight + 3, leftSoftKey);
            }
        }

        if (rightSoftKey != -1)
        {
            // Rotated, rightSoftKey takes the corners leftSoftKey does not use: near x and far y
            // when mirrored, far x and y = 2 otherwise.
            if (QuestCanvas.rotated)
            {
                if (QuestCanvas.mirrored)
                {
                    QuestCanvas.mainFont.drawText(g, 2, softKeyStripRight - QuestCanvas.mainFont.lineHeight - 2, rightSoftKey);
                }
                else
                {
                    QuestCanvas.mainFont.drawText(g, softKeyStripBottom - QuestCanvas.mainFont.textWidth(rightSoftKey), 2, rightSoftKey);
                }
            }
            else
            {
                QuestCanvas.mainFont.clipHeight = QuestCanvas.screenHeight;
                QuestCanvas.mainFont.drawText(g, softKeyStripRight - QuestCanvas.mainFont.textWidth(rightSoftKey) - 2, softKeyStripBottom - QuestCanvas.mainFont.lineHeight + 3, rightSoftKey);
            }
        }
    }

    /**
     * Both labels return to -1, so paintSoftKeys draws neither until setSoftKey is called again.
     */
    public static void clearSoftKeys()
    {
        leftSoftKey = -1;
        rightSoftKey = -1;
    }

    /**
     * Reverse of the slot mapping in setSoftKey: direction 0 or 1 returns the label stored for
     * that slot, and any other value returns -1.
     */
    public static int getSoftKey(int direction)
    {
        if (!softKeysSwapped && direction == 0 || softKeysSwapped && direction == 1)
        {
            return leftSoftKey;
        }
        else if (!softKeysSwapped && direction == 1 || softKeysSwapped && direction == 0)
        {
            return rightSoftKey;
        }

        return -1;
    }

    /**
     * Returns 2 whenever platformRequest returns without throwing, whatever boolean it gives back,
     * and 0 when anything throws.
     */
    public static int launchUrl(String url)
    {
        try
        {
            QuestCanvas.midlet.platformRequest(url);
            return 2;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Chooses the back action from SequenceScreen.mode and sequence[0]. In mode 4 it exits,
     * returns to the previous sequence or blocks the soft key. In other modes it exits, blocks, or
     * calls runCommand with a pair that depends on game state.
     */
    private static void handleBackKey()
    {
        if (SequenceScreen.mode == 4)
        {
            switch (SequenceScreen.sequence[0])
            {
                case 0:
                    QuestCanvas.exitGame();
                    return;

                case 4:
                case 14:
                case 16:
                case 32:
                    // Loads the entry at stackTop before decrementing it, so stackTop points at
                    // the top filled slot of callStack; each back press here pops one level.
                    SequenceScreen.loadSequence(SequenceScreen.callStack[SequenceScreen.stackTop]);
                    SequenceScreen.stackTop--;
                    return;

                default:
                    // Other mode-4 sequences take no back action beyond the block, which makes the
                    // blockable soft-key bit read as 10 until the flush after it is polled.
                    keysBlocked = true;
                    return;
            }
        }
        else
        {
            switch (SequenceScreen.sequence[0])
            {
                case 0:
                    // With sequence[0] 0 outside mode 4, exit happens only when resumeMode is
                    // false, gameState is 0 and mode is 1; every other case runs command 5 with
                    // -1.
                    if (BoardScreen.resumeMode)
                    {
                        SequenceScreen.instance.runCommand(5, -1);
                    }
                    else if (BoardScreen.gameState == 0 && SequenceScreen.mode == 1)
                    {
                        QuestCanvas.exitGame();
                    }
                    else
                    {
                        SequenceScreen.instance.runCommand(5, -1);
                    }

                    return;

                case 5:
                    keysBlocked = true;
                    return;

                // While a message is shown, back only sets the block; otherwise it runs command 0
                // with argument 7.
                case 8:
                    if (SequenceScreen.messageShown)
                    {
                        keysBlocked = true;
                    }
                    else
                    {
                        SequenceScreen.instance.runCommand(0, 7);
                    }

                    return;

                // QuestCanvas.suspended selects command 4 over command 5, both with -1.
                default:
                    if (QuestCanvas.suspended)
                    {
                        SequenceScreen.instance.runCommand(4, -1);
                    }
                    else
                    {
                        SequenceScreen.instance.runCommand(5, -1);
                    }

                    return;
            }
        }
    }
}
