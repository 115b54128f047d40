import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Full-screen game canvas: shared state plus the routines that read packed resources
// and record stores, build string tables and set up the sprite, block and frame tables.
public final class GameCanvas extends FullCanvas implements Runnable {
  int frameCount;
  int cursorY;
  SoundPlayer audio = new SoundPlayer();
  int[] sinTable;
  String[] resourcePaths = {
    "/25",
    "/15",
    "/11",
    "/8",
    "/3",
    "/4",
    "/14"};
  /**
   * Byte counts read by loadResources, matched to resourcePaths by index.
   */
  int[] resourceSizes = {
    13285,
    2064,
    1616,
    13904,
    9104,
    4896,
    3888};

  String[] resourcePaths2 = {
    "/11",
    "/8",
    "/3",
    "/4",
    "/14"};

  byte[][] frameData;
  int[] cellIds;

  String textBuffer;
  short stringCount;
  int[] clipYs;

  int scrollOffset;

  int[] edgeBuffer;
  int[] frameBuffer;
  int[] scores;
  int clipX;
  int carIndex;
  int clipWidth;
  int clipHeight;
  int[] activeIndices;
  int activeCount3;
  int cursor;
  int totalEdges;
  int selectionCount;
  int lives;
  int menuTop;

  int[] itemStates;
  String[] labels;
  int itemCount;
  int itemOffset;

  byte[][] chunkData;
  int[] cellFlags;
  short[] cellRangeEnd;
  short[] cellRangeStart;
  short[] blockFlags;
  short[] blockRefs;
  short[] charWidths2;
  short[] glyphHeights;
  short[] charSpacing;
  short[] glyphOffsetY;
  short[] pieceData;
  int pendingAction;
  short[] imageIndexes;
  short[] imageOffsetY;
  Image[] images;
  byte[][] frameBytes;
  boolean[] carActive;
  /**
   * These per-record tables are indexed the same as resourcePaths2.
   */
  int[] recordSizes = new int[resourcePaths2.length];
  short[] recordDeltaI = new short[resourcePaths2.length];
  short[] recordDeltaJ = new short[resourcePaths2.length];
  short[] recordDeltaK = new short[resourcePaths2.length];
  short[] recordDeltaL = new short[resourcePaths2.length];
  short[] recordDeltaM = new short[resourcePaths2.length];

  int[] tableData;
  int[] comboMasks = {
    1, 4, 4, 1, 2, 8, 8, 2
  };
  int comboIndex;
  boolean paused;
  Image background;
  Image focusIcon;
  Image activeIcon;
  Image[] iconImages;
  int[] hitTable;

  String[] bgmResources = {
    "/18",
    "/17",
    "/19"
  };

  int spawnDelay;
  int bufOffset;
  int bufPos;
  int level;
  int lives2;
  int activeCount;
  int delayTicks;
  int[] dropTimes;
  int[] colWidths;
  int[] colOffsets;
  int hintCount;
  int hintIndex;

  short[] enemyX;
  short[] enemyY;
  short[] enemyDir;
  short[] enemyState;

  String[] entryNames;
  boolean active2;
  boolean introShown;
  boolean finished;
  boolean initialized;
  boolean titleDone;
  boolean levelLoaded;
  int hintTimer;
  int beatCounter;
  int dirtyFlags;
  byte stageId;
  byte modeId;
  int[] drawOrder = {0, 1, 2, 3, 4, 5, 6, 7};
  int[] checksumsAlt = {853, 754, 696, 842, 779, 787, 617, 913, 869};
  int[] checksums = {
    848, 749, 691, 837, 774, 782, 612, 908, 864
  };
  int[] objectOffsets;
  int horizonBottom;
  byte[] hudData;
  Image bottomBanner;
  Image bottomImage;
  Image roadImage;
  byte[] bottomData;
  byte[] roadData;
  byte[] skyData;
  int maxLevels;
  int bottomBarHeight;
  int bestScore;
  int[] carState;
  int currentCommand;
  int effect;
  int effectLength;
  int effectDir;
  boolean needsRedraw;
  int difficulty;
  int screenWidth;
  int acceleration;
  int steerLimit;
  int drag;
  int leadCar;
  int screenHeight;
  int boostTimer;
  int crashTimer;
  int ghostIndex;
  int finishCar;
  int grassColor;
  int[] segmentTable;
  int segmentCount;
  int activeCount2;
  int[] activeList;
  int fxIndex;

  boolean exhausted;
  int[] eventTable = {1, 2560, 1, 2564, 0, 34816, 0, 34820, 1, 67072, 1, 67076, 0, 99328, 0, 99332, 1, 131584, 1, 131588, 0, 163840, 0, 163844, 1, 196096, 1, 196100, 0, 228352, 0, 228356, 4, 278528, 2, 278272, 3, 278016};
  int[] steerDeltas = {-86016, -45056, 45056, 86016, -131072, -130048, 131072, 132096, -131072, 131072};
  int[] gearState;
  boolean forceRedraw;
  int cameraMode;
  int pathStart;
  int bestTime;
  int[] lapRecords;
  int[] distanceMap;

  int countdown1;
  int comboCount;
  int chainLength;
  int[] rightLane;
  int countdown2;
  int minY;
  int index2;
  int leftSpeed;
  int pressY;
  int rightSpeed;
  int laneOffset;

  int[][] levelConfigs = {{
    -1, 0, 0, 2147483647
  }, {
    4, 768, 1, 300, 3, 768, 1, 300
  }, {
    4, 768, 1, 200, 3, 768, 1, 200
  }, {
    5, 768, 1, 300, 6, 768, 1, 300
  }, {
    5, 768, 1, 100, 6, 768, 1, 100
  }, {
    2, 768, 1, 20
  }, {
    2, 768, 1, 100
  }};

  int[] clock;
  int fontId;
  int phase;
  int borderWidth;
  int[] gearValuesAlt;
  int fracAccum = 0;
  int countdownTarget;
  int countdownTick;
  int goalIndex;
  byte[][] mapData;
  byte[][] tileData;
  Image backdrop;
  Image skyImage;
  int animFrame;
  Image overlay;
  boolean overlayShown;
  int frameMax;
  int frameMin;
  int trackLength;
  int endLevel;
  int finishCount;
  int[] bestLapTimes;
  int bestTotal;
  int bonusTime;
  int dialogRow;
  int blinkTimer;
  int blinkState;
  int pageIndex;
  int bestScore2;
  boolean gameOver;
  boolean holding;
  boolean dialogSecond;
  int textX;
  int textY;
  int textWidth;
  int textHeight;
  int scrollX;
  int scrollY;
  int scrollSpeed;
  int optionCount;
  int roadX;
  int roadY;
  int roadSpeed;
  int roadCurve;
  int carX;
  int carY;
  int carSpeed;
  int carAngle;
  int[][] pathTable;
  int[][] laneTable;
  int[] laneX;
  int[] laneY;
  int[] laneSpeed;
  int[][] routeTable;
  int routeIndex;
  int routeCount;
  int routeStep;
  int[][] trafficTable;
  byte[] saveBuffer;
  byte[] trafficData;
  int[] trafficX;
  int[] trafficY;
  int trafficCount = 0;
  int trafficIndex = 0;
  int trafficTimer = 0;
  int scoreValue;
  int scoreTarget;
  int scoreStep;
  int timeLeft;
  int timeBonus;
  int timeStep;
  int[] digitX;
  int[] digitY;
  int[] digitWidth;
  int menuIndex;
  int menuCount;
  int menuScroll;
  String namePrefix;
  String nameText;
  byte[] scratchBuffer;
  int promptX;
  int promptY;
  short bonusTimer;
  int bonusStep;
  Image backgroundImage;
  byte[] mainData;
  byte checksum;
  boolean soundOn;
  boolean vibraOn;
  int optionIndex;
  boolean hasSave;
  boolean isFinished;
  boolean isNewGame;
  boolean confirmShown;
  int dialogTimer;
  String dialogLine1;
  String dialogLine2;
  String dialogLine3;
  int dialogWidth1;
  int bitmapSize;
  int dialogWidth3;
  int[] charWidths = {
    17, 16, 12, 10, 17, 14, 11, 9, 8, 8, 8, 15, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8
  };
  int[] mapSizes = {
    1784, 2388, 1097
  };
  int[] bgSizes = {
    2400, 4944
  };
  String[] levelAssets = {
    "/5", "/6", "/7"
  };

  String[] bgPaths = {
    "/20",
    "/21"
  };

  int[][][] spriteTable = {{
      {
        8620865, 10798574
      }, {
        0
      }, {
        0
      }, {
        9
      }
    }, {
      {
        8947848, 4821759
      }, {
        1
      }, {
        1
      }, {
        10
      }
    }, {
      {
        8882499, 10798574
      }, {
        2
      }, {
        0
      }, {
        11
      }
    }, {
      {
        8096528, 4821759
      }, {
        0
      }, {
        1
      }, {
        12
      }
    }, {
      {
        9145145, 10798574
      }, {
        1
      }, {
        0
      }, {
        13
      }
    }, {
      {
        8947780, 4821759
      }, {
        2
      }, {
        1
      }, {
        14
      }
    }, {
      {
        8620890, 10798574
      }, {
        0
      }, {
        0
      }, {
        15
      }
    }, {
      {
        8882499, 4821759
      }, {
        1
      }, {
        1
      }, {
        16
      }
    }, {
      {
        8618817, 10798574
      }, {
        2
      }, {
        0
      }, {
        17
      }
      }};
  int[] keyMapA = {
    0, 2
  };

  int[] keyMapB = {
    3, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17
  };

  boolean isTitleScreen;

  int cursorIndex;
  Image[] frames;
  Image gameImage;
  int[] rotationAngles = {
    0, 90, 180, 270
  };

  boolean assetsLoaded = false;
  int loadStep;

  public static GameCanvas instance = null;

  CTmidlet midlet;
  Display display;
  /**
   * Volatile because these flags are set and read across threads.
   */
  volatile boolean quit;

  volatile boolean pauseRequested;
  volatile boolean fullRedraw;
  volatile boolean needsResume;
  boolean initializing;
  volatile boolean hidden;

  int gameState;

  Random random;

  boolean active;

  long startTime;
  boolean inputReady;

  int frameIndex;

  long lastTime;
  byte[] configBytes2 = new byte[86];
  int[] inputFlags = new int[5];
  int bitmapValue;
  int inputBits;

  /**
   * Waits in 1 ms steps while audio.idle is true, then stops playback and sets frameCount to -1.
   */
  private void stopLoader() {
    while (audio.idle) {
      try {
        Thread.sleep(1);
      } catch (Exception e) {
      }
    }
    audio.stopCurrent();
    frameCount = -1;
  }

  /**
   * Ignored while active is set. A request is kept only for an id other than -1, a nonzero
   * configBytes2[0] and a canvas not hidden; frameCount 1 marks it pending and cursorY keeps the
   * id.
   */
  private void queueState(int id) {
    if (active) {
      return;
    }
    if (id != -1 && instance.configBytes2[0] != 0 && !hidden) {
      frameCount = 1;
      cursorY = id;
      return;
    }
    return;
  }

  /**
   * Unlike queueState, this ignores active and hidden and waits in 1 ms steps while audio.idle is
   * true before playing.
   */
  private void queueLoad(int id) {
    if (id != -1 && instance.configBytes2[0] != 0) {
      while (audio.idle) {
        try {
          Thread.sleep(1);
        } catch (Exception e) {
        }
      }
      audio.playSound(id, 2);
    }
    return;
  }

  private void loadStageData() {
    sinTable = readIntArray(5);
    return;
  }

  private void clearStageData() {
    sinTable = null;
    return;
  }

  /**
   * Integer.MIN_VALUE has no positive counterpart and is returned unchanged, still negative.
   */
  private static int absInt(int value) {
    if (value < 0) {
      return -value;
    }
    return value;
  }

  private static long absLong(long value) {
    if (value < 0) {
      return -value;
    }
    return value;
  }

  /**
   * Loads every resource whole at the size given by resourceSizes at the same index; readFully
   * throws if a file is shorter. Any exception ends the loop silently, leaving later entries null.
   */
  private void loadResources() {
    try {
      frameData = new byte[resourcePaths.length][];
      cellIds = new int[resourcePaths.length];
      for (int i = 0; i < resourcePaths.length; ++i) {
        String str = new String(resourcePaths[i]);
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(str));
        cellIds[i] = 0;
        frameData[i] = new byte[resourceSizes[i]];
        in.readFully(frameData[i]);
        in.close();
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Exact-name linear search that resets the read cursor before skipping; returns -1 if the name
   * is absent.
   */
  private int openResource(String name, int offset) {
    for (int i = 0; i < resourcePaths.length; ++i) {
      if (resourcePaths[i].compareTo(name) == 0) {
        cellIds[i] = 0;
        skipBytes(i, offset);
        return i;
      }
    }
    return -1;
  }

  /**
   * Offsets of zero or less are ignored. The cursor is not bounds-checked, so reads past the end
   * return -1.
   */
  private void skipBytes(int res, int offset) {
    if (offset > 0) {
      try {
        cellIds[res] += offset;
        return;
      } catch (Exception e) {
        return;
      }
    }
    return;
  }

  private void resetRead(int res) {
    try {
      cellIds[res] = 0;
      return;
    } catch (Exception e) {
      return;
    }
  }

  private short readShort(int res) {
    try {
      // Reads big-endian and advances the cursor by 2. Any exception returns -1, which also equals
      // a stored 0xFFFF. If only the second byte is out of range, the cursor has still moved by
      // one.
      return (short) ((frameData[res][cellIds[res]++] & 255) << 8 | frameData[res][cellIds[res]++] & 255);
    } catch (Exception e) {
      return -1;
    }
  }

  private byte readByte(int res) {
    try {
      return frameData[res][cellIds[res]++];
    } catch (Exception e) {
      return -1;
    }
  }

  private int readInt(int res) {
    try {
      // Big-endian; bytes 00 01 02 03 give 66051.
      return (frameData[res][cellIds[res]++] & 255) << 24 | (frameData[res][cellIds[res]++] & 255) << 16 | (frameData[res][cellIds[res]++] & 255) << 8 | frameData[res][cellIds[res]++] & 255;
    } catch (Exception e) {
      return -1;
    }
  }

  private void readBytes(int res, byte[] data) {
    for (int i = 0; i < data.length; ++i) {
      data[i] = readByte(res);
    }
  }

  private void readInts(int res, int[] data) {
    for (int i = 0; i < data.length; ++i) {
      data[i] = readInt(res);
    }
  }

  /**
   * The index entry at 2032 + index*2 holds an unsigned offset measured from that entry. The short
   * read already moved 2 bytes, so only offset - 2 more are skipped. For index 5 with entry 100,
   * the cursor goes 2042, then 2044, then 2142. The data there is a short count followed by that
   * many ints.
   */
  private int[] readIntArray(int index) {
    int res = openResource("/25", 2032);

    skipBytes(res, index * 2);

    skipBytes(res, (readShort(res) & 65535) - 2);

    // The count is signed, so counts above 32767 come out negative and the allocation throws.
    int[] data = new int[readShort(res)];
    readInts(res, data);
    resetRead(res);
    return data;
  }

  final byte[] readByteArray(int index) {
    int res = openResource("/25", 2032);

    skipBytes(res, index * 2);

    skipBytes(res, (readShort(res) & 65535) - 2);

    byte[] data = new byte[readShort(res)];
    readBytes(res, data);
    resetRead(res);
    return data;
  }

  private int[][] readIntMatrix(int id) {
    int res = openResource("/25", 2032);

    skipBytes(res, id * 2);

    skipBytes(res, (readShort(res) & 65535) - 2);

    // A row count, then each row as its own short length followed by ints.
    int[][] result = new int[readShort(res)][];
    for (int i = 0; i < result.length; ++i) {
      result[i] = new int[readShort(res)];
      readInts(res, result[i]);
    }
    resetRead(res);
    return result;
  }

  private static Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch (Exception e) {
      return null;
    }
  }

  private static Image loadImageBytes(byte[] data) {
    // Collects garbage first so the decoded image has the most free heap.
    System.gc();
    try {
      return Image.createImage(data, 0, data.length);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Layout is a short count, then per string a short length that includes one trailing byte, the
   * bytes, and that trailing byte. Strings are concatenated, and clipYs keeps each start plus the
   * final end. For "AB" and "CDE" the stored lengths are 3 and 4 and clipYs is {0, 2, 5}.
   */
  private void loadStringTable(String name, int id) {
    int res = openResource(name, id);

    stringCount = readShort(res);
    clipYs = new int[stringCount + 1];

    textBuffer = new String();
    int pos = 0;
    int offset = 0;

    short len;
    for (; pos < stringCount; offset += len) {
      len = (short) (readShort(res) - 1);

      byte[] data = new byte[len];
      readBytes(res, data);

      readByte(res);

      char[] chars = new char[len];
      for (int i = 0; i < len; ++i) {
        chars[i] = (char) data[i];
        // A negative byte cast to char sign-extends (byte -23 becomes 0xFFE9); masking keeps it in
        // 0-255.
        chars[i] &= 255;
      }
      String str = new String(chars);
      textBuffer = new StringBuffer().append(textBuffer).append(str).toString();
      clipYs[pos] = offset;
      ++pos;
    }

    clipYs[pos] = offset;

    resetRead(res);
    return;
  }

  private String getString(int id) {
    // id must be from 0 to stringCount - 1; clipYs[id + 1] is the end.
    return textBuffer.substring(clipYs[id], clipYs[id + 1]);
  }

  /**
   * Only record ID 1 is used. The store is created if missing, and an empty store returns false.
   * data must be large enough for the record.
   */
  private static boolean readRecord(String name, byte[] data) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      if (rs.getNumRecords() == 0) {
        return false;
      }
      rs.getRecord(1, data, 0);
      rs.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Adds the first record when the store is empty and otherwise overwrites record ID 1; failures
   * are swallowed.
   */
  private static void writeRecord(String name, byte[] data, int length) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, length);
      } else {
        rs.setRecord(1, data, 0, length);
      }
      rs.closeRecordStore();
      return;
    } catch (Exception e) {
      return;
    }
  }

  private void setCount(int n) {
    scrollOffset = n;
    initTileArrays();
  }

  /**
   * edgeBuffer and frameBuffer start as the identity order 0..n-1, and every score starts at
   * 32768.
   */
  private void initTileArrays() {
    edgeBuffer = new int[scrollOffset];
    frameBuffer = new int[scrollOffset];
    scores = new int[scrollOffset];
    for (int i = 0; i < scrollOffset; ++i) {
      edgeBuffer[i] = i;
      frameBuffer[i] = i;
      scores[i] = 32768;
    }
  }

  private void releaseResources() {
    resetCounters();
    resetTextBuffers();
    if (images != null) {
      for (int i = 0; i < images.length; ++i) {
        images[i] = null;
      }
    }
    images = null;
    chunkData = (byte[][]) null;
    imageIndexes = null;
    imageOffsetY = null;
    carActive = null;
    frameBytes = (byte[][]) null;
    cellFlags = null;
    cellRangeEnd = null;
    cellRangeStart = null;
    blockFlags = null;
    blockRefs = null;
    charWidths2 = null;
    glyphHeights = null;
    charSpacing = null;
    glyphOffsetY = null;
    pieceData = null;
    return;
  }

  /**
   * Must run before registerRecord and buildSprites, which use these per-record counts. Header
   * bytes 0-1 are the unsigned table size.
   */
  private void loadRecordHeaders() {
    for (int i = 0; i < resourcePaths2.length; ++i) {
      int res = openResource(resourcePaths2[i], 0);
      byte[] data = new byte[32];
      readBytes(res, data);
      resetRead(res);

      int pos = 0;
      recordSizes[i] = ((data[pos++] & 255) << 8 | data[pos++] & 255) & 65535; // data[0],[1]
      pos++; // data[2]
      pos++; // data[3]
      pos++; // data[4]
      pos++; // data[5]
      recordDeltaI[i] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255); // data[6],[7]
      recordDeltaJ[i] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255); // data[8],[9]
      recordDeltaK[i] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255); // data[10],[11]
      recordDeltaL[i] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255); // data[12],[13]
      pos++; // data[14]
      pos++; // data[15]
      pos++; // data[16]
      pos++; // data[17]
      pos++; // data[18]
      pos++; // data[19]
      recordDeltaM[i] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255); // data[20],[21]
    }
    return;
  }

  // Returns a handle packing the current cursor, sprite offset and record slot,
  // then grows the table sizes by the named record's counts.
  private int registerRecord(String name) {
    // Packs the handle from values taken before this record's counts are added: bits 0-11 hold the
    // cell base, bits 12-15 the record slot and bits 16-31 the sprite base. For example, cursor 5,
    // slot 2 and 40 sprites give 5 | 8192 | 2621440 = 2629637. The cell base must stay below 4096
    // and the slot below 16.
    int packed = cursor << 0 & 4095 | selectionCount << 16 & -65536 | activeCount3 << 12 & 61440;
    int index = 0;

    // The name must be one of resourcePaths2. Otherwise index ends equal to its length and the
    // delta reads below throw.
    while (index < resourcePaths2.length && resourcePaths2[index].compareTo(name) != 0) {
      ++index;
    }
    cursor += recordDeltaJ[index];
    totalEdges += recordDeltaK[index];
    selectionCount += recordDeltaI[index];
    lives += recordDeltaL[index];
    menuTop += recordDeltaM[index];
    // activeIndices holds 10 entries after resetCounters, so at most 10 records can be registered
    // before the next build.
    activeIndices[activeCount3] = index;
    ++activeCount3;
    return packed;
  }

  /**
   * Sizes every table from the totals gathered by registerRecord, then parses the records in
   * registration order. Each record's entries therefore start at the sprite and cell bases its
   * handle captured. The counters are cleared at the end, so records must be registered again
   * before another build.
   */
  private void buildSprites() {
    int blockIndex = 0;
    int cellIndex = 0;
    short spriteIndex = 0;
    short frameSlot = 0;
    cellFlags = new int[cursor];
    cellRangeEnd = new short[cursor];
    cellRangeStart = new short[cursor];
    blockRefs = new short[totalEdges];
    blockFlags = new short[totalEdges];
    charWidths2 = new short[selectionCount];
    glyphHeights = new short[selectionCount];
    charSpacing = new short[selectionCount];
    glyphOffsetY = new short[selectionCount];
    imageIndexes = new short[selectionCount];
    imageOffsetY = new short[selectionCount];
    frameBytes = new byte[menuTop][];
    carActive = new boolean[menuTop];
    pieceData = new short[4 * lives];
    pendingAction = 0;

    for (int i = 0; i < activeCount3; ++i) {
      int res = openResource(resourcePaths2[activeIndices[i]], 0);


      // Only the first recordSizes bytes (header plus tables) go into data. The frame images are
      // read straight from the resource after them, so that size field must cover exactly the
      // table part.
      byte[] data = new byte[recordSizes[activeIndices[i]]];
      readBytes(res, data);

      int pos = 0;

      pos++; // data[0]
      pos++; // data[1]
      pos++; // data[2]
      pos++; // data[3]
      pos++; // data[4]
      pos++; // data[5]
      // These are the same header fields loadRecordHeaders summed. Sprites match recordDeltaI,
      // cells match recordDeltaJ and images match recordDeltaM, so the preallocated tables fit
      // exactly.
      int spriteCount = (data[pos++] & 255) << 8 | data[pos++] & 255; // data[6],[7]
      int cellCount = (data[pos++] & 255) << 8 | data[pos++] & 255; // data[8],[9]
      pos++; // data[10]
      pos++; // data[11]
      pos++; // data[12]
      pos++; // data[13]
      pos++; // data[14]
      pos++; // data[15]
      pos++; // data[16]
      pos++; // data[17]
      pos++; // data[18]
      pos++; // data[19]
      int imageCount = (data[pos++] & 255) << 8 | data[pos++] & 255; // data[20],[21]

      short spriteBase = spriteIndex;

      int word;
      for (int j = 0; j < spriteCount; ++j) {
        word = (data[pos++] & 255) << 8 | data[pos++] & 255;
        if ((word & 16384) == 16384) {
          // Entry reuses the metrics of an earlier sprite of this record
          word &= -16385;
          // The low bits index a sprite of this same record. It must be one already filled in this
          // loop, e.g. word 0x4003 copies from spriteBase + 3.
          short source = (short) ((short) word + spriteBase);
          charWidths2[spriteIndex] = charWidths2[source];
          glyphHeights[spriteIndex] = glyphHeights[source];
          charSpacing[spriteIndex] = charSpacing[source];
          glyphOffsetY[spriteIndex] = glyphOffsetY[source];
          imageIndexes[spriteIndex] = imageIndexes[source];
          imageOffsetY[spriteIndex] = imageOffsetY[source];
        } else {
          imageOffsetY[spriteIndex] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255);
          int size = (data[pos++] & 255) << 8 | data[pos++] & 255;
          // The high byte is the width and the low byte the height; 0x1008 gives 16 by 8.
          charWidths2[spriteIndex] = (short) ((size & 65280) >> 8);
          glyphHeights[spriteIndex] = (short) (size & 255);
          charSpacing[spriteIndex] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255);
          glyphOffsetY[spriteIndex] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255);
          // frameSlot still holds this record's first image slot here, because it only advances in
          // the image loop below.
          imageIndexes[spriteIndex] = (short) (word + frameSlot);
        }
        ++spriteIndex;
      }

      for (int j = 0; j < cellCount; ++j) {
        word = (data[pos++] & 255) << 8 | data[pos++] & 255;
        int blockCount = (word & '\uff00') >> 8;
        int cellType = word & 15;
        cellFlags[cellIndex] = 0;
        if (cellType == 1) {
          cellFlags[cellIndex] |= 1;
        }
        cellRangeStart[cellIndex] = (short) (blockIndex & '\uffff');
        // The range is inclusive. A block count of 0 leaves end one below start, so the range loop
        // in applyBlockRefs does nothing for that cell.
        cellRangeEnd[cellIndex] = (short) (cellRangeStart[cellIndex] + blockCount - 1 & '\uffff');

        for (int k = 0; k < blockCount; ++k) {
          word = (data[pos++] & 255) << 8 | data[pos++] & 255;
          int pieceCount = (word & '\uf000') >> 12;
          blockFlags[blockIndex] = (short) ((word & 15) << 8);
          // The low 12 bits give the first pieceData index and the top 4 bits the piece count.
          // pendingAction counts shorts, four per piece, so it must stay below 4096, and a block
          // holds at most 15 pieces.
          blockRefs[blockIndex] = (short) (pendingAction & 4095 | (pieceCount & 15) << 12);

          for (int m = 0; m < pieceCount; ++m) {
            pieceData[pendingAction + 0] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255);
            pieceData[pendingAction + 1] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255);
            word = (data[pos++] & 255) << 8 | data[pos++] & 255;
            // The low 14 bits are a sprite index relative to this record; the top 2 bits are kept
            // apart as a value from 0 to 3.
            pieceData[pendingAction + 2] = (short) ((word & 16383) + spriteBase);
            pieceData[pendingAction + 3] = (short) ((word & 49152) >> 14);
            pendingAction += 4;
          }
          ++blockIndex;
        }
        ++cellIndex;
      }

      for (int j = 0; j < imageCount; ++j) {
        // The length is read as a signed short, so a frame image must be 32767 bytes or less.
        short length = readShort(res);
        frameBytes[frameSlot] = new byte[length];
        readBytes(res, frameBytes[frameSlot]);
        carActive[frameSlot] = false;
        ++frameSlot;
      }

      resetRead(res);
    }

    resetCounters();
    return;
  }

  /**
   * Reserves 18 chunk slots per entry and returns its base. Each entry must hold at most 18
   * chunks, or loadRecordBlocks writes past its own slots.
   */
  private int allocRecord(String name, int id) {
    int offset = itemOffset;
    itemOffset += 18;
    labels[itemCount] = name;
    itemStates[itemCount] = id;
    ++itemCount;
    return offset;
  }

  private void loadRecordBlocks() {
    int base = 0;
    chunkData = new byte[itemOffset][];
    for (int i = 0; i < itemCount; ++i) {
      // itemStates holds the byte offset inside the resource where the chunk list begins.
      int res = openResource(labels[i], itemStates[i]);
      short count = readShort(res);
      for (int j = 0; j < count; ++j) {
        short length = readShort(res);
        chunkData[j + base] = new byte[length];
        readBytes(res, chunkData[base + j]);
      }
      base += 18;
      resetRead(res);
    }

    resetTextBuffers();
    return;
  }

  /**
   * The low 12 bits of packed select the cell relative to cellBase. Every piece of every block in
   * that cell applies the same chunk to its sprite's image.
   */
  private void applyBlockRefs(int cellBase, int packed, int chunkIndex, int chunkBase) {
    int cell = cellBase + ((packed & 4095) >> 0);
    int chunk = chunkBase + chunkIndex;

    for (int block = cellRangeStart[cell]; block <= cellRangeEnd[cell]; ++block) {
      int piece = blockRefs[block] & 4095;
      int remaining = (blockRefs[block] & '\uf000') >> 12;
      while (remaining > 0) {
        --remaining;
        copyFrame(pieceData[piece + 2], chunk);
        piece += 4;
      }
    }

    return;
  }

  /**
   * Writes the chunk into the frame bytes from byte 33 on, only the first time a slot is hit.
   * Later chunks for the same slot are ignored until buildSprites clears carActive. The frame must
   * be at least 33 bytes longer than the chunk.
   */
  private void copyFrame(int sprite, int chunk) {
    short imageSlot = imageIndexes[sprite];
    if (!carActive[imageSlot]) {
      for (int i = 0; i < chunkData[chunk].length; ++i) {
        frameBytes[imageSlot][i + 33] = chunkData[chunk][i];
      }
      carActive[imageSlot] = true;
    }

    return;
  }

  private void drawFrame(Graphics g, int x, int y, int block, byte[] flags) {
    int piece = blockRefs[block] & 4095;
    int remaining = (blockRefs[block] & '\uf000') >> 12;
    while (remaining > 0) {
      --remaining;
      short image = pieceData[piece + 2];
      drawSprite(g, x + pieceData[piece + 0], y + pieceData[piece + 1], image, 0);
      piece += 4;
    }
    return;
  }

  private void resetCounters() {
    activeIndices = new int[10];
    lives = 0;
    selectionCount = 0;
    totalEdges = 0;
    cursor = 0;
    activeCount3 = 0;
    menuTop = 0;
    return;
  }

}
