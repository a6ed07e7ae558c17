/*
 * Runs a grid puzzle game in which pieces enter from a corner hole, slide until something blocks
 * them, and are cleared when four or more of one type form a 2x2 square. The loop in run fires
 * timed state changes, then calls updateGame (scan for squares, check the level end, move the
 * piece) and repaints, while keyPressed on the event thread steers the piece or speeds it up. Both
 * threads share grid, the piece position and the direction fields, and the busy flag keeps
 * movePiece and updatePiece from changing the piece at once. Nothing advances until startThread is
 * called, and a level begins through changeState(50) or loadProgress.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  BrickCanvas extends FullCanvas to paint the game state.
 *  This single class also handles the game logic, input and drawing,
 *  driven by its own thread.
 */
public class BrickCanvas extends FullCanvas implements Runnable {

    /**
     * Least time in ms between two pixel steps of the moving piece. It is static, so a value set
     * by updateSpeed lasts into later levels and later canvases.
     */
    private static int moveInterval = 66;
    /**
     * Top piece speed in pixels per step. The constructor sets it to cellWidth, so one step at
     * this speed crosses exactly one cell.
     */
    private static int tileSize = 16;

    private QBrickMIDlet midlet;
    private SoundPlayer sound;
    private HighScoreCanvas scores;

    private Thread thread = null;

    private Image arrowImage;
    private Image platformImage;
    private Image[] characterFrames;
    private Image bodyImage;
    private Image holeImage;
    private Image numberImage;
    private Image blockImage;
    private Image newLevelImage;
    private Image titleImage;
    private Image overlayImage;

    /**
     * Seeded with the clock, so board layouts and piece types differ from run to run.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Holds one int, the level reached, written in run at game over and read back by loadProgress.
     */
    private static final SaveStore saveSlot = new SaveStore("Continue");

    private int characterHeight;
    private int characterWidth;
    private int bodyHeight;
    private int bodyWidth;
    private int blockHeight;
    private int blockWidth;
    private int cellHeight;
    /**
     * Cells are square: 16 px at scale 1, 24 px at scale 2.
     */
    private int cellWidth;
    /**
     * Pixel position of the board's top-left corner on screen. Every grid-to-pixel conversion adds
     * these.
     */
    private int boardOffsetX;
    private int boardOffsetY;
    private int digitHeight;
    private int digitWidth;
    private int scoreX;
    private int scoreY;
    private int levelX;
    private int levelY;
    private int arrowX;
    private int arrowY;
    private int arrowWidth;
    private int arrowHeight;
    private int hudX;
    private int hudY;
    private int gridWidth;
    private int gridHeight;
    /**
     * Set while movePiece or updatePiece is changing the piece. It is volatile so each thread sees
     * the other's release.
     */
    private volatile boolean busy;
    private int screenWidth;
    private int screenHeight;
    /**
     * 2 when both screen sides exceed 128 px, else 1; it picks cell size, HUD layout and whether
     * updateSpeed acts.
     */
    private int scale;
    /**
     * True when a game starts fresh or continues, false after a level is cleared; it picks
     * start.png or newlevel.png as the intro overlay.
     */
    private boolean startPending;

    // 20: company screen, 30: logo screen, 40: restart, 50: level intro,
    // 60: playing, 70: game over
    private int state;
    private int level;
    /**
     * Lets resetLevel build the board once per intro; changeState(50) clears it first.
     */
    private boolean levelLoaded;

    private int points;
    /**
     * Indexed [column][row], 6 by 8. 0 is empty, 1-4 are resting pieces by type, 7-10 mark the
     * top-left cell of a square being cleared, 12-15 are its other cells, and 17 is a fixed block.
     */
    private int grid[][];
    /**
     * Time of the last animation frame switch; 0 means the timer starts on the next updatePiece.
     */
    private long animTime;
    private int frameIndex;
    private boolean paused;
    /**
     * Squares removed this level, counted as each 7-10 marker is cleared. The level ends when it
     * equals targetCount.
     */
    private int removedCount;
    private int targetCount;
    /**
     * Every divisor of the cell size in ascending order. Speeds are taken from it so a piece
     * always lands exactly on a cell boundary.
     */
    private int[] divisors;
    /**
     * How many fixed blocks and how many starting resting pieces resetLevel places, both derived
     * from the level.
     */
    private int initialBlocks;
    private int extraBlocks;

    /**
     * Type 1-4 of the piece now moving, or 0 when none is moving and the next updatePiece should
     * spawn one.
     */
    private int movingPiece;
    /**
     * Pixel position of the moving piece: pieceX is its left edge and pieceY its bottom edge, to
     * match the BOTTOM-anchored drawing.
     */
    private int pieceX;
    private int pieceY;
    /**
     * Current direction of travel, one of the four unit vectors or 0,0 before the first spawn.
     */
    private int dirX;
    private int dirY;
    /**
     * Last direction asked for by a key; updatePiece takes it over only when the piece sits
     * exactly on a cell.
     */
    private int inputDirX;
    private int inputDirY;
    /**
     * Pixels moved per step. It begins at baseSpeed, is raised by movePiece, and drops back to
     * baseSpeed on a turn.
     */
    private int speed;
    private int baseSpeed;
    /**
     * True when inputDirX/inputDirY differ from the current direction and should be applied at the
     * next aligned cell.
     */
    private boolean turnPending;
    private long lastMoveTime;

    /**
     * Type 1-4 of the next piece, shown in the HUD and used at the next spawn.
     */
    private int queued;
    /**
     * Direction the next piece will enter with; the arrow in the HUD shows it.
     */
    private int startDirX;
    private int startDirY;

    /**
     * Which corner holds the hole: sideX 0 is the left column, 1 the right; sideY 0 the top row, 1
     * the bottom.
     */
    private int sideX;
    private int sideY;

    /**
     * When the current square began clearing. The clear animation and the 1200 ms removal timer
     * both measure from it.
     */
    private long clearTime;
    /**
     * True from a square match until its marker is removed; while it is set updatePiece neither
     * spawns nor moves a piece.
     */
    private boolean matchFound;
    /**
     * Refreshed only at the start of paint, so the update steps in run use the time of the
     * previous frame.
     */
    private long now;
    /**
     * When the current state was entered. run compares against it for the 1, 2 and 3 second
     * timeouts.
     */
    private long stateTime;




    public BrickCanvas(QBrickMIDlet midlet, SoundPlayer soundPlayer, HighScoreCanvas highScores) {
        super();
        this.midlet = midlet;
        sound = soundPlayer;
        scores = highScores;
        // State 10 matches no branch in paint or run, so nothing is drawn or updated until
        // changeState is called.
        state = 10;
        characterFrames = new Image[2];
        paused = false;
        screenWidth = getWidth();
        screenHeight = getHeight();
        grid = new int[6][8];
        scale = 1;
        // Larger screens get 24 px cells instead of 16 px ones.
        if (screenWidth > 128 && screenHeight > 128) {
            scale = 2;
        }
        gridWidth = grid.length;
        gridHeight = grid[0].length;

        this.midlet.vibraCapability = scale;

        platformImage = loadImage("/platform.png");

        if (scale == 1) {
            cellHeight = 16;
            cellWidth = 16;
        } else if (scale == 2) {
            cellHeight = 24;
            cellWidth = 24;
        }
        boardOffsetX = 33;
        boardOffsetY = 0;

        arrowImage = loadImage("/arrow.png");
        // The arrow sheet holds four frames side by side, one per direction; drawBoard picks the
        // frame.
        arrowWidth = arrowImage.getWidth() / 4;
        arrowHeight = arrowImage.getHeight();
        if (scale == 1) {
            arrowX = cellWidth / 2;
            arrowY = 7 * cellHeight / 3;
        } else if (scale == 2) {
            arrowX = cellWidth / 3;
            arrowY = 8 * cellHeight / 3;
        }

        holeImage = loadImage("/hole.png");

        numberImage = loadImage("/number.png");
        // The digit sheet holds ten frames side by side; drawDigit explains their order.
        digitWidth = numberImage.getWidth() / 10;
        digitHeight = numberImage.getHeight();

        blockImage = loadImage("/block.png");
        blockWidth = blockImage.getWidth();
        blockHeight = blockImage.getHeight();

        newLevelImage = loadImage("/newlevel.png");

        // Example: at scale 1 divisorsOf(16) gives {1, 2, 4, 8, 16}; at scale 2 divisorsOf(24)
        // gives {1, 2, 3, 4, 6, 8, 12, 24}.
        tileSize = cellWidth;
        divisors = divisorsOf(cellWidth);

    }

    public void paint(Graphics g) {

        // Taken once per frame so every time-based branch in drawing and the next update uses the
        // same instant.
        now = System.currentTimeMillis();

        switch (state) {
            case 20:
            case 30:
                drawTitle(g);
                break;
            case 50:
                drawBackground(g);
                drawBoard(g);
                drawOverlay(g);
                break;
            case 60:
                drawBackground(g);
                drawNumber(g, points, scoreX, scoreY);
                drawNumber(g, level + 1, levelX, levelY);
                drawBoard(g);
                break;
            case 70:
                drawBackground(g);
                drawNumber(g, points, scoreX, scoreY);
                drawNumber(g, level + 1, levelX, levelY);
                drawBoard(g);
                drawBlackout(g);
                drawOverlay(g);
                break;
            case 40:
                // State 40 is consumed here: score and level are reset and the intro state
                // entered, and nothing is drawn in this frame.
                resetProgress();
                changeState(50);
                break;
            default:
                break;
        }
    }

    protected void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Either soft key leaves title, logo or play; in other states control falls through to the
        // steering code below.
        switch (keyCode) {
            case FullCanvas.KEY_SOFTKEY2:
            case FullCanvas.KEY_SOFTKEY1:

                switch (state) {
                    case 20:
                        midlet.restartGame();
                        return;
                    case 60:
                        midlet.showPause();
                        return;
                    case 30:
                        midlet.showMenu();
                        return;
                    default:
                        break;
                }
            default:
                break;
        }
        // Direction keys only matter while a piece is moving.
        if (movingPiece != 0) {

            switch (gameAction) {
                case FullCanvas.UP:
                    // Up is taken when the hole is at the bottom, or when the piece's x lies far
                    // enough from the hole's side. Example at scale 1 with the hole on the left:
                    // pieceX must exceed 16+33=49, or 65 when the last request was left.
                    if (!(sideY == 1 || (sideX == 0 && pieceX > cellWidth * (inputDirX == -1 ? 2 : 1) + boardOffsetX) || (sideX == 1 && pieceX < cellWidth * (inputDirX == 1 ? 3 : 4) + boardOffsetX))) {
                        break;
                    }
                    // Pressing the direction already travelled asks movePiece for a speed boost
                    // instead of a turn.
                    if (dirY < 0) {
                        movePiece();
                        turnPending = false;
                    } else {
                        // A turn is only stored here; updatePiece applies it once the piece lands
                        // exactly on a cell.
                        inputDirX = 0;
                        inputDirY = -1;
                        if (inputDirX != dirX || inputDirY != dirY) {
                            turnPending = true;
                        }
                    }
                    break;
                case FullCanvas.RIGHT:
                    // Horizontal keys use the same rule across rows: right is taken when the hole
                    // is on the left or when pieceY is past a row limit measured from the hole's
                    // row.
                    if (!(sideX == 0 || (sideY == 0 && pieceY > cellHeight * (inputDirY == -1 ? 3 : 2) + boardOffsetY) || (sideY == 1 && pieceY < cellHeight * (inputDirY == 1 ? 6 : 7) + boardOffsetY))) {
                        break;
                    }
                    if (dirX > 0) {
                        movePiece();
                        turnPending = false;
                    } else {
                        inputDirX = 1;
                        inputDirY = 0;
                        if (inputDirX != dirX || inputDirY != dirY) {
                            turnPending = true;
                        }
                    }
                    break;
                case FullCanvas.DOWN:
                    if (!(sideY == 0 || (sideX == 0 && pieceX > cellWidth * (inputDirX == -1 ? 2 : 1) + boardOffsetX) || (sideX == 1 && pieceX < cellWidth * (inputDirX == 1 ? 3 : 4) + boardOffsetX))) {
                        break;
                    }
                    if (dirY > 0) {
                        movePiece();
                        turnPending = false;
                    } else {
                        inputDirX = 0;
                        inputDirY = 1;
                        if (inputDirX != dirX || inputDirY != dirY) {
                            turnPending = true;
                        }
                    }
                    break;
                case FullCanvas.LEFT:
                    if (!(sideX == 1 || (sideY == 0 && pieceY > cellHeight * (inputDirY == -1 ? 3 : 2) + boardOffsetY) || (sideY == 1 && pieceY < cellHeight * (inputDirY == 1 ? 6 : 7) + boardOffsetY))) {
                        break;
                    }
                    if (dirX < 0) {
                        movePiece();
                        turnPending = false;
                    } else {
                        inputDirX = -1;
                        inputDirY = 0;
                        if (inputDirX != dirX || inputDirY != dirY) {
                            turnPending = true;
                        }
                    }
                    break;

            }        
        }
    }


    /**
     * Does nothing when newState is the current state, so no image, music, resume or stateTime
     * change happens then.
     */
    public void changeState(int newState) {
        int oldState = state;
        if(state == newState) {
            return;
        }
        state = newState;

        // Both screen images are dropped before the new state loads its own, so a state that loads
        // none shows none.
        titleImage = null;
        overlayImage = null;

        switch (newState) {
            case 20:
                sound.playMusic(SoundPlayer.MUSIC_MENU);
                titleImage = loadImage("/company.png");
                break;
            case 30:
                titleImage = loadImage("/logo.png");
                // Arriving from the company screen leaves the menu music already running, so it is
                // not started twice.
                if(oldState != 20) {
                    sound.playMusic(SoundPlayer.MUSIC_MENU);
                }
                break;
            case 50:
                sound.stopMusic(SoundPlayer.MUSIC_MENU);
                // Clearing the flag first makes resetLevel build a new board for this intro.
                levelLoaded = false;
                resetLevel();
                if(startPending) {
                    overlayImage = loadImage("/start.png");
                }
                break;
            case 70:
                sound.stopMusic(SoundPlayer.MUSIC_MENU);
                overlayImage = loadImage("/gameover.png");
                break;
            default:
                sound.stopMusic(SoundPlayer.MUSIC_MENU);
                break;
        }


        // Any state change unpauses the game and restarts the state timer used by run.
        resume();
        stateTime = System.currentTimeMillis();
    }


    public void loadProgress() {

        // Resets score and sets level to 0, then takes the level from the save slot when one
        // exists. A read error leaves level at 0.
        resetProgress();
        try {
            byte[] buf = saveSlot.load();
            if (buf == null) {
                level = 0;
            } else {
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                level = dis.readInt();
                dis.close();
                bais.close();
            }
        } catch (IOException e) {
        }
        // Set after the reset so the intro shows the start overlay whether or not a save was read.
        startPending = true;
        changeState(50);
    }


    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Maps a level to the piece speed in pixels per step, picking from divisors. At scale 1 level
     * 0 gives 1, levels 1-5 give 2, 6-9 give 4, 10-13 give 8, and 14 or more give 16; each later
     * divisor covers four levels.
     */
    private int speedForLevel(int lv) {

        if (lv > (divisors.length - 3) * 4 + 6) {
            return tileSize;
        }
        if (lv == 0) {
            return this.divisors[0];
        } else {
            if (lv < 6) {
                return this.divisors[1];
            }
        }
        return this.divisors[2 + (lv - 6) / 4];
    }


    /**
     * Only at scale 1, from level 6 up, the step interval switches between 100 and 66 ms every two
     * levels: 6-7 slow, 8-9 fast, and so on, with 66 from level 16. Below level 6 the static value
     * is left as it is.
     */
    private void updateSpeed() {
        if (this.scale == 1) {
            if (this.level > 15) {
                moveInterval = 66;
            } else if (this.level > 13) {
                moveInterval = 100;
            } else if (this.level > 11) {
                moveInterval = 66;
            } else if (this.level > 9) {
                moveInterval = 100;
            } else if (this.level > 7) {
                moveInterval = 66;
            } else if (this.level > 5) {
                moveInterval = 100;
            }
        }
    }


   /**
    * Starts a fresh game: level 0, score 0, and the start overlay at the next intro.
    */
   private void resetProgress() {
      this.startPending = true;
      this.level = 0;
      this.points = 0;
   }



   /**
    * Builds a new board for the current level: clears the grid, picks the hole corner, lays out
    * the HUD, resets the piece and places blocks and starting pieces.
    */
   public void resetLevel() {
       if(levelLoaded) {
           return;
       }
       for (int i = 0; i < gridWidth; i++) {
           for (int j = 0; j < gridHeight; j++) {
               grid[i][j] = 0;
           }
       }
       // randomIndex(2) yields 0 or 1, so the hole lands in one of the four corners.
       sideX = randomIndex(2);
       sideY = randomIndex(2);

       // Sprite sheets are loaded once and kept for later levels. The character sheet has four
       // frames, one per piece type; the body sheet has twelve, three per type.
       if (characterFrames[0] == null) {
           characterFrames[0] = loadImage("/character_s1.png");
           characterFrames[1] = loadImage("/character_s2.png");
           characterWidth = characterFrames[0].getWidth() / 4;
           characterHeight = characterFrames[0].getHeight();
       }
       if (bodyImage == null) {
           bodyImage = loadImage("/character_b.png");
           bodyWidth = bodyImage.getWidth() / 12;
           bodyHeight = bodyImage.getHeight();
       }


       if (this.scale == 1) {
           scoreX = cellWidth;
           scoreY = 5 * cellHeight / 4;
           levelX = cellWidth;
           levelY = 13 * cellHeight / 2;
           hudX = cellWidth / 2;
           hudY = 7 * cellHeight / 2;
       } else if (this.scale == 2) {
           scoreX = 3 * cellWidth / 4;
           scoreY = 3 * cellHeight / 2;
           levelX = 3 * cellWidth / 4;
           levelY = 13 * cellHeight / 2;
           hudX = cellWidth / 4;
           hudY = 10 * cellHeight / 3;
       }

       matchFound = false;
       animTime = 0;
       frameIndex = 0;
       pieceY = 0;
       pieceX = 0;
       dirY = 0;
       dirX = 0;
       turnPending = false;
       queued = 0;
       movingPiece = 0;
       startDirY = 0;
       startDirX = 0;
       speed = 1;
       // Capped at tileSize so a step never crosses more than one cell.
       baseSpeed = Math.min(speedForLevel(level), tileSize);
       updateSpeed();
       // Squares to clear for this level: 2 at level 0, then 4 per level, so 4 at level 1 and 20
       // at level 5.
       targetCount = (level == 0 ? 2 : 4 * level);
       removedCount = 0;
       busy = false;
       // Example: level 5 gives min(4, 4)=4 fixed blocks and min(10, 2)=2 starting pieces; levels
       // 0-1 have no blocks and levels 0-3 no starting pieces.
       initialBlocks = (level < 2 ? 0 : Math.min(4, level - 1));
       extraBlocks = (level < 4 ? 0 : Math.min(10, level - 3));

       placeBlocks();
       placeExtraBlocks();

       // Picks the first piece's type and entry direction before any piece spawns.
       chooseStartDirection();
       sound.vibrate(20, 1000);
       sound.playEffect(0);
       levelLoaded = true;
   }

   /**
    * Returns true when the cell at col, row may not receive a fixed block. That is the case when it
    * is occupied, lies inside the 2x2 hole, or is one of the four entry cells beside the hole where
    * pieces come in. With sideX and sideY both 0, the entry cells are columns 2 and 3 of row 0,
    * and rows 2 and 3 of column 0.
    */
   private boolean cannotPlaceBlock(int col, int row) {
        int holeCol = (sideX == 0 ? 0 : gridWidth - 2);
        int holeRow = (sideY == 0 ? 0 : gridHeight - 2);

        if (grid[col][row] != 0) {
            return true;
        }
        if (!((col == holeCol || col == holeCol + 1) && (row == holeRow || row == holeRow + 1))) {
            int entryCol1 = (sideX == 0 ? 2 : gridWidth - 3);
            int entryCol2 = (sideX == 0 ? 3 : gridWidth - 4);
            int edgeRow = (gridHeight - 1) * sideY;
            int edgeCol = (gridWidth - 1) * sideX;
            int entryRow1 = (sideY == 0 ? 2 : gridHeight - 3);
            int entryRow2 = (sideY == 0 ? 3 : gridHeight - 4);
            if ((col != entryCol1 || row != edgeRow) && (col != entryCol2 || row != edgeRow) && (col != edgeCol || row != entryRow1) && (col != edgeCol || row != entryRow2)) {
                return false;
            }
        }
        return true;
    }

    private void placeBlocks() {
        // Retries random cells while cannotPlaceBlock is true. At most 4 blocks go into the 40
        // cells outside the hole and entry cells, so an acceptable cell always remains.
        for (int k = 0; k < initialBlocks; k++) {
            int col;
            int row;
            do {
                col = randomIndex(gridWidth);
                row = randomIndex(gridHeight);
            }
            while (cannotPlaceBlock(col, row));
            // 17 marks a fixed block: drawBoard shows blockImage, and it is never matched or
            // cleared.
            grid[col][row] = 17;
        }
    }


    /**
     * Each touches method checks whether the three cells forming a 2x2 square with (col, row) in
     * one direction already hold id. An index past the board edge throws, and the catch turns that
     * into false.
     */
    private boolean touchesLowerRight(int id, int col, int row) {
        boolean ok = false;
        try {
            // Index checks run left to right, so a cell past the edge throws before the condition
            // finishes and ok stays false.
            if (grid[col + 1][row] == id && grid[col + 1][row + 1] == id && grid[col][row + 1] == id) {
                ok = true;
            }
        } catch (Exception ex) {
        }
        return ok;
    }


    private boolean touchesLowerLeft(int id, int col, int row) {
        boolean ok = false;
        try {
            if (grid[col][row + 1] == id && grid[col - 1][row + 1] == id && grid[col - 1][row] == id) {
                ok = true;
            }
        } catch (Exception ex) {
        }
        return ok;
    }


    private boolean touchesUpperLeft(int id, int col, int row) {
        boolean ok = false;
        try {
            if (grid[col - 1][row] == id && grid[col - 1][row - 1] == id && grid[col][row - 1] == id) {
                ok = true;
            }
        } catch (Exception ex) {
        }
        return ok;
    }


    private boolean touchesUpperRight(int id, int col, int row) {
        boolean ok = false;
        try {
            if (grid[col][row - 1] == id && grid[col + 1][row - 1] == id && grid[col + 1][row] == id) {
                ok = true;
            }
        } catch (Exception ex) {
        }
        return ok;
    }


    /**
     * Returns true when a starting piece of type id must not go at col, row. That is the case
     * when the cell is occupied, lies in the 4x4 corner around the hole, or would complete a
     * 2x2 square of the same type that would clear at once.
     */
    private boolean cannotPlacePiece(int id, int col, int row) {
        int holeCol = (sideX == 0 ? 0 : gridWidth - 2);
        int holeRow = (sideY == 0 ? 0 : gridHeight - 2);
        if (grid[col][row] != 0) {
            return true;
        }
        if ((col == holeCol || col == holeCol + 1) && (row == holeRow || row == holeRow + 1)) {
            return true;
        }
        int cornerCol = (sideX == 0 ? 0 : gridWidth - 4);
        int cornerRow = (sideY == 0 ? 0 : gridHeight - 4);
        if (col >= cornerCol && col < cornerCol + 4 && row >= cornerRow && row < cornerRow + 4) {
            return true;
        }
        // The four checks together cover every 2x2 square containing (col, row), so no starting
        // piece completes a square of its own type.
        if (touchesLowerRight(id, col, row) || touchesUpperRight(id, col, row) || touchesUpperLeft(id, col, row) || touchesLowerLeft(id, col, row)) {
            return true;
        }
        return false;
    }

    private void placeExtraBlocks() {
        for (int k = 0; k < extraBlocks; k++) {
            int type;
            int col;
            int row;
            do {
                // Starting pieces are of type 1-4, the same values a moving piece takes when it
                // lands.
                type = randomIndex(4) + 1;
                col = randomIndex(gridWidth);
                row = randomIndex(gridHeight);
            }
            while (cannotPlacePiece(type, col, row));
            grid[col][row] = type;
        }
    }

    /**
     * Loads an image from the application resources; if creation throws, null is returned.
     */
    public static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
            while (img == null) {            
            }
        } catch (Exception ex) { }
     
        return img;
    }

    /**
     * Counts the divisors up to number/2, sizes the array one larger, fills it in ascending order
     * and puts number itself last. Example: 16 gives a count of 5 and the array {1, 2, 4, 8, 16}.
     */
    public static int[] divisorsOf(int number) {
        int numDivisors = 1;
        int p = 1;
        int divs[] = null;
        while (p <= number / 2) {
            if (number / p * p == number) {
                numDivisors++;
            }
            p++;
        }
        divs = new int[numDivisors];
        p = 1;
        int j = 0;
        while (p <= number / 2) {
            if (number / p * p == number) {
                divs[j] = p;
                j++;
            }
            p++;
        }
        divs[j] = number;

        return divs;
    }

    /**
     * Returns a value from 0 to u-1: it draws from 0..u, retries on 0, then subtracts one.
     * Example: u=2 draws 1 or 2 and returns 0 or 1.
     */
    private int randomIndex(int u) {
        int index;
        do {
            index = Math.abs(random.nextInt()) % (u + 1);
        }
        while (index == 0);
        return index - 1;

    }

    private void chooseStartDirection() {
        // The next piece type is 1-4, matching the sprite frames and the grid codes.
        queued = randomIndex(4) + 1;
        if (randomIndex(2) != 0) {
            // The entry direction always points away from the hole side: rightward when the hole
            // is on the left, down when it is at the top.
            startDirX = (sideX == 0 ? 1 : -1);
            startDirY = 0;
        } else {
            startDirX = 0;
            startDirY = (sideY == 0 ? 1 : -1);
        }
    }


    /**
     * Number of decimal digits in a non-negative value; 0 counts as one digit so drawNumber still
     * draws a 0.
     */
    private int digitCount(int num) {
        int count = 0;
        if (num == 0) {
            return 1;
        }
        while (num > 0) {
            count++;
            num /= 10;
        }
        return count;
    }

    /** Sets busy if it is clear, in one step, so movePiece and updatePiece never both go on. */
    private synchronized boolean claimBusy() {
      if(busy) {
        return false;
      }
      busy = true;
      return true;
    }

    /**
     * Speeds the moving piece up and snaps it forward onto a pixel position from which steps at
     * the new speed end exactly on cell edges. It runs on the key thread and waits for busy first.
     */
    private void movePiece() {
      if(movingPiece == 0) {
        return;
      }
      int oldSpeed = speed;
      while(!claimBusy()) {}
      try {
        // At top speed there is nothing more to raise.
        if(speed != tileSize) {
          int i = level + 2;
          int potential;
          // Looks two levels ahead at a time for the first faster speed. Example at scale 1, level
          // 0, speed 1: level 2 gives 2; a second press tries 2, 2, then level 6 gives 4.
          do {
            potential = speedForLevel(i);
            i += 2;
          } while(!(potential > speed || potential==tileSize));
          speed = potential;
          int xMag=0, yMag=0;
          if(dirX != 0) {
            // xMag becomes the distance to the next cell edge in the travel direction, reduced
            // modulo the new speed. Example: cell 16, offset into cell 5, moving right, speed 4:
            // 11 % 4 = 3, so the piece moves to 24, which reaches 32 in two steps.
            xMag = (pieceX-boardOffsetX) % cellWidth;
            if(xMag != 0) {
              if(dirX > 0) {
                xMag = cellWidth - xMag;
                if(xMag > speed) {
                  xMag %= speed;
                }
              } else {
                if(xMag > speed) xMag%= speed;
                xMag = -xMag;
              }
            }
          } else {
            // pieceY counts from the bottom edge, but cell edges recur every cellHeight, so the
            // modulo works the same as for x.
            yMag = (pieceY-boardOffsetY) % cellHeight;
            if(yMag != 0) {
              if(dirY > 0) {
                yMag = cellHeight - yMag;
                if(yMag > speed) {
                  yMag %= speed;
                }
              } else {
                if(yMag > speed) yMag%= speed;
                yMag = -yMag;              
              }
            }
          }
          int newColumn = toColumn(pieceX+xMag);
          int newRow = toRow(pieceY+yMag);
          // When the snap target is off the board or occupied, the boost is undone and an
          // out-of-range coordinate is pulled back onto the nearest edge cell.
          if(newColumn < 0 || newRow < 0 || newColumn >= gridWidth || newRow >= gridHeight || grid[newColumn][newRow] != 0) {
            speed = oldSpeed;
            if(newColumn < 0) {
              pieceX = boardOffsetX;
            } else if(newRow < 0) {
              pieceY = boardOffsetY;
            } else if(newColumn >= gridWidth) {
              pieceX = boardOffsetX + (gridWidth-1)*cellWidth;
            } else if(newRow >= gridHeight) {
              pieceY = boardOffsetY + (gridHeight-1)*cellHeight;            
            }
          } else {
            pieceX += xMag; pieceY += yMag;
          }
        }
      } catch(Exception ex) {}
      busy = false;
    }

    /**
     * Column whose span contains pixel x; pieceX is a left edge, so it maps straight onto a
     * column.
     */
    private int toColumn(int x) {
        return (x - boardOffsetX) / cellWidth;
    }

    /**
     * pieceY is a bottom edge, so one cell height is taken off first. Example: the bottom edge of
     * row 2 is offset + 3*cellHeight, which gives (3-1)=2.
     */
    private int toRow(int y) {
        return (y-boardOffsetY - cellHeight) / cellHeight;
    }

    /**
     * True only when the piece sits exactly on a cell, with its left edge on a column edge and its
     * bottom edge on a row's bottom. Turns and landings wait for this.
     */
    private boolean isAligned() {
        int oldC = toColumn(pieceX);
        int oldR = toRow(pieceY);
        int newX = oldC * cellWidth + boardOffsetX;
        int newY = oldR * cellHeight + cellHeight + boardOffsetY;
        if (newX == pieceX && newY == pieceY) {
            return true;
        }
        return false;
    }

    /**
     * True when the next cell in the travel direction is off the board or not empty, so the piece
     * must stop where it is.
     */
    private boolean isBlockedAhead() {
        int oldC = toColumn(pieceX);
        int oldR = toRow(pieceY);
        int newC = oldC + dirX;
        int newR = oldR + dirY;
        try {
            if (newC < 0 || newR < 0 || newC >= gridWidth || newR >= gridHeight || grid[newC][newR] != 0) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }


    /**
     * Runs once per game tick: steps the animation frame, spawns the queued piece when none moves,
     * applies a waiting turn or lands the piece at an aligned cell, then moves it.
     */
    private void updatePiece() {
      if (animTime == 0) {
        animTime = now;
      } else if (now - animTime > 500) {
        frameIndex++;
        frameIndex %= characterFrames.length;
        animTime = now;
      }
      if(matchFound) {
        return;
      }
      if(movingPiece == 0) {
        dirX = startDirX;
        inputDirX = startDirX;
        dirY = startDirY;
        inputDirY = startDirY;
        speed = baseSpeed;
        movingPiece = queued;
        if(dirX != 0) {
          // A spawned piece starts one tile behind the first entry cell, in the hole. Example at
          // scale 1: moving right gives pieceX = 2*16 - 16 + 33, column 1; moving left gives
          // column 4. Vertical starts go to row 1 or row 6.
          pieceX = (dirX == 1 ? 2 : 3)*cellWidth + (dirX==1?-tileSize:tileSize) + boardOffsetX;
          pieceY = sideY*7*cellHeight + cellHeight + boardOffsetY;
        } else {
          pieceY = (dirY == 1 ?  2 : 5)*cellHeight + (dirY == 1 ? -tileSize : tileSize) + cellHeight + boardOffsetY;      
          pieceX = sideX*5*cellWidth + boardOffsetX;
        }      
        // The next piece is chosen as soon as this one appears, so the HUD always shows the one
        // after it.
        chooseStartDirection();
      }
      while(!claimBusy()) {}
      try {
        if (isAligned()) {
          if (turnPending) {
            dirX = inputDirX;
            dirY = inputDirY;
            // A turn ends any boost from movePiece.
            speed = baseSpeed;
            turnPending = false;
          }
          if (isBlockedAhead()) {
            sound.playEffect(2);
            int c = toColumn(pieceX);
            int r = toRow(pieceY);
            if (c < 0 ||  r < 0 || c >= gridWidth ||  r >= gridHeight) {
              c = (c < 0 ? 0 : c);
              r = (r < 0 ? 0 : r);
              c = (c >= gridWidth ? gridWidth : c);
              r = (r >= gridHeight ? gridHeight : r);
            }
            // The piece comes to rest as a grid cell of its type, and movingPiece 0 makes the next
            // tick spawn the queued piece.
            grid[c][r] = movingPiece;
            movingPiece = 0;
          }        
        }      
       }catch(Exception ex) {}

      // The piece moves at most once per moveInterval, however often this runs.
      if(now - lastMoveTime > moveInterval) {
        pieceX += dirX * speed;
        pieceY += dirY * speed;    
        lastMoveTime = now;
      }
      busy = false;
    }

    /**
     * The caller keeps c and r below the last column and row, so c+1 and r+1 stay on the board. A
     * match also sets matchFound, which freezes the piece.
     */
    private boolean isSquareMatch(int c, int r) {
        int val = grid[c][r];
        if (grid[c + 1][r] == val && grid[c][r + 1] == val && grid[c + 1][r + 1] == val) {
            matchFound = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks the 2x2 square at (fc, fr) with code type+11, then takes in every orthogonally
     * connected cell of the same type, counting them in n.
     */
    private void clearSquare(int fc, int fr) {
        int matchNum = grid[fc][fr];
        int squareNum = matchNum - 1 + 12;
        int n = 4; 
        grid[fc+1][fr+1] = squareNum;
        grid[fc][fr+1] = squareNum;
        grid[fc+1][fr] = squareNum;
        grid[fc][fr] = squareNum;
        // repeat until no more same-coloured neighbours join the cleared group
        boolean connecting = true;
        // Each pass may add cells that join the group only through cells added in the same pass,
        // so passes repeat until one changes nothing.
        while(connecting) {
            connecting = false;
            for(int c=0; c<gridWidth; c++) {
                for(int r=0; r<gridHeight; r++) {
                    if(grid[c][r] == matchNum) {
                        if(c-1 >= 0 && grid[c-1][r] == squareNum) {
                          grid[c][r] = squareNum; n+=1; connecting = true;
                        } else if(r-1 >= 0 && grid[c][r-1] == squareNum) {
                          grid[c][r] = squareNum; n+=1; connecting = true;
                        } else if(c+1 < gridWidth && grid[c+1][r] == squareNum) {
                            grid[c][r] = squareNum; n+=1; connecting = true;
                        } else if(r+1 < gridHeight && grid[c][r+1] == squareNum) {
                            grid[c][r] = squareNum; n+=1; connecting = true;
                        }
                    }
                }
            }
        }
        // The top-left cell becomes the 7-10 marker that scanForSquares times and drawBoard
        // animates; the other group cells stay 12-15 until drawBoard clears them.
        grid[fc][fr] = matchNum - 1 + 7;
        clearTime = now;
        // Score grows with group size and level. Example: a plain square at level 2 gives
        // 4*3*10=120; one joined neighbour makes it 150.
        points += n * (level + 1) * 10;
    }


    /**
     * Finds new squares among resting pieces, and removes a square's marker once 1200 ms have
     * passed since it cleared. Removing the marker counts the square toward the level and lets the
     * piece move again.
     */
    private void scanForSquares() {
        for (int c = 0; c < gridWidth-1; c++) {
            for (int r = 0; r < gridHeight-1; r++) {
                int cell = grid[c][r];
                if (cell >= 1 && cell <= 4) {
                    if (isSquareMatch(c, r)) {
                        clearSquare(c, r);
                        sound.playEffect(1);
                    }
                } else if (cell >= 7 && cell <= 10) {
                    if (now - clearTime > 1200) {
                        removedCount++;
                        grid[c][r] = 0;
                        // Resetting clearTime makes drawBoard's elapsed value very large, so no
                        // clear animation shows until the next match.
                        clearTime = 0;
                        matchFound = false;
                    }
                }
            }
        }
    }

    private boolean isLevelComplete() {
        if (removedCount == targetCount) {
            return true;
        }
        return false;
    }

    /**
     * The game ends when a resting piece sits in the first entry cell of either lane beside the
     * hole, where new pieces must pass.
     */
    private boolean isGameOver() {
        int cA = (sideX == 0 ? 2 : gridWidth - 3);
        int rA = (gridHeight - 1) * sideY;
        int cB = (gridWidth - 1) * sideX;
        int rB = (sideY == 0 ? 2 : gridHeight - 3);
        if ((grid[cA][rA] >= 1 && grid[cA][rA] <= 4) || ((grid[cB][rB] >= 1 && grid[cB][rB] <= 4))) {
            return true;
        }
        return false;
    }


    /**
     * Runs after scanForSquares in the same tick, so a square removed now can finish the level at
     * once.
     */
    private void checkLevelEnd() {
      if (isLevelComplete()) {
        level++;
        // Leaving startPending false makes the intro show newlevel.png instead of the start
        // overlay.
        startPending = false;
        changeState(50);
      } else if (isGameOver()) {
        changeState(70);
        pause();
      }
    }

    /**
     * A positive rank from scores opens name entry and ends the game loop. Otherwise it returns
     * false and run hands control back to the midlet.
     */
    private boolean submitScore() {
        if(scores.rankOf(points) > 0) {
            scores.showNameEntry(points);
            stopThread();
            return true;
        }
        return false;
    }
    

    /**
     * Fills the whole screen with one repeated pixel value in the 4444 pixel format of
     * DirectGraphics. It is drawn over the board and under the game-over overlay.
     */
    private void drawBlackout(Graphics g) {
        short[] blackBlock = new short[screenWidth * screenHeight];
        for(int i=0; i<screenWidth * screenHeight; i++) {
            blackBlock[i] = -32768;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawPixels(blackBlock, true, 0, screenWidth, 0, 0, screenWidth, screenHeight, 0, 4444);
    }

    private void drawTitle(Graphics g) {
        while(titleImage == null) {
            
        }
        g.drawImage(titleImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void drawBackground(Graphics g) {
        g.drawImage(platformImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }


    /**
     * Draws in layers: resting pieces and blocks, then clearing squares over them, then the hole,
     * the moving piece, the direction arrow and the next piece. Cells 12-16 are also emptied here
     * once their flash ends.
     */
    private void drawBoard(Graphics g) {
        for (int c = 0; c < gridWidth; c++) {
            for (int r = 0; r < gridHeight; r++) {
                int block = grid[c][r];
                int x = c * cellWidth + boardOffsetX;
                int y = r * cellHeight + boardOffsetY;
                switch (block) {
                    default:
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // The clip cuts one frame from the sheet: type k starts (k-1) frames left
                        // of x. A sprite taller than the cell is let rise above it, with its
                        // bottom kept on the cell's bottom.
                        if(characterHeight < cellHeight) {
                          g.setClip(x, y, characterWidth, cellHeight);
                          g.drawImage(characterFrames[frameIndex], x - (block-1)*characterWidth, y+cellHeight, Graphics.LEFT | Graphics.BOTTOM);
                        } else {
                          g.setClip(x, y - characterHeight+cellHeight, characterWidth, characterHeight);
                          g.drawImage(characterFrames[frameIndex], x - (block-1)*characterWidth, y+cellHeight, Graphics.LEFT | Graphics.BOTTOM);
                        }
                        break;
                    case 17:
                        g.setClip(0,0,screenWidth, screenHeight);
                        if(blockHeight <= cellHeight) {
                          g.drawImage(blockImage, x+(cellWidth-blockWidth)/2, y+cellHeight, Graphics.HCENTER | Graphics.BOTTOM);
                        } else {
                          g.drawImage(blockImage, x+(cellWidth-blockWidth)/2, y+cellHeight, Graphics.LEFT | Graphics.BOTTOM);

                        }
                        break;
                }
            }
        }
        // A second pass, so clear animations draw over neighbouring pieces from the first pass.
        for(int c=0; c<gridWidth; c++) {
            for(int r=0; r<gridHeight; r++) {
                int block = grid[c][r];
                long elapsed = now - clearTime;
                int x, y;
                // In the first 500 ms a clearing cell flashes its own piece sprite; after that the
                // marker draws a body frame centred on the whole 2x2 square.
                if(elapsed < 500) {
                    x = c * cellWidth + boardOffsetX;
                    y = r * cellHeight + boardOffsetY - (characterHeight-cellHeight);
                } else {
                    x = c * cellWidth + boardOffsetX + (2*cellWidth - bodyWidth)/2;
                    y = r * cellHeight + boardOffsetY + (2*cellHeight - bodyHeight)/2;
                }
                switch(block) {
                    default:
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        g.setClip(x, y, bodyWidth, bodyHeight);
                        if(elapsed < 500) {
                            g.setClip(x, y, characterWidth, Math.max(characterHeight, cellHeight));
                            // Bit 64 of the elapsed ms flips every 64 ms, giving the flash.
                            if((elapsed & 64) > 0) {                            
                                g.drawImage(characterFrames[0], x - (block - 7)*characterWidth, y+characterHeight, Graphics.LEFT | Graphics.BOTTOM);
                            }
                        } else {
                            // Each type has three body frames: frame 0 before 800 ms, frame 1 from
                            // 800 to 1000 ms, and frame 2 until scanForSquares removes the marker
                            // at 1200 ms.
                            if(elapsed < 800) {
                                g.drawImage(bodyImage, x-(block-7)*3*bodyWidth, y, Graphics.LEFT | Graphics.TOP);
                            } else if (elapsed > 1000){
                                g.drawImage(bodyImage, x-(block-7)*3*bodyWidth - 2*bodyWidth, y, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(bodyImage, x-(block-7)*3*bodyWidth - bodyWidth, y, Graphics.LEFT | Graphics.TOP);
                            }                            
                        }
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        g.setClip(x, y, bodyWidth, bodyHeight);
                        if(elapsed < 500) {
                            g.setClip(x, y, characterWidth, Math.max(characterHeight, cellHeight));
                            if((elapsed & 64) > 0) {                            
                                g.drawImage(characterFrames[0], x - (block - 12)*characterWidth, y+characterHeight, Graphics.LEFT | Graphics.BOTTOM);
                            }
                        } else {
                            // After the flash only the marker cell of the square stays, so the
                            // body drawing covers the square alone.
                            grid[c][r] = 0;
                        }
                        break;
                }
            }
        }
        g.setClip(0,0,getWidth(), getHeight());
        // The hole image is centred on the 2x2 corner chosen by sideX and sideY.
        g.drawImage(holeImage, sideX * (gridWidth - 2) * cellWidth + boardOffsetX + (2*cellWidth-holeImage.getWidth())/2, sideY * (gridHeight - 2) * cellHeight + boardOffsetY + (2*cellHeight-holeImage.getHeight())/2, Graphics.LEFT | Graphics.TOP);
        if(movingPiece >= 1) {
          // The clip runs up from pieceY because pieceY is the piece's bottom edge.
          g.setClip(pieceX, pieceY-characterHeight, characterWidth, characterHeight);
          g.drawImage(characterFrames[frameIndex], pieceX - characterWidth*(movingPiece-1), pieceY, Graphics.LEFT | Graphics.BOTTOM);      
        }
        g.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
        // Arrow frame by entry direction: 0 left, 1 right, 2 up, 3 down.
        g.drawImage(arrowImage, arrowX - arrowWidth*(startDirY == 0 ? (startDirX == 1 ? 1 : 0) : (startDirY == 1 ? 3 : 2)), arrowY, Graphics.LEFT | Graphics.TOP);
        g.setClip(hudX, hudY, characterWidth, characterHeight);
        // Shows the queued type using the same frame layout as the pieces on the board.
        g.drawImage(characterFrames[frameIndex], hudX - (queued-1)*characterWidth, hudY, Graphics.LEFT | Graphics.TOP);
        g.setClip(0,0,getWidth(), getHeight());
    }

    
    /**
     * x is the right edge of the digit slot. Frames run 1 to 9 then 0: digit k uses frame k-1, and
     * 0 uses the tenth.
     */
    private void drawDigit(Graphics g, int x, int y, int val) {
        g.setClip(x - digitWidth, y, digitWidth, digitHeight);
        g.drawImage(numberImage, x - (val == 0 ? (10 * digitWidth) : (val * digitWidth)), y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws from the last digit leftward, starting far enough right to centre the number near x.
     * Example: 125 starts at x + 2 digit widths; 5, 2 and 1 then fill the slots ending there, one
     * width apart.
     */
    private void drawNumber(Graphics g, int n, int x, int y) {
        int dx = x + ((digitCount(n)-1)*digitWidth)/2;
        do {
            int val = n % 10;
            n /= 10;
            drawDigit(g, dx, y, val);
            dx -= digitWidth;
        } while (n > 0);
    }

    /**
     * Drawing errors are swallowed, so the frame's other layers still show.
     */
    private void drawOverlay(Graphics g) {
        try {
            if(state == 50) {      
                if(startPending) {
                    g.drawImage(overlayImage, getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(newLevelImage, getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
                }
            } else if(state == 70) {
                g.drawImage(overlayImage, getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
            }
        } catch(Exception ex) {}
    }




    /**
     * A new thread makes any older one leave its loop, since run keeps going only while thread is
     * its own thread.
     */
    public synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * The loop exits after its current frame, not at once.
     */
    public synchronized void stopThread() {
        thread = null;
    }


    /**
     * Only the playing state updates: squares are scanned and the level end checked before the
     * piece moves, so a new match stops motion in this same tick.
     */
    private void updateGame() {
        switch(state) {
            case 60:
                scanForSquares();
                checkLevelEnd();
                updatePiece();
                break;
        }
    }

    
    public void run() {
        Thread current = Thread.currentThread();
        while(current == thread) {
            long start = System.currentTimeMillis();
            // The company and logo screens each time out after 3 s, the same as pressing a soft
            // key.
            if(state == 20 || state == 30) {
                if(start-stateTime > 3000) {
                    if(state == 20) {
                        midlet.restartGame();
                    } else {
                        midlet.showMenu();
                    }
                }
            }
            if(state == 70) {
                if(start-stateTime > 2000) {
                    // Once game over has lasted 2 s, the level reached is saved as one int, the
                    // format loadProgress reads back.
                    ByteArrayOutputStream baos;
                    DataOutputStream dos;
                    try {
                        baos = new ByteArrayOutputStream();
                        dos = new DataOutputStream(baos);
                        dos.writeInt(level);
                        byte[] buf = baos.toByteArray();
                        dos.close();
                        baos.close();
                        saveSlot.save(buf);
                    } catch(IOException e) {
                    }

                    if(!submitScore()) {
                        pause();
                        midlet.restartGame();
                    }
                }
            }
            // The level intro lasts 1 s before play starts.
            if(state == 50) {
                if(start-stateTime > 1000) {
                    changeState(60);
                }
            }
            // While paused the timed checks above still run, but the game neither updates nor
            // redraws.
            if(!paused) {
                updateGame();
                repaint();
                serviceRepaints();
            }
            long end = System.currentTimeMillis();
            long timeElapsed = end - start;
            // Caps the loop at one frame per 66 ms; a slower frame is not made up for.
            if(timeElapsed < 66) {
                try {
                    synchronized(this) {
                        Thread.sleep(66 - timeElapsed);
                    }
                } catch(InterruptedException e) {
                }
            }
        }
    }
}
