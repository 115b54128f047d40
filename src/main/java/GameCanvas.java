import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.midlet.MIDlet;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Full-screen game canvas: shared state plus the routines that read packed resources
 * and record stores, build string tables and set up the sprite, block and frame tables.
 * It draws the race in phases 0..4, the new lap record screen in phase 5 and the
 * result tables in phases 6 and 7.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  int soundRequest;
  int soundIndex;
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

  String[] spriteRecordPaths = {
    "/11",
    "/8",
    "/3",
    "/4",
    "/14"};

  byte[][] resourceBytes;
  int[] readPositions;

  String stringText;
  short stringCount;
  int[] stringOffsets;

  int orderLength;

  int[] orderTable;
  int[] orderTableCopy;
  int[] orderKeys;
  int clipX;
  int carIndex;
  int clipWidth;
  int clipHeight;
  int[] registeredRecords;
  int registeredCount;
  int cellTotal;
  int blockTotal;
  int spriteTotal;
  int pieceTotal;
  int imageTotal;

  int[] paletteListOffsets;
  String[] paletteListPaths;
  int paletteListCount;
  int paletteSlotCount;

  byte[][] paletteChunks;
  int[] cellFlags;
  short[] cellRangeEnd;
  short[] cellRangeStart;
  short[] blockFlags;
  short[] blockPieces;
  short[] spriteWidths;
  short[] spriteHeights;
  short[] spriteOffsetX;
  short[] spriteOffsetY;
  short[] pieceData;
  int pieceDataLength;
  short[] imageIndexes;
  short[] imageOffsetY;
  Image[] images;
  byte[][] imageBytes;
  boolean[] paletteApplied;
  /**
   * These per-record tables are indexed the same as spriteRecordPaths.
   */
  int[] recordSizes = new int[spriteRecordPaths.length];
  short[] recordSpriteCounts = new short[spriteRecordPaths.length];
  short[] recordCellCounts = new short[spriteRecordPaths.length];
  short[] recordBlockCounts = new short[spriteRecordPaths.length];
  short[] recordPieceCounts = new short[spriteRecordPaths.length];
  short[] recordImageCounts = new short[spriteRecordPaths.length];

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

  int carPosition;
  int stepsAhead;
  int bufPos;
  int level;
  int lives2;
  int activeCount;
  int delayTicks;
  int[] carDrawOrder;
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
  int startPosition;
  int stripeCounter;
  int dirtyFlags;
  byte stageId;
  byte modeId;
  int[] drawOrder = {0, 1, 2, 3, 4, 5, 6, 7};
  int[] checksumsAlt = {853, 754, 696, 842, 779, 787, 617, 913, 869};
  int[] defaultLapRecords = {
    848, 749, 691, 837, 774, 782, 612, 908, 864
  };
  int[] visibleCars;
  int horizonBottom;
  byte[] bottomBannerData;
  Image bottomBanner;
  Image bottomImage;
  Image topBarImage;
  byte[] bottomData;
  byte[] roadData;
  byte[] skyData;
  int maxLevels;
  int bottomBarHeight;
  int trackRecord;

    // Car array, 18 ints per car
  int[] carState;
  int signSegmentKey;
  int curveSign;
  int curveSignTicks;
  int curveSignSide;
  boolean skipNextSign;
  int gears;
  int screenWidth;
  int driftPerLap;
  int wingSpeedFactor;
  int wingPushFactor;
  int leadCar;
  int screenHeight;
  int boostTimer;
  int crashTimer;
  int ghostIndex;
  int finishCar;
  int grassColor;

    // Four ints per track segment
  int[] segmentTable;
  int segmentCount;
  int visibleLineObjectCount;
  int[] visibleLineObjects;
  int visibleCarCount;

  boolean exhausted;
  int[] lineObjects = {1, 2560, 1, 2564, 0, 34816, 0, 34820, 1, 67072, 1, 67076, 0, 99328, 0, 99332, 1, 131584, 1, 131588, 0, 163840, 0, 163844, 1, 196096, 1, 196100, 0, 228352, 0, 228356, 4, 278528, 2, 278272, 3, 278016};
  int[] steerDeltas = {-86016, -45056, 45056, 86016, -131072, -130048, 131072, 132096, -131072, 131072};
  int[] gearState;
  boolean forceRedraw;
  int barsToRedraw;
  int pathStart;
  int bestTime;
  int[] sceneryRing;
  int[] leftPattern;

  int leftCountdown;
  int leftRepeats;
  int leftPatternPos;
  int[] rightPattern;
  int rightCountdown;
  int rightRepeats;
  int rightPatternPos;
  int leftSceneryHead;
  int pressY;
  int rightSpeed;
  int laneOffset;

  int[][] sceneryPatterns = {{
    -1, 0, 0, Integer.MAX_VALUE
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
  int startLightsFrame;
  int[] lastLapClock;
  int fracAccum = 0;
  int countdownTarget;
  int countdownTick;
  int goalIndex;
  byte[][] nearBackdropData;
  byte[][] tileData;
  Image roadImage;
  Image skyImage;
  int animFrame;
  Image overlay;
  boolean overlayShown;
  int frameMax;
  int raceTime;
  int trackLength;
  int playerGridSlot;
  int finishCount;
  int[] bestLapTimes;
  int bestLapTime;
  int bumpTimer;
  int dialogRow;
  int blinkTimer;
  int blinkState;
  int pageIndex;
  int bestScore2;
  boolean gameOver;
  boolean holding;
  boolean leavingRace;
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
  int[] laneY;
  int[] laneSpeed;
  int[][] routeTable;
  int routeIndex;
  int routeCount;
  int routeStep;
  int[][] trafficTable;
  byte[] championshipPoints;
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
  String lapDeltaSign;
  String lapDeltaText;
  byte[] scratchBuffer;
  int promptX;
  int promptY;
  short bumpType;
  int bonusStep;
  Image backgroundImage;
  byte[] backgroundData;
  byte checksum;
  boolean soundOn;
  boolean vibraOn;
  int optionIndex;
  boolean raceReady;
  boolean isFinished;
  boolean showLastLap;
  boolean confirmShown;
  int dialogTimer;
  String dialogLine1;
  String dialogLine2;
  String dialogLine3;
  int dialogWidth1;
  int bitmapSize;
  int dialogWidth3;
  int[] playerFrameOffsets = {
    17, 16, 12, 10, 17, 14, 11, 9, 8, 8, 8, 15, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8
  };
    /**
     * This array is parallel to nearBackdropPaths, and farBackdropSizes is parallel to farBackdropPaths. Each resource
     * must hold at least that many bytes, or readFully fails.
     */
  int[] nearBackdropSizes = {
    1784, 2388, 1097
  };
  int[] farBackdropSizes = {
    2400, 4944
  };
  String[] nearBackdropPaths = {
    "/5", "/6", "/7"
  };

  String[] farBackdropPaths = {
    "/20",
    "/21"
  };

  int[][][] trackInfo = {{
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
  int[] carPaletteEntries = {
    0, 2
  };

  int[] recoloredCells = {
    3, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17
  };

  boolean menuLoadPending;

  int introStep;
  Image[] rotatedTiles;
  Image titleImage;
  int[] rotationAngles = {
    0, 90, 180, 270
  };

  boolean assetsLoaded = false;
  int loadStep;

    // Static instance so other classes can get to this canvas

  public static GameCanvas instance = null;

  CTmidlet midlet;
  Display display;
  /**
   * Volatile because these flags are set and read across threads.
   */
  volatile boolean quit;

  volatile boolean framePending;
  volatile boolean fullRedraw;
  volatile boolean shownAgain;
  boolean initializing;
  volatile boolean hidden;
  volatile boolean destroyed;

  int gameState;

  Random random;

  boolean soundSuspended;

  long timerEnd;
  boolean timerExpired;

  int frameIndex;

  long nextFrameTime;
    /**
     * Known uses are index 0, 53..60 for ranks, 76 for the race mode and 85 for the lap count.
     */
  byte[] configBytes2 = new byte[86];
    /**
     * These are key bit sets: [0] held, [1] pressed but not yet reported, [2] released but not yet
     * applied. keyReleased writes [2], [3] and [4].
     */
  int[] inputFlags = new int[5];
  int bitmapValue;
  int heldKeys;

  /**
   * Waits in 1 ms steps while audio.busy is true, then stops playback and sets soundRequest to -1.
   */
  private void stopSound() {
    while (audio.busy) {
      try {
        Thread.sleep(1);
      } catch (Exception e) {
      }
    }
    audio.stopCurrent();
    soundRequest = -1;
  }

  /**
   * Ignored while soundSuspended is set. A request is kept only for an id other than -1, a nonzero
   * configBytes2[0] and a canvas not hidden; soundRequest 1 marks it pending and soundIndex keeps the
   * id.
   */
  private void requestSound(int id) {
    if (soundSuspended) {
      return;
    }
    if (id != -1 && instance.configBytes2[0] != 0 && !hidden) {
      soundRequest = 1;
      soundIndex = id;
      return;
    }
    return;
  }

  /**
   * Unlike requestSound, this ignores soundSuspended and hidden and waits in 1 ms steps while audio.busy is
   * true before prefetching.
   */
  private void prefetchSound(int id) {
    if (id != -1 && instance.configBytes2[0] != 0) {
      while (audio.busy) {
        try {
          Thread.sleep(1);
        } catch (Exception e) {
        }
      }
      audio.playSound(id, 2);
    }
    return;
  }

  private void loadSineTable() {
    sinTable = readIntArray(5);
    return;
  }

  private void freeSineTable() {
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
      resourceBytes = new byte[resourcePaths.length][];
      readPositions = new int[resourcePaths.length];
      for (int i = 0; i < resourcePaths.length; ++i) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePaths[i]));
        readPositions[i] = 0;
        resourceBytes[i] = new byte[resourceSizes[i]];
        in.readFully(resourceBytes[i]);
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
        readPositions[i] = 0;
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
        readPositions[res] += offset;
        return;
      } catch (Exception e) {
        return;
      }
    }
    return;
  }

  private void resetRead(int res) {
    try {
      readPositions[res] = 0;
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
      return (short) ((resourceBytes[res][readPositions[res]++] & 255) << 8 | resourceBytes[res][readPositions[res]++] & 255);
    } catch (Exception e) {
      return -1;
    }
  }

  private byte readByte(int res) {
    try {
      return resourceBytes[res][readPositions[res]++];
    } catch (Exception e) {
      return -1;
    }
  }

  private int readInt(int res) {
    try {
      // Big-endian; bytes 00 01 02 03 give 66051.
      return (resourceBytes[res][readPositions[res]++] & 255) << 24 | (resourceBytes[res][readPositions[res]++] & 255) << 16 | (resourceBytes[res][readPositions[res]++] & 255) << 8 | resourceBytes[res][readPositions[res]++] & 255;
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
   * bytes, and that trailing byte. Strings are concatenated, and stringOffsets keeps each start plus the
   * final end. For "AB" and "CDE" the stored lengths are 3 and 4 and stringOffsets is {0, 2, 5}.
   */
  private void loadStringTable(String name, int id) {
    int res = openResource(name, id);

    stringCount = readShort(res);
    stringOffsets = new int[stringCount + 1];

    stringText = new String();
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
      stringText = new StringBuffer().append(stringText).append(new String(chars)).toString();
      stringOffsets[pos] = offset;
      ++pos;
    }

    stringOffsets[pos] = offset;

    resetRead(res);
    return;
  }

  private String getString(int id) {
    // id must be from 0 to stringCount - 1; stringOffsets[id + 1] is the end.
    return stringText.substring(stringOffsets[id], stringOffsets[id + 1]);
  }

  /**
   * Only record ID 1 is used. The store is created if missing, and an empty store returns false.
   * data must be large enough for the record.
   */
  private static boolean readRecord(String name, byte[] data) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      try {
        if (rs.getNumRecords() == 0) {
          return false;
        }
        rs.getRecord(1, data, 0);
      } finally {
        rs.closeRecordStore();
      }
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
      try {
        if (rs.getNumRecords() == 0) {
          rs.addRecord(data, 0, length);
        } else {
          rs.setRecord(1, data, 0, length);
        }
      } finally {
        rs.closeRecordStore();
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  private void setOrderLength(int n) {
    orderLength = n;
    initOrderArrays();
  }

  /**
   * orderTable and orderTableCopy start as the identity order 0..n-1, and every key starts at
   * 32768.
   */
  private void initOrderArrays() {
    orderTable = new int[orderLength];
    orderTableCopy = new int[orderLength];
    orderKeys = new int[orderLength];
    for (int i = 0; i < orderLength; ++i) {
      orderTable[i] = i;
      orderTableCopy[i] = i;
      orderKeys[i] = 32768;
    }
  }

  private void releaseSpriteTables() {
    resetCounters();
    resetPaletteLists();
    if (images != null) {
      for (int i = 0; i < images.length; ++i) {
        images[i] = null;
      }
    }
    images = null;
    paletteChunks = null;
    imageIndexes = null;
    imageOffsetY = null;
    paletteApplied = null;
    imageBytes = null;
    cellFlags = null;
    cellRangeEnd = null;
    cellRangeStart = null;
    blockFlags = null;
    blockPieces = null;
    spriteWidths = null;
    spriteHeights = null;
    spriteOffsetX = null;
    spriteOffsetY = null;
    pieceData = null;
    return;
  }

  /**
   * Must run before registerRecord and buildSprites, which use these per-record counts. Header
   * bytes 0-1 are the unsigned table size.
   */
  private void loadRecordHeaders() {
    for (int i = 0; i < spriteRecordPaths.length; ++i) {
      int res = openResource(spriteRecordPaths[i], 0);
      byte[] data = new byte[32];
      readBytes(res, data);
      resetRead(res);

      int pos = 0;
      recordSizes[i] = ((data[pos++] & 255) << 8 | data[pos++] & 255) & 65535; // data[0],[1]
      pos++; // data[2]
      pos++; // data[3]
      pos++; // data[4]
      pos++; // data[5]
      recordSpriteCounts[i] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255); // data[6],[7]
      recordCellCounts[i] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255); // data[8],[9]
      recordBlockCounts[i] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255); // data[10],[11]
      recordPieceCounts[i] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255); // data[12],[13]
      pos++; // data[14]
      pos++; // data[15]
      pos++; // data[16]
      pos++; // data[17]
      pos++; // data[18]
      pos++; // data[19]
      recordImageCounts[i] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255); // data[20],[21]
    }
    return;
  }

  // Returns a handle packing the current cell total, sprite total and record slot,
  // then grows the table sizes by the named record's counts.
  private int registerRecord(String name) {
    // Packs the handle from values taken before this record's counts are added: bits 0-11 hold the
    // cell base, bits 12-15 the record slot and bits 16-31 the sprite base. For example, cell base 5,
    // slot 2 and 40 sprites give 5 | 8192 | 2621440 = 2629637. The cell base must stay below 4096
    // and the slot below 16.
    int recordHandle = cellTotal << 0 & 4095 | spriteTotal << 16 & -65536 | registeredCount << 12 & 61440;
    int pathIndex = 0;

    // The name must be one of spriteRecordPaths. Otherwise pathIndex ends equal to its length and the
    // delta reads below throw.
    while (pathIndex < spriteRecordPaths.length && spriteRecordPaths[pathIndex].compareTo(name) != 0) {
      ++pathIndex;
    }
    cellTotal += recordCellCounts[pathIndex];
    blockTotal += recordBlockCounts[pathIndex];
    spriteTotal += recordSpriteCounts[pathIndex];
    pieceTotal += recordPieceCounts[pathIndex];
    imageTotal += recordImageCounts[pathIndex];
    // registeredRecords holds 10 entries after resetCounters, so at most 10 records can be registered
    // before the next build.
    registeredRecords[registeredCount] = pathIndex;
    ++registeredCount;
    return recordHandle;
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
    short nextImageSlot = 0;
    cellFlags = new int[cellTotal];
    cellRangeEnd = new short[cellTotal];
    cellRangeStart = new short[cellTotal];
    blockPieces = new short[blockTotal];
    blockFlags = new short[blockTotal];
    spriteWidths = new short[spriteTotal];
    spriteHeights = new short[spriteTotal];
    spriteOffsetX = new short[spriteTotal];
    spriteOffsetY = new short[spriteTotal];
    imageIndexes = new short[spriteTotal];
    imageOffsetY = new short[spriteTotal];
    imageBytes = new byte[imageTotal][];
    paletteApplied = new boolean[imageTotal];
    pieceData = new short[4 * pieceTotal];
    pieceDataLength = 0;

    for (int i = 0; i < registeredCount; ++i) {
      int res = openResource(spriteRecordPaths[registeredRecords[i]], 0);


      // Only the first recordSizes bytes (header plus tables) go into data. The frame images are
      // read straight from the resource after them, so that size field must cover exactly the
      // table part.
      byte[] data = new byte[recordSizes[registeredRecords[i]]];
      readBytes(res, data);

      int pos = 0;

      pos++; // data[0]
      pos++; // data[1]
      pos++; // data[2]
      pos++; // data[3]
      pos++; // data[4]
      pos++; // data[5]
      // These are the same header fields loadRecordHeaders summed. Sprites match recordSpriteCounts,
      // cells match recordCellCounts and images match recordImageCounts, so the preallocated tables fit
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
          spriteWidths[spriteIndex] = spriteWidths[source];
          spriteHeights[spriteIndex] = spriteHeights[source];
          spriteOffsetX[spriteIndex] = spriteOffsetX[source];
          spriteOffsetY[spriteIndex] = spriteOffsetY[source];
          imageIndexes[spriteIndex] = imageIndexes[source];
          imageOffsetY[spriteIndex] = imageOffsetY[source];
        } else {
          imageOffsetY[spriteIndex] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255);
          int size = (data[pos++] & 255) << 8 | data[pos++] & 255;
          // The high byte is the width and the low byte the height; 0x1008 gives 16 by 8.
          spriteWidths[spriteIndex] = (short) ((size & 65280) >> 8);
          spriteHeights[spriteIndex] = (short) (size & 255);
          spriteOffsetX[spriteIndex] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255);
          spriteOffsetY[spriteIndex] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255);
          // nextImageSlot still holds this record's first image slot here, because it only advances in
          // the image loop below.
          imageIndexes[spriteIndex] = (short) (word + nextImageSlot);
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
        // in recolorCell does nothing for that cell.
        cellRangeEnd[cellIndex] = (short) (cellRangeStart[cellIndex] + blockCount - 1 & '\uffff');

        for (int k = 0; k < blockCount; ++k) {
          word = (data[pos++] & 255) << 8 | data[pos++] & 255;
          int pieceCount = (word & '\uf000') >> 12;
          blockFlags[blockIndex] = (short) ((word & 15) << 8);
          // The low 12 bits give the first pieceData index and the top 4 bits the piece count.
          // pieceDataLength counts shorts, four per piece, so it must stay below 4096, and a block
          // holds at most 15 pieces.
          blockPieces[blockIndex] = (short) (pieceDataLength & 4095 | (pieceCount & 15) << 12);

          for (int m = 0; m < pieceCount; ++m) {
            pieceData[pieceDataLength + 0] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255);
            pieceData[pieceDataLength + 1] = (short) ((data[pos++] & 255) << 8 | data[pos++] & 255);
            word = (data[pos++] & 255) << 8 | data[pos++] & 255;
            // The low 14 bits are a sprite index relative to this record; the top 2 bits are kept
            // apart as a value from 0 to 3.
            pieceData[pieceDataLength + 2] = (short) ((word & 16383) + spriteBase);
            pieceData[pieceDataLength + 3] = (short) ((word & 49152) >> 14);
            pieceDataLength += 4;
          }
          ++blockIndex;
        }
        ++cellIndex;
      }

      for (int j = 0; j < imageCount; ++j) {
        // The length is read as a signed short, so a frame image must be 32767 bytes or less.
        short length = readShort(res);
        imageBytes[nextImageSlot] = new byte[length];
        readBytes(res, imageBytes[nextImageSlot]);
        paletteApplied[nextImageSlot] = false;
        ++nextImageSlot;
      }

      resetRead(res);
    }

    resetCounters();
    return;
  }

  /**
   * Reserves 18 chunk slots per entry and returns its base. Each entry must hold at most 18
   * chunks, or loadPaletteChunks writes past its own slots.
   */
  private int registerPaletteList(String name, int listOffset) {
    int firstSlot = paletteSlotCount;
    paletteSlotCount += 18;
    paletteListPaths[paletteListCount] = name;
    paletteListOffsets[paletteListCount] = listOffset;
    ++paletteListCount;
    return firstSlot;
  }

  private void loadPaletteChunks() {
    int base = 0;
    paletteChunks = new byte[paletteSlotCount][];
    for (int i = 0; i < paletteListCount; ++i) {
      // paletteListOffsets holds the byte offset inside the resource where the chunk list begins.
      int res = openResource(paletteListPaths[i], paletteListOffsets[i]);
      short count = readShort(res);
      for (int j = 0; j < count; ++j) {
        short length = readShort(res);
        paletteChunks[j + base] = new byte[length];
        readBytes(res, paletteChunks[base + j]);
      }
      base += 18;
      resetRead(res);
    }

    resetPaletteLists();
    return;
  }

  /**
   * The low 12 bits of recordHandle are the record's first cell, and recordCell counts from there.
   * Every piece of every block in that cell applies the same chunk to its sprite's image.
   */
  private void recolorCell(int recordCell, int recordHandle, int listBase, int paletteEntry) {
    int cell = recordCell + ((recordHandle & 4095) >> 0);
    int palette = paletteEntry + listBase;

    for (int block = cellRangeStart[cell]; block <= cellRangeEnd[cell]; ++block) {
      int piece = blockPieces[block] & 4095;
      int remaining = (blockPieces[block] & '\uf000') >> 12;
      while (remaining > 0) {
        --remaining;
        applyPalette(pieceData[piece + 2], palette);
        piece += 4;
      }
    }

    return;
  }

  /**
   * Writes the chunk into the image bytes from byte 33 on, only the first time a slot is hit.
   * Later chunks for the same slot are ignored until buildSprites clears paletteApplied. The image must
   * be at least 33 bytes longer than the chunk.
   */
  private void applyPalette(int sprite, int palette) {
    short imageSlot = imageIndexes[sprite];
    if (!paletteApplied[imageSlot]) {
      for (int i = 0; i < paletteChunks[palette].length; ++i) {
        imageBytes[imageSlot][i + 33] = paletteChunks[palette][i];
      }
      paletteApplied[imageSlot] = true;
    }

    return;
  }

  private void drawBlock(Graphics g, int x, int y, int block, byte[] flags) {
    int piece = blockPieces[block] & 4095;
    int remaining = (blockPieces[block] & '\uf000') >> 12;
    while (remaining > 0) {
      --remaining;
      drawSprite(g, x + pieceData[piece + 0], y + pieceData[piece + 1], pieceData[piece + 2], 0);
      piece += 4;
    }
    return;
  }

  private void resetCounters() {
    registeredRecords = new int[10];
    pieceTotal = 0;
    spriteTotal = 0;
    blockTotal = 0;
    cellTotal = 0;
    registeredCount = 0;
    imageTotal = 0;
    return;
  }
    byte[][] resourceData;
    int[] tableOffsets;
    int[] tableLengths;
    int loadStage;
    int[] resourceValues;
    int clipY;
    int[] counters;
    int frameCount;
    int tickCount;
    int timerValue;
    int stepCount;
    int spriteCount;
    boolean[] imageLoaded;
    int[] actionTable;
    int[] cheatKeys = {1, 4, 4, 1, 2, 8, 8, 2};
    int cheatIndex;
    boolean cheatEnabled;
    Image menuBackground;
    Image altBackground;
    Image currentBackground;
    Image[] moreGamesImages;
    int[] moreGamesImageY;
    String[] moreGamesImagePaths = {"/18", "/17", "/19"};
    int screenType;
    int itemCount;
    int rowCount;
    int targetMenu;
    int backSteps;
    int currentMenu;
    int selected;
    int[] menuTable;
    int[] savedSelection;
    int[] menuStack;
    int stackDepth;
    int viewOffset;
    short[] itemX;
    short[] itemY;
    short[] itemMarks;
    short[] itemIds;
    String[] lines;
    boolean menuActive;
    boolean inputStarted;
    boolean skipKeyWait;
    boolean menuLoaded;
    boolean defaultBackgroundShown;
    boolean firstUpdate;
    int iconBank;
    int maxLabelWidth;
    int dirty;
    byte menuMode;
    byte purchaseChannel;
    int[] defaultRecords = {848, 749, 691, 837, 774, 782, 612, 908, 864};
    int gameSprites;
    int menuFontId;
    int keys;

    private void resetPaletteLists() {
        paletteListPaths = new String[10];
        paletteListOffsets = new int[10];
        paletteSlotCount = 0;
        paletteListCount = 0;
    }

    private int getSpriteWidth(int sprite) {
        return spriteWidths[sprite];
    }

    private int getSpriteHeight(int sprite) {
        return spriteHeights[sprite];
    }

    private int measureWidth(String text, int spacing, int font, int firstGlyph) {
        return drawText(null, text, 0, 0, spacing, font, firstGlyph, null) >> 16;
    }

    private int measureHeight(String text, int spacing, int font, int firstGlyph) {
        return drawText(null, text, 0, 0, spacing, font, firstGlyph, null) & 0xffff;
    }

    // Draws the text when graphics is given; always returns the right edge in the high
    // half and the bottom edge in the low half.
    private int drawText(Graphics graphics, String text, int x, int y, int spacing, int font, int firstGlyph, byte[] data) {
        int maxX = -1;
        short maxY = -1;
        if (text.length() == 0) {
            return 0;
        }
        int lineHeight = 0;
        int newLine = 1;
        int pendingBreak = 0;
        int fixedWidth = 0;
        int smallLine = 0;
        if ((spacing & 0x80008000) == 32768) {
            fixedWidth = spacing & ~0x8000;
        }
        int glyphBase = firstGlyph + ((font & ~0xffff) >> 16);
        int lineStartX = x;
        int length = text.length();
        int style = 0;
        int index = 0;
        do {
            char character;
            switch (character = text.charAt(index)) {
                case '\b':
                    style ^= 0x80;
                    break;
                case '\t':
                    pendingBreak = 1;
                    newLine = 1;
                    smallLine = 1;
                    break;
                case '\n':
                    pendingBreak = 1;
                    newLine = 1;
                    smallLine = 0;
                    break;
                case '\r':
                    lineStartX = x;
                    newLine = 1;
                    break;
                default:
                    {
                        int glyph = glyphBase + (character - 32) + style;
                        if (character != ' ' && newLine != 0) {
                            if (smallLine != 0) {
                                lineHeight = 6;
                            } else {
                                lineHeight = spriteHeights[glyph];
                            }
                            smallLine = 0;
                            lineHeight++;
                            newLine = 0;
                        }
                        if (pendingBreak != 0) {
                            y += lineHeight;
                            x = lineStartX;
                            pendingBreak = 0;
                        }
                        if (character != ' ') {
                            int drawX = x;
                            if (fixedWidth != 0) {
                                drawX += fixedWidth - (spriteWidths[glyph] + spriteOffsetX[glyph]) >> 1;
                            }
                            if (graphics != null) {
                                drawSprite(graphics, drawX, y, glyph, 0);
                            }
                            if (fixedWidth != 0) {
                                x += fixedWidth;
                            } else {
                                x += spriteWidths[glyph] + spriteOffsetX[glyph] + spacing;
                            }
                            short bottom = (short) (spriteHeights[glyph] + (y + spriteOffsetY[glyph]));
                            if (x > maxX) {
                                maxX = x;
                            }
                            if (bottom > maxY) {
                                maxY = bottom;
                            }
                            break;
                        }
                        if (fixedWidth != 0) {
                            x += fixedWidth;
                            break;
                        }
                        x += 4;
                        break;
                    }
            }
        } while (++index < length);
        return maxX << 16 | maxY & 0xffff;
    }

    private void createImages() {
        images = new Image[imageBytes.length];
        for (int i = 0; i < imageBytes.length; i++) {
            images[i] = Image.createImage(imageBytes[i], 0, imageBytes[i].length);
            imageBytes[i] = null;
        }
        if (paletteChunks != null) {
            for (int i = 0; i < paletteChunks.length; i++) {
                paletteChunks[i] = null;
            }
            paletteChunks = null;
        }
        imageBytes = null;
    }

    private void drawSprite(Graphics graphics, int x, int y, int sprite, int transform) {
        int left = x + spriteOffsetX[sprite];
        int top = y + spriteOffsetY[sprite];
        if (left < 176 && top < 208 && left + spriteWidths[sprite] > 0 && top + spriteHeights[sprite] > 0) {
            int visibleX = left;
            int visibleWidth = spriteWidths[sprite];
            if (visibleX < clipX) {
                visibleWidth -= clipX - visibleX;
                visibleX = clipX;
            }
            if (visibleX + visibleWidth > clipX + clipWidth) {
                visibleWidth -= visibleX + visibleWidth - (clipX + clipWidth);
            }
            int visibleY = top;
            int visibleHeight = spriteHeights[sprite];
            if (visibleY < clipY) {
                visibleHeight -= clipY - visibleY;
                visibleY = clipY;
            }
            if (visibleY + visibleHeight > clipY + clipHeight) {
                visibleHeight -= visibleY + visibleHeight - (clipY + clipHeight);
            }
            if (visibleWidth > 0 && visibleHeight > 0) {
                graphics.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
                if (transform == 0) {
                    graphics.drawImage(images[imageIndexes[sprite]], left, top - imageOffsetY[sprite], 0);
                    return;
                }
                DirectUtils.getDirectGraphics(graphics).drawImage(images[imageIndexes[sprite]], left, top - imageOffsetY[sprite], 0, transform);
            }
        }
    }

    private void setSpriteClip(int clipX, int clipY, int clipWidth, int clipHeight) {
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }

    private void loadMenuTables() {
        menuTable = instance.readIntArray(18);
        actionTable = instance.readIntArray(19);
    }

    private void enterMenu() {
        dirty = 0;
        menuActive = false;
        inputStarted = false;
        firstUpdate = true;
        instance.prefetchSound(1);
        cheatIndex = 0;
        instance.setOrderLength(0);
        instance.releaseSpriteTables();
        instance.menuFontId = instance.registerRecord("/4");
        iconBank = instance.registerRecord("/14");
        instance.buildSprites();
        instance.createImages();
        itemX = new short[50];
        itemY = new short[50];
        itemMarks = new short[50];
        itemIds = new short[50];
        lines = new String[50];
        rowCount = 0;
        itemCount = 0;
        menuStack = new int[36];
        if (!menuLoaded) {
            savedSelection = new int[24];
            skipKeyWait = true;
            cheatEnabled = false;
        }
        if (!menuLoaded) {
            menuBackground = loadImage("/13");
            altBackground = loadImage("/10");
            currentBackground = menuBackground;
            defaultBackgroundShown = true;
        }
        menuLoaded = true;
        instance.setOrderLength(0);
        int save = 0;
        int startMenu = Integer.MIN_VALUE;
        stackDepth = 0;
        if (instance.configBytes2[79] != 1) {
            if (instance.configBytes2[76] == 3) {
                instance.configBytes2[67] = 1;
                instance.configBytes2[71] = instance.configBytes2[3];
                currentMenu = 0;
                selected = 2;
                startMenu = -2147483640;
                save = 1;
            }
            if (instance.configBytes2[76] == 1) {
                save = 1;
            }
            if (instance.configBytes2[76] == 2) {
                instance.configBytes2[67] = 0;
                currentMenu = 0;
                selected = 2;
                int lastTrack = 2;
                if ((instance.configBytes2[43] & 4) != 0) {
                    lastTrack = 8;
                } else if ((instance.configBytes2[43] & 2) != 0) {
                    lastTrack = 5;
                }
                if (instance.configBytes2[62] + 1 > lastTrack) {
                    if (instance.configBytes2[3] == 1) {
                        startMenu = -2147483639;
                    } else {
                        startMenu = -2147483638;
                    }
                    instance.configBytes2[63] = 0;
                    instance.configBytes2[62] = 0;
                } else {
                    instance.configBytes2[62]++;
                    if ((instance.configBytes2[43] & 1 << instance.configBytes2[62] / 3) == 0) {
                        instance.configBytes2[62] = 6;
                    }
                    startMenu = -2147483640;
                }
                save = 1;
            }
        } else {
            skipKeyWait = true;
        }
        if (startMenu == Integer.MIN_VALUE) {
            openMenu(startMenu, 0);
        } else {
            openMenu(startMenu, 1);
        }
        if (save != 0) {
            writeRecord("S", instance.configBytes2, 76);
        }
        instance.setSpriteClip(0, 0, 176, 208);
        int[] labelIds = {73, 77, 80};
        maxLabelWidth = -1;
        for (int k = 0; k < labelIds.length; k++) {
            int width;
            if ((width = instance.measureWidth(instance.getString(labelIds[k]), -1, 0, 7)) > maxLabelWidth) {
                maxLabelWidth = width;
            }
        }
        moreGamesImages = new Image[moreGamesImagePaths.length];
        moreGamesImageY = new int[moreGamesImagePaths.length];
        menuMode = 1;
    }

    private void exitMenu() {
        for (int i = 0; i < moreGamesImagePaths.length; i++) {
            moreGamesImages[i] = null;
        }
        moreGamesImages = null;
        moreGamesImageY = null;
        soundSuspended = false;
        menuActive = false;
        if (instance.quit) {
            altBackground = null;
            currentBackground = null;
            menuBackground = null;
        }
        instance.stopSound();
        if (instance.quit) {
            return;
        }
        clearMenuItems();
        itemIds = null;
        itemMarks = null;
        itemY = null;
        itemX = null;
        lines = null;
        menuStack = null;
        instance.setOrderLength(0);
        instance.releaseSpriteTables();
    }

    private byte processPurchase() {
        switch (menuMode) {
            case 1:
                return handleMenuInput();
            case 2:
                {
                    String url;
                    if (purchaseChannel == 0) {
                        String userId = null;
                        try {
                            userId = ((MIDlet) instance.midlet).getAppProperty("userid");
                        } catch (Exception e) {}
                        url = new StringBuffer().append("http://games.example/paid/paid.php?track=")
                                .append(instance.configBytes2[78] / 3).append("&userid=").append(userId).toString();
                    } else {
                        url = new StringBuffer()
                                .append("http://games.example/premium/app_access/p150/juegos/bin/game/tracks.php?track=")
                                .append(instance.configBytes2[78] / 3).toString();
                    }
                    switch (fetchByte(url)) {
                        case 'D':
                            selected = instance.configBytes2[76];
                            stackDepth = 0;
                            currentMenu = 0;
                            openMenu(instance.configBytes2[78] / 3 == 1 ? -2147483627 : -2147483626, 1);
                            menuMode = 1;
                            break;
                        case 'N':
                            selected = instance.configBytes2[76];
                            stackDepth = 0;
                            currentMenu = 0;
                            openMenu(-2147483629, 1);
                            menuMode = 1;
                            break;
                        case 'O':
                        case 'Y':
                            instance.configBytes2[43] |= (byte) (1 << instance.configBytes2[78] / 3);
                            writeRecord("S", instance.configBytes2, 76);
                            selected = instance.configBytes2[76];
                            stackDepth = 0;
                            currentMenu = 0;
                            openMenu(-2147483640, 1);
                            menuMode = 1;
                            break;
                        case 'X':
                            selected = instance.configBytes2[76];
                            stackDepth = 0;
                            currentMenu = 0;
                            openMenu(-2147483628, 1);
                            menuMode = 1;
                            break;
                        default:
                            selected = instance.configBytes2[76];
                            stackDepth = 0;
                            currentMenu = 0;
                            openMenu(-2147483630, 1);
                            menuMode = 1;
                            break;
                    }
                    break;
                }
            default:
                break;
        }
        return 0;
    }

    private byte handleMenuInput() {
        if (!instance.timerExpired) {
            return 0;
        }
        menuActive = true;
        if (!inputStarted) {
            if (!skipKeyWait && (instance.keys & 0x3000010) == 0) {
                return 0;
            }
            inputStarted = true;
            skipKeyWait = false;
            return 0;
        }
        if (instance.audio.currentIndex != 1 || firstUpdate) {
            if (screenType == 0 && stackDepth == 0 && instance.soundRequest != 1 && instance.soundIndex != 1) {
                instance.requestSound(1);
            }
            if (screenType == 4 && stackDepth == 1 && firstUpdate) {
                instance.stopSound();
            }
        }
        firstUpdate = false;
        // Entering the key sequence skips the purchase check for locked tracks
        if (instance.keys != 0 && cheatIndex < cheatKeys.length && !cheatEnabled) {
            if ((instance.keys & cheatKeys[cheatIndex]) != 0) {
                cheatIndex++;
                if (cheatIndex > cheatKeys.length - 1) {
                    cheatEnabled = true;
                    dirty |= 0xffff;
                }
            } else {
                cheatIndex = 0;
            }
        }
        if (screenType == 7 && (instance.keys & 0x1000010) != 0) {
            openMenu(0, 2);
            return 0;
        }
        if (screenType == 5 && (instance.keys & 0x300001f) != 0) {
            openMenu(0, 2);
            return 0;
        }
        if (screenType == 1 || screenType == 13 || screenType == 3) {
            if ((instance.keys & 0xa) != 0
                    && viewOffset > -(rowCount - (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 0) / 14)) {
                viewOffset--;
                dirty |= 0xffff;
            }
            if ((instance.keys & 5) != 0 && viewOffset < 0) {
                viewOffset++;
                dirty |= 0xffff;
            }
            if ((instance.keys & 0x1000010) != 0) {
                if (screenType == 13) {
                    try {
                        quit = true;
                        midlet.platformRequest("http://wap.games.example/index.php");
                    } catch (Exception e) {}
                } else {
                    openMenu(0, 2);
                }
                return 0;
            }
        }
        if (screenType == 0 || screenType == 6) {
            int step;
            if (screenType == 0) {
                step = 1;
            } else {
                step = 2;
            }
            if ((instance.keys & 0xa) != 0) {
                markItem((byte) 0, selected);
                selected += step;
                if (selected >= itemCount) {
                    selected = 0;
                }
                markItem((byte) 1, selected);
            }
            if ((instance.keys & 5) != 0) {
                markItem((byte) 0, selected);
                selected -= step;
                if (selected < 0) {
                    selected = itemCount - 1;
                }
                markItem((byte) 1, selected);
            }
            if ((instance.keys & 0x1000010) != 0) {
                instance.configBytes2[80] = 0;
                byte result = executeScript(itemIds[selected], actionTable);
                if (instance.configBytes2[80] == 1 && menuStack[stackDepth - 1] == -2147483646) {
                    // Restore the default records, four little-endian bytes each
                    for (int k = 0; k < 9; k++) {
                        instance.configBytes2[4 + k * 4 + 0] = (byte) (instance.defaultRecords[k] & 0xff);
                        instance.configBytes2[4 + k * 4 + 1] = (byte) (instance.defaultRecords[k] >> 8 & 0xff);
                        instance.configBytes2[4 + k * 4 + 2] = (byte) (instance.defaultRecords[k] >> 16 & 0xff);
                        instance.configBytes2[4 + k * 4 + 3] = (byte) (instance.defaultRecords[k] >> 24 & 0xff);
                    }
                    writeRecord("S", instance.configBytes2, 76);
                }
                if (result == 1) {
                    openMenu(targetMenu, 1);
                    if (backSteps != 0) {
                        stackDepth -= backSteps;
                        if (stackDepth < 0) {
                            stackDepth = 0;
                        }
                        backSteps = 0;
                    }
                    return 0;
                }
            }
        }
        if (screenType == 4) {
            if (instance.configBytes2[84] == 0) {
                if ((instance.keys & 8) != 0) {
                    instance.configBytes2[78]++;
                    if (instance.configBytes2[78] > 8) {
                        instance.configBytes2[78] = 0;
                    }
                    markItem((byte) 1, selected);
                }
                if ((instance.keys & 4) != 0) {
                    instance.configBytes2[78]--;
                    if (instance.configBytes2[78] < 0) {
                        instance.configBytes2[78] = 8;
                    }
                    markItem((byte) 1, selected);
                }
            }
            if ((instance.keys & 0x1000010) != 0) {
                if ((instance.configBytes2[43] & 1 << instance.configBytes2[78] / 3) == 0 && !cheatEnabled && instance.configBytes2[84] != 1) {
                    openMenu(-2147483631, 1);
                    menuMode = 2;
                    purchaseChannel = 0;
                    return 0;
                }
                if (instance.configBytes2[84] == 1) {
                    instance.configBytes2[77] = instance.configBytes2[62];
                    if (instance.configBytes2[67] == 1) {
                        instance.configBytes2[76] = 2;
                        instance.configBytes2[85] = instance.configBytes2[2];
                        instance.configBytes2[3] = instance.configBytes2[71];
                        openMenu(-2147483647, 1);
                    } else {
                        openMenu(-2147483634, 1);
                        if (instance.audio.currentIndex != 5) {
                            instance.requestSound(5);
                        }
                    }
                } else {
                    instance.configBytes2[77] = instance.configBytes2[78];
                    if (instance.configBytes2[76] == 1) {
                        openMenu(-2147483647, 1);
                    } else {
                        openMenu(-2147483634, 1);
                        if (instance.audio.currentIndex != 5) {
                            instance.requestSound(5);
                        }
                    }
                }
                return 0;
            }
        }
        if (screenType == 12 && (instance.keys & 0x1000010) != 0) {
            selected = instance.configBytes2[76];
            stackDepth = 0;
            currentMenu = 0;
            openMenu(-2147483640, 1);
            return 0;
        }
        if (screenType == 9 && (instance.keys & 0x1000010) != 0) {
            openMenu(-2147483631, 1);
            menuMode = 2;
            return 0;
        }
        if (screenType == 11 && (instance.keys & 0x1000010) != 0) {
            openMenu(-2147483631, 1);
            purchaseChannel = 1;
            menuMode = 2;
            return 0;
        }
        if (screenType == 2) {
            instance.startTimer(3000);
            if (instance.configBytes2[62] == 0) {
                for (int i = 0; i < 8; i++) {
                    instance.configBytes2[44 + i] = 0;
                }
            }
            return 3;
        }
        if (screenType != 2 && screenType != 8 && (instance.keys & 0x2000000) != 0) {
            if (screenType == 4 && instance.configBytes2[84] == 1) {
                savedSelection[0] = 2;
                openMenu(Integer.MIN_VALUE, 0);
            } else {
                if (stackDepth == 0) {
                    return 1;
                }
                openMenu(0, 2);
            }
        }
        return 0;
    }

    // mode 0 opens a root menu, 1 pushes the current menu, 2 returns to the previous one
    private void openMenu(int menuId, int mode) {
        clearMenuItems();
        rowCount = 0;
        switch (mode) {
            case 0:
                stackDepth = 0;
                break;
            case 1:
                savedSelection[currentMenu] = selected;
                menuStack[stackDepth++] = currentMenu | 0x80000000;
                break;
            case 2:
                savedSelection[currentMenu] = selected;
                menuId = menuStack[--stackDepth];
                break;
            default:
                break;
        }
        int pos = 0;
        while (pos < menuTable.length && menuTable[pos++] != menuId) {}
        int header = menuTable[pos++];
        screenType = (header & 0xf) >> 0;
        if (screenType == 10) {
            return;
        }
        if (screenType == 13) {
            for (int k = 0; k < moreGamesImagePaths.length; k++) {
                moreGamesImages[k] = loadImage(moreGamesImagePaths[k]);
            }
        }
        int entry;
        while ((entry = menuTable[pos++]) != -1) {
            itemIds[itemCount] = (short) (entry & 0xfff);
            layoutItem(itemCount, entry);
            itemCount++;
        }
        currentMenu = menuId & 0x7fffffff;
        markItem((byte) 0, -1);
        if (screenType == 0 || screenType == 5 || screenType == 6) {
            viewOffset = (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 20 * itemCount) / 2 + 0 + 6;
            for (int k = 0; k < itemCount; k++) {
                itemY[k] = (short) (20 * k);
            }
            if (screenType == 0 || screenType == 6) {
                int initial;
                if ((initial = (header & 0xf0) >> 4) == 15) {
                    selected = savedSelection[currentMenu];
                } else if (initial == 14) {
                    selected = instance.configBytes2[(header & 0xf00) >> 8];
                } else {
                    selected = (header & 0xf0) >> 4;
                }
                markItem((byte) 1, selected);
            }
        }
        if (screenType == 2) {
            viewOffset = (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 20 * itemCount) / 2 + 0 + 6;
            for (int k = 0; k < itemCount - 1; k++) {
                itemY[k] = (short) (20 * k);
            }
            itemY[itemCount - 1] = (short) (194 - viewOffset);
            itemX[itemCount - 1] = (short) (176 - instance.measureWidth(lines[itemCount - 1], -1, 0, 7));
        }
        if (screenType == 7) {
            if (defaultBackgroundShown) {
                currentBackground = altBackground;
                defaultBackgroundShown = false;
            }
        } else if (!defaultBackgroundShown) {
            currentBackground = menuBackground;
            defaultBackgroundShown = true;
        }
        if (screenType == 1 || screenType == 13 || screenType == 3) {
            viewOffset = 0;
        }
        dirty |= 0xffff;
    }

    private void clearMenuItems() {
        while (itemCount > 0) {
            itemCount--;
            itemMarks[itemCount] = 0;
            lines[itemCount] = null;
        }
    }

    int menuCursor;
    int menuOffset;
    int[] scoreNames;
    int[] scoreValues;
    int menuTimer;
    int nextMenu;
    int frame;
    Image[] actionIcons;
    Image originalIcon;
    byte keyState;

    private void layoutItem(int line, int menuEntry) {
        int id = (menuEntry & 0x7f000) >> 12;
        int settingIndex = (menuEntry & 0x1f80000) >> 19;

        if (screenType != 1 && screenType != 13 && screenType != 7) {
            switch (menuEntry & 0xe000000) {
                case 0x2000000:
                    lines[line] = new StringBuffer().append(instance.getString(id)).append(" ").append(
                            Integer.toString(instance.configBytes2[settingIndex])).toString();
                    break;
                case 0x4000000:
                    lines[line] = new StringBuffer().append(instance.getString(id)).append(" ").append(
                            instance.getString(42 + instance.configBytes2[settingIndex])).toString();
                    break;
                case 0x8000000:
                    lines[line] = instance.getString(id + instance.configBytes2[settingIndex + 76]);
                    break;
                default:
                    lines[line] = instance.getString(id);
                    break;
            }
            if (screenType == 3) {
                itemY[line] = (short) (line * 14 + (0 + (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0
                        - (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 0) / 14 * 14) / 2 + 14));
                rowCount++;
            }
            itemX[line] = (short) ((176 - instance.measureWidth(lines[line], -1, 0, 7) >> 1) + 0);
            return;
        }

        // Word-wrapped text: '\t' indents, '\n' breaks the line, '$' reserves room for the next image
        int current = this.itemCount;
        String text = instance.getString(id);
        boolean wordEnded = false;
        boolean lineEnded = false;
        boolean lineFull = false;
        boolean done = false;
        String word = "";
        String lineText = "";
        int lineX = 1;
        int nextLineX = 1;
        short y = (short) (current * 14 + (0 + (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0
                - (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 0) / 14 * 14) / 2 + 14));
        int off = 0;
        int imageIndex = 0;
        boolean reserveImage = false;

        while (!done) {
            char ch;
            switch (ch = text.charAt(off)) {
                case '\t':
                    wordEnded = true;
                    nextLineX = 9;
                    lineX = 9;
                    break;
                case '\n':
                    lineEnded = true;
                    wordEnded = true;
                    nextLineX = 1;
                    break;
                case ' ':
                    wordEnded = true;
                    break;
                case '$':
                    lineEnded = true;
                    wordEnded = true;
                    reserveImage = true;
                    nextLineX = 1;
                    break;
                case '\u00b7':
                    word = new StringBuffer().append(word).append('#').toString();
                    break;
                default:
                    word = new StringBuffer().append(word).append(ch).toString();
                    break;
            }
            if (off == text.length() - 1) {
                lineEnded = true;
                wordEnded = true;
                done = true;
            }

            while (wordEnded || lineEnded || lineFull) {
                if (wordEnded) {
                    String previousText = lineText;
                    if (lineText.length() == 0) {
                        lineText = word;
                    } else {
                        lineText = new StringBuffer().append(lineText).append(" ").append(word).toString();
                    }
                    if (instance.measureWidth(lineText, -1, 0, 7) < 173) {
                        word = "";
                        wordEnded = false;
                        if (done) {
                            lineEnded = true;
                        }
                    } else {
                        lineText = previousText;
                        lineFull = true;
                        nextLineX = 1;
                    }
                }
                if (!lineEnded && !lineFull) {
                    continue;
                }
                lines[current] = lineText;
                itemX[current] = (short) lineX;
                itemY[current] = y;
                if (reserveImage) {
                    reserveImage = false;
                    moreGamesImageY[imageIndex] = y - 14;
                    int imageSpace = (moreGamesImages[imageIndex].getHeight() + 14) / 14 * 14;
                    y += imageSpace;
                    rowCount += imageSpace / 14 - 1;
                    imageIndex++;
                } else {
                    y += 14;
                }
                current++;
                lineText = "";
                rowCount++;
                if (lineFull) {
                    lineFull = false;
                } else {
                    lineEnded = false;
                }
                lineX = nextLineX;
            }
            off++;
        }
        this.itemCount = current - 1;
    }

    private byte executeScript(int action, int[] script) {
        int ifDepth = 0;
        boolean[] ifFlags = new boolean[10];
        for (int i = 0; i < 10; i++) {
            ifFlags[i] = true;
        }
        boolean currentIf = true;
        int ret = 0;

        for (int i = 0; i < script.length; i++) {
            if (script[i] == action) {
                for (; script[i] != -1; i++) {
                    int operand = script[i] & 0xfffffff;
                    int index = (script[i] & 0xff00) >> 8;
                    byte value = (byte) (script[i] & 0xff);
                    int opcode;

                    // Conditional blocks: if / else / endif
                    switch (opcode = script[i] & 0xf0000000) {
                    case 0x10000000:
                        ifFlags[ifDepth++] = currentIf;
                        if (currentIf) {
                            currentIf = instance.configBytes2[index] == value;
                        }
                        break;
                    case 0x20000000:
                        if (ifFlags[ifDepth - 1]) {
                            currentIf = !currentIf;
                        }
                        break;
                    case 0x30000000:
                        ifDepth--;
                        currentIf = ifFlags[ifDepth];
                        break;
                    default:
                        break;
                    }

                    if (currentIf) {
                        switch (opcode) {
                        case 0x80000000:
                            instance.configBytes2[index] = value;
                            writeRecord("S", instance.configBytes2, 76);
                            break;
                        case 0x90000000:
                            ret = 5;
                            break;
                        case 0xA0000000: {
                            int elem;
                            for (elem = 0; elem < itemCount && itemIds[elem] != (script[i] & 0xff00000) >> 20; elem++) {
                            }
                            layoutItem(elem, operand << 12);
                            dirty |= 0xffff;
                            break;
                        }
                        case 0xB0000000:
                            backSteps = operand;
                            break;
                        case 0xC0000000:
                            soundSuspended = false;
                            instance.requestSound(value);
                            break;
                        case 0xD0000000:
                            instance.stopSound();
                            break;
                        case 0xF0000000:
                            openMenu(0, 2);
                            break;
                        case 0x40000000:
                            return (byte) ret;
                        case 0x50000000:
                            instance.configBytes2[index] = instance.configBytes2[value];
                            break;
                        case 0x70000000: {
                            ret = 1;
                            targetMenu = index | 0x80000000;
                            break;
                        }
                        default:
                            break;
                        }
                    }
                }
                return (byte) ret;
            }
        }

        return 6;
    }

    private void markItem(byte mark, int line) {
        if (line == -1) {
            int index = this.itemCount;
            while (index > 0) {
                index--;
                setLineMarked(index, mark);
            }
            return;
        }
        setLineMarked(line, mark);
    }

    private void setLineMarked(int line, int mark) {
        if (mark == 0) {
            itemMarks[line] &= ~0x80;
            dirty |= 0xffff;
            return;
        }
        if (mark == 1) {
            itemMarks[line] |= 0x80;
            dirty |= 0xffff;
            return;
        }
    }

    private void paintLines(Graphics g) {
        g.setColor(0xffffff);
        if (screenType == 13) {
            // draw images between the text lines
            g.setClip(0, 0, 176, 208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0);
            for (int i = 0; i < moreGamesImages.length; i++) {
                int imageY = moreGamesImageY[i] + viewOffset * 14;
                g.drawImage(moreGamesImages[i], 176 - moreGamesImages[i].getWidth() >> 1, imageY, 0);
            }
        }
        for (int i = 0; i < this.itemCount; i++) {
            if ((screenType == 1 || screenType == 13 || screenType == 3) && itemY[i] + viewOffset * 14 < (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4)
                    - 0 - 0 - 0) / 14 * 14 + (0 + (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0
                    - (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 0) / 14 * 14) / 2 + 14) - 1
                    && itemY[i] + viewOffset * 14 >= 0 + (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0
                    - (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 0) / 14 * 14) / 2 + 14 - 1) {
                instance.drawText(g, lines[i], itemX[i], itemY[i] + viewOffset * 14 - 14, -1, 0, 7, null);
            }
            if (screenType == 0 || screenType == 2 || screenType == 5 || screenType == 8 || screenType == 9 || screenType == 12 || screenType == 11) {
                if ((itemMarks[i] & 0x80) != 0) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0x10314a);
                    fillSteppedBox(g, 2, viewOffset + itemY[i] + 0, 172, 14, 2);
                    g.setColor(0xa0314a);
                    fillSteppedBox(g, 2, viewOffset + itemY[i] + 0, 171, 13, 2);
                }
                instance.drawText(g, lines[i], itemX[i], itemY[i] + viewOffset, -1, 0, 7, null);
            }
        }
        if (screenType == 4) {
            boolean b = instance.configBytes2[84] == 1;
            byte theme = b ? instance.configBytes2[62] : instance.configBytes2[78];
            boolean b2 = (instance.configBytes2[43] & 1 << theme / 3) == 0 && !b;
            drawCentered(g, instance.getString(50 + theme), 104 - (instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1) - 28 - 8 + 14);
            if (b2) {
                drawCentered(g, instance.getString(62), 104 - (instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1) - 28 - 8);
                drawCentered(g, instance.getString(59),
                        104 - (instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1) + instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) + 8);
                drawCentered(g, instance.getString(theme / 3 - 1 + 60),
                        104 - (instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1) + instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) + 8 + 14);
            } else {
                int index;
                if (b) {
                    index = instance.configBytes2[67] == 1 ? 46 : 34;
                } else {
                    index = 47;
                }
                drawCentered(g, instance.getString(index), 104 - (instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1) - 28 - 8);
                // best time stored little-endian in the configBytes2 record
                drawTime(g,
                        (instance.configBytes2[4 + (theme << 2) + 0] & 0xff) + ((instance.configBytes2[4 + (theme << 2) + 1] & 0xff) << 8)
                        + ((instance.configBytes2[4 + (theme << 2) + 2] & 0xff) << 16) + ((instance.configBytes2[4 + (theme << 2) + 3] & 0xff) << 24),
                        104 - (instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1) + instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) + 8);
            }
            instance.drawSprite(g, 88 - (instance.getSpriteWidth(((iconBank & ~0xffff) >> 16) + 3) >> 1),
                    104 - (instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1),
                    b2 ? ((iconBank & ~0xffff) >> 16) + 3 + 9 : ((iconBank & ~0xffff) >> 16) + 3 + theme, 0);
            if (!b) {
                instance.drawSprite(g,
                        88 - (instance.getSpriteWidth(((iconBank & ~0xffff) >> 16) + 3) >> 1) - 4
                        - instance.getSpriteWidth(((instance.menuFontId & ~0xffff) >> 16) + 0 + 2),
                        (instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1)
                        - (instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 2) >> 1)
                        + (104 - (instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1)), ((instance.menuFontId & ~0xffff) >> 16) + 0 + 2, 0);
                instance.drawSprite(g,
                        88 - (instance.getSpriteWidth(((iconBank & ~0xffff) >> 16) + 3) >> 1) + instance.getSpriteWidth(((iconBank & ~0xffff) >> 16) + 3) + 4,
                        (instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1)
                        - (instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 3) >> 1)
                        + (104 - (instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1)), ((instance.menuFontId & ~0xffff) >> 16) + 0 + 3, 0);
            }
        }
        if (screenType == 6) {
            int[] iconSprites = {((iconBank & ~0xffff) >> 16) + 0 + 0, ((iconBank & ~0xffff) >> 16) + 0 + 1, ((iconBank & ~0xffff) >> 16) + 0 + 2};
            int rowStep = instance.getSpriteHeight(iconSprites[0]) + 5;
            int iconX = 88 - (maxLabelWidth + 5 + instance.getSpriteWidth(iconSprites[0]) >> 1);
            int spriteY;
            int textY = spriteY = (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0 >> 1)
                    - (instance.getSpriteHeight(((iconBank & ~0xffff) >> 16) + 0 + 0) * 3 + 10 >> 1) + 0 - 6;
            for (int j = 0; j < 3; j++) {
                instance.drawSprite(g, iconX, spriteY, iconSprites[j], 0);
                spriteY += rowStep;
            }
            rowStep -= 14;
            int textX = iconX + (instance.getSpriteWidth(iconSprites[0]) + 5);
            for (int k = 0; k < this.itemCount; k++) {
                if (k == this.itemCount - 1) {
                    textX = 176 - instance.measureWidth(lines[k], -1, 0, 7) >> 1;
                }
                if ((itemMarks[k] & 0x80) != 0) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xa0314a);
                    if (k == this.itemCount - 1) {
                        fillSteppedBox(g, 2, textY + 0, 172, 13, 2);
                    } else {
                        fillSteppedBox(g, textX - 2, textY + 0, maxLabelWidth + 4, 13, 2);
                    }
                }
                instance.drawText(g, lines[k], textX, textY, -1, 0, 7, null);
                textY += (k & 1) == 0 ? 14 : rowStep;
            }
        }
    }

    private static void drawCentered(Graphics g, String s, int y) {
        int x = 176 - instance.measureWidth(s, -1, 0, 7) >> 1;
        instance.drawText(g, s, x, y, -1, 0, 7, null);
    }

    private static void drawTime(Graphics g, int time, int y) {
        int mins = time / 600;
        int secs = time / 10 % 60;
        int tenths = time % 10;
        String text;
        if (time > 0) {
            text = new StringBuffer().append(instance.getString(49)).append(mins < 10 ? "0" : "").append(
                            Integer.toString(mins)).toString();
            String secsText = new StringBuffer().append(secs < 10 ? "0" : "").append(Integer.toString(secs)).toString();
            String tenthsText = Integer.toString(tenths);
            text = new StringBuffer().append(text).append("'").append(secsText).append(",").append(tenthsText).toString();
        } else {
            text = new StringBuffer().append(instance.getString(49)).append("--:--").toString();
        }
        int x = 176 - instance.measureWidth(text, -1, 0, 7) >> 1;
        instance.drawText(g, text, x, y, -1, 0, 7, null);
    }

    private void paintMenu(Graphics g) {
        if (instance.fullRedraw) {
            dirty = -1;
            menuActive = true;
        }
        if (!menuActive) {
            return;
        }
        if (inputStarted) {
            if (instance.fullRedraw) {
                dirty = 0xffff;
            }
            g.setClip(0, 0, 176, 208);
            if ((dirty & 0x1) == 1) {
                dirty &= ~0x1;
                if (screenType == 7) {
                    g.drawImage(currentBackground, 0, 0, 0);
                } else if (screenType == 13) {
                    g.setColor(0x3c);
                    g.fillRect(0, 0, 176, 208);
                } else {
                    g.drawImage(currentBackground, 0, 0, 0);
                }
            }
            if ((dirty & 0x4) == 4) {
                dirty &= ~0x4;
                paintLines(g);
            }
            if ((dirty & 0x2) == 2) {
                dirty &= ~0x2;
                // scroll arrows
                if (screenType == 1 || screenType == 13 || screenType == 3) {
                    if (viewOffset < 0) {
                        instance.drawSprite(g, 89, 208 - (instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 0) + 1),
                                ((instance.menuFontId & ~0xffff) >> 16) + 0 + 1, 0);
                    }
                    if (viewOffset > -(rowCount - (208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 0) / 14)) {
                        instance.drawSprite(g, 88 - instance.getSpriteWidth(((instance.menuFontId & ~0xffff) >> 16) + 0 + 0) - 1,
                                208 - (instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 0) + 1),
                                ((instance.menuFontId & ~0xffff) >> 16) + 0 + 0, 0);
                    }
                }
                // soft keys
                if (screenType != 2 && screenType != 8 && screenType != 7) {
                    instance.drawSprite(g, 0, 208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4),
                            ((instance.menuFontId & ~0xffff) >> 16) + 0 + 6, 0);
                    instance.drawSprite(g, 176 - instance.getSpriteWidth(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4),
                            208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4), ((instance.menuFontId & ~0xffff) >> 16) + 0 + 4, 0);
                }
            }
        }
        if (!inputStarted && menuActive && !skipKeyWait) {
            instance.drawSprite(g, 0, 208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4),
                    ((instance.menuFontId & ~0xffff) >> 16) + 0 + 6, 0);
            instance.drawSprite(g, 176 - instance.getSpriteWidth(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4),
                    208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4), ((instance.menuFontId & ~0xffff) >> 16) + 0 + 6, 0);
        }
    }

    private static void fillSteppedBox(Graphics g, int x, int y, int w, int h, int steps) {
        x--;
        w += 2;
        int left = x + steps;
        int width = w - (steps << 1);
        for (int i = 0; i < steps; i++) {
            g.fillRect(left, y, width, h);
            h -= 2;
            width += 2;
            left--;
            y++;
        }
    }

    private static char fetchByte(String url) {
        boolean error = false;
        char theByte = '\u0000';
        try {
            HttpConnection con = (HttpConnection) Connector.open(url, 1, true);
            con.setRequestMethod("GET");

            if (con.getResponseCode() != 200) {
                error = true;
            }
            InputStream is = ((InputConnection) con).openInputStream();
            theByte = (char) is.read();
            is.close();
            con.close();
        } catch (Exception e) {
            error = true;
        }

        if (error) {
            return '\uFFFF';
        }
        return theByte;
    }


    int mode;
    int subMode;
    int[] lineOffsets;
    int[] lineLengths;
    int counter;
    String[] strings;
    boolean[] loadedFlags;
    int lastKey;
    int keyFlags;
    int keyRepeat;
    int[] carOrder;
    byte[] topBarData;
    int topBarHeight;
    int brakeLightFrame;
    int driftFactor;
    int leftSmokeFrame;
    int rightSmokeFrame;
    int leftSmokeTimer;
    int rightSmokeTimer;
    int brakeTicks;
    int dustFrame;
    int lineObjectCursor;
    int[] hudCache;
    int chaserMarker;
    int rightSceneryHead;
    int leftSceneryTail;
    int rightSceneryTail;
    int carScaleCount;
    int objectScaleCount;
    Image nearBackdrop;
    Image farBackdrop;
    boolean stripeToggle;
    int viewBottom;
    int scaleStep;
    int[] stripeRowOffsets;
    int backgroundScroll;
    int trackPos;
    int curve;
    int backdropPan;
    int carBaseY;
    int inverseScreenWidth;
    boolean fillingRing;
    boolean cellLoaded;
    boolean cellInProgress;
    int pending;
    int cellOvershoot;
    int sceneryPosition;
    int currentTrack;
    int cellRow;
    int cellOffset;
    int cellSharpness;
    int cellStepsLeft;
    int cellKind;
    int roadHeading;
    int hillProgress;
    int previousHill;
    int cellHill;
    int hillStep;
    int panValue;
    int[][] heightRing;
    int[][] roadRing;
    int[] scaleTable;
    int[] rowDepths;
    int[] curveTable;
    int[][] projected;
    int bumpFrame;
    int[][] trackCells;
    byte[] objectScaleRows;
    byte[] carScaleRows;
    int[] recordHandles;
    int[] paletteBases;
    int countdownLength;
    int countdownStep;
    int[] bestLapClock;
    int lastLapTime;
    byte finishStep;
    boolean showLapDelta;
    boolean countdownSoundQueued;
    int dialogWidth2;

    /**
     * Builds all per-race state from configBytes2 and the loaded track data. resetRace releases
     * what this allocates.
     */
    private void setupRace() {
        bumpType = 0;
        clock = new int[5];

        lastLapClock = new int[5];
        bestLapClock = new int[5];

        bestLapTime = Integer.MAX_VALUE;
        showLastLap = false;
        playerGridSlot = instance.configBytes2[3] - 1;

        raceTime = 0;
        trackLength = 0;
        finishCount = 0;
        raceReady = false;
        countdownSoundQueued = false;
        finishStep = 0;

        bumpTimer = 0;

        bumpFrame = 0;
        phase = 1;

        currentTrack = instance.configBytes2[77];
        loadSineTable();
        curveTable = readIntArray(8);
        setOrderLength(0);

        releaseSpriteTables();

        recordHandles = new int[5];
        paletteBases = new int[5];
        fontId = registerRecord("/4");
        loadTrack(currentTrack);
        backgroundImage
                = loadImageBytes(backgroundData);

        carOrder = new int[16];

        championshipPoints = new byte[8];
        for (int k = 0; k < 8; k++) {
            championshipPoints[k] = configBytes2[44 + k];
        }
        // The lap record for the current track, read as four little-endian bytes starting at 4 +
        // track * 4.
        trackRecord = (configBytes2[4 + currentTrack * 4 + 0] & 0xff)
                + ((configBytes2[4 + currentTrack * 4 + 1] & 0xff) << 8)
                + ((configBytes2[4 + currentTrack * 4 + 2] & 0xff) << 16)
                + ((configBytes2[4 + currentTrack * 4 + 3] & 0xff) << 24);

        topBarImage = loadImageBytes(topBarData);

        bottomBanner
                = loadImageBytes(bottomBannerData);
        bottomImage = loadImageBytes(bottomData);
        bottomBarHeight = bottomBanner.getHeight()
                + bottomImage.getHeight();

        topBarHeight = topBarImage.getHeight();
        // Eight cars of 18 ints each. The car at base 126 (slot 7) is the one whose lap times and
        // phase updateCar tracks.
        carState = new int[18 * 8];
        carState[127 + 14] = 0;
        carState[127 + 15] = 0;
        carState[127 + 12] = 0;
        carState[127 + 13] = 0;
        gears = instance.configBytes2[82];
        // These are factors out of 256; for example, configBytes2[83] = 2 gives wingPushFactor 236 and
        // wingSpeedFactor 232.
        wingPushFactor = 256 - instance.configBytes2[83] * 10;
        wingSpeedFactor = 256 - instance.configBytes2[83] * 12;
        // Only values 0..2 of configBytes2[81] set driftFactor and driftPerLap; any other value leaves
        // the previous ones.
        if (instance.configBytes2[81] == 2) {
            driftFactor = 272;
            driftPerLap = 1;
        }
        if (instance.configBytes2[81] == 1) {
            driftFactor = 256;
            driftPerLap = 4;
        }
        if (instance.configBytes2[81] == 0) {
            driftFactor = 240;
            driftPerLap = 8;
        }
        carState[126 + 7] = 15;
        signSegmentKey = -1;
        curveSign = -1;
        curveSignTicks = 0;
        curveSignSide = 0;
        skipNextSign = false;
        brakeLightFrame = 0;
        brakeTicks = 0;
        leftSmokeTimer = 0;
        rightSmokeTimer = 0;
        leftSmokeFrame = -1;
        rightSmokeFrame = -1;
        dustFrame = -1;
        segmentCount = 0;

        // Count the track segments and sum up the track length
        int seg = 0;
        int segKey;
        int prevSegKey = trackCells[0][0] & 0xf000ff;
        int lastCellIndex = 0;
        int segmentEnd = 0;
        // Walks the three-int cells of trackCells[0] until it meets a cell of type 3. A new segment
        // starts whenever the type bits or the low byte change, and the final +1 counts the last
        // open segment.
        for (int cellPos = 0; ; cellPos += 3) {
            int cell = trackCells[0][cellPos + 0];
            if (((cell & 0xf00000) >> 20) == 3) {
                break;
            }
            segKey = cell & 0xf000ff;
            if (segKey != prevSegKey) {
                segmentCount++;
            }
            prevSegKey = segKey;
            // trackLength is in whole units, while positions and segment ends are kept 256 times
            // larger.
            trackLength += ((trackCells[0][cellPos + 0] & 0xfff00) >> 8);
        }
        segmentCount++;
        segmentTable = new int[segmentCount * 4];

        // Fill in one entry per segment
        segKey = trackCells[0][0] & 0xf000ff;
        prevSegKey = segKey;
        for (int pos = 0; ; pos += 3) {
            int cell = trackCells[0][pos + 0];
            if (((cell & 0xf00000) >> 20) == 3) {
                break;
            }
            segKey = cell & 0xf000ff;
            if (prevSegKey != segKey) {
                // Entry layout: the first word of the segment's last cell, the running end
                // position (scaled by 256), and the sign-extended high halves of that cell's
                // second and third words.
                segmentTable[seg * 4 + 0] = trackCells[0][lastCellIndex + 0];
                segmentTable[seg * 4 + 2] = (trackCells[0][lastCellIndex + 1] & 0xffff0000) >> 16;
                segmentTable[seg * 4 + 3] = (trackCells[0][lastCellIndex + 2] & 0xffff0000) >> 16;
                segmentTable[seg * 4 + 1] = segmentEnd;
                seg++;
            }
            segmentEnd += (((trackCells[0][pos + 0] & 0xfff00) >> 8) << 8);
            lastCellIndex = pos;
            prevSegKey = segKey;
        }
        // The loop stores a segment only when the next one begins, so the last segment is written
        // here.
        segmentTable[seg * 4 + 0] = trackCells[0][lastCellIndex + 0];
        segmentTable[seg * 4 + 2] = (trackCells[0][lastCellIndex + 1] & 0xffff0000) >> 16;
        segmentTable[seg * 4 + 3] = (trackCells[0][lastCellIndex + 2] & 0xffff0000) >> 16;
        segmentTable[seg * 4 + 1] = segmentEnd;
        carState[127] = 0;
        int gridPosition = 225792;
        int sideToggle = 0;
        carState[132] = 0;
        carState[133] = 0;
        carState[134] = 0;
        carState[135] = 0;
        carState[132] = 0;
        // Modes 0 and 3 race the car at base 126 alone, and every other car slot is filled with
        // -1.
        if (instance.configBytes2[76] == 0 || instance.configBytes2[76] == 3) {
            for (int k = 0; k < 126; k++) {
                carState[k] = -1;
            }
            carState[126 + 0] = -65536;
            carState[126 + 2] = 64 * 63 * 8;
            carState[126 + 3] = 64 * 63 * 8;
            carState[126 + 9] = 0;

        } else {
            byte[] qualifyingRanks = new byte[8];

            for (int k = 0; k < 8; k++) {
                qualifyingRanks[k] = configBytes2[53 + k];
            }
            int npcCount = 0;
            int stageNum = -1;
            int slot = 0;
            int nextOpponent = 0;
            int[] order = {
                1, 2, 3, 4, 5, 6, 7
            };

            // Randomly shuffle the opponent order within two groups
            for (int row = 0; row < 2; row++) {
                for (int pass = 0; pass < 2 + row; pass++) {
                    // Row 0 walks positions 0..3 twice and wraps its swap partner from 4 back to
                    // 0. Row 1 walks 4..6 three times and wraps 7 back to 4, so the two groups
                    // never mix.
                    for (int pos = row * 4; pos < row * 4 + 3 + (1 - row); pos++) {
                        // The chance of a swap rises with pos. At pos 0 the roll (0..255) must be
                        // above 208, and at pos 4 above 16. From pos 5 on the threshold is
                        // negative, so those positions always swap.
                        if (absInt(random.nextInt() % 256) > 256 - (pos + 1) * 48) {
                            int j = pos + 1;
                            if (row == 0 && j > 3) {
                                j = 0;
                            }
                            if (row == 1 && j > 6) {
                                j = 4;
                            }
                            int tmp = order[pos];
                            order[pos] = order[j];
                            order[j] = tmp;
                        }
                    }
                }
            }

            // Place the cars on the grid; the player's slot is filled last
            int i = 0;
            // When i reaches the player's grid slot (playerGridSlot), that pass writes to slot 7 (base
            // 126) instead. npcCount then becomes -1, so every later opponent lands one slot
            // lower. The car at base 126 takes the grid position and side that belong to playerGridSlot.
            do {
                if (i >= 8) {
                    break;
                }
                if (i == playerGridSlot) {
                    stageNum = i;
                    i = 7;
                }
                carState[(i + npcCount) * 18 + 3]
                        = carState[(i + npcCount) * 18 + 2]
                        = gridPosition;
                carState[(i + npcCount) * 18 + 7] = random.nextInt() & 0xf;
                carState[(i + npcCount) * 18 + 8] = 0;
                carState[(i + npcCount) * 18 + 9] = 0;
                carState[(i + npcCount) * 18 + 0] = sideToggle != 0 ? 64 * 64 * 16 : -(64 * 64 * 16);
                sideToggle = sideToggle != 0 ? 0 : 1;
                gridPosition -= 64 * 63 * 8;
                if (playerGridSlot == stageNum) {
                    carState[(i + npcCount) * 18 + 6] = 0;
                } else if (instance.configBytes2[76] == 2) {
                    slot = 1;
                    // Mode 2 looks for the rank byte equal to this grid index. The match is
                    // overwritten with 127 so it cannot be used twice; with no match the slot
                    // falls back to 7.
                    while (i != qualifyingRanks[slot]) {
                        slot++;
                        if (slot == 8) {
                            slot--;
                            break;
                        }
                    }
                    qualifyingRanks[slot] = 127;
                    carState[(i + npcCount) * 18 + 6] = slot;
                } else {
                    carState[(i + npcCount) * 18 + 6] = order[nextOpponent];
                    nextOpponent++;
                }
                if (playerGridSlot == stageNum) {
                    i = stageNum;
                    stageNum = -1;
                    npcCount = -1;
                }
                i++;
            } while (true);
        }
        // Field 2 of the car at base 126, rounded from units of 256 to whole units.
        startPosition = carState[128] + 128 >> 8;
        hudCache = new int[13];
        forceRedraw = true;
        for (int k = 0; k < hudCache.length; k++) {
            hudCache[k] = -1;
        }

        chaserMarker = Integer.MAX_VALUE;

        heightRing
                = new int[505][3];
        roadRing
                = new int[505][3];
        projected = new int[48][2];
        viewBottom = 208 - bottomBarHeight;
        inverseScreenWidth = 372;

        rowDepths = readIntArray(6);
        scaleTable = readIntArray(7);

        cellOffset = 0;
        stripeToggle = false;
        stripeCounter = 0;
        cellLoaded = false;
        cellInProgress = false;
        cellSharpness = 0;
        cellStepsLeft = 0;
        cellOvershoot = -1;
        cellKind = 0;
        roadHeading = 0;
        hillProgress = 0;
        previousHill = 0;
        cellHill = 0;
        hillStep = 0;
        panValue = 0;
        fillingRing = true;
        cellRow = 0;
        carBaseY = 0;
        trackPos = 0;
        curve = 0;
        backgroundScroll = 0;
        backdropPan = 0;
        stripeRowOffsets
                = new int[2];
        for (int k = 0; k < 2; k++) {
            stripeRowOffsets[k] = k * 35;
        }
        scaleStep = 186;
        pending = 504;
        bufPos = trackPos;

        sceneryPosition = carState[128] >> 8;
        // Inclusive range sizes are end - start + 1; carScaleCount adds one more.
        carScaleCount = cellRangeEnd[(recordHandles[1] & 0xfff) + 8] - cellRangeStart[(recordHandles[1] & 0xfff) + 8]
                + 1 + 1;
        objectScaleCount = cellRangeEnd[(recordHandles[0] & 0xfff) + 6] - cellRangeStart[(recordHandles[0] & 0xfff) + 6]
                + 1;

        short[] objectWidths = new short[13];
        short[] carWidths = new short[15];
        int carWidthCount = 0;

        // Filled from n = 9 downwards, so carWidths[9] holds the n = 0 sample; objectWidths[7] likewise
        // holds its n = 0 sample.
        for (int n = 9; n >= 0; n--) {
            int ref;
            if (n < 2) {
                ref = cellRangeStart[((recordHandles[1] & 0xfff) >> 0) + playerFrameOffsets[n << 3]];
                if (playerFrameOffsets[n << 3] == 8) {
                    ref += n - 1;
                }
            } else {
                ref = cellRangeStart[((recordHandles[1] & 0xfff) >> 0) + 8] + n - 1;
            }
            int piece = blockPieces[ref] & 0xfff;
            short sampleSprite = pieceData[piece + 2];
            carWidths[carWidthCount++] = spriteWidths[sampleSprite];
        }

        int objectWidthCount = 0;
        for (int n = 7; n >= 0; n--) {
            int ref = cellRangeStart[((recordHandles[0] & 0xfff) >> 0) + 6] + n;
            int piece = blockPieces[ref] & 0xfff;
            short sampleSprite = pieceData[piece + 2];
            objectWidths[objectWidthCount++] = spriteWidths[sampleSprite];
        }

        // Scales so that the reference sample maps to 286. For example, a sample of 572 gives 512.
        int carScale = (carWidths[9] << 8) / 286;
        int rowScale = 0;
        int carLevel = 0;
        int carRowCount = 0;
        int row = 47;

        carScaleRows = new byte[15];

        int objectScale = (objectWidths[7] << 8) / 286;

        objectScaleRows = new byte[13];
        int objectRowCount = 0;
        int objectLevel = 0;
        for (int k = 0; k < objectScaleRows.length; k++) {
            objectScaleRows[k] = 0;
        }
        for (int k = 0; k < carScaleRows.length; k++) {
            carScaleRows[k] = 0;
        }
        // Record the rows at which the sampled widths are reached
        for (; row >= 0; row--) {
            int roadWidth = 286 * scaleTable[rowScale + 128 >> 8];
            int carWidth = roadWidth * carScale + 32768 >> 16;
            if (carWidths[carLevel] < carWidth) {
                carLevel++;
                carScaleRows[carRowCount++] = (byte) (row + 4);
            }
            if (objectWidths[objectLevel] < roadWidth * objectScale + 32768 >> 16) {
                objectLevel++;
                objectScaleRows[objectRowCount++] = (byte) row;
            }
            rowScale += 186;
        }

        sceneryRing = new int[300];
        for (int k = 0; k < sceneryRing.length; k++) {
            sceneryRing[k] = -1;
        }
        leftPattern = sceneryPatterns[0];

        leftPatternPos = 0;
        leftCountdown = 0;
        leftRepeats = leftPattern[2];
        rightPattern = sceneryPatterns[0];
        rightPatternPos = 0;
        rightCountdown = 0;
        rightRepeats = rightPattern[2];
        leftSceneryHead = 0;
        rightSceneryHead = 0;
        leftSceneryTail = 0;
        rightSceneryTail = 0;
        exhausted = false;
        lineObjectCursor = 0;
        visibleLineObjectCount = 0;
        visibleLineObjects = new int[40];
        visibleCarCount = 0;
        carDrawOrder
                = new int[14];
        visibleCars
                = new int[28];
        holding = false;
        leavingRace = false;
        tick();
        phase = 0;
        startLightsFrame = cellRangeStart[((recordHandles[0] & 0xfff) >> 0) + 7];
        countdownLength = cellRangeEnd[(recordHandles[0] & 0xfff) + 7] - cellRangeStart[(recordHandles[0] & 0xfff) + 7]
                + 1;
        countdownStep = -1;
        prefetchSound(2);
        dialogLine1 = getString(26);
        dialogLine2 = getString(27);
        dialogLine3 = getString(8);
        dialogWidth1 = measureWidth(dialogLine1, 1, fontId, 7);
        dialogWidth2 = measureWidth(dialogLine2, 1, fontId, 7);
        dialogWidth3 = measureWidth(dialogLine3, 1, fontId, 7);
        barsToRedraw = 3;
        setOrderLength(0);

        System.gc();

        // Allocate, touch and release a large buffer before the race starts
        scratchBuffer = new byte[262144];
        for (int k = 0; k < scratchBuffer.length; k++) {
            scratchBuffer[k] = (byte) k;
        }
        scratchBuffer = null;

        System.gc();
    }

    // Exits the race and unloads everything
    private void resetRace() {
        // Clears references so the race data can be collected; startTimer(2000) is called first.
        raceReady = false;
        startTimer(2000);

        soundSuspended = false;

        freeSineTable();

        setOrderLength(0);
        releaseSpriteTables();

        recordHandles = null;
        paletteBases = null;
        backgroundImage = null;

        bottomBanner
                = bottomImage
                = topBarImage = null;
        carState = null;
        hudCache = null;
        sceneryRing = null;
        nearBackdrop = null;
        roadImage = null;
        farBackdrop = null;

        heightRing
                = roadRing = null;

        rowDepths = scaleTable = null;
        stripeRowOffsets
                = null;

        dialogLine1
                = dialogLine2
                = dialogLine3 = null;
    }

    // Updates the state of one car
    private void updateCar(int base, int flags) {
        // Left and right together cancel each other
        if ((flags & 0xc) == 12) {
            flags &= ~0xc;
        }
        // Fields 4 and 5 keep x and the position from before this call.
        carState[base + 4] = carState[base + 0];
        carState[base + 5] = carState[base + 2];
        // The segment type sits in bits 20..23 of the segment's first word. Type 2 always uses the
        // minimum curve of 38. Other types use the low byte minus 38, floored at 38.
        int segType = (segmentTable[carState[base + 9] * 4 + 0] & 0xf00000) >> 20;
        int segCurve = 256;
        if (segType == 2) {
            segCurve = 38;
        } else {
            segCurve = (segmentTable[carState[base + 9] * 4 + 0] & 0xff)
                    - 38;
            if (segCurve < 38) {
                segCurve = 38;
            }
        }
        int gearSpeedFactor = 256,
                gearPickupFactor = 256;
        if (gears == 0) {
            gearSpeedFactor = 254;
            gearPickupFactor = 272;
        }
        // Speed up towards the maximum, or slow down
        if ((flags & 0x12) == 0) {
            // Each call closes 4/256 of the gap to the top speed 315392, scaled by gearPickupFactor. From
            // the floor of 88309 that is 3548, or 3769 at gears 0.
            carState[base + 16] += ((315392 - carState[base + 16]) * 4 >> 8) * gearPickupFactor >> 8;
        } else {
            carState[base + 16] -= 6160;
        }
        if (carState[base + 16] > 315392) {
            carState[base + 16] = 315392;
        }
        if (carState[base + 16] < 88309) {
            carState[base + 16] = 88309;
        }
        carState[base + 15] = carState[base + 16] * gearSpeedFactor >> 8;
        carState[base + 15] = carState[base + 15] * wingSpeedFactor >> 8;

        int curveExcess = segCurve - 38;
        if (curveExcess < 0) {
            curveExcess = 0;
        }
        // Every car reads the value at carState[126] here (field 0 of the car at base 126).
        // Segment type 0 then slows by this factor and type 1 speeds up by it.
        int lineFactor = 256 * (carState[126] * curveExcess >> 16) >> 8;
        int speed = carState[base + 16];
        if (segType == 0) {
            speed = speed * (256 - lineFactor) >> 8;
        }
        if (segType == 1) {
            speed = speed * (256 + lineFactor) >> 8;
        }
        int step = speed * 2048 >> 16;
        // The advance is rounded down to a multiple of 256, so positions move in whole track
        // units. At top speed 315392: step is 9856, 9856 * (384 - 154) >> 8 = 8855, and clearing
        // the low byte gives 8704.
        int advance = step * (384 - (step * 1024 >> 16)) >> 8 & ~0xff;
        carState[base + 2] += advance;
        carState[base + 3] += advance;
        // Steering
        if ((flags & 0xc) == 0) {
            // No steering input, so bring the car back to the center smoothly
            if (carState[base + 13] > 0) {
                carState[base + 13] -= 64;
                if (carState[base + 13] < 0) {
                    carState[base + 13] = 0;
                }
            }
            if (carState[base + 13] < 0) {
                carState[base + 13] += 64;
                if (carState[base + 13] > 0) {
                    carState[base + 13] = 0;
                }
            }
        } else {
            // Steering against the current direction adds 192 on top of 128, so the car turns back
            // faster. Field 13 stays within -1024..1024.
            if ((flags & 4) != 0) {
                if (carState[base + 13] > 0) {
                    carState[base + 13] -= 192;
                }
                carState[base + 13] -= 128;
                if (carState[base + 13] < -1024) {
                    carState[base + 13] = -1024;
                }
            }
            if ((flags & 8) != 0) {
                if (carState[base + 13] < 0) {
                    carState[base + 13] += 192;
                }
                carState[base + 13] += 128;
                if (carState[base + 13] > 1024) {
                    carState[base + 13] = 1024;
                }
            }
        }
        if (carState[base + 16] > 29568) {
            int over = carState[base + 16] - 88309;
            if (over < 0) {
                over = 0;
            }
            // More excess speed on a segment with a higher curve value means more grip loss. The
            // cap of 320 makes steerRate 0, and then steering moves the car no further sideways. With
            // zero excess, steerRate is 3840, so a full steer of 1024 shifts x by 15360.
            int gripLoss = over * (208 * segCurve >> 8) >> 16;
            if (gripLoss > 320) {
                gripLoss = 320;
            }
            int steerRate = 3072 * (320 - gripLoss) >> 8;
            if (carState[base + 13] < 0) {
                carState[base + 0] -= -carState[base + 13] * steerRate >> 8;
            }
            if (carState[base + 13] > 0) {
                carState[base + 0] += carState[base + 13] * steerRate >> 8;
            }
        }

        if (carState[base + 14] > 0) {
            carState[base + 0] += carState[base + 14];
            carState[base + 14] = (carState[base + 14] * 160 >> 8);
        }
        if (carState[base + 14] < 0) {
            carState[base + 0] += carState[base + 14];
            // Negative values are negated before the shift so the decay rounds toward zero.
            // Shifting -1 directly would stay at -1 for ever, while here -1 * 160 >> 8 becomes 0.
            carState[base + 14] = -((-carState[base + 14] * 160) >> 8);
        }

        // Wrap around at the end of the track and flag the lap crossing
        if (carState[base + 2] >= (trackLength << 8)) {
            // The previous position is moved back by the same track length, so the per-call
            // distance (field 2 minus field 5) survives the wrap.
            int delta = carState[base + 2] - carState[base + 5];
            carState[base + 2] -= trackLength << 8;
            carState[base + 5] = carState[base + 2] - delta;
            carState[base + 9] = 0;
            // Bit 31 of field 7 marks a pending line crossing. The low bits keep the value set at
            // the start: random 0..15, or 15 for the car at base 126.
            carState[base + 7] |= 0x80000000;
        } else if (carState[base + 2] >= segmentTable[carState[base + 9] * 4 + 1]) {
            carState[base + 9]++;
        }

        // Lap completed once the car is far enough past the line
        if ((carState[base + 7] & 0x80000000) == Integer.MIN_VALUE && carState[base + 2] > 278528) {
            carState[base + 8]++;
            if (base == 126) {
                // Time in tenths of a second, built from the digit slots. For example, 1'23"4 is
                // 1*600 + 2*100 + 3*10 + 4 = 834. clock[0] is not included.
                int lapTime = clock[4] * 600
                        + clock[3] * 10 * 10
                        + clock[2] * 10
                        + clock[1];
                // lastLapTime is set only after this block, so from the second count on the
                // comparison uses the previous count's time.
                if (carState[base + 8] > 1) {
                    startTimer(3000);
                    showLapDelta = true;
                    // A positive or zero difference means this lap was no slower than the previous
                    // one, and it is shown with "-".
                    int diff = lastLapTime - lapTime;
                    if (diff < 0) {
                        lapDeltaSign = "+";
                        diff = -diff;
                    } else {
                        lapDeltaSign = "-";
                    }
                    // Splits the value into minutes, seconds and tenths: 834 gives 1, 23 and 4,
                    // shown as 01'23"4.
                    int deltaMinutes = diff / (10 * 60);
                    int deltaSeconds = diff / 10 % 60;
                    int deltaTenths = diff % 10;
                    lapDeltaText = (deltaMinutes < 10 ? "0" : "") + Integer.toString(deltaMinutes) + "'"
                            + (deltaSeconds < 10 ? "0" : "") + Integer.toString(deltaSeconds) + "\""
                            + Integer.toString(deltaTenths);
                }
                lastLapTime = lapTime;
                if (bestLapTime > lapTime) {
                    bestLapTime = lapTime;
                    for (int i = 0; i < 5; ++i) {
                        bestLapClock[i] = clock[i];
                    }
                }
                if (instance.configBytes2[76] != 3) {
                    // Until the lap count reaches configBytes2[85], each lap time is stored in
                    // lastLapClock and the clock restarts.
                    if (carState[base + 8] != instance.configBytes2[85]) {
                        for (int i = 0; i < 5; ++i) {
                            lastLapClock[i] = clock[i];
                            clock[i] = 0;
                        }
                        showLastLap = true;
                        startTimer(3000);
                    }
                }
            }

            if (instance.configBytes2[76] != 0) {
                // Reaching the lap target counts one more finisher and stores raceTime, rounded to
                // whole units of 256, in field 17. For the car at base 126 this also switches
                // phase to 3.
                if (carState[base + 8] == instance.configBytes2[85]) {
                    ++finishCount;
                    carState[base + 17] = (raceTime + 128) >> 8;
                    if (base == 126) {
                        phase = 3;
                    }
                }
            }
            carState[base + 7] &= 0x7fffffff;
        }
    }
   int[] workBuffer;
   int[] auxBuffer;
   int timer;
   int offsetX;
   int offsetY;

   private void updatePlayerCar() {
      int bits = this.heldKeys;
      // Pressing both 32 and 64 at once cancels both, so neither adds its steering bits.
      if((bits & 96) == 96) {
         bits &= -97;
      }

      // 32 adds bits 16, 4 and 2, and 64 adds 16, 8 and 2; the player's input is folded into the
      // same bit set that chooseControls returns for the other cars.
      if((bits & 32) != 0) {
         bits |= 22;
      }

      if((bits & 64) != 0) {
         bits |= 26;
      }

      // In phase 3 the player's car is driven by chooseControls like the others. A lateral offset
      // beyond ±11440 adds bit 8 or 4.
      if(this.phase == 3) {
         bits = this.chooseControls(126);
         if(this.carState[126] < -11440) {
            bits |= 8;
         }

         if(this.carState[126] > 11440) {
            bits |= 4;
         }

         if(this.timerExpired && this.finishStep == 2) {
            if(instance.configBytes2[76] != 3) {
               // let the remaining cars drive on until all of them have finished
               while(this.finishCount < 8) {
                  for(int car = 0; car < 126; car += 18) {
                     this.carState[car + 12] = this.chooseControls(car);
                     this.updateCar(car, this.carState[car + 12]);
                  }

                  this.raceTime += 170;
                  this.clock[0] += 170;
                  // clock[0] holds tenths in 8.8 fixed point, so 2560 is ten tenths and carries
                  // one second. [2] holds seconds, [3] tens of seconds and [4] minutes. Each
                  // simulated step adds 170/256 of a tenth.
                  if(this.clock[0] >= 2560) {
                     this.clock[0] -= 2560;
                     this.clock[2]++;
                     if(this.clock[2] >= 10) {
                        this.clock[2] -= 10;
                        this.clock[3]++;
                        if(this.clock[3] >= 6) {
                           this.clock[3] -= 6;
                           this.clock[4]++;
                           if(this.clock[4] >= 10) {
                              // The clock stops at 9:59.9 instead of rolling into a tenth minute.
                              this.clock[0] = 2304;
                              this.clock[2] = 9;
                              this.clock[3] = 5;
                              this.clock[4] = 9;
                           }
                        }
                     }
                  }

                  this.clock[1] = this.clock[0] >> 8;
               }
            }

            this.phase = 6;
            this.startTimer(3000);
            if(instance.configBytes2[76] == 3) {
               if(this.buildResults(this.carState[143], true)) {
                  this.phase = 5;
               } else {
                  this.phase = 6;
               }
            } else if(this.buildResults(0, false)) {
               this.phase = 5;
            } else {
               this.phase = 6;
            }

            this.requestSound(5);
         }
      }

      int previous = this.carState[134];
      if((bits & 18) == 0) {
         this.brakeLightFrame = 0;
         this.brakeTicks = 0;
      } else {
         this.brakeLightFrame = 1;
         ++this.brakeTicks;
         // Smoke starts only after 11 unbroken braking ticks above speed 157696, and only
         // when no smoke is already running. The coin decides which of the two adjacent frames
         // goes to which slot.
         if(this.brakeTicks >= 11 && this.carState[141] > 157696 && this.leftSmokeFrame == -1 && this.rightSmokeFrame == -1) {
            int coin = this.random.nextInt() & 1;
            this.leftSmokeFrame = this.cellRangeStart[(this.recordHandles[1] & 4095) + 0] + coin;
            this.rightSmokeFrame = this.cellRangeStart[(this.recordHandles[1] & 4095) + 0] + (coin ^ 1);
         }
      }

      // While either smoke frame is active, braking is forced on.
      if(this.leftSmokeFrame != -1 || this.rightSmokeFrame != -1) {
         bits |= 18;
      }

      int hold = this.carState[133] & 15;
      if(hold > 0) {
         // The low 4 bits of carState[133] count down once per tick and keep the upper bits;
         // bit 2 is forced while the count is nonzero. For example, 0x35 becomes 0x34.
         this.carState[133] = this.carState[133] & -16 | hold - 1;
         bits |= 2;
      }

      this.updateCar(126, bits);
      if(this.carState[134] != previous) {
         this.driftFactor += this.driftPerLap;
         if(this.driftFactor > 320) {
            this.driftFactor = 320;
         }
      }

      int speedDelta = this.carState[128] - this.carState[131];
      this.carState[127] = this.heightRing[this.trackPos >> 8][0] << 8;
      this.backgroundScroll += speedDelta * 104 >> 8;

      // This only brings values of 512 or more back below 512.
      while(this.backgroundScroll >= 512) {
         this.backgroundScroll -= 512;
      }

      previous = this.curve;
      this.curve = this.roadRing[this.trackPos >> 8][1];
      this.backdropPan += previous - this.curve >> 8;
      if(this.phase != 3 && previous - this.curve != 0 && this.curve != 0) {
         int push = this.roadRing[this.trackPos >> 8][0];
         if(push != 0) {
            if(previous - this.curve < 0) {
               push = -push;
            }

            // sideways push in curves, scaled by speed and drift
            push = push * 128 >> 8;
            push = push * (this.carState[141] * 80 >> 8) >> 8;
            push = push * this.driftFactor >> 8;
            push = push * this.wingPushFactor >> 8;
            this.carState[126] -= push;
            // The clamp applies only on the side the push moves toward.
            if(previous - this.curve < 0) {
               if(this.carState[126] < -144128) {
                  this.carState[126] = -144128;
               }
            } else if(this.carState[126] > 144128) {
               this.carState[126] = 144128;
            }
         }
      }

   }
   
   
   private int chooseControls(int car) {
      int result = 0;
      int lookAhead = 0;
      int ahead = this.carState[car + 10];
      // The track is a loop, so a negative gap wraps by one lap (trackLength in 8.8).
      int gapAhead = this.carState[ahead + 2] - this.carState[car + 2];
      if(gapAhead < 0) {
         gapAhead += this.trackLength << 8;
      }

      int behind = this.carState[car + 11];
      int gapBehind = this.carState[car + 2] - this.carState[behind + 2];
      if(gapBehind < 0) {
         gapBehind += this.trackLength << 8;
      }

      if(ahead == 126 && gapAhead < 258048) {
         // The gap is reduced to a distance level: 0 below about 190 units, 1 up to 378, and 2
         // from 379 on.
         int level = 3 * (gapAhead >> 8) * 1849 >> 20;
         if(level < 0) {
            level = 0;
         }

         if(level > 2) {
            level = 2;
         }

         // pack the lateral offset to the player and the distance level
         this.chaserMarker = (-this.carState[ahead + 0] + this.carState[car + 0]) * 96 >> 16 & 16777215 | level << 24;
      }

      int targetSpeed = 315392;
      int segment = this.carState[car + 9];
      int segmentType = (this.segmentTable[segment * 4 + 0] & 15728640) >> 20;
      int segmentCurve = this.segmentTable[segment * 4 + 0] & 255;
      if(this.carState[car + 2] + 193536 >= this.segmentTable[segment * 4 + 1]) {
         ++segment;
         if(segment >= this.segmentCount) {
            segment -= this.segmentCount;
         }

         segmentType = (this.segmentTable[segment * 4 + 0] & 15728640) >> 20;
         segmentCurve = this.segmentTable[segment * 4 + 0] & 255;
         lookAhead = 1;
      }

      // The threshold shrinks as car grows, so each car starts racing tactics at a different
      // point.
      if(this.carState[car + 3] > (126 - car) * 20000) {
         if(segmentType != 2 && lookAhead != 0) {
            if(segmentCurve >= 104) {
               targetSpeed = 177408;
            } else if(segmentCurve == 82) {
               targetSpeed = 216832;
            } else if(segmentCurve == 60) {
               targetSpeed = 256256;
            }
         }

         // A car well ahead of the player, but less than half a lap ahead, gets bit 2 on one
         // frameIndex in four.
         if(behind == 126 && gapBehind > 120960 && gapBehind < this.trackLength << 8 >> 1 && (this.frameIndex & 3) == 0) {
            result = 2;
         }

         if(ahead == 126) {
            if(this.carState[141] > 187264) {
               // Directly behind a fast player, the car aims for 245/256 of the player's speed.
               targetSpeed = this.carState[141] * 245 >> 8;
            } else {
               targetSpeed = 315392;
            }
         } else if(gapAhead < 42840) {
            result |= 2;
         }
      }

      if(gapAhead < 64512 && absInt(this.carState[ahead + 0] - this.carState[car + 0]) < 49152) {
         if(this.carState[ahead + 0] < 0) {
            result |= 8;
         } else {
            result |= 4;
         }

         if(gapAhead < 36288 && ahead == 126) {
            this.carState[car + 16] = this.carState[ahead + 16];
         }
      }

      if(gapBehind < 64512 && absInt(this.carState[behind + 0] - this.carState[car + 0]) < 49152) {
         if(this.carState[behind + 0] < this.carState[car + 0]) {
            result |= 8;
         } else {
            result |= 4;
         }
      }

      if(this.carState[car + 15] > targetSpeed) {
         result |= 2;
      }

      int hold = this.carState[car + 7] & 15;
      if(hold > 0) {
         this.carState[car + 7] = this.carState[car + 7] & -16 | hold - 1;
         result |= 2;
      }

      if(this.carState[car + 0] > 72064) {
         this.carState[car + 0] = 72064;
      }

      if(this.carState[car + 0] < -72064) {
         this.carState[car + 0] = -72064;
      }

      return result;
   }
   
   private void updateComputerCars() {
      this.chaserMarker = Integer.MAX_VALUE;
      if(instance.configBytes2[76] != 0 && instance.configBytes2[76] != 3 && this.phase != 0) {
         int savedPos = this.carState[128];
         // The player is counted 18144 behind its true position while the links are built. The
         // position is restored afterwards.
         this.carState[128] -= 18144;

         // link every car to the nearest car ahead of it and back
         for(int car = 0; car < 144; car += 18) {
            int nearestGap = Integer.MAX_VALUE;
            int nearestCar = 0;

            for(int other = 0; other < 144; other += 18) {
               if(other != car) {
                  int gap = this.carState[other + 2] - this.carState[car + 2];
                  if(gap < 0) {
                     gap += this.trackLength << 8;
                  }

                  if(nearestGap > gap) {
                     nearestGap = gap;
                     nearestCar = other;
                  }
               }
            }

            this.carState[car + 10] = nearestCar;
            // If several cars share the same nearest car ahead, the last one scanned becomes its
            // behind link.
            this.carState[nearestCar + 11] = car;
         }

         this.carState[128] = savedPos;

         int index;
         // All cars are scanned before any moves, so every decision comes from the same positions.
         for(index = 0; index < 126; index += 18) {
            this.carState[index + 12] = this.chooseControls(index);
         }

         for(index = 0; index < 126; index += 18) {
            this.updateCar(index, this.carState[index + 12]);
         }

      }
   }
    int currentIndex;
    String[] textLines;
    int savedValue;
    int storedValue;
    int tempValue;
    int workValue;
    int dustOffsetX;
    int playerCarFrame;
    int bumpSparksFrame;

    // Runs one step of game logic; returns 2 once quitting has been requested, else 0.
    private byte tick() {
        // In phase 0 nothing runs until timerExpired. The first ready tick only sets raceReady and
        // clears heldKeys and keys, so input gathered before that tick is dropped.
        if (phase == 0) {
            if (!timerExpired) {
                return 0;
            }
            if (!raceReady) {
                raceReady = true;
                heldKeys = 0;
                keys = 0;
                return 0;
            }
        }
        // Once leavingRace is set, every later tick ends here before any phase logic runs.
        if (leavingRace) {
            return 2;
        }
        switch (phase) {
            case 0:
            case 1:
            case 2:
            case 3:
                // While holding (set by suspend) the game step is skipped, and only the dialog
                // code below reads keys.
                if (!holding) {
                    if ((keys & 0x3000000) != 0) {
                        suspend();
                        break;
                    }
                    if (phase != 0) {
                        if (raceReady) {
                            updatePlayerCar();
                            updateComputerCars();
                            // The overlap test runs only while no bump animation is playing,
                            // and only when configBytes2[76] is 1 or 2.
                            if (bumpType == 0 && (instance.configBytes2[76] == 1 || instance.configBytes2[76] == 2)) {
                                int playerX = carState[126];
                                int playerPos = carState[128];
                                int playerPrevX = carState[130];
                                int playerPrevPos = carState[131];
                                int hitCar = 0;
                                int otherCar = 0;
                                // carState holds seven cars of 18 ints each (0..125), with the
                                // player from 126 on. The scan stops at the first car close enough
                                // on fields 0 and 2. bumpType becomes 2 if field 4 is more than
                                // 24576 from carState[130], or 1 if field 5 minus 7680 exceeds
                                // carState[131]; otherwise the scan goes on. When otherCar reaches 126,
                                // bumpType is still 0 and the loop only breaks.
                                while (true) {
                                    if (otherCar < 126) {
                                        if (absInt(carState[otherCar + 2] - playerPos) > 7680 || absInt(carState[otherCar + 0] - playerX) > 24576) {
                                            otherCar += 18;
                                            continue;
                                        }
                                        if (absInt(carState[otherCar + 4] - playerPrevX) > 24576) {
                                            bumpType = 2;
                                            hitCar = otherCar;
                                        } else {
                                            if (carState[otherCar + 5] - 7680 <= playerPrevPos) {
                                                otherCar += 18;
                                                continue;
                                            }
                                            bumpType = 1;
                                            hitCar = otherCar;
                                        }
                                    }
                                    if (bumpType != 0) {
                                        requestSound(4);
                                        // Whichever side has the larger field 3 (carState[129] for
                                        // the player) gets 98560, and the other gets 78848.
                                        if (carState[129] > carState[hitCar + 3]) {
                                            carState[142] = 98560;
                                            carState[hitCar + 16] = 78848;
                                            break;
                                        }
                                        carState[hitCar + 16] = 98560;
                                        carState[142] = 78848;
                                    }
                                    break;
                                }
                            }
                            if (phase > 0) {
                                int offTrack = 0;
                                // dustFrame is set only once, on the first tick that carState[126]
                                // passes ±113920. dustOffsetX takes that side's sign, and
                                // carState[142] drops to 192/256 of carState[141]; for example,
                                // 1000 becomes 750.
                                if (dustFrame == -1) {
                                    if (carState[126] > 113920) {
                                        dustFrame = cellRangeStart[(recordHandles[1] & 0xfff) + 1];
                                        dustOffsetX = 16;
                                        carState[142] = carState[141] * 192 >> 8;
                                    }
                                    if (carState[126] < -113920) {
                                        dustFrame = cellRangeStart[(recordHandles[1] & 0xfff) + 1];
                                        dustOffsetX = -16;
                                        carState[142] = carState[141] * 192 >> 8;
                                    }
                                }
                                // Past ±144128 the player is put back to carState[130], pushed
                                // toward the other side through carState[140], and carState[139]
                                // is zeroed.
                                if (carState[126] > 144128) {
                                    offTrack = 1;
                                }
                                if (carState[126] < -144128) {
                                    offTrack = 1;
                                }
                                if (offTrack != 0) {
                                    carState[126] = carState[130];
                                    if (carState[126] > 0) {
                                        carState[140] = -17920;
                                    } else {
                                        carState[140] = 17920;
                                    }
                                    carState[139] = 0;
                                    carState[142] = 59136;
                                    requestSound(4);
                                }
                            }
                            if (phase != 3) {
                                // This looks one buffer length ahead (129024 = 504 * 256). If that
                                // point reaches the next segment's start (word 1), the next
                                // segment is used. segmentTable holds 4 ints per segment, and a
                                // single subtraction wraps aheadSegment only while it stays below 2 *
                                // segmentCount.
                                int aheadSegment = carState[135];
                                int currentSegmentEnd = segmentTable[aheadSegment * 4 + 1];
                                if (carState[128] + 129024 >= segmentTable[aheadSegment * 4 + 1]) {
                                    aheadSegment++;
                                    if (aheadSegment >= segmentCount) {
                                        aheadSegment -= segmentCount;
                                    }
                                }
                                // Only bits 20-23 and the low byte of word 0 count, and a curve sign
                                // is considered only when this pair changes.
                                int aheadKey = segmentTable[aheadSegment * 4 + 0] & 0xf000ff;
                                if (signSegmentKey != aheadKey) {
                                    signSegmentKey = aheadKey;
                                    int aheadKind = (aheadKey & 0xf00000) >> 20;
                                    int aheadSharpness = aheadKey & 0xff;
                                    int aheadEnd = segmentTable[aheadSegment * 4 + 1];
                                    aheadSegment++;
                                    if (aheadSegment >= segmentCount) {
                                        aheadSegment -= segmentCount;
                                    }
                                    int followingKind = (segmentTable[aheadSegment * 4 + 0] & 0xf00000) >> 20;
                                    int followingSharpness = segmentTable[aheadSegment * 4 + 0] & 0xff;
                                    // Low bytes below 60 set no sign. signFrame is 0, or 1 for exactly
                                    // 82, or 2 from 104 up. It gains 3 when the following segment
                                    // has a different bits 20-23 value with the same low byte and
                                    // the looked-ahead segment ends within 102400 of the current
                                    // one's end. That pair also sets skipNextSign, which swallows the
                                    // sign of the next change.
                                    if (aheadSharpness >= 60) {
                                        if (skipNextSign) {
                                            skipNextSign = false;
                                        } else {
                                            int signFrame = 0;
                                            if (aheadSharpness >= 104) {
                                                signFrame = 2;
                                            }
                                            if (aheadSharpness == 82) {
                                                signFrame = 1;
                                            }
                                            if (aheadKind != followingKind && aheadSharpness == followingSharpness && aheadEnd - currentSegmentEnd <= 102400) {
                                                signFrame += 3;
                                                skipNextSign = true;
                                            }
                                            // A bits 20-23 value of 1 gives curveSign 9 with
                                            // curveSignSide 1; any other value gives 8 with curveSignSide
                                            // 0. signFrame sits from bit 12 up.
                                            if (aheadKind == 1) {
                                                curveSign = 9 | signFrame << 12;
                                                curveSignTicks = 15;
                                                curveSignSide = 1;
                                            } else {
                                                curveSign = 8 | signFrame << 12;
                                                curveSignTicks = 15;
                                                curveSignSide = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A new track cell is loaded only after the previous one has finished
                        // (cellInProgress is cleared in the step loop). Each cell is 3 ints. Word 0
                        // packs a top byte, bits 20-23, bits 8-19 and a low byte. Words 1 and 2
                        // pick sceneryPatterns rows, where 255 keeps the current row.
                        if (!cellLoaded) {
                            cellLoaded = true;
                            cellInProgress = true;
                            int newCellKind;
                            // A bits 20-23 value of 3 ends the list and restarts it from cell 0,
                            // offset 0.
                            if ((newCellKind = (trackCells[cellRow][cellOffset + 0] & 0xf00000) >> 20) == 3) {
                                cellRow = 0;
                                cellOffset = 0;
                                newCellKind = (trackCells[cellRow][cellOffset + 0] & 0xf00000) >> 20;
                            }
                            // The length in bits 8-19 is shortened by the cellOvershoot left from
                            // the previous cell and by startPosition. It never drops below 1, which
                            // also keeps the division below from seeing 0.
                            if (cellOvershoot > -1) {
                                cellStepsLeft = ((trackCells[cellRow][cellOffset + 0] & 0xfff00) >> 8) - cellOvershoot - startPosition;
                            } else {
                                cellStepsLeft = ((trackCells[cellRow][cellOffset + 0] & 0xfff00) >> 8) - startPosition;
                            }
                            startPosition = 0;
                            if (cellStepsLeft < 1) {
                                cellStepsLeft = 1;
                            }
                            cellKind = newCellKind;
                            // Type 2 keeps the previous cellSharpness.
                            if (cellKind != 2) {
                                cellSharpness = trackCells[cellRow][cellOffset + 0] & 0xff;
                            }
                            panValue = 0;
                            hillProgress = 0;
                            // previousHill keeps the old cellHill as the starting value of the
                            // blend below.
                            previousHill = cellHill;
                            cellHill = (trackCells[cellRow][cellOffset + 0] & ~0xffffff) >> 24;
                            // sign-extend the top byte
                            if ((cellHill & 0x80) != 0) {
                                cellHill |= 0xffffff00;
                            }
                            // hillProgress runs from 0 to 2^21 over cellStepsLeft steps; for example, cellStepsLeft
                            // 64 gives 32768 per step.
                            hillStep = 2097152 / cellStepsLeft;
                            int leftChanged = 1;
                            int rightChanged = 1;
                            int leftRowWord;
                            if (((leftRowWord = trackCells[cellRow][cellOffset + 1]) & 0xff) == 255) {
                                leftChanged = 0;
                            } else {
                                leftPattern = sceneryPatterns[leftRowWord & 0xff];
                            }
                            int rightRowWord;
                            if (((rightRowWord = trackCells[cellRow][cellOffset + 2]) & 0xff) == 255) {
                                rightChanged = 0;
                            } else {
                                rightPattern = sceneryPatterns[rightRowWord & 0xff];
                            }
                            // A newly chosen row restarts its schedule at entry 0 with a zero
                            // countdown, so its first entry fires on the first step.
                            if (leftChanged != 0) {
                                leftPatternPos = 0;
                                leftCountdown = 0;
                                leftRepeats = leftPattern[2];
                            }
                            if (rightChanged != 0) {
                                rightPatternPos = 0;
                                rightCountdown = 0;
                                rightRepeats = rightPattern[2];
                            }
                            // In phase 0 the offset stays put, so the same cell is replayed each
                            // time.
                            if (phase >= 1) {
                                cellOffset += 3;
                            }
                            cellOvershoot = -1;
                        }
                        // While fillingRing is set, the position does not advance until the previous
                        // pending count has been used up.
                        if (fillingRing && pending == 0) {
                            fillingRing = false;
                        }
                        if (!fillingRing) {
                            // trackPos moves by carState[128] - carState[131] in 1/256 steps, and
                            // fracAccum carries the low byte so no fraction is lost. For example,
                            // a move of 416 (0x1A0) with fracAccum 100 gives pending 1 + (100 +
                            // 160) / 256 = 2 and leaves fracAccum at 4. bufPos becomes the first
                            // whole step to write.
                            bufPos = trackPos;
                            trackPos += carState[128] - carState[131];
                            fracAccum += trackPos - bufPos & 0xff;
                            pending = (trackPos - bufPos >> 8) + (fracAccum >> 8);
                            fracAccum &= 0xff;
                            bufPos >>= 8;
                        }
                        int pos = bufPos;
                        int heightSteps = pending;
                        int scenerySteps = pending;
                        // 129024 is 504 * 256, so trackPos wraps in step with the 504-entry ring
                        // buffers.
                        if (trackPos >= 129024) {
                            trackPos -= 129024;
                        }
                        if (cellLoaded) {
                            // roadHeading moves by 64 per step for types 0 and 1 and holds for type 2.
                            // stripeToggle flips every 25 steps, giving runs of 25 zeros and 25 ones in
                            // column 2.
                            while (pending > 0) {
                                if (cellKind == 0) {
                                    roadHeading += 64;
                                } else if (cellKind == 1) {
                                    roadHeading -= 64;
                                }
                                roadRing[bufPos][0] = cellSharpness;
                                roadRing[bufPos][1] = roadHeading;
                                stripeCounter++;
                                if (stripeCounter == 25) {
                                    stripeCounter = 0;
                                    stripeToggle = !stripeToggle;
                                }
                                if (stripeToggle) {
                                    roadRing[bufPos][2] = 0;
                                } else {
                                    roadRing[bufPos][2] = 1;
                                }
                                bufPos++;
                                if (bufPos >= 504) {
                                    bufPos -= 504;
                                }
                                pending--;
                                cellStepsLeft--;
                                // Without fillingRing, steps past the cell's end are still written
                                // until pending is used up, which drives cellStepsLeft negative. That
                                // overshoot becomes cellOvershoot and is taken off the next cell. If
                                // pending runs out first, cellInProgress stays set and the cell
                                // resumes on the next tick.
                                if ((!fillingRing || cellStepsLeft > 0) && (pending != 0 || cellStepsLeft > 0)) {
                                    continue;
                                }
                                cellInProgress = false;
                                if (cellOvershoot < 0) {
                                    cellOvershoot = -cellStepsLeft;
                                }
                                cellStepsLeft = 0;
                                cellKind = 2;
                                break;
                            }
                            // The same steps, starting from the old bufPos, are written to
                            // heightRing. Once hillProgress sits at its cap of 2097151, the blend
                            // keeps writing its end value.
                            if (hillProgress < 2097152) {
                                // cosine-eased blend from the previous value to the new one
                                while (heightSteps > 0) {
                                    // The index is hillProgress / 4096 rounded to nearest; for
                                    // example, 6144 gives 2. The cap of 2097151 gives 512, which
                                    // is half of the 1024-entry table past the +256 offset.
                                    int blendIndex = hillProgress >> 12;
                                    if ((hillProgress & 0xfff) > 2047) {
                                        blendIndex++;
                                    }
                                    int blendWeight = 65536 - sinTable[blendIndex + 256 & 0x3ff] >> 1;
                                    long mix;
                                    int blendedHeight = (int) (absLong(mix = previousHill * (65536 - blendWeight) + cellHill * blendWeight) + 32768L >> 16);
                                    if (mix < 0L) {
                                        blendedHeight = -blendedHeight;
                                    }
                                    heightRing[pos][0] = blendedHeight;
                                    heightRing[pos][1] = panValue;
                                    // This packs the cell position. The read further down
                                    // subtracts 3 because, from phase 1 on, cellOffset has
                                    // already moved past this cell.
                                    heightRing[pos][2] = cellOffset | cellRow << 16;
                                    hillProgress += hillStep;
                                    if (hillProgress >= 2097152) {
                                        hillProgress = 2097151;
                                    }
                                    heightSteps--;
                                    if (++pos >= 504) {
                                        pos -= 504;
                                    }
                                }
                            }
                            // sceneryRing is a ring of 50 records of 6 ints (300 in all). Ints 0-2
                            // belong to the left schedule, written at leftSceneryHead, and ints 3-5 to
                            // the right one, written at rightSceneryHead. The read cursor skips records
                            // that are 504 or more steps from the current position, and stops at
                            // the write cursor.
                            if (leftSceneryTail != leftSceneryHead) {
                                int skipMore;
                                do {
                                    skipMore = 0;
                                    stepsAhead = sceneryRing[leftSceneryTail + 2] - (carState[128] + 128 >> 8);
                                    if (stepsAhead < 0) {
                                        stepsAhead += trackLength;
                                    }
                                    if (stepsAhead >= 504) {
                                        leftSceneryTail += 6;
                                        if (leftSceneryTail == 300) {
                                            leftSceneryTail = 0;
                                        }
                                        if (leftSceneryTail != leftSceneryHead) {
                                            skipMore = 1;
                                        }
                                    }
                                } while (skipMore != 0);
                            }
                            if (rightSceneryTail != rightSceneryHead) {
                                int skipMore;
                                do {
                                    skipMore = 0;
                                    stepsAhead = sceneryRing[rightSceneryTail + 5] - (carState[128] + 128 >> 8);
                                    if (stepsAhead < 0) {
                                        stepsAhead += trackLength;
                                    }
                                    if (stepsAhead >= 504) {
                                        rightSceneryTail += 6;
                                        if (rightSceneryTail == 300) {
                                            rightSceneryTail = 0;
                                        }
                                        if (rightSceneryTail != rightSceneryHead) {
                                            skipMore = 1;
                                        }
                                    }
                                } while (skipMore != 0);
                            }
                            // On each step both schedules count down. leftPattern and rightPattern
                            // hold 4-int entries: code, value, repeat count, delay. The countdown
                            // is tested before it is decremented, so delay d fires every d + 1
                            // steps; for example, delay 3 fires on steps 0, 4 and 8. A code of -1
                            // writes nothing but still uses its delay. The wrap needs the row
                            // length to be a multiple of 4.
                            while (scenerySteps > 0) {
                                if (leftCountdown-- == 0) {
                                    if (leftPattern[leftPatternPos + 0] != -1) {
                                        // Bit 11 of the code picks recordHandles[0] or recordHandles[1] as
                                        // the base, and the low 11 bits are the offset into
                                        // cellRangeStart. Bits above 11 are kept in the record.
                                        sceneryRing[leftSceneryHead + 0] = cellRangeStart[((recordHandles[(leftPattern[leftPatternPos] & 0x800) >> 11] & 0xfff) >> 0)
                                                + (leftPattern[leftPatternPos] & 0x7ff)] | leftPattern[leftPatternPos] & ~0x7ff;
                                        sceneryRing[leftSceneryHead + 1] = leftPattern[leftPatternPos + 1];
                                        // Records are stamped with sceneryPosition, which advances by
                                        // one per step and wraps at trackLength.
                                        sceneryRing[leftSceneryHead + 2] = sceneryPosition;
                                        leftSceneryHead += 6;
                                        if (leftSceneryHead == 300) {
                                            leftSceneryHead = 0;
                                        }
                                    }
                                    leftCountdown = leftPattern[leftPatternPos + 3];
                                    if (--leftRepeats == 0) {
                                        leftPatternPos += 4;
                                        if (leftPatternPos == leftPattern.length) {
                                            leftPatternPos = 0;
                                        }
                                        leftRepeats = leftPattern[leftPatternPos + 2];
                                    }
                                }
                                if (rightCountdown-- == 0) {
                                    if (rightPattern[rightPatternPos + 0] != -1) {
                                        sceneryRing[rightSceneryHead + 3] = cellRangeStart[((recordHandles[(rightPattern[rightPatternPos] & 0x800) >> 11] & 0xfff) >> 0)
                                                + (rightPattern[rightPatternPos] & 0x7ff)] | rightPattern[rightPatternPos] & ~0x7ff;
                                        sceneryRing[rightSceneryHead + 4] = rightPattern[rightPatternPos + 1];
                                        sceneryRing[rightSceneryHead + 5] = sceneryPosition;
                                        rightSceneryHead += 6;
                                        if (rightSceneryHead == 300) {
                                            rightSceneryHead = 0;
                                        }
                                    }
                                    rightCountdown = rightPattern[rightPatternPos + 3];
                                    if (--rightRepeats == 0) {
                                        rightPatternPos += 4;
                                        if (rightPatternPos == rightPattern.length) {
                                            rightPatternPos = 0;
                                        }
                                        rightRepeats = rightPattern[rightPatternPos + 2];
                                    }
                                }
                                scenerySteps--;
                                sceneryPosition++;
                                if (sceneryPosition >= trackLength) {
                                    sceneryPosition -= trackLength;
                                }
                            }
                        }
                        if (!cellInProgress) {
                            cellLoaded = false;
                        }
                        // The frame is chosen from carState[139] and the type of the cell under
                        // the player. Type 1 forces the value above 256, and type 0 below -256.
                        // The magnitude is bucketed by 256 (512 for type 2); for example, 600
                        // falls in bucket 2. The bucket is clamped to 3, kept at least 1 unless
                        // the type is 2, and raised by 4 when the value is positive, giving an
                        // index 0..7 into playerFrameOffsets. The low bit of frameIndex alternates between
                        // two frames.
                        if (bumpType == 0) {
                            int bucket = 0;
                            int playerStep = (trackPos >> 8) + rowDepths[0];
                            int cellPosition = heightRing[playerStep][2] & 0xffffff;
                            int kindUnderPlayer = (trackCells[0][cellPosition - 3 + 0] & 0xf00000) >> 20;
                            int bucketSize = 256;
                            int steer = carState[139];
                            if (kindUnderPlayer == 1 && carState[139] <= 256) {
                                steer = 257;
                            }
                            if (kindUnderPlayer == 0 && carState[139] >= -256) {
                                steer = -257;
                            }
                            int mag = absInt(steer);
                            int bucketStart = 0;
                            if (kindUnderPlayer == 2) {
                                bucketSize = 512;
                            }
                            for (; bucketStart < 1024 && (mag < bucketStart || mag > bucketStart + bucketSize + 2); bucketStart += bucketSize) {
                                bucket++;
                            }
                            if (bucket >= 4) {
                                bucket = 3;
                            }
                            if (kindUnderPlayer != 2 && bucket < 1) {
                                bucket = 1;
                            }
                            if (steer > 0) {
                                bucket += 4;
                            }
                            playerCarFrame = cellRangeStart[((recordHandles[1] & 0xfff) >> 0) + playerFrameOffsets[bucket]] + (frameIndex & 1);
                            bumpSparksFrame = -1;
                        } else {
                            int bumpCell;
                            int sparksCell;
                            int bumpFrameCount;
                            if (bumpType == 1) {
                                bumpCell = 7;
                                sparksCell = 6;
                                bumpFrameCount = cellRangeEnd[(recordHandles[1] & 0xfff) + 7] - cellRangeStart[(recordHandles[1] & 0xfff) + 7] + 1;
                            } else {
                                bumpCell = 5;
                                sparksCell = 4;
                                bumpFrameCount = cellRangeEnd[(recordHandles[1] & 0xfff) + 5] - cellRangeStart[(recordHandles[1] & 0xfff) + 5] + 1;
                            }
                            // Frames advance whenever bumpTimer passes 326 in steps of 256, about
                            // 4 frames every 5 ticks. bumpFrameCount is the frame count of sequence 7
                            // (bumpType 1) or sequence 5. After the last frame, sequence 17 is
                            // shown and bumpType returns to 0, which re-enables the overlap
                            // test. A bumpSparksFrame of -1 means there is no second layer.
                            bumpTimer += 256;
                            if (bumpTimer > 326) {
                                bumpTimer -= 326;
                                bumpFrame++;
                            }
                            if (bumpFrame == bumpFrameCount) {
                                bumpFrame = 0;
                                playerCarFrame = cellRangeStart[((recordHandles[1] & 0xfff) >> 0) + 17];
                                bumpSparksFrame = -1;
                                bumpType = 0;
                            } else {
                                playerCarFrame = cellRangeStart[((recordHandles[1] & 0xfff) >> 0) + bumpCell] + bumpFrame;
                                bumpSparksFrame = cellRangeStart[((recordHandles[1] & 0xfff) >> 0) + sparksCell] + bumpFrame;
                            }
                        }
                        int carBehind = 0;
                        int behindSteps = 0;
                        carPosition = 0;
                        stepsAhead = 0;
                        visibleCarCount = 0;
                        // For each of the seven cars this computes the distance ahead in whole
                        // steps, where a field 2 of -1 marks an absent car. A car up to 39 steps
                        // behind is kept with its negative distance; the others are kept only if
                        // they fall within 504 ahead after wrapping by trackLength. visibleCars
                        // keeps 4 ints per shown car and leaves the upper 16 bits of the first int
                        // as they are. carDrawOrder holds (visibleCars index, distance) pairs for
                        // sorting.
                        for (int car = 0; car < 7; car++) {
                            carPosition = carState[car * 18 + 2];
                            if (carPosition != -1) {
                                stepsAhead = carPosition - carState[128] >> 8;
                                if (stepsAhead > -40 && stepsAhead < 0) {
                                    carBehind = 1;
                                    behindSteps = stepsAhead;
                                }
                                if (stepsAhead < 0) {
                                    stepsAhead += trackLength;
                                }
                                if (carBehind != 0 || stepsAhead >= 0 && stepsAhead < 504) {
                                    visibleCars[(visibleCarCount << 2) + 0] &= ~0xffff;
                                    visibleCars[(visibleCarCount << 2) + 0] |= frameIndex & 1;
                                    visibleCars[(visibleCarCount << 2) + 1] = carState[car * 18 + 0];
                                    if (carBehind == 0) {
                                        visibleCars[(visibleCarCount << 2) + 2] = stepsAhead;
                                        carDrawOrder[(visibleCarCount << 1) + 1] = stepsAhead;
                                    } else {
                                        visibleCars[(visibleCarCount << 2) + 2] = behindSteps;
                                        carDrawOrder[(visibleCarCount << 1) + 1] = behindSteps;
                                    }
                                    carDrawOrder[(visibleCarCount << 1) + 0] = visibleCarCount << 2;
                                    visibleCarCount++;
                                    carBehind = 0;
                                }
                            }
                        }
                        int nearestEntry = 0;
                        int nearestSlot = 0;
                        // selection sort of the visible objects by distance
                        if (visibleCarCount != 0) {
                            // The sort is ascending, so the nearest cars come first, including the
                            // negative, behind ones.
                            for (int slot = 0; slot < visibleCarCount; slot++) {
                                int nearestSteps = Integer.MAX_VALUE;
                                for (int candidate = slot; candidate < visibleCarCount; candidate++) {
                                    if (carDrawOrder[(candidate << 1) + 1] < nearestSteps) {
                                        nearestEntry = carDrawOrder[(candidate << 1) + 0];
                                        nearestSteps = carDrawOrder[(candidate << 1) + 1];
                                        nearestSlot = candidate;
                                    }
                                }
                                int swapEntry = carDrawOrder[(slot << 1) + 0];
                                int swapSteps = carDrawOrder[(slot << 1) + 1];
                                carDrawOrder[(nearestSlot << 1) + 0] = swapEntry;
                                carDrawOrder[(nearestSlot << 1) + 1] = swapSteps;
                                carDrawOrder[(slot << 1) + 0] = nearestEntry;
                                carDrawOrder[(slot << 1) + 1] = nearestSteps;
                            }
                        }
                        int lineFound = 0;
                        // lineObjects holds (value, position) pairs. Starting at lineObjectCursor, the
                        // loop copies the run of consecutive pairs within the 504 window into
                        // visibleLineObjects. Until one is found, lineObjectCursor moves past pairs outside the
                        // window. After a full pass without a hit, exhausted stops that search
                        // until an entry comes into view again.
                        int lineEntry = lineObjectCursor;
                        visibleLineObjectCount = 0;
                        int searchAgain;
                        do {
                            searchAgain = 0;
                            stepsAhead = lineObjects[(lineEntry << 1) + 1] - carState[128] >> 8;
                            if (stepsAhead < 0) {
                                stepsAhead += trackLength;
                            }
                            if (stepsAhead >= 0 && stepsAhead < 504) {
                                visibleLineObjects[(visibleLineObjectCount << 1) + 0] = lineObjects[(lineEntry << 1) + 0];
                                visibleLineObjects[(visibleLineObjectCount << 1) + 1] = stepsAhead;
                                visibleLineObjectCount++;
                                searchAgain = 1;
                                lineFound = 1;
                                exhausted = false;
                            } else if (lineFound == 0 && !exhausted) {
                                lineObjectCursor++;
                                if (lineObjectCursor << 1 >= lineObjects.length) {
                                    lineObjectCursor = 0;
                                    exhausted = true;
                                } else {
                                    searchAgain = 1;
                                }
                            }
                            lineEntry++;
                            if (lineEntry << 1 >= lineObjects.length) {
                                lineEntry = 0;
                            }
                        } while (searchAgain != 0);
                        raceTime += 170;
                        // clock[0] counts in 1/256 of the lowest digit, and 2560 = 10 * 256, so
                        // clock[1] = clock[0] >> 8 is that digit, 0..9. clock[2] advances about
                        // every 15 ticks (2560 / 170). clock[2], clock[3] and clock[4] carry at
                        // 10, 6 and 10. Only phases 1 and 2 run the clock.
                        if (phase >= 1 && phase < 3) {
                            clock[0] += 170;
                            if (clock[0] >= 2560) {
                                clock[0] -= 2560;
                                clock[2]++;
                                if (clock[2] >= 10) {
                                    clock[2] -= 10;
                                    clock[3]++;
                                    if (clock[3] >= 6) {
                                        clock[3] -= 6;
                                        clock[4]++;
                                        // hold the clock at its largest shown value
                                        if (clock[4] >= 10) {
                                            // 2304 >> 8 = 9, so the digits read 9, 5, 9, 9.
                                            clock[0] = 2304;
                                            clock[2] = 9;
                                            clock[3] = 5;
                                            clock[4] = 9;
                                        }
                                    }
                                }
                            }
                            clock[1] = clock[0] >> 8;
                        }
                    }
                    break;
                }
                // Bits 0 and 1 choose row 0 or row 1, and bit 4 or either bit of 0x3000000
                // confirms. Row 0 resumes; row 1 quits with configBytes2[79] = 1.
                if ((keys & 1) != 0) {
                    dialogRow = 0;
                }
                if ((keys & 2) != 0) {
                    dialogRow = 1;
                }
                if ((keys & 0x3000010) != 0) {
                    if (dialogRow == 0) {
                        resume();
                    }
                    if (dialogRow == 1) {
                        leavingRace = true;
                        instance.configBytes2[79] = 1;
                    }
                }
                break;
            case 5:
                // Any of bits 0-4 or 24-25 moves on to phase 6 and restarts the timer at 3000.
                if (timerExpired && (heldKeys & 0x300001f) != 0) {
                    phase = 6;
                    startTimer(3000);
                }
                break;
            case 6:
                if (timerExpired) {
                    // When configBytes2[76] is 1 or 3, phase 6 quits straight away with
                    // configBytes2[79] = 2. Otherwise another key press leads to phase 7.
                    if (instance.configBytes2[76] != 3 && instance.configBytes2[76] != 1) {
                        if ((heldKeys & 0x300001f) != 0) {
                            phase = 7;
                            startTimer(3000);
                        }
                        break;
                    }
                    instance.configBytes2[3] = (byte) (configBytes2[53] + 1);
                    leavingRace = true;
                    instance.configBytes2[79] = 2;
                }
                break;
            case 7:
                // This is written on every tick, even before timerExpired.
                instance.configBytes2[3] = (byte) (configBytes2[53] + 1);
                if (timerExpired) {
                    leavingRace = true;
                    instance.configBytes2[79] = 2;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Setting holding stops the game step, and the dialog opens on row 0.
     */
    private void suspend() {
        holding = true;
        dialogRow = 0;
        forceRedraw = true;
        barsToRedraw = 3;
    }

    /**
     * This clears both holding and soundSuspended. Like suspend, it sets barsToRedraw 3 and forceRedraw.
     */
    private void resume() {
        holding = false;
        soundSuspended = false;
        barsToRedraw = 3;
        forceRedraw = true;
    }
    int step;
    int selection;
    int[] nameIds = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Left and right extents for line types 0..4 in 16.16 units, read as type << 1.
     */
    int[] lineObjectExtents = {-86016, -45056, 45056, 86016, -131072, -130048, 131072, 132096, -131072, 131072};
    int racePosition;
    int backdropWidth;
    int groundColor;
    int skyColor;
    int nearBackdropY;
    int farBackdropY;
    int stripeX = 0;
    int stripeRow = 0;
    int stripeWidth = 0;
    /**
     * Frame offsets for 3 scale levels of 8 view sectors. An entry of 8 adds the scale level
     * instead.
     */
    int[] carFrameOffsets = {17, 16, 12, 10, 17, 14, 11, 9, 8, 8, 8, 15, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8};

    private void drawScreen(Graphics graphics) {
        // Nothing is drawn until raceReady is set.
        if (!raceReady) {
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        setSpriteClip(0, 0, 176, 208);
        switch (phase) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // While holding, the road and HUD keep the last frame and only the dialog is drawn,
                // unless fullRedraw is set.
                if (!holding || fullRedraw) {
                    // The road is clipped to the band between the top and bottom bars.
                    graphics.setClip(0, topBarHeight, 176, 208 - bottomBarHeight - topBarHeight);
                    setSpriteClip(0, topBarHeight, 176, 208 - bottomBarHeight - topBarHeight);
                    int row = 47;
                    int stripeRows = 0;
                    int carScaleLevel = carScaleCount - 1;
                    int objectScaleLevel = objectScaleCount - 1;
                    int heightFrac = 0;
                    int scaleIndex = 0;
                    // Scales the player's lateral position, held in carState[126], to screen
                    // units. For example, 65536 gives 71.
                    int playerOffset = carState[126] * 71 >> 16;
                    int trackSegment = trackPos >> 8;
                    int projRow = 0;
                    int segmentWidth = 0;
                    int curveAccum = 0;
                    int curveShift = 0;
                    int scaleFixed = 128;
                    int farSegment;
                    // The track is a ring of 504 entries. A single subtraction wraps correctly
                    // only while trackSegment + rowDepths[i] stays below 1008.
                    if ((farSegment = trackSegment + rowDepths[47]) >= 504) {
                        farSegment -= 504;
                    }
                    int nearSegment;
                    if ((nearSegment = trackSegment + rowDepths[0]) >= 504) {
                        nearSegment -= 504;
                    }
                    // The road starts 48 pixels above viewBottom, raised further by the height
                    // difference between the farthest and nearest rows.
                    int screenY = viewBottom - (heightRing[farSegment][0] - heightRing[nearSegment][0] + 48);
                    // The near backdrop's bottom 12 pixels sit 12 pixels below the far backdrop's
                    // bottom. carState[127] in whole pixels shifts both vertically.
                    nearBackdropY = viewBottom - 48 - (nearBackdrop.getHeight() - 12) + (carState[127] >> 8);
                    farBackdropY = viewBottom - 48 - farBackdrop.getHeight() + (carState[127] >> 8);
                    int backdropOffset;
                    // -((backdropWidth >> 1) - 88) centres the backdrop on the screen. For
                    // example, a width of 352 gives -88. Camera shift pans at half rate, and the
                    // player's offset moves it by the nearest row's scale.
                    int backdropX = (backdropOffset = (-backdropPan * 128 >> 8)
                            + (-((backdropWidth >> 1) - 88) + (-playerOffset * scaleTable[0] >> 8)))
                            - (backdropOffset * inverseScreenWidth >> 16) * 176;
                    graphics.drawImage(farBackdrop, backdropX, farBackdropY, 0);
                    graphics.drawImage(nearBackdrop, backdropX, nearBackdropY, 0);
                    // repeat the backdrops so they cover the whole width
                    if (backdropX < 0) {
                        graphics.drawImage(farBackdrop, backdropX + backdropWidth, farBackdropY, 0);
                        graphics.drawImage(farBackdrop, backdropX + (backdropWidth << 1), farBackdropY, 0);
                        graphics.drawImage(nearBackdrop, backdropX + backdropWidth, nearBackdropY, 0);
                        graphics.drawImage(nearBackdrop, backdropX + (backdropWidth << 1), nearBackdropY, 0);
                    } else {
                        graphics.drawImage(farBackdrop, backdropX + backdropWidth, farBackdropY, 0);
                        graphics.drawImage(farBackdrop, backdropX - backdropWidth, farBackdropY, 0);
                        graphics.drawImage(nearBackdrop, backdropX + backdropWidth, nearBackdropY, 0);
                        graphics.drawImage(nearBackdrop, backdropX - backdropWidth, nearBackdropY, 0);
                    }
                    // Sky is filled only when the far backdrop's top edge is on screen.
                    if (farBackdropY >= 0) {
                        graphics.setColor(skyColor);
                        graphics.fillRect(0, 0, 176, farBackdropY);
                    }
                    graphics.setColor(groundColor);
                    int groundTop;
                    // The ground fill starts at whichever is higher, the horizon or the near
                    // backdrop's bottom.
                    if (nearBackdropY + (nearBackdrop.getHeight() - 12) > screenY) {
                        groundTop = screenY;
                    } else {
                        groundTop = nearBackdropY + (nearBackdrop.getHeight() - 12);
                    }
                    if (groundTop >= 0 && viewBottom - groundTop >= 0) {
                        graphics.fillRect(0, groundTop, 176, viewBottom - groundTop);
                    }
                    int cameraAngle = this.curve;
                    // project the centre line of each visible road row
                    for (; projRow <= 47; projRow++) {
                        int segment;
                        if ((segment = trackSegment + rowDepths[projRow]) >= 504) {
                            segment -= 504;
                        }
                        // Segment angles are stored with 8 fractional bits. Shifting by 8 turns
                        // the angle difference into a table index.
                        int angleDelta = roadRing[segment][1] - cameraAngle >> 8;
                        int prevWidth = segmentWidth;
                        segmentWidth = roadRing[segment][0];
                        projected[projRow][1] = roadRing[segment][1];
                        // The 0x3ff mask wraps the index into a 1024-entry table. Offsets of 256
                        // and 512 are a quarter and a half of that table, so forward and lateral
                        // are the same curve read a quarter turn apart.
                        int forward = sinTable[angleDelta + 256 + 256 & 0x3ff] >> 8;
                        int lateral = sinTable[angleDelta + 256 & 0x3ff] >> 8;
                        int curve = curveTable[absInt(lateral)];
                        if (lateral < 0) {
                            curve = -curve;
                        }
                        curveAccum += forward * (curve >> 8) >> 8;
                        // When the width changes between rows, curveShift absorbs the difference
                        // so that (curveAccum * width >> 12) + curveShift gives the same x at the
                        // old and new width. This keeps the centre line continuous across a width
                        // change.
                        if (segmentWidth != prevWidth) {
                            curveShift += curveAccum * prevWidth - curveAccum * segmentWidth >> 12;
                        }
                        // projected keeps each row's centre x in slot 0 and its segment angle in
                        // slot 1.
                        projected[projRow][0] = (curveAccum * segmentWidth >> 12) + curveShift;
                    }
                    int spriteCursor = visibleCarCount - 1;
                    int lineCursor = visibleLineObjectCount - 1;
                    int leftEnd;
                    // sceneryRing is a ring of 300 ints holding 50 entries of 6. Slots 0..2
                    // are the left object (frame, side offset, depth) and slots 3..5 are the right
                    // object. Head and tail minus 6 point at the last entry written.
                    if ((leftEnd = leftSceneryTail - 6) < 0) {
                        leftEnd += 300;
                    }
                    int rightEnd;
                    if ((rightEnd = rightSceneryTail - 6) < 0) {
                        rightEnd += 300;
                    }
                    int leftCursor;
                    if ((leftCursor = leftSceneryHead - 6) < 0) {
                        leftCursor += 300;
                    }
                    int rightCursor;
                    if ((rightCursor = rightSceneryHead - 6) < 0) {
                        rightCursor += 300;
                    }
                    // draw from the far row to the near row, with the objects of each row
                    while (row >= 0) {
                        // rowY keeps the row's top before screenY moves. Every object in this row
                        // is anchored to rowY.
                        int rowY = screenY;
                        int prevRow;
                        if ((prevRow = row - 1) < 0) {
                            prevRow = 0;
                        }
                        int rowSegment;
                        if ((rowSegment = trackSegment + rowDepths[row]) >= 504) {
                            rowSegment -= 504;
                        }
                        int prevSegment;
                        if ((prevSegment = trackSegment + rowDepths[prevRow]) >= 504) {
                            prevSegment -= 504;
                        }
                        int stripe = roadRing[rowSegment][2];
                        int rowX = projected[row][0] - 55 + (-playerOffset * scaleTable[scaleIndex] + 128 >> 8);
                        // heightFrac carries the height change in 16.16 fixed point. A positive
                        // part draws one line per whole pixel plus one. A negative part moves
                        // screenY up (rounded to nearest) without drawing and keeps the fraction
                        // for the next row.
                        if ((heightFrac += heightRing[rowSegment][0] - heightRing[prevSegment][0] << 16) >= 0
                                && screenY >= 0) {
                            for (; heightFrac >= 65536; heightFrac -= 65536) {
                                // Clipping to one pixel line selects a single row of roadImage.
                                // Its vertical offset comes from the segment's stripe entry and
                                // the current scale index.
                                graphics.setClip(0, screenY, 176, 1);
                                graphics.drawImage(roadImage, rowX, screenY - stripeRowOffsets[stripe] - scaleIndex, 0);
                                screenY++;
                            }
                            graphics.setClip(0, screenY, 176, 1);
                            graphics.drawImage(roadImage, rowX, screenY - stripeRowOffsets[stripe] - scaleIndex, 0);
                        } else if (heightFrac < 0) {
                            // Adding 32768 before the shift rounds to the nearest pixel. For
                            // example, heightFrac = -98304 (-1.5) gives -2, and the kept fraction
                            // becomes 98304.
                            screenY += (heightFrac + 32768 >> 16) - 1;
                            heightFrac = (heightFrac & 0xffff) + 65536;
                        } else {
                            screenY += (heightFrac + 32768 >> 16) + 1;
                            heightFrac = (heightFrac & 0xffff) - 65536;
                        }
                        int nearestOffset = 0;
                        int leftDepth;
                        // Depth is measured from carState[128] rounded to whole units ((x + 128)
                        // >> 8). It wraps by trackLength, so objects past the lap line still come
                        // out positive.
                        if ((leftDepth = sceneryRing[leftCursor + 2] - (carState[128] + 128 >> 8)) < 0) {
                            leftDepth += trackLength;
                        }
                        // Entries are walked backwards from the head. Every object at least as
                        // deep as the nearer row is drawn now, so deeper objects always come out
                        // first and nearer rows paint over them. The ring must therefore be
                        // ordered by depth.
                        while (leftEnd != leftCursor && leftDepth >= rowDepths[prevRow]) {
                            int leftObject = sceneryRing[leftCursor + 0];
                            int bestDistance = Integer.MAX_VALUE;
                            // Only k = 0 is tried, so nearestOffset ends as 0 here. The scale then
                            // comes straight from scaleFixed.
                            for (int k = 0; k < 1; k++) {
                                if (row - k >= 0) {
                                    int distance = absInt(rowDepths[row - k] - leftDepth);
                                    if (bestDistance > distance) {
                                        bestDistance = distance;
                                        nearestOffset = k;
                                    }
                                }
                            }
                            int leftScale = scaleFixed + nearestOffset * scaleStep + 128 >> 8;
                            if (rowY + nearestOffset < viewBottom) {
                                // rowX already holds -55, so 143 + rowX puts a zero side offset at
                                // x = 88, the middle of the 176-pixel screen. The side offset is
                                // scaled by 71 and by the row's scaleTable entry.
                                drawBlock(graphics,
                                        143 + rowX + -1 * (sceneryRing[leftCursor + 1] * 71 * scaleTable[leftScale] >> 16),
                                        rowY + nearestOffset, (leftObject & 0x7ff) + objectScaleLevel, null);
                            }
                            leftCursor -= 6;
                            if (leftCursor < 0) {
                                leftCursor += 300;
                            }
                            if ((leftDepth = sceneryRing[leftCursor + 2] - (carState[128] + 128 >> 8)) < 0) {
                                leftDepth += trackLength;
                            }
                        }
                        int rightDepth;
                        if ((rightDepth = sceneryRing[rightCursor + 5] - (carState[128] + 128 >> 8)) < 0) {
                            rightDepth += trackLength;
                        }
                        while (rightEnd != rightCursor && rightDepth >= rowDepths[prevRow]) {
                            int rightObject = sceneryRing[rightCursor + 3];
                            int bestDistance = Integer.MAX_VALUE;
                            for (int k = 0; k < 1; k++) {
                                if (row - k >= 0) {
                                    int distance = absInt(rowDepths[row - k] - rightDepth);
                                    if (bestDistance > distance) {
                                        bestDistance = distance;
                                        nearestOffset = k;
                                    }
                                }
                            }
                            int rightScale = scaleFixed + nearestOffset * scaleStep + 128 >> 8;
                            if (rowY + nearestOffset < viewBottom) {
                                drawBlock(graphics,
                                        143 + rowX + 1 * (sceneryRing[rightCursor + 4] * 71 * scaleTable[rightScale] >> 16),
                                        rowY + nearestOffset, (rightObject & 0x7ff) + objectScaleLevel, null);
                            }
                            rightCursor -= 6;
                            if (rightCursor < 0) {
                                rightCursor += 300;
                            }
                            if ((rightDepth = sceneryRing[rightCursor + 5] - (carState[128] + 128 >> 8)) < 0) {
                                rightDepth += trackLength;
                            }
                        }
                        // visibleLineObjects holds (type, depth) pairs. They are consumed from the last
                        // pair down, so they must be sorted by rising depth, the same rule as
                        // carDrawOrder.
                        for (; lineCursor >= 0 && visibleLineObjects[(lineCursor << 1) + 1] >= rowDepths[prevRow]; lineCursor--) {
                            int lineType = visibleLineObjects[(lineCursor << 1) + 0];
                            int bestDistance = Integer.MAX_VALUE;
                            for (int k = 0; k < 1; k++) {
                                if (row - k >= 0) {
                                    int distance = absInt(rowDepths[row - k] - visibleLineObjects[(lineCursor << 1) + 1]);
                                    if (bestDistance > distance) {
                                        bestDistance = distance;
                                        nearestOffset = k;
                                    }
                                }
                            }
                            if (rowY + nearestOffset < viewBottom) {
                                int lineHeight = 0;
                                // lineObjectExtents holds a left and a right extent per line type,
                                // indexed as type << 1. There are five types, 0..4, and any other
                                // type reads past the table.
                                int lineLeft = 143 + rowX
                                        + ((lineObjectExtents[(lineType << 1) + 0] * 71 >> 16) * scaleTable[scaleIndex] >> 8);
                                int lineRight = 143 + rowX
                                        + ((lineObjectExtents[(lineType << 1) + 1] * 71 >> 16) * scaleTable[scaleIndex] >> 8);
                                switch (lineType) {
                                    case 0:
                                    case 1:
                                        lineHeight = 1;
                                        // Rows below 24 are the nearer half, so the line is one
                                        // pixel thicker there.
                                        if (row < 24) {
                                            lineHeight++;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        // Types 2 and 3 are solid blocks that grow as the row
                                        // nears. Row 47 gives ((1 * 384) >> 8) + 10 = 11 pixels,
                                        // and row 0 gives 72 + 10 = 82 pixels.
                                        lineHeight = ((48 - row) * 384 >> 8) + 10;
                                        break;
                                    case 4:
                                        // Row 0 gives (48 >> 4) + 1 = 4 lines, and row 47 gives 1
                                        // line.
                                        lineHeight = (48 - row >> 4) + 1;
                                        break;
                                    default:
                                        System.out.println("ESTE OBJETO LINEA NO EXISTE!!!");
                                        break;
                                }
                                // Types 0, 1 and 4 take this path. stripeRows is local and starts
                                // at 0, so a stripe never carries over from an earlier frame.
                                if (lineType != 3 && lineType != 2) {
                                    // remember the white stripe; it is drawn over the following rows
                                    if (rowY + nearestOffset >= 0 && lineRight - lineLeft >= 0 && lineHeight >= 0) {
                                        stripeRows = lineHeight;
                                        stripeX = lineLeft;
                                        stripeRow = nearestOffset;
                                        stripeWidth = lineRight - lineLeft;
                                    }
                                } else if (rowY + nearestOffset - lineHeight >= 0 && lineRight - lineLeft + 1 >= 0
                                        && lineHeight >= 0) {
                                    graphics.setClip(0, topBarHeight, 176, viewBottom - topBarHeight);
                                    graphics.setColor(1052704);
                                    // The block is drawn upwards from the row's y, so its base
                                    // sits on the road line.
                                    graphics.fillRect(lineLeft, rowY + nearestOffset - lineHeight, lineRight - lineLeft + 1,
                                            lineHeight);
                                }
                            }
                        }
                        // One pixel line of the stripe is drawn per road row until stripeRows
                        // reaches 0. A new line object replaces the stripe being drawn.
                        if (stripeRows != 0) {
                            graphics.setClip(stripeX, rowY + stripeRow, stripeWidth, 1);
                            graphics.setColor(16777215);
                            graphics.fillRect(stripeX, rowY + stripeRow, stripeWidth, 1);
                            stripeRows--;
                        }
                        int spriteDepth;
                        // Sprites with negative depth lie nearer than row 0. They are drawn only
                        // on the last two rows, after every other sprite.
                        for (; spriteCursor >= 0 && ((spriteDepth = carDrawOrder[(spriteCursor << 1) + 1]) >= rowDepths[prevRow]
                                || (spriteDepth = carDrawOrder[(spriteCursor << 1) + 1]) < 0 && row <= 1); spriteCursor--) {
                            int spriteX = visibleCars[carDrawOrder[(spriteCursor << 1) + 0] + 1];
                            int scaleLevel = carScaleLevel;
                            int frame;
                            if (carScaleLevel < 2) {
                                // pick the view angle of the car from its side distance to the player
                                int sector = 0;
                                int dx;
                                int distance = absInt(dx = spriteX - carState[126]);
                                int sectorSize = 14563;
                                // The first band is 14563 units wide and each later band is 29127
                                // units. Counting stops when the distance falls inside a band
                                // (with 2 units of slack) or passes 131072.
                                for (int sectorStart = 0; sectorStart < 131072
                                        && (distance < sectorStart || distance > sectorStart + sectorSize + 2);
                                        sectorStart += sectorSize, sectorSize = 29127) {
                                    sector++;
                                }
                                // With the cap at 3, sectors 0..3 are on the right and 4..7 on the
                                // left (dx < 0).
                                if (sector >= 4) {
                                    sector = 3;
                                }
                                if (dx < 0) {
                                    sector += 4;
                                }
                                // carFrameOffsets holds 8 sectors for each of 3 scale levels. Only
                                // levels 0 and 1 reach this path, so only slots 0..15 are read.
                                int frameSlot = sector + (scaleLevel << 3);
                                frame = cellRangeStart[((recordHandles[2] & 0xfff) >> 0) + carFrameOffsets[frameSlot]];
                                // An offset of 8 means the sector shares the base frame, and the
                                // scale level picks the size instead.
                                if (carFrameOffsets[frameSlot] == 8) {
                                    frame += scaleLevel - 1;
                                }
                            } else {
                                frame = cellRangeStart[((recordHandles[2] & 0xfff) >> 0) + 8] + scaleLevel - 1;
                            }
                            int lift = 0;
                            int spriteScale;
                            if (spriteDepth < 0) {
                                nearestOffset = 0;
                                // A car nearer than row 0 is pushed down by half its negative
                                // depth and drawn that many scale steps larger. For example, depth
                                // -6 gives 3 pixels lower and scaleIndex + 3.
                                lift = absInt(spriteDepth) >> 1;
                                spriteScale = scaleIndex + (absInt(spriteDepth) >> 1);
                            } else {
                                int bestDistance = Integer.MAX_VALUE;
                                for (int k = 0; k < 1; k++) {
                                    if (row - k >= 0) {
                                        int distance = absInt(rowDepths[row - k] - spriteDepth);
                                        if (bestDistance > distance) {
                                            bestDistance = distance;
                                            nearestOffset = k;
                                        }
                                    }
                                }
                                spriteScale = scaleFixed + nearestOffset * scaleStep + 128 >> 8;
                            }
                            int spriteY;
                            // The bound allows 40 pixels below viewBottom so lifted cars can still
                            // show partly.
                            if ((spriteY = lift + (rowY + nearestOffset)) < viewBottom + 40) {
                                drawBlock(graphics, 143 + rowX + ((spriteX >> 8) * 71 * scaleTable[spriteScale] >> 16),
                                        spriteY, frame, null);
                            }
                        }
                        // Each row takes at least one pixel line, on top of the lines added by
                        // heightFrac.
                        screenY++;
                        // scaleFixed carries 8 fractional bits and starts at 128 (0.5). The cap
                        // keeps scaleIndex at most (8576 + 128) >> 8 = 34, so scaleTable needs at
                        // least 35 entries.
                        if ((scaleFixed += scaleStep) + 128 >= 8960) {
                            scaleFixed = 8576;
                        }
                        scaleIndex = scaleFixed + 128 >> 8;
                        row--;
                        // Scale levels only step down as rows near, and they never go below 0.
                        // Thresholds are read from the end of the table, so level count - 1 uses
                        // entry 0.
                        if ((byte) row < carScaleRows[carScaleCount - 1 - carScaleLevel] && --carScaleLevel < 0) {
                            carScaleLevel = 0;
                        }
                        if ((byte) row < objectScaleRows[objectScaleCount - 1 - objectScaleLevel]
                                && --objectScaleLevel < 0) {
                            objectScaleLevel = 0;
                        }
                    }
                    graphics.setClip(0, 0, 176, 208);
                    setSpriteClip(0, 0, 176, 208);
                    // Bit 2 marks the top bar and bit 1 the bottom banner. Each bit is cleared
                    // once its image is drawn.
                    if ((barsToRedraw & 2) != 0 || forceRedraw) {
                        graphics.drawImage(topBarImage, 0, 0, 0);
                        barsToRedraw &= ~2;
                    }
                    if ((barsToRedraw & 1) != 0 || forceRedraw) {
                        graphics.drawImage(bottomBanner, 0, 208 - bottomBarHeight + bottomImage.getHeight(), 0);
                        barsToRedraw &= ~1;
                    }
                    drawBlock(graphics, 88, viewBottom - 4, playerCarFrame, null);
                    if (bumpSparksFrame != -1) {
                        drawBlock(graphics, 88, viewBottom - 4, bumpSparksFrame, null);
                    }
                    if (leftSmokeFrame != -1) {
                        drawBlock(graphics, 72, viewBottom - 4, leftSmokeFrame, null);
                        // The timer gains 256 per draw and the frame steps at 384, so the
                        // animation advances 2 frames every 3 draws. It ends at -1 after the last
                        // cell in the range.
                        leftSmokeTimer += 256;
                        if (leftSmokeTimer >= 384) {
                            leftSmokeTimer -= 384;
                            leftSmokeFrame++;
                            if (leftSmokeFrame > cellRangeEnd[(recordHandles[1] & 0xfff) + 0]) {
                                leftSmokeFrame = -1;
                            }
                        }
                    }
                    if (rightSmokeFrame != -1) {
                        drawBlock(graphics, 104, viewBottom - 4, rightSmokeFrame, null);
                        rightSmokeTimer += 256;
                        if (rightSmokeTimer >= 384) {
                            rightSmokeTimer -= 384;
                            rightSmokeFrame++;
                            if (rightSmokeFrame > cellRangeEnd[(recordHandles[1] & 0xfff) + 0]) {
                                rightSmokeFrame = -1;
                            }
                        }
                    }
                    if (dustFrame != -1) {
                        drawBlock(graphics, 88 + dustOffsetX, viewBottom - 4, dustFrame, null);
                        dustFrame++;
                        if (dustFrame > cellRangeEnd[(recordHandles[1] & 0xfff) + 1]) {
                            dustFrame = -1;
                        }
                    }
                    if (curveSign != -1) {
                        // curveSign keeps the cell index in its low 12 bits and a frame step in bits
                        // 12..15. It is drawn for curveSignTicks draws and then cleared to -1.
                        if (curveSignTicks == 0) {
                            curveSign = -1;
                        } else {
                            int curveSignX = 59;
                            if (curveSignSide == 1) {
                                curveSignX = 117;
                            }
                            drawBlock(graphics, curveSignX, 62,
                                    cellRangeStart[((recordHandles[0] & 0xfff) >> 0) + (curveSign & 0xfff)] + ((curveSign & 0xf000) >> 12),
                                    null);
                            curveSignTicks--;
                        }
                    }
                    // forceRedraw redraws every cached HUD element this frame. It is cleared after
                    // the HUD, before the countdown.
                    if (fullRedraw) {
                        forceRedraw = true;
                    }
                    int speedBar;
                    // speedBar picks one of 22 bar frames. For example, a speed value of 1000
                    // (after >> 8) gives 17. The product overflows int once that value passes
                    // about 7189 in the digit formula.
                    if ((speedBar = 22 * (carState[141] >> 8) * 851 >> 20) > 21) {
                        speedBar = 21;
                    }
                    if (hudCache[0] != speedBar || forceRedraw) {
                        drawSprite(graphics, 4, 2, ((recordHandles[0] & ~0xffff) >> 16) + 27 + speedBar, 0);
                        hudCache[0] = speedBar;
                    }
                    graphics.setColor(0);
                    String speedText;
                    // A value of 1000 or more gives four characters, and only the first three are
                    // drawn. For example, 1000 shows as 284 via the 351 * 851 >> 20 scaling.
                    for (speedText = Integer.toString(351 * (carState[141] >> 8) * 851 >> 20); speedText.length() < 3;
                            speedText = new StringBuffer().append("0").append(speedText).toString()) {
                        // pad to three digits
                    }
                    int digitX = 4;
                    for (int d = 0; d < 3; d++) {
                        // Characters become digits 0..9, and glyph 13 + digit draws each one.
                        int digit = speedText.charAt(d) - 48;
                        if (hudCache[1 + d] != digit || forceRedraw) {
                            drawSprite(graphics, digitX,
                                    0 + (4 + (3 + (2 + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 27))
                                    + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 52))),
                                    ((recordHandles[0] & ~0xffff) >> 16) + 13 + digit, 0);
                            hudCache[1 + d] = digit;
                        }
                        digitX += 7;
                    }
                    // hudCache[12] is set to 0 right after, so on later frames these labels, and
                    // the ones below, draw only when forceRedraw is set.
                    if (hudCache[12] != 0 || forceRedraw) {
                        drawSprite(graphics, 4, 0 + (3 + (2 + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 27))),
                                ((recordHandles[0] & ~0xffff) >> 16) + 52, 0);
                        drawSprite(graphics, 25,
                                0 + (4 + (3 + (2 + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 27))
                                + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 52))),
                                ((recordHandles[0] & ~0xffff) >> 16) + 13 + 11, 0);
                        hudCache[12] = 0;
                    }
                    if (instance.configBytes2[76] != 3 && instance.configBytes2[76] != 0) {
                        racePosition = 1;
                        // carState holds 7 opponents of 18 ints each in 0..125. Position is 1 plus
                        // the number whose field 3 exceeds the player's carState[129].
                        for (int carOffset = 0; carOffset < 126; carOffset += 18) {
                            if (carState[carOffset + 3] > carState[129]) {
                                racePosition++;
                            }
                        }
                        if (hudCache[11] != racePosition || forceRedraw) {
                            drawSprite(graphics, 84,
                                    0 + (4 + (3 + (2 + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 27))
                                    + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 52))),
                                    ((recordHandles[0] & ~0xffff) >> 16) + 13 + racePosition, 0);
                            drawSprite(graphics, 4 + (168 - getSpriteWidth(((recordHandles[0] & ~0xffff) >> 16) + 53) >> 1),
                                    0 + (3 + (2 + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 27))),
                                    ((recordHandles[0] & ~0xffff) >> 16) + 52 + 1, 0);
                            hudCache[11] = racePosition;
                        }
                    }
                    int clockIndex = 4;
                    int clockX = 147;
                    // Digits are read from index 4 down to 2, with glyph 13 + 10 drawn after the
                    // first one. hudCache[4..6] holds the three digits.
                    for (int d = 0; d < 3; d++) {
                        int digit;
                        if (showLastLap) {
                            // The last lap clock shows until the timer next expires, then the running lap
                            // clock returns.
                            if (timerExpired) {
                                showLastLap = false;
                            }
                            digit = lastLapClock[clockIndex--];
                        } else {
                            digit = clock[clockIndex--];
                        }
                        if (d == 1) {
                            drawSprite(graphics, clockX,
                                    0 + (4 + (3 + (2 + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 27))
                                    + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 52))),
                                    ((recordHandles[0] & ~0xffff) >> 16) + 13 + 10, 0);
                            clockX += 4;
                        }
                        if (hudCache[4 + d] != digit || forceRedraw) {
                            drawSprite(graphics, clockX,
                                    0 + (4 + (3 + (2 + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 27))
                                    + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 52))),
                                    ((recordHandles[0] & ~0xffff) >> 16) + 13 + digit, 0);
                            hudCache[4 + d] = digit;
                        }
                        clockX += 7;
                    }
                    if (hudCache[12] != 0 || forceRedraw) {
                        drawSprite(graphics, 4 + (176 - getSpriteWidth(((recordHandles[0] & ~0xffff) >> 16) + 54) - 8),
                                0 + (3 + (2 + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 27))),
                                ((recordHandles[0] & ~0xffff) >> 16) + 52 + 2, 0);
                        hudCache[12] = 0;
                    }
                    if (hudCache[8] != carState[134] || forceRedraw) {
                        int lap;
                        if ((lap = carState[134]) > 9) {
                            lap = 9;
                        }
                        byte laps;
                        if ((laps = instance.configBytes2[85]) > 9) {
                            laps = 9;
                        }
                        int shownLap;
                        // Lap and lap count are capped at 9 because each is one glyph. The shown
                        // lap never passes the lap count. For example, carState[134] = 3 with 3
                        // laps shows 3.
                        if ((shownLap = lap + 1) > laps) {
                            shownLap = laps;
                        }
                        drawSprite(graphics, 77, 190, ((recordHandles[0] & ~0xffff) >> 16) + 13 + shownLap, 0);
                        drawSprite(graphics, 84, 194, ((recordHandles[0] & ~0xffff) >> 16) + 13 + 12, 0);
                        drawSprite(graphics, 91, 198, ((recordHandles[0] & ~0xffff) >> 16) + 13 + laps, 0);
                        drawSprite(graphics, 4 + (168 - getSpriteWidth(((recordHandles[0] & ~0xffff) >> 16) + 55) >> 1), 176,
                                ((recordHandles[0] & ~0xffff) >> 16) + 52 + 3, 0);
                        hudCache[8] = carState[134];
                    }
                    if (hudCache[9] != brakeLightFrame || forceRedraw) {
                        drawSprite(graphics,
                                4 + (0 + getSpriteWidth(((recordHandles[0] & ~0xffff) >> 16) + 52)
                                - getSpriteWidth(((recordHandles[0] & ~0xffff) >> 16) + 56)),
                                0 + (3 + (2 + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 27))
                                + getSpriteHeight(((recordHandles[0] & ~0xffff) >> 16) + 52) + 1),
                                ((recordHandles[0] & ~0xffff) >> 16) + 52 + 4 + brakeLightFrame, 0);
                        hudCache[9] = brakeLightFrame;
                    }
                    if (hudCache[10] != chaserMarker || forceRedraw) {
                        if (chaserMarker != Integer.MAX_VALUE) {
                            graphics.setClip(0, 0, 176, 208);
                            graphics.drawImage(bottomImage, 0, 208 - bottomBarHeight, 0);
                            // low 24 bits hold a signed offset, the top byte the marker frame
                            int offset;
                            // Sign-extends the 24-bit offset. For example, chaserMarker =
                            // 0x03FFFFF0 gives offset -16, markerX 60 and glyph 49 + 3.
                            // Integer.MAX_VALUE means no marker.
                            if (((offset = chaserMarker & 0xffffff) & 0x800000) != 0) {
                                offset |= 0xff000000;
                            }
                            int markerX;
                            // The marker is kept in 0..152 on the bottom bar.
                            if ((markerX = 76 + offset) < 0) {
                                markerX = 0;
                            }
                            if (markerX > 152) {
                                markerX = 152;
                            }
                            drawSprite(graphics, markerX, 208 - bottomBarHeight,
                                    ((recordHandles[0] & ~0xffff) >> 16) + 49 + (chaserMarker >> 24), 0);
                        } else {
                            graphics.setClip(0, 0, 176, 208);
                            graphics.drawImage(bottomImage, 0, 208 - bottomBarHeight, 0);
                        }
                        hudCache[10] = chaserMarker;
                    }
                    forceRedraw = false;
                    graphics.setClip(0, 0, 176, 208);
                    setSpriteClip(0, 0, 176, 208);
                    if (phase == 0 && countdownStep < countdownLength) {
                        // Each expiry advances the countdown and re-arms the 1-second timer unless
                        // the step is still -1. Clearing countdownSoundQueued lets one requestSound(2) go out
                        // per step.
                        if (timerExpired) {
                            if (countdownStep > -1) {
                                startTimer(1000);
                            }
                            countdownStep++;
                            countdownSoundQueued = false;
                        }
                        drawBlock(graphics, 175, 0 + topBarHeight, startLightsFrame + countdownStep, null);
                        // On the last step the race moves to phase 1 and requestSound(3) is sent
                        // once.
                        if (countdownStep == countdownLength - 1) {
                            phase = 1;
                            if (!countdownSoundQueued) {
                                countdownSoundQueued = true;
                                requestSound(3);
                                if (instance.configBytes2[0] == 0) {}
                            }
                        } else if (!countdownSoundQueued) {
                            countdownSoundQueued = true;
                            requestSound(2);
                        }
                    }
                    if (showLapDelta) {
                        if (timerExpired) {
                            showLapDelta = false;
                        }
                        int lapDeltaWidth = measureWidth(lapDeltaSign + lapDeltaText, 0, fontId, 7);
                        drawText(graphics, new StringBuffer().append(lapDeltaSign).append(lapDeltaText).toString(),
                                176 - lapDeltaWidth >> 1, topBarHeight + 0, 0, fontId, 7, null);
                    }
                    if (phase == 3) {
                        String timeText = "";
                        // finishStep 0 arms a 2-second timer. Step 1 shows the finish message
                        // until the timer expires and then arms 3.5 seconds. From step 2, modes other than
                        // 0 and 3 show the total time.
                        if (finishStep == 0) {
                            startTimer(2000);
                            finishStep++;
                        }
                        String message;
                        if (finishStep == 1) {
                            if (instance.configBytes2[76] == 3) {
                                message = getString(10);
                            } else {
                                message = getString(9);
                            }
                            if (timerExpired) {
                                finishStep++;
                                startTimer(3500);
                            }
                        } else if (instance.configBytes2[76] != 3 && instance.configBytes2[76] != 0) {
                            message = getString(11);
                            int bestLapIndex = 4;
                            // bestLapClock is read from index 4 down to 1, with ':' before the 2nd
                            // and 4th digit. For example, 1,2,3,4 gives "1:23:4".
                            for (int d = 0; d < 4; d++) {
                                int digit = bestLapClock[bestLapIndex--];
                                if (d == 1 || d == 3) {
                                    timeText = new StringBuffer().append(timeText).append(":").toString();
                                }
                                timeText = new StringBuffer().append(timeText).append(Integer.toString(digit)).toString();
                            }
                        } else {
                            message = "";
                        }
                        int messageX = 176 - measureWidth(message, 0, fontId, 7) >> 1;
                        measureHeight(message, 0, fontId, 7);
                        drawText(graphics, message, messageX, (viewBottom >> 1) - 8 + 0, 0, fontId, 7, null);
                        int timeX = 176 - measureWidth(timeText, 0, fontId, 7) >> 1;
                        int lineGap = measureHeight("A", 0, fontId, 7) + 2;
                        drawText(graphics, timeText, timeX, (viewBottom >> 1) - 8 + lineGap + 0, 0, fontId, 7, null);
                    }
                }
                // Both dialog branches return, so nothing after the switch is drawn while holding.
                if (holding) {
                    graphics.setColor(10526912);
                    graphics.fillRect(26, 66, 124, 41);
                    graphics.setColor(5267648);
                    graphics.fillRect(28, 68, 120, 37);
                    if (!leavingRace) {
                        graphics.setColor(16752704);
                        // dialogRow picks the highlighted line, 17 pixels apart: y 70 or 87.
                        graphics.fillRect(32, 70 + dialogRow * 17 + 0, 112, 16);
                        drawText(graphics, dialogLine1, 85 - (dialogWidth1 >> 1), 72, 1, fontId, 7, null);
                        drawText(graphics, dialogLine2, 85 - (dialogWidth2 >> 1), 89, 1, fontId, 7, null);
                        return;
                    }
                    drawText(graphics, dialogLine3, 85 - (dialogWidth3 >> 1), 80, 1, fontId, 7, null);
                    return;
                }
                break;
            case 5:
                {
                    // Lines on this screen are 1.5 rows apart, with the row height taken from
                    // frame 40.
                    int rowHeight = spriteHeights[40] + spriteOffsetY[40];
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    String title = getString(24);
                    int titleX = 176 - measureWidth(title, 0, fontId, 7) >> 1;
                    drawText(graphics, title, titleX, 69, 0, fontId, 7, null);
                    String subtitle = getString(25);
                    int subtitleX = 176 - measureWidth(subtitle, 0, fontId, 7) >> 1;
                    int subtitleY = 69 + (rowHeight + (rowHeight >> 1));
                    drawText(graphics, subtitle, subtitleX, subtitleY, 0, fontId, 7, null);
                    int clockX = 176 - measureWidth("00:00:0", 0, fontId, 7) >> 1;
                    int clockY = subtitleY + (rowHeight + (rowHeight >> 1));
                    int clockIndex = 4;
                    for (int d = 0; d < 4; d++) {
                        int digit = bestLapClock[clockIndex--];
                        if (d == 1 || d == 3) {
                            drawText(graphics, ":", clockX, clockY, 0, fontId, 7, null);
                            clockX += 5;
                        }
                        drawText(graphics, Integer.toString(digit), clockX, clockY, 0, fontId, 7, null);
                        clockX += 7;
                    }
                    // The corner icons show only on frames where timerExpired is set.
                    if (timerExpired) {
                        instance.drawSprite(graphics, 0,
                                208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4),
                                ((fontId & ~0xffff) >> 16) + 6, 0);
                        instance.drawSprite(graphics,
                                176 - instance.getSpriteWidth(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4),
                                208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4),
                                ((fontId & ~0xffff) >> 16) + 6, 0);
                    }
                    return;
                }
            case 6:
            case 7:
                {
                    int fitting = 1;
                    int totalWidth = 0;
                    int nameWidth = 0;
                    int rowY = 0;
                    boolean[] listed = new boolean[8];
                    int bestCar = 0;
                    int headerHeight = spriteHeights[40] + spriteOffsetY[40];
                    int rowHeight = spriteHeights[40] + spriteOffsetY[40];
                    String sampleScore;
                    if (phase == 7) {
                        sampleScore = "  " + Integer.toString(10) + " pts";
                    } else {
                        sampleScore = "  " + "0" + Integer.toString(0) + "'" + "0" + Integer.toString(0) + "\""
                                + Integer.toString(0);
                    }
                    String sampleName;
                    int nameLength = (sampleName = Integer.toString(8) + "   " + getString(nameIds[2])).length();
                    int scoreLength = sampleScore.length();
                    // shorten the columns until a sample row fits the screen
                    while (fitting != 0) {
                        int width = 0;
                        String shown = sampleName.substring(0, nameLength);
                        for (int c = 0; c < shown.length(); c++) {
                            width += -1 + ((shown.charAt(c) & 0xff) != 32
                                    ? spriteWidths[7 + ((shown.charAt(c) & 0xff) - 32)]
                                    + spriteOffsetX[7 + ((shown.charAt(c) & 0xff) - 32)]
                                    : 4);
                        }
                        width++;
                        nameWidth = width;
                        if ((totalWidth = width + scoreLength * 8) < 176) {
                            fitting = 0;
                            continue;
                        }
                        // The right side reduces to 9 ("8   " plus 5), so names are cut no shorter
                        // than 9 characters before the score is shortened.
                        if (nameLength > sampleName.length() - (sampleName.length() - (new String("8   ").length() + 5))) {
                            nameLength--;
                            continue;
                        }
                        if (phase == 7) {
                            continue;
                        }
                        scoreLength--;
                        if (sampleScore.substring(scoreLength - 1, scoreLength).equals("\"")) {
                            scoreLength--;
                        }
                        if (scoreLength < sampleScore.length() - (sampleScore.length() - (new String("  ").length() + 5))) {}
                    }
                    int nameX;
                    // The name column is centred on the measured sample row, and scores start
                    // right after it.
                    int scoreX = (nameX = 176 - totalWidth >> 1) + nameWidth;
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    String longTitle;
                    String title;
                    if (phase == 7) {
                        longTitle = getString(17);
                        title = getString(14);
                    } else if (instance.configBytes2[76] == 3) {
                        longTitle = getString(15);
                        title = getString(12);
                    } else {
                        longTitle = getString(16);
                        title = getString(13);
                    }
                    int titleWidth = 0;
                    for (int c = 0; c < title.length(); c++) {
                        titleWidth += (title.charAt(c) & 0xff) != 32
                                ? spriteWidths[7 + ((title.charAt(c) & 0xff) - 32)]
                                + spriteOffsetX[7 + ((title.charAt(c) & 0xff) - 32)]
                                : 4;
                    }
                    // titleWidth counts no overlap. When it exceeds 176, the string from the first
                    // id of the pair is used.
                    if (titleWidth > 176) {
                        title = longTitle;
                    }
                    drawText(graphics, title, 0, 0, 0, fontId, 7, null);
                    int rows;
                    // The list starts 1.5 header heights plus 1 down and is capped at 8 rows. For
                    // example, height 12 gives (208 - 19 - 12) / 12 = 14, so 8. With 8 cars, an
                    // unlisted car always remains.
                    if ((rows = (208 - (headerHeight + 1 + (headerHeight >> 1)) - rowHeight) / rowHeight) > 8) {
                        rows = 8;
                    }
                    int leaderTime = carOrder[1];
                    for (int rank = 0; rank < rows; rank++) {
                        String entryName;
                        String entryScore;
                        if (phase == 7) {
                            // highest score not listed yet; car 0 wins ties
                            int bestPoints = -1;
                            for (int car = 0; car < 8; car++) {
                                int points;
                                // Scores compare strictly, so among other tied cars the lower
                                // index wins.
                                if ((points = car == 0 ? (championshipPoints[car] << 8) + 1 : championshipPoints[car] << 8) > bestPoints
                                        && !listed[car]) {
                                    bestPoints = points;
                                    bestCar = car;
                                }
                            }
                            listed[bestCar] = true;
                            entryName = Integer.toString(rank + 1) + "   " + getString(nameIds[bestCar]);
                            entryScore = "  "
                                    + (bestPoints >> 8 < 10
                                    ? " " + Integer.toString(bestPoints >> 8)
                                    : Integer.toString(bestPoints >> 8)) + " pts";
                            // configBytes2[53..60] receive each car's 0-based rank.
                            configBytes2[53 + bestCar] = (byte) rank;
                        } else {
                            // carOrder holds (car, time) pairs. Rank 0 holds an absolute time
                            // and later ranks hold gaps to it.
                            entryName = Integer.toString(rank + 1) + "   " + getString(nameIds[carOrder[rank * 2 + 0]]);
                            int time;
                            if (rank != 0) {
                                time = carOrder[rank * 2 + 1] + leaderTime;
                            } else {
                                time = leaderTime;
                            }
                            // Times are in tenths of a second. For example, 754 gives 1'15"4.
                            int minutes = time / 600;
                            int seconds = time / 10 % 60;
                            int tenths = time % 10;
                            entryScore = "  " + (minutes < 10 ? "0" : "") + Integer.toString(minutes) + "'"
                                    + (seconds < 10 ? "0" : "") + Integer.toString(seconds) + "\""
                                    + Integer.toString(tenths);
                            configBytes2[53 + carOrder[rank * 2 + 0]] = (byte) rank;
                        }
                        if (entryName.length() <= nameLength) {
                            drawText(graphics, entryName, nameX, headerHeight + 1 + (headerHeight >> 1) + rank * rowHeight,
                                    -1, fontId, 7, null);
                        } else {
                            drawText(graphics, entryName.substring(0, nameLength), nameX,
                                    headerHeight + 1 + (headerHeight >> 1) + rank * rowHeight, -1, fontId, 7, null);
                        }
                        if (phase == 7) {
                            drawText(graphics, entryScore, scoreX, headerHeight + 1 + (headerHeight >> 1) + rank * rowHeight,
                                    32776, fontId, 7, null);
                        } else {
                            // Only race times are cut to the shortened score length. Points are
                            // always shown in full.
                            drawText(graphics, entryScore.substring(0, scoreLength), scoreX,
                                    headerHeight + 1 + (headerHeight >> 1) + rank * rowHeight, 32776, fontId, 7, null);
                        }
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(16777215);
                    graphics.drawLine(0, headerHeight + 1, 176, headerHeight + 1);
                    // The blinking icons appear only on the race result table in mode 2.
                    if (instance.configBytes2[76] == 2 && phase == 6 && timerExpired) {
                        instance.drawSprite(graphics, 0,
                                208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4),
                                ((fontId & ~0xffff) >> 16) + 6, 0);
                        instance.drawSprite(graphics,
                                176 - instance.getSpriteWidth(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4),
                                208 - instance.getSpriteHeight(((instance.menuFontId & ~0xffff) >> 16) + 0 + 4),
                                ((fontId & ~0xffff) >> 16) + 6, 0);
                    }
                    break;
                }
            default:
                break;
        }
    }
    byte[][] farBackdropData;
    /**
     * Each entry is 5 more than the defaultLapRecords entry at the same index, for example 853 against
     * 848.
     */
    int[] poleTimes = {853, 754, 696, 842, 779, 787, 617, 913, 869};

    int[] bulletList;
    int mapX;
    boolean inRace;
    int cursorY;
    int pressStart;
    int pressEnd;
    int score;
    int total;
    byte[][] blockData;
    int trackTableId;

    /**
     * This needs loadAssets to have filled nearBackdropData and farBackdropData first. The trackInfo rows for a
     * track are: 0 ground and sky colours, 1 index into nearBackdropData, 2 index into farBackdropData, 3 track table id.
     */
    private void loadTrack(int track) {
        recordHandles[0] = registerRecord("/8");
        for (int j = 0; j < 2; j++) {
            recordHandles[1 + j] = registerRecord("/3");
        }
        paletteBases[1] = registerPaletteList("/15", 0);
        paletteBases[0] = registerPaletteList("/15", 688);
        buildSprites();
        loadPaletteChunks();
        for (int j = 0; j < 2; j++) {
            for (int k = 0; k < recoloredCells.length; k++) {
                recolorCell(recoloredCells[k], recordHandles[1 + j], paletteBases[1], carPaletteEntries[j]);
            }
        }
        // the upper 16 bits of the record handle hold its first sprite index
        applyPalette(((recordHandles[0] & ~0xffff) >> 16) + 98, paletteBases[0] + 9 + track);
        createImages();
        roadImage = images[imageIndexes[((recordHandles[0] & ~0xffff) >> 16) + 98]];
        // Memory is collected before the two large frames are decoded.
        System.gc();
        nearBackdrop = loadImageBytes(nearBackdropData[trackInfo[track][1][0]]);
        farBackdrop = loadImageBytes(farBackdropData[trackInfo[track][2][0]]);
        backdropWidth = nearBackdrop.getWidth();
        groundColor = trackInfo[track][0][0];
        skyColor = trackInfo[track][0][1];
        trackTableId = trackInfo[track][3][0];
        trackCells = readIntMatrix(trackTableId);
    }

    /**
     * Each resource is read into a buffer of fixed size, and every failure is swallowed. A short
     * or missing resource leaves its buffer partly or fully zero, and its stream open.
     */
    private void loadAssets() {
        backgroundData = new byte[7117];
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/13"));
            dis.readFully(backgroundData);
            dis.close();
        } catch (Exception e) {
        }
        bottomBannerData = new byte[2673];
        bottomData = new byte[959];
        topBarData = new byte[1773];
        // One try covers /0, /1 and /2, so a failure on /0 leaves the other two unread.
        try {
            DataInputStream bannerIn = new DataInputStream(getClass().getResourceAsStream("/0"));
            bannerIn.readFully(bottomBannerData);
            bannerIn.close();
            DataInputStream bottomIn = new DataInputStream(getClass().getResourceAsStream("/1"));
            bottomIn.readFully(bottomData);
            bottomIn.close();
            DataInputStream topBarIn = new DataInputStream(getClass().getResourceAsStream("/2"));
            topBarIn.readFully(topBarData);
            topBarIn.close();
        } catch (Exception e) {
        }
        nearBackdropData = new byte[nearBackdropPaths.length][];
        for (int i = 0; i < nearBackdropData.length; i++) {
            nearBackdropData[i] = new byte[nearBackdropSizes[i]];
            try {
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(nearBackdropPaths[i]));
                dis.readFully(nearBackdropData[i]);
                dis.close();
            } catch (Exception e) {
            }
        }
        farBackdropData = new byte[farBackdropPaths.length][];
        for (int i = 0; i < farBackdropData.length; i++) {
            farBackdropData[i] = new byte[farBackdropSizes[i]];
            try {
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(farBackdropPaths[i]));
                dis.readFully(farBackdropData[i]);
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * With qualifying set, this builds carOrder around playerTime; otherwise it ranks the eight cars in
     * carState and stores trackRecord. carOrder holds eight (id, value) pairs. Slot 0 holds an
     * absolute value and later slots hold the gap to slot 0. It returns true only when trackRecord
     * improved.
     */
    private boolean buildResults(int playerTime, boolean qualifying) {
        int timeOffset = 0;
        boolean newRecord = false;
        int bestCarBase = 0;
        int timeSum = 0;
        if (qualifying) {
            boolean placed = false;
            int shuffled[] = new int[7];
            for (int i = 0; i < shuffled.length; i++) {
                shuffled[i] = i + 1;
            }
            // Swaps stay inside a group, so slots 0..3 keep ids 1..4 and slots 4..6 keep ids 5..7.
            // Group 0 gets two passes and group 1 gets three.
            for (int group = 0; group < 2; group++) {
                for (int pass = 0; pass < 2 + group; pass++) {
                    int groupSize = group == 0 ? 4 : 3;
                    for (int i = group * 4; i < group * 4 + groupSize; i++) {
                        int roll = (absInt(random.nextInt() % 256));
                        // The threshold 256 - (i + 1) * 48 falls as i grows: 208 for i = 0, 16 for
                        // i = 4, and below zero from i = 5. Later slots therefore swap more often.
                        if (roll <= 256 - ((i + 1) * 48)) {
                            continue;
                        }
                        int j = i + 1;
                        if (group == 0 && j > 3) {
                            j = 0;
                        }
                        if (group == 1 && j > 6) {
                            j = 4;
                        }
                        int tmp = shuffled[i];
                        shuffled[i] = shuffled[j];
                        shuffled[j] = tmp;
                    }
                }
            }
            int shuffledIndex = 0;
            for (int slot = 0; slot < 8; slot++) {
                // Id 0 goes to the first slot where poleTimes plus the running sum reaches playerTime, and
                // every other slot takes the next shuffled id. Example with poleTimes 853, playerTime 865
                // and steps of 5: slots 0..2 get 853, 5 and 10, and slot 3 gets id 0 with 865 -
                // 853 = 12.
                if (placed || poleTimes[currentTrack] + timeSum < playerTime) {
                    if (shuffledIndex < 7) {
                        carOrder[slot * 2 + 0] = shuffled[shuffledIndex];
                        if (timeSum == 0) {
                            carOrder[slot * 2 + 1] = poleTimes[currentTrack];
                        } else {
                            carOrder[slot * 2 + 1] = timeSum + timeOffset;
                        }
                        shuffledIndex++;
                    }
                } else {
                    placed = true;
                    carOrder[slot * 2 + 0] = 0;
                    // When id 0 leads, the later gaps are shifted by poleTimes - playerTime so they stay
                    // relative to playerTime.
                    if (timeSum == 0) {
                        carOrder[slot * 2 + 1] = playerTime;
                        timeOffset = poleTimes[currentTrack] - playerTime;
                        instance.configBytes2[78 + 1] = 2;
                    } else {
                        carOrder[slot * 2 + 1] = playerTime - poleTimes[currentTrack];
                    }
                }
                // In Java, nextInt() % 2 is -1, 0 or 1, so each step is 4, 5 or 6.
                timeSum += (5 + (random.nextInt()) % 2);
            }
            // If playerTime was never reached, id 0 replaces the last slot, so it appears exactly
            // once.
            if (!placed) {
                carOrder[7 * 2 + 0] = 0;
                carOrder[7 * 2 + 1] = playerTime - poleTimes[currentTrack];
            }
        } else {
            int finishTime = Integer.MAX_VALUE;
            byte racePoints[] = {10, 8, 6, 5, 4, 3, 2, 1};
            for (int slot = 0; slot < 8; slot++) {
                finishTime = Integer.MAX_VALUE;
                // This is a selection pass. Field 17 of each 18-int car record is the key, lowest
                // first. On a tie, the lower index wins.
                for (int i = 0; i < 8; i++) {
                    if (finishTime > carState[i * 18 + 17]) {
                        finishTime = carState[i * 18 + 17];
                        bestCarBase = i * 18;
                    }
                }
                // This excludes the picked car from later passes, and in doing so overwrites its
                // field 17 in carState.
                carState[bestCarBase + 17] = Integer.MAX_VALUE;
                if (slot == 0) {
                    carOrder[1] = finishTime;
                    timeOffset = finishTime;
                } else {
                    carOrder[slot * 2 + 1] = finishTime - timeOffset;
                }
                carOrder[slot * 2 + 0] = carState[bestCarBase + 6];
                if (instance.configBytes2[78 - 2] == 2) {
                    // championshipPoints is a byte array, so a total above 127 wraps to negative.
                    championshipPoints[carOrder[slot * 2 + 0]] += racePoints[slot];
                }
            }
            // Lower is better: trackRecord is replaced only when bestLapTime is smaller.
            if (trackRecord > bestLapTime) {
                trackRecord = bestLapTime;
                newRecord = true;
            }
            if (instance.configBytes2[78 - 2] == 2) {
                for (int b = 0; b < 8; b++) {
                    configBytes2[24 + 20 + b] = championshipPoints[b];
                }
            }
            // This writes little-endian into the four bytes per track that resetSettings seeds
            // from defaultLapRecords. currentTrack 0..8 maps to bytes 4..39.
            configBytes2[4 + currentTrack * 4 + 0] = (byte) (trackRecord & 0xff);
            configBytes2[4 + currentTrack * 4 + 1] = (byte) ((trackRecord >> 8) & 0xff);
            configBytes2[4 + currentTrack * 4 + 2] = (byte) ((trackRecord >> 16) & 0xff);
            configBytes2[4 + currentTrack * 4 + 3] = (byte) ((trackRecord >> 24) & 0xff);
        }
        return newRecord;
    }

    /**
     * This writes default settings plus the marker that validateSettings checks. Only bytes 0..75
     * go to record "S"; bytes from 76 on are session state.
     */
    private void resetSettings() {
        int i;
        for (i = 0; i < configBytes2.length; i++) {
            this.configBytes2[i] = 0;
        }
        for (i = 0; i < 9; i++) {
            // Nine little-endian values from defaultLapRecords fill bytes 4..39.
            configBytes2[4 + i * 4 + 0] = (byte) (defaultLapRecords[i] & 0xff);
            configBytes2[4 + i * 4 + 1] = (byte) ((defaultLapRecords[i] >> 8) & 0xff);
            configBytes2[4 + i * 4 + 2] = (byte) ((defaultLapRecords[i] >> 16) & 0xff);
            configBytes2[4 + i * 4 + 3] = (byte) ((defaultLapRecords[i] >> 24) & 0xff);
        }
        this.configBytes2[0] = 1;
        this.configBytes2[0 + 1] = 1;
        this.configBytes2[43] = 1;
        this.configBytes2[64] = this.configBytes2[68] = this.configBytes2[76 + 5] = 0;
        this.configBytes2[65] = this.configBytes2[69] = this.configBytes2[76 + 6] = 0;
        this.configBytes2[66] = this.configBytes2[70] = this.configBytes2[76 + 7] = 1;
        this.configBytes2[2] = 3;
        this.configBytes2[76 - 4] = (byte) 0x92;
        this.configBytes2[78 - 5] = (byte) 0x3d;
        this.configBytes2[78 - 4] = (byte) 0x5a;
        this.configBytes2[78 - 3] = (byte) 0x44;
        writeRecord("S", this.configBytes2, 76);
    }

    // Checks the marker that resetSettings writes to bytes 72..75.
    private boolean validateSettings() {
        int marker = (configBytes2[76 - 1] & 0xff) << 24
                | (configBytes2[76 - 2] & 0xff) << 16
                | (configBytes2[76 - 3] & 0xff) << 8
                | (configBytes2[76 - 4] & 0xff);
        return marker == 0x445A3D92;
    }

    // Maps a key code to its input bit and records it in the pressed (0) or released (2) set.
    private void setKeyBit(int key, int firstSet) {
        int bit = 0;
        // The negative codes are the FullCanvas arrow, select and soft keys: -1 up, -2 down, -3
        // left, -4 right, -5 select, and -6 and -7 for the soft keys. Any other key changes
        // nothing.
        switch (key) {
            case Canvas.KEY_NUM8:
            case -2:
                bit = 1 << 1;
                break;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM5:
            case -5:
                bit = 1 << 4;
                break;
            case Canvas.KEY_NUM4:
            case -3:
                bit = 1 << 2;
                break;
            case Canvas.KEY_NUM6:
            case -4:
                bit = 1 << 3;
                break;
            case Canvas.KEY_NUM2:
            case -1:
                bit = 1;
                break;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM7:
                bit = 1 << 5;
                break;
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM9:
                bit = 1 << 6;
                break;
            case -6:
                bit = 1 << 24;
                break;
            case -7:
                bit = 1 << 25;
                break;
            default:
                return;
        }
        // A press cancels any release of the same key still waiting in the next set. With firstSet
        // 2, the same three writes land on sets 2 to 4 instead.
        inputFlags[0 + firstSet] |= bit;
        inputFlags[1 + firstSet] |= bit;
        inputFlags[2 + firstSet] &= ~bit;
    }

    private void startIntro() {
        setOrderLength(0);
        releaseSpriteTables();
        registerRecord("/11");
        buildSprites();
        createImages();
        rotatedTiles = new Image[4];
        for (int i = 0; i < 4; i++) {
            rotatedTiles[i] = Image.createImage(32, 32);
            Graphics g = rotatedTiles[i].getGraphics();
            g.setClip(0, 0, 32, 32);
            drawSprite(g, 0, 0, 1, rotationAngles[i]);
            rotatedTiles[i] = Image.createImage(rotatedTiles[i]);
        }
        titleImage = loadImage("/16");
        prefetchSound(0);
        // The intro starts at step 3 and waits 12 s or until a key is pressed.
        setIntroStep(3, 12000);
        menuLoadPending = false;
        frameIndex = 0;
    }

    private void setIntroStep(int step, int delay) {
        this.introStep = step;
        startTimer(delay);
    }

    private void endIntro() {
        this.rotatedTiles = null;
        setOrderLength(0);
        releaseSpriteTables();
    }

    /**
     * The intro steps through introStep 3 -> 4 -> 1 -> 2 -> 0, then returns 2 so run switches to
     * the menu. Steps 3 and 1 hold until the startTimer delay passes or a key is pressed. Neither
     * ends before frameIndex passes 15.
     */
    private byte updateIntro() {
        switch (this.introStep) {
            case 0:
                this.timerExpired = true;
                return 2;
            case 2:
                setIntroStep(0, 0);
                break;
            case 4:
                setIntroStep(1, 10000);
                this.menuLoadPending = true;
                break;
            case 3:
            case 1:
                if (frameIndex == 1) {
                    requestSound(0);
                } else if (frameIndex == 2) {
                } else if (frameIndex > 15) {
                    // titleImage stays for the frame in which the load runs and is dropped on the
                    // next one.
                    if (this.assetsLoaded) {
                        titleImage = null;
                    }
                    if (this.menuLoadPending) {
                        // The intro's resources are released before loadAssets allocates the menu
                        // data, which lowers peak heap use. This runs once, because menuLoadPending
                        // is cleared right after.
                        stopSound();
                        releaseSpriteTables();
                        endIntro();
                        resourceBytes[openResource("/11", 0)] = null;
                        System.gc();
                        loadAssets();
                        enterMenu();
                        this.menuLoadPending = false;
                        this.assetsLoaded = true;
                    }
                    // any direction, fire or soft key skips the wait
                    if (this.timerExpired || ((this.keys & 0x300001f) != 0)) {
                        this.introStep++;
                    }
                }
                break;
        }
        return 0;
    }

    private void drawIntro(Graphics g) {
        switch (this.introStep) {
            case 2:
            case 1:
                if (titleImage != null) {
                    int imageWidth = titleImage.getWidth();
                    int imageHeight = titleImage.getHeight();
                    // The image is centred horizontally and bottom-aligned on the 176 x 208
                    // screen.
                    g.drawImage(titleImage, (176 - imageWidth) >> 1, 208 - imageHeight, 0);
                    if (!this.assetsLoaded) {
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        int captionX = 8;
                        int captionY = 187;
                        // Drawing the text one pixel off in four directions in black, then in
                        // white on top, gives an outlined caption.
                        g.setColor(0);
                        g.drawString(instance.getString(8), captionX + 1, captionY, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(instance.getString(8), captionX - 1, captionY, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(instance.getString(8), captionX, captionY + 1, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(instance.getString(8), captionX, captionY - 1, Graphics.BOTTOM | Graphics.LEFT);
                        g.setColor(0xffffff);
                        g.drawString(instance.getString(8), captionX, captionY, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                return;
            case 3:
            case 4:
                // shakePeriod is 1..16 and shake is 0 or 1. With shakePeriod 4, frames 0..3 give 0, 0, 1, 1.
                int shakePeriod = randomInt(15) + 1;
                int shake = frameIndex % shakePeriod;
                shake = shake * 2 / shakePeriod;
                // Seven rows of six 32-pixel tiles cover 192 x 224, more than the screen. tile & 3
                // cycles the four rotated tiles, and starting from frameIndex + row shifts the
                // pattern each frame.
                for (int row = 0; row < 7; row++) {
                    int tile = frameIndex + row;
                    for (int column = 0; column < 6; column++) {
                        g.drawImage(rotatedTiles[tile++ & (4 - 1)], column * 32, row * 32, 0);
                    }
                }
                g.setColor(10070528);
                // 104 lines two pixels apart cover all 208 rows.
                for (int i = 0; i < 104; i++) {
                    g.drawLine(0, i * 2, 176, i * 2);
                }
                // The sprite is skipped when frameIndex is a multiple of a value from 30 to 35
                // picked this frame, so it blinks off now and then.
                if (frameIndex % (30 + randomInt(5)) != 0) {
                    drawSprite(g, 0 + randomInt(4) * shake,
                            88 + randomInt(3) * shake,
                            0, 0);
                }
                if (frameIndex % (20 + randomInt(6)) != 0) {
                    drawSprite(g, 92 + randomInt(4 - 2) * shake,
                            156 + randomInt(4 - 3) * shake,
                            2, 0);
                }
                return;
        }
    }

    /**
     * This returns 0..max inclusive. Integer.MIN_VALUE stays negative after negation, so that one
     * draw yields zero or less.
     */
    private int randomInt(int max) {
        int v;
        if ((v = random.nextInt()) < 0) {
            v = -v;
        }
        return v % (max + 1);
    }

    /**
     * The game thread starts here and does all loading in boot. instance is set first because boot
     * and run go through it.
     */
    public GameCanvas(CTmidlet midlet) {
        instance = this;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        this.framePending = false;
        this.fullRedraw = false;
        this.shownAgain = false;
        this.quit = false;
        this.hidden = false;
        this.soundSuspended = false;
        this.initializing = true;
        new Thread(this).start();
    }

    private boolean boot() {
        if (initializing) {
            System.gc();
            try {
                long before = Runtime.getRuntime().totalMemory();
                System.gc();
                // If a collection changed the heap size reported in KB, ten more rounds follow.
                if ((Runtime.getRuntime().totalMemory() / 1024) != (before / 1024)) {
                    for (int i = 0; i < 10; i++) {
                        Runtime.getRuntime().totalMemory();
                        System.gc();
                    }
                }
            } catch (Exception e) {
            }
            // The canvas is shown, then the code spins until paint has drawn the message and
            // cleared framePending. This fills the screen before the long load.
            display.setCurrent(this);
            instance.framePending = true;
            instance.repaint(0, 0, 176, 208);
            instance.serviceRepaints();
            do {
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                }
            } while (instance.framePending);
            timerExpired = true;
            random = new Random(System.currentTimeMillis());
            // A missing record and a wrong marker both restore the defaults.
            if (!readRecord("S", configBytes2)) {
                resetSettings();
            }
            if (!validateSettings()) {
                resetSettings();
            }
            audio.loadResources();
            loadResources();
            loadRecordHeaders();
            setSpriteClip(0, 0, 176, 208);
            // Bytes from 76 on are not stored, so they start at zero each session.
            for (int i = 76; i < configBytes2.length; i++) {
                this.configBytes2[i] = 0;
            }
            loadStringTable("/25", 0);
            audio.preloadAll();
            loadMenuTables();
            nextFrameTime = System.currentTimeMillis();
            frameIndex = 0;
            startIntro();
            gameState = 3;
            System.gc();
            initializing = false;
        }
        return true;
    }

    public final void run() {
        if (!boot()) {
            instance = null;
            midlet.exitApp();
            return;
        }
        while (!quit) {
            // While hidden, the thread waits here until showNotify calls notify.
            if (hidden) {
                synchronized (this) {
                    try {
                        // showNotify may have come since the check above
                        if (hidden) {
                            instance.wait();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            updateKeys();
            switch (gameState) {
                case 3:
                    switch (updateIntro()) {
                        case 2:
                            gameState = 1;
                            break;
                    }
                    break;
                case 4:
                    if (timerExpired) {
                        startIntro();
                        gameState = 3;
                        timerExpired = false;
                        keys = 0;
                    }
                    break;
                case 1:
                    switch (processPurchase()) {
                        case 1:
                            this.quit = true;
                            exitMenu();
                            break;
                        case 3:
                            heldKeys = keys = 0;
                            exitMenu();
                            setupRace();
                            tick();
                            gameState = 2;
                            // Clearing every key set on a screen switch stops a key held across
                            // the switch from acting on the new screen.
                            for (int i = 0; i < 5; i++) {
                                inputFlags[i] = 0;
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (tick()) {
                        case 2:
                            heldKeys = keys = 0;
                            resetRace();
                            enterMenu();
                            processPurchase();
                            gameState = 1;
                            for (int i = 0; i < 5; i++) {
                                inputFlags[i] = 0;
                            }
                            break;
                    }
                    break;
            }
            audio.wakeIfPending();
            // This keeps the loop in lockstep with paint: it requests a frame and spins until
            // paint clears framePending. It is skipped while hidden, because paint may not come
            // and the spin would never end.
            if (!this.hidden) {
                instance.framePending = true;
                instance.repaint(0, 0, 176, 208);
                instance.serviceRepaints();
                do {
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                } while (instance.framePending);
            }
            // This is the frame pacing. Each frame waits for the deadline set 1000 / 15 = 66 ms
            // after the previous wait ended, giving about 15 frames per second.
            do {
                Thread.yield();
            } while (nextFrameTime > System.currentTimeMillis());
            nextFrameTime = System.currentTimeMillis() + (1000 / 15);
            frameIndex++;
            if (!this.timerExpired && System.currentTimeMillis() >= this.timerEnd) {
                this.timerExpired = true;
            }
        }
        // Before exit, the thread waits while audio.busy is set, then stops all sound.
        while (audio.busy) {
            try {
                Thread.sleep(1);
            } catch (Exception e) {
            }
        }
        audio.stopAll();
        audio = null;
        this.midlet.exitApp();
    }

    /**
     * This draws only when the game thread set framePending, or after showNotify set
     * shownAgain. It always clears framePending at the end, which releases the game thread's
     * spin.
     */
    protected final void paint(Graphics g) {
        if (!initializing) {
            // After the canvas is shown again, this forces one full redraw.
            if (shownAgain) {
                shownAgain = false;
                framePending = true;
                fullRedraw = true;
            }
            if (framePending) {
                switch (gameState) {
                    case 3:
                        drawIntro(g);
                        break;
                    case 4:
                        g.setClip(0, 0, 176, 208);
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0xFFFFFF);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        int baseY = 104;
                        String noticeLine1 = "Cierre todas las";
                        int noticeRow1 = -1;
                        int noticeWidth1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(noticeLine1);
                        g.drawString(noticeLine1, (176 - noticeWidth1) >> 1, baseY + (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * noticeRow1), Graphics.BOTTOM | Graphics.LEFT);
                        String noticeLine2 = "aplicaciones antes";
                        int noticeRow2 = 0;
                        int noticeWidth2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(noticeLine2);
                        g.drawString(noticeLine2, (176 - noticeWidth2) >> 1, baseY + (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * noticeRow2), Graphics.BOTTOM | Graphics.LEFT);
                        String noticeLine3 = "de iniciar este juego.";
                        int noticeRow3 = 1;
                        int noticeWidth3 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(noticeLine3);
                        g.drawString(noticeLine3, (176 - noticeWidth3) >> 1, baseY + (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * noticeRow3), Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 1:
                        paintMenu(g);
                        break;
                    case 2:
                        drawScreen(g);
                        break;
                }
            }
        }
        if (initializing) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            String noticeLine1 = "Cierre todas las";
            int noticeRow1 = -1;
            int noticeWidth1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(noticeLine1);
            int baseY = 104;
            g.drawString(noticeLine1, (176 - noticeWidth1) >> 1, baseY + (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * noticeRow1), Graphics.BOTTOM | Graphics.LEFT);
            String noticeLine2 = "aplicaciones antes";
            int noticeRow2 = 0;
            int noticeWidth2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(noticeLine2);
            g.drawString(noticeLine2, (176 - noticeWidth2) >> 1, baseY + (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * noticeRow2), Graphics.BOTTOM | Graphics.LEFT);
            String noticeLine3 = "de iniciar este juego.";
            int noticeRow3 = 1;
            int noticeWidth3 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(noticeLine3);
            g.drawString(noticeLine3, (176 - noticeWidth3) >> 1, baseY + (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * noticeRow3), Graphics.BOTTOM | Graphics.LEFT);
        }
        this.framePending = false;
        this.fullRedraw = false;
    }

    /**
     * This acts once per hide. It clears all key state so keys held at that moment do not stay
     * down, and it calls suspend during a race.
     */
    protected final synchronized void hideNotify() {
        if (this.hidden || this.quit) {
            return;
        }
        this.hidden = true;
        System.gc();
        while (audio.busy) {
            try {
                Thread.sleep(1);
            } catch (Exception e) {
            }
        }
        audio.stopAll();
        this.soundSuspended = true;
        heldKeys = keys = 0;
        for (int i = 0; i < 5; i++) {
            inputFlags[i] = 0;
        }
        if (!this.quit && gameState == 2) {
            suspend();
        }
    }

    /**
     * The game thread is woken only after boot. shownAgain makes the next paint redraw
     * everything.
     */
    protected final synchronized void showNotify() {
        if (!hidden) {
            return;
        }
        this.hidden = false;
        System.gc();
        if (!this.quit && !initializing) {
            try {
                instance.notify();
            } catch (Exception e) {
            }
        }
        this.shownAgain = true;
    }

    /**
     * This runs on the game thread and is synchronized against keyPressed and keyReleased.
     * keys gets keys newly pressed since the last call. heldKeys gets keys held, or pressed
     * since then.
     */
    private synchronized void updateKeys() {
        this.keys = this.inputFlags[0 + 1];
        this.heldKeys = this.inputFlags[0];
        // Order matters here. A new-press bit is dropped once it has been reported, and a held bit
        // is dropped only after its release has been applied. So a key pressed and released
        // between two frames still shows in keys and heldKeys for exactly one frame.
        this.inputFlags[0 + 1] &= ~this.inputFlags[0];
        this.inputFlags[0] &= ~this.inputFlags[0 + 2];
        this.inputFlags[0 + 2] = 0;
        // opposite directions held together cancel out
        if ((this.heldKeys & ((1 << 2) | (1 << 3))) == ((1 << 2) | (1 << 3))) {
            this.heldKeys &= ~((1 << 2) | (1 << 3));
        }
        if ((this.heldKeys & (1 | (1 << 1))) == (1 | (1 << 1))) {
            this.heldKeys &= ~(1 | (1 << 1));
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        setKeyBit(keyCode, 0);
    }

    protected final synchronized void keyReleased(int keyCode) {
        setKeyBit(keyCode, 0 + 2);
    }

    /**
     * timerExpired becomes true again only when run sees the time pass, or when updateIntro reaches
     * step 0.
     */
    private void startTimer(int ms) {
        this.timerEnd = System.currentTimeMillis() + ms;
        this.timerExpired = false;
    }
}
