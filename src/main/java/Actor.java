/**
 * A game object: the shells of GameCanvas.actors (level actors, effects, the player) and the
 * free-standing helper actors of the menus and the HUD. Positions are 8.8 fixed point: in world
 * coordinates for pool actors, in screen coordinates for the others and for pool actors on the
 * screen layer (16).
 */
public final class Actor {
    // ---------- Actors known to everyone ----------
    static Actor player;
    static Actor mount;
    static Actor partner;
    static Actor target;
    static Actor focusTarget;
    static Actor pendingActor;
    /** The event figure of screen 260. */
    static Actor effectActor;
    static Actor spawned;
    /** Camera stops: [0] left, [1] top, [2] right, [3] bottom. */
    static Actor[] bounds = new Actor[4];
    // Helper actors of the menus and the HUD, created lazily by their screens.
    static Actor mapMarker;
    static Actor menuActor;
    static Actor cursorActor;
    static Actor selector;
    static Actor buttonHints;
    static Actor dialogArrow;

    // ---------- Player progress ----------
    // The code holds no base values for the maxima; they start non-zero because the HUD bars
    // divide by them.
    static int maxHp = 100;
    static int maxMp = 100;
    static int hpUpgrades;
    static int mpUpgrades;
    /** 0-based player level. */
    static int level;
    static int powerLevel;
    static int gold;
    /** Experience, and the experience the next level needs. */
    static int coins;
    static int maxCoins = 100;
    static int experience;
    static int kills;
    static int combo;
    static int items;
    static int skills;
    static int scrolls;
    static int bonus;
    static int flags;
    /** Per-mille completion shown on the status tab. */
    static int savedValue;
    static short[] progressFlags = new short[100];
    /** Byte 0 of a save slot: 1 when it was saved from a game, 0 for a fresh game. */
    static int mode;
    /** Slot-used byte of save slots 1 to 3; 0 = empty. */
    static int savedRecord1;
    static int savedRecord2;
    static int savedRecord3;
    // Saved with the slot.
    static int scrollX;
    static int scrollY;
    static int statHealth;
    static int statMana;
    static byte flagBits;
    static int fadeLevel;
    static byte choiceIndex;
    static short itemCount;
    static int waitingInput;
    static short cancelIndex;

    // ---------- World state ----------
    static int phase;
    static int phaseTimer;
    static int startPhase;
    /** 0 everyone updates; 1-3 listed kinds only; 4 hit flash; 5 nothing updates. */
    static int gameMode;
    static int sceneType;
    static int actionState;
    static int lockState;
    static int popupValue;
    static int pendingDialog;
    static String pendingText;
    static int idleTimer;
    static int hitCount;
    static int checkpointX;
    static int checkpointY;
    static int savedAreaX;
    static int savedAreaY;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static boolean cameraFrozen;
    static boolean specialMode;
    static boolean fastForward;
    static int effectParam;
    static int speedLevel;
    static int tallyCount;
    static short[] rectBuffer = new short[4];
    static short[] collisionBox = new short[4];

    // ---------- Instance state ----------
    int posX;
    int posY;
    int prevX;
    int prevY;
    boolean prevFlag;
    int savedX;
    int savedY;
    boolean savedFlag;
    int homeX;
    int homeY;
    int areaX;
    int areaY;
    Sprite sprite;
    /** Archive entry of the sprite. */
    int animationId;
    int kind;
    int actorId;
    /** Slot in GameCanvas.actors, -1 for an actor outside the pool. */
    int shellIndex;
    int state;
    int action;
    /** The animation of the current action, to return to after a temporary one. */
    int baseAnimation;
    int animation;
    int animationStep;
    int animationTimer;
    /** True on the tick an animation completes a pass. */
    boolean animationFinished;
    /** False for an effect that ends after one pass of its animation. */
    boolean looping;
    boolean flipped;
    /** 16 is the screen layer. */
    int layer;
    int hp;
    int mp;
    int attack;
    int defense;
    int status;
    boolean isCrouching;
    int nextActorId;
    Object payload;
    int sceneSlot;
    int sceneFrame;
    int stateFlags;
    int statusFlags;
    int updateFlags;
    int repeatCount;
    short[] links = new short[1];
    boolean tallied;
    boolean alwaysActive;
    int blockedCount;
    int chargeLevel;
    boolean chargeDone;

    Actor() {
        reset();
    }

    /** Puts the shell back to its empty state. */
    void reset() {
        sprite = null;
        animationId = -1;
        kind = -1;
        actorId = -1;
        shellIndex = -1;
        state = -1;
        action = -1;
        baseAnimation = -1;
        animation = -1;
        animationStep = 0;
        animationTimer = 0;
        animationFinished = false;
        looping = true;
        flipped = false;
        layer = 0;
        posX = 0;
        posY = 0;
        prevX = 0;
        prevY = 0;
        prevFlag = false;
        hp = 0;
        mp = 0;
        status = 0;
        isCrouching = false;
        nextActorId = -1;
        sceneSlot = -1;
        sceneFrame = 0;
        stateFlags = 0;
        statusFlags = 0;
        updateFlags = 0;
        repeatCount = 0;
        links[0] = -1;
        tallied = false;
        alwaysActive = false;
        blockedCount = 0;
        chargeLevel = 0;
        chargeDone = false;
    }

    /**
     * Fills the shell for level actor id, or for an anonymous actor when id < 0. A level actor is
     * read from its record in GameCanvas.mapData (see GameCanvas.loadIndex): flags at +0, kind at
     * +4, action at +6 and its rect left, top, right, bottom at +8. It stands at the middle of the
     * rect's bottom edge, and its sprite is the archive entry whose id equals its kind.
     */
    boolean tryInit(short slot, int id) {
        reset();
        shellIndex = slot;
        actorId = id;
        state = 0;
        if (id < 0) {
            return true;
        }
        if (GameCanvas.tileIndices == null || id >= GameCanvas.tileIndices.length) {
            return false;
        }
        int pos = GameCanvas.tileIndices[id];
        kind = GameCanvas.readShortAt(GameCanvas.mapData, pos + 4);
        int firstAction = GameCanvas.readShortAt(GameCanvas.mapData, pos + 6);
        int left = GameCanvas.readShortAt(GameCanvas.mapData, pos + 8);
        int right = GameCanvas.readShortAt(GameCanvas.mapData, pos + 12);
        int bottom = GameCanvas.readShortAt(GameCanvas.mapData, pos + 14);
        posX = (left + right) / 2 << 8;
        posY = bottom << 8;
        // Flag 16 keeps the actor active wherever the view is.
        alwaysActive = (GameCanvas.dialogQueue[id] & 16) != 0;
        if (Sprite.ids != null) {
            for (int k = 0; k < Sprite.ids.length; k++) {
                if (Sprite.ids[k] == kind && GameCanvas.sprites[k] != null) {
                    animationId = k;
                    sprite = GameCanvas.sprites[k];
                    // The level loader fills entities[k] only; the sprite takes its bank here.
                    if (sprite.entity == null) {
                        sprite.entity = GameCanvas.entities[k];
                    }
                    break;
                }
            }
        }
        setAction(firstAction);
        return true;
    }

    /** Runs after a level actor was activated. Kind 0 is the player. */
    void onActivate() {
        if (kind == 0) {
            player = this;
            hp = maxHp;
            mp = maxMp;
        }
    }

    /** Runs after the view-based deactivation took the actor out of the active list. */
    void onDeactivated() {
        state = -1;
        sceneSlot = -1;
    }

    /** True while the shell is in GameCanvas's active list. */
    boolean isActive() {
        for (int i = GameCanvas.activeTail; i >= 0; i = GameCanvas.nextFree[i]) {
            if (GameCanvas.actors[i] == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Activates an anonymous pool actor on archive entry animationId, at x, y (8.8). On the
     * screen layer it stays until it is cleared; in the world it plays its animation once.
     */
    static Actor spawnEffect(int animationId, int action, int x, int y, boolean onScreen) {
        Actor a = GameCanvas.activateActor(-1, true);
        if (a == null) {
            return null;
        }
        a.animationId = animationId;
        a.sprite = GameCanvas.sprites[animationId];
        a.posX = x;
        a.posY = y;
        a.layer = onScreen ? 16 : 0;
        a.looping = onScreen;
        a.setAction(action);
        return a;
    }

    /** Spawns an effect at this actor's position moved by dx, dy (8.8; dx mirrors with it). */
    Actor spawn(int animationId, int action, boolean onScreen, int dx, int dy) {
        Actor a = spawnEffect(animationId, action, flipped ? posX - dx : posX + dx, posY + dy, onScreen);
        if (a != null) {
            a.flipped = flipped;
        }
        return a;
    }

    /** Keeps the player's hp and mp within the maxima after they changed. */
    static void refreshStats() {
        if (player == null) {
            return;
        }
        if (player.hp > maxHp) {
            player.hp = maxHp;
        }
        if (player.mp > maxMp) {
            player.mp = maxMp;
        }
    }

    void setState(int newState) {
        state = newState;
    }

    /** Back to the idle state. */
    void resetState() {
        setState(0);
    }

    /** The player declines to continue: action 42 is the game-over pose. */
    void giveUp() {
        hp = 0;
        setAction(42);
    }

    /** Starts action n, which plays animation n. */
    void setAction(int n) {
        action = n;
        baseAnimation = n;
        setAnimation(n, true);
    }

    void setAnimation(int n) {
        setAnimation(n, true);
    }

    /** Plays animation n from its first step; with restart false only if n is not playing yet. */
    void setAnimation(int n, boolean restart) {
        if (!restart && n == animation) {
            return;
        }
        animation = n;
        animationStep = 0;
        animationTimer = 0;
        animationFinished = false;
    }

    /** Counted in the tally while it stands in the view. */
    boolean shouldTally() {
        short[] view = GameCanvas.buttonStates;
        int x = posX >> 8;
        int y = posY >> 8;
        return x >= view[0] && x < view[2] && y >= view[1] && y < view[3];
    }

    /** Per-frame logic. */
    void update() {
        prevX = posX;
        prevY = posY;
        prevFlag = flipped;
        // An effect that plays once leaves the pool after its pass; updateWorld allows this.
        if (!looping && animationFinished && shellIndex >= 0 && isActive()) {
            GameCanvas.deactivateActor(shellIndex);
            state = -1;
            return;
        }
        // behaviour: see issue 6
    }

    /** Runs the actor's track of the current scene. */
    void updateScripted() {
        // behaviour: see issue 6
    }

    /** Advances the animation one tick and draws the actor. */
    void draw() {
        if (sprite == null) {
            return;
        }
        short[] steps = sprite.animation(animation);
        if (steps == null || steps.length < 2) {
            return;
        }
        if (animationStep * 2 >= steps.length) {
            animationStep = 0;
        }
        int frame = steps[animationStep * 2];
        animationFinished = false;
        animationTimer++;
        if (animationTimer >= steps[animationStep * 2 + 1]) {
            animationTimer = 0;
            animationStep++;
            if (animationStep * 2 >= steps.length) {
                animationStep = 0;
                animationFinished = true;
            }
        }
        int x = posX >> 8;
        int y = posY >> 8;
        if (shellIndex >= 0 && layer != 16) {
            // The world is drawn 50 px down the screen (GameCanvas.drawWorld).
            x -= GameCanvas.cameraTargetX;
            y += 50 - GameCanvas.cameraTargetY;
        }
        sprite.drawFrame(0, frame, x, y, flipped, false, 0, -1, 0);
    }
}
