import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuManager {
    private int cpx;
    private int cpy;
    private int cKeyHold;
    private int cKeyPress;
    private int cKey = -1;
    private int state;
    private int loadingStep;
    private int frameCount;
    private Menu menu;
    private static boolean skipKey;
    private boolean needRepaint;
    private static Random random = new Random();
    private ShadowFont font;
    private boolean suspended;
    private String[] titles;
    private String title;
    private String text;
    private String top;
    private String bottom;
    public static boolean isDebug;
    private ImageBank ib = new ImageBank();
    private static final int[] CURSOR_ANIMATION = { 44, 45, 47, 46, 4 };
    private int resourceTime;
    private SpriteData resourceSpriteData;
    private Sprite[] data;
    private Sprite cursorSprite;
    private Sprite difficultySprite;
    private SpriteData defaultSpriteData;
    private static int[] backgroundColors = { 49152, 171709, 16777215, 15814687, 16777215 };
    private int maxEnemy;
    private int enemyCount;
    private int enemyDelay;
    private int MA_Y;
    private int MA_YY;
    private byte[][] slotMarks = { { -1, -1, -1 }, { -1, -1, -1 } };
    private int stageTime;
    private int CAh;
    private int targetsCleared;
    private Vector ce = new Vector<>();
    private Vector effects = new Vector<>();
    private int targetCount;
    private int enemiesKilled;
    private boolean gameOver;
    private static byte[][] sAImage;
    private static byte[][] sAImage2;
    private byte[][] sAMap;
    private Vector players = new Vector<>();
    public static int difficulty;
    public static int level;
    private static int stage;
    private static int[] bonusScores = new int[5];
    private static int[][] bonusLevels = new int[5][2];
    private static byte[] bossLevels = { 5, 11, 17, 23, -1 };
    private static int[] finalMapIds = { 589824, -1, -1, -1, -1 };
    private boolean bossLevel;
    private SpriteData bossSpriteData;
    private Sprite bossSprite;
    private static final byte[][] BOSS_PART_POSITIONS = { { 5, 18 }, { 9, 18 }, { 12, 3 }, { 2, 3 } };
    private int bossLives;
    private boolean levelFinished;
    private int comboCount;
    private int lastHit;
    private int bossState;
    private Vector bossParts = new Vector<>();
    private int bonusTime;
    private int levelTime;
    private boolean playerMoving;
    private static int bonus;
    private int startBonus;
    private int killCount1;
    private int killCount2;
    private int killCount3;
    private int boardWidth;
    private int boardHeight;
    private static boolean loaded;
    private static final byte[] LEVEL_GOALS;
    private boolean playerDead;
    private MenuFrame frame;
    private int spawnTime;
    private static int columns;
    private static int rows;
    private static boolean landscape;
    private static int screenWidth;
    private static int screenHeight;
    private ShadowFont fBorder;
    private Image mapImage;
    private String levelText;
    private byte[][] homePositions;
    private int offX1;
    private int offY1;
    private byte[][] borderTiles;
    private int mapId;
    private int sBonusX;
    private int sBonusY;
    private int sBonusType;
    private boolean bonusActive;
    private int flashTime;
    private int shakeTime;
    private boolean firstFrame = true;
    private int animationFrame;
    private boolean exploding;
    private int enemyInterval;

    public final void paint(Graphics g) {
        if (this.suspended) {
            return;
        }

        int w = screenWidth;
        int h = screenHeight;

        // On a non-boss level, state 6 centres its dialog in the area above the soft-key bar
        // rather than on the whole screen.
        if (state == 6 && !bossLevel) {
            drawMap(g);
            if (!bossLevel) {
                int screenW = Platform.getWidth();
                int screenH = Platform.getHeight();
                int menuWidth = menu.getWidth();
                int menuHeight = menu.getHeight();
                int x = screenW - menuWidth >> 1;
                int y = screenH - menuHeight - Platform.getSoftKeyHeight() >> 1;
                frame.draw(g, x, y, menuWidth, menuHeight);
                menu.paint(g, x, y);
            }
            return;
        }

        drawMap(g);

        if (menu != null) {
            // In state 9 on the final map of the current difficulty, only the map is drawn.
            if (state == 9 && mapId == finalMapIds[difficulty]) {
                return;
            }

            int x = w - menu.getWidth() >> 1;
            int y = h - menu.getHeight() >> 1;

            // the first frame after a dialog opens is skipped
            if (firstFrame) {
                firstFrame = false;
                return;
            }

            // The frame is one tenth shorter than the menu and shifted down by half that tenth
            // plus one pixel. With a menu height of 100, the frame is drawn at y + 6 with height
            // 90.
            frame.draw(g, x, y + menu.getHeight() / 10 / 2 + 1, menu.getWidth(), menu.getHeight() * 9 / 10);
            menu.paint(g, x, y);
        }
    }

    private void showText(String text) {
        // The previous dialog is disposed before a new one replaces it.
        clearText();
        Platform.prepareDialog();

        menu = new Menu();
        menu.setLayout(1, 1, 3);
        menu.setFonts(fBorder, fBorder, fBorder);
        menu.setAlign(2);
        menu.addItem(0, 1, text, (MenuIcon) null, 0);

        // The text may use the full height minus room for two soft-key bars, and 8/10 of the
        // width. A 240-pixel screen gives 192.
        int h = Platform.getHeight() - (Platform.getSoftKeyHeight() << 1);
        int w = (Platform.getWidth() << 3) / 10;

        int y = menu.measureHeight(w, h);
        menu.setSize(w, y);

        AppState.player.stop();
    }

    private void clearText() {
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
    }

    public final void handleKey(int keyCode, int type) {
        // The open menu sees every key event before the game bits are updated.
        if (menu != null) {
            menu.handleKey(keyCode, type);
        }

        // Type 0 is a press and type 1 is a release. Type 3 only records the raw key code.
        if (type != 0 && type != 1) {
            if (type == 3) {
                this.cKey = keyCode;
            }
            return;
        }

        int keyChar = Platform.getKeyChar(keyCode);
        int bits = 0;

        // one bit per keypad key
        switch (keyChar) {
        case '#':
            bits = 2048;
            break;

        case '*':
            bits = 1024;
            break;

        case '0':
            bits = 32;
            break;

        case '1':
            bits = 64;
            break;

        case '2':
            bits = 4;
            break;

        case '3':
            bits = 128;
            break;

        case '4':
            bits = 1;
            break;

        case '5':
            bits = 16;
            break;

        case '6':
            bits = 2;
            break;

        case '7':
            bits = 256;
            break;

        case '8':
            bits = 8;
            break;

        case '9':
            bits = 512;
            break;

        // Keys outside the keypad leave bits at 0, so the masks do not change.
        default:
            break;
        }

        // A press sets the bit in both masks. A release clears only cKeyHold, so cKeyPress stays
        // set until releaseKey clears it.
        if (type == 0) {
            cKeyHold |= bits;
            cKeyPress |= bits;
            return;
        }

        cKeyHold &= ~bits;
    }

    public static void enableSkip() {
        skipKey = true;
    }

    public final void pause() {
        // Held keys are dropped so no key stays down after resuming.
        releaseKey();

        needRepaint = true;
        AppState.player.stop();
    }

    public final void restart() {
        // Clearing loaded and restarting at loading step 1 makes resources load again.
        loaded = false;
        needRepaint = true;
        clearText();
        loadingStep = 1;
        pauseMenuLoading();
    }

    private void releaseKey() {
        cKey = -1;
        cKeyHold = 0;
        cKeyPress = 0;
    }

    private void updateSound() {
        // The current sound is always stopped first, so states without a case end up silent.
        Platform.stopSound();

        switch (state) {
        case 0:
            Platform.playSound(9, 0);
            return;

        case 1:
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            // On a dialog's first frame, music starts only in state 6.
            if (firstFrame && state != 6)
                break;

            Platform.playSound(1, 0);
            break;

        case 3:
            if (!firstFrame) {
                Platform.playSound(23, 0);

                if (isDebug) {
                    Platform.playSound(13, 0);
                    return;
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * The result lies in 0 to value - 1. A value of 0 throws ArithmeticException.
     */
    private static int randomInt(int value) {
        return Math.abs(random.nextInt() % value);
    }

    private void loadMap(boolean isResetMap) {
        homePositions = null;
        enemyCount = 0;
        enemiesKilled = 0;
        spawnTime = 1000;
        enemyInterval = 80;
        exploding = false;
        animationFrame = 0;
        killCount1 = 0;
        killCount2 = 0;
        killCount3 = 0;
        flashTime = 0;
        playerDead = false;
        bossLevel = false;
        bonusTime = 3000;
        levelTime = 30000;
        shakeTime = 0;
        sBonusX = 0;
        sBonusY = 0;
        sBonusType = 0;
        effects.removeAllElements();
        // The bonus carried into this stage is kept before bonus is reset to 0 further down.
        startBonus = bonus;
        enemyDelay = 500;
        targetCount = 0;

        byte homeCount = 0;

        cpx = 0;
        cpy = 500;
        MA_Y = -1;
        MA_YY = -1;

        // A -1 entry in bossLevels means that difficulty has no boss level. Debug mode never loads
        // a boss.
        if (level == bossLevels[difficulty] && !isDebug) {
            bossLevel = true;
            bossParts.removeAllElements();

            switch (difficulty) {
            case 0:
                // Load failures are ignored, and bossSpriteData keeps whatever it held before.
                try {
                    bossSpriteData = SpriteLoader.load(720897, false, ib);
                } catch (Exception e) {
                }
                bossState = 0;
                bossLives = 4;
                bossSprite = new Sprite(defaultSpriteData);
                bossSprite.setFrame(0);
                break;

            case 1:
                try {
                    bossSpriteData = SpriteLoader.load(720897, false, ib);
                } catch (Exception e) {
                }
                bossSprite = new Sprite(bossSpriteData);
                bossSprite.setFrame(13);
                bossState = 0;
                bossLives = 4;
                // The boss is one type 90 head followed by five type 91 parts in the cells after
                // it.
                bossParts.addElement(new Creature(columns - 1, 0, 90));
                ((Creature) bossParts.lastElement()).sprite = new Sprite(bossSpriteData);
                for (int i = 0; i < 5; i++) {
                    bossParts.addElement(new Creature(columns - 1 + i, 0, 91));
                    ((Creature) bossParts.lastElement()).sprite = new Sprite(bossSpriteData);
                }
                break;

            case 3:
                try {
                    bossSpriteData = SpriteLoader.load(720898, false, ib);
                } catch (Exception e) {
                }
                bossState = 0;
                bossLives = 4;
                bossSprite = new Sprite(bossSpriteData);
                bossSprite.setFrame(6);
                for (int i = 0; i < BOSS_PART_POSITIONS.length; i++) {
                    bossParts.addElement(new Creature(BOSS_PART_POSITIONS[i][0], BOSS_PART_POSITIONS[i][1], 100));
                    ((Creature) bossParts.lastElement()).sprite = new Sprite(bossSpriteData);
                    ((Creature) bossParts.lastElement()).sprite.setFrame(4);
                }
                break;

            default:
                break;
            }
        } else {
            bossLevel = false;
        }

        players.removeAllElements();
        players.addElement(new Player());
        ce.removeAllElements();

        for (int i = 0; i < slotMarks.length; i++) {
            for (int j = 0; j < slotMarks[i].length; j++) {
                slotMarks[i][j] = -1;
            }
        }

        int spawnIndex = 0;
        DataInputStream dis;

        if (isDebug) {
            mapId = 589840;
            dis = Platform.openResource(589840);
        } else {
            mapId = mapIds[level][stage];
            dis = Platform.openResource(mapIds[level][stage]);
        }

        try {
            byte layers = dis.readByte();
            short mapColumns = dis.readShort();
            short mapRows = dis.readShort();
            data = new Sprite[dis.readByte()];

            for (int i = 0; i < data.length; i++) {
                data[i] = new Sprite(resourceSpriteData);
                data[i].setFrame(i);
            }

            // The tile arrays are a fixed 14 by 19, indexed [x][y], so the header's column count
            // must not exceed 14 and its row count must not exceed 19. A larger map throws
            // ArrayIndexOutOfBoundsException, which the IOException handler below does not catch.
            sAImage = new byte[14][19];
            sAImage2 = new byte[14][19];
            sAMap = new byte[14][19];

            // Only sAImage is written here, so each layer read overwrites the one before; after
            // the loop it holds layer 0, the last one in the stream. Every layer still has to be
            // read to reach the object records behind it.
            for (int layer = layers - 1; layer >= 0; layer--) {
                for (int x = 0; x < mapColumns; x++) {
                    byte[] column = sAImage[x];
                    for (int y = 0; y < mapRows; y++) {
                        column[y] = dis.readByte();
                        // Tile ids of 4 (CURSOR_ANIMATION[4]) and above mark a cell with 1, lower
                        // ids with 0. Object records below overwrite single cells with
                        // type-specific codes.
                        if (column[y] >= CURSOR_ANIMATION[4])
                            sAImage2[x][y] = 1;
                        else {
                            sAImage2[x][y] = 0;
                        }
                    }
                }
            }

            byte totalObject = dis.readByte();
            for (int i = 0; i < totalObject; i++) {
                // The first byte of each object group is read and discarded.
                dis.readByte();
                int amount = dis.readInt();
                for (int j = 0; j < amount; j++) {
                    byte type = dis.readByte();
                    short x = dis.readShort();
                    short y = dis.readShort();
                    byte size = dis.readByte();
                    // The flow bytes are always read, even for types that ignore them, so the
                    // stream stays aligned with the next record.
                    byte[] flows = new byte[size];
                    for (int k = 0; k < size; k++) {
                        flows[k] = dis.readByte();
                    }

                    switch (type) {
                    case 0:
                        addPlayer(x, y, 0, 0);
                        break;

                    case 1:
                        addPlayer(x, y, 2, 0);
                        break;

                    case 2:
                        addPlayer(x, y, 1, 0);
                        break;

                    case 3:
                        addPlayer(x, y, 3, 0);
                        break;

                    case 4:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 27:
                    case 34:
                        if (type == 11) {
                            homeCount++;
                        }
                        sAImage2[x][y] = (byte) (type + 3);
                        addResource((int) type, (int) x, (int) y, (byte[]) null);
                        break;

                    case 5:
                        sAImage2[x][y] = 8;
                        addResource(5, x, y, flows);
                        break;

                    case 6:
                        sAImage2[x][y] = 9;
                        // Type 6 takes two vertically adjacent cells and type 7 takes two
                        // horizontally adjacent ones, so y + 1 or x + 1 must still be inside the
                        // 14 by 19 arrays.
                        sAImage2[x][y + 1] = 9;
                        addResource(6, x, y, flows);
                        break;

                    case 7:
                        sAImage2[x][y] = 10;
                        sAImage2[x + 1][y] = 10;
                        addResource(7, x, y, flows);
                        break;

                    case 13:
                        targetCount++;
                        sAImage2[x][y] = (byte) (type + 3);
                        addResource((int) type, (int) x, (int) y, (byte[]) null);
                        break;

                    // Types 17 to 20 append another Player before placing it, with the last
                    // argument 1 instead of 0. Types 0 to 3 use the Player added before the file
                    // is read.
                    case 17:
                        players.addElement(new Player());
                        addPlayer(x, y, 0, 1);
                        break;

                    case 18:
                        players.addElement(new Player());
                        addPlayer(x, y, 2, 1);
                        break;

                    case 19:
                        players.addElement(new Player());
                        addPlayer(x, y, 1, 1);
                        break;

                    case 20:
                        players.addElement(new Player());
                        addPlayer(x, y, 3, 1);
                        break;

                    case 26:
                        MA_Y = (byte) x;
                        MA_YY = (byte) y;
                        break;

                    case 29:
                        // Spawn indices follow the order the records appear in the file.
                        addEnemySpawn(spawnIndex, x, y);
                        spawnIndex++;
                        break;

                    case 33:
                        sAImage2[x][y] = 36;
                        addResource(33, x, y, flows);
                        break;

                    default:
                        break;
                    }
                }
            }

            // This is sized by the number of type 11 objects. If reading fails earlier, it stays
            // null from the reset at the top, which is why the reset loop further down checks for
            // null.
            homePositions = new byte[homeCount][2];
            dis.close();
        } catch (IOException e) {
        }

        boolean wasLandscape = landscape;
        screenWidth = Platform.getWidth();
        screenHeight = Platform.getHeight();

        // The board is 19 by 14 cells when the screen is at least as wide as it is tall, and 14 by
        // 19 otherwise.
        if (screenWidth >= screenHeight) {
            columns = 19;
            rows = 14;
            landscape = true;
        } else {
            columns = 14;
            rows = 19;
            landscape = false;
        }

        // flipAll runs whenever the orientation differs from the previous load.
        if (wasLandscape != landscape) {
            flipAll();
        }

        computePixels();
        if (landscape) {
            screenWidth = Platform.getWidth();
            screenHeight = Platform.getHeight();

            columns = 19;
            rows = 14;

            flipAll();
            computePixels();
        }

        boolean swapped;
        do {
            swapped = false;
            // A bubble sort puts creatures in descending x order. For example, x values 3, 7, 5
            // become 7, 5, 3.
            for (int i = 0; i < ce.size() - 1; i++) {
                if (((Creature) ce.elementAt(i)).x < ((Creature) ce.elementAt(i + 1)).x) {
                    swapElements(ce, i, i + 1);
                    swapped = true;
                }
            }
        } while (swapped);

        // This second pass only swaps a type 13 with a non-13 in front of it, so it is stable.
        // Targets end up first, and the descending x order from the pass above is kept within both
        // groups.
        do {
            swapped = false;
            for (int i = 0; i < ce.size() - 1; i++) {
                if (((Creature) ce.elementAt(i + 1)).type == 13
                        && ((Creature) ce.elementAt(i)).type != 13) {
                    swapElements(ce, i, i + 1);
                    swapped = true;
                }
            }
        } while (swapped);

        updateTowers();

        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        // The off-screen image holds the board plus a 14-pixel frame and is never smaller than the
        // screen. For a landscape board, the width is 19 * 14 + 14 = 280.
        int height_ = rows * 14 + getCutoffHeight() + 7;
        int width_ = columns * 14 + 14;

        width_ = width_ < screenW ? screenW : width_;
        height_ = height_ < screenH ? screenH : height_;

        // The image is reallocated only when the needed size changes, so reloading a stage of the
        // same shape reuses it.
        if (mapImage == null || width_ != mapImage.getWidth()
                || height_ != mapImage.getHeight()) {
            mapImage = Image.createImage(width_, height_);
        }

        Graphics g = mapImage.getGraphics();
        int originX = width_ - boardWidth >> 1;
        // The board is centred but never starts above the cutoff height.
        int originY = Math.max(getCutoffHeight(), screenH - boardHeight >> 1);

        offX1 = originX;
        offY1 = originY;

        g.setColor(backgroundColors[difficulty]);
        g.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());

        if (hasBorderTiles()) {
            int boardW = columns * 14;
            int boardH = rows * 14;
            // The border grid is shifted so one of its columns lands exactly on originX, starting
            // one tile or less off screen. With originX = 20, startX = -8, and tiles fall at -8, 6
            // and 20.
            int startX = -(14 - originX % 14);
            int startY = -(14 - originY % 14);

            // tiles outside the board frame
            for (int i = 0; i < borderTiles.length; i++) {
                int tileX = i * 14 + startX;
                for (int j = 0; j < borderTiles[i].length; j++) {
                    int tileY = j * 14 + startY;
                    if (tileX < originX + 14 || tileX > originX + boardW - 14
                            || tileY < originY + 14 || tileY > originY + boardH - 14) {
                        cursorSprite.setFrame(borderTiles[i][j]);
                        cursorSprite.setPosition(tileX, tileY);
                        cursorSprite.paint(g);
                    }
                }
            }

            for (int i = 0; i < columns; i++) {
                cursorSprite.setFrame(56);
                cursorSprite.setPosition(originX + i * 14, originY);
                cursorSprite.paint(g);

                cursorSprite.setFrame(57);
                cursorSprite.setPosition(originX + i * 14, originY + boardH);
                cursorSprite.paint(g);
            }

            for (int i = 0; i < rows; i++) {
                cursorSprite.setFrame(58);
                cursorSprite.setPosition(originX, originY + i * 14);
                cursorSprite.paint(g);

                cursorSprite.setFrame(59);
                cursorSprite.setPosition(originX + boardW, originY + i * 14);
                cursorSprite.paint(g);
            }
        } else {
            // In landscape the corner frames are the four frames after 44 to 47.
            int offset = 0;

            if (landscape) {
                offset = 4;
            }

            cursorSprite.setFrame(CURSOR_ANIMATION[1] + offset);
            cursorSprite.setPosition(originX, originY);
            cursorSprite.paint(g);

            cursorSprite.setFrame(CURSOR_ANIMATION[0] + offset);
            cursorSprite.setPosition(originX + boardWidth, originY);
            cursorSprite.paint(g);

            cursorSprite.setFrame(CURSOR_ANIMATION[3] + offset);
            cursorSprite.setPosition(originX, originY);
            cursorSprite.paint(g);

            cursorSprite.setFrame(CURSOR_ANIMATION[2] + offset);
            cursorSprite.setPosition(originX, originY + boardHeight);
            cursorSprite.paint(g);
        }

        if (difficulty == 1) {
            g.setColor(backgroundColors[difficulty]);
            g.drawRect(originX - 1, originY, boardWidth, boardHeight);
        }

        // Id 4 is the same threshold used when the tiles were read. Blank cells are painted with
        // data[0].
        int blank = CURSOR_ANIMATION[4];
        int i = columns;
        while (--i >= 0) {
            byte[] tempImage = sAImage[i];
            int xPosition = originX + i * 14;
            int j = rows;
            while (--j >= 0) {
                int yPosition = originY + j * 14;
                if (tempImage[j] != blank) {
                    // Tile ids index data directly, so every id in the file must be below the
                    // sprite count given in the header.
                    data[tempImage[j]].setPosition(xPosition, yPosition);
                    data[tempImage[j]].paint(g);
                } else {
                    data[0].setPosition(xPosition, yPosition);
                    data[0].paint(g);
                }
            }
        }

        playerMoving = false;
        levelFinished = false;

        // A map with no type 13 targets starts already cleared.
        if (targetCount <= 0 && !playerDead) {
            targetsCleared = 1;
        } else {
            targetsCleared = 0;
        }

        lastHit = -1;
        bonusActive = false;
        comboCount = 0;
        gameOver = false;
        maxEnemy = 5;

        if (homePositions != null) {
            for (int k = 0; k < homePositions.length; k++) {
                homePositions[k][0] = -1;
                homePositions[k][1] = -1;
            }
        }

        stageTime = 0;
        // Difficulties above 3 share frame 3.
        difficultySprite.setFrame(Math.min(difficulty, 3));
        CAh = 3000;

        int index = players.size();
        while (--index >= 0) {
            ((Player) players.elementAt(index)).respawnTime = 250;
        }

        resourceTime = 80;
        bonus = 0;

        // The bonus score is added only on the one level and stage configured for the current
        // difficulty.
        if (bonusLevels[difficulty][0] == level && bonusLevels[difficulty][1] == stage) {
            bonus += bonusScores[difficulty];
        }

        if (bossLevel) {
            levelText = Platform.getString(86);
            return;
        }

        levelText = Platform.format(Platform.getString(87),
                new String[] { Integer.toString(LEVEL_GOALS[difficulty]) });
    }
}
