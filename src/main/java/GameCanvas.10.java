import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, GameListener
{
    /** Size of each tile in pixels. */
    public static final int TILE_SIZE = 16;
    /** Maximum amount of actors in our list. */
    public static final int MAX_ACTORS = 200;
    public static boolean needsRedraw;
    /** Loading progress, advanced step by step by the loaders. */
    public static int fadeMode;
    /** Allocated sprites. */
    static Sprite[] sprites;
    static Sprite background;
    static Sprite enemySprite;
    static Sprite barSprites;
    static Image backgroundImage3;
    public static int frameCounter;
    public static DataInputStream dataStream;
    /** Number of entries in the resource archive. */
    public static int counter;
    /**
     * Block byte of each archive entry, read from the archive header.
     */
    static byte[] blockData;
    static Image[] images;
    static Entity[] buttons;
    static Image backdropImage;
    static Image footerImage;
    static Image headerImage;
    static Image blankFrame;
    static Image bgImage;
    static Image[] digitImages = new Image[8];
    static Image backgroundImage;
    static String[] labels;
    static String[] adText;
    public static int animIndex = 1;
    static int chunkCount;
    public static int lastTrack = -1;
    public static int lastSelection = -1;
    public static int baseY = 190;
    static Image backgroundImage2;
    public static int scrollY;
    public static int bobOffset = 0;
    public static boolean bobDirection = false;
    static int dialogIndex = -1;
    static int dialogLastIndex = -1;
    static final int[] frameDurations = { 2, 3, 4, 5, 5, 6 };
    public static int currentScreen;
    static int animFrame;
    static final int[] labelIndexTable;
    public static int cursor;
    static int helpFlagB;
    static int menuX;
    static int cameraOffset;
    static boolean initialized;
    public static int currentMenu;
    static boolean loaded;
    static Image messageImage;
    /** Pool of actor shells. */
    static Actor[] actors;
    /** Next link of each shell in the free or active list. */
    static short[] nextFree;
    /** Previous link of each shell in the free or active list. */
    static short[] prevFree;
    /**
     * Most recently activated shell, or -1 when no actor is active.
     */
    static int activeTail;
    /**
     * First free shell, or -1 when every shell is in use.
     */
    static int activeHead;
    static short[] actorFlags;
    /**
     * Negative id given to a shell whose actor has no id of its own.
     */
    static int[] actorBaseIds;
    /** Number of active actors. */
    static int activeCount;
    static int layerCount;
    static int[] layerWidths;
    static int[] layerHeights;
    static byte[][] layerTiles;
    static int[] layerPixelWidths;
    static int[] layerPixelHeights;
    static Graphics canvasGraphics;
    private static Entity[] soundBanks;
    private static Image[] tempImages;
    /** Shell slot of each actor id. */
    static short[] actorToShell;
    static boolean fadeRequested;

    /**
     * Advances the stage load by one step per call. fadeMode rises by 5 each time and only the
     * multiples of 5 from 10 to 95 do work, so a full load takes about 21 calls. Any exception in
     * a step is dropped and the next call still moves on to the next step.
     */
    private static void loadStage()
    {
		try
		{
            switch(GameCanvas.fadeMode)
            {
            case 10:
                stopAllAudio();
                releaseStage();
                clearStageState();
                break;
            case 20:
                buttons[4] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/wp")));
                break;
            case 25:
                // A pending lastTrack overrides the level once and is then cleared to -1. A second
                // load keeps the same level.
                if(GameCanvas.lastTrack != -1)
                {
                    GameCanvas.animIndex = GameCanvas.lastTrack;
                    GameCanvas.lastTrack = -1;
                }
                GameCanvas.loadChunk(GameCanvas.animIndex);
                GameCanvas.loadIndex();
                GameCanvas.loadSounds(-1);
                break;
            case 30:
                // Each Sprite.flags entry is a per-level bit mask. Bit animIndex is set when the
                // current level uses that archive entry, so an entity is loaded only for levels
                // that need it.
                if((Sprite.flags[29] & 1 << GameCanvas.animIndex) != 0)
					buttons[29] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/tf")));
				// A fresh array is made for every stage, so slots the current level does not list
				// stay null. Only slot 0 is filled for every level.
				digitImages = new Image[8];
				digitImages[0] = Image.createImage("/npc1");
                switch(GameCanvas.animIndex)
                {
                case 0:
                    digitImages[3] = Image.createImage("/npc4");
                    digitImages[4] = Image.createImage("/npc5");
                    break;
                case 1:
                    digitImages[4] = Image.createImage("/npc5");
                    digitImages[5] = Image.createImage("/npc6");
                    digitImages[7] = Image.createImage("/npc8");
                    break;
                case 2:
                    digitImages[1] = Image.createImage("/npc2");
                    break;
                case 3:
                    digitImages[3] = Image.createImage("/npc4");
                    break;
                case 4:
                    digitImages[1] = Image.createImage("/npc2");
                    digitImages[5] = Image.createImage("/npc6");
                    break;
                case 5:
                    digitImages[6] = Image.createImage("/npc7");
                    break;
                case 6:
                    digitImages[2] = Image.createImage("/npc3");
                    digitImages[3] = Image.createImage("/npc4");
                    break;
                case 7:
                    digitImages[2] = Image.createImage("/npc3");
                    digitImages[6] = Image.createImage("/npc7");
                    break;
                case 8:
                    digitImages[1] = Image.createImage("/npc2");
                    break;
                case 9:
                    digitImages[2] = Image.createImage("/npc3");
                    digitImages[6] = Image.createImage("/npc7");
                    break;
                default:
                    break;
                }
                break;
            case 35:
                if((Sprite.flags[13] & 1 << GameCanvas.animIndex) != 0 || (Sprite.flags[14] & 1 << GameCanvas.animIndex) != 0 || (Sprite.flags[15] & 1 << GameCanvas.animIndex) != 0 || (Sprite.flags[16] & 1 << GameCanvas.animIndex) != 0 || (Sprite.flags[17] & 1 << GameCanvas.animIndex) != 0)
                {
                    // Entries 13 to 17 share one decoded entity. It is read once and stored in
                    // every slot whose level bit is set.
                    Entity shared = new Entity(new DataInputStream("".getClass().getResourceAsStream("/fh_1")));
					
                    if((Sprite.flags[13] & 1 << GameCanvas.animIndex) != 0)
                        buttons[13] = shared;
                    if((Sprite.flags[14] & 1 << GameCanvas.animIndex) != 0)
                        buttons[14] = shared;
                    if((Sprite.flags[15] & 1 << GameCanvas.animIndex) != 0)
                        buttons[15] = shared;
                    if((Sprite.flags[16] & 1 << GameCanvas.animIndex) != 0)
                        buttons[16] = shared;
                    if((Sprite.flags[17] & 1 << GameCanvas.animIndex) != 0)
                        buttons[17] = shared;
                }
                if((Sprite.flags[38] & 1 << GameCanvas.animIndex) != 0)
                    buttons[38] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/dr")));
                if((Sprite.flags[39] & 1 << GameCanvas.animIndex) != 0)
					buttons[39] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/d_c")));
                if((Sprite.flags[40] & 1 << GameCanvas.animIndex) != 0)
					buttons[40] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/cl")));
                buttons[31] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/ef_l")));
                break;
            case 40:
                // Levels 0 to 9 each fall into exactly one group, so both soundBanks slots are set
                // for any of them. Step 50 calls methods on both slots without a null check.
                if(GameCanvas.animIndex == 1 || GameCanvas.animIndex == 4 || GameCanvas.animIndex == 6)
                {
                    if(GameCanvas.animIndex == 1)
                        GameCanvas.soundBanks[0] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/s_h")));
                    else
                        GameCanvas.soundBanks[0] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/s31")));
                    GameCanvas.soundBanks[1] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/s32")));
                }
                else if(GameCanvas.animIndex == 2 || GameCanvas.animIndex == 7 || GameCanvas.animIndex == 8)
                {
                    GameCanvas.soundBanks[0] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/s61")));
                    GameCanvas.soundBanks[1] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/s62")));
                }
                else if(GameCanvas.animIndex == 3 || GameCanvas.animIndex == 5)
                {
                    GameCanvas.soundBanks[0] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/s21")));
                    GameCanvas.soundBanks[1] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/s22")));
                }
                else if(GameCanvas.animIndex == 0 || GameCanvas.animIndex == 9)
                {
                    GameCanvas.soundBanks[0] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/s91")));
                    GameCanvas.soundBanks[1] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/s92")));
                }
                break;
            case 45:
                if(GameCanvas.animIndex == 1 || GameCanvas.animIndex == 4 || GameCanvas.animIndex == 6)
				{
					if(GameCanvas.animIndex == 6)
						GameCanvas.tempImages[3] = Image.createImage("/s53");
					else
						GameCanvas.tempImages[3] = Image.createImage("/s33");
					// The image is drawn straight onto canvasGraphics at 0,0 with anchor 20 (TOP |
					// LEFT). The reference is then dropped so the image can be collected.
					GameCanvas.canvasGraphics.drawImage(GameCanvas.tempImages[3], 0, 0, 20);
					GameCanvas.tempImages[3] = null;
				}
				else if(GameCanvas.animIndex == 2 || GameCanvas.animIndex == 7 || GameCanvas.animIndex == 8)
				{
					if(GameCanvas.animIndex == 8)
						GameCanvas.tempImages[3] = Image.createImage("/s73");
					else
						GameCanvas.tempImages[3] = Image.createImage("/s63");
					GameCanvas.canvasGraphics.drawImage(GameCanvas.tempImages[3], 0, 0, 20);
					GameCanvas.tempImages[3] = null;
				}
				else if(GameCanvas.animIndex == 3 || GameCanvas.animIndex == 5)
				{
					if(GameCanvas.animIndex == 5)
						GameCanvas.tempImages[3] = Image.createImage("/s23");
					else
						GameCanvas.tempImages[3] = Image.createImage("/s43");
					GameCanvas.canvasGraphics.drawImage(GameCanvas.tempImages[3], 0, 0, 20);
					GameCanvas.tempImages[3] = null;
				}
				else if(GameCanvas.animIndex == 0 || GameCanvas.animIndex == 9)
				{
					if(GameCanvas.animIndex == 0)
						GameCanvas.tempImages[3] = Image.createImage("/s43");
					else
						GameCanvas.tempImages[3] = Image.createImage("/s93");
					GameCanvas.canvasGraphics.drawImage(GameCanvas.tempImages[3], 0, 0, 20);
					GameCanvas.tempImages[3] = null;
				}
                break;
            case 50:
                // This needs step 40 to have filled soundBanks[0] and [1] for the current level.
                GameCanvas.flushSoundBanks(200);
                if(GameCanvas.animIndex == 0 || GameCanvas.animIndex == 6 || GameCanvas.animIndex == 7 || GameCanvas.animIndex == 8)
                {
                    GameCanvas.soundBanks[0].setEnabled(false, 0);
                    GameCanvas.soundBanks[1].setEnabled(false, 0);
                    GameCanvas.soundBanks[0].play(1);
                    GameCanvas.soundBanks[1].play(1);
                }
                else
                {
                    GameCanvas.soundBanks[0].setEnabled(true, 0);
                    GameCanvas.soundBanks[1].setEnabled(true, 0);
                }
				if(GameCanvas.animIndex == 0)
					GameCanvas.backgroundImage = Image.createImage("sms");
				else
					GameCanvas.backgroundImage = Image.createImage("smsS");
                break;
            case 55:
                if((Sprite.flags[9] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.buttons[9] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/sks")));
                if((Sprite.flags[10] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.buttons[10] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/skg")));
                if((Sprite.flags[18] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.buttons[18] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/bd")));
                if((Sprite.flags[19] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.buttons[19] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/wd")));
                break;
            case 60:
                GameCanvas.buttons[50] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/cjjgb")));
                GameCanvas.sprites[50].entity = GameCanvas.buttons[50];
                if(GameCanvas.backgroundImage2 == null)
                    GameCanvas.backgroundImage2 = Image.createImage("/go");
                if((Sprite.flags[37] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.buttons[37] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/vs")));
                if((Sprite.flags[33] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.buttons[33] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/ca")));
                if((Sprite.flags[34] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.buttons[34] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/i_p")));
                if((Sprite.flags[35] & 1 << GameCanvas.animIndex) != 0)
					GameCanvas.buttons[35] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/f_p")));
                if((Sprite.flags[36] & 1 << GameCanvas.animIndex) != 0)
					GameCanvas.buttons[36] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/l_p")));
                if((Sprite.flags[41] & 1 << GameCanvas.animIndex) != 0)
					GameCanvas.buttons[41] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/s_p")));
                break;
            case 65:
                if((Sprite.flags[11] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.buttons[11] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/sh")));
				if((Sprite.flags[12] & 1 << GameCanvas.animIndex) != 0)
					GameCanvas.buttons[12] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/ew")));
				if((Sprite.flags[21] & 1 << GameCanvas.animIndex) != 0)
					GameCanvas.buttons[21] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/b_1")));
				// Entries 25 to 28 reuse the entity of entries 21 to 24 when that one was loaded
				// above. Otherwise they read the same file themselves, so the order of these
				// checks matters.
				if((Sprite.flags[25] & 1 << GameCanvas.animIndex) != 0)
					if(GameCanvas.buttons[21] != null)
						GameCanvas.buttons[25] = GameCanvas.buttons[21];
					else
						GameCanvas.buttons[25] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/b_1")));
                if((Sprite.flags[22] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.buttons[22] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/b_2")));
				if((Sprite.flags[26] & 1 << GameCanvas.animIndex) != 0)
					if(GameCanvas.buttons[22] != null)
						GameCanvas.buttons[26] = GameCanvas.buttons[22];
					else
						GameCanvas.buttons[26] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/b_2")));
                if((Sprite.flags[23] & 1 << GameCanvas.animIndex) != 0)
					GameCanvas.buttons[23] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/b_3")));
				if((Sprite.flags[27] & 1 << GameCanvas.animIndex) != 0)
					if(GameCanvas.buttons[23] != null)
						GameCanvas.buttons[27] = GameCanvas.buttons[23];
					else
						GameCanvas.buttons[27] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/b_3")));
                if((Sprite.flags[24] & 1 << GameCanvas.animIndex) != 0)
					GameCanvas.buttons[24] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/b_4")));
				if((Sprite.flags[28] & 1 << GameCanvas.animIndex) != 0)
					if(GameCanvas.buttons[24] != null)
						GameCanvas.buttons[28] = GameCanvas.buttons[24];
					else
						GameCanvas.buttons[28] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/b_4")));
                break;
            case 70:
                if((Sprite.flags[32] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.buttons[32] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/sw")));
                break;
            case 75:
                if((Sprite.flags[42] & 1 << GameCanvas.animIndex) != 0)
				{
                    GameCanvas.buttons[42] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/e_s1")));
					if(GameCanvas.animIndex == 0 || GameCanvas.animIndex == 1 || GameCanvas.animIndex == 3 || GameCanvas.animIndex == 4 || GameCanvas.animIndex == 5 || GameCanvas.animIndex == 6 || GameCanvas.animIndex == 9)
					{
						// 19200 pixels is 120 x 160, the size passed to createRGBImage below.
						// Every pixel gets the same ARGB value, and alpha is kept because
						// processAlpha is true.
						int[] pixels = new int[19200];
						for(int i = 0; i < pixels.length; i++)
							pixels[i] = 2015568775;
						GameCanvas.blankFrame = Image.createRGBImage(pixels, 120, 160, true);
					}
				}
                if((Sprite.flags[20] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.buttons[20] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/tw")));
                GameCanvas.buttons[46] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/it")));
                if((Sprite.flags[48] & 1 << GameCanvas.animIndex) != 0)
					GameCanvas.buttons[48] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/np")));
                break;
            case 80:
                if((Sprite.flags[43] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.buttons[43] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/e_s2")));
                if((Sprite.flags[44] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.buttons[44] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/e_s3")));
                if((Sprite.flags[45] & 1 << GameCanvas.animIndex) != 0)
                    GameCanvas.images[45] = Image.createImage("/wr");
                GameCanvas.buttons[47] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/ht")));
                GameCanvas.sprites[47].entity = GameCanvas.buttons[47];
                break;
            case 85:
                GameCanvas.buttons[30] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/ef")));
                break;
            case 90:
                // This runs after every entity above is loaded, so all of them are switched to
                // mode 0 together.
                GameCanvas.flushSpriteBanks(1000);
                break;
            case 95:
                // Effects.sprite is rebound from the title sprite to entry 30. It uses the entity
                // loaded at step 85.
                Effects.sprite = GameCanvas.sprites[30];
                Effects.sprite.entity = GameCanvas.buttons[30];
                GameCanvas.loadLayerData(GameCanvas.animIndex);
                GameCanvas.initLayers();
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
		// fadeMode from 100 to 105.
		GameCanvas.fadeMode += 5;
        if(GameCanvas.fadeMode > 100)
        {
            // Some level and menu conditions go to state 250. Only the fallback goes to state 15
            // and starts the level's music.
            if(Actor.idleTimer == 0 && GameCanvas.helpFlagB == 0 && GameCanvas.animIndex == 1)
                GameCanvas.setGameState(250);
            else if(GameCanvas.animIndex >= 2 && GameCanvas.currentMenu == 16 && GameCanvas.animIndex == GameCanvas.lastSelection)
            {
                GameCanvas.setGameState(250);
            }
            else
            {
                GameCanvas.setGameState(15);
                GameCanvas.playMusic(GameCanvas.animIndex);
            }
            GameCanvas.resetState();
            // Entry 46 is bound to its sprite only after the whole load, although the entity was
            // read at step 75.
            GameCanvas.sprites[46].entity = GameCanvas.buttons[46];
            GameCanvas.loaded = true;
            GameCanvas.initialized = true;
        }
    }

    /**
     * Steps of 20, with work only at 0, 20 and 40. The call at 100 raises fadeMode to 120 and
     * switches to state 16.
     */
    private static void loadMenuAssets() throws Exception
    {
		try
		{
        switch(GameCanvas.fadeMode)
        {
        case 0:
            GameCanvas.fadeRequested = false;
            GameCanvas.releaseStage();
            GameCanvas.runGc();
            break;
		case 20:
			// A new player actor is built on every menu load. It is bound to sprite 49, whose
			// entity is only loaded at step 40.
			Actor.player = new Actor();
			Actor.player.sprite = GameCanvas.sprites[49];
			Actor.player.setAction(5);
			// The image is loaded once and kept across later menu loads.
			if(GameCanvas.messageImage == null)
				GameCanvas.messageImage = Image.createImage("/bm");
			break;
       case 40:
			GameCanvas.buttons[49] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/bmg")));
			GameCanvas.sprites[49].entity = GameCanvas.buttons[49];
			GameCanvas.flushSpriteBanks(100);
			GameCanvas.stopAllAudio();
            break;
      
        default:
            break;
        }
		}
		catch(Exception ex)
		{
			
		}
        GameCanvas.fadeMode += 20;
        if(GameCanvas.fadeMode > 100)
            GameCanvas.setGameState(16);
    }

    /**
     * Steps of 10, with work from 10 to 40. The call at 100 reaches 110 and picks state 2 when
     * currentMenu is 1, and state 3 otherwise.
     */
    private static void loadTitleAssets() throws Exception
    {
		try
		{
        switch(GameCanvas.fadeMode)
        {
        case 10:
            GameCanvas.releaseStage();
            break;
        case 20:
            GameCanvas.loadSounds(0);
            break;
        case 30:
            // The archive index is read only while sprites is still null, so it is not re-read on
            // later title loads.
            if(GameCanvas.sprites == null)
                GameCanvas.readArchiveIndex();
            break;
        case 40:
            GameCanvas.backdropImage = GameCanvas.bgImage;
            GameCanvas.headerImage = Image.createImage("/zm");
            GameCanvas.footerImage = Image.createImage("/xz");
            // The logo image is shared. It is created once, and later loads copy the existing one
            // into sprites[3].
            if(Effects.sprite.image == null)
                Effects.sprite.image = Image.createImage("/lg");
            else
                GameCanvas.sprites[3].image = Effects.sprite.image;
            GameCanvas.buttons[0] = new Entity(new DataInputStream("".getClass().getResourceAsStream("/mk")));
            GameCanvas.sprites[0].entity = GameCanvas.buttons[0];
            GameCanvas.sprites[0].entity.repeat = 4;
            break;
        default:
            break;
        }
		}
		catch(Exception ex)
		{
			
		}
		fadeMode += 10;
        if(GameCanvas.fadeMode > 100)
        {
            if(GameCanvas.currentMenu == 1)
                setGameState(2);
            else
                setGameState(3);
        }

    }

    /**
     * Only entries that have both a sprite and an entity are switched to mode 0. Then mode 0 is
     * configured with value.
     */
    private static void flushSpriteBanks(int value)
    {
        for(int i = 0; i < GameCanvas.counter; i++)
		{
			if(GameCanvas.sprites[i] != null && GameCanvas.buttons[i] != null)
			{
				GameCanvas.buttons[i].setMode(0);
			}
		}
		Entity.configure(0, value);
  }

    private static void flushSoundBanks(int value)
    {
        // The loop covers four slots, so soundBanks must hold at least four entries.
        for(int i = 0; i < 4; i++)
		{
			if(GameCanvas.soundBanks[i] != null)
			{
				GameCanvas.soundBanks[i].setMode(1);
			}
		}
		Entity.configure(1, value);
    }

    /**
     * Archive /a starts with a u16 entry count and then 9 bytes per entry. Each entry is one block
     * byte plus one long flag word, as readArchiveIndex reads them. Records follow, each after a
     * u16 length. For example, 60 entries means 540 bytes are skipped.
     */
    private static void loadCoreSprites()
    {
        try
        {
            GameCanvas.dataStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
            GameCanvas.counter = GameCanvas.dataStream.readUnsignedShort();
            // skip the per-entry block byte and flag word
            GameCanvas.dataStream.skip(GameCanvas.counter * 9);
            // The record length is read and discarded because Sprite.load reads the record body
            // itself. Records 0 to 3 must be read in this order.
            GameCanvas.dataStream.readUnsignedShort();
			Sprite sprite;
            (sprite = new Sprite()).load(GameCanvas.dataStream, 0);
            GameCanvas.barSprites = sprite;
            GameCanvas.barSprites.entity = new Entity(new DataInputStream("".getClass().getResourceAsStream("/mk")));
            GameCanvas.barSprites.entity.setMode(4);
            Entity.configure(4, 50);
            Sprite iconSprite = new Sprite();
            GameCanvas.dataStream.readUnsignedShort();
            iconSprite.load(GameCanvas.dataStream, 1);
            GameCanvas.background = iconSprite;
            GameCanvas.background.image = Image.createImage("/if");
            Sprite hudSprite = new Sprite();
            GameCanvas.dataStream.readUnsignedShort();
            hudSprite.load(GameCanvas.dataStream, 2);
            GameCanvas.enemySprite = hudSprite;
            GameCanvas.enemySprite.entity = new Entity(new DataInputStream("".getClass().getResourceAsStream("/ft")));
            GameCanvas.enemySprite.entity.setMode(5);
            Entity.configure(5, 300);
            Sprite fxSprite = new Sprite();
            GameCanvas.dataStream.readUnsignedShort();
            fxSprite.load(GameCanvas.dataStream, 3);
            Effects.sprite = fxSprite;
            Effects.sprite.image = Image.createImage("/lg");
            GameCanvas.backgroundImage3 = Image.createImage("/smsF");
            GameCanvas.dataStream.close();
            GameCanvas.dataStream = null;
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * images and buttons are allocated only on the first call and keep their entities afterwards.
     * blockData, Sprite.flags, sprites and Sprite.ids are replaced on every call.
     */
    private static void readArchiveIndex() throws Exception
    {
        GameCanvas.dataStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
        GameCanvas.counter = GameCanvas.dataStream.readUnsignedShort();
        if(GameCanvas.images == null)
        {
            GameCanvas.images = new Image[GameCanvas.counter];
            GameCanvas.buttons = new Entity[GameCanvas.counter];
        }
        GameCanvas.blockData = new byte[GameCanvas.counter];
        Sprite.flags = new long[GameCanvas.counter];
        for(int i = 0; i < GameCanvas.counter; i++)
        {
            GameCanvas.blockData[i] = GameCanvas.dataStream.readByte();
            Sprite.flags[i] = GameCanvas.dataStream.readLong();
        }
        GameCanvas.sprites = new Sprite[GameCanvas.counter];
        Sprite.ids = new int[GameCanvas.counter];
        for(int i = 0; i < GameCanvas.counter; i++)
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

    /**
     * Layout: one byte holds the layer count. Then each layer has a u16 width, a u16 height, two
     * skipped bytes, and width*height tile bytes. The count is a signed byte, so at most 127
     * layers.
     */
    private static void loadLayerData(int level) throws Exception
    {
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
        layerWidths = new int[layerCount];
        layerHeights = new int[layerCount];
        layerPixelWidths = new int[layerCount];
        layerPixelHeights = new int[layerCount];
        for(int i = 0; i < layerCount; i++)
        {
            layerWidths[i] = readShortAt(bytes, pos);
            pos += 2;
            layerHeights[i] = readShortAt(bytes, pos);
            pos += 2;
            // Sizes are in tiles, so 20 x 15 tiles gives 320 x 240 pixels and 300 tile bytes.
            layerPixelWidths[i] = layerWidths[i] * TILE_SIZE;
            layerPixelHeights[i] = layerHeights[i] * TILE_SIZE;
            pos++;
            pos++;
            layerTiles[i] = new byte[layerWidths[i] * layerHeights[i]];
            copyBytes(bytes, pos, layerTiles[i]);
            pos += layerTiles[i].length;
        }
        System.gc();
    }

    /**
     * All MAX_ACTORS shells are created up front. Activation reuses them and never allocates.
     */
    private static void allocActors()
    {
        actors = new Actor[MAX_ACTORS];
        nextFree = new short[MAX_ACTORS];
        prevFree = new short[MAX_ACTORS];
        actorFlags = new short[MAX_ACTORS];
        actorBaseIds = new int[MAX_ACTORS];
        for(int i = 0; i < MAX_ACTORS; i++)
            actors[i] = new Actor();
    }

    /**
     * Rebuilds the free list as 0 -> 1 -> ... -> 199 -> -1, with prevFree mirroring it. activeHead
     * is the first free shell, and activeTail = -1 marks an empty active list.
     */
    private static void resetActors()
    {
        activeCount = 0;
        for(int i = 0; i < MAX_ACTORS; i++)
        {
            nextFree[i] = (short)(i + 1);
            prevFree[i] = (short)(i - 1);
            actors[i].state = -1;
            // Sprite assets are dropped for every animId except 0, 1 and 3, whose sprites keep
            // their image and entity.
            if(actors[i].sprite != null && (actors[i].sprite.image != null || actors[i].sprite.entity != null) && actors[i].animId != 0 && actors[i].animId != 1 && actors[i].animId != 3)
            {
                actors[i].sprite.image = null;
                actors[i].sprite.entity = null;
            }
            actors[i].reset();
            // Each slot gets its own negative id, -64 for slot 0 and -263 for slot 199. These can
            // never clash with the non-negative ids in actorToShell.
            actorBaseIds[i] = -i - 64;
            actors[i].payload = null;
        }
        prevFree[0] = -1;
        nextFree[MAX_ACTORS - 1] = -1;
        activeTail = -1;
        activeHead = 0;
    }

    /**
     * Takes the first free shell and puts it in front of the active list. Returns null when no
     * shell is free, when a non-negative actorId already has a shell and keepSlot is false, or
     * when tryInit fails.
     */
    static Actor activateActor(int actorId, boolean keepSlot)
    {
        // debug message, built and discarded
        new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString();
        short slot;
        if((slot = (short)activeHead) < 0)
            return null;
        if(actorId >= 0 && !keepSlot && actorToShell[actorId] >= 0)
            return null;
        else if(actors[slot].tryInit(slot, actorId))
        {
            if(actorId >= 0)
                actorToShell[actorId] = slot;
            else
                actorId = actors[slot].actorId = actorBaseIds[slot];
            // move the slot from the free list to the head of the active list
            activeHead = nextFree[slot];
            if(activeHead >= 0)
                prevFree[activeHead] = -1;
            // The active list is chained through nextFree as well, starting at activeTail, which
            // is the most recently activated shell.
            nextFree[slot] = (short)activeTail;
            if(activeTail >= 0)
                prevFree[activeTail] = slot;
            activeTail = slot;
            activeCount++;
            // x and y carry 8 fraction bits, so x = 0x1280 is shown as 18.
            new StringBuffer().append(" ++ _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId).append(" : shellID = ").append(slot).append(", pos = (").append(actors[slot].x >> 8).append(", ").append(actors[slot].y >> 8).append(")").append(", animationID(actionID) =  ").append(actorId < 0 ? "unknown now" : new StringBuffer().append(actors[slot].animId).append("(").append(actors[slot].frame).append(")").toString()).toString();
            // onActivate runs only for actors with a real, non-negative id.
            if(actorId >= 0)
                actors[slot].onActivate();
            return actors[slot];
        }
        return null;
    }

}
