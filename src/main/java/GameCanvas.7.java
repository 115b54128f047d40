import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the race in phases 0..4, the total time screen in phase 5 and the
 * result tables in phases 6 and 7.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    int mode;
    int subMode;
    SoundPlayer soundPlayer = new SoundPlayer();
    int[] sinTable;
    int[] workBuffer;
    int cursor;
    int timer;
    int frameCount;
    int step;
    short[] cellRangeEnd;
    short[] cellRangeStart;
    short[] frameWidths;
    short[] frameHeights;
    short[] frameOffsetX;
    short[] frameOffsetY;
    Image[] images;
    int selection;
    int[] nameIds = {0, 1, 2, 3, 4, 5, 6, 7};
    int[] raceResults;
    byte[] points;
    Image bottomBanner;
    Image bottomImage;
    Image topBarImage;
    int bottomBarHeight;
    int topBarHeight;
    int indicatorFrame;
    int[] carState;
    int effect;
    int effectLength;
    int effectDir;
    int leftAnimFrame;
    int rightAnimFrame;
    int leftAnimTimer;
    int rightAnimTimer;
    int centerAnimFrame;
    int centerAnimOffset;
    int lineObjectCount;
    int[] lineObjects;
    /**
     * Left and right extents for line types 0..4 in 16.16 units, read as type << 1.
     */
    int[] lineObjectExtents = {-86016, -45056, 45056, 86016, -131072, -130048, 131072, 132096, -131072, 131072};
    int[] hudCache;
    boolean forceRedraw;
    int dirtyFlags;
    int racePosition;
    int progressMarker;
    int[] roadsideObjects;
    int leftHead;
    int rightHead;
    int leftTail;
    int rightTail;
    int[] spriteData;
    int visibleSpriteCount;
    int[] visibleSprites;
    int carScaleCount;
    int objectScaleCount;
    Image roadImage;
    Image nearBackdrop;
    int backdropWidth;
    Image farBackdrop;
    int viewBottom;
    int groundColor;
    int skyColor;
    int scaleStep;
    int[] stripeOffsets;
    int trackPos;
    int cameraAngle;
    int cameraShift;
    int nearBackdropY;
    int farBackdropY;
    int scrollScale;
    int[][] segmentHeights;
    int[][] segments;
    int[] scaleTable;
    int[] rowDepths;
    int[] curveTable;
    int[][] projected;
    int playerFrame;
    int playerOverlayFrame;
    byte[] objectScaleThresholds;
    byte[] carScaleThresholds;
    int[] cellCodes;
    int stripeX = 0;
    int stripeRow = 0;
    int stripeWidth = 0;
    int fontId;
    int phase;
    int countdownFrame;
    int countdownLength;
    int countdownStep;
    int[] lapClock;
    int[] lastLapClock;
    int[] totalClock;
    String nameText;
    String namePrefix;
    int trackLength;
    Image backgroundImage;
    byte finishStep;
    boolean showName;
    boolean paused;
    int dialogRow;
    boolean confirmDialog;
    boolean ready;
    boolean stateQueued;
    boolean showLastLap;
    String dialogLine1;
    String dialogLine2;
    String dialogLine3;
    int dialogWidth1;
    int dialogWidth2;
    int dialogWidth3;
    /**
     * Frame offsets for 3 scale levels of 8 view sectors. An entry of 8 adds the scale level
     * instead.
     */
    int[] carFrameOffsets = {17, 16, 12, 10, 17, 14, 11, 9, 8, 8, 8, 15, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8};
    int iconCell;
    public static GameCanvas instance = null;
    volatile boolean fullRepaint;
    boolean tick;
    /**
     * Known uses are index 0, 53..60 for ranks, 76 for the race mode and 85 for the lap count.
     */
    byte[] settings = new byte[86];

    private void drawScreen(Graphics graphics) {
        // Nothing is drawn until ready is set.
        if (!ready) {
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        setClip2(0, 0, 176, 208);
        switch (phase) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // While paused, the road and HUD keep the last frame and only the dialog is drawn,
                // unless fullRepaint is set.
                if (!paused || fullRepaint) {
                    // The road is clipped to the band between the top and bottom bars.
                    graphics.setClip(0, topBarHeight, 176, 208 - bottomBarHeight - topBarHeight);
                    setClip2(0, topBarHeight, 176, 208 - bottomBarHeight - topBarHeight);
                    int row = 47;
                    int firstRow = 0;
                    int stripeRows = 0;
                    int carScaleLevel = carScaleCount - 1;
                    int objectScaleLevel = objectScaleCount - 1;
                    int heightFrac = 0;
                    int lastHeight = 0;
                    int scaleIndex = 0;
                    // Scales the player's lateral position, held in carState[126], to screen
                    // units. For example, 65536 gives 71.
                    int playerOffset = carState[126] * 71 >> 16;
                    int leftX = 0;
                    int rightX = 0;
                    int midX = 0;
                    int trackSegment = trackPos >> 8;
                    int lineIndex = 0;
                    int lineTop = 0;
                    int lineBottom = 0;
                    int spriteIndex = 0;
                    int spriteFrame = 0;
                    int projRow = 0;
                    int segmentWidth = 0;
                    int roadX = 0;
                    int roadY = 0;
                    int roadDepth = 0;
                    int curveAccum = 0;
                    int curveShift = 0;
                    int scaleFixed = 128;
                    int farSegment;
                    // The track is a ring of 504 segments. A single subtraction wraps correctly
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
                    int screenY = viewBottom - (segmentHeights[farSegment][0] - segmentHeights[nearSegment][0] + 48);
                    // The near backdrop's bottom 12 pixels sit 12 pixels below the far backdrop's
                    // bottom. carState[127] in whole pixels shifts both vertically.
                    nearBackdropY = viewBottom - 48 - (nearBackdrop.getHeight() - 12) + (carState[127] >> 8);
                    farBackdropY = viewBottom - 48 - farBackdrop.getHeight() + (carState[127] >> 8);
                    int cameraPan;
                    int backdropOffset;
                    // -((backdropWidth >> 1) - 88) centres the backdrop on the screen. For
                    // example, a width of 352 gives -88. Camera shift pans at half rate, and the
                    // player's offset moves it by the nearest row's scale.
                    int backdropX = (backdropOffset = (cameraPan = -cameraShift * 128 >> 8)
                            + (-((backdropWidth >> 1) - 88) + (-playerOffset * scaleTable[0] >> 8)))
                            - (backdropOffset * scrollScale >> 16) * 176;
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
                    int cameraAngle = this.cameraAngle;
                    // project the centre line of each visible road row
                    for (; projRow <= 47; projRow++) {
                        int segment;
                        if ((segment = trackSegment + rowDepths[projRow]) >= 504) {
                            segment -= 504;
                        }
                        int angle;
                        // Segment angles are stored with 8 fractional bits. Shifting by 8 turns
                        // the angle difference into a table index.
                        int angleDelta = (angle = segments[segment][1]) - cameraAngle >> 8;
                        int prevWidth = segmentWidth;
                        segmentWidth = segments[segment][0];
                        projected[projRow][1] = segments[segment][1];
                        // The 0x3ff mask wraps the index into a 1024-entry table. Offsets of 256
                        // and 512 are a quarter and a half of that table, so forward and lateral
                        // are the same curve read a quarter turn apart.
                        int forward = sinTable[angleDelta + 256 + 256 & 0x3ff] >> 8;
                        int lateral = sinTable[angleDelta + 256 & 0x3ff] >> 8;
                        int curve = curveTable[abs(lateral)];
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
                    int spriteCursor = visibleSpriteCount - 1;
                    int lineCursor = lineObjectCount - 1;
                    int leftEnd;
                    // roadsideObjects is a ring of 300 ints holding 50 entries of 6. Slots 0..2
                    // are the left object (frame, side offset, depth) and slots 3..5 are the right
                    // object. Head and tail minus 6 point at the last entry written.
                    if ((leftEnd = leftTail - 6) < 0) {
                        leftEnd += 300;
                    }
                    int rightEnd;
                    if ((rightEnd = rightTail - 6) < 0) {
                        rightEnd += 300;
                    }
                    int leftCursor;
                    if ((leftCursor = leftHead - 6) < 0) {
                        leftCursor += 300;
                    }
                    int rightCursor;
                    if ((rightCursor = rightHead - 6) < 0) {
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
                        int stripe = segments[rowSegment][2];
                        int rowX = projected[row][0] - 55 + (-playerOffset * scaleTable[scaleIndex] + 128 >> 8);
                        // heightFrac carries the height change in 16.16 fixed point. A positive
                        // part draws one line per whole pixel plus one. A negative part moves
                        // screenY up (rounded to nearest) without drawing and keeps the fraction
                        // for the next row.
                        if ((heightFrac += segmentHeights[rowSegment][0] - segmentHeights[prevSegment][0] << 16) >= 0
                                && screenY >= 0) {
                            for (; heightFrac >= 65536; heightFrac -= 65536) {
                                // Clipping to one pixel line selects a single row of roadImage.
                                // Its vertical offset comes from the segment's stripe entry and
                                // the current scale index.
                                graphics.setClip(0, screenY, 176, 1);
                                graphics.drawImage(roadImage, rowX, screenY - stripeOffsets[stripe] - scaleIndex, 0);
                                screenY++;
                            }
                            graphics.setClip(0, screenY, 176, 1);
                            graphics.drawImage(roadImage, rowX, screenY - stripeOffsets[stripe] - scaleIndex, 0);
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
                        if ((leftDepth = roadsideObjects[leftCursor + 2] - (carState[128] + 128 >> 8)) < 0) {
                            leftDepth += trackLength;
                        }
                        // Entries are walked backwards from the head. Every object at least as
                        // deep as the nearer row is drawn now, so deeper objects always come out
                        // first and nearer rows paint over them. The ring must therefore be
                        // ordered by depth.
                        while (leftEnd != leftCursor && leftDepth >= rowDepths[prevRow]) {
                            int leftObject = roadsideObjects[leftCursor + 0];
                            int bestDistance = Integer.MAX_VALUE;
                            // Only k = 0 is tried, so nearestOffset ends as 0 here. The scale then
                            // comes straight from scaleFixed.
                            for (int k = 0; k < 1; k++) {
                                if (row - k >= 0) {
                                    int distance = abs(rowDepths[row - k] - leftDepth);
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
                                drawFrame(graphics,
                                        143 + rowX + -1 * (roadsideObjects[leftCursor + 1] * 71 * scaleTable[leftScale] >> 16),
                                        rowY + nearestOffset, (leftObject & 0x7ff) + objectScaleLevel, null);
                            }
                            leftCursor -= 6;
                            if (leftCursor < 0) {
                                leftCursor += 300;
                            }
                            if ((leftDepth = roadsideObjects[leftCursor + 2] - (carState[128] + 128 >> 8)) < 0) {
                                leftDepth += trackLength;
                            }
                        }
                        int rightDepth;
                        if ((rightDepth = roadsideObjects[rightCursor + 5] - (carState[128] + 128 >> 8)) < 0) {
                            rightDepth += trackLength;
                        }
                        while (rightEnd != rightCursor && rightDepth >= rowDepths[prevRow]) {
                            int rightObject = roadsideObjects[rightCursor + 3];
                            int bestDistance = Integer.MAX_VALUE;
                            for (int k = 0; k < 1; k++) {
                                if (row - k >= 0) {
                                    int distance = abs(rowDepths[row - k] - rightDepth);
                                    if (bestDistance > distance) {
                                        bestDistance = distance;
                                        nearestOffset = k;
                                    }
                                }
                            }
                            int rightScale = scaleFixed + nearestOffset * scaleStep + 128 >> 8;
                            if (rowY + nearestOffset < viewBottom) {
                                drawFrame(graphics,
                                        143 + rowX + 1 * (roadsideObjects[rightCursor + 4] * 71 * scaleTable[rightScale] >> 16),
                                        rowY + nearestOffset, (rightObject & 0x7ff) + objectScaleLevel, null);
                            }
                            rightCursor -= 6;
                            if (rightCursor < 0) {
                                rightCursor += 300;
                            }
                            if ((rightDepth = roadsideObjects[rightCursor + 5] - (carState[128] + 128 >> 8)) < 0) {
                                rightDepth += trackLength;
                            }
                        }
                        // lineObjects holds (type, depth) pairs. They are consumed from the last
                        // pair down, so they must be sorted by rising depth, the same rule as
                        // visibleSprites.
                        for (; lineCursor >= 0 && lineObjects[(lineCursor << 1) + 1] >= rowDepths[prevRow]; lineCursor--) {
                            int lineType = lineObjects[(lineCursor << 1) + 0];
                            int bestDistance = Integer.MAX_VALUE;
                            for (int k = 0; k < 1; k++) {
                                if (row - k >= 0) {
                                    int distance = abs(rowDepths[row - k] - lineObjects[(lineCursor << 1) + 1]);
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
                        for (; spriteCursor >= 0 && ((spriteDepth = visibleSprites[(spriteCursor << 1) + 1]) >= rowDepths[prevRow]
                                || (spriteDepth = visibleSprites[(spriteCursor << 1) + 1]) < 0 && row <= 1); spriteCursor--) {
                            int spriteX = spriteData[visibleSprites[(spriteCursor << 1) + 0] + 1];
                            int scaleLevel = carScaleLevel;
                            int frame;
                            if (carScaleLevel < 2) {
                                // pick the view angle of the car from its side distance to the player
                                int sector = 0;
                                int dx;
                                int distance = abs(dx = spriteX - carState[126]);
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
                                frame = cellRangeStart[((cellCodes[2] & 0xfff) >> 0) + carFrameOffsets[frameSlot]];
                                // An offset of 8 means the sector shares the base frame, and the
                                // scale level picks the size instead.
                                if (carFrameOffsets[frameSlot] == 8) {
                                    frame += scaleLevel - 1;
                                }
                            } else {
                                frame = cellRangeStart[((cellCodes[2] & 0xfff) >> 0) + 8] + scaleLevel - 1;
                            }
                            int lift = 0;
                            int spriteScale;
                            if (spriteDepth < 0) {
                                nearestOffset = 0;
                                // A car nearer than row 0 is pushed down by half its negative
                                // depth and drawn that many scale steps larger. For example, depth
                                // -6 gives 3 pixels lower and scaleIndex + 3.
                                lift = abs(spriteDepth) >> 1;
                                spriteScale = scaleIndex + (abs(spriteDepth) >> 1);
                            } else {
                                int bestDistance = Integer.MAX_VALUE;
                                for (int k = 0; k < 1; k++) {
                                    if (row - k >= 0) {
                                        int distance = abs(rowDepths[row - k] - spriteDepth);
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
                                drawFrame(graphics, 143 + rowX + ((spriteX >> 8) * 71 * scaleTable[spriteScale] >> 16),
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
                        if ((byte) row < carScaleThresholds[carScaleCount - 1 - carScaleLevel] && --carScaleLevel < 0) {
                            carScaleLevel = 0;
                        }
                        if ((byte) row < objectScaleThresholds[objectScaleCount - 1 - objectScaleLevel]
                                && --objectScaleLevel < 0) {
                            objectScaleLevel = 0;
                        }
                    }
                    graphics.setClip(0, 0, 176, 208);
                    setClip2(0, 0, 176, 208);
                    // Bit 2 marks the top bar and bit 1 the bottom banner. Each bit is cleared
                    // once its image is drawn.
                    if ((dirtyFlags & 2) != 0 || forceRedraw) {
                        graphics.drawImage(topBarImage, 0, 0, 0);
                        dirtyFlags &= ~2;
                    }
                    if ((dirtyFlags & 1) != 0 || forceRedraw) {
                        graphics.drawImage(bottomBanner, 0, 208 - bottomBarHeight + bottomImage.getHeight(), 0);
                        dirtyFlags &= ~1;
                    }
                    drawFrame(graphics, 88, viewBottom - 4, playerFrame, null);
                    if (playerOverlayFrame != -1) {
                        drawFrame(graphics, 88, viewBottom - 4, playerOverlayFrame, null);
                    }
                    if (leftAnimFrame != -1) {
                        drawFrame(graphics, 72, viewBottom - 4, leftAnimFrame, null);
                        // The timer gains 256 per draw and the frame steps at 384, so the
                        // animation advances 2 frames every 3 draws. It ends at -1 after the last
                        // cell in the range.
                        leftAnimTimer += 256;
                        if (leftAnimTimer >= 384) {
                            leftAnimTimer -= 384;
                            leftAnimFrame++;
                            if (leftAnimFrame > cellRangeEnd[(cellCodes[1] & 0xfff) + 0]) {
                                leftAnimFrame = -1;
                            }
                        }
                    }
                    if (rightAnimFrame != -1) {
                        drawFrame(graphics, 104, viewBottom - 4, rightAnimFrame, null);
                        rightAnimTimer += 256;
                        if (rightAnimTimer >= 384) {
                            rightAnimTimer -= 384;
                            rightAnimFrame++;
                            if (rightAnimFrame > cellRangeEnd[(cellCodes[1] & 0xfff) + 0]) {
                                rightAnimFrame = -1;
                            }
                        }
                    }
                    if (centerAnimFrame != -1) {
                        drawFrame(graphics, 88 + centerAnimOffset, viewBottom - 4, centerAnimFrame, null);
                        centerAnimFrame++;
                        if (centerAnimFrame > cellRangeEnd[(cellCodes[1] & 0xfff) + 1]) {
                            centerAnimFrame = -1;
                        }
                    }
                    if (effect != -1) {
                        // effect keeps the cell index in its low 12 bits and a frame step in bits
                        // 12..15. It is drawn for effectLength draws and then cleared to -1.
                        if (effectLength == 0) {
                            effect = -1;
                        } else {
                            int effectX = 59;
                            if (effectDir == 1) {
                                effectX = 117;
                            }
                            drawFrame(graphics, effectX, 62,
                                    cellRangeStart[((cellCodes[0] & 0xfff) >> 0) + (effect & 0xfff)] + ((effect & 0xf000) >> 12),
                                    null);
                            effectLength--;
                        }
                    }
                    // forceRedraw redraws every cached HUD element this frame. It is cleared after
                    // the HUD, before the countdown.
                    if (fullRepaint) {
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
                        drawSprite(graphics, 4, 2, ((cellCodes[0] & ~0xffff) >> 16) + 27 + speedBar, 0);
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
                                    0 + (4 + (3 + (2 + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 27))
                                    + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 52))),
                                    ((cellCodes[0] & ~0xffff) >> 16) + 13 + digit, 0);
                            hudCache[1 + d] = digit;
                        }
                        digitX += 7;
                    }
                    // hudCache[12] is set to 0 right after, so on later frames these labels, and
                    // the ones at 621, draw only when forceRedraw is set.
                    if (hudCache[12] != 0 || forceRedraw) {
                        drawSprite(graphics, 4, 0 + (3 + (2 + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 27))),
                                ((cellCodes[0] & ~0xffff) >> 16) + 52, 0);
                        drawSprite(graphics, 25,
                                0 + (4 + (3 + (2 + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 27))
                                + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 52))),
                                ((cellCodes[0] & ~0xffff) >> 16) + 13 + 11, 0);
                        hudCache[12] = 0;
                    }
                    if (instance.settings[76] != 3 && instance.settings[76] != 0) {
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
                                    0 + (4 + (3 + (2 + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 27))
                                    + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 52))),
                                    ((cellCodes[0] & ~0xffff) >> 16) + 13 + racePosition, 0);
                            drawSprite(graphics, 4 + (168 - getGlyphWidth(((cellCodes[0] & ~0xffff) >> 16) + 53) >> 1),
                                    0 + (3 + (2 + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 27))),
                                    ((cellCodes[0] & ~0xffff) >> 16) + 52 + 1, 0);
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
                            // The last lap clock shows until the next tick, then the running lap
                            // clock returns.
                            if (tick) {
                                showLastLap = false;
                            }
                            int[] digits = lastLapClock;
                            int current = clockIndex;
                            clockIndex = current - 1;
                            digit = digits[current];
                        } else {
                            int[] digits = lapClock;
                            int current = clockIndex;
                            clockIndex = current - 1;
                            digit = digits[current];
                        }
                        if (d == 1) {
                            drawSprite(graphics, clockX,
                                    0 + (4 + (3 + (2 + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 27))
                                    + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 52))),
                                    ((cellCodes[0] & ~0xffff) >> 16) + 13 + 10, 0);
                            clockX += 4;
                        }
                        if (hudCache[4 + d] != digit || forceRedraw) {
                            drawSprite(graphics, clockX,
                                    0 + (4 + (3 + (2 + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 27))
                                    + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 52))),
                                    ((cellCodes[0] & ~0xffff) >> 16) + 13 + digit, 0);
                            hudCache[4 + d] = digit;
                        }
                        clockX += 7;
                    }
                    if (hudCache[12] != 0 || forceRedraw) {
                        drawSprite(graphics, 4 + (176 - getGlyphWidth(((cellCodes[0] & ~0xffff) >> 16) + 54) - 8),
                                0 + (3 + (2 + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 27))),
                                ((cellCodes[0] & ~0xffff) >> 16) + 52 + 2, 0);
                        hudCache[12] = 0;
                    }
                    if (hudCache[8] != carState[134] || forceRedraw) {
                        int lap;
                        if ((lap = carState[134]) > 9) {
                            lap = 9;
                        }
                        byte laps;
                        if ((laps = instance.settings[85]) > 9) {
                            laps = 9;
                        }
                        int shownLap;
                        // Lap and lap count are capped at 9 because each is one glyph. The shown
                        // lap never passes the lap count. For example, carState[134] = 3 with 3
                        // laps shows 3.
                        if ((shownLap = lap + 1) > laps) {
                            shownLap = laps;
                        }
                        drawSprite(graphics, 77, 190, ((cellCodes[0] & ~0xffff) >> 16) + 13 + shownLap, 0);
                        drawSprite(graphics, 84, 194, ((cellCodes[0] & ~0xffff) >> 16) + 13 + 12, 0);
                        drawSprite(graphics, 91, 198, ((cellCodes[0] & ~0xffff) >> 16) + 13 + laps, 0);
                        drawSprite(graphics, 4 + (168 - getGlyphWidth(((cellCodes[0] & ~0xffff) >> 16) + 55) >> 1), 176,
                                ((cellCodes[0] & ~0xffff) >> 16) + 52 + 3, 0);
                        hudCache[8] = carState[134];
                    }
                    if (hudCache[9] != indicatorFrame || forceRedraw) {
                        drawSprite(graphics,
                                4 + (0 + getGlyphWidth(((cellCodes[0] & ~0xffff) >> 16) + 52)
                                - getGlyphWidth(((cellCodes[0] & ~0xffff) >> 16) + 56)),
                                0 + (3 + (2 + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 27))
                                + getGlyphHeight(((cellCodes[0] & ~0xffff) >> 16) + 52) + 1),
                                ((cellCodes[0] & ~0xffff) >> 16) + 52 + 4 + indicatorFrame, 0);
                        hudCache[9] = indicatorFrame;
                    }
                    if (hudCache[10] != progressMarker || forceRedraw) {
                        if (progressMarker != Integer.MAX_VALUE) {
                            graphics.setClip(0, 0, 176, 208);
                            graphics.drawImage(bottomImage, 0, 208 - bottomBarHeight, 0);
                            // low 24 bits hold a signed offset, the top byte the marker frame
                            int offset;
                            // Sign-extends the 24-bit offset. For example, progressMarker =
                            // 0x03FFFFF0 gives offset -16, markerX 60 and glyph 49 + 3.
                            // Integer.MAX_VALUE means no marker.
                            if (((offset = progressMarker & 0xffffff) & 0x800000) != 0) {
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
                                    ((cellCodes[0] & ~0xffff) >> 16) + 49 + (progressMarker >> 24), 0);
                        } else {
                            graphics.setClip(0, 0, 176, 208);
                            graphics.drawImage(bottomImage, 0, 208 - bottomBarHeight, 0);
                        }
                        hudCache[10] = progressMarker;
                    }
                    forceRedraw = false;
                    graphics.setClip(0, 0, 176, 208);
                    setClip2(0, 0, 176, 208);
                    if (phase == 0 && countdownStep < countdownLength) {
                        // Each tick advances the countdown and re-arms the 1-second timer unless
                        // the step is still -1. Clearing stateQueued lets one queueState(2) go out
                        // per step.
                        if (tick) {
                            if (countdownStep > -1) {
                                startTimer(1000);
                            }
                            countdownStep++;
                            stateQueued = false;
                        }
                        drawFrame(graphics, 175, 0 + topBarHeight, countdownFrame + countdownStep, null);
                        // On the last step the race moves to phase 1 and queueState(3) is sent
                        // once.
                        if (countdownStep == countdownLength - 1) {
                            phase = 1;
                            if (!stateQueued) {
                                stateQueued = true;
                                queueState(3);
                                if (instance.settings[0] == 0) {}
                            }
                        } else if (!stateQueued) {
                            stateQueued = true;
                            queueState(2);
                        }
                    }
                    if (showName) {
                        if (tick) {
                            showName = false;
                        }
                        int nameWidth = measureWidth(nameText, 0, fontId, 7);
                        drawText(graphics, new StringBuffer().append(namePrefix).append(nameText).toString(),
                                176 - nameWidth >> 1, topBarHeight + 0, 0, fontId, 7, null);
                    }
                    if (phase == 3) {
                        Object spare = null;
                        String timeText = "";
                        // finishStep 0 arms a 2-second timer. Step 1 shows the finish message
                        // until the tick and then arms 3.5 seconds. From step 2, modes other than
                        // 0 and 3 show the total time.
                        if (finishStep == 0) {
                            startTimer(2000);
                            finishStep++;
                        }
                        String message;
                        if (finishStep == 1) {
                            if (instance.settings[76] == 3) {
                                message = getString(10);
                            } else {
                                message = getString(9);
                            }
                            if (tick) {
                                finishStep++;
                                startTimer(3500);
                            }
                        } else if (instance.settings[76] != 3 && instance.settings[76] != 0) {
                            message = getString(11);
                            int totalIndex = 4;
                            // totalClock is read from index 4 down to 1, with ':' before the 2nd
                            // and 4th digit. For example, 1,2,3,4 gives "1:23:4".
                            for (int d = 0; d < 4; d++) {
                                int[] digits = totalClock;
                                int current = totalIndex;
                                totalIndex = current - 1;
                                int digit = digits[current];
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
                // Both dialog branches return, so nothing after the switch is drawn while paused.
                if (paused) {
                    graphics.setColor(10526912);
                    graphics.fillRect(26, 66, 124, 41);
                    graphics.setColor(5267648);
                    graphics.fillRect(28, 68, 120, 37);
                    if (!confirmDialog) {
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
                    int rowHeight = frameHeights[40] + frameOffsetY[40];
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    String title = getString(24);
                    int titleX = 176 - measureWidth(title, 0, fontId, 7) >> 1;
                    int titleAnchor = 0;
                    drawText(graphics, title, titleX, 69, 0, fontId, 7, null);
                    String subtitle = getString(25);
                    int subtitleX = 176 - measureWidth(subtitle, 0, fontId, 7) >> 1;
                    int subtitleY = 69 + (rowHeight + (rowHeight >> 1));
                    drawText(graphics, subtitle, subtitleX, subtitleY, 0, fontId, 7, null);
                    int clockX = 176 - measureWidth("00:00:0", 0, fontId, 7) >> 1;
                    int clockY = subtitleY + (rowHeight + (rowHeight >> 1));
                    int clockIndex = 4;
                    for (int d = 0; d < 4; d++) {
                        int[] digits = totalClock;
                        int current = clockIndex;
                        clockIndex = current - 1;
                        int digit = digits[current];
                        if (d == 1 || d == 3) {
                            drawText(graphics, ":", clockX, clockY, 0, fontId, 7, null);
                            clockX += 5;
                        }
                        drawText(graphics, Integer.toString(digit), clockX, clockY, 0, fontId, 7, null);
                        clockX += 7;
                    }
                    // The corner icons show only on frames where tick is set.
                    if (tick) {
                        instance.drawSprite(graphics, 0,
                                208 - instance.getGlyphHeight(((instance.iconCell & ~0xffff) >> 16) + 0 + 4),
                                ((fontId & ~0xffff) >> 16) + 6, 0);
                        instance.drawSprite(graphics,
                                176 - instance.getGlyphWidth(((instance.iconCell & ~0xffff) >> 16) + 0 + 4),
                                208 - instance.getGlyphHeight(((instance.iconCell & ~0xffff) >> 16) + 0 + 4),
                                ((fontId & ~0xffff) >> 16) + 6, 0);
                    }
                    return;
                }
            case 6:
            case 7:
                {
                    Object pendingTitle = null;
                    Object pendingRow = null;
                    Object pendingScore = null;
                    int fitting = 1;
                    int rowIndex = 0;
                    int column = 0;
                    int totalWidth = 0;
                    int nameWidth = 0;
                    int columnX = 0;
                    int columnY = 0;
                    int rowY = 0;
                    boolean[] listed = new boolean[8];
                    int bestCar = 0;
                    int bestRow = 0;
                    int headerHeight = frameHeights[40] + frameOffsetY[40];
                    int rowHeight = frameHeights[40] + frameOffsetY[40];
                    int listTop = 0;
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
                                    ? frameWidths[7 + ((shown.charAt(c) & 0xff) - 32)]
                                    + frameOffsetX[7 + ((shown.charAt(c) & 0xff) - 32)]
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
                        if (sampleScore.substring(scoreLength, scoreLength) == "\"") {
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
                    } else if (instance.settings[76] == 3) {
                        longTitle = getString(15);
                        title = getString(12);
                    } else {
                        longTitle = getString(16);
                        title = getString(13);
                    }
                    int titleWidth = 0;
                    for (int c = 0; c < title.length(); c++) {
                        titleWidth += (title.charAt(c) & 0xff) != 32
                                ? frameWidths[7 + ((title.charAt(c) & 0xff) - 32)]
                                + frameOffsetX[7 + ((title.charAt(c) & 0xff) - 32)]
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
                    int leaderTime = raceResults[1];
                    for (int rank = 0; rank < rows; rank++) {
                        String entryName;
                        String entryScore;
                        if (phase == 7) {
                            // highest score not listed yet; car 0 wins ties
                            int bestScore = -1;
                            for (int car = 0; car < 8; car++) {
                                int score;
                                // Scores compare strictly, so among other tied cars the lower
                                // index wins.
                                if ((score = car == 0 ? (points[car] << 8) + 1 : points[car] << 8) > bestScore
                                        && !listed[car]) {
                                    bestScore = score;
                                    bestCar = car;
                                }
                            }
                            listed[bestCar] = true;
                            entryName = Integer.toString(rank + 1) + "   " + getString(nameIds[bestCar]);
                            entryScore = "  "
                                    + (bestScore >> 8 < 10
                                    ? " " + Integer.toString(bestScore >> 8)
                                    : Integer.toString(bestScore >> 8)) + " pts";
                            // settings[53..60] receive each car's 0-based rank.
                            settings[53 + bestCar] = (byte) rank;
                        } else {
                            // raceResults holds (car, time) pairs. Rank 0 holds an absolute time
                            // and later ranks hold gaps to it.
                            entryName = Integer.toString(rank + 1) + "   " + getString(nameIds[raceResults[rank * 2 + 0]]);
                            int time;
                            if (rank != 0) {
                                time = raceResults[rank * 2 + 1] + leaderTime;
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
                            settings[53 + raceResults[rank * 2 + 0]] = (byte) rank;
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
                    if (instance.settings[76] == 2 && phase == 6 && tick) {
                        instance.drawSprite(graphics, 0,
                                208 - instance.getGlyphHeight(((instance.iconCell & ~0xffff) >> 16) + 0 + 4),
                                ((fontId & ~0xffff) >> 16) + 6, 0);
                        instance.drawSprite(graphics,
                                176 - instance.getGlyphWidth(((instance.iconCell & ~0xffff) >> 16) + 0 + 4),
                                208 - instance.getGlyphHeight(((instance.iconCell & ~0xffff) >> 16) + 0 + 4),
                                ((fontId & ~0xffff) >> 16) + 6, 0);
                    }
                    break;
                }
            default:
                break;
        }
    }
}
