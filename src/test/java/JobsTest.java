/*
 * Plays each job through the running MIDlet that the harness shares, in name order. Each test
 * starts from the menu or a new game and waits on the screen shown or on the game's state, not on
 * fixed delays. Fields are read and set by reflection. endGame and the square placed in j03 change
 * the grid only while the game is paused, so the game thread does not race the change. Because the
 * order is fixed, a test can leave settings behind for a later one, and j07 switches sound back on
 * for j12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of ../shared/JOBS.md; J11 (exit) ends the MIDlet, so it has a JVM of its own. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Harness {

    /**
     * Starting again shows the company screen (state 20) with music, then the logo (state 30)
     * after more than three seconds; the left soft key (-6) then goes to the menu and stops the
     * music.
     */
    @Test
    public void j01StartShowsCompanyThenLogoThenMenu() throws Exception {
        SoundPlayer sound = (SoundPlayer) get(midlet, "sound");
        // Headless, the host's first setCurrent can come before its display is up, and the company
        // screen is missed; the host starts the MIDlet again as it does on resume.
        midlet.startApp();
        assertEquals(20, state());
        assertTrue((Boolean) get(sound, "musicPlaying"));
        // stateTime records when the company screen came up, so the logo's delay can be measured
        // from it.
        long companyShown = (Long) get(game, "stateTime");
        waitFor(() -> state() == 30);
        assertTrue(System.currentTimeMillis() - companyShown > 3000);
        game.keyPressed(-6);
        waitFor(() -> current() == get(midlet, "menu"));
        assertFalse((Boolean) get(sound, "musicPlaying"));
    }

    /**
     * Item 0 starts a new game: its intro waits with startPending set, and play at level 0 with no
     * points begins only after more than a second.
     */
    @Test
    public void j02NewGameShowsTheIntroThenPlaysLevelOne() throws Exception {
        toMenu();
        // The device's select key sends the list's own select command, which picks as Select does.
        MenuList menu = (MenuList) get(midlet, "menu");
        menu.setSelectedIndex(0, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
        intro();
        assertTrue((Boolean) get(game, "startPending"));
        long introShown = (Long) get(game, "stateTime");
        waitFor(() -> state() == 60);
        assertTrue(System.currentTimeMillis() - introShown > 1000);
        assertEquals(0, get(game, "level"));
        assertEquals(0, get(game, "points"));
    }

    @Test
    public void j03PieceLeavesTheHoleAndABurstEndsTheLevel() throws Exception {
        newGame();
        // The level's arrow gives the direction the first piece leaves the hole in, checked once
        // the piece is out.
        int arrowX = (Integer) get(game, "startDirX");
        int arrowY = (Integer) get(game, "startDirY");
        waitFor(() -> (Integer) get(game, "movingPiece") != 0);
        assertEquals(arrowX, get(game, "dirX"));
        assertEquals(arrowY, get(game, "dirY"));
        int speed = (Integer) get(game, "speed");
        // Pressing the key for the piece's own direction (6 right, 4 left, 8 down, 2 up) speeds it
        // up.
        game.keyPressed(arrowX == 1 ? Canvas.KEY_NUM6 : arrowX == -1 ? Canvas.KEY_NUM4 : arrowY == 1 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        assertTrue((Integer) get(game, "speed") > speed);

        // A square of one type in the corner across from the hole, one square short of the target.
        game.pause();
        // The sleep lets a frame the game thread is still running finish before the grid is
        // changed.
        Thread.sleep(100);
        // The hole takes a 2 by 2 corner of the 6 by 8 grid; sideX 0 means columns 0-1, so the
        // square goes in columns 4-5, and sideY 0 means rows 0-1, so it goes in rows 6-7.
        int c = (Integer) get(game, "sideX") == 0 ? 4 : 0;
        int r = (Integer) get(game, "sideY") == 0 ? 6 : 0;
        int[][] grid = (int[][]) get(game, "grid");
        grid[c][r] = grid[c + 1][r] = grid[c][r + 1] = grid[c + 1][r + 1] = 3;
        set(game, "removedCount", 1);
        game.resume();
        // The four burst cells give 40 points at level 0, and reaching the target goes to level
        // 1's intro with startPending clear, so play starts again without a key press.
        waitFor(() -> (Integer) get(game, "points") == 40);
        waitFor(() -> state() == 50);
        assertEquals(1, get(game, "level"));
        assertFalse((Boolean) get(game, "startPending"));
        waitFor(() -> state() == 60);
    }

    /** Blocks an entry cell beside the hole with a settled piece, ending the game. */
    private void endGame(int level, int points) throws Exception {
        game.pause();
        Thread.sleep(100);
        set(game, "level", level);
        set(game, "points", points);
        // 7 * sideY is row 0 or row 7, the hole's edge row, and column 2 or 3 is the entry cell
        // next to the hole's two columns.
        int sideX = (Integer) get(game, "sideX");
        ((int[][]) get(game, "grid"))[sideX == 0 ? 2 : 3][7 * (Integer) get(game, "sideY")] = 1;
        game.resume();
        // Game over is state 70 with the game paused.
        waitFor(() -> state() == 70 && (Boolean) get(game, "paused"));
    }

    @Test
    public void j04GameOverAsksForTheNameOfATopScore() throws Exception {
        play();
        // 1000 points beat the starting table of five 100s, so the player is asked for a name.
        endGame(0, 1000);
        waitFor(() -> current() instanceof TextBox);
        TextBox name = (TextBox) current();
        HighScoreCanvas table = (HighScoreCanvas) get(midlet, "highScores");
        name.setString("Tester");
        // OK goes to the table's own listener, which stores the name with its score and shows the
        // table, here with the entry at the top.
        table.commandAction(new Command("OK", Command.SCREEN, 1), name);
        waitFor(() -> current() == table);
        assertEquals("Tester", ((String[]) get(table, "names"))[0]);
        assertEquals(1000, ((int[]) get(table, "scores"))[0]);
    }

    @Test
    public void j05PauseResumesSetsAndGoesBackToTitle() throws Exception {
        play();
        // The right soft key (-7) pauses the game and opens the pause list; item 0 resumes play.
        game.keyPressed(-7);
        PauseList pause = (PauseList) get(midlet, "pause");
        waitFor(() -> current() == pause);
        assertTrue((Boolean) get(game, "paused"));
        pause.setSelectedIndex(0, true);
        pause.commandAction(List.SELECT_COMMAND, pause);
        waitFor(() -> current() == game);
        assertFalse((Boolean) get(game, "paused"));

        // The left soft key also pauses; item 1 opens the settings, and leaving them returns to
        // the game, still in play (state 60).
        game.keyPressed(-6);
        waitFor(() -> current() == pause);
        pause.setSelectedIndex(1, true);
        pause.commandAction(List.SELECT_COMMAND, pause);
        SettingsForm settings = (SettingsForm) get(midlet, "settings");
        waitFor(() -> current() == settings);
        // The form's listener saves and leaves on a null command too.
        settings.commandAction(null, settings);
        waitFor(() -> current() == game);
        assertEquals(60, state());

        game.keyPressed(-6);
        waitFor(() -> current() == pause);
        // Item 2 goes back to the title: the logo (state 30) on the game canvas, then the menu.
        pause.setSelectedIndex(2, true);
        pause.commandAction(List.SELECT_COMMAND, pause);
        waitFor(() -> current() == game && state() == 30);
        waitFor(() -> current() == get(midlet, "menu"));
    }

    @Test
    public void j06ContinueStartsAtTheSavedLevel() throws Exception {
        play();
        endGame(2, 0);
        // 0 points beat no entry: no name is asked, the logo comes, then the menu.
        waitFor(() -> state() == 30);
        assertTrue(current() == game);
        waitFor(() -> current() == get(midlet, "menu"));
        // Continue (item 1) starts at the level saved when the game ended, 2, with no points.
        choose(1);
        waitFor(() -> state() == 50);
        assertEquals(2, get(game, "level"));
        assertEquals(0, get(game, "points"));
    }

    @Test
    public void j07SettingsAreAppliedAndSaved() throws Exception {
        SoundPlayer sound = (SoundPlayer) get(midlet, "sound");
        toMenu();
        // Settings offer one option here, sound; clearing it and leaving switches sound off at
        // once.
        choose(2);
        SettingsForm settings = (SettingsForm) get(midlet, "settings");
        waitFor(() -> current() == settings);
        assertEquals(1, ((ChoiceGroup) settings.get(0)).size());
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(0, false);
        settings.commandAction(null, settings);
        waitFor(() -> current() == get(midlet, "menu"));
        assertFalse(sound.soundEnabled);

        // A new SettingsForm loads the saved choice into the player it is given, as the next start
        // would.
        SoundPlayer nextStart = new SoundPlayer();
        new SettingsForm(midlet, nextStart);
        assertFalse(nextStart.soundEnabled);
        // Sound goes back on because j12, which runs later in name order, needs it.
        sound.soundEnabled = true;
    }

    /** Opens a menu item's screen, checks it, then presses its Back. */
    private void openAndGoBack(int item, String screen, Runnable check) throws Exception {
        // screen names the MIDlet field holding the item's screen, and Back is sent to that
        // screen's own listener.
        toMenu();
        choose(item);
        Displayable shown = (Displayable) get(midlet, screen);
        waitFor(() -> current() == shown);
        check.run();
        ((CommandListener) shown).commandAction(new Command("Back", Command.BACK, 1), shown);
        waitFor(() -> current() == get(midlet, "menu"));
    }

    @Test
    public void j08HighScoresShowFiveHighestFirst() throws Exception {
        openAndGoBack(3, "highScores", () -> {
            // The table keeps exactly five scores, each no greater than the one above it.
            int[] scores = (int[]) get(get(midlet, "highScores"), "scores");
            assertEquals(5, scores.length);
            for (int i = 1; i < scores.length; i++) {
                assertTrue(scores[i - 1] >= scores[i]);
            }
        });
    }

    @Test
    public void j09InstructionsGoBackToTheMenu() throws Exception {
        // Instructions are item 4, with nothing more to check.
        openAndGoBack(4, "instructions", () -> { });
    }

    @Test
    public void j10AboutGoesBackToTheMenu() throws Exception {
        // About is item 5, with nothing more to check.
        openAndGoBack(5, "about", () -> { });
    }

    private String printedByANewGame() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // With autoflush on, each println reaches the buffer, and the finally puts the console
        // back even when play fails.
        System.setOut(new PrintStream(printed, true));
        try {
            play();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void j12SoundAndVibrationOnlyWhenSwitchedOn() throws Exception {
        SoundPlayer sound = (SoundPlayer) get(midlet, "sound");
        String printed = printedByANewGame();
        // The sound and vibrator calls print these words, so finding them shows the calls were
        // made.
        assertTrue(printed.contains("startVibra") && printed.contains("Sound.play"));
        // With both switched off, the same new game must print neither.
        sound.soundEnabled = false;
        sound.vibrationEnabled = false;
        printed = printedByANewGame();
        assertFalse(printed.contains("startVibra") || printed.contains("Sound.play"));
    }
}
