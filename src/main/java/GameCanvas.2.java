import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
    int requestedTrack;
    int loadingTrack;
    MusicPlayer music = new MusicPlayer();
    String[] resourcePaths2 = {"/11", "/8", "/3", "/4", "/14"};
    byte[][] resourceData;
    int[] tableOffsets;
    int[] tableLengths;
    int loadStage;
    int[] resourceValues;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    int[] counters;
    int frameCount;
    int tickCount;
    int timerValue;
    int stepCount;
    int[] messageValues;
    String[] messageTexts;
    int messageCount;
    int messageIndex;
    byte[][] rawData;
    short[] spriteWidths;
    short[] spriteHeights;
    short[] spriteOffsetX;
    short[] spriteOffsetY;
    int spriteCount;
    short[] spriteImage;
    short[] spriteImageY;
    Image[] images;
    byte[][] imageData;
    boolean[] imageLoaded;
    int[] actionTable;
    int[] cheatKeys = {1, 4, 4, 1, 2, 8, 8, 2};
    int cheatIndex;
    boolean cheatEnabled;
    Image menuBackground;
    Image altBackground;
    Image currentBackground;
    Image[] aboutImages;
    int[] aboutImageFrames;
    String[] aboutImagePaths = {"/18", "/17", "/19"};
    int screenType;
    int itemCount;
    int contentLines;
    int targetMenu;
    int backSteps;
    int currentMenu;
    int selected;
    int[] menuTable;
    int[] savedSelection;
    int[] menuStack;
    int stackDepth;
    int menuTop;
    short[] itemX;
    short[] itemY;
    short[] itemStates;
    short[] itemIds;
    String[] itemTexts;
    boolean menuActive;
    boolean inputStarted;
    boolean skipKeyWait;
    boolean menuLoaded;
    boolean defaultBackgroundShown;
    boolean firstUpdate;
    int overlaySprites;
    int maxLabelWidth;
    int repaintFlags;
    byte menuMode;
    byte purchaseChannel;
    int[] defaultRecords = {848, 749, 691, 837, 774, 782, 612, 908, 864};
    int gameSprites;
    int menuSprites;
    public static GameCanvas instance = null;
    CTmidlet midlet;
    volatile boolean exitRequested;
    boolean menuOverlay;
    boolean ready;
    byte[] settings = new byte[86];
    int keys;

    private void resetMessages() {
        messageTexts = new String[10];
        messageValues = new int[10];
        messageIndex = 0;
        messageCount = 0;
    }

    private int spriteWidth(int sprite) {
        return spriteWidths[sprite];
    }

    private int spriteHeight(int sprite) {
        return spriteHeights[sprite];
    }

    private int textWidth(String text, int spacing, int font, int fontIndex) {
        return drawText(null, text, 0, 0, spacing, font, fontIndex, null) >> 16;
    }

    private int textHeight(String text, int spacing, int font, int fontIndex) {
        return drawText(null, text, 0, 0, spacing, font, fontIndex, null) & 0xffff;
    }

    // Draws the text when graphics is given; always returns the right edge in the high
    // half and the bottom edge in the low half.
    private int drawText(Graphics graphics, String text, int x, int y, int spacing, int font, int fontIndex, byte[] data) {
        int maxX = -1;
        short maxY = -1;
        if (text.length() == 0) {
            return 0;
        }
        int startIndex = 0;
        int lineHeight = 0;
        int newLine = 1;
        int pendingBreak = 0;
        int fixedWidth = 0;
        int smallLine = 0;
        if ((spacing & 0x80008000) == 32768) {
            fixedWidth = spacing & ~0x8000;
        }
        int glyphBase = fontIndex + ((font & ~0xffff) >> 16);
        int lineStartX = x;
        int length = text.length();
        int style = 0;
        int index = 0;
        do {
            char charAt;
            switch (charAt = text.charAt(index)) {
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
                        int glyph = glyphBase + (charAt - 32) + style;
                        if (charAt != ' ' && newLine != 0) {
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
                        if (charAt != ' ') {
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
                            short height;
                            short bottom = (short) ((height = spriteHeights[glyph]) + (y + spriteOffsetY[glyph]));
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
        images = new Image[imageData.length];
        for (int i = 0; i < imageData.length; i++) {
            images[i] = Image.createImage(imageData[i], 0, imageData[i].length);
            imageData[i] = null;
        }
        if (rawData != null) {
            for (int i = 0; i < rawData.length; i++) {
                rawData[i] = null;
            }
            rawData = (byte[][]) null;
        }
        imageData = (byte[][]) null;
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
                    graphics.drawImage(images[spriteImage[sprite]], left, top - spriteImageY[sprite], 0);
                    return;
                }
                DirectUtils.getDirectGraphics(graphics).drawImage(images[spriteImage[sprite]], left, top - spriteImageY[sprite], 0, transform);
            }
        }
    }

    private void setClipRect(int clipX, int clipY, int clipWidth, int clipHeight) {
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }

    private void loadMenuTables() {
        menuTable = instance.loadTable(18);
        actionTable = instance.loadTable(19);
    }

    private void initMenu() {
        repaintFlags = 0;
        menuActive = false;
        inputStarted = false;
        firstUpdate = true;
        instance.setLoading(1);
        cheatIndex = 0;
        instance.setLoadStage(0);
        instance.releaseResources();
        instance.menuSprites = instance.loadResource(new String("/4"));
        overlaySprites = instance.loadResource(new String("/14"));
        instance.parseSprites();
        instance.createImages();
        itemX = new short[50];
        itemY = new short[50];
        itemStates = new short[50];
        itemIds = new short[50];
        itemTexts = new String[50];
        contentLines = 0;
        itemCount = 0;
        menuStack = new int[36];
        if (!menuLoaded) {
            savedSelection = new int[24];
            skipKeyWait = true;
            cheatEnabled = false;
        }
        if (!menuLoaded) {
            menuBackground = loadImage(new String("/13"));
            altBackground = loadImage(new String("/10"));
            currentBackground = menuBackground;
            defaultBackgroundShown = true;
        }
        menuLoaded = true;
        instance.setLoadStage(0);
        int save = 0;
        int startMenu = Integer.MIN_VALUE;
        stackDepth = 0;
        if (instance.settings[79] != 1) {
            if (instance.settings[76] == 3) {
                instance.settings[67] = 1;
                instance.settings[71] = instance.settings[3];
                currentMenu = 0;
                selected = 2;
                startMenu = -2147483640;
                save = 1;
            }
            if (instance.settings[76] == 1) {
                save = 1;
            }
            if (instance.settings[76] == 2) {
                instance.settings[67] = 0;
                currentMenu = 0;
                selected = 2;
                int lastStage = 2;
                if ((instance.settings[43] & 4) != 0) {
                    lastStage = 8;
                } else if ((instance.settings[43] & 2) != 0) {
                    lastStage = 5;
                }
                if (instance.settings[62] + 1 > lastStage) {
                    if (instance.settings[3] == 1) {
                        startMenu = -2147483639;
                    } else {
                        startMenu = -2147483638;
                    }
                    byte[] data = instance.settings;
                    instance.settings[63] = 0;
                    data[62] = 0;
                } else {
                    instance.settings[62]++;
                    if ((instance.settings[43] & 1 << instance.settings[62] / 3) == 0) {
                        instance.settings[62] = 6;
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
            saveRecord("S", instance.settings, 76);
        }
        instance.setClipRect(0, 0, 176, 208);
        int[] labels = {73, 77, 80};
        maxLabelWidth = -1;
        for (int k = 0; k < labels.length; k++) {
            int width;
            if ((width = instance.textWidth(instance.getString(labels[k]), -1, 0, 7)) > maxLabelWidth) {
                maxLabelWidth = width;
            }
        }
        aboutImages = new Image[aboutImagePaths.length];
        aboutImageFrames = new int[aboutImagePaths.length];
        menuMode = 1;
    }

    private void closeMenu() {
        for (int i = 0; i < aboutImagePaths.length; i++) {
            aboutImages[i] = null;
        }
        aboutImages = null;
        aboutImageFrames = null;
        menuOverlay = false;
        menuActive = false;
        if (instance.exitRequested) {
            altBackground = null;
            currentBackground = null;
            menuBackground = null;
        }
        instance.stopMusic();
        if (instance.exitRequested) {
            return;
        }
        clearMenuItems();
        itemIds = null;
        itemStates = null;
        itemY = null;
        itemX = null;
        itemTexts = null;
        menuStack = null;
        instance.setLoadStage(0);
        instance.releaseResources();
    }

    private byte updateMenu() {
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
                                .append(instance.settings[78] / 3).append("&userid=").append(userId).toString();
                    } else {
                        url = new StringBuffer()
                                .append("http://games.example/premium/app_access/p150/juegos/bin/game/tracks.php?track=")
                                .append(instance.settings[78] / 3).toString();
                    }
                    switch (requestUrl(url)) {
                        case 'D':
                            selected = instance.settings[76];
                            stackDepth = 0;
                            currentMenu = 0;
                            openMenu(instance.settings[78] / 3 == 1 ? -2147483627 : -2147483626, 1);
                            menuMode = 1;
                            break;
                        case 'N':
                            selected = instance.settings[76];
                            currentMenu = 0;
                            openMenu(-2147483629, 1);
                            menuMode = 1;
                            break;
                        case 'O':
                        case 'Y':
                            instance.settings[43] |= (byte) (1 << instance.settings[78] / 3);
                            saveRecord("S", instance.settings, 76);
                            selected = instance.settings[76];
                            stackDepth = 0;
                            currentMenu = 0;
                            openMenu(-2147483640, 1);
                            menuMode = 1;
                            break;
                        case 'X':
                            selected = instance.settings[76];
                            stackDepth = 0;
                            currentMenu = 0;
                            openMenu(-2147483628, 1);
                            menuMode = 1;
                            break;
                        default:
                            selected = instance.settings[76];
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
        if (!instance.ready) {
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
        if (instance.music.currentTrack != 1 || firstUpdate) {
            if (screenType == 0 && stackDepth == 0 && instance.requestedTrack != 1 && instance.loadingTrack != 1) {
                instance.playMusic(1);
            }
            if (screenType == 4 && stackDepth == 1 && firstUpdate) {
                instance.stopMusic();
            }
        }
        firstUpdate = false;
        // Entering the key sequence skips the purchase check for locked tracks
        if (instance.keys != 0 && cheatIndex < cheatKeys.length && !cheatEnabled) {
            if ((instance.keys & cheatKeys[cheatIndex]) != 0) {
                cheatIndex++;
                if (cheatIndex > cheatKeys.length - 1) {
                    cheatEnabled = true;
                    repaintFlags |= 0xffff;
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
                    && menuTop > -(contentLines - (208 - instance.spriteHeight(((instance.menuSprites & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 0) / 14)) {
                menuTop--;
                repaintFlags |= 0xffff;
            }
            if ((instance.keys & 5) != 0 && menuTop < 0) {
                menuTop++;
                repaintFlags |= 0xffff;
            }
            if ((instance.keys & 0x1000010) != 0) {
                if (screenType == 13) {
                    int i = 0;
                    try {
                        exitRequested = true;
                        ((MIDlet) midlet).platformRequest("http://wap.games.example/index.php");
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
                instance.settings[80] = 0;
                byte result = runItemAction(itemIds[selected], actionTable);
                if (instance.settings[80] == 1 && menuStack[stackDepth] == -2147483646) {
                    // Restore the default records, four little-endian bytes each
                    for (int k = 0; k < 9; k++) {
                        instance.settings[4 + k * 4 + 0] = (byte) (instance.defaultRecords[k] & 0xff);
                        instance.settings[4 + k * 4 + 1] = (byte) (instance.defaultRecords[k] >> 8 & 0xff);
                        instance.settings[4 + k * 4 + 2] = (byte) (instance.defaultRecords[k] >> 16 & 0xff);
                        instance.settings[4 + k * 4 + 3] = (byte) (instance.defaultRecords[k] >> 24 & 0xff);
                    }
                    saveRecord("S", instance.settings, 76);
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
            if (instance.settings[84] == 0) {
                if ((instance.keys & 8) != 0) {
                    instance.settings[78]++;
                    if (instance.settings[78] > 8) {
                        instance.settings[78] = 0;
                    }
                    markItem((byte) 1, selected);
                }
                if ((instance.keys & 4) != 0) {
                    instance.settings[78]--;
                    if (instance.settings[78] < 0) {
                        instance.settings[78] = 8;
                    }
                    markItem((byte) 1, selected);
                }
            }
            if ((instance.keys & 0x1000010) != 0) {
                if ((instance.settings[43] & 1 << instance.settings[78] / 3) == 0 && !cheatEnabled && instance.settings[84] != 1) {
                    openMenu(-2147483631, 1);
                    menuMode = 2;
                    purchaseChannel = 0;
                    return 0;
                }
                if (instance.settings[84] == 1) {
                    instance.settings[77] = instance.settings[62];
                    if (instance.settings[67] == 1) {
                        instance.settings[76] = 2;
                        instance.settings[85] = instance.settings[2];
                        instance.settings[3] = instance.settings[71];
                        openMenu(-2147483647, 1);
                    } else {
                        openMenu(-2147483634, 1);
                        if (instance.music.currentTrack != 5) {
                            instance.playMusic(5);
                        }
                    }
                } else {
                    instance.settings[77] = instance.settings[78];
                    if (instance.settings[76] == 1) {
                        openMenu(-2147483647, 1);
                    } else {
                        openMenu(-2147483634, 1);
                        if (instance.music.currentTrack != 5) {
                            instance.playMusic(5);
                        }
                    }
                }
                return 0;
            }
        }
        if (screenType == 12 && (instance.keys & 0x1000010) != 0) {
            selected = instance.settings[76];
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
            instance.delay(3000);
            if (instance.settings[62] == 0) {
                for (int i = 0; i < 8; i++) {
                    instance.settings[44 + i] = 0;
                }
            }
            return 3;
        }
        if (screenType != 2 && screenType != 8 && (instance.keys & 0x2000000) != 0) {
            if (screenType == 4 && instance.settings[84] == 1) {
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
        contentLines = 0;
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
            for (int k = 0; k < aboutImagePaths.length; k++) {
                aboutImages[k] = loadImage(aboutImagePaths[k]);
            }
        }
        int entry;
        while ((entry = menuTable[pos++]) != -1) {
            itemIds[itemCount] = (short) (entry & 0xfff);
            setupMenuItem(itemCount, entry);
            itemCount++;
        }
        currentMenu = menuId & 0x7fffffff;
        markItem((byte) 0, -1);
        if (screenType == 0 || screenType == 5 || screenType == 6) {
            menuTop = (208 - instance.spriteHeight(((instance.menuSprites & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 20 * itemCount) / 2 + 0 + 6;
            for (int k = 0; k < itemCount; k++) {
                itemY[k] = (short) (20 * k);
            }
            if (screenType == 0 || screenType == 6) {
                int initial;
                if ((initial = (header & 0xf0) >> 4) == 15) {
                    selected = savedSelection[currentMenu];
                } else if (initial == 14) {
                    selected = instance.settings[(header & 0xf00) >> 8];
                } else {
                    selected = (header & 0xf0) >> 4;
                }
                markItem((byte) 1, selected);
            }
        }
        if (screenType == 2) {
            menuTop = (208 - instance.spriteHeight(((instance.menuSprites & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 20 * itemCount) / 2 + 0 + 6;
            for (int k = 0; k < itemCount - 1; k++) {
                itemY[k] = (short) (20 * k);
            }
            itemY[itemCount - 1] = (short) (194 - menuTop);
            itemX[itemCount - 1] = (short) (176 - instance.textWidth(itemTexts[itemCount - 1], -1, 0, 7));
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
            menuTop = 0;
        }
        repaintFlags |= 0xffff;
    }

    private void clearMenuItems() {
        while (itemCount > 0) {
            itemCount--;
            itemStates[itemCount] = 0;
            itemTexts[itemCount] = null;
        }
    }
}
