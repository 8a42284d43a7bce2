import java.util.Random;
import java.util.Vector;

/**
 * owns the play field (tileMap, grid, coverMap), the snakes, effects, bullets and boss parts, and
 * steps them through numbered states in tick. Snake 0 in snakes is the player. grid, tileMap and
 * the level counters are static, so every instance shares them
 */
public final class MenuManager {
    private int cameraX;
    private int panY;
    private int keysHeld;
    private int keysPressed;
    /**
     * -1 means no key is pending
     */
    private int pendingKey = -1;
    private int state;
    private int nextState;
    private int elapsedTotal;
    private Menu menu;
    private static boolean cheatsEnabled;
    private boolean needsRedraw;
    private static Random random = new Random();
    private Picture backgroundImg;
    private Picture tileBackground;
    private boolean dirty;
    private static int savedValue;
    private String[] labels;
    private String title;
    private String message;
    private String footerText;
    private String hint;
    private String labelText;
    private String detailText;
    private String statusText;
    public static boolean debugMode;
    /**
     * only keyCodes[4] is read in tick, as the tileMap limit for eating
     */
    private static final int[] keyCodes = {44, 45, 47, 46, 4};
    private int spawnTimer;
    private AnimationSet itemAnimations;
    private Animation itemAnimation;
    private AnimationSet markerAnimations;
    private Animation markerAnimation;
    private int specialCooldown;
    private int powerTimer;
    private int auxCounter;
    private int exitX;
    private int exitY;
    /**
     * two exit cells as {x, y}; the -1 entries match no map cell until they are set
     */
    private byte[][] exitCells = {{-1, -1, -1}, {-1, -1, -1}};
    private int auxValue;
    private int pendingFood;
    private Vector effects = new Vector();
    private Vector bullets = new Vector();
    private int applesSpawned;
    private int growthPending;
    private boolean failed;
    private static byte[][] tileMap;
    private static byte[][] grid;
    /**
     * per cell, the distance to the newest apple as a byte; written when an apple spawns and read
     * by the AI steering
     */
    private byte[][] coverMap;
    private Vector snakes = new Vector();
    public static int difficulty;
    public static int currentLevel;
    private static int subLevel;
    public static int unlockedLevels = 1;
    private static int levelTime;
    private static int score;
    private int targetLength;
    /**
     * specialLevels[3] selects the level that spawns the second special item variant
     */
    private static byte[] specialLevels = {5, 11, 17, 23, -1};
    private static int[] stageGoals = {589824, -1, -1, -1, -1};
    private boolean bonusStage;
    private AnimationSet bossAnimations;
    private Animation bossAnimation;
    /**
     * its length, 4, is the number of fixed boss parts in difficulty 3
     */
    private static final byte[][] bonusSpawns = {{5, 18}, {9, 18}, {12, 3}, {2, 3}};
    private int bossHealth;
    private boolean bossLeaving;
    private int spawnCount;
    private int bossRow;
    private int bossPhase;
    private int bossPhaseTimer;
    private Vector bossParts = new Vector();
    private int bossFlags;
    private boolean frozen;
    private int kills;
    private int playTime;
    private static final byte[] targetLengths;
    private boolean exitPlaced;
    private int foodTimer;
    private static int mapWidth;
    private static int mapHeight;
    public static boolean finished;
    private byte[][] blockedCells;
    private int stageProgress;
    private int shakeTimer;
    private int shakeX;
    private int shakeY;
    private int shakeStrength;
    private boolean bossSpawning;
    private int aiMode;
    private boolean turnLeft;
    private boolean directionForward;
    private boolean ready = true;
    private static final int[][] flashFrames;
    private int flashFrame;
    private boolean flashing;
    private int flashTimer;

    /**
     * runs one frame of the current state, with elapsed as the time since the last call. Returns 0
     * normally; 1, 3, 4 and 5 come only from the exits below
     */
    public final int tick(int elapsed) {
        // any state other than play flags GameScreen.stateChanged every frame
        if (state != 0) {
            GameScreen.stateChanged = true;
        }
        // the tutorial is shown once, before any play of level 0 outside debug mode. The flag is
        // set first so the next tick plays normally, and this tick does nothing else
        if (!debugMode && currentLevel == 0 && !Settings.tutorialShown) {
            Settings.tutorialShown = true;
            nextState = 7;
            dispatchAction();
            resetInput();
            refreshScreen();
            return 0;
        }
        // the menu is updated even while a state change is pending
        if (menu != null) {
            menu.update(elapsed);
        }
        // a pending state change takes the whole tick, and elapsedTotal is not advanced by it
        if (nextState != -1) {
            dispatchAction();
            return 0;
        }
        // ready starts true; while it is false the screen is refreshed every tick
        if (needsRedraw || !ready) {
            refreshScreen();
            needsRedraw = false;
        }
        this.elapsedTotal += elapsed;
        update: switch (state) {
            case 0:
                {
                    // pendingKey 9 arms foodTimer, which gates food placement and all movement
                    // below, then returns 1 before any of this frame's play logic runs
                    if (pendingKey == 9) {
                        foodTimer = 1000;
                        resetInput();
                        return 1;
                    }
                    // each cheat fires while its bit is held or pressed. Clearing the pressed bit
                    // makes a press count once, while a held key repeats every frame. Bits 0x40 to
                    // 0x200 are also turn keys below; with cheats on their pressed bits are
                    // already cleared here, so steering only sees them while they are held
                    if (cheatsEnabled) {
                        if ((keysHeld & 0x10) != 0 || (keysPressed & 0x10) != 0 || pendingKey == 1) {
                            score += 100000;
                            keysPressed &= ~0x10;
                        }
                        if ((keysHeld & 0x800) != 0 || (keysPressed & 0x800) != 0) {
                            // levelTime is counted only outside debug mode, as in the play update
                            // below
                            if (!debugMode) {
                                levelTime += 3600000;
                            }
                            keysPressed &= ~0x800;
                            resetInput();
                        }
                        if ((keysHeld & 0x20) != 0 || (keysPressed & 0x20) != 0) {
                            if (!debugMode) {
                                // completeLevel is called with targetLength set relative to
                                // targetLengths[difficulty]; for a base of L these four keys use
                                // L, L + 1, L + 6 and L + 11
                                targetLength = targetLengths[difficulty];
                                completeLevel();
                            }
                            keysPressed &= ~0x20;
                        }
                        if ((keysHeld & 0x40) != 0 || (keysPressed & 0x40) != 0) {
                            if (!debugMode) {
                                targetLength = targetLengths[difficulty] + 1;
                                completeLevel();
                            }
                            keysPressed &= ~0x40;
                        }
                        if ((keysHeld & 0x80) != 0 || (keysPressed & 0x80) != 0) {
                            if (!debugMode) {
                                targetLength = targetLengths[difficulty] + 5 + 1;
                                completeLevel();
                            }
                            keysPressed &= ~0x80;
                        }
                        if ((keysHeld & 0x100) != 0 || (keysPressed & 0x100) != 0) {
                            if (!debugMode) {
                                targetLength = targetLengths[difficulty] + 10 + 1;
                                completeLevel();
                            }
                            keysPressed &= ~0x100;
                        }
                        if ((keysHeld & 0x200) != 0 || (keysPressed & 0x200) != 0) {
                            if (!debugMode) {
                                // opens every level at once
                                unlockedLevels = getLevelCount();
                            }
                            keysPressed &= ~0x200;
                        }
                        if ((keysHeld & 0x400) != 0 || (keysPressed & 0x400) != 0) {
                            keysPressed &= ~0x400;
                        }
                    }
                    // steering of the player's snake, only near a cell boundary
                    Snake player = (Snake) snakes.elementAt(0);
                    // turns are taken only while distance, the progress through the current
                    // 14000-unit cell step, is under 6000 or has reached 14000, and never while
                    // stopped. canTurn allows one heading change per cell step and is set again
                    // when a step completes
                    if ((player.distance < 6000 || player.distance >= 14000) && !player.stopped) {
                        if ((keysHeld & 0x200) != 0 || (keysPressed & 0x200) != 0) {
                            if (player.canTurn) {
                                // headings follow the move step further down: 0 is y + 1, 1 is y -
                                // 1, 2 is x - 1, 3 is x + 1. Bit 0x200 turns to 3 while moving
                                // along y and to 0 while moving along x; like the three keys after
                                // it, it only ever picks a heading at right angles to the current
                                // one
                                switch (player.heading) {
                                    case 0:
                                        player.heading = 3;
                                        break;
                                    case 1:
                                        player.heading = 3;
                                        break;
                                    case 2:
                                        player.heading = 0;
                                        break;
                                    case 3:
                                        player.heading = 0;
                                        break;
                                    default:
                                        break;
                                }
                                player.canTurn = false;
                            }
                            keysPressed &= ~0x200;
                        }
                        if ((keysHeld & 0x100) != 0 || (keysPressed & 0x100) != 0) {
                            if (player.canTurn) {
                                // bit 0x100 gives heading 2 while moving along y and 0 while
                                // moving along x
                                switch (player.heading) {
                                    case 0:
                                        player.heading = 2;
                                        break;
                                    case 1:
                                        player.heading = 2;
                                        break;
                                    case 2:
                                        player.heading = 0;
                                        break;
                                    case 3:
                                        player.heading = 0;
                                        break;
                                    default:
                                        break;
                                }
                                player.canTurn = false;
                            }
                            keysPressed &= ~0x100;
                        }
                        if ((keysHeld & 0x80) != 0 || (keysPressed & 0x80) != 0) {
                            if (player.canTurn) {
                                // bit 0x80 gives heading 3 while moving along y and 1 while moving
                                // along x
                                switch (player.heading) {
                                    case 0:
                                        player.heading = 3;
                                        break;
                                    case 1:
                                        player.heading = 3;
                                        break;
                                    case 2:
                                        player.heading = 1;
                                        break;
                                    case 3:
                                        player.heading = 1;
                                        break;
                                    default:
                                        break;
                                }
                                player.canTurn = false;
                            }
                            keysPressed &= ~0x80;
                        }
                        if ((keysHeld & 0x40) != 0 || (keysPressed & 0x40) != 0) {
                            if (player.canTurn) {
                                // bit 0x40 gives heading 2 while moving along y and 1 while moving
                                // along x
                                switch (player.heading) {
                                    case 0:
                                        player.heading = 2;
                                        break;
                                    case 1:
                                        player.heading = 2;
                                        break;
                                    case 2:
                                        player.heading = 1;
                                        break;
                                    case 3:
                                        player.heading = 1;
                                        break;
                                    default:
                                        break;
                                }
                                player.canTurn = false;
                            }
                            keysPressed &= ~0x40;
                        }
                        // the four direction bits set a heading directly but refuse the exact
                        // reverse, which would step the head onto its own neck cell
                        if ((keysHeld & 4) != 0 || (keysPressed & 4) != 0) {
                            if (player.heading != 0 && player.canTurn) {
                                player.heading = 1;
                                player.canTurn = false;
                            }
                            keysPressed &= ~4;
                        }
                        if ((keysHeld & 8) != 0 || (keysPressed & 8) != 0) {
                            if (player.heading != 1 && player.canTurn) {
                                player.heading = 0;
                                player.canTurn = false;
                            }
                            keysPressed &= ~8;
                        }
                        if ((keysHeld & 1) != 0 || (keysPressed & 1) != 0) {
                            if (player.heading != 3 && player.canTurn) {
                                player.heading = 2;
                                player.canTurn = false;
                            }
                            keysPressed &= ~1;
                        }
                        if ((keysHeld & 2) != 0 || (keysPressed & 2) != 0) {
                            if (player.heading != 2 && player.canTurn) {
                                player.heading = 3;
                                player.canTurn = false;
                            }
                            keysPressed &= ~2;
                        }
                        // the fire bit is only consumed here; it has no steering effect
                        if ((keysHeld & 0x10) != 0 || (keysPressed & 0x10) != 0 || pendingKey == 1) {
                            keysPressed &= ~0x10;
                        }
                    }
                    // while flashing, the rest of play is frozen: the break at the end of this
                    // block leaves the state switch every frame. The flash steps one entry every
                    // 80 and ends when flashFrame reaches the last index of flashFrames
                    if (flashing) {
                        flashTimer -= elapsed;
                        if (flashTimer < 0) {
                            flashFrame++;
                            flashTimer = 80;
                            if (flashFrame >= flashFrames.length - 1) {
                                flashFrame = 0;
                                flashing = false;
                                shakeScreen(400, 4);
                                if (bonusStage) {
                                    // in a bonus stage the end of a flash is what sets
                                    // bossLeaving, which the boss phases of difficulties 0 and 3
                                    // need before they take away boss health
                                    bossLeaving = true;
                                }
                                // when the flash ends, kind 14 and 33 effects are removed and a
                                // tile 15 is added at their cell; kind 14 also clears its tileMap
                                // entry. Going backwards keeps removeElementAt from skipping an
                                // element, and other kinds are passed over by the continue
                                int itemIndex = effects.size();
                                while (--itemIndex >= 0) {
                                    Creature item = (Creature) effects.elementAt(itemIndex);
                                    int kind = item.kind;
                                    int itemX = item.x;
                                    int itemY = item.y;
                                    switch (kind) {
                                        case 14:
                                            tileMap[itemX][itemY] = 0;
                                            break;
                                        case 33:
                                            break;
                                        default:
                                            continue;
                                    }
                                    grid[itemX][itemY] = 0;
                                    effects.removeElementAt(itemIndex);
                                    addTile(15, itemX, itemY, (byte[]) null);
                                }
                                // every tileMap cell holding 4 is cleared in both maps; cleared
                                // counts them and goes to addScore even when it is zero
                                int cleared = 0;
                                int column = mapWidth;
                                while (--column >= 0) {
                                    int row = mapHeight;
                                    while (--row >= 0) {
                                        if (4 == tileMap[column][row]) {
                                            tileMap[column][row] = 0;
                                            grid[column][row] = 0;
                                            cleared++;
                                            kills++;
                                        }
                                    }
                                }
                                // the score for the cleared cells is credited at the player's cell
                                Snake leader = (Snake) snakes.elementAt(0);
                                addScore(250, leader.cellX, leader.cellY, cleared);
                            }
                        }
                        break;
                    }
                    // the level timer stops in debug mode; playTime always runs
                    if (!debugMode) {
                        levelTime += elapsed;
                    }
                    playTime += elapsed;
                    boolean hitWall = false;
                    updateItems();
                    // bullet timers lose elapsed * 45 per frame, capped at 14000, the same rate as
                    // a normal snake step; elapsed 50 costs 2250. Going from the end keeps removal
                    // from shifting bullets not yet visited
                    int fade = Math.min(14000, elapsed * 45);
                    for (int bulletIndex = bullets.size() - 1; bulletIndex >= 0; bulletIndex--) {
                        Creature bullet = (Creature) bullets.elementAt(bulletIndex);
                        bullet.timer -= fade;
                        if (bullet.timer < 0) {
                            bullets.removeElementAt(bulletIndex);
                        }
                    }
                    // animations advance once per 80 of elapsed time. The timer is reloaded to 80,
                    // not topped up, so a long frame still gives one advance and the overshoot is
                    // dropped
                    spawnTimer -= elapsed;
                    if (spawnTimer <= 0) {
                        markerAnimation.advance();
                        itemAnimation.advance();
                        for (int animIndex = snakes.size() - 1; animIndex >= 0; animIndex--) {
                            Snake animated = (Snake) snakes.elementAt(animIndex);
                            animated.headAnimation.advance();
                            animated.tailAnimation.advance();
                        }
                        spawnTimer = 80;
                        updateSnakes(elapsed, false);
                    }
                    foodTimer -= elapsed;
                    // nothing below in this block runs until foodTimer is at or below zero: food
                    // placement, the boss phase timer, snake movement and the screen shake all
                    // wait. Setting foodTimer to 1000 (pendingKey 9) therefore holds the whole
                    // field still for that long. foodTimer is not reloaded here, so once it has
                    // run out all of this runs every frame
                    if (foodTimer <= 0) {
                        placeFood: {
                            // one random cell is tried per frame; when it fails a check the block
                            // is left and the next frame draws again. pendingFood counts apples
                            // still to place; special items do not use it up
                            if (pendingFood > 0) {
                                int foodX = randomInt(mapWidth);
                                int foodY = randomInt(mapHeight);
                                // the cell must be empty and not the exit, and once the exit is
                                // placed it must also not be two or three cells above it in y
                                if ((foodX != exitX || foodY != exitY) && (!exitPlaced || foodX != exitX || foodY != exitY - 2)
                                        && (!exitPlaced || foodX != exitX || foodY != exitY - 3) && grid[foodX][foodY] == 0) {
                                    // the centre is pulled in from the border so the 3x3 test
                                    // below stays inside the grid. The empty test above was made
                                    // on the unclamped cell, so a draw of x = 0 is tested at
                                    // column 0 but placed at column 1
                                    int cellX = Math.min(Math.max(foodX, 1), mapWidth - 2);
                                    int cellY = Math.min(Math.max(foodY, 1), mapHeight - 2);
                                    // the food needs a free 3x3 area around it
                                    for (int dx = -1; dx < 2; dx++) {
                                        byte[] gridColumn = grid[cellX + dx];
                                        for (int dy = -1; dy < 2; dy++) {
                                            if (gridColumn[cellY + dy] != 0) {
                                                break placeFood;
                                            }
                                        }
                                    }
                                    // in a difficulty 2 bonus stage only apples spawn
                                    boolean applesOnly = false;
                                    if (bonusStage && difficulty == 2) {
                                        applesOnly = true;
                                    }
                                    // a special item takes the apple's place when specialCooldown
                                    // has gone negative, and the cooldown is reloaded to 5. Which
                                    // of the two variants appears depends on whether the current
                                    // level is specialLevels[3], which is 23
                                    if (specialCooldown < 0 && !applesOnly && !debugMode) {
                                        specialCooldown = 5;
                                        if (currentLevel == specialLevels[3]) {
                                            grid[cellX][cellY] = 12;
                                            addTile(9, cellX, cellY, (byte[]) null);
                                        } else {
                                            grid[cellX][cellY] = 11;
                                            addTile(8, cellX, cellY, (byte[]) null);
                                        }
                                    } else {
                                        // an apple is grid value 16 with effect tile 13
                                        grid[cellX][cellY] = 16;
                                        applesSpawned++;
                                        addTile(13, cellX, cellY, (byte[]) null);
                                        // distance of every cell to the new apple
                                        int column = mapWidth;
                                        while (--column >= 0) {
                                            byte[] distances = coverMap[column];
                                            // coverMap holds the Chebyshev distance max(|dx|,
                                            // |dy|) to the newest apple: for an apple at (5, 5)
                                            // the cell (2, 7) gets 3. Values are stored as bytes,
                                            // so a distance above 127 would wrap negative
                                            int distanceX = Math.abs(cellX - column);
                                            int row = mapHeight;
                                            while (--row >= 0) {
                                                distances[row] = (byte) Math.max(distanceX, Math.abs(cellY - row));
                                            }
                                        }
                                        pendingFood--;
                                    }
                                }
                            }
                        }
                        // the boss phase advances once per 3000 of elapsed time; phases that must
                        // hold reset bossPhaseTimer to 3000 each time they run
                        if (bonusStage) {
                            bossPhaseTimer -= elapsed;
                            if (bossPhaseTimer < 0) {
                                bossPhase++;
                                bossPhaseTimer = 3000;
                            }
                        }
                        // timeLeft holds the value from before this frame's subtraction, so
                        // blinking starts on the frame after it drops under 2333, and fast is
                        // cleared only once the stored value was already at or below zero
                        for (int timedIndex = snakes.size() - 1; timedIndex >= 0; timedIndex--) {
                            Snake timed = (Snake) snakes.elementAt(timedIndex);
                            int timeLeft = timed.timeLeft;
                            if (timeLeft > 0) {
                                timed.timeLeft = timeLeft - elapsed;
                                if (timeLeft < 2333) {
                                    timed.blinking = true;
                                }
                            } else {
                                timed.blinking = false;
                            }
                            if (timed.fast && timeLeft <= 0) {
                                timed.fast = false;
                            }
                            // phase 1 holds the snake until its head animation reaches the last
                            // frame, then starts phase 2 with 7000 on timeLeft; stepTimer is
                            // pinned at 250 meanwhile
                            if (timed.phase == 1) {
                                if (timed.headAnimation.frame >= timed.headAnimation.frameCount - 1) {
                                    timed.phase = 2;
                                    timed.timeLeft = 7000;
                                }
                                timed.stepTimer = 250;
                                // break update leaves the whole state switch, not just this loop.
                                // While any snake is in phase 1 or 3, or passes from phase 2 to 3,
                                // no snake moves, no boss code runs and the shake offset is not
                                // redrawn this frame
                                break update;
                            }
                            // phase 3 waits for the head animation to finish and then returns the
                            // snake to phase 0
                            if (timed.phase == 3) {
                                if (timed.headAnimation.frame >= timed.headAnimation.frameCount - 1) {
                                    timed.phase = 0;
                                }
                                break update;
                            }
                            // phase 2 ends when timeLeft runs out; the switch to phase 3 also ends
                            // this frame
                            if (timed.phase == 2 && timeLeft <= 0) {
                                timed.phase = 3;
                                break update;
                            }
                        }
                        // snakes are moved from the last one down to the player at index 0, so the
                        // player's step in this frame sees the others already moved
                        int snakeIndex = snakes.size();
                        while (--snakeIndex >= 0) {
                            Snake snake = (Snake) snakes.elementAt(snakeIndex);
                            int stepTimer = snake.stepTimer - elapsed;
                            if (stepTimer < 0) {
                                // a run-out step timer reloads to 250, or for a fast snake to four
                                // times elapsed but at least 500
                                stepTimer = snake.fast ? Math.max(elapsed << 2, 500) : 250;
                            }
                            snake.stepTimer = stepTimer;
                            // the step per frame is speed * 225 / 100 * elapsed in integer maths:
                            // 45 per unit of elapsed time normally, 33 when fast. With elapsed 50
                            // that is 2250 or 1650 of the 14000 a cell needs. The 14000 cap keeps
                            // a snake to at most one cell per frame
                            int speed = 20;
                            if (snake.fast) {
                                speed = 15;
                            }
                            int step = Math.min(14000, speed * 225 / 100 * elapsed);
                            // only the player's snake drives the camera and the drawn head
                            // position
                            if (snakeIndex == 0) {
                                int headX = ((Creature) snake.path.elementAt(0)).x;
                                int headY = ((Creature) snake.path.elementAt(0)).y;
                                // cameraX and panY drift by elapsed time towards 500 while the
                                // head is in the upper half of the cell range and towards 0
                                // otherwise, held within 0 to 500
                                if (headX >= mapWidth / 2) {
                                    cameraX += elapsed;
                                    if (cameraX > 500) {
                                        cameraX = 500;
                                    }
                                } else {
                                    cameraX -= elapsed;
                                    if (cameraX < 0) {
                                        cameraX = 0;
                                    }
                                }
                                if (headY >= mapHeight / 2) {
                                    panY += elapsed;
                                    if (panY > 500) {
                                        panY = 500;
                                    }
                                } else {
                                    panY -= elapsed;
                                    if (panY < 0) {
                                        panY = 0;
                                    }
                                }
                                // the drawn position chases the head cell at 14 per cell, so head
                                // column 5 gives a target of 70. Each axis moves by at most step
                                // and is clamped so it never passes the target
                                int targetX = headX * 14;
                                int targetY = headY * 14;
                                int pixelX = snake.pixelX;
                                int pixelY = snake.pixelY;
                                if (targetX > pixelX) {
                                    pixelX += step;
                                    if (targetX < pixelX) {
                                        pixelX = targetX;
                                    }
                                }
                                if (targetX < pixelX) {
                                    pixelX -= step;
                                    if (targetX > pixelX) {
                                        pixelX = targetX;
                                    }
                                }
                                if (targetY > pixelY) {
                                    pixelY += step;
                                    if (targetY < pixelY) {
                                        pixelY = targetY;
                                    }
                                }
                                if (targetY < pixelY) {
                                    pixelY -= step;
                                    if (targetY > pixelY) {
                                        pixelY = targetY;
                                    }
                                }
                                snake.moveTo(pixelX, pixelY);
                            }
                            // distance is the progress through the current cell step; a full cell
                            // is 14000 units
                            snake.distance += step;
                            Vector path = snake.path;
                            if (snake.distance >= 14000) {
                                // updateSnakes(0, true) runs before the cell step below reads or
                                // changes any position
                                updateSnakes(0, true);
                                Vector trail = snake.trail;
                                int newX = snake.cellX;
                                int newY = snake.cellY;
                                int tailIndex = path.size() - 1;
                                int beforeTail = tailIndex - 1;
                                int oldX = snake.cellX;
                                int oldY = snake.cellY;
                                // the part of distance beyond 14000 carries over into the next
                                // step
                                snake.distance = Math.max(0, snake.distance - 14000);
                                // in phase 1 or while frozen the head target stays on the current
                                // cell
                                if (snake.phase != 1 && !frozen) {
                                    // nextX/nextY, when set, replace the heading for one step and
                                    // are then cleared to -1
                                    if (snake.nextX > -1) {
                                        newX = snake.nextX;
                                        newY = snake.nextY;
                                        snake.nextX = -1;
                                        snake.nextY = -1;
                                    } else {
                                        int direction = snake.heading;
                                        // a stopped snake moves along queuedHeading instead of
                                        // heading
                                        if (snake.stopped) {
                                            direction = snake.queuedHeading;
                                        }
                                        switch (direction) {
                                            case 0:
                                                newY++;
                                                break;
                                            case 1:
                                                newY--;
                                                break;
                                            case 2:
                                                newX--;
                                                break;
                                            case 3:
                                                newX++;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                // each cell step allows a turn again, except for a stopped snake
                                if (snake.stopped) {
                                    snake.canTurn = false;
                                } else {
                                    snake.canTurn = true;
                                }
                                // a target off the map is pulled back to the edge cell and counts
                                // as a wall hit, which blocks the snake and rules out eating below
                                if (newX < 0) {
                                    newX = 0;
                                    snake.blocked = true;
                                    hitWall = true;
                                } else if (newX >= mapWidth) {
                                    newX = mapWidth - 1;
                                    snake.blocked = true;
                                    hitWall = true;
                                }
                                if (newY < 0) {
                                    newY = 0;
                                    snake.blocked = true;
                                    hitWall = true;
                                } else if (newY >= mapHeight) {
                                    newY = mapHeight - 1;
                                    snake.blocked = true;
                                    hitWall = true;
                                }
                                // while frozen no cell is read or written and cellX/cellY stay as
                                // they were; only the bonus code below still runs on each step
                                if (!frozen) {
                                    // the target cell is read before the tail gives up its cell,
                                    // so stepping into the cell the tail is about to leave still
                                    // finds the snake's value 1 there. Value 1 sets blocked and
                                    // falls through, so applyEvent also runs for it. Every other
                                    // non-negative value goes to applyEvent alone, and negative
                                    // values are free
                                    switch (grid[newX][newY]) {
                                        case -1:
                                        case 0:
                                            snake.blocked = false;
                                            snake.turning = false;
                                            break;
                                        case 1:
                                            snake.blocked = true;
                                        default:
                                            if (grid[newX][newY] < 0) {
                                                snake.blocked = false;
                                                snake.turning = false;
                                            } else {
                                                applyEvent(grid[newX][newY], newX, newY, snake);
                                            }
                                            break;
                                    }
                                    // a blocked step either eats the piece in the way or costs the
                                    // snake its tail
                                    if (snake.blocked) {
                                        boolean collided = true;
                                        // eating is possible only in phase 2 and never after a
                                        // wall hit in this frame
                                        if (snake.phase == 2 && !hitWall) {
                                            boolean eaten = false;
                                            // keyCodes[4] is 4. A tileMap value below 4 is eaten
                                            // only if a kind 14 effect sits at that cell, a value
                                            // of exactly 4 is eaten directly, and anything above 4
                                            // is never eaten
                                            if (tileMap[newX][newY] < keyCodes[4]) {
                                                for (int itemIndex = effects.size() - 1; itemIndex >= 0; itemIndex--) {
                                                    Creature item = (Creature) effects.elementAt(itemIndex);
                                                    if (item.kind == 14 && item.x == newX && item.y == newY) {
                                                        effects.removeElementAt(itemIndex);
                                                        eaten = true;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                eaten = 4 == tileMap[newX][newY];
                                            }
                                            if (eaten) {
                                                addTile(15, newX, newY, (byte[]) null);
                                                snake.blocked = false;
                                                tileMap[newX][newY] = 0;
                                                grid[newX][newY] = 0;
                                                collided = false;
                                                // only the player's snake earns score and kills for
                                                // eating
                                                if (!snake.aiControlled) {
                                                    addScore(250, newX, newY, 1);
                                                    kills++;
                                                }
                                            }
                                        }
                                        // debug mode fails the level at once; otherwise the head
                                        // stays on its old cell and the tail piece is dropped
                                        if (collided) {
                                            if (debugMode) {
                                                failed = true;
                                            } else {
                                                newX = oldX;
                                                newY = oldY;
                                                // the lost tail piece becomes an obstacle unless its cell is reserved
                                                Creature tail = (Creature) path.elementAt(tailIndex);
                                                boolean onExit = exitCells[0][0] == tail.x && exitCells[0][1] == tail.y
                                                        || exitCells[1][0] == tail.x && exitCells[1][1] == tail.y;
                                                boolean onBlockedCell = false;
                                                if (blockedCells != null) {
                                                    for (int cellIndex = 0; cellIndex < blockedCells.length; cellIndex++) {
                                                        if (tail.x == blockedCells[cellIndex][0] && tail.y == blockedCells[cellIndex][1]) {
                                                            onBlockedCell = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // cells listed in exitCells or blockedCells are
                                                // never turned into an obstacle, so a dropped tail
                                                // cannot seal them
                                                if (!onExit && !onBlockedCell) {
                                                    grid[tail.x][tail.y] = 17;
                                                    addTile(14, tail.x, tail.y, (byte[]) null);
                                                }
                                                // dropping the tail needs at least two pieces,
                                                // because the piece before it then becomes the new
                                                // last one with kind 67
                                                path.removeElementAt(tailIndex);
                                                ((Creature) path.elementAt(tailIndex - 1)).kind = 67;
                                            }
                                        }
                                    }
                                    // below three pieces the run ends: an AI snake completes the
                                    // level, the player fails
                                    if (path.size() < 3) {
                                        if (snake.aiControlled) {
                                            completeLevel();
                                        } else {
                                            failed = true;
                                        }
                                    }
                                    // a stopped snake shrinks by one piece from the tail each cell
                                    // step, earning the player 1000 per piece, and completes the
                                    // level once fewer than two pieces remain. The continue skips
                                    // the normal move and the bonus and exit checks for this snake
                                    if (snake.stopped) {
                                        relinkPaths(trail, path);
                                        if (path.size() < 2) {
                                            completeLevel();
                                        } else if (path.size() > 1) {
                                            Creature head = (Creature) path.elementAt(0);
                                            head.kind = 66;
                                            grid[newX][newY] = 0;
                                            Creature tail = (Creature) path.elementAt(tailIndex);
                                            grid[tail.x][tail.y] = 0;
                                            path.removeElementAt(tailIndex);
                                            ((Creature) path.elementAt(Math.max(tailIndex - 1, 0))).kind = 67;
                                        } else {
                                            path.removeElementAt(0);
                                        }
                                        if (!snake.aiControlled) {
                                            addScore(1000, newX, newY, 1);
                                        }
                                        addTile(16, newX, newY, (byte[]) null);
                                        continue;
                                    }
                                    // an unblocked step adds a new head at the front; without
                                    // pending growth the tail cell is released so the length stays
                                    // the same
                                    if (!snake.blocked) {
                                        // growthPending is one counter shared by all snakes; each
                                        // unblocked step of any snake uses up one unit of it while
                                        // it is above zero
                                        if (growthPending == 0) {
                                            // the piece before the tail becomes the new tail with
                                            // kind 67, and the old tail cell goes back to 0
                                            Creature newTail = (Creature) path.elementAt(beforeTail);
                                            newTail.kind = 67;
                                            grid[newTail.x][newTail.y] = 1;
                                            Creature tail = (Creature) path.elementAt(tailIndex);
                                            grid[tail.x][tail.y] = 0;
                                            path.removeElementAt(tailIndex);
                                        } else {
                                            growthPending--;
                                            Creature head = (Creature) path.elementAt(0);
                                            // when growing, the tail stays and the old head
                                            // position is added to trail as kind 68 with state 0
                                            trail.addElement(new Creature(head.x, head.y, 68));
                                            ((Creature) trail.lastElement()).state = 0;
                                        }
                                        // the new first piece is kind 65 and the previous first
                                        // becomes kind 66; both cells are marked 1 in grid
                                        path.insertElementAt(new Creature(newX, newY, 65), 0);
                                        Creature head = (Creature) path.elementAt(0);
                                        grid[head.x][head.y] = 1;
                                        if (path.size() > 1) {
                                            Creature neck = (Creature) path.elementAt(1);
                                            neck.kind = 66;
                                            grid[neck.x][neck.y] = 1;
                                        }
                                    }
                                    snake.cellX = newX;
                                    snake.cellY = newY;
                                    // a failed level switches to state 3 and ends the frame at
                                    // once; later snakes and the shake are skipped
                                    if (failed) {
                                        nextState = 3;
                                        break update;
                                    }
                                    relinkPaths(trail, path);
                                }
                                // this block sits inside the cell-step branch of the snake loop,
                                // so it runs once for each snake that completes a cell step, not
                                // once per frame. Every difficulty case ends with continue, so in
                                // a bonus stage the exit check after this block never runs
                                if (bonusStage) {
                                    switch (difficulty) {
                                        case 0:
                                            {
                                                // difficulty 0 cycles phases 0 to 4, each advanced
                                                // by bossPhaseTimer
                                                if (bossPhase > 4) {
                                                    bossPhase = 0;
                                                }
                                                bossUpdate: {
                                                    switch (bossPhase) {
                                                        case 0:
                                                            {
                                                                int bossX = -1;
                                                                int bossY = -1;
                                                                // the boss covers four cells: (x, y), (x + 1, y),
                                                                // (x, y - 1) and (x + 1, y - 1). If any of them is
                                                                // taken the phase is held through bossPhaseTimer and
                                                                // tried again on the next step
                                                                if (bossParts.size() == 0) {
                                                                    bossSpawning = true;
                                                                    bossX = randomInt(mapWidth - 1);
                                                                    bossY = randomInt(mapHeight - 1) + 1;
                                                                    if (grid[bossX][bossY] != 0 || grid[bossX][bossY - 1] != 0
                                                                            || grid[bossX + 1][bossY] != 0
                                                                            || grid[bossX + 1][bossY - 1] != 0) {
                                                                        bossPhaseTimer = 3000;
                                                                        break bossUpdate;
                                                                    }
                                                                    Creature boss = new Creature(bossX, bossY, 80);
                                                                    boss.animation = new Animation(bossAnimations);
                                                                    boss.animation.setSequence(0);
                                                                    boss.animation.loopFrame = boss.animation.frameCount - 1;
                                                                    bossParts.addElement(boss);
                                                                }
                                                                // every second call places a row of five minions at
                                                                // x to x + 4 on one row, each with timer equal to
                                                                // its offset, and the break leaves the phase switch.
                                                                // Otherwise five random cells are tried, and a
                                                                // minion is added only where the cell avoids both
                                                                // boss columns and the boss row
                                                                if (bossParts.size() < 2) {
                                                                    spawnCount++;
                                                                    if (spawnCount % 2 == 0) {
                                                                        int startX = randomInt(mapWidth - 5);
                                                                        int rowY = randomInt(mapHeight - 1);
                                                                        rowY++;
                                                                        for (int offset = 0; offset < 5; offset++) {
                                                                            if (grid[startX + offset][rowY] != 0 && startX + offset != bossX
                                                                                    && rowY != bossY) {
                                                                                bossPhaseTimer = 3000;
                                                                                break bossUpdate;
                                                                            }
                                                                        }
                                                                        for (int offset = 0; offset < 5; offset++) {
                                                                            Creature minion = new Creature(startX + offset, rowY, 81);
                                                                            minion.timer = offset;
                                                                            minion.animation = new Animation(bossAnimations);
                                                                            minion.animation.setSequence(3);
                                                                            minion.animation.loopFrame = minion.animation.frameCount - 1;
                                                                            bossParts.addElement(minion);
                                                                        }
                                                                        break;
                                                                    }
                                                                    int attempts = 5;
                                                                    while (--attempts >= 0) {
                                                                        int minionX = randomInt(mapWidth);
                                                                        int minionY = randomInt(mapHeight - 1);
                                                                        minionY++;
                                                                        if (minionX != bossX && minionX != bossX + 1 && minionY != bossY) {
                                                                            Creature minion = new Creature(minionX, minionY, 81);
                                                                            minion.animation = new Animation(bossAnimations);
                                                                            minion.animation.setSequence(3);
                                                                            minion.animation.loopFrame = minion.animation.frameCount - 1;
                                                                            bossParts.addElement(minion);
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                        case 1:
                                                            {
                                                                bossSpawning = false;
                                                                // phase 1 writes the boss as 83 over its four cells
                                                                // and minions as 84. A part's animation starts once
                                                                // its timer has counted down, so a row minion with
                                                                // offset 3 starts on the third call while offsets 0
                                                                // and 1 start on the first
                                                                for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                    Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                    part.timer--;
                                                                    tryOccupy(part.x, part.y, part.kind + 3);
                                                                    switch (part.kind) {
                                                                        case 80:
                                                                            {
                                                                                grid[part.x][part.y] = 83;
                                                                                grid[part.x + 1][part.y] = 83;
                                                                                grid[part.x + 1][part.y - 1] = 83;
                                                                                grid[part.x][part.y - 1] = 83;
                                                                                tryOccupy(part.x + 1, part.y, part.kind + 3);
                                                                                tryOccupy(part.x + 1, part.y - 1, part.kind + 3);
                                                                                tryOccupy(part.x, part.y - 1, part.kind + 3);
                                                                                break;
                                                                            }
                                                                        case 81:
                                                                            grid[part.x][part.y] = 84;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    if (part.timer <= 0) {
                                                                        part.animation.advance();
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                        // phase 2 switches boss and minions to sequences
                                                        // that play once (loopFrame -1)
                                                        case 2:
                                                            {
                                                                for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                    Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                    switch (part.kind) {
                                                                        case 80:
                                                                            part.animation.playSequence(1, 0);
                                                                            part.animation.loopFrame = -1;
                                                                            break;
                                                                        case 81:
                                                                            part.animation.playSequence(4, 0);
                                                                            part.animation.loopFrame = -1;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    part.animation.advance();
                                                                }
                                                                break;
                                                            }
                                                        case 3:
                                                            {
                                                                // phase 3 frees the boss cells only when bossLeaving
                                                                // is set
                                                                for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                    Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                    switch (part.kind) {
                                                                        case 80:
                                                                            if (bossLeaving) {
                                                                                grid[part.x + 1][part.y] = 0;
                                                                                grid[part.x][part.y] = 0;
                                                                                grid[part.x + 1][part.y - 1] = 0;
                                                                                grid[part.x][part.y - 1] = 0;
                                                                                int sequence = bossLeaving ? 2 : 6;
                                                                                part.animation.playSequence(sequence, 0);
                                                                                part.animation.loopFrame = part.animation.frameCount - 1;
                                                                            }
                                                                            break;
                                                                        case 81:
                                                                            {
                                                                                part.animation.playSequence(5, 0);
                                                                                part.animation.loopFrame = part.animation.frameCount - 1;
                                                                                break;
                                                                            }
                                                                        default:
                                                                            break;
                                                                    }
                                                                    part.animation.advance();
                                                                }
                                                                break;
                                                            }
                                                        case 4:
                                                            {
                                                                // phase 4 removes minions and their cells on every
                                                                // call. The boss is removed, and loses one health,
                                                                // only when bossLeaving is set and its leaving
                                                                // animation has reached its last frame. Otherwise it
                                                                // stays, the cycle wraps to phase 0 with it still
                                                                // present, and no second boss is spawned
                                                                for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                    Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                    switch (part.kind) {
                                                                        case 80:
                                                                            if (bossLeaving && part.animation.frame >= part.animation.frameCount - 1) {
                                                                                grid[part.x + 1][part.y] = 0;
                                                                                grid[part.x][part.y] = 0;
                                                                                grid[part.x + 1][part.y - 1] = 0;
                                                                                grid[part.x][part.y - 1] = 0;
                                                                                bossParts.removeAllElements();
                                                                                bossHealth--;
                                                                                bossLeaving = false;
                                                                                break bossUpdate;
                                                                            }
                                                                            part.animation.advance();
                                                                            continue;
                                                                        case 81:
                                                                            grid[part.x][part.y] = 0;
                                                                            bossParts.removeElementAt(partIndex);
                                                                            continue;
                                                                        default:
                                                                            continue;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                        default:
                                                            break;
                                                    }
                                                    // marker overlays: while the player is not in phase
                                                    // 1 or 2, the boss carries none and items are marked
                                                    // by powerTimer, kind 8 while it is positive and
                                                    // kind 13 otherwise. In phase 1 or 2 items lose
                                                    // their markers and the boss is marked except in
                                                    // boss phases 1 and 3
                                                    Snake playerSnake = (Snake) snakes.elementAt(0);
                                                    if (playerSnake.phase != 2 && playerSnake.phase != 1) {
                                                        for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                            Creature part = (Creature) bossParts.elementAt(partIndex);
                                                            if (part.kind == 80 && part.hasOverlay) {
                                                                part.detachOverlay();
                                                            }
                                                        }
                                                        for (int itemIndex = effects.size() - 1; itemIndex >= 0; itemIndex--) {
                                                            Creature item = (Creature) effects.elementAt(itemIndex);
                                                            if (powerTimer > 0 && item.kind == 8 && !item.hasOverlay) {
                                                                item.attachOverlay(new Animation(markerAnimations));
                                                                item.overlay.setSequence(animTable[35][0]);
                                                                continue;
                                                            }
                                                            if (powerTimer <= 0 && item.kind == 13 && !item.hasOverlay) {
                                                                item.attachOverlay(new Animation(markerAnimations));
                                                                item.overlay.setSequence(animTable[35][0]);
                                                                continue;
                                                            }
                                                            if (powerTimer > 0 && item.kind == 13 && item.hasOverlay) {
                                                                item.detachOverlay();
                                                                continue;
                                                            }
                                                            if (powerTimer <= 0 && item.kind == 8 && item.hasOverlay) {
                                                                item.detachOverlay();
                                                            }
                                                        }
                                                    } else {
                                                        for (int itemIndex = effects.size() - 1; itemIndex >= 0; itemIndex--) {
                                                            Creature item = (Creature) effects.elementAt(itemIndex);
                                                            if (item.hasOverlay) {
                                                                item.detachOverlay();
                                                            }
                                                        }
                                                        for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                            Creature part = (Creature) bossParts.elementAt(partIndex);
                                                            if (part.kind == 80 && !part.hasOverlay && bossPhase != 3 && bossPhase != 1) {
                                                                part.attachOverlay(new Animation(markerAnimations));
                                                                part.overlay.setSequence(animTable[35][0]);
                                                                continue;
                                                            }
                                                            if (part.hasOverlay && bossPhase != 3 && bossPhase != 1) {
                                                                part.overlay.advance();
                                                                continue;
                                                            }
                                                            if (part.hasOverlay) {
                                                                part.detachOverlay();
                                                            }
                                                        }
                                                    }
                                                }
                                                // the level completes once bossHealth reaches zero;
                                                // the continue skips the exit check
                                                if (bossHealth <= 0) {
                                                    completeLevel();
                                                }
                                                continue;
                                            }
                                        case 1:
                                            {
                                                // difficulty 1 moves a boss made of several parts,
                                                // part 0 leading, from right to left along one row
                                                if (bossPhase > 4) {
                                                    bossPhase = 0;
                                                }
                                                switch (bossPhase) {
                                                    // phase -1 freezes all snakes and clears every
                                                    // part's two cells, with the column kept on the map.
                                                    // The loop runs from the last part down, so the
                                                    // segments have set segmentsDone before part 0 is
                                                    // checked; part 0 ends the phase only after its
                                                    // sequence 9 has played to the end, then lifts the
                                                    // freeze and takes one health
                                                    case -1:
                                                        {
                                                            bossPhaseTimer = 3000;
                                                            frozen = true;
                                                            boolean segmentsDone = false;
                                                            for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                grid[Math.min(part.x, mapWidth - 1)][part.y - 1] = 0;
                                                                grid[Math.min(part.x, mapWidth - 1)][part.y] = 0;
                                                                if (partIndex > 0 && part.animation.sequence != 12) {
                                                                    part.animation.playSequence(11, 0);
                                                                    if (part.animation.frame >= part.animation.frameCount - 1) {
                                                                        part.animation.playSequence(12, 0);
                                                                        part.animation.loopFrame = part.animation.frameCount - 1;
                                                                        segmentsDone = true;
                                                                    }
                                                                } else if (partIndex > 0 && part.animation.sequence == 12) {
                                                                    segmentsDone = true;
                                                                } else if (partIndex == 0 && segmentsDone) {
                                                                    if (part.animation.sequence == 9 && part.animation.frame >= part.animation.frameCount - 1) {
                                                                        frozen = false;
                                                                        bossPhase = 4;
                                                                        bossHealth--;
                                                                    }
                                                                    part.animation.playSequence(9, 0);
                                                                }
                                                                part.animation.advance();
                                                            }
                                                            break;
                                                        }
                                                    case 0:
                                                        // a row is chosen once per pass and offset by one
                                                        // because each part also uses row y - 1; phase 4
                                                        // resets bossRow to -1 for the next pass
                                                        if (bossRow < 0) {
                                                            bossRow = 1 + randomInt(mapHeight - 1);
                                                            for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                part.animation.setSequence(10);
                                                                part.animation.loopFrame = 0;
                                                                part.y = bossRow;
                                                            }
                                                            ((Creature) bossParts.elementAt(0)).animation.setSequence(0);
                                                        }
                                                        break;
                                                    case 1:
                                                        {
                                                            // the head enters only when both tryOccupy calls
                                                            // return false; until then the phase waits. Sequence
                                                            // 7 plays once, then sequence 8 starts and the phase
                                                            // advances
                                                            Creature bossHead = (Creature) bossParts.elementAt(0);
                                                            boolean occupied = tryOccupy(Math.max(0, bossHead.x), bossHead.y, 90)
                                                                    || tryOccupy(Math.max(0, bossHead.x), bossHead.y - 1, 90);
                                                            if (!occupied) {
                                                                grid[bossHead.x][bossHead.y] = 93;
                                                                if (bossHead.animation.sequence == 0) {
                                                                    bossHead.animation.playSequence(7, 0);
                                                                    bossHead.animation.loopFrame = bossHead.animation.frameCount - 1;
                                                                    break;
                                                                }
                                                                if (bossHead.animation.frame >= bossHead.animation.frameCount - 1) {
                                                                    bossHead.animation.setSequence(8);
                                                                    bossPhase++;
                                                                    bossPhaseTimer = 3000;
                                                                }
                                                                bossHead.animation.advance();
                                                            }
                                                            break;
                                                        }
                                                    case 2:
                                                        {
                                                            bossPhaseTimer = 3000;
                                                            // each call moves every part one column left.
                                                            // Segments still on the map are written as 94 and
                                                            // the head as 93 in both their cells, after
                                                            // tryOccupy on the column ahead. The cell pair
                                                            // behind the last part is cleared
                                                            for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                part.x--;
                                                                part.animation.advance();
                                                                if (partIndex > 0 && part.x < mapWidth) {
                                                                    tryOccupy(Math.max(0, part.x - 1), part.y, -1);
                                                                    tryOccupy(Math.max(0, part.x - 1), part.y - 1, -1);
                                                                    grid[part.x][part.y - 1] = 94;
                                                                    grid[part.x][part.y] = 94;
                                                                    continue;
                                                                }
                                                                if (partIndex == 0) {
                                                                    Creature bossHead = (Creature) bossParts.elementAt(0);
                                                                    tryOccupy(Math.max(0, bossHead.x - 1), bossHead.y, -1);
                                                                    tryOccupy(Math.max(0, bossHead.x - 1), bossHead.y - 1, -1);
                                                                    grid[bossHead.x][bossHead.y] = 93;
                                                                    grid[bossHead.x][bossHead.y - 1] = 93;
                                                                }
                                                            }
                                                            Creature lastPart = (Creature) bossParts.lastElement();
                                                            if (lastPart.x < mapWidth - 1) {
                                                                grid[lastPart.x + 1][lastPart.y - 1] = 0;
                                                                grid[lastPart.x + 1][lastPart.y] = 0;
                                                            }
                                                            Creature bossHead = (Creature) bossParts.elementAt(0);
                                                            // once the head is left of column 4 the final slide
                                                            // starts with sequence 9
                                                            if (bossHead.x < 4) {
                                                                bossPhase++;
                                                                bossHead.animation.setSequence(9);
                                                                bossHead.animation.loopFrame = bossHead.animation.frameCount - 1;
                                                            }
                                                            break;
                                                        }
                                                    case 3:
                                                        {
                                                            bossPhaseTimer = 3000;
                                                            boolean allGone = true;
                                                            // the slide carries on past the left edge with
                                                            // segments written as 91 and the head as 90, columns
                                                            // held at 0 or above. Parts left of column 3 play
                                                            // sequence 12, and the phase ends when every part
                                                            // has x below 0
                                                            for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                tryOccupy(Math.max(0, part.x), part.y, -1);
                                                                tryOccupy(Math.max(0, part.x), part.y - 1, -1);
                                                                part.x--;
                                                                if (part.x < 3) {
                                                                    part.animation.playSequence(12, 0);
                                                                    part.animation.loopFrame = part.animation.frameCount - 1;
                                                                }
                                                                part.animation.advance();
                                                                if (part.x >= 0) {
                                                                    allGone = false;
                                                                }
                                                                int column = Math.max(0, part.x);
                                                                if (partIndex > 0 && part.x < mapWidth) {
                                                                    grid[column][part.y - 1] = 91;
                                                                    grid[column][part.y] = 91;
                                                                    continue;
                                                                }
                                                                if (partIndex == 0) {
                                                                    grid[column][part.y] = 90;
                                                                    grid[column][part.y - 1] = 90;
                                                                }
                                                            }
                                                            Creature lastPart = (Creature) bossParts.lastElement();
                                                            int column = Math.max(0, lastPart.x + 1);
                                                            if (lastPart.x < mapWidth - 1) {
                                                                grid[column][lastPart.y - 1] = 0;
                                                                grid[column][lastPart.y] = 0;
                                                            }
                                                            if (allGone) {
                                                                bossPhase++;
                                                            }
                                                            break;
                                                        }
                                                    case 4:
                                                        {
                                                            // parts are lined up at the right edge for the next
                                                            // pass: the head at mapWidth - 1 and part i at
                                                            // mapWidth + i - 2. With mapWidth 12 the head and
                                                            // part 1 are at 11, part 2 at 12 and part 3 at 13,
                                                            // off the map until they slide in
                                                            bossRow = -1;
                                                            ((Creature) bossParts.elementAt(0)).x = mapWidth - 1;
                                                            int partIndex = bossParts.size();
                                                            while (--partIndex >= 1) {
                                                                ((Creature) bossParts.elementAt(partIndex)).x = mapWidth + partIndex - 2;
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                bossAnimation.advance();
                                                Snake playerSnake = (Snake) snakes.elementAt(0);
                                                // marker rules as for difficulty 0, with parts of
                                                // kind 91 in place of the boss and markers only in
                                                // boss phase 2
                                                if (playerSnake.phase != 2 && playerSnake.phase != 1) {
                                                    for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                        Creature part = (Creature) bossParts.elementAt(partIndex);
                                                        if (part.kind == 91 && part.hasOverlay) {
                                                            part.detachOverlay();
                                                        }
                                                    }
                                                    for (int itemIndex = effects.size() - 1; itemIndex >= 0; itemIndex--) {
                                                        Creature item = (Creature) effects.elementAt(itemIndex);
                                                        if (powerTimer > 0) {
                                                            if (item.kind == 8 && !item.hasOverlay) {
                                                                item.attachOverlay(new Animation(markerAnimations));
                                                                item.overlay.setSequence(animTable[35][0]);
                                                                continue;
                                                            }
                                                            if (item.kind == 13 && item.hasOverlay) {
                                                                item.detachOverlay();
                                                            }
                                                            continue;
                                                        }
                                                        if (item.kind == 13 && !item.hasOverlay) {
                                                            item.attachOverlay(new Animation(markerAnimations));
                                                            item.overlay.setSequence(animTable[35][0]);
                                                            continue;
                                                        }
                                                        if (item.kind == 8 && item.hasOverlay) {
                                                            item.detachOverlay();
                                                        }
                                                    }
                                                } else {
                                                    for (int itemIndex = effects.size() - 1; itemIndex >= 0; itemIndex--) {
                                                        Creature item = (Creature) effects.elementAt(itemIndex);
                                                        if (item.hasOverlay) {
                                                            item.detachOverlay();
                                                        }
                                                    }
                                                    for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                        Creature part = (Creature) bossParts.elementAt(partIndex);
                                                        if (part.kind == 91 && !part.hasOverlay && bossPhase == 2) {
                                                            part.attachOverlay(new Animation(markerAnimations));
                                                            part.overlay.setSequence(animTable[35][0]);
                                                            continue;
                                                        }
                                                        if (part.hasOverlay && bossPhase == 2) {
                                                            part.overlay.advance();
                                                            continue;
                                                        }
                                                        if (part.hasOverlay) {
                                                            part.detachOverlay();
                                                        }
                                                    }
                                                }
                                                if (bossHealth <= 0) {
                                                    completeLevel();
                                                }
                                                continue;
                                            }
                                        case 2:
                                            // computer-controlled snakes steer towards the apple
                                            if (snakeIndex > 0) {
                                                // only snakes after the player are steered, and this
                                                // case runs no boss code; apples get their markers
                                                // on each step
                                                Snake aiSnake = snake;
                                                for (int itemIndex = effects.size() - 1; itemIndex >= 0; itemIndex--) {
                                                    Creature item = (Creature) effects.elementAt(itemIndex);
                                                    if (item.kind == 13 && !item.hasOverlay) {
                                                        item.attachOverlay(new Animation(markerAnimations));
                                                        item.overlay.setSequence(animTable[35][0]);
                                                    }
                                                }
                                                int aiX = aiSnake.cellX;
                                                int aiY = aiSnake.cellY;
                                                int heading = aiSnake.heading;
                                                // ahead and both side headings are checked one cell
                                                // out. For heading 0 the reverse side is heading 3
                                                // and the advance side heading 2, and likewise for
                                                // the other three cases
                                                boolean aheadBlocked = isPathBlocked(aiX, aiY, 1, heading);
                                                boolean reverseSideBlocked;
                                                switch (heading) {
                                                    case 0:
                                                        reverseSideBlocked = isPathBlocked(aiX, aiY, 1, 3);
                                                        break;
                                                    case 1:
                                                        reverseSideBlocked = isPathBlocked(aiX, aiY, 1, 2);
                                                        break;
                                                    case 2:
                                                        reverseSideBlocked = isPathBlocked(aiX, aiY, 1, 0);
                                                        break;
                                                    default:
                                                        reverseSideBlocked = isPathBlocked(aiX, aiY, 1, 1);
                                                        break;
                                                }
                                                boolean advanceSideBlocked;
                                                switch (heading) {
                                                    case 0:
                                                        advanceSideBlocked = isPathBlocked(aiX, aiY, 1, 2);
                                                        break;
                                                    case 1:
                                                        advanceSideBlocked = isPathBlocked(aiX, aiY, 1, 3);
                                                        break;
                                                    case 2:
                                                        advanceSideBlocked = isPathBlocked(aiX, aiY, 1, 1);
                                                        break;
                                                    default:
                                                        advanceSideBlocked = isPathBlocked(aiX, aiY, 1, 0);
                                                        break;
                                                }
                                                byte aheadDistance = 0;
                                                byte reverseSideDistance = 0;
                                                byte advanceSideDistance = 0;
                                                // the coverMap distance of the neighbour cell in
                                                // each of those directions, kept on the map; smaller
                                                // means closer to the newest apple
                                                switch (heading) {
                                                    case 0:
                                                        advanceSideDistance = coverMap[Math.max(0, aiX - 1)][aiY];
                                                        reverseSideDistance = coverMap[Math.min(aiX + 1, mapWidth - 1)][aiY];
                                                        aheadDistance = coverMap[aiX][Math.min(aiY + 1, mapHeight - 1)];
                                                        break;
                                                    case 1:
                                                        reverseSideDistance = coverMap[Math.max(0, aiX - 1)][aiY];
                                                        advanceSideDistance = coverMap[Math.min(aiX + 1, mapWidth - 1)][aiY];
                                                        aheadDistance = coverMap[aiX][Math.max(0, aiY - 1)];
                                                        break;
                                                    case 2:
                                                        reverseSideDistance = coverMap[aiX][Math.min(aiY + 1, mapHeight - 1)];
                                                        advanceSideDistance = coverMap[aiX][Math.max(0, aiY - 1)];
                                                        aheadDistance = coverMap[Math.max(0, aiX - 1)][aiY];
                                                        break;
                                                    case 3:
                                                        advanceSideDistance = coverMap[aiX][Math.min(aiY + 1, mapHeight - 1)];
                                                        reverseSideDistance = coverMap[aiX][Math.max(0, aiY - 1)];
                                                        aheadDistance = coverMap[Math.min(aiX + 1, mapWidth - 1)][aiY];
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // aiMode 1 wanders: it turns to the side chosen by
                                                // turnLeft when randomInt(100) exceeds 70 and that
                                                // side is open, then drops back to mode 0, and
                                                // otherwise keeps going straight while the cell
                                                // ahead is free
                                                if (aiMode == 1) {
                                                    boolean wantsTurn = randomInt(100) > 70;
                                                    if (turnLeft) {
                                                        if (wantsTurn && !advanceSideBlocked) {
                                                            advanceRotation(aiSnake);
                                                            aiMode = 0;
                                                        }
                                                    } else if (!turnLeft && wantsTurn && !reverseSideBlocked) {
                                                        reverseRotation(aiSnake);
                                                        aiMode = 0;
                                                    }
                                                    if (!aheadBlocked) {
                                                        continue;
                                                    }
                                                }
                                                // aiMode 0 turns only towards a side strictly closer
                                                // to the apple than both other options; on a tie it
                                                // keeps its heading
                                                if (aiMode == 0) {
                                                    if (reverseSideDistance < advanceSideDistance && reverseSideDistance < aheadDistance && !reverseSideBlocked) {
                                                        reverseRotation(aiSnake);
                                                        continue;
                                                    }
                                                    if (advanceSideDistance < reverseSideDistance && advanceSideDistance < aheadDistance && !advanceSideBlocked) {
                                                        advanceRotation(aiSnake);
                                                        continue;
                                                    }
                                                }
                                                // with the way ahead blocked and both sides open,
                                                // aiMode is drawn again and one side is marked
                                                // blocked according to directionForward, so the turn
                                                // below goes to the other side. With one side open
                                                // that side is taken; with none open the heading
                                                // stays
                                                if (aheadBlocked && aheadBlocked) {
                                                    if (!reverseSideBlocked && !advanceSideBlocked) {
                                                        if (randomInt(2) > 0) {
                                                            aiMode = 0;
                                                        } else {
                                                            aiMode = 1;
                                                        }
                                                        if (randomInt(2) > 0) {
                                                            if (directionForward) {
                                                                reverseSideBlocked = true;
                                                                turnLeft = true;
                                                            } else {
                                                                advanceSideBlocked = true;
                                                                turnLeft = false;
                                                            }
                                                        } else if (directionForward) {
                                                            reverseSideBlocked = true;
                                                            turnLeft = true;
                                                        } else {
                                                            advanceSideBlocked = true;
                                                            turnLeft = false;
                                                        }
                                                    }
                                                    if (!reverseSideBlocked) {
                                                        reverseRotation(aiSnake);
                                                        continue;
                                                    }
                                                    if (!advanceSideBlocked) {
                                                        advanceRotation(aiSnake);
                                                    }
                                                }
                                            }
                                            continue;
                                        case 3:
                                            {
                                                // difficulty 3 cycles phases 1 to 3 after the first
                                                // pass; bossLeaving sends any phase except 0 to
                                                // phase 4
                                                if (bossPhase > 3) {
                                                    bossPhase = 1;
                                                }
                                                if (bossLeaving && bossPhase != 0) {
                                                    bossPhase = 4;
                                                }
                                                // the part acting as boss is picked by remaining
                                                // health: with bossHealth 3 it is part 2. bossParts
                                                // must therefore hold at least bossHealth parts
                                                // whenever phase 4 runs
                                                int bossIndex = bossHealth - 1;
                                                int partIndex = bossParts.size();
                                                // parts after the first bonusSpawns.length (4) count
                                                // down once stalled and then become an obstacle
                                                // (grid 17, tile 14) with a short shake. The scan
                                                // from the end stops at the first part among the
                                                // first four or the first one not stalled
                                                while (--partIndex >= 0) {
                                                    Creature part = (Creature) bossParts.elementAt(partIndex);
                                                    if (partIndex < bonusSpawns.length || !part.stalled) {
                                                        break;
                                                    }
                                                    if (part.timer <= 0) {
                                                        tryOccupy(part.x, part.y, -1);
                                                        shakeScreen(200, 2);
                                                        addTile(15, part.x, part.y, (byte[]) null);
                                                        grid[part.x][part.y] = 17;
                                                        addTile(14, part.x, part.y, (byte[]) null);
                                                        bossParts.removeElementAt(partIndex);
                                                        continue;
                                                    }
                                                    part.timer--;
                                                    part.animation.advance();
                                                }
                                                // phase 0 waits for the boss animation to end before
                                                // launching an attack; phase 2 stalls every part,
                                                // which starts the countdown above for the extra
                                                // ones; phase 3 launches another attack whenever no
                                                // extra parts remain
                                                switch (bossPhase) {
                                                    case 0:
                                                        {
                                                            bossPhaseTimer = 3000;
                                                            for (int index = bossParts.size() - 1; index >= 0; index--) {
                                                                Creature part = (Creature) bossParts.elementAt(index);
                                                                if (index == bossIndex) {
                                                                    if (part.animation.frame >= part.animation.frameCount - 1) {
                                                                        part.animation.setSequence(1);
                                                                        launchBossAttack();
                                                                        bossPhase++;
                                                                    }
                                                                    part.animation.advance();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    case 1:
                                                        {
                                                            for (int index = bossParts.size() - 1; index >= 0; index--) {
                                                                Creature part = (Creature) bossParts.elementAt(index);
                                                                if (index == bossIndex) {
                                                                    part.animation.advance();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    case 2:
                                                        {
                                                            for (int index = bossParts.size() - 1; index >= 0; index--) {
                                                                Creature part = (Creature) bossParts.elementAt(index);
                                                                part.stalled = true;
                                                                if (index == bossIndex) {
                                                                    part.animation.advance();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    case 3:
                                                        {
                                                            if (bossParts.size() <= bonusSpawns.length) {
                                                                launchBossAttack();
                                                            }
                                                            for (int index = bossParts.size() - 1; index >= 0; index--) {
                                                                Creature part = (Creature) bossParts.elementAt(index);
                                                                if (index == bossIndex) {
                                                                    part.animation.advance();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    // phase 4 switches from sequence 1 to sequence 3 and
                                                    // plays it once; at its end one health is taken and
                                                    // the cycle restarts at phase 0
                                                    case 4:
                                                        {
                                                            bossPhaseTimer = 3000;
                                                            Creature boss = (Creature) bossParts.elementAt(bossIndex);
                                                            if (boss.animation.sequence == 1) {
                                                                boss.animation.setSequence(3);
                                                                break;
                                                            }
                                                            if (boss.animation.sequence == 3) {
                                                                if (boss.animation.frame >= boss.animation.frameCount - 1) {
                                                                    bossHealth--;
                                                                    bossPhase = 0;
                                                                    bossLeaving = false;
                                                                    break;
                                                                }
                                                                boss.animation.advance();
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                // while any kind 9 item exists it is the one marked
                                                // and apples lose their markers; otherwise apples
                                                // are marked
                                                boolean hasSpecial = false;
                                                for (int itemIndex = effects.size() - 1; itemIndex >= 0; itemIndex--) {
                                                    Creature item = (Creature) effects.elementAt(itemIndex);
                                                    if (item.kind == 9) {
                                                        hasSpecial = true;
                                                        break;
                                                    }
                                                }
                                                for (int itemIndex = effects.size() - 1; itemIndex >= 0; itemIndex--) {
                                                    Creature item = (Creature) effects.elementAt(itemIndex);
                                                    if (hasSpecial) {
                                                        if (item.kind == 9 && !item.hasOverlay) {
                                                            item.attachOverlay(new Animation(markerAnimations));
                                                            item.overlay.setSequence(animTable[35][0]);
                                                            continue;
                                                        }
                                                        if (item.kind == 13 && item.hasOverlay) {
                                                            item.detachOverlay();
                                                            continue;
                                                        }
                                                        if (item.kind == 9 && item.hasOverlay) {
                                                            item.overlay.advance();
                                                        }
                                                        continue;
                                                    }
                                                    if (item.kind == 13) {
                                                        if (!item.hasOverlay) {
                                                            item.attachOverlay(new Animation(markerAnimations));
                                                            item.overlay.setSequence(animTable[35][0]);
                                                            continue;
                                                        }
                                                        item.overlay.advance();
                                                    }
                                                }
                                                if (bossHealth <= 0) {
                                                    completeLevel();
                                                }
                                                continue;
                                            }
                                        default:
                                            continue;
                                    }
                                }
                                // once long enough, the exit appears
                                if (path.size() >= targetLengths[difficulty] && !debugMode) {
                                    // the exit cell is cleared first when it holds an item. The
                                    // switch tests value - 3, so grid values 11, 12, 16, 17 and 36
                                    // are removed through clearCell. This runs for any snake at
                                    // the target length on every cell step
                                    switch (grid[exitX][exitY] - 3) {
                                        case 8:
                                        case 9:
                                        case 13:
                                        case 14:
                                        case 33:
                                            clearCell(exitX, exitY, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                    // only the player places the exit, once, and only while no
                                    // snake body (grid value 1) lies on that cell; otherwise it is
                                    // tried again on a later step. Placing it queues ten more
                                    // apples
                                    if (snakeIndex == 0 && !exitPlaced && grid[exitX][exitY] != 1) {
                                        pendingFood += 10;
                                        addTile(26, exitX, exitY, (byte[]) null);
                                        grid[exitX][exitY] = 29;
                                        exitPlaced = true;
                                    }
                                }
                            }
                        }
                        // the shake offset is drawn again each frame while shakeTimer is positive
                        shakeTimer -= elapsed;
                        if (shakeTimer > 0) {
                            shakeX = randomInt(shakeStrength);
                            shakeY = randomInt(shakeStrength);
                        } else {
                            shakeX = 0;
                            shakeY = 0;
                        }
                    }
                    break;
                }
            // states 1, 2 and 4 wait for fire (0x10) or any pending key and then resume play;
            // nextState is applied at the start of the next tick
            case 1:
            case 2:
            case 4:
                if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey == -1) {
                    break;
                }
                ready = true;
                nextState = 0;
                refreshScreen();
                return 0;
            // state 3: fire or pendingKey 23 reloads the level and resumes play; pendingKey 13
            // leaves through state 1, releases resources and returns 5
            case 3:
                if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey != 23) {
                    if (pendingKey == 13) {
                        nextState = 1;
                        dispatchAction();
                        dirty = true;
                        releaseResources();
                        return 5;
                    }
                    break;
                }
                ready = true;
                loadLevel(true);
                nextState = 0;
                refreshScreen();
                return 0;
            // state 5 leaves on any key, sets finished and returns 3
            case 5:
                if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey == -1) {
                    break;
                }
                nextState = 1;
                dispatchAction();
                dirty = true;
                releaseResources();
                refreshScreen();
                finished = true;
                return 3;
            // in a bonus stage state 6 moves on to state 9 without waiting for a key
            case 6:
                {
                    if (!bonusStage && (keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey == -1) {
                        break;
                    }
                    nextState = 9;
                    refreshScreen();
                    break;
                }
            // state 7 leads to state 4 on any key
            case 7:
                {
                    if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey == -1) {
                        break;
                    }
                    nextState = 4;
                    refreshScreen();
                    break;
                }
            // state 8 leaves through state 1 on any key and returns 4
            case 8:
                {
                    if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey == -1) {
                        break;
                    }
                    nextState = 1;
                    dispatchAction();
                    dirty = true;
                    releaseResources();
                    refreshScreen();
                    return 4;
                }
            // state 9 waits for a key unless this is a bonus stage or stageProgress equals
            // stageGoals[difficulty]
            case 9:
                if (!bonusStage && (keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey == -1
                        && stageProgress != stageGoals[difficulty]) {
                    break;
                }
                // once subLevel has run through stageLengths[currentLevel], play moves to the next
                // level; otherwise the next stage of the same level follows through state 4
                if (subLevel >= stageLengths[currentLevel].length) {
                    subLevel = 0;
                    // reaching the level just below unlockedLevels clamps currentLevel to the last
                    // level and unlockedLevels to getLevelCount() + 1. With both at their limits
                    // the game goes to state 8 and returns without refreshScreen: with 10 levels
                    // and unlockedLevels 11, finishing level 9 makes currentLevel 10, which is
                    // clamped back to 9, and leads to state 8
                    if (++currentLevel == unlockedLevels - 1) {
                        currentLevel = Math.min(getLevelCount() - 1, currentLevel);
                        unlockedLevels = Math.min(getLevelCount() + 1, unlockedLevels);
                        if (currentLevel == getLevelCount() - 1 && unlockedLevels == getLevelCount() + 1) {
                            nextState = 8;
                            return 0;
                        }
                    }
                    nextState = 5;
                } else {
                    nextState = 4;
                }
                refreshScreen();
                break;
            default:
                break;
        }
        return 0;
    }
}
