import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {
    int frameCount;
    SoundPlayer audio = new SoundPlayer();
    int[] sinTable;
    int clipWidth;
    int currentIndex;
    String[] textLines;
    short[] cellRangeEnd;
    short[] cellRangeStart;
    int savedValue;
    int storedValue;
    int tempValue;
    int workValue;
    int[] carState;
    int currentCommand;
    int effect;
    int effectLength;
    int effectDir;
    boolean needsRedraw;
    int finishCar;
    int medalOffsetC;
    int[] segmentTable;
    int segmentCount;
    int activeCount2;
    int[] activeList;
    int boardDepth;
    boolean exhausted;
    int[] eventTable = {1, 2560, 1, 2564, 0, 34816, 0, 34820, 1, 67072, 1, 67076, 0, 99328, 0, 99332, 1, 131584, 1, 131588, 0,
            163840, 0, 163844, 1, 196096, 1, 196100, 0, 228352, 0, 228356, 4, 278528, 2, 278272, 3, 278016};
    boolean forceRedraw;
    int cameraMode;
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
    int spawnDelay;
    int bufOffset;
    int[] dropTimes;
    int fracAccum = 0;
    int hintTimer;
    boolean showHud;
    int beatCounter;
    int trackPos;
    boolean helpShown;
    boolean isTapped;
    boolean isLongPress;
    int pending;
    int gap;
    int bufPos;
    int bestMoves;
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
    int[][] eventBuffer;
    int[] colCounts;
    int bestTimeSlot;
    int gridHeight2;
    int gridDepth2;
    int[][] gridD;
    int[] cellCodes;
    int phase;
    int[] clock;
    int frameMin;
    int trackLength;
    short bonusTimer;
    boolean holding;
    int dialogRow;
    boolean dialogSecond;
    boolean hasSave;
    int bonusTime;
    int[] charWidths = {17, 16, 12, 10, 17, 14, 11, 9, 8, 8, 8, 15, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8};
    public static GameCanvas instance = null;
    boolean active;
    boolean inputReady;
    int frameIndex;
    byte[] configBytes2 = new byte[86];
    int inputBits;
    int eventBits;

    // Runs one step of game logic; returns 2 once quitting has been requested, else 0.
    private byte tick() {
        // In phase 0 nothing runs until inputReady. The first ready tick only sets hasSave and
        // clears inputBits and eventBits, so input gathered before that tick is dropped.
        if (phase == 0) {
            if (!inputReady) {
                return 0;
            }
            if (!hasSave) {
                hasSave = true;
                inputBits = 0;
                eventBits = 0;
                return 0;
            }
        }
        // Once dialogSecond is set, every later tick ends here before any phase logic runs.
        if (dialogSecond) {
            return 2;
        }
        switch (phase) {
            case 0:
            case 1:
            case 2:
            case 3:
                // While holding (set by suspend) the game step is skipped, and only the dialog
                // code below reads eventBits.
                if (!holding) {
                    if ((eventBits & 0x3000000) != 0) {
                        suspend();
                        break;
                    }
                    if (phase != 0) {
                        if (hasSave) {
                            updateCarPhysics();
                            computeNeighbours();
                            // The overlap test runs only while no bonusTimer animation is playing,
                            // and only when configBytes2[76] is 1 or 2.
                            if (bonusTimer == 0 && (instance.configBytes2[76] == 1 || instance.configBytes2[76] == 2)) {
                                int n = carState[126];
                                int n1 = carState[128];
                                int n2 = carState[130];
                                int n3 = carState[131];
                                int n4 = 0;
                                int n5 = 0;
                                // carState holds seven cars of 18 ints each (0..125), with the
                                // player from 126 on. The scan stops at the first car close enough
                                // on fields 0 and 2. bonusTimer becomes 2 if field 4 is more than
                                // 24576 from carState[130], or 1 if field 5 minus 7680 exceeds
                                // carState[131]; otherwise the scan goes on. When n5 reaches 126,
                                // bonusTimer is still 0 and the loop only breaks.
                                while (true) {
                                    if (n5 < 126) {
                                        if (absInt(carState[n5 + 2] - n1) > 7680 || absInt(carState[n5 + 0] - n) > 24576) {
                                            n5 += 18;
                                            continue;
                                        }
                                        if (absInt(carState[n5 + 4] - n2) > 24576) {
                                            bonusTimer = 2;
                                            n4 = n5;
                                        } else {
                                            if (carState[n5 + 5] - 7680 <= n3) {
                                                n5 += 18;
                                                continue;
                                            }
                                            bonusTimer = 1;
                                            n4 = n5;
                                        }
                                    }
                                    if (bonusTimer != 0) {
                                        queueState(4);
                                        // Whichever side has the larger field 3 (carState[129] for
                                        // the player) gets 98560, and the other gets 78848.
                                        if (carState[129] > carState[n4 + 3]) {
                                            carState[142] = 98560;
                                            carState[n4 + 16] = 78848;
                                            break;
                                        }
                                        carState[n4 + 16] = 98560;
                                        carState[142] = 78848;
                                    }
                                    break;
                                }
                            }
                            if (phase > 0) {
                                int n = 0;
                                // finishCar is set only once, on the first tick that carState[126]
                                // passes ±113920. medalOffsetC takes that side's sign, and
                                // carState[142] drops to 192/256 of carState[141]; for example,
                                // 1000 becomes 750.
                                if (finishCar == -1) {
                                    if (carState[126] > 113920) {
                                        finishCar = cellRangeStart[(cellCodes[1] & 0xfff) + 1];
                                        medalOffsetC = 16;
                                        carState[142] = carState[141] * 192 >> 8;
                                    }
                                    if (carState[126] < -113920) {
                                        finishCar = cellRangeStart[(cellCodes[1] & 0xfff) + 1];
                                        medalOffsetC = -16;
                                        carState[142] = carState[141] * 192 >> 8;
                                    }
                                }
                                // Past ±144128 the player is put back to carState[130], pushed
                                // toward the other side through carState[140], and carState[139]
                                // is zeroed.
                                if (carState[126] > 144128) {
                                    n = 1;
                                }
                                if (carState[126] < -144128) {
                                    n = 1;
                                }
                                if (n != 0) {
                                    carState[126] = carState[130];
                                    if (carState[126] > 0) {
                                        carState[140] = -17920;
                                    } else {
                                        carState[140] = 17920;
                                    }
                                    carState[139] = 0;
                                    carState[142] = 59136;
                                    queueState(4);
                                }
                            }
                            if (phase != 3) {
                                // This looks one buffer length ahead (129024 = 504 * 256). If that
                                // point reaches the next segment's start (word 1), the next
                                // segment is used. segmentTable holds 4 ints per segment, and a
                                // single subtraction wraps n only while it stays below 2 *
                                // segmentCount.
                                int n = carState[135];
                                int n1 = segmentTable[n * 4 + 1];
                                if (carState[128] + 129024 >= segmentTable[n * 4 + 1]) {
                                    n++;
                                    if (n >= segmentCount) {
                                        n -= segmentCount;
                                    }
                                }
                                // Only bits 20-23 and the low byte of word 0 count, and an effect
                                // is considered only when this pair changes.
                                int n2 = segmentTable[n * 4 + 0] & 0xf000ff;
                                if (currentCommand != n2) {
                                    currentCommand = n2;
                                    int n3 = (n2 & 0xf00000) >> 20;
                                    int n4 = n2 & 0xff;
                                    int n5 = segmentTable[n * 4 + 1];
                                    n++;
                                    if (n >= segmentCount) {
                                        n -= segmentCount;
                                    }
                                    int n6 = (segmentTable[n * 4 + 0] & 0xf00000) >> 20;
                                    int n7 = segmentTable[n * 4 + 0] & 0xff;
                                    // Low bytes below 60 set no effect. n8 is 0, or 1 for exactly
                                    // 82, or 2 from 104 up. It gains 3 when the following segment
                                    // has a different bits 20-23 value with the same low byte and
                                    // the looked-ahead segment starts within 102400 of the current
                                    // one. That pair also sets needsRedraw, which swallows the
                                    // effect of the next change.
                                    if (n4 >= 60) {
                                        if (needsRedraw) {
                                            needsRedraw = false;
                                        } else {
                                            int n8 = 0;
                                            if (n4 >= 104) {
                                                n8 = 2;
                                            }
                                            if (n4 == 82) {
                                                n8 = 1;
                                            }
                                            if (n3 != n6 && n4 == n7 && n5 - n1 <= 102400) {
                                                n8 += 3;
                                                needsRedraw = true;
                                            }
                                            // A bits 20-23 value of 1 gives effect 9 with
                                            // effectDir 1; any other value gives 8 with effectDir
                                            // 0. n8 sits from bit 12 up.
                                            if (n3 == 1) {
                                                effect = 9 | n8 << 12;
                                                effectLength = 15;
                                                effectDir = 1;
                                            } else {
                                                effect = 8 | n8 << 12;
                                                effectLength = 15;
                                                effectDir = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A new gridD block is loaded only after the previous one has finished
                        // (isLongPress is cleared in the step loop). Each block is 3 ints. Word 0
                        // packs a top byte, bits 20-23, bits 8-19 and a low byte. Words 1 and 2
                        // pick levelConfigs rows, where 255 keeps the current row.
                        if (!isTapped) {
                            isTapped = true;
                            isLongPress = true;
                            int n;
                            // A bits 20-23 value of 3 ends the list and restarts it from block 0,
                            // offset 0.
                            if ((n = (gridD[blockIndex][blockOffset + 0] & 0xf00000) >> 20) == 3) {
                                blockIndex = 0;
                                blockOffset = 0;
                                n = (gridD[blockIndex][blockOffset + 0] & 0xf00000) >> 20;
                            }
                            // The length in bits 8-19 is shortened by the overshoot gap left from
                            // the previous block and by hintTimer. It never drops below 1, which
                            // also keeps the division below from seeing 0.
                            if (gap > -1) {
                                bonus = ((gridD[blockIndex][blockOffset + 0] & 0xfff00) >> 8) - gap - hintTimer;
                            } else {
                                bonus = ((gridD[blockIndex][blockOffset + 0] & 0xfff00) >> 8) - hintTimer;
                            }
                            hintTimer = 0;
                            if (bonus < 1) {
                                bonus = 1;
                            }
                            comboMultiplier = n;
                            // Type 2 keeps the previous noteValue.
                            if (comboMultiplier != 2) {
                                noteValue = gridD[blockIndex][blockOffset + 0] & 0xff;
                            }
                            panValue = 0;
                            maxStreak = 0;
                            // frameDelta keeps the old countTicks as the starting value of the
                            // blend below.
                            frameDelta = countTicks;
                            countTicks = (gridD[blockIndex][blockOffset + 0] & ~0xffffff) >> 24;
                            // sign-extend the top byte
                            if ((countTicks & 0x80) != 0) {
                                countTicks |= 0xffffff00;
                            }
                            // maxStreak runs from 0 to 2^21 over bonus steps; for example, bonus
                            // 64 gives 32768 per step.
                            phaseStep = 2097152 / bonus;
                            int n1 = 1;
                            int n2 = 1;
                            int n3;
                            if (((n3 = gridD[blockIndex][blockOffset + 1]) & 0xff) == 255) {
                                n1 = 0;
                            } else {
                                distanceMap = levelConfigs[n3 & 0xff];
                            }
                            int n4;
                            if (((n4 = gridD[blockIndex][blockOffset + 2]) & 0xff) == 255) {
                                n2 = 0;
                            } else {
                                rightLane = levelConfigs[n4 & 0xff];
                            }
                            // A newly chosen row restarts its schedule at entry 0 with a zero
                            // countdown, so its first entry fires on the first step.
                            if (n1 != 0) {
                                chainLength = 0;
                                countdown1 = 0;
                                comboCount = distanceMap[2];
                            }
                            if (n2 != 0) {
                                index2 = 0;
                                countdown2 = 0;
                                minY = rightLane[2];
                            }
                            // In phase 0 the offset stays put, so the same block is replayed each
                            // time.
                            if (phase >= 1) {
                                blockOffset += 3;
                            }
                            gap = -1;
                        }
                        // While helpShown is set, the position does not advance until the previous
                        // pending count has been used up.
                        if (helpShown && pending == 0) {
                            helpShown = false;
                        }
                        if (!helpShown) {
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
                        int pend = pending;
                        int pend1 = pending;
                        // 129024 is 504 * 256, so trackPos wraps in step with the 504-entry ring
                        // buffers.
                        if (trackPos >= 129024) {
                            trackPos -= 129024;
                        }
                        if (isTapped) {
                            // Pitch moves by 64 per step for types 0 and 1 and holds for type 2.
                            // showHud flips every 25 steps, giving runs of 25 zeros and 25 ones in
                            // column 2.
                            while (pending > 0) {
                                if (comboMultiplier == 0) {
                                    pitch += 64;
                                } else if (comboMultiplier == 1) {
                                    pitch -= 64;
                                }
                                eventBuffer[bufPos][0] = noteValue;
                                eventBuffer[bufPos][1] = pitch;
                                beatCounter++;
                                if (beatCounter == 25) {
                                    beatCounter = 0;
                                    showHud = !showHud;
                                }
                                if (showHud) {
                                    eventBuffer[bufPos][2] = 0;
                                } else {
                                    eventBuffer[bufPos][2] = 1;
                                }
                                bufPos++;
                                if (bufPos >= 504) {
                                    bufPos -= 504;
                                }
                                pending--;
                                bonus--;
                                // Without helpShown, steps past the block's end are still written
                                // until pending is used up, which drives bonus negative. That
                                // overshoot becomes gap and is taken off the next block. If
                                // pending runs out first, isLongPress stays set and the block
                                // resumes on the next tick.
                                if ((!helpShown || bonus > 0) && (pending != 0 || bonus > 0)) {
                                    continue;
                                }
                                isLongPress = false;
                                if (gap < 0) {
                                    gap = -bonus;
                                }
                                bonus = 0;
                                comboMultiplier = 2;
                                break;
                            }
                            // The same steps, starting from the old bufPos, are written to
                            // collisionGrid. Once maxStreak sits at its cap of 2097151, the blend
                            // keeps writing its end value.
                            if (maxStreak < 2097152) {
                                long sumA = 0L;
                                long sumB = 0L;
                                long sumC = 0L;
                                long sumD = 0L;
                                // cosine-eased blend from the previous value to the new one
                                while (pend > 0) {
                                    // The index is maxStreak / 4096 rounded to nearest; for
                                    // example, 6144 gives 2. The cap of 2097151 gives 512, which
                                    // is half of the 1024-entry table past the +256 offset.
                                    int n = maxStreak >> 12;
                                    if ((maxStreak & 0xfff) > 2047) {
                                        n++;
                                    }
                                    int n1 = 65536 - sinTable[n + 256 & 0x3ff] >> 1;
                                    long mix;
                                    int n2 = (int) (absLong((mix = frameDelta * (65536 - n1) + countTicks * n1) + 32768L) >> 16);
                                    if (mix < 0L) {
                                        n2 = -n2;
                                    }
                                    collisionGrid[pos][0] = n2;
                                    collisionGrid[pos][1] = panValue;
                                    // This packs the block position. The read further down
                                    // subtracts 3 because, from phase 1 on, blockOffset has
                                    // already moved past this block.
                                    collisionGrid[pos][2] = blockOffset | blockIndex << 16;
                                    maxStreak += phaseStep;
                                    if (maxStreak >= 2097152) {
                                        maxStreak = 2097151;
                                    }
                                    pend--;
                                    if (++pos >= 504) {
                                        pos -= 504;
                                    }
                                }
                            }
                            // lapRecords is a ring of 50 records of 6 ints (300 in all). Ints 0-2
                            // belong to the left schedule, written at leftSpeed, and ints 3-5 to
                            // the right one, written at centerX. The read cursor skips records
                            // that are 504 or more steps from the current position, and stops at
                            // the write cursor.
                            if (centerY != leftSpeed) {
                                int n;
                                do {
                                    n = 0;
                                    bufOffset = lapRecords[centerY + 2] - (carState[128] + 128 >> 8);
                                    if (bufOffset < 0) {
                                        bufOffset += trackLength;
                                    }
                                    if (bufOffset >= 504) {
                                        centerY += 6;
                                        if (centerY == 300) {
                                            centerY = 0;
                                        }
                                        if (centerY != leftSpeed) {
                                            n = 1;
                                        }
                                    }
                                } while (n != 0);
                            }
                            if (farLane != centerX) {
                                int n;
                                do {
                                    n = 0;
                                    bufOffset = lapRecords[farLane + 5] - (carState[128] + 128 >> 8);
                                    if (bufOffset < 0) {
                                        bufOffset += trackLength;
                                    }
                                    if (bufOffset >= 504) {
                                        farLane += 6;
                                        if (farLane == 300) {
                                            farLane = 0;
                                        }
                                        if (farLane != centerX) {
                                            n = 1;
                                        }
                                    }
                                } while (n != 0);
                            }
                            // On each step both schedules count down. distanceMap and rightLane
                            // hold 4-int entries: code, value, repeat count, delay. The countdown
                            // is tested before it is decremented, so delay d fires every d + 1
                            // steps; for example, delay 3 fires on steps 0, 4 and 8. A code of -1
                            // writes nothing but still uses its delay. The wrap needs the row
                            // length to be a multiple of 4.
                            while (pend1 > 0) {
                                if (countdown1-- == 0) {
                                    if (distanceMap[chainLength + 0] != -1) {
                                        // Bit 11 of the code picks cellCodes[0] or cellCodes[1] as
                                        // the base, and the low 11 bits are the offset into
                                        // cellRangeStart. Bits above 11 are kept in the record.
                                        lapRecords[leftSpeed + 0] = cellRangeStart[((cellCodes[(distanceMap[chainLength] & 0x800) >> 11] & 0xfff) >> 0)
                                                + (distanceMap[chainLength] & 0x7ff)] | distanceMap[chainLength] & ~0x7ff;
                                        lapRecords[leftSpeed + 1] = distanceMap[chainLength + 1];
                                        // Records are stamped with bestMoves, which advances by
                                        // one per step and wraps at trackLength.
                                        lapRecords[leftSpeed + 2] = bestMoves;
                                        leftSpeed += 6;
                                        if (leftSpeed == 300) {
                                            leftSpeed = 0;
                                        }
                                    }
                                    countdown1 = distanceMap[chainLength + 3];
                                    if (--comboCount == 0) {
                                        chainLength += 4;
                                        if (chainLength == distanceMap.length) {
                                            chainLength = 0;
                                        }
                                        comboCount = distanceMap[chainLength + 2];
                                    }
                                }
                                if (countdown2-- == 0) {
                                    if (rightLane[index2 + 0] != -1) {
                                        lapRecords[centerX + 3] = cellRangeStart[((cellCodes[(rightLane[index2] & 0x800) >> 11] & 0xfff) >> 0)
                                                + (rightLane[index2] & 0x7ff)] | rightLane[index2] & ~0x7ff;
                                        lapRecords[centerX + 4] = rightLane[index2 + 1];
                                        lapRecords[centerX + 5] = bestMoves;
                                        centerX += 6;
                                        if (centerX == 300) {
                                            centerX = 0;
                                        }
                                    }
                                    countdown2 = rightLane[index2 + 3];
                                    if (--minY == 0) {
                                        index2 += 4;
                                        if (index2 == rightLane.length) {
                                            index2 = 0;
                                        }
                                        minY = rightLane[index2 + 2];
                                    }
                                }
                                pend1--;
                                bestMoves++;
                                if (bestMoves >= trackLength) {
                                    bestMoves -= trackLength;
                                }
                            }
                        }
                        if (!isLongPress) {
                            isTapped = false;
                        }
                        // The frame is chosen from carState[139] and the type of the block under
                        // the player. Type 1 forces the value above 256, and type 0 below -256.
                        // The magnitude is bucketed by 256 (512 for type 2); for example, 600
                        // falls in bucket 2. The bucket is clamped to 3, kept at least 1 unless
                        // the type is 2, and raised by 4 when the value is positive, giving an
                        // index 0..7 into charWidths. The low bit of frameIndex alternates between
                        // two frames.
                        if (bonusTimer == 0) {
                            int n = 0;
                            int n1 = (trackPos >> 8) + colCounts[0];
                            int n2 = collisionGrid[n1][2] & 0xffffff;
                            int n3 = (gridD[0][n2 - 3 + 0] & 0xf00000) >> 20;
                            int n4 = 256;
                            int n5 = carState[139];
                            if (n3 == 1 && carState[139] <= 256) {
                                n5 = 257;
                            }
                            if (n3 == 0 && carState[139] >= -256) {
                                n5 = -257;
                            }
                            int mag = absInt(n5);
                            int n6 = 0;
                            if (n3 == 2) {
                                n4 = 512;
                            }
                            for (; n6 < 1024 && (mag < n6 || mag > n6 + n4 + 2); n6 += n4) {
                                n++;
                            }
                            if (n >= 4) {
                                n = 3;
                            }
                            if (n3 != 2 && n < 1) {
                                n = 1;
                            }
                            if (n5 > 0) {
                                n += 4;
                            }
                            bestTimeSlot = cellRangeStart[((cellCodes[1] & 0xfff) >> 0) + charWidths[n]] + (frameIndex & 1);
                            gridHeight2 = -1;
                        } else {
                            int n;
                            int n1;
                            int n2;
                            if (bonusTimer == 1) {
                                n = 7;
                                n1 = 6;
                                n2 = cellRangeEnd[(cellCodes[1] & 0xfff) + 7] - cellRangeStart[(cellCodes[1] & 0xfff) + 7] + 1;
                            } else {
                                n = 5;
                                n1 = 4;
                                n2 = cellRangeEnd[(cellCodes[1] & 0xfff) + 5] - cellRangeStart[(cellCodes[1] & 0xfff) + 5] + 1;
                            }
                            // Frames advance whenever bonusTime passes 326 in steps of 256, about
                            // 4 frames every 5 ticks. n2 is the frame count of sequence 7
                            // (bonusTimer 1) or sequence 5. After the last frame, sequence 17 is
                            // shown and bonusTimer returns to 0, which re-enables the overlap
                            // test. A gridHeight2 of -1 means there is no second layer.
                            bonusTime += 256;
                            if (bonusTime > 326) {
                                bonusTime -= 326;
                                gridDepth2++;
                            }
                            if (gridDepth2 == n2) {
                                gridDepth2 = 0;
                                bestTimeSlot = cellRangeStart[((cellCodes[1] & 0xfff) >> 0) + 17];
                                gridHeight2 = -1;
                                bonusTimer = 0;
                            } else {
                                bestTimeSlot = cellRangeStart[((cellCodes[1] & 0xfff) >> 0) + n] + gridDepth2;
                                gridHeight2 = cellRangeStart[((cellCodes[1] & 0xfff) >> 0) + n1] + gridDepth2;
                            }
                        }
                        int n = 0;
                        int n1 = 0;
                        spawnDelay = 0;
                        bufOffset = 0;
                        fxIndex = 0;
                        // For each of the seven cars this computes the distance ahead in whole
                        // steps, where a field 2 of -1 marks an absent car. A car up to 39 steps
                        // behind is kept with its negative distance; the others are kept only if
                        // they fall within 504 ahead after wrapping by trackLength. objectOffsets
                        // keeps 4 ints per shown car and leaves the upper 16 bits of the first int
                        // as they are. dropTimes holds (objectOffsets index, distance) pairs for
                        // sorting.
                        for (int n2 = 0; n2 < 7; n2++) {
                            spawnDelay = carState[n2 * 18 + 2];
                            if (spawnDelay != -1) {
                                bufOffset = spawnDelay - carState[128] >> 8;
                                if (bufOffset > -40 && bufOffset < 0) {
                                    n = 1;
                                    n1 = bufOffset;
                                }
                                if (bufOffset < 0) {
                                    bufOffset += trackLength;
                                }
                                if (n != 0 || bufOffset >= 0 && bufOffset < 504) {
                                    objectOffsets[(fxIndex << 2) + 0] &= ~0xffff;
                                    objectOffsets[(fxIndex << 2) + 0] |= frameIndex & 1;
                                    objectOffsets[(fxIndex << 2) + 1] = carState[n2 * 18 + 0];
                                    if (n == 0) {
                                        objectOffsets[(fxIndex << 2) + 2] = bufOffset;
                                        dropTimes[(fxIndex << 1) + 1] = bufOffset;
                                    } else {
                                        objectOffsets[(fxIndex << 2) + 2] = n1;
                                        dropTimes[(fxIndex << 1) + 1] = n1;
                                    }
                                    dropTimes[(fxIndex << 1) + 0] = fxIndex << 2;
                                    fxIndex++;
                                    n = 0;
                                }
                            }
                        }
                        int n2 = 0;
                        int n3 = 0;
                        // selection sort of the visible objects by distance
                        if (fxIndex != 0) {
                            // The sort is ascending, so the nearest cars come first, including the
                            // negative, behind ones.
                            for (int n4 = 0; n4 < fxIndex; n4++) {
                                int n5 = Integer.MAX_VALUE;
                                for (int n6 = n4; n6 < fxIndex; n6++) {
                                    if (dropTimes[(n6 << 1) + 1] < n5) {
                                        n2 = dropTimes[(n6 << 1) + 0];
                                        n5 = dropTimes[(n6 << 1) + 1];
                                        n3 = n6;
                                    }
                                }
                                int n6 = dropTimes[(n4 << 1) + 0];
                                int n7 = dropTimes[(n4 << 1) + 1];
                                dropTimes[(n3 << 1) + 0] = n6;
                                dropTimes[(n3 << 1) + 1] = n7;
                                dropTimes[(n4 << 1) + 0] = n2;
                                dropTimes[(n4 << 1) + 1] = n5;
                            }
                        }
                        int n4 = 0;
                        int n5 = 0;
                        // eventTable holds (value, position) pairs. Starting at boardDepth, the
                        // loop copies the run of consecutive pairs within the 504 window into
                        // activeList. Until one is found, boardDepth moves past pairs outside the
                        // window. After a full pass without a hit, exhausted stops that search
                        // until an entry comes into view again.
                        int n6 = boardDepth;
                        activeCount2 = 0;
                        int n7;
                        do {
                            n7 = 0;
                            bufOffset = eventTable[(n6 << 1) + 1] - carState[128] >> 8;
                            if (bufOffset < 0) {
                                bufOffset += trackLength;
                            }
                            if (bufOffset >= 0 && bufOffset < 504) {
                                activeList[(activeCount2 << 1) + 0] = eventTable[(n6 << 1) + 0];
                                activeList[(activeCount2 << 1) + 1] = bufOffset;
                                activeCount2++;
                                n7 = 1;
                                n4 = 1;
                                exhausted = false;
                            } else if (n4 == 0 && !exhausted) {
                                boardDepth++;
                                if (boardDepth << 1 >= eventTable.length) {
                                    boardDepth = 0;
                                    exhausted = true;
                                } else {
                                    n7 = 1;
                                }
                            }
                            n6++;
                            if (n6 << 1 >= eventTable.length) {
                                n6 = 0;
                            }
                        } while (n7 != 0);
                        frameMin += 170;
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
                if ((eventBits & 1) != 0) {
                    dialogRow = 0;
                }
                if ((eventBits & 2) != 0) {
                    dialogRow = 1;
                }
                if ((eventBits & 0x3000010) != 0) {
                    if (dialogRow == 0) {
                        resume();
                    }
                    if (dialogRow == 1) {
                        dialogSecond = true;
                        instance.configBytes2[79] = 1;
                    }
                }
                break;
            case 5:
                // Any of bits 0-4 or 24-25 moves on to phase 6 and restarts the timer at 3000.
                if (inputReady && (inputBits & 0x300001f) != 0) {
                    phase = 6;
                    startTimer(3000);
                }
                break;
            case 6:
                if (inputReady) {
                    // When configBytes2[76] is 1 or 3, phase 6 quits straight away with
                    // configBytes2[79] = 2. Otherwise another key press leads to phase 7.
                    if (instance.configBytes2[76] != 3 && instance.configBytes2[76] != 1) {
                        if ((inputBits & 0x300001f) != 0) {
                            phase = 7;
                            startTimer(3000);
                        }
                        break;
                    }
                    instance.configBytes2[3] = (byte) (configBytes2[53] + 1);
                    dialogSecond = true;
                    instance.configBytes2[79] = 2;
                }
                break;
            case 7:
                // This is written on every tick, even before inputReady.
                instance.configBytes2[3] = (byte) (configBytes2[53] + 1);
                if (inputReady) {
                    dialogSecond = true;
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
        cameraMode = 3;
    }

    /**
     * This clears both holding and active. Like suspend, it sets cameraMode 3 and forceRedraw.
     */
    private void resume() {
        holding = false;
        active = false;
        cameraMode = 3;
        forceRedraw = true;
    }

}
