/*
 * Shows static how-to-play text with the movement key bindings and one Back command. Every
 * command, whatever it is, returns to the MIDlet's menu through showMenu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InstructionsForm extends Form implements CommandListener {
    private final QBrickMIDlet midlet;
    
    private final Command backCommand = new Command("Back",Command.BACK, 1);

    InstructionsForm(QBrickMIDlet owner) {
        super("Instructions");
        midlet = owner;
        append("You need to put the similar colored bricks together.\n");
        append("4 or more adjacent bricks forming a square will become a big brick and burst!\n\n");
        append("2/up   - Move up\n");
        append("4/left  - Move left\n");
        append("6/right - Move right\n");
        append("8/down - Move down\n");

        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Back is the only command added, so the command is not checked.
     */
    public void commandAction(Command c, Displayable d) {
        midlet.showMenu();
    }
}
