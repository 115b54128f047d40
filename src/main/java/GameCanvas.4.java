import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

// Main game canvas.
public final class GameCanvas extends FullCanvas implements Runnable {

    int mode;
    int subMode;
    AudioPlayer audioPlayer = new AudioPlayer();
    byte[][] resourceData;
    int[] lineOffsets;
    int[] lineLengths;
    int[] frameData;
    int scrollX;
    int scrollY;
    int counter;
    String[] strings;
    short[] cellRangeEnd;
    short[] cellRangeStart;
    short[] blockRefs;
    short[] charWidths2;
    short[] pieceData;
    Image[] images;
    boolean[] loadedFlags;
    int lastKey;
    int keyFlags;
    int keyRepeat;
    int[] carOrder;
    int bestScore;
    byte[] saveBuffer;
    Image bottomBanner;
    Image bottomImage;
    Image roadImage;
    byte[] hudData;
    byte[] bottomData;
    byte[] paletteData;
    int bottomBarHeight;
    int bestScore2;
    int raceClock;

    // Car array, 18 ints per car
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
    int targetCar;
    int targetLane;
    int shakeX;
    int shakeY;
    int skidTimer;
    int lastSegment;

    // Four ints per track segment
    int[] segmentTable;
    int maxLevels;
    int activeCount2;
    int[] activeList;
    int cursor;
    boolean exhausted;
    int[] gearState;
    boolean forceRedraw;
    int cameraMode;
    int bestGap;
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
    int centerX;
    int centerY;
    int farLane;
    int[] objectOffsets;
    int fxIndex;
    int[] dropTimes;
    int hintCount;
    int hintIndex;
    int hintTimer;
    Image fontImage;
    Image backdrop;
    Image overlay;
    boolean showHud;
    int beatCounter;
    int screenHeight;
    int camDistance;
    int[] checkpointTimes;
    int heading;
    int trackPos;
    int cameraOffset;
    int brakeLevel;
    int carBaseY;
    int horizonY;
    boolean helpShown;
    boolean isTapped;
    boolean isLongPress;
    int pending;
    int gap;
    int bufPos;
    int bestMoves;
    int currentLevel;
    int blockIndex;
    int blockOffset;
    int noteValue;
    int bonus;
    int comboMultiplier;
    int pitch;
    int maxStreak;
    int frameDelta;
    int countTicks;
    int phaseStep;
    int panValue;
    int[][] collisionGrid;
    int[][] gridB;
    int[] speedTable;
    int[] colCounts;
    int[] curveTable;
    int[][] gridC;
    int gridDepth2;
    int[][] gridD;
    byte[] saveSlots;
    byte[] configBytes;
    int[] cellCodes;
    int[] bulletList;
    int fontId;
    int phase;
    int borderWidth;
    int countdownTarget;
    int countdownTick;
    int[] clock;
    int[] gearValuesAlt;
    int[] bestLapTimes;
    int bestTotal;
    int lastLapTotal;
    int frameMin;
    String nameText;
    String namePrefix;
    byte[] scratchBuffer;
    int trackLength;
    int endLevel;
    short bonusTimer;
    int finishCount;
    Image backgroundImage;
    byte[] mainData;
    byte checksum;
    boolean gameOver;
    boolean holding;
    boolean dialogSecond;
    boolean hasSave;
    boolean isFinished;
    boolean isNewGame;
    int bonusTime;
    String dialogLine1;
    String dialogLine2;
    String dialogLine3;
    int dialogWidth2;
    int secondLineWidth;
    int dialogWidth3;

    int[] charWidths = {
        17, 16, 12, 10, 17, 14, 11, 9, 8, 8,
        8, 15, 8, 8, 8, 13, 8, 8, 8, 8,
        8, 8, 8, 8
    };

    // Static instance so other classes can get to this canvas
    public static GameCanvas instance = null;

    Random random;
    boolean active;
    byte[] configBytes2 = new byte[86];

    /**
     * Builds all per-race state from configBytes2 and the loaded stage data. resetRace releases
     * what this allocates.
     */
    private void setupRace() {
        bonusTimer = 0;
        clock = new int[5];

        gearValuesAlt = new int[5];
        bestLapTimes = new int[5];

        bestTotal = Integer.MAX_VALUE;
        isNewGame = false;
        endLevel = instance.configBytes2[3] - 1;

        frameMin = 0;
        trackLength = 0;
        finishCount = 0;
        hasSave = false;
        isFinished = false;
        checksum = 0;

        bonusTime = 0;

        gridDepth2 = 0;
        phase = 1;

        currentLevel = instance.configBytes2[77];
        loadStageData();
        curveTable = readIntArray(8);
        setCount(0);

        releaseResources();

        cellCodes = new int[5];
        bulletList = new int[5];
        fontId = registerRecord(new String("/4"));
        initLevel(currentLevel);
        backgroundImage
                = loadImageBytes(mainData);

        carOrder = new int[16];

        saveBuffer = new byte[8];
        for (int k = 0; k < 8; k++) {
            saveBuffer[k] = configBytes2[44 + k];
        }
        // The best score for the current level, read as four little-endian bytes starting at 4 +
        // level * 4.
        bestScore = (configBytes2[4 + currentLevel * 4 + 0] & 0xff)
                + ((configBytes2[4 + currentLevel * 4 + 1] & 0xff) << 8)
                + ((configBytes2[4 + currentLevel * 4 + 2] & 0xff) << 16)
                + ((configBytes2[4 + currentLevel * 4 + 3] & 0xff) << 24);

        roadImage = loadImageBytes(paletteData);

        bottomBanner
                = loadImageBytes(hudData);
        bottomImage = loadImageBytes(bottomData);
        bottomBarHeight = bottomBanner.getHeight()
                + bottomImage.getHeight();

        bestScore2 = roadImage.getHeight();
        // Eight cars of 18 ints each. The car at base 126 (slot 7) is the one whose lap times and
        // phase updateCar tracks.
        carState = new int[18 * 8];
        carState[127 + 14] = 0;
        carState[127 + 15] = 0;
        carState[127 + 12] = 0;
        carState[127 + 13] = 0;
        difficulty = instance.configBytes2[82];
        // These are factors out of 256; for example, configBytes2[83] = 2 gives drag 236 and
        // steerLimit 232.
        drag = 256 - instance.configBytes2[83] * 10;
        steerLimit = 256 - instance.configBytes2[83] * 12;
        // Only values 0..2 of configBytes2[81] set width and acceleration; any other value leaves
        // the previous ones.
        if (instance.configBytes2[81] == 2) {
            screenWidth = 272;
            acceleration = 1;
        }
        if (instance.configBytes2[81] == 1) {
            screenWidth = 256;
            acceleration = 4;
        }
        if (instance.configBytes2[81] == 0) {
            screenWidth = 240;
            acceleration = 8;
        }
        carState[126 + 7] = 15;
        currentCommand = -1;
        effect = -1;
        effectLength = 0;
        effectDir = 0;
        needsRedraw = false;
        raceClock = 0;
        skidTimer = 0;
        shakeX = 0;
        shakeY = 0;
        targetCar = -1;
        targetLane = -1;
        lastSegment = -1;
        maxLevels = 0;

        // Count the track segments and sum up the track length
        int seg = 0;
        int segKey;
        int prevSegKey = gridD[0][0] & 0xf000ff;
        int lastCellIndex = 0;
        int totalSegTrack = 0;
        // Walks the three-int cells of gridD[0] until it meets a cell of type 3. A new segment
        // starts whenever the type bits or the low byte change, and the final +1 counts the last
        // open segment.
        for (int j2 = 0; ; j2 += 3) {
            int cell = gridD[0][j2 + 0];
            if (((cell & 0xf00000) >> 20) == 3) {
                break;
            }
            segKey = cell & 0xf000ff;
            if (segKey != prevSegKey) {
                maxLevels++;
            }
            prevSegKey = segKey;
            // trackLength is in whole units, while positions and segment ends are kept 256 times
            // larger.
            trackLength += ((gridD[0][j2 + 0] & 0xfff00) >> 8);
        }
        maxLevels++;
        segmentTable = new int[maxLevels * 4];

        // Fill in one entry per segment
        segKey = gridD[0][0] & 0xf000ff;
        prevSegKey = segKey;
        for (int pos = 0; ; pos += 3) {
            int cell = gridD[0][pos + 0];
            if (((cell & 0xf00000) >> 20) == 3) {
                break;
            }
            segKey = cell & 0xf000ff;
            if (prevSegKey != segKey) {
                // Entry layout: the first word of the segment's last cell, the running end
                // position (scaled by 256), and the sign-extended high halves of that cell's
                // second and third words.
                segmentTable[seg * 4 + 0] = gridD[0][lastCellIndex + 0];
                segmentTable[seg * 4 + 2] = (gridD[0][lastCellIndex + 1] & 0xffff0000) >> 16;
                segmentTable[seg * 4 + 3] = (gridD[0][lastCellIndex + 2] & 0xffff0000) >> 16;
                segmentTable[seg * 4 + 1] = totalSegTrack;
                seg++;
            }
            totalSegTrack += (((gridD[0][pos + 0] & 0xfff00) >> 8) << 8);
            lastCellIndex = pos;
            prevSegKey = segKey;
        }
        // The loop stores a segment only when the next one begins, so the last segment is written
        // here.
        segmentTable[seg * 4 + 0] = gridD[0][lastCellIndex + 0];
        segmentTable[seg * 4 + 2] = (gridD[0][lastCellIndex + 1] & 0xffff0000) >> 16;
        segmentTable[seg * 4 + 3] = (gridD[0][lastCellIndex + 2] & 0xffff0000) >> 16;
        segmentTable[seg * 4 + 1] = totalSegTrack;
        carState[127] = 0;
        int carY = 225792;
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
            byte[] lanes = new byte[8];

            for (int k = 0; k < 8; k++) {
                lanes[k] = configBytes2[53 + k];
            }
            int npcCount = 0;
            int stageNum = -1;
            int slot = 0;
            int part = 0;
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
            // When i reaches the player's grid slot (endLevel), that pass writes to slot 7 (base
            // 126) instead. npcCount then becomes -1, so every later opponent lands one slot
            // lower. The car at base 126 takes the grid position and side that belong to endLevel.
            do {
                if (i >= 8) {
                    break;
                }
                if (i == endLevel) {
                    stageNum = i;
                    i = 7;
                }
                carState[(i + npcCount) * 18 + 3]
                        = carState[(i + npcCount) * 18 + 2]
                        = carY;
                carState[(i + npcCount) * 18 + 7] = random.nextInt() & 0xf;
                carState[(i + npcCount) * 18 + 8] = 0;
                carState[(i + npcCount) * 18 + 9] = 0;
                carState[(i + npcCount) * 18 + 0] = sideToggle != 0 ? 64 * 64 * 16 : -(64 * 64 * 16);
                sideToggle = sideToggle != 0 ? 0 : 1;
                carY -= 64 * 63 * 8;
                if (endLevel == stageNum) {
                    carState[(i + npcCount) * 18 + 6] = 0;
                } else if (instance.configBytes2[76] == 2) {
                    slot = 1;
                    // Mode 2 looks for the lane byte equal to this grid index. The match is
                    // overwritten with 127 so it cannot be used twice; with no match the slot
                    // falls back to 7.
                    while (i != lanes[slot]) {
                        slot++;
                        if (slot == 8) {
                            slot--;
                            break;
                        }
                    }
                    lanes[slot] = 127;
                    carState[(i + npcCount) * 18 + 6] = slot;
                } else {
                    carState[(i + npcCount) * 18 + 6] = order[part];
                    part++;
                }
                if (endLevel == stageNum) {
                    i = stageNum;
                    stageNum = -1;
                    npcCount = -1;
                }
                i++;
            } while (true);
        }
        // Field 2 of the car at base 126, rounded from units of 256 to whole units.
        hintTimer = carState[128] + 128 >> 8;
        gearState = new int[13];
        forceRedraw = true;
        for (int k = 0; k < gearState.length; k++) {
            gearState[k] = -1;
        }

        bestGap = Integer.MAX_VALUE;

        collisionGrid
                = new int[505][3];
        gridB
                = new int[505][3];
        gridC = new int[48][2];
        screenHeight = 208 - bottomBarHeight;
        horizonY = 372;

        colCounts = readIntArray(6);
        speedTable = readIntArray(7);

        blockOffset = 0;
        showHud = false;
        beatCounter = 0;
        isTapped = false;
        isLongPress = false;
        noteValue = 0;
        bonus = 0;
        gap = -1;
        comboMultiplier = 0;
        pitch = 0;
        maxStreak = 0;
        frameDelta = 0;
        countTicks = 0;
        phaseStep = 0;
        panValue = 0;
        helpShown = true;
        blockIndex = 0;
        carBaseY = 0;
        trackPos = 0;
        cameraOffset = 0;
        heading = 0;
        brakeLevel = 0;
        checkpointTimes
                = new int[2];
        for (int k = 0; k < 2; k++) {
            checkpointTimes[k] = k * 35;
        }
        camDistance = 186;
        pending = 504;
        bufPos = trackPos;

        bestMoves = carState[128] >> 8;
        // Inclusive range sizes are end - start + 1; hintCount adds one more.
        hintCount = cellRangeEnd[(cellCodes[1] & 0xfff) + 8] - cellRangeStart[(cellCodes[1] & 0xfff) + 8]
                + 1 + 1;
        hintIndex = cellRangeEnd[(cellCodes[0] & 0xfff) + 6] - cellRangeStart[(cellCodes[0] & 0xfff) + 6]
                + 1;

        short[] segMap = new short[13];
        short[] segMapB = new short[15];
        int idxB = 0;

        // Filled from n = 9 downwards, so segMapB[9] holds the n = 0 sample; segMap[7] likewise
        // holds its n = 0 sample.
        for (int n = 9; n >= 0; n--) {
            int ref;
            if (n < 2) {
                ref = cellRangeStart[((cellCodes[1] & 0xfff) >> 0) + charWidths[n << 3]];
                if (charWidths[n << 3] == 8) {
                    ref += n - 1;
                }
            } else {
                ref = cellRangeStart[((cellCodes[1] & 0xfff) >> 0) + 8] + n - 1;
            }
            int piece = blockRefs[ref] & 0xfff;
            short sample = pieceData[piece + 2];
            segMapB[idxB++] = charWidths2[sample];
        }

        int idx = 0;
        for (int n = 7; n >= 0; n--) {
            int ref = cellRangeStart[((cellCodes[0] & 0xfff) >> 0) + 6] + n;
            int piece = blockRefs[ref] & 0xfff;
            short sample = pieceData[piece + 2];
            segMap[idx++] = charWidths2[sample];
        }

        // Scales so that the reference sample maps to 286. For example, a sample of 572 gives 512.
        int scaleB = (segMapB[9] << 8) / 286;
        int stageTotal = 0;
        int nextB = 0;
        int maxStage = 0;
        int row = 47;

        configBytes = new byte[15];

        int scale = (segMap[7] << 8) / 286;

        saveSlots = new byte[13];
        int maxStageK = 0;
        int nextA = 0;
        for (int k = 0; k < saveSlots.length; k++) {
            saveSlots[k] = 0;
        }
        for (int k = 0; k < configBytes.length; k++) {
            configBytes[k] = 0;
        }
        // Record the rows at which the sampled widths are reached
        for (; row >= 0; row--) {
            int rowBase = 286 * speedTable[stageTotal + 128 >> 8];
            int n0 = rowBase * scaleB + 32768 >> 16;
            if (segMapB[nextB] < n0) {
                nextB++;
                configBytes[maxStage++] = (byte) (row + 4);
            }
            if (segMap[nextA] < rowBase * scale + 32768 >> 16) {
                nextA++;
                saveSlots[maxStageK++] = (byte) row;
            }
            stageTotal += 186;
        }

        lapRecords = new int[300];
        for (int k = 0; k < lapRecords.length; k++) {
            lapRecords[k] = -1;
        }
        distanceMap = levelConfigs[0];

        chainLength = 0;
        countdown1 = 0;
        comboCount = distanceMap[2];
        rightLane = levelConfigs[0];
        index2 = 0;
        countdown2 = 0;
        minY = rightLane[2];
        leftSpeed = 0;
        centerX = 0;
        centerY = 0;
        farLane = 0;
        exhausted = false;
        cursor = 0;
        activeCount2 = 0;
        activeList = new int[40];
        fxIndex = 0;
        dropTimes
                = new int[14];
        objectOffsets
                = new int[28];
        holding = false;
        dialogSecond = false;
        tick();
        phase = 0;
        borderWidth = cellRangeStart[((cellCodes[0] & 0xfff) >> 0) + 7];
        countdownTarget = cellRangeEnd[(cellCodes[0] & 0xfff) + 7] - cellRangeStart[(cellCodes[0] & 0xfff) + 7]
                + 1;
        countdownTick = -1;
        queueLoad(2);
        dialogLine1 = getString(26);
        dialogLine2 = getString(27);
        dialogLine3 = getString(8);
        dialogWidth2 = measureWidth(dialogLine1, 1, fontId, 7);
        secondLineWidth = measureWidth(dialogLine2, 1, fontId, 7);
        dialogWidth3 = measureWidth(dialogLine3, 1, fontId, 7);
        cameraMode = 3;
        setCount(0);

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
        hasSave = false;
        startTimer(2000);

        active = false;

        clearStageData();

        setCount(0);
        releaseResources();

        cellCodes = null;
        bulletList = null;
        backgroundImage = null;

        bottomBanner
                = bottomImage
                = roadImage = null;
        carState = null;
        gearState = null;
        lapRecords = null;
        fontImage = null;
        backdrop = null;
        overlay = null;

        collisionGrid
                = gridB = null;

        colCounts = speedTable = null;
        checkpointTimes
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
        int minSpeed = 256,
                maxSpeed = 256;
        if (difficulty == 0) {
            minSpeed = 254;
            maxSpeed = 272;
        }
        // Speed up towards the maximum, or slow down
        if ((flags & 0x12) == 0) {
            // Each call closes 4/256 of the gap to the top speed 315392, scaled by maxSpeed. From
            // the floor of 88309 that is 3548, or 3769 at difficulty 0.
            carState[base + 16] += ((315392 - carState[base + 16]) * 4 >> 8) * maxSpeed >> 8;
        } else {
            carState[base + 16] -= 6160;
        }
        if (carState[base + 16] > 315392) {
            carState[base + 16] = 315392;
        }
        if (carState[base + 16] < 88309) {
            carState[base + 16] = 88309;
        }
        carState[base + 15] = carState[base + 16] * minSpeed >> 8;
        carState[base + 15] = carState[base + 15] * steerLimit >> 8;

        int slope = segCurve - 38;
        if (slope < 0) {
            slope = 0;
        }
        // Every car reads the value at carState[126] here (field 0 of the car at base 126).
        // Segment type 0 then slows by this factor and type 1 speeds up by it.
        int slopeFactor = 256 * (carState[126] * slope >> 16) >> 8;
        int speed = carState[base + 16];
        if (segType == 0) {
            speed = speed * (256 - slopeFactor) >> 8;
        }
        if (segType == 1) {
            speed = speed * (256 + slopeFactor) >> 8;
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
            // cap of 320 makes val 0, and then steering moves the car no further sideways. With
            // zero excess, val is 3840, so a full steer of 1024 shifts x by 15360.
            int grip = over * (208 * segCurve >> 8) >> 16;
            if (grip > 320) {
                grip = 320;
            }
            int val = 3072 * (320 - grip) >> 8;
            if (carState[base + 13] < 0) {
                carState[base + 0] -= -carState[base + 13] * val >> 8;
            }
            if (carState[base + 13] > 0) {
                carState[base + 0] += carState[base + 13] * val >> 8;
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
                int curTime = clock[4] * 600
                        + clock[3] * 10 * 10
                        + clock[2] * 10
                        + clock[1];
                // lastLapTotal is set only after this block, so from the second count on the
                // comparison uses the previous count's time.
                if (carState[base + 8] > 1) {
                    startTimer(3000);
                    gameOver = true;
                    // A positive or zero difference means this lap was no slower than the previous
                    // one, and it is shown with "-".
                    int diff = lastLapTotal - curTime;
                    if (diff < 0) {
                        namePrefix = "+";
                        diff = -diff;
                    } else {
                        namePrefix = "-";
                    }
                    // Splits the value into minutes, seconds and tenths: 834 gives 1, 23 and 4,
                    // shown as 01'23"4.
                    int cBM = diff / (10 * 60);
                    int cBS = diff / 10 % 60;
                    int cBMs = diff % 10;
                    nameText = (cBM < 10 ? "0" : "") + Integer.toString(cBM) + "'"
                            + (cBS < 10 ? "0" : "") + Integer.toString(cBS) + "\""
                            + Integer.toString(cBMs);
                }
                lastLapTotal = curTime;
                if (bestTotal > curTime) {
                    bestTotal = curTime;
                    for (int i = 0; i < 5; ++i) {
                        bestLapTimes[i] = clock[i];
                    }
                }
                if (instance.configBytes2[76] != 3) {
                    // Until the lap count reaches configBytes2[85], each lap time is stored in
                    // gearValuesAlt and the clock restarts.
                    if (carState[base + 8] != instance.configBytes2[85]) {
                        for (int i = 0; i < 5; ++i) {
                            gearValuesAlt[i] = clock[i];
                            clock[i] = 0;
                        }
                        isNewGame = true;
                        startTimer(3000);
                    }
                }
            }

            if (instance.configBytes2[76] != 0) {
                // Reaching the lap target counts one more finisher and stores frameMin, rounded to
                // whole units of 256, in field 17. For the car at base 126 this also switches
                // phase to 3.
                if (carState[base + 8] == instance.configBytes2[85]) {
                    ++finishCount;
                    carState[base + 17] = (frameMin + 128) >> 8;
                    if (base == 126) {
                        phase = 3;
                    }
                }
            }
            carState[base + 7] &= 0x7fffffff;
        }
    }

}
