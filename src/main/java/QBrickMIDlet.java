/*
 * Owns every screen of the game and switches between them. Each screen holds a reference back and
 * calls the show and game-control methods here. The BrickCanvas runs its own thread: methods that
 * display it start the thread, and showMenu and restartGame stop it. The paused flag records an
 * open pause so SettingsForm can return to the game rather than the menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class QBrickMIDlet extends MIDlet {

    private BrickCanvas game;
    private SoundPlayer sound;

    private MenuList menu;
    private SettingsForm settings;
    private AboutForm about;
    private InstructionsForm instructions;
    private HighScoreCanvas highScores;
    private PauseList pause;

    public boolean paused = false;

    /**
     * Read by SettingsForm, where the value 1 adds a vibration option.
     */
    public int vibraCapability;


    public QBrickMIDlet() {
        super();

        sound = new SoundPlayer();
        highScores = new HighScoreCanvas(this,game);
        game = new BrickCanvas(this, sound, highScores);
        menu = new MenuList(this);

        settings = new SettingsForm(this, sound);

        about = new AboutForm(this);
        instructions = new InstructionsForm(this);
        pause = new PauseList(this);

    }

    protected void startApp() {
        game.changeState(20);
        Display.getDisplay(this).setCurrent(game);
        game.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean flag) {
    }

    public void quit() {
        if(game != null)
            game.stopThread();
        destroyApp(false);
        notifyDestroyed();
    }

    public void newGame() {
        game.changeState(40);
        Display.getDisplay(this).setCurrent(game);
        game.startThread();
    }

    /**
     * Only a call from the menu reloads saved progress; otherwise the canvas is shown and its
     * thread started as it stands.
     */
    public void continueGame(boolean fromMenu) {
        if(fromMenu)
            game.loadProgress();
        Display.getDisplay(this).setCurrent(game);
        game.startThread();
    }

    public void showMenu() {
        System.gc();
        paused = false;
        Display.getDisplay(this).setCurrent(menu);
        game.stopThread();
        sound.stopMusic(SoundPlayer.MUSIC_MENU);
    }

    public void showSettings() {
        Display.getDisplay(this).setCurrent(settings);
    }

    public void showHighScores() {
        highScores.reset();
        Display.getDisplay(this).setCurrent(highScores);
    }

    public void showInstructions() {
        Display.getDisplay(this).setCurrent(instructions);
    }

    public void showAbout() {
        Display.getDisplay(this).setCurrent(about);
    }

    public void showPause() {
        game.pause();
        paused = true;
        Display.getDisplay(this).setCurrent(pause);
    }

    public void restartGame() {
        // Unlike newGame, this stops the game thread first and clears paused, because it is
        // reached from the pause list while a game is running.
        game.stopThread();
        paused = false;
        game.changeState(30);
        Display.getDisplay(this).setCurrent(game);
        game.startThread();
    }

    public void resumeGame() {
        game.resume();
        Display.getDisplay(this).setCurrent(game);
    }

}
