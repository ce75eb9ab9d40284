/*
 * Runs one level of a side-scrolling truck game on a fixed 176x204 screen. loadLevel reads a tile
 * map out of a packed resource file. paint draws a parallax background, the visible tiles, the
 * truck and an overlay chosen by state, while update advances the physics by sampling terrain
 * heights from groundY and slopeAt. One worker thread, started from the constructor, runs update
 * then repaint with serviceRepaints about every 66 ms, so physics steps and drawing alternate. Key
 * handlers only set lastAction, keyHeld and press/release timestamps that the next update or paint
 * reads; when the loop stops, run frees the map, records progress and switches screens.
 */
package trial.screens;

import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import trial.gfx.Rider;
import trial.utils.FixedPoint;
import trial.utils.TextRenderer;
import trial.utils.TrialStore;

/**
 * Main game screen.
 *
 * Loads a level map, draws the background and tile layers and the truck,
 * runs the truck physics, and handles the pause menu and the tutorial pages.
 */
public class GameCanvas extends Canvas implements Runnable {

  // -------------------------------------------------------
  // Constants
  // -------------------------------------------------------
  public static final long ZERO_TIME   = FixedPoint.multiplyScaled(1, 0, 0);

  // Added twice to the vertical velocity on every airborne update
  public static final long GRAVITY     = FixedPoint.multiplyScaled(1, 0, 3000);

  public static final long FRAME_DELAY = FixedPoint.multiplyScaled(1, 0, 20);

  // Game state byte constants
  private static final byte STATE_DRIVE   = 1;
  /**
   * Besides the named values, state also takes 6 (the fade-in drawn by paint, leading to
   * STATE_HELP), 7 (the fade-out that loads the next level) and 9 (set when the level after the
   * last one is reached); update returns at once for every value from STATE_END upward, so only
   * STATE_DRIVE frames run physics.
   */
  private static final byte STATE_END     = 4;
  private static final byte STATE_PAUSE   = 5;
  private static final byte STATE_HELP    = 8;

  // Index of the loaded tile set (1 shifts the tile types by 100)
  int tileset;

  // Current game state
  private byte state;
  /**
   * Written only by hideNotify and resetLevel; it keeps the state from before an interruption
   * unless the screen was already paused.
   */
  private byte previousState;  // saved when the screen is hidden

  // -------------------------------------------------------
  // Physics / position state (fixed-point)
  // -------------------------------------------------------
  private long distance;   // horizontal world position
  /**
   * Grows downward like the screen: ground heights from groundY are compared against this plus a
   * wheel offset, and a larger value means lower on screen.
   */
  private long truckY;     // vertical world position
  private long timerStart;
  private long jumpTimer;
  /**
   * Set only while the front wheel is grounded, as truck.speed * 2500, so in the air the truck
   * keeps the horizontal step it had at take-off; for example truck.speed 64 gives 160000.
   */
  private long speed;      // horizontal speed per update
  private long airTime;
  /**
   * Added to truckY on every update; launches set it negative (upward) and each update with the
   * front wheel off the surface adds 2 * GRAVITY.
   */
  private long verticalVelocity;
  private long steerTimer;
  private long lastGroundY;

  // Pending tilt steps applied by adjustBalance
  private int tilt;
  private boolean airborne;

  // Time when the truck first stood at an extreme angle
  long steepSince;

  // Level / map data
  private int mapWidth;
  private int mapHeight;
  private int mapPixelWidth;
  private int mapPixelHeight;
  /**
   * Number of whole 16-pixel tiles across and down the screen: 176/16 = 11 columns and 204/16 = 12
   * rows.
   */
  private byte viewTilesW;
  private byte viewTilesH;
  /**
   * Indexed [row][column]; a zero byte is empty, and bytes above 127 read as negative until
   * groundY and slopeAt add 256.
   */
  private byte[][] tiles;       // tile map of the current level
  private Image tileImage;
  private Image hudImage;

  private long levelStartTime;
  private int lastAction;
  private boolean keyHeld;

  protected GameState game;
  private boolean running;
  private Thread thread;
  private int totalTime;
  private int frameCount;

  // The truck
  private Rider truck;

  private long lastKeyTime;
  private long prevKeyTime;
  private long lastSteerTime;

  // Ground and wheel heights from the last update
  private int frontGroundY;
  private int rearGroundY;
  private int frontWheelY;
  private int rearWheelY;

  /**
   * Holds the smallest pixel x seen while the front wheel is off the surface; it starts at 9999 on
   * each reset.
   */
  private int minDistance;

  // Balance / lean tracking
  private int leanCounter;

  private byte levelIndex;      // current level index (0-2 tutorial, 3+ main)
  private byte frameIndex;      // animation frame counter used by state transitions
  private byte retryCount;      // crashes so far; also selects the HUD damage icon
  private int[] checkpoints;    // tile columns where checkpoints exist
  private byte checkpointCount;

  private byte helpStep;        // current page of tutorial help

  // Checkpoint save position
  private long checkpointX;

  // Background scroll position
  private int viewX;
  private byte viewOffsetX;

  private boolean fresh;
  private int menuIndex;        // selected item in pause menu
  private long idleStart;
  private long lastDistance;
  private byte lastAngle;

  /**
   * Both use -1 as not set: pressStart is when a tilt-back key went down during the current jump,
   * releaseTime when it came up; update reads them only while both wheels are in the air.
   */
  long pressStart;
  long releaseTime;
  boolean idle;

  /**
   * Indexed first by levelIndex, so only tutorial levels 0 to 2 have pages, then by helpStep; each
   * inner array is one level's sequence of pages.
   */
  private String[][] helpTexts = {
    {
      "Welcome to the tutorial of Monster Truck Challenge.",
      "To pause the game and go to the menu, press the left soft key",
      "Press up or '2' to accelerate and down or '8' to brake.",
    },
    {
      "During a jump you can control your truck with left and right.",
      "If you land at an angle greater than 40°, you will sustain 1 damage point.",
      "So try to control your truck to land correctly.",
      "5 damage points result in a total loss.",
      "Damage is indicated by the icon at the top-left of the screen.",
      "When the truck is fully red you're disqualified."
    },
    {
      "When obstacles are too big and you try to pass them at full speed, you will crash!",
    }
  };

  // Shown at the end of the tutorial
  private String readyText =
          "You are now ready for the Monster Truck Challenge!#n Good Luck!";

  /**
   * Sets up the screen for the level at levelIndex and starts the game thread; the level is loaded
   * before the thread starts, so the first update already finds a map and a truck placed on the
   * ground.
   */
  public GameCanvas(byte levelIndex) {
    super();
    setFullScreenMode(true);
    game     = GameState.getInstance();
    lastAction = 0;
    keyHeld    = false;
    state    = STATE_DRIVE;
    truck    = game.rider;
    tileImage = null;
    hudImage = game.handsImage;

    // The screen size is fixed at 176x204 pixels here and throughout paint, giving an 11 by 12
    // tile view.
    viewTilesW = (byte) (176 / 16);
    viewTilesH = (byte) (204 / 16);

    this.levelIndex = levelIndex;
    loadLevel(this.levelIndex);

    startThread();
  }

  /**
   * Replaces the tile image with the resource numbered by variant, e.g. variant 1 reads
   * "/tiles1.png"; on any loading error tileImage stays null, while tileset still takes the new
   * variant, so groundY and slopeAt switch to the new numbering either way.
   */
  private void loadTiles(int variant) {
    tileImage = null;
    // The old image reference is dropped and collected first, so both images need not fit in
    // memory at once.
    System.gc();
    try {
      tileImage = Image.createImage("/tiles" + variant + ".png");
    } catch (Exception ignored) {
      // tileImage remains null
    }
    tileset = variant;
  }

  /**
   * Reads the map for the given level and resets the truck to the start. The resource holds one
   * leading byte, then a 3-byte entry per map; the entry for mapIndex gives a big-endian offset,
   * after which the reader skips that offset plus mapIndex more bytes and finds width, height,
   * tileset number and width*height tile bytes in row order. Any exception stops reading and is
   * swallowed, leaving the fields not yet reached with their previous values and the tile set at
   * variant 0.
   */
  private void loadLevel(byte index) {
    int tilesetVariant = 0;
    // Both the resource file and the position of the map within it come from GameState, so several
    // levels can share one file.
    byte mapIndex = game.getMapLocalIndex(index);
    try {
      byte[] tmp = new byte[1];

      // Any class can anchor a resource lookup; a byte array's class is used here with the name
      // from getMapFileName.
      InputStream is = tmp.getClass()
              .getResourceAsStream(game.getMapFileName(index));

      // Skip 1 byte, then 3 bytes per preceding map
      for (int i = 0; i < 1; i = is.read(tmp, 0, 1)) { if (i < 0) throw new EOFException(); }
      // InputStream.skip may skip fewer bytes or none; when it returns 0 a single read() is tried
      // and counted as one byte, and only a read at end of stream leaves n at 0 and throws. With
      // mapIndex 2 this moves past 6 bytes.
      for (int i = 0, n; i < mapIndex * 3; i += n) {
        if ((n = (int) is.skip(mapIndex * 3 - i)) == 0 && is.read() >= 0) n = 1;
        if (n <= 0) throw new EOFException();
      }

      // Read big-endian 24-bit offset into the map data block
      for (int i = 0; i < 1; i = is.read(tmp, 0, 1)) { if (i < 0) throw new EOFException(); }
      // Example: the bytes 0x00, 0x01, 0x2C give 0*65536 + 1*256 + 44 = 300.
      int dataOffset = toUnsigned(tmp) * 256 * 256;
      for (int i = 0; i < 1; i = is.read(tmp, 0, 1)) { if (i < 0) throw new EOFException(); }
      dataOffset += toUnsigned(tmp) * 256;
      for (int i = 0; i < 1; i = is.read(tmp, 0, 1)) { if (i < 0) throw new EOFException(); }
      dataOffset += toUnsigned(tmp);

      // Skip to the tile data block
      for (int i = 0, n; i < dataOffset + mapIndex; i += n) {
        // The skip is relative to where the stream stands, 4 + mapIndex*3 bytes in, so the block
        // begins at that position plus dataOffset plus mapIndex.
        if ((n = (int) is.skip(dataOffset + mapIndex - i)) == 0 && is.read() >= 0) n = 1;
        if (n <= 0) throw new EOFException();
      }

      // Read map dimensions and tileset id
      for (int i = 0; i < 1; i = is.read(tmp, 0, 1)) { if (i < 0) throw new EOFException(); }
      // Each value is one unsigned byte, so a map is at most 255 tiles wide and 255 high.
      mapWidth = toUnsigned(tmp);
      for (int i = 0; i < 1; i = is.read(tmp, 0, 1)) { if (i < 0) throw new EOFException(); }
      mapHeight = toUnsigned(tmp);
      for (int i = 0; i < 1; i = is.read(tmp, 0, 1)) { if (i < 0) throw new EOFException(); }
      tilesetVariant = toUnsigned(tmp);

      // Read full tile matrix
      byte[] rawTiles = new byte[mapWidth * mapHeight];
      // read may return fewer bytes than asked; the loop adds each count until width*height bytes
      // are in and throws at end of stream. A zero-sized map reads nothing.
      for (int i = 0, n; i < mapWidth * mapHeight; i += n) {
        if ((n = is.read(rawTiles, i, mapWidth * mapHeight - i)) < 0) throw new EOFException();
      }
      is.close();

      // Reshape row-major blob into 2D array
      tiles = new byte[mapHeight][mapWidth];
      // Row-major layout: in a map 50 wide, row 2 column 3 comes from rawTiles[2*50 + 3] =
      // rawTiles[103].
      for (int row = 0; row < mapHeight; row++) {
        for (int col = 0; col < mapWidth; col++) {
          tiles[row][col] = rawTiles[row * mapWidth + col];
        }
      }

      // Checkpoint locations are indicated by tiles of type 1 in the top
      // row of the tile map.
      checkpoints = new int[20];
      checkpointCount = 0;

      // Columns are scanned left to right, so checkpoints ends up in ascending order, which
      // resetLevel depends on; markers past the twentieth stay in the map as ordinary type 1
      // tiles.
      for (int col = 0; col < mapWidth; col++) {
        int tileValue = tiles[0][col];
        if (tileValue == 1 && checkpointCount < 20) {
          checkpoints[checkpointCount++] = col;
          // Clearing the marker keeps it from being drawn and from being read as ground by
          // groundY, which scans down from row 0.
          tiles[0][col] = 0; // erase checkpoint marker
        }
      }
    } catch (Exception ignored) {
    }

    // Shifting by 4 multiplies by the 16-pixel tile size: 40 columns give 640 pixels.
    mapPixelWidth  = mapWidth  << 4;
    mapPixelHeight = mapHeight << 4;

    // Loaded after the map so the tileset number stored in the map chooses the image; a failed
    // read above leaves tilesetVariant at 0.
    loadTiles(tilesetVariant);

    // Reset retry state
    retryCount  = 0;
    // Same value as resetLevel's default start, so a newly loaded level begins at that default
    // unless a checkpoint lies at column 0.
    checkpointX = FixedPoint.multiplyScaled(1, 10, 0);
    resetLevel();
  }

  /**
   * Puts the truck back at the start or at a checkpoint, clears all motion, timers and pending
   * tilt, then enters the fade-in state 6. It is called by loadLevel, by retryLevel and by
   * keyPressed. The start is derived from checkpointX, which update refreshes on every frame with
   * the front wheel on the ground.
   */
  public void resetLevel() {
    truck.reset();
    int col = FixedPoint.toInt(checkpointX) / 16;
    long startX = FixedPoint.multiplyScaled(1, 10, 0);

    // Start at the last checkpoint reached
    for (int i = 0; i < checkpointCount; i++) {
      // Checkpoints are ascending, so the last match is the rightmost checkpoint at or left of the
      // column reached. Example: checkpoints at columns 12 and 40 and col 45 give a start at pixel
      // 40*16 + 10 = 650; col 11 keeps the default start.
      if (col >= checkpoints[i]) {
        startX = FixedPoint.multiplyScaled(1, checkpoints[i] * 16 + 10, 0);
      }
    }

    distance = startX;
    timerStart = FixedPoint.multiplyScaled(1, 0, 0);
    jumpTimer = FixedPoint.multiplyScaled(1, 0, 0);
    airborne = false;
    verticalVelocity = 0L;
    airTime = 0L;
    speed = 0L;

    // Place truck on the ground at the start position
    truckY = FixedPoint.multiplyScaled(1, groundY(
            FixedPoint.toInt(distance)) - truck.getFrontWheelTop(), 0);

    // The truck starts with the front wheel on the ground, and lastGroundY matches it so the first
    // update sees no drop.
    lastGroundY = truckY;
    minDistance = 9999;
    steerTimer = 0L;
    // State 6 makes paint run the fade-in, followed by the help pages or, for main levels,
    // driving.
    state = 6;
    previousState = 6;
    leanCounter = 0;
    frameIndex = 0;
    tilt = 0;
    // -1 marks each of these timers as not started.
    steepSince = -1L;
    fresh = true;
    lastDistance = -1L;
    lastAngle = truck.angle;
    idleStart = -1L;
    idle = false;
    releaseTime = -1L;
    pressStart = -1L;
  }

  /**
   * Converts a signed Java byte to an unsigned int (0-255).
   */
  public int toUnsigned(byte[] buf) {
    // Only buf[0] is read; for example a stored byte -1 gives 255 and -128 gives 128.
    return (buf[0] < 0)
            ? buf[0] + 256
            : buf[0];
  }

  /**
   * Draws one frame with the camera centred on the truck where the map allows: background tiles
   * scrolled at half the horizontal speed, the non-empty map tiles, the truck, then an overlay
   * chosen by state. The fade states 6 and 7 also advance frameIndex here and change state or load
   * the next level, so they progress once per paint call. The method is synchronized like update,
   * so a frame never shows a half-finished physics step.
   */
  public synchronized void paint(Graphics g) {
    game.update();

    byte offX = 0;

    int truckScreenX = FixedPoint.toInt(distance);
    int truckScreenY = FixedPoint.toInt(truckY);

    byte viewW = viewTilesW;
    byte viewH = viewTilesH;

    // Camera math works on a point 16 pixels right of and below the truck's origin; the offset is
    // taken back before the truck is drawn.
    truckScreenX += 16;
    truckScreenY += 16;

    // The camera stays at the left edge until that point reaches x 80, and at the right edge once
    // it is within 96 pixels of the map's end.
    int margin = 80;
    int rightX = 176 - margin;

    // Example for the middle case: point x 200 gives startTileX = 200/16 - 11/2 = 12 - 5 = 7 and
    // offX 8, and because the view is shifted by part of a tile one more column is drawn.
    int startTileX;
    if (truckScreenX < margin) {
      startTileX = 0;
    } else if (truckScreenX > mapPixelWidth - rightX) {
      startTileX = mapWidth - viewTilesW;
    } else {
      // Horizontal scrolling: camera follows truck with partial-tile offset
      startTileX = truckScreenX / 16 - viewTilesW / 2;
      offX = (byte)(truckScreenX % 16);
      if (offX != 0) viewW++;
    }

    // Parallax background offset
    int bgHalf = truckScreenX / 2;

    // The background moves at half speed: point x 200 gives bgHalf 100, viewX = 100/16 - 11/4 = 6
    // - 2 = 4 and viewOffsetX 4. Past the right limit neither value changes, so the background
    // stays where it last was.
    if (truckScreenX < margin) {
      viewX = 0;
      viewOffsetX = 8;
    } else if (truckScreenX <= mapPixelWidth - rightX) {
      viewX = bgHalf / 16 - viewTilesW / 4;
      viewOffsetX = (byte)(bgHalf % 16);
    }

    // Vertical scrolling
    int startTileY;
    byte offY;
    // Same scheme vertically with a half-screen margin of 102 pixels. Example: point y 250 in a
    // tall enough map gives startTileY = 250/16 - 12/2 = 15 - 6 = 9 and offY 10.
    if (truckScreenY < 204 / 2) {
      // Near the top of the level; anchor view at the top
      if (mapHeight < viewTilesH) {
        // A map shorter than the view gets a negative first row, so it sits at the bottom of the
        // screen; rows outside the map are skipped when drawing.
        startTileY = mapHeight - viewTilesH;
      } else {
        startTileY = 0;
      }
      offY = 0;
    } else if (truckScreenY > mapPixelHeight - 204 / 2) {
      // Near the bottom of the level; anchor view at the bottom
      startTileY = mapHeight - viewTilesH;
      offY = 0;
    } else {
      startTileY = truckScreenY / 16 - viewTilesH / 2;
      offY = (byte)(truckScreenY % 16);
      if (offY != 0) viewH++;
    }

    // -----------------------------------------------------------------------
    // Draw background tiles
    // -----------------------------------------------------------------------
    byte viewYOffset = (byte)(offY - 12);
    // The layers are drawn 12 - offY pixels lower (viewYOffset is offY - 12), so one extra row
    // fills the bottom edge.
    viewH++; // one extra row

    // Background tile rows, cycled horizontally
    int[][] bgTileOrder = {
      {50, 50, 50, 50, 50, 52},
      {51, 51, 51, 51, 51, 53},
      {54}
    };

    // One column beyond viewW is drawn so the partial tile at the right edge is never blank.
    for (int col = 0; col < viewW + 1; col++) {
      for (int row = 0; row < viewH; row++) {
        // The background shifts vertically by only an eighth of viewYOffset, so it scrolls much
        // less than the map.
        g.setClip(-viewOffsetX + col * 16, -viewYOffset / 8 + row * 16, 16, 16);

        // Rows alternate between the first two patterns; the third row from the bottom of the view
        // always uses the second, and the two lowest rows use the single-tile third. Columns pick
        // from a pattern by (viewX + col) modulo its length, so the sequence repeats as the view
        // scrolls.
        int bgRow = row % 2;
        if (row == viewTilesH - 3) bgRow = 1;
        else if (row >= viewTilesH - 2) bgRow = 2;

        // The tile image is a vertical strip of 16-pixel tiles, and shifting it up by index*16
        // places tile number index in the 16x16 clip; tile set 0 adds 4 to the index, so the same
        // pattern numbers pick tiles four slots further down.
        if (tileset == 0) {
          g.drawImage(tileImage,
                  -viewOffsetX + col * 16,
                  -viewYOffset / 8 + row * 16 - (4 + bgTileOrder[bgRow][(viewX + col) % bgTileOrder[bgRow].length]) * 16,
                  0);
        } else {
          g.drawImage(tileImage,
                  -viewOffsetX + col * 16,
                  -viewYOffset / 8 + row * 16 - bgTileOrder[bgRow][(viewX + col) % bgTileOrder[bgRow].length] * 16,
                  0);
        }
      }
    }

    // -----------------------------------------------------------------------
    // Draw foreground tile layer
    // -----------------------------------------------------------------------
    for (int col = 0; col < viewW; col++) {
      // Columns and rows outside the map are skipped, which also covers the negative start rows of
      // short maps.
      if (startTileX + col >= mapWidth || startTileX + col < 0) continue;

      for (int row = 0; row < viewH; row++) {
        if (startTileY + row >= mapHeight || startTileY + row < 0) continue;

        int tile = tiles[startTileY + row][startTileX + col];
        // Tile type 0 = empty - skip drawing
        if (tile == 0) continue;

        // The clip limits drawing to one cell so only one tile of the strip shows; map tile t uses
        // strip slot t - 1 because 0 means empty.
        g.setClip(-offX + col * 16, -viewYOffset + row * 16, 16, 16);

        // Tiles are stacked vertically in the image; offset = (type-1)*16
        g.drawImage(tileImage,
                -offX + col * 16,
                -viewYOffset + row * 16 - (tile - 1) * 16,
                0);
      }
    }

    // Reset so the truck can be drawn outside the last tile cell.
    g.setClip(0, 0, 176, 204);

    // Takes back the 16-pixel camera offset to return to the truck's own origin.
    truckScreenX -= 16;
    truckScreenY -= 16;

    // Position of the truck inside the current screen
    int offScreenX = truckScreenX - (startTileX * 16 + offX);
    // World position minus the top-left pixel of the drawn view; viewYOffset is used because the
    // tiles were drawn with it.
    int offScreenY = truckScreenY - (startTileY * 16 + viewYOffset);

    // -----------------------------------------------------------------------
    // Draw the truck
    // -----------------------------------------------------------------------
    if (!truck.isCrashed()) {
      // Two-frame bounce while driving
      if ((frameCount / 4 & 1) == 0) {
        // frameCount/4 & 1 switches every four frames, so an intact truck gets offScreenY and
        // offScreenY - 1 in turn as the third coordinate, while a crashed truck always gets
        // offScreenY. The last argument is true only in the pause state.
        truck.draw(g, offScreenX, offScreenY, offScreenY,
                state == STATE_PAUSE);
      } else {
        truck.draw(g, offScreenX, offScreenY, offScreenY - 1,
                state == STATE_PAUSE);
      }
    } else {
      truck.draw(g, offScreenX, offScreenY, offScreenY,
              state == STATE_PAUSE);
    }

    g.setClip(0, 0, 176, 204);

    // -----------------------------------------------------------------------
    // State-specific overlay
    // -----------------------------------------------------------------------
    switch (state) {
      case STATE_DRIVE:
        // Damage indicator
        g.setClip(6, 3, 22, 15);
        // hudImage is a strip of 15-pixel-high icons and the 22x15 clip shows the one at row
        // retryCount, so each retry shows the next icon down; retryCount 2 draws the image 30
        // pixels higher.
        g.drawImage(hudImage, 6, 3 - retryCount * 15, 0);
        g.setClip(0, 0, 176, 204);

        // Display the current level number (first 5 seconds)
        if (levelIndex >= 3
                && System.currentTimeMillis() - levelStartTime < 5000L) {
          // levelIndex 3 is shown as Level 1; the timer starts at fade-in frame 1, so the label
          // disappears 5 s later.
          TextRenderer.drawShadowedString(g, game.titleFont,
                  "Level " + (levelIndex - 3 + 1),
                  176 - 6, 3, Graphics.RIGHT | Graphics.TOP, false);
        }
        break;

      case STATE_END:
        g.setColor(255, 255, 255);
        g.setFont(game.titleFont);
        // levelIndex 2 is the last tutorial level, whose completion stops the loop in keyReleased
        // instead of loading another level.
        if (levelIndex == 2) {
          // Tutorial complete screen
          TextRenderer.drawShadowedString(g, game.titleFont,
                  "TUTORIAL COMPLETE !", 176 / 2, 5, Graphics.HCENTER | Graphics.TOP, false);
          drawWrappedText(g, readyText, 10, 25,
                  176 - 10, 204 / 3 * 2);
        } else {
          // Level complete
          TextRenderer.drawShadowedString(g, game.textFont,
                  "LEVEL COMPLETE !", 176 / 2, 30, Graphics.HCENTER | Graphics.TOP, false);
        }
        // "Next" button with highlight
        if (!keyHeld || lastAction != 22 && lastAction != -22) {
          // The button is drawn highlighted while key code 22 or -22 is held; releasing it
          // advances in keyReleased.
          TextRenderer.drawShadowedString(g, game.titleFont,
                  "Next", 176 - 10,
                  204 - 5, Graphics.RIGHT | Graphics.BOTTOM, false);
        } else {
          TextRenderer.drawShadowedString(g, game.titleFont,
                  "Next", 176 - 10,
                  204 - 5, Graphics.RIGHT | Graphics.BOTTOM, true);
        }
        break;

      case STATE_PAUSE:
        g.setColor(255, 255, 255);
        g.setFont(game.titleFont);
        // All three items are drawn plain, then the selected one is drawn again with the highlight
        // flag over it.
        TextRenderer.drawShadowedString(g, game.textFont, "Pause",
                176 / 2, 20, Graphics.HCENTER | Graphics.TOP, false);
        TextRenderer.drawShadowedString(g, game.titleFont, "Continue",
                176 / 2, 50, Graphics.HCENTER | Graphics.TOP, false);
        TextRenderer.drawShadowedString(g, game.titleFont, "Restart",
                176 / 2, 70, Graphics.HCENTER | Graphics.TOP, false);
        TextRenderer.drawShadowedString(g, game.titleFont, "Quit",
                176 / 2, 90, Graphics.HCENTER | Graphics.TOP, false);

        // Highlight the selected option
        if (menuIndex == 0) {
          TextRenderer.drawShadowedString(g, game.titleFont, "Continue",
                  176 / 2, 50, Graphics.HCENTER | Graphics.TOP, true);
        }
        if (menuIndex == 1) {
          TextRenderer.drawShadowedString(g, game.titleFont, "Restart",
                  176 / 2, 70, Graphics.HCENTER | Graphics.TOP, true);
        }
        if (menuIndex == 2) {
          TextRenderer.drawShadowedString(g, game.titleFont, "Quit",
                  176 / 2, 90, Graphics.HCENTER | Graphics.TOP, true);
        }
        break;

      case 6:
        // Fade in: black lines shrink each frame
        g.setColor(0, 0, 0);
        for (int line = 0; line < 204 / 10 + 1; line++) {
          for (byte y = frameIndex; y < 10; y++) {
            g.drawLine(0, line * 10 + y, 176, line * 10 + y);
          }
        }
        frameIndex++;
        if (frameIndex == 10) {
          helpStep = 0;
          state = STATE_HELP;
          return;
        }
        // Set at the first fade frame only for main levels, which starts the 5-second level label.
        if (frameIndex == 1 && levelIndex >= 3) {
          levelStartTime = System.currentTimeMillis();
        }
        return;

      case 7:
        // Fade out, then load the next level
        if (frameIndex < 14) {
          g.setColor(0, 0, 0);
        }
        for (int line = 0; line < 204 / 10 + 1; line++) {
          // On entry frameIndex is 0, 2, ... 12, so each band gets that many black lines; after
          // the seventh frame it reaches 14, the loading text is drawn and the next level is
          // loaded within this same call.
          for (byte y = 0; y < frameIndex; y++) {
            g.drawLine(0, line * 10 + y, 176, line * 10 + y);
          }
        }
        frameIndex += 2;
        if (frameIndex == 14) {
          g.setFont(game.titleFont);
          g.setColor(255, 255, 255);
          g.drawString("Loading...", 176 - 5, 204 - game.titleFont.getHeight() - 5, Graphics.RIGHT | Graphics.TOP);
        }
        if (frameIndex == 14) {
          // keyReleased has already advanced levelIndex, so 19 means the level after index 18:
          // state 9 and the stopped loop make run show its final screen.
          if (levelIndex == 16 + 3) {
            state = 9;
            running = false;
          } else {
            // loadLevel ends in resetLevel, which sets state 6, so the new level begins with the
            // fade-in.
            loadLevel(levelIndex);
          }
        }
        return;

      case STATE_HELP:
        // Only levels 0 to 2 have help pages; for the others the help state lasts one frame.
        if (levelIndex >= 3) {
          // No tutorial for main game levels; skip to drive
          state = STATE_DRIVE;
          return;
        }

        boolean isSelected = false;
        // helpStep is cleared at the end of the fade-in and advanced in keyReleased, which keeps
        // it below the level's page count.
        String text = helpTexts[levelIndex][helpStep];
        drawWrappedText(g, text, 5, 5, 176 - 5,
                204 / 3 * 2);
        // Highlighted while key code 22 or -22 is held, as on the level end screen.
        if (keyHeld && (lastAction == 22 || lastAction == -22)) {
          isSelected = true;
        }

        // Last step shows "Ok" instead of "Next"
        if (helpStep + 1 == helpTexts[levelIndex].length) {
          TextRenderer.drawShadowedString(g, game.titleFont, "Ok",
                  176 - 10,
                  204 - 5, Graphics.RIGHT | Graphics.BOTTOM, isSelected);
        } else {
          TextRenderer.drawShadowedString(g, game.titleFont, "Next",
                  176 - 10,
                  204 - 5, Graphics.RIGHT | Graphics.BOTTOM, isSelected);
        }
        break;

      default:
        break;
    }
  }

  // -----------------------------------------------------------------------
  // Terrain / ground geometry
  // -----------------------------------------------------------------------

  /**
   * Returns the Y pixel coordinate of the terrain surface at world-X
   * {@code worldX}, using a per-tile height profile.
   */
  private int groundY(int worldX) {
    // Returns the surface y for worldX: the topmost non-empty tile in that column, plus how far
    // below that tile's top the surface lies at pixel subCol. Each tile type maps to a fixed depth
    // or a 16-entry height table, 0 meaning the tile's top and 16 its bottom. Example: worldX 37
    // gives column 2 and subCol 5; if the first tile is at row 3 with type 13, case 12 picks 6, so
    // the result is 6 + 3*16 = 54.
    int tileCol = worldX / 16;
    int subCol  = worldX % 16; // pixel within tile (0..15)
    int surface = 16;

    // Clamp columns past the right edge to the last column
    while (tileCol >= mapWidth) {
      // Steps back until the column is inside the map, e.g. column 42 in a 40-wide map uses 39.
      tileCol--;
    }

    // Scan down from row 0 to find the topmost non-empty tile
    int tileRow = 0;
    // Scanning from the top means only the highest tile counts, so an overhang defines the ground
    // even with space beneath it.
    while (tileRow < mapHeight && tiles[tileRow][tileCol] == 0) {
      tileRow++;
    }
    // A column with no tiles reads as 20 rows below the map's bottom, deeper than the limit of 7
    // rows at which update calls retryLevel.
    if (tileRow == mapHeight) {
      // No ground in this column: far below the map
      return (mapHeight + 20) * 16;
    }

    int tileType = tiles[tileRow][tileCol];
    if (tileType < 0) tileType += 256; // convert sign-extended byte to unsigned
    // Tile set 1 shifts every type by 100 so one switch covers both sets; e.g. raw type 3 in set 1
    // becomes 103 and is handled as case 102.
    if (tileset == 1)   tileType += 100;  // offset for the alternate tileset

    // Cases use the type minus one, which is also the strip slot paint draws for that tile.
    switch (tileType - 1) {
      case 0: case 23: case 24: case 31: case 39: case 46: case 100: case 142:
        surface = 8; break;
      case 1:
        surface = (new int[]{8, 7, 7, 6, 5, 4, 4, 4, 4, 4, 5, 6, 6, 7, 7, 8})[subCol]; break;
      case 2:
        surface = (new int[]{8, 8, 7, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 0, 0, 0})[subCol]; break;
      case 3:
        surface = (new int[]{0, 0, 0, 1, 1, 2, 3, 4, 4, 5, 6, 7, 7, 7, 8, 8})[subCol]; break;
      case 4:
        surface = (new int[]{7, 7, 7, 6, 5, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0})[subCol]; break;
      case 5:
        surface = (new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 3, 4, 5, 6, 7, 7, 8})[subCol]; break;
      case 6:
        surface = (new int[]{16, 16, 16, 16, 16, 16, 16, 16, 15, 13, 11, 10, 9, 9, 8, 8})[subCol]; break;
      case 7:
        surface = (new int[]{8, 8, 9, 10, 11, 12, 14, 15, 16, 16, 16, 16, 16, 16, 16, 16})[subCol]; break;
      case 8:   case 9:   case 10:  case 15:  case 18:  case 19:  case 20:
      case 25:  case 26:  case 27:  case 32:  case 33:  case 34:  case 40:
      case 41:  case 42:  case 44:  case 45:  case 49:  case 50:  case 51:
      case 52:  case 53:  case 54:  case 55:  case 56:  case 57:  case 58:
      case 109: case 110: case 111: case 137: case 138: case 139: case 147:
      case 148: case 149: case 150: case 151: case 152: case 153: case 154:
        surface = 0; break;
      case 11:
        surface = (new int[]{15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0})[subCol]; break;
      case 12:
        surface = (new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16})[subCol]; break;
      case 13:
        surface = (new int[]{7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0})[subCol]; break;
      case 14:
        surface = (new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8})[subCol]; break;
      case 16: case 22: case 37: case 143:
        surface = 9; break;
      case 17: case 47: case 146:
        surface = 6; break;
      case 21: case 36:
        surface = 2; break;
      case 28: case 43:
        surface = 3; break;
      case 29:
        surface = 7; break;
      case 30: case 38: case 145:
        surface = 5; break;
      case 35: case 48: case 140: case 141:
        surface = 1; break;
      case 101:
        surface = (new int[]{8, 7, 7, 6, 5, 4, 4, 4, 4, 4, 5, 6, 6, 7, 7, 8})[subCol]; break;
      case 102:
        surface = (new int[]{7, 7, 6, 4, 2, 1, 0, 0, 0, 1, 1, 3, 5, 7, 7, 8})[subCol]; break;
      case 103:
        surface = (new int[]{8, 8, 7, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 0, 0, 0})[subCol]; break;
      case 104:
        surface = (new int[]{0, 0, 0, 1, 1, 2, 3, 4, 4, 5, 6, 7, 7, 7, 8, 8})[subCol]; break;
      case 105:
        surface = (new int[]{7, 7, 7, 6, 5, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0})[subCol]; break;
      case 106:
        surface = (new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 3, 4, 5, 6, 7, 7, 8})[subCol]; break;
      case 107:
        surface = (new int[]{16, 16, 16, 16, 16, 16, 16, 16, 15, 13, 11, 10, 9, 9, 8, 8})[subCol]; break;
      case 108:
        surface = (new int[]{8, 8, 9, 10, 11, 12, 14, 15, 16, 16, 16, 16, 16, 16, 16, 16})[subCol]; break;
      case 112:
        surface = (new int[]{15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0})[subCol]; break;
      case 113:
        surface = (new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16})[subCol]; break;
      case 114:
        surface = (new int[]{7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0})[subCol]; break;
      case 115:
        surface = (new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8})[subCol]; break;
      case 116:
        surface = (new int[]{7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0})[subCol]; break;
      case 117:
        surface = (new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8})[subCol]; break;
      case 118:
        surface = (new int[]{0, 2, 3, 4, 5, 5, 5, 5, 5, 5, 5, 4, 4, 3, 1, 0})[subCol]; break;
      case 119:
        surface = (new int[]{8, 7, 7, 7, 7, 6, 6, 6, 6, 5, 5, 5, 5, 4, 4, 4})[subCol]; break;
      case 120:
        surface = (new int[]{4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8})[subCol]; break;
      case 121:
        surface = (new int[]{16, 15, 15, 15, 15, 14, 14, 14, 14, 13, 13, 13, 13, 12, 12, 12})[subCol]; break;
      case 122:
        surface = (new int[]{12, 12, 13, 13, 13, 13, 14, 14, 14, 14, 15, 15, 15, 15, 16, 16})[subCol]; break;
      case 123:
        surface = (new int[]{4, 3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0})[subCol]; break;
      case 124:
        surface = (new int[]{0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4})[subCol]; break;
      case 125:
        surface = (new int[]{12, 11, 11, 11, 11, 10, 10, 10, 10, 9, 9, 9, 9, 8, 8, 8})[subCol]; break;
      case 126:
        surface = (new int[]{8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 11, 11, 11, 11, 12, 12})[subCol]; break;
      case 127:
        surface = (new int[]{8, 7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0})[subCol]; break;
      case 128: case 132:
        surface = (new int[]{0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8})[subCol]; break;
      case 129:
        surface = (new int[]{16, 15, 15, 14, 14, 13, 13, 12, 12, 11, 11, 10, 10, 9, 9, 8})[subCol]; break;
      case 130:
        surface = (new int[]{8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16})[subCol]; break;
      case 131:
        surface = (new int[]{8, 7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0})[subCol]; break;
      case 133:
        surface = (new int[]{8, 8, 8, 8, 8, 8, 8, 8, 7, 6, 5, 4, 3, 2, 1, 0})[subCol]; break;
      case 134:
        surface = (new int[]{1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8})[subCol]; break;
      case 135:
        surface = (new int[]{15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0})[subCol]; break;
      case 136:
        surface = subCol; break;
      case 144:
        surface = 4; break;
      // Types without a case keep surface 16, placing the ground at the bottom edge of that tile.
      default:
        break; // full tile height
    }

    // Row offset plus depth inside the tile gives the absolute y in map pixels.
    return surface + tileRow * 16;
  }

  /**
   * Moves the truck up so that the front wheel does not sink into the ground.
   */
  private void liftAboveGround() {
    // Raises truckY by however far the front wheel's bottom lies below the ground under its left
    // edge, and leaves it unchanged otherwise; the rear wheel is not checked here, and
    // adjustBalance and the angle search call it after each angle change.
    int groundHere  = groundY(FixedPoint.toInt(distance) + truck.getFrontWheelLeft());
    int tireBottom  = FixedPoint.toInt(truckY) + truck.getFrontWheelTop();
    if (tireBottom > groundHere) {
      truckY -= FixedPoint.multiplyScaled(1, tireBottom - groundHere, 0);
    }
  }

  /**
   * Moves the truck up so that the front wheel does not sink into the ground.
   */
  private void liftOntoGround() {
    // Same test and correction as liftAboveGround under other local names; update uses it after
    // settling on a final angle.
    int groundHere  = groundY(FixedPoint.toInt(distance) + truck.getFrontWheelLeft());
    int wheelBottom = FixedPoint.toInt(truckY) + truck.getFrontWheelTop();

    if (wheelBottom > groundHere) {
      truckY -= FixedPoint.multiplyScaled(1, wheelBottom - groundHere, 0);
    }
  }

  /**
   * Per-frame physics update: input, wall collisions, gravity, ground
   * sticking, tilt adjustment, crash detection and level completion.
   */
  private synchronized void update() {
    // Advances the truck one frame in the drive state. In order: level-end and crash checks,
    // throttle and brake input, slope effects on speed, horizontal movement with wall and ramp
    // scans, vertical movement, choosing a ground angle or airborne tilt, gravity, suspension
    // offsets and the steep-angle crash test. Most steps read terrain through groundY and slopeAt
    // at the wheels' edges and work off pending tilt through adjustBalance, so truckY, distance
    // and the truck angle are rewritten several times within one frame.
    lastAngle = truck.angle;
    // The suspension offsets are cleared first and set again near the end only when the rear wheel
    // is within 4 pixels of its ground.
    truck.bikeOffsetY = truck.rearWheelOffsetY = 0;

    // End, pause and transition states skip all gameplay logic
    if (state >= STATE_END) return;

    // -----------------------------------------------------------------------
    // End-of-level check: truck has passed the right edge of the map
    // -----------------------------------------------------------------------
    if (FixedPoint.toInt(distance) > mapPixelWidth + 4) {
      // Runs only on the first frame past the edge, because STATE_END makes later calls return at
      // the top; frameIndex 0 readies the later fade-out.
      game.playSong(2);
      state    = STATE_END;
      frameIndex = 0;
      return;
    }

    // -----------------------------------------------------------------------
    // Crash check - if truck has already crashed, retry after timeout
    // -----------------------------------------------------------------------
    if (truck.isCrashed()) {
      // A crashed truck stays still; from 1.5 s after the crash each frame calls retryLevel, which
      // restarts or ends the game.
      if (System.currentTimeMillis() - truck.crashTime > 1500L) {
        retryLevel();
      }
      return;
    }

    // Applies the current angle again, so the wheel offsets read below match it.
    truck.setAngle(truck.angle);

    // -----------------------------------------------------------------------
    // Input handling
    // -----------------------------------------------------------------------
    boolean noInput = true;
    // lastAction and keyHeld come from keyPressed; the held key is acted on every frame, not only
    // on the press event.
    if (keyHeld && state == STATE_DRIVE) {
      switch (lastAction) {

        case Canvas.UP: // Accelerate
          noInput = false;
          // Only accelerate when front wheel is on ground and the truck
          // angle is within 9..27
          if (isFrontWheelGrounded() && truck.angle >= 9 && truck.angle <= 27) {
            // Throttle and brake work only on the ground and within 9 steps of 18, the angle used
            // for level ground.
            truck.accelerate(true);
            fresh = false;
          }
          break;

        case Canvas.DOWN: // Brake
          if (isFrontWheelGrounded() && truck.angle >= 9 && truck.angle <= 27) {
            truck.brake(true);
            fresh = false;
          }
          break;

        case Canvas.FIRE:
          keyHeld = false;
          break;

        default:
          break;
      }
    }

    // Without acceleration the speed decays
    if (noInput && truck.speed > 0) {
      // noInput is cleared only for UP, so braking with DOWN also gets these two decay steps; the
      // reset to 0 keeps decay from turning forward motion into reverse.
      truck.brake(false);
      truck.brake(false);
      if (truck.speed < 0) truck.speed = 0;
    }

    boolean rearOnGround  = isRearWheelGrounded();

    // Ground effects on speed apply only while the front wheel is on or below its surface; slopeAt
    // returns positive values for one slope direction and negative for the other.
    if (isFrontWheelGrounded()) {
      int frontSlope = slopeAt(FixedPoint.toInt(distance) + truck.getFrontWheelLeft());
      int rearSlope  = slopeAt(FixedPoint.toInt(distance) + truck.getRearWheelLeft());

      // A positive slope under the front wheel triggers one balance step that re-reads the ground
      // heights.
      if (frontSlope > 0) {
        adjustBalance(true, 15);
      }

      // With the rear wheel within 8 pixels of its ground and the steepest negative slope under
      // the front, the truck gets one accelerate step plus a direct increase capped so speed does
      // not pass 124.
      if (Math.abs(FixedPoint.toInt(truckY) + truck.getRearWheelTop()
              - groundY(FixedPoint.toInt(distance) + truck.getRearWheelLeft())) <= 8
              && frontSlope == -3) {
        truck.accelerate(true);
        if (truck.speed + 1 < 125) {
          truck.speed++;
        }
      }

      int slopeSum = frontSlope + rearSlope;
      // On flat ground speed is pulled back towards 0; a truck reversing at -20 or faster gets six
      // accelerate steps per frame, a slower one gets one.
      if (slopeSum == 0) {
        // Level surface - move speed back toward 0
        if (truck.speed != 0) {
          if (truck.speed < 0) {
            if (truck.speed <= -20) {
              truck.accelerate(false);
              truck.accelerate(false);
              truck.accelerate(false);
              truck.accelerate(false);
              truck.accelerate(false);
              truck.accelerate(false);
            } else {
              truck.accelerate(false);
            }
          } else {
            truck.brake(false);
          }
        }
      } else {
        // leanCounter carries the remainder between frames. Example: slopes 2 and 2 give 4, so one
        // accelerate step leaves 1; the next frame 1 + 4 = 5 gives another step and leaves 2.
        leanCounter += slopeSum;
        // Every 3 units of slope, push speed in the slope's direction
        if (leanCounter >= 3) {
          truck.accelerate(false);
          leanCounter -= 3;
        } else if (leanCounter <= -3) {
          // At -3 or below the truck brakes, five times per frame when speed is above 50.
          truck.brake(false);
          if (truck.speed > 50) {
            truck.brake(false);
            truck.brake(false);
            truck.brake(false);
            truck.brake(false);
          }
          leanCounter += 3;
        }
      }
      // The horizontal step is refreshed from truck.speed only here, on the ground.
      speed = truck.speed * 2500;
      lastGroundY = truckY;
      // The current position becomes the retry point; resetLevel then picks the checkpoint at or
      // before it.
      checkpointX  = distance;
    }

    // -----------------------------------------------------------------------
    // Horizontal movement + wall-collision check
    // -----------------------------------------------------------------------
    boolean canMoveHorizontally = true;
    // Scans each pixel column the rear wheel's right edge would cross this frame, looking for
    // ground that rises sharply above the wheel.
    int rearX     = FixedPoint.toInt(distance) + truck.getRearWheelRight();
    int rearNextX = FixedPoint.toInt(distance + speed) + truck.getRearWheelRight();

    // A truck outside angles 9 to 27 meets walls at half the rise, 5 pixels instead of 10.
    int thresh = 10;
    if (truck.angle < 9 || truck.angle > 27) {
      thresh -= 5;
    }

    // Scan the ground ahead of the rear wheel for a wall
    for (int scanX = rearX + 1; scanX <= rearNextX; scanX++) {
      int groundAhead = groundY(scanX);
      // The first and third tests are identical and the fourth is stricter than the second, so a
      // wall needs ground at least thresh + 1 pixels above both the wheel bottom and the previous
      // column.
      if (groundAhead < FixedPoint.toInt(truckY) + truck.getRearWheelTop() - thresh
              && groundAhead < groundY(scanX - 1) - thresh + 2
              && groundAhead < FixedPoint.toInt(truckY) + truck.getRearWheelTop() - thresh
              && groundAhead < groundY(scanX - 1) - thresh) {
        if (truck.angle >= 9 && truck.angle <= 27) {
          // The threshold variable takes the speed for the bounce
          thresh = truck.speed;
          // thresh now holds truck.speed. Example: speed 60 gives tilt -(60-10)/10 = -5 back steps
          // and verticalVelocity -60/10*2 = -12 upward; below 30 the truck only stops.
          if (thresh >= 30) {
            tilt             = -(thresh - 10) / 10;
            verticalVelocity = -thresh / 10 * 2;
            steerTimer       = 0L;
          }
        }
        // Wall hit - stop in front of the obstacle
        distance = FixedPoint.multiplyScaled(1, scanX - 1 - truck.getRearWheelRight(), 0);
        // The truck is placed one pixel before the wall; the scan keeps going, so the last wall
        // found in the range sets the final position.
        canMoveHorizontally = false;
      }
    }

    // Row of the front wheel's bottom before moving, used to look up the tile that may launch the
    // truck.
    int frontWheelRow = (FixedPoint.toInt(truckY) + truck.getFrontWheelTop()) / 16;
    if (canMoveHorizontally) {
      int frontRX = FixedPoint.toInt(distance) + truck.getFrontWheelRight();
      int frontNX = FixedPoint.toInt(distance + speed) + truck.getFrontWheelRight();

      // Front-wheel version of the wall test: a rise of at least 13 pixels (3 when outside angles
      // 9 to 27) against the wheel bottom, and of at least 11 against the previous column, counts
      // as a step.
      int landThresh = 13;
      if (truck.angle < 9 || truck.angle > 27) {
        landThresh = 3;
      }

      for (int scanX = frontRX + 1; scanX <= frontNX; scanX++) {
        int tileY = groundY(scanX);
        if (tileY <= FixedPoint.toInt(truckY) + truck.getFrontWheelTop() - landThresh
                && tileY <= groundY(scanX - 1) - landThresh + 2) {
          // Only a rise of more than 14 pixels over the wheel and more than 13 over the previous
          // column blocks the move; smaller steps pass, and liftAboveGround later raises the front
          // wheel onto them.
          if (tileY < FixedPoint.toInt(truckY) + truck.getFrontWheelTop() - 9 - 5
                  && tileY < groundY(scanX - 1) - 8 - 5) {
            canMoveHorizontally = false;
          }
        } else if (FixedPoint.toInt(truckY) + truck.getFrontWheelTop() + 5
                >= groundY(FixedPoint.toInt(distance) + truck.getFrontWheelLeft())
                && truck.speed > 40) {
          // Find the tile hit at speed; ramps launch the truck
          int tileCol = scanX / 16;
          while (tileCol >= mapWidth) tileCol--;

          // With the wheel at most 5 pixels above its ground and speed above 40, the tile ahead
          // may launch the truck; when the tile above the wheel's row is filled, that upper tile
          // is used.
          if (frontWheelRow != 0 && tiles[frontWheelRow - 1][tileCol] != 0) {
            frontWheelRow--;
          }

          // The threshold variable takes the tile type
          landThresh = tiles[frontWheelRow][tileCol];
          // The tile type, made unsigned and moved into tile set 1's numbering as in groundY, now
          // sits in the threshold variable.
          if (landThresh < 0) landThresh += 256;
          if (tileset == 1) landThresh += 100;

          int bounceStr = 0;
          // speed is truck.speed * 2500, so the steps fall at truck.speed 192, 128 and 64: e.g.
          // 150 gives 375000 and -3.
          if (speed >= 480000L) {
            bounceStr = -4;
          } else if (speed >= 320000L) {
            bounceStr = -3;
          } else if (speed >= 160000L) {
            bounceStr = -2;
          }

          int edgeOffset = 3;
          // No extra lean while tilt is already pending or the angle is below 11.
          if (tilt != 0 || truck.angle < 11) bounceStr = 0;

          if (truck.angle >= 9 && truck.angle <= 27) {
            // Cases are the tile type minus one, as in groundY. Each launch fires only when the
            // scan crosses one pixel column inside the tile (13, 12 or 7) and, for most types,
            // only when the tile diagonally up and to the right is empty.
            switch (landThresh - 1) {
              case 1: case 101:
                if (scanX % 16 == 16 - edgeOffset) {
                  tilt             = bounceStr;
                  // Example: truck.speed 160 gives speed 400000; with no pending tilt and an angle
                  // of at least 11, tilt becomes -3 and verticalVelocity -(400000/12)*3 = -33333*3
                  // = -99999, the division dropping its remainder first.
                  verticalVelocity = -speed / 12L * 3L;
                  steerTimer       = 0L;
                }
                break;
              case 2: case 103:
                // Reads the row above the wheel and the column to its right, so a tile row above
                // and a column to the right must exist.
                if (tiles[frontWheelRow - 1][tileCol + 1] == 0
                        && scanX % 16 == 15 - edgeOffset) {
                  tilt             = -3;
                  verticalVelocity = -speed / 10L * 2L * 3L;
                  steerTimer       = 0L;
                }
                break;
              case 4: case 102: case 105:
                if (tiles[frontWheelRow - 1][tileCol + 1] == 0
                        && scanX % 16 == 7) {
                  tilt             = bounceStr - 1;
                  verticalVelocity = -speed / 10L * 3L * 3L;
                  steerTimer       = 0L;
                }
                break;
              case 6: case 107: case 119: case 121: case 125: case 129:
                if (tiles[frontWheelRow][tileCol + 1] == 0
                        && scanX % 16 == 15 - edgeOffset) {
                  tilt             = -3;
                  verticalVelocity = -speed / 10L * 2L * 2L;
                  steerTimer       = 0L;
                }
                break;
              case 11: case 112: case 135:
                if (tiles[frontWheelRow - 1][tileCol + 1] == 0
                        && scanX % 16 == 15 - edgeOffset) {
                  verticalVelocity = -speed / 10L * 3L * 3L;
                  steerTimer       = 0L;
                }
                break;
              case 13: case 114: case 116:
                if (tiles[frontWheelRow - 1][tileCol + 1] == 0
                        && scanX % 16 == 7) {
                  tilt             = bounceStr - 1;
                  verticalVelocity = -speed / 10L * 2L * 3L;
                  steerTimer       = 0L;
                }
                break;
              case 123: case 127: case 131:
                if (tiles[frontWheelRow - 1][tileCol + 1] == 0
                        && scanX % 16 == 15 - edgeOffset) {
                  tilt             = -3;
                  verticalVelocity = -speed / 10L * 2L * 2L;
                  steerTimer       = 0L;
                }
                break;
              default:
                break;
            }
          }
        }
      }
    }

    int frontWheelColBefore = (FixedPoint.toInt(distance) + truck.getFrontWheelLeft()) / 16;
    // Reversing is refused when the ground 11 pixels left of the front wheel's right edge would be
    // more than 5 pixels higher at the new position.
    if (canMoveHorizontally && truck.speed < 0) {
      // Reversing: stop when the ground behind rises too much
      int backX   = FixedPoint.toInt(distance) + truck.getFrontWheelRight() - 11;
      int groundNext = groundY(FixedPoint.toInt(distance + speed) + truck.getFrontWheelRight() - 11);
      if (groundY(backX) > groundNext + 5) {
        canMoveHorizontally = false;
      }
    }

    if (canMoveHorizontally) {
      // Moving left stops at 0, the map's left edge.
      distance += speed;
      if (distance < 0L) distance = 0L;
    } else {
      speed = 0L;
    }

    int frontWheelCol = (FixedPoint.toInt(distance) + truck.getFrontWheelLeft()) / 16;
    int frontWheelRowNow = (FixedPoint.toInt(truckY) + truck.getFrontWheelTop()) / 16;
    if (frontWheelColBefore != frontWheelCol && frontWheelRowNow > 0
            && tiles[frontWheelRowNow - 1][frontWheelCol] == 0) {
      frontWheelRowNow++;
    }

    // -----------------------------------------------------------------------
    // Vertical velocity integration
    // -----------------------------------------------------------------------
    truckY += verticalVelocity;

    // A truck that moved down into the ground is raised back onto the surface under its front
    // wheel.
    liftAboveGround();

    boolean frontGroundLower  = false;
    boolean frontGroundHigher = false;
    boolean frontTouching     = false;
    int bestAngle = truck.angle;
    int bestGap   = 999;

    // Heights for both wheels after moving; frontGroundY and rearGroundY are fields so
    // adjustBalance can read and refresh them.
    frontGroundY = groundY(FixedPoint.toInt(distance) + truck.getFrontWheelLeft());
    rearGroundY  = groundY(FixedPoint.toInt(distance) + truck.getRearWheelLeft());
    frontWheelY  = FixedPoint.toInt(truckY) + truck.getFrontWheelTop();
    rearWheelY   = FixedPoint.toInt(truckY) + truck.getRearWheelTop();

    // Exact contact only; a wheel 1 pixel above or below does not count.
    if (frontGroundY == frontWheelY) frontTouching = true;
    if (frontGroundY > rearGroundY) {
      frontGroundLower = true;
    } else if (frontGroundY < rearGroundY) {
      frontGroundHigher = true;
    }

    // Kept so the angle search below can retry each angle from the same height.
    long savedY = truckY;
    boolean needsLevel   = false;
    boolean needsBalance = false;
    boolean inAir        = false;

    // Airborne means both wheels above their ground. The first airborne frame resets the press
    // timers, so only a tilt-back key pressed during the jump counts.
    if (!isFrontWheelGrounded() && !isRearWheelBelowGround()) {
      // Both wheels in the air - tilt from how long the key was held
      if (!idle) {
        idle        = true;
        releaseTime = System.currentTimeMillis();
        pressStart  = -1L;
      }
      // While a tilt-back key is held (releaseTime -1), tilt drops by 2, 3 or 4 per frame after
      // 400, 700 or 1000 ms of holding; from 350 ms after release, or after take-off without a
      // press, it rises by one per frame.
      if (releaseTime == -1L) {
        int heldDuration = (int)(System.currentTimeMillis() - pressStart);
        if (heldDuration > 1000) {
          tilt -= 4;
        } else if (heldDuration > 700) {
          tilt -= 3;
        } else if (heldDuration > 400) {
          tilt -= 2;
        }
      } else if (pressStart == -1L && System.currentTimeMillis() - releaseTime > 350L) {
        tilt++;
      }
      // Independent of keys, tilt also grows by one every truck.speed*4 ms while not negative: at
      // speed 100 that is every 400 ms.
      if (idleStart == -1L) {
        idleStart = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - idleStart > truck.speed * 4) {
        idleStart = System.currentTimeMillis();
        if (tilt >= 0) tilt++;
      }
      inAir = true;
    } else {
      idle = false;

      // Both wheels on or above their ground: a balance step is taken only if the front wheel
      // touches exactly.
      if (frontWheelY <= frontGroundY && rearWheelY <= rearGroundY
              && steerTimer != -1L) {
        if (frontTouching) {
          adjustBalance(frontGroundHigher, 15);
          lastGroundY = truckY;
        }
      } else if (truck.angle >= 28) {
        // An angle of 28 or more gets 35 - angle forward steps; e.g. 30 gives 5 steps of one each,
        // up to 35.
        tilt = 35 - truck.angle;
      } else if (frontGroundY == rearGroundY) {
        // Both ground points level - stand the truck flat
        fallToGround();
        // On level ground without pending tilt, an angle from 9 to 27 is snapped to 18 and the
        // front wheel put back on the surface.
        if (tilt == 0 && truck.angle >= 9 && truck.angle <= 27) {
          truck.setAngle((byte) 18);
          liftOntoGround();
          lastGroundY = truckY;
        }
      } else if (frontGroundLower && rearWheelY > rearGroundY + 4) {
        // A rear wheel sunk more than 4 pixels asks for the angle search; when the front ground is
        // not lower it also asks for a balance step.
        needsLevel = true;
      } else if (rearWheelY > rearGroundY + 4) {
        needsLevel   = true;
        needsBalance = true;
      }
    }

    // -----------------------------------------------------------------------
    // Try angles 9..19 and keep the one whose rear wheel is closest to the
    // ground
    // -----------------------------------------------------------------------
    if (needsLevel && truck.angle >= 9 && truck.angle <= 27
            && tilt == 0) {
      // The two tests limit the angles by which side stands higher: with the front ground lower
      // (larger y) only 9 to 18 are tried, with it higher only 18 and 19, and on equal ground all
      // of 9 to 19.
      for (int ang = 9; ang <= 19; ang++) {
        if ((frontGroundY <= rearGroundY || ang <= 18)
                && (frontGroundY >= rearGroundY || ang >= 18)) {
          truckY = savedY;
          truck.setAngle((byte) ang);
          liftAboveGround();
          if (frontGroundHigher) {
            frontGroundY = groundY(FixedPoint.toInt(distance) + truck.getFrontWheelLeft());
            rearGroundY  = groundY(FixedPoint.toInt(distance) + truck.getRearWheelLeft());
          }
          int bottomNow = FixedPoint.toInt(truckY) + truck.getRearWheelTop();
          int diff = rearGroundY - bottomNow;
          // An angle counts only if the rear wheel is at most 6 pixels into the ground; the
          // smallest gap wins and, as the test is strict, a tie keeps the lower angle. If none
          // counts, bestAngle keeps the angle from before the search.
          if (diff >= -6 && Math.abs(diff) < bestGap) {
            bestGap   = Math.abs(diff);
            bestAngle = ang;
          }
        }
      }
      frontGroundY = groundY(FixedPoint.toInt(distance) + truck.getFrontWheelLeft());
      // The search moved the truck, so the saved height is restored before the chosen angle is set
      // and lifted once.
      truckY = savedY;
      truck.setAngle((byte) bestAngle);
      liftOntoGround();
    }

    if (needsBalance) {
      adjustBalance(frontGroundHigher, 15);
    }

    // -----------------------------------------------------------------------
    // Gravity
    // -----------------------------------------------------------------------
    if (FixedPoint.toInt(truckY) + truck.getFrontWheelTop()
            != groundY(FixedPoint.toInt(distance) + truck.getFrontWheelLeft())) {
      // Gravity applies whenever the front wheel is not exactly on the surface.
      if (FixedPoint.toInt(distance) < minDistance) {
        minDistance = FixedPoint.toInt(distance);
      }
      // Example: after 5 such frames verticalVelocity has grown by 10 * GRAVITY.
      verticalVelocity += 2L * GRAVITY;

      // Fell off the bottom of the map
      if (FixedPoint.toInt(truckY) > (mapHeight + 7) * 16) {
        // The truck fell more than 7 rows below the map: retryLevel restarts at the last
        // checkpoint and counts one more retry.
        retryLevel();
        return;
      }
    } else {
      airborne = false;
    }

    // && binds tighter than ||, so the first branch runs when the rear wheel is not sunk and the
    // tested difference is at least 3, or when truckY is no more than 8 pixels below lastGroundY;
    // otherwise fallToGround runs. resetState, called inside, changes nothing.
    if (!isRearWheelBelowGround()
            && groundY(FixedPoint.toInt(distance) + truck.getRearWheelLeft())
            - FixedPoint.toInt(truckY) + truck.getRearWheelTop() >= 3
            || FixedPoint.toInt(truckY) - FixedPoint.toInt(lastGroundY) <= 8) {
      if (groundY(FixedPoint.toInt(distance) + truck.getRearWheelLeft())
              - FixedPoint.toInt(truckY) + truck.getRearWheelTop() < -8) {
        liftAboveGround();
        resetState();
      }
    } else {
      fallToGround();
    }

    // A positive slope under a grounded front wheel forces a balance step now, because
    // lastSteerTime 0 makes the delay test in adjustBalance pass.
    if (isFrontWheelGrounded()
            && slopeAt(FixedPoint.toInt(distance) + truck.getFrontWheelLeft()) > 0) {
      lastSteerTime = 0L;
      adjustBalance(true, 15);
    }

    // -----------------------------------------------------------------------
    // Suspension animation - visual bounce on uneven terrain
    // -----------------------------------------------------------------------
    rearGroundY = groundY(FixedPoint.toInt(distance) + truck.getRearWheelLeft());
    rearWheelY  = FixedPoint.toInt(truckY) + truck.getRearWheelTop();
    int offsetHeight = rearGroundY - rearWheelY;

    // offsetHeight is the rear wheel's height above its ground, negative when sunk. Example: 3
    // gives body 2 and wheel 3; -3 gives body -1 and wheel -3; beyond 4 either way both offsets
    // keep the 0 set at the start of update.
    if (offsetHeight > 0) {
      if (offsetHeight <= 4) {
        if (offsetHeight > 4) offsetHeight = 3;
        if (offsetHeight <= 2) {
          truck.bikeOffsetY = truck.rearWheelOffsetY = offsetHeight;
        } else {
          truck.bikeOffsetY      = 2;
          truck.rearWheelOffsetY = offsetHeight;
        }
      }
    } else if (offsetHeight >= -4) {
      if (offsetHeight < -4) offsetHeight = -4;
      if (offsetHeight >= -2) {
        truck.rearWheelOffsetY = offsetHeight;
      } else {
        truck.bikeOffsetY      = offsetHeight + 2;
        truck.rearWheelOffsetY = offsetHeight;
      }
    } else {
      resetState();
    }

    // -----------------------------------------------------------------------
    // Crash detection: extreme angle for more than 500 ms
    // -----------------------------------------------------------------------
    if ((truck.angle < 8 || truck.angle > 28) && !truck.isCrashed()) {
      // The steep timer starts on the first frame outside angles 8 to 28 and is cleared only by
      // resetLevel; the crash follows on the first frame at least 500 ms later that is on the
      // ground with no pending tilt.
      if (steepSince == -1L) {
        steepSince = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - steepSince > 500L && !inAir && tilt == 0) {
        truck.crash((byte) 0);
      }
    }

    fallToGround();

    // A grounded angle of 9 or less gets one back step, which lowers it further toward the crash
    // range below 8.
    if (truck.angle <= 9 && tilt == 0 && !inAir) {
      tilt--;
    }

    // Works off one step of pending tilt per frame.
    if (tilt != 0) {
      adjustBalance(false, 15);
    }

    lastDistance = distance;
  }

  /** Has no effect on the game state. */
  private void resetState() {
  }

  /**
   * Rotates the truck angle by one step, either to work off pending tilt
   * steps or to follow the ground under the rear wheel.
   *
   * @param rereadGround  true to re-read the ground heights after rotating
   * @param stepDelay     minimum time in ms between two steps when no tilt is pending
   */
  private void adjustBalance(boolean rereadGround, int stepDelay) {
    // Makes at most one angle step per call. Pending tilt forces a step back (tilt < 0) or forward
    // (tilt > 0) and moves tilt one toward 0. With no tilt, a step needs stepDelay ms since the
    // last one and no ground at or above the rear wheel in the 10 pixels behind it; then it steps
    // back at angle 9 or less, or forward when the rear wheel is above its ground. Angles run 0 to
    // 35 and wrap both ways, and an unforced forward step is kept only if the rear wheel stays on
    // or above the ground.
    int startAngle = truck.angle;
    int rearWheel  = FixedPoint.toInt(truckY) + truck.getRearWheelTop();

    // lastSteerTime is set at the end of every step, so with stepDelay 15 unforced steps are at
    // least 16 ms apart.
    if (tilt != 0 || System.currentTimeMillis() - lastSteerTime > stepDelay) {
      boolean clear       = true;
      boolean tiltBack    = false;
      boolean tiltForward = false;
      boolean forced      = false;

      if (tilt < 0) {
        tiltBack = true;
        forced   = true;
        tilt++;
      } else if (tilt <= 0) {
        // Check the ground behind the rear wheel
        for (int ix = 10; ix > 0; ix--) {
          // Any of the 10 pixels behind the rear wheel's left edge whose ground is at or above the
          // wheel bottom blocks the unforced step.
          if (groundY(FixedPoint.toInt(distance) + truck.getRearWheelLeft() - ix)
                  - rearWheel <= 0) {
            clear = false;
          }
        }

        // rearGroundY is the field as last set by update or a previous call.
        if (truck.angle <= 9 && clear) {
          tiltBack = true;
        } else if (truck.angle < 35 && rearGroundY - rearWheel > 0 && clear) {
          tiltForward = true;
        }
      } else {
        tiltForward = true;
        forced      = true;
        tilt--;
      }

      if (tiltBack) {
        if (truck.angle > 0) {
          truck.setAngle((byte)(truck.angle - 1));
        } else {
          // Stepping back from 0 wraps to 35.
          truck.setAngle((byte) 35); // wrap around
        }
      } else if (tiltForward) {
        if (startAngle == 35) {
          truck.setAngle((byte) 0);
        } else {
          truck.setAngle((byte)(startAngle + 1));
        }

        // The trial angle is lifted and measured before deciding whether to keep it.
        liftAboveGround();

        if (rereadGround) {
          frontGroundY = groundY(FixedPoint.toInt(distance) + truck.getFrontWheelLeft());
          rearGroundY  = groundY(FixedPoint.toInt(distance) + truck.getRearWheelLeft());
        }
        int newRearWheel = FixedPoint.toInt(truckY) + truck.getRearWheelTop();
        // A negative gap means the rear wheel went into the ground.
        int gap = rearGroundY - newRearWheel;

        // Keep the new angle, or fall back to the old one
        if (forced || gap >= 0 || startAngle == 35) {
          // startAngle becomes the trial angle when kept; otherwise it is still the old angle and
          // the next setAngle undoes the trial. Example: from 20, unforced, with gap -2, the angle
          // returns to 20.
          if (startAngle == 35) {
            startAngle = 0;
          } else {
            startAngle++;
          }
        }
        truck.setAngle((byte) startAngle);
        liftAboveGround();
      }
      // Refreshes the front ground height and stamps the step time for the delay test.
      frontGroundY = groundY(FixedPoint.toInt(distance) + truck.getFrontWheelLeft());
      lastSteerTime = System.currentTimeMillis();
    }
  }

  /**
   * If the rear wheel hangs more than 5 pixels above the ground, moves the
   * truck down onto it and adds tilt for steep landings.
   */
  private void fallToGround() {
    // Corrects a rear wheel that sits more than 5 pixels below its ground by adding ground minus
    // wheel, a negative amount, to truckY, raising the truck until the rear wheel is on the
    // surface. Landing that way at angles 21 to 27 with speed above 30 also queues forward tilt:
    // angle 24 adds 2*(24-19) = 10 steps. The outer test excludes only 9 to 12, which never
    // overlaps 21 to 27.
    int groundHere = groundY(FixedPoint.toInt(distance) + truck.getRearWheelLeft());
    int wheelBottom = FixedPoint.toInt(truckY) + truck.getRearWheelTop();
    if (wheelBottom > groundHere + 5) {
      truckY += FixedPoint.multiplyScaled(1, groundHere - wheelBottom, 0);
      if (!(truck.angle > 8 && truck.angle < 13)) {
        if (truck.angle >= 21 && truck.angle < 28 && truck.speed > 30) {
          tilt += 2 * (truck.angle - 19);
        }
      }
    }
  }

  /** Returns true if the front wheel is at or below the ground. */
  public boolean isFrontWheelGrounded() {
    int wheelTop = FixedPoint.toInt(truckY) + truck.getFrontWheelTop();
    int groundHere  = groundY(FixedPoint.toInt(distance) + truck.getFrontWheelLeft());
    // Also true when the wheel is below the ground, so it holds through a frame of sinking.
    return wheelTop >= groundHere;
  }

  /** Returns true if the rear wheel is exactly on ground. */
  public boolean isRearWheelGrounded() {
    int rearWheel   = FixedPoint.toInt(truckY) + truck.getRearWheelTop();
    int groundRear   = groundY(FixedPoint.toInt(distance) + truck.getRearWheelLeft());
    // Exact equality; a wheel 1 pixel off returns false.
    return rearWheel == groundRear;
  }

  /** Returns true if the rear wheel is at or below the ground. */
  public boolean isRearWheelBelowGround() {
    int wheelBottom = FixedPoint.toInt(truckY) + truck.getRearWheelTop();
    int groundHere  = groundY(FixedPoint.toInt(distance) + truck.getRearWheelLeft());
    // Unlike isRearWheelGrounded this accepts a sunk wheel; update uses it to tell flight from
    // contact.
    return wheelBottom >= groundHere;
  }

  /** Returns the slope direction and strength of the ground at {@code worldX}. */
  public int slopeAt(int worldX) {
    // Returns a signed slope from -3 to 3 for the topmost tile under worldX that is non-empty and
    // not above 44, clamping the column as groundY does; for tiles with two halves subCol picks
    // the side. Flat, missing or other tiles give 0.
    int col = worldX / 16;
    int subCol = worldX % 16; // pixel within tile (0..15)

    while (col >= mapWidth) {
      col--;
    }

    // Scan down for the first tile that is neither empty nor above type 44
    int row = 0;
    // The test is on the signed byte, so stored values above 127 read as negative and are not
    // skipped.
    while (row < mapHeight && (tiles[row][col] == 0 || tiles[row][col] > 44)) {
      row++;
    }
    if (row == mapHeight) return 0; // nothing found

    int tile = tiles[row][col];
    if (tile < 0) tile += 256;
    // As in groundY, tile set 1 shifts types by 100; the case labels list both numberings.
    if (tileset == 1) tile += 100;

    switch (tile) {
      case 2: case 102:
        if (subCol < 8) {
          return -1;
        }
        return 1;
      case 3: case 104:
        return -2;
      case 4: case 105:
        return 2;
      // The groups from here down to case 6 fall into the next test when they do not return.
      // Example: type 14 at subCol 3 returns -2, at subCol 10 it fails the first test and returns
      // 2 from the next, and at subCol 8 every test fails and it gives 0.
      case 14: case 115: case 117:
        if (subCol < 8) {
          return -2;
        }
      case 15: case 116: case 118:
        if (subCol > 8) {
          return 2;
        }
      case 5: case 106:
        if (subCol < 8) {
          return -3;
        }
      case 6: case 107:
        if (subCol > 8) {
          return 3;
        }
        break;
      case 7: case 108:
        return -1;
      case 8: case 109:
        return 1;
      case 12: case 113:
        return -3;
      case 13: case 114:
        return 3;
      case 103:
        if (subCol < 8) {
          return -2;
        }
        return 2;
      default:
        break;
    }
    return 0; // flat
  }

  /**
   * Draws text wrapped at spaces to width {@code w}; "#n" forces a line break.
   */
  private void drawWrappedText(Graphics g, String text, int x, int y, int w, int h) {
    // Breaks text into lines of white titleFont text starting at x, y, spaced titleFont height + 5
    // apart. A line is drawn when the text since lineStart gets wider than w - 20 pixels, cut at
    // the last space, or when "#n" appears; whatever remains after the loop is drawn as the last
    // line.
    int linesDrawn = 0;
    int lineStart  = 0;
    int breakAt    = 0;
    int lineHeight  = game.titleFont.getHeight() + 5;
    boolean lineFull = false;
    boolean newline  = false;

    g.setFont(game.titleFont);
    g.setColor(255, 255, 255);

    try {
      for (int pos = 0; pos < text.length(); pos++) {
        char ch = text.charAt(pos);
        if (ch == '#') {
          // '#' prefix for control codes ('n' = newline)
          pos++;
          // The character after '#' is the control code; a '#' at the very end throws, which ends
          // the loop, and the rest is drawn after it.
          switch (text.charAt(pos)) {
            case 'n':
              // breakAt points at the '#', so the line ends before it; in readyText the text after
              // "#n" starts the next line, beginning with the space that follows it.
              breakAt  = pos - 1;
              newline  = true;
              lineFull = true;
              break;
            default:
              break;
          }
        } else {
          if (ch == ' ') breakAt = pos;
          // Measures from lineStart to the current character; since the cut is at the last space
          // seen, an overflowing word moves to the next line whole.
          if (game.titleFont.substringWidth(text, lineStart, pos - lineStart) > w - 20) {
            lineFull = true;
          }
        }
        if (lineFull) {
          TextRenderer.drawShadowedString(g, game.titleFont,
                  text.substring(lineStart, breakAt),
                  x, y + linesDrawn * lineHeight, 0, false);
          linesDrawn++;
          // Skips the space at the break, or both '#' and 'n' after a forced break, and breakAt
          // moves past the current position for the next line.
          lineStart = breakAt + 1;
          if (newline) lineStart++;
          breakAt  = pos + 1;
          newline  = false;
          lineFull = false;
        }
      }
    } catch (Exception ignored) {
    }

    // Any text after the last break, including all of a short text that never fills a line.
    if (lineStart != text.length()) {
      TextRenderer.drawShadowedString(g, game.titleFont,
              text.substring(lineStart, text.length()),
              x, y + linesDrawn * lineHeight, 0, false);
    }
  }

  /** Releases tile map and image memory when leaving the game screen. */
  private void releaseResources() {
    // Drops the map, tile image and checkpoint list so the collector can reclaim them; run calls
    // it once after the loop ends and before switching screens.
    tiles     = null;
    tileImage = null;
    checkpoints = null;
    System.gc();
  }

  public void keyPressed(int keyCode) {
    // Presses only record intent: lastAction and keyHeld for update and paint, press times for
    // airborne tilt, and pausing. Presses are ignored while paused, since the pause menu works on
    // releases, and while another key is still held.
    int action = getGameAction(keyCode);

    if (state == STATE_PAUSE) return;

    fresh = true;
    // Only one key is tracked at a time; a second key pressed before the first is released is
    // dropped.
    if (keyHeld) return; // a key is already held

    lastAction = 0;
    prevKeyTime   = lastKeyTime;
    lastKeyTime        = System.currentTimeMillis();

    // Key code 21 or -21 skips this block and pauses; 22 or -22 is recorded as held in every
    // state, which the end and help screens use.
    if (keyCode != 21 && keyCode != -21) {
      if (keyCode == 22 || keyCode == -22) {
        lastAction = 22;
        keyHeld    = true;
      }
      // In the drive state the number keys map directly and other keys fall back to their game
      // action; GAME_A also accelerates.
      if (state == STATE_DRIVE) {
        switch (keyCode) {
          case -22:
          case 22:
            lastAction = 22; keyHeld = true; break;
          case -21:
          case 21:
            resetLevel();
            lastAction = 21;
            break;
          case Canvas.KEY_NUM2: // accelerate
            lastAction = Canvas.UP; keyHeld = true; break;
          case Canvas.KEY_NUM4:
            // Starts the tilt-back timing that update reads while airborne.
            pressStart  = System.currentTimeMillis();
            releaseTime = -1L;
            lastAction  = Canvas.LEFT;
            keyHeld     = true;
            break;
          case Canvas.KEY_NUM5:
            lastAction = Canvas.FIRE; keyHeld = true; break;
          case Canvas.KEY_NUM6:
            lastAction = Canvas.RIGHT; keyHeld = true; break;
          case Canvas.KEY_NUM8: // brake
            lastAction = Canvas.DOWN; keyHeld = true; break;
          default:
            switch (action) {
              case Canvas.UP:
                lastAction = Canvas.UP; keyHeld = true; break;
              case Canvas.LEFT:
                pressStart  = System.currentTimeMillis();
                releaseTime = -1L;
                lastAction  = Canvas.LEFT;
                keyHeld     = true;
                break;
              case Canvas.RIGHT:
                lastAction = Canvas.RIGHT; keyHeld = true; break;
              case Canvas.DOWN:
                lastAction = Canvas.DOWN; keyHeld = true; break;
              case Canvas.FIRE:
                lastAction = Canvas.FIRE; keyHeld = true; break;
              case Canvas.GAME_A:
                lastAction = Canvas.UP; keyHeld = true; break;
              default:
                break;
            }
            break;
        }
      }
      return;
    }
    // Left soft key pauses the game
    setPaused(true);
  }

  public void keyReleased(int keyCode) {
    // Any release clears keyHeld, so update stops accelerating or braking. Releasing key code 22
    // or -22 moves through the end and help screens; in the pause state releases move or choose
    // the menu item, and in the drive state releasing the tilt-back key starts the release timing.
    int action = getGameAction(keyCode);
    keyHeld = false;

    if (keyCode == 22 || keyCode == -22) {
      switch (state) {
        case STATE_END:
          // After the last tutorial level the loop stops and run switches to the screen used after
          // tutorial levels; otherwise the index moves on and state 7 fades out and loads the next
          // level.
          if (levelIndex == 2) {
            running = false;
            break;
          }
          levelIndex++;
          state = 7;
          break;
        case STATE_HELP:
          // On the last page the level starts driving; otherwise the next page is shown.
          if (helpStep + 1 == helpTexts[levelIndex].length) {
            state = STATE_DRIVE;
            break;
          }
          helpStep++;
          break;
        default:
          break;
      }
    }

    // Key codes 21, -21, 22 and -22 are fully handled at this point.
    if (keyCode == 21 || keyCode == -21 || keyCode == 22 || keyCode == -22) {
      return;
    }

    if (state == STATE_DRIVE) {
      switch (keyCode) {
        case Canvas.KEY_NUM4:
          // Marks the release time; 350 ms later update starts adding tilt on each airborne frame.
          pressStart  = -1L;
          releaseTime = System.currentTimeMillis();
          break;
        default:
          switch (action) {
            case Canvas.LEFT:
              pressStart  = -1L;
              releaseTime = System.currentTimeMillis();
              break;
            default:
              break;
          }
          break;
      }
    } else if (state == STATE_PAUSE) {
      // 2 and UP move up, 8 and DOWN move down, 5 and FIRE select; the selection wraps, e.g. up
      // from Continue (0) goes to Quit (2).
      int menuAction = -1;
      switch (keyCode) {
        case Canvas.KEY_NUM2:
          pressStart  = -1L;
          releaseTime = System.currentTimeMillis();
          menuAction = 0;
          break;
        case Canvas.KEY_NUM5:
          menuAction = 2;
          break;
        case Canvas.KEY_NUM8:
          menuAction = 1;
          break;
        default:
          switch (action) {
            case Canvas.UP: menuAction = 0; break;
            case Canvas.DOWN: menuAction = 1; break;
            case Canvas.FIRE: menuAction = 2; break;
            default: break;
          }
          break;
      }

      if (menuAction == 0) {
        if (menuIndex == 0) menuIndex = 2;
        else                 menuIndex--;
      }
      if (menuAction == 1) {
        if (menuIndex == 2) menuIndex = 0;
        else                 menuIndex++;
      }
      // Every choice first returns to driving; Restart then counts a retry through retryLevel, and
      // Quit ends the loop so run records progress and leaves.
      if (menuAction == 2) {
        setPaused(false);
        if (menuIndex == 1) retryLevel();
        if (menuIndex == 2) running  = false;
      }
    }
  }

  /**
   * Pausing always selects Continue; resuming always returns to STATE_DRIVE, whatever state was
   * active before.
   */
  public void setPaused(boolean paused) {
    if (paused) {
      state   = STATE_PAUSE;
      menuIndex = 0;
    } else {
      state = STATE_DRIVE;
    }
  }

  // -----------------------------------------------------------------------
  // Miscellaneous
  // -----------------------------------------------------------------------

  protected void showNotify() {
  }

  /**
   * Called when the canvas is hidden; it forces the pause state so update stops moving the truck,
   * and previousState keeps the earlier state unless that was the pause itself.
   */
  protected void hideNotify() {
    if (state != STATE_PAUSE) {
      previousState = state;
    }
    state = STATE_PAUSE;
  }

  // -----------------------------------------------------------------------
  // Game loop thread
  // -----------------------------------------------------------------------

  public void startThread() {
    // Each call creates and starts a new thread running run.
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Main game loop: updates and repaints about every 66 ms, then stores the
   * progress and switches to the next screen.
   */
  public void run() {
    // Runs frames until running is cleared by the tutorial's end, Quit, running out of retries or
    // finishing the last level, then frees the map, records levelIndex through TrialStore and
    // picks the next screen.
    running = true;
    // 66 ms per frame is about 15 frames a second; slow frames are not caught up.
    int frameDelay = 66;
    frameCount = 0;
    totalTime  = 0;

    while (running) {
      long frameStart = System.currentTimeMillis();

      try {
        update();
        // serviceRepaints waits for the pending paint, so each update is drawn before the loop
        // continues.
        repaint();
        serviceRepaints();
      } catch (Exception ignored) {
      }

      // frameCount also drives the truck bounce in paint.
      int elapsed = (int)(System.currentTimeMillis() - frameStart);
      totalTime += elapsed;
      frameCount++;

      // Only the rest of the 66 ms is slept; e.g. a 40 ms frame sleeps 26 ms.
      if (elapsed < frameDelay && running) {
        try {
          Thread.sleep(frameDelay - elapsed);
        } catch (Exception ignored) {
        }
      }
    }

    thread = null;
    releaseResources();

    // levelIndex is stored as it stands when the loop ends; after the last main level it has
    // already been advanced to 19.
    new TrialStore().recordProgress(levelIndex);

    // Tutorial levels, the finished game (state 9) and any other end each lead to their own screen
    // number.
    if (levelIndex < 3) {
      game.app.showScreen((byte) 13);
    } else if (state == 9) {
      game.app.showScreen((byte) 9);
    } else {
      game.app.showScreen((byte) 10);
    }
  }

  /**
   * The first four retries restart from the checkpoint and raise retryCount, which the HUD shows.
   * After that, tutorial levels reset the counter, so the next call from update restarts again,
   * while main levels end the game once 3 s have passed since the last crash; until then update
   * keeps calling here every frame. Example: crashes 1 to 4 restart, and after the fifth the
   * screen stays until 3 s later.
   */
  public void retryLevel() {
    if (retryCount < 4) {
      retryCount++;
      resetLevel();
    } else if (levelIndex < 3) {
      retryCount = 0;
    } else if (System.currentTimeMillis() - truck.crashTime > 3000L) {
      // Out of retries - end the game
      running = false;
    }
  }

}
