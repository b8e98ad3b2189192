import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, GameListener {

    public static Graphics graphics;
    public static boolean redrawRequested;
    static Sprite[] spriteBanks;
    static Sprite uiSprites;
    static Sprite hudSprites;
    static Sprite fontSprites;
    static Image logoImage;
    static byte[] pageData;
    static short[] offsets;
    public static int frameCount;
    static byte[] tileData;
    static Image[] tileImages;
    static Entity[] tileLayers;
    static Image[] menuImages = new Image[7];
    static Image backImage;
    static Image frameImage;
    static Image overlayImage;
    static Image cursorImage;
    static String[] labels;
    static boolean loaded;
    static boolean dirty;

    // ============================================================
    // 全局状态
    // ============================================================

    public static int stage = 1;
    public static int pendingSteps;
    static int pendingCount;
    static Image titleImage;
    static int pendingScene = -1;
    static int currentScene = -1;

    // 输入状态
    public static int lastKey;
    static boolean keyHeld;

    static int speedLevel = 1;
    /**
     * Five x,y pairs, one for each menu entry.
     */
    static final int[] menuRects = {116, 104, 168, 104, 116, 139, 168, 139, 141, 174};
    static final int[] flagBits = {0, 1, 2, 4, 8, 16};
    static int menuIndex;
    static boolean bufferReady;
    static int sceneIndex;
    static final int[] levelIndex;
    public static int fadeLevel;
    static boolean waitingInput;
    static int mode;
    static Font font;

    // 选择索引
    static int selectedItem;
    static int scrollOffset;
    static int itemCount;
    static int musicId;
    static int lastFadeLevel;
    static boolean passabilityOverride;
    static int nextSceneStart;
    static int savedScene;
    public static boolean needsRedraw;
    public static boolean clearPending;
    static int bonusCount;
    public static int playerIndex;
    public static int savedPlayerIndex;
    static Image actorImage;

    // actor 槽位（双向链表）
    static Actor[] actors;
    static short[] nextLinks;
    static short[] prevLinks;
    static int firstActor;
    static int freeActor;
    static int nextActorCursor;
    static int[] actorTags;
    static int activeActorCount;

    // 地图渲染器
    static int layerCount;
    static int[] layerWidths;
    static int[] layerHeights;
    static byte[][] layerTiles;
    static int[] widthPixels;
    static int[] heightPixels;
    static Image sceneBuffer;
    static Graphics bufferGraphics;
    private static Entity[] layerRenderers;
    private static Image[] layerImages;

    // 相机系统
    static int targetX;
    static int targetY;
    static int focusModeX;
    static int focusModeY;
    static int clampMinY;
    static int clampMaxY;
    static int clampMinX;
    static int clampMaxX;
    static int cameraX;
    static int cameraY;
    static int cameraVelX;
    static int cameraVelY;
    static short[] viewRect;
    static int centerX;
    static int centerY;
    static int scrollMinX;
    static int scrollMaxX;
    static int lastCameraX;
    static boolean followTarget;
    static boolean panning;
    static int panLimit;
    static int panResume;
    static int scrollLead;
    static int scrollOffsetY;
    static int scrollStep;
    static int scrollSteps;
    static int scrollOffsetX;
    static boolean atRightEdge;

    // ============================================================
    // 场景脚本系统
    // ============================================================

    static short[] sceneSteps;
    static byte[] sceneCodes;
    static short[][] sceneActors;
    static byte[][][] sceneData;

    // 场景状态
    static int sceneIndexCur;
    static int sceneStep;
    static int sceneTimer;
    static int sceneActorIndex;
    static Actor focusActor;
    static boolean scriptRunning;
    static boolean scriptLocked;
    static boolean scriptWaiting;
    static int actorSlots;
    static int[] actorFlags;
    static short[] actorSlotMap;
    static int pendingSlot;
    static boolean shaking;
    static int shakeTime;
    static int shakeDir;
    static boolean flashing;
    static int flashDuration;
    static boolean dimming;
    static int dimDuration;
    static boolean pausing;
    static int pauseDuration;
    static boolean fadingOut;
    static int fadeOutDuration;
    static boolean blackout;
    static int blackoutDuration;
    static boolean whiteout;
    static int whiteoutDuration;
    static boolean hitFlash;
    static int hitFlashDuration;
    static boolean cutsceneFlag;
    static int messageTime;
    static boolean messageShown;
    static boolean messageDone;
    static int messageWidth;

    /**
     * Unlinks the actor from the active list and returns it, or returns null if it was already
     * inactive. Non-negative ids also clear their actorSlotMap entry, so a later scan may activate
     * them again.
     */
    static Actor deactivateActor(int shellIndex) {
        Actor actor = actors[shellIndex];
        if (!actor.isActive()) {
            return null;
        }

        int actorId = actor.actorId;
        if (actorId >= 0) {
            actorSlotMap[actorId] = -1;
        } else {
            // A negative id is a handle whose low six bits of its negation give the slot. Lowering
            // the stored tag by 64 keeps the same slot but stops old handles from matching, e.g.
            // handle -5 names slot 5; once the tag becomes -69, findActorSlot(-5) returns -1 while
            // -69 still maps to slot 5.
            actorTags[shellIndex] -= 64;
        }

        if (prevLinks[shellIndex] >= 0) {
            nextLinks[prevLinks[shellIndex]] = nextLinks[shellIndex];
        } else {
            firstActor = nextLinks[shellIndex];
        }
        if (nextLinks[shellIndex] >= 0) {
            prevLinks[nextLinks[shellIndex]] = prevLinks[shellIndex];
        }
        prevLinks[shellIndex] = -1;
        // The freed slot is pushed onto the head of the free list by reusing nextLinks, so after
        // this call nextLinks[shellIndex] points into the free list rather than to the next active
        // actor.
        nextLinks[shellIndex] = (short) freeActor;
        if (freeActor >= 0) {
            prevLinks[freeActor] = (short) shellIndex;
        }
        freeActor = shellIndex;
        activeActorCount--;

        // 调试信息（构造后不输出）
        {
            new StringBuffer().append(" -- _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(actorId)
                    .append(" : shellID = ").append(shellIndex).append(", pos = (").append(actor.posX >> 8).append(", ")
                    .append(actor.posY >> 8).append(")").append(", animationID(actionID) = ").append(actor.animationId)
                    .append("(").append(actor.actionId).append(")").toString();
        }

        return actor;
    }

    static int findActorSlot(int actorId) {
        if (actorId >= 0) {
            return actorSlotMap[actorId];
        }
        // The handle is only valid while actorTags still holds it exactly; a stale handle for a
        // reused slot yields -1.
        int slot = (-actorId & 63) + 0;
        if (actorId == actorTags[slot]) {
            return slot;
        }
        return -1;
    }

    /**
     * Non-negative ids that are not active are activated on demand. Negative handles that no
     * longer match return null.
     */
    private static Actor getActor(int index) {
        int id = findActorSlot(index);
        if (id < 0) {
            if (index >= 0) {
                Actor a = activateActor(index, true);
                return a;
            }
            return null;
        } else {
            return actors[id];
        }
    }

    private static void ensureSceneBuffer() {
        if (sceneBuffer == null) {
            sceneBuffer = Image.createImage(240, 320);
        }
        // The graphics context is fetched again on every call, even when the buffer already
        // exists.
        bufferGraphics = sceneBuffer.getGraphics();
    }

    private static void drawWorld(int scrollX, int scrollY) {
        graphics.setClip(0, 0, 240, 320);
        if (layerImages[3] != null && stage <= 3) {
            graphics.drawImage(layerImages[3], 0, 50, 20);
        } else {
            graphics.drawImage(sceneBuffer, 0, 0, 20);
        }

        // The row and column range is clamped using layer 0's size, while the tile index uses each
        // layer's own width.
        int startCol = scrollX / 16;
        int endCol = startCol + 15;
        int startRow = scrollY / 16;
        int endRow = startRow + 17;
        if (startCol < 0) startCol = 0;
        if (startRow < 0) startRow = 0;
        if (endCol >= layerWidths[0]) endCol = layerWidths[0] - 1;
        if (endRow >= layerHeights[0]) endRow = layerHeights[0] - 1;

        // The world area starts 50 px down the screen. Drawing starts at minus the scroll
        // remainder, e.g. scrollX 37 gives startCol 2 with its first tile at x = -5. The extra
        // column and row cover partly visible tiles.
        int startY = (scrollY % 16) * -1 + 50;
        for (int row = startRow; row <= endRow; ++row) {
            int startX = (scrollX % 16) * -1;
            for (int col = startCol; col <= endCol; ++col) {
                graphics.setClip(startX, startY, 16, 16);
                for (int layer = 0; layer < layerCount; ++layer) {
                    if (layer == 2) continue;
                    int tileIndex = layerWidths[layer] * row + col;
                    int b0 = layerTiles[layer][tileIndex] & 255;
                    int flip = 0;
                    // Bit 7 and bit 6 of a tile byte are flip flags, and the low six bits are the
                    // tile id (0-63). A signed value of -1 marks an empty cell.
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
                        layerRenderers[layer].drawTile(graphics, tileId, startX, startY, flip, 20, 0, 0, 0, -1, 0);
                    } catch (Exception e) {
                    }
                }
                startX += 16;
            }
            startY += 16;
        }
    }

    private static void resetCamera() {
        clampMinY = 0;
        clampMaxY = Integer.MAX_VALUE;
        clampMinX = 0;
        clampMaxX = Integer.MAX_VALUE;
        focusModeX = 0;
        focusModeY = 0;
        // -1 targets and zero focus modes mean "follow the actor"; MAX_VALUE and 0 clamps mean no
        // limit.
        targetX = -1;
        targetY = -1;
        resetScrollLimits();
    }

    private static void resetScrollLimits() {
        // Scroll limits apply only when both are set to something other than -1.
        scrollMinX = -1;
        scrollMaxX = -1;
    }

    static void updateCamera(boolean animate) {
        if (panning) {
            // During an auto-pan the player's fixed-point x (8 fractional bits) is held between 10
            // px right of the camera's left edge and its right edge.
            if ((Actor.player.posX >> 8) - 10 <= cameraX) {
                Actor.player.posX = cameraX + 10 << 8;
                Actor.player.blockedCount++;
            } else if (Actor.player.posX >> 8 >= cameraX + 240) {
                Actor.player.posX = cameraX + 240 << 8;
            }
        }

        int desiredX, desiredY;
        if (scriptLocked || scriptWaiting) {
            desiredX = (focusModeX < 0) ? targetX : (focusActor.posX >> 8) + Actor.cameraOffsetX;
            desiredY = (focusModeY < 0) ? targetY : (focusActor.posY >> 8) + Actor.cameraOffsetY;
        } else if (followTarget) {
            desiredX = centerX;
            desiredY = centerY;
        } else {
            if (scrollLead == 0 && scrollSteps >= 0 && !panning) {
                scrollOffsetX += scrollStep;
                scrollSteps--;
            }
            desiredX = (focusModeX < 0) ? targetX : (Actor.player.posX >> 8) + Actor.cameraOffsetX + scrollOffsetX;
            desiredY = (focusModeY < 0) ? targetY : (Actor.player.posY >> 8) + Actor.cameraOffsetY + scrollOffsetY;
        }

        // 120 is half of the 240 px view width, so the focus point sits at the horizontal centre.
        // Vertically the focus is placed 206 px below the top of the 270 px view.
        desiredX -= 120;
        if (desiredX <= 0) desiredX = 0;
        int newCamX = desiredX + scrollLead;
        if (newCamX >= widthPixels[0] - 240) {
            newCamX = layerWidths[0] * 16 - 240;
            atRightEdge = true;
        } else {
            atRightEdge = false;
        }

        int newCamY = desiredY - 206;
        if (newCamY <= 0) newCamY = 0;
        newCamY += scrollOffsetY;
        if (newCamY >= heightPixels[0] - 270) {
            newCamY = layerHeights[0] * 16 - 270;
        }

        // Boundary actors stop the camera: bounds[0] left, bounds[1] top, bounds[2] right and
        // bounds[3] bottom, using their positions in pixels.
        if (!scriptLocked || focusActor != null && focusActor.actionId != 6) {
            if (Actor.bounds[2] != null && newCamX >= (Actor.bounds[2].posX >> 8) - 240) {
                newCamX = (Actor.bounds[2].posX >> 8) - 240;
                atRightEdge = true;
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

        if (scriptLocked) {
            cameraX = newCamX;
            cameraY = newCamY;
        } else if (animate) {
            // The velocity is the distance still to cover plus the previous velocity, divided by 4
            // and capped at 30 px per frame. For example, from rest with a gap of 100: (100+0)/4 =
            // 25; next frame, with a gap of 75: (75+25)/4 = 25.
            cameraVelX = newCamX - cameraX + cameraVelX;
            cameraVelY = newCamY - cameraY + cameraVelY;
            cameraVelX /= 4;
            cameraVelY /= 4;
            if (!scriptLocked) {
                if (cameraVelX < -30) cameraVelX = -30;
                if (cameraVelX > 30) cameraVelX = 30;
            } else {
                if (cameraVelX < -20000) cameraVelX = -20000;
                if (cameraVelX > 20000) cameraVelX = 20000;
            }
            if (!panning) {
                cameraX += cameraVelX;
            }
            cameraY += cameraVelY;
        } else {
            if (!panning) {
                cameraX = newCamX;
            }
            cameraY = newCamY;
            cameraVelX = 0;
            cameraVelY = 0;
        }

        if (panning) {
            if (cameraX + 240 < layerWidths[0] * 16 - 1) {
                if (panLimit != 0) {
                    if (cameraX + 240 < panLimit) {
                        cameraX += 3;
                    } else {
                        panning = false;
                        panResume = cameraX;
                    }
                } else {
                    cameraX += 3;
                }
            } else {
                panning = false;
                panResume = cameraX;
            }
        }

        // Each clamp applies once. After it moves the camera it resets to its "no limit" default,
        // so a caller must set it again to keep holding the view centre there.
        if (cameraY + 135 < clampMinY) {
            cameraY = clampMinY - 135;
            clampMinY = 0;
        }
        if (cameraY + 135 > clampMaxY) {
            cameraY = clampMaxY - 135;
            clampMaxY = Integer.MAX_VALUE;
        }
        if (cameraX + 120 < clampMinX) {
            cameraX = clampMinX - 120;
            clampMinX = 0;
        }
        if (cameraX + 120 > clampMaxX) {
            cameraX = clampMaxX - 120;
            clampMaxX = Integer.MAX_VALUE;
        }

        if (shaking) {
            // The offset flips sign every frame. It is still applied on the frame where shakeTime
            // drops below zero, so shakeTime 3 gives four shaken frames. shakeDir must be non-zero
            // for any visible movement.
            shaking = --shakeTime >= 0;
            shakeDir = -shakeDir;
            cameraY += shakeDir;
        }

        if (scrollMinX != -1 && scrollMaxX != -1) {
            if (cameraX <= scrollMinX) cameraX = scrollMinX;
            if (cameraX + 240 >= scrollMaxX) cameraX = lastCameraX;
            if (Actor.player.posX >> 8 <= scrollMinX) Actor.player.posX = scrollMinX << 8;
            if (Actor.player.posX >> 8 >= scrollMaxX) Actor.player.posX = scrollMaxX << 8;
            cameraY -= 10;
        }

        lastCameraX = cameraX;
        // viewRect is stored as shorts, so camera coordinates must stay within the short range.
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 240);
        viewRect[3] = (short) (cameraY + 270);
        centerX = cameraX + 120;
        centerY = cameraY + 135;
        // Focus overrides are cleared every frame, so a fixed camera target has to be requested
        // again on each frame.
        focusModeX = 0;
        focusModeY = 0;
        targetX = -1;
        targetY = -1;

        // Once a pan has stopped, the camera is not allowed to scroll back left of the point where
        // it stopped.
        if (panResume != 0) {
            if (cameraX <= panResume) {
                cameraX = panResume;
            }
        }
    }

    private static void startScene() {
        // Every active actor loses its scene slot first, so only this scene's cast is driven by
        // updateScripted().
        for (int j = firstActor; j >= 0; j = nextLinks[j]) {
            actors[j].sceneSlot = -1;
        }

        sceneStep = 0;
        sceneTimer = 0;
        // sceneCodes holds the number of cast members for each scene. Step 0 is the setup pass;
        // the script then continues from step 1 with the timer at 3.
        for (int i = 0; i < sceneCodes[sceneIndexCur]; ++i) {
            int id = sceneActors[sceneIndexCur][i];
            Actor a = getActor(id);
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
        scriptRunning = true;
    }

    private static void endScene() {
        int id;
        for (int i = 0; i < sceneCodes[sceneIndexCur]; ++i) {
            id = sceneActors[sceneIndexCur][i];
            Actor a = getActor(id);
            if (a == Actor.player) {
                byte[] data = sceneData[sceneIndexCur][i];
                // Scene tracks are 8-byte records. The player is placed at the last record's x
                // (bytes 3-4) and y (bytes 5-6), converted to 8.8 fixed point. For example, 40
                // bytes gives 5 records, with the last one starting at 32.
                int count = data.length / 8;
                int lastIdx = (count - 1) * 8;
                int x = makeShort(data[lastIdx + 3], data[lastIdx + 3 + 1]);
                Actor.player.posX = x << 8;
                int y = makeShort(data[lastIdx + 5], data[lastIdx + 5 + 1]);
                Actor.player.posY = y << 8;
                Actor.player.updateFlags |= 1;
            }
            a.sceneSlot = -1;
        }
        id = actorSlotMap[sceneActorIndex];
        // A repeatCount of 0 ends the scene for good: the triggering actor is removed and the
        // camera focus moves to the actor linked by links[0].
        if (actors[id].repeatCount == 0) {
            sceneIndexCur = -1;
            sceneStep = -1;
            if (id >= 0) {
                int followIdx = findActorSlot(actors[id].links[0]);
                int idx = actors[id].shellIndex;
                deactivateActor(idx);
                if (followIdx != -1) {
                    focusActor = actors[followIdx];
                }
            }
            sceneActorIndex = -1;
            scriptRunning = false;
            scriptLocked = false;
            pendingSlot = -1;
        }
    }

    private static void runScene() {
        // This runs whole frames synchronously and returns only when no scene is active.
        while (sceneIndexCur >= 0 && sceneStep >= 0) {
            updateFrame();
        }
    }

    private static void resetLevel() {
        resetActors();
        cameraX = 0;
        cameraY = 0;
        Actor.bounds[0] = null;
        Actor.bounds[1] = null;
        Actor.bounds[2] = null;
        Actor.bounds[3] = null;
        Actor.player = null;
        Actor.partner = null;
        Actor.target = null;
        if (overlayImage != null) {
            overlayImage = null;
        }
        Actor.mount = null;
        Actor.focusTarget = null;
        Actor.effectActor = null;
        Actor.pendingActor = null;
        actorImage = null;
        layerImages[0] = null;
        layerImages[1] = null;
        layerImages[2] = null;
        layerImages[3] = null;
        layerRenderers[0] = null;
        layerRenderers[1] = null;
        layerRenderers[2] = null;

        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; ++i) {
                // Tile banks 0, 1 and 3 are kept across levels; every other bank is dropped.
                if (i != 0 && i != 1 && i != 3) {
                    tileImages[i] = null;
                    tileLayers[i] = null;
                    if (spriteBanks[i] != null) {
                        spriteBanks[i].images = null;
                        spriteBanks[i].frameData = null;
                    }

                }
            }
        }
        if (layerTiles != null) {
            layerTiles = (byte[][]) null;
        }

        sceneSteps = null;
        sceneCodes = null;
        sceneActors = (short[][]) null;
        sceneData = (byte[][][]) null;
        sceneIndexCur = -1;
        sceneStep = -1;
        sceneActorIndex = -1;
        scriptRunning = false;
        needsRedraw = true;
        clearPending = true;
        pendingScene = -1;
        currentScene = -1;
        scriptWaiting = false;
        Actor.specialMode = false;
        savedScene = nextSceneStart;
        savedPlayerIndex = -1;
        playerIndex = -1;
        bufferGraphics.setClip(0, 0, 240, 320);
        Entity.release(0, true);
        Entity.release(1, true);
        Entity.release(2, true);
        runGc();
    }

    private static void clearTitleImages() {
        frameImage = null;
        menuImages = null;
        menuImages = new Image[7];
        backImage = null;
        titleImage = null;
        Effects.sprite.images = null;
        spriteBanks[3].images = null;
    }

    private static void resetActorSlots() {
        actorSlotMap = null;
        // -1 marks a scripted id with no active slot.
        actorSlotMap = new short[actorSlots];
        for (int i = 0; i < actorSlots; ++i) {
            actorSlotMap[i] = -1;
        }
        resetCamera();
        loaded = true;
        frameCount = 0;
    }

    private static void updateFrame() {
        Object pending = null;

        if (scriptLocked || scriptWaiting) {
            if (scriptRunning) {
                if (!isKeyReleased(16) && (!scriptWaiting || !isKeyReleased(1048576))) {
                    skipScene();
                }
            }
        }

        if (!isKeyReleased(1245200) && pendingScene != -1) {
            skipScene();
        }

        // The successor is saved before the update because an actor can deactivate itself during
        // update(), and deactivateActor rewrites its nextLinks entry to the free-list head;
        // reading nextLinks[j] afterwards would walk the free list instead.
        for (int j = firstActor; j >= 0; j = nextActorCursor) {
            nextActorCursor = nextLinks[j];
            Actor a = actors[j];
            if (scriptLocked && a.sceneSlot >= 0) {
                a.updateScripted();
            } else {
                if (a.animationId == 6 && scriptLocked) {

                } else if ((a.statusFlags & 2) == 0) {
                    // In gameMode 4 only the player and animation 30 with actions 21-22 update. In
                    // modes 1-3 only the listed kinds update. In mode 5 nothing updates.
                    if (Actor.gameMode != 0 && Actor.gameMode <= 4) {
                        if (Actor.gameMode == 4) {
                            if (a == Actor.player || a.animationId == 30 && (a.actionId == 21 || a.actionId == 22)) {
                                a.update();
                            }
                        } else {
                            // Each qualifying actor is counted at most once, guarded by its
                            // tallied flag.
                            if (Actor.gameMode <= 2 && !a.tallied && a.animationId >= 9 && a.animationId <= 24 && a.kind != 0
                                    && a.kind != 98 && a.kind != 97 && a.kind != 7) {
                                a.tallied = a.shouldTally();
                                if (a.tallied) {
                                    Actor.tallyCount++;
                                }
                            }
                            if (a == Actor.player && (Actor.player.stateFlags & 64) == 0 || a.animationId == 5 || a == Actor.mount) {
                                a.update();
                            }
                            if (a.animationId == 30 && a.actionId >= 18 && a.actionId <= 28) {
                                a.update();
                            }
                            if (a.animationId == 6 && a.actionId != 3) {
                                a.update();
                            }
                            if (Actor.gameMode == 3 && (a.animationId == 30 && a.actionId >= 6 && a.actionId <= 8 || a.alwaysActive
                                    || a.animationId == 29)) {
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

        if (sceneIndexCur >= 0) {
            if (sceneStep < 0) {
                startScene();
            } else {
                // The scene timer advances by 3 per frame, matching the initial value set in
                // startScene.
                sceneTimer += 3;
                ++sceneStep;
                if (sceneStep >= sceneSteps[sceneIndexCur]) {
                    if (stage == 9 && sceneIndexCur == 5) {
                        setGameState(250);
                    }
                    endScene();
                }
            }
        }


        for (int i = 0; i < actorSlots; ++i) {
            int flags = actorFlags[i];
            short rSlot;
            if ((rSlot = actorSlotMap[i]) < 0) {
                // An inactive slot is activated when bit 16 is set or its rect is in view, unless
                // bit 4 or bit 1024 is set. pendingSlot forces activation unless bit 1024 is set.
                if ((!scriptLocked && (flags & 16) != 0 || !scriptLocked && intersects(viewRect, getRect(i, Actor.rectBuffer)))
                        && (flags & 4) == 0 && (flags & 1024) == 0 || pendingSlot == i && (flags & 1024) == 0) {
                    activateActor(i, false);
                }
            } else if (!scriptLocked && pendingScene == -1 && (flags & 16) == 0
                    && !intersects(viewRect, getRect(i, Actor.rectBuffer)) && (flags & 32) == 0 && (flags & 2048) == 0) {
                Actor a;
                if ((a = deactivateActor(rSlot)) != null) {
                    a.onDeactivated();
                }
            }
        }


        // The camera holds still in modes 1, 2 and 4 or while frozen. After a load or a dirty mark
        // it snaps into place instead of easing.
        if (Actor.gameMode != 0 && Actor.gameMode <= 2 || Actor.gameMode == 4
                || Actor.cameraFrozen && !scriptLocked && !scriptWaiting) {
            dirty = false;
        } else if (!dirty && !loaded) {
            updateCamera(true);
        } else {
            updateCamera(false);
            dirty = false;
        }


        if (Actor.player != null) {
            AssetLoader.loaders[stage].update();
        }
    }

    // ========== Overlay Effects ==========

    static void triggerShake(int type) {
        if (type != 0) {
            // Type 0 shakes for 1 step and type 1 for 3. Any other type only sets shakeTime and
            // does not start a shake.
            if (type != 1) {
                shakeTime = 3;
                return;
            }
            shakeTime = 3;
        } else {
            shakeTime = 1;
        }
        shaking = true;
    }

    static void startFlash() {
        flashing = true;
        flashDuration = 1;
    }

    static void startDim() {
        dimming = true;
        dimDuration = 19;
    }

    private static void clearScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    static void startPause() {
        pausing = true;
        pauseDuration = 21;
    }

    private static void drawSkyBands() {
        graphics.setClip(0, 0, 240, 320);
        // Each band is narrower and drawn over the previous one, so the order gives the layering.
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

    static void startFadeOut() {
        fadingOut = true;
        fadeOutDuration = 35;
    }

    private static void clearLowerScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 50, 240, 270);
    }

    static void startBlackout() {
        blackout = true;
        blackoutDuration = 3;
    }

    static void startWhiteout() {
        whiteout = true;
        whiteoutDuration = 22;
    }

    private static void drawFlashFrame(int frame) {
        graphics.setClip(0, 0, 240, 320);

        // Frames 0-1 and 4-7 use the first colour and frames 2-3 the second. From frame 8 on, even
        // frames use the first colour and odd frames the second.
        if (frame >= 8) {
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
        if (frame - 2 == 0) type = 1;
        // One sprite frame is mirrored into four quadrants. Frame 2 uses sprite type 1.
        spriteBanks[50].drawFrame(type, 0, 69, 109, false, false, 0, -1, 0);
        spriteBanks[50].drawFrame(type, 0, 171, 109, true, false, 0, -1, 0);
        spriteBanks[50].drawFrame(type, 0, 69, 211, false, true, 0, -1, 0);
        spriteBanks[50].drawFrame(type, 0, 171, 211, true, true, 0, -1, 0);
    }

    static void startHitFlash() {
        Actor.player.setState(32);
        Actor.gameMode = 4;
        hitFlash = true;
        hitFlashDuration = 20;
        // A running shake is cancelled so it does not overlap the hit flash.
        if (shaking) shaking = false;
    }

    private static void drawCombatEffect(int frame) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(11877120);
        graphics.fillRect(0, 0, 240, 320);
        if (Actor.player.actionId == 27) {
            if (Actor.player.chargeLevel > 2) {
                if (!Actor.player.chargeDone) {
                    graphics.setColor(13594368);
                    // Thirteen 15-degree arcs spaced 28 degrees apart rotate by 5 degrees per
                    // frame. They are centred on the player's x and the vertical middle of the
                    // collision box, in screen coordinates, with a 320 px radius.
                    for (int i = 0; i < 13; ++i) {
                        graphics.fillArc((Actor.player.posX >> 8) - cameraX - 320, (Actor.collisionBox[3] + Actor.collisionBox[1] >> 1) - cameraY - 320 - 10, 640, 640, i * 28 + frame * 5, 15);
                    }
                }
            }
        }
    }

    private static void startCutscene() {
        cutsceneFlag = true;
    }

    private static void drawFadeOverlay(int level) {
        // 20 per level, capped at 255: level 13 already gives full opacity. Alpha goes in the top
        // byte of the ARGB value.
        int alpha = level * 20;
        if (alpha > 255) alpha = 255;
        if (level > 15) {
            setGameState(260);
            Actor.effectActor = Actor.spawn(30, 31, 30720, 56832, true);
        }
        graphics.setClip(0, 0, 240, 320);
        drawRgbRect((alpha << 24) | (35 << 16) | (35 << 8) | 35, 0, 0, 240, 320, false);
    }

    private static void showMessage() {
        messageShown = true;
        // This only ever sets messageDone, never clears it.
        if (!messageDone) {
            messageDone = !messageDone;
        }
        messageTime = 20;
    }

    static int showCountMessage(int count) {
        showMessage();
        // Counts of zero or less show the message without resizing it.
        if (count <= 0) {
            return 0;
        }
        String text = new StringBuffer().append("").append(count).toString();
        for (int i = 1; i <= text.length(); ++i) {
            // The width grows by at most 8 per digit on each call and stops at 50 + 8 per digit,
            // e.g. 74 for three digits. It persists between calls.
            if (messageWidth < 50 + text.length() * 8) {
                messageWidth += 8;
            }
        }
        return messageWidth;
    }


}
