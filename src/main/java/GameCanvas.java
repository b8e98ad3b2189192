/*
 * Runs a whole MIDP game from one full-screen canvas. The thread in run() repaints every
 * frameDelay ms; paint() stores the Graphics and calls runFrame, which takes the keys released
 * since the last frame and dispatches on currentScreen to draw one screen and handle its input.
 * setGameState stores the old screen in currentMenu and resets per-screen fields, so most back
 * keys return with setGameState(currentMenu). Levels load a few steps per frame, driven by
 * loadProgress, from the "/a" archive and the per-level "/l<n>" chunk files, and actors live in a
 * fixed pool linked into free and active lists. Saves and settings are written to a record store
 * as byte streams, and music and sound effects use MMAPI players.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * All game state is static, and each repaint runs one frame. runFrame dispatches on currentScreen
 * to the screen's update and draw code.
 */
public final class GameCanvas extends FullCanvas implements Runnable, GameTables {
    /**
     * exitApp calls destroyApp(false) and then notifyDestroyed on this MIDlet, so it must be set
     * before run() leaves its loop.
     */
    public static Midlet midlet;
    /**
     * The Graphics of the current paint call, stored by paint before runFrame runs. Every drawing
     * helper draws through this shared field rather than a parameter, so it is only valid inside a
     * frame.
     */
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    /**
     * Set on screen 31 when the ending hands over to level 9. While it is set, screen 15 ignores
     * the pause, status and save keys and only waits for bit 30 of levelFlags[9] to open screen
     * 32.
     */
    public static boolean endingReached;
    /**
     * playMusic and resumeMusic do nothing while this is true. The slot loader and drawScrollText
     * clear it before play starts.
     */
    public static boolean running;
    /** Loading progress, advanced step by step by the loaders. */
    public static int loadProgress;
    /**
     * The screen that runFrame dispatches on. Change it only through setGameState, which also
     * copies the old value into currentMenu and resets the per-screen fields.
     */
    public static int currentScreen = 0;
    /** Allocated sprites. */
    static Sprite[] sprites;
    /**
     * Most interface pieces (frame tiles, arrows, tabs, soft-key icons, help pictures) are frames
     * of this sprite. Its image comes from "/if" in loadCoreSprites.
     */
    static Sprite backgroundSprite;
    /**
     * drawGlyph draws bitmap-font characters from this sprite. The frame number is the character's
     * position in the concatenated glyph tables.
     */
    static Sprite fontSprite;
    /**
     * Loaded as archive record 0. drawLoadingScreen draws frames 4 to 9 of it in turn as the
     * marker at the end of the progress bar.
     */
    static Sprite overlaySprite;
    /**
     * Loaded from "/smsF". Screens 40 to 47 and title item 4 draw clipped parts of it by moving
     * the image under a small clip rectangle.
     */
    static Image logoImage;
    /**
     * Chunks 1 and 2 of the level file, read by loadChunk. loadIndex parses the actor and scene
     * tables from it, and getRect keeps reading actor rects from it while the level runs, so it
     * has to stay loaded.
     */
    static byte[] mapData;
    static int[] tileFlags;
    /**
     * Byte offset in mapData of each level actor's 16-byte record, filled by loadIndex. getRect
     * adds 8 to reach the rect.
     */
    static short[] actorRecordOffsets;
    static byte[] collisionData;
    /**
     * Incremented at the end of every runFrame, even when the screen threw. setGameState(2) and
     * initLevelState reset it, and the splash timing, blinking text and loading marker all count
     * from it.
     */
    public static int frameCounter;
    /**
     * Open only while loadCoreSprites or readArchiveIndex reads the "/a" archive; both close it
     * and set it back to null.
     */
    public static DataInputStream dataStream;
    /** Number of entries in the resource archive. */
    public static int entryCount;
    /**
     * One byte per archive entry, read together with the entry's flag word by readArchiveIndex.
     */
    static byte[] entryBlocks;
    /**
     * Sized to entryCount on the first readArchiveIndex call. releaseStage nulls every entry
     * except 0, 1 and 3.
     */
    static Image[] tileImages;
    /**
     * Frame data per archive entry, indexed like sprites. loadLevelStep fills only the entries
     * that the current level's bit is set for in Sprite.flags.
     */
    static SpriteFrames[] entities;
    static Image panelImage;
    /**
     * Slot 0 holds the splash logo, which updateSplash swaps at frame 30. clearStageState
     * allocates a fresh array of seven.
     */
    static Image[] numberImages = new Image[7];
    static Image frameImage;
    static Image headerImage;
    static Image cursorImage;
    static Image bgImage;
    /**
     * Indexed by the first digit of a dialog line minus 1. loadLevelStep rebuilds the array for
     * each level and loads only the portraits that level uses, so the others are null.
     */
    static Image[] portraitImages = new Image[8];
    static Image shadowImage;
    /**
     * Interface strings from "/s". loadStrings reads them only once and skips them on later calls.
     */
    static String[] labels;
    /**
     * Dialog and scroll texts from "/s", read again on every loadStrings call. showDialog and
     * drawScrollText index into it.
     */
    static String[] descriptions;
    /**
     * Texts for screens 40 to 47 from "/ms". Some entries are numbers that the code parses with
     * Integer.parseInt.
     */
    static String[] hints;
    /**
     * Set by initLevelState. Screen 15 then paints one black frame instead of the world and sets
     * screenCleared, which makes updateWorld snap the camera into place instead of easing it.
     */
    static boolean clearScreenPending;
    static boolean screenCleared;
    /**
     * Level number 0 to 9. It selects the level file "/l<n>", the tile set group, the portraits,
     * the music track and the area map.
     */
    public static int currentLevel = 1;
    /**
     * Level of each save slot, read by loadRecords. drawSaveSlotScreen uses it minus 1 as an index
     * into the nine stage names.
     */
    public static int slot1Level;
    public static int slot2Level;
    public static int slot3Level;
    public static boolean soundOn;
    public static boolean musicOn;
    /**
     * Toggled between 0 and 1 on the options screen. Value 0 is labelled with labels[113] and any
     * other value with labels[114].
     */
    public static byte difficulty = 1;
    /**
     * A shared cursor: the selected level on the map, the title menu item, and the tab index 0 to
     * 5 on screens 22 to 27. setGameState resets it on most transitions.
     */
    public static int selectedLevel;
    /**
     * Save slot 0 to 2. Record currentSlot + 1 of "MK.sav" holds that slot's data.
     */
    public static int currentSlot;
    static int scoreBonus;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * drawTextBlock switches this between the small and large fonts, and fontCharWidth measures
     * with it. Text widths therefore follow whichever font the last drawTextBlock call selected.
     */
    static Font baseFont = smallFont;
    static final int fontHeight = smallFont.getHeight();
    static int markerFrames = 3;
    static String defaultLabel = "text";
    /**
     * -1 when unset. Screen -1 lets the player pick 0 to 9, and step 25 of loadLevelStep then
     * loads that level once.
     */
    public static int debugDigit = -1;
    /**
     * Menus shown over the game paint the world, HUD and a translucent veil only on a frame where
     * this is true, then clear it. Later frames draw the menu over the kept picture; set it again
     * to force one repaint.
     */
    public static boolean clearBackground = true;
    /**
     * Saved with the game. While it is set, the newest level's icon stays at its current reveal
     * stage on the map; drawLevelSelect clears it when that level is chosen.
     */
    public static boolean newLevelPending;
    /**
     * 1-based number of the newest unlocked level, or -1 before any. drawLevelSelect fades that
     * level's icon in.
     */
    public static int unlockedLevel = -1;
    /**
     * drawLevelSelect uses mapMarkerX as the map marker's x position and mapMarkerY as its y
     * position.
     */
    public static int mapMarkerX = 190;
    public static int mapMarkerY = 50;
    public static int[] levelMapPositions = {143, 293, 50, 302, 189, 112, 136, 221, 45, 140, 196, 267, 124, 148, 54, 225, 77, 68};
    /**
     * Set when the map marker's move animation has finished. The level name bubble is drawn only
     * while it is set.
     */
    public static boolean fadeActive = false;
    /**
     * Changed only by drawLevelSelect, where it alternates between 0 and 1 and moves the new-level
     * marker by one pixel.
     */
    public static int tickCount;
    /**
     * Divides 255 to get the alpha of the newest level's icon: 15 gives 17 and 1 gives 255. Map
     * input is accepted only while it is 1 or 15, so no selection happens during a fade.
     */
    public static int revealStep = 15;
    static Image popupImage;
    /**
     * Reallocated on every drawRgbRect call to width * height ints. A full-screen veil is 76800
     * ints.
     */
    static int[] rgbBuffer;
    /**
     * True while the area map is being panned with the arrow keys. While it is false, left and
     * right switch tabs instead.
     */
    public static boolean mapPanning;
    /**
     * Pan offsets of the area map inside its 136x76 panel. They are 0 or negative, and never below
     * 136 (or 76) minus the map's pixel size.
     */
    public static int mapPanX;
    public static int mapPanY;
    public static int menuOffset = 0;
    public static boolean menuOffsetRising = false;
    /**
     * Index into descriptions of the dialog line being shown, or -1 when no dialog is open.
     * drawWrappedText advances it when a page of text ends.
     */
    static int dialogLine = -1;
    /**
     * The last dialog line to show. showDialog closes the dialog once dialogLine passes it.
     */
    static int dialogLastLine = -1;
    /**
     * Label index for each of the six title items. Items 3 and 4 share labels[5], and item 4 draws
     * a cut of logoImage instead of its label.
     */
    static final int[] titleMenuLabels = {2, 3, 4, 5, 5, 6};
    /**
     * Sub-state of the slot screen: 0 idle, 1 clear prompt, 8 and 13 load, 9 save, 12 read slot
     * records. The item and shop screens ignore list input while it is 6, and the map shows both
     * soft-key icons at 11.
     */
    public static int saveTaskState;
    static boolean quitConfirmOpen;
	// bit mask of enabled icons, tested against bitValues
    static int bobOffset = 1;
    /**
     * x,y pairs for the five upgrade buttons: a 2x2 grid with the fifth button centred below it.
     */
    static final int[] upgradeButtonPositions = {116, 104, 168, 104, 116, 139, 168, 139, 141, 174};
    /**
     * Slot n uses bitValues[n + 1]. Index 0 is 0, so it matches no slot.
     */
    static final int[] bitValues = {0, 1, 2, 4, 8, 16};
    /**
     * Set by drawSlotFrame to 0 or 14. The shop layout draws its buttons, flags and selector this
     * many pixels higher.
     */
    static int slotFrameShift;
    static boolean levelTooLow;
    /**
     * 0 or 1, toggled every third frame by advanceAnimationFrame. It makes the selected tab and
     * the pan arrows blink.
     */
    static int tabBlink;
    /**
     * Label index for each of the six tab captions, in tab order 0 to 5.
     */
    static final int[] tabLabels;
    /**
     * Cursor of the current list. setGameState resets it to 0 on every transition except into 12.
     */
    public static int listCursor;
    static boolean scrolling;
    static int scrollPos;
    static Font menuFont;
    /**
     * Set to 1 when screen 250 opens and back to 0 on the title. loadLevelStep shows the level 1
     * crawl only while it is 0.
     */
    static int crawlShown;
    /**
     * Scroll offset that screen 250 passes to drawScrollText for level values without their own
     * text.
     */
    static int scrollOffset;
    static int confirmBoxX;
    static int confirmBoxY;
    /**
     * Text styles of the Yes and Cancel entries in the yes/no boxes. Style 2 marks the highlighted
     * entry, and the keys always swap the pair.
     */
    static int confirmStyle;
    static int cancelStyle;
    /**
     * 1 while a yes/no box is open on the shop, upgrade or item screen, 0 otherwise.
     */
    static int confirmState;
    /**
     * Item in the first quick slot (0 or 1) and in the second (2 or 3), or -1 when empty. drawHud
     * assigns both every frame from the item counts.
     */
    static int selectedItem;
    static int previousItem;
    /**
     * Even indices 0 to 12 hold each item's icon frame and odd indices 1 to 13 its count, so item
     * n's count is at n * 2 + 1. Indices 14 to 20 hold the seven shop prices.
     */
    static int[] itemCounts;
    /**
     * Step of the item-use animation, 0 to 40. At 40 the animation is finished and list movement
     * is allowed again.
     */
    static int useAnimStep;
    /**
     * x of the scrolling description text on the list screens. It moves left by descriptionSpeed
     * pixels per frame and restarts at 200.
     */
    static int descriptionX;
    static int descriptionSpeed;
    /**
     * Set when a level load finishes. While it is set, resetState leaves the item counts and level
     * records alone.
     */
    static boolean panelOpen;
    /**
     * First item row shown on the item and shop lists, 0 to 3. Four rows of the seven items are
     * visible.
     */
    static int itemListScroll;
    /**
     * Used both as the x of the item names and as the y of the first item row.
     */
    static int panelY;
    /**
     * True while the shop's "not enough" popup is showing. While it is up, up and down are blocked
     * and select only closes it.
     */
    static boolean shortfallShown;
    /**
     * First entry shown in the moves list, 0 to 2. Five of the seven entries are visible.
     */
    static int moveListTop;
    /**
     * The scrolling header shows while headerFrames is below headerDuration. Setting headerFrames
     * to 0 shows it for 50 frames; releaseStage sets it to the duration, which hides it.
     */
    static int headerDuration;
    static int headerFrames;
    /**
     * Scroll offset shared by the story, crawl and screen 40 to 42 texts. setGameState seeds it
     * with 0 to 30 for the loading screens, where it also picks the tip label 28 + introDelay.
     */
    static int introDelay;
    static int headerTextId;
    /**
     * Frame 35 to 39 of the skill shown on the HUD. The * and # keys cycle it.
     */
    static int skillIcon;
    /**
     * 0 until drawTitleEffect has set up the title effect. setGameState zeroes it again when the
     * title load starts from the game.
     */
    static int energyShown;
    /**
     * Completion counts of screens 40, 42 and 41, saved in the settings record and shown through
     * the {+n} and {-n} text tokens.
     */
    public static int killCount;
    public static int itemsCollected;
    public static int secretsFound;
    /**
     * Set by a "{" token in drawWrappedText to 1 for '+', 2 for '-' or 3 otherwise. Cleared after
     * the token's number is drawn.
     */
    public static int tokenSign;
    /**
     * {start, shownUpTo} returned by the last drawWrappedText call for the open dialog. It lets
     * the dialog resume and reveal one more character per frame.
     */
    public static int[] dialogProgress;
    public static boolean dialogHidden;
    public static boolean lastCharWasDigit;
    public static boolean vibrationEnabled;
    /**
     * Holds the characters per line computed by the last drawWrappedText call (width divided by
     * cjkCharWidth). The story screens divide by it, so it must be set before they run.
     */
    static int volume;
    /**
     * Screen to open when the dialog closes outside a cutscene: 33 opens the upgrade shop and 34
     * the item shop.
     */
    public static int dialogEvent;
    static int curtainHeight;
    /**
     * Track id last started, or -1 after releaseStage. playMusic stores the id after remapping, so
     * for levels 5 to 9 it holds 0 to 4 rather than the level number.
     */
    public static int currentMusic;
    public static int lastEffect;
    public static int debugTrack;
    public static Player musicPlayer;
    public static Player[] soundPlayers;
    /**
     * Next of the three effect players used by playSound(0), going round 0, 1, 2.
     */
    public static int nextEffectPlayer;
    public static int effectPlayerCount;
    public static Player[] effectPlayers;
    /**
     * Time of the last started effect. playSound ignores requests that come within soundInterval
     * (300 ms) of it.
     */
    public static long lastSoundTime;
    public static int soundInterval;
    /**
     * While true, drawTextBlock keeps the clip set by its caller. drawScreenText case 6 sets it
     * around the about text only.
     */
    static boolean keepTextClip;
    static int aboutScrollY;
    /**
     * Number of characters still to draw in red. drawShadowText sets it to 4 at a '2' or '4' that
     * is followed by U+5143.
     */
    static byte redCharsLeft;
    static RecordStore recordStore;
    /**
     * The serialised game of the selected slot. It starts empty, and loadRecords writes that empty
     * array to create missing slot records.
     */
    static byte[] gameSaveData;
    /**
     * The serialised settings block kept in record 4: three counters and two flags.
     */
    static byte[] recordExtra;
    /**
     * Per-level records, ten entries each, saved with the game. Bit 1024 of an entry is tested
     * when level 1's crawl ends, and bit 30 of entry 9 ends the final level.
     */
    public static int[] levelFlags;
    public static int[] levelTimes;
    public static int[] levelStars;
    /**
     * Number of levels that can be picked on the map. The map cursor wraps between 0 and
     * unlockedCount - 1.
     */
    public static short unlockedCount;
    /**
     * The running background task, or null. Callers start it once and then test done every frame
     * until it finishes.
     */
    public static LoadTask loadTask;
    static boolean loadFailed;
    static boolean jumpToPhase31;
    /**
     * Tells drawBonusScreen which screen to return to: 0 for 40, 1 for 41 and 2 for 42.
     */
    static byte loaderState;
    /**
     * The screen that was current before the last setGameState call. Back keys return to it, and
     * screens check it to choose their background and exits.
     */
    public static int currentMenu;
    /**
     * Set once a level load has finished. Before that, resetState also fills in the fixed parts of
     * the item table.
     */
    static boolean screenInitialized;
    static Image messageImage;
    /** Pool of actor shells. */
    static Actor[] actors;
    /** Next link of each shell in the free or active list. */
    static short[] nextLink;
    /** Previous link of each shell in the free or active list. */
    static short[] prevLink;
    /**
     * Head of the active list, which is the most recently activated shell, or -1 when no actor is
     * active. The update and draw loops walk from here through nextLink.
     */
    static int activeTail;
    /**
     * First shell of the free list, or -1 when all 200 shells are in use, in which case
     * activateActor returns null.
     */
    static int freeHead;
    static short[] actorFlags;
    /**
     * Successor saved by updateWorld before each update, because the update may move the current
     * shell to the free list.
     */
    static int nextActive;
    /**
     * Handle of each shell for actors without a level id. The handles are negative, and
     * deactivateActor lowers them by 64 so old handles stop matching.
     */
    static int[] actorBaseIds;
    /** Number of active actors. */
    static int activeCount;
    // tile layers
    static int layerCount;
    /**
     * Columns and rows of each tile layer. Layer 0 also sets the camera's limits and the visible
     * tile range.
     */
    static int[] layerCols;
    static int[] layerRows;
    static byte[][] layerTiles;
    /**
     * Pixel size of each layer, its columns or rows times TILE_SIZE; for example 100 columns give
     * 1600 px.
     */
    static int[] layerWidths;
    static int[] layerHeights;
    /**
     * A 240x320 off-screen image. loadLevelStep paints the level backdrop into it at step 45, and
     * drawWorld copies it to the screen every frame.
     */
    static Image backdropImage;
    static Graphics backdropGraphics;
    /**
     * Tile frame sets, one per tile layer. drawWorld draws layer i with tileSets[i], and layer 2
     * is always skipped.
     */
    private static SpriteFrames[] tileSets;
    /**
     * Only entry 3 is used, and only as a holder while the backdrop image is copied into
     * backdropImage.
     */
    private static Image[] buttonImages;
    // camera
    static int fixedFocusX;
    static int fixedFocusY;
    static int focusModeX;
    static int focusModeY;
    /**
     * One-shot limits on the view centre. updateCamera applies each limit once and then resets it
     * to 0 or Integer.MAX_VALUE.
     */
    static int minCenterY;
    static int maxCenterY;
    static int minCenterX;
    static int maxCenterX;
    /**
     * Top-left corner of the view in world pixels. drawWorld and every actor position on screen
     * are offset by it.
     */
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Eased camera velocity. updateCamera averages it with the remaining distance each frame.
     */
    static int cameraSpeedX;
    static int cameraSpeedY;
    /**
     * The view as left, top, right, bottom. updateWorld tests actor rects against it to activate
     * and deactivate actors.
     */
    static short[] viewRect;
    /**
     * Centre of the view: cameraTargetX + 120 and cameraTargetY + 135.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Limits of a locked arena, or -1 when unlocked. While both are set, the camera and the player
     * are kept between them.
     */
    static int scrollLockLeft;
    static int scrollLockRight;
    static int prevCameraTargetX;
    static boolean cameraLocked;
    /**
     * While set, the camera scrolls right 3 px per frame on its own and pushes the player along
     * with it.
     */
    static boolean autoPan;
    /**
     * Where an auto pan stops, as the view's right edge, or 0 to pan to the end of the level.
     */
    static int scrollMinX;
    /**
     * Left edge where the last auto pan stopped. updateCamera never lets the view move back left
     * of it.
     */
    static int panStopX;
    /**
     * Extra offsets added to the camera: horizontal to the view position and vertical to the focus
     * and the view.
     */
    static int scrollMaxX;
    static int scrollMaxY;
    /**
     * While scrollMaxX is 0 and triggerIndex is 0 or more, each updateCamera call adds
     * triggerCount to triggerTimer and lowers triggerIndex by one. triggerTimer then shifts the
     * focus horizontally.
     */
    static int triggerCount;
    static int triggerIndex;
    static int triggerTimer;
    /**
     * Set while the view touches the level's right end or the right bounds actor.
     */
    static boolean triggerActive;
    static int sceneCount;
    /**
     * Number of steps in each scene. updateWorld ends the scene once sceneStep reaches it.
     */
    static short[] sceneLengths;
    static byte[] sceneCastCounts;
    static short[][] sceneCastIds;
    /**
     * Per scene and cast member, the track of 8-byte records parsed by loadIndex.
     */
    static byte[][][] sceneTracks;
    // scenes
    static int sceneIndex;
    static int sceneStep;
    static int sceneTimer;
    /**
     * Level actor id of the actor that triggered the scene. endScene deactivates it once it has no
     * repeats left.
     */
    static int sceneTriggerId;
    /**
     * Actor the camera follows while a cutscene or dialog is active.
     */
    static Actor focusActor;
    static boolean sceneRunning;
    static boolean cutsceneActive;
    static boolean dialogActive;
    /**
     * Number of level actors in the current level, read from mapData by loadIndex.
     */
    static int actorCount;
    /**
     * Flag word of each level actor. Bits 4, 16, 32, 1024 and 2048 decide when updateWorld
     * activates or deactivates the actor.
     */
    static int[] levelActorFlags;
    /** Shell slot of each actor id. */
    static short[] actorSlots;
    /**
     * Level actor id that updateWorld activates regardless of the view, unless its flag 1024 is
     * set, or -1.
     */
    static int dialogSpeaker;
    /**
     * Screen effects, each with an active flag and a counter. renderWorld and runFrame step the
     * counters down once per frame and clear the flag at 0.
     */
    static boolean shakeActive;
    static int shakeCounter;
    static int shakeOffset;
    static boolean flashActive;
    static int flashTimer;
    static boolean strobeActive;
    static int strobeFrame;
    static boolean spotlightActive;
    static int spotlightFrame;
    static boolean curtainForced;
    static int curtainTimer;
    static boolean hintActive;
    static int hintTimer;
    static boolean combatEffectActive;
    static int combatEffectFrame;
    static boolean alarmActive;
    static int alarmTimer;
    static boolean statusIconVisible;
    /**
     * Frames the gold popup stays fully open before it starts closing. It counts down only during
     * play.
     */
    static int popupHoldTimer;
    static boolean popupShown;
    static int popupStep;
    static boolean popupOpening;
    static int meterValue;
    static boolean letterboxActive;
    static boolean letterboxClosing;
    /**
     * Height of the black bars at the top and bottom, 0 to 64 pixels.
     */
    static int letterboxSize;
    static boolean fadeOut;
    static int fadeLevel;
    /**
     * Frames the ending and the scene fades run for. endingProgress counts up from 0 through
     * updateScript, and setGameState zeroes it on every transition.
     */
    public static int endingLength;
    public static int endingProgress;
    /**
     * Milliseconds played in the current game. run() adds the frame time while screen 15 is shown,
     * and saves store it in whole seconds.
     */
    public static int playTime;
    public static int slot1PlayTime;
    public static int slot2PlayTime;
    public static int slot3PlayTime;
    /**
     * Start time of the previous frame. run() uses it both for play time and to work out how long
     * to sleep.
     */
    private static long lastFrameTime;
    public static boolean limitFrameRate;
    /**
     * Target frame period in ms. setGameState resets it to 70, roughly 14 frames a second.
     */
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
        slotFrameShift = 14;
        levelTooLow = false;
        tabLabels = new int[]{124, 119, 132, 133, 139, 138};
        scrolling = false;
        scrollPos = 0;
        crawlShown = 0;
        scrollOffset = 0;
        confirmBoxX = 120;
        confirmBoxY = 135;
        confirmStyle = 2;
        cancelStyle = 1;
        confirmState = 0;
        selectedItem = -1;
        previousItem = -1;
        // Seven items, each with an icon frame and a count, plus seven prices: 7 * 2 + 7 = 21.
        itemCounts = new int[21];
        useAnimStep = 40;
        descriptionX = 120;
        descriptionSpeed = 3;
        itemListScroll = 0;
        panelY = 120;
        shortfallShown = false;
        int[] outlinePoints = {119, 95, 173, 124, 173, 187, 119, 216, 66, 187, 66, 124};
        moveListTop = 0;
        headerDuration = 50;
        headerFrames = headerDuration;
        introDelay = 30;
        skillIcon = 35;
        energyShown = 0;
        killCount = 0;
        itemsCollected = 0;
        secretsFound = 0;
        tokenSign = 0;
        dialogProgress = new int[2];
        dialogHidden = true;
        lastCharWasDigit = true;
        vibrationEnabled = false;
        dialogEvent = -1;
        // Nine players, one for each of "/w0.wav" to "/w8.wav".
        soundPlayers = new Player[9];
        nextEffectPlayer = 0;
        effectPlayerCount = 3;
        // Three players of "/w0.wav", the sound played by most menu keys, so quick presses can
        // overlap.
        effectPlayers = new Player[effectPlayerCount];
        lastSoundTime = 0L;
        soundInterval = 300;
        keepTextClip = false;
        aboutScrollY = 0;
        redCharsLeft = 0;
        // An empty record. loadRecords and openSaveStore write it to create slot records that do
        // not exist yet.
        gameSaveData = new byte[0];
        recordExtra = new byte[0];
        levelFlags = new int[10];
        levelTimes = new int[10];
        levelStars = new int[10];
        loaderState = 0;
        tileSets = new SpriteFrames[4];
        buttonImages = new Image[4];
        viewRect = new short[4];
        cameraLocked = false;
        autoPan = false;
        dialogSpeaker = -1;
        shakeActive = false;
        shakeCounter = 0;
        // Pixels the view moves while shaking. updateCamera negates it each frame, so the view
        // jumps 8 px between frames.
        shakeOffset = 4;
        flashActive = false;
        strobeActive = false;
        spotlightActive = false;
        curtainForced = false;
        combatEffectActive = false;
        meterValue = 50;
        endingLength = 50;
        // Starting equal to endingLength means any fade that tests endingProgress <= endingLength
        // draws fully until a transition resets it.
        endingProgress = endingLength;
        frameDelay = 70;
        random = new Random();
        digitBuffer = new int[6];
    }

    // Opens the message connection; returns true on failure.
    static boolean openMessageConnection() {
        try {
            // An address that starts with "sms" uses a local XConnection; any other address is
            // opened with Connector.open.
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
            // The connection must be a MessageConnection. Only IOException is caught here, so any
            // other exception leaves the method.
            LoadTask.connection = (MessageConnection) resolvedConnection;
            MessageConnection messageConnection = LoadTask.connection;
            String messageText = defaultLabel;
            MessageConnection sameConnection = messageConnection;
            Object unusedText = null;
            // LoadTask.state is set to 2 only after both the connection and the message object
            // have been stored.
            LoadTask.message = (TextMessage) new XMessage();
            LoadTask.state = 2;
            return false;
        } catch (IOException ex) {
            return true;
        }
    }

    /**
     * Each step depends on the ones before it. An exception skips every remaining step without
     * report, leaving difficulty unchanged and bgImage unset.
     */
    public static void initGame() {
        try {
            // Creates the backdrop image and its Graphics. releaseStage calls setClip on
            // backdropGraphics, so this must run before any level is released.
            loadBackgroundBlocks();
            // loadCoreSprites catches its own exceptions, so a missing core sprite does not stop
            // the steps that follow.
            loadCoreSprites();
            // Loads the area maps. resetNewGame and readGameState index TileMap.maps, so this has
            // to finish before any save is read.
            initTables();
            loadStrings();
            difficulty = 1;
            // isLoadingDone tests this image, so screen 0 leaves only after every step above has
            // succeeded.
            bgImage = Image.createImage("/bg");
        } catch (Exception ex) {
        }
    }

    protected final void paint(Graphics g) {
        // Every helper draws through the static field, so it is replaced before the frame runs.
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        runFrame();
    }

    private static void runFrame() {
        try {
            // Latches the keys released since the last frame, so every isKeyReleased test in this
            // frame sees the same set.
            updateKeys();
            switch (currentScreen) {
                case -1: {
                    // Debug screen: choose a digit
                    drawBackdrop(0);
                    // The digit is drawn in red at the screen centre.
                    graphics.setColor(16711680);
                    graphics.drawString(new StringBuffer().append("").append(debugDigit).toString(), 120, 160, 0);
                    // Left and right change the digit with wrap-around. Select starts a level load
                    // (12) with that digit as the level, and the right soft key goes to the title
                    // and drops the digit.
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
                    // A failed loadRecords is ignored, and the title still opens with default
                    // values.
                    if (isLoadingDone()) {
                        // Allocates the 200 actor shells once, before any save or level can refer
                        // to them.
                        loadResources();
                        try {
                            loadRecords();
                        } catch (Exception ex) {
                        }
                        setGameState(1);
                        break;
                    } else {
                        break;
                    }
                }
                case 1: {
                    // Select, the left soft key or * (1130496) turn sound and music on. The right
                    // soft key or # (163840) turn both off. Either choice continues to the title
                    // load on screen 5.
                    drawBackdrop(currentScreen);
                    graphics.setColor(16777215);
                    drawSoundPrompt();
                    if (isKeyReleased(1130496)) {
                        soundOn = true;
                        musicOn = true;
                        setGameState(5);
                    } else if (isKeyReleased(163840)) {
                        soundOn = false;
                        musicOn = false;
                        setGameState(5);
                    }
                    break;
                }
                case 2: {
                    // The logos show until updateSplash is done, then the press-any-key screen.
                    if (updateSplash()) {
                        drawSplash();
                    }
                    break;
                }
                case 3: {
                    drawBackdrop(currentScreen);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(headerImage, 0, 0, 0);
                    // Sprite 3 shares its image with Effects.sprite (see loadTitleStep), and
                    // drawTitleEffect draws the effect around the same point, 123,263.
                    sprites[3].drawFrame(0, 0, 123, 253, false, false, 0, -1, 0);
                    drawTitleEffect();
                    drawTitleMenu();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 4: {
                    // From the title (menu 3) the slot list shows over the plain backdrop. From
                    // the game it shows over the world, the HUD and a translucent veil, repainted
                    // every frame.
                    if (currentMenu != 3) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                    } else {
                        drawBackdrop(currentScreen);
                    }
                    drawSaveSlotScreen();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 5: {
                    drawBackdrop(currentScreen);
                    // One load step per frame, then the progress bar. loadTitleStep switches the
                    // screen itself once loadProgress passes 100.
                    loadTitleStep();
                    drawLoadingScreen();
                    break;
                }
                case 6: {
                    drawBackdrop(currentScreen);
                    loadLevelSelectStep();
                    drawLoadingScreen();
                    break;
                }
                case 9: {
                    // The world, HUD and veil are painted only on the first frame after
                    // clearBackground is set. Later frames draw the menu over that kept picture.
                    // The same pattern is used by the other menus shown over the game.
                    if (clearBackground) {
                        renderWorld(graphics);
                        drawHud();
                        drawRgbRect(-1776082141, 0, 0, 240, 320, false);
                        clearBackground = false;
                    }
                    // The pause menu: resume, options, help and quit, with a quit prompt.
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
                    drawBackdrop(currentScreen);
                    loadLevelStep();
                    drawLoadingScreen();
                    // currentScreen was 12 on entry, so this test passes only when loadLevelStep
                    // or drawLoadingScreen switched the screen to 250 during this frame.
                    if (currentScreen == 250) {
                        introDelay = 40;
                    }
                    break;
                }
                case 13: {
                    // Debug camera: move the player and switch music
                    if (frameCounter > 36) {
                        // While a direction is held, frameCounter acts as a hold timer: the step
                        // is twice the frames held, up to 72 pixels per frame at the cap of 36. A
                        // frame with no matching key resets it.
                        frameCounter = 36;
                    }
                    int step = frameCounter * 2;
                    if (isKeyReleased(8192)) {
                        setGameState(15);
                    } else if (isKeyHeld(4)) {
                        // Actors store positions in 8.8 fixed point, so the pixel step is shifted
                        // left by 8; the camera moves by the same amount in pixels.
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
                        // Cycles the debug track 1 to 9, then -3, -2, -1 and back to 1, skipping
                        // 0. Negative ids play the "/boss" and "/cg2" files in playMusic.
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
                    // Phase 5 is a timed transition. phaseTimer counts down once per frame and, at
                    // 0, starts closing the letterbox and returns to phase 0.
                    if (Actor.phase == 5) {
                        Actor.phaseTimer--;
                        if (Actor.phaseTimer <= 0) {
                            endTransition();
                            Actor.phase = 0;
                        }
                    }
                    updateWorld();
                    // Key 5 skips a running cutscene. skipCutscene runs world updates until the
                    // scene ends, and updateScript then advances the ending progress once.
                    if (cutsceneActive && isKeyReleased(16)) {
                        skipCutscene();
                        updateScript();
                    }
                    if (clearScreenPending) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        screenCleared = true;
                        clearScreenPending = false;
                    } else {
                        // updateWorld and skipCutscene can change the screen. updateWorld has moved
                        // the camera already; the world renders only while this is still screen 15.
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
                        if (currentScreen == 15) {
                            renderWorld(graphics);
                            drawHud();
                        }
                        // In phase 0 the curtain is handled every frame, so it can also shrink
                        // away after a scene ends.
                        if (Actor.phase == 0 || curtainForced) {
                            drawCurtain(graphics, 50);
                        }
                        // While endingReached is set, the pause and quick-menu keys are ignored. The
                        // screen leaves for 32 only once bit 30 of levelFlags[9] is set and no
                        // dialog is showing.
                        if (endingReached) {
                            if ((levelFlags[9] & 1073741824) != 0 && !dialogActive) {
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
                                    Actor.mapProgress = TileMap.getProgress();
                                } else if (isKeyReleased(32)) {
                                    // Key 0 opens the save prompt (10), which writes the game into
                                    // the slot it was started from (currentSlot).
                                    setGameState(10);
                                    playSound(0);
                                }
                            }
                        }
                    }
                    // A flash whitens the play area below the HUD. startFlash sets flashTimer to
                    // 1, so a flash lasts a single frame.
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
                    // The bars grow 2 px per frame up to 64. After endTransition they shrink back,
                    // and letterboxActive clears once they reach 0.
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
                    // Both soft-key icons show only while saveTaskState is 11; otherwise only the
                    // left one is drawn.
                    if (saveTaskState == 11) {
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
                    drawStatusScreen();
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
                    drawItemsScreen();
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
                    drawMovesScreen();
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
                    drawAreaMapScreen(120, 160);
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
                    drawSystemScreen();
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
                    drawUpgradesScreen();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 28: {
                    if (currentMenu != 26 && currentMenu != 9) {
                        drawBackdrop(currentScreen);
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
                        drawBackdrop(currentScreen);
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
                    drawBackdrop(currentScreen);
                    drawExitScreen();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 31: {
                    // Screen 31 steps the script before the world. setGameState zeroes
                    // endingProgress on entry, so the hand-over below comes on the 51st frame.
                    updateScript();
                    updateWorld();
                    renderWorld(graphics);
                    drawHud();
                    drawCurtain(graphics, 50);
                    // endingProgress starts equal to endingLength (50), so the ending has to
                    // advance it past that before the screen hands over to 12 with currentLevel 9.
                    if (endingProgress > endingLength) {
                        Actor.pendingDialog = 267;
                        currentLevel = 9;
                        endingReached = true;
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
                    // Tab-less screens reached from dialogs: 33 is the upgrade shop and 34 the
                    // item shop, both opened through dialogEvent.
                    drawUpgradeShopScreen();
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
                    drawContinuePrompt();
                    drawSoftKeyLabels(1, 3);
                    break;
                }
                case 40: {
                    // Screens 40 to 47 are full-screen text pages. Each draws its own background
                    // and handles its own keys.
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
                    // currentLevel 2 to 8 map to labels 222 to 228 with offsets 200 to 800. Index 9
                    // depends on the menu the ending came from, and any other value uses label 221
                    // with the current scrollOffset.
                    if (currentLevel == 2) {
                        drawScrollText(222, 200);
                    } else if (currentLevel == 3) {
                        drawScrollText(223, 300);
                    } else if (currentLevel == 4) {
                        drawScrollText(224, 400);
                    } else if (currentLevel == 5) {
                        drawScrollText(225, 500);
                    } else if (currentLevel == 6) {
                        drawScrollText(226, 600);
                    } else if (currentLevel == 7) {
                        drawScrollText(227, 700);
                    } else if (currentLevel == 8) {
                        drawScrollText(228, 800);
                    } else if (currentLevel == 9) {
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
                    drawBackdrop(currentScreen);
                    drawAboutScreen();
                    drawSoftKeyLabels(999, 3);
                    break;
                }
            }
        } catch (Exception ex) {
        }
        // Outside the try, so the counter advances even when a screen throws. The exception itself
        // is dropped, and the next frame simply runs again.
        frameCounter++;
    }

    private static void drawContinuePrompt() {
        // Prompt box over the frozen world, with labels[174] as the question.
        drawSelectionList(9);
        drawTextBlock(labels[174], 0, 120, 148, 1, 1, 0, 0, false, 16762236, false, true, 6701366);
        // 196608 is either soft key. The right one gives up. The left one spends one unit of item
        // 6 (count at index 13) and revives the player at the checkpoint.
        if (isKeyReleased(196608)) {
            if (isKeyReleased(131072)) {
                Actor.player.giveUp();
            } else {
                itemCounts[13]--;
                // The revive action depends on Actor.powerLevel: 1 gives action 17, 2 gives 26,
                // anything higher gives 5, and 0 or less gives the plain action 0.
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
                // Screen effects still running from the defeat are switched off, so play resumes
                // with a clear view.
                shakeActive = false;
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
        // Header image "/bm", loaded by the level-select loader.
        graphics.drawImage(messageImage, 120, 10, 17);
        // levelMapPositions holds one x,y pair per level, read at level * 2 and level * 2 + 1. Its 18
        // entries cover levels 0 to 8, so unlockedCount and selectedLevel must stay within that.
        for (int i = 0; i <= unlockedCount - 1; i++) {
            // Only the newest level fades in: its tint alpha is 255 / revealStep, so 15 gives 17
            // and 1 gives 255. revealStep drops by one per frame only once newLevelPending has
            // been cleared, and setGameState sets it straight to 1 when the map opens with a
            // pending level.
            if (i == unlockedLevel - 1) {
                if (!newLevelPending) {
                    revealStep--;
                }
                if (revealStep < 1) {
                    revealStep = 1;
                }
                sprites[49].drawFrameTinted(0, unlockedLevel - 1, levelMapPositions[(unlockedLevel - 1) * 2], levelMapPositions[(unlockedLevel - 1) * 2 + 1], false, false, graphics, 1, unlockedLevel - 1, 255 / revealStep << 24 | 0xffffff);
                // Once the icon is fully shown, frame 9 is drawn above it as a bobbing marker.
                if ((unlockedCount == unlockedLevel && revealStep == 1) || (newLevelPending && revealStep == 1)) {
                    sprites[49].drawFrameTinted(0, 9, levelMapPositions[(unlockedLevel - 1) * 2], levelMapPositions[(unlockedLevel - 1) * 2 + 1] - tickCount % 5, false, false, graphics, 0, -1, 0);
                }
            } else {
                sprites[49].drawFrameTinted(0, i, levelMapPositions[i * 2], levelMapPositions[i * 2 + 1], false, false, graphics, 1, i, -1);
            }
        }
        // Trace: tickCount 0 passes the first test and becomes 1; 1 fails it and, being below 10,
        // goes back to 0. It therefore alternates between 0 and 1.
        if (tickCount % 10 == 0) {
            tickCount++;
        } else if (tickCount < 10) {
            tickCount--;
        }
        // Frame 12 marks the selected level.
        sprites[49].drawFrameTinted(0, 12, levelMapPositions[selectedLevel * 2], levelMapPositions[selectedLevel * 2 + 1], false, false, graphics, 0, -1, 0);
        // mapMarkerX and mapMarkerY are pixels; the actor stores 8.8 fixed point, hence the shift
        // by 8.
        Actor.mapMarker.posX = mapMarkerX << 8;
        Actor.mapMarker.posY = mapMarkerY << 8;
        // When the marker's move animation ends, the marker switches to looping animation 6 and
        // the name bubble is allowed to show.
        if (Actor.mapMarker.animationFinished) {
            Actor.mapMarker.setAnimation(6, true);
            fadeActive = true;
        }
        Actor.mapMarker.draw();
        if (fadeActive) {
            if (selectedLevel == 0) {
                drawBubbleText(0, labels[164], 0, mapMarkerX - 20, mapMarkerY - 25, 0, 240, 1);
            } else if (selectedLevel == 1) {
                drawBubbleText(0, labels[165], 0, mapMarkerX - 20, mapMarkerY - 25, 0, 240, 1);
            } else if (selectedLevel == 2) {
                drawBubbleText(0, labels[166], 0, mapMarkerX - 20, mapMarkerY - 25, 0, 240, 1);
            } else if (selectedLevel == 3) {
                drawBubbleText(0, labels[167], 0, mapMarkerX - 20, mapMarkerY - 25, 0, 240, 1);
            } else if (selectedLevel == 4) {
                drawBubbleText(0, labels[168], 0, mapMarkerX - 20, mapMarkerY - 25, 0, 240, 1);
            } else if (selectedLevel == 5) {
                drawBubbleText(0, labels[169], 0, mapMarkerX - 20, mapMarkerY - 25, 0, 240, 1);
            } else if (selectedLevel == 6) {
                drawBubbleText(0, labels[170], 0, mapMarkerX - 20, mapMarkerY - 25, 0, 240, 1);
            } else if (selectedLevel == 7) {
                drawBubbleText(0, labels[171], 0, mapMarkerX - 20, mapMarkerY - 25, 0, 240, 1);
            } else if (selectedLevel == 8) {
                drawBubbleText(0, labels[172], 0, mapMarkerX - 20, mapMarkerY - 25, 0, 240, 1);
            }
        }
        // Up or left (5) and down or right (10) step through the unlocked levels with wrap-around,
        // but only when no fade is running (revealStep 1 or 15). Each step replays move animation
        // 5 and hides the name until it ends.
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
        // Select or the left soft key (1114112) picks the level. Choosing the newest level ends
        // its fade for good.
        if (isKeyReleased(1114112) && (revealStep == 1 || revealStep == 15)) {
            if (selectedLevel + 1 == unlockedLevel) {
                newLevelPending = false;
                revealStep = 15;
            }
            Actor.pendingDialog = 0;
            // The marker actor is dropped; loadLevelSelectStep builds a new one on every visit to
            // the map.
            Actor.mapMarker = null;
            if (currentLevel == 0) {
                // bobOffset and Actor.startPhase change only when the map was entered with
                // currentLevel 0.
                if (jumpToPhase31) {
                    bobOffset = 31;
                    Actor.startPhase = 3;
                } else {
                    bobOffset = 1;
                }
            }
            // currentLevel is 1-based here, selectedLevel + 1. Screen 250 picks its scroll text from
            // this value.
            currentLevel = selectedLevel + 1;
            setGameState(12);
        }
    }

    // Drawing and key handling of the event, help, options, splash, picture, title, main menu
    // and record screens.
    static int helpCaptionX;

    /**
     * Runs while an event is shown. Actor.effectActor is read on the first drawing lines, so it
     * must be non-null for as long as this screen is active.
     */
    private static void drawIntro() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Five copies of frame 165, 42 px apart upward from y 210, with frame 166 drawn over the
        // lowest.
        for (int row = 0; row < 5; row++) {
            Actor.effectActor.sprite.drawFrame(0, 165, 120, 210 - row * 42, false, false, 0, -1, 0);
        }
        Actor.effectActor.sprite.drawFrame(0, 166, 120, 210, false, false, 0, -1, 0);
        // Action 42 is a waiting pose: the player bobs with menuOffset and popupImage shows. The
        // right soft key leaves for the title load (5) at any time.
        if (Actor.player.action == 42) {
            updateBobAnimation();
            Actor.player.sprite.drawFrame(0, 179, 120, 222 + menuOffset, Actor.player.flipped, false, 0, -1, 0);
            Actor.effectActor.draw();
            drawSoftKeyLabels(999, 3);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(popupImage, 120, 106, 17);
        }
        if (isKeyReleased(131072)) {
            setGameState(5);
            clearEvent();
        }
        // Any other action plays once. When it ends, state 33 moves on to state 28; any other
        // state restores the saved position and area and returns to play.
        if (Actor.player.action != 42) {
            Actor.player.draw();
            if (Actor.player.animationFinished) {
                if (Actor.player.state == 33) {
                    Actor.player.setState(28);
                    return;
                }
                Actor.player.posX = Actor.player.savedX;
                Actor.player.posY = Actor.player.savedY;
                Actor.player.setState(0);
                Actor.player.areaX = Actor.savedAreaX;
                Actor.player.areaY = Actor.savedAreaY;
                sceneRunning = false;
                cutsceneActive = false;
                dialogActive = false;
                setGameState(15);
                // nextActorId must be read before effectActor is set to null. Clearing it first
                // would throw here.
                if (Actor.effectActor.nextActorId != -1) {
                    spawnActor(Actor.effectActor.nextActorId);
                }
                Actor.effectActor = null;
            }
        }
    }

    private static void drawAboutScreen() {
        drawLargeFrame();
        drawPanelBackground(6);
        drawArrows(6);
        drawScreenText(6);
        // Select or either soft key (1245184) returns to the title. The scroll is reset so the
        // text starts from the bottom next time.
        if (isKeyReleased(1245184)) {
            setGameState(3);
            aboutScrollY = 0;
        }
    }

    /**
     * Help pages for listCursor 0 to 8. Pages 0 to 2 are fixed diagrams; pages 3 to 8 show actor demos
     * and a scrolling caption.
     */
    private static void drawHelpScreen() {
        drawLargeFrame();
        drawArrows(4);
        drawScreenText(4);
        if (listCursor == 0) {
            backgroundSprite.drawFrame(0, 47, 120, 140, false, false, 0, -1, 0);
            // drawBar chooses its frame coordinates by currentScreen, and 28 is the help screen,
            // so this diagram lines up only here.
            drawBar(75, 138, 85, 100, 2, false);
            graphics.setColor(16777215);
            drawTextBlock(labels[97], 0, 120, 156, 1, 1, 0, 0, false, 16777215, false, false, 0);
        } else if (listCursor == 1) {
            backgroundSprite.drawFrame(0, 51, 120, 155, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, 2, 50, 150 + 15, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, 4, 170, 150 + 15, false, false, 0, -1, 0);
            graphics.setColor(16752439);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(72 + 12, 111, 24, 2);
            graphics.fillRect(72 + 12, 111, 2, 20);
            graphics.fillRect(72 + 36, 111, 2, 20);
            graphics.fillRect(84 + 12, 104, 2, 8);
            graphics.fillRect(144 - 12, 111, 24, 2);
            graphics.fillRect(144 - 12, 111, 2, 20);
            graphics.fillRect(168 - 12, 111, 2, 20);
            graphics.fillRect((84 + 12) + 48, 104, 2, 8);
            graphics.fillRect(58, 172 + 15, 2, 10);
            graphics.fillRect(179, 172 + 15, 2, 10);
            graphics.fillRect(58, 182 + 15, 10, 2);
            graphics.fillRect(171, 182 + 15, 10, 2);
            drawTextBlock(labels[119], 0, 95, 73 + 15, 1, 1, 0, 0, false, 16777215, false, false, 0);
            drawTextBlock(labels[120], 0, 145, 73 + 15, 1, 1, 0, 0, false, 16777215, false, false, 0);
            drawTextBlock(labels[117], 0, 45, 185 + 15, 0, 1, 0, 0, false, 16777215, false, false, 0);
            drawTextBlock(labels[118], 0, 130, 185 + 15, 0, 1, 0, 0, false, 16777215, false, false, 0);
        } else if (listCursor == 2) {
            // Page 2 sets clearBackground every frame, so when help was opened over the game the
            // world is repainted under it each frame.
            clearBackground = true;
            backgroundSprite.drawFrame(0, 45, 120, 160, false, false, 0, -1, 0);
            drawBubbleText(0, "lv.", 0, 100 + 15, 136, 0, 0, 3);
            drawBubbleText(0, "1", 0, 140, 136, 0, 0, 3);
            drawBubbleText(0, "9", 0, 151, 136, 0, 0, 3);
            drawBar(141, 136 + 15, 50, 100, 0, true);
            drawBar(141, 148 + 15, 50, 40, 1, true);
            drawBubbleText(5, "525", 0, 140, 147, 8, 240, 1);
            drawBubbleText(5, "210", 0, 140, 147 + 12, 8, 240, 1);
            graphics.setColor(16752439);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(144, (101 + 15) + 12, 2, 8);
            graphics.fillRect(172 + 17, 91 + 15, 2, 45);
            graphics.fillRect(172 + 17, 153 + 15, 2, 20);
            graphics.fillRect(157 + 17, 91 + 15, 16, 2);
            graphics.fillRect(157 + 17, 173 + 15, 17, 2);
            drawTextBlock(labels[122], 0, 64, 97 + 15, 0, 1, 0, 0, false, 16777215, false, false, 0);
            drawTextBlock(labels[121], 0, 119, 78 + 15, 0, 1, 0, 0, false, 16777215, false, false, 0);
            drawTextBlock(labels[123], 0, 119, 167 + 15, 0, 1, 0, 0, false, 16777215, false, false, 0);
        } else if (listCursor > 2) {
            graphics.setClip(0, 0, 240, 320);
            drawPanelBackground(4);
            // The demo actor is menuActor when help was opened from the pause menu (9) or the
            // system tab (26), which leaves the player's own state alone; from the title the
            // player actor is used.
            if (Actor.menuActor != null && (currentMenu == 9 || currentMenu == 26)) {
                Actor.menuActor.draw();
            } else {
                if (Actor.player != null && currentMenu == 3) {
                    Actor.player.draw();
                }
            }
            if (Actor.cursorActor != null) {
                Actor.cursorActor.draw();
            }
        }
        if (listCursor > 2) {
            graphics.setClip(54, 195 + 15, 135, 35);
            graphics.setColor(16777215);
            graphics.setFont(smallFont);
            // Pages 3 to 8 show captions labels[28] to labels[33].
            String str = labels[28 + listCursor - 3];
            int textWidth = getTextWidth(str);
            if (textWidth < 135) {
                graphics.drawString(labels[28 + listCursor - 3], 120, 195 + 15, 17);
            } else {
                // Text wider than the box scrolls from right to left
                graphics.drawString(labels[28 + listCursor - 3], helpCaptionX + 54, 195 + 15, 20);
                // A caption wider than the 135 px box moves 4 px per frame. It restarts at offset
                // 189 (x 243) once its right end reaches x 108. For a 200 px caption that happens
                // when helpCaptionX is -146 or less.
                if (helpCaptionX <= (-textWidth) + 54) {
                    helpCaptionX = 189;
                }
                helpCaptionX -= 4;
            }
        }
        // Page indicator, for example "4/9" when listCursor is 3.
        drawBubbleText(0, (listCursor + 1) + "/" + 9, 0, listCursor < 9 ? 110 : 103, 239, 0, 0, 2);
        // Left goes back a page and stops at 0. Select or right (1048584) goes forward and stops
        // at 8. Both put the caption back at x 66 so it starts inside the box.
        if (isKeyReleased(4)) {
            listCursor--;
            aboutScrollY = 0;
            if (listCursor < 0) {
                listCursor = 0;
            }
            helpCaptionX = 203 - 137;
        } else if (isKeyReleased(1048584)) {
            listCursor++;
            aboutScrollY = 0;
            if (listCursor >= 8) {
                listCursor = 8;
            }
            helpCaptionX = 203 - 137;
        } else if (isKeyReleased(131072)) {
            // Back returns to whatever screen opened help; the player's base animation is restored
            // unless that was the title.
            setGameState(currentMenu);
            aboutScrollY = 0;
            if (currentMenu != 3 && currentScreen != 3 && Actor.player != null) {
                Actor.player.setAnimation(Actor.player.baseAnimation, false);
            }
        }
        // Runs after the paging above, so listCursor is already the new page when its demo is
        // chosen. 1048588 is select, left or right.
        if (listCursor > 2 && isKeyReleased(1048588)) {
            if (Actor.player == null) {
                // A negative id makes activateActor hand out a shell handle instead of a level
                // slot.
                Actor.player = activateActor(-1, true);
                Actor.player.state = 0;
                Actor.player.sprite = sprites[0];
                Actor.player.flipped = false;
                Actor.player.layer = 16;
                Actor.player.setAnimation(1);
            } else {
                if (Actor.menuActor == null) {
                    Actor.menuActor = new Actor();
                }
                Actor.menuActor.state = -1;
                Actor.menuActor.posX = 160 * 256;
                Actor.menuActor.posY = 170 * 256;
                Actor.menuActor.state = 0;
                Actor.menuActor.sprite = sprites[0];
                Actor.menuActor.flipped = false;
                Actor.menuActor.layer = 16;
                Actor.menuActor.setAnimation(1);
            }
            if (Actor.cursorActor == null) {
                Actor.cursorActor = new Actor();
                Actor.cursorActor.posX = 82 * 256;
                Actor.cursorActor.posY = 186 * 256;
                Actor.cursorActor.state = 1;
                Actor.cursorActor.sprite = backgroundSprite;
                Actor.cursorActor.flipped = false;
                Actor.cursorActor.layer = 16;
                Actor.cursorActor.setAnimation(1);
            }
            // Pages 3 to 8 pose the demo actor with animations 1, 2, 4, 11, 17 and 6, and show key
            // pictures 1, 2, 3, 4, 5 and 8 on cursorActor.
            switch (listCursor) {
                case 3:
                    if (currentMenu == 9 || currentMenu == 26) {
                        Actor.menuActor.setAnimation(1, true);
                    } else {
                        Actor.player.setAnimation(1, true);
                    }
                    Actor.cursorActor.setAnimation(1, true);
                    return;
                case 4:
                    if (currentMenu == 9 || currentMenu == 26) {
                        Actor.menuActor.setAnimation(2, true);
                    } else {
                        Actor.player.setAnimation(2, true);
                    }
                    Actor.cursorActor.setAnimation(2, true);
                    return;
                case 5:
                    if (currentMenu == 9 || currentMenu == 26) {
                        Actor.menuActor.setAnimation(4, true);
                    } else {
                        Actor.player.setAnimation(4, true);
                    }
                    Actor.cursorActor.setAnimation(3, true);
                    return;
                case 6:
                    if (currentMenu == 9 || currentMenu == 26) {
                        Actor.menuActor.setAnimation(11, true);
                    } else {
                        Actor.player.setAnimation(11, true);
                    }
                    Actor.cursorActor.setAnimation(4, true);
                    return;
                case 7:
                    if (currentMenu == 9 || currentMenu == 26) {
                        Actor.menuActor.setAnimation(17, true);
                    } else {
                        Actor.player.setAnimation(17, true);
                    }
                    Actor.cursorActor.setAnimation(5, true);
                    return;
                case 8:
                    if (currentMenu == 9 || currentMenu == 26) {
                        Actor.menuActor.setAnimation(6, true);
                    } else {
                        Actor.player.setAnimation(6, true);
                    }
                    Actor.cursorActor.setAnimation(8, true);
                    return;
                default:
                    break;
            }
        }
    }

    private static void drawOptionsScreen() {
        drawLargeFrame();
        drawPanelBackground(5);
        // Three rows, 22 px apart, for music, sound and difficulty.
        drawRowSelection(3, 22, 5911143, 4598860, listCursor, 16758383, 8410654, 3, 3, 5);
        drawOptionRows(3, 22, 5);
        updateBobAnimation();
        // The two markers move in opposite directions by menuOffset, so they close in and spread
        // out around the selected row.
        backgroundSprite.drawFrame(0, 50, 142 - menuOffset, 138 + (listCursor * 22), false, false, 0, -1, 0);
        backgroundSprite.drawFrame(0, 49, 167 + menuOffset, 138 + (listCursor * 22), false, false, 0, -1, 0);
        // When opened from the system tab (26), the tab bar replaces the arrows, and left and
        // right switch tabs.
        if (currentMenu == 26) {
            drawTabBar();
            handleTabInput();
        } else {
            drawArrows(5);
            drawScreenText(5);
        }
        // The listCursor wraps: up from row 0 goes to row 2, down from row 2 goes to row 0.
        if (isKeyReleased(1)) {
            listCursor--;
            if (listCursor < 0) {
                listCursor = 2;
            }
            playSound(0);
            return;
        }
        if (isKeyReleased(2)) {
            listCursor++;
            if (listCursor > 2) {
                listCursor = 0;
            }
            playSound(0);
            return;
        }
        // Select or the left soft key toggles the row under the cursor; the right soft key returns
        // to the screen that opened options.
        if (isKeyReleased(1114112)) {
            if (listCursor == 0) {
                musicOn = !musicOn;
                // From menu 3, turning the music off also stops the music that plays.
                if (currentMenu == 3) {
                    if (musicOn) {
                        return;
                    }
                    stopMusic();
                }
                return;
            }
            if (listCursor == 1) {
                soundOn = !soundOn;
            } else if (listCursor == 2) {
                if (difficulty == 0) {
                    difficulty = 1;
                    return;
                }
                difficulty = 0;
                return;
            }
        } else if (isKeyReleased(131072)) {
            setGameState(currentMenu);
            return;
        }
    }

    // Splash sequence: the first logo on white, the second logo from frame 30, done after frame 60
    private static boolean updateSplash() {
        try {
            // The first call only loads "/2401.png" and returns false. Drawing starts on the next
            // frame, once both graphics and the image exist.
            if (numberImages[0] != null && graphics != null) {
                if (frameCounter > 30) {
                    drawBackdrop(currentScreen);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                }
                graphics.drawImage(numberImages[0], 120, 160, 3);
            } else {
                numberImages[0] = Image.createImage("/2401.png");
            }
            // At frame 30 the first logo is replaced by "/logo.png", and frames after 30 draw the
            // backdrop instead of white behind it.
            if (frameCounter == 30) {
                numberImages[0] = null;
                numberImages[0] = Image.createImage("/logo.png");
                return false;
            }
            if (frameCounter <= 60) {
                return false;
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public static void drawRgbRect(int argb, int x, int y, int width, int height, boolean clipToPanel) {
        // clipToPanel limits the fill to the 136x76 area-map panel at 52,100.
        if (clipToPanel) {
            graphics.setClip(52, 100, 136, 76);
        } else {
            graphics.setClip(0, 0, 240, 320);
        }
        int count;
        // A new buffer is allocated on every call; a full-screen veil fills 240 * 320 = 76800
        // ints.
        rgbBuffer = new int[count = width * height];
        for (int index = 0; index < count; index++) {
            rgbBuffer[index] = argb;
        }
        // processAlpha is true, so the top byte of argb blends the colour over what is already
        // drawn.
        graphics.drawRGB(rgbBuffer, 0, width, x, y, width, height, true);
    }

    private static void drawAreaMapScreen(int first, int second) {
        drawLargeFrame();
        drawTabBar();
        drawPanelBackground(14);
        drawScreenText(14);
        drawArrows(14);
        // Pictures smaller than the 136x76 panel are centred in it
        int left;
        // "136 - TileMap.pixelWidth >> 1" shifts the difference, because minus binds tighter than >>. A
        // 100 px wide picture gets left = 18 + 52 = 70. A wider one starts at the panel edge and
        // is panned instead.
        if (136 - TileMap.pixelWidth < 0) {
            left = 52;
        } else {
            left = (136 - TileMap.pixelWidth >> 1) + 52;
        }
        int top;
        if (76 - TileMap.pixelHeight < 0) {
            top = 100;
        } else {
            top = (76 - TileMap.pixelHeight >> 1) + 100;
        }
        // Drawn at the centred origin plus the pan offsets and clipped to the panel rectangle.
        TileMap.maps[currentLevel].draw(graphics, left + mapPanX, top + mapPanY, 52, 100, 136, 76);
        // In pan mode the held arrows move the map 5 px per frame, keeping the offsets between 0
        // and the negative overflow. Select or either soft key leaves pan mode.
        if (mapPanning) {
            if (isKeyReleased(1245184)) {
                mapPanning = !mapPanning;
                return;
            }
            if (isKeyHeld(4)) {
                mapPanX += 5;
                if (mapPanX > 0) {
                    mapPanX = 0;
                    return;
                }
            } else if (isKeyHeld(8)) {
                // Pictures narrower than the panel are not panned right, so mapPanX stays 0
                // for them.
                if (136 - TileMap.pixelWidth < 0) {
                    mapPanX -= 5;
                    if (mapPanX < 136 - TileMap.pixelWidth) {
                        mapPanX = 136 - TileMap.pixelWidth;
                        return;
                    }
                }
            } else if (isKeyHeld(1)) {
                mapPanY += 5;
                if (mapPanY > 0) {
                    mapPanY = 0;
                    return;
                }
            } else if (isKeyHeld(2) && 76 - TileMap.pixelHeight < 0) {
                mapPanY -= 5;
                if (mapPanY < 76 - TileMap.pixelHeight) {
                    mapPanY = 76 - TileMap.pixelHeight;
                    return;
                }
            }
        } else {
            // Outside pan mode, left and right switch tabs, select or the left soft key enters pan
            // mode, and the right soft key returns to play with the level's music.
            handleTabInput();
            if (isKeyReleased(1114112)) {
                mapPanning = !mapPanning;
                return;
            }
            if (isKeyReleased(131072)) {
                setGameState(15);
                playSound(0);
                if (currentMusic != currentLevel) {
                    playMusic(currentLevel);
                    return;
                }
                resumeMusic();
            }
        }
    }

    private static void drawSplash() {
        drawBackdrop(currentScreen);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(headerImage, 0, 0, 0);
        graphics.drawImage(frameImage, 120, 320, 33);
        drawArrows(1);
        drawScreenText(1);
        // Any of the 21 mapped key bits starts the title.
        if (anyKeyPressed()) {
            setGameState(3);
        }
    }

    private static void drawBackdrop(int screen) {
        // The splash can run before the first paint has stored a Graphics, so a null graphics
        // draws nothing.
        if (graphics != null) {
            switch (screen) {
                // Loading, slot, help, options, exit and about screens use bgImage, screen 1 is
                // plain black, and every other screen uses panelImage, which loadTitleStep also
                // sets to bgImage.
                case 0:
                case 4:
                case 5:
                case 6:
                case 12:
                case 28:
                case 29:
                case 30:
                case 270:
                    graphics.drawImage(bgImage, 0, 0, 20);
                    break;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                default:
                    graphics.drawImage(panelImage, 0, 0, 20);
                    break;
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private static void drawSoftKeys(String left, String right) {
        graphics.setColor(16575680);
        if (left != null) {
            // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so the texts sit in the two
            // bottom corners.
            graphics.drawString(left, 0, 320, 36);
        }
        if (right != null) {
            graphics.drawString(right, 240, 320, 40);
        }
    }

    // 999 leaves the corner empty
    private static void drawSoftKeyLabels(int leftFrame, int rightFrame) {
        if (leftFrame != 999) {
            // The icons sit in the bottom corners at x 4 and x 219.
            backgroundSprite.drawFrame(0, leftFrame, 4, 296, false, false, 0, -1, 0);
        }
        if (rightFrame != 999) {
            backgroundSprite.drawFrame(0, rightFrame, 219, 296, false, false, 0, -1, 0);
        }
    }

    // Moves menuOffset back and forth between -1 and 4
    private static void updateBobAnimation() {
        if (menuOffsetRising) {
            menuOffset++;
        } else {
            menuOffset--;
        }
        if (menuOffset > 3) {
            menuOffsetRising = false;
            return;
        }
        if (menuOffset < 0) {
            menuOffsetRising = true;
        }
    }

    private static void drawTitleMenu() {
        // The task is dropped on every title frame, so the task started by item 4 is started once
        // and never polled here.
        if (loadTask != null) {
            loadTask = null;
        }
        drawArrows(3);
        if (selectedLevel != 4) {
            drawScreenText(3);
        } else {
            // Item 4 replaces the screen text with a 55x12 cut of logoImage.
            graphics.setClip(92, 275, 55, 12);
            graphics.drawImage(logoImage, 97, 263, 0);
        }
        updateBobAnimation();
        // Up or left (5) and down or right (10) move through the six items, wrapping below. Select
        // opens slots (4), help (28), options (29), about (270), starts a LoadTask of kind 3, or
        // opens the exit prompt (30). The right soft key goes back to the press-any-key screen.
        if (isKeyReleased(5)) {
            selectedLevel--;
            playSound(0);
        } else if (isKeyReleased(10)) {
            selectedLevel++;
            playSound(0);
        } else if (isKeyReleased(1114112)) {
            if (selectedLevel == 0) {
                setGameState(4);
            }
            if (selectedLevel == 1) {
                setGameState(28);
            } else if (selectedLevel == 2) {
                setGameState(29);
            } else if (selectedLevel == 3) {
                setGameState(270);
            } else if (selectedLevel == 4) {
                if (loadTask == null) {
                    loadTask = new LoadTask(3);
                    loadTask.start();
                }
            } else if (selectedLevel == 5) {
                setGameState(30);
            }
        } else if (isKeyReleased(131072)) {
            setGameState(2);
        }
        // The index wraps over the six entries of titleMenuLabels.
        if (selectedLevel < 0) {
            selectedLevel = titleMenuLabels.length - 1;
            return;
        }
        if (selectedLevel > titleMenuLabels.length - 1) {
            selectedLevel = 0;
        }
    }

    private static void drawSoundPrompt() {
        drawScreenText(0);
    }

    // Draws a window frame from 14-pixel tiles; style 0 also shades the bottom strip
    private static void drawFramedBox(int centerX, int top, int width, int height, int tileBase, int style) {
        // Columns of 14 px tiles fill the space between the two 14 px corners. For width 100, (100
        // - 28) / 14 = 5 columns with remainder 2, and one extra tile overlapping the last column
        // covers the remainder.
        int columns = (width - 28) / 14;
        // Half the inner rows get side tiles; for height 56, (56 - 28) / 14 = 2, shifted to 1.
        int rows = (height - 28) / 14 >> 1;
        int left = centerX - (width >> 1) + 14;
        int y = top;
        int remainder = (width - 28) % 14;
        if (style == 0) {
            // Style 0 first darkens the strip at x 3 to 237, y 268 to 318, behind the dialog box.
            drawRgbRect(-548525531, 3, 268, 234, 50, false);
        }
        for (int index = 0; index < columns; index++) {
            backgroundSprite.drawFrame(0, tileBase + 4, left + index * 14, y, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, tileBase + 5, left + index * 14, y + height - 3, false, false, 0, -1, 0);
        }
        if (remainder != 0) {
            backgroundSprite.drawFrame(0, tileBase + 4, left + columns * 14 - 14 + remainder, y, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, tileBase + 5, left + columns * 14 - 14 + remainder, y + height - 3, false, false, 0, -1, 0);
        }
        for (int index = 0; index < rows; index++) {
            backgroundSprite.drawFrame(0, tileBase + 2, left - 14, y + 14 + index * 14, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, tileBase + 2, left - 14 + width, y + 14 + index * 14, true, false, 0, -1, 0);
        }
        for (int index = 0; index < rows; index++) {
            backgroundSprite.drawFrame(0, tileBase + 3, left - 14, y + (height >> 1) + index * 4, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, tileBase + 3, left - 14 + width, y + (height >> 1) + index * 4, true, false, 0, -1, 0);
        }
        // The right corners are the left corner frames mirrored.
        backgroundSprite.drawFrame(0, tileBase, left - 14, y, false, false, 0, -1, 0);
        backgroundSprite.drawFrame(0, tileBase, left + width - 14, y, true, false, 0, -1, 0);
        backgroundSprite.drawFrame(0, tileBase + 1, left - 14, y - 14 + height, false, false, 0, -1, 0);
        backgroundSprite.drawFrame(0, tileBase + 1, left + width - 14, y - 14 + height, true, false, 0, -1, 0);
    }

    private static void drawSaveSlotScreen() {
        // Stage names labels[164] to labels[172] for levels 1 to 9.
        String[] stageNames = {labels[164], labels[165], labels[166], labels[167], labels[168], labels[169], labels[170], labels[171], labels[172]};
        drawLargeFrame();
        drawSelectionList(8);
        drawArrows(8);
        drawScreenText(8);
        for (int slot = 0; slot < 3; slot++) {
            if (slot == 0) {
                // savedRecordN is the first byte of the slot's record, and 0 means empty, so the
                // slot shows labels[148] and a zero time.
                if (Actor.savedRecord1 == 0) {
                    drawBubbleText(slot == currentSlot ? 2 : 0, labels[148], 0, 152, 92 + slot * 47, 0, 0, 1);
                    drawBubbleText(slot == currentSlot ? 2 : 0, "00:00:00", 0, 182, 116 + slot * 47, 8, 240, 1);
                } else {
                    // For a play time of 3725000 ms: 3725 s gives 1 hour, 2 minutes and 5 seconds,
                    // shown as "1:02:05". Minutes and seconds are padded to two digits, hours are
                    // not.
                    int seconds = slot1PlayTime / 1000;
                    String timeText = new StringBuffer().append(seconds / 3600).append(":").append(seconds % 3600 / 60 / 10)
                            .append(seconds % 3600 / 60 % 10).append(":").append(seconds % 60 / 10).append(seconds % 60 % 10)
                            .toString();
                    drawBubbleText(slot == currentSlot ? 2 : 0, timeText, 0, 182, 116 + slot * 47, 8, 240, 1);
                    // slotNLevel is used 1-based, so it must be 1 to 9 for a filled slot.
                    drawBubbleText(slot == currentSlot ? 2 : 0, stageNames[slot1Level - 1], 0, 152, 92 + slot * 47, 1, 0, 1);
                }
            } else if (slot == 1) {
                if (Actor.savedRecord2 == 0) {
                    drawBubbleText(slot == currentSlot ? 2 : 0, labels[148], 0, 152, 92 + slot * 47, 0, 0, 1);
                    drawBubbleText(slot == currentSlot ? 2 : 0, "00:00:00", 0, 182, 116 + slot * 47, 8, 240, 1);
                } else {
                    int seconds = slot2PlayTime / 1000;
                    String timeText = new StringBuffer().append(seconds / 3600).append(":").append(seconds % 3600 / 60 / 10)
                            .append(seconds % 3600 / 60 % 10).append(":").append(seconds % 60 / 10).append(seconds % 60 % 10)
                            .toString();
                    drawBubbleText(slot == currentSlot ? 2 : 0, timeText, 0, 182, 116 + slot * 47, 8, 240, 1);
                    drawBubbleText(slot == currentSlot ? 2 : 0, stageNames[slot2Level - 1], 0, 152, 92 + slot * 47, 1, 0, 1);
                }
            } else if (Actor.savedRecord3 == 0) {
                drawBubbleText(slot == currentSlot ? 2 : 0, labels[148], 0, 152, 92 + slot * 47, 0, 0, 1);
                drawBubbleText(slot == currentSlot ? 2 : 0, "00:00:00", 0, 182, 116 + slot * 47, 8, 240, 1);
            } else {
                int seconds = slot3PlayTime / 1000;
                String timeText = new StringBuffer().append(seconds / 3600).append(":").append(seconds % 3600 / 60 / 10)
                        .append(seconds % 3600 / 60 % 10).append(":").append(seconds % 60 / 10).append(seconds % 60 % 10).toString();
                drawBubbleText(slot == currentSlot ? 2 : 0, timeText, 0, 182, 116 + slot * 47, 8, 240, 1);
                drawBubbleText(slot == currentSlot ? 2 : 0, stageNames[slot3Level - 1], 0, 152, 92 + slot * 47, 1, 0, 1);
            }
        }
        updateBobAnimation();
        // While a task runs, the keys below are not read; each task is polled once per frame until
        // it reports done.
        if (saveTaskState == 12) {
            if (runLoadRecordsTask()) {
                saveTaskState = 0;
            }
        } else if (saveTaskState == 8) {
            if (runLoadGameTask()) {
                saveTaskState = 0;
            }
        } else if (saveTaskState == 9) {
            // Mode 0 saves gameSaveData as it stands, which after a clear is the empty array.
            if (runSaveTask(0)) {
                saveTaskState = 0;
            }
        } else if (saveTaskState == 1) {
            // Confirmation before the selected record is cleared
            drawSelectionList(9);
            drawTextBlock(labels[146], 0, 120, 148, 1, 1, 0, 0, false, 16762236, false, true, 6701366);
            if (isKeyReleased(1114112)) {
                // Clearing empties gameSaveData and marks the slot empty. State 9 then runs the same
                // task used after confirming from menu 15.
                gameSaveData = new byte[0];
                if (currentSlot == 0) {
                    Actor.savedRecord1 = 0;
                } else if (currentSlot == 1) {
                    Actor.savedRecord2 = 0;
                } else {
                    Actor.savedRecord3 = 0;
                }
                saveTaskState = 9;
            } else if (isKeyReleased(131072)) {
                saveTaskState = 0;
            }
        } else if (saveTaskState == 13) {
            // Loading from the title: once the slot is read, running is cleared and the level load
            // (12) starts at the saved level.
            if (runLoadGameTask()) {
                running = false;
                setGameState(12);
            }
        } else if (isKeyReleased(5)) {
            currentSlot--;
            playSound(0);
        } else if (isKeyReleased(10)) {
            currentSlot++;
            playSound(0);
        } else if (isKeyReleased(1114112)) {
            if (currentMenu == 3) {
                saveTaskState = 13;
            } else if (currentMenu == 15) {
                saveTaskState = 9;
            }
        } else if (isKeyReleased(131072)) {
            if (currentMenu == 3) {
                setGameState(3);
            } else if (currentMenu == 26) {
                setGameState(26);
            } else {
                setGameState(15);
            }
            saveTaskState = 0;
        } else if (isKeyReleased(16)) {
            saveTaskState = 1;
        }
        if (currentSlot < 0) {
            currentSlot = 2;
            return;
        }
        if (currentSlot > 2) {
            currentSlot = 0;
        }
    }

    // Menu, options, ability, upgrade, status and reward screens, with the tab bar,
    // slot frame and scroll bar they draw.
    static int cooldown;









    private static void drawGameMenu() {
        drawLargeFrame();
        drawArrows(10);
        drawScreenText(10);
        drawPanelBackground(10);
        // Four rows, 31 px apart.
        drawRowSelection(4, 31, 5911143, 4598860, listCursor, 16758383, 8410654, 3, 3, 10);
        drawOptionRows(4, 31, 10);
        // While the quit prompt is open, select quits to the title load (5), and the right soft
        // key closes the prompt and forces the background to repaint.
        if (quitConfirmOpen) {
            drawSelectionList(17);
            drawScreenText(17);
            if (isKeyReleased(1114112)) {
                quitConfirmOpen = !quitConfirmOpen;
                setGameState(5);
            } else if (isKeyReleased(131072)) {
                clearBackground = true;
                quitConfirmOpen = !quitConfirmOpen;
                playSound(0);
            }
        } else if (isKeyReleased(1114112)) {
            if (listCursor == 0) {
                setGameState(15);
                playSound(0);
                // Track 1 is not started while unlockedLevel is negative. When the wanted track is
                // already current, it is resumed instead of restarted.
                if (currentMusic != currentLevel) {
                    if (currentLevel != 1 || unlockedLevel >= 0)
                        playMusic(currentLevel);
                } else
                    resumeMusic();

            }
            // Row 1 opens options (29), row 2 help (28), and row 3 the quit prompt.
            if (listCursor == 1)
                setGameState(29);
            if (listCursor == 2)
                setGameState(28);
            if (listCursor == 3) {
                quitConfirmOpen = true;
                playSound(0);
            }
        } else if (isKeyReleased(131072)) {
            setGameState(15);
            playSound(0);
            if (currentMusic != currentLevel) {
                playMusic(currentLevel);
            } else
                resumeMusic();
        } else if (isKeyReleased(1)) {
            // The listCursor wraps through rows 0 to 3.
            listCursor --;
            if (listCursor < 0)
                listCursor = 3;
            playSound(0);
        } else if (isKeyReleased(2)) {
            listCursor++;
            if (listCursor > 3)
                listCursor = 0;
            playSound(0);
        }
    }


    private static void drawExitScreen() {
        drawLargeFrame();
        drawPanelBackground(7);
        drawArrows(7);
        drawScreenText(7);
        // OK asks to leave the game, which run() does after this frame; back goes to state 3.
        if (isKeyReleased(1114112)) {
            exitRequested = true;
        } else if (isKeyReleased(131072))
            setGameState(3);
    }

    /**
     * The system tab (26): the pause menu's four rows plus the tab bar, where left and right
     * change tab when no prompt is open.
     */
    private static void drawSystemScreen() {
        drawLargeFrame();
        drawTabBar();
        drawPanelBackground(15);
        drawRowSelection(4, 21, 5911143, 4598860, listCursor, 16758383, 8410654, 3, 3, 15);
        drawOptionRows(4, 21, 15);
        if (quitConfirmOpen) {
            drawSelectionList(17);
            drawScreenText(17);
            if (isKeyReleased(1114112)) {
                quitConfirmOpen = !quitConfirmOpen;
                setGameState(5);
            } else if (isKeyReleased(131072)) {
                clearBackground = true;
                quitConfirmOpen = !quitConfirmOpen;
                playSound(0);
            }
        } else {
            handleTabInput();
            if (isKeyReleased(1114112)) {
                if (listCursor == 0) {
                    setGameState(15);
                    playSound(0);
                    // Unlike the main menu, this always starts the track when it differs, with no
                    // unlockedLevel check.
                    if (currentMusic != currentLevel) {
                        playMusic(currentLevel);
                    } else
                        resumeMusic();
                }
                if (listCursor == 1)
                    setGameState(29);
                if (listCursor == 2)
                    setGameState(28);
                if (listCursor == 3) {
                    quitConfirmOpen = true;
                    playSound(0);
                }
            } else if (isKeyReleased(131072)) {
                setGameState(15);
                playSound(0);
                if (currentMusic != currentLevel) {
                    playMusic(currentLevel);
                } else
                    resumeMusic();
            } else if (isKeyReleased(1)) {
                listCursor --;
                if (listCursor < 0)
                    listCursor = 3;
                playSound(0);
            } else if (isKeyReleased(2)) {
                listCursor++;
                if (listCursor > 3)
                    listCursor = 0;
                playSound(0);
            }
        }
    }

    /**
     * Tab 27 shows the five upgrades and which are owned; buying happens on screen 33.
     */
    private static void drawUpgradesScreen() {
        drawLargeFrame();
        drawTabBar();
        drawPanelBackground(16);
        drawScreenText(16);
        drawRowSelection(2, 35, 5911143, 4598860, listCursor, 16758383, 8410654, 3, 3, 16);
        drawSlotFrame(false);
        handleTabInput();
        int i = 0;
        while (i < 5) {
            // Slot i is owned when bit bitValues[i + 1] is set. bitValues[0] is 0, so it never marks
            // a slot, and the starting bobOffset of 1 means slot 0 is owned from the start.
            if ((bobOffset & bitValues[i + 1]) == bitValues[i + 1]) {
                sprites[46].drawFrame(0, 35 + i, upgradeButtonPositions[i * 2], upgradeButtonPositions[i * 2 + 1], false, false, 0, -1, 0);
            } else
                sprites[46].drawFrame(1, 35 + i, upgradeButtonPositions[i * 2], upgradeButtonPositions[i * 2 + 1], false, false, 0, -1, 0);
            i++;
        }
        // The selector actor is created on first use and kept until handleTabInput drops it.
        if (Actor.selector == null) {
            Actor.selector = new Actor();
            Actor.selector.sprite = backgroundSprite;
            Actor.selector.setAnimation(17);
        }
        // The selector sits 5 px up and left of its button. Cursors 2 and 3 share button 2's y,
        // and cursors 1 and 3 share button 1's x.
        switch (listCursor) {
        case 0:
            Actor.selector.posX = upgradeButtonPositions[0] - 5 << 8;
            Actor.selector.posY = upgradeButtonPositions[1] - 5 << 8;
            break;
        case 1:
            Actor.selector.posX = upgradeButtonPositions[2] - 5 << 8;
            Actor.selector.posY = upgradeButtonPositions[1] - 5 << 8;
            break;
        case 2:
            Actor.selector.posX = upgradeButtonPositions[0] - 5 << 8;
            Actor.selector.posY = upgradeButtonPositions[5] - 5 << 8;
            break;
        case 3:
            Actor.selector.posX = upgradeButtonPositions[2] - 5 << 8;
            Actor.selector.posY = upgradeButtonPositions[5] - 5 << 8;
            break;
        case 4:
            Actor.selector.posX = upgradeButtonPositions[8] - 5 << 8;
            Actor.selector.posY = upgradeButtonPositions[9] - 5 << 8;
            break;
        }
        Actor.selector.draw();
        graphics.setFont(smallFont);
        graphics.setColor(16777215);
        graphics.setClip(54, 210, 135, 35);
        // labels[71] to labels[75] describe the five upgrades.
        graphics.drawString(labels[71 + listCursor], descriptionX, 220, 20);
        descriptionX -= descriptionSpeed;
        int labelWidth = getTextWidth(labels[71 + listCursor]);
        // The description scrolls left 3 px per frame and comes back in at x 200 once it has fully
        // passed the left edge.
        if (descriptionX < -labelWidth)
            descriptionX = 200;
        if (isKeyReleased(131072)) {
            setGameState(15);
            playSound(0);
            if (currentMusic != currentLevel) {
                playMusic(currentLevel);
            } else
                resumeMusic();
        } else if (isKeyReleased(1)) {
            descriptionX = 120;
            listCursor --;
            // The listCursor wraps through the five slots 0 to 4.
            if (listCursor < 0)
                listCursor = 4;
            playSound(0);
        } else if (isKeyReleased(2)) {
            descriptionX = 120;
            listCursor++;
            if (listCursor > 4)
                listCursor = 0;
            playSound(0);
        }
    }

    private static void drawUpgradeShopScreen() {
        drawLargeFrame();
        drawPanelBackground(19);
        drawArrows(4);
        drawScreenText(19);
        drawRowSelection(2, 35, 5911143, 4598860, listCursor, 16758383, 8410654, 3, 3, 19);
        // This sets slotFrameShift to 14, so it must run before the button loop and the selector
        // placement below, which subtract that offset.
        drawSlotFrame(true);
        int i = 0;
        while (i < 5) {
            if ((bobOffset & bitValues[i + 1]) == bitValues[i + 1]) {
                sprites[46].drawFrame(0, 35 + i, upgradeButtonPositions[i * 2], upgradeButtonPositions[i * 2 + 1] - slotFrameShift, false, false, 0, -1, 0);
            } else
                sprites[46].drawFrame(1, 35 + i, upgradeButtonPositions[i * 2], upgradeButtonPositions[i * 2 + 1] - slotFrameShift, false, false, 0, -1, 0);
            i++;
        }
        // Gold on hand on the right and the selected upgrade's price on the left.
        drawBubbleText(0, new StringBuffer().append(labels[153]).append(":").append(Actor.gold).toString(), 0, 123, 193, 0, 240, 1);
        drawBubbleText(0, new StringBuffer().append(labels[152]).append(":").append(upgradeRequirements[listCursor]).toString(), 0, 50, 193, 0, 240, 1);
        // The yes/no box opens beside the chosen button, at a fixed position per slot.
        if (confirmState == 1) {
            switch (listCursor) {
            case 0:
                confirmBoxX = 139;
                confirmBoxY = 85;
                break;
            case 1:
                confirmBoxX = 190;
                confirmBoxY = 85;
                break;
            case 2:
                confirmBoxX = 139;
                confirmBoxY = 120;
                break;
            case 3:
                confirmBoxX = 190;
                confirmBoxY = 120;
                break;
            case 4:
                confirmBoxX = 165;
                confirmBoxY = 155;
                break;
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(5911143);
            graphics.fillRoundRect(confirmBoxX, confirmBoxY, 50, 50, 4, 4);
            graphics.setColor(16758383);
            graphics.fillRoundRect(confirmBoxX + 2, confirmBoxY + 2, 46, 46, 4, 4);
            graphics.setColor(5911143);
            graphics.fillRoundRect(confirmBoxX + 4, confirmBoxY + 4, 42, 42, 4, 4);
            drawBubbleText(confirmStyle, labels[155], 0, confirmBoxX + 12, confirmBoxY + 8, 0, 0, 1);
            drawBubbleText(cancelStyle, labels[8], 0, confirmBoxX + 12, confirmBoxY + 28, 0, 0, 1);
        }
        if (Actor.selector == null) {
            Actor.selector = new Actor();
            Actor.selector.sprite = backgroundSprite;
            Actor.selector.setAnimation(17);
        }
        switch (listCursor) {
        case 0:
            Actor.selector.posX = upgradeButtonPositions[0] - 5 << 8;
            Actor.selector.posY = upgradeButtonPositions[1] - slotFrameShift - 5 << 8;
            break;
        case 1:
            Actor.selector.posX = upgradeButtonPositions[2] - 5 << 8;
            Actor.selector.posY = upgradeButtonPositions[1] - slotFrameShift - 5 << 8;
            break;
        case 2:
            Actor.selector.posX = upgradeButtonPositions[0] - 5 << 8;
            Actor.selector.posY = upgradeButtonPositions[5] - slotFrameShift - 5 << 8;
            break;
        case 3:
            Actor.selector.posX = upgradeButtonPositions[2] - 5 << 8;
            Actor.selector.posY = upgradeButtonPositions[5] - slotFrameShift - 5 << 8;
            break;
        case 4:
            Actor.selector.posX = upgradeButtonPositions[8] - 5 << 8;
            Actor.selector.posY = upgradeButtonPositions[9] - slotFrameShift - 5 << 8;
            break;
        }
        Actor.selector.draw();
        graphics.setColor(16777215);
        graphics.setClip(54, 210, 135, 35);
        graphics.drawString(labels[71 + listCursor], descriptionX, 220, 20);
        descriptionX -= descriptionSpeed;
        int labelWidth = getTextWidth(labels[71 + listCursor]);
        if (descriptionX < -labelWidth)
            descriptionX = 200;
        // Text 20 (level too low) or 21 (gold short) over a prompt box.
        if (shortfallShown) {
            drawSelectionList(17);
            if (levelTooLow)
                drawScreenText(20);
            else
                drawScreenText(21);
        }
        if (confirmState == 1) {
            if (isKeyReleased(1)) {
                // confirmStyle and cancelStyle start as 2 and 1 and are always flipped together, so
                // exactly one holds 2. Up and down both just swap which one is highlighted, and
                // confirmStyle == 2 means confirm.
                if (confirmStyle == 1)
                    confirmStyle = 2;
                else
                    confirmStyle = 1;
                if (cancelStyle == 1)
                    cancelStyle = 2;
                else
                    cancelStyle = 1;
            } else if (isKeyReleased(2)) {
                if (cancelStyle == 1)
                    cancelStyle = 2;
                else
                    cancelStyle = 1;
                if (confirmStyle == 1)
                    confirmStyle = 2;
                else
                    confirmStyle = 1;
            } else if (isKeyReleased(1114112)) {
                confirmState = 0;
                clearBackground = true;
                // A purchase needs both enough gold (upgradeRequirements[listCursor]) and a high enough level
                // (upgradeRequirements[5 + listCursor]). Later slots also need earlier ones: slot 2 needs slot 0,
                // slot 3 needs slot 1, and slot 4 needs slots 2 and 3. A missing prerequisite
                // returns without charging anything, and the box is already closed at this point.
                if (confirmStyle == 2 && (Actor.gold >= upgradeRequirements[listCursor]) && Actor.level >= upgradeRequirements[5 + listCursor]) {
                    // later slots need the slots before them unlocked
                    if (listCursor == 2) {
                        if ((bobOffset & bitValues[listCursor - 1]) == 0)
                            return;
                    } else if (listCursor == 3) {
                        if ((bobOffset & bitValues[listCursor - 1]) == 0)
                            return;
                    } else if (listCursor == 4
                               && ((bobOffset & bitValues[listCursor - 1]) == 0
                                   || (bobOffset & bitValues[listCursor]) == 0))
                        return;
                    // Paying sets bit bitValues[listCursor + 1]; for slot 4 that is 16, which
                    // makes bobOffset 31 once all five are owned.
                    Actor.gold -= upgradeRequirements[listCursor];
                    bobOffset |= bitValues[listCursor + 1];
                } else if (confirmStyle == 2) {
                    // The level shortfall is checked first. levelTooLow true selects text 20 (level
                    // too low), and false selects text 21 (gold short). When both are short, text
                    // 20 is the one shown.
                    if (Actor.level < upgradeRequirements[5 + listCursor]) {
                        shortfallShown = true;
                        levelTooLow = true;
                    } else if (Actor.gold < upgradeRequirements[listCursor]) {
                        shortfallShown = true;
                        levelTooLow = false;
                    }
                }
            }
        } else if (isKeyReleased(1114112)) {
            clearBackground = true;
            if (shortfallShown) {
                shortfallShown = false;
            } else if ((bobOffset & bitValues[listCursor + 1]) == 0) {
                confirmState++;
                confirmStyle = 2;
                cancelStyle = 1;
            }
        } else if (isKeyReleased(131072)) {
            dialogLine = -1;
            shortfallShown = false;
            setGameState(15);
            playSound(0);
            if (currentMusic != currentLevel) {
                playMusic(currentLevel);
            } else
                resumeMusic();
        } else if (isKeyReleased(1) && !shortfallShown) {
            descriptionX = 120;
            listCursor --;
            if (listCursor < 0)
                listCursor = 4;
            playSound(0);
        } else if (isKeyReleased(2) && !shortfallShown) {
            descriptionX = 120;
            listCursor++;
            if (listCursor > 4)
                listCursor = 0;
            playSound(0);
        }
    }

    /**
     * Draws the connector lines between the upgrade buttons, dark by default, then lit segments
     * for each owned slot's bit. The shifted layout moves everything 14 px up.
     */
    private static void drawSlotFrame(boolean shifted) {
        if (!shifted)
            slotFrameShift = 0;
        else
            slotFrameShift = 14;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(3874304);
        graphics.fillRect(126, 124 - slotFrameShift, 2, 15);
        graphics.fillRect(179, 124 - slotFrameShift, 2, 15);
        graphics.fillRect(126, 159 - slotFrameShift, 2, 6);
        graphics.fillRect(124, 167 - slotFrameShift, 55, 2);
        graphics.fillRect(151, 168 - slotFrameShift, 2, 5);
        graphics.fillRect(179, 159 - slotFrameShift, 2, 10);
        graphics.setColor(8542720);
        graphics.fillRect(124, 124 - slotFrameShift, 3, 15);
        graphics.fillRect(177, 124 - slotFrameShift, 3, 15);
        graphics.fillRect(124, 159 - slotFrameShift, 3, 7);
        graphics.fillRect(124, 165 - slotFrameShift, 53, 3);
        graphics.fillRect(149, 166 - slotFrameShift, 3, 10);
        graphics.fillRect(177, 159 - slotFrameShift, 3, 9);
        // Slot 0 lights the left vertical, slot 1 the right vertical, and slots 2 and 3 the lower
        // left and right paths; slot 4 has no segment here.
        if ((bobOffset & bitValues[1]) != 0) {
            graphics.setColor(7616769);
            graphics.fillRect(126, 124 - slotFrameShift, 2, 15);
            graphics.setColor(16695828);
            graphics.fillRect(124, 124 - slotFrameShift, 3, 15);
        }
        if ((bobOffset & bitValues[2]) != 0) {
            graphics.setColor(7616769);
            graphics.fillRect(179, 124 - slotFrameShift, 2, 15);
            graphics.setColor(16695828);
            graphics.fillRect(177, 124 - slotFrameShift, 3, 15);
        }
        if ((bobOffset & bitValues[3]) != 0) {
            graphics.setColor(7616769);
            graphics.fillRect(126, 159 - slotFrameShift, 2, 6);
            graphics.fillRect(124, 167 - slotFrameShift, 25, 2);
            graphics.fillRect(151, 165 - slotFrameShift, 2, 10);
            graphics.setColor(16695828);
            graphics.fillRect(124, 159 - slotFrameShift, 3, 9);
            graphics.fillRect(124, 165 - slotFrameShift, 27, 3);
            graphics.fillRect(149, 166 - slotFrameShift, 3, 10);
        }
        if ((bobOffset & bitValues[4]) != 0) {
            graphics.setColor(7616769);
            graphics.fillRect(149, 167 - slotFrameShift, 31, 2);
            graphics.fillRect(151, 168 - slotFrameShift, 2, 5);
            graphics.fillRect(179, 159 - slotFrameShift, 2, 10);
            graphics.setColor(16695828);
            graphics.fillRect(149, 165 - slotFrameShift, 29, 3);
            graphics.fillRect(149, 166 - slotFrameShift, 3, 10);
            graphics.fillRect(177, 159 - slotFrameShift, 3, 9);
        }
    }

    private static void drawStatusScreen() {
        drawLargeFrame();
        drawPanelBackground(11);
        drawScreenText(11);
        drawArrows(11);
        drawTabBar();
        handleTabInput();
        // Bars take a percentage. For hp 30 of maxHp 120, 30 * 100 / 120 = 25, which fills 12 of
        // the 50 px. maxHp, maxMp and nextLevelExp must not be zero.
        drawBar(141, 99, 50, Actor.player.hp * 100 / Actor.maxHp, 0, false);
        drawBar(141, 114, 50, Actor.player.mp * 100 / Actor.maxMp, 1, false);
        drawBar(65, 230, 115, Actor.levelExp * 100 / Actor.nextLevelExp, 2, false);
        drawBubbleText(0, new StringBuffer().append("").append(Actor.player.hp).append("/").append(Actor.maxHp).toString(), 0, 192, 87, 8, 240, 2);
        drawBubbleText(3, new StringBuffer().append("").append(Actor.player.mp).append("/").append(Actor.maxMp).toString(), 0, 192, 102, 8, 240, 2);
        drawBubbleText(4, new StringBuffer().append("").append(Actor.player.attack).toString(), 0, 192, 134, 8, 240, 1);
        drawBubbleText(3, new StringBuffer().append("").append(Actor.player.defense).toString(), 0, 192, 149, 8, 240, 1);
        drawBubbleText(0, new StringBuffer().append("").append(Actor.gold).toString(), 0, 192, 176, 8, 240, 1);
        // mapProgress counts tenths of a percent, so 457 shows as "45%".
        drawBubbleText(0, new StringBuffer().append("").append(Actor.mapProgress / 10).append("%").toString(), 0, 192, 191, 8, 240, 1);
        int seconds = playTime / 1000;
        drawBubbleText(0, new StringBuffer().append(seconds / 3600).append(":").append(seconds % 3600 / 60 / 10).append(seconds % 3600 / 60 % 10).append(":").append(seconds % 60 / 10).append(seconds % 60 % 10).toString(), 0, 192, 207, 8, 240, 1);
        drawBubbleText(0, "lv.", 0, 55, 213, 0, 0, 3);
        // The level shows 1-based as two digits; level 14 shows "1" and "5".
        drawBubbleText(0, new StringBuffer().append("").append((Actor.level + 1) / 10).toString(), 0, 80, 213, 0, 0, 3);
        drawBubbleText(0, new StringBuffer().append("").append((Actor.level + 1) % 10).toString(), 0, 91, 213, 0, 0, 3);
        if (isKeyReleased(131072)) {
            setGameState(15);
            if (currentMusic != currentLevel) {
                playMusic(currentLevel);
            } else
                resumeMusic();
        }
    }

    private static void drawTabBar() {
        advanceAnimationFrame();
        int selected = 0;
        // selectedLevel holds the selected tab, 0 to 5. That tab is skipped here and drawn last so it sits
        // on top. Tabs are 26 pixels apart, starting at x 43.
        for (int tab = 0; tab < 6; tab++) {
            if (tab == selectedLevel)
                selected = tab;
            else
                backgroundSprite.drawFrame(0, 12 + tab, 43 + tab * 26, 64, false, false, 0, -1, 0);
        }
        // The selected tab alternates between frames 18 and 19 unless mapPanning, which holds it on
        // frame 18.
        backgroundSprite.drawFrame(0, mapPanning ? 18 : 18 + tabBlink, 43 + selected * 26, 64, false, false, 0, -1, 0);
        graphics.setClip(0, 0, 240, 320);
        drawBubbleText(0, labels[tabLabels[selected]], 0, 44 + selected * 26, 69, 0, 0, 0);
    }

    private static void advanceAnimationFrame() {
        // Toggles tabBlink between 0 and 1 once every third frame.
        if (frameCounter % 3 == 0) {
            tabBlink++;
            if (tabBlink > 1)
                tabBlink = 0;
        }
    }

    private static void handleTabInput() {
        // Left and right step the tab index 0 to 5 with wrap-around and open screens 22 to 27.
        // setGameState keeps selectedLevel for those screens.
        if (isKeyReleased(4)) {
            selectedLevel += -1;
            itemListScroll = 0;
            moveListTop = 0;
            descriptionX = 120;
            useAnimStep = 40;
            if (selectedLevel < 0)
                selectedLevel = 5;
            setGameState(22 + selectedLevel);
            playSound(0);
        } else if (isKeyReleased(8)) {
            selectedLevel++;
            itemListScroll = 0;
            moveListTop = 0;
            // Only moving right drops the upgrade selector.
            if (Actor.selector != null)
                Actor.selector = null;
            descriptionX = 120;
            useAnimStep = 40;
            if (selectedLevel > 5)
                selectedLevel = 0;
            setGameState(22 + selectedLevel);
            playSound(0);
        }
    }

    private static void drawScrollBar(int x, int y, int length, int range, int position, int thumbSize) {
        int top = y;
        graphics.setClip(0, 0, 240, 320);
        // The track is frame 10 tiled every 11 px, with frames 8 and 11 as its ends.
        int segments = length / 11;
        for (int segment = 0; segment < segments; segment++)
            backgroundSprite.drawFrame(0, 10, x - 1, y + segment * 11, false, false, 0, -1, 0);
        backgroundSprite.drawFrame(0, 10, x - 1, y + (segments - 1) * 11 + length % 11, false, false, 0, -1, 0);
        backgroundSprite.drawFrame(0, 8, x - 1, y - 6, false, false, 0, -1, 0);
        backgroundSprite.drawFrame(0, 11, x - 1, y + length - 2, false, false, 0, -1, 0);
        // thumb position scaled to the free track length
        y = top + position * (length - thumbSize) / range;
        backgroundSprite.drawFrame(0, 9, x - 1, y, false, false, 0, -1, 0);
    }


    /**
     * Screen 40: scrolling texts chosen by killCount, and a left soft key that starts a LoadTask
     * of kind 2 whose result moves to screen 44 or 45.
     */
    private static void drawStoryScreen() {
        graphics.setColor(5785204);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(shadowImage, 20, 30, 0);
        backgroundSprite.drawFrame(0, 48, 77, 5, false, false, 0, -1, 0);
        graphics.setClip(98, 10, 33, 12);
        graphics.drawImage(logoImage, 21, -2, 0);
        graphics.setClip(131, 10, 11, 12);
        graphics.drawImage(logoImage, 98, 10, 0);
        scrollPos++;
        // scrolling latches on after 30 frames and stays on until the screen is left. The credits
        // only begin scrolling then.
        if (!scrolling && scrollPos > 30)
            scrolling = !scrolling;
        int i = 0;
        graphics.setClip(0, 0 + 150, 240, 320);
        // Before the first success hints[42] and hints[43] are shown, afterwards hints[46];
        // hints[44] and hints[45] follow in both cases.
        if (killCount <= 0) {
            drawWrappedText(hints[42], graphics, 0, baseFont.stringWidth(hints[42]), 8, 0 + 150 - introDelay, 224, 320, 1);
            // Line count is estimated as pixel width / 4 / volume, with 8 pixels per line.
            // For example, width 960 with volume 30 gives 8 lines, so the next text starts
            // 64 pixels lower. volume must not be zero.
            int firstLines = baseFont.stringWidth(hints[42]) / 4 / volume;
            drawWrappedText(hints[43], graphics, 0, baseFont.stringWidth(hints[43]), 8, 0 + 150 - introDelay + firstLines * 8, 224, 320, 1);
            i += baseFont.stringWidth(hints[42]) / 4 / volume + baseFont.stringWidth(hints[43]) / 4 / volume;
        } else {
            drawWrappedText(hints[46], graphics, 0, baseFont.stringWidth(hints[46]), 8, 0 + 150 - introDelay + 0, 224, 320, 1);
            i += baseFont.stringWidth(hints[46]) / 4 / volume;
        }
        drawWrappedText(hints[44], graphics, 0, baseFont.stringWidth(hints[44]), 8, 0 + 150 - introDelay + i * 8, 224, 320, 1);
        i += baseFont.stringWidth(hints[44]) / 4 / volume;
        drawWrappedText(hints[45], graphics, 0, baseFont.stringWidth(hints[45]), 8, 0 + 150 - introDelay + i * 8, 224, 320, 1);
        i += baseFont.stringWidth(hints[45]) / 4 / volume;
        // Once scrolling is set, the text climbs 2 pixels a frame. After its whole height has
        // passed, it restarts that far below the start line, because y is 150 minus introDelay.
        if (introDelay < i * 8 && scrolling)
            introDelay += 2;
        else if (scrolling)
            introDelay = -(i * 8);
        graphics.setColor(5785204);
        menuFont = largeFont;
        graphics.fillRect(0, 320 - largeFont.charWidth('\u5bbd'), 240, largeFont.charWidth('\u5bbd'));
        drawSoftKeys("\u70b9\u64ad", "\u8fd4\u56de");
        if (isKeyReleased(131072)) {
            scrolling = false;
            scrollPos = 0;
            introDelay = 0;
            // The right soft key resets the scroll and opens screen 46.
            setGameState(46);
        } else if (isKeyReleased(65536)) {
            cooldown = 40;
            if (loadTask == null) {
                LoadTask.enabled = true;
                loadTask = new LoadTask(2);
                loadTask.start();
            }
        }
        // Result 4 counts as success. A click is only counted while cooldown still holds the 40
        // set on the key press. The second counted success sets loadFailed and moves to state
        // 44, and settings are written on every counted success.
        if (loadTask != null && loadTask.done) {
            if (LoadTask.resultCode == 4) {
                scrolling = false;
                scrollPos = 0;
                introDelay = 0;
                if (cooldown == 40) {
                    killCount++;
                    if (killCount == 2) {
                        loadFailed = true;
                        setGameState(44);
                    }
                    writeSettings(true);
                }
            } else {
                if (cooldown == 40)
                    loaderState = (byte)0;
                // A failed task shows screen 45, and loaderState 0 makes its back key return here.
                setGameState(45);
            }
            loadTask = null;
        }
    }

    public static boolean exitRequested;


	
	
	
	static int menuCursor;
	
	
	
	
	
	
	/**
	 * Screen 41: the same scrolling layout driven by secretsFound, plus a table of four items with
	 * their amounts. A first success grants them and refills hp and mp.
	 */
	private static void drawTutorialScreen()
	{
		graphics.setColor(0x584674);
		graphics.setClip(0, 0,240,320);
		graphics.fillRect(0, 0,240,320);
		backgroundSprite.drawFrame(0, 48, 77, 5, false, false, 0, -1, 0);
		graphics.setClip(98,10,44,12);
		graphics.drawImage(logoImage,98,10,0);
		scrollPos++;
		// scrolling only changes from false to true here, after 30 frames. It then stays on until a
		// key handler clears it, so it works as a start delay for the scrolling.
		if(!scrolling)
		{
			if(scrollPos > 30)
			{
				scrolling = !scrolling;
			}
		}
		// number of text lines drawn so far, used to stack the blocks
		int lines = 0;
		graphics.setClip(0, 140, 240,320);
		if(secretsFound <= 0)
		{
			drawWrappedText(hints[49], graphics,
					0, baseFont.stringWidth(hints[49]),
					8, 140 - introDelay,
					224, 320, 1);
			// Rough wrapped-line count: text width, divided by 4 and by volume, rounded
			// down. For example, 480 px with volume 12 gives 10 lines, and each line is 8
			// px, so the next block starts 80 px lower. volume must not be 0, or the integer
			// division throws.
			lines += baseFont.stringWidth(hints[49])/4/volume;
			drawWrappedText(hints[43], graphics,
					0, baseFont.stringWidth(hints[43]),
					8, 140 - introDelay + lines*8,
					224, 320, 1);
			lines += baseFont.stringWidth(hints[43])/4/volume;
		}
		else
		{
			drawWrappedText(hints[48], graphics,
					0, baseFont.stringWidth(hints[48]),
					8, 140 - introDelay + lines,
					224, 320, 1);
			lines += baseFont.stringWidth(hints[48])/4/volume;
		}
		drawWrappedText(hints[44], graphics,
				0, baseFont.stringWidth(hints[44]),
				8, 140 - introDelay + lines*8,
				224, 320, 1);
		lines += baseFont.stringWidth(hints[44])/4/volume;
		drawWrappedText(hints[45], graphics,
				0, baseFont.stringWidth(hints[45]),
				8, 140 - introDelay + lines*8,
				224, 320, 1);
		lines += baseFont.stringWidth(hints[45])/4/volume;
		// scroll the text upward and restart from below once it has passed
		if(introDelay < lines*8 && scrolling)
		{
			introDelay += 2;
		}
		else if(scrolling)
		{
			introDelay = -lines*8;
		}
		graphics.setClip(0, 0,240,320);
		// Names hints[7], [9], [11], [13] pair with amounts hints[8], [10], [12], [14]. The
		// amounts are parsed as ints when granted, so those strings must be plain numbers.
		String[] amounts = new String[]{hints[8], hints[10], hints[12], hints[14]};
		int[] iconFrames = new int[]{17,15,13,12,11};
		String[] itemNames = new String[]{hints[7], hints[9], hints[11], hints[13]};
		int rowCount = amounts.length;
		for(int row = 0; row < rowCount; ++row)
		{
			// Each row is three rounded boxes, 23 px apart: icon, amount and name.
			graphics.setColor(0x5A3267);
			graphics.fillRoundRect(51,40 + row*23,20,20,3,3);
			graphics.fillRoundRect(76,40 + row*23,24,20,3,3);
			graphics.fillRoundRect(106,40 + row*23,80,20,3,3);
			graphics.setColor(0x584674);
			graphics.fillRoundRect(53,40 + row*23+2,16,16,3,3);
			graphics.fillRoundRect(78,40 + row*23+2,20,16,3,3);
			graphics.fillRoundRect(108,40 + row*23+2,76,16,3,3);
			drawTextBlock(itemNames[row],0, 146,40 + row*23+1,1,2,100,0, false, 0xFFC57C, false, true,
					0x664136);
			drawTextBlock("x",0, 72,40 + row*23+1,0,2,100,0, false, 0xFFC57C, false, true,
					0x664136);
			drawTextBlock(amounts[row],0, 88,40 + row*23+1,1,2,100,0, false, 0xFFC57C, false, true,
					0x664136);
		}
		for(int row = 0; row < rowCount; ++row)
		{
			sprites[46].drawFrame(0, iconFrames[row], 61,40 + row*23 + 20-2, false, false, 0, -1, 0);
		}
		graphics.setColor(0x584674);
		menuFont = largeFont;
		graphics.setClip(0,0,240,320);
		graphics.fillRect(0,320 - menuFont.charWidth('宽'),240,menuFont.charWidth('宽'));
		drawSoftKeys("点播","返回");
		if(isKeyReleased(131072))
		{
			scrolling = false;
			scrollPos = 0;
			introDelay = 0;
			// The right soft key resets the player's state and returns to play.
			Actor.player.resetState();
			setGameState(15);
		}
		else if(isKeyReleased(65536))
		{
			cooldown = 41;
			if(loadTask == null)
			{
				LoadTask.enabled = true;
				loadTask = new LoadTask(2);
				loadTask.start();
			}
		}
		if(loadTask != null && loadTask.done)
		{
			if(LoadTask.resultCode == 4)
			{
				scrolling = false;
				scrollPos = 0;
				introDelay = 0;
				if(cooldown == 41)
				{
					++secretsFound;
					// secretsFound goes up on every success, but the items and refill are given
					// only when it reaches 1. The settings are written on every success.
					if(secretsFound == 1)
					{
						itemCounts[3] += Integer.parseInt(hints[8]);
						itemCounts[7] += Integer.parseInt(hints[10]);
						itemCounts[9] += Integer.parseInt(hints[12]);
						itemCounts[11] += Integer.parseInt(hints[14]);
						Actor.player.hp = Actor.maxHp;
						Actor.player.mp = Actor.maxMp;
						Actor.actionState = 0;
						Actor.refreshStats();
						setGameState(44);
					}
					writeSettings(true);
				}
			}
			else
			{
				if(cooldown == 41)
				{
					// loaderState tells drawBonusScreen which screen to go back to: 0 means 40, 1
					// means 41, 2 means 42.
					loaderState = 1;
				}
				setGameState(45);
			}
			loadTask = null;
		}
	}
	
	/**
	 * Screen 42, driven by itemsCollected. Its first success sets jumpToPhase31 and gives all five
	 * upgrades by setting bobOffset to 31.
	 */
	private static void drawEndingScreen()
	{
		graphics.setColor(0x584674);
		graphics.setClip(0, 0,240,320);
		graphics.fillRect(0, 0,240,320);
		graphics.drawImage(shadowImage, 120,60, 3);
		backgroundSprite.drawFrame(0, 48, 77, 5, false, false, 0, -1, 0);
		graphics.setClip(98,10,44,12);
		graphics.drawImage(logoImage,54,10,0);
		scrollPos++;
		if(!scrolling)
		{
			if(scrollPos > 30)
			{
				scrolling = !scrolling;
			}
		}
		int lines = 0;
		graphics.setClip(0, 80, 240,320);
		if(itemsCollected <= 0)
		{
			drawWrappedText(hints[50], graphics,
					0, baseFont.stringWidth(hints[49]),
					8, 80 - introDelay,
					224, 320, 1);
			lines += baseFont.stringWidth(hints[49])/4/volume;
			drawWrappedText(hints[43], graphics,
					0, baseFont.stringWidth(hints[43]),
					8, 80 - introDelay + lines*8,
					224, 320, 1);
			lines += baseFont.stringWidth(hints[43])/4/volume;
		}
		else
		{
			drawWrappedText(hints[47], graphics,
					0, baseFont.stringWidth(hints[47]),
					8, 80 - introDelay + lines,
					224, 320, 1);
			lines += baseFont.stringWidth(hints[47])/4/volume;
		}
		drawWrappedText(hints[44], graphics,
				0, baseFont.stringWidth(hints[44]),
				8, 80 - introDelay + lines*8,
				224, 320, 1);
		lines += baseFont.stringWidth(hints[44])/4/volume;
		drawWrappedText(hints[45], graphics,
				0, baseFont.stringWidth(hints[45]),
				8, 80 - introDelay + lines*8,
				224, 320, 1);
		lines += baseFont.stringWidth(hints[45])/4/volume;
		if(introDelay < lines*8 && scrolling)
		{
			introDelay += 2;
		}
		else if(scrolling)
		{
			introDelay = -lines*8;
		}
		graphics.setColor(0x584674);
		menuFont = largeFont;
		graphics.fillRect(0,320 - menuFont.charWidth('宽'),240,menuFont.charWidth('宽'));
		drawSoftKeys("点播","返回");
		if(isKeyReleased(131072))
		{
			scrolling = false;
			scrollPos = 0;
			introDelay = 0;
			setGameState(15);
		}
		else if(isKeyReleased(65536))
		{
			cooldown = 42;
			if(loadTask == null)
			{
				LoadTask.enabled = true;
				loadTask = new LoadTask(2);
				loadTask.start();
			}
		}
		if(loadTask != null && loadTask.done)
		{
			if(LoadTask.resultCode == 4)
			{
				if(cooldown == 42)
				{
					++itemsCollected;
					if(itemsCollected == 1)
					{
						// This happens only on the first success. Later successes just increase
						// itemsCollected and save.
						jumpToPhase31 = true;
						bobOffset = 31;
						Actor.refreshStats();
						setGameState(44);
					}
					writeSettings(true);
				}
			}
			else
			{
				if(cooldown == 42)
				{
					loaderState = 2;
				}
				setGameState(45);
			}
			loadTask = null;
		}
	}
	
	/**
	 * Screen 44, shown after a success: any key returns to play.
	 */
	private static void drawStageClearScreen() {
		graphics.setColor(0x584674);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		backgroundSprite.drawFrame(0, 48, 77, 5, false, false, 0, -1, 0);
		graphics.setClip(98, 10, 44, 12);
		graphics.drawImage(logoImage, 10, 10, 0);
	
		drawTextBlock(hints[21], 0, 10, 70, 0, 1, 190, 0, false, 0xFFC57C, false, false, 0x664136);
		drawTextBlock(hints[22], 0, 10, 90, 0, 2, 190, 0, false, 0xFFC57C, false, false, 0x664136);
		drawTextBlock(hints[41], 0, 85, 280, 0, 3, 240, 0, false, 0xFFC57C, false, true, 0x664136);
		drawSoftKeyLabels(999, 3);
		if (isKeyReleased(2097151)) {
			setGameState(15);
			// A secretsFound of exactly 1 is cleared on leaving, so the next success on
			// drawTutorialScreen gives the items again. Higher values are kept.
			if(secretsFound == 1)
			{
				secretsFound = 0;
			}
		}
	}
	
	/**
	 * Screen 45, shown after a failure: the right soft key returns to the screen named by
	 * loaderState.
	 */
	private static void drawBonusScreen() {
		graphics.setColor(0x584674);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		backgroundSprite.drawFrame(0, 48, 77, 5, false, false, 0, -1, 0);
		graphics.setClip(98, 10, 22, 12);
		graphics.drawImage(logoImage, 10, 10, 0);
		graphics.setClip(120, 10, 22, 12);
		graphics.drawImage(logoImage, 10, 10-12, 0);
	
		drawTextBlock(hints[24], 0, 10, 70, 0, 1, 200, 0, false, 0xFFC57C, false, false, 0x664136);
		drawTextBlock(hints[25], 0, 10, 110, 0, 1, 200, 0, false, 0xFFC57C, false, false, 0x664136);
		drawTextBlock(hints[26], 0, 10, 130, 0, 1, 200, 0, false, 0xFFC57C, false, false, 0x664136);
		drawTextBlock(hints[27], 0, 10, 150, 0, 1, 200, 0, false, 0xFFC57C, false, false, 0x664136);
		drawTextBlock(hints[28], 0, 10, 170, 0, 1, 200, 0, false, 0xFFC57C, false, false, 0x664136);
		drawSoftKeyLabels(999, 3);
		if (isKeyReleased(131072)) {
			if(loaderState == 0)
			{
				setGameState(40);
			}
			else if(loaderState == 1)
			{
				setGameState(41);
			}
			else if(loaderState == 2)
			{
				setGameState(42);
			}
		}
	}
	
	/**
	 * Screen 46: the right soft key returns to 40 and the left soft key goes to the title load
	 * (5).
	 */
	private static void drawRankingScreen() {
		graphics.setColor(0x584674);
		graphics.setClip(0,0,240,320);
		graphics.fillRect(0,0,240,320);
		graphics.setClip(0, 0, 240,320);
		graphics.setClip(0, 0, 240, 320);
		drawWrappedText(hints[37], graphics,
				0, baseFont.stringWidth(hints[37]),
				8, 75,
				224, 320, 1);
		// Estimated line count of the first text, so the second starts below it.
		int lines = baseFont.stringWidth(hints[37])/4/volume;
		drawWrappedText(hints[55], graphics,
				0, baseFont.stringWidth(hints[55]),
				8, 75 + lines*8,
				224, 320, 1);
		if(isKeyReleased(131072))
		{
			setGameState(40);
		}
		else if(isKeyReleased(65536))
		{
			setGameState(5);
		}
		drawSoftKeys("退出","付费");
	}
	
	/**
	 * Screen 47: a confirm page. The right soft key backs out to 40 or to play; the left soft key
	 * records the caller in cooldown and opens 43.
	 */
	private static void drawSubmitScreen()
	{
		graphics.setColor(0x584674);
		graphics.setClip(0,0,240,320);
		graphics.fillRect(0,0,240,320);
		graphics.setClip(0, 0, 240,320);
		drawWrappedText(hints[51], graphics,
				0, baseFont.stringWidth(hints[51]),
				8, 75,
				224, 320, 1);
		if(isKeyReleased(131072))
		{
			if(currentMenu == 40)
			{
				setGameState(currentMenu);
			}
			else
			{
				setGameState(15);
			}
			scrolling = false;
			scrollPos = 0;
			introDelay = 0;
		}
		else if(isKeyReleased(65536))
		{
			// cooldown copies the menu that asked for payment, so drawResultScreen knows which
			// loaderState to restore if it fails. For any other menu, cooldown keeps its old
			// value.
			switch(currentMenu)
			{
				case 40:
					cooldown = 40;
					break;
				case 41:
					cooldown = 41;
					break;
				case 42:
					cooldown = 42;
					break;
				default:
					break;
			}
			scrolling = false;
			scrollPos = 0;
			introDelay = 0;
			setGameState(43);
		}
		drawSoftKeys("确定","返回");
	}
	
	/**
	 * The first frame starts the task and later frames poll it. Success and failure both go by
	 * cooldown, the offer the confirm prompt came from. Unlike drawTutorialScreen, menu 41 here gives
	 * the items on every success.
	 */
	private static void drawResultScreen()
	{
		graphics.setColor(0x584674);
		graphics.setClip(0,0,240,320);
		graphics.fillRect(0,0,240,320);
		backgroundSprite.drawFrame(0, 48, 77, 5, false, false, 0, -1, 0);
		graphics.setClip(98,10,22,12);
		graphics.drawImage(logoImage,10,10,0);
		graphics.setClip(120,10,22,12);
		graphics.drawImage(logoImage,88-23,-2,0);
		drawTextBlock(hints[19], 0, 10, 70, 0, 1, 150, 0, false, 0xFFC57C, false, false, 0x664136);
		if(loadTask == null)
		{
			LoadTask.enabled = true;
			loadTask = new LoadTask(2);
			loadTask.start();
		}
		else
		{
			if(loadTask.done)
			{
				if(LoadTask.resultCode == 4)
				{
					if(cooldown == 40)
					{
						++killCount;
						writeSettings(true);
					}
					else if(cooldown == 41)
					{
						itemCounts[3] += Integer.parseInt(hints[8]);
						itemCounts[7] += Integer.parseInt(hints[10]);
						itemCounts[9] += Integer.parseInt(hints[12]);
						itemCounts[11] += Integer.parseInt(hints[14]);
						Actor.player.hp = Actor.maxHp;
						Actor.player.mp = Actor.maxMp;
						Actor.actionState = 0;
						Actor.refreshStats();
						++secretsFound;
						writeSettings(true);
					}
					else if(cooldown == 42)
					{
						++itemsCollected;
						writeSettings(true);
					}
					setGameState(44);
				}
				else
				{
					if(cooldown == 40)
					{
						loaderState = 0;
					}
					else if(cooldown == 41)
					{
						loaderState = 1;
					}
					else if(cooldown == 42)
					{
						loaderState = 2;
					}
					setGameState(45);
				}
				loadTask = null;
			}
		}
	}
	
	/**
	 * condition indexes descriptions; condition2 is the level's offset and decides how far the
	 * text scrolls.
	 */
	private static void drawScrollText(int condition,int condition2) {
		
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		
		// The text starts at y = 320 and rises 2 px per frame as introDelay grows.
		drawTextBlock(descriptions[condition], 0, 120, -introDelay + 320, 1, 100, 120, 30, true, 0xFFFFFF, false, false,0);
		// labels[159] stays fixed near the bottom while the text rises.
		drawTextBlock(labels[159], 0, 120, 300, 1, 1, 120, 0, true, 0xFFFFFF, false, false,0);
		
		
	    // how far the text scrolls before the screen closes by itself
	    int val2 = 550;
	    
	    // Offsets 200 and 800 stop at 480, 400 at 420, and 100, 600, 700 and 1000 at 440; any
	    // other value (300, 500, scrollOffset) uses 550. At 2 px per frame, 480 takes 240 frames.
	    if(condition2 == 200 || condition2 == 800)
	    {
	    	val2 = 480;
	    }
	    else if(condition2 == 400)
	    {
	    	val2 = 420;
	    }
	    else if(condition2 == 600 || condition2 == 700 || condition2 == 100 || condition2 == 1000)
	    {
	    	val2 = 440;
	    }
	    
	    // Key 5 skips straight to the same exit the text reaches when it stops.
	    if(isKeyReleased(16))
	    {
	      // Only currentLevel 9 with condition2 1000 goes to state 5. Every other case clears running and
	      // returns to state 15.
	      if(currentLevel == 9 && condition2 == 1000)
	      {
	        setGameState(5);
	      }
	      else
	      {
	        running = false;
	        setGameState(15);
	      }
	    }
	    else if(introDelay < val2)
	    {
	      introDelay += 2;
	    }
	    else if(currentLevel == 9 && condition2 == 1000)
	    {
	      setGameState(5);
	    }
	    else
	    {
	      running = false;
	      setGameState(15);
	    }
	}
	
	/**
	 * Fills the fixed parts of the item table once, then the starting counts and records on a
	 * fresh game.
	 */
	private static void resetState() {
		if(!screenInitialized)
		{
			// The icon frames match the HUD: item 0 uses frame 16, item 1 frame 17, items 2 and 3
			// frames 14 and 15.
			itemCounts[0] = 16;
			itemCounts[2] = 17;
			itemCounts[4] = 14;
			itemCounts[6] = 15;
			itemCounts[8] = 13;
			itemCounts[10] = 12;
			itemCounts[12] = 11;
			// Prices from itemPrices are copied into indices 14 to 20, where the shop reads them.
			itemCounts[14] = itemPrices[0];
			itemCounts[15] = itemPrices[1];
			itemCounts[16] = itemPrices[2];
			itemCounts[17] = itemPrices[3];
			itemCounts[18] = itemPrices[4];
			itemCounts[19] = itemPrices[5];
			itemCounts[20] = itemPrices[6];
		}
		// Counts, level records and progress flags are reset only on a fresh game (savedFromGame
		// 0). levelFlags, levelTimes and levelStars need at least 10 entries, and progressFlags at
		// least 100.
		if(!panelOpen && Actor.savedFromGame == 0)
		{
			itemCounts[1] = startItemCounts[0];
			itemCounts[3] = startItemCounts[1];
			itemCounts[5] = startItemCounts[2];
			itemCounts[7] = startItemCounts[3];
			itemCounts[9] = startItemCounts[4];
			itemCounts[11] = startItemCounts[5];
			itemCounts[13] = startItemCounts[6];
			for(int index = 0; index < 10; ++index)
			{
				levelFlags[index] = 0;
				levelTimes[index] = 0;
				levelStars[index] = 0;
			}
			for(int index = 0; index < 100; ++index)
			{
				Actor.progressFlags[index] = 0;
			}
		}
	}
	
	public static void applyItemEffect(boolean silent,int item)
	{
			switch(item)
			{
			case 0:
				// The count sits at item * 2 + 1; this method only checks it, and callers
				// decrement it.
				if(itemCounts[item*2+1] > 0)
				{
					if(!silent)
					{
						// The effect spawns 4000 / 256, about 15 px, left of the player, and 8000
						// / 256, about 31 px, higher unless the player is crouching in scene type
						// 3.
						if(Actor.sceneType == 3 && Actor.player.isCrouching)
						{
							Actor.spawnEffect(30,30,Actor.player.posX-4000,Actor.player.posY,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,30,Actor.player.posX-4000,Actor.player.posY-8000,false).setAction(0);
						}
					}
					// Item 0 heals by itemAmounts[0], capped at maxHp.
					Actor.player.hp += itemAmounts[0];
					playSound(0);
					if(Actor.player.hp > Actor.maxHp)
					{
						Actor.player.hp = Actor.maxHp;
					}
				}
				break;
			case 1:
				if(itemCounts[item*2+1] > 0)
				{
					if(!silent)
					{
						if(Actor.sceneType == 3 && Actor.player.isCrouching)
						{
							Actor.spawnEffect(30,30,Actor.player.posX-4000,Actor.player.posY,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,30,Actor.player.posX-4000,Actor.player.posY-8000,false).setAction(0);
						}
					}
					playSound(0);
					// Item 1 restores hp to full.
					Actor.player.hp = Actor.maxHp;
				}
				break;
			case 2:
				if(itemCounts[item*2+1] > 0)
				{
					if(!silent)
					{
						if(Actor.sceneType == 3 && Actor.player.isCrouching)
						{
							Actor.spawnEffect(30,29,Actor.player.posX-4000,Actor.player.posY,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,29,Actor.player.posX-4000,Actor.player.posY-8000,false).setAction(0);
						}
					}
					playSound(0);
					// Item 2 restores mp by itemAmounts[2], capped at maxMp.
					Actor.player.mp += itemAmounts[2];
					if(Actor.player.mp > Actor.maxMp)
					{
						Actor.player.mp = Actor.maxMp;
					}
				}
				break;
			case 3:
				if(itemCounts[item*2+1] > 0)
				{
					if(!silent)
					{
						if(Actor.sceneType == 3 && Actor.player.isCrouching)
						{
							Actor.spawnEffect(30,29,Actor.player.posX-4000,Actor.player.posY,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,29,Actor.player.posX-4000,Actor.player.posY-8000,false).setAction(0);
						}
					}
					playSound(0);
					Actor.player.mp = Actor.maxMp;
				}
				break;
			case 4:
				if(itemCounts[item*2+1] > 0)
				{
					if(!silent)
					{
						if(Actor.sceneType == 3 && Actor.player.isCrouching)
						{
							Actor.spawnEffect(30,43,Actor.player.posX-4000,Actor.player.posY,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,43,Actor.player.posX-4000,Actor.player.posY-8000,false).setAction(0);
						}
					}
					playSound(0);
					// Item 4 raises maxHp for good by itemAmounts[4] and refills hp; hpUpgrades
					// counts how often.
					Actor.maxHp += itemAmounts[4];
					Actor.player.hp = Actor.maxHp;
					++Actor.hpUpgrades;
				}
				playSound(0);
				break;
			case 5:
				if(itemCounts[item*2+1] > 0)
				{
					if(!silent)
					{
						if(Actor.sceneType == 3 && Actor.player.isCrouching)
						{
							Actor.spawnEffect(30,44,Actor.player.posX-4000,Actor.player.posY,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,44,Actor.player.posX-4000,Actor.player.posY-8000,false).setAction(0);
						}
					}
					playSound(0);
					// Item 5 does the same for maxMp and mpUpgrades.
					Actor.maxMp += itemAmounts[5];
					Actor.player.mp = Actor.maxMp;
					++Actor.mpUpgrades;
				}
				playSound(0);
				break;
			case 6:
				// Item 6 only plays its effect; its count is spent by drawContinuePrompt.
				if(itemCounts[item*2+1] > 0)
				{
					if(!silent)
					{
						if(Actor.sceneType == 3 && Actor.player.isCrouching)
						{
							Actor.spawnEffect(30,45,Actor.player.posX-4000,Actor.player.posY,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,45,Actor.player.posX-4000,Actor.player.posY-8000,false).setAction(0);
						}
					}
				}
				playSound(0);
				break;
			default:
				break;
			}
	}


   private static void drawItemsScreen() {
      drawLargeFrame();
      drawPanelBackground(12);
      drawScreenText(12);
      drawTabBar();
      // Range 6 matches the seven items, cursor 0 to 6.
      drawScrollBar(188, 120, 79, 6, listCursor, 9);
      drawRowSelection(4, 23, 5911143, 4598860, GameCanvas.listCursor, 16758383, 8410654, 3, 3, 12);
      drawBar(70, 98, 47, Actor.player.hp * 100 / Actor.maxHp, 0, false);
      drawBar(148, 98, 47, Actor.player.mp * 100 / Actor.maxMp, 1, false);
      graphics.setFont(smallFont);
      graphics.setColor(16777215);
      graphics.setClip(54, 210, 135, 35);
      // labels[83] to labels[89] describe the seven items.
      graphics.drawString(labels[83 + listCursor], descriptionX, 220, Graphics.TOP | Graphics.LEFT);
      descriptionX -= descriptionSpeed;
      int width = getTextWidth(labels[83 + listCursor]);
      // restart the scrolling description once it has left the box
      if (descriptionX < -width) {
         descriptionX = 200;
      }
      drawBubbleText(0, (new StringBuffer()).append("").append(Actor.player.hp).append("/").append(Actor.maxHp).toString(), 0, 70, 86, 0, 240, 2);
      drawBubbleText(3, (new StringBuffer()).append("").append(Actor.player.mp).append("/").append(Actor.maxMp).toString(), 0, 148, 86, 0, 240, 2);
      handleTabInput();
      int idx = 0;

      // Four rows from itemListScroll. Single-digit counts start 8 px further right so the digits
      // line up with two-digit counts.
      for (int i = itemListScroll; i < itemListScroll + 4; ++i) {
         drawBubbleText(0, labels[76 + i], 0, panelY, panelY + 23 * idx, 0, 240, 1);
         int countX = 80;
         if (itemCounts[i * 2 + 1] < 10) {
            countX = 88;
         }

         drawBubbleText(0, (new StringBuffer()).append("").append(itemCounts[i * 2 + 1]).toString(), 0, countX, panelY + 23 * idx, 0, 240, 1);
         // The icon frame is read from the even index of the table.
         sprites[46].drawFrame(0, itemCounts[i * 2], 61, 134 + 23 * idx, false, false, 0, -1, 0);
         drawBubbleText(0, "x", 0, 70, panelY + 23 * idx, 0, 240, 1);
         // This check sits inside the four-row loop, so useAnimStep can rise by up to 4 per call. The
         // 40 steps therefore take 10 calls and show frames 30 to 34 (useAnimStep / 8 + 30). Up and
         // down stay blocked until useAnimStep reaches 40.
         if (useAnimStep < 40) {
            // Clamps the animation row to 3, the last visible row, which is the same row
            // drawRowSelection highlights once the cursor is past row 3.
            int row = listCursor > 3 ? 3 : listCursor;

            sprites[46].drawFrame(0, useAnimStep / 8 + 30, 61, 134 + 23 * row, false, false, 0, -1, 0);
            ++useAnimStep;
         }

         ++idx;
      }
      // The box opens beside rows 0 to 2 at y 100, 125 and 150, and at 175 for the last visible
      // row.
      if (confirmState == 1) {
         switch (listCursor) {
            case 0:
               confirmBoxY = 100;
               break;
            case 1:
               confirmBoxY = 125;
               break;
            case 2:
               confirmBoxY = 150;
               break;
            default:
               confirmBoxY = 175;
         }

         graphics.setClip(100, 100, 200, 200);
         graphics.setColor(5911143);
         graphics.fillRoundRect(135, confirmBoxY, 50, 50, 4, 4);
         graphics.setColor(16758383);
         graphics.fillRoundRect(137, confirmBoxY + 2, 46, 46, 4, 4);
         graphics.setColor(5911143);
         graphics.fillRoundRect(139, confirmBoxY + 4, 42, 42, 4, 4);
         drawBubbleText(confirmStyle, labels[9], 0, 147, confirmBoxY + 8, 0, 0, 1);
         drawBubbleText(cancelStyle, labels[8], 0, 147, confirmBoxY + 28, 0, 0, 1);
      }
      if (confirmState == 1) {
         if (isKeyReleased(1)) {
            if (confirmStyle == 1) {
               confirmStyle = 2;
            } else {
               confirmStyle = 1;
            }

            if (cancelStyle == 1) {
               cancelStyle = 2;
            } else {
               cancelStyle = 1;
            }
         } else if (isKeyReleased(2)) {
            if (cancelStyle == 1) {
               cancelStyle = 2;
            } else {
               cancelStyle = 1;
            }

            if (confirmStyle == 1) {
               confirmStyle = 2;
            } else {
               confirmStyle = 1;
            }
         } else if (isKeyReleased(1048576)) {
            confirmState = 0;
            // Only Yes (confirmStyle 2) uses the item, and either answer closes the box. The count was
            // above zero when the box opened. Resetting useAnimStep replays the use animation and
            // blocks browsing until it ends.
            if (confirmStyle == 2) {
               applyItemEffect(true, listCursor);
               --itemCounts[listCursor * 2 + 1];
               useAnimStep = 0;
            }
         }
      } else if (saveTaskState != 6) {
         // Select or the left soft key opens the box only when the item's count is above zero.
         if (isKeyReleased(1114112)) {
            if (itemCounts[listCursor * 2 + 1] > 0) {
               ++confirmState;
               confirmStyle = 2;
               cancelStyle = 1;
            }
         } else if (isKeyReleased(1) && useAnimStep == 40) {
            if (listCursor > 0) {
               descriptionX = 120;
               if (listCursor >= 4) {
                  // itemListScroll stays equal to max(0, listCursor - 3), so four rows are shown with the
                  // listCursor on the bottom row once it is past row 3. For example, listCursor 6 shows
                  // rows 3 to 6.
                  --itemListScroll;
               }

               --listCursor;
            } else {
               listCursor = 6;
               itemListScroll = 3;
            }

            playSound(0);
         } else if (isKeyReleased(2) && useAnimStep == 40) {
            if (listCursor < 6) {
               descriptionX = 120;
               ++listCursor;
               if (listCursor >= 4) {
                  ++itemListScroll;
               }
            } else {
               listCursor = 0;
               itemListScroll = 0;
            }

            playSound(0);
         } else if (isKeyReleased(131072)) {
            itemListScroll = 0;
            setGameState(15);
            // Leaving returns to state 15. Track currentLevel restarts if it differs from
            // currentMusic; otherwise resumeMusic is called.
            if (currentMusic != currentLevel) {
               playMusic(currentLevel);
            } else {
               resumeMusic();
            }

            playSound(0);
         }
      }
   }

   /**
    * Same list layout as drawItemsScreen, but for buying: it shows gold and price and keeps counts
    * at or below 99.
    */
   private static void drawShopScreen() {
      drawLargeFrame();
      drawPanelBackground(18);
      drawScrollBar(188, 97, 79, 6, listCursor, 9);
      drawRowSelection(4, 23, 5911143, 4598860, listCursor, 16758383, 8410654, 3, 3, 18);
      drawArrows(4);
      drawScreenText(18);
      graphics.setColor(16777215);
      graphics.setClip(44, 211, 152, 38);
      graphics.drawString(labels[83 + listCursor], descriptionX, 220, Graphics.TOP | Graphics.LEFT);
      descriptionX -= descriptionSpeed;
      int width = getTextWidth(labels[83 + listCursor]);
      if (descriptionX < -width) {
         descriptionX = 200;
      }

      drawBubbleText(0, (new StringBuffer()).append(labels[153]).append(":").append(Actor.gold).toString(), 0, 123, 193, 0, 240, 1);
      // The price of the selected item, read from index 14 + listCursor.
      drawBubbleText(0, (new StringBuffer()).append(labels[152]).append(":").append(itemCounts[14 + listCursor]).toString(), 0, 50, 193, 0, 240, 1);
      int idx = 0;

      for (int i = itemListScroll; i < itemListScroll + 4; ++i) {
         // Shop rows sit 23 px higher than on the item screen (panelY - 23, icons at 111).
         drawBubbleText(0, labels[76 + i], 0, panelY, panelY - 23 + 23 * idx, 0, 240, 1);
         int countX = 80;
         if (itemCounts[i * 2 + 1] < 10) {
            countX = 88;
         }

         drawBubbleText(0, (new StringBuffer()).append("").append(itemCounts[i * 2 + 1]).toString(), 0, countX, panelY - 23 + 23 * idx, 0, 240, 1);
         sprites[46].drawFrame(0, itemCounts[i * 2], 61, 111 + 23 * idx, false, false, 0, -1, 0);
         drawBubbleText(0, "x", 0, 70, panelY - 23 + 23 * idx, 0, 240, 1);
         ++idx;
      }
      if (confirmState == 1) {
         switch (listCursor) {
            case 0:
               confirmBoxY = 100;
               break;
            case 1:
               confirmBoxY = 125;
               break;
            case 2:
               confirmBoxY = 150;
               break;
            default:
               confirmBoxY = 175;
         }

         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(5911143);
         graphics.fillRoundRect(135, confirmBoxY, 50, 50, 4, 4);
         graphics.setColor(16758383);
         graphics.fillRoundRect(137, confirmBoxY + 2, 46, 46, 4, 4);
         graphics.setColor(5911143);
         graphics.fillRoundRect(139, confirmBoxY + 4, 42, 42, 4, 4);
         drawBubbleText(confirmStyle, labels[155], 0, 147, confirmBoxY + 8, 0, 0, 1);
         drawBubbleText(cancelStyle, labels[8], 0, 147, confirmBoxY + 28, 0, 0, 1);
      }
      if (shortfallShown) {
         drawSelectionList(17);
         drawScreenText(21);
      }
      if (confirmState == 1) {
         if (isKeyReleased(1)) {
            if (confirmStyle == 1) {
               confirmStyle = 2;
            } else {
               confirmStyle = 1;
            }

            if (cancelStyle == 1) {
               cancelStyle = 2;
            } else {
               cancelStyle = 1;
            }
         } else if (isKeyReleased(2)) {
            if (cancelStyle == 1) {
               cancelStyle = 2;
            } else {
               cancelStyle = 1;
            }

            if (confirmStyle == 1) {
               confirmStyle = 2;
            } else {
               confirmStyle = 1;
            }
         } else if (isKeyReleased(1048576)) {
            confirmState = 0;
            // A purchase needs enough gold and a count below 99; at 99 the box just closes.
            // Without enough gold, the shortfallShown popup shows instead.
            if (confirmStyle == 2 && Actor.gold >= itemCounts[14 + listCursor]) {
               if (itemCounts[listCursor * 2 + 1] >= 99) {
                  shortfallShown = false;
               } else {
                  ++itemCounts[listCursor * 2 + 1];
                  Actor.gold -= itemCounts[14 + listCursor];
               }
            } else if (Actor.gold < itemCounts[14 + listCursor] && confirmStyle == 2) {
               shortfallShown = true;
            }
         }
      } else if (saveTaskState != 6) {
         // Select closes the shortfall popup first; otherwise it opens the box when fewer than 99
         // of the item are held.
         if (isKeyReleased(1114112)) {
            GameCanvas.clearBackground = true;
            if (shortfallShown) {
               shortfallShown = false;
            } else if (itemCounts[listCursor * 2 + 1] < 99) {
               ++confirmState;
               confirmStyle = 2;
               cancelStyle = 1;
            }
         } else if (isKeyReleased(1) && !shortfallShown) {
            if (listCursor > 0) {
               descriptionX = 120;
               if (listCursor >= 4) {
                  --itemListScroll;
               }

               --listCursor;
            } else {
               listCursor = 6;
               itemListScroll = 3;
            }

            playSound(0);
         } else if (isKeyReleased(2) && !shortfallShown) {
            if (listCursor < 6) {
               descriptionX = 120;
               ++listCursor;
               if (listCursor >= 4) {
                  ++itemListScroll;
               }
            } else {
               listCursor = 0;
               itemListScroll = 0;
            }

            playSound(0);
         } else if (isKeyReleased(131072)) {
            dialogLine = -1;
            itemListScroll = 0;
            setGameState(15);
            shortfallShown = false;
            if (currentMusic != currentLevel) {
               playMusic(currentLevel);
            } else {
               resumeMusic();
            }

            playSound(0);
         }
      }
   }

   /**
    * Pose of the preview actor for each of moves 0 to 6; move 2 also animates cursorActor.
    * menuActor must exist when this runs.
    */
   private static void playPreviewAnim(int idx) {
      switch (idx) {
         case 0:
            Actor.menuActor.setAnimation(2, true);
            break;
         case 1:
            Actor.menuActor.setAnimation(5, true);
            break;
         case 2:
            Actor.menuActor.setAnimation(16, true);
            Actor.cursorActor.setAnimation(4);
            break;
         case 3:
            Actor.menuActor.setAnimation(7, true);
            break;
         case 4:
            Actor.menuActor.setAnimation(11, true);
            break;
         case 5:
            Actor.menuActor.setAnimation(12, true);
            break;
         case 6:
            Actor.menuActor.setAnimation(17, true);
            break;
      }

   }

   private static void drawMovesScreen() {
      drawLargeFrame();
      drawTabBar();
      drawPanelBackground(13);
      drawRowSelection(5, 22, 5911143, 4598860, listCursor, 16758383, 8410654, 3, 3, 13);
      drawScrollBar(111, 102, 96, 6, listCursor, 12);
      handleTabInput();
      // the preview actor is created on first use and dropped when the screen is left
      if (Actor.menuActor == null) {
         Actor.menuActor = new Actor();
         Actor.menuActor.state = -1;
         // 40960 and 43520 are 160 and 170 px in 8.8 fixed point.
         Actor.menuActor.posX = 40960;
         Actor.menuActor.posY = 43520;
         Actor.menuActor.state = 0;
         Actor.menuActor.sprite = sprites[0];
         Actor.menuActor.flipped = false;
         Actor.menuActor.layer = 16;
         Actor.menuActor.setAnimation(2);
      }
      // Entry 2 previews cursorActor too; help's demo key makes it the same way and keeps it.
      if (Actor.cursorActor == null) {
         Actor.cursorActor = new Actor();
         Actor.cursorActor.posX = 82 * 256;
         Actor.cursorActor.posY = 186 * 256;
         Actor.cursorActor.state = 1;
         Actor.cursorActor.sprite = backgroundSprite;
         Actor.cursorActor.layer = 16;
         Actor.cursorActor.setAnimation(1);
      }

      Actor.menuActor.draw();

      int i;
      for (i = 0; i < 5; ++i) {
         sprites[46].drawFrame(0, 53, 56, 114 + 22 * i, false, false, 0, -1, 0);
      }

      graphics.setColor(16777215);
      graphics.setClip(54, 210, 135, 35);
      graphics.setFont(smallFont);
      // labels[64] to labels[70] describe the seven moves.
      graphics.drawString(labels[64 + listCursor], descriptionX, 220, Graphics.TOP | Graphics.LEFT);
      if (listCursor == 2) {
         GameCanvas.clearBackground = true;
         Actor.cursorActor.draw();
      }

      descriptionX -= descriptionSpeed;
      int width = getTextWidth(labels[64 + listCursor]);
      if (descriptionX < -width) {
         descriptionX = 200;
      }

      for (i = 0; i < 5; ++i) {
         // Move names labels[16] to labels[22], five at a time from moveListTop.
         drawBubbleText(0, labels[16 + i + moveListTop], 0, 68, 97 + 22 * i, 0, 240, 1);
      }

      if (isKeyReleased(131072)) {
         if (Actor.menuActor != null) {
            Actor.menuActor = null;
         }

         setGameState(15);
         moveListTop = 0;
         playSound(0);
         if (currentMusic != currentLevel) {
            playMusic(currentLevel);
         } else {
            resumeMusic();
         }
      } else if (isKeyReleased(1)) {
         descriptionX = 120;
         --listCursor;
         if (listCursor >= 4) {
            // moveListTop stays equal to max(0, listCursor - 4) for the five visible rows. For example,
            // listCursor 6 gives moveListTop 2, which shows entries 2 to 6.
            --moveListTop;
         } else if (listCursor < 0) {
            listCursor = 6;
            moveListTop = 2;
         }

         playPreviewAnim(listCursor);
         playSound(0);
      } else if (isKeyReleased(2)) {
         descriptionX = 120;
         // Down past entry 4 scrolls the list and past 6 wraps to the top; for example, listCursor
         // 5 gives moveListTop 1.
         ++listCursor;
         if (listCursor >= 5) {
            if (listCursor > 6) {
               listCursor = 0;
               moveListTop = 0;
            } else {
               ++moveListTop;
            }
         }

         playPreviewAnim(listCursor);
         playSound(0);
      }

   }

   // Draws the row boxes of a list; the last argument picks the screen layout.
   private static void drawRowSelection(int cnt, int spc, int normal, int normal2, int selected, int selected1, int selected2, int clipwidth, int cliph, int state) {
      graphics.setClip(0, 0, 240, 320);

      for (int i = 0; i < cnt; ++i) {
         switch (state) {
            case 5:
               // A row is highlighted when it is the selected one, or when it is the last visible
               // row and the selection lies beyond the visible rows. For cnt 4 and selected 6, row
               // 3 is highlighted.
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal : selected1);
               graphics.fillRoundRect(48, 132 + i * spc, 144, 20, clipwidth, cliph);
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal2 : selected2);
               graphics.fillRoundRect(50, 134 + i * spc, 140, 16, clipwidth, cliph);
               break;
            case 10:
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal : selected1);
               graphics.fillRoundRect(65, 105 + i * spc, 110, 26, clipwidth, cliph);
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal2 : selected2);
               graphics.fillRoundRect(67, 107 + i * spc, 106, 22, clipwidth, cliph);
               break;
            case 12:
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal : selected1);
               graphics.fillRoundRect(51, 116 + i * spc, 20, 20, clipwidth, cliph);
               graphics.fillRoundRect(76, 116 + i * spc, 24, 20, clipwidth, cliph);
               graphics.fillRoundRect(106, 116 + i * spc, 80, 20, clipwidth, cliph);
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal2 : selected2);
               graphics.fillRoundRect(53, 118 + i * spc, 16, 16, clipwidth, cliph);
               graphics.fillRoundRect(78, 118 + i * spc, 20, 16, clipwidth, cliph);
               graphics.fillRoundRect(108, 118 + i * spc, 76, 16, clipwidth, cliph);
               break;
            case 13:
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal : selected1);
               graphics.fillRoundRect(46, 96 + i * spc, 20, 20, clipwidth, cliph);
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal2 : selected2);
               graphics.fillRoundRect(48, 98 + i * spc, 16, 16, clipwidth, cliph);
               graphics.setColor(5911143);
               graphics.fillRect(68, 114 + i * spc, 42, 2);
               break;
            case 15:
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal : selected1);
               graphics.fillRoundRect(48, 104 + i * spc, 144, 19, clipwidth, cliph);
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal2 : selected2);
               graphics.fillRoundRect(50, 106 + i * spc, 140, 15, clipwidth, cliph);
               break;
            case 16:
               // Layouts 16 and 19 ignore the row index and draw five flags from bobOffset.
               // bitValues[k] tests bit k-1, giving frame 23 when the bit is set and 90 when it is
               // clear. They are redrawn once per row, so cnt only sets how many times.
               backgroundSprite.drawFrame(0, (bobOffset & bitValues[1]) == 0 ? 90 : 23, 114, 102, false, false, 0, -1, 0);
               backgroundSprite.drawFrame(0, (bobOffset & bitValues[2]) == 0 ? 90 : 23, 166, 102, false, false, 0, -1, 0);
               backgroundSprite.drawFrame(0, (bobOffset & bitValues[3]) == 0 ? 90 : 23, 114, 102 + spc, false, false, 0, -1, 0);
               backgroundSprite.drawFrame(0, (bobOffset & bitValues[4]) == 0 ? 90 : 23, 166, 102 + spc, false, false, 0, -1, 0);
               backgroundSprite.drawFrame(0, (bobOffset & bitValues[5]) == 0 ? 90 : 23, 139, 102 + spc * 2, false, false, 0, -1, 0);
               break;
            case 18:
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal : selected1);
               graphics.fillRoundRect(51, 93 + i * spc, 20, 20, clipwidth, cliph);
               graphics.fillRoundRect(76, 93 + i * spc, 24, 20, clipwidth, cliph);
               graphics.fillRoundRect(106, 93 + i * spc, 80, 20, clipwidth, cliph);
               graphics.setColor(i != selected && (selected < cnt || i != cnt - 1) ? normal2 : selected2);
               graphics.fillRoundRect(53, 95 + i * spc, 16, 16, clipwidth, cliph);
               graphics.fillRoundRect(78, 95 + i * spc, 20, 16, clipwidth, cliph);
               graphics.fillRoundRect(108, 95 + i * spc, 76, 16, clipwidth, cliph);
               break;
            case 19:
               // Same five flags as layout 16, shifted up by slotFrameShift.
               backgroundSprite.drawFrame(0, (bobOffset & bitValues[1]) == 0 ? 90 : 23, 114, 102 - slotFrameShift, false, false, 0, -1, 0);
               backgroundSprite.drawFrame(0, (bobOffset & bitValues[2]) == 0 ? 90 : 23, 166, 102 - slotFrameShift, false, false, 0, -1, 0);
               backgroundSprite.drawFrame(0, (bobOffset & bitValues[3]) == 0 ? 90 : 23, 114, 102 + spc - slotFrameShift, false, false, 0, -1, 0);
               backgroundSprite.drawFrame(0, (bobOffset & bitValues[4]) == 0 ? 90 : 23, 166, 102 + spc - slotFrameShift, false, false, 0, -1, 0);
               backgroundSprite.drawFrame(0, (bobOffset & bitValues[5]) == 0 ? 90 : 23, 139, 102 + spc * 2 - slotFrameShift, false, false, 0, -1, 0);
         }
      }

   }

   // Draws the entry labels of a menu; the selected entry uses text style 0.
   private static void drawOptionRows(int n, int mod, int state) {
      graphics.setClip(0, 0, 240, 320);

      for (int i = 0; i < n; ++i) {
         switch (state) {
            case 5:
               if (i == 0) {
                  // The selected row uses text style 0 and the others style 1; the second column
                  // shows the setting's value.
                  drawBubbleText(i == listCursor ? 0 : 1, labels[111], 0, 77, 135 + i * mod, 0, 0, 1);
                  drawBubbleText(i == listCursor ? 0 : 1, musicOn ? labels[113] : labels[114], 0, 152, 135 + i * mod, 0, 0, 1);
               } else if (i == 1) {
                  drawBubbleText(i == listCursor ? 0 : 1, labels[112], 0, 77, 135 + i * mod, 0, 0, 1);
                  drawBubbleText(i == listCursor ? 0 : 1, soundOn ? labels[113] : labels[114], 0, 152, 135 + i * mod, 0, 0, 1);
               } else if (i == 2) {
                  drawBubbleText(i == listCursor ? 0 : 1, labels[115], 0, 77, 135 + i * mod, 0, 0, 1);
                  // Difficulty 0 shows labels[113], the same label as "on" for music and sound.
                  drawBubbleText(i == listCursor ? 0 : 1, difficulty == 0 ? labels[113] : labels[114], 0, 152, 135 + i * mod, 0, 0, 1);
               }
               break;
            case 10:
               graphics.setColor(16777215);
               if (i == 0) {
                  drawBubbleText(i == listCursor ? 0 : 1, labels[106], 0, 93, 112 + i * mod, 0, 0, 1);
               } else if (i == 1) {
                  drawBubbleText(i == listCursor ? 0 : 1, labels[107], 0, 93, 112 + i * mod, 0, 0, 1);
               } else if (i == 2) {
                  drawBubbleText(i == listCursor ? 0 : 1, labels[3], 0, 93, 112 + i * mod, 0, 0, 1);
               } else if (i == 3) {
                  drawBubbleText(i == listCursor ? 0 : 1, labels[109], 0, 93, 112 + i * mod, 0, 0, 1);
               }
               break;
            case 15:
               if (i == 0) {
                  drawBubbleText(i == listCursor ? 0 : 1, labels[106], 0, 93, 107 + i * mod, 0, 0, 1);
               } else if (i == 1) {
                  drawBubbleText(i == listCursor ? 0 : 1, labels[108], 0, 93, 107 + i * mod, 0, 0, 1);
               } else if (i == 2) {
                  drawBubbleText(i == listCursor ? 0 : 1, labels[3], 0, 93, 107 + i * mod, 0, 0, 1);
               } else if (i == 3) {
                  drawBubbleText(i == listCursor ? 0 : 1, labels[109], 0, 93, 107 + i * mod, 0, 0, 1);
               }
         }
      }

   }

   /**
    * Progress bar driven by loadProgress as a percentage, with a marker sprite cycling six frames at
    * the bar's end.
    */
   private static void drawLoadingScreen() {
      drawSmallFrame();
      drawScreenText(2);
      // h is computed before loadProgress is clamped, so it needs its own clamp. For example, loadProgress
      // 50 gives 97 of the 194 px, and loadProgress 130 would give 252 before the clamp.
      int h = 194 * loadProgress / 100;
      if (loadProgress > 100) {
         loadProgress = 100;
      }

      if (h > 194) {
         h = 194;
      }

      // The tip shows on the loading screens and screen 250. introDelay, seeded with 0 to 30 by
      // setGameState, picks labels[28] to labels[58].
      if (currentScreen == 6 || currentScreen == 12 || currentScreen == 5 || currentScreen == 250 || currentMenu == 6 || currentMenu == 5 || currentMenu == 12) {
         drawTextBlock(labels[28 + introDelay], 0, 48, 70, 0, 3, 150, 0, false, 16762236, false, true, 6701366);
         if (currentScreen == 15 && currentMenu == 12) {
            // From the next frame on, the text drawn is labels[148], since the index is 28 +
            // introDelay.
            introDelay = 120;
         }
      }

      graphics.setColor(8734332);
      graphics.fillRect(25, 259, 194, 11);
      graphics.setColor(14033408);
      graphics.fillRect(24, 258, h, 11);
      graphics.setColor(16762236);
      drawBubbleText(0, labels[173], 0, 156, 274, 0, 240, 0);
      // The percentage prints as two digits plus "%"; 100 prints as "100%" because loadProgress /
      // 10 is 10.
      drawBubbleText(0, (new StringBuffer()).append("").append(loadProgress / 10).append(loadProgress % 10).append("%").toString(), 0, 220, 274, 8, 240, 0);
      // The marker cycles frames 4 to 9 at the end of the filled part.
      overlaySprite.drawFrame(0, 4 + frameCounter % 6, 24 + h, 261, false, false, 0, -1, 0);
      if (currentScreen == 250 && loadProgress == 100) {
         loadProgress = 0;
      }

   }



    /**
     * Marquee offset of drawScrollingHeader, set to 30 whenever the header text changes.
     */
    static int headerScrollX;
    static int lastHeaderText;

    /**
     * A 160x98 panel at 40,48 framed by edge tile 7 (top and bottom), tile 6 (sides) and corner
     * tile 5 mirrored per corner. drawLargeFrame builds the 164x196 frame the same way.
     */
    private static void drawSmallFrame()
    {
        graphics.setColor(0x584674);
        graphics.fillRect(40, 48, 160, 98);
        for(int i = 0; i < 7; i++)
        {
            backgroundSprite.drawFrame(0, 7, 57 + i * 18, 43, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, 7, 57 + i * 18, 144, false, false, 0, -1, 0);
        }

        for(int j = 0; j < 4; j++)
        {
            backgroundSprite.drawFrame(0, 6, 37, 64 + j * 18, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, 6, 198, 64 + j * 18, false, false, 0, -1, 0);
        }

        backgroundSprite.drawFrame(0, 5, 33, 40, false, false, 0, -1, 0);
        backgroundSprite.drawFrame(0, 5, 207, 40, true, false, 0, -1, 0);
        backgroundSprite.drawFrame(0, 5, 33, 152, false, true, 0, -1, 0);
        backgroundSprite.drawFrame(0, 5, 207, 152, true, true, 0, -1, 0);
    }

    private static void drawLargeFrame()
    {
        graphics.setColor(0x614a81);
        graphics.fillRect(37, 57, 164, 196);
        for(int i = 0; i < 7; i++)
        {
            backgroundSprite.drawFrame(0, 7, 57 + i * 18, 55, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, 7, 57 + i * 18, 252, false, false, 0, -1, 0);
        }

        for(int j = 0; j < 9; j++)
        {
            backgroundSprite.drawFrame(0, 6, 37, 76 + j * 18, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, 6, 198, 76 + j * 18, false, false, 0, -1, 0);
        }

        backgroundSprite.drawFrame(0, 5, 33, 52, false, false, 0, -1, 0);
        backgroundSprite.drawFrame(0, 5, 207, 52, true, false, 0, -1, 0);
        backgroundSprite.drawFrame(0, 5, 33, 260, false, true, 0, -1, 0);
        backgroundSprite.drawFrame(0, 5, 207, 260, true, true, 0, -1, 0);
    }

    private static void drawArrows(int scene)
    {
        // Arrows and header pieces per screen id; ids without a case draw nothing.
        switch(scene)
        {
        default:
            break;

        case 11:
            backgroundSprite.drawFrame(0, 44, 77, 192, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, 29, 50, 228, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, 29, 195, 228, true, false, 0, -1, 0);
            break;

        case 10:
            backgroundSprite.drawFrame(0, 48, 77, 62, false, false, 0, -1, 0);
            break;

        case 4:
            backgroundSprite.drawFrame(0, 48, 77, 62, false, false, 0, -1, 0);
            break;

        case 3:
            backgroundSprite.drawFrame(0, 48, 77, 270, false, false, 0, -1, 0);
            // The left arrow is flipped horizontally, and menuOffset moves the pair apart
            // symmetrically around the centre.
            backgroundSprite.drawFrame(0, 20, 82 - menuOffset, 272, true, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, 20, 158 + menuOffset, 272, false, false, 0, -1, 0);
            break;

        case 14:
            backgroundSprite.drawFrame(0, 21, 129, 222, false, false, 0, -1, 0);
            // When mapPanning is set, each of the four pieces is pushed away from the centre by
            // tabBlink pixels.
            backgroundSprite.drawFrame(0, 8, 118, mapPanning ? 90 - tabBlink : 90, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, 11, 118, mapPanning ? 175 + tabBlink : 175, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, 50, mapPanning ? 44 - tabBlink : 44, 128, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, 49, mapPanning ? 188 + tabBlink : 188, 128, false, false, 0, -1, 0);
            break;

        case 7:
        case 5:
        case 6:
            backgroundSprite.drawFrame(0, 48, 77, 62, false, false, 0, -1, 0);
            break;

        case 8:
            backgroundSprite.drawFrame(0, 48, 77, 62, false, false, 0, -1, 0);
            // The arrows track the selected row with the same 47-pixel pitch as the list.
            // menuOffset moves both outward by the same amount, mirroring each other.
            backgroundSprite.drawFrame(0, 20, 27 - menuOffset, 91 + currentSlot * 47, false, false, 0, -1, 0);
            backgroundSprite.drawFrame(0, 20, 213 + menuOffset, 91 + currentSlot * 47, true, false, 0, -1, 0);
            break;

        case 1:
            backgroundSprite.drawFrame(0, 48, 77, 270, false, false, 0, -1, 0);
            break;
        }
    }

    private static void drawPanelBackground(int i)
    {
        graphics.setClip(0, 0, 240, 320);
        // Inner panel shapes per screen id, laid out to match that screen's row boxes and text
        // positions.
        switch(i)
        {
        case 7:
            graphics.setColor(0x452c4b);
            graphics.fillRoundRect(44, 97, 153, 139, 3, 3);
            graphics.setColor(0x5a3267);
            graphics.fillRoundRect(57, 130, 128, 64, 3, 3);
            graphics.setColor(0x452c4b);
            graphics.fillRoundRect(58, 131, 126, 62, 3, 3);
            break;

        case 18:
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(44, 88, 152, 98, 3, 3);
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(45, 189, 75, 21, 3, 3);
            graphics.fillRoundRect(123, 189, 72, 21, 3, 3);
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(44, 213, 152, 34, 3, 3);
            break;

        case 14:
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 90, 152, 93, 3, 3);
            graphics.fillRoundRect(44, 185, 152, 56, 3, 3);
            graphics.setColor(0x593265);
            graphics.fillRoundRect(46, 188, 20, 20, 3, 3);
            graphics.fillRoundRect(46, 218, 20, 20, 3, 3);
            graphics.fillRoundRect(125, 188, 20, 20, 3, 3);
            graphics.fillRoundRect(125, 218, 20, 20, 3, 3);
            graphics.fillRect(46, 212, 72, 2);
            graphics.fillRect(122, 212, 72, 2);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(48, 190, 16, 16, 3, 3);
            graphics.fillRoundRect(48, 220, 16, 16, 3, 3);
            graphics.fillRoundRect(127, 190, 16, 16, 3, 3);
            graphics.fillRoundRect(127, 220, 16, 16, 3, 3);
            // Three translucent squares in three of the four legend boxes.
            drawRgbRect(0x706dcff6, 50, 192, 12, 12, false);
            drawRgbRect(0x70ff4649, 50, 222, 12, 12, false);
            drawRgbRect(0x70f7941c, 129, 192, 12, 12, false);
            break;

        case 4:
            graphics.setColor(0x452c4b);
            graphics.fillRoundRect(44, 93, 75, 100, 3, 3);
            graphics.fillRoundRect(121, 93, 75, 100, 3, 3);
            graphics.fillRoundRect(44, 198, 152, 42, 3, 3);
            graphics.setColor(0x552255);
            graphics.fillRoundRect(48, 97, 67, 92, 3, 3);
            graphics.fillRoundRect(125, 97, 67, 92, 3, 3);
            graphics.fillRoundRect(48, 202, 144, 34, 3, 3);
            graphics.setColor(0x452c4b);
            graphics.fillRoundRect(50, 99, 63, 88, 3, 3);
            graphics.fillRoundRect(127, 99, 63, 88, 3, 3);
            graphics.fillRoundRect(50, 204, 140, 30, 3, 3);
            break;

        case 12:
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(42, 88, 156, 21, 3, 3);
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(44, 112, 152, 98, 3, 3);
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(44, 213, 152, 34, 3, 3);
            graphics.setColor(0x280c15);
            graphics.fillRect(69, 99, 48, 5);
            graphics.fillRect(147, 99, 48, 5);
            graphics.setColor(0x2a132f);
            graphics.fillRect(70, 98, 48, 5);
            graphics.fillRect(148, 98, 48, 5);
            break;

        case 16:
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 87, 152, 124, 3, 3);
            graphics.setColor(0xa43acf);
            graphics.fillRoundRect(48, 101, 144, 25, 3, 3);
            graphics.setColor(0x9413cd);
            graphics.fillRoundRect(48, 136, 144, 25, 3, 3);
            graphics.setColor(0x7e19cf);
            graphics.fillRoundRect(48, 172, 144, 25, 3, 3);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 213, 152, 33, 3, 3);
            break;

        case 19:
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 82, 152, 106, 3, 3);
            graphics.setColor(0xa43acf);
            graphics.fillRoundRect(48, 87, 144, 25, 3, 3);
            graphics.setColor(0x9413cd);
            graphics.fillRoundRect(48, 122, 144, 25, 3, 3);
            graphics.setColor(0x7e19cf);
            graphics.fillRoundRect(48, 158, 144, 25, 3, 3);
            graphics.setColor(0x462c4c);
            graphics.fillRoundRect(45, 190, 75, 21, 3, 3);
            graphics.fillRoundRect(123, 190, 72, 21, 3, 3);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 213, 152, 33, 3, 3);
            break;

        case 13:
            graphics.setColor(0x462d4c);
            graphics.fillRoundRect(44, 94, 75, 112, 3, 3);
            graphics.setColor(0x8f609e);
            graphics.fillRoundRect(121, 94, 75, 112, 3, 3);
            graphics.setColor(0x5c3a65);
            graphics.fillRoundRect(123, 96, 71, 108, 3, 3);
            graphics.setColor(0x6f3982);
            graphics.fillRoundRect(125, 113, 67, 68, 3, 3);
            graphics.setColor(0x462d4c);
            graphics.fillRect(127, 115, 63, 64);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 209, 152, 39, 3, 3);
            break;

        case 15:
            graphics.setColor(0x462d4c);
            graphics.fillRoundRect(44, 88, 152, 113, 3, 3);
            graphics.fillRoundRect(44, 203, 152, 40, 3, 3);
            break;

        case 6:
            graphics.setColor(0x452c4b);
            graphics.fillRoundRect(44, 97, 152, 139, 3, 3);
            break;

        case 10:
            graphics.setColor(0x452c4b);
            graphics.fillRoundRect(57, 97, 126, 135, 3, 3);
            break;

        case 5:
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(44, 107, 152, 115, 3, 3);
            break;

        case 11:
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(110, 89, 83, 38, 3, 3);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(110, 130, 83, 38, 3, 3);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(110, 173, 83, 54, 3, 3);
            graphics.setColor(0x472d4d);
            graphics.fillRoundRect(52, 211, 54, 16, 3, 3);
            graphics.setColor(0x5a3267);
            graphics.fillRect(112, 108, 27, 2);
            graphics.fillRect(141, 108, 50, 2);
            graphics.fillRect(112, 123, 27, 2);
            graphics.fillRect(141, 123, 50, 2);
            graphics.fillRect(112, 149, 79, 2);
            graphics.fillRect(112, 164, 79, 2);
            graphics.setColor(0x280c15);
            graphics.fillRect(140, 115, 51, 5);
            graphics.fillRect(140, 100, 51, 5);
            graphics.setColor(0x2a132f);
            graphics.fillRect(141, 114, 51, 5);
            graphics.fillRect(141, 99, 51, 5);
            break;
        }
    }

    private static void drawSelectionList(int i)
    {
        graphics.setClip(0, 0, 240, 320);
        // 8 is the three save slot rows; 9 and 17 are the same centred prompt box.
        if(i == 8)
        {
            // Three rows 47 pixels apart. Only the row equal to currentSlot gets the outlined
            // highlight. A currentSlot outside 0..2 leaves every row plain.
            for(int j = 0; j < 3; j++)
                if(j != currentSlot)
                {
                    graphics.setColor(0x442b49);
                    graphics.fillRoundRect(46, 88 + j * 47, 148, 25, 3, 3);
                    graphics.fillRoundRect(80, 111 + j * 47, 114, 19, 3, 3);
                    graphics.setColor(0x5a3267);
                    graphics.fillRect(82, 113 + j * 47, 110, 2);
                }
                else
                {
                    graphics.setColor(0xffb66f);
                    graphics.fillRoundRect(45, 87 + j * 47, 150, 27, 3, 3);
                    graphics.fillRoundRect(79, 110 + j * 47, 116, 21, 3, 3);
                    graphics.setColor(0xac7269);
                    graphics.fillRoundRect(47, 89 + j * 47, 146, 23, 3, 3);
                    graphics.fillRoundRect(81, 110 + j * 47, 112, 19, 3, 3);
                    graphics.setColor(0xffb66f);
                    graphics.fillRect(83, 113 + j * 47, 108, 2);
                }

            graphics.setColor(0x442b49);
            graphics.fillRoundRect(59, 229, 121, 18, 3, 3);
        } else
        if(i == 9)
        {
            graphics.setColor(0xffb66f);
            graphics.fillRoundRect(12, 132, 215, 50, 3, 3);
            graphics.setColor(0x80561e);
            graphics.fillRoundRect(14, 134, 211, 46, 3, 3);
        } else
        if(i == 17)
        {
            graphics.setColor(0xffb66f);
            graphics.fillRoundRect(12, 132, 215, 50, 3, 3);
            graphics.setColor(0x80561e);
            graphics.fillRoundRect(14, 134, 211, 46, 3, 3);
        }
    }

    /**
     * Screen id 6 narrows the clip and moves aboutScrollY on every call. That text therefore
     * advances one step per frame drawn.
     */
    private static void drawScreenText(int i)
    {
        graphics.setClip(0, 0, 240, 320);
        switch(i)
        {
        default:
            break;

        case 1:
            // The prompt is hidden on every fifth frame, which makes it blink.
            if(frameCounter % 5 != 0)
            {
                drawBubbleText(0, labels[7], 0, 120, 275, 1, 240, 0);
            }
            break;

        case 3:
            // selectedLevel must be 0..5, the range of titleMenuLabels. It picks labels[2]..labels[6]. Any
            // other value throws ArrayIndexOutOfBoundsException.
            drawBubbleText(0, labels[titleMenuLabels[selectedLevel]], 0, 120, 275, 1, 240, 0);
            break;

        case 0:
            drawBubbleText(0, labels[161], 0, 122, 107, 1, 240, 0);
            drawBubbleText(0, labels[0], 0, 8, 297, 0, 0, 0);
            drawBubbleText(0, labels[1], 0, 221, 297, 0, 0, 0);
            break;

        case 2:
            drawBubbleText(0, labels[13], 0, 120, 55, 1, 240, 0);
            break;

        case 4:
            drawBubbleText(0, labels[3], 0, 120, 67, 1, 240, 0);
            break;

        case 7:
            drawBubbleText(0, labels[6], 0, 120, 67, 1, 240, 0);
            drawBubbleText(0, labels[10], 0, 120, 156, 1, 240, 1);
            break;

        case 10:
            drawBubbleText(0, labels[103], 0, 105, 67, 1, 240, 0);
            drawBubbleText(0, labels[104], 0, 135, 67, 1, 240, 0);
            break;

        case 11:
            drawBubbleText(0, labels[125], 0, 111, 93, 0, 0, 1);
            drawBubbleText(0, labels[126], 0, 111, 108, 0, 0, 1);
            drawBubbleText(4, labels[127], 0, 111, 134, 0, 0, 1);
            drawBubbleText(3, labels[128], 0, 111, 149, 0, 0, 1);
            drawBubbleText(0, labels[129] + ":", 0, 111, 176, 0, 0, 1);
            drawBubbleText(0, labels[130] + ":", 0, 111, 191, 0, 0, 1);
            drawBubbleText(0, labels[131] + ":", 0, 111, 207, 0, 0, 1);
            break;

        case 12:
            drawBubbleText(0, labels[125], 0, 42, 92, 0, 0, 1);
            drawBubbleText(0, labels[126], 0, 119, 92, 0, 0, 1);
            break;

        case 14:
            drawBubbleText(0, labels[134], 0, 74, 192, 0, 0, 1);
            drawBubbleText(0, labels[135], 0, 151, 192, 0, 0, 1);
            drawBubbleText(0, labels[136], 0, 74, 221, 0, 0, 1);
            drawBubbleText(0, labels[137], 0, 151, 221, 0, 0, 1);
            break;

        case 16:
            // Each row's text uses style 0 once Actor.level has reached that row's threshold,
            // and style 1 while below it. Rows use upgradeRequirements[5], [7] and [9]. Case 19 repeats these
            // rows 14 pixels higher.
            drawBubbleText(Actor.level >= GameTables.upgradeRequirements[5] ? 0 : 1, "lv.", 0, 50, 106, 0, 0, 3);
            drawBubbleText(Actor.level >= GameTables.upgradeRequirements[5] ? 0 : 1, "1", 0, 77, 106, 0, 0, 3);
            drawBubbleText(Actor.level >= GameTables.upgradeRequirements[7] ? 0 : 1, "lv.", 0, 50, 142, 0, 0, 3);
            drawBubbleText(Actor.level >= GameTables.upgradeRequirements[7] ? 0 : 1, "8", 0, 77, 142, 0, 0, 3);
            drawBubbleText(Actor.level >= GameTables.upgradeRequirements[9] ? 0 : 1, "lv.", 0, 50, 178, 0, 0, 3);
            drawBubbleText(Actor.level >= GameTables.upgradeRequirements[9] ? 0 : 1, "15", 0, 77, 178, 0, 0, 3);
            break;

        case 19:
            drawBubbleText(Actor.level >= GameTables.upgradeRequirements[5] ? 0 : 1, "lv.", 0, 50, 92, 0, 0, 3);
            drawBubbleText(Actor.level >= GameTables.upgradeRequirements[5] ? 0 : 1, "1", 0, 77, 92, 0, 0, 3);
            drawBubbleText(Actor.level >= GameTables.upgradeRequirements[7] ? 0 : 1, "lv.", 0, 50, 128, 0, 0, 3);
            drawBubbleText(Actor.level >= GameTables.upgradeRequirements[7] ? 0 : 1, "8", 0, 77, 128, 0, 0, 3);
            drawBubbleText(Actor.level >= GameTables.upgradeRequirements[9] ? 0 : 1, "lv.", 0, 50, 164, 0, 0, 3);
            drawBubbleText(Actor.level >= GameTables.upgradeRequirements[9] ? 0 : 1, "15", 0, 77, 164, 0, 0, 3);
            drawBubbleText(0, labels[156], 0, 120, 67, 1, 240, 0);
            break;

        case 20:
            drawBubbleText(0, labels[11], 0, 120, 149, 1, 240, 1);
            break;

        case 21:
            drawBubbleText(0, labels[15], 0, 120, 149, 1, 240, 1);
            break;

        case 8:
            drawBubbleText(0, labels[141], 0, 120, 67, 1, 240, 0);
            String s1 = labels[142];
            for(int k = 0; k < 3; k++)
            {
                if(k == 1)
                    s1 = labels[143];
                else
                if(k == 2)
                    s1 = labels[144];
                // The row at currentSlot is drawn in style 2 and the others in style 0. The
                // 47-pixel row pitch must match drawSelectionList and the arrows in drawArrows
                // case 8.
                drawBubbleText(k != currentSlot ? 0 : 2, s1, 0, 78, 94 + k * 47, 1, 0, 1);
                drawBubbleText(k != currentSlot ? 0 : 2, labels[131] + ":", 0, 107, 116 + k * 47, 1, 240, 1);
            }

            drawBubbleText(0, labels[145], 0, 120, 231, 1, 240, 1);
            break;

        case 6:
            drawBubbleText(0, labels[5], 0, 120, 67, 1, 240, 0);
            // keepTextClip stays true only while the scrolling block is drawn and is cleared straight
            // after it.
            keepTextClip = true;
            graphics.setClip(44, 97, 152, 139);
            // scroll the long text upwards and restart it once it has left the panel
            aboutScrollY += 2;
            // With a 14 px font, the text restarts at -49 once aboutScrollY passes 18 * 14 + 69 +
            // 16 = 337.
            if(aboutScrollY > 18 * fontHeight + 69 + 16)
                aboutScrollY = -49;
            drawTextBlock(labels[180], 0, 120, 198 - aboutScrollY, 1, 22, 150, 0, true, 0xffc57c, false, true, 0x664136);
            keepTextClip = false;
            break;

        case 5:
            drawBubbleText(0, labels[107], 0, 120, 67, 1, 240, 0);
            break;

        case 17:
            drawBubbleText(0, labels[110], 0, 120, 149, 1, 240, 1);
            break;

        case 18:
            drawBubbleText(0, labels[154], 0, 120, 67, 1, 240, 0);
            break;
        }
    }

    private static void drawScrollingHeader(int style, int text)
    {
        graphics.setClip(0, 0, 240, 320);
        // A new text restarts the marquee at 30, so the change does not continue from the old
        // offset.
        if(lastHeaderText != text)
            headerScrollX = 30;
        // text wider than the screen is drawn twice and scrolled as a marquee
        switch(style)
        {
        case 1:
        case 2:
            graphics.setColor(35, 35, 35);
            drawRgbRect(0x96232323, 0, 262, 240, 30, false);
            graphics.setColor(16, 17, 19);
            graphics.fillRect(0, 292, 240, 4);
            graphics.setColor(72, 71, 66);
            graphics.fillRect(1, 293, 238, 2);
            graphics.setColor(114, 114, 112);
            graphics.drawLine(2, 295, 237, 295);
            if(text != 999)
            {
                int width = getTextWidth(labels[text]);
                if(width < 240)
                    drawTextBlock(labels[text], 0, 120, 267, 1, 3, 0, 0, false, 0xffffff, false, false, 0);
                else
                {
                    drawTextBlock(labels[text], 0, headerScrollX + width + 40, 267, 4, 3, 0, 0, false, 0xffffff, false, false, 0);
                    drawTextBlock(labels[text], 0, headerScrollX, 267, 4, 3, 0, 0, false, 0xffffff, false, false, 0);
                    // At headerScrollX = -width - 40 the trailing copy sits exactly at x = 0.
                    // Resetting to 0 makes the first copy take its place without a jump. For width
                    // 300 this happens at -340. The offset moves 4 pixels per frame.
                    if(headerScrollX <= -width - 40)
                        headerScrollX = 0;
                    headerScrollX -= 4;
                }
            }
            break;

        case 3:
        default:
            break;

        case 5:
            graphics.setColor(0x3b2928);
            drawRgbRect(0xaf3b2928, 0, 55, 240, 21, false);
            graphics.setColor(0x563c35);
            graphics.drawLine(0, 55, 240, 55);
            graphics.drawLine(0, 76, 240, 76);
            if(text != 999)
            {
                int width = getTextWidth(descriptions[text]);
                if(width < 240)
                    drawTextBlock(descriptions[text], 0, 120, 55, 1, 3, 0, 0, false, 0xffffff, false, false, 0);
                else
                {
                    drawTextBlock(descriptions[text], 0, headerScrollX + width + 40, 55, 4, 3, 0, 0, false, 0xffffff, false, false, 0);
                    drawTextBlock(descriptions[text], 0, headerScrollX, 55, 4, 3, 0, 0, false, 0xffffff, false, false, 0);
                    if(headerScrollX <= -width - 40)
                        headerScrollX = 0;
                    headerScrollX -= 4;
                }
            }
            break;

        case 4:
            graphics.setColor(0x483254);
            graphics.fillRect(0, 62, 240, 19);
            if(text != 999)
            {
                int width = getTextWidth(labels[text]);
                if(width < 240)
                    drawTextBlock(labels[text], 0, 120, 62, 1, 3, 0, 0, false, 0xffffff, false, false, 0);
                else
                {
                    drawTextBlock(labels[text], 0, headerScrollX + width + 40, 62, 4, 3, 0, 0, false, 0xffffff, false, false, 0);
                    drawTextBlock(labels[text], 0, headerScrollX, 62, 4, 3, 0, 0, false, 0xffffff, false, false, 0);
                    if(headerScrollX <= -width - 40)
                        headerScrollX = 0;
                    headerScrollX -= 4;
                }
            }
            break;
        }
        lastHeaderText = text;
    }



	/**
	 * Draws a five-line bar filled to percent of width, never wider than width. Colour 2 first
	 * draws the experience bar's frame, placed by currentScreen: the help diagram on 28, the
	 * status tab otherwise.
	 */
	private static void drawBar(int x, int y, int width, int percent,
			int colorIndex, boolean reversed) {
		graphics.setClip(0, 0, 240, 320);
		if (colorIndex == 2) {
			graphics.setColor(7682304);
			graphics.fillRect(currentScreen == 28 ? 76 : 66,
					currentScreen == 28 ? 137 : 229,
					currentScreen == 28 ? 84 : 113,
					1);

			graphics.setColor(5384448);
			graphics.fillRect(currentScreen == 28 ? 76 : 66,
					(currentScreen == 28 ? 137 : 229) + 7,
					currentScreen == 28 ? 84 : 113,
					1);

			graphics.setColor(2366768);
			graphics.fillRect(currentScreen == 28 ? 75 : 65,
					(currentScreen == 28 ? 137 : 229) + 1,
					currentScreen == 28 ? 85 : 115,
					currentScreen == 28 ? 2 : 1);

			graphics.setColor(3287106);
			graphics.fillRect(currentScreen == 28 ? 75 : 65,
					(currentScreen == 28 ? 137 : 229) + 2,
					currentScreen == 28 ? 84 : 117,
					currentScreen == 28 ? 1 : 3);
			graphics.fillRect(currentScreen == 28 ? 76 : 66,
					(currentScreen == 28 ? 137 : 229) + 8,
					currentScreen == 28 ? 84 : 115,
					1);
			graphics.setColor(4536155);
			graphics.fillRect(currentScreen == 28 ? 75 : 65,
					(currentScreen == 28 ? 137 : 229) + 5,
					currentScreen == 28 ? 84 : 117,
					2);
			graphics.fillRect(currentScreen == 28 ? 76 : 66,
					(currentScreen == 28 ? 137 : 229) + 9,
					currentScreen == 28 ? 84 : 115,
					1);
		}
	
		if (percent <= 0) {
			return;
		} else {
			int filled;
			// For width 95 and 25 percent, 95 * 25 / 100 = 23 px.
			if ((filled = width * percent / 100) > width) {
				filled = width;
			}

			switch (colorIndex) {
			case 0:
				graphics.setColor(16266513);
				break;
			case 1:
				graphics.setColor(5213430);
				break;
			case 2:
				graphics.setColor(10493685);
			}

			// A reversed bar fills from its right end leftward.
			if (reversed) {
				graphics.drawLine(x + width, y, x + width - filled, y);
			} else {
				graphics.drawLine(x, y, x + filled, y);
			}

			switch (colorIndex) {
			case 0:
				graphics.setColor(16205350);
				break;
			case 1:
				graphics.setColor(7052790);
				break;
			case 2:
				graphics.setColor(10493685);
			}

			if (reversed) {
				graphics.drawLine(x + width, y + 1, x + width - filled, y + 1);
			} else {
				graphics.drawLine(x, y + 1, x + filled, y + 1);
			}

			switch (colorIndex) {
			case 0:
				graphics.setColor(16266513);
				break;
			case 1:
				graphics.setColor(5213430);
				break;
			case 2:
				graphics.setColor(11615740);
			}

			if (reversed) {
				graphics.drawLine(x + width, y + 2, x + width - filled, y + 2);
			} else {
				graphics.drawLine(x, y + 2, x + filled, y + 2);
			}

			switch (colorIndex) {
			case 0:
				graphics.setColor(14033408);
				break;
			case 1:
				graphics.setColor(2583008);
				break;
			case 2:
				graphics.setColor(10493685);
			}

			if (reversed) {
				graphics.drawLine(x + width, y + 3, x + width - filled, y + 3);
			} else {
				graphics.drawLine(x, y + 3, x + filled, y + 3);
			}

			switch (colorIndex) {
			case 0:
				graphics.setColor(15738112);
				break;
			case 1:
				graphics.setColor(3110903);
				break;
			case 2:
				graphics.setColor(7017126);
			}

			if (reversed) {
				graphics.drawLine(x + width, y + 4, x + width - filled, y + 4);
			} else {
				graphics.drawLine(x, y + 4, x + filled, y + 4);
			}

			// A sixth line is added only for colour 2 on the status and help screens.
			if ((currentScreen == 22 || currentMenu == 22 || currentScreen == 28)
					&& colorIndex == 2) {
				graphics.setColor(8979681);
				if (reversed) {
					graphics.drawLine(x + width, y + 5, x + width - filled,
							y + 5);
				} else {
					graphics.drawLine(x, y + 5, x + filled, y + 5);
					return;
				}
			}
		}

	}

	/**
	 * The effect is set up once per entry to the title (setGameState resets energyShown), then
	 * drawn and stepped every frame.
	 */
	private static void drawTitleEffect() {
		if (energyShown < 1) {
			Effects.setup(0, 0, 123 << 8, 263 << 8, 100, 0, true, false, true,
					false);
			energyShown++;
		}
		// Draw and advance the title effect.
		Effects.draw(graphics);
		Effects.update();
	}

	private static void setTextColor(Graphics g, String code) {
		// A one-digit code: 0 the default text colour, 1 red, 2 green, 3 blue. Other digits leave
		// the colour unchanged, and a non-digit throws NumberFormatException.
		switch (Integer.valueOf(code)) {
		case 0:
			g.setColor(16575680);
			return;
		case 1:
			g.setColor(16711680);
			return;
		case 2:
			g.setColor(65280);
			return;
		case 3:
			g.setColor(255);
		default:
			return;
		}
	}

	private static int resolveTokenValue(String token) {
		int value = 0;
		// tokenSign 1 gives the value and 2 gives its complement: 2 - killCount, or 1 - itemsCollected /
		// secretsFound. Any other state gives 0.
		if (tokenSign > 0) {
			switch (Integer.valueOf(token)) {
			case 0:
				if (tokenSign == 1) {
					value = killCount;
				} else if (tokenSign == 2) {
					value = 2 - killCount;
				}
				break;
			case 1:
				if (tokenSign == 1) {
					value = itemsCollected;
				} else if (tokenSign == 2) {
					value = 1 - itemsCollected;
				}
				break;
			case 2:
				if (tokenSign == 1) {
					value = secretsFound;
				} else if (tokenSign == 2) {
					value = 1 - secretsFound;
				}
			}
		}

		return value;
	}

	/**
	 * Draws text one character at a time in cells of cjkCharWidth, digits in half cells, wrapping
	 * lines, and returns {start, shownUpTo} so a dialog can resume. "[n]" sets colour n, "{+n}" or
	 * "{-n}" inserts a counter, and spaces are skipped.
	 */
	private static int[] drawWrappedText(String text, Graphics g, int start, int shownUpTo, 
			int left, int top, int width, int height, int mode) {
		int[] result = new int[2];
		int charCount = 0;
		int lineCount = 0;
		String tempNumber = "";
		try {
			Font font = smallFont;
			int cjkCharWidth = font.charWidth('\u5bbd');
			int halfCjkCharWidth = font.charWidth('0');
			int lineHeight = font.getHeight() + 1;
			// For width 224 and a 12 px cell, a line holds 18 characters.
			int maxWidth = width / cjkCharWidth;
			int maxLines = height / lineHeight;
			int x = left;
			int y = top;
			// When resuming mid-text, searches back for the last colour mark so the page starts in
			// the right colour.
			if (start > 0) {
				for (int index = start; index >= 0; --index) {
					if (text.charAt(index) == 93) {
						setTextColor(g, text.substring(index - 1, index));
						break;
					}
				}
			}

			scan: for (int index = start; index < text.length(); ++index) {
				if (text.charAt(index) == 93) {
					setTextColor(g, text.substring(index - 1, index));
				} else if (text.charAt(index) == 91) {
					// '[' skips the next character, so the colour digit in "[n]" is not drawn; ']'
					// then reads it.
					++index;
				} else {
					// '}' turns the digit before it into a number using the tokenSign set by the
					// preceding '{'.
					if (text.charAt(index) == 125) {
						String token = text.substring(index - 1, index);
						tempNumber = ""+ resolveTokenValue(token);
					} else {
						// '{' reads the sign after it (+ gives 1, - gives 2, anything else 3). It
						// then skips the sign and the digit, so "{+0}" draws killCount.
						if (text.charAt(index) == 123) {
							if (text.substring(index + 1, index + 2).equals("+")) {
								tokenSign = 1;
							} else if (text.substring(index + 1, index + 2).equals("-")) {
								tokenSign = 2;
							} else {
								tokenSign = 3;
							}

							index += 2;
							continue scan;
						}

						if (text.charAt(index) == 32) {
							continue scan;
						}
					}

					// Screens 40 to 47 keep the colour set by the caller or the markup. On other
					// screens each character resets to the default colour, so markup colours do
					// not show there.
					switch (currentScreen) {
					case 40:
					case 41:
					case 42:
					case 43:
					case 44:
					case 45:
					case 46:
					case 47:
						break;
					default:
						g.setColor(16575680);
					}

					g.setFont(smallFont);
					if (tokenSign > 0 && !tempNumber.equals("")) {
						// A resolved counter is drawn instead of the '}' and takes a half cell.
						g.drawString(tempNumber, x, y, 0);
						x += halfCjkCharWidth;
						tokenSign = 0;
						tempNumber = "";
					} else {
						g.drawString(""+ text.charAt(index), x, y, 0);
						if (text.charAt(index) < 48 || text.charAt(index) > 57) {
							lastCharWasDigit = false;
						} else {
							x += halfCjkCharWidth;
							lastCharWasDigit = true;
						}

						if (!lastCharWasDigit) {
							x += cjkCharWidth;
						}
					}

					++charCount;
					// A line ends once it holds maxWidth characters and x has reached width. x
					// starts at left, so the test is against width, not left + width.
					if (charCount >= maxWidth && x >= width) {
						x = left;
						y += lineHeight;
						charCount = 0;
						++lineCount;
					}

					// In mode 2 each call draws one character more than the last, so a dialog
					// types out one character per frame. Mode 1 callers pass the text's pixel
					// width here, so the limit is not reached by normal text.
					if (index > shownUpTo) {
						if (mode == 1) {
							shownUpTo = index;
							break scan;
						}

						if (isKeyReleased(196624)) {
							shownUpTo = index;
							break scan;
						}

						shownUpTo = index;
						if (lineCount == maxLines || index == text.length() - 1) {
							result[0] = start;
							result[1] = shownUpTo;
							return result;
						}
					}

					// Page full: in mode 1 the next page starts after this character. In mode 2,
					// select or 5 (1048592) on screen 15 turns the page, and past the end of the
					// text it rewinds and advances dialogLine.
					if (lineCount >= maxLines) {
						if (mode == 1) {
							start = index + 1;
							if (start >= text.length()) {
								shownUpTo = start = 0;
								++dialogLine;
							}
							break;
						}

						if (isKeyReleased(1048592) && currentScreen == 15) {
							start = index + 1;
							if (start >= text.length()) {
								shownUpTo = start = 0;
								++dialogLine;
							}
							break;
						}
						break;
					}

					// At the end of the text, only the key path advances dialogLine. Mode 1 just
					// rewinds to the start.
					if (index == text.length() - 1) {
						if (mode == 1) {
							shownUpTo = start = 0;
							break;
						}

						if (isKeyReleased(1048592) && currentScreen == 15) {
							shownUpTo = start = 0;
							++dialogLine;
						}
						break;
					}
				}
			}

			// volume records the characters per line; the story screens divide by it to estimate
			// line counts.
			volume = maxWidth;
			result[0] = start;
			result[1] = shownUpTo;
			return result;
		} catch (Exception ex) {
			// Any exception is printed, and the partly filled result is returned.
			ex.printStackTrace();
		}
		return result;
	}

	private static void showDialog() {
		// dialogLine -1 means no dialog is open.
		if (dialogLine == -1) {
			return;
		} else {
			if (!dialogHidden) {
				// A dialog line starts with two digits: the portrait number (1-based, 0 for none)
				// and the side (1 for right). "21..." draws portrait index 1 at the right edge,
				// and any other side draws it mirrored at the left.
				String line = descriptions[dialogLine];
				int portrait = Integer.parseInt(line.substring(0, 1)) - 1;
				int portraitSide = Integer.parseInt(line.substring(1, 2));
				String text = line.substring(2);
				// The 240x56 box at the bottom of the screen, with its darkened strip behind.
				drawFramedBox(120, 264, 240, 56, 75, 0);
				graphics.setClip(0, 0, 240, 320);
				// Only 0-7 are valid because portraitImages holds 8 images.
				if (portrait >= 0 && portrait <= 7) {
					if (portraitSide == 1) {
						graphics.drawImage(portraitImages[portrait], 240, 264, 40);
					} else {
						graphics.drawRegion(portraitImages[portrait], 0, 0,
								portraitImages[portrait].getWidth(),
								portraitImages[portrait].getHeight(), 2, 0, 264, 36);
					}
				}

				// The page resumes from the start and reveal count saved by the previous call.
				dialogProgress = drawWrappedText(text, graphics, dialogProgress[0], dialogProgress[1], 20, 272,
						200, 40, 2);
				Actor.dialogArrow.draw();
				// Going past dialogLastLine ends the dialog. The pending event and stage
				// transitions only fire at this point.
				if (dialogLine > dialogLastLine) {
					// Outside cutscenes, the closing dialog can open the upgrade shop (33) or the
					// item shop (34).
					if (!cutsceneActive) {
						switch (dialogEvent) {
						case 33:
							setGameState(33);
							break;
						case 34:
							setGameState(34);
						}
					}

					dialogLine = -1;
					dialogLastLine = -1;
					dialogHidden = true;
					cutsceneActive = false;
					// During play loadProgress is compared with story values: 8 sends the game to
					// level 0 with Actor.level 2, and 80 on level 7 opens the map load (6).
					if (loadProgress == 8) {
						currentLevel = 0;
						Actor.level = 2;
						setGameState(12);
					}
					if (loadProgress == 80 && currentLevel == 7) {
						setGameState(6);
					}
					// On level 9, actor 149 with mp 1 and hp -1 is reset to state 0 and spawns an
					// effect once the dialog ends.
					if (currentLevel == 9 && findActorIndex(149) != -1
							&& actors[findActorIndex(149)].mp == 1
							&& actors[findActorIndex(149)].hp == -1) {
						actors[findActorIndex(149)].mp = 0;
						actors[findActorIndex(149)].setState(0);
						Actor.spawned = actors[findActorIndex(149)].spawn(30, 12, false, 0,
								0);
					}
				}
			}
		}
	}

	private static void drawHud() {
		// HUD plate at the top, with the level as two digits and the hp and mp bars.
		backgroundSprite.drawFrame(0, 0, 120, 0, false, false, 0, -1, 0);
		drawBubbleText(0, "lv.", 0, 90, 0, 0, 0, 3);
		drawBubbleText(0, "" + ((Actor.level + 1) / 10), 0, 115, 0, 0, 0, 3);
		drawBubbleText(0, "" + ((Actor.level + 1) % 10), 0, 126, 0, 0, 0, 3);
		// health bar
		drawBar(115, 14, 95, Actor.player.hp * 100 / Actor.maxHp, 0, false);
		drawBar(115, 26, 95, Actor.player.mp * 100 / Actor.maxMp, 1, false);
		drawBubbleText(0, "" + Actor.player.hp, 0, 114, 10, 8, 240, 2);
		drawBubbleText(3, "" + Actor.player.mp, 0, 114, 22, 8, 240, 2);
		// The popup opens through showPopup, stays open for popupHoldTimer frames of play, then
		// slides closed and hides itself.
		if (Actor.popupValue > 0 && popupShown) {
			if (currentScreen == 15 && Actor.lockState == 0 && popupHoldTimer > 0) {
				--popupHoldTimer;
				if (popupHoldTimer == 0) {
					popupOpening = !popupOpening;
				}
			}

			// popupStep slides between 0 and 3. Closing back to 0 hides the popup again.
			if (popupStep < 3 && popupOpening) {
				++popupStep;
			} else if (popupStep > 0 && !popupOpening) {
				--popupStep;
				if (popupStep == 0) {
					popupShown = !popupShown;
				}
			}

			drawPopupBox(popupStep);
			sprites[46].drawFrame(0, 26, 10, 70, false, false, 0, -1, 0);
			drawBubbleText(4, labels[129] + ":", 0, 18, 57, 0, 0, 1);
			drawBubbleText(4, "" + Actor.popupValue, 0, 50, 56, 4, 240, 1);
		}
		// Both helper actors are created the first time the HUD draws.
		if (Actor.buttonHints == null) {
			Actor.buttonHints = new Actor();
			Actor.buttonHints.sprite = backgroundSprite;
			Actor.buttonHints.setAction(15);
		}

		if (Actor.dialogArrow == null) {
			Actor.dialogArrow = new Actor();
			Actor.dialogArrow.sprite = backgroundSprite;
			Actor.dialogArrow.setAction(16);
		}
		//button
		if (!cutsceneActive && currentScreen == 15 || currentScreen == 6) {
			if (Actor.player.state == 0) {
				if (isKeyReleased(2048)) {
					// Uses the item chosen on the previous frame, because selectedItem and previousItem
					// are reassigned further down. Counts sit at odd slots (item * 2 + 1).
					applyItemEffect(false, selectedItem);
					Actor.buttonHints.setAction(10);
					switch (selectedItem) {
					case 0:
						itemCounts[selectedItem * 2 + 1]--;
						break;
					case 1:
						itemCounts[selectedItem * 2 + 1]--;
					}
				} else if (isKeyReleased(8192)) {
					applyItemEffect(false, previousItem);
					Actor.buttonHints.setAction(11);
					switch (previousItem) {
					case 2:
						itemCounts[previousItem * 2 + 1]--;
						break;
					case 3:
						itemCounts[previousItem * 2 + 1]--;
					}
				} else if (!isKeyReleased(16)) {
					if (isKeyReleased(16384)) {
						++skillIcon;
						if (skillIcon > 39) {
							skillIcon = 35;
						}
						Actor.buttonHints.setAction(13);
					} else if (isKeyReleased(32768)) {
						--skillIcon;
						if (skillIcon < 35) {
							skillIcon = 39;
						}
						Actor.buttonHints.setAction(14);
					}
				}
			}

			backgroundSprite.drawFrame(0, 51, 120, 315, false, false, 0, -1, 0);
			// Icon 35 maps to bitValues[1]. For example, icon 37 tests bit 4. Frame 1 is drawn when
			// that bit is not in bobOffset.
			sprites[46].drawFrame((bobOffset & bitValues[skillIcon - 35 + 1]) == 0 ? 1 : 0, skillIcon,
					136, 293, false, false, 0, -1, 0);
			drawSoftKeyLabels(2, 4);
			// The first quick slot prefers item 0 over item 1, and the second prefers item 2 over
			// item 3; -1 when neither is held.
			if (itemCounts[1] > 0) {
				selectedItem = 0;
				sprites[46].drawFrame(0, 16, 84, 314, false, false, 0, -1, 0);
			} else if (itemCounts[3] > 0) {
				selectedItem = 1;
				sprites[46].drawFrame(0, 17, 84, 314, false, false, 0, -1, 0);
			} else {
				selectedItem = -1;
			}

			if (itemCounts[5] > 0) {
				previousItem = 2;
				sprites[46]
						.drawFrame(0, 14, 108, 314, false, false, 0, -1, 0);
			} else if (itemCounts[7] > 0) {
				previousItem = 3;
				sprites[46]
						.drawFrame(0, 15, 108, 314, false, false, 0, -1, 0);
			} else {
				previousItem = -1;
			}

			Actor.buttonHints.draw();
		}

		if ((sceneRunning || cutsceneActive) && endingProgress <= endingLength
				&& loadProgress == 8) {
			// The full-screen fade is drawn only while loadProgress holds the story value 8.
			applyFade(endingProgress, endingLength, 4, true);
		}

		showDialog();
		if (headerFrames < headerDuration) {
			drawScrollingHeader(5, headerTextId);
			headerFrames++;
		}
		
		// markerFrames starts at 3 and nothing lowers it, so this marker is not drawn.
		if (markerFrames < 3) {
			++markerFrames;
			int frame;
			// frameCounter % 5 is capped at 2, giving frames 0,1,2,2,2.
			if ((frame = frameCounter % 5) > 1) {
				frame = 2;
			}

			if (!cutsceneActive && !sceneRunning) {
				sprites[47].drawFrame(0, 34 + frame,
						(Actor.player.posX >> 8) - cameraTargetX,
						(Actor.player.posY >> 8) - cameraTargetY + 10, false, false, 0, -1, 0);
			}
		}

		if ((sceneRunning || cutsceneActive)
				&& endingProgress <= endingLength) {
			applyFade(endingProgress, endingLength, loadProgress, false);
		}

	}

	private static void drawCurtain(Graphics graphics, int maxHeight) {
		graphics.setClip(0, 0, 240, 320);
		if (sceneRunning) {
			// The bars grow 5 px per frame up to maxHeight while a scene runs. Otherwise the
			// height shrinks without drawing, so the bars disappear at once when the scene ends.
			curtainHeight += 5;
			if (curtainHeight >= maxHeight) {
				curtainHeight = maxHeight;
			}

			GameCanvas.graphics.setColor(0);
			graphics.fillRect(0, 0, 240, curtainHeight);
			graphics.fillRect(0, 320 - curtainHeight, 240, curtainHeight);
		} else {
			curtainHeight -= 5;
			if (curtainHeight < 0) {
				curtainHeight = 0;
			}
		}
	}

	private static void loadSounds(int start) {
		try {
			InputStream stream = null;
			int first = 0;
			int end;
			// -1 loads all nine "/wN.wav" players; any other value loads only that one.
			if (start != -1) {
				first = start;
				end = start + 1;
			} else {
				end = 9;
			}

			// load the sound effects
			effectPlayers = new Player[effectPlayerCount];
			// soundPlayers is reallocated on every call, so earlier players are dropped, and it is
			// sized start + 1 when a single sound is loaded.
			soundPlayers = new Player[end];
			int slot;
			for (slot = 0; slot < effectPlayerCount; ++slot) {
				stream = "".getClass().getResourceAsStream("/w0.wav");
				effectPlayers[slot] = Manager.createPlayer(stream,
						"audio/x-wav");
				effectPlayers[slot].realize();
				effectPlayers[slot].setLoopCount(1);
				effectPlayers[slot].prefetch();
			}

			for (slot = first; slot < end; ++slot) {
				if (soundPlayers[slot] == null) {
					stream = "".getClass().getResourceAsStream(
							"/w" + slot + ".wav");
					soundPlayers[slot] = Manager.createPlayer(stream,
							"audio/x-wav");
					soundPlayers[slot].realize();
					soundPlayers[slot].setLoopCount(1);
					soundPlayers[slot].prefetch();
					stream.close();
				}
			}

			System.gc();
		} catch (Exception ignored) {
		}
	}

	private static void playMusic(int trackId) {
		// Music only plays when musicOn is set and no menu is open. Otherwise the request is
		// dropped.
		if (musicOn && !running) {
			try {
				// Same track already playing: nothing to do. Same track but stopped: resume it.
				// Otherwise the old player is stopped and a new one is built.
				if (musicPlayer != null
						&& musicPlayer.getState() == Player.STARTED
						&& currentMusic == trackId) {
					return;
				}
				if (musicPlayer != null) {
					if (currentMusic == trackId) {
						resumeMusic();
						return;
					}
					musicPlayer.stop();
				}
				InputStream stream = null;
				// Levels 5 to 9 reuse the files of tracks 0, 1, 3, 2 and 4. Ids -1 and -2 play
				// "/boss1" and "/boss2", and anything lower plays "/cg2.mid".
				if (trackId >= 0) {
					if (trackId == 5) {
						trackId = 0;
					} else if (trackId == 6) {
						trackId = 1;
					} else if (trackId == 7) {
						trackId = 3;
					} else if (trackId == 8) {
						trackId = 2;
					} else if (trackId == 9) {
						trackId = 4;
					}
					stream = "".getClass().getResourceAsStream(
							"/bg" + trackId + ".mid");
					musicPlayer = Manager.createPlayer(stream,
							"audio/midi");
					musicPlayer.realize();
				} else if (trackId >= -2) {
					stream = "".getClass().getResourceAsStream(
							"/boss" + Math.abs(trackId) + ".mid");
					musicPlayer = Manager.createPlayer(stream,
							"audio/midi");
					musicPlayer.realize();
				} else {
					stream = "".getClass().getResourceAsStream(
							"/cg2.mid");
					musicPlayer = Manager.createPlayer(stream,
							"audio/midi");
				}

				musicPlayer.realize();
				musicPlayer.prefetch();
				stream.close();
				// A loop count of -1 repeats the track until it is stopped.
				musicPlayer.setLoopCount(-1);
				musicPlayer.start();
				currentMusic = trackId;
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	public static void stopMusic() {
		try {
			if (musicPlayer != null
					&& musicPlayer.getState() == Player.STARTED) {
				musicPlayer.stop();
			}
		} catch (MediaException ex) {
		}

	}

	private static void resumeMusic() {
		try {
			// Only a player stopped by stopMusic or pauseSounds is in the PREFETCHED state, and
			// starting it continues from where it stopped.
			if (musicOn && !running
					&& musicPlayer != null
					&& musicPlayer.getState() == Player.PREFETCHED) {
				musicPlayer.start();
			}
		} catch (MediaException ex) {
		}

	}

	public static void playSound(int index) {
		// Effects are rate-limited to one start per soundInterval milliseconds.
		if (soundOn && System.currentTimeMillis() - lastSoundTime >= soundInterval) {
			try {
				if (index == -1) {
					return;
				}

				// Index 0 rotates through the three effect players and skips the start if the next
				// one is still playing; other indices have one player each.
				if (index == 0) {
					if (effectPlayers[nextEffectPlayer].getState() != Player.STARTED) {
						effectPlayers[nextEffectPlayer].start();
						lastSoundTime = System.currentTimeMillis();
						++nextEffectPlayer;
						if (nextEffectPlayer >= effectPlayerCount) {
							nextEffectPlayer = 0;
						}
					}
				} else if (soundPlayers[index].getState() != Player.STARTED) {
					soundPlayers[index].start();
					lastSoundTime = System.currentTimeMillis();
				}

				lastEffect = index;
			} catch (Exception ex) {
			}
		}

	}

	private static void pauseSounds() {
		try {
			if (musicPlayer != null
					&& musicPlayer.getState() == Player.STARTED) {
				musicPlayer.stop();
			}

			// Only the last started effect is stopped; other players may still be playing.
			if (lastEffect != -1
					&& soundPlayers[lastEffect] != null
					&& soundPlayers[lastEffect].getState() == Player.STARTED) {
				soundPlayers[lastEffect].stop();
			}
		} catch (MediaException ex) {
		}

	}

	private static void exitApp() {
		pauseSounds();
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}



    /**
     * Pixel advance per glyph: type 0 is 12 for wide glyphs and 6 for digits and ": % !"; type 1
     * is 14 for wide glyphs and 4 to 9 for ASCII; types 2 and 3 are fixed at 7 and 13.
     */
    private static int glyphAdvance(int fontType, char c) {
        switch (fontType) {
            case 0:
                return ((c < '0' || c > '9') && c != ':' && c != '%' && c != '!') ? 12 : 6;

            case 1:
                if ((c < '0' || c > '9') && (c < 'a' || c > 'z') && c != ':' && c != '%' &&
                        c != 'B' && c != 'O' && c != 'S' && c != '.' && c != '-')
                    return 14;
                if (c == ':' || c == '.')
                    return 4;
                if ((c < 'a') || (c > 'z'))
                    return 8;
                if (c == 'i')
                    return 6;
                if (c == 'n')
                    return 9;
                if (((((c == 'g') || (c == 'a')) || (c == 'd'))))
                    return 8;
                return 7;
            case 2:
                return 7;
            case 3:
                return 13;
        }
        return 0;
    }

    // Looks the character up in the glyph tables of the given font type; the tables follow one
    // another, so each later table's index is offset by the lengths of the ones before it.
    private static void drawGlyph(int layer, char c, int fontType, int x, int y) {
        switch (fontType) {
            case 0:
                int i;
                // In the first table the index is the frame number directly; later tables add the
                // lengths of the tables before them.
                if ((i = "\u662f\u5426\u5f00\u542f\u58f0\u97f3?\u8bf7\u6309\u4efb\u610f\u952e!\u59cb\u6e38\u620f\u5e2e\u52a9\u6559\u7a0b\u8bbe\u7f6e\u9009\u9879\u5173\u4e8e\u4fe1\u606f\u9000\u51fa\u62e9\u8bb0\u5f55\u5c0f\u63d0\u793a\u52a0\u8f7d\u4e2d%\u6682\u505c\u672a\u5b8c\u5f85\u7eed\u5361\u72b6\u6001\u7269\u54c1\u80fd\u529b\u5730\u56fe\u8d2d\u4e70\u7cfb\u7edf\u7edd\u6280\u5377\u8f741234567890".indexOf(c)) >= 0) {
                    fontSprite.drawFrame(layer, i, x, y, false, false, 0, -1, 0);
                    return;
                }
                break;

            case 1:
                if ((i = "\u8d2d\u4e70\u8bb0\u5f55\u4e00\u4e8c\u4e09\u7a7a\u5b58\u6863\u65f6\u95f4\u6309\u952e\u5220\u9664\u6240\u9009\u5b58!\u786e\u5b9a\u82b1\u679c\u5c71\u6c34\u5e18\u6d1e\u87e0\u6843\u56ed\u960e\u7f57\u6bbf\u51cc\u9704\u515c\u7387\u5bab\u5e7f\u5bd2\u4e0d\u8db3\u97f3\u4e50\u6548\u5f00\u5173\u81ea\u52a8\u6062\u590d\u5317\u4eac\u548f\u8749\u79d1\u6280\u8363\u8a89\u51fa\u54c1w.singcadom\u9000\u6e38\u620f\u5417?\u8fd4\u56de\u8bbe\u7f6e\u9879\u5e2e\u52a9\u6559\u7a0b\u4e3b\u83dc\u5355\u751f\u547d\u9b54\u6cd5\u653b\u51fb\u529b\u9632\u7075\u77f3\u5b8c\u6210\u65f6\u95f4\u5c0f\u8865\u8840\u74f6\u5927\u6c14\u4eba\u53c2\u8001\u541b\u4ed9\u4e39\u8fd8\u9b42\u7b26\u79fb\u52a8\u4e0b\u843d\u8df3\u8dc3\u95ea\u907f\u6bb5\u51b2\u523a\u50a8\u70b9\u5173\u5934S\u7b4b\u6597\u4e91\u89d2\u4ef7\u683c\u5f53\u524d:\u7ed3\u675f\u8fdb\u5ea6\u7cfb\u7edf\u4f7f\u7528%-x1234567890\u795e\u6728\u6797\u5e7d\u51a5\u5e9c\u5fa1\u7b49\u7ea7".indexOf(c)) >= 0) {
                    fontSprite.drawFrame(layer, i + "\u662f\u5426\u5f00\u542f\u58f0\u97f3?\u8bf7\u6309\u4efb\u610f\u952e!\u59cb\u6e38\u620f\u5e2e\u52a9\u6559\u7a0b\u8bbe\u7f6e\u9009\u9879\u5173\u4e8e\u4fe1\u606f\u9000\u51fa\u62e9\u8bb0\u5f55\u5c0f\u63d0\u793a\u52a0\u8f7d\u4e2d%\u6682\u505c\u672a\u5b8c\u5f85\u7eed\u5361\u72b6\u6001\u7269\u54c1\u80fd\u529b\u5730\u56fe\u8d2d\u4e70\u7cfb\u7edf\u7edd\u6280\u5377\u8f741234567890".length(), x, y, false, false, 0, -1, 0);
                    return;
                }
                break;

            case 2:
                if ((i = "1234567890/".indexOf(c)) >= 0) {
                    fontSprite.drawFrame(layer, i + "\u662f\u5426\u5f00\u542f\u58f0\u97f3?\u8bf7\u6309\u4efb\u610f\u952e!\u59cb\u6e38\u620f\u5e2e\u52a9\u6559\u7a0b\u8bbe\u7f6e\u9009\u9879\u5173\u4e8e\u4fe1\u606f\u9000\u51fa\u62e9\u8bb0\u5f55\u5c0f\u63d0\u793a\u52a0\u8f7d\u4e2d%\u6682\u505c\u672a\u5b8c\u5f85\u7eed\u5361\u72b6\u6001\u7269\u54c1\u80fd\u529b\u5730\u56fe\u8d2d\u4e70\u7cfb\u7edf\u7edd\u6280\u5377\u8f741234567890".length() + "\u8d2d\u4e70\u8bb0\u5f55\u4e00\u4e8c\u4e09\u7a7a\u5b58\u6863\u65f6\u95f4\u6309\u952e\u5220\u9664\u6240\u9009\u5b58!\u786e\u5b9a\u82b1\u679c\u5c71\u6c34\u5e18\u6d1e\u87e0\u6843\u56ed\u960e\u7f57\u6bbf\u51cc\u9704\u515c\u7387\u5bab\u5e7f\u5bd2\u4e0d\u8db3\u97f3\u4e50\u6548\u5f00\u5173\u81ea\u52a8\u6062\u590d\u5317\u4eac\u548f\u8749\u79d1\u6280\u8363\u8a89\u51fa\u54c1w.singcadom\u9000\u6e38\u620f\u5417?\u8fd4\u56de\u8bbe\u7f6e\u9879\u5e2e\u52a9\u6559\u7a0b\u4e3b\u83dc\u5355\u751f\u547d\u9b54\u6cd5\u653b\u51fb\u529b\u9632\u7075\u77f3\u5b8c\u6210\u65f6\u95f4\u5c0f\u8865\u8840\u74f6\u5927\u6c14\u4eba\u53c2\u8001\u541b\u4ed9\u4e39\u8fd8\u9b42\u7b26\u79fb\u52a8\u4e0b\u843d\u8df3\u8dc3\u95ea\u907f\u6bb5\u51b2\u523a\u50a8\u70b9\u5173\u5934S\u7b4b\u6597\u4e91\u89d2\u4ef7\u683c\u5f53\u524d:\u7ed3\u675f\u8fdb\u5ea6\u7cfb\u7edf\u4f7f\u7528%-x1234567890\u795e\u6728\u6797\u5e7d\u51a5\u5e9c\u5fa1\u7b49\u7ea7".length(), x, y, false, false, 0, -1, 0);
                    return;
                }
                break;

            case 3:
                int i1;
                if ((i1 = ".1234567890".indexOf(c)) < 0)
                    break;
                fontSprite.drawFrame(layer, i1 + "\u662f\u5426\u5f00\u542f\u58f0\u97f3?\u8bf7\u6309\u4efb\u610f\u952e!\u59cb\u6e38\u620f\u5e2e\u52a9\u6559\u7a0b\u8bbe\u7f6e\u9009\u9879\u5173\u4e8e\u4fe1\u606f\u9000\u51fa\u62e9\u8bb0\u5f55\u5c0f\u63d0\u793a\u52a0\u8f7d\u4e2d%\u6682\u505c\u672a\u5b8c\u5f85\u7eed\u5361\u72b6\u6001\u7269\u54c1\u80fd\u529b\u5730\u56fe\u8d2d\u4e70\u7cfb\u7edf\u7edd\u6280\u5377\u8f741234567890".length() + "\u8d2d\u4e70\u8bb0\u5f55\u4e00\u4e8c\u4e09\u7a7a\u5b58\u6863\u65f6\u95f4\u6309\u952e\u5220\u9664\u6240\u9009\u5b58!\u786e\u5b9a\u82b1\u679c\u5c71\u6c34\u5e18\u6d1e\u87e0\u6843\u56ed\u960e\u7f57\u6bbf\u51cc\u9704\u515c\u7387\u5bab\u5e7f\u5bd2\u4e0d\u8db3\u97f3\u4e50\u6548\u5f00\u5173\u81ea\u52a8\u6062\u590d\u5317\u4eac\u548f\u8749\u79d1\u6280\u8363\u8a89\u51fa\u54c1w.singcadom\u9000\u6e38\u620f\u5417?\u8fd4\u56de\u8bbe\u7f6e\u9879\u5e2e\u52a9\u6559\u7a0b\u4e3b\u83dc\u5355\u751f\u547d\u9b54\u6cd5\u653b\u51fb\u529b\u9632\u7075\u77f3\u5b8c\u6210\u65f6\u95f4\u5c0f\u8865\u8840\u74f6\u5927\u6c14\u4eba\u53c2\u8001\u541b\u4ed9\u4e39\u8fd8\u9b42\u7b26\u79fb\u52a8\u4e0b\u843d\u8df3\u8dc3\u95ea\u907f\u6bb5\u51b2\u523a\u50a8\u70b9\u5173\u5934S\u7b4b\u6597\u4e91\u89d2\u4ef7\u683c\u5f53\u524d:\u7ed3\u675f\u8fdb\u5ea6\u7cfb\u7edf\u4f7f\u7528%-x1234567890\u795e\u6728\u6797\u5e7d\u51a5\u5e9c\u5fa1\u7b49\u7ea7".length() + "1234567890/".length(), x, y, false, false, 0, -1, 0);
                break;
        }
    }

    private static int fontCharWidth(char c) {
        return baseFont.charWidth(c);
    }

    /**
     * Draws bitmap-font text, wrapping at maxWidth pixels (0 for no wrap), with each line left
     * (0), centred (1) or right (8) of x. Returns true when the last line ended above the screen.
     */
    private static boolean drawBubbleText(int layer, String text, int start, int x, int y, int anchor, int maxWidth, int fontType) {
        int end = start;
        int length = text.length();
        // "lv." is drawn as the single frame at the start of the type-3 range, whose index is the
        // combined length of the first three tables.
        if (text.equals("lv.")) {
            int glyphIndex;
            if ((glyphIndex = "\u662f\u5426\u5f00\u542f\u58f0\u97f3?\u8bf7\u6309\u4efb\u610f\u952e!\u59cb\u6e38\u620f\u5e2e\u52a9\u6559\u7a0b\u8bbe\u7f6e\u9009\u9879\u5173\u4e8e\u4fe1\u606f\u9000\u51fa\u62e9\u8bb0\u5f55\u5c0f\u63d0\u793a\u52a0\u8f7d\u4e2d%\u6682\u505c\u672a\u5b8c\u5f85\u7eed\u5361\u72b6\u6001\u7269\u54c1\u80fd\u529b\u5730\u56fe\u8d2d\u4e70\u7cfb\u7edf\u7edd\u6280\u5377\u8f741234567890".length() + "\u8d2d\u4e70\u8bb0\u5f55\u4e00\u4e8c\u4e09\u7a7a\u5b58\u6863\u65f6\u95f4\u6309\u952e\u5220\u9664\u6240\u9009\u5b58!\u786e\u5b9a\u82b1\u679c\u5c71\u6c34\u5e18\u6d1e\u87e0\u6843\u56ed\u960e\u7f57\u6bbf\u51cc\u9704\u515c\u7387\u5bab\u5e7f\u5bd2\u4e0d\u8db3\u97f3\u4e50\u6548\u5f00\u5173\u81ea\u52a8\u6062\u590d\u5317\u4eac\u548f\u8749\u79d1\u6280\u8363\u8a89\u51fa\u54c1w.singcadom\u9000\u6e38\u620f\u5417?\u8fd4\u56de\u8bbe\u7f6e\u9879\u5e2e\u52a9\u6559\u7a0b\u4e3b\u83dc\u5355\u751f\u547d\u9b54\u6cd5\u653b\u51fb\u529b\u9632\u7075\u77f3\u5b8c\u6210\u65f6\u95f4\u5c0f\u8865\u8840\u74f6\u5927\u6c14\u4eba\u53c2\u8001\u541b\u4ed9\u4e39\u8fd8\u9b42\u7b26\u79fb\u52a8\u4e0b\u843d\u8df3\u8dc3\u95ea\u907f\u6bb5\u51b2\u523a\u50a8\u70b9\u5173\u5934S\u7b4b\u6597\u4e91\u89d2\u4ef7\u683c\u5f53\u524d:\u7ed3\u675f\u8fdb\u5ea6\u7cfb\u7edf\u4f7f\u7528%-x1234567890\u795e\u6728\u6797\u5e7d\u51a5\u5e9c\u5fa1\u7b49\u7ea7".length() + "1234567890/".length()) >= 0) {
                fontSprite.drawFrame(0, glyphIndex, x, y, false, false, 0, -1, 0);
            }
        } else
            for (; start != length; start = end) {
                int lineWidth;
                // Measures with glyphAdvance until the next glyph would reach maxWidth.
                for (lineWidth = 0; end < length && ((lineWidth += glyphAdvance(fontType, text.charAt(end))) < maxWidth || maxWidth == 0); end++) ;
                if (end >= length)
                    end = length;
                if (y > 320)
                    return false;
                if (y >= 0) {
                    int drawX = x;
                    if (anchor == 8)
                        drawX = x - lineWidth;
                    else if (anchor == 1)
                        drawX -= lineWidth / 2;
                    drawTextRange(layer, text, start, end, drawX, y, fontType);
                }
                if (end == length)
                    if (y < 0)
                        return true;
                    else
                        return false;
                // Line spacing follows baseFont's height, not the bitmap font's.
                y += baseFont.getHeight() + 1;
            }

        if (y < 0)
            return true;
        else
            return false;
    }

    private static void drawTextRange(int layer, String text, int start, int end, int x, int y, int fontType) {
        // Characters without a glyph leave a gap of their advance.
        for (int i = start; i < end; i++)
            try {
                char c;
                drawGlyph(layer, c = text.charAt(i), fontType, x, y);
                x += glyphAdvance(fontType, c);
            } catch (Exception exception) {
            }

    }

    /**
     * Draws system-font text of up to lines lines, split on '|' or at maxWidth pixels, anchored
     * left, centre (1) or right (8). Returns -1 when the text ended, 0 when a line would fall
     * below the screen, otherwise where drawing stopped.
     */
    private static int drawTextBlock(String text, int pos, int x, int y, int anchor, int lines, int maxWidth, int clipBottom, boolean splitOnPipe, int color, boolean large, boolean outlined, int outlineColor) {
        // Clips to the 240x320 screen, less clipBottom pixels at the bottom, unless keepTextClip is
        // set.
        if (!keepTextClip)
            if (clipBottom != 0)
                graphics.setClip(0, 0, 240, 320 - clipBottom);
            else
                graphics.setClip(0, 0, 240, 320);
        if (large)
            baseFont = largeFont;
        else
            baseFont = smallFont;
        int lineStart = pos;
        int length = text.length();
        for (; lines > 0; lines--) {
            int lineWidth;
            if (splitOnPipe) {
                for (lineWidth = 0; pos < length && text.charAt(pos) != '|'; pos++)
                    lineWidth += fontCharWidth(text.charAt(pos));

            } else {
                int width;
                for (width = 0; pos < length && ((width += fontCharWidth(text.charAt(pos))) < maxWidth || maxWidth == 0); pos++) ;
                if (pos >= length)
                    pos = length;
                lineWidth = width;
            }
            if (y > 320)
                return 0;
            // Only lines with y above 0 are drawn, but the others still use up text, so scrolling
            // text can start above the screen.
            if (y > 0) {
                int drawX = x;
                if (anchor == 8)
                    drawX = x - lineWidth;
                else if (anchor == 1)
                    drawX -= lineWidth / 2;
                if (y >= -50)
                    drawShadowText(text, lineStart, pos, drawX, y, baseFont, color, outlined, outlineColor);
            }
            if (pos == length)
                return -1;
            y += baseFont.getHeight() + 1;
            if (splitOnPipe)
                pos++;
            lineStart = pos;
            continue;
        }

        return lineStart;
    }

    private static void drawShadowText(String text, int start, int end, int x, int y, Font font, int color, boolean outlined, int outlineColor) {
        graphics.setFont(font);
        graphics.setColor(color);

        for (int i = start; i < end; i++)
            try {
                char c = text.charAt(i);
                // Outlined text draws each character eight times in outlineColor around its
                // position, then once in the text colour.
                if (outlined) {
                    graphics.setColor(outlineColor);
                    graphics.drawChar(c, x + 1, y, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c, x, y + 1, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c, x - 1, y, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c, x, y - 1, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
                    graphics.drawChar(c, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);
                    // A '2' or '4' followed by U+5143 turns that character and the next three red.
                    if ((c == '4' | c == '2') && i + 1 < text.length()) {
                        if (text.charAt(i + 1) == '\u5143')
                            redCharsLeft = 4;
                    }
                    if (redCharsLeft > 0) {
                        graphics.setColor(16711680);
                        redCharsLeft--;
                    } else {
                        graphics.setColor(color);
                    }
                } else {
                    if ((c == '4' | c == '2') && i + 1 < text.length()) {
                        if (text.charAt(i + 1) == '\u5143')
                            redCharsLeft = 4;
                    }
                    if (redCharsLeft > 0) {
                        graphics.setColor(16711680);
                        redCharsLeft--;
                    } else {
                        graphics.setColor(color);
                    }
                }
                // Rows near the top of the screen fade in on screen 250
                if (currentScreen == 250 && loadProgress < 100)
                    if (y < 20) {
                        graphics.setColor(3814709);
                    } else if (y < 40) {
                        graphics.setColor(6184542);
                    } else if (y < 60) {
                        graphics.setColor(8750469);
                    } else if (y < 80) {
                        graphics.setColor(11645361);
                    } else if (y < 100) {
                        graphics.setColor(14803425);
                    }
                // Characters outside the screen margins are skipped, but x still advances.
                if (x <= 240 && x > -40 && y >= -40 && y <= 320)
                    graphics.drawString(String.valueOf(c), x, y, Graphics.LEFT | Graphics.TOP);
                x += fontCharWidth(c);
            } catch (Exception exception) {
            }
    }

    /**
     * Measured in baseFont, so the width follows whichever font drawTextBlock selected last.
     */
    private static int getTextWidth(String s) {
        int i;
        int width;
        int length;
        if ((length = s.length()) <= 0)
            return 0;
        width = 0;
        for (i = 0; i < length; i++)
            width += fontCharWidth(s.charAt(i));

        return width;
    }

    /**
     * Puts every field that a save restores back to its new-game value.
     */
    private static void resetNewGame() {
        newLevelPending = false;
        currentLevel = 1;
        unlockedLevel = -1;
        bobOffset = 1;
        unlockedCount = 0;
        playTime = 0;
        difficulty = 1;
        Actor.gold = 0;
        Actor.experience = 0;
        Actor.kills = 0;
        Actor.combo = 0;
        Actor.items = 0;
        Actor.skills = 0;
        Actor.savedFromGame = 0;
        Actor.scrolls = 0;
        Actor.bonus = 0;
        Actor.flags = 0;
        int i = 0;
        int j = 0;
        // Assumes TileMap.maps has at least nine entries.
        for (i = 0; i < 9; i++)
            for (j = 0; j < TileMap.maps[i].visited.length; j++)
                TileMap.maps[i].visited[j] = 0;

        for (i = 0; i < 9; i++)
            TileMap.maps[i].visitedCount = 0;
    }

    /**
     * Reads the three slot summaries and the settings record from "MK.sav", creating missing
     * records on the first run.
     */
    protected static boolean loadRecords() {
        try {
            recordStore = RecordStore.openRecordStore("MK.sav", true);
            // Fewer than four records (none, or a first run cut short) makes the method add the
            // missing slot records from gameSaveData and the fourth from recordExtra, then return
            // true without reading anything back.
            if (recordStore.getNumRecords() < 4) {
                for (int n = recordStore.getNumRecords(); n < 3; n++)
                    recordStore.addRecord(gameSaveData, 0, gameSaveData.length);
                recordStore.addRecord(recordExtra, 0, recordExtra.length);
                recordStore.closeRecordStore();
                return true;
            }
            DataInputStream dataInputStream;
            ByteArrayInputStream byteArrayInputStream;
            try {

                for (int j = 0; j < 3; j++) {
                    // Slot j is record j + 1, since record ids start at 1.
                    gameSaveData = recordStore.getRecord(j + 1);
                    if (gameSaveData != null) {
                        byteArrayInputStream = new ByteArrayInputStream(gameSaveData);
                        Actor.savedFromGame = (dataInputStream = new DataInputStream(byteArrayInputStream)).readByte();
                        currentLevel = dataInputStream.readByte();
                        // Each save slot record starts with the saved-from-game byte, then the level
                        // byte, then an int of whole seconds; for example, 90 stored becomes
                        // 90000 ms.
                        playTime = dataInputStream.readInt() * 1000;
                        if (j == 0) {
                            Actor.savedRecord1 = Actor.savedFromGame;
                            slot1Level = currentLevel;
                            slot1PlayTime = playTime;
                        } else if (j == 1) {
                            Actor.savedRecord2 = Actor.savedFromGame;
                            slot2Level = currentLevel;
                            slot2PlayTime = playTime;
                        } else {
                            Actor.savedRecord3 = Actor.savedFromGame;
                            slot3Level = currentLevel;
                            slot3PlayTime = playTime;
                        }
                    }
                }

                recordExtra = recordStore.getRecord(4);
                readSettings();
                // This must run after the loop. The loop uses Actor.savedFromGame, currentLevel and
                // playTime as scratch while it copies each slot into its own fields, and
                // resetNewGame puts those shared fields back to their starting values.
                resetNewGame();
                return true;
            } catch (Exception ex) {
                return false;
            } finally {
                // Runs on both the success and the failure path, so the store is closed either
                // way.
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return false;
    }

    // ---------- Save Data ----------

    protected static boolean openSaveStore() {
        boolean success;
        try {
            recordStore = RecordStore.openRecordStore("MK.sav", true);
            success = true;
            // Record IDs start at 1. Records 1 to 3 hold save slots chosen by currentSlot + 1, and
            // record 4 holds the settings block.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(gameSaveData, 0, gameSaveData.length);
                recordStore.addRecord(recordExtra, 0, recordExtra.length);
                recordStore.closeRecordStore();
            } else if (recordStore.getNumRecords() >= 4) {
                // currentSlot must stay in 0 to 2. A value of 3 would select record 4 and read the
                // settings block as a game save.
                gameSaveData = recordStore.getRecord(currentSlot + 1);
                recordExtra = recordStore.getRecord(4);
                recordStore.closeRecordStore();
            } else {
                recordStore.addRecord(gameSaveData, 0, gameSaveData.length);
                recordStore.addRecord(recordExtra, 0, recordExtra.length);
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * setRecord replaces the whole record, so the stored size follows gameSaveData's length.
     */
    protected static boolean writeSaveStore() {
        boolean success;
        try {
            recordStore = RecordStore.openRecordStore("MK.sav", true);
            success = true;
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(currentSlot + 1, gameSaveData, 0, gameSaveData.length);
                recordStore.setRecord(4, recordExtra, 0, recordExtra.length);
            } else {
                recordStore.addRecord(gameSaveData, 0, gameSaveData.length);
                recordStore.setRecord(4, recordExtra, 0, recordExtra.length);
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    private static void drawConfirmDialog() {
        drawSelectionList(9);
        drawTextBlock(labels[12], 0, 120, 148, 1, 1, 0, 0, false, 0xffc57c, false, true, 0x664136);
        if (saveTaskState == 9) {
            // Polled once per frame while saveTaskState is 9. The save prompt is redrawn until the
            // task reports done, and then play resumes in state 15.
            if (runSaveTask(1)) {
                setGameState(15);
                saveTaskState = 0;
            }
        } else if (isKeyReleased(1114112)) {
            saveTaskState = 9;
        } else if (isKeyReleased(131072)) {
            setGameState(15);
            saveTaskState = 0;
        }
    }

    // ---------- Loading Tasks ----------

    private static void drawPrompt(int step) {
        graphics.setClip(0, 0, 240, 320);
        switch (step) {
            case 0:
                drawSelectionList(9);
                drawTextBlock(labels[147], 0, 120, 146, 1, 1, 166, 0, false, 0xffffff, false, false, 0);
                break;
            case 1:
                drawSelectionList(9);
                drawTextBlock(labels[149], 0, 120, 146, 1, 1, 166, 0, false, 0xffffff, false, false, 0);
                break;
        }
    }

    /**
     * Mode 1 serialises the current game first; mode 0 saves gameSaveData as it stands. Either way
     * a LoadTask of kind 1 is started once and polled every frame.
     */
    private static boolean runSaveTask(int mode) {
        if (loadTask == null) {
            if (mode == 1) {
                // Serialize with Actor.savedFromGame forced to 1, then restore a previous 0
                boolean wasSavedFromGame = Actor.savedFromGame != 0;
                Actor.savedFromGame = 1;
                writeGameState();
                if (!wasSavedFromGame) {
                    Actor.savedFromGame = 0;
                }
            }
            loadTask = new LoadTask(1);
            loadTask.start();
        }
        if (loadTask.done) {
            loadTask = null;
            return true;
        }
        drawPrompt(0);
        return false;
    }

    private static boolean runLoadRecordsTask() {
        // LoadTask of kind 5, polled once per frame like the save task.
        if (loadTask == null) {
            loadTask = new LoadTask(5);
            loadTask.start();
        }
        if (loadTask.done) {
            loadTask = null;
            return true;
        }
        drawPrompt(1);
        return false;
    }

    private static boolean runLoadGameTask() {
        if (loadTask == null) {
            loadTask = new LoadTask(0);
            loadTask.start();
        }
        if (loadTask.done) {
            // readGameState runs only after the task is done, so the slot bytes must be in
            // gameSaveData by then.
            readGameState();
            loadTask = null;
            return true;
        }
        drawPrompt(1);
        return false;
    }

    // ---------- Save/Load Data ----------

    private static boolean readSettings() {
        ByteArrayInputStream inputStream = null;
        try {
            if (recordExtra != null && recordExtra.length > 0) {
                inputStream = new ByteArrayInputStream(recordExtra);
                DataInputStream reader;
                killCount = (reader = new DataInputStream(inputStream)).readInt();
                itemsCollected = reader.readInt();
                secretsFound = reader.readInt();
                loadFailed = reader.readBoolean();
                jumpToPhase31 = reader.readBoolean();
                reader.close();
                // When this flag is set, it replaces bobOffset with 31 no matter what the game save
                // holds.
                if (jumpToPhase31) {
                    bobOffset = 31;
                }
            } else {
                loadFailed = false;
                jumpToPhase31 = false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Fields are read in exactly the order writeGameState writes them. A short record throws, and
     * the fields read up to that point stay set.
     */
    private static boolean readGameState() {
        ByteArrayInputStream inputStream = null;
        try {
            if (gameSaveData != null && gameSaveData.length > 0) {
                inputStream = new ByteArrayInputStream(gameSaveData);
                DataInputStream reader;
                Actor.savedFromGame = (reader = new DataInputStream(inputStream)).readByte();
                currentLevel = reader.readByte();
                // Stored in whole seconds; 61 becomes 61000 ms.
                playTime = reader.readInt() * 1000;
                newLevelPending = reader.readBoolean();
                unlockedLevel = reader.readByte();
                // The saved focus position is restored into Actor.savedPlayerX and Actor.savedPlayerY, not
                // into a focus object.
                Actor.savedPlayerX = reader.readInt();
                Actor.savedPlayerY = reader.readInt();
                Actor.statHealth = reader.readInt();
                Actor.statMana = reader.readInt();
                Actor.flagBits = reader.readByte();
                Actor.fadeLevel = reader.readInt();
                Actor.choiceIndex = reader.readByte();
                Actor.itemCount = reader.readShort();
                Actor.waitingInput = reader.readInt();
                unlockedCount = reader.readShort();
                difficulty = reader.readByte();
                Actor.cancelIndex = reader.readShort();
                bobOffset = reader.readInt();
                LoadTask.stageTimer = reader.readInt();
                for (int i = 0; i < 100; i++) {
                    Actor.progressFlags[i] = reader.readShort();
                }
                for (int i = 0; i < 10; i++) {
                    levelFlags[i] = reader.readInt();
                }
                for (int i = 0; i < 10; i++) {
                    levelTimes[i] = reader.readInt();
                }
                for (int i = 0; i < 10; i++) {
                    levelStars[i] = reader.readInt();
                }
                for (int i = 0; i < 10; i++) {
                    // Each visited array is read at its current size, so the area maps must be
                    // loaded with the same sizes they were saved with.
                    reader.readFully(TileMap.maps[i].visited);
                }
                for (int i = 0; i < 10; i++) {
                    TileMap.maps[i].visitedCount = reader.readInt();
                }
                for (int i = 0; i < 7; i++) {
                    // Counts are stored as single bytes; the shop's cap of 99 keeps them in range.
                    itemCounts[i * 2 + 1] = reader.readByte();
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * false only rebuilds recordExtra in memory; true also writes it to record 4.
     */
    private static void writeSettings(boolean flush) {
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            DataOutputStream writer;
            (writer = new DataOutputStream(outputStream)).writeInt(killCount);
            writer.writeInt(itemsCollected);
            writer.writeInt(secretsFound);
            writer.writeBoolean(loadFailed);
            writer.writeBoolean(jumpToPhase31);
            writer.close();
            runGc();
            recordExtra = outputStream.toByteArray();
            if (flush) {
                recordStore = RecordStore.openRecordStore("MK.sav", true);
                if (recordStore.getNumRecords() != 0) {
                    recordStore.setRecord(4, recordExtra, 0, recordExtra.length);
                } else {
                    recordStore.setRecord(4, recordExtra, 0, recordExtra.length);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Play time is saved in whole seconds, so up to 999 ms is lost per save; 61500 ms saves as 61.
     */
    private static void writeGameState() {
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            DataOutputStream writer;
            (writer = new DataOutputStream(outputStream)).writeByte(Actor.savedFromGame);
            writer.writeByte(currentLevel);
            writer.writeInt(playTime / 1000);
            writer.writeBoolean(newLevelPending);
            writer.writeByte(unlockedLevel);
            // The player's 8.8 position; readGameState puts it back into Actor.savedPlayerX and
            // Actor.savedPlayerY.
            writer.writeInt(Actor.player.posX);
            writer.writeInt(Actor.player.posY);
            writer.writeInt(Actor.statHealth);
            writer.writeInt(Actor.statMana);
            writer.writeByte(Actor.flagBits);
            writer.writeInt(Actor.fadeLevel);
            writer.writeByte(Actor.choiceIndex);
            writer.writeShort(Actor.itemCount);
            writer.writeInt(Actor.waitingInput);
            writer.writeShort(unlockedCount);
            writer.writeByte(difficulty);
            writer.writeShort(Actor.cancelIndex);
            writer.writeInt(bobOffset);
            writer.writeInt(LoadTask.stageTimer);
            for (int i = 0; i < 100; i++) {
                writer.writeShort(Actor.progressFlags[i]);
            }
            for (int i = 0; i < 10; i++) {
                writer.writeInt(levelFlags[i]);
            }
            for (int i = 0; i < 10; i++) {
                writer.writeInt(levelTimes[i]);
            }
            for (int i = 0; i < 10; i++) {
                writer.writeInt(levelStars[i]);
            }
            for (int i = 0; i < 10; i++) {
                writer.write(TileMap.maps[i].visited);
            }
            for (int i = 0; i < 10; i++) {
                writer.writeInt(TileMap.maps[i].visitedCount);
            }
            for (int i = 0; i < 7; i++) {
                writer.writeByte(itemCounts[i * 2 + 1]);
            }
            writer.close();
            runGc();
            gameSaveData = outputStream.toByteArray();
            // The settings block is refreshed in memory too, so the save task can write both
            // records.
            writeSettings(false);
        } catch (Exception e) {
        }
    }

    // ---------- Game State Transitions ----------

    public static void setGameState(int newState) {
        // The old screen becomes currentMenu, which back keys and many screens use to decide where
        // to return.
        currentMenu = currentScreen;
        currentScreen = newState;
        frameDelay = 70;
        boolean isInGameTransition =
            currentMenu == 46 || currentMenu == 9 || currentMenu == 26
            || currentMenu == 260 || currentMenu == 31 || currentMenu == 250;
        // Entering the title load from these screens restarts the title effect and drops the
        // player sprite image and tile image 0.
        if (isInGameTransition && currentScreen == 5) {
            Effects.sprite = sprites[3];
            Effects.sprite.image = sprites[3].image;
            energyShown = 0;
            Effects.reset();
            Effects.active = true;
            sprites[0].image = null;
            tileImages[0] = null;
        }
        // Entering play after a level load or a crawl resets the effect and the area-map pan, and
        // sizes the area map for currentLevel.
        if ((currentMenu == 12 || currentMenu == 250) && currentScreen == 15) {
            Effects.reset();
            Actor.selector = null;
            Effects.active = false;
            Actor.speedLevel = 13;
            mapPanX = 0;
            mapPanY = 0;
            TileMap.computeSize(currentLevel);
            TileMap.hitRect = new short[4];
            TileMap.hitCell = new short[4];
        }
        if (newState == 12 || newState == 5 || newState == 6 || newState == 20) {
            // The loading screens pick a random tip from this value.
            introDelay = randomRange(0, 30);
        }
        if (newState == 4) {
            // The slot screen opens on slot 0 and first reads the slot records (state 12).
            currentSlot = 0;
            saveTaskState = 12;
        }
        if (newState == 2) {
            frameCounter = 0;
        }
        // selectedLevel (also the title and tab cursor) resets unless entering states 22 to 27, or coming from 26 into anything other than
        // 15. States involving 16 override this further down.
        if ((newState < 22 || newState > 27) && (currentMenu != 26 || newState == 15)) {
            selectedLevel = 0;
        }
        if (newState == 250) {
            // The crawl pauses the music and marks itself as shown.
            pauseSounds();
            crawlShown = 1;
        }
        if (newState == 15 && currentMenu == 250) {
            // Music restarts when leaving 250 into 15, except on currentLevel 1 when bit 1024 of its
            // score is clear.
            if ((levelFlags[currentLevel] & 1024) != 0 || currentLevel != 1) {
                playMusic(currentLevel);
            }
        }
        if (newState == 15 && (currentMenu == 9 || (currentMenu >= 22 && currentMenu <= 27))) {
            runGc();
        }
        if (newState == 3) {
            // The title clears the per-game visual flags and resets the map fade.
            panelOpen = false;
            crawlShown = 0;
            revealStep = 15;
            Actor.fastForward = false;
            fadeOut = false;
            Actor.effectParam = 0;
        }
        if (newState == 16 && (newLevelPending && unlockedLevel < unlockedCount)) {
            revealStep = 1;
        }
        if (currentMenu == 16 || newState == 16) {
            // Uses currentLevel - 1, but currentLevel 0 maps to 0 so selectedLevel never go negative.
            if (currentLevel != 0) {
                selectedLevel = currentLevel - 1;
            } else {
                selectedLevel = currentLevel;
            }
            Actor.fastForward = false;
            fadeOut = false;
            Actor.effectParam = 0;
        }
        // loadProgress goes back to 0 so the next loader starts at its first step; the listed
        // screens keep it, as does 9 opened during a dialog.
        if (newState != 2 && newState != 15 && newState != 3
            && newState != 7 && newState != 16
            && newState != 250 && (newState != 9 || !dialogActive)) {
            loadProgress = 0;
        }
        if (newState == 15 || newState == 28 || newState == 35) {
            clearBackground = true;
        }
        if (newState == 25) {
            int[] layerPos = TileMap.toScreen(
                Actor.player.posX >> 8, Actor.player.posY >> 8);
            // The view scrolls only when the level is wider than 136. For example, with viewW 200
            // and the focus at 100, mapPanX = 68 - 100 - 10 = -42, which is within the floor of
            // 136 - 200 = -64. A focus at 200 gives -142, which is clamped to -64.
            if (layerPos[0] >= 68 && 136 - TileMap.pixelWidth < 0) {
                mapPanX = 68 - layerPos[0] - 10;
                if (mapPanX < 136 - TileMap.pixelWidth) {
                    mapPanX = 136 - TileMap.pixelWidth;
                }
            } else {
                mapPanX = 0;
            }
            if (layerPos[1] >= 38 && 76 - TileMap.pixelHeight < 0) {
                mapPanY = 38 - layerPos[1];
                if (mapPanY < 76 - TileMap.pixelHeight) {
                    mapPanY = 76 - TileMap.pixelHeight;
                }
            } else {
                mapPanY = 0;
            }
        }
        if (newState != 12) {
            listCursor = 0;
        }
        // Help opened from the game remembers the player's previous position and facing, so
        // drawIntro can put them back.
        if (newState == 28 && currentMenu != 3 && Actor.player != null) {
            Actor.player.savedX = Actor.player.prevX;
            Actor.player.savedFlipped = Actor.player.prevFlipped;
            Actor.player.savedY = Actor.player.prevY;
        }
        // State 7 immediately chains into state 2. After the recursive call, currentScreen is 2
        // and currentMenu is 7, and the trailing resets run in both calls.
        if (newState == 7) {
            setGameState(2);
        }
        // Every transition resets the bob animation and endingProgress.
        menuOffset = 0;
        menuOffsetRising = false;
        endingProgress = 0;
        if (Actor.pendingText != null) {
            Actor.pendingText = null;
        }
    }

    // ---------- String Loading ----------

    private static void loadStrings() throws Exception {
        DataInputStream reader;
        short labelCount = (reader = new DataInputStream(
            "".getClass().getResourceAsStream("/s"))).readShort();
        int labelDataSize = reader.readInt();
        if (labels == null) {
            labels = new String[labelCount];
            for (int i = 0; i < labelCount; i++) {
                labels[i] = reader.readUTF();
            }
        } else {
            reader.skip(labelDataSize);
        }
        short dialogCount = reader.readShort();
        reader.readInt();
        descriptions = new String[dialogCount];
        for (int i = 0; i < dialogCount; i++) {
            descriptions[i] = reader.readUTF();
        }
        DataInputStream messageReader;
        int adCount = (messageReader = new DataInputStream(
            "".getClass().getResourceAsStream("/ms"))).readByte() - 2;
        if (hints == null) {
            hints = new String[adCount];
            for (int i = 0; i < adCount; i++) {
                hints[i] = messageReader.readUTF();
            }
        }
        LoadTask.infoLine1 = messageReader.readUTF();
        LoadTask.infoLine2 = messageReader.readUTF();
        messageReader.close();
    }

    /**
     * Each "/pv" record is 15 bytes: byte, int, int, short, short, byte, byte; entry n starts at
     * byte 15 * n.
     */
    public static int[] readPvEntry(int index) throws Exception {
        int[] data = new int[7];
        DataInputStream reader;
        (reader = new DataInputStream("".getClass().getResourceAsStream("/pv")))
            .skip(15 * index);
        data[0] = reader.readByte();
        data[1] = reader.readInt();
        data[2] = reader.readInt();
        data[3] = reader.readShort();
        data[4] = reader.readShort();
        data[5] = reader.readByte();
        data[6] = reader.readByte();
        return data;
    }

    /** Size of each tile in pixels. */
    public static final int TILE_SIZE = 16;
    /** Maximum amount of actors in our list. */
    public static final int MAX_ACTORS = 200;

    /**
     * Advances the stage load by one step per call. loadProgress rises by 5 each time and only the
     * multiples of 5 from 10 to 95 do work, so a full load takes about 21 calls. Any exception in
     * a step is dropped and the next call still moves on to the next step.
     */
    private static void loadLevelStep()
    {
		try
		{
            switch(GameCanvas.loadProgress)
            {
            // Step 10 frees the previous level before anything new is loaded.
            case 10:
                pauseSounds();
                releaseStage();
                clearStageState();
                break;
            case 20:
                // Entry 4 ("/wp") is loaded for every level.
                entities[4] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/wp")));
                break;
            case 25:
                // A pending debugDigit overrides the level once and is then cleared to -1. A second
                // load keeps the same level.
                if(GameCanvas.debugDigit != -1)
                {
                    GameCanvas.currentLevel = GameCanvas.debugDigit;
                    GameCanvas.debugDigit = -1;
                }
                GameCanvas.loadChunk(GameCanvas.currentLevel);
                GameCanvas.loadIndex();
                GameCanvas.loadSounds(-1);
                break;
            case 30:
                // Each Sprite.flags entry is a per-level bit mask. Bit currentLevel is set when the
                // current level uses that archive entry, so an entity is loaded only for levels
                // that need it.
                if((Sprite.flags[29] & 1 << GameCanvas.currentLevel) != 0)
					entities[29] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/tf")));
				// Portrait slot k holds "/npc<k+1>"; slot 0 is loaded for every level and the
				// others only where the level needs them.
				portraitImages = new Image[8];
				portraitImages[0] = Image.createImage("/npc1");
                switch(GameCanvas.currentLevel)
                {
                case 0:
                    portraitImages[3] = Image.createImage("/npc4");
                    portraitImages[4] = Image.createImage("/npc5");
                    break;
                case 1:
                    portraitImages[4] = Image.createImage("/npc5");
                    portraitImages[5] = Image.createImage("/npc6");
                    portraitImages[7] = Image.createImage("/npc8");
                    break;
                case 2:
                    portraitImages[1] = Image.createImage("/npc2");
                    break;
                case 3:
                    portraitImages[3] = Image.createImage("/npc4");
                    break;
                case 4:
                    portraitImages[1] = Image.createImage("/npc2");
                    portraitImages[5] = Image.createImage("/npc6");
                    break;
                case 5:
                    portraitImages[6] = Image.createImage("/npc7");
                    break;
                case 6:
                    portraitImages[2] = Image.createImage("/npc3");
                    portraitImages[3] = Image.createImage("/npc4");
                    break;
                case 7:
                    portraitImages[2] = Image.createImage("/npc3");
                    portraitImages[6] = Image.createImage("/npc7");
                    break;
                case 8:
                    portraitImages[1] = Image.createImage("/npc2");
                    break;
                case 9:
                    portraitImages[2] = Image.createImage("/npc3");
                    portraitImages[6] = Image.createImage("/npc7");
                    break;
                default:
                    break;
                }
                break;
            case 35:
                if((Sprite.flags[13] & 1 << GameCanvas.currentLevel) != 0 || (Sprite.flags[14] & 1 << GameCanvas.currentLevel) != 0 || (Sprite.flags[15] & 1 << GameCanvas.currentLevel) != 0 || (Sprite.flags[16] & 1 << GameCanvas.currentLevel) != 0 || (Sprite.flags[17] & 1 << GameCanvas.currentLevel) != 0)
                {
                    // Entries 13 to 17 share one "/fh_1" frame set when any of them is needed.
                    SpriteFrames shared = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/fh_1")));
					
                    if((Sprite.flags[13] & 1 << GameCanvas.currentLevel) != 0)
                        entities[13] = shared;
                    if((Sprite.flags[14] & 1 << GameCanvas.currentLevel) != 0)
                        entities[14] = shared;
                    if((Sprite.flags[15] & 1 << GameCanvas.currentLevel) != 0)
                        entities[15] = shared;
                    if((Sprite.flags[16] & 1 << GameCanvas.currentLevel) != 0)
                        entities[16] = shared;
                    if((Sprite.flags[17] & 1 << GameCanvas.currentLevel) != 0)
                        entities[17] = shared;
                }
                if((Sprite.flags[38] & 1 << GameCanvas.currentLevel) != 0)
                    entities[38] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/dr")));
                if((Sprite.flags[39] & 1 << GameCanvas.currentLevel) != 0)
					entities[39] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/d_c")));
                if((Sprite.flags[40] & 1 << GameCanvas.currentLevel) != 0)
					entities[40] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/cl")));
                // Entry 31 ("/ef_l") is loaded for every level.
                entities[31] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/ef_l")));
                break;
            case 40:
                // Levels 0 to 9 each fall into exactly one group, so both tileSets slots are set
                // for any of them. Step 50 calls methods on both slots without a null check.
                if(GameCanvas.currentLevel == 1 || GameCanvas.currentLevel == 4 || GameCanvas.currentLevel == 6)
                {
                    if(GameCanvas.currentLevel == 1)
                        GameCanvas.tileSets[0] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/s_h")));
                    else
                        GameCanvas.tileSets[0] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/s31")));
                    GameCanvas.tileSets[1] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/s32")));
                }
                else if(GameCanvas.currentLevel == 2 || GameCanvas.currentLevel == 7 || GameCanvas.currentLevel == 8)
                {
                    GameCanvas.tileSets[0] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/s61")));
                    GameCanvas.tileSets[1] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/s62")));
                }
                else if(GameCanvas.currentLevel == 3 || GameCanvas.currentLevel == 5)
                {
                    GameCanvas.tileSets[0] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/s21")));
                    GameCanvas.tileSets[1] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/s22")));
                }
                else if(GameCanvas.currentLevel == 0 || GameCanvas.currentLevel == 9)
                {
                    GameCanvas.tileSets[0] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/s91")));
                    GameCanvas.tileSets[1] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/s92")));
                }
                break;
            case 45:
                if(GameCanvas.currentLevel == 1 || GameCanvas.currentLevel == 4 || GameCanvas.currentLevel == 6)
				{
					// The level's backdrop picture is painted into backdropImage here, once per
					// load; drawWorld then copies that buffer each frame.
					if(GameCanvas.currentLevel == 6)
						GameCanvas.buttonImages[3] = Image.createImage("/s53");
					else
						GameCanvas.buttonImages[3] = Image.createImage("/s33");
					// The image is drawn straight onto backdropGraphics at 0,0 with anchor 20 (TOP |
					// LEFT). The reference is then dropped so the image can be collected.
					GameCanvas.backdropGraphics.drawImage(GameCanvas.buttonImages[3], 0, 0, 20);
					GameCanvas.buttonImages[3] = null;
				}
				else if(GameCanvas.currentLevel == 2 || GameCanvas.currentLevel == 7 || GameCanvas.currentLevel == 8)
				{
					if(GameCanvas.currentLevel == 8)
						GameCanvas.buttonImages[3] = Image.createImage("/s73");
					else
						GameCanvas.buttonImages[3] = Image.createImage("/s63");
					GameCanvas.backdropGraphics.drawImage(GameCanvas.buttonImages[3], 0, 0, 20);
					GameCanvas.buttonImages[3] = null;
				}
				else if(GameCanvas.currentLevel == 3 || GameCanvas.currentLevel == 5)
				{
					if(GameCanvas.currentLevel == 5)
						GameCanvas.buttonImages[3] = Image.createImage("/s23");
					else
						GameCanvas.buttonImages[3] = Image.createImage("/s43");
					GameCanvas.backdropGraphics.drawImage(GameCanvas.buttonImages[3], 0, 0, 20);
					GameCanvas.buttonImages[3] = null;
				}
				else if(GameCanvas.currentLevel == 0 || GameCanvas.currentLevel == 9)
				{
					if(GameCanvas.currentLevel == 0)
						GameCanvas.buttonImages[3] = Image.createImage("/s43");
					else
						GameCanvas.buttonImages[3] = Image.createImage("/s93");
					GameCanvas.backdropGraphics.drawImage(GameCanvas.buttonImages[3], 0, 0, 20);
					GameCanvas.buttonImages[3] = null;
				}
                break;
            case 50:
                // This needs step 40 to have filled tileSets[0] and [1] for the current level.
                GameCanvas.allocTileSetSlots(200);
                if(GameCanvas.currentLevel == 0 || GameCanvas.currentLevel == 6 || GameCanvas.currentLevel == 7 || GameCanvas.currentLevel == 8)
                {
                    GameCanvas.tileSets[0].cacheFrames(false, 0);
                    GameCanvas.tileSets[1].cacheFrames(false, 0);
                    GameCanvas.tileSets[0].setPalette(1);
                    GameCanvas.tileSets[1].setPalette(1);
                }
                else
                {
                    GameCanvas.tileSets[0].cacheFrames(true, 0);
                    GameCanvas.tileSets[1].cacheFrames(true, 0);
                }
				// shadowImage is drawn behind the texts of screens 40 and 42.
				if(GameCanvas.currentLevel == 0)
					GameCanvas.shadowImage = Image.createImage("sms");
				else
					GameCanvas.shadowImage = Image.createImage("smsS");
                break;
            case 55:
                if((Sprite.flags[9] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.entities[9] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/sks")));
                if((Sprite.flags[10] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.entities[10] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/skg")));
                if((Sprite.flags[18] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.entities[18] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/bd")));
                if((Sprite.flags[19] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.entities[19] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/wd")));
                break;
            case 60:
                GameCanvas.entities[50] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/cjjgb")));
                GameCanvas.sprites[50].entity = GameCanvas.entities[50];
                if(GameCanvas.popupImage == null)
                    GameCanvas.popupImage = Image.createImage("/go");
                if((Sprite.flags[37] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.entities[37] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/vs")));
                if((Sprite.flags[33] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.entities[33] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/ca")));
                if((Sprite.flags[34] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.entities[34] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/i_p")));
                if((Sprite.flags[35] & 1 << GameCanvas.currentLevel) != 0)
					GameCanvas.entities[35] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/f_p")));
                if((Sprite.flags[36] & 1 << GameCanvas.currentLevel) != 0)
					GameCanvas.entities[36] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/l_p")));
                if((Sprite.flags[41] & 1 << GameCanvas.currentLevel) != 0)
					GameCanvas.entities[41] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/s_p")));
                break;
            case 65:
                if((Sprite.flags[11] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.entities[11] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/sh")));
				if((Sprite.flags[12] & 1 << GameCanvas.currentLevel) != 0)
					GameCanvas.entities[12] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/ew")));
				if((Sprite.flags[21] & 1 << GameCanvas.currentLevel) != 0)
					GameCanvas.entities[21] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/b_1")));
				// Entries 25 to 28 reuse the frame sets of entries 21 to 24 when those are loaded,
				// and otherwise load the same files themselves.
				if((Sprite.flags[25] & 1 << GameCanvas.currentLevel) != 0)
					if(GameCanvas.entities[21] != null)
						GameCanvas.entities[25] = GameCanvas.entities[21];
					else
						GameCanvas.entities[25] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/b_1")));
                if((Sprite.flags[22] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.entities[22] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/b_2")));
				if((Sprite.flags[26] & 1 << GameCanvas.currentLevel) != 0)
					if(GameCanvas.entities[22] != null)
						GameCanvas.entities[26] = GameCanvas.entities[22];
					else
						GameCanvas.entities[26] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/b_2")));
                if((Sprite.flags[23] & 1 << GameCanvas.currentLevel) != 0)
					GameCanvas.entities[23] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/b_3")));
				if((Sprite.flags[27] & 1 << GameCanvas.currentLevel) != 0)
					if(GameCanvas.entities[23] != null)
						GameCanvas.entities[27] = GameCanvas.entities[23];
					else
						GameCanvas.entities[27] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/b_3")));
                if((Sprite.flags[24] & 1 << GameCanvas.currentLevel) != 0)
					GameCanvas.entities[24] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/b_4")));
				if((Sprite.flags[28] & 1 << GameCanvas.currentLevel) != 0)
					if(GameCanvas.entities[24] != null)
						GameCanvas.entities[28] = GameCanvas.entities[24];
					else
						GameCanvas.entities[28] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/b_4")));
                break;
            case 70:
                if((Sprite.flags[32] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.entities[32] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/sw")));
                break;
            case 75:
                if((Sprite.flags[42] & 1 << GameCanvas.currentLevel) != 0)
				{
                    GameCanvas.entities[42] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/e_s1")));
					if(GameCanvas.currentLevel == 0 || GameCanvas.currentLevel == 1 || GameCanvas.currentLevel == 3 || GameCanvas.currentLevel == 4 || GameCanvas.currentLevel == 5 || GameCanvas.currentLevel == 6 || GameCanvas.currentLevel == 9)
					{
						// 19200 = 120 * 160 pixels of one translucent colour.
						int[] pixels = new int[19200];
						for(int i = 0; i < pixels.length; i++)
							pixels[i] = 2015568775;
						GameCanvas.cursorImage = Image.createRGBImage(pixels, 120, 160, true);
					}
				}
                if((Sprite.flags[20] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.entities[20] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/tw")));
                GameCanvas.entities[46] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/it")));
                if((Sprite.flags[48] & 1 << GameCanvas.currentLevel) != 0)
					GameCanvas.entities[48] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/np")));
                break;
            case 80:
                if((Sprite.flags[43] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.entities[43] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/e_s2")));
                if((Sprite.flags[44] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.entities[44] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/e_s3")));
                if((Sprite.flags[45] & 1 << GameCanvas.currentLevel) != 0)
                    GameCanvas.tileImages[45] = Image.createImage("/wr");
                // Entry 47 is bound to sprite 47 for the HUD marker.
                GameCanvas.entities[47] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/ht")));
                GameCanvas.sprites[47].entity = GameCanvas.entities[47];
                break;
            case 85:
                GameCanvas.entities[30] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/ef")));
                break;
            case 90:
                // This runs after every entity above is loaded, so all of them join frame-cache
                // group 0 together.
                GameCanvas.allocEntitySlots(1000);
                break;
            case 95:
                // The effects draw with sprite 30 and its newly loaded frames.
                Effects.sprite = GameCanvas.sprites[30];
                Effects.sprite.entity = GameCanvas.entities[30];
                // The tile layers and the fresh actor and camera state come last, after every
                // frame set is loaded.
                GameCanvas.loadLayerData(GameCanvas.currentLevel);
                GameCanvas.initLevelState();
                GameCanvas.runGc();
                break;
            default:
                break;
            }
		}
		catch(Exception ex)
		{
				
		}
		
		// The step at 100 matches no case, so the finishing block runs on the call that takes
		// loadProgress from 100 to 105.
		GameCanvas.loadProgress += 5;
        if(GameCanvas.loadProgress > 100)
        {
            // Level 1 shows the opening crawl (250) when Actor.idleTimer is 0 and the crawl was
            // not shown this session. A newly unlocked level 2 or higher chosen on the map also
            // gets its crawl. Otherwise play starts with the level's music.
            if(Actor.idleTimer == 0 && GameCanvas.crawlShown == 0 && GameCanvas.currentLevel == 1)
                GameCanvas.setGameState(250);
            else if(GameCanvas.currentLevel >= 2 && GameCanvas.currentMenu == 16 && GameCanvas.currentLevel == GameCanvas.unlockedLevel)
            {
                GameCanvas.setGameState(250);
            }
            else
            {
                GameCanvas.setGameState(15);
                GameCanvas.playMusic(GameCanvas.currentLevel);
            }
            GameCanvas.resetState();
            // Sprite 46 draws the item and upgrade icons from entity 46.
            GameCanvas.sprites[46].entity = GameCanvas.entities[46];
            GameCanvas.screenInitialized = true;
            GameCanvas.panelOpen = true;
        }
    }

    /**
     * Steps of 20, with work only at 0, 20 and 40. The call at 100 raises loadProgress to 120 and
     * switches to state 16.
     */
    private static void loadLevelSelectStep() throws Exception
    {
		try
		{
        switch(GameCanvas.loadProgress)
        {
        case 0:
            // Step 0 frees the level and the unused memory before the map assets load.
            GameCanvas.fadeOut = false;
            GameCanvas.releaseStage();
            GameCanvas.runGc();
            break;
		case 20:
			// A new map marker actor is built on every map load. It is bound to sprite 49, whose
			// entity is only loaded at step 40.
			Actor.mapMarker = new Actor();
			Actor.mapMarker.sprite = GameCanvas.sprites[49];
			Actor.mapMarker.setAction(5);
			if(GameCanvas.messageImage == null)
				GameCanvas.messageImage = Image.createImage("/bm");
			break;
       case 40:
			GameCanvas.entities[49] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/bmg")));
			GameCanvas.sprites[49].entity = GameCanvas.entities[49];
			// The map's frames go into cache group 0 with room for 100 frames.
			GameCanvas.allocEntitySlots(100);
			GameCanvas.pauseSounds();
            break;
      
        default:
            break;
        }
		}
		catch(Exception ex)
		{
			
		}
        GameCanvas.loadProgress += 20;
        if(GameCanvas.loadProgress > 100)
            GameCanvas.setGameState(16);
    }

    /**
     * Steps of 10, with work at 10 to 40. The call at 100 raises loadProgress to 110 and leaves
     * for 2 when the sound prompt came first, otherwise for 3.
     */
    private static void loadTitleStep() throws Exception
    {
		try
		{
        switch(GameCanvas.loadProgress)
        {
        case 10:
            GameCanvas.releaseStage();
            break;
        case 20:
            GameCanvas.loadSounds(0);
            break;
        case 30:
            // The archive index is read only once per run.
            if(GameCanvas.sprites == null)
                GameCanvas.readArchiveIndex();
            break;
        case 40:
            GameCanvas.panelImage = GameCanvas.bgImage;
            GameCanvas.headerImage = Image.createImage("/zm");
            GameCanvas.frameImage = Image.createImage("/xz");
            // The logo image is reloaded only after clearStageState has dropped it; otherwise
            // sprite 3 takes the image Effects already holds.
            if(Effects.sprite.image == null)
                Effects.sprite.image = Image.createImage("/lg");
            else
                GameCanvas.sprites[3].image = Effects.sprite.image;
            GameCanvas.entities[0] = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/mk")));
            GameCanvas.sprites[0].entity = GameCanvas.entities[0];
            GameCanvas.sprites[0].entity.group = 4;
            break;
        default:
            break;
        }
		}
		catch(Exception ex)
		{
			
		}
		loadProgress += 10;
        if(GameCanvas.loadProgress > 100)
        {
            if(GameCanvas.currentMenu == 1)
                setGameState(2);
            else
                setGameState(3);
        }

    }

    /**
     * Puts every entry that has both a sprite and an entity into frame-cache group 0, then
     * allocates group 0 with room for capacity frames.
     */
    private static void allocEntitySlots(int capacity)
    {
        for(int i = 0; i < GameCanvas.entryCount; i++)
		{
			if(GameCanvas.sprites[i] != null && GameCanvas.entities[i] != null)
			{
				GameCanvas.entities[i].setGroup(0);
			}
		}
		SpriteFrames.allocSlots(0, capacity);
  }

    private static void allocTileSetSlots(int capacity)
    {
        // The loop covers four slots, so tileSets must hold at least four entries.
        for(int i = 0; i < 4; i++)
		{
			if(GameCanvas.tileSets[i] != null)
			{
				GameCanvas.tileSets[i].setGroup(1);
			}
		}
		SpriteFrames.allocSlots(1, capacity);
    }

    private static void loadCoreSprites()
    {
        // Exceptions are swallowed here, so initGame goes on and bgImage still loads even when
        // these sprites are missing.
        try
        {
            GameCanvas.dataStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
            // Only the first four records are read here: 0 is the overlay sprite, 1 the interface
            // sprite, 2 the font and 3 the effects sprite. Each is preceded by a length short that
            // is read and ignored.
            GameCanvas.entryCount = GameCanvas.dataStream.readUnsignedShort();
            // skip the per-entry block byte and flag word
            GameCanvas.dataStream.skip(GameCanvas.entryCount * 9);
            GameCanvas.dataStream.readUnsignedShort();
			Sprite sprite;
            (sprite = new Sprite()).load(GameCanvas.dataStream, 0);
            GameCanvas.overlaySprite = sprite;
            GameCanvas.overlaySprite.entity = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/mk")));
            GameCanvas.overlaySprite.entity.setGroup(4);
            // Cache group 4 gets 50 frames and the font's group 5 gets 300.
            SpriteFrames.allocSlots(4, 50);
            Sprite iconSprite = new Sprite();
            GameCanvas.dataStream.readUnsignedShort();
            iconSprite.load(GameCanvas.dataStream, 1);
            GameCanvas.backgroundSprite = iconSprite;
            GameCanvas.backgroundSprite.image = Image.createImage("/if");
            Sprite hudSprite = new Sprite();
            GameCanvas.dataStream.readUnsignedShort();
            hudSprite.load(GameCanvas.dataStream, 2);
            GameCanvas.fontSprite = hudSprite;
            GameCanvas.fontSprite.entity = new SpriteFrames(new DataInputStream("".getClass().getResourceAsStream("/ft")));
            GameCanvas.fontSprite.entity.setGroup(5);
            SpriteFrames.allocSlots(5, 300);
            Sprite fxSprite = new Sprite();
            GameCanvas.dataStream.readUnsignedShort();
            fxSprite.load(GameCanvas.dataStream, 3);
            Effects.sprite = fxSprite;
            Effects.sprite.image = Image.createImage("/lg");
            GameCanvas.logoImage = Image.createImage("/smsF");
            GameCanvas.dataStream.close();
            GameCanvas.dataStream = null;
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * tileImages and entities are allocated only on the first call and keep their entities afterwards.
     * entryBlocks, Sprite.flags, sprites and Sprite.ids are replaced on every call.
     */
    private static void readArchiveIndex() throws Exception
    {
        GameCanvas.dataStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
        GameCanvas.entryCount = GameCanvas.dataStream.readUnsignedShort();
        if(GameCanvas.tileImages == null)
        {
            GameCanvas.tileImages = new Image[GameCanvas.entryCount];
            GameCanvas.entities = new SpriteFrames[GameCanvas.entryCount];
        }
        GameCanvas.entryBlocks = new byte[GameCanvas.entryCount];
        Sprite.flags = new long[GameCanvas.entryCount];
        for(int i = 0; i < GameCanvas.entryCount; i++)
        {
            GameCanvas.entryBlocks[i] = GameCanvas.dataStream.readByte();
            Sprite.flags[i] = GameCanvas.dataStream.readLong();
        }
        GameCanvas.sprites = new Sprite[GameCanvas.entryCount];
        Sprite.ids = new int[GameCanvas.entryCount];
        for(int i = 0; i < GameCanvas.entryCount; i++)
        {
            if(i != 1 && i != 2)
            {
                GameCanvas.dataStream.readUnsignedShort();
                Sprite sprite = new Sprite();
                GameCanvas.sprites[i] = sprite;
                sprite.load(GameCanvas.dataStream, i);
                Sprite.ids[i] = sprite.id;
            }
            else
            {
                // entries 1 and 2 are loaded elsewhere; skip their records
                int length = GameCanvas.dataStream.readUnsignedShort();
                GameCanvas.dataStream.skipBytes(length);
            }
        }
        GameCanvas.dataStream.close();
        GameCanvas.dataStream = null;
    }

    private static void loadLayerData(int level) throws Exception
    {
        // Chunk 0 of "/l<level>": a layer count byte, then per layer a short column count, a short
        // row count, two skipped bytes and cols * rows tile bytes.
        DataInputStream stream = openResource(new StringBuffer().append("/l").append(level).toString(), 0);
		int length;
        byte[] bytes = new byte[length = getChunkSize(0)];
        stream.readFully(bytes, 0, length);
        stream.close();
        System.gc();
        int pos = 0;
        layerCount = bytes[0];
        pos++;
        layerTiles = new byte[layerCount][];
        layerCols = new int[layerCount];
        layerRows = new int[layerCount];
        layerWidths = new int[layerCount];
        layerHeights = new int[layerCount];
        for(int i = 0; i < layerCount; i++)
        {
            layerCols[i] = readShortAt(bytes, pos);
            pos += 2;
            layerRows[i] = readShortAt(bytes, pos);
            pos += 2;
            layerWidths[i] = layerCols[i] * TILE_SIZE;
            layerHeights[i] = layerRows[i] * TILE_SIZE;
            pos++;
            pos++;
            layerTiles[i] = new byte[layerCols[i] * layerRows[i]];
            copyBytes(bytes, pos, layerTiles[i]);
            pos += layerTiles[i].length;
        }
        System.gc();
    }

    private static void allocActors()
    {
        // All 200 shells are allocated once; levels reuse them through resetActors.
        actors = new Actor[MAX_ACTORS];
        nextLink = new short[MAX_ACTORS];
        prevLink = new short[MAX_ACTORS];
        actorFlags = new short[MAX_ACTORS];
        actorBaseIds = new int[MAX_ACTORS];
        for(int i = 0; i < MAX_ACTORS; i++)
            actors[i] = new Actor();
    }

    /**
     * Rebuilds the free list as 0 -> 1 -> ... -> 199 -> -1, with prevLink mirroring it. freeHead
     * is the first free shell, and activeTail = -1 marks an empty active list.
     */
    private static void resetActors()
    {
        activeCount = 0;
        for(int i = 0; i < MAX_ACTORS; i++)
        {
            nextLink[i] = (short)(i + 1);
            prevLink[i] = (short)(i - 1);
            actors[i].state = -1;
            // Shells drop their sprite's image and frames unless they use sprite 0, 1 or 3, which
            // stay loaded across levels.
            if(actors[i].sprite != null && (actors[i].sprite.image != null || actors[i].sprite.entity != null) && actors[i].spriteIndex != 0 && actors[i].spriteIndex != 1 && actors[i].spriteIndex != 3)
            {
                actors[i].sprite.image = null;
                actors[i].sprite.entity = null;
            }
            actors[i].reset();
            // Each slot gets its own negative id, -64 for slot 0 and -263 for slot 199. These can
            // never clash with the non-negative ids in actorSlots.
            actorBaseIds[i] = -i - 64;
            actors[i].payload = null;
        }
        prevLink[0] = -1;
        nextLink[MAX_ACTORS - 1] = -1;
        activeTail = -1;
        freeHead = 0;
    }

    static Actor activateActor(int actorId, boolean keepSlot)
    {
        // debug message, built and discarded
        new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString();
        short slot;
        // Fails when no shell is free.
        if((slot = (short)freeHead) < 0)
            return null;
        // A level actor that is already active is refused unless keepSlot is set.
        if(actorId >= 0 && !keepSlot && actorSlots[actorId] >= 0)
            return null;
        else if(actors[slot].tryInit(slot, actorId))
        {
            // Level actors record their shell in actorSlots; other actors take the shell's current
            // negative handle as their id.
            if(actorId >= 0)
                actorSlots[actorId] = slot;
            else
                actorId = actors[slot].actorId = actorBaseIds[slot];
            // move the slot from the free list to the head of the active list
            freeHead = nextLink[slot];
            // The shell moves from the head of the free list to the head of the active list.
            if(freeHead >= 0)
                prevLink[freeHead] = -1;
            // The active list is chained through nextLink as well, starting at activeTail, which
            // is the most recently activated shell.
            nextLink[slot] = (short)activeTail;
            if(activeTail >= 0)
                prevLink[activeTail] = slot;
            activeTail = slot;
            activeCount++;
            new StringBuffer().append(" ++ _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId).append(" : shellID = ").append(slot).append(", pos = (").append(actors[slot].posX >> 8).append(", ").append(actors[slot].posY >> 8).append(")").append(", animationID(actionID) =  ").append(actorId < 0 ? "unknown now" : new StringBuffer().append(actors[slot].spriteIndex).append("(").append(actors[slot].action).append(")").toString()).toString();
            // Only level actors get their activation hook.
            if(actorId >= 0)
                actors[slot].onActivate();
            return actors[slot];
        }
        return null;
    }

    /**
     * Unlinks the actor from the active list and returns it, or returns null if it was already
     * inactive. Non-negative ids also clear their actorSlots entry, so a later scan may activate
     * them again.
     */
    static Actor deactivateActor(int shellIndex) {
        Actor actor = actors[shellIndex];
        if (!actor.isActive()) {
            return null;
        }

        int actorId = actor.actorId;
        if (actorId >= 0) {
            actorSlots[actorId] = -1;
        } else {
            // A negative id is a handle whose low six bits of its negation give the slot. Lowering
            // the stored tag by 64 keeps the same slot but stops old handles from matching, e.g.
            // handle -5 names slot 5; once the tag becomes -69, findActorIndex(-5) returns -1 while
            // -69 still maps to slot 5.
            actorBaseIds[shellIndex] -= 64;
        }

        if (prevLink[shellIndex] >= 0) {
            nextLink[prevLink[shellIndex]] = nextLink[shellIndex];
        } else {
            activeTail = nextLink[shellIndex];
        }
        if (nextLink[shellIndex] >= 0) {
            prevLink[nextLink[shellIndex]] = prevLink[shellIndex];
        }
        prevLink[shellIndex] = -1;
        // The freed slot is pushed onto the head of the free list by reusing nextLink, so after
        // this call nextLink[shellIndex] points into the free list rather than to the next active
        // actor.
        nextLink[shellIndex] = (short) freeHead;
        if (freeHead >= 0) {
            prevLink[freeHead] = (short) shellIndex;
        }
        freeHead = shellIndex;
        activeCount--;

        // debug message, built and discarded
        {
            new StringBuffer().append(" -- _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId)
                    .append(" : shellID = ").append(shellIndex).append(", pos = (").append(actor.posX >> 8).append(", ")
                    .append(actor.posY >> 8).append(")").append(", animationID(actionID) = ").append(actor.spriteIndex)
                    .append("(").append(actor.action).append(")").toString();
        }

        return actor;
    }

    static int findActorIndex(int actorId) {
        if (actorId >= 0) {
            return actorSlots[actorId];
        }
        // The handle is only valid while actorBaseIds still holds it exactly; a stale handle for a
        // reused slot yields -1.
        int slot = -actorId & 63;
        if (actorId == actorBaseIds[slot]) {
            return slot;
        }
        return -1;
    }

    private static Actor getActor(int actorId) {
        // Activates a level actor on demand; a stale negative handle gives null.
        int slot = findActorIndex(actorId);
        if (slot < 0) {
            if (actorId >= 0) {
                return activateActor(actorId, true);
            }
            return null;
        } else {
            return actors[slot];
        }
    }

    private static void ensureSceneBuffer() {
        if (backdropImage == null) {
            // The image is reused across levels; its Graphics is fetched again each time.
            backdropImage = Image.createImage(240, 320);
        }
        backdropGraphics = backdropImage.getGraphics();
    }

    private static void drawWorld(int scrollX, int scrollY) {
        graphics.setClip(0, 0, 240, 320);
        // drawWorld copies buttonImages[3] only while it is set; loadLevelStep clears it after
        // painting the backdrop, so the backdrop buffer is what shows.
        if (buttonImages[3] != null && currentLevel <= 3) {
            graphics.drawImage(buttonImages[3], 0, 50, 20);
        } else {
            graphics.drawImage(backdropImage, 0, 0, 20);
        }

        // 15 columns and 17 rows cover the 240x270 play area plus a partial tile. For scrollX 40,
        // drawing starts at column 2, with the first tile 8 px left of the screen edge.
        int startCol = scrollX / TILE_SIZE;
        int endCol = startCol + 15;
        int startRow = scrollY / TILE_SIZE;
        int endRow = startRow + 17;
        if (startCol < 0) startCol = 0;
        if (startRow < 0) startRow = 0;
        if (endCol >= layerCols[0]) endCol = layerCols[0] - 1;
        if (endRow >= layerRows[0]) endRow = layerRows[0] - 1;

        // The play area starts at y 50, below the HUD.
        int startY = (scrollY % TILE_SIZE) * -1 + 50;
        for (int row = startRow; row <= endRow; ++row) {
            int startX = (scrollX % TILE_SIZE) * -1;
            for (int col = startCol; col <= endCol; ++col) {
                // Each tile is clipped to its own 16x16 cell, so flipped frames cannot spill into
                // neighbours.
                graphics.setClip(startX, startY, TILE_SIZE, TILE_SIZE);
                for (int layer = 0; layer < layerCount; ++layer) {
                    if (layer == 2) continue;
                    int tileIndex = layerCols[layer] * row + col;
                    int b0 = layerTiles[layer][tileIndex] & 255;
                    int flip = 0;
                    // Tile byte: bit 7 gives flip 2, bit 6 flip 1, both flip 3, and bits 0 to 5
                    // the tile id; 0xFF (-1) is an empty cell. 0x85 draws tile 5 with flip 2.
                    if ((b0 & 0x80) != 0 && (b0 & 0x40) != 0) {
                        flip = 3;
                    } else if ((b0 & 0x80) != 0) {
                        flip = 2;
                    } else if ((b0 & 0x40) != 0) {
                        flip = 1;
                    }
                    if (layerTiles[layer][tileIndex] == -1) continue;
                    int tileId = b0 & 63;
                    try {
                        tileSets[layer].drawFrame(graphics, tileId, startX, startY, flip, 20, 0, 0, 0, -1, 0);
                    } catch (Exception e) {
                    }
                }
                startX += TILE_SIZE;
            }
            startY += TILE_SIZE;
        }
    }

    private static void resetCamera() {
        minCenterY = 0;
        maxCenterY = Integer.MAX_VALUE;
        minCenterX = 0;
        maxCenterX = Integer.MAX_VALUE;
        focusModeX = 0;
        focusModeY = 0;
        fixedFocusX = -1;
        fixedFocusY = -1;
        resetScrollLimits();
    }

    private static void resetScrollLimits() {
        scrollLockLeft = -1;
        scrollLockRight = -1;
    }

    static void updateCamera(boolean animate) {
        if (autoPan) {
            // During an auto pan the player is held at least 10 px inside the left edge and no
            // further right than the right edge.
            if ((Actor.player.posX >> 8) - 10 <= cameraTargetX) {
                Actor.player.posX = cameraTargetX + 10 << 8;
                Actor.player.blockedCount++;
            } else if (Actor.player.posX >> 8 >= cameraTargetX + 240) {
                Actor.player.posX = cameraTargetX + 240 << 8;
            }
        }

        int desiredX, desiredY;
        // Cutscenes and dialogs follow focusActor; a locked camera holds still; otherwise the
        // camera follows the player plus any trigger shift.
        if (cutsceneActive || dialogActive) {
            desiredX = (focusModeX < 0) ? fixedFocusX : (focusActor.posX >> 8) + Actor.cameraOffsetX;
            desiredY = (focusModeY < 0) ? fixedFocusY : (focusActor.posY >> 8) + Actor.cameraOffsetY;
        } else if (cameraLocked) {
            desiredX = cameraX;
            desiredY = cameraY;
        } else {
            if (scrollMaxX == 0 && triggerIndex >= 0 && !autoPan) {
                triggerTimer += triggerCount;
                triggerIndex--;
            }
            desiredX = (focusModeX < 0) ? fixedFocusX : (Actor.player.posX >> 8) + Actor.cameraOffsetX + triggerTimer;
            desiredY = (focusModeY < 0) ? fixedFocusY : (Actor.player.posY >> 8) + Actor.cameraOffsetY + scrollMaxY;
        }

        // The view's left edge is the focus minus 120, clamped at 0 and at the level's right end.
        // A focus of 500 in a 1600 px level gives 380.
        desiredX -= 120;
        if (desiredX <= 0) desiredX = 0;
        int newCamX = desiredX + scrollMaxX;
        if (newCamX >= layerWidths[0] - 240) {
            newCamX = layerCols[0] * TILE_SIZE - 240;
            triggerActive = true;
        } else {
            triggerActive = false;
        }

        // Vertically the focus sits 206 px below the top of the 270 px play area.
        int newCamY = desiredY - 206;
        if (newCamY <= 0) newCamY = 0;
        newCamY += scrollMaxY;
        if (newCamY >= layerHeights[0] - 270) {
            newCamY = layerRows[0] * TILE_SIZE - 270;
        }

        // Bounds actors 0 to 3 limit the left, top, right and bottom edges of the view, except in
        // cutscenes whose focus is in action 6.
        if (!cutsceneActive || focusActor != null && focusActor.action != 6) {
            if (Actor.bounds[2] != null && newCamX >= (Actor.bounds[2].posX >> 8) - 240) {
                newCamX = (Actor.bounds[2].posX >> 8) - 240;
                triggerActive = true;
            }
            if (Actor.bounds[0] != null && newCamX <= Actor.bounds[0].posX >> 8) {
                newCamX = Actor.bounds[0].posX >> 8;
            }
            if (Actor.bounds[3] != null && newCamY >= (Actor.bounds[3].posY >> 8) - 270) {
                newCamY = (Actor.bounds[3].posY >> 8) - 270;
            }
            if (Actor.bounds[1] != null && newCamY <= Actor.bounds[1].posY >> 8) {
                newCamY = Actor.bounds[1].posY >> 8;
            }
        }

        // Cutscenes snap. With animate, the speed is (distance + previous speed) / 4, capped at 30
        // px per frame horizontally; a distance of 80 with speed 0 moves 20 px.
        if (cutsceneActive) {
            cameraTargetX = newCamX;
            cameraTargetY = newCamY;
        } else if (animate) {
            cameraSpeedX = newCamX - cameraTargetX + cameraSpeedX;
            cameraSpeedY = newCamY - cameraTargetY + cameraSpeedY;
            cameraSpeedX /= 4;
            cameraSpeedY /= 4;
            if (!cutsceneActive) {
                if (cameraSpeedX < -30) cameraSpeedX = -30;
                if (cameraSpeedX > 30) cameraSpeedX = 30;
            } else {
                if (cameraSpeedX < -20000) cameraSpeedX = -20000;
                if (cameraSpeedX > 20000) cameraSpeedX = 20000;
            }
            if (!autoPan) {
                cameraTargetX += cameraSpeedX;
            }
            cameraTargetY += cameraSpeedY;
        } else {
            if (!autoPan) {
                cameraTargetX = newCamX;
            }
            cameraTargetY = newCamY;
            cameraSpeedX = 0;
            cameraSpeedY = 0;
        }

        if (autoPan) {
            // Auto pan moves 3 px per frame until the view reaches scrollMinX or the level's end,
            // then records the stop in panStopX.
            if (cameraTargetX + 240 < layerCols[0] * TILE_SIZE - 1) {
                if (scrollMinX != 0) {
                    if (cameraTargetX + 240 < scrollMinX) {
                        cameraTargetX += 3;
                    } else {
                        autoPan = false;
                        panStopX = cameraTargetX;
                    }
                } else {
                    cameraTargetX += 3;
                }
            } else {
                autoPan = false;
                panStopX = cameraTargetX;
            }
        }

        if (cameraTargetY + 135 < minCenterY) {
            cameraTargetY = minCenterY - 135;
            minCenterY = 0;
        }
        if (cameraTargetY + 135 > maxCenterY) {
            cameraTargetY = maxCenterY - 135;
            maxCenterY = Integer.MAX_VALUE;
        }
        if (cameraTargetX + 120 < minCenterX) {
            cameraTargetX = minCenterX - 120;
            minCenterX = 0;
        }
        if (cameraTargetX + 120 > maxCenterX) {
            cameraTargetX = maxCenterX - 120;
            maxCenterX = Integer.MAX_VALUE;
        }

        if (shakeActive) {
            // The offset flips sign every frame. It is still applied on the frame where shakeCounter
            // drops below zero, so shakeCounter 3 gives four shaken frames. shakeOffset must be non-zero
            // for any visible movement.
            shakeActive = --shakeCounter >= 0;
            shakeOffset = -shakeOffset;
            cameraTargetY += shakeOffset;
        }

        // In a locked arena the view stays between the locks, the player is held inside them, and
        // the view is raised by 10 px.
        if (scrollLockLeft != -1 && scrollLockRight != -1) {
            if (cameraTargetX <= scrollLockLeft) cameraTargetX = scrollLockLeft;
            if (cameraTargetX + 240 >= scrollLockRight) cameraTargetX = prevCameraTargetX;
            if (Actor.player.posX >> 8 <= scrollLockLeft) Actor.player.posX = scrollLockLeft << 8;
            if (Actor.player.posX >> 8 >= scrollLockRight) Actor.player.posX = scrollLockRight << 8;
            cameraTargetY -= 10;
        }

        prevCameraTargetX = cameraTargetX;
        // viewRect is the 240x270 play area in world pixels, which updateWorld tests for
        // activation.
        viewRect[0] = (short) cameraTargetX;
        viewRect[1] = (short) cameraTargetY;
        viewRect[2] = (short) (cameraTargetX + 240);
        viewRect[3] = (short) (cameraTargetY + 270);
        cameraX = cameraTargetX + 120;
        cameraY = cameraTargetY + 135;
        focusModeX = 0;
        focusModeY = 0;
        fixedFocusX = -1;
        fixedFocusY = -1;

        if (panStopX != 0) {
            if (cameraTargetX <= panStopX) {
                cameraTargetX = panStopX;
            }
        }
    }

    private static void startScene() {
        // Clears every active actor's scene slot before the cast of the new scene is assigned.
        for (int j = activeTail; j >= 0; j = nextLink[j]) {
            actors[j].sceneSlot = -1;
        }

        sceneStep = 0;
        sceneTimer = 0;
        // sceneCastCounts holds the number of cast members for each scene. Step 0 is the setup pass;
        // the script then continues from step 1 with the timer at 3.
        for (int i = 0; i < sceneCastCounts[sceneIndex]; ++i) {
            // getActor activates cast members that are not yet active.
            Actor a = getActor(sceneCastIds[sceneIndex][i]);
            a.sceneSlot = i;
            a.sceneFrame = 0;
            a.stateFlags = 0;
            if (a == Actor.player) {
                Actor.player.setState(0);
            }
            a.updateScripted();
        }
        sceneStep = 1;
        sceneTimer = 3;
        sceneRunning = true;
    }

    private static void endScene() {
        int id;
        for (int i = 0; i < sceneCastCounts[sceneIndex]; ++i) {
            id = sceneCastIds[sceneIndex][i];
            Actor a = getActor(id);
            if (a == Actor.player) {
                // The player ends at the last record of its track: bytes 3 and 4 hold x, 5 and 6
                // hold y, in pixels.
                byte[] data = sceneTracks[sceneIndex][i];
                int count = data.length / 8;
                int lastIdx = (count - 1) * 8;
                Actor.player.posX = makeShort(data[lastIdx + 3], data[lastIdx + 3 + 1]) << 8;
                Actor.player.posY = makeShort(data[lastIdx + 5], data[lastIdx + 5 + 1]) << 8;
                Actor.player.updateFlags |= 1;
            }
            a.sceneSlot = -1;
        }
        // When the trigger actor has no repeats left, the scene ends for good: the trigger is
        // deactivated and the camera follows its first linked actor.
        id = actorSlots[sceneTriggerId];
        if (actors[id].repeatCount == 0) {
            sceneIndex = -1;
            sceneStep = -1;
            if (id >= 0) {
                int followIdx = findActorIndex(actors[id].links[0]);
                deactivateActor(actors[id].shellIndex);
                if (followIdx != -1) {
                    focusActor = actors[followIdx];
                }
            }
            sceneTriggerId = -1;
            sceneRunning = false;
            cutsceneActive = false;
            dialogSpeaker = -1;
        }
    }

    private static void skipCutscene() {
        // Runs whole world updates within one frame until endScene marks the scene finished.
        while (sceneIndex >= 0 && sceneStep >= 0) {
            updateWorld();
        }
    }

    private static void releaseStage() {
        resetActors();
        cameraTargetX = 0;
        cameraTargetY = 0;
        Actor.bounds[0] = null;
        Actor.bounds[1] = null;
        Actor.bounds[2] = null;
        Actor.bounds[3] = null;
        Actor.player = null;
        Actor.partner = null;
        Actor.target = null;
        if (cursorImage != null) {
            cursorImage = null;
        }
        Actor.mount = null;
        Actor.focusTarget = null;
        Actor.effectActor = null;
        Actor.pendingActor = null;
        messageImage = null;
        buttonImages[0] = null;
        buttonImages[1] = null;
        buttonImages[2] = null;
        buttonImages[3] = null;
        tileSets[0] = null;
        tileSets[1] = null;
        tileSets[2] = null;

        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; ++i) {
                // Archive entries 0, 1 and 3 are kept across levels; every other entry is dropped.
                if (i != 0 && i != 1 && i != 3) {
                    tileImages[i] = null;
                    entities[i] = null;
                    if (sprites[i] != null) {
                        sprites[i].image = null;
                        sprites[i].entity = null;
                    }

                }
            }
        }
        if (layerTiles != null) {
            layerTiles = null;
        }

        sceneLengths = null;
        sceneCastCounts = null;
        sceneCastIds = null;
        sceneTracks = null;
        sceneIndex = -1;
        sceneStep = -1;
        sceneTriggerId = -1;
        sceneRunning = false;
        dialogHidden = true;
        lastCharWasDigit = true;
        dialogLine = -1;
        dialogLastLine = -1;
        dialogActive = false;
        Actor.specialMode = false;
        headerFrames = headerDuration;
        lastEffect = -1;
        currentMusic = -1;
        // backdropGraphics must exist here, so ensureSceneBuffer has to have run first.
        backdropGraphics.setClip(0, 0, 240, 320);
        SpriteFrames.resetSlot(0, true);
        SpriteFrames.resetSlot(1, true);
        SpriteFrames.resetSlot(2, true);
        runGc();
    }

    private static void clearStageState() {
        // Drops the title images before a level load; loadTitleStep loads them again later.
        headerImage = null;
        numberImages = null;
        numberImages = new Image[7];
        frameImage = null;
        popupImage = null;
        Effects.sprite.image = null;
        sprites[3].image = null;
    }

    private static void initLevelState() {
        // Every slot starts at -1, so each level actor begins inactive and updateWorld activates
        // it by view.
        actorSlots = null;
        actorSlots = new short[actorCount];
        for (int i = 0; i < actorCount; ++i) {
            actorSlots[i] = -1;
        }
        resetCamera();
        clearScreenPending = true;
        frameCounter = 0;
    }

    private static void updateWorld() {
        // During a scripted scene, the frame's key releases are cleared unless 5 was released, or
        // select during a dialog.
        if (cutsceneActive || dialogActive) {
            if (sceneRunning) {
                if (!isKeyReleased(16) && (!dialogActive || !isKeyReleased(1048576))) {
                    clearReleasedKeys();
                }
            }
        }

        // While a dialog is open, the releases are cleared unless select, a soft key or 5
        // (1245200) is among them.
        if (!isKeyReleased(1245200) && dialogLine != -1) {
            clearReleasedKeys();
        }

        // The successor is saved before the update because an actor can deactivate itself during
        // update(), and deactivateActor rewrites its nextLink entry to the free-list head;
        // reading nextLink[j] afterwards would walk the free list instead.
        for (int j = activeTail; j >= 0; j = nextActive) {
            nextActive = nextLink[j];
            Actor a = actors[j];
            if (cutsceneActive && a.sceneSlot >= 0) {
                a.updateScripted();
            } else {
                if (a.spriteIndex == 6 && cutsceneActive) {

                } else if ((a.statusFlags & 2) == 0) {
                    // gameMode 0 updates every actor. Modes 1 to 4 update only the player and a
                    // few effects or special actors. Mode 5 updates nothing.
                    if (Actor.gameMode != 0 && Actor.gameMode <= 4) {
                        if (Actor.gameMode == 4) {
                            if (a == Actor.player || a.spriteIndex == 30 && (a.action == 21 || a.action == 22)) {
                                a.update();
                            }
                        } else {
                            if (Actor.gameMode <= 2 && !a.tallied && a.spriteIndex >= 9 && a.spriteIndex <= 24 && a.kind != 0
                                    && a.kind != 98 && a.kind != 97 && a.kind != 7) {
                                a.tallied = a.shouldTally();
                                if (a.tallied) {
                                    Actor.tallyCount++;
                                }
                            }
                            if (a == Actor.player && (Actor.player.stateFlags & 64) == 0 || a.spriteIndex == 5 || a == Actor.mount) {
                                a.update();
                            }
                            if (a.spriteIndex == 30 && a.action >= 18 && a.action <= 28) {
                                a.update();
                            }
                            if (a.spriteIndex == 6 && a.action != 3) {
                                a.update();
                            }
                            if (Actor.gameMode == 3 && (a.spriteIndex == 30 && a.action >= 6 && a.action <= 8 || a.alwaysActive
                                    || a.spriteIndex == 29)) {
                                a.update();
                            }
                        }
                    } else if (Actor.gameMode != 5) {
                        a.update();
                    }
                }
            }
        }

        if (Actor.gameMode == 0 || Actor.gameMode == 3) {
            Effects.update();
        }

        // Scenes advance one step and three timer ticks per frame.
        if (sceneIndex >= 0) {
            if (sceneStep < 0) {
                startScene();
            } else {
                sceneTimer += 3;
                ++sceneStep;
                if (sceneStep >= sceneLengths[sceneIndex]) {
                    // Scene 5 of level 9 opens the crawl as it ends.
                    if (currentLevel == 9 && sceneIndex == 5) {
                        setGameState(250);
                    }
                    endScene();
                }
            }
        }


        for (int i = 0; i < actorCount; ++i) {
            int flags = levelActorFlags[i];
            short rSlot;
            if ((rSlot = actorSlots[i]) < 0) {
                // An inactive slot is activated when bit 16 is set or its rect is in view, unless
                // bit 4 or bit 1024 is set. dialogSpeaker forces activation unless bit 1024 is set.
                if ((!cutsceneActive && (flags & 16) != 0 || !cutsceneActive && intersects(viewRect, getRect(i, Actor.rectBuffer)))
                        && (flags & 4) == 0 && (flags & 1024) == 0 || dialogSpeaker == i && (flags & 1024) == 0) {
                    activateActor(i, false);
                }
            } else if (!cutsceneActive && dialogLine == -1 && (flags & 16) == 0
                    && !intersects(viewRect, getRect(i, Actor.rectBuffer)) && (flags & 32) == 0 && (flags & 2048) == 0) {
                Actor a;
                if ((a = deactivateActor(rSlot)) != null) {
                    a.onDeactivated();
                }
            }
        }


        // The camera holds still in modes 1, 2 and 4 or while frozen. After a load or a screenCleared mark
        // it snaps into place instead of easing.
        if (Actor.gameMode != 0 && Actor.gameMode <= 2 || Actor.gameMode == 4
                || Actor.cameraFrozen && !cutsceneActive && !dialogActive) {
            screenCleared = false;
        } else if (!screenCleared && !clearScreenPending) {
            updateCamera(true);
        } else {
            updateCamera(false);
            screenCleared = false;
        }


        // The area map records where the player has been.
        if (Actor.player != null) {
            TileMap.maps[currentLevel].update();
        }
    }

    // ========== Overlay Effects ==========

    static void triggerShake(int type) {
        if (type != 0) {
            // Type 0 shakes for 1 step and type 1 for 3. Any other type only sets shakeCounter and
            // does not start a shake.
            if (type != 1) {
                shakeCounter = 3;
                return;
            }
            shakeCounter = 3;
        } else {
            shakeCounter = 1;
        }
        shakeActive = true;
    }

    static void startFlash() {
        flashActive = true;
        flashTimer = 1;
    }

    static void startStrobe() {
        strobeActive = true;
        strobeFrame = 19;
    }

    private static void clearScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    static void startSpotlights() {
        spotlightActive = true;
        spotlightFrame = 21;
    }

    private static void drawSkyBands() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1186117);
        graphics.fillRect(0, 50, 240, 270);
        graphics.setColor(1976390);
        graphics.fillRect(0, 78, 240, 204);
        graphics.setColor(2372233);
        graphics.fillRect(0, 98, 240, 165);
        graphics.setColor(3096220);
        graphics.fillRect(0, 130, 240, 77);
        graphics.setColor(3490739);
        graphics.fillRect(0, 145, 240, 49);
        graphics.setColor(4344764);
        graphics.fillRect(0, 158, 240, 22);
    }

    static void startCurtain() {
        curtainForced = true;
        curtainTimer = 35;
    }

    private static void clearLowerScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 50, 240, 270);
    }

    static void startBlackout() {
        hintActive = true;
        hintTimer = 3;
    }

    static void startCombatEffect() {
        combatEffectActive = true;
        combatEffectFrame = 22;
    }

    private static void drawFlashFrame(int frame) {
        graphics.setClip(0, 0, 240, 320);

        if (frame >= 8) {
            // Frames 8 and above alternate white and a paler colour every frame; below 8, frames 2
            // and 3 are the paler one.
            if (frame % 2 == 0) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(15264096);
            }
        } else {
            if (frame < 4 && frame >= 2) {
                graphics.setColor(15264096);
            } else {
                graphics.setColor(16777215);
            }
        }

        graphics.fillRect(0, 50, 240, 270);
    }

    private static void drawSpotlights(int frame) {
        graphics.setClip(0, 0, 240, 320);
        int type = 0;
        // Layer 1 is drawn only on frame 2; the four copies are mirrored into the corners.
        if (frame - 2 == 0) type = 1;
        sprites[50].drawFrame(type, 0, 69, 109, false, false, 0, -1, 0);
        sprites[50].drawFrame(type, 0, 171, 109, true, false, 0, -1, 0);
        sprites[50].drawFrame(type, 0, 69, 211, false, true, 0, -1, 0);
        sprites[50].drawFrame(type, 0, 171, 211, true, true, 0, -1, 0);
    }

    static void startHitFlash() {
        Actor.player.setState(32);
        // gameMode 4 limits updates to the player and a few effects while the alarm runs.
        Actor.gameMode = 4;
        alarmActive = true;
        alarmTimer = 20;
        if (shakeActive) shakeActive = false;
    }

    private static void drawCombatEffect(int frame) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(11877120);
        graphics.fillRect(0, 0, 240, 320);
        if (Actor.player.action == 27) {
            if (Actor.player.chargeLevel > 2) {
                if (!Actor.player.chargeDone) {
                    graphics.setColor(13594368);
                    // 13 wedges of 15 degrees, 28 degrees apart, turning 5 degrees per frame
                    // around the player.
                    for (int i = 0; i < 13; ++i) {
                        graphics.fillArc((Actor.player.posX >> 8) - cameraTargetX - 320, (Actor.collisionBox[3] + Actor.collisionBox[1] >> 1) - cameraTargetY - 320 - 10, 640, 640, i * 28 + frame * 5, 15);
                    }
                }
            }
        }
    }

    private static void showStatusIcon() {
        statusIconVisible = true;
    }

    private static void drawFadeOverlay(int level) {
        // level 10 gives alpha 200; above 15 the event screen 260 opens with its effect actor.
        int alpha = level * 20;
        if (alpha > 255) alpha = 255;
        if (level > 15) {
            setGameState(260);
            Actor.effectActor = Actor.spawnEffect(30, 31, 30720, 56832, true);
        }
        graphics.setClip(0, 0, 240, 320);
        drawRgbRect((alpha << 24) | (35 << 16) | (35 << 8) | 35, 0, 0, 240, 320, false);
    }

    private static void showPopup() {
        popupShown = true;
        // This only ever sets popupOpening, never clears it.
        if (!popupOpening) {
            popupOpening = !popupOpening;
        }
        popupHoldTimer = 20;
    }

    static int showCountMessage(int count) {
        showPopup();
        if (count <= 0) {
            return 0;
        }
        String text = new StringBuffer().append("").append(count).toString();
        // meterValue grows 8 per digit up to 50 + 8 * digits. For 123 it goes 58, 66, 74 and
        // returns 74.
        for (int i = 1; i <= text.length(); ++i) {
            if (meterValue < 50 + text.length() * 8) {
                meterValue += 8;
            }
        }
        return meterValue;
    }



    // ---- Frame loop, keys, file readers and level container ----

    // Key bit masks: held keys, keys released since the last frame, and the released keys that
    // the current frame tests.
    static int keysHeld;
    static int keysPending;
    static int keysReleased;
    // The level file's chunk sizes, read by openResource.
    static int[] chunkSizes;

    /**
     * One repaint and frame per frameDelay ms, until the exit prompt sets exitRequested.
     */
    public final void run() {
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            // Play time (saved with the slot, shown in the slot list and on the status tab) runs
            // while a level plays.
            if (currentScreen == 15) {
                // Play time counts only while a level is being played.
                playTime += (int) (now - lastFrameTime);
            }
            lastFrameTime = now;
            repaint();
            serviceRepaints();
            // The work time is subtracted, so frames start every frameDelay ms when the work fits;
            // at least 1 ms is always slept.
            long wait = frameDelay - (System.currentTimeMillis() - lastFrameTime);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException ex) {
            }
        }
        exitApp();
    }

    // Maps a key code to its bit: arrows and 2/4/6/8 to 1 up, 2 down, 4 left, 8 right, 5 to 16
    // (fire), the soft keys to 65536 and 131072, select to 1048576, and the other keys 0, 1, 3, 7,
    // 9, * and # to 32, 64, 256, 2048, 8192, 16384 and 32768.
    private static int keyMask(int keyCode) {
        switch (keyCode) {
            case -1: case 50: return 1;
            case -2: case 56: return 2;
            case -3: case 52: return 4;
            case -4: case 54: return 8;
            case 53: return 16;
            case 48: return 32;
            case 49: return 64;
            case 51: return 256;
            case 55: return 2048;
            case 57: return 8192;
            case 42: return 16384;
            case 35: return 32768;
            case -6: return 65536;
            case -7: return 131072;
            case -5: return 1048576;
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        keysHeld |= keyMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyMask(keyCode);
        // A release clears the held bit and queues it for updateKeys, so a press and release
        // between two frames still counts once.
        keysHeld &= ~mask;
        keysPending |= mask;
    }

    static void updateKeys() {
        keysReleased = keysPending;
        keysPending = 0;
    }

    static boolean isKeyReleased(int mask) {
        return (keysReleased & mask) != 0;
    }

    static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    static boolean anyKeyPressed() {
        // The low 21 bits cover every key keyMask can return.
        return (keysReleased & 2097151) != 0;
    }

    static void resetInput() {
        keysHeld = 0;
        keysPending = 0;
        keysReleased = 0;
    }

    // The frame's released keys are used up, so later tests in this frame see none.
    static void clearReleasedKeys() {
        keysReleased = 0;
    }

    // Leaving an event screen drops its flags and its actor.
    static void clearEvent() {
        sceneRunning = false;
        cutsceneActive = false;
        dialogActive = false;
        Actor.effectActor = null;
    }

    // Advances the scene and ending progress that screen 31 and the fades compare with
    // endingLength.
    static void updateScript() {
        endingProgress++;
    }

    static boolean isLoadingDone() {
        return bgImage != null;
    }

    static void loadResources() {
        allocActors();
    }

    // The 240x320 buffer the world's blocks are drawn into; loadCoreSprites loads the boot images.
    static void loadBackgroundBlocks() {
        ensureSceneBuffer();
    }

    // The area maps of the levels ("/smap.bin"); the item counts are set by the static block and
    // resetState.
    static void initTables() throws Exception {
        TileMap.loadAll();
    }

    /**
     * The world at the camera, then the active actors, then the overlay painters.
     */
    static void renderWorld(Graphics g) {
        drawWorld(cameraTargetX, cameraTargetY);
        // drawWorld leaves the clip on its last tile.
        g.setClip(0, 0, 240, 320);
        // Actors draw from the newest activated to the oldest.
        for (int i = activeTail; i >= 0; i = nextLink[i]) {
            actors[i].draw();
        }
        if (strobeActive) {
            drawFlashFrame(--strobeFrame);
            strobeActive = strobeFrame > 0;
        }
        if (spotlightActive) {
            drawSpotlights(--spotlightFrame);
            spotlightActive = spotlightFrame > 0;
        }
        if (curtainForced && --curtainTimer <= 0) {
            curtainForced = false;
        }
        if (combatEffectActive) {
            drawCombatEffect(--combatEffectFrame);
            combatEffectActive = combatEffectFrame > 0;
        }
        g.setClip(0, 0, 240, 320);
    }

    static void endTransition() {
        letterboxClosing = true;
    }

    static void setFadeRequested(boolean requested) {
        fadeOut = requested;
    }

    // Darkens the view in proportion to progress out of length; full covers the whole screen,
    // otherwise the world below the HUD, rows 50 to 319.
    static void applyFade(int progress, int length, int mode, boolean full) {
        // Black at 255 * progress / length; 25 of 50 gives 127.
        int alpha = length > 0 ? 255 * progress / length : 255;
        drawRgbRect(alpha << 24, 0, full ? 0 : 50, 240, full ? 320 : 270, false);
    }

    // The popup slides in from the left in steps 0 to 3.
    static void drawPopupBox(int step) {
        // x runs from -50 at step 0 to 40 at step 3.
        drawFramedBox(step * 30 - 50, 52, 100, 30, 75, 1);
    }

    static void drawLetterbox(int size) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, size);
        graphics.fillRect(0, 320 - size, 240, size);
    }

    static void drawStatusIcon(int status) {
        sprites[46].drawFrame(0, status, (Actor.player.posX >> 8) - cameraTargetX, (Actor.player.posY >> 8) - cameraTargetY - 40, false, false, 0, -1, 0);
    }

    static Actor spawnActor(int actorId) {
        return activateActor(actorId, false);
    }

    // Rects are left, top, right, bottom.
    static boolean intersects(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static short[] getRect(int actor, short[] rect) {
        // The rect starts 8 bytes into the actor's record, stored as left, top, right, bottom.
        int pos = actorRecordOffsets[actor] + 8;
        for (int i = 0; i < 4; i++) {
            rect[i] = (short) readShortAt(mapData, pos + i * 2);
        }
        return rect;
    }

    static int randomRange(int min, int max) {
        // Clearing the sign bit keeps the remainder non-negative; (0, 30) returns 0 to 30
        // inclusive.
        return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    static void runGc() {
        System.gc();
    }

    static int readSignedByte(DataInputStream in) throws IOException {
        return in.readByte();
    }

    static int readShort(DataInputStream in) throws IOException {
        return in.readShort();
    }

    static int readInt(DataInputStream in) throws IOException {
        return in.readInt();
    }

    static void readBytes(DataInputStream in, byte[] buffer, int offset, int length) throws IOException {
        in.readFully(buffer, offset, length);
    }

    static int readShortAt(byte[] data, int pos) {
        return makeShort(data[pos], data[pos + 1]);
    }

    static short makeShort(byte high, byte low) {
        // Big-endian: the high byte comes first.
        return (short) ((high & 255) << 8 | low & 255);
    }

    static void copyBytes(byte[] source, int pos, byte[] target) {
        System.arraycopy(source, pos, target, 0, target.length);
    }

    /**
     * A level file is a byte chunk count, one int size per chunk, then the chunks. Returns the
     * stream at the start of the given chunk.
     */
    static DataInputStream openResource(String name, int chunk) throws IOException {
        DataInputStream in = new DataInputStream(name.getClass().getResourceAsStream(name));
        chunkSizes = new int[in.readByte()];
        for (int i = 0; i < chunkSizes.length; i++) {
            chunkSizes[i] = in.readInt();
        }
        for (int i = 0; i < chunk; i++) {
            in.skipBytes(chunkSizes[i]);
        }
        return in;
    }

    static int getChunkSize(int chunk) {
        return chunkSizes[chunk];
    }

    // Chunks 1 (actors) and 2 (scenes) of the level, read into mapData for loadIndex.
    static void loadChunk(int level) throws IOException {
        DataInputStream in = openResource(new StringBuffer().append("/l").append(level).toString(), 1);
        // Chunks 1 and 2 are read together, since they sit next to each other in the file.
        mapData = new byte[getChunkSize(1) + getChunkSize(2)];
        in.readFully(mapData);
        in.close();
    }

    /**
     * Actors: a short count, then per actor an int of flags, a short kind, a short action and a
     * rect left, top, right, bottom in pixels (16 bytes). Scenes: a short count, then per scene a
     * short step count, a byte cast count, and per cast member a short actor id, a short track
     * length and the track's 8-byte records.
     */
    static void loadIndex() {
        actorCount = readShortAt(mapData, 0);
        levelActorFlags = new int[actorCount];
        actorRecordOffsets = new short[actorCount];
        int pos = 2;
        for (int i = 0; i < actorCount; i++) {
            actorRecordOffsets[i] = (short) pos;
            // The flag word is read as two shorts, high half first.
            levelActorFlags[i] = readShortAt(mapData, pos) << 16 | readShortAt(mapData, pos + 2) & 65535;
            pos += 16;
        }
        sceneCount = readShortAt(mapData, pos);
        pos += 2;
        sceneLengths = new short[sceneCount];
        sceneCastCounts = new byte[sceneCount];
        sceneCastIds = new short[sceneCount][];
        sceneTracks = new byte[sceneCount][][];
        for (int i = 0; i < sceneCount; i++) {
            sceneLengths[i] = (short) readShortAt(mapData, pos);
            sceneCastCounts[i] = mapData[pos + 2];
            pos += 3;
            sceneCastIds[i] = new short[sceneCastCounts[i]];
            sceneTracks[i] = new byte[sceneCastCounts[i]][];
            for (int j = 0; j < sceneCastCounts[i]; j++) {
                sceneCastIds[i][j] = (short) readShortAt(mapData, pos);
                sceneTracks[i][j] = new byte[readShortAt(mapData, pos + 2)];
                copyBytes(mapData, pos + 4, sceneTracks[i][j]);
                pos += 4 + sceneTracks[i][j].length;
            }
        }
    }

    static boolean pointInRect(int left, int top, int right, int bottom, int x, int y) {
        // Left and top are inside the rect; right and bottom are outside.
        return x >= left && x < right && y >= top && y < bottom;
    }

    // rect is left, top, width, height.
    static boolean rectContains(short[] rect, int x, int y) {
        return pointInRect(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3], x, y);
    }
}
