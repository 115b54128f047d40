import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    volatile boolean fullRedraw;
    volatile boolean needsResume;
    boolean isTitleScreen;
    boolean active;
    volatile boolean pauseRequested;
    volatile boolean quit;
    boolean initializing;
    volatile boolean hidden;
    long startTime;
    boolean inputReady;
    int gameState;
    int frameIndex;
    long lastTime;
    Image[] images;
    CTmidlet midlet;
    Display display;
    boolean assetsLoaded = false;
    public static GameCanvas instance = null;
    SoundPlayer audio = new SoundPlayer();
    int inputBits;
    int eventBits;
    /**
     * These are key bit sets: [0] held, [1] pressed but not yet reported, [2] released but not yet
     * applied. keyReleased writes [2], [3] and [4].
     */
    int[] inputFlags = new int[5];
    Random random;

    byte[] mainData;
    byte[] configBytes2 = new byte[86];
    byte[] hudData;
    byte[] bottomData;
    byte[] paletteData;
    byte[][] mapData;
    /**
     * This array is parallel to levelAssets, and bgSizes is parallel to bgPaths. Each resource
     * must hold at least that many bytes, or readFully fails.
     */
    int[] mapSizes = {1784, 2388, 1097};
    byte[][] bgData;
    int[] bgSizes = {2400, 4944};
    String[] levelAssets = {"/5", "/6", "/7"};
    String[] bgPaths = {"/20", "/21"};

    int[] checksums = {848, 749, 691, 837, 774, 782, 612, 908, 864};
    int[] carOrder;
    int[] carState;
    /**
     * Each entry is 5 more than the checksums entry at the same index, for example 853 against
     * 848.
     */
    int[] laneX = {853, 754, 696, 842, 779, 787, 617, 913, 869};
    int[] rotationAngles = {0, 90, 180, 270};
    int currentLevel;

    int level;
    int activeCount;
    boolean[] carActive;

    int[] bulletList;
    int mapX;
    Image[] frames;
    int[][] gridD;
    boolean inRace;
    int[] cellCodes;
    String[] labels;
    short[] cellRangeEnd;
    short[] blockRefs;
    int itemOffset;
    int itemCount;
    short[] imageIndexes;

    int goalIndex;

    short stringCount;
    int cursorY;
    int pressStart;
    int pressEnd;
    int grassColor;
    int clipWidth;
    int menuTop;
    int comboIndex;
    int score;
    int cursorIndex;
    int bestScore;
    int total;
    int bestTotal;
    int lives;
    int lives2;
    int offsetX;
    byte[] saveBuffer;
    byte[][] frameData;
    byte[][] blockData;
    int[] cellIds;
    int[] clipYs;
    int[] frameBuffer;
    int[] resourceIds;
    int[] dataOffsets;
    Image backdrop;
    Image mapImage;
    Image bgImage;
    int mapImageWidth;
    int startX;
    int startY;
    int gridId;
    Image gameImage;

    int[] keyMapA = {0, 2};
    int[] keyMapB = {3, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

    /**
     * This needs loadAssets to have filled mapData and bgData first. The spriteTable rows for a
     * level are: 0 start x and y, 1 index into mapData, 2 index into bgData, 3 grid id.
     */
    private void loadLevel(int levelIndex) {
        resourceIds[0] = registerRecord("/8");
        for (int j = 0; j < 2; j++) {
            resourceIds[1 + j] = registerRecord("/3");
        }
        dataOffsets[1] = loadChunk("/15", 0);
        dataOffsets[0] = loadChunk("/15", 688);
        buildSprites();
        buildTiles();
        for (int j = 0; j < 2; j++) {
            for (int k = 0; k < keyMapB.length; k++) {
                tintSprite(keyMapB[k], resourceIds[1 + j], dataOffsets[1], keyMapA[j]);
            }
        }
        // the upper 16 bits of the record handle hold its first image index
        loadSprite(((resourceIds[0] & ~0xffff) >> 16) + 98, dataOffsets[0] + 9 + levelIndex);
        loadImages();
        backdrop = frames[imageIndexes[((resourceIds[0] & ~0xffff) >> 16) + 98]];
        // Memory is collected before the two large images are decoded.
        System.gc();
        mapImage = decodeImage(mapData[spriteTable[levelIndex][1][0]]);
        bgImage = decodeImage(bgData[spriteTable[levelIndex][2][0]]);
        mapImageWidth = mapImage.getWidth();
        startX = spriteTable[levelIndex][0][0];
        startY = spriteTable[levelIndex][0][1];
        gridId = spriteTable[levelIndex][3][0];
        gridD = readIntMatrix(gridId);
    }

    /**
     * Each resource is read into a buffer of fixed size, and every failure is swallowed. A short
     * or missing resource leaves its buffer partly or fully zero, and its stream open.
     */
    private void loadAssets() {
        mainData = new byte[7117];
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/13"));
            dis.readFully(mainData);
            dis.close();
        } catch (Exception e) {
        }
        hudData = new byte[2673];
        bottomData = new byte[959];
        paletteData = new byte[1773];
        // One try covers /0, /1 and /2, so a failure on /0 leaves the other two unread.
        try {
            DataInputStream dis2 = new DataInputStream(getClass().getResourceAsStream("/0"));
            dis2.readFully(hudData);
            dis2.close();
            DataInputStream dis3 = new DataInputStream(getClass().getResourceAsStream("/1"));
            dis3.readFully(bottomData);
            dis3.close();
            DataInputStream dis4 = new DataInputStream(getClass().getResourceAsStream("/2"));
            dis4.readFully(paletteData);
            dis4.close();
        } catch (Exception e) {
        }
        mapData = new byte[levelAssets.length][];
        for (int i = 0; i < mapData.length; i++) {
            mapData[i] = new byte[mapSizes[i]];
            try {
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(levelAssets[i]));
                dis.readFully(mapData[i]);
                dis.close();
            } catch (Exception e) {
            }
        }
        bgData = new byte[bgPaths.length][];
        for (int i = 0; i < bgData.length; i++) {
            bgData[i] = new byte[bgSizes[i]];
            try {
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(bgPaths[i]));
                dis.readFully(bgData[i]);
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * With fill set, this builds carOrder around target; otherwise it ranks the eight cars in
     * carState and stores bestScore. carOrder holds eight (id, value) pairs. Slot 0 holds an
     * absolute value and later slots hold the gap to slot 0. It returns true only when bestScore
     * improved.
     */
    private boolean fillLayout(int target, boolean fill) {
        int scoreOffset = 0;
        boolean scored = false;
        int bestIdx = 0;
        int scoreSum = 0;
        if (fill) {
            boolean placed = false;
            int shuffled[] = new int[7];
            for (int i = 0; i < shuffled.length; i++) {
                shuffled[i] = i + 1;
            }
            // Swaps stay inside a group, so slots 0..3 keep ids 1..4 and slots 4..6 keep ids 5..7.
            // Group 0 gets two passes and group 1 gets three.
            for (int group = 0; group < 2; group++) {
                for (int pass = 0; pass < 2 + group; pass++) {
                    int end = group == 0 ? 4 : 3;
                    for (int i = group * 4; i < group * 4 + end; i++) {
                        int swapFrom = (absInt(random.nextInt() % 256));
                        // The threshold 256 - (i + 1) * 48 falls as i grows: 208 for i = 0, 16 for
                        // i = 4, and below zero from i = 5. Later slots therefore swap more often.
                        if (swapFrom <= 256 - ((i + 1) * 48)) {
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
            int positionSlot = 0;
            for (int slot = 0; slot < 8; slot++) {
                // Id 0 goes to the first slot where laneX plus the running sum reaches target, and
                // every other slot takes the next shuffled id. Example with laneX 853, target 865
                // and steps of 5: slots 0..2 get 853, 5 and 10, and slot 3 gets id 0 with 865 -
                // 853 = 12.
                if (placed || laneX[currentLevel] + scoreSum < target) {
                    if (positionSlot < 7) {
                        carOrder[slot * 2 + 0] = shuffled[positionSlot];
                        if (scoreSum == 0) {
                            carOrder[slot * 2 + 1] = laneX[currentLevel];
                        } else {
                            carOrder[slot * 2 + 1] = scoreSum + scoreOffset;
                        }
                        positionSlot++;
                    }
                } else {
                    placed = true;
                    carOrder[slot * 2 + 0] = 0;
                    // When id 0 leads, the later gaps are shifted by laneX - target so they stay
                    // relative to target.
                    if (scoreSum == 0) {
                        carOrder[slot * 2 + 1] = target;
                        scoreOffset = laneX[currentLevel] - target;
                        instance.configBytes2[78 + 1] = 2;
                    } else {
                        carOrder[slot * 2 + 1] = target - laneX[currentLevel];
                    }
                }
                // In Java, nextInt() % 2 is -1, 0 or 1, so each step is 4, 5 or 6.
                scoreSum += (5 + (random.nextInt()) % 2);
            }
            // If target was never reached, id 0 replaces the last slot, so it appears exactly
            // once.
            if (!placed) {
                carOrder[7 * 2 + 0] = 0;
                carOrder[7 * 2 + 1] = target - laneX[currentLevel];
            }
        } else {
            int score = Integer.MAX_VALUE;
            byte bonus[] = {10, 8, 6, 5, 4, 3, 2, 1};
            for (int slot = 0; slot < 8; slot++) {
                score = Integer.MAX_VALUE;
                // This is a selection pass. Field 17 of each 18-int car record is the key, lowest
                // first. On a tie, the lower index wins.
                for (int i = 0; i < 8; i++) {
                    if (score > carState[i * 18 + 17]) {
                        score = carState[i * 18 + 17];
                        bestIdx = i * 18;
                    }
                }
                // This excludes the picked car from later passes, and in doing so overwrites its
                // field 17 in carState.
                carState[bestIdx + 17] = Integer.MAX_VALUE;
                if (slot == 0) {
                    carOrder[1] = score;
                    scoreOffset = score;
                } else {
                    carOrder[slot * 2 + 1] = score - scoreOffset;
                }
                carOrder[slot * 2 + 0] = carState[bestIdx + 6];
                if (instance.configBytes2[78 - 2] == 2) {
                    // saveBuffer is a byte array, so a total above 127 wraps to negative.
                    saveBuffer[carOrder[slot * 2 + 0]] += bonus[slot];
                }
            }
            // Lower is better: bestScore is replaced only when bestTotal is smaller.
            if (bestScore > bestTotal) {
                bestScore = bestTotal;
                scored = true;
            }
            if (instance.configBytes2[78 - 2] == 2) {
                for (int b = 0; b < 8; b++) {
                    configBytes2[24 + 20 + b] = saveBuffer[b];
                }
            }
            // This writes little-endian into the four bytes per level that resetSettings seeds
            // from checksums. currentLevel 0..8 maps to bytes 4..39.
            configBytes2[4 + currentLevel * 4 + 0] = (byte) (bestScore & 0xff);
            configBytes2[4 + currentLevel * 4 + 1] = (byte) ((bestScore >> 8) & 0xff);
            configBytes2[4 + currentLevel * 4 + 2] = (byte) ((bestScore >> 16) & 0xff);
            configBytes2[4 + currentLevel * 4 + 3] = (byte) ((bestScore >> 24) & 0xff);
        }
        return scored;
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
            // Nine little-endian values from checksums fill bytes 4..39.
            configBytes2[4 + i * 4 + 0] = (byte) (checksums[i] & 0xff);
            configBytes2[4 + i * 4 + 1] = (byte) ((checksums[i] >> 8) & 0xff);
            configBytes2[4 + i * 4 + 2] = (byte) ((checksums[i] >> 16) & 0xff);
            configBytes2[4 + i * 4 + 3] = (byte) ((checksums[i] >> 24) & 0xff);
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
    private void setKeyBit(int key, int setIdx) {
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
        // A press cancels any release of the same key still waiting in the next set. With setIdx
        // 2, the same three writes land on sets 2 to 4 instead.
        inputFlags[0 + setIdx] |= bit;
        inputFlags[1 + setIdx] |= bit;
        inputFlags[2 + setIdx] &= ~bit;
    }

    private void loadScene() {
        setCount(0);
        releaseResources();
        registerRecord("/11");
        buildSprites();
        loadImages();
        images = new Image[4];
        for (int i = 0; i < 4; i++) {
            images[i] = Image.createImage(32, 32);
            Graphics g = images[i].getGraphics();
            g.setClip(0, 0, 32, 32);
            drawSprite(g, 0, 0, 1, rotationAngles[i]);
            images[i] = Image.createImage(images[i]);
        }
        gameImage = loadImage("/16");
        queueLoad(0);
        // The intro starts in state 3 and waits 12 s or until a key is pressed.
        setStateWithDelay(3, 12000);
        isTitleScreen = false;
        frameIndex = 0;
    }

    private void setStateWithDelay(int state, int delay) {
        this.cursorIndex = state;
        startTimer(delay);
    }

    private void unloadScene() {
        this.images = null;
        setCount(0);
        releaseResources();
    }

    /**
     * The intro steps through cursorIndex 3 -> 4 -> 1 -> 2 -> 0, then returns 2 so run switches to
     * the menu. States 3 and 1 hold until the startTimer delay passes or a key is pressed. Neither
     * ends before frameIndex passes 15.
     */
    private byte updateState() {
        switch (this.cursorIndex) {
            case 0:
                this.inputReady = true;
                return 2;
            case 2:
                setStateWithDelay(0, 0);
                break;
            case 4:
                setStateWithDelay(1, 10000);
                this.isTitleScreen = true;
                break;
            case 3:
            case 1:
                if (frameIndex == 1) {
                    queueState(0);
                } else if (frameIndex == 2) {
                } else if (frameIndex > 15) {
                    // gameImage stays for the frame in which the load runs and is dropped on the
                    // next one.
                    if (this.assetsLoaded) {
                        gameImage = null;
                    }
                    if (this.isTitleScreen) {
                        // The intro's resources are released before loadAssets allocates the menu
                        // data, which lowers peak heap use. This runs once, because isTitleScreen
                        // is cleared right after.
                        stopLoader();
                        releaseResources();
                        unloadScene();
                        frameData[openResource("/11", 0)] = null;
                        System.gc();
                        loadAssets();
                        enterMenu();
                        this.isTitleScreen = false;
                        this.assetsLoaded = true;
                    }
                    // any direction, fire or soft key skips the wait
                    if (this.inputReady || ((this.eventBits & 0x300001f) != 0)) {
                        this.cursorIndex++;
                    }
                }
                break;
        }
        return 0;
    }

    private void drawScene(Graphics g) {
        switch (this.cursorIndex) {
            case 2:
            case 1:
                if (gameImage != null) {
                    int boxW = gameImage.getWidth();
                    int boxH = gameImage.getHeight();
                    // The image is centred horizontally and bottom-aligned on the 176 x 208
                    // screen.
                    g.drawImage(gameImage, (176 - boxW) >> 1, 208 - boxH, 0);
                    if (!this.assetsLoaded) {
                        g.setFont(Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        int tx = 8;
                        int ty = 187;
                        // Drawing the text one pixel off in four directions in black, then in
                        // white on top, gives an outlined caption.
                        g.setColor(0);
                        g.drawString(instance.getString(8), tx + 1, ty, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(instance.getString(8), tx - 1, ty, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(instance.getString(8), tx, ty + 1, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(instance.getString(8), tx, ty - 1, Graphics.BOTTOM | Graphics.LEFT);
                        g.setColor(0xffffff);
                        g.drawString(instance.getString(8), tx, ty, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                return;
            case 3:
            case 4:
                // speed is 1..16 and jump is 0 or 1. With speed 4, frames 0..3 give 0, 0, 1, 1.
                int speed = randomInt(15) + 1;
                int jump = frameIndex % speed;
                jump = jump * 2 / speed;
                // Seven rows of six 32-pixel tiles cover 192 x 224, more than the screen. b & 3
                // cycles the four rotated tiles, and starting from frameIndex + a shifts the
                // pattern each frame.
                for (int a = 0; a < 7; a++) {
                    int b = frameIndex + a;
                    for (int c = 0; c < 6; c++) {
                        g.drawImage(images[b++ & (4 - 1)], c * 32, a * 32, 0);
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
                    drawSprite(g, 0 + randomInt(4) * jump,
                            88 + randomInt(3) * jump,
                            0, 0);
                }
                if (frameIndex % (20 + randomInt(6)) != 0) {
                    drawSprite(g, 92 + randomInt(4 - 2) * jump,
                            156 + randomInt(4 - 3) * jump,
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
        this.pauseRequested = false;
        this.fullRedraw = false;
        this.needsResume = false;
        this.quit = false;
        this.hidden = false;
        this.active = false;
        this.initializing = true;
        Thread t = new Thread(this);
        t.start();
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
            // cleared pauseRequested. This fills the screen before the long load.
            display.setCurrent(this);
            instance.pauseRequested = true;
            instance.repaint(0, 0, 176, 208);
            instance.serviceRepaints();
            do {
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                }
            } while (instance.pauseRequested);
            inputReady = true;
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
            setClip2(0, 0, 176, 208);
            // Bytes from 76 on are not stored, so they start at zero each session.
            for (int i = 76; i < configBytes2.length; i++) {
                this.configBytes2[i] = 0;
            }
            loadStringTable("/25", 0);
            audio.preloadAll();
            loadTables();
            lastTime = System.currentTimeMillis();
            frameIndex = 0;
            loadScene();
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
        byte result;
        while (!quit) {
            // While hidden, the thread waits here until showNotify calls notify.
            if (hidden) {
                synchronized (this) {
                    try {
                        instance.wait();
                    } catch (Exception e) {
                    }
                }
            }
            updateKeys();
            switch (gameState) {
                case 3:
                    result = updateState();
                    switch (result) {
                        case 2:
                            gameState = 1;
                            break;
                    }
                    break;
                case 4:
                    if (inputReady) {
                        loadScene();
                        gameState = 3;
                        inputReady = false;
                        eventBits = 0;
                    }
                    break;
                case 1:
                    result = processPurchase();
                    switch (result) {
                        case 1:
                            this.quit = true;
                            exitMenu();
                            break;
                        case 3:
                            inputBits = eventBits = 0;
                            exitMenu();
                            setupRace();
                            tick();
                            gameState = 2;
                            // Clearing every key set on a screen switch stops a key held across
                            // the switch from acting on the new screen.
                            for (int z = 0; z < 5; z++) {
                                inputFlags[z] = 0;
                            }
                            break;
                    }
                    break;
                case 2:
                    result = tick();
                    switch (result) {
                        case 2:
                            inputBits = eventBits = 0;
                            resetRace();
                            enterMenu();
                            processPurchase();
                            gameState = 1;
                            for (int z = 0; z < 5; z++) {
                                inputFlags[z] = 0;
                            }
                            break;
                    }
                    break;
            }
            audio.wakeLock();
            // This keeps the loop in lockstep with paint: it requests a frame and spins until
            // paint clears pauseRequested. It is skipped while hidden, because paint may not come
            // and the spin would never end.
            if (!this.hidden) {
                instance.pauseRequested = true;
                instance.repaint(0, 0, 176, 208);
                instance.serviceRepaints();
                do {
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                } while (instance.pauseRequested);
            }
            // This is the frame pacing. Each frame waits for the deadline set 1000 / 15 = 66 ms
            // after the previous wait ended, giving about 15 frames per second.
            do {
                Thread.yield();
            } while (lastTime > System.currentTimeMillis());//frame rate
            lastTime = System.currentTimeMillis() + (1000 / 15);
            frameIndex++;
            if (!this.inputReady && System.currentTimeMillis() >= this.startTime) {
                this.inputReady = true;
            }
        }
        // Before exit, the thread waits while audio.idle is set, then stops all sound.
        while (audio.idle) {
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
     * This draws only when the game thread set pauseRequested, or after showNotify set
     * needsResume. It always clears pauseRequested at the end, which releases the game thread's
     * spin.
     */
    protected final void paint(Graphics g) {
        if (!initializing) {
            // After the canvas is shown again, this forces one full redraw.
            if (needsResume) {
                needsResume = false;
                pauseRequested = true;
                fullRedraw = true;
            }
            if (pauseRequested) {
                switch (gameState) {
                    case 3:
                        drawScene(g);
                        break;
                    case 4:
                        g.setClip(0, 0, 176, 208);
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0xFFFFFF);
                        g.setFont(Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        int baseY = 104;
                        String limitAppString1 = "Cierre todas las";
                        int limitAppLines1 = -1;
                        int limitAppWidth1 = Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(limitAppString1);
                        g.drawString(limitAppString1, (176 - limitAppWidth1) >> 1, baseY + (Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * limitAppLines1), Graphics.BOTTOM | Graphics.LEFT);
                        String limitAppString2 = "aplicaciones antes";
                        int limitAppLines2 = 0;
                        int limitAppWidth2 = Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(limitAppString2);
                        g.drawString(limitAppString2, (176 - limitAppWidth2) >> 1, baseY + (Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * limitAppLines2), Graphics.BOTTOM | Graphics.LEFT);
                        String limitAppString3 = "de iniciar este juego.";
                        int limitAppLines3 = 1;
                        int limitAppWidth3 = Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(limitAppString3);
                        g.drawString(limitAppString3, (176 - limitAppWidth3) >> 1, baseY + (Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * limitAppLines3), Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 1:
                        paintOverlay(g);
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
            g.setFont(Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            String limitAppString1 = "Cierre todas las";
            int limitAppLines1 = -1;
            int limitAppWidth1 = Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(limitAppString1);
            int baseY = 104;
            g.drawString(limitAppString1, (176 - limitAppWidth1) >> 1, baseY + (Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * limitAppLines1), Graphics.BOTTOM | Graphics.LEFT);
            String limitAppString2 = "aplicaciones antes";
            int limitAppLines2 = 0;
            int limitAppWidth2 = Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(limitAppString2);
            g.drawString(limitAppString2, (176 - limitAppWidth2) >> 1, baseY + (Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * limitAppLines2), Graphics.BOTTOM | Graphics.LEFT);
            String limitAppString3 = "de iniciar este juego.";
            int limitAppLines3 = 1;
            int limitAppWidth3 = Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(limitAppString3);
            g.drawString(limitAppString3, (176 - limitAppWidth3) >> 1, baseY + (Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * limitAppLines3), Graphics.BOTTOM | Graphics.LEFT);
        }
        this.pauseRequested = false;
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
        while (audio.idle) {
            try {
                Thread.sleep(1);
            } catch (Exception e) {
            }
        }
        audio.stopAll();
        this.active = true;
        inputBits = eventBits = 0;
        for (int z = 0; z < 5; z++) {
            inputFlags[z] = 0;
        }
        if (!this.quit && gameState == 2) {
            suspend();
        }
    }

    /**
     * The game thread is woken only after boot. needsResume makes the next paint redraw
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
        this.needsResume = true;
    }

    /**
     * This runs on the game thread and is synchronized against keyPressed and keyReleased.
     * eventBits gets keys newly pressed since the last call. inputBits gets keys held, or pressed
     * since then.
     */
    private synchronized void updateKeys() {
        this.eventBits = this.inputFlags[0 + 1];
        this.inputBits = this.inputFlags[0];
        // Order matters here. A new-press bit is dropped once it has been reported, and a held bit
        // is dropped only after its release has been applied. So a key pressed and released
        // between two frames still shows in eventBits and inputBits for exactly one frame.
        this.inputFlags[0 + 1] &= ~this.inputFlags[0];
        this.inputFlags[0] &= ~this.inputFlags[0 + 2];
        this.inputFlags[0 + 2] = 0;
        // opposite directions held together cancel out
        if ((this.inputBits & ((1 << 2) | (1 << 3))) == ((1 << 2) | (1 << 3))) {
            this.inputBits &= ~((1 << 2) | (1 << 3));
        }
        if ((this.inputBits & (1 | (1 << 1))) == (1 | (1 << 1))) {
            this.inputBits &= ~(1 | (1 << 1));
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        setKeyBit(keyCode, 0);
    }

    protected final synchronized void keyReleased(int keyCode) {
        setKeyBit(keyCode, 0 + 2);
    }

    /**
     * inputReady becomes true again only when run sees the time pass, or when updateState reaches
     * state 0.
     */
    private void startTimer(int ms) {
        this.startTime = System.currentTimeMillis() + ms;
        this.inputReady = false;
    }
}
