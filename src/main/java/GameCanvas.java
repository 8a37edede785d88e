/*
 * Runs a 128x128 game as a state machine on one thread. Each pass of run() advances the code in
 * screenState, then calls repaint and serviceRepaints, and paint() draws the same code. Key
 * callbacks only set boolean flags. The loop reads them and clears them through resetKeys, so a
 * press acts once. Images and sound come from packed files through the shared ResourceReader into
 * static arrays, loaded by group and released between screens. During play the shared actors array
 * holds three players, five obstacles and five birds, spawned from per-level tables and collided
 * each frame, with positions kept in hundredths of a pixel.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Runnable so startThread can run the frame loop on its own thread; as a full-screen Canvas it
 * also receives the key events that feed the flag fields.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{
  private GameMIDlet midlet = null;
  /**
   * The loop keeps running only while the thread running it is this reference, so assigning a new
   * thread here ends the old loop.
   */
  public Thread gameThread = null;
  /**
   * Read at the top of each frame and again after the frame bookkeeping; once the loop exits,
   * sound stops and the MIDlet is told it is destroyed.
   */
  public boolean stopRequested = false;
  /**
   * Screens 5, 8, 16, 32 and 33 paint only while this is set, and some of them clear it after
   * drawing, so those screens are redrawn only after the loop reports a change.
   */
  public static boolean needsRedraw = true;
  /**
   * Set at the start of every paint call; drawPanel, drawOutlinedBox and drawDistantScenery draw
   * through it, so they work only while a paint is in progress.
   */
  public static Graphics currentGraphics;
  public HighScores recordsScreen;
  public boolean hasSavedGame;
  public static MidiPlayer soundPlayer;
  public static final ResourceReader resourceLoader = new ResourceReader();

  /**
   * Scratch buffer for the last chunk read from a pack; it is dropped after loading so the bytes
   * can be collected.
   */
  public byte[] resourceBytes = null;

  public boolean fireKey = false;

  public boolean leftKey = false;

  public boolean rightKey = false;

  public boolean upKey = false;

  public boolean downKey = false;

  public boolean starKey = false;

  public boolean poundKey = false;

  /**
   * Set by every handled press and cleared by every handled release, so with two keys held,
   * releasing one clears it while the other is still down.
   */
  public boolean anyKeyPressed = false;

  public boolean key1Pressed = false;

  public boolean key2Pressed = false;

  public boolean key3Pressed = false;

  public boolean key4Pressed = false;

  public boolean key5Pressed = false;

  public boolean key6Pressed = false;

  public boolean key7Pressed = false;

  public boolean key8Pressed = false;

  public boolean key9Pressed = false;
  /**
   * Sampled at the top of each loop pass and also passed to the name entry tracker's tick on
   * screen 17.
   */
  public long currentTime = 0L;
  /**
   * Start of the next 62 ms frame slot; it is set before the frame's work, so a slow frame
   * shortens or skips the sleep instead of shifting later frames.
   */
  public long nextFrameTime = 0L;
  /**
   * Cycles 0..14: at 14 it is set to -1 and the increment brings it back to 0, so startTime is
   * re-sampled every 15 frames.
   */
  public long frameCounter = 0L;
  public long startTime = 0L;
  public long sleepTime = 0L;
  /**
   * Counts play frames since the level started; paint uses it for the shake phase and shows the
   * level banner while it is below 32.
   */
  public int stateTicks = 0;
  /**
   * Code of the current screen, read by both run and paint; the game starts on 3, the menu.
   */
  public static int screenState = 3;

  /**
   * Where the records screen goes next: 2 sends any key to screen 1 and the menu reload, anything
   * else goes straight back to 3; loadSavedGame also skips reloading images when it is 2.
   */
  public static int returnState = 100;
  public static Image[] logoImages = new Image[2];

  public static Image[] menuImages = new Image[4];

  /**
   * Indices used by play drawing: 4 ground tile, 0..3 ground overlays, 5..7 hills, 8..12 clouds,
   * 13 top strip, 14 and 15 health bar, 16 and 17 powerup icons, 27..29 distant scenery, 30 dialog
   * panel.
   */
  public static Image[] staticImages = new Image[31];

  public static Image[] loadImages = new Image[2];

  /**
   * Advanced once per image in groups 4, 6 and 7. The loading screen clips its top image to (83 -
   * loadProgress)/83 of its height, so at 0 it is shown whole and at 83 it is clipped away.
   */
  public int loadProgress;
  public static final BitmapFont fontRenderer = new BitmapFont();

  /**
   * paint centers this field as seven glyphs of the width of "A".
   */
  public static final TextEntry inputTracker = new TextEntry(7, 1000, false);

  public Image fontImage;
  public boolean soundOn = true; 

  /**
   * Pixel offset of the help or credits text. Arrows move it by 2 while it is between 5 and 697,
   * and closing the panel sets it to -2.
   */
  public int menuScroll = 5;
  public int menuIndex = 0;
  /**
   * 0 while browsing; 3 and 5 open a scrolling text panel that owns the arrows and fire until fire
   * closes it.
   */
  public int subState = 0;
  /**
   * Bounces between 0 and 11 one step per frame, with menuAnimDir as the direction; paint moves
   * two menu images by menuAnimTick/4, at most 2 px.
   */
  public int menuAnimTick = 0;
  public boolean menuAnimDir;
  public int pauseIndex = 0;

  public int confirmIndex = 0;
  /**
   * Twenty pixels per pause item plus one spare row; with two items this is 60, which makes
   * menuBaseY 34 on the 128 px screen.
   */
  public static final int menuPanelHeight = 20 * (Texts.backItems.length + 1);
  public static final int menuBaseY = (128 - menuPanelHeight) / 2;
  /**
   * Shown health, 0..100; healthDelta holds the change not yet applied, which play moves into
   * healthPercent 2 points per frame.
   */
  public int healthPercent;
  public int healthDelta;
  public static boolean dying = false;
  public int score;
  /**
   * Points not yet added to score. Play moves 2 per frame, and every amount added here is even, so
   * it reaches exactly 0.
   */
  public int bonusScore;
  /**
   * Indexes the spawn tables and shieldEndDistances; resetLevelState sets it to -1 until a new or
   * saved game sets the real level.
   */
  public static int levelIndex = 0;
  /**
   * Next entry of Obstacle.levelSpawns for this level, or -1 once every entry has been used;
   * flyerSpawnIndex does the same for Bird.levelSpawns.
   */
  public int enemySpawnIndex = 0;
  public int flyerSpawnIndex = 0;
  /**
   * staticImages indices of collected powerup icons (16 shield, 17 extra life), packed at the
   * front; a 0 ends the list, and paint stops drawing there.
   */
  public int[] powerupSlots = new int[4];
  /**
   * Y of the ground surface in pixels, computed once per level build from the ground tile height.
   */
  public static int groundLineY;
  /**
   * Scroll offsets in hundredths of a pixel. Play moves them by 200, 100 and 10 per frame, so
   * ground, clouds and hills pass at 2, 1 and 0.1 px.
   */
  public int bgScrollX;
  public int cloudScrollX;
  public int hillScrollX;
  /**
   * Which of staticImages 0..3 lies on each ground tile; the array holds one more entry than paint
   * draws.
   */
  public static int[] bgTileIndices;
  /**
   * Row 0 holds cloud x positions in hundredths of a pixel, row 1 the offset 0..4 of each cloud
   * image from staticImages[8].
   */
  public static final int[][] cloudPositions = new int[2][5];
  /**
   * Two groups of three hill x positions in hundredths of a pixel; slot j of each group is drawn
   * with staticImages[5 + j].
   */
  public static final int[] hillPositions = new int[6];
  /**
   * Per-level distance in pixels at which the shield expires; a value of 1 puts the expiry window
   * at 1..11 px, right after the level starts.
   */
  public static final int[] shieldEndDistances = { 2160, 1280, 1920, 1600, 1600, 1, 1280, 1 };

  /**
   * World distance in hundredths of a pixel, advanced 200 per play frame and reset to 0 when a
   * level starts.
   */
  public static int scrollDistance = 0;
  public boolean bossNearby = false;
  public static Random random = new Random(System.currentTimeMillis());
  /**
   * Fixed slots: 0..2 are players, 3..7 obstacles and 8..12 birds. The spawn, collision and input
   * code all rely on these ranges.
   */
  public static Sprite[] actors = new Sprite[13];

  /**
   * Loads two fonts from font.pak, with entries 0 and 1 giving the glyph images and entries 2 and
   * 3 their glyph data, then reads the message text, fills the actor slots and creates the records
   * screen and sound player.
   */
  public GameCanvas(GameMIDlet midlet)
  {
    setFullScreenMode(true);
    this.midlet = midlet;
    resourceBytes = resourceLoader.readEntry(0, "/res/font.pak", (byte)89, getClass());
    fontImage = Image.createImage(resourceBytes, 0, resourceBytes.length);
    BitmapFont.loadGlyphs(resourceLoader.readEntry(2, "/res/font.pak", (byte)89, getClass()), fontImage, 0);
    resourceBytes = resourceLoader.readEntry(1, "/res/font.pak", (byte)89, getClass());
    fontImage = Image.createImage(resourceBytes, 0, resourceBytes.length);
    BitmapFont.loadGlyphs(resourceLoader.readEntry(3, "/res/font.pak", (byte)89, getClass()), fontImage, 1);
    loadMessageText();
    // Both font images are handed to BitmapFont before the local references are dropped, so only
    // the copies held there remain.
    System.gc();
    fontImage = null;
    resourceBytes = null;
    // Slot ranges here must match the loops in run, which treat 0..2 as Player2, 3..7 as Obstacle
    // and 8..12 as Bird.
    for (int i = 0; i < 3; i++) {
      actors[i] = new Player2();
    }
    for (int i = 3; i < 8; i++) {
      actors[i] = new Obstacle();
    }
    for (int i = 8; i < actors.length; i++) {
      actors[i] = new Bird();
    }
    recordsScreen = new HighScores(midlet);
    soundPlayer = new MidiPlayer(2);
  }

  /**
   * stopRequested is cleared before start, so the new thread does not see a stop left over from an
   * earlier one.
   */
  public final void startThread()
  {
    this.gameThread = new Thread(this);
    this.stopRequested = false;
    this.gameThread.start();
  }

  /**
   * One pass is one frame: wait for the slot, step the state for screenState, repaint
   * synchronously, then sleep out the rest of the 62 ms.
   */
  public final void run()
  {
    Thread thread = Thread.currentThread();
    while ((thread == this.gameThread) && (!this.stopRequested)) {
      this.currentTime = System.currentTimeMillis();
      // busy-waits until the next 62 ms frame slot
      if (this.currentTime < this.nextFrameTime) {
        continue;
      }
      this.nextFrameTime = (this.currentTime + 62L);

      if (this.frameCounter == 0L) this.startTime = this.currentTime; else if (this.frameCounter == 14L) {
        this.frameCounter = -1L;
      }
      this.frameCounter += 1L;
      if (this.stopRequested)
      {
        break;
      }

      switch (screenState)
      {
      // Paints one frame of the scanline screen, loads the menu images, then opens the menu.
      case 1:
        repaint();
        serviceRepaints();
        loadResourcesFor(3);
        this.resourceBytes = null;
        screenState = 3;
        needsRedraw = true;
        break;
      // Play frame. Order: level-end check, input, scrolling and actor updates, spawning,
      // collisions, health and bonus easing, scenery scrolling, shield expiry, then the boss flag.
      case 2:
        this.stateTicks += 1;
        // The level ends once the spawn list is used up and the view has passed 4054 px. Example:
        // at scrollDistance 405500, 4000 - 4055 + 54 = -1, which is below 0.
        if ((this.enemySpawnIndex == -1) && (4000 - scrollDistance / 100 + 54 < 0)) {
          // advanceLevel may switch to screen 18 after the last level; the break then skips the
          // player re-entry.
          advanceLevel();
          if (screenState != 2) {
            break;
          }
          // Setting healthDelta to the missing amount refills health over the next frames at 2
          // points per frame.
          this.healthDelta = (100 - this.healthPercent);
          // Brings back the player left out at the start: moving to level 1 restarts actor 1 at
          // -45 px in state 4, since advanceLevel has already reset scrollDistance to 0.
          if (levelIndex < 3) {
            actors[(2 - levelIndex)].x = (scrollDistance - 4500);
            actors[(2 - levelIndex)].start(-1);
            actors[(2 - levelIndex)].state = 4;
          }
          this.enemySpawnIndex = 0;
          this.flyerSpawnIndex = 0;
        }
        // Only one jump group is handled per frame, checked left, then middle, then right;
        // resetKeys then drops the other keys pressed in the same frame.
        if (this.anyKeyPressed) {
          this.anyKeyPressed = false;
          if ((this.poundKey) || (this.starKey)) {
            soundPlayer.stopTrack(soundPlayer.currentIndex);
            returnState = 2;
            screenState = 5;
            resetKeys();
            needsRedraw = true;
            break;
          }
          // Keys 1, 4, 7 and left jump player 0, keys 2, 5, 8 and fire jump player 1, keys 3, 6, 9
          // and right jump player 2. A jump needs the player active, in state 0 and not dying.
          if ((this.key4Pressed) || (this.key1Pressed) || (this.key7Pressed) || (this.leftKey))
          {
            if ((actors[0].state == 0) && (actors[0].active) && (!dying)) {
              actors[0].setState(1);
              ((Player2)actors[0]).velocity = 512;
            }
          } else if ((this.key5Pressed) || (this.key2Pressed) || (this.key8Pressed) || (this.fireKey))
          {
            if ((actors[1].state == 0) && (actors[1].active) && (!dying)) {
              actors[1].setState(1);
              ((Player2)actors[1]).velocity = 512;
            }
          } else if (((this.key6Pressed) || (this.key3Pressed) || (this.key9Pressed) || (this.rightKey)) && (actors[2].state == 0) && (actors[2].active) && (!dying))
          {
            actors[2].setState(1);
            ((Player2)actors[2]).velocity = 512;
          }
          resetKeys();
        }
        scrollDistance += 200;
        for (int i = 0; i < actors.length; i++) {
          if (!actors[i].active) continue;
          actors[i].update();
        }

        // An actor update can switch the screen to 8; the rest of the frame is then skipped.
        if (screenState == 8) break;
        // An entry spawns 128 px before its table distance comes into view. Example: entry 500
        // spawns once 50000 <= scrollDistance + 12800, at scrollDistance 37200. The entry is used
        // up even if every slot is busy.
        if ((this.enemySpawnIndex != -1) && (Obstacle.levelSpawns[levelIndex][0][this.enemySpawnIndex] * 100 <= scrollDistance + 12800))
        {
          for (int i = 3; i < 8; i++) {
            if (actors[i].active)
              continue;
            actors[i].start(Obstacle.levelSpawns[levelIndex][1][this.enemySpawnIndex]);
            break;
          }
          // -1 marks the list as used up. The level end check above waits for it.
          if (++this.enemySpawnIndex >= Obstacle.levelSpawns[levelIndex][0].length) this.enemySpawnIndex = -1;
        }
        if ((this.flyerSpawnIndex != -1) && (Bird.levelSpawns[levelIndex][0][this.flyerSpawnIndex] * 100 <= scrollDistance + 12800))
        {
          for (int i = 8; i < actors.length; i++) {
            if (actors[i].active)
              continue;
            // Bird table values are offset by 18, so a table value 0 becomes type 18, the first
            // case of the pickup switch below.
            actors[i].start(Bird.levelSpawns[levelIndex][1][this.flyerSpawnIndex] + 18);
            break;
          }
          if (++this.flyerSpawnIndex >= Bird.levelSpawns[levelIndex][0].length) this.flyerSpawnIndex = -1;
        }

        // Every active obstacle is tested against every active player. Result 1 comes from a hit
        // that the code below treats as a stomp or a bounce, result 2 from a hit that hurts unless
        // the obstacle is type 4.
        for (int i = 3; i < 8; i++) {
          if (!actors[i].active)
          {
            continue;
          }
          for (int j = 0; j < 3; j++) {
            if (!actors[j].active)
              continue;
            switch (actors[j].collidesWithObstacle((Obstacle)actors[i]))
            {
            case 1:
              // Knockback shifts the player left by the hit frame's width minus its normal width,
              // in hundredths. Example: a 120 px strip of 4 frames and width 20 gives x -= 1000.
              // While Player2.shielded is set, type 0 obstacles do not hurt on result 1 and fall
              // through to the stomp path.
              if ((actors[i].type == 0) && (!Player2.shielded))
              {
                actors[j].x -= ((Player2.images[actors[j].type][2].getWidth() / Player2.frameCounts[actors[j].type][2] - actors[j].width) * 100);
                actors[j].setState(2);
                ((Player2)actors[j]).velocity = 204;
                this.healthDelta -= 20;
                if (Obstacle.columns[actors[i].type][1] != 0) actors[i].setState(1);
                break;
              }
              // A stomp on anything but type 4 bounces the player low and costs the obstacle a
              // point; at 0 points it goes to state 3 and gives 20 bonus, otherwise it goes to
              // state 2 unless it is type 5 or 9.
              if (actors[i].type != 4)
              {
                ((Player2)actors[j]).velocity = 204;
                actors[j].setState(5);
                if (--((Obstacle)actors[i]).points <= 0) {
                  actors[i].setState(3);
                  this.bonusScore += 20;
                  break;
                }
                if ((actors[i].type != 9) && (actors[i].type != 5)) actors[i].setState(2);
                break;
              }
              ((Player2)actors[j]).velocity = 614;
              actors[j].setState(1);
              actors[i].setState(2);
              break;
            case 2:
              // A type 4 obstacle never hurts on result 2; the other types do the same damage as
              // the unshielded type 0 path.
              if (actors[i].type == 4) break;
              actors[j].x -= ((Player2.images[actors[j].type][2].getWidth() / Player2.frameCounts[actors[j].type][2] - actors[j].width) * 100);
              actors[j].setState(2);
              ((Player2)actors[j]).velocity = 204;
              this.healthDelta -= 20;
              if (Obstacle.columns[actors[i].type][1] != 0) actors[i].setState(1);
              break;
            }
          }
        }

        // Touching a bird collects it: the slot is freed at once, so a bird touched by two players
        // in one frame is still applied twice.
        for (int i = 8; i < actors.length; i++) {
          if (!actors[i].active)
          {
            continue;
          }
          for (int j = 0; j < 3; j++) {
            if ((!actors[j].active) || (actors[j].collidesWithBird((Bird)actors[i]) != 1))
              continue;
            actors[i].active = false;
            switch (actors[i].type)
            {
            case 18:
              this.healthDelta += 20;
              break;
            case 19:
              this.healthDelta += 40;
              break;
            case 20:
              // A second shield or extra life is ignored while one is held, so each icon appears
              // at most once in powerupSlots.
              if (Player2.shielded) break;
              Player2.shielded = true;
              for (int k = 0; k < this.powerupSlots.length; k++) {
                if (this.powerupSlots[k] == 0) {
                  this.powerupSlots[k] = 16;
                  break;
                }
              }
              break;
            case 21:
            case 22:
            case 23:
              if (Player2.extraLife) break;
              Player2.extraLife = true;
              for (int k = 0; k < this.powerupSlots.length; k++) {
                if (this.powerupSlots[k] == 0) {
                  this.powerupSlots[k] = 17;
                  break;
                }
              }
              break;
            case 24:
              this.bonusScore += 100;
              break;
            case 25:
            case 26:
              this.bonusScore += 50;
            }
          }
        }

        // Health moves toward its target by 2 per frame and is clamped to 0..100; the clamp also
        // drops whatever of the change is left over.
        if (this.healthDelta > 0) {
          this.healthPercent += 2; this.healthDelta -= 2;
          if (this.healthPercent >= 100) {
            this.healthPercent = 100; this.healthDelta = 0;
          }
        } else if (this.healthDelta < 0) {
          this.healthPercent -= 2; this.healthDelta += 2;
          if (this.healthPercent <= 0) {
            this.healthPercent = 0; this.healthDelta = 0;
          }
        }
        // The extra life refills health and removes icon 17, shifting the icons after it left to
        // keep the list packed. Example: slots 17, 16, 0, 0 become 16, 0, 0, 0.
        if ((this.healthPercent <= 0) && (Player2.extraLife)) {
          this.healthDelta = 100;
          Player2.extraLife = false;
          int i = this.powerupSlots.length;
          int j;
          for (j = 0; j < this.powerupSlots.length; j++) {
            if (this.powerupSlots[j] != 17)
              continue;
            this.powerupSlots[j] = 0;
            i = j;
            break;
          }
          for (j = i + 1; j < this.powerupSlots.length; j++) {
            if (this.powerupSlots[j] == 0)
              break; this.powerupSlots[(j - 1)] = this.powerupSlots[j];
            this.powerupSlots[j] = 0;
          }
        }

        // Once health has settled at 0 with no extra life, dying blocks new jumps. When all
        // three players reach state 0, they are all set to state 3.
        if ((this.healthPercent <= 0) && (!Player2.extraLife) && (this.healthDelta == 0) && (!dying))
        {
          dying = true;
        }if ((dying) && (actors[0].state == 0) && (actors[1].state == 0) && (actors[2].state == 0))
        {
          for (int i = 0; i < 3; i++)
            actors[i].setState(3);
          dying = false;
        }
        if (this.bonusScore > 0) {
          this.bonusScore -= 2; this.score += 2;
        }
        // After the ground has moved one tile width, the offset wraps and the tile list shifts
        // left with a random tile added at the end. Example: for a 32 px tile, the wrap happens at
        // -3200.
        this.bgScrollX -= 200;
        if (this.bgScrollX <= -staticImages[4].getWidth() * 100) {
          this.bgScrollX += staticImages[4].getWidth() * 100;
          for (int i = 0; i < bgTileIndices.length - 1; i++) {
            bgTileIndices[i] = bgTileIndices[(i + 1)];
          }
          bgTileIndices[(bgTileIndices.length - 1)] = randomInt(4);
        }
        this.cloudScrollX -= 100;

        // When the first cloud is fully off the left edge, cloudScrollX is folded into the stored
        // positions while shifting, then reset to 0. The order matters: the new last cloud is
        // placed after its already shifted neighbour.
        if ((cloudPositions[0][0] + this.cloudScrollX) / 100 + staticImages[(8 + cloudPositions[1][0])].getWidth() <= 0) {
          for (int i = 0; i < cloudPositions[0].length - 1; i++) {
            cloudPositions[0][i] = (cloudPositions[0][(i + 1)] + this.cloudScrollX);
            cloudPositions[1][i] = cloudPositions[1][(i + 1)];
          }
          // The new cloud follows the one before it by 100..200 px in steps of 20 (100 +
          // randomInt(6) * 100 / 5), stored in hundredths.
          cloudPositions[0][(cloudPositions[0].length - 1)] = (cloudPositions[0][(cloudPositions[0].length - 2)] + (100 + randomInt(6) * 100 / 5) * 100);
          cloudPositions[1][(cloudPositions[0].length - 1)] = randomInt(5);
          this.cloudScrollX = 0;
        }
        this.hillScrollX -= 10;

        // Hills are recycled only when all three hills of the first group have left the screen;
        // the second group becomes the first, with the scroll offset folded in, and a new group is
        // placed from 128 px.
        if (((hillPositions[1] + this.hillScrollX) / 100 + staticImages[6].getWidth() <= 0) && ((hillPositions[0] + this.hillScrollX) / 100 + staticImages[5].getWidth() <= 0) && ((hillPositions[2] + this.hillScrollX) / 100 + staticImages[7].getWidth() <= 0))
        {
          for (int i = 0; i < hillPositions.length / 2; i++) {
            hillPositions[i] = (hillPositions[(i + hillPositions.length / 2)] + this.hillScrollX);
          }
          // The first hill of the new group starts at 128..188 px in steps of 15, the others at
          // 188..218 px (randomInt(5) * 60 / 8 gives 0, 7, 15, 22 or 30).
          hillPositions[(hillPositions.length / 2)] = ((128 + randomInt(5) * 60 / 4) * 100);

          for (int i = hillPositions.length / 2 + 1; i < hillPositions.length; i++) {
            hillPositions[i] = ((128 + 60 + randomInt(5) * 60 / 8) * 100);
          }

          this.hillScrollX = 0;
        }

        // Clears Player2.shielded and its icon 16 once the level's shield end distance is reached.
        // The 10 px window is 5 frames wide at 2 px per frame, so it is never skipped. Example
        // level 0: scrollDistance 216000..217000.
        if ((scrollDistance / 100 >= shieldEndDistances[levelIndex]) && (scrollDistance / 100 <= shieldEndDistances[levelIndex] + 10) && (Player2.shielded))
        {
          Player2.shielded = false;
          int i = this.powerupSlots.length;
          int j;
          for (j = 0; j < this.powerupSlots.length; j++) {
            if (this.powerupSlots[j] != 16)
              continue;
            this.powerupSlots[j] = 0;
            i = j;
            break;
          }
          // Same packing as for the extra life, here removing icon 16.
          for (j = i + 1; j < this.powerupSlots.length; j++) {
            if (this.powerupSlots[j] == 0)
              break; this.powerupSlots[(j - 1)] = this.powerupSlots[j];
            this.powerupSlots[j] = 0;
          }
        }
        // Recomputed every frame, so the paint shake stops as soon as no active type 9 obstacle
        // remains.
        this.bossNearby = false;
        for (int i = 3; i < 8; i++) {
          if ((!actors[i].active) || (actors[i].type != 9))
            continue;
          this.bossNearby = true;
          break;
        }
        break;
      // Menu frame: animate, handle the open panel or arrows, then act on fire for the selected
      // item.
      case 3:
        if (!this.menuAnimDir) {
          if (++this.menuAnimTick >= 11) this.menuAnimDir = true;
        } else if (--this.menuAnimTick <= 0) this.menuAnimDir = false;
        switch (this.subState)
        {
        case 0:
          if ((this.upKey) || (this.key2Pressed)) {
            soundPlayer.playTrack(1);
            this.menuIndex -= 1;
            resetKeys();
            if (this.menuIndex < 0) this.menuIndex = (Texts.menuItems.length - 1);
            needsRedraw = true; } else {
            if ((!this.downKey) && (!this.key8Pressed)) break;
            soundPlayer.playTrack(1);
            this.menuIndex += 1;
            resetKeys();
            if (this.menuIndex >= Texts.menuItems.length) this.menuIndex = 0;
            needsRedraw = true;
          }
          break;
        case 3:
          if ((this.fireKey) || (this.key5Pressed)) {
            resetKeys();
            this.subState = 0;
            this.menuScroll = -2;
          }
          if (((this.upKey) || (this.key2Pressed)) && (this.menuScroll > 5)) {
            this.menuScroll -= 2;
          }
          if (((this.downKey) || (this.key8Pressed)) && (this.menuScroll < 697)) {
            this.menuScroll += 2;
          }
          needsRedraw = true;
          break;
        case 5:
          if ((this.fireKey) || (this.key5Pressed)) {
            resetKeys();
            this.subState = 0;
            needsRedraw = true;
            this.menuScroll = -2;
          }
          if (((this.upKey) || (this.key2Pressed)) && (this.menuScroll > 5)) {
            this.menuScroll -= 2;
          }
          if (((!this.downKey) && (!this.key8Pressed)) || (this.menuScroll >= 697)) break;
          this.menuScroll += 2;
          break;
        }

        // A fire that closed a panel was already cleared by resetKeys above, so closing a panel
        // never also activates the selected item.
        if ((!this.fireKey) && (!this.key5Pressed)) break;
        // Items 2 and 6 skip the click here; the sound toggle plays it itself only after turning
        // sound back on.
        if ((this.menuIndex != 2) && (this.menuIndex != 6)) soundPlayer.playTrack(1);
        needsRedraw = true;
        resetKeys();
        switch (this.menuIndex)
        {
        // New game: frees the menu images, loads the loading images, and switches to screen 15,
        // which builds the level on the next frame.
        case 0:
          for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = null;
          }
          screenState = 15;
          returnState = 3;
          needsRedraw = false;
          this.hasSavedGame = false;
          System.gc();
          loadResourcesFor(5);
          break;
        case 1:
          // Continue opens only when record 1 of the save store reads back as something other than
          // -1, the value this code treats as missing.
          if (HighScores.readScore("MediaMobile_IJumpers_save", 1) == -1)
            break;
          for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = null;
          }
          screenState = 15;
          returnState = 3;
          needsRedraw = false;
          this.hasSavedGame = true;
          System.gc();
          loadResourcesFor(5);
          break;
        case 2:
          this.soundOn = (!this.soundOn);
          if (this.soundOn) {
            soundPlayer.resume();
            soundPlayer.playTrack(1);
          }
          else {
            soundPlayer.pause();
          }
          break;
        case 3:
          resetKeys();
          this.subState = 3;
          break;
        case 4:
          screenState = 16;
          returnState = 3;
          resetKeys();
          break;
        case 5:
          resetKeys();
          this.subState = 5;
          break;
        case 6:
          this.midlet.quit();
        }
        break;
      // Pause: # or * resumes. Up and down move between the two items; fire on item 0 resumes and
      // on item 1 ends the run through the records screens.
      case 5:
        try
        {
          needsRedraw = false;
          if ((this.poundKey) || (this.starKey)) {
            soundPlayer.playTrack(0);
            screenState = 2;
            needsRedraw = false;
            resetKeys();
          } else {
            if (this.upKey) {
              soundPlayer.playTrack(1);
              this.pauseIndex -= 1;
              if (this.pauseIndex < 0) this.pauseIndex = 1;
              needsRedraw = true;
              this.upKey = false;
            }
            if (this.downKey) {
              soundPlayer.playTrack(1);
              this.pauseIndex += 1;
              if (this.pauseIndex > 1) this.pauseIndex = 0;
              needsRedraw = true;
              this.downKey = false;
            }
            if (this.fireKey) {
              switch (this.pauseIndex) {
              case 0:
                soundPlayer.playTrack(0);
                screenState = 2;
                needsRedraw = false;
                break;
              case 1:
                soundPlayer.resetTrack(soundPlayer.currentIndex);
                startRecords();
                screenState = 1;
                soundPlayer.playTrack(1);
              }

              this.fireKey = false;
              this.anyKeyPressed = false;
            }
          }
        } catch (Exception e) {
        }
        break;
      // Replay prompt: left and right choose, fire on item 0 reloads the saved level (returnState
      // 2 keeps the images already loaded) and resumes play, item 1 ends the run.
      case 8:
        try
        {
          needsRedraw = false;
          if (this.leftKey) {
            this.confirmIndex -= 1;
            if (this.confirmIndex < 0) this.confirmIndex = 1;
            needsRedraw = true;
            this.leftKey = false;
          }
          if (this.rightKey) {
            this.confirmIndex += 1;
            if (this.confirmIndex > 1) this.confirmIndex = 0;
            needsRedraw = true;
            this.rightKey = false;
          }
          if (this.fireKey) {
            switch (this.confirmIndex) {
            case 0:
              returnState = 2;
              needsRedraw = false;
              loadSavedGame();
              screenState = 2;
              break;
            case 1:
              startRecords();
            }

            this.fireKey = false;
            this.anyKeyPressed = false;
          }
        } catch (Exception e) {
        }
        break;
      // Cases 11, 13 and 14 fall through on purpose: each logo stays up to 25 frames, about 1.5 s,
      // or until a key, and the frames run inside this one pass of the outer loop.
      case 11:
        for (int i = 0; i < logoImages.length; i++) {
          logoImages[i] = null;
        }
        loadResourcesFor(1);
        screenState = 13;
      case 13:
        for (int i = 0; (i < 25) && (!this.anyKeyPressed); i++) {
          long slotEnd = System.currentTimeMillis() + 62L;
          repaint();
          serviceRepaints();
          try {
            long now;
            if ((now = System.currentTimeMillis()) < slotEnd - 1L) Thread.sleep(slotEnd - now - 1L);
          }
          catch (Exception e) {
          }
        }
        screenState = 14;
        resetKeys();
        System.gc();
      case 14:
        for (int i = 0; (i < 25) && (!this.anyKeyPressed); i++) {
          long slotEnd = System.currentTimeMillis() + 62L;
          repaint();
          serviceRepaints();
          try {
            long now;
            if ((now = System.currentTimeMillis()) < slotEnd - 1L) Thread.sleep(slotEnd - now - 1L);
          }
          catch (Exception e) {
          }
        }
        screenState = 19;
        for (int i = 0; i < logoImages.length; i++) {
          logoImages[i] = null;
        }
        resetKeys();
        break;
      // Builds the level: loads or starts the game, then lays out ground tiles, clouds and hills
      // before play begins with track 0.
      case 15:
        needsRedraw = true;

        if (this.hasSavedGame) loadSavedGame(); else {
          startNewGame();
        }
        // The ground surface lies a quarter of the tile height below the tile top. Example: a 40
        // px tile gives 128 - 40 + 10 = 98.
        groundLineY = 128 - staticImages[4].getHeight() + 25 * staticImages[4].getHeight() / 100;
        // One entry per visible tile plus two. Example: a 32 px tile gives 6 entries, and paint
        // draws entries 0..5.
        bgTileIndices = new int[128 / staticImages[4].getWidth() + 2];
        for (int i = 0; i < bgTileIndices.length; i++) {
          bgTileIndices[i] = randomInt(4);
        }

        // The first cloud starts at 20..99 px and each next one 100..200 px further on, all in
        // hundredths.
        cloudPositions[0][0] = ((20 + randomInt(80)) * 100);
        cloudPositions[1][0] = randomInt(5);
        for (int i = 1; i < cloudPositions[0].length; i++) {
          cloudPositions[0][i] = (cloudPositions[0][(i - 1)] + (100 + randomInt(6) * 100 / 5) * 100);
          cloudPositions[1][i] = randomInt(5);
        }

        // Group i starts at i * 128 px, so the second group begins just past the right edge, at
        // 128 px.
        for (int i = 0; i < 2; i++) {
          hillPositions[(i * hillPositions.length / 2)] = ((i * 128 + randomInt(5) * 15) * 100);
          for (int j = 1; j < hillPositions.length / 2; j++) {
            hillPositions[(j + i * hillPositions.length / 2)] = ((i * 128 + 60 + randomInt(5) * 7) * 100);
          }
        }

        for (int i = 0; i < loadImages.length; i++) {
          loadImages[i] = null;
        }
        System.gc();
        screenState = 2;
        soundPlayer.playTrack(0);
        break;
      // Records screen: any key returns to the menu, through the screen 1 reload when returnState
      // is 2.
      case 16:
        needsRedraw = true;

        if (this.anyKeyPressed)
        {
          if (returnState == 2) screenState = 1; else {
            screenState = 3;
          }
        }resetKeys();
        break;
      // Name entry: the tracker advances with the frame time, and # stores the encoded score and
      // name and shows the records.
      case 17:
        inputTracker.tick(this.currentTime);
        if (this.poundKey)
        {
          this.recordsScreen.saveEntry(HighScores.encodeEntry(this.score, inputTracker.getText()));
          screenState = 16;
          inputTracker.enabled = false;
        }
        resetKeys();
        break;
      case 18:
        if (this.anyKeyPressed)
        {
          startRecords();
        }
        break;
      // Loads the sound pack after the logos, then shows the demo information screen.
      case 19:
        loadResourcesFor(8);
        screenState = 34;
        break;
      case 31:
        // sends the code read from /res/code as a text message
        try
        {
          needsRedraw = true;
          MessageConnection connection = (MessageConnection)Connector.open(Texts.smsAddress);
          TextMessage message = (TextMessage)connection.newMessage("text");
          message.setPayloadText(Texts.smsCode);
          connection.send(message);
          connection.close();
          screenState = 32;
        }
        catch (Exception e) {
          screenState = 33;
        }
        break;
      // Both result screens wait for any key and then go to screen 1, which reloads the menu.
      case 32:
      case 33:
        if (this.anyKeyPressed) {
          screenState = 1;
          needsRedraw = true;
          resetKeys();
        }

        break;
      // On the demo information screen, # goes on to the menu reload and * goes to sending the
      // message.
      case 34:
        if (this.poundKey) {
          screenState = 1;
        }
        if (this.starKey)
        {
          screenState = 31;
        }
        resetKeys();
        break;
      }

      // serviceRepaints blocks until paint has finished, so each frame is drawn before the loop
      // sleeps.
      repaint();
      serviceRepaints();

      this.sleepTime = (this.nextFrameTime - System.currentTimeMillis());
      try {
        // A slow frame leaves sleepTime at 1 ms or less, and the next pass starts without a sleep.
        if (this.sleepTime > 1L) Thread.sleep(this.sleepTime); 
      }
      catch (Exception e) {  }
    }
    soundPlayer.stopAll();
    this.midlet.notifyDestroyed();
  }

  /**
   * Draws the screen for screenState on the fixed 128x128 area. It reads the state that run wrote
   * and only changes needsRedraw and the font settings.
   */
  public final void paint(Graphics g)
  {
    try {
      g.setClip(0, 0, 128, 128);
      // screen shake while a type 9 obstacle is on the field
      if ((this.bossNearby) && (screenState == 2))
        g.translate(-1 + this.stateTicks % 3, -1 + (this.stateTicks + 1) % 3);
      else {
        // Graphics.translate adds to the current offset, so translating by the negated offset
        // brings the origin back after a shake frame.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
      }
      BitmapFont.setGraphics(g);
      BitmapFont.setFont(0);
      currentGraphics = g;

      int i = 0;
      switch (screenState)
      {
      // Black lines on every second row, drawn over the previous frame, shown once before the menu
      // loads.
      case 1:
        g.setColor(0);
        for (i = 0; i < 128; i += 2) {
          g.fillRect(0, i, 128, 1);
        }
        break;
      // Back to front: white fill, top strip, hills, clouds, ground with overlays, distant
      // scenery, actors, then the icons, score and health bar on top.
      case 2:
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 128);

        for (i = 0; i < 128 / staticImages[13].getWidth() + 1; i++) {
          g.drawImage(staticImages[13], i * staticImages[13].getWidth(), 0, 0);
        }

        for (i = 0; i < 2; i++)
          for (int j = 0; j < hillPositions.length / 2; j++)
            if (hillPositions[i] / 100 + this.hillScrollX / 100 <= 128)
              g.drawImage(staticImages[(5 + j)], hillPositions[(j + i * hillPositions.length / 2)] / 100 + this.hillScrollX / 100, 128 - staticImages[4].getHeight() + 4, Graphics.BOTTOM | Graphics.LEFT);
        for (i = 0; i < cloudPositions[0].length; i++) {
          if ((cloudPositions[0][i] + this.cloudScrollX) / 100 > 128) continue;
          g.drawImage(staticImages[(8 + cloudPositions[1][i])], (cloudPositions[0][i] + this.cloudScrollX) / 100, 128 - staticImages[4].getHeight() + 4, Graphics.BOTTOM | Graphics.LEFT);
        }

        // Each tile's overlay is drawn so that its top lies 68 % of the tile height above the
        // bottom of the screen.
        for (i = 0; i <= 128 / staticImages[4].getWidth() + 1; i++) {
          g.drawImage(staticImages[4], this.bgScrollX / 100 + i * staticImages[4].getWidth(), 128 - staticImages[4].getHeight(), 0);

          g.drawImage(staticImages[bgTileIndices[i]], this.bgScrollX / 100 + i * staticImages[4].getWidth(), 128 - staticImages[4].getHeight() * 68 / 100, 0);
        }

        drawDistantScenery();
        for (i = 0; i < actors.length; i++) {
          if (!actors[i].active)
            continue;
          actors[i].draw();
        }

        for (i = 0; (i < this.powerupSlots.length) && (this.powerupSlots[i] != 0); i++) {
          g.drawImage(staticImages[this.powerupSlots[i]], 10 + i * (staticImages[this.powerupSlots[i]].getWidth() + 3), 18, 0);
        }

        BitmapFont.setFont(1);
        BitmapFont.drawString("" + this.score, 118, 21, Graphics.RIGHT | Graphics.VCENTER);
        g.drawImage(staticImages[15], 64, 8, Graphics.HCENTER | Graphics.VCENTER);
        // The bar image is cut to the health share of its width. Example: a 60 px bar at 50 %
        // shows 30 px.
        g.drawRegion(staticImages[14], 0, 0, staticImages[14].getWidth() * this.healthPercent / 100, staticImages[14].getHeight(), 0, 64 - staticImages[14].getWidth() / 2, 8, Graphics.LEFT | Graphics.VCENTER);

        BitmapFont.setFont(1);
        BitmapFont.drawString("#", 10, 128, Graphics.BOTTOM | Graphics.HCENTER);
        BitmapFont.drawString("#", 118, 128, Graphics.BOTTOM | Graphics.HCENTER);
        BitmapFont.setFont(0);
        // The level number is shown only for the first 32 frames of a level, about 2 s.
        if (this.stateTicks >= 32) break;
        BitmapFont.drawString("Уровень " + (levelIndex + 1), 64, 64, Graphics.HCENTER | Graphics.VCENTER); break;
      case 3:
        g.setClip(0, 0, 128, 128);
        g.drawImage(menuImages[0], 0, 0, 0);
        g.drawImage(menuImages[1], 128, 58, Graphics.RIGHT | Graphics.VCENTER);
        g.drawImage(menuImages[3], 128 - menuImages[1].getWidth() / 2, 47 - this.menuAnimTick / 4, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(menuImages[2], 128 - menuImages[1].getWidth() / 2, 70 + this.menuAnimTick / 4, Graphics.TOP | Graphics.HCENTER);

        BitmapFont.setFont(0);
        g.setClip(0, 0, 128, 128);
        // On item 2 the label shows the current sound state in place of the menu text.
        if (this.menuIndex != 2)
          BitmapFont.drawString(Texts.menuItems[this.menuIndex], 128 - menuImages[1].getWidth() / 2, 58, Graphics.HCENTER | Graphics.VCENTER);
        else if (this.soundOn) BitmapFont.drawString(Texts.soundItems[0], 128 - menuImages[1].getWidth() / 2, 58, Graphics.HCENTER | Graphics.VCENTER); else {
          BitmapFont.drawString(Texts.soundItems[1], 128 - menuImages[1].getWidth() / 2, 58, Graphics.HCENTER | Graphics.VCENTER);
        }
        needsRedraw = false;
        switch (this.subState)
        {
        // Help and credits panels draw their wrapped text shifted up by menuScroll inside the box
        // set by setBox.
        case 3:
          drawPanel(12, 12, 102, 102);
          BitmapFont.setBox(19, 27, 88, 72);
          BitmapFont.drawWrapped("Земляной аймон отправляется в полные опасностей джунгли на поиски Водного и Ментального аймонов, которые заблудились и попали в беду. Ваша цель - помочь ему преодолеть все препятствия на этом нелегком пути, освободить друзей, а затем  помочь всем аймонам справиться с врагами. Одних врагов вы можете уничтожить, если прыгнете на них сверху, других нужно перепрыгнуть, чтобы пройти дальше.\n\nУправление аймонами:\nземляной - 6\nводный - 5\nментальный - 4\nпауза - софткей.\n\nВы можете собирать волшебные кристаллы, монетки и другие полезные предметы, подпрыгивая вверх или используя в качестве трамплина гигантских слизней. И берегитесь туканов, пикирующих на вас сверху!", -this.menuScroll, 0, false);

          break;
        case 5:
          drawPanel(12, 12, 102, 102);
          BitmapFont.setBox(19, 27, 88, 72);
          BitmapFont.drawWrapped("Программист\nПетров Иван\n\nХудожник\nСидорова Мария\n\nЗвук, сценарий\nКузнецов Олег", -this.menuScroll, Graphics.HCENTER, false);
        }

        break;
      case 5:
        // The highlight starts at 64 - items * 20 / 2 and moves 20 px per item. Example: with two
        // items, rows at 44 and 64.
        try { if (!needsRedraw) break;
          g.drawImage(staticImages[30], 14, menuBaseY, 0);
          i = 64 - Texts.backItems.length * 20 / 2;
          drawOutlinedBox(3021898, 16252925, 9081002, 31, i + this.pauseIndex * 20, 66, 17);


          BitmapFont.setFont(1);
          for (int j = 0; j < Texts.backItems.length; j++) {
            BitmapFont.drawString(Texts.backItems[j], 64, i, Graphics.HCENTER);
            i += 20;
          }
        }
        catch (Exception e) {
        }
        break;
      case 8:
        try { if (!needsRedraw) break;
          BitmapFont.setFont(1);
          g.drawImage(staticImages[30], 14, menuBaseY, 0);
          BitmapFont.drawString("Переиграть?", 64, menuBaseY + 6, Graphics.HCENTER);
          i = 44;
          // The two choices are centered at 44 and 80 px; the 28 px box starts 14 px left of the
          // chosen one, at 30 or 66.
          drawOutlinedBox(3021898, 16252925, 9081002, 44 + 36 * this.confirmIndex - 14, 66, 28, 17);



          BitmapFont.setFont(1);
          for (int j = 0; j < Texts.yesNoItems.length; j++) {
            BitmapFont.drawString(Texts.yesNoItems[j], i, 66, Graphics.HCENTER);
            i += 36;
          }
        }
        catch (Exception e) {
        }
        break;
      case 13:
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(logoImages[0], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 14:
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(logoImages[1], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 15:
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 128);

        BitmapFont.setFont(1);
        BitmapFont.drawString("Загрузка", 64, 108, Graphics.HCENTER);
        g.drawImage(loadImages[0], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        // Once the loop has moved on to play, only the base image is drawn and the progress
        // overlay is skipped.
        if (screenState == 2) {
          break;
        }
        g.setClip(64 - loadImages[0].getWidth() / 2, 64 - loadImages[0].getHeight() / 2, loadImages[0].getWidth(), loadImages[0].getHeight() * (83 - this.loadProgress) / 83);

        g.drawImage(loadImages[1], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 16:
        if (!needsRedraw) break;
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        BitmapFont.drawString("Рекорды", 64, 12, Graphics.BOTTOM | Graphics.HCENTER);
        this.recordsScreen.drawScores(g);
        needsRedraw = false;
        break;
      case 17:
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);

        BitmapFont.setFont(0);
        BitmapFont.drawString(Texts.scoreMessages[0] + this.score, 64, 32, Graphics.HCENTER);

        BitmapFont.drawString(Texts.scoreMessages[1], 64, 52, Graphics.HCENTER);


        BitmapFont.setFont(0);
        inputTracker.paint(g, 64 - 7 * BitmapFont.measureWidth("A") / 2, 64, 0);


        BitmapFont.drawString(Texts.scoreMessages[2], 4, 113, 0);
        BitmapFont.drawString(Texts.scoreMessages[3], 124, 113, Graphics.RIGHT);
        break;
      case 18:
        g.setClip(0, 0, 128, 128);
        BitmapFont.setFont(1);
        BitmapFont.drawString("Демо версия", 64, 64, Graphics.HCENTER);

        break;
      case 32:
        if (!needsRedraw) break;
        g.fillRect(0, 0, 128, 128);
        BitmapFont.setFont(1);
        BitmapFont.setGraphics(g);
        BitmapFont.drawString(Texts.smsResults[0], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        needsRedraw = false;
        break;
      case 33:
        if (!needsRedraw) break;
        g.fillRect(0, 0, 128, 128);
        BitmapFont.setFont(1);
        BitmapFont.setGraphics(g);
        BitmapFont.drawString(Texts.smsResults[1], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        needsRedraw = false;
        break;
      case 34:
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        BitmapFont.setFont(0);
        BitmapFont.setGraphics(g);
        BitmapFont.setBox(0, 0, 128, 128);
        BitmapFont.drawWrapped(Texts.demoMessages[0], 0, 0, false);
        BitmapFont.drawString(Texts.demoMessages[1], 4, 113, 0);
        BitmapFont.drawString(Texts.demoMessages[2], 124, 113, Graphics.RIGHT);
        break;
      default:
        break;
      }
    } catch (Exception e) {
    }
  }

  /**
   * The text entry tracker sees every press first; then digits, * and # set their own flags, and
   * other codes are read through getGameAction.
   */
  public final void keyPressed(int keyCode)
  {
    inputTracker.keyPressed(keyCode);
    // KEY_NUM0 only sets anyKeyPressed.
    switch (keyCode)
    {
    case KEY_STAR:
      this.anyKeyPressed = true;
      this.starKey = true;
      break;
    case KEY_POUND:
      this.anyKeyPressed = true;
      this.poundKey = true;
      break;
    case KEY_NUM0:
      this.anyKeyPressed = true;
      break;
    case KEY_NUM1:
      this.anyKeyPressed = true;
      this.key1Pressed = true;
      break;
    case KEY_NUM2:
      this.anyKeyPressed = true;
      this.key2Pressed = true;
      break;
    case KEY_NUM3:
      this.anyKeyPressed = true;
      this.key3Pressed = true;
      break;
    case KEY_NUM4:
      this.anyKeyPressed = true;
      this.key4Pressed = true;
      break;
    case KEY_NUM5:
      this.anyKeyPressed = true;
      this.key5Pressed = true;
      break;
    case KEY_NUM6:
      this.anyKeyPressed = true;
      this.key6Pressed = true;
      break;
    case KEY_NUM7:
      this.anyKeyPressed = true;
      this.key7Pressed = true;
      break;
    case KEY_NUM8:
      this.anyKeyPressed = true;
      this.key8Pressed = true;
      break;
    case KEY_NUM9:
      this.anyKeyPressed = true;
      this.key9Pressed = true;
      break;
    default:
      // The menus step forward on DOWN.
      switch (getGameAction(keyCode)) {
      case UP:
        this.upKey = true;
        this.anyKeyPressed = true;
        break;
      case LEFT:
        this.leftKey = true;
        this.anyKeyPressed = true;
        break;
      case RIGHT:
        this.rightKey = true;
        this.anyKeyPressed = true;
        break;
      case DOWN:
        this.downKey = true;
        this.anyKeyPressed = true;
        break;
      case FIRE:
        this.fireKey = true;
        this.anyKeyPressed = true;
      }
    }
  }
  /**
   * Mirrors keyPressed: each release clears its key flag and anyKeyPressed.
   */
  public final void keyReleased(int keyCode) {
    inputTracker.keyReleased(keyCode);
    switch (keyCode)
    {
    case KEY_STAR:
      this.anyKeyPressed = false;
      this.starKey = false;
      break;
    case KEY_POUND:
      this.anyKeyPressed = false;
      this.poundKey = false;
      break;
    case KEY_NUM0:
      this.anyKeyPressed = false;
      break;
    case KEY_NUM1:
      this.anyKeyPressed = false;
      this.key1Pressed = false;
      break;
    case KEY_NUM2:
      this.anyKeyPressed = false;
      this.key2Pressed = false;
      break;
    case KEY_NUM3:
      this.anyKeyPressed = false;
      this.key3Pressed = false;
      break;
    case KEY_NUM4:
      this.anyKeyPressed = false;
      this.key4Pressed = false;
      break;
    case KEY_NUM5:
      this.anyKeyPressed = false;
      this.key5Pressed = false;
      break;
    case KEY_NUM6:
      this.anyKeyPressed = false;
      this.key6Pressed = false;
      break;
    case KEY_NUM7:
      this.anyKeyPressed = false;
      this.key7Pressed = false;
      break;
    case KEY_NUM8:
      this.anyKeyPressed = false;
      this.key8Pressed = false;
      break;
    case KEY_NUM9:
      this.anyKeyPressed = false;
      this.key9Pressed = false;
      break;
    default:
      switch (getGameAction(keyCode)) {
      case UP:
        this.upKey = false;
        this.anyKeyPressed = false;
        break;
      case LEFT:
        this.leftKey = false;
        this.anyKeyPressed = false;
        break;
      case RIGHT:
        this.rightKey = false;
        this.anyKeyPressed = false;
        break;
      case DOWN:
        this.downKey = false;
        this.anyKeyPressed = false;
        break;
      case FIRE:
        this.fireKey = false;
        this.anyKeyPressed = false;
      }
    }
  }

  /**
   * Called after handling input, so a held key triggers once instead of on every frame.
   */
  private void resetKeys()
  {
    this.leftKey = false;
    this.rightKey = false;
    this.upKey = false;
    this.starKey = false;
    this.poundKey = false;
    this.downKey = false;
    this.fireKey = false;
    this.key1Pressed = false;
    this.key2Pressed = false;
    this.key3Pressed = false;
    this.key4Pressed = false;
    this.key5Pressed = false;
    this.key6Pressed = false;
    this.key7Pressed = false;
    this.key8Pressed = false;
    this.key9Pressed = false;
    this.anyKeyPressed = false;
  }

  /**
   * Loads the play images, the hero images and the spawn tables, then starts level 0 with only
   * player 2 active, and writes level and score to records 1 and 2 of the save store.
   */
  private void startNewGame()
  {
    loadResourcesFor(4);
    loadResourcesFor(6);
    loadResourcesFor(7);
    loadResourcesFor(9);
    resetLevelState();
    actors[0].active = false;
    actors[1].active = false;
    levelIndex = 0;
    HighScores.saveScore(levelIndex, "MediaMobile_IJumpers_save", 1);
    HighScores.saveScore(score, "MediaMobile_IJumpers_save", 2);
  }

  /**
   * Reloads images unless coming from the replay prompt, then restores level and score from the
   * save. The first 2 - levelIndex players are switched off: level 0 keeps only player 2, level 1
   * players 1 and 2.
   */
  private void loadSavedGame() {
    this.hasSavedGame = false;
    if (returnState != 2) {
      loadResourcesFor(4);
      loadResourcesFor(6);
      loadResourcesFor(7);
      loadResourcesFor(9);
    }
    resetLevelState();
    levelIndex = HighScores.readScore("MediaMobile_IJumpers_save", 1);
    score = HighScores.readScore("MediaMobile_IJumpers_save", 2);
    for (int i = 0; i < 2 - levelIndex; i++)
      actors[i].active = false;
  }

  /**
   * Moves to the next level, or to screen 18 after level 1, so levels 0 and 1 are the only ones
   * played. Players are shifted by the old distance so their positions stay the same relative to
   * the new zero.
   */
  private void advanceLevel()
  {
    levelIndex += 1;
    if (levelIndex >= 2) {
      screenState = 18;
      soundPlayer.resetTrack(soundPlayer.currentIndex);
      return;
    }
    for (int i = 3; i < actors.length; i++) {
      actors[i].active = false;
    }
    for (int i = 0; i < 3; i++) {
      actors[i].x -= scrollDistance;
      actors[i].hitX -= scrollDistance;
    }
    scrollDistance = 0;
    for (int i = 0; i < powerupSlots.length; i++) {
      powerupSlots[i] = 0;
    }
    Player2.shielded = false;
    Player2.extraLife = false;
    stateTicks = 0;
    HighScores.saveScore(levelIndex, "MediaMobile_IJumpers_save", 1);
    HighScores.saveScore(score, "MediaMobile_IJumpers_save", 2);
  }

  /**
   * Resets run state and places the three players in a row starting at 2 px, each 1 px after the
   * previous one's width. Example: widths of 20 px give x = 200, 2300 and 4400 in hundredths.
   */
  private void resetLevelState() {
    this.stateTicks = 0;
    levelIndex = -1;
    this.score = 0;
    scrollDistance = 0;
    this.healthPercent = 100;
    this.healthDelta = 0;
    dying = false;
    Player2.shielded = false;
    Player2.extraLife = false;
    this.enemySpawnIndex = 0;
    this.flyerSpawnIndex = 0;
    this.bossNearby = false;
    for (int i = 0; i < powerupSlots.length; i++) {
      powerupSlots[i] = 0;
    }
    for (int i = 0; i < actors.length; i++) {
      actors[i].active = false;
    }
    for (int i = 0; i < 3; i++) {
      ((Player2)actors[i]).lane = i;
    }
    actors[0].x = 200;
    actors[0].start(-1);
    actors[1].x = (actors[0].x + actors[0].width * 100 + 100);
    actors[1].start(-1);
    actors[2].x = (actors[1].x + actors[1].width * 100 + 100);
    actors[2].start(-1);
    for (int i = 0; i < 3; i++) {
      // These start positions are kept in laneOffsets; drawDistantScenery divides by
      // laneOffsets[2].
      Player2.laneOffsets[i] = actors[i].x;
    }
    this.loadProgress = 0;
  }

  /**
   * Loads one resource group by number: 1 logos, 3 menu, 4 play images, 5 loading screen, 6
   * obstacle images, 7 hero images, 8 sounds, 9 spawn tables. Chunks are read in the order the
   * pack stores them.
   */
  private void loadResourcesFor(int group)
  {
    switch (group)
    {
    case 1:
      try {
        resourceLoader.open("/res/logo.pak", (byte)89, getClass());
        for (int i = 0; i < logoImages.length; i++) {
          resourceBytes = resourceLoader.readChunk();
          logoImages[i] = Image.createImage(resourceBytes, 0, resourceBytes.length);
        }
        resourceLoader.close();
        return;
      } catch (Exception e) {
        return;
      }
    case 3:
      try {
        resourceLoader.open("/res/128x128/menu.pak", (byte)89, getClass());
        for (int i = 0; i < menuImages.length; i++) {
          resourceBytes = resourceLoader.readChunk();
          menuImages[i] = Image.createImage(resourceBytes, 0, resourceBytes.length);
        }
        resourceLoader.close();
        return;
      } catch (Exception e) {
        return;
      }
    case 4:
      this.loadProgress = 0;
      try {
        resourceLoader.open("/res/128x128/static.pak", (byte)89, getClass());
        for (int i = 0; i < staticImages.length; i++) {
          resourceBytes = resourceLoader.readChunk();
          staticImages[i] = Image.createImage(resourceBytes, 0, resourceBytes.length);
          this.loadProgress += 1;
          repaint();
          serviceRepaints();
        }
        resourceLoader.close();
        return;
      } catch (Exception e) {
        return;
      }
    case 5:
      try {
        resourceLoader.open("/res/128x128/load.pak", (byte)89, getClass());
        for (int i = 0; i < loadImages.length; i++) {
          resourceBytes = resourceLoader.readChunk();
          loadImages[i] = Image.createImage(resourceBytes, 0, resourceBytes.length);
        }
        resourceLoader.close();
        return;
      } catch (Exception e) {
        return;
      }
    case 6:
      try {
        resourceLoader.open("/res/128x128/enemy.pak", (byte)89, getClass());
        for (int i = 0; i < Obstacle.images.length; i++) {
          for (int j = 0; j < Obstacle.images[0].length; j++) {
            resourceBytes = resourceLoader.readChunk();
            // An empty chunk leaves that animation slot null.
            if (resourceBytes.length == 0) Obstacle.images[i][j] = null; else
              Obstacle.images[i][j] = Image.createImage(resourceBytes, 0, resourceBytes.length);
            this.loadProgress += 1;
            repaint();
            serviceRepaints();
          }
        }
        resourceLoader.close();
        // Type 4's state 2 frames reuse its state 0 images.
        Obstacle.images[4][2] = Obstacle.images[4][0];
        return;
      } catch (Exception e) {
        return;
      }
    case 7:
      try {
        resourceLoader.open("/res/128x128/hero.pak", (byte)89, getClass());
        for (int i = 0; i < Player2.images.length; i++) {
          for (int j = 0; j < Player2.images[0].length; j++) {
            resourceBytes = resourceLoader.readChunk();
            if (resourceBytes.length == 0) Player2.images[i][j] = null; else
              Player2.images[i][j] = Image.createImage(resourceBytes, 0, resourceBytes.length);
            this.loadProgress += 1;
            repaint();
            serviceRepaints();
          }
        }
        resourceLoader.close();
        return;
      } catch (Exception e) {
        return;
      }
    case 8:
      try {
        resourceLoader.open("/res/sound.pak", (byte)89, getClass());
        for (int i = 0; i < 2; i++) {
          resourceBytes = resourceLoader.readChunk();
          soundPlayer.loadTrack(i, resourceBytes);
        }
        resourceLoader.close();
        // Track 1, the menu click, is set to play once at full volume; track 0, played during the
        // game, gets loop count -1 and volume 70.
        soundPlayer.setLoopCount(1, 1);
        soundPlayer.setVolume(1, 100);
        soundPlayer.setLoopCount(0, -1);
        soundPlayer.setVolume(0, 70);
        return;
      }
      catch (Exception e)
      {
        return;
      }
    case 9:
      // Spawn tables are parsed only once; later games reuse them.
      if (Obstacle.levelSpawns[0] != null) return;
      try {
        resourceLoader.open("/res/level.pak", (byte)89, getClass());
        for (int i = 0; i < 8; i++) {
          resourceBytes = resourceLoader.readChunk();
          Obstacle.levelSpawns[i] = new short[2][resourceBytes.length / 4];
          for (int j = 0; j < resourceBytes.length; j += 4) {
            // Each 4-byte record holds a big-endian unsigned distance, scaled by 2/3, and a
            // big-endian value. Example: bytes 01 2C give 300, stored as 200. The first eight
            // chunks are obstacle tables, the next eight bird tables.
            Obstacle.levelSpawns[i][0][(j / 4)] = ((short)(((0xFF & resourceBytes[j]) << 8 | 0xFF & resourceBytes[(j + 1)]) * 2 / 3));

            Obstacle.levelSpawns[i][1][(j / 4)] = ((short)((0xFF & resourceBytes[(j + 2)]) << 8 | 0xFF & resourceBytes[(j + 3)]));
          }
        }

        for (int i = 0; i < 8; i++) {
          resourceBytes = resourceLoader.readChunk();
          Bird.levelSpawns[i] = new short[2][resourceBytes.length / 4];
          for (int j = 0; j < resourceBytes.length; j += 4) {
            Bird.levelSpawns[i][0][(j / 4)] = ((short)(((0xFF & resourceBytes[j]) << 8 | 0xFF & resourceBytes[(j + 1)]) * 2 / 3));

            Bird.levelSpawns[i][1][(j / 4)] = ((short)((0xFF & resourceBytes[(j + 2)]) << 8 | 0xFF & resourceBytes[(j + 3)]));
          }
        }

        resourceLoader.close();
        return;
      } catch (Exception e) {
        break;
      }
    default:
      break;
    }
  }

  /**
   * Splits the /res/code resource at its first space into the message text and the number. Reading
   * ends when readByte throws at the end of the stream, and the catch then stores both strings.
   */
  private void loadMessageText()
  {
    try
    {
      StringBuffer text = new StringBuffer();
      StringBuffer number = new StringBuffer();
      boolean inNumber = false;
      DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/code"));
      // reads the message text, a space, then the number until the end of the stream
      try {
        do {
          if (!inNumber) {
            byte b;
            if ((b = input.readByte()) == 32) {
              inNumber = true;
              continue;
            }
            text.append(BitmapFont.decodeChar(b));
            continue;
          }

          number.append(BitmapFont.decodeChar(input.readByte()));
        }
        while (true);
      }
      catch (Exception e)
      {
        Texts.smsCode = text.toString();
        Texts.demoMessages[0] = (Texts.demoMessages[0] + Texts.smsCode + " на номер " + number.toString());

        number.insert(0, "sms://");
        Texts.smsAddress = number.toString();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Frees the play images and sets returnState 2, so leaving the records reloads the menu; a
   * qualifying score opens name entry first.
   */
  private void startRecords() {
    clearImageCaches();
    returnState = 2;
    resetKeys();

    if (this.recordsScreen.isHighScore(this.score)) {
      screenState = 17;
      inputTracker.enabled = true;
    }
    else {
      screenState = 16;
    }
  }
  /**
   * Drops every play, obstacle and hero image so the garbage collector can reclaim them before the
   * next load.
   */
  private void clearImageCaches() {
    for (int i = 0; i < staticImages.length; i++) {
      staticImages[i] = null;
    }
    for (int i = 0; i < Obstacle.images.length; i++) {
      for (int j = 0; j < Obstacle.images[i].length; j++) {
        Obstacle.images[i][j] = null;
      }
    }
    for (int i = 0; i < Player2.images.length; i++) {
      for (int j = 0; j < Player2.images[i].length; j++) {
        Player2.images[i][j] = null;
      }
    }
    System.gc();
    resetKeys();
  }

  /**
   * Fills the rectangle and draws a two-tone bevel on currentGraphics, so it may only be called
   * from paint.
   */
  private static void drawPanel(int x, int y, int w, int h)
  {
    currentGraphics.setColor(11179903);
    currentGraphics.fillRect(x, y, w, h);
    currentGraphics.setColor(14537389);
    currentGraphics.drawLine(x, y, x + w, y);
    currentGraphics.drawLine(x, y, x, y + h);
    currentGraphics.drawLine(x + 2, y + h - 2, x + w - 2, y + h - 2);

    currentGraphics.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 2);

    currentGraphics.setColor(5393488);
    currentGraphics.drawLine(x + 2, y + 2, x + w - 3, y + 2);

    currentGraphics.drawLine(x + 2, y + 2, x + 2, y + h - 3);

    currentGraphics.drawLine(x + 1, y + h, x + w, y + h);

    currentGraphics.drawLine(x + w, y + 1, x + w, y + h);
  }

  /**
   * Draws up to three nested one-pixel frames; passing a negative color leaves that frame out.
   */
  private static void drawOutlinedBox(int outerColor, int middleColor, int innerColor, int x, int y, int w, int h)
  {
    if (outerColor >= 0) {
      currentGraphics.setColor(outerColor);
      currentGraphics.drawRect(x - 1, y - 1, w + 1, h + 1);
    }
    if (middleColor >= 0) {
      currentGraphics.setColor(middleColor);
      currentGraphics.drawRect(x, y, w - 1, h - 1);
    }
    if (innerColor >= 0) {
      currentGraphics.setColor(innerColor);
      currentGraphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    }
  }

  /**
   * Draws the scenery placed at world x 4000 px for level 0, the same point the level end check
   * uses; it returns at once from level 1 on.
   */
  private static void drawDistantScenery()
  {
    if (((scrollDistance / 100 + 128 < 4000) && (4054 < scrollDistance / 100)) || (levelIndex >= 1))
      return;
    currentGraphics.drawImage(staticImages[(27 + levelIndex)], 4000 - scrollDistance / 100, groundLineY, Graphics.BOTTOM | Graphics.LEFT);


    // Clips to the inside of the scenery image so the three figures drawn next stay inside it; the
    // clip is reset at the end so later drawing is not cut.
    currentGraphics.setClip(4000 - scrollDistance / 100, groundLineY - staticImages[(27 + levelIndex)].getHeight() + 4, staticImages[(27 + levelIndex)].getWidth(), staticImages[(27 + levelIndex)].getHeight() - 8);
    // While player 2 is before 4000 px the figures stay at the top; after that they are drawn
    // lower as the scenery's screen x shrinks relative to player 2's start position.
    if (actors[2].x / 100 < 4000) {
      for (int i = -1; i < 2; i++)
        currentGraphics.drawImage(staticImages[29], 4000 - scrollDistance / 100 + staticImages[27].getWidth() / 2 - staticImages[29].getWidth() / 2 + i * staticImages[27].getWidth() * 24 / 100, groundLineY - staticImages[27].getHeight() + 4, 0);
    }
    else {
      for (int i = -1; i < 2; i++)
        currentGraphics.drawImage(staticImages[29], 4000 - scrollDistance / 100 + staticImages[27].getWidth() / 2 - staticImages[29].getWidth() / 2 + i * staticImages[27].getWidth() * 24 / 100, groundLineY - staticImages[27].getHeight() * (4000 - scrollDistance / 100) / (Player2.laneOffsets[2] / 100) + 4, 0);
    }

    currentGraphics.setClip(0, 0, 128, 128);
  }

  /**
   * Returns 0..n-1 with either sign of nextInt folded by abs; n must be positive, since n of 0
   * throws ArithmeticException.
   */
  public static final int randomInt(int n)
  {
    return Math.abs(random.nextInt() % n);
  }
}
