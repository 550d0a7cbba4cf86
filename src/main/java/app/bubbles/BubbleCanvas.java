/*
 * Runs the game's screen and main loop as a full-screen MIDP canvas. The run() thread polls keys
 * or advances GameEngine in fixed 20 ms steps, then calls syncState and repaints synchronously.
 * State 0 is the intro, 1 the menus, 2 gameplay and 3 the final screen; syncState releases the old
 * state's resources before loading the new one. Key presses queue in the shared TextInput and are
 * drained by processKeys, which changes screen and selectedItem and calls handleSelect and
 * resetMenu. resetMenu rebuilds each menu screen and runs blocking dialog flows that send
 * ScoreRequest jobs on worker threads. Most fields are static and shared with GameEngine and
 * GameMIDlet.
 */
package app.bubbles;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.bubbles.GameMIDlet;

/**
 * paint and run() both read the static fields below; run() calls requestRepaint, which waits for
 * paint to finish, so drawing and updating alternate instead of overlapping.
 */
public final class BubbleCanvas extends Canvas implements Runnable {

	// Digit sequence that unlocks the cheat on the main menu
	public static final int[] KONAMI_CODE = new int[] {
		8, 7, 8, 7, 8, 4, 8, 6, 7
	};

	/**
	 * keyPressed and keyReleased feed this decoder, and processKeys drains it through hasKey and
	 * nextChar. It is reset on every state change and at the start and end of each load, so keys
	 * pressed during one screen are not replayed on the next.
	 */
	public static TextInput textInput = new TextInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");

	/**
	 * drawStatusBar shows it zero-padded to six digits and writeScore sends it. Quitting from the
	 * pause menu sets it to gameState.bonusGoal.
	 */
	public static long score;

	/**
	 * Only syncState assigns state. Everything else writes nextState, which takes effect at the
	 * end of the current run() iteration, after the old state's resources are released.
	 */
	public static int state = 0;
	public static int nextState = 0;
	/**
	 * Index into menuItems. The arrow keys wrap it modulo the item count, and resetMenu sets it
	 * back to 0.
	 */
	public static int selectedItem;

	/**
	 * Sub-screen inside the menu and pause states. resetMenu builds that screen's items,
	 * drawStateScreen and drawMenuScreen pick its layout, and processKeys and handleSelect read it
	 * to route keys. Screen 17 is the sound on/off question shown after the intro.
	 */
	public static int screen;
	public static int hintCount;

	/**
	 * While non-null, paint draws only this dialog and processKeys hands every key to it.
	 */
	public static TextDialog popup;

	public static GameMIDlet midlet;
	/**
	 * Created at the end of enterState for state 2 and set to null by releaseResources when
	 * leaving that state. Draw methods that reach it assume state 2.
	 */
	public static GameEngine gameState;
	/**
	 * The run() loop continues while this is true. The menu's exit item and openOnlinePage clear
	 * it.
	 */
	public static boolean running;
	/**
	 * Timestamp used by elapsedMillis to measure the time between game steps.
	 */
	public long lastFrameTime;

	public static Image wayImage;
	public static Image menuBackground;
	public Image arrowsImage;
	public Sprite coinSprite;
	public static Image splashImage;
	public static Image backBuffer;
	public static Image okCancelImage;
	public static Image blueBubbleImage;
	public static Image headImage;
	public static Image arrowImage;
	/**
	 * When true, the loader thread ends a load 1500 ms after a key press rather than when
	 * loadedCount reaches loadTotal.
	 */
	public static boolean timedLoad;
	public static boolean blinkOn;
	/**
	 * Volatile because the loader thread clears it while resetLoading spins on it from another
	 * thread. While it is set, paint draws only the loading screen.
	 */
	public volatile boolean loading = false;
	/**
	 * Stays at -1 until a key is pressed after every resource is counted. It then holds the press
	 * time, which starts the 1500 ms curtain in drawLoading and ends a timed load.
	 */
	public static long loadStartTime = -1L;
	/**
	 * One-shot flag: the next drawMenuScreen paints the game frame once under a dotted overlay,
	 * then clears it.
	 */
	public static boolean clearScreen;
	public static String[] menuItems;
	public static String menuTitle;
	public static String pendingText;
	public static String titleText;
	public static String statusText;
	public static String subtitleText;
	public long stateStartTime;
	public long lastPaintTime;
	/**
	 * Milliseconds between the last two paints. It scales the penguin and letter motion in
	 * drawPenguin and the menu marquee in run().
	 */
	public long frameDelta;

	public static Image multiColorImage;
	public static Image[] bubbleImages;
	/**
	 * One bubble image per palette row. Entry 0 is the blue image as loaded, and the others are
	 * recoloured copies built in enterState.
	 */
	public static int bubbleImageCount = GameMIDlet.bubblePalettes.length;
	public static Sprite explosionSprite;
	public static Sprite bubbleSprite;
	public static Sprite bombSprite;
	public static Sprite pinguSprite;

	/**
	 * wayAnim counts frames up to 3. On each wrap wayPhase moves one step in direction wayDir,
	 * bouncing between 0 and 4.
	 */
	public int wayAnim = 0;
	public int wayPhase = 0;
	public int wayDir = -1;
	/**
	 * Game time, in ms, not yet used up by fixed 20 ms engine updates; the remainder carries into
	 * the next loop iteration.
	 */
	public int accumulatedTime;
	public int lastCursorX;
	public int lastCursorY;

	public StringBuffer scoreBuffer = new StringBuffer();
	public int zedX;
	public int zedY;
	public int barWidth;
	public int barHeight;
	public int logoX;
	public int logoY;
	/**
	 * slideOffset, widthGrow, heightGrow, logoShift and slideStep are in 1/1024 pixel units.
	 * Drawing code shifts them right by 10 to get pixels.
	 */
	public int slideOffset;
	public int widthGrow;
	public int heightGrow;
	public int logoShift;
	public long slideStep;
	public Image zedImage;
	public Image logoImage;
	/**
	 * Every loadImage or loadBytes call adds one to loadedCount, even when it fails. A non-timed
	 * load ends when the count reaches loadTotal, and drawLoadBar shows the ratio.
	 */
	public static int loadTotal;
	public static int loadedCount;
	public static int penguinAnim;
	/**
	 * penguinY and the three letter heights are in 1/1024 pixel units, like the intro values.
	 */
	public static int penguinY;
	public static int letterY1;
	public static int letterY2;
	public static int letterY3;
	/**
	 * Passed to the sprite draw. False plays the current animation once, and drawPenguin then
	 * switches back to a looping one.
	 */
	public static boolean penguinLoops;
	public static long penguinStartTime;

	public static boolean soundOn;
	public static byte savedSetting;
	public static boolean invincible;
	public static boolean lastEventFailed;
	/**
	 * Position reached in KONAMI_CODE. checkKonami advances it and resetMenu returns it to 0 on
	 * the main menu.
	 */
	public int konamiIndex;
	public static boolean konamiDone = false;
	public static boolean debugMode = false;
	public static int menuMusicId;
	public static int gameMusicId;
	/**
	 * Vertical scroll of the credits and score lists, in pixels. Keys move it in steps of 10 and
	 * clamp it to 0..scrollMax.
	 */
	public int scrollY;
	public int scrollMax;
	/**
	 * Starts at 1, so the first loadMenuBackground(1) does nothing. enterState for the menu loads
	 * menuBkg.png directly instead.
	 */
	public int backgroundId = 1;
	/**
	 * Grows by frameDelta * 50 each menu loop iteration; drawTextBox divides it by 1024 to get
	 * marquee pixels. At 20 ms per frame it grows 1000, about one pixel. Selection changes reset
	 * it so a new label starts unscrolled.
	 */
	public static int textScroll = 0;
	/**
	 * Random offset applied by drawGame while the engine cooldown is active. paint translates it
	 * back at the start of the next frame.
	 */
	public int shakeX = 0;
	public int shakeY = 0;
	/**
	 * Time the game track was last started; run() starts it again once 55 s have passed.
	 */
	public long lastMusicRestart;

	// XTEA key
	public static int[] xteaKey = new int[] {
		0x00000000, 0x00000000, 0x00000000, 0x00000000
	};

	/**
	 * Name being registered, from promptName or a server suggestion. An empty string marks a
	 * cancelled flow.
	 */
	public static String pendingName;
	public HighScore[] highScores;
	/**
	 * 1 or 2, sent by writeListRequest to pick which leaderboard the server returns.
	 */
	public static int scoreMode;
	/**
	 * newScoreCount is 1 when readHighScores gave the player's own rank its own row past the list;
	 * the scroll range counts it. scoreCount bounds the rows drawHighScores shows.
	 */
	public int newScoreCount;
	public int scoreCount;

	public BubbleCanvas(GameMIDlet midlet) {
		super.setFullScreenMode(true);
		BubbleCanvas.midlet = midlet;
		// Applies a pending nextState if one was set before construction; syncState does nothing
		// while state equals nextState.
		syncState();
	}

	/**
	 * Does nothing when sound is off. Otherwise every playing sound is stopped first, so only one
	 * track started here plays at a time.
	 */
	private static void playSound(int soundId, boolean loop) {
		if (soundOn) {
			stopSound();
			SoundManager.getInstance().play(soundId, false);
		}
	}

	private static void stopSound() {
		SoundManager.getInstance().stopAll();
	}

	public final void hideNotify() {
		// Skipped while a load is running; resetLoading resumes the engine itself when the load
		// finishes.
		if (gameState != null && !loading) {
			gameState.pause();
		}
	}

	public final void showNotify() {
	}

	public final void keyPressed(int key) {
		// Keys are only queued here, on the event thread. processKeys acts on them later from the
		// loop or loader thread.
		textInput.pressKey(key);
	}

	public final void keyReleased(int code) {
		textInput.releaseKey(code);
	}

	private static void drawSprites(Graphics g, boolean skipAnim) {
		// Sprites form a singly linked list starting at GameEngine.headSprite and followed through
		// next.
		for (Sprite2 s = GameEngine.headSprite; s != null; s = s.next) {
			s.draw(g, skipAnim);
		}
	}

	/**
	 * Only counts on the main menu and until the code is complete. A digit that breaks the
	 * sequence resets the index to 0 without being tested as a new start. For example, 8,7,8,8
	 * ends at 0, not 1.
	 */
	private void checkKonami(int key) {
		if (!konamiDone && screen == 0) {
			if (KONAMI_CODE[konamiIndex] == key) {
				if (++konamiIndex == KONAMI_CODE.length) {
					konamiDone = true;
					return;
				}
				return;
			}
			konamiIndex = 0;
		}
	}

	/**
	 * Each particle row holds x and y in 1/1024 pixels at [0] and [1], velocity at [2] and [3],
	 * and remaining life at [4]. A group of type -1 is inactive. Type 0 draws a jagged
	 * three-segment bolt from each of its first eleven particles; any other type draws a short
	 * line along the velocity.
	 */
	private static void drawTrails(Graphics g) {
		for (int i = 0; i < gameState.particles.length; i++) {
			if (gameState.particleTypes[i] == -1) {
				continue;
			}
			int[][] trail = gameState.particles[i];
			for (int j = 0; j < trail.length; j++) {
				int[] particle = trail[j];
				int life = particle[4];
				if (life <= 0) {
					continue;
				}
				int px = (int)GameEngine.divPow2(particle[0], 10);
				int py = (int)GameEngine.divPow2(particle[1], 10);
				// Skips particles on or outside the screen edges, 132 by 176 pixels.
				if (px <= 0 || px >= 131 || py <= 0 || py >= 175) {
					continue;
				}
				switch (gameState.particleTypes[i]) {
					case 0:
						if (j > 10) {
							continue;
						} else {
							int x = px;
							int y = py;
							int vx = particle[2];
							int vy = particle[3];
							int dist = GameEngine.isqrt(vx * vx + vy * vy);
							if (dist != 0) {
								// Each segment's length is random and below 30 minus the previous
								// segment's length, so a long step is followed by a shorter one.
								// For example, 20 is followed by a value in 0..9. Math.abs is
								// needed because nextInt() % max can be negative, and max is
								// always at least 1.
								int prevRand = 0;
								int colorBase = 24831;
								for (int segs = 0; segs < 3; segs++) {
									if (prevRand != 30) {
										int max = 30 - prevRand;
										prevRand = Math.abs(GameMIDlet.random.nextInt() % max);
									}
									// Each of the three segments is drawn 0x3000 higher in colour
									// than the one before.
									colorBase += 12288;
									g.setColor(colorBase);
									int wx = 0;
									// Retries until the jitter is non-zero, giving a value in
									// -9..9 excluding 0, so every segment visibly bends.
									while (wx == 0) {
										wx = GameMIDlet.random.nextInt() % 10;
									}
									int wy = 0;
									while (wy == 0) {
										wy = GameMIDlet.random.nextInt() % 10;
									}
									// Moves along the unit velocity direction by prevRand pixels,
									// plus jitter. With velocity (3,4), dist is 5; for prevRand 10
									// the step is (6,8) plus the random offset.
									int nx = x + wx + prevRand * vx / dist;
									int ny = y + wy + prevRand * vy / dist;
									g.drawLine(x, y, nx, ny);
									y = ny;
									x = nx;
								}
							}
						}
						break;
					default:
						// Passes 500 - life to GameEngine.interpolate, so the colour moves between
						// yellow and red over a life of 500 down to 0.
						g.setColor(GameEngine.interpolate(0xffff00, 0xff0000, 0L, 500L, 500 - life));
						g.drawLine(px, py, px + (int)GameEngine.divPow2(particle[2], 10), py + (int)GameEngine.divPow2(particle[3], 10));
				}
			}
		}
	}

	/**
	 * Tries up to ten times. After OutOfMemoryError or IllegalArgumentException it
	 * garbage-collects and waits 50 ms. Returns null if every try fails, but still counts toward
	 * loadedCount so a waiting load can finish.
	 */
	private static byte[] loadBytes(String name) {
		byte[] img = null;
		int retries = 0;
		while (retries < 10) {
			try {
				img = ResourceLoader.getInstance().readBytes(name);
				break;
			} catch (OutOfMemoryError | IllegalArgumentException e) {
				pauseAfterGc();
				retries++;
			}
		}
		loadedCount++;
		return img;
	}

	/**
	 * Same retry and counting rules as loadBytes, for decoded images.
	 */
	private static Image loadImage(String name) {
		Image img = null;
		int retries = 0;
		while (retries < 10) {
			try {
				img = ResourceLoader.getInstance().readImage(name);
				break;
			} catch (OutOfMemoryError | IllegalArgumentException e) {
				pauseAfterGc();
				retries++;
			}
		}
		loadedCount++;
		return img;
	}

	private static void pauseAfterGc() {
		System.gc();
		try {
			Thread.sleep(50L);
		} catch (Exception ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * syncState calls this before assigning the new state, so the switch drops the references held
	 * by the outgoing state. The collection afterwards frees memory before enterState loads the
	 * next state's images.
	 */
	private void releaseResources() {
		switch (state) {
			case 0:
				zedImage = null;
				logoImage = null;
				break;
			case 1:
				menuBackground = null;
				arrowsImage = null;
				menuTitle = null;
				menuItems = null;
				pendingText = null;
				break;
			case 2:
				coinSprite = null;
				headImage = null;
				pinguSprite = null;
				arrowImage = null;
				explosionSprite = null;
				bombSprite = null;
				bubbleImages = null;
				wayImage = null;
				multiColorImage = null;
				backBuffer = null;
				gameState = null;
				break;
			case 3:
				splashImage = null;
				break;
		}
		pauseAfterGc();
	}

	/**
	 * Builds strings[30], a space, and the on or off word. handleSelect finds this item by its
	 * strings[30] prefix, so the label must keep that prefix.
	 */
	private static String soundLabel() {
		StringBuffer buf = new StringBuffer(GameMIDlet.strings[30]);
		buf.append(" ");
		if (soundOn) {
			buf.append(GameMIDlet.strings[31]);
		} else {
			buf.append(GameMIDlet.strings[32]);
		}
		return buf.toString();
	}

	/**
	 * Credits view: a scrollable list of text sections from strings[35], each with a bubble icon,
	 * plus a scroll bar on the right.
	 */
	private void drawCredits(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 132, 176);
		drawTextBox(g, null, -6, 29, 142, 82, false, true, true);
		g.setClip(0, 0, 132, 176);
		g.setColor(0xd6c49a);
		g.fillRect(116, 49, 5, 42);
		g.setColor(0);
		// Thumb height is 42 minus scrollMax, with a minimum of 1; with the credits range of 707
		// it is always 1 pixel.
		int barH = 42 - scrollMax;
		if (barH <= 0) {
			barH = 1;
		}
		// Thumb position scales scrollY over scrollMax + 10 across the 42-pixel track. For
		// example, scrollY 350 of 707 gives 42 * 350 / 717 = 20, so y is 69.
		g.fillRect(117, 49 + 42 * scrollY / (scrollMax + 10), 3, barH);
		// Each scroll triangle is drawn black when scrolling that way has reached its limit, and
		// tan otherwise.
		g.setColor(scrollY <= 0 ? 0 : 0xd6c49a);
		g.fillRect(115, 44, 7, 1);
		g.fillRect(116, 43, 5, 1);
		g.fillRect(117, 42, 3, 1);
		g.fillRect(118, 41, 1, 1);
		g.setColor(scrollY >= scrollMax ? 0 : 0xd6c49a);
		g.fillRect(115, 96, 7, 1);
		g.fillRect(116, 97, 5, 1);
		g.fillRect(117, 98, 3, 1);
		g.fillRect(118, 99, 1, 1);
		// Clips to the inside of the box so sections scrolled above or below it are cut off.
		g.setClip(3, 34, 124, 72);
		StringBuffer buf = new StringBuffer();
		int sectionIndex = 0;
		String text = GameMIDlet.strings[35];
		int drawY = 34 - scrollY;
		for (int i = 0; i < text.length() && drawY < 107; i++) {
			char c = text.charAt(i);
			// '~' separates sections. The string's final character also ends the last section but
			// is never appended to it.
			if (!(c == '~' || i == text.length() - 1)) {
				buf.append(c);
			} else {
				String section = buf.toString();
				if (!section.equals("")) {
					// Sections sit 101 px apart, starting 34 - scrollY. Each is drawn only if part
					// of it can reach the visible window, and the loop stops once drawY passes the
					// box bottom.
					if (drawY + 48 > 34) {
						int iconType = -1;
						// Section index selects the bubble frame drawn above the text. Section 0
						// and sections past 7 get no icon.
						switch (sectionIndex) {
							case 1:
								iconType = 1;
								break;
							case 2:
								iconType = 2;
								break;
							case 3:
								iconType = 0;
								break;
							case 4:
								iconType = 4;
								break;
							case 5:
								iconType = 3;
								break;
							case 6:
								iconType = 7;
								break;
							case 7:
								iconType = 8;
								break;
						}
						if (iconType >= 0) {
							g.drawImage(blueBubbleImage, 60, drawY, Graphics.HCENTER | Graphics.VCENTER);
							bubbleSprite.draw(g, iconType, System.currentTimeMillis(), 60, drawY, (byte)0, true);
						}
						GameMIDlet.textRenderer.drawText(g, buf.toString(), 5, drawY + 16, 110, 79, Graphics.HCENTER | Graphics.VCENTER);
					}
					sectionIndex++;
					drawY += 101;
				}
				buf.delete(0, buf.length());
			}
		}
		g.setClip(0, 0, 132, 176);
		drawBackArrow(g, 130, 162);
		if (menuTitle != null) {
			drawTextBox(g, menuTitle, 22, 3, 87, 20, true, true, false);
		}
	}

	/**
	 * Draws the leaderboard in 48-pixel rows: the rank and code boxed on the left, and the name
	 * and score on the right. The current player's row is filled purple.
	 */
	private void drawHighScores(Graphics g) {
		drawTextBox(g, null, 1, 29, 128, 82, false, true, true);
		g.setClip(3, 34, 124, 72);
		int drawY = 34 - scrollY;
		int lastRank = 0;
		for (int i = 0; i < scoreCount && drawY < 107; i++, drawY += 48) {
			int rank = highScores[i].rank;
			// A jump in rank, such as the player's own rank after the top entries, adds a ". . ."
			// row. For example, ranks 1..4 then 42 put the ellipsis before 42 and use an extra 48
			// px.
			if (rank > lastRank + 1) {
				GameMIDlet.textRenderer.drawText(g, ". . .", 1, drawY + 3, 128, 42, Graphics.HCENTER | Graphics.VCENTER);
				drawY += 48;
			}
			lastRank = rank;
			if (drawY + 48 > 34) {
				String code = highScores[i].code;
				String name = highScores[i].name;
				long scoreVal = highScores[i].score;
				StringBuffer rankBuf = new StringBuffer("").append(rank).append(".").append("\n").append(code);
				StringBuffer nameBuf = new StringBuffer("").append(name).append("\n").append(scoreVal);
				if (GameMIDlet.playerId.toString().equals(name)) {
					g.setColor(0x993399);
					g.fillRect(5, drawY + 2, 39, 44);
					g.fillRect(36, drawY + 2, 89, 44);
				}
				g.setColor(0xffffff);
				g.drawRect(5, drawY + 2, 35, 44);
				GameMIDlet.textRenderer.drawText(g, rankBuf.toString(), 11, drawY + 5, 29, 42, Graphics.VCENTER | Graphics.LEFT);
				g.drawRect(40, drawY + 2, 85, 44);
				GameMIDlet.textRenderer.drawText(g, nameBuf.toString(), 40, drawY + 5, 79, 42, Graphics.VCENTER | Graphics.RIGHT);
				g.setColor(0);
				g.drawRect(6, drawY + 3, 33, 42);
				g.drawRect(41, drawY + 3, 83, 42);
			}
		}
		g.setClip(0, 0, 132, 176);
		// The yellow triangles above and below the list are always drawn, regardless of scroll
		// position.
		g.setColor(0xffff00);
		g.fillRect(62, 113, 7, 1);
		g.fillRect(63, 114, 5, 1);
		g.fillRect(64, 115, 3, 1);
		g.fillRect(65, 116, 1, 1);
		g.fillRect(62, 27, 7, 1);
		g.fillRect(63, 26, 5, 1);
		g.fillRect(64, 25, 3, 1);
		g.fillRect(65, 24, 1, 1);
		drawBackArrow(g, 130, 162);
	}

	/**
	 * Reloads only when the id changes. Id 1 selects menuBkg.png and any other id selects 5.png.
	 */
	private void loadMenuBackground(int id) {
		if (backgroundId != id) {
			backgroundId = id;
			String filename;
			switch (id) {
				case 1:
					filename = "menuBkg.png";
					break;
				default:
					filename = "5.png";
					break;
			}
			menuBackground = loadImage(filename);
		}
	}

	/**
	 * Rebuilds menuTitle and menuItems for the current screen and resets the selection and
	 * marquee. Several screens instead run a modal dialog here, then set a new screen and call
	 * this method again.
	 */
	public final void resetMenu() {
		textScroll = 0;
		menuTitle = null;
		menuItems = null;
		clearScreen = true;
		selectedItem = 0;
		switch (screen) {
			// Main menu: starts the menu track unless it is already the one playing. The optional
			// scores and online items appear only when ScoreRequest enables them. handleSelect
			// matches items by label, so their order is free.
			case 0:
				loadMenuBackground(1);
				if (soundOn) {
					SoundManager.getInstance();
					if (SoundManager.updatePlaying() != menuMusicId) {
						playSound(menuMusicId, false);
					}
				}
				konamiIndex = 0;
				Vector items = new Vector();
				items.insertElementAt(GameMIDlet.strings[19], items.size());
				items.insertElementAt(soundLabel(), items.size());
				if (ScoreRequest.scoresEnabled) {
					items.insertElementAt(GameMIDlet.strings[23], items.size());
				}
				if (ScoreRequest.onlineEnabled) {
					items.insertElementAt(GameMIDlet.strings[24], items.size());
				}
				items.insertElementAt(GameMIDlet.strings[25], items.size());
				items.insertElementAt(GameMIDlet.strings[29], items.size());
				items.insertElementAt(GameMIDlet.strings[2], items.size());
				menuItems = new String[items.size()];
				for (int i = 0; i < menuItems.length; i++) {
					menuItems[i] = (String)items.elementAt(i);
				}
				return;
			case 1:
				loadMenuBackground(1);
				// A level in progress offers the strings[0] and strings[20] choices; otherwise the
				// game state starts at once with a pending level load.
				if (GameEngine.levelIndex > -1) {
					menuItems = new String[] {
						GameMIDlet.strings[0], GameMIDlet.strings[20]
					};
				} else {
					if (GameEngine.levelIndex < 0) {
						GameEngine.loadPending = true;
					}
					nextState = 2;
				}
				return;
			case 2:
				loadMenuBackground(1);
				return;
			default:
				return;
			case 4:
				loadMenuBackground(1);
				menuItems = new String[] {
					GameMIDlet.strings[69], GameMIDlet.strings[70]
				};
				return;
			// Registers the player if needed, then submits the score. Success moves to screen 15
			// to show the returned leaderboard, and a failure goes to the main menu. The save is
			// reset either way, and the recursive call builds whichever screen was chosen.
			case 5:
				loadMenuBackground(1);
				registerIfNeeded(GameMIDlet.playerId, GameMIDlet.dialogStrings, GameMIDlet.textRenderer, 0x6a5136);
				// registerIfNeeded sets screen to 0 when the player declines or the flow fails,
				// which skips the upload.
				if (screen != 0) {
					scoreMode = 1;
					try {
						sendScoreFlow(GameMIDlet.playerId, GameMIDlet.dialogStrings, GameMIDlet.textRenderer, 0x6a5136);
						screen = 15;
					} catch (Exception e) {
						screen = 0;
					}
				}
				GameEngine.resetSave();
				GameEngine.loadPending = true;
				if (screen != 15) {
					screen = 0;
				}
				resetMenu();
				return;
			case 7:
				loadMenuBackground(1);
				int choice = TextDialog.choose(GameMIDlet.dialogStrings[16], GameMIDlet.textRenderer, 0x6a5136, TextDialog.MODE_YES_NO);
				// Choice 1 is the affirmative answer. openOnlinePage stops the game loop after
				// handing the URL to the platform.
				if (choice == 1) {
					try {
						openOnlinePage();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				screen = 0;
				resetMenu();
				return;
			case 8:
				loadMenuBackground(1);
				menuItems = new String[] {
					GameMIDlet.strings[26], GameMIDlet.strings[27], GameMIDlet.strings[28]
				};
				return;
			case 9:
				loadMenuBackground(2);
				menuTitle = GameMIDlet.strings[25];
				// Shows the text in a modal box; once it is dismissed, returns to the info submenu
				// (screen 8).
				TextDialog.chooseWithBox(GameMIDlet.strings[33], GameMIDlet.textRenderer, 0x6a5136, TextDialog.MODE_OK, 128, 82, false, true, false);
				screen = 8;
				resetMenu();
				return;
			case 10:
				loadMenuBackground(2);
				menuTitle = GameMIDlet.strings[25];
				TextDialog.chooseWithBox(GameMIDlet.strings[34], GameMIDlet.textRenderer, 0x6a5136, TextDialog.MODE_OK, 128, 82, false, true, false);
				screen = 8;
				resetMenu();
				return;
			case 11:
				loadMenuBackground(2);
				menuTitle = GameMIDlet.strings[25];
				scrollY = 0;
				// Credits scroll range in pixels, used by the key handlers and the scroll bar in
				// drawCredits.
				scrollMax = 707;
				return;
			case 12:
				loadMenuBackground(2);
				menuTitle = GameMIDlet.strings[29];
				// Substitutes the player name for the '~' in strings[36] before showing it.
				pendingText = GameMIDlet.replaceToken(GameMIDlet.strings[36], "~", midlet.playerName);
				TextDialog.chooseWithBox(pendingText, GameMIDlet.textRenderer, 0x6a5136, TextDialog.MODE_OK, 122, 88, false, true, false);
				pendingText = null;
				screen = 0;
				resetMenu();
				return;
			case 13:
				loadMenuBackground(1);
				menuItems = new String[] {
					GameMIDlet.strings[0], soundLabel(), GameMIDlet.strings[25], GameMIDlet.strings[2]
				};
				return;
			case 15:
				loadMenuBackground(2);
				registerIfNeeded(GameMIDlet.playerId, GameMIDlet.dialogStrings, GameMIDlet.textRenderer, 0x6a5136);
				if (screen != 0) {
					scoreMode = 1;
					try {
						fetchRecordsFlow(GameMIDlet.playerId, GameMIDlet.dialogStrings, GameMIDlet.textRenderer, 0x6a5136);
						if (highScores != null) {
							// One 48 px row per entry, plus any extra row for the player's own
							// rank, minus one row of view. For example, 10 entries give 432; a
							// single entry gives 0 after the clamp.
							scrollMax = 48 * (highScores.length + newScoreCount - 1);
							if (scrollMax < 0) {
								scrollMax = 0;
							}
							scrollY = 0;
						}
						menuTitle = GameMIDlet.strings[23];
					} catch (Exception e3) {
						screen = 0;
						resetMenu();
					}
				}
				return;
			case 16:
				loadMenuBackground(2);
				registerIfNeeded(GameMIDlet.playerId, GameMIDlet.dialogStrings, GameMIDlet.textRenderer, 0x6a5136);
				if (screen != 0) {
					try {
						// Same as screen 15 but asks for leaderboard mode 2.
						scoreMode = 2;
						fetchRecordsFlow(GameMIDlet.playerId, GameMIDlet.dialogStrings, GameMIDlet.textRenderer, 0x6a5136);
						if (highScores != null) {
							scrollMax = 48 * (highScores.length + newScoreCount - 1);
							if (scrollMax < 0) {
								scrollMax = 0;
							}
							scrollY = 0;
						}
						menuTitle = GameMIDlet.strings[23];
					} catch (Exception e4) {
						screen = 0;
						resetMenu();
					}
				}
		}
	}

	/**
	 * Sets up the intro animation: a rounded black bar slides in from the left, later grows, and
	 * then the logo slides off.
	 */
	private void initIntro() {
		zedImage = loadImage("zed.png");
		logoImage = loadImage("logo.png");
		zedX = -14;
		zedY = 40;
		// Keeps the bar below the zed image so the image has room above it.
		if (zedY < zedImage.getHeight()) {
			zedY = zedImage.getHeight() + 4;
		}
		barWidth = 135;
		barHeight = 109;
		// 135 pixels in 1/1024 units, which is 138240. Dividing by 50 gives a step of 2764, so the
		// slide-in takes 50 loop iterations.
		slideOffset = barWidth << 10;
		slideStep = slideOffset / 50L;
		logoX = (131 - logoImage.getWidth()) / 2;
		if (logoX < 0) {
			logoX = 0;
		}
		// Centres the logo horizontally on the 131-pixel screen and vertically inside the bar.
		logoY = zedY + (barHeight - logoImage.getHeight()) / 2;
		stateStartTime = System.currentTimeMillis();
	}

	/**
	 * Loads the images and bubble sprite shared by menus, dialogs and the credits, and registers
	 * both music tracks.
	 */
	public static void loadCommonImages() {
		blueBubbleImage = loadImage("blueBubble.png");
		okCancelImage = loadImage("okCancel.png");
		bubbleSprite = new Sprite(loadBytes("items.aej"), null, true, 10000);
		loadSoundIds();
	}

	private static void loadSoundIds() {
		SoundManager.getInstance();
		menuMusicId = SoundManager.load("menu.mid");
		SoundManager.getInstance();
		gameMusicId = SoundManager.load("game.mid");
	}

	/**
	 * Ends a load started by startLoading. Forcing loadedCount to loadTotal lets a non-timed
	 * loader thread finish. The method then spins until the loader clears loading, blinking the
	 * status text every 500 ms until a key is pressed. After that it expires the engine cooldown
	 * and coin timers and resumes the engine.
	 */
	public static final void resetLoading() {
		textInput.reset();
		loadedCount = loadTotal;
		statusText = GameMIDlet.strings[38];
		while (GameMIDlet.canvas.loading) {
			if (loadStartTime == -1L) {
				if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
					blinkOn = true;
				} else {
					blinkOn = false;
				}
			}
		}
		GameEngine.startTime = GameEngine.tickCount;
		GameEngine.cooldownUntil = -10000L;
		if (gameState != null && gameState.coinTimers != null) {
			for (int i = 0; i < gameState.coinCount; i++) {
				gameState.coinTimers[i] = -10000L;
			}
		}
		statusText = null;
		splashImage = null;
		if (gameState != null) {
			gameState.resume();
		}
	}

	/**
	 * Joins table strings from index onward, skipping empty ones, until a string that starts with
	 * '%'. A string "$0" inserts value and "$1" inserts text, each padded with spaces. For
	 * example, "Score", "$0", "%" with value 120 gives "Score 120 ". The table must hold a '%'
	 * string after index, or indexing runs past the array.
	 */
	public static String substitute(int index, int value, String text) {
		StringBuffer buf = new StringBuffer();
		String line;
		while ((line = GameMIDlet.strings[index]).equals("")) {
			index++;
		}
		while (true) {
			char first = line.charAt(0);
			if (first == '%') {
				break;
			}
			if (first == '$') {
				switch (line.charAt(1) - 48) {
					case 0:
						buf.append(" ").append(value).append(" ");
						break;
					case 1:
						buf.append(" ").append(text).append(" ");
						break;
				}
			} else {
				buf.append(line);
			}
			index++;
			while ((line = GameMIDlet.strings[index]).equals("")) {
				index++;
			}
		}
		return buf.toString();
	}

	/**
	 * Starts a loader thread that keeps the loading screen up while the caller loads resources on
	 * its own thread. total must match the number of loadImage and loadBytes calls, unless
	 * resetLoading ends the load.
	 */
	public final void startLoading(int total, boolean timed) {
		textInput.reset();
		splashImage = null;
		blinkOn = true;
		timedLoad = timed;
		loadTotal = total;
		loadedCount = 0;
		loading = true;
		loadStartTime = -1L;
		if (GameMIDlet.strings != null) {
			statusText = GameMIDlet.strings[37];
		}
		Thread loader = new Thread() {
			private final BubbleCanvas canvas;
			{
				this.canvas = BubbleCanvas.this;
			}
			// In a timed load this thread also drains keys and repaints, because the main loop is
			// busy inside enterState. A key starts the 1500 ms curtain, and when the curtain has
			// run the load ends. A non-timed load ends as soon as every resource is counted.
			public final void run() {
				while (canvas.loading) {
					if (BubbleCanvas.timedLoad) {
						if (BubbleCanvas.loadStartTime == -1L || BubbleCanvas.loadStartTime + 1500L >= System.currentTimeMillis()) {
							canvas.processKeys();
						} else {
							canvas.loading = false;
							textInput.reset();
						}
						if (canvas.loading && GameMIDlet.canvas != null) {
							GameMIDlet.canvas.requestRepaint();
						}
					} else if (BubbleCanvas.loadedCount >= BubbleCanvas.loadTotal) {
						canvas.loading = false;
					}
					try {
						Thread.yield();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		loader.start();
	}

	/**
	 * Loads the resources for the state just assigned by syncState. Loads for the menu and game
	 * states run between startLoading and resetLoading so the loading screen shows progress.
	 */
	public final void enterState() {
		switch (state) {
			case 0: {
				initIntro();
				break;
			}
			case 1: {
				startLoading(3, false);
				menuBackground = loadImage("menuBkg.png");
				arrowsImage = loadImage("arrows.png");
				resetLoading();
				resetMenu();
				break;
			}
			case 2: {
				stopSound();
				startLoading(15, false);
				coinSprite = new Sprite(loadBytes("coin.aej"), null, true, 10000);
				explosionSprite = new Sprite(loadBytes("explosions.aej"), null, true, 10000);
				bombSprite = new Sprite(loadBytes("bombs.aej"), null, true, 10000);
				headImage = loadImage("head.png");
				arrowImage = loadImage("arrow.png");
				pinguSprite = new Sprite(loadBytes("pingu.aej"), null, true, 10000);

				// Raw PNG bytes of the blue bubble, rewritten below into one recoloured image per
				// extra palette.
				byte[] blueBubble = loadBytes("blueBubble.png");
				wayImage = loadImage("way.png");
				multiColorImage = loadImage("multiColor.png");
				bubbleImages = new Image[bubbleImageCount];
				bubbleImages[0] = blueBubbleImage;

				// Each palette row holds RGB triples, so a row of length 6 describes two colours
				// to replace.
				int paletteLen = GameMIDlet.bubblePalettes[0].length;
				short[][] palette = new short[paletteLen / 3][4];

				for (int i = 1; i < bubbleImageCount; i++) {
					int srcIdx = 0;
					for (int pi = 0; srcIdx < paletteLen; pi++) {
						// Column 0 holds the blue image's palette index for palette 0's colour;
						// columns 1 to 3 hold the replacement colour from palette i.
						palette[pi][0] = GameMIDlet.findPaletteIndex(
								blueBubble,
								new short[] {
									GameMIDlet.bubblePalettes[0][srcIdx],
									GameMIDlet.bubblePalettes[0][srcIdx + 1],
									GameMIDlet.bubblePalettes[0][srcIdx + 2]
								}
						);
						palette[pi][1] = GameMIDlet.bubblePalettes[i][srcIdx];
						palette[pi][2] = GameMIDlet.bubblePalettes[i][srcIdx + 1];
						palette[pi][3] = GameMIDlet.bubblePalettes[i][srcIdx + 2];
						srcIdx += 3;
					}
					byte[] pixelData = GameMIDlet.buildImageData(blueBubble, palette);
					// If buildImageData returns null, that bubble image entry stays null.
					if (pixelData != null) {
						bubbleImages[i] = Image.createImage(pixelData, 0, pixelData.length);
					}
				}

				backBuffer = Image.createImage(132, 176);
				resetLoading();
				// The engine is created only after the loading screen is dismissed.
				gameState = new GameEngine();
				break;
			}
			case 3: {
				// The final screen stays for 5 s; run() then restarts the game state.
				stateStartTime = System.currentTimeMillis() + 5000L;
				splashImage = null;
				break;
			}
		}
	}

	/**
	 * Loads the splash for the current levelMode on every call and drops it after drawing, so it
	 * is not kept in memory.
	 */
	public static final void drawSplash(Graphics g) {
		StringBuffer buf = new StringBuffer("");
		buf.append(GameEngine.levelMode + 1).append(".png");
		splashImage = loadImage(buf.toString());
		g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		splashImage = null;
	}

	private void drawLives(Graphics g) {
		scoreBuffer.delete(0, scoreBuffer.length());
		scoreBuffer.append("x");
		scoreBuffer.append(GameEngine.lives);
		GameMIDlet.textRenderer.drawString(g, scoreBuffer.toString(), 27, 11, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A coin is drawn while its timer is at or after the engine tick. In its last 5000 ticks it
	 * blinks on a 500 ms cycle. For example, a timer 3000 ticks ahead blinks.
	 */
	private void drawCoins(Graphics g) {
		for (int i = 0; i < gameState.coinCount; i++) {
			if (gameState.coinTimers[i] >= GameEngine.tickCount && (
					gameState.coinTimers[i] - 5000L >= GameEngine.tickCount ||
							(System.currentTimeMillis() / 500L & 1L) == 1L
			)) {
				int pos = i << 1;
				int bx = gameState.coinPositions[pos];
				int by = gameState.coinPositions[pos + 1];
				coinSprite.draw(g, 0, GameEngine.tickCount, bx, by, true);
			}
		}
	}

	/**
	 * Restarts the animation clock so the sprite plays from its first frame.
	 */
	public static final void setPenguinAnim(int anim) {
		penguinAnim = anim;
		penguinStartTime = System.currentTimeMillis();
	}

	/** Plays the penguin's animation anim once: 1 happy, 2 hit (the letters fly off, then it falls). */
	public static final void playEffect(int anim) {
		penguinLoops = false;
		setPenguinAnim(anim);
	}

	/**
	 * Places the penguin at the y of the last path point, with the three letters starting 10/1024
	 * px below it, then starts the looping idle animation and expires the cooldown and coin
	 * timers.
	 */
	public static final void restartLevel() {
		if (GameEngine.pathPoints != null) {
			penguinY = GameEngine.pathPoints[GameEngine.pathPoints.length - 1] << 10;
			letterY3 = penguinY + 10;
			letterY2 = letterY3;
			letterY1 = letterY3;
		}
		penguinLoops = true;
		setPenguinAnim(0);
		GameEngine.cooldownUntil = -10000L;
		if (gameState != null) {
			if (gameState.coinTimers != null) {
				for (int i = 0; i < gameState.coinCount; i++) {
					gameState.coinTimers[i] = -10000L;
				}
			}
			gameState.scrollOffset = 0;
		}
	}

	/**
	 * Penguin x is the second-to-last path value. Animation 2 drops three letters at different
	 * speeds; once all three pass the bottom edge it switches to the looping fall animation 3,
	 * which moves the penguin down. All speeds are in 1/1024 px per ms of frameDelta.
	 */
	private void drawPenguin(Graphics g) {
		int penguinX = GameEngine.pathPoints[GameEngine.pathPoints.length - 2];
		switch (penguinAnim) {
			case 2:
				letterY3 = (int) (letterY3 + 280L * frameDelta);
				letterY2 = (int) (letterY2 + 300L * frameDelta);
				letterY1 = (int) (letterY1 + 260L * frameDelta);

				int doneCount = 0;
				int py = (int) GameEngine.divPow2(letterY3, 10);
				if (py > 175) {
					doneCount++;
				} else {
					pinguSprite.draw(g, 13, penguinX - 12, py, (byte) 0);
				}

				py = (int) GameEngine.divPow2(letterY2, 10);
				if (py > 175) {
					doneCount++;
				} else {
					pinguSprite.draw(g, 14, penguinX - 5, py, (byte) 0);
				}

				py = (int) GameEngine.divPow2(letterY1, 10);
				if (py > 175) {
					doneCount++;
				} else {
					pinguSprite.draw(g, 15, penguinX + 5, py, (byte) 0);
				}

				if (doneCount >= 3) {
					penguinLoops = true;
					setPenguinAnim(3);
				}
				break;
			case 3:
				penguinY = (int) (penguinY + 200L * frameDelta);
				break;
		}

		int anim = penguinAnim;
		long elapsed = System.currentTimeMillis() - penguinStartTime;
		int finalPos = (int) GameEngine.divPow2(penguinY, 10);
		int result = pinguSprite.draw(g, anim, elapsed, penguinX, finalPos, (byte) 0, penguinLoops);
		// A result of -1 is treated as the end of a one-shot animation. The happy animation 1 then
		// returns to the looping idle 0.
		if (result == -1) {
			switch (anim) {
				case 0:
					break;
				case 1:
					penguinLoops = true;
					setPenguinAnim(0);
					break;
			}
		}
	}

	/**
	 * Draws the bonus text, up to five floating messages and the combo text from the engine.
	 */
	private static void drawMessages(Graphics g) {
		g.setClip(0, 0, 132, 176);
		if (gameState.bonusTextY > 0) {
			GameMIDlet.font.drawText(
					g,
					gameState.currentText,
					gameState.bonusTextX,
					gameState.bonusTextY,
					gameState.textWidth,
					176,
					Graphics.HCENTER | Graphics.TOP
			);
		}
		for (int i = 0; i < 5; i++) {
			int tx = gameState.messageXs[i];
			int ty = gameState.messageYs[i];
			// Messages at y 44 or lower blink as they rise, since the parity of 176 / ty changes
			// with y. At y 40 the quotient is 4, so the message is hidden; at y 35 it is 5, so it
			// is shown.
			if (ty > 0 && (ty > 44 || (176 / ty & 1) == 1)) {
				GameMIDlet.font.drawString(g, gameState.messageBuffers[i].toString(), tx, ty, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		if (gameState.comboTextY > 0) {
			GameMIDlet.font.drawString(
					g,
					gameState.scratchBuffer.toString(),
					gameState.comboTextX,
					gameState.comboTextY,
					Graphics.HCENTER | Graphics.BOTTOM
			);
		}
	}

	/**
	 * The back buffer holds the background. The status bar draws over it the score, the next
	 * bubble colour with an arrow, and the lives.
	 */
	private void drawStatusBar(Graphics g) {
		g.setClip(0, 0, 132, 176);
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		scoreBuffer.delete(0, scoreBuffer.length());
		int div = 100000;
		if (score == 0L) {
			scoreBuffer.append("000000");
		} else {
			// Adds one leading zero per empty digit place up to six digits. 4321 gives "00" and
			// then "4321", which is "004321". Scores of a million or more get no padding.
			while (score / div == 0) {
				div /= 10;
				scoreBuffer.append("0");
			}
			scoreBuffer.append(score);
		}
		GameMIDlet.font.drawString(g, scoreBuffer.toString(), 87, 12, Graphics.TOP | Graphics.LEFT);
		Sprite2.drawIcon(g, 66, 16, gameState.nextColor);
		g.drawImage(arrowImage, 66, 16, Graphics.VCENTER | Graphics.RIGHT);
		drawLives(g);
		g.setClip(0, 0, 132, 176);
	}

	/**
	 * Advances the intro once per loop iteration, so its speed depends on the loop rate. First the
	 * bar slides in, and two seconds after the start it widens until its right edge reaches 142.
	 * It then grows in height; once its top reaches the screen edge the logo slides right, and
	 * when the logo leaves the screen the sound question opens. The checks run from the last phase
	 * back to the first.
	 */
	private void updateIntro() {
		if (zedY + 5 - (heightGrow >> 10) <= 0) {
			logoShift = (int) (logoShift + (slideStep << 1));
			if (logoX - (slideOffset >> 10) + (logoShift >> 10) > 132) {
				nextState = 1;
				screen = 17;
			}
			return;
		}
		if (slideOffset > 0) {
			slideOffset = (int) (slideOffset - slideStep);
			if (slideOffset < 0) {
				slideOffset = 0;
			}
			return;
		}
		if (System.currentTimeMillis() - stateStartTime > 2000L) {
			if (zedX + barWidth + (widthGrow >> 10) < 142) {
				widthGrow = (int) (widthGrow + (slideStep >> 1));
			} else {
				heightGrow = (int) (heightGrow + (slideStep >> 1));
			}
		}
	}

	/**
	 * okCancelImage is a strip of 11-pixel icons; the clip selects which icon is visible. This one
	 * shows the first icon with its left edge at x.
	 */
	public static void drawArrow(Graphics g, int x, int y) {
		g.setClip(x, y, 11, 11);
		g.drawImage(okCancelImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Right-aligned at x; the clip shows the strip from pixel 10 onward.
	 */
	public static void drawRightArrow(Graphics g, int x, int y) {
		g.setClip(x - 11, y, 11, 11);
		g.drawImage(okCancelImage, x - 11 - 11 + 1, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Right-aligned at x, showing the strip's third 11-pixel icon.
	 */
	public static void drawBackArrow(Graphics g, int x, int y) {
		g.setClip(x - 11, y, 11, 11);
		g.drawImage(okCancelImage, x - 11 - 22, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The left and right arrows move 3 px outward every other 350 ms period. The image's first 6
	 * pixels hold the left arrow and the next 6 the right.
	 */
	private void drawSelectArrows(Graphics g) {
		int anim = (System.currentTimeMillis() / 350L & 1L) == 1L ? 1 : 0;
		int x = 16;
		if (anim != 0) {
			x -= 3;
		}
		g.setClip(x, 160, 6, 9);
		g.drawImage(arrowsImage, x, 160, Graphics.TOP | Graphics.LEFT);
		x = 106;
		if (anim != 0) {
			x += 3;
		}
		g.setClip(x, 160, 6, 9);
		g.drawImage(arrowsImage, x - 6, 160, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * With fillBg false a banded panel is painted; with fillBg and drawBgImage the menu background
	 * is repainted under the box instead. With showFrame, single-line text too wide for the box
	 * scrolls as a marquee; other text is wrapped and centred.
	 */
	public static final void drawTextBox(Graphics g, String text, int x, int y,
										 int w, int h, boolean showFrame, boolean fillBg, boolean drawBgImage) {
		g.setClip(x, y, w, h);
		if (fillBg) {
			if (drawBgImage) {
				g.setClip(0, 0, 132, 176);
				g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setClip(x, y, w, h);
			}
		} else {
			g.setColor(0);
			g.drawLine(x, y, x + w, y);
			g.setColor(0xffffff);
			g.drawLine(x, y + 1, x + w, y + 1);
			g.setColor(0x6699);
			g.fillRect(x, y + 2, w, h - 4);
			g.setColor(0xffffff);
			g.drawLine(x, y + h - 2, x + w, y + h - 2);
			g.setColor(0);
			g.drawLine(x, y + h - 1, x + w, y + h - 1);
		}
		if (text != null) {
			if (showFrame) {
				x += 5;
				w -= 10;
				// An unlimited width keeps the text on one line, so layout[0][2] is its full pixel
				// width.
				short[][] layout = GameMIDlet.font.wrapLines(text.toCharArray(), Integer.MAX_VALUE);
				int textWidth = layout[0][2];
				if (textWidth > w - 4) {
					// Text too wide: scroll it as a marquee
					int ty = y + (2 + (GameMIDlet.font.fontHeight >> 1));
					short[][] sepLayout = GameMIDlet.font.wrapLines(" - ".toCharArray(), 132);
					int totalWidth = layout[0][2] + sepLayout[0][2];
					g.setClip(x, ty, w, h);
					int scroll = (int) GameEngine.divPow2(textScroll, 10);
					// The text holds still for the first 80 px of textScroll, then scrolls. It is
					// drawn twice, the second time after " - ", so it repeats without a gap. For a
					// 150 px text and a 12 px separator the period is 162; at scroll 250 the
					// offset is 170 % 162, which is 8.
					int offset = scroll < 80 ? 0 : scroll - 80;
					int drawX = x - offset % totalWidth;
					GameMIDlet.font.drawString(g, text, drawX, ty, Graphics.TOP | Graphics.LEFT);
					GameMIDlet.font.drawString(g, new StringBuffer().append(" - ").append(text).toString(), drawX + layout[0][2], ty, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 132, 176);
				} else {
					g.setClip(0, 0, 132, 176);
					GameMIDlet.font.drawText(g, text, x + 2, y + 2, w - 4, h - 4, Graphics.HCENTER | Graphics.VCENTER);
				}
			} else {
				g.setClip(0, 0, 132, 176);
				GameMIDlet.font.drawText(g, text, x + 2, y + 2, w - 4, h - 4, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Pause menu during gameplay. The first paint after resetMenu draws the frozen game and sets
	 * every second pixel in the current colour to dim it; later paints draw only the menu box on
	 * top.
	 */
	private void drawMenuScreen(Graphics g) {
		if (clearScreen) {
			drawGame(g);
			g.setClip(0, 0, 132, 176);
			for (int x = 0; x < 131; x += 2) {
				for (int y = 0; y < 175; y += 2) {
					g.drawLine(x, y, x, y);
				}
			}
			clearScreen = false;
		}
		switch (screen) {
			case 9:
			case 10:
				return;
			case 11:
				drawCredits(g);
				return;
			default:
				g.setClip(0, 0, 132, 176);
				if (menuItems != null) {
					// Rows are 25 px high, with 5 px padding above and below.
					int height = menuItems.length * 25 + 10;
					drawTextBox(g, null, 22, 32, 87, height, false, false, false);
					g.setClip(22, 32, 87, height);
					int drawY = 37;
					for (int i = 0; i < menuItems.length; i++) {
						GameMIDlet.font.drawText(g, menuItems[i], 22, drawY, 87, 25, Graphics.HCENTER | Graphics.VCENTER);
						if (i == selectedItem) {
							g.setColor(0xd6c49a);
							int underlineY = drawY + 7;
							g.drawLine(27, underlineY, 104, underlineY);
							g.drawLine(27, underlineY + GameMIDlet.font.fontHeight, 104, underlineY + GameMIDlet.font.fontHeight);
						}
						drawY += 25;
					}
				}
				drawArrow(g, 1, 162);
				drawBackArrow(g, 130, 162);
		}
	}

	/**
	 * Menu layout: the title box at the top and only the selected item at the bottom, between
	 * bobbing arrows. Screens 15 and 16 show only the back icon.
	 */
	private void drawMenuItems(Graphics g) {
		g.setClip(0, 0, 132, 176);
		g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 132, 176);
		if (menuTitle != null) {
			drawTextBox(g, menuTitle, 22, 3, 87, 20, true, true, false);
		}
		g.setClip(0, 0, 132, 176);
		if (menuItems != null && selectedItem >= 0 && selectedItem < menuItems.length) {
			drawTextBox(g, null, 0, 154, 132, 20, true, false, false);
			drawTextBox(g, menuItems[selectedItem], 22, 154, 87, 20, true, true, false);
			drawSelectArrows(g);
		}
		switch (screen) {
			case 0:
				drawArrow(g, 1, 162);
				return;
			case 15:
			case 16:
				break;
			default:
				drawArrow(g, 1, 162);
		}
		drawBackArrow(g, 130, 162);
	}

	/**
	 * Screens 9, 10 and 12 draw nothing here because their text is shown by a modal dialog opened
	 * in resetMenu.
	 */
	private void drawStateScreen(Graphics g) {
		switch (screen) {
			case 2:
				drawMenuItems(g);
				drawTextBox(g, GameMIDlet.strings[21], 7, 38, 117, 106, false, false, false);
				break;
			case 9:
			case 10:
			case 12:
				break;
			case 11:
				drawCredits(g);
				break;
			case 15:
			case 16:
				if (highScores != null) {
					drawHighScores(g);
					if (menuTitle != null) {
						drawTextBox(g, menuTitle, 22, 3, 87, 20, true, true, false);
					}
				} else {
					drawMenuItems(g);
				}
				// Without leaderboard data, screens 15 and 16 fall back to the plain menu layout.
				break;
			case 17:
				g.setClip(0, 0, 132, 176);
				g.setColor(0);
				g.fillRect(0, 0, 132, 176);
				GameMIDlet.textRenderer.drawText(g, GameMIDlet.strings[18], 0, 0, 132, 176, Graphics.HCENTER | Graphics.VCENTER);
				// strings[31] and strings[32] label the left and right key choices; processKeys
				// turns on sound for select codes and off for code 1.
				GameMIDlet.textRenderer.drawString(g, GameMIDlet.strings[31], 2, 156, Graphics.TOP | Graphics.LEFT);
				GameMIDlet.textRenderer.drawString(g, GameMIDlet.strings[32], 130, 156, Graphics.TOP | Graphics.RIGHT);
				break;
			default:
				drawMenuItems(g);
		}
	}

	private static void drawProgress(Graphics g) {
		// Bar width scales progressPercent across 132 px; 50 percent gives 66 columns. Each column
		// stays red while its green part falls from 255 to 0 across the screen.
		int width = gameState.progressPercent * 132 / 100;
		g.setClip(0, 0, 132, 176);
		for (int x = 0; x < width; x++) {
			int col = GameEngine.interpolate(255, 0, 0L, 132L, x);
			col = 0xff0000 + ((0xff00 & (col << 8)));
			g.setColor(col);
			g.drawLine(x, 0, x, 3);
		}
	}

	/**
	 * Draws the play screen for the engine's current state. States 3 and 4 draw fixed overlays;
	 * the default draws the full playfield when a level is loaded.
	 */
	private void drawGame(Graphics g) {
		int cx;
		int cy;
		switch (gameState.state) {
			case 3:
				drawStatusBar(g);
				drawCoins(g);
				drawPenguin(g);
				drawSprites(g, true);
				drawProgress(g);
				if (GameEngine.headSprite == null) {
					// sweepPositions count sixths of a path segment. Position 14 gives segment
					// index 4, which is the third point, and a fraction of 2 * 1024 / 6 = 341, a
					// third of the way to the next point.
					for (int i = 0; i < gameState.sweepPositions.length; i++) {
						if (gameState.sweepPositions[i] < GameEngine.trackLength) {
							int progress = (gameState.sweepPositions[i] % 6) << 10;
							int xFrac = progress / 6;
							int segment = (gameState.sweepPositions[i] / 6) << 1;
							int sx = GameEngine.interpolate(GameEngine.pathPoints[segment],
									GameEngine.pathPoints[segment + 2], 0L, 1024L, xFrac);
							int sy = GameEngine.interpolate(GameEngine.pathPoints[segment + 1],
									GameEngine.pathPoints[segment + 3], 0L, 1024L, xFrac);
							explosionSprite.draw(g, 0, GameEngine.tickCount, sx, sy, (byte)0, true);
						}
					}
				}
				drawMessages(g);
				if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
					GameMIDlet.font.drawText(g, GameMIDlet.strings[11], 10, 50, 112, 50, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 4:
				drawStatusBar(g);
				drawCoins(g);
				drawPenguin(g);
				drawSprites(g, false);
				if (GameEngine.lives <= 1) {
					GameMIDlet.font.drawText(g, GameMIDlet.strings[10], 10, 50, 112, 50, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			default:
				if (GameEngine.levelIndex >= 0) {
					// While the engine cooldown is active the frame shakes by up to 2 pixels;
					// paint removes the offset on the next frame.
					if (GameEngine.cooldownUntil >= GameEngine.tickCount) {
						shakeX = GameMIDlet.random.nextInt() % 3;
						shakeY = GameMIDlet.random.nextInt() % 3;
						g.translate(shakeX, shakeY);
					}
					drawStatusBar(g);
					drawProgress(g);
					wayAnim++;
					int animSpeed = 3;
					if (wayAnim >= animSpeed) {
						int animRange = 5;
						wayPhase += wayDir;
						if (wayPhase >= animRange) {
							wayDir = -1;
							wayPhase--;
						} else if (wayPhase < 0) {
							wayDir = 1;
							wayPhase += 2;
						}
						wayAnim = 0;
					}
					// Each path point takes a 9 by 12 cell from wayImage. The phase steps per
					// point from the global phase, so the animation ripples along the path.
					int pointIdx = 0;
					int dir = -wayDir;
					int phase = wayPhase;
					while (pointIdx < GameEngine.pathPoints.length) {
						int wx = GameEngine.pathPoints[pointIdx];
						int wy = GameEngine.pathPoints[pointIdx + 1];
						int wCellW = 9;
						int wCellH = 12;
						cx = wx - 4;
						cy = wy - 6;
						g.clipRect(cx, cy, wCellW, wCellH);
						phase += dir;
						if (phase >= 5) {
							dir = -1;
							phase--;
						} else if (phase < 0) {
							dir = 1;
							phase += 2;
						}
						int imgOffset = phase * wCellW;
						g.drawImage(wayImage, cx - imgOffset, cy, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, 132, 176);
						pointIdx += 2;
					}
					g.setClip(0, 0, 132, 176);
					drawCoins(g);
					drawPenguin(g);
					drawSprites(g, true);
					Sprite2.drawIcon(g, gameState.cursorX, gameState.cursorY, gameState.cursorColor);
					// The last cursor position moves only after the cursor has travelled more than
					// 15 px.
					if (Math.abs(gameState.cursorX - lastCursorX) > 15 || gameState.cursorY - lastCursorY > 15) {
						lastCursorX = gameState.cursorX;
						lastCursorY = gameState.cursorY - 10;
					}
					drawTrails(g);
					drawMessages(g);
				}
		}
	}

	/**
	 * Draws the current intro frame from the values updateIntro advances.
	 */
	private void drawIntro(Graphics g) {
		g.setClip(0, 0, 132, 176);
		g.setColor(-6697984);
		g.fillRect(0, 0, 132, 176);
		int textY = 0;
		// Once the rising bar top is closer to the screen top than the zed image height, the image
		// is pushed up with it.
		if (zedY + 5 - (heightGrow >> 10) < zedImage.getHeight()) {
			textY = zedY + 5 - (heightGrow >> 10) - zedImage.getHeight();
		}
		g.drawImage(zedImage, logoX - (slideOffset >> 10) + (logoShift >> 10), textY, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		g.fillRoundRect(zedX - (slideOffset >> 10), zedY + 5 - (heightGrow >> 10),
				barWidth + (widthGrow >> 10), barHeight + (heightGrow >> 10 << 1), 19, 19);
		g.drawImage(logoImage, logoX - (slideOffset >> 10) + (logoShift >> 10), logoY, 0);
	}

	/**
	 * Hidden once every resource is counted. Otherwise the fill is 87 * loadedCount / loadTotal; 5
	 * of 15 gives 29 px.
	 */
	private static void drawLoadBar(Graphics g) {
		if (loadedCount >= loadTotal) {
			return;
		}
		int barX = 22;
		int barY = 170;
		int barW = 87;
		int barH = 2;
		int fillW = barW * loadedCount / loadTotal;
		g.setColor(0xff00);
		g.fillRect(barX, barY, fillW, barH);
	}

	private void drawLoading(Graphics g) {
		g.setClip(0, 0, 132, 176);
		g.setColor(0x6ec2);
		g.fillRect(0, 0, 132, 176);
		if (splashImage == null) {
			splashImage = loadImage("5.png");
		}
		if (splashImage != null) {
			g.drawImage(splashImage, 0, 175, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (titleText != null) {
			g.setClip(0, 0, 132, 176);
			GameMIDlet.font.drawText(g, titleText, 22, 54, 87, 20, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setClip(0, 0, 132, 176);
		drawLoadBar(g);
		if (subtitleText != null) {
			GameMIDlet.textRenderer.drawText(g, subtitleText, 22, 70, 87, 50, Graphics.HCENTER | Graphics.VCENTER);
		}
		// The status text blinks only before the key press that dismisses the loading screen.
		if (statusText != null && blinkOn && loadStartTime == -1L) {
			GameMIDlet.textRenderer.drawText(g, statusText, 22, 134, 87, 40, Graphics.HCENTER | Graphics.VCENTER);
		}
		// For 1500 ms after that key press, black bars close in from the top and bottom, reaching
		// 35 px after the first 500 ms. At the initial -1 the sum is already in the past, so no
		// bars are drawn.
		if (loadStartTime + 1500L >= System.currentTimeMillis()) {
			int pad = GameEngine.interpolate(0, 35, loadStartTime, loadStartTime + 500L, System.currentTimeMillis());
			g.setColor(0);
			g.fillRect(0, 0, 132, pad);
			g.fillRect(0, 175 - pad, 132, pad);
			g.setColor(0xffffff);
			g.drawLine(0, pad, 132, pad);
			g.drawLine(0, 175 - pad, 132, 175 - pad);
		}
	}

	private static void drawFinalScreen(Graphics g) {
		g.setClip(0, 0, 132, 176);
		if (splashImage == null) {
			splashImage = loadImage("5.png");
		}
		g.drawImage(splashImage, 0, 175, Graphics.BOTTOM | Graphics.LEFT);
		g.setClip(0, 0, 132, 176);
		GameMIDlet.textRenderer.drawText(g, GameMIDlet.strings[68], 10, 13, 111, 54, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Precedence is the loading screen, then a popup, then the current state. frameDelta is
	 * measured only on frames that reach the state drawing.
	 */
	public final void paint(Graphics g) {
		// Reverses the shake offset that drawGame applied on the previous frame.
		if (shakeX != 0 || shakeY != 0) {
			g.translate(-shakeX, -shakeY);
			shakeX = 0;
			shakeY = 0;
		}
		if (loading) {
			drawLoading(g);
			return;
		}
		if (popup != null) {
			popup.paint(g);
			return;
		}
		frameDelta = System.currentTimeMillis() - lastPaintTime;
		lastPaintTime = System.currentTimeMillis();
		switch (state) {
			case 0:
				drawIntro(g);
				break;
			case 1:
				drawStateScreen(g);
				break;
			case 2:
				if (gameState.paused) {
					drawMenuScreen(g);
				} else {
					drawGame(g);
				}
				break;
			case 3:
				drawFinalScreen(g);
				break;
		}
	}

	/**
	 * Handles queued keys only while the decoder is in state 0. Codes 0 to 6 and the digit
	 * characters '2', '4', '5', '6' and '8' drive selection, back, left, right, up and down.
	 */
	public final void processKeys() {
		while (textInput.hasKey) {
			char key = textInput.nextChar();
			if (textInput.state == 0) {
				if (loading) {
					// During a load, a key only starts the 1500 ms curtain, and only after every
					// resource is counted and no curtain is running.
					if (loadedCount >= loadTotal && loadStartTime + 1500L < System.currentTimeMillis()) {
						loadStartTime = System.currentTimeMillis();
						blinkOn = false;
					}
				} else if (popup != null) {
					popup.onKey(key);
				} else {
					switch (state) {
						case 0:
							nextState = 1;
							screen = 17;
							resetMenu();
							break;
						case 1:
							if (screen == 0) {
								// Subtracting 48 turns a digit character into its value.
								checkKonami(key - 48);
							}
							switch (key) {
								case 0:
								case 2:
								case '5':
									if (screen == 17) {
										soundOn = true;
										screen = 0;
										resetMenu();
									} else {
										handleSelect();
									}
									break;
								case 1:
									if (screen == 17) {
										soundOn = false;
										screen = 0;
										resetMenu();
									} else {
										switch (screen) {
											case 11:
												screen = 8;
												resetMenu();
												break;
											default:
												if (screen != 0) {
													screen = 0;
													resetMenu();
												}
										}
									}
									break;
								case 3:
								case '4':
									if (menuItems != null && menuItems.length > 1) {
										textScroll = 0;
										// Adding the length before the modulo keeps the index
										// positive; from item 0 of 6 it wraps to 5.
										selectedItem = (selectedItem - 1 + menuItems.length) % menuItems.length;
									}
									break;
								case 4:
								case '6':
									if (menuItems != null && menuItems.length > 1) {
										textScroll = 0;
										selectedItem = (selectedItem + 1) % menuItems.length;
									}
									break;
								case 5:
								case '2':
									if (screen == 15 || screen == 16 || screen == 11) {
										scrollY -= 10;
										if (scrollY < 0) {
											scrollY = 0;
										}
									}
									break;
								case 6:
								case '8':
									if (screen == 15 || screen == 16 || screen == 11) {
										scrollY += 10;
										if (scrollY > scrollMax) {
											scrollY = scrollMax;
										}
									}
									break;
							}
							break;
						default:
							switch (key) {
								case 0:
								case 2:
								case '5':
									handleSelect();
									break;
								case 1:
									switch (screen) {
										case 11:
											screen = 8;
											resetMenu();
											break;
										case 13:
											gameState.resume();
											break;
										default:
											// From any other pause sub-screen, back returns to the
											// pause menu (screen 13); from screen 13 it resumes
											// the game.
											screen = 13;
											resetMenu();
									}
									break;
								case 5:
								case '2':
									if (menuItems != null) {
										selectedItem = (selectedItem - 1 + menuItems.length) % menuItems.length;
									}
									if (screen == 11) {
										scrollY -= 10;
										if (scrollY < 0) {
											scrollY = 0;
										}
									}
									break;
								case 6:
								case '8':
									if (menuItems != null) {
										selectedItem = (selectedItem + 1) % menuItems.length;
									}
									if (screen == 11) {
										scrollY += 10;
										if (scrollY > scrollMax) {
											scrollY = scrollMax;
										}
									}
									break;
							}
							break;
					}
				}
			}
		}
	}

	/**
	 * Acts on the selected item. Items are matched by label prefix, so optional entries never
	 * shift the actions.
	 */
	private void handleSelect() {
		switch (state) {
			case 1:
				switch (screen) {
					case 0:
						if (menuItems[selectedItem].startsWith(GameMIDlet.strings[19])) {
							screen = 1;
							resetMenu();
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[30])) {
							soundOn = !soundOn;
							if (soundOn) {
								SoundManager.getInstance();
								if (SoundManager.updatePlaying() != menuMusicId) {
									playSound(menuMusicId, true);
								}
							} else {
								stopSound();
							}
							resetMenu();
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[23])) {
							if (ScoreRequest.scoresEnabled) {
								screen = 4;
								resetMenu();
							}
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[24])) {
							if (ScoreRequest.onlineEnabled) {
								screen = 7;
								resetMenu();
							}
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[25])) {
							screen = 8;
							resetMenu();
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[29])) {
							screen = 12;
							resetMenu();
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[2])) {
							// Ends the run() loop and saves progress; run() stops all sounds after
							// its loop.
							running = false;
							GameEngine.saveProgress();
						}
						return;
					case 1:
						if (menuItems[selectedItem].startsWith(GameMIDlet.strings[0])) {
							// Continuing lowers levelIndex before the pending load.
							GameEngine.levelIndex--;
							GameEngine.loadPending = true;
							nextState = 2;
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[20])) {
							screen = 2;
							resetMenu();
						}
						break;
					case 2:
						GameEngine.resetSave();
						GameEngine.loadPending = true;
						nextState = 2;
						break;
					case 8:
						if (menuItems[selectedItem].startsWith(GameMIDlet.strings[26])) {
							screen = 9;
							resetMenu();
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[27])) {
							screen = 10;
							resetMenu();
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[28])) {
							screen = 11;
							resetMenu();
						}
						break;
					case 4:
						if (menuItems[selectedItem].startsWith(GameMIDlet.strings[69])) {
							screen = 15;
							resetMenu();
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[70])) {
							screen = 16;
							resetMenu();
						}
						break;
					case 15:
					case 16:
						screen = 0;
						resetMenu();
				}
				break;
			default:
				switch (screen) {
					case 8:
						if (menuItems[selectedItem].startsWith(GameMIDlet.strings[26])) {
							screen = 9;
							resetMenu();
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[27])) {
							screen = 10;
							resetMenu();
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[28])) {
							screen = 11;
							resetMenu();
						}
						break;
					case 11:
						screen = 8;
						resetMenu();
						break;
					default:
						if (menuItems[selectedItem].startsWith(GameMIDlet.strings[0])) {
							gameState.resume();
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[30])) {
							soundOn = !soundOn;
							if (!soundOn) {
								stopSound();
							} else {
								SoundManager.getInstance();
								if (SoundManager.updatePlaying() != gameMusicId) {
									playSound(gameMusicId, false);
									lastMusicRestart = System.currentTimeMillis();
								}
							}
							resetMenu();
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[25])) {
							screen = 8;
							resetMenu();
						} else if (menuItems[selectedItem].startsWith(GameMIDlet.strings[2])) {
							// Quitting from the pause menu sets score to the engine's bonusGoal,
							// sets the engine's nextState to 5 and returns to the main menu.
							score = gameState.bonusGoal;
							GameEngine.nextState = 5;
							nextState = 1;
							screen = 0;
						}
				}
		}
	}

	/**
	 * Builds a binary record: a short from the first three digits of playerCode, the remaining hex
	 * as bytes, two marker bytes and an int. The record is encrypted in 8-byte blocks, hex-encoded
	 * and passed as dat to the platform browser. For a code with three digits and eight hex
	 * characters that is 12 bytes, padded to 16, or 32 hex characters.
	 */
	private static void openOnlinePage() throws Exception {
		int prefix = Integer.parseInt(ScoreRequest.playerCode.substring(0, 3));
		byte[] idBytes = hexToBytes(ScoreRequest.playerCode.substring(3));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeShort(prefix);
		dos.write(idBytes);
		dos.write(68);
		dos.write(1);
		dos.writeInt(1001);
		byte[] encrypted = xteaEncryptAll(bos.toByteArray());
		String hex = toHex(encrypted, false);
		String url = ScoreRequest.onlinePageUrl(1);
		url = new StringBuffer().append(url).append("?dat=").append(hex).toString();
		midlet.platformRequest(url);
		running = false;
	}

	/**
	 * Two hex digits per byte; a trailing odd digit is ignored.
	 */
	private static byte[] hexToBytes(String s) {
		byte[] result = new byte[s.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int idx = i * 2;
			int hi = Integer.parseInt(s.substring(idx, idx + 2), 16);
			result[i] = (byte)hi;
		}
		return result;
	}

	/**
	 * Zero-pads the input to a multiple of 8 bytes and encrypts each block. Empty input gives an
	 * empty result.
	 */
	private static byte[] xteaEncryptAll(byte[] data) {
		int blocks = data.length / 8;
		int rem = data.length % 8;
		if (rem > 0) blocks++;
		byte[] padded = new byte[blocks * 8];
		byte[] result = new byte[padded.length];
		System.arraycopy(data, 0, padded, 0, data.length);
		for (int i = 0; i < blocks; i++) {
			byte[] chunk = xteaBlock(padded, i * 8, false);
			System.arraycopy(chunk, 0, result, i * 8, 8);
		}
		return result;
	}

	/**
	 * Reads two little-endian 32-bit words and runs 32 rounds with the standard XTEA delta. Java's
	 * + binds tighter than ^, so each round XORs (sum + key) with (shift mix + word). Decryption
	 * starts sum at 32 times delta, wrapped to 32 bits, and runs the rounds backwards.
	 */
	private static byte[] xteaBlock(byte[] data, int offset, boolean decrypt) {
		int pos = offset;
		int v0 = (data[pos++] & 0xff) | ((data[pos++] & 0xff) << 8)
				| ((data[pos++] & 0xff) << 16) | (data[pos++] << 24);
		int v1 = (data[pos++] & 0xff) | ((data[pos++] & 0xff) << 8)
				| ((data[pos++] & 0xff) << 16) | (data[pos] << 24);
		int rounds = 32;
		if (!decrypt) {
			int sum = 0;
			int delta = -1640531527;
			while (rounds-- > 0) {
				v0 += sum + xteaKey[sum & 3] ^ (v1 << 4 ^ v1 >> 5) + v1;
				sum += delta;
				v1 += sum + xteaKey[sum >> 11 & 3] ^ (v0 << 4 ^ v0 >> 5) + v0;
			}
		} else {
			int sum = -957401312;
			int delta = -1640531527;
			while (rounds-- > 0) {
				v1 -= sum + xteaKey[sum >> 11 & 3] ^ (v0 << 4 ^ v0 >> 5) + v0;
				sum -= delta;
				v0 -= sum + xteaKey[sum & 3] ^ (v1 << 4 ^ v1 >> 5) + v1;
			}
		}
		byte[] out = new byte[8];
		out[0] = (byte)v0;
		out[1] = (byte)(v0 >>> 8);
		out[2] = (byte)(v0 >>> 16);
		out[3] = (byte)(v0 >>> 24);
		out[4] = (byte)v1;
		out[5] = (byte)(v1 >>> 8);
		out[6] = (byte)(v1 >>> 16);
		out[7] = (byte)(v1 >>> 24);
		return out;
	}

	/**
	 * Each byte becomes two uppercase hex digits, with a space after each byte when spaced is
	 * true.
	 */
	private static String toHex(byte[] data, boolean spaced) {
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			int v = data[i] & 0xff;
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
			if (spaced) {
				sb.append(' ');
			}
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Runs only when no player id is stored. After a yes answer it sends request type 3 on a
	 * worker thread while a modal wait dialog blocks. Success clears the id and asks for a name;
	 * other statuses go to handleResponse, which decides whether to try again. Any exception shows
	 * the -6 error and returns to the main menu.
	 */
	private void registerIfNeeded(StringBuffer playerId, String[] dialogStrings, TextRenderer renderer, int theme) {
		if (GameMIDlet.playerId.toString().equals("")) {
			int choice = TextDialog.choose(GameMIDlet.dialogStrings[2], GameMIDlet.textRenderer, 0x6a5136, TextDialog.MODE_YES_NO);
			// Choice 2 is the negative answer: the save is reset and the main menu shown.
			if (choice == 2) {
				GameEngine.resetSave();
				GameEngine.loadPending = true;
				screen = 0;
				resetMenu();
				return;
			}
			try {
				boolean finished = false;
				while (!finished) {
					ScoreRequest sreq = new ScoreRequest(3, new ByteArrayOutputStream());
					Thread t = new Thread(sreq);
					t.start();
					TextDialog.showAndWait(dialogStrings[8], renderer, theme, t);
					if (sreq.status != 0) {
						finished = handleResponse(playerId, sreq, dialogStrings, renderer, theme);
					} else {
						finished = true;
						playerId.delete(0, playerId.length());
						if (sreq.input != null) {
							sreq.input.close();
						}
						if (sreq.connection != null) {
							sreq.connection.close();
						}
						System.gc();
						promptName(GameMIDlet.playerId, GameMIDlet.dialogStrings, GameMIDlet.textRenderer, 0x6a5136);
						continue;
					}
					if (sreq.input != null) {
						sreq.input.close();
					}
					if (sreq.connection != null) {
						sreq.connection.close();
					}
					System.gc();
				}
			} catch (Exception e) {
				TextDialog.choose(
						new StringBuffer().append("-6: ").append(dialogStrings[7]).toString(),
						renderer,
						theme,
						TextDialog.MODE_OK
				);
				GameEngine.loadPending = true;
				screen = 0;
				resetMenu();
			}
		}
	}

	/**
	 * Sends pendingName as request type 2. On success it becomes the stored player id and records
	 * are saved. A false result from handleResponse repeats the request, possibly with a
	 * server-suggested name.
	 */
	private void sendNameFlow(StringBuffer playerId, String[] dialogStrings, TextRenderer renderer, int theme) {
		try {
			boolean finished = false;
			while (!finished) {
				ScoreRequest sreq = new ScoreRequest(2, new ByteArrayOutputStream());
				Thread t = new Thread(sreq);
				sreq.output.write(pendingName.getBytes());
				t.start();
				TextDialog.showAndWait(dialogStrings[6], renderer, theme, t);
				if (sreq.status != 0) {
					finished = handleResponse(playerId, sreq, dialogStrings, renderer, theme);
				} else {
					finished = true;
					playerId.delete(0, playerId.length());
					playerId.insert(0, pendingName);
					GameMIDlet.saveRecords();
				}
				if (sreq.input != null) {
					sreq.input.close();
				}
				if (sreq.connection != null) {
					sreq.connection.close();
				}
				System.gc();
			}
		} catch (Exception e) {
			TextDialog.choose(
					new StringBuffer().append("-6: ").append(dialogStrings[7]).toString(),
					renderer,
					theme,
					TextDialog.MODE_OK
			);
		}
	}

	/**
	 * Shows the dialog for a non-zero request status. It returns true when the calling flow should
	 * stop and false to repeat the same request.
	 */
	private boolean handleResponse(StringBuffer playerId, ScoreRequest sreq, String[] dialogStrings, TextRenderer renderer, int theme) throws Exception {
		switch (sreq.status) {
			case 1:
				TextDialog.choose(dialogStrings[9], renderer, theme, TextDialog.MODE_OK);
				screen = 0;
				resetMenu();
				return true;
			case 2:
				TextDialog.choose(dialogStrings[10], renderer, theme, TextDialog.MODE_OK);
				promptName(playerId, dialogStrings, renderer, theme);
				return true;
			case 3: {
				// The server suggests another name; accepting it makes it pendingName and returns
				// false so the name flow sends it.
				String newName = ScoreRequest.readString(sreq.input);
				String upper = newName.toUpperCase();
				int retry = TextDialog.choose(new StringBuffer().append(dialogStrings[11]).append(" ").append(upper).toString(), renderer, theme, TextDialog.MODE_YES_NO);
				if (retry != 2) {
					pendingName = upper;
					break;
				}
				promptName(playerId, dialogStrings, renderer, theme);
				return true;
			}
			case 4: {
				String confirmed = ScoreRequest.readString(sreq.input).toUpperCase();
				TextDialog.choose(new StringBuffer().append(dialogStrings[13]).append(" ").append(confirmed).toString(), renderer, theme, TextDialog.MODE_OK);
				playerId.delete(0, playerId.length());
				playerId.insert(0, confirmed);
				GameMIDlet.saveRecords();
				return true;
			}
			case 5:
				TextDialog.choose(dialogStrings[12], renderer, theme, TextDialog.MODE_OK);
				pendingName = "";
				screen = 0;
				resetMenu();
				return true;
			case 6: {
				// Reads one error-code byte from the response and shows it before the message.
				// Declining the retry returns to the main menu.
				byte errorCode = (byte)sreq.input.read();
				String code = String.valueOf(errorCode);
				int retry = TextDialog.choose(
						new StringBuffer().append(code).append(": ").append(dialogStrings[7]).append(". ").append(dialogStrings[14]).toString(),
						renderer,
						theme,
						TextDialog.MODE_YES_NO
				);
				if (retry == 2) {
					pendingName = "";
					screen = 0;
					resetMenu();
					return true;
				}
				break;
			}
			case 7: {
				// Yes clears the stored id and asks for a new name; no clears it and returns to
				// the main menu. Records are saved either way.
				int retry = TextDialog.choose(dialogStrings[1], renderer, theme, TextDialog.MODE_YES_NO);
				if (retry == 1) {
					playerId.delete(0, playerId.length());
					GameMIDlet.saveRecords();
					promptName(playerId, dialogStrings, renderer, theme);
				} else {
					pendingName = "";
					playerId.delete(0, playerId.length());
					GameMIDlet.saveRecords();
					screen = 0;
					resetMenu();
				}
				return true;
			}
			default: {
				int retry = TextDialog.choose(
						new StringBuffer().append(dialogStrings[7]).append(". ").append(dialogStrings[14]).toString(),
						renderer,
						theme,
						TextDialog.MODE_YES_NO
				);
				if (retry == 2) {
					pendingName = "";
					screen = 0;
					resetMenu();
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Sends the score as request type 0, with the body written before the worker thread starts. On
	 * success it reads the returned leaderboard and saves records. Exceptions are shown and then
	 * rethrown so resetMenu can fall back to the main menu.
	 */
	private void sendScoreFlow(StringBuffer playerId, String[] dialogStrings, TextRenderer renderer, int theme) throws Exception {
		try {
			boolean finished = false;
			while (!finished) {
				ScoreRequest sreq = new ScoreRequest(0, new ByteArrayOutputStream());
				Thread t = new Thread(sreq);
				DataOutputStream dos = new DataOutputStream(sreq.output);
				writeScore(dos);
				t.start();
				TextDialog.showAndWait(dialogStrings[6], renderer, theme, t);
				dos.close();
				if (sreq.status != 0) {
					finished = handleResponse(playerId, sreq, dialogStrings, renderer, theme);
				} else {
					finished = true;
					readHighScores(new DataInputStream(sreq.input), sreq);
					GameMIDlet.saveRecords();
				}
				if (sreq.input != null) {
					sreq.input.close();
				}
				if (sreq.connection != null) {
					sreq.connection.close();
				}
				System.gc();
			}
		} catch (Exception e) {
			TextDialog.choose(
					new StringBuffer().append("-6: ").append(dialogStrings[7]).toString(),
					renderer,
					theme,
					TextDialog.MODE_OK
			);
			throw e;
		}
	}

	/**
	 * Requests a leaderboard as request type 1 with the current scoreMode, and stores the entries
	 * in highScores. Errors are shown and rethrown like in sendScoreFlow.
	 */
	private void fetchRecordsFlow(StringBuffer playerId, String[] dialogStrings, TextRenderer renderer, int theme) throws Exception {
		try {
			boolean finished = false;
			while (!finished) {
				ScoreRequest sreq = new ScoreRequest(1, new ByteArrayOutputStream());
				Thread t = new Thread(sreq);
				DataOutputStream dos = new DataOutputStream(sreq.output);
				writeListRequest(dos);
				t.start();
				TextDialog.showAndWait(dialogStrings[6], renderer, theme, t);
				dos.close();
				if (sreq.status != 0) {
					finished = handleResponse(playerId, sreq, dialogStrings, renderer, theme);
				} else {
					DataInputStream dis = new DataInputStream(sreq.input);
					if (sreq.status == 0) {
						readHighScores(dis, sreq);
					} else {
						handleResponse(playerId, sreq, dialogStrings, renderer, theme);
					}
					finished = true;
				}
				if (sreq.input != null) {
					sreq.input.close();
				}
				if (sreq.connection != null) {
					sreq.connection.close();
				}
				System.gc();
			}
		} catch (Exception e) {
			TextDialog.choose(
					new StringBuffer().append("-6: ").append(dialogStrings[7]).toString(),
					renderer,
					theme,
					TextDialog.MODE_OK
			);
			throw e;
		}
	}

	private void promptName(StringBuffer playerId, String[] dialogStrings, TextRenderer renderer, int theme) {
		// An empty answer cancels back to the main menu; any other name is sent right away.
		pendingName = TextDialog.readInput(dialogStrings[5], renderer, theme, 3, 8);
		if (!pendingName.equals("")) {
			sendNameFlow(playerId, dialogStrings, renderer, theme);
		} else {
			screen = 0;
			resetMenu();
		}
	}

	/**
	 * The body is a type byte 1, the client version and type, the device id, a byte 5, the user
	 * name's length and bytes, and then the score. ScoreRequest.init() must run before its fields
	 * are read.
	 */
	private static void writeScore(DataOutputStream dos) throws IOException {
		dos.writeByte(1);
		ScoreRequest.init();
		dos.writeByte(ScoreRequest.clientVersion);
		dos.writeByte(ScoreRequest.clientType);
		dos.writeLong(ScoreRequest.deviceId);
		dos.writeByte(5);
		dos.writeByte(ScoreRequest.userName.length());
		dos.write(ScoreRequest.userName.getBytes());
		dos.writeLong(score);
	}

	private static void writeListRequest(DataOutputStream dos) throws IOException {
		dos.writeByte(2);
		dos.writeByte(scoreMode);
		dos.writeByte(5);
	}

	/**
	 * The response is a count byte and the player's rank, then for each entry a name, a 3-byte
	 * code and a long score. A count of 0 leaves highScores null, so the plain menu layout is
	 * shown.
	 */
	private void readHighScores(DataInputStream dis, ScoreRequest req) throws IOException {
		newScoreCount = 0;
		byte recordCount = dis.readByte();
		if (recordCount == 0) {
			highScores = null;
			return;
		} else {
			scoreCount = 0;
			int newRank = dis.readInt();
			highScores = new HighScore[recordCount];
			for (int i = 0; i < highScores.length; i++) {
				highScores[i] = new HighScore();
				highScores[i].rank = i + 1;
				highScores[i].name = ScoreRequest.readString(req.input);
				byte[] codeBytes = new byte[3];
				dis.readFully(codeBytes);
				highScores[i].code = new String(codeBytes);
				highScores[i].score = dis.readLong();
				scoreCount++;
			}
			// When the player's rank is beyond the list, the last entry takes that rank, so
			// drawHighScores puts an ellipsis row before it.
			if (newRank > recordCount) {
				highScores[recordCount - 1].rank = newRank;
				newScoreCount++;
				scoreCount = 6;
			}
		}
	}

	/**
	 * Time since the previous call, capped at 60 ms so a stall runs at most three engine steps. It
	 * reads 0 during loading.
	 */
	private long elapsedMillis() {
		long now = System.currentTimeMillis();
		long delta = now - lastFrameTime;
		if (loading) {
			delta = 0L;
		}
		lastFrameTime = now;
		return delta < 60L ? delta : 60L;
	}

	/**
	 * The order matters. releaseResources reads the old state, so it runs before the assignment.
	 * enterState reads the new state, so it runs after. Leaving the game first saves the engine
	 * tick count.
	 */
	private void syncState() {
		if (state != nextState) {
			textInput.reset();
			if (state == 2) {
				ScoreRequest.saveTime(GameEngine.tickCount);
			}
			releaseResources();
			state = nextState;
			enterState();
		}
	}

	/**
	 * serviceRepaints waits until paint has run, so the loop never updates state during a paint it
	 * requested.
	 */
	public final void requestRepaint() {
		repaint();
		serviceRepaints();
	}

	public final void run() {
		running = true;
		lastFrameTime = System.currentTimeMillis();
		stateStartTime = lastFrameTime;
		accumulatedTime = 0;
		while (running) {
			switch (state) {
				case 0:
					processKeys();
					updateIntro();
					break;
				case 1:
					// Advances the menu marquee by frame time; drawTextBox turns it into pixels.
					textScroll = (int)(textScroll + frameDelta * 50L);
					processKeys();
					break;
				case 2:
					if (!gameState.paused) {
						if (soundOn && lastMusicRestart + 55000L < System.currentTimeMillis()) {
							playSound(gameMusicId, false);
							lastMusicRestart = System.currentTimeMillis();
						}
						// Fixed-step update: elapsed time is added, and each full 20 ms beyond the
						// remainder runs one engine update. 45 ms gives two updates with 5 ms
						// carried over. Updates stop early when the engine reaches state 5, the
						// loop ends, or the game pauses.
						for (accumulatedTime = (int)(accumulatedTime + elapsedMillis());
							 accumulatedTime > 20 && gameState.state != 5 && running && !gameState.paused;
							 accumulatedTime -= 20    ) {
							gameState.update();
						}
					} else {
						processKeys();
					}
					break;
				case 3:
					// Five seconds after the final screen appeared, the game restarts with
					// levelIndex -1 and a pending load.
					if (stateStartTime <= System.currentTimeMillis()) {
						GameEngine.levelIndex = -1;
						GameEngine.loadPending = true;
						nextState = 2;
					}
			}
			syncState();
			if (running) {
				requestRepaint();
			}
			try {
				Thread.sleep(10L);
			} catch (InterruptedException exc) {
				exc.printStackTrace();
			}
		}
		stopSound();
	}


	/**
	 * One leaderboard row: a 1-based rank, which is the player's server rank for an extra row, a
	 * 3-character code, the name and the score.
	 */
	public static class HighScore {
		public int rank;
		public String code;
		public String name;
		public long score;

		public HighScore() {
		}
	}
}
