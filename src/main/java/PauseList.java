/*
 * Offers the in-game pause choices as an implicit list, shown by the MIDlet's showPause. Any
 * command, whether OK or the device select, acts on the selected index, whose positions must match
 * the items array.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class PauseList extends List implements CommandListener {

    private QBrickMIDlet midlet;

    private final Command okCommand = new Command("OK",Command.SCREEN, 1);
    private static final String[] items = {"Resume game","Settings","Back to title"};

    public PauseList(QBrickMIDlet owner) {
        super("Pause", List.IMPLICIT);
        
        
        midlet = owner;

        
        for(int i = 0; i < items.length; i++) {
            append(items[i], null);
        }

        addCommand(okCommand);
        
        setCommandListener(this);
    }
    
    // commands for this menu
    public void commandAction(Command c, Displayable d) {
        switch(this.getSelectedIndex()) {
                case 0:
                    midlet.resumeGame();
                    break;
                case 1:
                    midlet.showSettings();
                    break;
                case 2:
                    // "Back to title" calls restartGame, which resets the game state and shows the
                    // game canvas, not the menu list.
                    midlet.restartGame();
                    break;
                default:
                    break;
            }


        
    }
}
