import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable, GameListener {

	public static Midlet midlet;
	public static Graphics graphics;
	public static boolean needsRedraw;
	public static boolean inMenu = false;
	public static int fadeMode = 0;
	public static int currentScreen2 = 0;
	static Sprite[] spriteBanks;
	static Sprite uiSprites;
	static Sprite hudSprites;
	public static int frameCount = 0;
	public static DataInputStream dataStream;
	static Image[] digitImages = new Image[8];
	static String[] labels;
	static String[] dialogs;
	public static int stage = 1;
	public static boolean hasBonus = false;
	public static boolean hasPending = false;
	final static Font smallFont = Font
			.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
	static int menuIndex = 3;
	public static int lastTrack = -1;
	public static boolean clearBackground = true;
	public static boolean dirty = false;
	public static int lastSelection = -1;
	public static int baseY = 190;
	public static int frameDelayLimit = 50;
	static int dialogIndex = -1;
	static int dialogLastIndex = -1;
	// bit mask of enabled icons, tested against iconBits
	static int unlockedMask = 1;
	static final int[] iconBits = {0, 1, 2, 4, 8, 16};
	static int leftItem;
	static int rightItem;
	static int[] itemCounts;
	static int effectTotal;
	static int effectCount;
	static int effectParam;
	static int selectedIcon;
	static int introShown;
	public static int adClicks;
	public static int bonusOne;
	public static int bonusCounter;
	public static int playerStat;
	public static int[] taN;
	public static boolean dialogFinished;
	public static boolean lastWasDigit;
	static int fontWidth;
	public static int pendingEvent;
	static int caMode = 0;
	public static int currentMusic;
	public static int currentSfx;
	public static Player musicPlayer;
	public static Player[] sfxPlayers;
	public static int nextSfxSlot;
	public static int sfxPoolSize;
	public static Player[] sfxPool;
	public static long lastSfxTime;
	public static int sfxMinGap;
	public static int currentMenu;
	static Actor[] actors;
	static int cameraX;
	static int cameraY;
	static boolean curtainActive;
	static boolean cutsceneActive;
	static int tanB;
	static boolean tanShown;
	static int tanN;
	static boolean tanOpening;
	public static int fadeEnd;
	public static int fadeStep;

	private static void drawBar(int x, int y, int width, int percent,
			int colorIndex, boolean reversed) {
		// Clip is reset to the full 240x320 screen so an earlier clip cannot cut the bar off.
		graphics.setClip(0, 0, 240, 320);
		// The frame for colour 2 is drawn before the percent check, so it shows even when the bar
		// is empty. Screen 28 uses a smaller frame at a different spot.
		if (colorIndex == 2) {
			graphics.setColor(7682304);
			graphics.fillRect(currentScreen2 == 28 ? 76 : 66,
					currentScreen2 == 28 ? 137 : 229,
					currentScreen2 == 28 ? 84 : 113,
					currentScreen2 == 28 ? 1 : 1);

			graphics.setColor(5384448);
			graphics.fillRect(currentScreen2 == 28 ? 76 : 66,
					(currentScreen2 == 28 ? 137 : 229) + 7,
					currentScreen2 == 28 ? 84 : 113,
					currentScreen2 == 28 ? 1 : 1);

			graphics.setColor(2366768);
			graphics.fillRect(currentScreen2 == 28 ? 75 : 65,
					(currentScreen2 == 28 ? 137 : 229) + 1,
					currentScreen2 == 28 ? 85 : 115,
					currentScreen2 == 28 ? 2 : 1);

			graphics.setColor(3287106);
			graphics.fillRect(currentScreen2 == 28 ? 75 : 65,
					(currentScreen2 == 28 ? 137 : 229) + 2,
					currentScreen2 == 28 ? 84 : 117,
					currentScreen2 == 28 ? 1 : 3);
			graphics.fillRect(currentScreen2 == 28 ? 76 : 66,
					(currentScreen2 == 28 ? 137 : 229) + 8,
					currentScreen2 == 28 ? 84 : 115,
					currentScreen2 == 28 ? 1 : 1);
			graphics.setColor(4536155);
			graphics.fillRect(currentScreen2 == 28 ? 75 : 65,
					(currentScreen2 == 28 ? 137 : 229) + 5,
					currentScreen2 == 28 ? 84 : 117,
					currentScreen2 == 28 ? 2 : 2);
			graphics.fillRect(currentScreen2 == 28 ? 76 : 66,
					(currentScreen2 == 28 ? 137 : 229) + 9,
					currentScreen2 == 28 ? 84 : 115,
					currentScreen2 == 28 ? 1 : 1);
		}
	
		if (percent <= 0) {
			return;
		} else {
			int filled;
			// Fill length is scaled by percent and capped at the width. For example, width 95 and
			// percent 150 give 142, which is cut to 95.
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

			// Reversed bars grow leftward from x + width. Each of the five rows below has its own
			// shade per colorIndex.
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

			// A sixth row is only added for colour 2 on screens 22 or 28, or menu 22.
			if ((currentScreen2 == 22 || currentMenu == 22 || currentScreen2 == 28)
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

	private static void renderFrame() {
		// Effects.setup runs once. Coordinates are shifted left by 8 into the fixed-point form
		// used elsewhere (posX >> 8).
		if (introShown < 1) {
			Effects.setup(0, 0, 123 << 8, 263 << 8, 100, 0, true, false, true,
					false);
			introShown++;
		}
		// 画场景
		Effects.draw(graphics);
		Effects.update();
	}

	/**
	 * The code is a single digit taken from the text. Digits other than 0-3 keep the current
	 * colour. A non-numeric code throws NumberFormatException.
	 */
	private static void setTextColor(Graphics g, String code) {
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
		// playerStat 1 gives the value and 2 gives its complement: 2 - adClicks, or 1 - bonusOne /
		// bonusCounter. Any other state gives 0.
		if (playerStat > 0) {
			switch (Integer.valueOf(token)) {
			case 0:
				if (playerStat == 1) {
					value = adClicks;
				} else if (playerStat == 2) {
					value = 2 - adClicks;
				}
				break;
			case 1:
				if (playerStat == 1) {
					value = bonusOne;
				} else if (playerStat == 2) {
					value = 1 - bonusOne;
				}
				break;
			case 2:
				if (playerStat == 1) {
					value = bonusCounter;
				} else if (playerStat == 2) {
					value = 1 - bonusCounter;
				}
			}
		}

		return value;
	}

	/**
	 * Pages through text one step per call and returns {start, shownUpTo}. Callers store this and
	 * pass it back on the next frame. Each call reveals one character past shownUpTo unless mode
	 * is 1 or key 196624 is released.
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
			int maxWidth = width / cjkCharWidth;
			int maxLines = height / lineHeight;
			int x = left;
			int y = top;
			int savedStart = start;
			// When resuming mid-text, scan back to the last ']' so the page starts in the colour
			// that was in effect.
			if (start > 0) {
				for (int index = savedStart; index >= 0; --index) {
					if (text.charAt(index) == 93) {
						setTextColor(g, text.substring(index - 1, index));
						break;
					}
				}
			}

			scan: for (int index = savedStart; index < text.length(); ++index) {
				// ']' applies the colour digit just before it. A ']' at index 0 would make
				// substring throw, and the catch swallows it.
				if (text.charAt(index) == 93) {
					setTextColor(g, text.substring(index - 1, index));
				} else if (text.charAt(index) == 91) {
					++index;
				} else {
					// '}' turns the digit before it into a number using the playerStat set by the
					// preceding '{'.
					if (text.charAt(index) == 125) {
						String token = text.substring(index - 1, index);
						tempNumber = ""+ resolveTokenValue(token);
					} else {
						// '{' reads the sign after it (+ gives 1, - gives 2, anything else 3). It
						// then skips the sign and the digit, so "{+0}" draws adClicks.
						if (text.charAt(index) == 123) {
							if (text.substring(index + 1, index + 2).equals("+")) {
								playerStat = 1;
							} else if (text.substring(index + 1, index + 2).equals("-")) {
								playerStat = 2;
							} else {
								playerStat = 3;
							}

							index += 2;
							continue scan;
						}

						// Spaces are neither drawn nor counted and take no width.
						if (text.charAt(index) == 32) {
							continue scan;
						}
					}

					switch (currentScreen2) {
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
					// A whole number token advances x by only one digit width, however many digits
					// it has.
					if (playerStat > 0 && !tempNumber.equals("")) {
						g.drawString(tempNumber, x, y, 0);
						x += halfCjkCharWidth;
						playerStat = 0;
						tempNumber = "";
					} else {
						g.drawString(""+ text.charAt(index), x, y, 0);
						// Digits advance by the width of '0'. Everything else advances by the wide
						// CJK character width.
						if (text.charAt(index) < 48 || text.charAt(index) > 57) {
							lastWasDigit = false;
						} else {
							x += halfCjkCharWidth;
							lastWasDigit = true;
						}

						if (!lastWasDigit) {
							x += cjkCharWidth;
						}
					}

					++charCount;
					if (charCount >= maxWidth && x >= width) {
						x = left;
						y += lineHeight;
						charCount = 0;
						++lineCount;
					}

					// Typewriter step: stop after the first newly revealed character, unless the
					// whole page is wanted.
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

					// A full page waits here. It only moves to the next page in mode 1, or on key
					// 1048592 while on screen 15.
					if (lineCount >= maxLines) {
						if (mode == 1) {
							start = index + 1;
							if (start >= text.length()) {
								shownUpTo = start = 0;
								++dialogIndex;
							}
							break;
						}

						if (isKeyReleased(1048592) && currentScreen2 == 15) {
							start = index + 1;
							if (start >= text.length()) {
								shownUpTo = start = 0;
								++dialogIndex;
							}
							break;
						}
						break;
					}

					// At the end of the text, only the key path advances dialogIndex. Mode 1 just
					// rewinds to the start.
					if (index == text.length() - 1) {
						if (mode == 1) {
							shownUpTo = start = 0;
							break;
						}

						if (isKeyReleased(1048592) && currentScreen2 == 15) {
							shownUpTo = start = 0;
							++dialogIndex;
						}
						break;
					}
				}
			}

			fontWidth = maxWidth;
			result[0] = start;
			result[1] = shownUpTo;
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	//默认聊天
	private static void showDialog() {
		// dialogIndex -1 means no dialog is open.
		if (dialogIndex == -1) {
			return;
		} else {
			if (!dialogFinished) {
				String line = dialogs[dialogIndex];
				// The first char is a 1-based portrait number, so 0 gives -1 and no portrait. The
				// second char gives the side: 1 means right, anything else means mirrored on the
				// left.
				int portrait = Integer.parseInt(line.substring(0, 1)) - 1;// 1 人物头像
				int portraitSide = Integer.parseInt(line.substring(1, 2));// 2 人物头像位置
				String text = line.substring(2);// 3 人物头像文本
				drawFramedBox(120, 264, 240, 56, 75, 0);
				graphics.setClip(0, 0, 240, 320);
				// Only 0-7 are valid because digitImages holds 8 images.
				if (portrait >= 0 && portrait <= 7) {
					if (portraitSide == 1) {
						graphics.drawImage(digitImages[portrait], 240, 264, 40);
					} else {
						// Transform 2 mirrors the portrait horizontally, and anchor 36 pins its
						// bottom-left corner.
						graphics.drawRegion(digitImages[portrait], 0, 0,
								digitImages[portrait].getWidth(),
								digitImages[portrait].getHeight(), 2, 0, 264, 36);
					}
				}

				taN = drawWrappedText(text, graphics, taN[0], taN[1], 20, 272,
						200, 40, 2);
				Actor.dialogArrow.render();
				// Going past dialogLastIndex ends the dialog. The pending event and stage
				// transitions only fire at this point.
				if (dialogIndex > dialogLastIndex) {
					if (!cutsceneActive) {
						switch (pendingEvent) {
						case 33:
							setGameState(33);
							break;
						case 34:
							setGameState(34);
						}
					}

					dialogIndex = -1;//计数器
					dialogLastIndex = -1;
					dialogFinished = true;
					cutsceneActive = false;
					if (fadeMode == 8) {
						stage = 0;
						Actor.level = 2;
						setGameState(12);
					}
					if (fadeMode == 80 && stage == 7) {
						setGameState(6);
					}
					if (stage == 9 && findActorIndex(149) != -1
							&& actors[findActorIndex(149)].mp == 1
							&& actors[findActorIndex(149)].hp == -1) {
						actors[findActorIndex(149)].mp = 0;
						actors[findActorIndex(149)].setMode(0);
						Actor.spawned = actors[findActorIndex(149)].spawn(30, 12, false, 0,
								0);
					}
				}
			}
		}
	}

	private static void drawHud() {
		uiSprites.drawFrame(0, 0, 120, 0, false, false, 0, -1, 0);
		drawText(0, "lv.", 0, 90, 0, 0, 0, 3);
		// The level is shown 1-based as two separate digits, so level 0 reads "01".
		drawText(0, "" + ((Actor.level + 1) / 10), 0, 115, 0, 0, 0, 3);
		drawText(0, "" + ((Actor.level + 1) % 10), 0, 126, 0, 0, 0, 3);
		// 绘制血条
		drawBar(115, 14, 95, Actor.player.hp * 100 / Actor.maxHp, 0, false);
		drawBar(115, 26, 95, Actor.player.mp * 100 / Actor.maxMp, 1, false);
		drawText(0, "" + Actor.player.hp, 0, 114, 10, 8, 240, 2);
		drawText(3, "" + Actor.player.mp, 0, 114, 22, 8, 240, 2);
		if (Actor.popupValue > 0 && tanShown) {
			// The popup hold timer only counts down on screen 15 while unlocked. When it reaches 0
			// the popup flips between opening and closing.
			if (currentScreen2 == 15 && Actor.lockState == 0 && tanB > 0) {
				--tanB;
				if (tanB == 0) {
					tanOpening = !tanOpening;
				}
			}

			// tanN slides between 0 and 3. Closing back to 0 hides the popup again.
			if (tanN < 3 && tanOpening) {
				++tanN;
			} else if (tanN > 0 && !tanOpening) {
				--tanN;
				if (tanN == 0) {
					tanShown = !tanShown;
				}
			}

			drawProgressBar(tanN);
			spriteBanks[46].drawFrame(0, 26, 10, 70, false, false, 0, -1, 0);
			drawText(4, labels[129] + ":", 0, 18, 57, 0, 0, 1);
			drawText(4, "" + Actor.popupValue, 0, 50, 56, 4, 240, 1);
		}
		// Created lazily here. showDialog, called further down, relies on dialogArrow already
		// existing.
		if (Actor.buttonHints == null) {
			Actor.buttonHints = new Actor();
			Actor.buttonHints.sprite = uiSprites;
			Actor.buttonHints.setAction(15);
		}

		if (Actor.dialogArrow == null) {
			Actor.dialogArrow = new Actor();
			Actor.dialogArrow.sprite = uiSprites;
			Actor.dialogArrow.setAction(16);
		}
		//button
		if (!cutsceneActive && currentScreen2 == 15 || currentScreen2 == 6) {
			if (Actor.player.state == 0) {
				if (isKeyReleased(2048)) {
					// Uses the item chosen on the previous frame, because leftItem and rightItem
					// are reassigned further down. Counts sit at odd slots (item * 2 + 1).
					applyItemEffect(false, leftItem);
					Actor.buttonHints.setAction(10);
					switch (leftItem) {
					case 0:
						itemCounts[leftItem * 2 + 1]--;
						break;
					case 1:
						itemCounts[leftItem * 2 + 1]--;
					}
				} else if (isKeyReleased(8192)) {
					applyItemEffect(false, rightItem);
					Actor.buttonHints.setAction(11);
					switch (rightItem) {
					case 2:
						itemCounts[rightItem * 2 + 1]--;
						break;
					case 3:
						itemCounts[rightItem * 2 + 1]--;
					}
				} else if (!isKeyReleased(16)) {
					if (isKeyReleased(16384)) {
						++selectedIcon;
						// The selected icon cycles through frames 35-39.
						if (selectedIcon > 39) {
							selectedIcon = 35;
						}
						Actor.buttonHints.setAction(13);
					} else if (isKeyReleased(32768)) {
						--selectedIcon;
						if (selectedIcon < 35) {
							selectedIcon = 39;
						}
						Actor.buttonHints.setAction(14);
					}
				}
			}

			uiSprites.drawFrame(0, 51, 120, 315, false, false, 0, -1, 0);
			// Icon 35 maps to iconBits[1]. For example, icon 37 tests bit 4. Frame 1 is drawn when
			// that bit is not in unlockedMask.
			spriteBanks[46].drawFrame((unlockedMask & iconBits[selectedIcon - 35 + 1]) == 0 ? 1 : 0, selectedIcon,
					136, 293, false, false, 0, -1, 0);
			drawSoftKeyLabels(2, 4);
			if (itemCounts[1] > 0) {
				leftItem = 0;
				spriteBanks[46].drawFrame(0, 16, 84, 314, false, false, 0, -1, 0);
			} else if (itemCounts[3] > 0) {
				leftItem = 1;
				spriteBanks[46].drawFrame(0, 17, 84, 314, false, false, 0, -1, 0);
			} else {
				leftItem = -1;
			}

			if (itemCounts[5] > 0) {
				rightItem = 2;
				spriteBanks[46]
						.drawFrame(0, 14, 108, 314, false, false, 0, -1, 0);
			} else if (itemCounts[7] > 0) {
				rightItem = 3;
				spriteBanks[46]
						.drawFrame(0, 15, 108, 314, false, false, 0, -1, 0);
			} else {
				rightItem = -1;
			}

			Actor.buttonHints.render();
		}

		if ((curtainActive || cutsceneActive) && fadeStep <= fadeEnd
				&& fadeMode == 8) {
			applyFade(fadeStep, fadeEnd, 4, true);
		}

		showDialog();
		if (effectCount < effectTotal) {// 特效
			drawScrollingHeader(5, effectParam);
			effectCount++;
		}
		
		// menuIndex counts up to 3, so this marker shows for three frames after it is reset below
		// 3.
		if (menuIndex < 3) {
			++menuIndex;
			int frame;
			// frameCount % 5 is capped at 2, giving frames 0,1,2,2,2.
			if ((frame = frameCount % 5) > 1) {
				frame = 2;
			}

			if (!cutsceneActive && !curtainActive) {
				spriteBanks[47].drawFrame(0, 34 + frame,
						(Actor.player.posX >> 8) - cameraX,
						(Actor.player.posY >> 8) - cameraY + 10, false, false, 0, -1, 0);
			}
		}

		if ((curtainActive || cutsceneActive)
				&& fadeStep <= fadeEnd) {
			applyFade(fadeStep, fadeEnd, fadeMode, false);
		}

	}

	private static void drawCurtain(Graphics graphics, int maxHeight) {
		graphics.setClip(0, 0, 240, 320);
		if (curtainActive) {
			// The bars grow 5 px per frame up to maxHeight. When inactive they shrink but are not
			// drawn.
			caMode += 5;
			if (caMode >= maxHeight) {
				caMode = maxHeight;
			}

			GameCanvas.graphics.setColor(0);
			graphics.fillRect(0, 0, 240, caMode);
			graphics.fillRect(0, 320 - caMode, 240, caMode);
		} else {
			caMode -= 5;
			if (caMode < 0) {
				caMode = 0;
			}
		}
	}

	private static void loadSounds(int start) {
		try {
			InputStream mr = null;
			int first = 0;
			int end;
			// -1 loads every effect 0-8. Any other value loads only that slot.
			if (start != -1) {
				first = start;
				end = start + 1;
			} else {
				end = 9;
			}

			// 加载音效
			sfxPool = new Player[sfxPoolSize];
			sfxPlayers = new Player[end];
			int slot;
			for (slot = 0; slot < sfxPoolSize; ++slot) {
				mr = "".getClass().getResourceAsStream("/w0.wav");
				sfxPool[slot] = Manager.createPlayer(mr,
						"audio/x-wav");//创建播放
				sfxPool[slot].realize();
				sfxPool[slot].setLoopCount(1);
				sfxPool[slot].prefetch();
			}

			for (slot = first; slot < end; ++slot) {
				if (sfxPlayers[slot] == null) {
					mr = "".getClass().getResourceAsStream(
							"/w" + slot + ".wav");
					sfxPlayers[slot] = Manager.createPlayer(mr,
							"audio/x-wav");
					sfxPlayers[slot].realize();
					sfxPlayers[slot].setLoopCount(1);
					sfxPlayers[slot].prefetch();
					mr.close();
				}
			}

			System.gc();
		} catch (Exception ignored) {
		}
	}

	private static void playMusic(int trackId) {
		// Music only plays when hasPending is set and no menu is open. Otherwise the request is
		// dropped.
		if (hasPending && !inMenu) {
			try {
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
				InputStream mr = null;
				if (trackId >= 0) {
					// Ids 5-9 reuse the bg0-bg4 files, so currentMusic stores the remapped id.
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
					mr = "".getClass().getResourceAsStream(
							"/bg" + trackId + ".mid");
					musicPlayer = Manager.createPlayer(mr,
							"audio/midi");
					musicPlayer.realize();
				} else if (trackId >= -2) {
					mr = "".getClass().getResourceAsStream(
							"/boss" + Math.abs(trackId) + ".mid");
					musicPlayer = Manager.createPlayer(mr,
							"audio/midi");
					musicPlayer.realize();
				} else {
					mr = "".getClass().getResourceAsStream(
							"/cg2.mid");
					musicPlayer = Manager.createPlayer(mr,
							"audio/midi");
				}

				musicPlayer.realize();
				musicPlayer.prefetch();
				mr.close();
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
			if (hasPending && !inMenu
					&& musicPlayer != null
					&& musicPlayer.getState() == Player.PREFETCHED) {
				musicPlayer.start();
			}
		} catch (MediaException ex) {
		}

	}

	public static void playSound(int index) {
		// Effects are rate-limited to one start per sfxMinGap milliseconds.
		if (hasBonus && System.currentTimeMillis() - lastSfxTime >= sfxMinGap) {
			try {
				if (index == -1) {
					return;
				}

				if (index == 0) {
					// Pool slots are used round-robin. A slot that is still playing is skipped
					// this time and the pointer does not move.
					if (sfxPool[nextSfxSlot].getState() != Player.STARTED) {
						sfxPool[nextSfxSlot].start();
						lastSfxTime = System.currentTimeMillis();
						++nextSfxSlot;
						if (nextSfxSlot >= sfxPoolSize) {
							nextSfxSlot = 0;
						}
					}
				} else if (sfxPlayers[index].getState() != Player.STARTED) {
					sfxPlayers[index].start();
					lastSfxTime = System.currentTimeMillis();
				}

				// Recorded even when the player was busy and did not start.
				currentSfx = index;
			} catch (Exception ex) {
			}
		}

	}

	private static void stopAllAudio() {
		try {
			if (musicPlayer != null
					&& musicPlayer.getState() == Player.STARTED) {
				musicPlayer.stop();
			}

			// Only the last recorded effect is stopped. Pool players are left alone.
			if (currentSfx != -1
					&& sfxPlayers[currentSfx] != null
					&& sfxPlayers[currentSfx].getState() == Player.STARTED) {
				sfxPlayers[currentSfx].stop();
			}
		} catch (MediaException ex) {
		}

	}

	private static void exitApp() {
		stopAllAudio();
		// destroyApp(false) runs the midlet's cleanup first, and notifyDestroyed then ends it.
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

}
