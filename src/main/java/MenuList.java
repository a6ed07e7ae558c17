/*
 * Presents the title menu as an implicit list built from the items array in order. commandAction
 * maps the selected index to a QBrickMIDlet navigation call, so the switch cases must stay aligned
 * with the array positions whenever entries are added or reordered. The list also handles Back,
 * which it treats as exit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MenuList extends List implements CommandListener {

    private QBrickMIDlet midlet;

    private final Command selectCommand = new Command("Select",Command.SCREEN, 1);
    private final Command backCommand = new Command("Back",Command.BACK, 1);
    private static final String[] items = {"New game","Continue","Settings","High scores","Instructions","About","Exit game"};

    public MenuList(QBrickMIDlet owner) {
        super("Menu", List.IMPLICIT);
        
        
        midlet = owner;

        
        for(int i = 0; i < items.length; i++) {
            append(items[i], null);
        }

        addCommand(selectCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }
    
    // commands for this menu
    public void commandAction(Command c, Displayable d) {
        // Select, or the device's select key (the list's own select command), opens the item; any
        // other command exits the MIDlet.
        if(selectCommand == c || List.SELECT_COMMAND == c) {
            switch(this.getSelectedIndex()) {
                case 0:
                    midlet.newGame();
                    break;
                case 1:
                    // Passing true makes the MIDlet load saved progress before it shows the game
                    // canvas and restarts its thread.
                    midlet.continueGame(true);
                    break;
                case 2:
                    midlet.showSettings();
                    break;
                case 3:
                    midlet.showHighScores();
                    break;
                case 4:
                    midlet.showInstructions();
                    break;
                case 5:
                    midlet.showAbout();
                    break;
                case 6:
                    // After quit, control falls into default, which only breaks.
                    midlet.quit();
                default:
                    break;
            }             
        } else {
            midlet.quit();            
        }
        
    }
}
