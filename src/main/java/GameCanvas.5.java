import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public final class GameCanvas extends FullCanvas implements Runnable {
   int mode;
   Resources resources = new Resources();
   int[] workBuffer;
   int[] auxBuffer;
   int timer;
   int counter;
   short[] frameTable;
   int offsetX;
   int offsetY;
   int accelerating;
   int[] length4State;
   int driftFactor;
   int driftStep;
   int driftScale;
   int effectFrame;
   int effectFrameAlt;
   int accelerateTicks;
   int[] segments;
   int segmentCount;
   int bestTime;
   int backgroundScroll;
   int trackPos;
   int curve;
   int horizonOffset;
   int[][] trackSlope;
   int[][] trackCurve;
   int[] carInfo;
   int state;
   int[] raceTime;
   int frameMin;
   int trackLength;
   int finishedCars;
   byte alertFlags;
   public static GameCanvas instance = null;
   Random random;
   boolean raceOver;
   int frameSec;
   byte[] settings = new byte[86];
   int inputBits;

   private void updateCarPhysics() {
      int bits = this.inputBits;
      // Pressing both 32 and 64 at once cancels both, so neither adds its steering bits.
      if((bits & 96) == 96) {
         bits &= -97;
      }

      // 32 adds bits 16, 4 and 2, and 64 adds 16, 8 and 2; the player's input is folded into the
      // same bit set that scanObstacles returns for the other cars.
      if((bits & 32) != 0) {
         bits |= 22;
      }

      if((bits & 64) != 0) {
         bits |= 26;
      }

      // In state 3 the player's car is driven by scanObstacles like the others. A lateral offset
      // beyond ±11440 adds bit 8 or 4.
      if(this.state == 3) {
         bits = this.scanObstacles(126);
         if(this.length4State[126] < -11440) {
            bits |= 8;
         }

         if(this.length4State[126] > 11440) {
            bits |= 4;
         }

         if(this.raceOver && this.alertFlags == 2) {
            if(instance.settings[76] != 3) {
               // let the remaining cars drive on until all of them have finished
               while(this.finishedCars < 8) {
                  for(int car = 0; car < 126; car += 18) {
                     this.length4State[car + 12] = this.scanObstacles(car);
                     this.updateCar(car, this.length4State[car + 12]);
                  }

                  this.frameMin += 170;
                  this.raceTime[0] += 170;
                  // raceTime[0] holds tenths in 8.8 fixed point, so 2560 is ten tenths and carries
                  // one second. [2] holds seconds, [3] tens of seconds and [4] minutes. Each
                  // simulated step adds 170/256 of a tenth.
                  if(this.raceTime[0] >= 2560) {
                     this.raceTime[0] -= 2560;
                     this.raceTime[2]++;
                     if(this.raceTime[2] >= 10) {
                        this.raceTime[2] -= 10;
                        this.raceTime[3]++;
                        if(this.raceTime[3] >= 6) {
                           this.raceTime[3] -= 6;
                           this.raceTime[4]++;
                           if(this.raceTime[4] >= 10) {
                              // The clock stops at 9:59.9 instead of rolling into a tenth minute.
                              this.raceTime[0] = 2304;
                              this.raceTime[2] = 9;
                              this.raceTime[3] = 5;
                              this.raceTime[4] = 9;
                           }
                        }
                     }
                  }

                  this.raceTime[1] = this.raceTime[0] >> 8;
               }
            }

            this.state = 6;
            this.startTimer(3000);
            if(instance.settings[76] == 3) {
               if(this.fillLayout(this.length4State[143], true)) {
                  this.state = 5;
               } else {
                  this.state = 6;
               }
            } else if(this.fillLayout(0, false)) {
               this.state = 5;
            } else {
               this.state = 6;
            }

            this.queueState(5);
         }
      }

      int previous = this.length4State[134];
      if((bits & 18) == 0) {
         this.accelerating = 0;
         this.accelerateTicks = 0;
      } else {
         this.accelerating = 1;
         ++this.accelerateTicks;
         // Effects start only after 11 unbroken accelerating ticks above speed 157696, and only
         // when no effect is already running. The coin decides which of the two adjacent frames
         // goes to which slot.
         if(this.accelerateTicks >= 11 && this.length4State[141] > 157696 && this.effectFrame == -1 && this.effectFrameAlt == -1) {
            int coin = this.random.nextInt() & 1;
            this.effectFrame = this.frameTable[(this.carInfo[1] & 4095) + 0] + coin;
            this.effectFrameAlt = this.frameTable[(this.carInfo[1] & 4095) + 0] + (coin ^ 1);
         }
      }

      // While either effect frame is active, acceleration is forced on.
      if(this.effectFrame != -1 || this.effectFrameAlt != -1) {
         bits |= 18;
      }

      int hold = this.length4State[133] & 15;
      if(hold > 0) {
         // The low 4 bits of length4State[133] count down once per tick and keep the upper bits;
         // bit 2 is forced while the count is nonzero. For example, 0x35 becomes 0x34.
         this.length4State[133] = this.length4State[133] & -16 | hold - 1;
         bits |= 2;
      }

      this.updateCar(126, bits);
      if(this.length4State[134] != previous) {
         this.driftFactor += this.driftStep;
         if(this.driftFactor > 320) {
            this.driftFactor = 320;
         }
      }

      int speedDelta = this.length4State[128] - this.length4State[131];
      this.length4State[127] = this.trackSlope[this.trackPos >> 8][0] << 8;
      this.backgroundScroll += speedDelta * 104 >> 8;

      // This only brings values of 512 or more back below 512.
      while(this.backgroundScroll >= 512) {
         this.backgroundScroll -= 512;
      }

      previous = this.curve;
      this.curve = this.trackCurve[this.trackPos >> 8][1];
      this.horizonOffset += previous - this.curve >> 8;
      if(this.state != 3 && previous - this.curve != 0 && this.curve != 0) {
         int push = this.trackCurve[this.trackPos >> 8][0];
         if(push != 0) {
            if(previous - this.curve < 0) {
               push = -push;
            }

            // sideways push in curves, scaled by speed and drift
            push = push * 128 >> 8;
            push = push * (this.length4State[141] * 80 >> 8) >> 8;
            push = push * this.driftFactor >> 8;
            push = push * this.driftScale >> 8;
            this.length4State[126] -= push;
            // The clamp applies only on the side the push moves toward.
            if(previous - this.curve < 0) {
               if(this.length4State[126] < -144128) {
                  this.length4State[126] = -144128;
               }
            } else if(this.length4State[126] > 144128) {
               this.length4State[126] = 144128;
            }
         }
      }

   }
   
   
   private int scanObstacles(int car) {
      int result = 0;
      int lookAhead = 0;
      int ahead = this.length4State[car + 10];
      // The track is a loop, so a negative gap wraps by one lap (trackLength in 8.8).
      int gapAhead = this.length4State[ahead + 2] - this.length4State[car + 2];
      if(gapAhead < 0) {
         gapAhead += this.trackLength << 8;
      }

      int behind = this.length4State[car + 11];
      int gapBehind = this.length4State[car + 2] - this.length4State[behind + 2];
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
         this.bestTime = (-this.length4State[ahead + 0] + this.length4State[car + 0]) * 96 >> 16 & 16777215 | level << 24;
      }

      int targetSpeed = 315392;
      int segment = this.length4State[car + 9];
      int segmentType = (this.segments[segment * 4 + 0] & 15728640) >> 20;
      int segmentCurve = this.segments[segment * 4 + 0] & 255;
      if(this.length4State[car + 2] + 193536 >= this.segments[segment * 4 + 1]) {
         ++segment;
         if(segment >= this.segmentCount) {
            segment -= this.segmentCount;
         }

         segmentType = (this.segments[segment * 4 + 0] & 15728640) >> 20;
         segmentCurve = this.segments[segment * 4 + 0] & 255;
         lookAhead = 1;
      }

      // The threshold shrinks as car grows, so each car starts racing tactics at a different
      // point.
      if(this.length4State[car + 3] > (126 - car) * 20000) {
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
         // frameSec in four.
         if(behind == 126 && gapBehind > 120960 && gapBehind < this.trackLength << 8 >> 1 && (this.frameSec & 3) == 0) {
            result = 2;
         }

         if(ahead == 126) {
            if(this.length4State[141] > 187264) {
               // Directly behind a fast player, the car aims for 245/256 of the player's speed.
               targetSpeed = this.length4State[141] * 245 >> 8;
            } else {
               targetSpeed = 315392;
            }
         } else if(gapAhead < 42840) {
            result |= 2;
         }
      }

      if(gapAhead < 64512 && absInt(this.length4State[ahead + 0] - this.length4State[car + 0]) < 49152) {
         if(this.length4State[ahead + 0] < 0) {
            result |= 8;
         } else {
            result |= 4;
         }

         if(gapAhead < 36288 && ahead == 126) {
            this.length4State[car + 16] = this.length4State[ahead + 16];
         }
      }

      if(gapBehind < 64512 && absInt(this.length4State[behind + 0] - this.length4State[car + 0]) < 49152) {
         if(this.length4State[behind + 0] < this.length4State[car + 0]) {
            result |= 8;
         } else {
            result |= 4;
         }
      }

      if(this.length4State[car + 15] > targetSpeed) {
         result |= 2;
      }

      int hold = this.length4State[car + 7] & 15;
      if(hold > 0) {
         this.length4State[car + 7] = this.length4State[car + 7] & -16 | hold - 1;
         result |= 2;
      }

      if(this.length4State[car + 0] > 72064) {
         this.length4State[car + 0] = 72064;
      }

      if(this.length4State[car + 0] < -72064) {
         this.length4State[car + 0] = -72064;
      }

      return result;
   }
   
   private void computeNeighbours() {
      this.bestTime = Integer.MAX_VALUE;
      if(instance.settings[76] != 0 && instance.settings[76] != 3 && this.state != 0) {
         int savedPos = this.length4State[128];
         // The player is counted 18144 behind its true position while the links are built. The
         // position is restored afterwards.
         this.length4State[128] -= 18144;

         // link every car to the nearest car ahead of it and back
         for(int car = 0; car < 144; car += 18) {
            int nearest = Integer.MAX_VALUE;
            int nearestCar = 0;

            for(int other = 0; other < 144; other += 18) {
               if(other != car) {
                  int gap = this.length4State[other + 2] - this.length4State[car + 2];
                  if(gap < 0) {
                     gap += this.trackLength << 8;
                  }

                  if(nearest > gap) {
                     nearest = gap;
                     nearestCar = other;
                  }
               }
            }

            this.length4State[car + 10] = nearestCar;
            // If several cars share the same nearest car ahead, the last one scanned becomes its
            // behind link.
            this.length4State[nearestCar + 11] = car;
         }

         this.length4State[128] = savedPos;

         int index;
         // All cars are scanned before any moves, so every decision comes from the same positions.
         for(index = 0; index < 126; index += 18) {
            this.length4State[index + 12] = this.scanObstacles(index);
         }

         for(index = 0; index < 126; index += 18) {
            this.updateCar(index, this.length4State[index + 12]);
         }

      }
   }
}
