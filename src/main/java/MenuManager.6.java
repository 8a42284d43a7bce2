import java.util.Random;
import java.util.Vector;

public final class MenuManager {
    private int cameraX;
    private int gold;
    private int frameCounter;
    private int pendingKey = -1;
    private int nextState;
    private static boolean gameOver;
    private static Random random = new Random();
    private ShadowFont cursorSprite2;
    private ShadowFont altFrame;
    private String[] labels;
    private String title;
    private String message;
    private String hint;
    private SpriteData audio;
    private Sprite cursor;
    private int cols;
    private int bonusTimer;
    private int lastCol;
    private int cursorCol;
    private int centerRow;
    /**
     * A value of -1 means no exit cell has been set yet. The check at the end of updateEnemies
     * relies on this.
     */
    private byte[][] exitCells = {{-1, -1, -1}, {-1, -1, -1}};
    private int animFrame2;
    private int frameTimer;
    /**
     * Indexed by difficulty, so difficulty must stay within 0..4.
     */
    private static final byte[] dropRates = {3, 3, 3, 3, 3};
    private int currentFrame;
    private Vector effects = new Vector<>();
    private int comboCount;
    private int frameIndex;
    private static byte[][] grid;
    private Vector enemies = new Vector<>();
    public static int difficulty;
    public static int currentLevel;
    private static int stage;
    public static int currentPlayer = 1;
    private static boolean bossReached;
    private int roundTime;

    /**
     * Holds one entry per level, in the same order as stageLengths.
     */
    public static byte[] bestScores = new byte[stageLengths.length];
    private static byte[] levelSpeeds = {5, 11, 17, 23, -1};
    private boolean bonusStage;
    private SpriteData assets;
    private Vector bonusItems = new Vector<>();
    private int levelWidth;
    private int levelHeight;
    private static final byte[] levelDurations;
    private boolean exitSeen;
    private static int mapWidth;
    private static int mapHeight;
    private byte[][] blockedCells;
    private int cursorX;
    private int cursorY;
    private int bonus2;
    private int totalBonus;
    private int drawCount;
    private Sprite[] itemSprites;
    private short[] depths;
    private short[] spriteSizes;
    private byte[] spriteFrames;
    private byte[] drawIndex;
    private byte[] spriteFlags;
    private boolean[] spriteFlagged;

    private void updateEnemies(int i, boolean pathBlocked) {
        frameTimer -= i;
        // frameTimer counts down by the elapsed amount i. Each time it runs out, animFrame2 steps
        // once through 0..4 and the timer restarts at 3000.
        if (frameTimer <= 0) {
            frameTimer = 3000;
            animFrame2++;
            if (animFrame2 > 4) {
                animFrame2 = 0;
            }
        }
        int exitActive = 0;
        int countB = 0;
        int blockedCount = 0;
        int blockedRow = 0;
        // Iterates backwards so that removeElementAt(k) does not shift an element that has not
        // been visited yet.
        for (int k = effects.size(); --k >= 0; ) {
            int skip = 0;
            Creature creature;
            Sprite stile = (creature = (Creature) effects.elementAt(k)).sprite;
            int max = creature.type;
            if (creature.type == 13 || exitSeen) {
                exitActive = 1;
            }
            // The difficulty column is used only when the type has more than one alternate
            // sequence. Otherwise column 0 applies to every difficulty.
            if (altFrames[max].length > 1) {
                skip = difficulty;
            }
            if (pathBlocked && creature.kind == 8) {
                int oldCol = creature.col;
                int oldRow = creature.row;
                Creature mover = creature;
                creature.frameTicks++;
                // Each path step is a pair of a direction and the number of ticks it lasts. For
                // example, path {1, 3, 2, 1} moves col+1 for three ticks and then row+1 for one
                // tick, and the index then wraps to 0.
                if (mover.frameTicks > mover.path[mover.pathStep + 1]) {
                    mover.frameTicks = 1;
                    mover.pathStep += 2;
                }
                if (mover.pathStep >= mover.path.length) {
                    mover.pathStep = 0;
                }
                switch (mover.path[mover.pathStep]) {
                    case 0:
                        mover.row--;
                        break;
                    case 1:
                        mover.col++;
                        break;
                    case 2:
                        mover.row++;
                        break;
                    case 3:
                        mover.col--;
                }
                // The old cell is cleared before the move is tested. If tryOccupy reports true,
                // the mover is dropped and its new cell is never marked 36.
                grid[oldCol][oldRow] = 0;
                if (tryOccupy(creature.col, creature.row, 33)) {
                    effects.removeElementAt(k);
                    continue;
                }
                grid[creature.col][creature.row] = 36;
            } else {
                if (creature.hasTimer) {
                    creature.timer.advance();
                }
                // A type-13 creature in the cursor column, within two rows above or below
                // centerRow, clears its cell once the exit has been seen.
                if (exitSeen && creature.col == cursorCol && max == 13
                        && creature.row >= centerRow - 2 && creature.row <= centerRow + 2) {
                    grid[creature.col][creature.row] = 0;
                    currentFrame++;
                }
                switch (creature.kind) {
                    case 0:
                        if (stile.sequence == altFrames[max][skip]
                                && stile.frame >= stile.frameCount - 1) {
                            stile.setSequence(hintStyle[max][skip]);
                        }
                        if (isPassable(creature)) {
                            effects.removeElementAt(k);
                        } else {
                            stile.advance();
                        }
                        break;
                    case 1:
                        if (stile.frame >= stile.frameCount - 1) {
                            effects.removeElementAt(k);
                        } else {
                            stile.advance();
                        }
                        break;
                    case 2: {
                        int p = 0;
                        for (int k2 = enemies.size(); --k2 >= 0; ) {
                            Effect effect = (Effect) enemies.elementAt(k2);
                            if (creature.col == effect.col && creature.row == effect.row) {
                                stile.setSequence(hintStyle[max][skip]);
                                break;
                            }
                        }
                        if (stile.sequence == hintStyle[max][skip]
                                && stile.frame >= stile.frameCount - 1) {
                            p = 1;
                        }
                        if (p == 1 || isPassable(creature)) {
                            effects.removeElementAt(k);
                        } else {
                            stile.advance();
                        }
                        break;
                    }
                    case 3:
                    case 5:
                        // Kind 5 is only processed while active. Kinds 3 and 5 advance before the
                        // overlap test, unlike the other kinds.
                        if (creature.kind != 5 || creature.active) {
                            if (stile.sequence == altFrames[max][skip]
                                    && stile.frame >= stile.frameCount - 1) {
                                stile.setSequence(hintStyle[max][skip]);
                            }
                            stile.advance();
                            boolean p2 = false;
                            for (int k22 = enemies.size(); --k22 >= 0; ) {
                                Effect effect = (Effect) enemies.elementAt(k22);
                                if (creature.col == effect.col && creature.row == effect.row) {
                                    p2 = true;
                                    break;
                                }
                            }
                            if (p2 || isPassable(creature)) {
                                effects.removeElementAt(k);
                            }
                        }
                        break;
                    case 4: {
                        int p3 = 0;
                        for (int k23 = enemies.size(); --k23 >= 0; ) {
                            Effect effect = (Effect) enemies.elementAt(k23);
                            // Type 7 covers col and col+1, and type 6 covers row and row+1. Any
                            // other type covers a single cell.
                            if (max == 7) {
                                if ((creature.col == effect.col || creature.col + 1 == effect.col)
                                        && creature.row == effect.row) {
                                    p3 = 1;
                                }
                            } else if (max == 6) {
                                if (creature.col == effect.col) {
                                    if (creature.row == effect.row || creature.row + 1 == effect.row) {
                                        p3 = 1;
                                    }
                                }
                            } else if (creature.col == effect.col && creature.row == effect.row) {
                                p3 = 1;
                                break;
                            }
                        }
                        if (p3 != 0 || isPassable(creature)) {
                            effects.removeElementAt(k);
                        } else {
                            stile.advance();
                        }
                        break;
                    }
                    case 6:
                        blockedCount++;
                        // Only the first position seen for each kind-6 slot is recorded.
                        // blockedRow counts kind-6 creatures in iteration order, so that order
                        // must stay stable between ticks.
                        if (blockedCells[blockedRow][0] == -1) {
                            blockedCells[blockedRow][0] = (byte) creature.col;
                            blockedCells[blockedRow][1] = (byte) creature.row;
                        }
                        blockedRow++;
                        // animFrame2 runs through a five-phase cycle. Phases 0 and 1 free the cell
                        // to -1. Phases 2 and 3 claim it as 14 if it is -1, 0 or already 14, and
                        // otherwise mark the creature blocked. Phase 4 turns an unblocked claimed
                        // cell into -11.
                        switch (animFrame2) {
                            case 4:
                                if (!creature.blocked && grid[creature.col][creature.row] == 14) {
                                    creature.waitTicks = 0;
                                    stile.setSequence(hintStyle[max][skip], 0);
                                    stile.loopFrame = dropRates[difficulty];
                                    grid[creature.col][creature.row] = -11;
                                    break;
                                }
                                stile.setSequence(altFrames[max][skip]);
                                break;
                            case 2:
                            case 3:
                                if (!creature.blocked) {
                                    if (grid[creature.col][creature.row] == -1
                                            || grid[creature.col][creature.row] == 0
                                            || grid[creature.col][creature.row] == 14) {
                                        grid[creature.col][creature.row] = 14;
                                        creature.waitTicks = 0;
                                        stile.setSequence(altFrames[max][skip], 0);
                                        stile.loopFrame = dropRates[difficulty];
                                    } else {
                                        stile.setSequence(altFrames[max][skip]);
                                        creature.blocked = true;
                                    }
                                } else {
                                    // an already blocked cell is not advanced this tick
                                    stile.setSequence(altFrames[max][skip]);
                                    continue;
                                }
                                break;
                            case 0:
                            case 1:
                                grid[creature.col][creature.row] = -1;
                                creature.blocked = false;
                                creature.waitTicks = 0;
                                stile.setSequence(altFrames[max][skip]);
                        }
                        stile.advance();
                        break;
                    case 7:
                        if (creature.type == 29) {
                            countB++;
                        }
                        // Kind-7 creatures rewrite their cell to type + 3 on every tick, so a
                        // cleared cell is restored on the next update.
                        grid[creature.col][creature.row] = (byte) (max + 3);
                        stile.advance();
                        break;
                    case 8:
                        stile.advance();
                }
            }
        }
        // When fewer kind-6 creatures remain than recorded slots, every type-11 creature is
        // rebuilt from blockedCells and its cell is reset to 14.
        if (blockedCells != null && blockedCount < blockedCells.length) {
            int blockedSeq = 11;
            for (int k4 = effects.size(); --k4 >= 0; ) {
                if (((Creature) effects.elementAt(k4)).type == blockedSeq) {
                    effects.removeElementAt(k4);
                }
            }
            for (int row = 0; row < blockedCells.length; row++) {
                addTile(blockedSeq, blockedCells[row][0], blockedCells[row][1], null);
                grid[blockedCells[row][0]][blockedCells[row][1]] = 14;
            }
        }
        // When fewer than two type-29 creatures were seen, all of them are removed and both exit
        // cells are marked again. This only happens once exit cells have been set (first column
        // above -1) and movers are not running.
        if (countB < 2 && exitCells[0][0] > -1 && !pathBlocked) {
            for (int k5 = effects.size(); --k5 >= 0; ) {
                if (((Creature) effects.elementAt(k5)).type == 29) {
                    effects.removeElementAt(k5);
                }
            }
            markCell(0, exitCells[0][0], exitCells[0][1]);
            markCell(1, exitCells[1][0], exitCells[1][1]);
        }
        // With no type-13 creature present and the exit not yet seen, the frame and combo counters
        // return to their starting values.
        if (exitActive == 0) {
            currentFrame = 1;
            comboCount = 0;
        }
    }

    private static void updatePathMovers(Vector movers, Vector waypoints) {
        // Each call moves a mover two entries forward in waypoints. The mover is removed once its
        // index passes the end of the list.
        for (int index = movers.size(); --index >= 0; ) {
            Creature creature = (Creature) movers.elementAt(index);
            creature.pathIndex += 2;
            if (creature.pathIndex >= waypoints.size()) {
                movers.removeElementAt(index);
            } else {
                Creature waypoint = (Creature) waypoints.elementAt(creature.pathIndex);
                creature.col = waypoint.col;
                creature.row = waypoint.row;
            }
        }
    }

    private void setCursor(int i, int i2) {
        cursorX = i;
        cursorY = i2;
    }

    private void spawnEnemies() {
        // Five placement attempts are made, and an attempt only succeeds on an empty cell (0).
        // Fewer than five items can therefore appear.
        for (int i = 0; i < 5; i++) {
            int col = randomInt(mapWidth - 1);
            int row = randomInt(mapHeight - 1);
            int randomSeq = randomInt(5);
            if (grid[col][row] == 0) {
                bonusItems.addElement(new Creature(col, row, 101));
                ((Creature) bonusItems.lastElement()).sprite = new Sprite(assets);
                ((Creature) bonusItems.lastElement()).sprite.setSequence(0);
                ((Creature) bonusItems.lastElement()).active = false;
                ((Creature) bonusItems.lastElement()).delay = Math.max(mapWidth, mapHeight) + randomSeq;
            }
        }
    }

    private void completeLevel() {
        // Reaching the level equal to levelSpeeds[3] (23) sets bossReached.
        if (currentLevel == levelSpeeds[3]) {
            bossReached = true;
        }
        // The thresholds overlap so that the last passing test wins. With a duration of 20, a
        // roundTime of 21 to 25 gives 1, 26 to 29 gives 2, and 30 or more gives 3.
        if (roundTime > levelDurations[difficulty]) {
            bonus2 = 1;
        }
        if (roundTime > levelDurations[difficulty] + 5) {
            bonus2 = 2;
        }
        if (roundTime >= levelDurations[difficulty] + 10) {
            bonus2 = 3;
        }
        totalBonus += bonus2;
        if (!bonusStage) {
            ((Effect) enemies.elementAt(0)).list.removeAllElements();
        }
        // The best score is the per-stage average bonus, using integer division, and is only
        // raised, never lowered. For example, a totalBonus of 7 over 3 stages stores 2 unless 2 or
        // more is already stored.
        if (++stage >= stageLengths[currentLevel].length) {
            if (!bonusStage) {
                bestScores[currentLevel] = (byte) Math.max(totalBonus / stageLengths[currentLevel].length,
                        bestScores[currentLevel]);
            }
            // Only finishing the level just below currentPlayer moves it forward, so replaying an
            // earlier level changes nothing.
            if (currentLevel + 1 == currentPlayer) {
                currentPlayer++;
            }
        }
        // Progress is saved before the state switch, so the next state sees the updated stage and
        // scores.
        saveProgress();
        nextState = 6;
    }

    private void updateTowers() {
        for (int i = enemies.size(); --i >= 0; ) {
            Effect effect = (Effect) enemies.elementAt(i);
            // The first entry reads row 0 of currentMenu, and every other entry reads row 1.
            int dmg = i == 0 ? 0 : 1;
            switch (effect.kind) {
                case 0:
                    if (!effect.ranged) {
                        switch (effect.level) {
                            case 0:
                                if (effect.alternate) {
                                    effect.sprite.setSequence(currentMenu[dmg][28], 0);
                                } else {
                                    effect.sprite.setSequence(currentMenu[dmg][0], 0);
                                }
                                break;
                            case 1:
                                effect.sprite.setSequence(currentMenu[dmg][7], 0);
                                break;
                            case 2:
                                if (effect.alternate) {
                                    effect.sprite.setSequence(currentMenu[dmg][25], 0);
                                } else {
                                    effect.sprite.setSequence(currentMenu[dmg][10], 0);
                                }
                                break;
                            case 3:
                                effect.sprite.setSequence(currentMenu[dmg][20], 0);
                                break;
                        }
                    } else if (effect.level == 0) {
                        effect.sprite.setSequence(currentMenu[dmg][6], 0);
                    } else {
                        effect.sprite.setSequence(currentMenu[dmg][18], 0);
                    }
                    break;
                case 1:
                    if (!effect.ranged) {
                        switch (effect.level) {
                            case 0:
                                if (effect.alternate) {
                                    effect.sprite.setSequence(currentMenu[dmg][30], 0);
                                } else {
                                    effect.sprite.setSequence(currentMenu[dmg][1], 0);
                                }
                                break;
                            case 1:
                                effect.sprite.setSequence(currentMenu[dmg][9], 0);
                                break;
                            case 2:
                                if (effect.alternate) {
                                    effect.sprite.setSequence(currentMenu[dmg][27], 0);
                                } else {
                                    effect.sprite.setSequence(currentMenu[dmg][12], 0);
                                }
                                break;
                            case 3:
                                effect.sprite.setSequence(currentMenu[dmg][22], 0);
                                break;
                        }
                    } else if (effect.level == 0) {
                        effect.sprite.setSequence(currentMenu[dmg][5], 0);
                    } else {
                        effect.sprite.setSequence(currentMenu[dmg][19], 0);
                    }
                    break;
                case 2:
                    if (!effect.ranged) {
                        switch (effect.level) {
                            case 0:
                                if (effect.alternate) {
                                    effect.sprite.setSequence(currentMenu[dmg][29], 0);
                                } else {
                                    effect.sprite.setSequence(currentMenu[dmg][2], 0);
                                }
                                break;
                            case 1:
                                effect.sprite.setSequence(currentMenu[dmg][8], 0);
                                break;
                            case 2:
                                if (effect.alternate) {
                                    effect.sprite.setSequence(currentMenu[dmg][26], 0);
                                } else {
                                    effect.sprite.setSequence(currentMenu[dmg][11], 0);
                                }
                                break;
                            case 3:
                                effect.sprite.setSequence(currentMenu[dmg][21], 0);
                                break;
                        }
                    } else if (effect.level == 0) {
                        effect.sprite.setSequence(currentMenu[dmg][3], 0);
                    } else {
                        effect.sprite.setSequence(currentMenu[dmg][16], 0);
                    }
                    break;
                // Non-ranged kind 3 reuses kind 2's sequences but passes 1 as the second argument
                // instead of 0.
                case 3:
                    if (!effect.ranged) {
                        switch (effect.level) {
                            case 0:
                                if (effect.alternate) {
                                    effect.sprite.setSequence(currentMenu[dmg][29], 1);
                                } else {
                                    effect.sprite.setSequence(currentMenu[dmg][2], 1);
                                }
                                break;
                            case 1:
                                effect.sprite.setSequence(currentMenu[dmg][8], 1);
                                break;
                            case 2:
                                if (effect.alternate) {
                                    effect.sprite.setSequence(currentMenu[dmg][26], 1);
                                } else {
                                    effect.sprite.setSequence(currentMenu[dmg][11], 1);
                                }
                                break;
                            case 3:
                                effect.sprite.setSequence(currentMenu[dmg][21], 1);
                                break;
                        }
                    } else if (effect.level == 0) {
                        effect.sprite.setSequence(currentMenu[dmg][4], 0);
                    } else {
                        effect.sprite.setSequence(currentMenu[dmg][17], 0);
                    }
                    break;
            }
        }
    }

    private void computePixels() {
        // Each cell is 14 pixels. For example, a 10 by 8 map gives 140 by 112.
        levelWidth = mapWidth * 14;
        levelHeight = mapHeight * 14;
    }

    private void addSprite(Sprite sprite, int frameType, int spriteSize, int depth) {
        // The parallel draw arrays are filled at drawCount and must be sized for every sprite
        // added. The slot number is stored as a byte, so it has to stay below 128 to read back
        // unchanged.
        drawIndex[drawCount] = (byte) drawCount;
        itemSprites[drawCount] = sprite;
        spriteSizes[drawCount] = (short) spriteSize;
        depths[drawCount] = (short) depth;
        spriteFlagged[drawCount] = false;
        spriteFlags[drawCount] = 0;
        spriteFrames[drawCount++] = (byte) frameType;
    }

    private void addSpriteFlagged(Sprite sprite, int spriteSize, int depth) {
        drawIndex[drawCount] = (byte) drawCount;
        itemSprites[drawCount] = sprite;
        spriteSizes[drawCount] = (short) spriteSize;
        depths[drawCount] = (short) depth;
        spriteFlagged[drawCount] = true;
        spriteFlags[drawCount] = 0;
        // A frame of -1 together with the flag set to true marks the entries added by this method.
        spriteFrames[drawCount++] = -1;
    }
}
