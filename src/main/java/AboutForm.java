import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class AboutForm extends Form implements CommandListener {

    private final QBrickMIDlet midlet;

    /** Back Command. */
    private final Command backCommand = new Command("Back",Command.BACK, 1);

    AboutForm(QBrickMIDlet owner) {
        super("About");
        midlet = owner;
        append("Acme Games\n");
        append("Q Brick\n");
        append("v. 1.00\n\n");
        append("Program by Acme Games\n");
        append("(c) Acme Games 2003.\n");
        append("All rights reserved.");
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
