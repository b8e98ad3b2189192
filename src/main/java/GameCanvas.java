import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * All game state is static, and each repaint runs one frame. runFrame dispatches on currentScreen2
 * to the screen's update and draw code.
 */
public final class GameCanvas extends FullCanvas implements Runnable, GameListener {
    public static Midlet midlet;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean needsRedraw;
    public static boolean running;
    public static int displayMode;
    /**
     * Holds the id of the screen runFrame draws; -1 is the digit-picker screen.
     */
    public static int currentScreen2 = 0;
    static Sprite[] sprites;
    static Sprite backgroundSprite;
    static Sprite barSprite;
    static Sprite overlaySprite;
    static Image logoImage;
    static byte[] mapData;
    static int[] tileFlags;
    static short[] tileIndices;
    static byte[] collisionData;
    public static int frameCounter;
    public static DataInputStream dataStream;
    public static int dataOffset;
    static byte[] levelData;
    static Image[] tileImages;
    static Entity[] entities;
    static Image panelImage;
    static Image[] numberImages = new Image[7];
    static Image frameImage;
    static Image headerImage;
    static Image cursorImage;
    static Image bgImage;
    static Image[] arrowImages = new Image[8];
    static Image shadowImage;
    static String[] labels;
    static String[] descriptions;
    static String[] hints;
    static boolean clearScreenPending;
    static boolean screenCleared;
    public static int animIndex = 1;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static boolean inMenu;
    public static boolean soundOption;
    public static byte loadStage = 1;
    public static int selectedLevel;
    public static int scoreTotal;
    static int scoreBonus;
    static final Font smallFont = Font.getFont(0, 0, 8);
    static final Font largeFont = Font.getFont(0, 1, 16);
    static Font baseFont = smallFont;
    static final int fontHeight = smallFont.getHeight();
    static int charsPerLine = 3;
    static String defaultLabel = "text";
    public static int debugDigit = -1;
    public static boolean clearBackground = true;
    public static boolean newLevelPending;
    public static int unlockedLevel = -1;
    /**
     * drawLevelSelect uses baseY as the map marker's x position and frameDelayLimit as its y
     * position.
     */
    public static int baseY = 190;
    public static int frameDelayLimit = 50;
    /**
     * Holds x,y pairs, one per level on the level-select map.
     */
    public static int[] glyphOffsets = {143, 293, 50, 302, 189, 112, 136, 221, 45, 140, 196, 267, 124, 148, 54, 225, 77, 68};
    public static boolean fadeActive = false;
    public static int tickCount;
    public static int revealStep = 15;
    static Image popupImage;
    static int[] popupData;
    public static boolean popupVisible;
    public static int menuSelection;
    public static int menuScroll;
    public static int menuOffset = 0;
    public static boolean menuLocked = false;
    static int pendingSound = -1;
    static int pendingMusic = -1;
    static final int[] starThresholds = {2, 3, 4, 5, 5, 6};
    public static int mapEntryMode;
    static boolean tutorialShown;
    static int bobOffset = 1;
    static final int[] menuItemPositions = {116, 104, 168, 104, 116, 139, 168, 139, 141, 174};
    static final int[] bitValues = {0, 1, 2, 4, 8, 16};
    static int itemCount;
    static boolean shopOpen;
    static int shopCursor;
    static final int[] shopLayout;
    public static int shopPage;
    static boolean scrolling;
    static int scrollPos;
    static Font menuFont;
    static int textScroll;
    static int scrollOffset;
    static int textX;
    static int textY;
    static int textSpeed;
    static int textPage;
    static int textLine;
    static int selectedItem;
    static int previousItem;
    static int[] itemCounts;
    static int panelWidth;
    static int panelX;
    static int panelRows;
    static boolean panelOpen;
    static int panelScroll;
    static int panelY;
    static boolean panelAnimating;
    static int healthValue;
    static int healthMax;
    static int healthShown;
    static int introDelay;
    static int energyValue;
    static int energyMax;
    static int energyShown;
    public static int killCount;
    public static int itemsCollected;
    public static int secretsFound;
    public static int timeBonus;
    public static int[] bestRecords;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean vibrationEnabled;
    static int volume;
    public static int currentTrack;
    static int lastTrack;
    public static int soundQueue;
    public static int soundDelay;
    public static int debugTrack;
    public static Player musicPlayer;
    public static Player[] trackPlayers;
    public static int playerIndex;
    public static int effectPlayerCount;
    public static Player[] effectPlayers;
    public static long lastSoundTime;
    public static int soundInterval;
    static boolean soundBusy;
    static int vibrateTime;
    static byte saveSlot;
    static RecordStore recordStore;
    static byte[] gameSaveData;
    static byte[] recordExtra;
    public static int[] levelScores;
    public static int[] levelTimes;
    public static int[] levelStars;
    public static short unlockedCount;
    public static LoadTask loadTask;
    static boolean loadFailed;
    static boolean jumpToPhase31;
    static byte loaderState;
    public static int currentMenu;
    static boolean screenInitialized;
    static Image messageImage;
    static Actor[] actors;
    static short[] nextFree;
    static short[] prevFree;
    static int activeTail;
    static int activeHead;
    static short[] actorFlags;
    static int drawHead;
    static int[] actorBaseIds;
    static int activeCount;
    static int layerCount;
    static int[] layerOffsets;
    static int[] layerSpeeds;
    static byte[][] layerTiles;
    static int[] layerWidths;
    static int[] layerHeights;
    static Image backdropImage;
    static Graphics graphics2;
    private static Entity[] buttons;
    private static Image[] buttonImages;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    static int mapWidth;
    static int mapHeight;
    static int tileCols;
    static int tileRows;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraSpeedX;
    static int cameraSpeedY;
    static short[] buttonStates;
    static int cameraX;
    static int cameraY;
    static int offsetX;
    static int offsetY;
    static int offsetTimer;
    static boolean cameraLocked;
    static boolean cameraFollow;
    static int scrollMinX;
    static int scrollMinY;
    static int scrollMaxX;
    static int scrollMaxY;
    static int triggerCount;
    static int triggerIndex;
    static int triggerTimer;
    static boolean triggerActive;
    static int spawnCount;
    static short[] spawnData;
    static byte[] spawnTypes;
    static short[][] pathPoints;
    static byte[][][] frameData;
    static int bossIndex;
    static int bossHealth;
    static int bossMaxHealth;
    static int bossTimer;
    static Actor bossActor;
    static boolean bossActive;
    static boolean cutsceneActive;
    static boolean dialogActive;
    static int dialogIndex;
    static int[] dialogQueue;
    static short[] dialogIds;
    static int dialogSpeaker;
    static boolean warningActive;
    static int shakeCounter;
    static int shakeFrames;
    static boolean flashActive;
    static int flashTimer;
    static boolean timerActive;
    static int timerValue;
    static boolean comboActive;
    static int comboCount;
    static boolean overlayForced;
    static int overlayTimer;
    static boolean hintActive;
    static int hintTimer;
    static boolean bonusActive;
    static int bonusTimer;
    static boolean alarmActive;
    static int alarmTimer;
    static boolean statusIconVisible;
    static int statusIconTimer;
    static boolean countdownActive;
    static int countdownValue;
    static boolean meterActive;
    static int meterValue;
    static boolean letterboxActive;
    static boolean letterboxClosing;
    static int letterboxSize;
    static boolean fadeOut;
    static int fadeLevel;
    public static int endingLength;
    public static int endingProgress;
    public static int statusX;
    public static int statusY;
    public static int statusWidth;
    public static int statusHeight;
    private static long lastFrameTime;
    public static boolean limitFrameRate;
    public static int frameDelay;
    static Random random;
    public static int touchX;
    public static int touchY;
    public static int dragX;
    public static int dragY;
    public static int touchState;
    public static int touchTime;
    private static int[] digitBuffer;
    private static int digitCount;
    private static int digitValue;

    static {
        int[] masks = {1, 3, 7, 15, 31};
        itemCount = 14;
        shopOpen = false;
        shopLayout = new int[]{124, 119, 132, 133, 139, 138};
        scrolling = false;
        scrollPos = 0;
        textScroll = 0;
        scrollOffset = 0;
        textX = 120;
        textY = 135;
        textSpeed = 2;
        textPage = 1;
        textLine = 0;
        selectedItem = -1;
        previousItem = -1;
        itemCounts = new int[21];
        panelWidth = 40;
        panelX = 120;
        panelRows = 3;
        panelScroll = 0;
        panelY = 120;
        panelAnimating = false;
        int[] outlinePoints = {119, 95, 173, 124, 173, 187, 119, 216, 66, 187, 66, 124};
        healthValue = 0;
        healthMax = 50;
        // The health display starts full.
        healthShown = healthMax;
        introDelay = 30;
        energyMax = 35;
        energyShown = 0;
        killCount = 0;
        itemsCollected = 0;
        secretsFound = 0;
        timeBonus = 0;
        bestRecords = new int[2];
        soundEnabled = true;
        musicEnabled = true;
        vibrationEnabled = false;
        currentTrack = -1;
        trackPlayers = new Player[9];
        playerIndex = 0;
        effectPlayerCount = 3;
        // The array length follows effectPlayerCount, so that count must be set first.
        effectPlayers = new Player[effectPlayerCount];
        lastSoundTime = 0L;
        soundInterval = 300;
        soundBusy = false;
        vibrateTime = 0;
        saveSlot = 0;
        gameSaveData = new byte[0];
        recordExtra = new byte[0];
        levelScores = new int[10];
        levelTimes = new int[10];
        levelStars = new int[10];
        loaderState = 0;
        buttons = new Entity[4];
        buttonImages = new Image[4];
        buttonStates = new short[4];
        cameraLocked = false;
        cameraFollow = false;
        dialogSpeaker = -1;
        warningActive = false;
        shakeCounter = 0;
        shakeFrames = 4;
        flashActive = false;
        timerActive = false;
        comboActive = false;
        overlayForced = false;
        bonusActive = false;
        meterValue = 50;
        endingLength = 50;
        // Starting equal to endingLength means screen 31 hands over only after the progress grows
        // past it.
        endingProgress = endingLength;
        frameDelay = 70;
        random = new Random();
        digitBuffer = new int[6];
    }

    // Opens the message connection; returns true on failure.
    private static boolean openMessageConnection() {
        try {
            String url = LoadTask.address;
            Object unusedA = null;
            Object unusedB = null;
            XConnection connection = new XConnection();
            Connection resolvedConnection;
            if (url.startsWith("sms")) {
                resolvedConnection = connection;
            } else {
                resolvedConnection = Connector.open(url);
            }
            // Addresses starting with "sms" use the local XConnection. All others go through
            // Connector.open and must yield a MessageConnection.
            LoadTask.connection = (MessageConnection) resolvedConnection;
            MessageConnection messageConnection = LoadTask.connection;
            String messageText = defaultLabel;
            MessageConnection sameConnection = messageConnection;
            Object unusedText = null;
            LoadTask.message = (TextMessage) new XMessage();
            LoadTask.state = 2;
            // LoadTask.state becomes 2 only on this path. Only IOException maps to true; any other
            // exception from open or the casts reaches the caller.
            return false;
        } catch (IOException ex) {
            return true;
        }
    }

    /**
     * Each step depends on the ones before it. An exception skips every remaining step without
     * report, leaving loadStage unchanged and bgImage unset.
     */
    public static void initGame() {
        try {
            loadBackgroundBlocks();
            SpriteLoader.loadCoreSprites();
            initTables();
            loadStrings();
            loadStage = 1;
            bgImage = Image.createImage("/bg");
        } catch (Exception ex) {
        }
    }

    /**
     * The Graphics handed to paint is valid only for this call, so both drawing handles are
     * refreshed every frame before the frame runs.
     */
    protected final void paint(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        runFrame();
    }

    /**
     * Keys are read first, so every screen tests input from this frame. Exceptions from any screen
     * are swallowed, and frameCounter still advances after them.
     */
    private static void runFrame() {
        try {
            updateKeys();
            switch (currentScreen2) {
                case -1: {
                    // Debug screen: choose a digit
                    drawBackdrop(0);
                    graphics.setColor(16711680);
                    graphics.drawString(new StringBuffer().append("").append(debugDigit).toString(), 120, 160, 0);
                    // The digit wraps in both directions within 0 to 9.
                    if (isKeyReleased(4)) {
                        debugDigit--;
                        if (debugDigit < 0) {
                            debugDigit = 9;
                        }
                        break;
                    } else if (isKeyReleased(8)) {
                        debugDigit++;
                        if (debugDigit > 9) {
                            debugDigit = 0;
                        }
                        break;
                    } else if (isKeyReleased(1048576)) {
                        setGameState(12);
                        break;
                    } else if (isKeyReleased(131072)) {
                        setGameState(3);
                        debugDigit = -1;
                        break;
                    } else {
                        break;
                    }
                }
                case 0: {
                    // A failed Storage.load is ignored, and the title still opens with default
                    // values.
                    if (isLoadingDone()) {
                        loadResources();
                        try {
                            Storage.load();
                        } catch (Exception ex) {
                        }
                        setGameState(1);
                        break;
                    } else {
                        break;
                    }
                }
                case 1: {
                    drawBackdrop(currentScreen2);
                    graphics.setColor(16777215);
                    drawSoundPrompt();
                    // Both keys lead to the main menu, one with sound on and one with it off.
                    if (isKeyReleased(1130496)) {
                        inMenu = true;
                        soundOption = true;
                        setGameState(5);
                    } else if (isKeyReleased(163840)) {
                        inMenu = false;
                        soundOption = false;
                        setGameState(5);
                    }
                    break;
                }
                case 2: {
                    updateSplash();
                    drawSplash();
                    break;
                }
                case 3: {
                    drawBackdrop(currentScreen2);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(headerImage, 0, 0, 0);
                    sprites[3].drawFrame(0, 0, 123, 253, false, false, 0, -1, 0);
                    drawTitleMenu();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 4: {
                    // Menu 3 shows a plain backdrop. Every other menu shows the dimmed game world
                    // under the settings.
                    if (currentMenu != 3) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                    } else {
                        drawBackdrop(currentScreen2);
                    }
                    drawSettingsOverlay();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 5: {
                    drawBackdrop(currentScreen2);
                    drawMainMenu();
                    drawMenuFooter();
                    break;
                }
                case 6: {
                    drawBackdrop(currentScreen2);
                    drawOptionsMenu();
                    drawMenuFooter();
                    break;
                }
                case 9: {
                    // The world is drawn once under a dimming rectangle, then the flag drops.
                    // Later frames draw only the menu on top of whatever the previous frame left.
                    // The same pattern repeats in the other overlay screens below.
                    if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    drawGameMenu();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 10: {
                    if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    drawConfirmDialog();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 12: {
                    drawBackdrop(currentScreen2);
                    drawLevelIntro();
                    drawMenuFooter();
                    // currentScreen2 was 12 on entry, so this test passes only when drawLevelIntro
                    // or drawMenuFooter switched the screen to 250 during this frame.
                    if (currentScreen2 == 250) {
                        introDelay = 40;
                    }
                    break;
                }
                case 13: {
                    // Debug camera: move the player and switch music
                    if (frameCounter > 36) {
                        frameCounter = 36;
                    }
                    // Player positions are fixed point with 8 fractional bits, while the camera is
                    // in whole pixels. Both therefore move by the same distance: frameCounter 10
                    // gives step 20, which is 5120 position units or 20 pixels.
                    int step = frameCounter * 2;
                    if (isKeyReleased(8192)) {
                        setGameState(15);
                    } else if (isKeyHeld(4)) {
                        Actor.player.posX -= step << 8;
                        cameraX -= step;
                    } else if (isKeyHeld(8)) {
                        Actor.player.posX += step << 8;
                        cameraX += step;
                    } else if (isKeyHeld(1)) {
                        Actor.player.posY -= step << 8;
                        cameraY -= step;
                    } else if (isKeyHeld(2)) {
                        Actor.player.posY += step << 8;
                        cameraY += step;
                    } else if (isKeyReleased(16)) {
                        // The track number cycles 1 to 9, then -3, -2, -1, and skips 0 back to 1.
                        debugTrack++;
                        if (debugTrack > 9) {
                            debugTrack = -3;
                        }
                        if (debugTrack == 0) {
                            debugTrack = 1;
                        }
                        playMusic(debugTrack);
                    } else {
                        frameCounter = 0;
                    }
                    setFadeRequested(false);
                    renderWorld(graphics);
                    break;
                }
                case 15: {
                    // Phase 5 runs a countdown in Actor.phaseTimer and then ends the transition by
                    // dropping to phase 0.
                    if (Actor.phase == 5) {
                        Actor.phaseTimer--;
                        if (Actor.phaseTimer <= 0) {
                            endTransition();
                            Actor.phase = 0;
                        }
                    }
                    updateWorld();
                    if (cutsceneActive && isKeyReleased(16)) {
                        skipCutscene();
                        updateScript();
                    }
                    // A pending clear replaces the whole world frame with black for one frame. The
                    // camera, shake and key handling are all skipped on that frame.
                    if (clearScreenPending) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        screenCleared = true;
                        clearScreenPending = false;
                    } else {
                        // updateWorld and skipCutscene can change the screen. The camera moves and
                        // the world renders only while this is still screen 15.
                        if ((Actor.phase == 0 || Actor.phase == 4 || Actor.phase == 5) && currentScreen2 == 15) {
                            updateCamera(cameraTargetX, cameraTargetY);
                        }
                        // The shake counts down only outside phase 0. The view shifts down 2
                        // pixels on counts 2 and 0.
                        if (shakeCounter >= 0 && Actor.phase != 0) {
                            shakeCounter--;
                            if ((shakeCounter == 2) || (shakeCounter == 0)) {
                                graphics.translate(0, 2);
                            } else {
                                graphics.translate(0, 0);
                            }
                        }
                        if (currentScreen2 == 15) {
                            renderWorld(graphics);
                            drawHud();
                        }
                        if (Actor.phase == 0 || overlayForced) {
                            drawCurtain(graphics, 50);
                        }
                        // While needsRedraw is set, the pause and quick-menu keys are ignored. The
                        // screen leaves for 32 only once bit 30 of levelScores[9] is set and no
                        // dialog is showing.
                        if (needsRedraw) {
                            if ((levelScores[9] & 1073741824) != 0 && !dialogActive) {
                                setGameState(32);
                            }
                        } else if (Actor.phase == 0 && Actor.player.action != 42 && !dialogActive && !cutsceneActive) {
                            if (isKeyReleased(65536)) {
                                setGameState(9);
                                pauseSounds();
                                playSound(0);
                            } else {
                                if (isKeyReleased(131072)) {
                                    setGameState(22);
                                    pauseSounds();
                                    playSound(0);
                                    // The stored value is read as the quick menu opens, so the
                                    // menu sees the state from this moment.
                                    Actor.savedValue = Storage.readValue();
                                }
                            }
                        }
                    }
                    // The flash is painted after the world and HUD, so it covers rows 50 to 319.
                    // It is still drawn on the frame its timer runs out.
                    if (flashActive) {
                        graphics.setClip(0, 50, 240, 270);
                        if (--flashTimer > 0) {
                            flashActive = true;
                        } else {
                            flashActive = false;
                        }
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 50, 240, 270);
                    }
                    if (statusIconVisible) {
                        drawStatusIcon(Actor.player.status);
                    }
                    // The letterbox grows or shrinks by 2 pixels per frame up to 64. It turns off
                    // only on the frame after its size reaches zero or below.
                    if (letterboxActive) {
                        if (letterboxClosing) {
                            if (letterboxSize > 0) {
                                letterboxSize -= 2;
                            } else {
                                letterboxActive = false;
                            }
                        } else if (letterboxSize < 64) {
                            letterboxSize += 2;
                        }
                        drawLetterbox(letterboxSize);
                    }
                    break;
                }
                case 16: {
                    drawLevelSelect();
                    // Only entry mode 11 shows both soft keys. Otherwise the left label is 999.
                    if (mapEntryMode == 11) {
                        drawSoftKeyLabels(1, 3);
                    } else {
                        drawSoftKeyLabels(1, 999);
                    }
                    break;
                }
                case 22: {
                    if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    drawQuickMenu();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 23: {
                    if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    drawStatsScreen();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 24: {
                    if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    drawMapScreen();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 25: {
                    if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    updateImageView(120, 160);
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 26: {
                    if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    drawItemList();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 27: {
                    if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    drawInventoryScreen();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 28: {
                    // The world shows beneath help and options only when they were opened from
                    // menu 26 or 9. From the other menus a plain backdrop is used.
                    if (currentMenu != 26 && currentMenu != 9) {
                        drawBackdrop(currentScreen2);
                    } else if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    drawHelpScreen();
                    drawSoftKeyLabels(999, 3);
                    break;
                }
                case 29: {
                    if (currentMenu != 26 && currentMenu != 9) {
                        drawBackdrop(currentScreen2);
                    } else if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    drawOptionsScreen();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 30: {
                    drawBackdrop(currentScreen2);
                    drawRecordsScreen();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 31: {
                    updateScript();
                    updateWorld();
                    renderWorld(graphics);
                    drawHud();
                    drawCurtain(graphics, 50);
                    // endingProgress starts equal to endingLength (50), so the ending has to
                    // advance it past that before the screen hands over to 12 with animIndex 9.
                    if (endingProgress > endingLength) {
                        Actor.pendingDialog = 267;
                        animIndex = 9;
                        needsRedraw = true;
                        setGameState(12);
                    }
                    break;
                }
                case 33: {
                    if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    drawItemInfo();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 34: {
                    if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    drawShopScreen();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 35: {
                    if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    handleOptionMenu();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 40: {
                    drawStoryScreen();
                    break;
                }
                case 41: {
                    drawTutorialScreen();
                    break;
                }
                case 42: {
                    drawEndingScreen();
                    break;
                }
                case 43: {
                    drawResultScreen();
                    break;
                }
                case 44: {
                    drawStageClearScreen();
                    break;
                }
                case 45: {
                    drawBonusScreen();
                    break;
                }
                case 46: {
                    drawRankingScreen();
                    break;
                }
                case 47: {
                    drawSubmitScreen();
                    break;
                }
                case 230: {
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 250: {
                    // animIndex 2 to 8 map to labels 222 to 228 with offsets 200 to 800. Index 9
                    // depends on the menu the ending came from, and any other value uses label 221
                    // with the current scrollOffset.
                    if (animIndex == 2) {
                        drawScrollText(222, 200);
                    } else if (animIndex == 3) {
                        drawScrollText(223, 300);
                    } else if (animIndex == 4) {
                        drawScrollText(224, 400);
                    } else if (animIndex == 5) {
                        drawScrollText(225, 500);
                    } else if (animIndex == 6) {
                        drawScrollText(226, 600);
                    } else if (animIndex == 7) {
                        drawScrollText(227, 700);
                    } else if (animIndex == 8) {
                        drawScrollText(228, 800);
                    } else if (animIndex == 9) {
                        if (currentMenu == 15) {
                            drawScrollText(220, 1000);
                        } else {
                            drawScrollText(229, 100);
                        }
                    } else {
                        drawScrollText(221, scrollOffset);
                    }
                    break;
                }
                case 260: {
                    drawIntro();
                    break;
                }
                case 270: {
                    drawBackdrop(currentScreen2);
                    drawAboutScreen();
                    drawSoftKeyLabels(999, 3);
                    break;
                }
            }
        } catch (Exception ex) {
        }
        frameCounter++;
    }

    private static void handleOptionMenu() {
        drawSelectionList(9);
        drawTextBlock(labels[174], 0, 120, 148, 1, 1, 0, 0, false, 16762236, false, true, 6701366);
        // 196608 is 131072 | 65536. The inner test tells the two apart: 131072 gives up, and the
        // other key spends one of itemCounts[13] and restarts at the checkpoint. Both paths return
        // to screen 15.
        if (isKeyReleased(196608)) {
            if (isKeyReleased(131072)) {
                Actor.player.giveUp();
            } else {
                itemCounts[13]--;
                // Power level 1 maps to action 17, 2 to 26 and anything higher to 5. Zero or below
                // uses action 0.
                if (Actor.powerLevel > 0) {
                    if (Actor.powerLevel == 1) {
                        Actor.player.setAction(17);
                    } else if (Actor.powerLevel == 2) {
                        Actor.player.setAction(26);
                    } else {
                        Actor.player.setAction(5);
                    }
                } else {
                    Actor.player.setAction(0);
                }
                Actor.player.homeX = Actor.checkpointX;
                Actor.player.homeY = Actor.checkpointY;
                warningActive = false;
                flashActive = false;
                statusIconVisible = false;
                Actor.hitCount = 0;
            }
            setGameState(15);
        }
    }

    private static void drawLevelSelect() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(messageImage, 120, 10, 17);
        // glyphOffsets holds one x,y pair per level, read at level * 2 and level * 2 + 1. Its 18
        // entries cover levels 0 to 8, so unlockedCount and selectedLevel must stay within that.
        for (int i = 0; i <= unlockedCount - 1; i++) {
            if (i == unlockedLevel - 1) {
                if (!newLevelPending) {
                    revealStep--;
                }
                if (revealStep < 1) {
                    revealStep = 1;
                }
                // The tint's top byte is the alpha, 255 / revealStep: revealStep 15 gives 17, 5
                // gives 51 and 1 gives 255. The newly unlocked level fades in as revealStep counts
                // down, one step per frame unless newLevelPending is set.
                sprites[49].drawFrameTinted(0, unlockedLevel - 1, glyphOffsets[(unlockedLevel - 1) * 2], glyphOffsets[(unlockedLevel - 1) * 2 + 1], false, false, graphics, 1, unlockedLevel - 1, 255 / revealStep << 24 | 0xffffff);
                if ((unlockedCount == unlockedLevel && revealStep == 1) || (newLevelPending && revealStep == 1)) {
                    sprites[49].drawFrameTinted(0, 9, glyphOffsets[(unlockedLevel - 1) * 2], glyphOffsets[(unlockedLevel - 1) * 2 + 1] - tickCount % 5, false, false, graphics, 0, -1, 0);
                }
            } else {
                sprites[49].drawFrameTinted(0, i, glyphOffsets[i * 2], glyphOffsets[i * 2 + 1], false, false, graphics, 1, i, -1);
            }
        }
        // Starting from 0, tickCount alternates 0, 1, 0, 1. It drives the one-pixel bob of the
        // marker over the new level through tickCount % 5. Values above 10 that are not multiples
        // of 10 stay unchanged.
        if (tickCount % 10 == 0) {
            tickCount++;
        } else if (tickCount < 10) {
            tickCount--;
        }
        sprites[49].drawFrameTinted(0, 12, glyphOffsets[selectedLevel * 2], glyphOffsets[selectedLevel * 2 + 1], false, false, graphics, 0, -1, 0);
        Actor.mapMarker.posX = baseY << 8;
        Actor.mapMarker.posY = frameDelayLimit << 8;
        if (Actor.mapMarker.animationFinished) {
            Actor.mapMarker.setAnimation(6, true);
            fadeActive = true;
        }
        Actor.mapMarker.draw();
        if (fadeActive) {
            if (selectedLevel == 0) {
                drawBubbleText(0, labels[164], 0, baseY - 20, frameDelayLimit - 25, 0, 240, 1);
            } else if (selectedLevel == 1) {
                drawBubbleText(0, labels[165], 0, baseY - 20, frameDelayLimit - 25, 0, 240, 1);
            } else if (selectedLevel == 2) {
                drawBubbleText(0, labels[166], 0, baseY - 20, frameDelayLimit - 25, 0, 240, 1);
            } else if (selectedLevel == 3) {
                drawBubbleText(0, labels[167], 0, baseY - 20, frameDelayLimit - 25, 0, 240, 1);
            } else if (selectedLevel == 4) {
                drawBubbleText(0, labels[168], 0, baseY - 20, frameDelayLimit - 25, 0, 240, 1);
            } else if (selectedLevel == 5) {
                drawBubbleText(0, labels[169], 0, baseY - 20, frameDelayLimit - 25, 0, 240, 1);
            } else if (selectedLevel == 6) {
                drawBubbleText(0, labels[170], 0, baseY - 20, frameDelayLimit - 25, 0, 240, 1);
            } else if (selectedLevel == 7) {
                drawBubbleText(0, labels[171], 0, baseY - 20, frameDelayLimit - 25, 0, 240, 1);
            } else if (selectedLevel == 8) {
                drawBubbleText(0, labels[172], 0, baseY - 20, frameDelayLimit - 25, 0, 240, 1);
            }
        }
        // Moving is allowed only when revealStep is 1 (reveal finished) or 15 (reveal not
        // started), so the cursor cannot leave a level while it is fading in.
        if (isKeyReleased(5) && (revealStep == 1 || revealStep == 15)) {
            Actor.mapMarker.setAnimation(5, true);
            fadeActive = false;
            selectedLevel--;
            if (selectedLevel < 0) {
                selectedLevel = unlockedCount - 1;
            }
        } else if (isKeyReleased(10) && (revealStep == 1 || revealStep == 15)) {
            Actor.mapMarker.setAnimation(5, true);
            fadeActive = false;
            selectedLevel++;
            if (selectedLevel > unlockedCount - 1) {
                selectedLevel = 0;
            }
        }
        if (isKeyReleased(1114112) && (revealStep == 1 || revealStep == 15)) {
            // Confirming the newly unlocked level ends its reveal, and revealStep resets to 15 for
            // the next one.
            if (selectedLevel + 1 == unlockedLevel) {
                newLevelPending = false;
                revealStep = 15;
            }
            Actor.pendingDialog = 0;
            // The marker is cleared here, so it must be reassigned before this screen draws again.
            // Otherwise the position update above throws, and runFrame swallows the exception,
            // leaving a blank frame.
            Actor.mapMarker = null;
            if (animIndex == 0) {
                // bobOffset and Actor.startPhase change only when the map was entered with
                // animIndex 0.
                if (jumpToPhase31) {
                    bobOffset = 31;
                    Actor.startPhase = 3;
                } else {
                    bobOffset = 1;
                }
            }
            // animIndex is 1-based here, selectedLevel + 1. Screen 250 picks its scroll text from
            // this value.
            animIndex = selectedLevel + 1;
            setGameState(12);
        }
    }
}
