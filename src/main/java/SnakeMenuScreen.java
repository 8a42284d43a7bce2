/*
 * Acts as the callback object for the game's menu screens. Each public method gets a numeric
 * screen, menu or command id from its caller and switches on it to run timers, draw backgrounds
 * and frames, route keys, fill menus and apply chosen commands. update and onKey drive the
 * per-screen state, and paint draws from that same state: the static AdLinks link-browser fields,
 * the TrialController in gameState, the MenuManager panel, and the popup menu shown after the key
 * sequence. onMenuOpened records the opened menu in currentMenu and picks the music track.
 * onCommand later reads the selection from currentMenu, so a menu must have been opened before its
 * commands arrive. Settings (option, volume, sound flag) are loaded in the constructor and written
 * back by saveSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SnakeMenuScreen {
    /**
     * MenuManager panel that owns screens 30, 35-37 and 42: update ticks it, paint and onKey
     * forward to it, and onTrigger passes load steps to it.
     */
    private MenuManager menuPanel;
    private MainMidlet midlet;
    private ShadowFont normalStyle;
    private ShadowFont highlightStyle;
    /**
     * The focused style handed to the constructor, kept as the fallback for focusStyle when onLoad
     * cannot build its own ShadowFont.
     */
    private ShadowFont defaultStyle;
    private ShadowFont focusStyle;
    private Image titleImage;
    private Image backgroundImage;
    /**
     * Set true when screen 30 opens and false when menus 0, 4, 10 or 20 open; while it is false,
     * every update call requests a repaint.
     */
    private boolean menuLocked;
    private int idleTimeout = 3000;
    /**
     * Starts at idleTimeout (3000 ms), which works because idleTimeout is declared and initialised
     * first; onMenuOpened resets it to 5000 for screen 23, and update counts it down on screens 22
     * and 23.
     */
    private int idleTimer = this.idleTimeout;
    /**
     * Set by a select key on screens 22 or 23; update clears it when screen 22 consumes it but
     * leaves it set on screen 23.
     */
    private boolean skipSplash;
    private Menu currentMenu;
    /**
     * Static copy of the last screen id passed to onMenuOpened, readable without an instance
     * through getLastScreen.
     */
    private static int lastScreen;
    
    private TileMap tileMap;
    private Image centerImage;
    /**
     * Filled in onLoad group 0 in the order of borderImageIds; paintBorderBox uses indices 1, 3, 5
     * and 7 for the edges and 0, 2, 4 and 6 for the corners.
     */
    private Image[] borderImages = new Image[8];
    private static final int[] borderImageIds = new int[] {
        458753, 458757, 458754, 458758,
        458756, 458759, 458755, 458760
    };
    /**
     * True once onLoad group 0 has loaded the border images and false again after onUnload group
     * 0; getAnchorFlags returns 0 for item 0 while it is true and 1 otherwise.
     */
    private boolean hasImages;
    private ShadowFont hintStyle;
    /**
     * Screen left most recently, saved by onMenuOpened and checked by updateMusic to keep music
     * untouched after a URL was opened from screen 26.
     */
    private int previousScreen;
    
    /**
     * True when platform property 5 exists; on screen 0 it gates slots 1 and 8, which then split
     * on soundEnabled.
     */
    private boolean hasMoreGames;
    private boolean urlOpened;
    /**
     * -1 means no option chosen yet, which isFlagSet(43) reports; commands 29 and 33 set it from
     * the current menu selection and it is stored as byte 0 of the settings record.
     */
    private int selectedOption = -1;
    /**
     * Read once in the constructor from gameState.handleKey(2); reported as flag 44 and required
     * before onLoad group 3 builds the trial screens.
     */
    private boolean levelUnlocked;
    
    private static final int MODE_DEMO = 4;
    private static final int MODE_RELEASE = 2;
    
    /**
     * Equals gameState.active after construction and is replaced by whether gameState.update
     * returned 4; getMenuText uses it to swap the first label of menu 3.
     */
    private boolean modeFlag = false;
    private boolean helpEnabled;
    
    /**
     * Track last passed to playSound, or -1 when none; updateMusic compares against it so the same
     * track is not restarted.
     */
    private int currentTrack = -1;
    private int selectedLevel;
    private boolean soundEnabled;
    private static final int[] secretCode;
    /**
     * Ring buffer of recent key chars on screen 0, created lazily with secretCode's length;
     * keyHistoryIndex counts every key written, so index % length is the next slot.
     */
    private int[] keyHistory;
    private int keyHistoryIndex;
    /**
     * True when the level chosen by command 5 was the highest unlocked one; with selectedLevel it
     * decides which entry the level list reopens on.
     */
    private boolean isLastLevel;
    
    /**
     * Selection on the current menu saved by commands 3 and 4 before the panel restarts;
     * onMenuOpened restores it on menu 0 and then clears it to -1.
     */
    private int savedSelection = -1;
    /**
     * Popup built after the key sequence matches; update counts popupTimer down and closes the
     * popup when it reaches zero, and paintMenu draws it over menu 0 until then.
     */
    private Menu popupMenu;
    private int popupTimer;
    
    /**
     * Trial controller from the platform; it drives screens 27-29, 32 and 33 and supplies the
     * first label and slot 0 of menu 0.
     */
    private TrialController gameState;
    
    /**
     * Builds the fonts and the menu panel, reads platform properties and the trial state, and
     * restores saved settings, which take precedence over the option defaults.
     */
    public SnakeMenuScreen(MainMidlet myMIDlet, ShadowFont styleNormal, ShadowFont styleFocused) {
        this.midlet = myMIDlet;
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // If a ShadowFont constructor throws IOException the exception is ignored and that style
        // field stays null before being handed to MenuManager.
        try {
            this.normalStyle = new ShadowFont(font, 15596765, 6894605);
            this.highlightStyle = new ShadowFont(font, 16772608, 10048938);
        }
        catch (IOException e) {}
        this.menuPanel = new MenuManager(this.normalStyle, styleNormal, this.highlightStyle, this);
        this.defaultStyle = styleFocused;
        this.hasMoreGames = Platform.getProperty(5) != null;
        this.helpEnabled = Platform.getProperty(23) != null;
        
        gameState = Platform.getTrialController();
        // Comparing the chosen mode against MODE_DEMO makes modeFlag equal to gameState.active.
        modeFlag = (gameState.active ?  MODE_DEMO : MODE_RELEASE) == MODE_DEMO;
        levelUnlocked = gameState.handleKey(2);
        
        try {
            hintStyle = new ShadowFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        }
        catch (IOException ex) {}
        
        currentTrack = -1;
        tileMap = new TileMap(new TileLayer(917534, true));
        byte[] data;
        // Default option choice: property 7 picks the platform's default option, otherwise a list
        // with exactly one option selects index 0, otherwise it stays -1; a saved record below
        // replaces either result.
        if (Platform.getProperty(7) != null) {
            selectedOption = Platform.getDefaultOption();
        } else if (Platform.getOptions().length == 1) {
            selectedOption = 0;
        }
        // Record layout as written by saveSettings: byte 0 is the option index, byte 1 the volume,
        // byte 3 the sound flag (1 means on); byte 2 is not read here.
        if ((data = Platform.loadRecord("settings")) != null) {
            this.selectedOption = data[0];
            this.midlet.setOption(this.selectedOption);
            Platform.setVolume(data[1]);
            
            this.soundEnabled = data[3] == 1;
        }
    }
    
    /**
     * Resets currentTrack so the next updateMusic call starts its track again, and arms
     * pendingBack when soft key 1 or 3 reports 9.
     */
    public void onShow() {
        currentTrack = -1;
        if (Platform.getSoftKey(1) == 9 || Platform.getSoftKey(3) == 9) {
            pendingBack = true;
        }
    }
    
    private boolean skipUpdate;
    
    /**
     * Per-tick step for the current screen. It returns 0 when the tick was skipped and -1 when
     * nothing happened; the other values (-2, -3, 6, 8, 9) come from the splash timers, the link
     * browser, the trial controller or the panel, as chosen in the cases below.
     */
    public int update(int screenId, int deltaTimeMS) {
        if (!menuLocked) {
            AppState.needsRepaint = true;
        }
        
        // skipNextUpdate sets this to drop one whole tick; the repaint request above has already
        // been made, but no timer advances, including popupTimer.
        if(skipUpdate) {
            skipUpdate = false;
            return 0;
        }
        
        // pendingBack is cleared on the first tick whatever the screen, and turns into result 6
        // only when that tick is for screen 30.
        if (pendingBack) {
            pendingBack = false;
            if (screenId == 30) {
                return 6;
            }
        }
        switch (screenId) {
            case 22:
                if (skipSplash) {
                    skipSplash = false;
                    return -2;
                }
                // Example: from the initial 3000 ms, ticks of 50 ms give -2 on the 61st tick, when
                // idleTimer first drops below zero.
                idleTimer -= deltaTimeMS;
                if (idleTimer < 0) {
                    return -2;
                }
                break;
            case 23:
                if (skipSplash) {
                    return -2;
                }
                idleTimer -= deltaTimeMS;
                if (idleTimer < 0) {
                    return -2;
                }
                break;
            case 24:
            case 25:
            case 26:
            case 31:
            case 34: {
                AppState.needsRepaint = true;
                // elapsedTime keeps growing while any link-browser screen is up; paint uses it to
                // animate the arrows.
                AdLinks.elapsedTime += deltaTimeMS;
                int outcome = 0;
                // With no links at all the flow ends at once with outcome 2 and the cleanup below
                // runs.
                if (AdLinks.links.length == 0) {
                    outcome = 2;
                }
                else {
                    Menu menu = null;
                    // status picks which screen should be showing: an index into adMenus, -1 for
                    // the exit screen, -2 for help.
                    if (AdLinks.status >= 0) {
                        menu = AdLinks.adMenus[AdLinks.status];
                    } else if (AdLinks.status == -1) {
                        menu = AdLinks.exitScreen;
                    } else if (AdLinks.status == -2) {
                        menu = AdLinks.helpScreen;
                    }
                    // When the open screen still matches status its update result is handled; when
                    // status has changed (by a key in onKey or by the branches here) the else
                    // branch opens the new screen on the next tick.
                    if (AdLinks.currentScreen != null && AdLinks.currentScreen == menu) {
                        int[] result;
                        if ((result = AdLinks.currentScreen.update(deltaTimeMS)) != null) {
                            // A negative selection means the exit or help screen is up: from help
                            // (-2) the saved helpReturnIndex restores the link list, from the exit
                            // screen the flow ends.
                            if (AdLinks.selected < 0) {
                                if (AdLinks.selected == -2) {
                                    AdLinks.status = AdLinks.helpReturnIndex;
                                }
                                else {
                                    outcome = 2;
                                }
                            }
                            else if (result[1] == AdLinks.openCommand) {
                                // A "nolink" entry opens the help screen and remembers the current
                                // link in helpReturnIndex so closing help returns to it.
                                if ((AdLinks.url = AdLinks.links[AdLinks.selected]).equals("nolink")) {
                                    AdLinks.helpReturnIndex = AdLinks.selected;
                                    AdLinks.status = -2;
                                }
                                else {
                                    // outcome ends as 1 when the URL opened and 2 when the flow was
                                    // abandoned; a failed open sets status -1 so the exit screen
                                    // shows and outcome stays 0.
                                    outcome = (MainMidlet.openUrl(AdLinks.url) ? 1 : 0);
                                    if (outcome == 0) {
                                        AdLinks.status = -1;
                                    }
                                }
                            }
                            else {
                                outcome = 2;
                            }
                        }
                    }
                    else {
                        // selected mirrors status for the screen just opened, so paint and onKey
                        // can tell whether a link page or the exit or help screen is showing.
                        AdLinks.selected = AdLinks.status;
                        (AdLinks.currentScreen = menu).open();
                    }
                    // Any final outcome releases the platform resources and drops every AdLinks
                    // screen and icon, and selected and status go back to 0 for the next visit.
                    if (outcome != 0) {
                        AdLinks.selected = 0;
                        AdLinks.status = 0;
                        Platform.releaseResources();
                        AdLinks.currentScreen = null;
                        AdLinks.adMenus = null;
                        AdLinks.exitScreen = null;
                        AdLinks.helpScreen = null;
                        AdLinks.leftIcon = null;
                        AdLinks.rightIcon = null;
                    }
                }
                if (outcome != 0) {
                    // urlOpened records that a URL was opened; onMenuOpened and updateMusic then
                    // leave music alone on screen 26.
                    urlOpened = (outcome == 1);
                    return -3;
                }
                break;
            }
            case 27:
            case 28:
            case 29:
            case 32:
            case 33: {
                int n;
                // A non-zero result ends the trial screen; 4 turns modeFlag on and any other value
                // turns it off, and screen 29 returns -3 while the others return -2.
                if ((n = gameState.update(deltaTimeMS)) != 0) {
                    modeFlag = n == 4;
                    if (screenId == 29) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 30:
            case 42: {
                int action;
                // Panel actions map to results: 1 gives 6, 5 gives 8, 3 or 4 give 9, 2 gives -2;
                // any other action falls through to the popup timer.
                if ((action = this.menuPanel.tick(deltaTimeMS)) == 1) {
                    return 6;
                }
                else if (action == 5) {
                    return 8;
                }
                else if (action == 3 || action == 4) {
                    return 9;
                }
                else if (action == 2) {
                    return -2;
                }
                break;
            }
        }
        // Only ticks that reach the end of the switch count the popup down; ticks that return
        // early leave popupTimer unchanged.
        if (popupTimer > 0) {
            popupTimer -= deltaTimeMS;
            if (popupTimer <= 0) {
                if (popupMenu != null) {
                    popupMenu.close();
                    popupMenu = null;
                }
            }
        }
        return -1;
    }
    
    /**
     * Draws the screen for screenId; the link-browser and trial screens paint the menu frame of
     * currentMenu first and then their own overlay on top.
     */
    public void paint(int screenId, Graphics g) {
        int bounce;
        int offsetX;
        switch (screenId) {
            case 22: {
                g.setColor(16777215);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                g.drawImage(titleImage, Platform.getWidth() >> 1, Platform.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 23: {
                g.setColor(33430);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                g.drawImage(backgroundImage, Platform.getWidth() >> 1, Platform.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 24:
            case 25:
            case 26:
            case 31:
            case 34:
                paintCurrentMenu(g);
                // A negative selection means the exit (-1) or help (-2) screen is up, and only
                // that one is drawn.
                if (AdLinks.selected < 0) {
                    if (AdLinks.selected == -1) {
                        AdLinks.exitScreen.paint(g, 0, 0);
                    }
                    if (AdLinks.selected == -2) {
                        AdLinks.helpScreen.paint(g, 0, 0);
                    }
                    break;
                }
                if (AdLinks.currentScreen != null) {
                    offsetX = 0;
                    // With more than one active link the page is shifted right by the right icon's
                    // width plus 5 pixels to leave room for the arrows.
                    if (AdLinks.activeCount > 1) {
                        offsetX = AdLinks.rightIcon.getWidth() + 5;
                    }
                    AdLinks.currentScreen.paint(g, offsetX, 0);
                    if (AdLinks.selected > -1 && AdLinks.activeCount > 1) {
                        // The arrows bounce by 0 to 4 pixels, one step every 120 ms, using the
                        // elapsed time summed in AdLinks.elapsedTime.
                        bounce = AdLinks.elapsedTime / 120 % 5;
                        g.drawImage(AdLinks.leftIcon, 5 - bounce, Platform.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                        g.drawImage(AdLinks.rightIcon, Platform.getWidth() - 5 + bounce, Platform.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
                    }
                }
                break;
            case 27:
            case 28:
            case 29:
            case 32:
            case 33: {
                paintCurrentMenu(g);
                // The trial screen is drawn only while the controller is active and has a screen
                // built.
                if (gameState.active) {
                    if(gameState.screen != null) {
                        gameState.screen.paint(g, 0, 0);
                    }
                }
                break;
            }
            case 30: {
                this.menuPanel.paint(g);
                break;
            }
            // Screens 35-38 get a flat fill; screens 39-42 draw nothing here.
            case 35:
            case 36:
            case 37:
            case 38: {
                g.setColor(0);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                break;
            }
            case 39:
            case 42:
                break;
            case 40:
            case 41:
                break;
        }
    }

    /**
     * Called when a menu opens: sets the initial selection for some menus, saves settings when
     * leaving a settings screen, updates the music and records the menu as currentMenu, which
     * onCommand and paintCurrentMenu read.
     */
    public void onMenuOpened(int fromScreen, int screenId, Menu menu) {
        switch (screenId) {
            case 0: {
                menuLocked = false;
                // Coming back to the main menu from screen 26 selects item 8; otherwise a
                // selection saved by command 3 or 4 is restored once.
                if (fromScreen == 26) {
                    menu.setSelected(8);
                }
                else if (screenId == 0 && savedSelection != -1) {
                    menu.setSelected(savedSelection);
                    savedSelection = -1;
                }
                break;
            }
            case 4:
            case 10:
            case 20: {
                menuLocked = false;
                break;
            }
            case 17:
            case 42: {
                // The level list reopens on the saved level only if MenuManager.finished is set and
                // that level was not the newest; otherwise it selects the highest unlocked level,
                // capped at the level count.
                if (!isLastLevel && MenuManager.finished) {
                    menu.setSelected(selectedLevel);
                } else {
                    // Example: with 5 unlocked levels and a step limit of 10, entry 4 is selected;
                    // with 12 unlocked it is capped at 9.
                    menu.setSelected(Math.min(MenuManager.unlockedLevels - 1, MenuManager.getStepLimit() - 1));
                }
                MenuManager.finished = false;
                break;
            }
            case 23: {
                this.idleTimer = 5000;
                break;
            }
            case 30: {
                menuLocked = true;
                break;
            }
            case 38: {
                AppState.current.completed = true;
                break;
            }
        }
        // Leaving any of the settings screens 4, 10 or 20 writes the settings record.
        if (fromScreen == 4 || fromScreen == 10 || fromScreen == 20) {
            saveSettings();
        }
        previousScreen = fromScreen;
        // Music is updated from onMenuOpened unless a URL was opened and the screen left is 26.
        if (!urlOpened || fromScreen != 26) {
            updateMusic(screenId);
        }
        // currentMenu is replaced only after updateMusic, so the music choice depends on screenId
        // and previousScreen, not on the menu object.
        currentMenu = menu;
        lastScreen = screenId;
    }
    
    /**
     * Routes a key event for screenId. Every event first refreshes the music, then the
     * screen-specific handler runs.
     */
    public void onKey(int screenId, int keyCode, int eventType) {
        this.updateMusic(screenId);
        
        int key = Platform.getKeyChar(keyCode);
        // A key counts as select for a press event (type 0) with key char 53, or for a type 3
        // event whose command type is 0.
        boolean selected = (eventType == 0 && key == 53) || (eventType == 3 && Platform.getCommandType(keyCode) == 0);
        switch (screenId) {
            case 0: {
                // The key-sequence check runs only for press events and only when platform
                // property 16 exists.
                if (eventType != 0 || Platform.getProperty(16) == null) {
                    break;
                }

                // Each key is written at keyHistoryIndex % length, and the comparison starts one
                // slot later, at the oldest entry, and walks forward. Example with 10 entries: the
                // 10th key lands in slot 9, comparison runs slots 0 to 9 against secretCode[0] to
                // [9], so the last 10 keys must match in order.
                if (this.keyHistory == null) {
                    this.keyHistory = new int[SnakeMenuScreen.secretCode.length];
                }
                this.keyHistory[this.keyHistoryIndex % this.keyHistory.length] = key;
                boolean wrongCode = false;
                int i = 0;
                while (i < SnakeMenuScreen.secretCode.length && !wrongCode) {
                    if (this.keyHistory[(this.keyHistoryIndex + i + 1) % this.keyHistory.length] != SnakeMenuScreen.secretCode[i]) {
                        wrongCode = true;
                    } else {
                        ++i;
                    }
                }
                if (!wrongCode) {
                    MenuManager.enableSkip();
                    // The popup is three quarters of the screen, minus the soft-key bar in height,
                    // centred. Example: 240x320 with a 20-pixel soft-key bar gives w 180, h 220, x
                    // 30, y 50.
                    int w = Platform.getWidth() - (Platform.getWidth() >> 2);
                    int h = Platform.getHeight() - (Platform.getHeight() >> 2);
                    h -= Platform.getSoftKeyHeight();
                    int x = (Platform.getWidth() - w) / 2;
                    int y = (Platform.getHeight() - h) / 2;
                    this.popupTimer = 2000;
                    (this.popupMenu = new Menu()).init(1, 1, 3);
                    this.popupMenu.setItem(0, 1, Platform.getText(21), (Image[]) null, -1);
                    this.popupMenu.setItemSize(1, 0);
                    this.popupMenu.setStyle(4);
                    this.popupMenu.setBounds(x, y, w, h);
                }
                // Incremented after the check so the next key goes in the slot after this one,
                // overwriting the oldest entry once the buffer is full.
                ++this.keyHistoryIndex;
                break;
            }
            case 8: {
                if (eventType != 0) {
                    break;
                }
                // On screen 8, key chars 50 and 56 apply the value of the option currently
                // selected in currentMenu.
                if (key == 50 || key == 56) {
                    int menuIndex = this.currentMenu.getSelected();
                    Platform.applyOptionValue(Platform.getOptions()[menuIndex][1]);
                    break;
                }
                break;
            }
            case 22:
            case 23:
            {
                if (selected) {
                    this.skipSplash = true;
                    break;
                }
                break;
            }
            case 24:
            case 25:
            case 26:
            case 31:
            case 34: {
                if (AdLinks.currentScreen == null) {
                    break;
                }
                // Key chars 52 and 54 step status backwards or forwards through adMenus with
                // wrap-around, but only while a link page is showing (selected >= 0).
                if (AdLinks.adMenus != null) {
                    int pressed = 0;
                    if (eventType == 0) {
                        pressed = Platform.getKeyChar(keyCode);
                    }
                    if (AdLinks.selected >= 0) {
                        if (pressed == 52) {
                            AdLinks.status--;
                            if (AdLinks.status < 0) {
                                AdLinks.status = AdLinks.adMenus.length - 1;
                            }
                        }
                        else if (pressed == 54) {
                            AdLinks.status++;
                            if (AdLinks.status > AdLinks.adMenus.length - 1) {
                                AdLinks.status = 0;
                            }
                        }
                    }
                }
                // The key is also passed to the open screen; a status change made above takes
                // effect on the next update, which finds the open screen no longer matches and
                // opens the new one.
                AdLinks.currentScreen.onKey(keyCode, eventType);
                break;
            }
            case 27:
            case 28:
            case 29:
            case 32:
            case 33: {
                // Keys reach the trial screen only while the controller is active and not
                // finished.
                if (gameState.active && !gameState.finished) {
                    if (gameState.screen != null) {
                        gameState.screen.onKey(keyCode, eventType);
                    }
                    break;
                }
                break;
            }
            case 30:
            case 35:
            case 36:
            case 37: {
                menuPanel.handleKey(keyCode, eventType);
                break;
            }
            case 39:
            case 42:
                break;
            case 40:
            case 41:
                break;
        }
    }
    
    /**
     * Answers the menu system's condition flags 43-55; flags 47 and 48 ask the trial controller,
     * and any id not listed is false.
     */
    public boolean isFlagSet(int flag) {
        switch (flag) {
            case 43:
                return selectedOption == -1;
            case 44:
                return levelUnlocked;
            case 45:
                return true;
            case 46:
                return false;
            case 47:
                return gameState.handleKey(3);
            case 48:
                return gameState.handleKey(5);
            case 49:
            case 50:
                return false;
            case 51:
            	return savedSelection == 2;
            case 52:
            case 53:
            case 54:
            case 55:
            	return false;
        }
    	
        return false;
    }

    /**
     * Menus with background style 4 or 5 get a plain full-screen fill; any other style gets the
     * tiled frame. The popup is drawn last so it sits over menu 0.
     */
    public final void paintMenu(int screenId, Graphics g, Menu menu) {
    	boolean fullScreen = (menu.getBackgroundStyle() == 4) || (menu.getBackgroundStyle() == 5);
    	
    	if (fullScreen) {
    		g.setColor(0xFFFFFF);
    		g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
		} else {
    		this.paintMenuFrame(g, menu);
		}
        
        menu.paint(g);
        
        if (screenId == 0 && popupMenu != null) {
            popupMenu.paint(g);
        }
    }

    /**
     * Draws the tiled frame for currentMenu; paintMenuFrame falls back to the full screen width at
     * 0,0 when it is null.
     */
    private void paintCurrentMenu(Graphics g) {
        paintMenuFrame(g, this.currentMenu);
    }
    
    /**
     * Fills the screen, then builds a frame from the frames of tileMap around the menu's bounds:
     * frames 6, 5 and 4 along the screen's bottom edge, frames 0, 1 and 2 along the menu's top,
     * and frame 3 tiled over the interior.
     */
    private void paintMenuFrame(Graphics g, Menu menu) {
        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();
        g.setColor(9430775);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        // 菜单面板
        int menuLeft = 0;
        int menuTop = 0;
        int menuWidth = screenWidth;
        if (menu != null) {
            menuLeft = menu.getX();
            menuTop = menu.getY();
            menuWidth = menu.getWidth();
        }
        int x = menuLeft;
        
        // The bottom row starts after frame 6's origin offset and ends before frame 4's origin
        // offset, with a clip so the repeated frame 5 tiles do not run past the right-hand piece.
        this.tileMap.setFrame(6);
        this.tileMap.paint(g, menuLeft, screenHeight);
        TileLayer bottomLeft = this.tileMap.getTile(0);
        x += bottomLeft.originX;
        int bottomY = screenHeight - this.tileMap.getTileHeight();
        this.tileMap.setFrame(4);
        this.tileMap.paint(g, menuLeft + menuWidth, screenHeight);
        int bottomEnd = menuLeft + menuWidth - this.tileMap.getTile(0).originX;
        g.setClip(0, 0, bottomEnd, screenHeight);
        this.tileMap.setFrame(5);
        while (x < bottomEnd) {
            this.tileMap.paint(g, x, screenHeight);
            x += this.tileMap.getTileWidth();
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The top row follows the same pattern: frame 0 at the left, frame 2 at the right end, and
        // frame 1 repeated between them by tile width.
        int topX = menuLeft;
        this.tileMap.setFrame(0);
        this.tileMap.paint(g, menuLeft, menuTop);
        topX += this.tileMap.getTileWidth();
        this.tileMap.setFrame(2);
        this.tileMap.paint(g, menuLeft + menuWidth, menuTop);
        int topEnd = menuLeft + menuWidth - this.tileMap.getTileWidth();
        g.setClip(0, 0, topEnd, screenHeight);
        g.setClip(0, 0, topEnd, screenHeight);
        this.tileMap.setFrame(1);
        while (topX < topEnd) {
            this.tileMap.paint(g, topX, menuTop);
            topX += this.tileMap.getTileWidth();
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The fill rows start below the top edge and stop above the bottom edge (bottomY), with the
        // clip keeping the last row from overlapping the bottom tiles.
        int rowY = menuTop + this.tileMap.getTileHeight();
        this.tileMap.setFrame(3);
        
        g.setClip(menuLeft, 0, menuWidth, bottomY);
        while (rowY < bottomY) {
            for (int dx = menuLeft; dx < menuLeft + menuWidth; dx += this.tileMap.getTileWidth()) {
                this.tileMap.paint(g, dx, rowY);
            }
            rowY += this.tileMap.getTileHeight();
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static final int[][] gradientColors;
    
    /**
     * Draws a loading bar half the screen wide over a vertical gradient chosen by
     * MenuManager.difficulty; progress is a percentage from 0 to 100.
     */
    public void paintProgress(Graphics g, int progress) {
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        int barWidth = screenW >> 1;
        // The subtraction binds before the shift, so x is (screenW - barWidth) / 2; example:
        // screenW 240 gives barWidth 120 and x 60, and progress 50 fills 60 pixels.
        int x = screenW - barWidth >> 1;
        
        // MenuManager.difficulty indexes gradientColors and must stay in the range 0 to 3.
        Menu.fillGradient(g, 0, 0, screenW, screenH, gradientColors[MenuManager.difficulty][1], gradientColors[MenuManager.difficulty][0], 1);
        g.setColor(16777215);
        g.fillRect(x - 1, (screenH - 3 >> 1), barWidth + 2, 5);
        g.setColor(16511747);
        g.fillRect(x, (screenH - 3 >> 1) + 1, barWidth * progress / 100, 3);
    }

    /**
     * Draws a tiled box whose edges and corners lie outside the given rectangle and whose centre
     * image fills it; the border images must have been loaded by onLoad group 0 first.
     */
    public void paintBorderBox(Graphics g, int left, int top, int width, int height) {
        // The box is widened by one pixel above and one below the requested area.
        --top;
        height += 2;
        
        // 上、右、下、左
        int w = borderImages[1].getWidth();
        int h = borderImages[1].getHeight();
        g.setClip(left, top - h, width, h);
        // Each loop runs to the full length plus one tile so the last partial tile is covered, and
        // the clip set before it trims the overhang.
        for (int x = 0; x < width + w; x += w) {
            g.drawImage(borderImages[1], left + x, top, Graphics.BOTTOM | Graphics.LEFT);
        }
        w = borderImages[3].getWidth();
        h = borderImages[3].getHeight();
        g.setClip(left + width, top, w, height);
        for (int y = 0; y < height + h ; y += h) {
            g.drawImage(borderImages[3], left + width, top + y, Graphics.LEFT | Graphics.TOP);
        }
        w = borderImages[5].getWidth();
        g.setClip(left, top + height, width, borderImages[5].getHeight());
        for (int x = 0; x < width + w; x += w) {
            g.drawImage(borderImages[5], left + x, top + height, Graphics.LEFT | Graphics.TOP);
        }
        w = borderImages[7].getWidth();
        h = borderImages[7].getHeight();
        g.setClip(left - w, top, w, height);
        for (int y = 0; y < height + h; y += h) {
            g.drawImage(borderImages[7], left, top + y, Graphics.RIGHT | Graphics.TOP);
        }
            
        // 中心
        w = centerImage.getWidth();
        h = centerImage.getHeight();
        g.setClip(left, top, width, height);
        for (int i = 0; i < width + w; i += w) {
            for (int j = 0; j < height + h; j += h) {
                g.drawImage(centerImage, left + i, top + j, Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // 四角
        g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        // The corner anchors place each corner diagonally outside the rectangle's corner, meeting
        // the edges drawn above.
        g.drawImage(borderImages[0], left, top, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawImage(borderImages[2], left + width, top, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(borderImages[4], left + width, top + height, Graphics.LEFT | Graphics.TOP);
        g.drawImage(borderImages[6], left, top + height, Graphics.RIGHT | Graphics.TOP);
    }
    
    /**
     * Applies a chosen menu command, reading the selection from currentMenu where needed, so it
     * relies on onMenuOpened having set that menu.
     */
    public void onCommand(int command) {
        switch (command) {
            // Command 2 turns soundEnabled on, which switches main-menu slots 1 and 8 in
            // isCommandEnabled and is saved as byte 3.
            case 2: {
                this.soundEnabled = true;
                break;
            }
            // Commands 3 and 4 keep the current selection for onMenuOpened to restore, set the
            // mirrored mode on or off and restart the panel.
            case 3: {
                savedSelection = this.currentMenu.getSelected();
                MenuManager.setMirrored(true);
                menuPanel.restart();
                break;
            }
            case 4: {
                savedSelection = this.currentMenu.getSelected();
                MenuManager.setMirrored(false);
                menuPanel.restart();
                break;
            }
            // Records the level picked in the level list: whether it was the highest unlocked one,
            // its index, and the theme that becomes MenuManager.difficulty.
            case 5: {
                if (this.currentMenu.getSelected() == MenuManager.unlockedLevels - 1) {
                    this.isLastLevel = true;
                } else {
                    this.isLastLevel = false;
                }
                this.selectedLevel = this.currentMenu.getSelected();
                MenuManager.difficulty = LevelNames.themeOf(MenuManager.currentLevel = (byte) this.currentMenu.getSelected());
                break;
            }
            case 10:
            case 18: {
                this.menuPanel.resumeGame();
                break;
            }
            case 11:
            case 12:
            case 19:
            case 20:
            case 25:
            case 26: {
                int volume;
                // The slider read back is where prepareMenu placed the volume: index 1 for command
                // 26 and index 4 for the others; a non-zero volume plays a sample at once.
                int valueIndex = command == 26 ? 1 : 4;
                boolean audible = (volume = this.currentMenu.getValue(valueIndex)) > 0;
                Platform.setVolume(volume);
                if (audible) {
                    Platform.playSound(458762, 1);
                }
                saveSettings();
                break;
            }
            // These commands only clear MenuManager's reset flag, while command 15 performs the
            // full reset.
            case 13:
            case 14:
            case 21:
            case 22:
            case 27:
            case 28:
            case 30: {
                MenuManager.clearResetFlag();
                break;
            }
            case 15: {
                MenuManager.resetAll();
                break;
            }
            case 16: {
                this.menuPanel.markFinished();
                break;
            }
            case 17: {
            	this.menuPanel.pause();
            	break;
            }
            // Commands 29 and 33 both store the selected option, pass it to the MIDlet and save
            // it.
            case 29: {
                selectedOption = this.currentMenu.getSelected();
                midlet.setOption(selectedOption);
                saveSettings();
                break;
            }
            case 31: {
                setSoundOption(true);
                break;
            }
            case 32: {
                setSoundOption(false);
                break;
            }
            case 33: {
                selectedOption = this.currentMenu.getSelected();
                midlet.setOption(selectedOption);
                saveSettings();
                break;
            }
        }
    }

    /**
     * Returns the label for a menu entry, swapping text ids in a few cases; a text that exists but
     * is empty is returned as null.
     */
    public String getMenuText(int menuId, int textId, int index) {
        if (menuId == 3) {
            if (index == 0 && modeFlag) {
                textId = 19;
            }
        } else if (menuId == 11) {
            if (textId == 39 && MenuManager.isGameInProgress()) {
                textId = 61;
            }
        } else if (menuId == 0) {
            // The first entry of menu 0 takes its label from the trial controller instead of the
            // text table.
            if (index == 0) {
                return gameState.getLinkText();
            }
        } else if ((textId != -2 || (menuId != 4 || index != 3) && (menuId != 10 || index != 6) && (menuId != 20 || index != 6))
                && textId == 45 && helpEnabled) {
            return Platform.format(Platform.getText(textId), new String[] { Platform.getInfoText() });
        }
        String text;
        if ((text = Platform.getText(textId)) != null && text.length() == 0) {
            return null;
        }
        return text;
    }

    /**
     * Phase 1 sets the hint font on menus 7 and 8; phase 2 loads the current volume into the
     * slider that onCommand later reads back; phase 0 does nothing.
     */
    public void prepareMenu(int menuId, Menu menu, int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch (menuId) {
                    case 7:
                        menu.setFonts(null, hintStyle, hintStyle);
                        break;
                    case 8:
                        menu.setFonts(null, hintStyle, hintStyle);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (phase == 2) {
                int volume = Platform.getVolume();
                switch (menuId) {
                    case 4:
                        menu.setValue(1, volume);
                        break;
                    case 10:
                    case 20:
                        menu.setValue(4, volume);
                        return;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Turning sound on keeps any existing volume and uses 3 only when it was 0; turning it off
     * sets 0.
     */
    private static void setSoundOption(boolean soundEnabled) {
        int volume = Platform.getVolume();
        if (soundEnabled) {
            if (volume == 0) {
                volume = 3;
            }
        } else {
            volume = 0;
        }
        Platform.setVolume(volume);
    }
    
    /**
     * Picks the music for screenId and starts it only when it differs from the current track.
     */
    private void updateMusic(int screenId) {
        // While a URL has been opened, music is left alone if screen 26 is the target or the
        // screen last left.
        if (urlOpened && (screenId == 26 || previousScreen == 26)) {
            return;
        }
        int track = -1;
        
        switch (screenId) {
            // On screen 30 the mirrored mode uses the first track, otherwise difficulty 0 to 3
            // picks one; any other difficulty leaves -1, which stops the sound.
            case 30:
                if (MenuManager.mirrored) {
                    track = 458763;
                } else if (MenuManager.difficulty == 0) {
                    track = 458763;
                } else if (MenuManager.difficulty == 1) {
                    track = 458764;
                } else if (MenuManager.difficulty == 2) {
                    track = 524289;
                } else if (MenuManager.difficulty == 3) {
                    track = 524288;
                }
                break;
                
            case 39:
                track = -1;
                break;
                
            // Menu screens in this list share one track; screens not listed fall through with -1
            // and stop the sound.
            case 0:
            case 1:
            case 2:
            case 3:
            case 5: 
            case 15:
            case 16:
            case 17:
            case 21:
            case 23:
            case 40:
            case 41:
            case 42: 
                track = 524290;
                break;
        }
        // The same track is not restarted when it is already playing; -1 stops sound, and
        // currentTrack is reset to -1 on show and pause so the next menu always starts its
        // track.
        if (track == -1) {
            Platform.stopSound();
        } else if (track != currentTrack) {
            Platform.playSound(track, -1);
        }
        currentTrack = track;
    }
    
    /**
     * Returns layout flags for item ids 0 to 4, with item 0 depending on whether the border images
     * are loaded.
     */
    public int getAnchorFlags(int itemId) {
        switch (itemId) {
            case 0:
                return this.hasImages ? 0 : 1;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 20;
            default:
                return 0;
        }
    }
    
    /**
     * Writes the 4-byte settings record read back by the constructor; the option is stored as a
     * byte, so the index must fit in a byte.
     */
    private void saveSettings() {
        final byte[] record = new byte[4];
        record[0] = (byte)this.selectedOption;
        record[1] = (byte)Platform.getVolume();
        record[3] = (byte)(this.soundEnabled ? 1 : 0);
        Platform.saveRecord("settings", record, 1);
    }

    /**
     * Armed by onShow and consumed by the next update call.
     */
    private boolean pendingBack;
    
    static {
        // One pair of gradient colours per difficulty; paintProgress passes the second entry of
        // the pair as the first gradient colour.
        gradientColors = new int[][] {
            {7391312, 12253603},
            {3068381, 12711423},
            {11067350, 14937843},
            {15816487, 16630447},
        };
        // Compared in order against the newest keys in keyHistory on screen 0.
        secretCode = new int[] { 55, 56, 54, 51, 50, 50, 52, 51, 50, 56 };
    }

    /**
     * Makes the next update call return 0 without advancing any timer.
     */
    public void skipNextUpdate() {
        skipUpdate = true;
    }

    /**
     * Decides per screen and slot whether addItem, addTextItem and addValueItem create an entry;
     * combinations not listed are enabled.
     */
    private boolean isCommandEnabled(int screenId, int slot) {
        switch (screenId) {
            case 0: {
                switch (slot) {
                    case 9: {
                        return false;
                    }
                    case 1: {
                        return hasMoreGames && !soundEnabled;
                    }
                    case 8: {
                        return hasMoreGames && soundEnabled;
                    }
                    case 4: {
                        return false;
                    }
                    case 0: {
                        return gameState.getLinkText() != null;
                    }
                    case 13: {
                        return false;
                    }
                    case 5: {
                        return false;
                    }
                    case 11: {
                        return helpEnabled;
                    }
                    case 6: {
                        return false;
                    }
                }
                return true;
            }
            case 4: {
                switch (slot) {
                    case 0: {
                        return false;
                    }
                    case 1: {
                        return true;
                    }
                    case 2: {
                        return false;
                    }
                    case 4: {
                        return Platform.getOptions().length > 1;
                    }
                    case 3: {
                        return false;
                    }
                }
                return true;
            }
            // Screen 20 hides slot 1 and then shares screen 10's rules.
            case 20: {
                if (slot == 1) {
                    return false;
                }
            }
            // falls through
            case 10: {
                switch (slot) {
                    case 3: {
                        return false;
                    }
                    case 4: {
                        return true;
                    }
                    case 5: {
                        return false;
                    }
                    case 6: {
                        return false;
                    }
                    case 1: {
                        return !MenuManager.isGameInProgress();
                    }
                    case 2: {
                        return !MenuManager.isGameInProgress();
                    }
                    case 7: {
                        return true;
                    }
                }
                return true;
            }
        }
        return true;
    }
    
    /**
     * Screens 8 and 9 list the platform options, screen 17 builds the level list, and every other
     * screen only gets an empty menu of slotCount entries.
     */
    public void populateMenu(int screenId, Menu menu, int kind, int slotCount, int screenFlags) {
        if (screenId != 8 && screenId != 9) {
            if (screenId == 17) {
                menu.init(kind, MenuManager.getStepLimit(), screenFlags);
                String lockedLabel = Platform.getText(20);
                String starsFormat = Platform.getText(76);
            	
                for (int i = 0; i < MenuManager.getStepLimit(); i++) {
                	// 未锁定的
                    if (MenuManager.unlockedLevels > i) {
        				// An unlocked level other than a boss level shows its stars (text 76);
        				// levels at or above unlockedLevels are disabled and labelled as locked.
        				boolean bossLevel = MenuManager.indexOf(MenuManager.stepOffsets, i + 1) > -1;
        				String label = Platform.getText(LevelNames.ids[i]);
            			
        				if (!bossLevel) {
            				label += " - " + Platform.format(starsFormat, new String[] { "" + MenuManager.bestScores[i] });
            			}
            			menu.setItem(i, 0, label, (Image[]) null, 5);
                	} else { // 已经锁定的
                		menu.setItem(i, 0, lockedLabel, (Image[]) null, -1);
                		menu.disableItem(i);
                	}
                }
        	} else {
                menu.init(kind, slotCount, screenFlags);
            }
        }
        else {
            final String[][] options = Platform.getOptions();
            menu.init(kind, options.length, screenFlags);
            // Option entries send command 33 from screen 8 and 29 from screen 9; both store the
            // selected option.
            final int command = (screenId == 8) ? 33 : 29;
            for (int j = 0; j < options.length; ++j) {
                menu.setItem(j, 0, options[j][0], (Image[]) null, command);
            }
        }
    }

    /**
     * The text title is used only when no icon is given.
     */
    public static void setLabelWithIcon(final Menu menu, final String label, final TileMap tileMap, final int style) {
        menu.setTitle(tileMap == null ? label : null, tileMap, style);
    }

    /**
     * The text title is used only when no image is given.
     */
    public static void setLabelWithImage(final Menu menu, final String label, final Image image, final int style) {
        menu.setTitle(image == null ? label : null, image, style);
    }

    public static void setItemSize(final Menu menu, final int gap, final int minHeight) {
        menu.setItemSize(gap, minHeight);
    }

    /**
     * Adds a plain item when isCommandEnabled allows the slot, using the tile icon when given and
     * the image array otherwise.
     */
    public void addItem(int screenId, Menu menu, int slot, int kind, String labelText, TileMap  icon, Image[] images, int command) {
        if (isCommandEnabled(screenId, slot)) {

            if (icon != null) {
                menu.setItem(slot, kind, labelText, icon, command);
            } else {
                menu.setItem(slot, kind, labelText, images, command);
            }
            // On the main menu slot 1 gets a timing sequence and focusStyle, which is null unless
            // onLoad group 0 has run.
            if (screenId == 0) {
                boolean focusable = slot == 1;
                if (focusable) {
                    int[] times = { 300, 300, 300, 300, 1000, 300 };
                    menu.setTimings(slot, times);
                    menu.setItemFont(slot, this.focusStyle);
                }
            }
        }
    }

    /**
     * Adds a two-way choice item when the slot is enabled; the tile-icon form is used if either
     * icon is present.
     */
    public void addTextItem(int screenId, Menu menu, int slot, String primaryLabel, TileMap  primaryIcon, Image[] primaryImage, String alternateLabel, TileMap  alternateIcon, Image[] alternateImage, int command) {
        if (isCommandEnabled(screenId, slot)) {
            if (primaryIcon != null || alternateIcon != null) {
                menu.setChoice(slot, primaryLabel, primaryIcon, alternateLabel, alternateIcon, command);
                return;
            }
            menu.setChoice(slot, primaryLabel, primaryImage, alternateLabel, alternateImage, command);
        }
    }

    /**
     * Adds a slider with the given range when the slot is enabled.
     */
    public void addValueItem(int screenId, Menu menu, int slot, String label, TileMap icon, Image[] images, int min, int max, int command) {
        if (isCommandEnabled(screenId, slot)) {
            if (icon != null) {
                menu.setSlider(slot, label, icon, min, max, command);
            } else {
                menu.setSlider(slot, label, images, min, max, command);
            }
        }
    }

    public static void setStyle(final Menu menu, final int style) {
        menu.setStyle(style);
    }

    /**
     * Menus in the listed screens get a centred box; all others cover the whole screen.
     */
    public void layoutMenu(int screenId, Menu menu) {
        boolean menuLayout;
        switch (screenId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 20:
            case 21:
            case 42: {
                menuLayout = true;
                break;
            }
            default: {
                menuLayout = false;
                break;
            }
        }
        if (menuLayout) {
            int menuWidth;
            int menuHeight;
            final int screenWidth = Platform.getWidth();
            final int screenHeight = Platform.getHeight();
            menuWidth = screenWidth * 9 / 10; // 菜单宽度
            final int menuX = screenWidth - menuWidth >> 1;
            this.tileMap.setFrame(6);
            final TileLayer bottomLeft = this.tileMap.getTile(0);
            // Subtraction binds before the shift, so the height loses twice the part of frame 6
            // below its origin. Example: 240x320 with tile height 20 and originY 8 gives width 216
            // at x 12 and height 296 at y 12.
            menuHeight = screenHeight - (this.tileMap.getTileHeight() - bottomLeft.originY << 1);
            menu.setBounds(menuX, screenHeight - menuHeight >> 1, menuWidth, menuHeight);
            return;
        }
        menu.setBounds(0, 0, Platform.getWidth(), Platform.getHeight());
    }

    /**
     * Screens 7, 8, 22 and 23 are drawn without the tiled frame; all others use it.
     */
    public static boolean usesFrame(final int screenId) {
        switch (screenId) {
            case 7:
            case 8:
            case 22:
            case 23: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    private int blockWidth;
    private int blockHeight;
    private int[] pixelBuffer;

    /**
     * Covers the screen with a translucent colour by filling a block-sized ARGB buffer once and
     * drawing it in a grid.
     */
    private void fillOverlay(final int color, final int opacity, final int scale, final Graphics g) {
        final int screenWidth = Platform.getWidth();
        final int screenHeight = Platform.getHeight();
        if (this.pixelBuffer == null) {
            // The buffer is sized on first use to a quarter of the screen plus the remainder.
            // Example: width 178 gives 44 + 178 % 44 = 46; 176 gives 44.
            this.blockWidth = screenWidth >> 2;
            this.blockWidth += screenWidth % this.blockWidth;
            this.blockHeight = screenHeight >> 2;
            this.blockHeight += screenHeight % this.blockHeight;
            this.pixelBuffer = new int[this.blockWidth * this.blockHeight];
        }
        // Alpha is opacity * 255 / scale placed in the top byte, with the colour in the low 24
        // bits; e.g. opacity = 200 of scale = 400 gives alpha 127, about half opacity.
        for (int argb = ((opacity * 255 / scale << 24) & 0xFF000000) | (color & 0xFFFFFF), i = this.pixelBuffer.length; --i >= 0; this.pixelBuffer[i] = argb) {}
        g.setClip(0, 0, screenWidth, screenHeight);
        // The block grid steps over the whole screen, and any overhang on the last row or column
        // is drawn beyond the screen edge.
        for (int j = 0; j < screenHeight; j += this.blockHeight) {
            for (int k = 0; k < screenWidth; k += this.blockWidth) {
                g.drawRGB(this.pixelBuffer, 0, this.blockWidth, k, j, this.blockWidth, this.blockHeight, true);
            }
        }
    }

    /**
     * Overlay for a transition between screens, with fade running out of 400.
     */
    public void fillTransparent(int eventType, int fromScreen, int screenId, int fade, Graphics g) {
        final boolean reversed = (eventType & 0x1) != 0x0;
        int color = 0xFFFFFF;
        // The colour switches to black only when the screen faded into is 38.
        if (screenId == 38) {
            color = 0;
        }
        if (reversed) {
            // Odd event types fade the other way: the opacity is taken from 400 - fade
            // instead of fade, out of 400.
            fillOverlay(color, 400 - fade, 400, g);
        } else {
            fillOverlay(color, fade, 400, g);
        }
    }

    /**
     * Always a white overlay: odd event types use 400 - fade, all others use fade, whether or not
     * fromScreen is -1.
     */
    public void fillBackground(int eventType, int fromScreen, int fade, Graphics g) {
        final boolean reversed = (eventType & 0x1) != 0x0;
        if (reversed) {
            fillOverlay(16777215, 400 - fade, 400, g);
        } else if (fromScreen == -1) {
            fillOverlay(16777215, fade, 400, g);
        } else {
            fillOverlay(16777215, fade, 400, g);
        }
    }

    public static int getLastScreen() {
        return lastScreen;
    }

    /**
     * True when either argument is 1 or the second is 5.
     */
    public static boolean isDirectionKey(final int n, final int n2) {
        return n2 == 1 || n == 1 || n2 == 5;
    }

    /**
     * Item 9 is hidden when there is only one option, item 19 while a game is in progress;
     * everything else is visible.
     */
    public static boolean isItemVisible(final int target) {
        if (target == 9) {
            if (Platform.getOptions().length == 1) {
                return false;
            }
        } else if (target == 19) {
            return !MenuManager.isGameInProgress();
        }
        return true;
    }

    /**
     * Runs loading steps: trial screens are built on step 1 of screens 24 and 29, the link data is
     * read on step 1 of screens 25 and 26, and the panel handles stages of 30 and 37.
     */
    public void onTrigger(final int screenId, final int step) {
        switch (screenId) {
            case 24:
            case 29: {
                if (step == 1) {
                    gameState.handleKey(4);
                    gameState.buildScreens();
                    break;
                }
                break;
            }
            case 25:
            case 26: {
                if (step == 1) {
                    // The data starts with a count byte, followed by four ints per link; they are
                    // stored by field index first, so bannerData[j][i] is field j of link i.
                    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(Platform.loadData(720902)));
                    try {
                        final byte count = dataInputStream.readByte();
                        AdLinks.bannerData = new int[4][count];
                        for (int i = 0; i < count; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                AdLinks.bannerData[j][i] = dataInputStream.readInt();
                            }
                        }
                        dataInputStream.close();
                    }
                    catch (IOException ex) {}
                    Platform.registerCommand(34, 119, null, 0);
                    final String[] links = AdLinks.parseLinks();
                    // The four field arrays are passed in the order 1, 3, 0, 2, together with the
                    // parsed links and command 34.
                    AdLinks.buildMenu(AdLinks.bannerData[1], AdLinks.bannerData[3], AdLinks.bannerData[0], AdLinks.bannerData[2], links, 34, 5);
                    break;
                }
                if (step == 2) {
                    saveSettings();
                }
                break;
            }
            case 30:
            case 37: {
                this.menuPanel.loadStage(step);
                break;
            }
        }
    }

    /**
     * Releases what the matching onLoad group created: border-image state and focus font, the
     * panel's resources, or the splash images.
     */
    public void onUnload(final int group) {
        switch (group) {
            case 0: {
                this.focusStyle = null;
                this.hasImages = false;
                break;
            }
            case 2: {
                this.menuPanel.releaseResources();
                break;
            }
            case 4: {
                this.titleImage = null;
                this.backgroundImage = null;
                break;
            }
        }
    }

    /**
     * Progress maximum per screen: 100 for the link and trial loading screens and 37, the panel's
     * mirror offset for 30, and 0 for the rest.
     */
    public static int getProgressMax(final int screenId) {
        switch (screenId) {
            case 24:
            case 25:
            case 26:
            case 29:
            case 37: {
                return 100;
            }
            case 30: {
                return MenuManager.getMirrorOffset();
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Pausing clears currentTrack so updateMusic starts the track again afterwards; resuming hands
     * control back to the current app state.
     */
    public void setPaused(final boolean paused) {
        Platform.stopSound();
        if (paused) {
            Platform.stopSound();
            this.currentTrack = -1;
        } else {
            AppState.current.resume();
        }
    }

    /**
     * Loads resources in steps per group; group 0 step 0 must run before paintBorderBox, and group
     * 4 loads the images for splash screens 22 and 23.
     */
    public void onLoad(final int group, final int step) {
        switch (group) {
            case 0: {
                if (step == 0) {
                    for (int i = 0; i < this.borderImages.length; ++i) {
                        this.borderImages[i] = Platform.loadImage(SnakeMenuScreen.borderImageIds[i]);
                    }
                    this.centerImage = Platform.loadImage(458761);
                    // The constructor's focused style is the fallback if building the bold
                    // ShadowFont throws IOException.
                    this.focusStyle = this.defaultStyle;
                    try {
                        this.focusStyle = new ShadowFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL), 16763266, 8460544);
                    }
                    catch (IOException ex) {}
                    
                    this.hasImages = true;
                }
                break;
            }
            case 3: {
                if (step == 0 && levelUnlocked) {
                    gameState.buildScreens();
                }
                break;
            }
            case 4: {
                if (step == 0) {
                    this.titleImage = Platform.loadImage(196608);
                    break;
                }
                if (step == 1) {
                    this.backgroundImage = Platform.loadImage(131072);
                    break;
                }
                if (step == 2) {
                    break;
                }
                break;
            }
        }
    }

    /**
     * Stops the sound only when the two values differ.
     */
    public static void updateIfChanged(final int previous, final int current) {
        if (previous == current) {
            return;
        }
        Math.min(MenuManager.difficulty, 3);
        Platform.stopSound();
    }
}
