/*
 * Loads, shows and saves the sound and vibration switches held in the shared SoundPlayer. The
 * constructor reads two booleans from the "Setting" store, or enables both when there is no
 * record. It then builds one multiple-choice group mirroring those flags. The OK command copies
 * the checks back, persists them, and returns to the game when the MIDlet is paused or to the menu
 * otherwise.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class SettingsForm extends Form implements CommandListener {
    private QBrickMIDlet midlet;
    private SoundPlayer sound;
    private static final SaveStore store = new SaveStore("Setting");
    private String[] options;

    public SettingsForm(QBrickMIDlet owner, SoundPlayer soundPlayer) {
        super("Settings");
        midlet = owner;
        sound = soundPlayer;

        byte[] setting = store.load();
        if(setting == null) {
            sound.soundEnabled = true;
            sound.vibrationEnabled = true;
        } else {
            fromBytes(setting);
        }

        // Choice index 0 is always Sound; index 1, Vibration, exists only when vibraCapability is
        // 1, so each access to index 1 is guarded by the same test.
        if(midlet.vibraCapability == 1) {
            options = new String[]{"Sound","Vibration"};
        } else {
            options = new String[]{"Sound"};
        }

        append(new ChoiceGroup("",ChoiceGroup.MULTIPLE,options, null));
        ((ChoiceGroup)get(0)).setSelectedIndex(0,sound.soundEnabled);
        if(midlet.vibraCapability == 1) {

            ((ChoiceGroup)get(0)).setSelectedIndex(1,sound.vibrationEnabled);
        }
        addCommand(new Command("OK",Command.BACK,1));
        setCommandListener(this);
    }


    public void commandAction(Command command, Displayable displayable) {
       sound.soundEnabled = ((ChoiceGroup)get(0)).isSelected(0);
       // Without the vibration option, the vibration flag keeps its loaded or default value and is
       // saved unchanged.
       if(midlet.vibraCapability == 1)
        sound.vibrationEnabled = ((ChoiceGroup)get(0)).isSelected(1);

       store.save(this.toBytes());

                
        if(midlet.paused)
            midlet.resumeGame();
        else
            midlet.showMenu();
    }

    private byte[] toBytes() {
        byte[] out = null;
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Layout: the sound flag, then the vibration flag, read back in the same order by
            // fromBytes.
            dos.writeBoolean(sound.soundEnabled);
            dos.writeBoolean(sound.vibrationEnabled);
            out = baos.toByteArray();
            dos.close();
            baos.close();
        }
        catch(IOException e) {
        }
        return out;
    }

        /**
        * load save data
        */
        private void fromBytes(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // A record shorter than two booleans raises IOException, leaving any unread flag as it
            // was.
            sound.soundEnabled = dis.readBoolean();
            sound.vibrationEnabled = dis.readBoolean();
            dis.close();
            bais.close();
        } catch(IOException e) {
        }
    }
}
