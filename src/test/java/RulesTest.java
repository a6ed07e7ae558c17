/*
 * Checks the game's rules on boards built here with a sound player of their own and never started,
 * so a step runs only when a test calls it. Reflection sets the clock field now and calls private
 * steps such as scanForSquares, checkLevelEnd and updatePiece directly, so timings are exact
 * rather than waited for. The score table and settings tests build new screens over the harness's
 * in-memory record store, whose first reads give defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

/** The rules the jobs rest on, on a board of its own that no game thread drives. */
public class RulesTest extends Harness {

    /**
     * Builds a board at the given level; resetLevel lays out that level's grid, hole and pieces,
     * and the board is never shown.
     */
    private BrickCanvas board(int level) {
        BrickCanvas board = new BrickCanvas(midlet, new SoundPlayer(), null);
        set(board, "level", level);
        board.resetLevel();
        return board;
    }

    @Test
    public void aSquareBurstsWithItsJoinedCellsAndCountsAfterItsAnimation() {
        BrickCanvas board = board(1);
        // An empty 6 by 8 grid replaces the laid-out one, so only the cells set below count.
        int[][] grid = new int[6][8];
        set(board, "grid", grid);
        grid[2][3] = grid[3][3] = grid[2][4] = grid[3][4] = 1;
        grid[4][4] = grid[4][5] = 1; // joined, the second through the first
        grid[5][6] = 1;              // diagonal only: stays
        grid[1][3] = 2;              // another type: stays
        set(board, "now", 10000L);
        // At time 10000 the 2 by 2 square bursts with the two cells joined to it by sides, six
        // cells scoring 6 * 2 * 10 = 120 at level 1; the cells are marked and matchFound is set.
        call(board, "scanForSquares");
        assertEquals(6 * 2 * 10, get(board, "points"));
        assertEquals(7, grid[2][3]);
        assertEquals(12, grid[4][5]);
        assertEquals(1, grid[5][6]);
        assertEquals(2, grid[1][3]);
        assertTrue((Boolean) get(board, "matchFound"));

        set(board, "now", 11300L);
        call(board, "scanForSquares");
        assertEquals(1, get(board, "removedCount"));
        assertEquals(0, grid[2][3]);
        assertFalse((Boolean) get(board, "matchFound"));
    }

    @Test
    public void levelEndBeatsGameOverInTheSameStep() {
        BrickCanvas board = board(0);
        int sideX = (Integer) get(board, "sideX");
        int sideY = (Integer) get(board, "sideY");
        ((int[][]) get(board, "grid"))[sideX == 0 ? 2 : 3][7 * sideY] = 1;
        set(board, "removedCount", 2);
        // With an entry cell blocked and two squares counted, checkLevelEnd ends the level rather
        // than the game: state 50, level 1.
        call(board, "checkLevelEnd");
        assertEquals(50, get(board, "state"));
        assertEquals(1, get(board, "level"));

        // The next level can put the hole elsewhere, so its side is read again before the side
        // entry cell (column 0 or 5, row 2 or 5) is blocked; this time the game ends, state 70 and
        // paused.
        sideX = (Integer) get(board, "sideX");
        ((int[][]) get(board, "grid"))[(sideX == 0 ? 0 : 5)][(Integer) get(board, "sideY") == 0 ? 2 : 5] = 4;
        call(board, "checkLevelEnd");
        assertEquals(70, get(board, "state"));
        assertTrue((Boolean) get(board, "paused"));
    }

    /**
     * Counts the cells whose value lies from from to to, both included.
     */
    private static int count(int[][] grid, int from, int to) {
        int n = 0;
        for (int[] column : grid) {
            for (int cell : column) {
                n += (cell >= from && cell <= to) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void holeAndEntryCellsStayFreeOfBlocksAndStartingPieces() {
        // At level 4 the board has three cells of value 17 and one starting piece of a type from 1
        // to 4.
        BrickCanvas board = board(4);
        int[][] grid = (int[][]) get(board, "grid");
        assertEquals(3, count(grid, 17, 17));
        assertEquals(1, count(grid, 1, 4));

        board = board(12);
        grid = (int[][]) get(board, "grid");
        Set<Integer> types = new HashSet<Integer>();
        // Level 12 is laid out 40 times, with levelLoaded cleared so that each resetLevel builds a
        // new layout; each time, the hole and its four entry cells (two on its edge row, two in
        // its side column) stay empty.
        for (int i = 0; i < 40; i++) {
            set(board, "levelLoaded", false);
            board.resetLevel();
            assertEquals(4, count(grid, 17, 17));
            assertEquals(9, count(grid, 1, 4));
            int c = (Integer) get(board, "sideX") == 0 ? 0 : 4;
            int r = (Integer) get(board, "sideY") == 0 ? 0 : 6;
            int edgeR = r == 0 ? 0 : 7;
            int edgeC = c == 0 ? 0 : 5;
            int entryR = r == 0 ? 2 : 4;
            assertEquals(0, grid[c][r] + grid[c + 1][r] + grid[c][r + 1] + grid[c + 1][r + 1]);
            assertEquals(0, grid[2][edgeR] + grid[3][edgeR] + grid[edgeC][entryR] + grid[edgeC][entryR + 1]);
            for (int[] column : grid) {
                for (int cell : column) {
                    types.add(cell);
                }
            }
        }
        // Over the 40 layouts all four piece types appear.
        assertTrue(types.containsAll(java.util.Arrays.asList(1, 2, 3, 4)));
    }

    @Test
    public void stepSizeDividesTheCellAndGrowsWithTheLevel() {
        BrickCanvas board = board(0);
        int[] levels = {0, 1, 5, 6, 10, 25, 26, 40};
        // Each step size divides a cell's 24 pixels, so a piece always lands exactly on cell
        // edges; for example, level 5 steps 2 pixels and level 6 steps 3.
        int[] steps = {1, 2, 2, 3, 4, 12, 24, 24};
        for (int i = 0; i < levels.length; i++) {
            assertEquals(steps[i], call(board, "speedForLevel", levels[i]));
        }
    }

    @Test
    public void aTurnWaitsForTheNextCellIsRefusedTowardTheHoleNearItAndThePieceSettlesWhenBlocked() {
        BrickCanvas board = board(0);
        set(board, "grid", new int[6][8]);
        set(board, "sideX", 0);
        set(board, "sideY", 0);
        set(board, "queued", 2);
        set(board, "startDirX", 0);
        set(board, "startDirY", 1);
        set(board, "now", 1000L);
        set(board, "lastMoveTime", 1000L);
        // With the hole in the top-left corner, the queued piece 2 leaves it downward at time
        // 1000, as soon as updatePiece runs.
        call(board, "updatePiece");
        assertEquals(2, get(board, "movingPiece"));

        board.keyPressed(Canvas.KEY_NUM4); // left, toward the hole's side, beside the hole
        assertFalse((Boolean) get(board, "turnPending"));
        set(board, "now", 1100L);
        call(board, "updatePiece");
        // After one move, a right turn is accepted, but it only waits in turnPending until the
        // piece reaches the next cell.
        board.keyPressed(Canvas.KEY_NUM6);
        assertTrue((Boolean) get(board, "turnPending"));
        int[][] grid = (int[][]) get(board, "grid");
        // Steps 100 ms apart until the queued turn is taken.
        for (long now = 1200; (Integer) get(board, "dirX") == 0; now += 100) {
            set(board, "now", now);
            call(board, "updatePiece");
        }
        assertEquals(3 * 24, get(board, "pieceY")); // bottom edge of row 2: turned at that cell
        // Moving right along row 2, the piece meets the wall at column 5 and settles there as a
        // grid cell of its type, leaving no moving piece.
        for (long now = 10000; grid[5][2] == 0; now += 100) {
            set(board, "now", now);
            call(board, "updatePiece");
        }
        assertEquals(2, grid[5][2]);
        assertEquals(0, get(board, "movingPiece"));
    }

    @Test
    public void highScoresRankAndInsertAndReadBack() {
        // A new table over an empty store starts with five entries of 100, the last named
        // Anonymous.
        HighScoreCanvas table = new HighScoreCanvas(midlet, null);
        assertArrayEquals(new int[]{100, 100, 100, 100, 100}, (int[]) get(table, "scores"));
        assertEquals("Anonymous", ((String[]) get(table, "names"))[4]);
        table.addScore("A", 500);
        table.addScore("B", 300);
        table.addScore("C", 400);
        // After A 500, B 300 and C 400 the scores are 500, 400, 300, 100, 100, so a new 300 ranks
        // 4; a 100 ties the last entries and ranks 0, and E's 100 below does not enter.
        assertEquals(4, table.rankOf(300)); // a tie goes below the entry it ties
        assertEquals(0, table.rankOf(100));
        table.addScore("D", 300);
        table.addScore("E", 100);

        // A second table reads back what addScore saved: D's 300 sits below B's, and Anonymous
        // keeps the last place.
        HighScoreCanvas readBack = new HighScoreCanvas(midlet, null);
        assertArrayEquals(new int[]{500, 400, 300, 300, 100}, (int[]) get(readBack, "scores"));
        assertArrayEquals(new String[]{"A", "C", "B", "D", "Anonymous"}, (String[]) get(readBack, "names"));
    }

    @Test
    public void settingsAndProgressReadBackAndEmptyStoresGiveDefaults() {
        SoundPlayer sound = new SoundPlayer();
        sound.soundEnabled = sound.vibrationEnabled = false;
        // With vibraCapability 1 the form offers two options, sound and vibration, and on an empty
        // store it switches both on.
        midlet.vibraCapability = 1;
        SettingsForm settings = new SettingsForm(midlet, sound);
        assertTrue(sound.soundEnabled && sound.vibrationEnabled);
        ChoiceGroup options = (ChoiceGroup) settings.get(0);
        assertEquals(2, options.size());
        // Clearing option 1 and leaving saves vibration off, which a form built for a new player
        // reads back.
        options.setSelectedIndex(1, false);
        settings.commandAction(null, settings);
        SoundPlayer nextStart = new SoundPlayer();
        new SettingsForm(midlet, nextStart);
        assertTrue(nextStart.soundEnabled);
        assertFalse(nextStart.vibrationEnabled);

        BrickCanvas board = board(5);
        // No progress has been saved, so loadProgress sets the level from 5 back to 0.
        board.loadProgress();
        assertEquals(0, get(board, "level"));
    }
}
