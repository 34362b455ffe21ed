package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    /**
     * displayedScore counts up towards targetScore during the level complete screen, so this shows
     * how far the count has got.
     */
    static int bonus() {
        return (Integer) Board.get("displayedScore");
    }

    @Test
    public void a_clearedLevelCountsTheTimeBonusThenShowsProgressAndTheNextStory() {
        Board.newGame();
        // The code is typed key by key here, pound first and the last digit held, instead of
        // through Game.code.
        Game.press(Game.POUND, '2', '0', '0');
        Game.hold('8'); // 2008 clears the level
        Game.waitUntil("the level complete screen", () -> BoardScreen.gameState == -3);
        // Checked before any key, while the count is still running; the held fire below jumps it
        // to the full 10000.
        assertTrue("the bonus counts up", bonus() < (Integer) Board.get("targetScore"));
        Game.hold(Game.FIRE);
        assertEquals("a key skips the count", 10000, bonus());
        assertEquals(10000, BoardScreen.score);
        Game.press(Game.FIRE);
        assertEquals("world progress", -5, BoardScreen.gameState);
        Game.press(Game.FIRE);
        assertEquals("the next level's story", -1, BoardScreen.gameState);
        assertEquals(QuestCanvas.mainFont.getString(152), QuestCanvas.textBuffer.toString());
        Game.press(Game.FIRE);
        Game.waitUntil("level 2", () -> BoardScreen.gameState == 0);
        assertEquals(1, BoardScreen.levelIndex);
    }

    @Test
    public void b_failedLevelsCostAttemptsAndRetry() {
        // Each pair is a code and the title text id the failed level screen must show for it.
        int[][] ends = {{2013, 126}, {2009, 127}}; // time's up, no more moves
        for (int[] end : ends) {
            // Read inside the loop, so each failure is checked against the count just before it.
            int attempts = BoardScreen.attemptsLeft;
            Board.dismiss();
            Game.code(end[0]);
            Game.waitUntil("the failed level", () -> BoardScreen.gameState == -4);
            assertEquals(attempts - 1, BoardScreen.attemptsLeft);
            assertEquals(end[1], Board.get("titleTextId"));
            Game.press(Game.FIRE);
            Game.waitUntil("the retry", () -> BoardScreen.gameState == 0);
            assertEquals(1, BoardScreen.levelIndex);
        }
    }

    @Test
    public void c_everyFiftyThousandPointsGiveAnAttempt() {
        Board.dismiss();
        // Three codes take a_'s 10000 to 40000, still below 50000, so attempts stay at the 1 that
        // b_ left.
        for (int i = 0; i < 3; i++) {
            Game.code(2012); // 10,000 points
        }
        assertEquals(40000, BoardScreen.score);
        assertEquals(1, BoardScreen.attemptsLeft);
        // The fourth code reaches 50000, which adds one attempt: 1 becomes 2.
        Game.code(2012);
        assertEquals(50000, BoardScreen.score);
        assertEquals(2, BoardScreen.attemptsLeft);
    }

    @Test
    public void d_gameOverStoresTheHighScoreUnderThePlayersName() {
        // Two time-ups spend the two attempts c_ left, and the second ends the game.
        for (int attempts = 2; attempts > 0; attempts--) {
            Board.dismiss();
            Game.code(2013);
            Game.waitUntil("time's up", () -> BoardScreen.gameState == -4);
            Game.press(Game.FIRE);
        }
        Game.waitUntil("the game over story", () -> BoardScreen.gameState == -1);
        assertEquals(QuestCanvas.mainFont.getString(124), QuestCanvas.textBuffer.toString());
        Game.press(Game.FIRE);
        Game.waitUntil("the high score table", () -> BoardScreen.gameState == -8);
        // The new 50000 entry ranks first, above a 10000 entry.
        assertEquals("A", QuestCanvas.recordNames[0].toString());
        assertEquals(50000, QuestCanvas.recordScores[0]);
        assertEquals(10000, QuestCanvas.recordScores[1]);
        Game.press(Game.FIRE);
        Game.waitUntil("the main menu", () -> QuestCanvas.currentScene instanceof SequenceScreen && SequenceScreen.sequence[0] == 0);
    }
}
