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
    static int levelExp;
    static int nextLevelExp = 100;
    static int experience;
    static int kills;
    static int combo;
    static int items;
    static int skills;
    static int scrolls;
    static int bonus;
    static int flags;
    /** Per-mille completion shown on the status tab. */
    static int mapProgress;
    static short[] progressFlags = new short[100];
    /** Byte 0 of a save slot: 1 when it was saved from a game, 0 for a fresh game. */
    static int savedFromGame;
    /** Slot-used byte of save slots 1 to 3; 0 = empty. */
    static int savedRecord1;
    static int savedRecord2;
    static int savedRecord3;
    // Saved with the slot.
    static int savedPlayerX;
    static int savedPlayerY;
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
    boolean prevFlipped;
    int savedX;
    int savedY;
    boolean savedFlipped;
    int homeX;
    int homeY;
    int areaX;
    int areaY;
    Sprite sprite;
    /** Archive entry of the sprite. */
    int spriteIndex;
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
    /** Vertical speed (8.8), for the actors that fall. */
    int speedY;
    boolean onGround;

    Actor() {
        reset();
    }

    /** Puts the shell back to its empty state. */
    void reset() {
        sprite = null;
        spriteIndex = -1;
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
        prevFlipped = false;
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
        speedY = 0;
        onGround = false;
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
        if (GameCanvas.actorRecordOffsets == null || id >= GameCanvas.actorRecordOffsets.length) {
            return false;
        }
        int pos = GameCanvas.actorRecordOffsets[id];
        kind = GameCanvas.readShortAt(GameCanvas.mapData, pos + 4);
        int firstAction = GameCanvas.readShortAt(GameCanvas.mapData, pos + 6);
        int left = GameCanvas.readShortAt(GameCanvas.mapData, pos + 8);
        int right = GameCanvas.readShortAt(GameCanvas.mapData, pos + 12);
        int bottom = GameCanvas.readShortAt(GameCanvas.mapData, pos + 14);
        posX = (left + right) / 2 << 8;
        posY = bottom << 8;
        // Flag 16 keeps the actor active wherever the view is.
        alwaysActive = (GameCanvas.levelActorFlags[id] & 16) != 0;
        if (Sprite.ids != null) {
            for (int k = 0; k < Sprite.ids.length; k++) {
                if (Sprite.ids[k] == kind && GameCanvas.sprites[k] != null) {
                    spriteIndex = k;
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
            attack = 10 + level * 2;
            defense = level;
            // A continued save puts the player where it was saved, once.
            if (savedFromGame == 1) {
                posX = savedPlayerX;
                posY = savedPlayerY;
                savedFromGame = 0;
            }
            checkpointX = posX;
            checkpointY = posY;
            GameCanvas.focusActor = this;
            // The dialog that screen 31 leaves for the last level's return (267) opens at once.
            if (pendingDialog > 0) {
                openDialog(pendingDialog, pendingDialog);
                pendingDialog = 0;
            }
        } else if (kind == 13) {
            hp = 20;
            attack = 10;
        }
    }

    /** Runs after the view-based deactivation took the actor out of the active list. */
    void onDeactivated() {
        state = -1;
        sceneSlot = -1;
    }

    /** True while the shell is in GameCanvas's active list. */
    boolean isActive() {
        for (int i = GameCanvas.activeTail; i >= 0; i = GameCanvas.nextLink[i]) {
            if (GameCanvas.actors[i] == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Activates an anonymous pool actor on archive entry spriteIndex, at x, y (8.8). On the
     * screen layer it stays until it is cleared; in the world it plays its animation once.
     */
    static Actor spawnEffect(int spriteIndex, int action, int x, int y, boolean onScreen) {
        Actor a = GameCanvas.activateActor(-1, true);
        if (a == null) {
            return null;
        }
        a.spriteIndex = spriteIndex;
        a.sprite = GameCanvas.sprites[spriteIndex];
        a.posX = x;
        a.posY = y;
        a.layer = onScreen ? 16 : 0;
        a.looping = onScreen;
        a.setAction(action);
        return a;
    }

    /** Spawns an effect at this actor's position moved by dx, dy (8.8; dx mirrors with it). */
    Actor spawn(int spriteIndex, int action, boolean onScreen, int dx, int dy) {
        Actor a = spawnEffect(spriteIndex, action, flipped ? posX - dx : posX + dx, posY + dy, onScreen);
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
        short[] view = GameCanvas.viewRect;
        int x = posX >> 8;
        int y = posY >> 8;
        return x >= view[0] && x < view[2] && y >= view[1] && y < view[3];
    }

    /** Per-frame logic. */
    void update() {
        prevX = posX;
        prevY = posY;
        prevFlipped = flipped;
        // An effect that plays once leaves the pool after its pass; updateWorld allows this.
        if (!looping && animationFinished && shellIndex >= 0 && isActive()) {
            GameCanvas.deactivateActor(shellIndex);
            state = -1;
            return;
        }
        switch (kind) {
            case 0:
                updatePlayer();
                break;
            case 13:
                updateEnemy();
                break;
            case 48:
                if (player == null || player.state != 0 || !touches(player) || GameCanvas.cutsceneActive) {
                    break;
                }
                if (GameCanvas.sceneCount > 0 && (GameCanvas.levelActorFlags[actorId] & 4) == 0) {
                    // In a level with scenes the character starts scene 0 once, in the letterbox;
                    // the scene's end removes it (endScene). Back after the ending (31 sets
                    // endingReached) it starts the last, whose end is the credits (updateWorld).
                    GameCanvas.levelActorFlags[actorId] |= 4;
                    GameCanvas.sceneIndex = GameCanvas.endingReached ? GameCanvas.sceneCount - 1 : 0;
                    GameCanvas.sceneStep = -1;
                    GameCanvas.sceneTriggerId = actorId;
                    GameCanvas.cutsceneActive = true;
                    GameCanvas.letterboxActive = true;
                    GameCanvas.letterboxClosing = false;
                } else if (GameCanvas.isKeyReleased(1) && GameCanvas.dialogLine == -1) {
                    // Up talks: its dialog line is its first action, its event (33, 34 the
                    // shops) the third byte of its flags.
                    openDialog(action, action);
                    GameCanvas.dialogEvent = GameCanvas.levelActorFlags[actorId] >> 16 & 255;
                }
                break;
            case 34:
                // An item is picked up on contact: its gold shows in the HUD's popup.
                if (player != null && touches(player)) {
                    gold += 10;
                    popupValue = 10;
                    GameCanvas.showCountMessage(popupValue);
                    drop();
                }
                break;
            case 38:
                // Screen 31 (the ending) runs the world too, with the player still at the way out.
                if (player != null && player.state == 0 && touches(player) && GameCanvas.currentScreen == 15) {
                    exitLevel();
                }
                break;
        }
    }

    /** Runs the actor's track of the current scene: one 8-byte record a frame, x at 3, y at 5. */
    void updateScripted() {
        byte[] track = GameCanvas.sceneTracks[GameCanvas.sceneIndex][sceneSlot];
        int last = track.length / 8 - 1;
        int at = (sceneFrame < last ? sceneFrame : last) * 8;
        posX = GameCanvas.makeShort(track[at + 3], track[at + 4]) << 8;
        posY = GameCanvas.makeShort(track[at + 5], track[at + 6]) << 8;
        sceneFrame++;
    }

    /** The player: keys, 8.8 movement under gravity on the solid cells of layer 2. */
    private void updatePlayer() {
        if (state == 32) {
            // Hurt: the hit flash holds the world still while it counts down.
            if (--GameCanvas.alarmTimer <= 0) {
                GameCanvas.alarmActive = false;
                gameMode = 0;
                setState(0);
            }
            fall();
            return;
        }
        if (state == 30) {
            // Back from screen 35: a given-up player leaves the level, a continued one stands at
            // the checkpoint with full hp.
            if (action == 42) {
                GameCanvas.setGameState(6);
            } else {
                posX = homeX;
                posY = homeY;
                speedY = 0;
                hp = maxHp;
                setState(0);
            }
            return;
        }
        if (hp <= 0) {
            setState(30);
            GameCanvas.setGameState(35);
            return;
        }
        if (GameCanvas.dialogLine != -1 || GameCanvas.cutsceneActive || GameCanvas.currentScreen != 15) {
            return;
        }
        if (GameCanvas.letterboxActive && !GameCanvas.letterboxClosing) {
            GameCanvas.endTransition();
        }
        isCrouching = onGround && GameCanvas.isKeyHeld(2);
        int step = 0;
        if (!isCrouching && GameCanvas.isKeyHeld(4)) {
            step = -512;
            flipped = true;
        } else if (!isCrouching && GameCanvas.isKeyHeld(8)) {
            step = 512;
            flipped = false;
        }
        // Stopped by a solid cell at the body's edge, at the feet and at the head.
        int edge = (posX + step >> 8) + (step < 0 ? -6 : 6);
        if (step != 0 && !solid(edge, (posY >> 8) - 1) && !solid(edge, (posY >> 8) - 24)) {
            posX += step;
        }
        if (onGround && GameCanvas.isKeyReleased(1) && !touchesKind(48)) {
            speedY = -1792;
        }
        fall();
        if (GameCanvas.isKeyReleased(16)) {
            setAction(4);
            attackFront();
        } else if (action != 4 || animationFinished) {
            int pose = !onGround ? 2 : isCrouching ? 3 : step != 0 ? 1 : 0;
            if (action != pose) {
                setAction(pose);
            }
        }
    }

    /** Gravity: lands on the top of a solid cell and bumps its head under one. */
    private void fall() {
        speedY += 128;
        if (speedY > 2048) {
            speedY = 2048;
        }
        int x = posX >> 8;
        int y = posY + speedY >> 8;
        onGround = false;
        if (speedY >= 0 && solid(x, y)) {
            posY = (y >> 4 << 4) << 8;
            speedY = 0;
            onGround = true;
        } else if (speedY < 0 && solid(x, y - 24)) {
            speedY = 0;
        } else {
            posY += speedY;
        }
    }

    /** Hits the enemies within 32 px in front; a defeated one is counted and leaves for good. */
    private void attackFront() {
        for (int i = GameCanvas.activeTail; i >= 0; i = GameCanvas.nextLink[i]) {
            Actor a = GameCanvas.actors[i];
            int dx = a.posX - posX >> 8;
            if (a.kind == 13 && a.hp > 0 && (flipped ? -dx : dx) >= 0 && (flipped ? -dx : dx) < 32
                    && Math.abs(a.posY - posY >> 8) < 24) {
                a.hp -= attack;
                if (a.hp <= 0) {
                    kills++;
                    levelExp += 10;
                    if (levelExp >= nextLevelExp) {
                        levelExp -= nextLevelExp;
                        level++;
                    }
                    a.drop();
                }
            }
        }
    }

    /** An enemy walks at the player when it is near and hurts it on contact. */
    private void updateEnemy() {
        if (player == null) {
            return;
        }
        int dx = player.posX - posX >> 8;
        if (dx != 0 && Math.abs(dx) < 160) {
            flipped = dx < 0;
            int edge = (posX >> 8) + (flipped ? -9 : 9);
            if (!solid(edge, (posY >> 8) - 1)) {
                posX += flipped ? -128 : 128;
            }
        }
        if (player.state == 0 && touches(player)) {
            player.hp -= attack - player.defense > 0 ? attack - player.defense : 1;
            if (player.hp < 0) {
                player.hp = 0;
            }
            GameCanvas.startHitFlash();
            // Knocked back 16 px unless a wall is there.
            int back = (player.posX >> 8) + (flipped ? -22 : 22);
            if (!solid(back, (player.posY >> 8) - 1)) {
                player.posX += flipped ? -4096 : 4096;
            }
        }
    }

    /** Within 16 px across and 24 px up or down of a. */
    private boolean touches(Actor a) {
        return Math.abs(a.posX - posX >> 8) < 16 && Math.abs(a.posY - posY >> 8) < 24;
    }

    private boolean touchesKind(int k) {
        for (int i = GameCanvas.activeTail; i >= 0; i = GameCanvas.nextLink[i]) {
            if (GameCanvas.actors[i].kind == k && GameCanvas.actors[i].touches(this)) {
                return true;
            }
        }
        return false;
    }

    /** Leaves the level for good: flag 4 keeps the view from activating it again. */
    private void drop() {
        GameCanvas.levelActorFlags[actorId] |= 4;
        GameCanvas.deactivateActor(shellIndex);
        onDeactivated();
    }

    /** Opens dialog lines first to last, typed from their start, with no event at its end. */
    static void openDialog(int first, int last) {
        GameCanvas.dialogEvent = -1;
        GameCanvas.dialogLine = first;
        GameCanvas.dialogLastLine = last;
        GameCanvas.dialogHidden = false;
        GameCanvas.dialogProgress = new int[2];
    }

    /**
     * The way out: the next level appears on the map, new once; after the last level the ending
     * runs.
     */
    private static void exitLevel() {
        int next = GameCanvas.currentLevel + 1;
        if (GameCanvas.currentLevel >= 9) {
            GameCanvas.setGameState(31);
            return;
        }
        if (next > GameCanvas.unlockedCount) {
            GameCanvas.unlockedCount = (short) next;
            GameCanvas.unlockedLevel = next;
            GameCanvas.newLevelPending = true;
        }
        GameCanvas.setGameState(6);
    }

    /** A solid cell of layer 2 at x, y (pixels); outside the world's sides is solid too. */
    static boolean solid(int x, int y) {
        byte[][] tiles = GameCanvas.layerTiles;
        if (tiles == null || tiles.length < 3) {
            return false;
        }
        int cols = GameCanvas.layerWidths[2] >> 4;
        int rows = GameCanvas.layerHeights[2] >> 4;
        if (x < 0 || (x >> 4) >= cols || y >= rows << 4) {
            return true;
        }
        return y >= 0 && tiles[2][(y >> 4) * cols + (x >> 4)] != -1;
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
