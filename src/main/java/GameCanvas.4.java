import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, GameListener {

	/**
	 * Face 0, style 1, size 16 are the MIDP system face, bold style and large size.
	 */
	static final Font largeFont = Font.getFont(0,1,16);
	
	public static Graphics graphics;
	public static boolean needsRedraw = false;
	public static int stage = 1;
	public static int selectedStage;
	public static boolean inMenu = false;
	public static byte difficulty = 1;
	public static int coins;
	public static int fadeMode,purchaseCount,selectedLevelC;
	public static boolean isPaused;
	public static boolean isPlaying;
	static int frameCounter;
	static String[] labels;
	static String[] dialogs;
	static String[] adText;
	
	static Sprite[] spriteBanks;
	static Sprite uiSprites;
	static Sprite hudSprites;
	static Image logoImage;
	static final int[] labelIndexTable;
	
	static Entity[] tileLayers;
	static Image backgroundImage;
	static boolean blinkOn;
	static int blinkTimer;
	static Font currentFont;
	static int speedLevel = 1;
	static int menuCursor;
	static int cooldown;
	static int[] itemCounts;
	static boolean initialized;
	
	static int scrollOffset2;
	
	public static int adClicks, bonusOne, bonusCounter;
	static Font baseFont = smallFont;
	static int charsPerLine;
	public static int[] levelScores;
	public static int[] levelTimes;
	public static int[] levelStars;
	
	public static LoadTask loadTask;
	static boolean jumpToPhase31;
	static boolean loaded;
	
	static byte loaderState;
	public static int currentMenu;
	
	
	private static void drawHomeMenu()
	{
		graphics.setColor(0x584674);
		graphics.setClip(0, 0,240,320);
		graphics.fillRect(0, 0,240,320);
		uiSprites.drawFrame(0, 48, 77, 5, false, false, 0, -1, 0);
		graphics.setClip(98,10,44,12);
		graphics.drawImage(logoImage,98,10,0);
		blinkTimer++;
		// blinkOn only changes from false to true here, after 30 frames. It then stays on until a
		// key handler clears it, so it works as a start delay for the scrolling.
		if(!blinkOn)
		{
			if(blinkTimer > 30)
			{
				blinkOn = !blinkOn;
			}
		}
		// number of text lines drawn so far, used to stack the blocks
		int lines = 0;
		graphics.setClip(0, 140, 240,320);
		if(bonusCounter <= 0)
		{
			drawWrappedText(adText[49], graphics,
					0, baseFont.stringWidth(adText[49]),
					8, 140 - scrollOffset2,
					224, 320, 1);
			// Rough wrapped-line count: text width, divided by 4 and by charsPerLine, rounded
			// down. For example, 480 px with charsPerLine 12 gives 10 lines, and each line is 8
			// px, so the next block starts 80 px lower. charsPerLine must not be 0, or the integer
			// division throws.
			lines += baseFont.stringWidth(adText[49])/4/charsPerLine;
			drawWrappedText(adText[43], graphics,
					0, baseFont.stringWidth(adText[43]),
					8, 140 - scrollOffset2 + lines*8,
					224, 320, 1);
			lines += baseFont.stringWidth(adText[43])/4/charsPerLine;
		}
		else
		{
			drawWrappedText(adText[48], graphics,
					0, baseFont.stringWidth(adText[48]),
					8, 140 - scrollOffset2 + lines,
					224, 320, 1);
			lines += baseFont.stringWidth(adText[48])/4/charsPerLine;
		}
		drawWrappedText(adText[44], graphics,
				0, baseFont.stringWidth(adText[44]),
				8, 140 - scrollOffset2 + lines*8,
				224, 320, 1);
		lines += baseFont.stringWidth(adText[44])/4/charsPerLine;
		drawWrappedText(adText[45], graphics,
				0, baseFont.stringWidth(adText[45]),
				8, 140 - scrollOffset2 + lines*8,
				224, 320, 1);
		lines += baseFont.stringWidth(adText[45])/4/charsPerLine;
		// scroll the text upward and restart from below once it has passed
		if(scrollOffset2 < lines*8 && blinkOn)
		{
			scrollOffset2 += 2;
		}
		else if(blinkOn)
		{
			scrollOffset2 = -lines*8;
		}
		graphics.setClip(0, 0,240,320);
		String[] amounts = new String[]{adText[8], adText[10], adText[12], adText[14]};
		int[] iconFrames = new int[]{17,15,13,12,11};
		String[] itemNames = new String[]{adText[7], adText[9], adText[11], adText[13]};
		int rowCount = amounts.length;
		for(int row = 0; row < rowCount; ++row)
		{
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
			spriteBanks[46].drawFrame(0, iconFrames[row], 61,40 + row*23 + 20-2, false, false, 0, -1, 0);
		}
		graphics.setColor(0x584674);
		currentFont = largeFont;
		graphics.setClip(0,0,240,320);
		// The bottom bar is as tall as one wide character in the large font, which leaves room for
		// the soft-key labels.
		graphics.fillRect(0,320 - currentFont.charWidth('宽'),240,currentFont.charWidth('宽'));
		drawSoftKeys("点播","返回");
		if(isKeyReleased(131072))
		{
			blinkOn = false;
			blinkTimer = 0;
			scrollOffset2 = 0;
			Actor.player.resetState();
			setGameState(15);
		}
		else if(isKeyReleased(65536))
		{
			// cooldown records which screen asked for the task. The result below is applied only
			// when cooldown still holds 41, so a task started from another screen grants nothing
			// here.
			cooldown = 41;
			// Only one LoadTask runs at a time. Pressing again while it runs does not start a
			// second one.
			if(loadTask == null)
			{
				LoadTask.enabled = true;
				loadTask = new LoadTask(2);
				loadTask.start();
			}
		}
		// The task is polled once per frame. Clearing loadTask after handling lets the next press
		// start a new one.
		if(loadTask != null && loadTask.finished)
		{
			if(LoadTask.resultCode == 4)
			{
				blinkOn = false;
				blinkTimer = 0;
				scrollOffset2 = 0;
				if(cooldown == 41)
				{
					++bonusCounter;
					// bonusCounter goes up on every success, but the items and refill are given
					// only when it reaches 1. The settings are written on every success.
					if(bonusCounter == 1)
					{
						itemCounts[3] += Integer.parseInt(adText[8]);
						itemCounts[7] += Integer.parseInt(adText[10]);
						itemCounts[9] += Integer.parseInt(adText[12]);
						itemCounts[11] += Integer.parseInt(adText[14]);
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
					// loaderState tells drawModeSelect which screen to go back to: 0 means 40, 1
					// means 41, 2 means 42.
					loaderState = 1;
				}
				setGameState(45);
			}
			loadTask = null;
		}
	}
	
	private static void drawSecondMenu()
	{
		graphics.setColor(0x584674);
		graphics.setClip(0, 0,240,320);
		graphics.fillRect(0, 0,240,320);
		graphics.drawImage(backgroundImage, 120,60, 3);
		uiSprites.drawFrame(0, 48, 77, 5, false, false, 0, -1, 0);
		graphics.setClip(98,10,44,12);
		graphics.drawImage(logoImage,54,10,0);
		blinkTimer++;
		if(!blinkOn)
		{
			if(blinkTimer > 30)
			{
				blinkOn = !blinkOn;
			}
		}
		int lines = 0;
		graphics.setClip(0, 80, 240,320);
		if(bonusOne <= 0)
		{
			drawWrappedText(adText[50], graphics,
					0, baseFont.stringWidth(adText[49]),
					8, 80 - scrollOffset2,
					224, 320, 1);
			lines += baseFont.stringWidth(adText[49])/4/charsPerLine;
			drawWrappedText(adText[43], graphics,
					0, baseFont.stringWidth(adText[43]),
					8, 80 - scrollOffset2 + lines*8,
					224, 320, 1);
			lines += baseFont.stringWidth(adText[43])/4/charsPerLine;
		}
		else
		{
			drawWrappedText(adText[47], graphics,
					0, baseFont.stringWidth(adText[47]),
					8, 80 - scrollOffset2 + lines,
					224, 320, 1);
			lines += baseFont.stringWidth(adText[47])/4/charsPerLine;
		}
		drawWrappedText(adText[44], graphics,
				0, baseFont.stringWidth(adText[44]),
				8, 80 - scrollOffset2 + lines*8,
				224, 320, 1);
		lines += baseFont.stringWidth(adText[44])/4/charsPerLine;
		drawWrappedText(adText[45], graphics,
				0, baseFont.stringWidth(adText[45]),
				8, 80 - scrollOffset2 + lines*8,
				224, 320, 1);
		lines += baseFont.stringWidth(adText[45])/4/charsPerLine;
		if(scrollOffset2 < lines*8 && blinkOn)
		{
			scrollOffset2 += 2;
		}
		else if(blinkOn)
		{
			scrollOffset2 = -lines*8;
		}
		graphics.setColor(0x584674);
		currentFont = largeFont;
		graphics.fillRect(0,320 - currentFont.charWidth('宽'),240,currentFont.charWidth('宽'));
		drawSoftKeys("点播","返回");
		if(isKeyReleased(131072))
		{
			blinkOn = false;
			blinkTimer = 0;
			scrollOffset2 = 0;
			setGameState(15);
		}
		else if(isKeyReleased(65536))
		{
			// Tags the request as coming from this screen. It is checked against 42 when the task
			// finishes.
			cooldown = 42;
			if(loadTask == null)
			{
				LoadTask.enabled = true;
				loadTask = new LoadTask(2);
				loadTask.start();
			}
		}
		if(loadTask != null && loadTask.finished)
		{
			if(LoadTask.resultCode == 4)
			{
				if(cooldown == 42)
				{
					++bonusOne;
					if(bonusOne == 1)
					{
						// This happens only on the first success. Later successes just increase
						// bonusOne and save.
						jumpToPhase31 = true;
						speedLevel = 31;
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
	
	private static void drawHelpScreen() {
		graphics.setColor(0x584674);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		uiSprites.drawFrame(0, 48, 77, 5, false, false, 0, -1, 0);
		graphics.setClip(98, 10, 44, 12);
		graphics.drawImage(logoImage, 10, 10, 0);
	
		drawTextBlock(adText[21], 0, 10, 70, 0, 1, 190, 0, false, 0xFFC57C, false, false, 0x664136);
		drawTextBlock(adText[22], 0, 10, 90, 0, 2, 190, 0, false, 0xFFC57C, false, false, 0x664136);
		drawTextBlock(adText[41], 0, 85, 280, 0, 3, 240, 0, false, 0xFFC57C, false, true, 0x664136);
		drawSoftKeyLabels(999, 3);
		if (isKeyReleased(2097151)) {
			setGameState(15);
			// A bonusCounter of exactly 1 is cleared on leaving, so the next success on
			// drawHomeMenu gives the items again. Higher values are kept.
			if(bonusCounter == 1)
			{
				bonusCounter = 0;
			}
		}
	}
	
	private static void drawModeSelect() {
		graphics.setColor(0x584674);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		uiSprites.drawFrame(0, 48, 77, 5, false, false, 0, -1, 0);
		graphics.setClip(98, 10, 22, 12);
		graphics.drawImage(logoImage, 10, 10, 0);
		graphics.setClip(120, 10, 22, 12);
		graphics.drawImage(logoImage, 10, 10-12, 0);
	
		drawTextBlock(adText[24], 0, 10, 70, 0, 1, 200, 0, false, 0xFFC57C, false, false, 0x664136);
		drawTextBlock(adText[25], 0, 10, 110, 0, 1, 200, 0, false, 0xFFC57C, false, false, 0x664136);
		drawTextBlock(adText[26], 0, 10, 130, 0, 1, 200, 0, false, 0xFFC57C, false, false, 0x664136);
		drawTextBlock(adText[27], 0, 10, 150, 0, 1, 200, 0, false, 0xFFC57C, false, false, 0x664136);
		drawTextBlock(adText[28], 0, 10, 170, 0, 1, 200, 0, false, 0xFFC57C, false, false, 0x664136);
		drawSoftKeyLabels(999, 3);
		if (isKeyReleased(131072)) {
			// Any other loaderState value leaves the state unchanged, so this screen stays up.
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
	
	private static void drawExitConfirm() {
		graphics.setColor(0x584674);
		graphics.setClip(0,0,240,320);
		graphics.fillRect(0,0,240,320);
		graphics.setClip(0, 0, 240,320);
		graphics.setClip(0, 0, 240, 320);
		drawWrappedText(adText[37], graphics,
				0, baseFont.stringWidth(adText[37]),
				8, 75,
				224, 320, 1);
		int lines = baseFont.stringWidth(adText[37])/4/charsPerLine;
		drawWrappedText(adText[55], graphics,
				0, baseFont.stringWidth(adText[55]),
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
	
	private static void drawConfirmPrompt()
	{
		graphics.setColor(0x584674);
		graphics.setClip(0,0,240,320);
		graphics.fillRect(0,0,240,320);
		graphics.setClip(0, 0, 240,320);
		drawWrappedText(adText[51], graphics,
				0, baseFont.stringWidth(adText[51]),
				8, 75,
				224, 320, 1);
		if(isKeyReleased(131072))
		{
			// Going back from menu 40 returns to menu 40. Every other menu returns to state 15.
			if(currentMenu == 40)
			{
				setGameState(currentMenu);
			}
			else
			{
				setGameState(15);
			}
			blinkOn = false;
			blinkTimer = 0;
			scrollOffset2 = 0;
		}
		else if(isKeyReleased(65536))
		{
			// cooldown copies the menu that asked for payment, so drawPaymentProgress knows which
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
			blinkOn = false;
			blinkTimer = 0;
			scrollOffset2 = 0;
			setGameState(43);
		}
		drawSoftKeys("确定","返回");
	}
	
	/**
	 * The first frame starts the task and later frames poll it. Success is handled by currentMenu
	 * and failure by cooldown. Unlike drawHomeMenu, menu 41 here gives the items on every success.
	 */
	private static void drawPaymentProgress()
	{
		graphics.setColor(0x584674);
		graphics.setClip(0,0,240,320);
		graphics.fillRect(0,0,240,320);
		uiSprites.drawFrame(0, 48, 77, 5, false, false, 0, -1, 0);
		graphics.setClip(98,10,22,12);
		graphics.drawImage(logoImage,10,10,0);
		graphics.setClip(120,10,22,12);
		graphics.drawImage(logoImage,88-23,-2,0);
		drawTextBlock(adText[19], 0, 10, 70, 0, 1, 150, 0, false, 0xFFC57C, false, false, 0x664136);
		if(loadTask == null)
		{
			LoadTask.enabled = true;
			loadTask = new LoadTask(2);
			loadTask.start();
		}
		else
		{
			if(loadTask.finished)
			{
				if(LoadTask.resultCode == 4)
				{
					if(currentMenu == 40)
					{
						++adClicks;
						writeSettings(true);
					}
					else if(currentMenu == 41)
					{
						itemCounts[3] += Integer.parseInt(adText[8]);
						itemCounts[7] += Integer.parseInt(adText[10]);
						itemCounts[9] += Integer.parseInt(adText[12]);
						itemCounts[11] += Integer.parseInt(adText[14]);
						Actor.player.hp = Actor.maxHp;
						Actor.player.mp = Actor.maxMp;
						Actor.actionState = 0;
						Actor.refreshStats();
						++bonusCounter;
						writeSettings(true);
					}
					else if(currentMenu == 42)
					{
						++bonusOne;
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
	
	private static void drawScrollText(int condition,int condition2) {
		
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		
		// The text starts at y = 320 and rises 2 px per frame as scrollOffset2 grows.
		drawTextBlock(dialogs[condition], 0, 120, -scrollOffset2 + 320, 1, 100, 120, 30, true, 0xFFFFFF, false, false,0);
		drawTextBlock(labels[159], 0, 120, 300, 1, 1, 120, 0, true, 0xFFFFFF, false, false,0);
		
		
	    int val = 0;
	    
	    // how far the text scrolls before the screen closes by itself
	    int val2 = 550;
	    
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
	    
	    // Key 16 skips the scroll and leaves the same way as when it finishes.
	    if(isKeyReleased(16))
	    {
	      // Only stage 9 with condition2 1000 goes to state 5. Every other case clears inMenu and
	      // returns to state 15.
	      if(stage == 9 && condition2 == 1000)
	      {
	        setGameState(5);
	      }
	      else
	      {
	        inMenu = false;
	        setGameState(15);
	      }
	    }
	    else if(scrollOffset2 < val2)
	    {
	      scrollOffset2 += 2;
	    }
	    else if(stage == 9 && condition2 == 1000)
	    {
	      setGameState(5);
	    }
	    else
	    {
	      inMenu = false;
	      setGameState(15);
	    }
	}
	
	private static void initItemCounts() {
		// The even slots and slots 14–20 are filled only when nothing was loaded. Odd slots are
		// the item counts.
		if(!loaded)
		{
			itemCounts[0] = 16;
			itemCounts[2] = 17;
			itemCounts[4] = 14;
			itemCounts[6] = 15;
			itemCounts[8] = 13;
			itemCounts[10] = 12;
			itemCounts[12] = 11;
			itemCounts[14] = itemExtraValues[0];
			itemCounts[15] = itemExtraValues[1];
			itemCounts[16] = itemExtraValues[2];
			itemCounts[17] = itemExtraValues[3];
			itemCounts[18] = itemExtraValues[4];
			itemCounts[19] = itemExtraValues[5];
			itemCounts[20] = itemExtraValues[6];
		}
		// Counts, level records and progress flags are reset only on a fresh game with savedLevel
		// 0. levelScores, levelTimes and levelStars need at least 10 entries, and progressFlags at
		// least 100.
		if(!initialized && Actor.savedLevel == 0)
		{
			itemCounts[1] = initialItemCounts[0];
			itemCounts[3] = initialItemCounts[1];
			itemCounts[5] = initialItemCounts[2];
			itemCounts[7] = initialItemCounts[3];
			itemCounts[9] = initialItemCounts[4];
			itemCounts[11] = initialItemCounts[5];
			itemCounts[13] = initialItemCounts[6];
			for(int index = 0; index < 10; ++index)
			{
				levelScores[index] = 0;
				levelTimes[index] = 0;
				levelStars[index] = 0;
			}
			for(int index = 0; index < 100; ++index)
			{
				Actor.progressFlags[index] = 0;
			}
		}
	}
	
	/**
	 * Item n applies only when its count at itemCounts[n*2+1] is above 0. The count is not changed
	 * here. silent hides only the spawned effect; the sound still plays.
	 */
	public static void applyItemEffect(boolean silent,int item)
	{
			switch(item)
			{
			case 0:
				if(itemCounts[item*2+1] > 0)
				{
					if(!silent)
					{
						// When crouching in scene type 3, the effect spawns at the player's y
						// instead of 8000 above it.
						if(Actor.sceneType == 3 && Actor.player.isCrouching)
						{
							Actor.spawnEffect(30,30,Actor.player.x-4000,Actor.player.y,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,30,Actor.player.x-4000,Actor.player.y-8000,false).setAction(0);
						}
					}
					Actor.player.hp += itemEffectValues[0];
					playSound(0);
					// HP is clamped after adding, so it never ends above maxHp.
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
							Actor.spawnEffect(30,30,Actor.player.x-4000,Actor.player.y,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,30,Actor.player.x-4000,Actor.player.y-8000,false).setAction(0);
						}
					}
					playSound(0);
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
							Actor.spawnEffect(30,29,Actor.player.x-4000,Actor.player.y,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,29,Actor.player.x-4000,Actor.player.y-8000,false).setAction(0);
						}
					}
					playSound(0);
					Actor.player.mp += itemEffectValues[2];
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
							Actor.spawnEffect(30,29,Actor.player.x-4000,Actor.player.y,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,29,Actor.player.x-4000,Actor.player.y-8000,false).setAction(0);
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
							Actor.spawnEffect(30,43,Actor.player.x-4000,Actor.player.y,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,43,Actor.player.x-4000,Actor.player.y-8000,false).setAction(0);
						}
					}
					playSound(0);
					// This raises the cap, then refills HP to the new maximum and counts the
					// upgrade.
					Actor.maxHp += itemEffectValues[4];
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
							Actor.spawnEffect(30,44,Actor.player.x-4000,Actor.player.y,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,44,Actor.player.x-4000,Actor.player.y-8000,false).setAction(0);
						}
					}
					playSound(0);
					// This raises the MP cap, then refills MP to it and counts the upgrade.
					Actor.maxMp += itemEffectValues[5];
					Actor.player.mp = Actor.maxMp;
					++Actor.mpUpgrades;
				}
				playSound(0);
				break;
			case 6:
				if(itemCounts[item*2+1] > 0)
				{
					if(!silent)
					{
						if(Actor.sceneType == 3 && Actor.player.isCrouching)
						{
							Actor.spawnEffect(30,45,Actor.player.x-4000,Actor.player.y,false).setAction(0);
						}
						else
						{
							Actor.spawnEffect(30,45,Actor.player.x-4000,Actor.player.y-8000,false).setAction(0);
						}
					}
				}
				playSound(0);
				break;
			default:
				break;
			}
	}
}
