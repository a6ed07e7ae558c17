/*
 * Keeps a five-entry high-score table, draws it, and takes a player name for a new entry. The
 * constructor loads the table from a SaveStore record or seeds defaults. showNameEntry stores a
 * pending score and shows the shared text box; its OK command makes commandAction insert the score
 * through addScore, persist it and return to this screen. names and scores are parallel arrays in
 * descending score order, stored as a UTF string followed by an int per entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class HighScoreCanvas extends Canvas implements CommandListener {

    private final QBrickMIDlet midlet;
    private final BrickCanvas game;
    /**
     * An empty name makes SaveStore fall back to its default store name.
     */
    private final SaveStore store = new SaveStore("");
    private static final TextBox nameInput = new TextBox("Top 5 score! Enter your name:", "", 10, 0);
    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    private String[] names;
    private int[] scores;
    /**
     * Score held between showNameEntry and the OK command on the name box.
     */
    private int pendingScore;



    HighScoreCanvas(QBrickMIDlet owner, BrickCanvas gameCanvas) {
        super();
        midlet = owner;
        game = gameCanvas;

        names = new String[5];
        scores = new int[5];
        nameInput.addCommand(new Command("OK", Command.SCREEN, 1));
        nameInput.setCommandListener(this);

        byte[] hiscore = store.load();
        // With no saved record, five default entries (name "Anonymous", score 100) go into both
        // the arrays and the serialized bytes, so the fromBytes call below reads back the same
        // values.
        if (hiscore == null) {
            try {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (int i = 0; i < scores.length; i++) {
                    dos.writeUTF("Anonymous");
                    dos.writeInt(100);
                    names[i] = "Anonymous";
                    scores[i] = 100;
                }
                hiscore = baos.toByteArray();
                dos.close();
                baos.close();
            } catch (IOException e) {
            }
        }
        fromBytes(hiscore);

        addCommand(backCommand);
        setCommandListener(this);

    }

    public void paint(Graphics g) {



        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0xff0000);

        g.drawString("High scores", getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xffffff);
        for (int i = 0; i < 5; i++) {
            // Rows sit at (i+1)/7 of the height; a height of 140 puts them at 20, 40, 60, 80 and
            // 100, below the title at 0.
            g.drawString(names[i], 0, (i + 1) * getHeight() / 7, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + scores[i], getWidth(), (i + 1) * getHeight() / 7, Graphics.TOP | Graphics.RIGHT);
        }


    }

    // commands for this screen and the name entry box
    public void commandAction(Command c, Displayable d) {
        if (d == nameInput) {
            this.addScore(nameInput.getString(), pendingScore);
            midlet.showHighScores();
        } else {
            midlet.showMenu();
        }
    }

    public void reset() {
    }

    public void showNameEntry(int score) {
        pendingScore = score;
        Display.getDisplay(midlet).setCurrent(nameInput);
    }

    /**
     * Returns the 1-based slot at the first entry the score strictly beats, or 0 if it beats none.
     * With scores 500, 400, 300, 200, 100, a score of 350 gives 3, and 300 gives 4 because a tie
     * ranks below the existing entry.
     */
    public int rankOf(int current) {
        int rank = 0;
        for (int i = 0; i < scores.length; i++) {
            if (current > scores[i]) {
                rank = i + 1;
                break;
            }
        }
        return rank;
    }

    public void addScore(String name, int current) {
        int rank;
        if ((rank = rankOf(current)) > 0) {
            // Shifts entries from the rank slot down by one and drops the last. For rank 3, the
            // table 500,400,300,200,100 becomes 500,400,300,300,200, and then 350 is written at
            // index 2.
            for (int i = scores.length - 1; i >= rank; i--) {
                names[i] = names[i - 1];
                scores[i] = scores[i - 1];
            }
            names[--rank] = name;
            scores[rank] = current;
        }

        // Saves even when the score did not rank.
        store.save(this.toBytes());
    }

    private byte[] toBytes() {
        byte[] out = null;
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < scores.length; i++) {
                dos.writeUTF(names[i]);
                dos.writeInt(scores[i]);
            }
            out = baos.toByteArray();
            dos.close();
            baos.close();
        } catch (IOException e) {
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
            for (int i = 0; i < scores.length; i++) {
                names[i] = dis.readUTF();
                scores[i] = dis.readInt();
            }
            dis.close();
            bais.close();
        } catch (IOException e) {
        }
    }
}
