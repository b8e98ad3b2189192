import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Single full-screen canvas that holds all game state in static fields, so every screen, the
 * loaders and the save code share one copy.
 */
public final class GameCanvas extends FullCanvas implements Runnable, GameListener {

    public static Graphics graphics;
    public static boolean needsRedraw;
    public static int fadeMode;

    public static int currentScreen2 = 0;
    static Sprite[] sprites;
    static Sprite background;
    static Sprite enemySprite;
    static short[] offsets;
    public static int frameCount;

    public static DataInputStream dataStream;
    public static int counter;

    static byte[] blockData;
    static Image[] images;
    static Entity[] tileLayers;
    static String[] labels;
    static String[] dialogs;
    static String[] adText;

    public static int stage = 1;
    public static byte difficulty = 1;
    public static int coins;
    public static int saveIndex;
    public static boolean clearBackground = true;
    public static boolean dirty;
    public static int lastSelection = -1;
    public static int baseY = 190;
    public static boolean fadeActive = false;

    public static int tickCount;
    public static int fadeSpeed = 15;

    static Image backgroundImage2;
    static int[] rgbBuffer;

    public static boolean flipped;
    public static int scrollX2;
    public static int scrollY;

    public static int bobOffset = 0;
    public static boolean bobDirection = false;

    public static int currentScreen;

    static int bitMask = 1;
    static final int[] bitMasks = {0, 1, 2, 4, 8, 16};

    public static int cursor;
    static boolean blinkOn;
    static int blinkTimer;
    static int helpFlagB;
    static int boxY;
    static int choiceA;
    static int cancelChoice;
    static int confirmMode;
    static int helpFlagA;
    static int[] itemCounts;
    static boolean initialized;
    static int cameraOffset;
    static int introShown;

    public static int adClicks;
    public static int bonusOne;
    public static int bonusCounter;
    public static int playerStat;
    public static int[] textBounds;

    static RecordStore recordStore;
    static byte[] gameSaveData;
    static byte[] recordExtra;

    public static int[] levelScores;
    public static int[] levelTimes;
    public static int[] levelStars;

    public static short lastAction;
    public static LoadTask loadTask;
    static boolean musicEnabled;
    static boolean jumpToPhase31;

    public static int currentMenu;
    static boolean dialogPending;
    static boolean fadeRequested;
    public static int fadeValue;
    public static int elapsedMillis;
    public static int frameDelayMs;


    // ---------- Save Data ----------

    protected static boolean openSaveStore() {
        // The return value only reports whether any record store call threw; it does not tell
        // whether saved data was actually loaded.
        boolean success;
        try {
            recordStore = RecordStore.openRecordStore("MK.sav", true);
            success = true;
            // Record IDs start at 1. Records 1 to 3 hold save slots chosen by saveIndex + 1, and
            // record 4 holds the settings block.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(gameSaveData, 0, gameSaveData.length);
                recordStore.addRecord(recordExtra, 0, recordExtra.length);
                recordStore.closeRecordStore();
            } else if (recordStore.getNumRecords() == 4) {
                // saveIndex must stay in 0 to 2. A value of 3 would select record 4 and read the
                // settings block as a game save.
                gameSaveData = recordStore.getRecord(saveIndex + 1);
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

    protected static boolean writeSaveStore() {
        boolean success;
        try {
            recordStore = RecordStore.openRecordStore("MK.sav", true);
            success = true;
            if (recordStore.getNumRecords() != 0) {
                // Overwrites the current slot and the settings record in place, so both records
                // must already exist.
                recordStore.setRecord(saveIndex + 1, gameSaveData, 0, gameSaveData.length);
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

    private static void updateTitleMenu() {
        drawSelectionList(9);
        drawTextBlock(labels[12], 0, 120, 148, 1, 1, 0, 0, false, 0xffc57c, false, true, 0x664136);
        if (currentScreen == 9) {
            // Polled once per frame while currentScreen is 9. The save prompt is redrawn until the
            // task reports done, and then play resumes in state 15.
            if (runLoadTask(1)) {
                setGameState(15);
                currentScreen = 0;
            }
        } else if (isKeyReleased(1114112)) {
            currentScreen = 9;
        } else if (isKeyReleased(131072)) {
            setGameState(15);
            currentScreen = 0;
        }
    }

    // ---------- Loading Tasks ----------

    private static void drawPrompt(int step) {
        // Resets the clip to the full 240x320 screen so a clip left by earlier drawing cannot cut
        // off the prompt.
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

    private static boolean runLoadTask(int mode) {
        if (loadTask == null) {
            if (mode == 1) {
                // Serialize with Actor.mode forced to 1, then restore a previous 0
                boolean wasMuted = false;
                if (Actor.mode != 0) {
                    wasMuted = true;
                }
                Actor.mode = 1;
                writeGameState();
                if (!wasMuted) {
                    Actor.mode = 0;
                }
            }
            loadTask = new LoadTask(1);
            loadTask.start();
        }
        // Once done, loadTask is cleared so the next call starts a fresh task rather than
        // returning true again at once.
        if (loadTask.done) {
            loadTask = null;
            return true;
        }
        drawPrompt(0);
        return false;
    }

    private static boolean runDataTask() {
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
            // Game state is decoded from gameSaveData only after the task reports done.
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
            // Exceptions are swallowed and true is always returned. A truncated record keeps the
            // fields read before the failure and leaves the rest unchanged.
            if (recordExtra != null && recordExtra.length > 0) {
                inputStream = new ByteArrayInputStream(recordExtra);
                DataInputStream reader;
                adClicks = (reader = new DataInputStream(inputStream)).readInt();
                bonusOne = reader.readInt();
                bonusCounter = reader.readInt();
                musicEnabled = reader.readBoolean();
                jumpToPhase31 = reader.readBoolean();
                reader.close();
                // When this flag is set, it replaces bitMask with 31 no matter what the game save
                // holds.
                if (jumpToPhase31) {
                    bitMask = 31;
                }
            } else {
                musicEnabled = false;
                jumpToPhase31 = false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    private static boolean readGameState() {
        ByteArrayInputStream inputStream = null;
        try {
            // Field order and widths must match writeGameState exactly. Any insert, removal or
            // type change shifts every later field. A short record keeps the fields read so far,
            // because exceptions are swallowed.
            if (gameSaveData != null && gameSaveData.length > 0) {
                inputStream = new ByteArrayInputStream(gameSaveData);
                DataInputStream reader;
                Actor.mode = (reader = new DataInputStream(inputStream)).readByte();
                stage = reader.readByte();
                // Time is stored in whole seconds. For example, 65432 ms is saved as 65 and comes
                // back as 65000 ms.
                elapsedMillis = reader.readInt() * 1000;
                dirty = reader.readBoolean();
                // readByte is signed, so the default of -1 round-trips unchanged.
                lastSelection = reader.readByte();
                // The saved focus position is restored into Actor.scrollX and Actor.scrollY, not
                // into a focus object.
                Actor.scrollX = reader.readInt();
                Actor.scrollY = reader.readInt();
                Actor.statHealth = reader.readInt();
                Actor.statMana = reader.readInt();
                Actor.flagBits = reader.readByte();
                Actor.fadeLevel = reader.readInt();
                Actor.choiceIndex = reader.readByte();
                Actor.itemCount = reader.readShort();
                Actor.waitingInput = reader.readInt();
                lastAction = reader.readShort();
                difficulty = reader.readByte();
                Actor.cancelIndex = reader.readShort();
                bitMask = reader.readInt();
                LoadTask.stageTimer = reader.readInt();
                for (int i = 0; i < 100; i++) {
                    Actor.actorFlags[i] = reader.readShort();
                }
                for (int i = 0; i < 10; i++) {
                    levelScores[i] = reader.readInt();
                }
                for (int i = 0; i < 10; i++) {
                    levelTimes[i] = reader.readInt();
                }
                for (int i = 0; i < 10; i++) {
                    levelStars[i] = reader.readInt();
                }
                for (int i = 0; i < 10; i++) {
                    // readFully needs each entry's data array to already have the length that was
                    // written, or all following fields are misaligned.
                    reader.readFully(AssetLoader.entries[i].data);
                }
                for (int i = 0; i < 10; i++) {
                    AssetLoader.entries[i].value = reader.readInt();
                }
                for (int i = 0; i < 7; i++) {
                    // Only the odd indices 1, 3, ..., 13 are persisted. Even indices keep their
                    // in-memory values.
                    itemCounts[i * 2 + 1] = reader.readByte();
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * With flush false, only the in-memory recordExtra is rebuilt. Nothing is written to the
     * store.
     */
    private static void writeSettings(boolean flush) {
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            DataOutputStream writer;
            (writer = new DataOutputStream(outputStream)).writeInt(adClicks);
            writer.writeInt(bonusOne);
            writer.writeInt(bonusCounter);
            writer.writeBoolean(musicEnabled);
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

    private static void writeGameState() {
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            DataOutputStream writer;
            (writer = new DataOutputStream(outputStream)).writeByte(Actor.mode);
            writer.writeByte(stage);
            writer.writeInt(elapsedMillis / 1000);
            writer.writeBoolean(dirty);
            writer.writeByte(lastSelection);
            writer.writeInt(Actor.focus.posX);
            writer.writeInt(Actor.focus.posY);
            writer.writeInt(Actor.statHealth);
            writer.writeInt(Actor.statMana);
            writer.writeByte(Actor.flagBits);
            writer.writeInt(Actor.fadeLevel);
            writer.writeByte(Actor.choiceIndex);
            writer.writeShort(Actor.itemCount);
            writer.writeInt(Actor.waitingInput);
            writer.writeShort(lastAction);
            writer.writeByte(difficulty);
            writer.writeShort(Actor.cancelIndex);
            writer.writeInt(bitMask);
            writer.writeInt(LoadTask.stageTimer);
            for (int i = 0; i < 100; i++) {
                writer.writeShort(Actor.actorFlags[i]);
            }
            for (int i = 0; i < 10; i++) {
                writer.writeInt(levelScores[i]);
            }
            for (int i = 0; i < 10; i++) {
                writer.writeInt(levelTimes[i]);
            }
            for (int i = 0; i < 10; i++) {
                writer.writeInt(levelStars[i]);
            }
            for (int i = 0; i < 10; i++) {
                writer.write(AssetLoader.entries[i].data);
            }
            for (int i = 0; i < 10; i++) {
                writer.writeInt(AssetLoader.entries[i].value);
            }
            for (int i = 0; i < 7; i++) {
                writer.writeByte(itemCounts[i * 2 + 1]);
            }
            writer.close();
            runGc();
            gameSaveData = outputStream.toByteArray();
            // Refreshes recordExtra in memory so a later writeSaveStore stores both blocks
            // together.
            writeSettings(false);
        } catch (Exception e) {
        }
    }

    // ---------- Game State Transitions ----------

    public static void setGameState(int newState) {
        // The previous state is kept in currentMenu before it is overwritten. Several checks below
        // depend on the old-state and new-state pair.
        currentMenu = currentScreen2;
        currentScreen2 = newState;
        frameDelayMs = 70;
        boolean isInGameTransition =
            currentMenu == 46 || currentMenu == 9 || currentMenu == 26
            || currentMenu == 260 || currentMenu == 31 || currentMenu == 250;
        if (isInGameTransition && currentScreen2 == 5) {
            Effects.fontSprites = sprites[3];
            Effects.fontSprites.subSprite = sprites[3].subSprite;
            introShown = 0;
            Effects.reset();
            Effects.active = true;
            sprites[0].subSprite = null;
            images[0] = null;
        }
        if ((currentMenu == 12 || currentMenu == 250) && currentScreen2 == 15) {
            Effects.reset();
            Actor.selectedSlot = null;
            Effects.active = false;
            Actor.speedLevel = 13;
            scrollX2 = 0;
            scrollY = 0;
            AssetLoader.loadLevel(stage);
            AssetLoader.tileRow = new short[4];
            AssetLoader.tileCol = new short[4];
        }
        if (newState == 12 || newState == 5 || newState == 6 || newState == 20) {
            cameraOffset = randomRange(0, 30);
        }
        if (newState == 4) {
            saveIndex = 0;
            currentScreen = 12;
        }
        if (newState == 2) {
            frameCount = 0;
        }
        // Coins reset unless entering states 22 to 27, or coming from 26 into anything other than
        // 15. States involving 16 override this further down.
        if ((newState < 22 || newState > 27) && (currentMenu != 26 || newState == 15)) {
            coins = 0;
        }
        if (newState == 250) {
            stopAllAudio();
            helpFlagB = 1;
        }
        if (newState == 15 && currentMenu == 250) {
            // Music restarts when leaving 250 into 15, except on stage 1 when bit 1024 of its
            // score is clear.
            if ((levelScores[stage] & 1024) != 0 || stage != 1) {
                playMusic(stage);
            }
        }
        if (newState == 15 && (currentMenu == 9 || (currentMenu >= 22 && currentMenu <= 27))) {
            runGc();
        }
        if (newState == 3) {
            initialized = false;
            helpFlagB = 0;
            fadeSpeed = 15;
            Actor.fastForward = false;
            fadeRequested = false;
            Actor.effectParam = 0;
        }
        if (newState == 16 && (dirty && lastSelection < lastAction)) {
            fadeSpeed = 1;
        }
        if (currentMenu == 16 || newState == 16) {
            // Uses stage - 1, but stage 0 maps to 0 so coins never go negative.
            if (stage != 0) {
                coins = stage - 1;
            } else {
                coins = stage;
            }
            Actor.fastForward = false;
            fadeRequested = false;
            Actor.effectParam = 0;
        }
        if (newState != 2 && newState != 15 && newState != 3
            && newState != 7 && newState != 16
            && newState != 250 && (newState != 9 || !dialogPending)) {
            fadeMode = 0;
        }
        if (newState == 15 || newState == 28 || newState == 35) {
            clearBackground = true;
        }
        if (newState == 25) {
            int[] layerPos = AssetLoader.locate(
                Actor.focus.labels >> 8, Actor.focus.anchorY >> 8);
            // The view scrolls only when the level is wider than 136. For example, with viewW 200
            // and the focus at 100, scrollX2 = 68 - 100 - 10 = -42, which is within the floor of
            // 136 - 200 = -64. A focus at 200 gives -142, which is clamped to -64.
            if (layerPos[0] >= 68 && 136 - AssetLoader.viewW < 0) {
                scrollX2 = 68 - layerPos[0] - 10;
                if (scrollX2 < 136 - AssetLoader.viewW) {
                    scrollX2 = 136 - AssetLoader.viewW;
                }
            } else {
                scrollX2 = 0;
            }
            // Same rule vertically, with a 76-high view and no extra offset.
            if (layerPos[1] >= 38 && 76 - AssetLoader.viewH < 0) {
                scrollY = 38 - layerPos[1];
                if (scrollY < 76 - AssetLoader.viewH) {
                    scrollY = 76 - AssetLoader.viewH;
                }
            } else {
                scrollY = 0;
            }
        }
        if (newState != 12) {
            cursor = 0;
        }
        if (newState == 28 && currentMenu != 3 && Actor.focus != null) {
            Actor.focus.savedX = Actor.focus.prevX;
            Actor.focus.savedFlag = Actor.focus.prevFlag;
            Actor.focus.savedY = Actor.focus.prevY;
        }
        // State 7 immediately chains into state 2. After the recursive call, currentScreen2 is 2
        // and currentMenu is 7, and the trailing resets run in both calls.
        if (newState == 7) {
            setGameState(2);
        }
        bobOffset = 0;
        bobDirection = false;
        fadeValue = 0;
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
        // Labels are read only once. On later calls the int after the count must be the byte
        // length of the label block so skip lands on the dialog count.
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
        // Dialogs are re-read on every call, unlike labels and ad text.
        dialogs = new String[dialogCount];
        for (int i = 0; i < dialogCount; i++) {
            dialogs[i] = reader.readUTF();
        }
        DataInputStream messageReader;
        int adCount = (messageReader = new DataInputStream(
            "".getClass().getResourceAsStream("/ms"))).readByte() - 2;
        if (adText == null) {
            adText = new String[adCount];
            for (int i = 0; i < adCount; i++) {
                adText[i] = messageReader.readUTF();
            }
        }
        LoadTask.infoLine1 = messageReader.readUTF();
        LoadTask.infoLine2 = messageReader.readUTF();
        messageReader.close();
    }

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
}
