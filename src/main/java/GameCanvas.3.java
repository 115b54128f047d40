import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    int menuCursor;
    int menuOffset;
    int[] scoreNames;
    int[] scoreValues;
    int menuTimer;
    int[] nameIds;
    int nextMenu;
    int frame;
    Image[] actionIcons;
    Image originalIcon;
    Image activeIcon;
    Image[] actionImages;
    int[] mediaOffsets;
    int state;
    int scoreCount;
    int entryCount;
    int lastAction;
    int actionLimit;
    int ey;
    short[] bar2;
    short[] clipYs;
    short[] skipFlags;
    short[] lineIds;
    String[] lines;
    boolean active2;
    boolean pressed;
    boolean suppressSoftKeys;
    int iconBank;
    int delayTicks;
    int dirty;
    byte keyState;
    int values;
    public static GameCanvas instance = null;
    volatile boolean dirty2;
    boolean active;
    byte[] config = new byte[86];

    private void wrapLine(int line, int info) {
        int id = (info & 0x7f000) >> 12;
        int param = (info & 0x1f80000) >> 19;

        if (state != 1 && state != 13 && state != 7) {
            switch (info & 0xe000000) {
                case 0x2000000:
                    lines[line] = new StringBuffer().append(instance.getString(id)).append(" ").append(
                            Integer.toString(instance.config[param])).toString();
                    break;
                case 0x4000000:
                    lines[line] = new StringBuffer().append(instance.getString(id)).append(" ").append(
                            instance.getString(42 + instance.config[param])).toString();
                    break;
                case 0x8000000:
                    lines[line] = instance.getString(id + instance.config[param + 76]);
                    break;
                default:
                    lines[line] = instance.getString(id);
                    break;
            }
            if (state == 3) {
                clipYs[line] = (short) (line * 14 + (0 + (208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4) - 0 - 0
                        - (208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 0) / 14 * 14) / 2 + 14));
                entryCount++;
            }
            bar2[line] = (short) ((176 - instance.measureWidth(lines[line], -1, 0, 7) >> 1) + 0);
            return;
        }

        // Word-wrapped text: '\t' indents, '\n' breaks the line, '$' reserves room for the next image
        int current = this.scoreCount;
        String s2 = instance.getString(id);
        boolean space = false;
        boolean dot = false;
        boolean newline = false;
        boolean done = false;
        String word = new String("");
        String sb2 = new String("");
        int spaceType = 1;
        int oldSpaceType = 1;
        short y = (short) (current * 14 + (0 + (208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4) - 0 - 0
                - (208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 0) / 14 * 14) / 2 + 14));
        int off = 0;
        int len = 0;
        boolean isDollar = false;

        while (!done) {
            char ch;
            switch (ch = s2.charAt(off)) {
                case '\t':
                    space = true;
                    oldSpaceType = 9;
                    spaceType = 9;
                    break;
                case '\n':
                    dot = true;
                    space = true;
                    oldSpaceType = 1;
                    break;
                case ' ':
                    space = true;
                    break;
                case '$':
                    dot = true;
                    space = true;
                    isDollar = true;
                    oldSpaceType = 1;
                    break;
                case '\u00b7':
                    word = new StringBuffer().append(word).append('#').toString();
                    break;
                default:
                    word = new StringBuffer().append(word).append(ch).toString();
                    break;
            }
            if (off == s2.length() - 1) {
                dot = true;
                space = true;
                done = true;
            }

            while (space || dot || newline) {
                if (space) {
                    String sb = sb2;
                    if (sb2.length() == 0) {
                        sb2 = word;
                    } else {
                        sb2 = new StringBuffer().append(sb2).append(" ").append(word).toString();
                    }
                    if (instance.measureWidth(sb2, -1, 0, 7) < 173) {
                        word = "";
                        space = false;
                        if (done) {
                            dot = true;
                        }
                    } else {
                        sb2 = sb;
                        newline = true;
                        oldSpaceType = 1;
                    }
                }
                if (!dot && !newline) {
                    continue;
                }
                lines[current] = sb2;
                bar2[current] = (short) spaceType;
                clipYs[current] = y;
                if (isDollar) {
                    isDollar = false;
                    mediaOffsets[len] = y - 14;
                    int imageSpace = (actionImages[len].getHeight() + 14) / 14 * 14;
                    y += imageSpace;
                    entryCount += imageSpace / 14 - 1;
                    len++;
                } else {
                    y += 14;
                }
                current++;
                sb2 = "";
                entryCount++;
                if (newline) {
                    newline = false;
                } else {
                    dot = false;
                }
                spaceType = oldSpaceType;
            }
            off++;
        }
        this.scoreCount = current - 1;
    }

    private byte executeScript(int action, int[] script) {
        int num = 0;
        boolean[] ifFlags = new boolean[10];
        for (int i = 0; i < 10; i++) {
            ifFlags[i] = true;
        }
        boolean currentIf = true;
        int ret = 0;

        for (int i = 0; i < script.length; i++) {
            if (script[i] == action) {
                for (; script[i] != -1; i++) {
                    int param = script[i] & 0xfffffff;
                    int index = (script[i] & 0xff00) >> 8;
                    byte value = (byte) (script[i] & 0xff);
                    int opcode;

                    // Conditional blocks: if / else / endif
                    switch (opcode = script[i] & 0xf0000000) {
                    case 0x10000000:
                        ifFlags[num++] = currentIf;
                        if (currentIf) {
                            currentIf = instance.config[index] == value;
                        }
                        break;
                    case 0x20000000:
                        if (ifFlags[num - 1]) {
                            currentIf = !currentIf;
                        }
                        break;
                    case 0x30000000:
                        num--;
                        currentIf = ifFlags[num];
                        break;
                    default:
                        break;
                    }

                    if (currentIf) {
                        switch (opcode) {
                        case 0x80000000:
                            instance.config[index] = value;
                            writeRecord("S", instance.config, 76);
                            break;
                        case 0x90000000:
                            ret = 5;
                            break;
                        case 0xA0000000: {
                            int elem;
                            for (elem = 0; elem < scoreCount && lineIds[elem] != (script[i] & 0xff00000) >> 20; elem++) {
                            }
                            wrapLine(elem, param << 12);
                            dirty |= 0xffff;
                            break;
                        }
                        case 0xB0000000:
                            actionLimit = param;
                            break;
                        case 0xC0000000:
                            active = false;
                            instance.queueState(value);
                            break;
                        case 0xD0000000:
                            instance.stopLoader();
                            break;
                        case 0xF0000000:
                            changeScreen(0, 2);
                            break;
                        case 0x40000000:
                            return (byte) ret;
                        case 0x50000000:
                            instance.config[index] = instance.config[value];
                            break;
                        case 0x70000000: {
                            int target = index | 0x80000000;
                            ret = 1;
                            lastAction = target;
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

    private void setHighlight(byte mark, int line) {
        if (line == -1) {
            int index = this.scoreCount;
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
            skipFlags[line] &= ~0x80;
            dirty |= 0xffff;
            return;
        }
        if (mark == 1) {
            skipFlags[line] |= 0x80;
            dirty |= 0xffff;
            return;
        }
    }

    private void paintLines(Graphics g) {
        g.setColor(0xffffff);
        if (state == 13) {
            // draw images between the text lines
            g.setClip(0, 0, 176, 208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4) - 0 - 0);
            for (int i = 0; i < actionImages.length; i++) {
                int k = mediaOffsets[i] + ey * 14;
                g.drawImage(actionImages[i], 176 - actionImages[i].getWidth() >> 1, k, 0);
            }
        }
        for (int i = 0; i < this.scoreCount; i++) {
            if ((state == 1 || state == 13 || state == 3) && clipYs[i] + ey * 14 < (208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4)
                    - 0 - 0 - 0) / 14 * 14 + (0 + (208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4) - 0 - 0
                    - (208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 0) / 14 * 14) / 2 + 14) - 1
                    && clipYs[i] + ey * 14 >= 0 + (208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4) - 0 - 0
                    - (208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 0) / 14 * 14) / 2 + 14 - 1) {
                String s = lines[i];
                short x = bar2[i];
                instance.drawText(g, s, x, clipYs[i] + ey * 14 - 14, -1, 0, 7, null);
            }
            if (state == 0 || state == 2 || state == 5 || state == 8 || state == 9 || state == 12 || state == 11) {
                String s = lines[i];
                short x = bar2[i];
                if ((skipFlags[i] & 0x80) != 0) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0x10314a);
                    fillStripes(g, 2, ey + clipYs[i] + 0, 172, 14, 2);
                    g.setColor(0xa0314a);
                    fillStripes(g, 2, ey + clipYs[i] + 0, 171, 13, 2);
                }
                instance.drawText(g, s, x, clipYs[i] + ey, -1, 0, 7, null);
            }
        }
        if (state == 4) {
            boolean b = instance.config[84] == 1;
            byte theme = b ? instance.config[62] : instance.config[78];
            boolean b2 = (instance.config[43] & 1 << theme / 3) == 0 && !b;
            drawCentered(g, instance.getString(50 + theme), 104 - (instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1) - 28 - 8 + 14);
            if (b2) {
                drawCentered(g, instance.getString(62), 104 - (instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1) - 28 - 8);
                drawCentered(g, instance.getString(59),
                        104 - (instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1) + instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) + 8);
                drawCentered(g, instance.getString(theme / 3 - 1 + 60),
                        104 - (instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1) + instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) + 8 + 14);
            } else {
                int index;
                if (b) {
                    index = instance.config[67] == 1 ? 46 : 34;
                } else {
                    index = 47;
                }
                drawCentered(g, instance.getString(index), 104 - (instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1) - 28 - 8);
                // best time stored little-endian in the config record
                drawTime(g,
                        (instance.config[4 + (theme << 2) + 0] & 0xff) + ((instance.config[4 + (theme << 2) + 1] & 0xff) << 8)
                        + ((instance.config[4 + (theme << 2) + 2] & 0xff) << 16) + ((instance.config[4 + (theme << 2) + 3] & 0xff) << 24),
                        104 - (instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1) + instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) + 8);
            }
            instance.drawSprite(g, 88 - (instance.getGlyphWidth(((iconBank & ~0xffff) >> 16) + 3) >> 1),
                    104 - (instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1),
                    b2 ? ((iconBank & ~0xffff) >> 16) + 3 + 9 : ((iconBank & ~0xffff) >> 16) + 3 + theme, 0);
            if (!b) {
                instance.drawSprite(g,
                        88 - (instance.getGlyphWidth(((iconBank & ~0xffff) >> 16) + 3) >> 1) - 4
                        - instance.getGlyphWidth(((instance.values & ~0xffff) >> 16) + 0 + 2),
                        (instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1)
                        - (instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 2) >> 1)
                        + (104 - (instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1)), ((instance.values & ~0xffff) >> 16) + 0 + 2, 0);
                instance.drawSprite(g,
                        88 - (instance.getGlyphWidth(((iconBank & ~0xffff) >> 16) + 3) >> 1) + instance.getGlyphWidth(((iconBank & ~0xffff) >> 16) + 3) + 4,
                        (instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1)
                        - (instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 3) >> 1)
                        + (104 - (instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 3) >> 1)), ((instance.values & ~0xffff) >> 16) + 0 + 3, 0);
            }
        }
        if (state == 6) {
            int[] frames = {((iconBank & ~0xffff) >> 16) + 0 + 0, ((iconBank & ~0xffff) >> 16) + 0 + 1, ((iconBank & ~0xffff) >> 16) + 0 + 2};
            int tileWidth = instance.getGlyphHeight(frames[0]) + 5;
            int num = 88 - (delayTicks + 5 + instance.getGlyphWidth(frames[0]) >> 1);
            int spriteY;
            int textY = spriteY = (208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4) - 0 - 0 >> 1)
                    - (instance.getGlyphHeight(((iconBank & ~0xffff) >> 16) + 0 + 0) * 3 + 10 >> 1) + 0 - 6;
            for (int j = 0; j < 3; j++) {
                instance.drawSprite(g, num, spriteY, frames[j], 0);
                spriteY += tileWidth;
            }
            tileWidth -= 14;
            int textX = num + (instance.getGlyphWidth(frames[0]) + 5);
            for (int k = 0; k < this.scoreCount; k++) {
                if (k == this.scoreCount - 1) {
                    textX = 176 - instance.measureWidth(lines[k], -1, 0, 7) >> 1;
                }
                if ((skipFlags[k] & 0x80) != 0) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xa0314a);
                    if (k == this.scoreCount - 1) {
                        fillStripes(g, 2, textY + 0, 172, 13, 2);
                    } else {
                        fillStripes(g, textX - 2, textY + 0, delayTicks + 4, 13, 2);
                    }
                }
                instance.drawText(g, lines[k], textX, textY, -1, 0, 7, null);
                textY += (k & 1) == 0 ? 14 : tileWidth;
            }
        }
    }

    private static void drawCentered(Graphics g, String s, int y) {
        int num = 0 + (176) - instance.measureWidth(s, -1, 0, 7);
        num = num - 0 >> 1;
        instance.drawText(g, s, num, y, -1, 0, 7, null);
    }

    private static void drawTime(Graphics g, int val, int y) {
        int mins = val / 600;
        int secs = val / 10 % 60;
        int tenths = val % 10;
        String data;
        if (val > 0) {
            data = new StringBuffer().append(instance.getString(49)).append(mins < 10 ? "0" : "").append(
                            Integer.toString(mins)).toString();
            String s4 = new StringBuffer().append(secs < 10 ? "0" : "").append(Integer.toString(secs)).toString();
            String s6 = Integer.toString(tenths);
            data = new StringBuffer().append(data).append("'").append(s4).append(",").append(s6).toString();
        } else {
            data = new StringBuffer().append(instance.getString(49)).append("--:--").toString();
        }
        int s7 = instance.measureWidth(data, -1, 0, 7);
        s7 = 176 - s7 >> 1;
        instance.drawText(g, data, s7, y, -1, 0, 7, null);
    }

    private void paintOverlay(Graphics g) {
        if (instance.dirty2) {
            dirty = -1;
            active2 = true;
        }
        if (!active2) {
            return;
        }
        if (pressed) {
            if (instance.dirty2) {
                dirty = 0xffff;
            }
            g.setClip(0, 0, 176, 208);
            if ((dirty & 0x1) == 1) {
                dirty &= ~0x1;
                if (state == 7) {
                    g.drawImage(activeIcon, 0, 0, 0);
                } else if (state == 13) {
                    g.setColor(0x3c);
                    g.fillRect(0, 0, 176, 208);
                } else {
                    g.drawImage(activeIcon, 0, 0, 0);
                }
            }
            if ((dirty & 0x4) == 4) {
                dirty &= ~0x4;
                paintLines(g);
            }
            if ((dirty & 0x2) == 2) {
                dirty &= ~0x2;
                // scroll arrows
                if (state == 1 || state == 13 || state == 3) {
                    if (ey < 0) {
                        instance.drawSprite(g, 89, 208 - (instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 0) + 1),
                                ((instance.values & ~0xffff) >> 16) + 0 + 1, 0);
                    }
                    if (ey > -(entryCount - (208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4) - 0 - 0 - 0) / 14)) {
                        instance.drawSprite(g, 88 - instance.getGlyphWidth(((instance.values & ~0xffff) >> 16) + 0 + 0) - 1,
                                208 - (instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 0) + 1),
                                ((instance.values & ~0xffff) >> 16) + 0 + 0, 0);
                    }
                }
                // soft keys
                if (state != 2 && state != 8 && state != 7) {
                    instance.drawSprite(g, 0, 208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4),
                            ((instance.values & ~0xffff) >> 16) + 0 + 6, 0);
                    int rightKey = ((instance.values & ~0xffff) >> 16) + 0 + 4;
                    instance.drawSprite(g, 176 - instance.getGlyphWidth(((instance.values & ~0xffff) >> 16) + 0 + 4),
                            208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4), rightKey, 0);
                }
            }
        }
        if (!pressed && active2 && !suppressSoftKeys) {
            instance.drawSprite(g, 0, 208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4),
                    ((instance.values & ~0xffff) >> 16) + 0 + 6, 0);
            instance.drawSprite(g, 176 - instance.getGlyphWidth(((instance.values & ~0xffff) >> 16) + 0 + 4),
                    208 - instance.getGlyphHeight(((instance.values & ~0xffff) >> 16) + 0 + 4), ((instance.values & ~0xffff) >> 16) + 0 + 6, 0);
        }
    }

    private static void fillStripes(Graphics g, int x, int y, int w, int h, int stripes) {
        x--;
        w += 2;
        int xpos = x + stripes;
        int wsize = w - (stripes << 1);
        for (int i = 0; i < stripes; i++) {
            g.fillRect(xpos, y, wsize, h);
            h -= 2;
            wsize += 2;
            xpos--;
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

}
