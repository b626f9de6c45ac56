/*
 * A Fighter subclass whose behavior is chosen by type: the constructor looks up a behavior kind in
 * stateKinds, starting health in startHealth and an optional attachment offset in stateOffsets.
 * Each onEnter call runs one step of the state machine for that kind, then forces facing to 0,
 * draws, and counts down the hit timer. receiveHit and onDefeat do not act directly; they set the
 * targeted and commanded flags, which the kind machines read on later calls. Kinds finish either
 * through markDead or by setting the sign bit of flags, and onTick stops submitting the sprite
 * once that bit is set.
 */
package main;

public final class Vehicle extends Fighter {
    /**
     * Behavior kind per type, 24 entries; the value selects the branch of onEnter's switch. Kind 0
     * matches no case, so such objects only run the shared tail after the switch.
     */
    private static final int[] stateKinds;
    /**
     * Starting health per type. Types set to 999999 need that much total damage before health
     * reaches 0; the others start between 10 and 1500.
     */
    private static final int[] startHealth;
    /**
     * Per-type attachment offset as three Vec3 components; null rows, which are most types, get no
     * attachment.
     */
    private static final int[][] stateOffsets;
    /**
     * Set by receiveHit; kinds 1 to 3 read it in state 0 to play the hit frame and clear it when
     * they return to idle.
     */
    private boolean targeted;
    /**
     * Set only by onDefeat; kinds 1, 2, 3 and 8 move to their destroyed or final state when they
     * see it.
     */
    private boolean commanded;
    /**
     * Direction passed to the last receiveHit; handleImpact plays frame 2 when it is 0, otherwise
     * its hit frame.
     */
    private int targetSide;
    private int stateKind;
    /**
     * The constructor's damageMod. Values 1 to 10 are spawned as an item by handleImpact; kinds 10
     * and 11 use 0 versus nonzero to pick direction and frame.
     */
    private int variant4;
    /**
     * Fighter spawned by kind 4; held only while it is carried along, and its override, rotation
     * and flag 524288 are restored when it is released.
     */
    private Fighter child;
    /**
     * Call count used by kinds 4, 6 and 11 for their own delays; setState does not reset it.
     */
    private int counter;
    /**
     * Set to 6 by receiveHit and to 0 by setState; each onEnter decrements it, and once it is
     * negative the signature and attackId are set to -1. After a hit the seventh call is the first
     * to clear them (5, 4, 3, 2, 1, 0, then -1).
     */
    private int timer;
    /**
     * Spawn offsets for kind 10, one row per call indexed by bounceTimer; each pair is an x, y
     * offset shifted left by 12 before being added to the position. Row 12 is left null, which is
     * what ends the sequence.
     */
    private static final int[][][] blastRows;

    static {
    	int[] kinds = new int[24];
    	kinds[0]  = 11;
    	kinds[1]  = 10;
    	kinds[2]  = 0;
    	kinds[3]  = 2;
    	kinds[4]  = 3;
    	kinds[5]  = 4;
    	kinds[6]  = 1;
    	kinds[7]  = 5;
    	kinds[8]  = 5;
    	kinds[9]  = 1;
    	kinds[10] = 1;
    	kinds[11] = 1;
    	kinds[12] = 6;
    	kinds[13] = 1;
    	kinds[14] = 2;
    	kinds[15] = 7;
    	kinds[16] = 0;
    	kinds[17] = 0;
    	kinds[18] = 2;
    	kinds[19] = 0;
    	kinds[20] = 6;
    	kinds[21] = 8;
    	kinds[22] = 8;
    	kinds[23] = 0;
    	stateKinds = kinds;
    	int[] limits = new int[]{
    	    999999,
    	    999999,
    	    999999,
    	    100,
    	    1200,
    	    999999,
    	    10,
    	    999999,
    	    999999,
    	    100,
    	    100,
    	    100,
    	    999999,
    	    100,
    	    500,
    	    999999,
    	    999999,
    	    999999,
    	    100,
    	    999999,
    	    999999,
    	    1500,
    	    1500,
    	    999999
    	};
    	startHealth = limits;
    	int[][] offsets = new int[24][];
    	offsets[3] = new int[]{221184, 65536, 131072};
    	offsets[4] = new int[]{131072, 65536, 131072};
    	offsets[6] = new int[]{131072, 65536, 131072};
    	offsets[9] = new int[]{131072, 65536, 131072};
    	offsets[10] = new int[]{131072, 65536, 131072};
    	offsets[11] = new int[]{65536, 65536, 196608};
    	offsets[13] = new int[]{131072, 65536, 131072};
    	offsets[14] = new int[]{221184, 65536, 131072};
    	offsets[16] = new int[]{131072, 65536, 131072};
    	offsets[17] = new int[]{131072, 65536, 131072};
    	offsets[18] = new int[]{131072, 32768, 131072};
    	stateOffsets = offsets;
    	
        // Rows 0 to 10 step the y offset from 33 down to -33 while x spreads out to 107 at y 0 and
        // back in; row 11 is a single spawn at the position itself.
        int[][][] paths = new int[13][][];
        paths[0] = new int[][]{{0, 33}};
        paths[1] = new int[][]{{-25, 33}, {25, 33}};
        paths[2] = new int[][]{{-50, 30}, {50, 30}};
        paths[3] = new int[][]{{-75, 24}, {75, 24}};
        paths[4] = new int[][]{{-95, 12}, {95, 12}};
        paths[5] = new int[][]{{-107, 0}, {107, 0}};
        paths[6] = new int[][]{{-95, -12}, {95, -12}};
        paths[7] = new int[][]{{-75, -25}, {75, -25}};
        paths[8] = new int[][]{{-50, -30}, {50, -30}};
        paths[9] = new int[][]{{-25, -33}, {25, -33}};
        paths[10] = new int[][]{{0, -33}};
        paths[11] = new int[][]{{0, 0}};
        blastRows = paths;
    }

    /**
     * Type indexes all three tables, so it must be 0 to 23. Flags 0x801 are always set, plus
     * 0x40000000 for types 0 and 1. Facing is forced to 0 whatever is passed, and the sprite is
     * placed at y - z and given the frame chosen by playFrame(0).
     */
    public Vehicle(AnimatedSprite sprite, int type, int x, int y, int z, int facing, int laneIndex, int damageMod) {
        super(100, type, x, y, z, facing, laneIndex);
        this.flags |= 0x801;
        if (type == 0 || type == 1) {
            this.flags |= 0x40000000;
        }

        this.sprite = new Sprite(0, sprite);
        if (stateOffsets[type] != null) {
            this.attachment = new SpriteMath(this.position,
                    new Vec3(stateOffsets[type][0],
                             stateOffsets[type][1],
                             stateOffsets[type][2]));
        }

        this.stateKind = stateKinds[type];
        this.facing = 0;
        this.targeted = false;
        this.commanded = false;
        this.health = startHealth[type];
        this.variant4 = damageMod;
        this.timer = 0;
        this.child = null;
        this.frameOverride = 0;
        this.playFrame(0);
        this.sprite.setPosition(x, y - z);
        this.sprite.setFrame(this.getFrame());
    }

    /**
     * Every state change goes through here except kind 11's last step: calls clearPosition, sets
     * grabCode to 2 and zeroes subState, attackId and timer. Because timer becomes 0, the tail of
     * the same onEnter call decrements it to -1 and sets signature and attackId to -1.
     */
    public final void setState(int newState) {
        this.clearPosition();
        this.grabCode = 2;
        this.subState = 0;
        this.attackId = 0;
        this.timer = 0;
        this.state = newState;
    }

    /**
     * Each call runs one step of the state machine for stateKind, then a shared tail. State 0 is
     * the setup or idle state in each kind, and later states wait on frameEnded, elapsed or
     * counters before advancing.
     */
    public final void onEnter() {
        Vehicle self;
        int offset;
        int centerX;
        int centerY;
        int rangeX;
        int rangeY;
        int movingRight;
        int frameIndex;
        Fighter target;
        int triggered;
        int i;
        switch (this.stateKind) {
            // Kind 1: idle until hit, a hit reaction until the animation ends or elapsed passes 5,
            // and destruction with hit frame 3 on commanded; state 2 calls markDead once that
            // animation ends.
            case 1:
                self = this;
                switch (this.state) {
                    case 0:
                        self.subState = 0;
                        self.signature = 0;
                        if (self.targeted) {
                            self.setState(1);
                            self.playFrame(1);
                        } else if (self.commanded) {
                            self.handleImpact(2, 3);
                            self.setState(2);
                        }
                    	break;
                    case 1:
                        if (self.commanded) {
                            self.handleImpact(2, 3);
                            self.setState(2);
                        } else if (self.frameEnded || self.elapsed > 5) {
                            self.setState(0);
                            self.playFrame(0);
                            self.targeted = false;
                        }
                    	break;
                    case 2:
                        if (self.frameEnded) {
                            self.markDead();
                        }
                    	break;
                    default:
                    	break;
                }
                // Runs in every state: z sinks by 131072 per call and is clamped at 0, so an
                // object at 300000 reaches the ground on the third call (168928, 37856, then 0).
                if (self.position.z > 0 && (self.position.z -= 131072) < 0) {
                    self.position.z = 0;
                }
                break;
            // Kind 2 matches kind 1 except that it destroys with hit frame 2 and does not sink.
            case 2:
                self = this;
                switch (this.state) {
                    case 0:
                        self.subState = 0;
                        self.signature = 0;
                        if (self.targeted) {
                            self.setState(1);
                            self.playFrame(1);
                        } else if (self.commanded) {
                            self.handleImpact(2, 2);
                            self.setState(2);
                        }
                    	break;
                    case 1:
                        if (self.commanded) {
                            self.handleImpact(2, 2);
                            self.setState(2);
                        } else if (self.frameEnded || self.elapsed > 5) {
                            self.setState(0);
                            self.playFrame(0);
                            self.targeted = false;
                        }
                    	break;
                    case 2:
                        if (self.frameEnded) {
                            self.markDead();
                        }
                    	break;
                    default:
                    	break;
                }
                break;
            // Kind 3: on commanded, breakApart plays frame 2, adds 3000 to the score and enters
            // state 2; state 2 then settles on frame 3 and stays there, since this kind never
            // marks itself dead. In state 1 a finished hit animation is checked before commanded.
            case 3:
                self = this;
                switch (this.state) {
                    case 0:
                        self.subState = 0;
                        self.signature = 0;
                        if (self.targeted) {
                            self.setState(1);
                            self.playFrame(1);
                        } else if (self.commanded) {
                            self.breakApart();
                        }
                    	break;
                    case 1:
                        if (self.frameEnded) {
                            self.targeted = false;
                            self.setState(0);
                            self.playFrame(0);
                        } else if (self.commanded) {
                            self.breakApart();
                        }
                    	break;
                    case 2:
                        if (self.frameEnded) {
                            self.setState(3);
                            self.playFrame(3);
                        }
                    	break;
                    default:
                    	break;
                }
                break;
            // Kind 4: waits for the camera, spawns a type 10 fighter and carries it along, then
            // ends itself once the fighter reaches laneTop[1], after 33 calls past its own
            // animation, or when it is more than 81920 left of World.leftBound.
            case 4:
                self = this;
                triggered = 0;
                switch (self.state) {
                    case 0:
                        self.subState = 0;
                        self.signature = 0;
                        self.playFrame(0);
                        self.setState(1);
                        self.frameOverride = 7;
                        self.bounceTimer = 0;
                        self.counter = 0;
                    	break;
                    case 1:
                        // Triggers once the camera x is past this object's x minus 262144.
                        if (World.cameraX > self.position.x - 262144) {
                            self.playFrame(1);
                            self.child = (Fighter)World.spawn(10, self.position.x, self.position.y - 24576, 0, 1, 0, 0);
                            // Flag 524288 is set while the fighter is held and cleared with the
                            // mask -524289 when it is released.
                            self.child.flags |= 524288;
                            self.child.poseTimer = 32;
                            self.setState(2);
                        }
                    	break;
                    case 2:
                        if (self.frameEnded) {
                            self.sprite.flags |= 1;
                            // Counts calls only after the animation has ended; the 33rd such call
                            // sets triggered.
                            if (++self.counter > 32) {
                                triggered = 1;
                            }
                        }
                    	break;
                    default:
                    	break;
                }
                // While the held fighter has health and lacks the sign-bit flag, it is pinned to
                // frame override 6 with its timers refreshed each call.
                if (self.child != null && self.child.health > 0 && (self.child.flags & Integer.MIN_VALUE) == 0) {
                    self.child.frameOverride = 6;
                    self.child.frame = 0;
                    self.child.recoverTimer = 6;
                    self.child.poseTimer = 6;
                    // bounceTimer rises by 10 per call and caps at 256; the rotation follows it
                    // but drops to 0 at the cap, e.g. 250 after 25 calls, then 256 and rotation 0
                    // on the 26th.
                    if ((self.bounceTimer += 10) > 256) {
                        self.bounceTimer = 256;
                    }

                    if (self.bounceTimer == 256) {
                        self.child.sprite.rotation = 0;
                    } else {
                        self.child.sprite.rotation = self.bounceTimer;
                    }

                    // Moves the fighter 3235 in y per call until it reaches laneTop[1], which ends
                    // this object.
                    if (self.child.position.y < World.laneTop[1]) {
                        self.child.position.y += 3235;
                    } else {
                        triggered = 1;
                    }
                }

                if (self.position.x < World.leftBound - 81920) {
                    triggered = 1;
                }

                // Ending hands the fighter back: override and rotation reset, held flag cleared
                // and reference dropped before this object's sign bit is set.
                if (triggered != 0) {
                    if (self.child != null) {
                        self.child.frameOverride = 0;
                        self.child.sprite.rotation = 0;
                        self.child.flags &= -524289;
                        self.child = null;
                    }

                    self.flags |= Integer.MIN_VALUE;
                }
                break;
            // Kind 5: only variant 7 ever leaves state 1. It then plays frame 1 and moves left
            // 9102 per call for 33 calls, 300366 in total, before entering state 3, which replays
            // frame 0 every call.
            case 5:
                self = this;
                switch (this.state) {
                    case 0:
                        self.playFrame(0);
                        self.setState(1);
                        self.bounceTimer = 0;
                    	break;
                    case 1:
                        if (self.variant == 7 && self.position.x - 131072 < World.cameraX) {
                            self.playFrame(1);
                            self.setState(2);
                        }
                    	break;
                    case 2:
                        if (++self.bounceTimer > 32) {
                            self.setState(3);
                        }

                        self.position.x -= 9102;
                    	break;
                    case 3:
                        self.playFrame(0);
                    	break;
                    default:
                    	break;
                }
                break;
            // Kind 6: counts calls while the player is near and then damages an area. With no
            // player the whole step is skipped, including the setup in state 0.
            case 6:
                self = this;
                target = World.findPlayer();
                triggered = 0;
                // The area passed to damageArea: variant 20 centres it on the position with ranges
                // 131072 by 24576; others shift it by 16384 and 40960 and widen it to 155648 by
                // 65536. The proximity test below uses the same ranges but measures from the
                // position itself.
                centerX = self.position.x + (self.variant == 20 ? 0 : 16384);
                centerY = self.position.y + (self.variant == 20 ? 0 : 40960);
                rangeX = self.variant == 20 ? 131072 : 155648;
                rangeY = self.variant == 20 ? 24576 : 65536;
                if (target == null) {
                    break;
                }

                // bounceTimer counts every call with the player in range and flag 65536 clear;
                // only state 0 resets it, so variant 20 fires again on the next in-range call
                // after returning to state 1.
                if (self.horizontalDistance(target) <= rangeX && self.verticalDistance(target) <= rangeY && (self.flags & 65536) == 0) {
                    triggered = 1;
                    self.bounceTimer++;
                }

                switch (self.state) {
                    case 0:
                        self.subState = 0;
                        self.signature = 0;
                        self.frameOverride = 5;
                        self.playFrame(0);
                        self.setState(1);
                        self.bounceTimer = 0;
                    	break;
                    case 1:
                        // Variant 20 needs more than 5 counted calls plus the player in range on
                        // this call; it pulses the screen, waits for frame 1 to end, damages for 9
                        // calls in state 5 and rearms.
                        if (self.variant == 20) {
                            if (self.bounceTimer > 5 && triggered != 0) {
                                self.playFrame(1);
                                World.pulseScreen();
                                self.setState(4);
                                self.counter = 0;
                            }
                        } else if (self.bounceTimer > 14) {
                            self.playFrame(1);
                            World.flashScreen();
                            self.setState(2);
                        }
                    	break;
                    case 2:
                        if (self.bounceTimer > 30) {
                            self.playFrame(3);
                            World.flashScreen();
                            self.setState(3);
                        }
                    	break;
                    case 3:
                        // State 3 counts every call regardless of range. When frame 3 finishes,
                        // 5000 is added to the score and frame 2 is played; while frame 2 shows,
                        // the area is damaged each call.
                        ++self.bounceTimer;
                        if (self.frame == 3 && self.frameEnded) {
                            Fighter.addScore(5000);
                            self.playFrame(2);
                        }

                        if (self.frame == 2) {
                            damageArea(centerX, centerY, rangeX, rangeY);
                        }
                    	break;
                    case 4:
                        if (self.frameEnded) {
                            self.setState(5);
                        }
                    	break;
                    // Counter was zeroed on entering state 4, so the area is damaged on 9 calls
                    // before returning to frame 0.
                    case 5:
                        damageArea(centerX, centerY, rangeX, rangeY);
                        if (++self.counter > 8) {
                            self.playFrame(0);
                            self.setState(1);
                        }
                    	break;
                    default:
                    	break;
                }
                break;
            // Kind 7: flag 2 is cleared every call and set instead, with the state machine
            // skipped, whenever state is past 0 and the current screen is 16.
            case 7:
                self = this;
                self.flags &= -3;
                if (self.state > 0 && GameView.gCurrentScreen == 16) {
                    self.flags |= 2;
                    break;
                }

                switch (self.state) {
                    case 0:
                        self.subState = 0;
                        self.signature = 0;
                        self.playFrame(0);
                        self.setState(1);
                        self.bounceTimer = 0;
                        self.frameOverride = 121;
                    	break;
                    case 1:
                        // Counts calls with the player within 491520 horizontally; the 33rd such
                        // call, consecutive or not, starts frame 1, and bounceTimer is then reused
                        // from 0 for the attack timing.
                        if ((target = World.findPlayer()) != null && self.horizontalDistance(target) <= 491520) {
                            if (++self.bounceTimer > 32) {
                                self.playFrame(1);
                                self.setState(2);
                                self.bounceTimer = 0;
                            }
                        }
                    	break;
                    case 2:
                        // The shake and blast fire on exactly the 15th call of state 2; returning
                        // to state 0 repeats the setup and rearms the count.
                        if (++self.bounceTimer == 15) {
                            World.shakeScreen();
                            self.spawnBlast(32, 0, -100);
                        }

                        if (self.frameEnded) {
                            self.playFrame(0);
                            self.setState(0);
                        }
                    	break;
                    default:
                    	break;
                }
                break;
            // Kind 8: triggered by a player within 983040 while its lane is not clear, then waits
            // for onDefeat to play its last frame and ends when that finishes. In every state it
            // pushes nearby grounded actors.
            case 8:
                self = this;
                switch (self.state) {
                    case 0:
                        self.subState = 0;
                        self.signature = 0;
                        self.playFrame(0);
                        self.setState(1);
                        self.bounceTimer = 0;
                        self.frameOverride = 7;
                    	break;
                    case 1:
                        if ((target = World.findPlayer()) != null && self.horizontalDistance(target) <= 983040 && !World.isLaneClear(self.lane)) {
                            self.playFrame(1);
                            self.setState(2);
                            World.shakeTimer = 24;
                            self.bounceTimer = 0;
                        }
                    	break;
                    case 2:
                        if (self.commanded) {
                            self.playFrame(2);
                            self.setState(3);
                        }
                    	break;
                    case 3:
                        if (self.frameEnded) {
                            self.flags |= Integer.MIN_VALUE;
                        }
                    	break;
                    default:
                    	break;
                }

                // Each actor with any of the 1792 flag bits and z at most 0 is moved in x by
                // horizontalPushToLine against the segment from (x - 196608, y + 196608) to (x +
                // 589824, y - 196608).
                for (i = 0; i < World.actors.size(); i++) {
                    if (((target = (Fighter)World.actors.elementAt(i)).flags & 1792) != 0 && target.position.z <= 0) {
                        offset = SpriteMath.horizontalPushToLine(self.position.x - 196608,
                        		                            self.position.y + 196608,
                        		                            self.position.x + 589824,
                        		                            self.position.y - 196608,
                        		                            target.position.x,
                        		                            target.position.y,
                        		                            true);
                        // Actors with a 1536 bit are limited to 32768 either way per call; actors
                        // matching 1792 only through bit 256 get the full offset.
                        if ((target.flags & 1536) != 0) {
                            if (offset > 32768) {
                                offset = 32768;
                            } else if (offset < -32768) {
                                offset = -32768;
                            }
                        }

                        target.position.x += offset;
                    }
                }
                break;
            // Kind 9 plays frame 0 once and ends itself on the call after the animation finishes.
            case 9:
                self = this;
                switch (this.state) {
                    case 0:
                        self.subState = 0;
                        self.signature = 0;
                        self.playFrame(0);
                        self.setState(1);
                    	break;
                    case 1:
                        if (self.frameEnded) {
                            self.setState(2);
                        }
                    	break;
                    case 2:
                        self.flags |= Integer.MIN_VALUE;
                    	break;
                    default:
                    	break;
                }
                break;
            // Kind 10: variant4 0 means moving right with frame 1, otherwise left with frame 0. It
            // starts with z velocity -24576, which gravity of 4096 per call makes more negative,
            // so z only falls; landing shakes the screen and starts the blast rows.
            case 10:
                self = this;
                movingRight = this.variant4 == 0 ? 1 : 0;
                switch (this.state) {
                    case 0:
                        self.subState = 0;
                        self.signature = 0;
                        self.velocity.z = -24576;
                        self.velocity.x = movingRight == 1 ? 8192 : -8192;
                        self.playFrame(movingRight);
                        self.setState(1);
                        // falls through: the fall step also runs on the first tick
                    case 1:
                        // The fall advances only while z is above 0, so an object starting at z 0
                        // lands on its first call; reaching 0 or below clamps z to 0.
                        if (self.position.z > 0) {
                            self.velocity.z -= 4096;
                            self.position.x += self.velocity.x;
                            self.position.z += self.velocity.z;
                            if (self.position.z > 0) {
                                break;
                            }
                        }

                        World.shakeScreen();
                        self.position.z = 0;
                        self.bounceTimer = 0;
                        self.setState(2);
                    	break;
                    case 2:
                        // Spawns one type 106 object per pair in the current row: row 0 gives one
                        // at y + 135168 (33 << 12), row 1 gives two at x - 102400 and x + 102400
                        // (25 << 12).
                        for (offset = 0; offset < blastRows[self.bounceTimer].length; offset++) {
                            World.spawn(106, self.position.x + (blastRows[self.bounceTimer][offset][0] << 12), self.position.y + (blastRows[self.bounceTimer][offset][1] << 12), 0, 0, 0, 0);
                        }

                        // Rows 7 to 11 also flash the screen.
                        if (self.bounceTimer > 6) {
                            World.flashScreen();
                        }

                        // After row 11 the index reaches the null row 12, so state 3 follows 12
                        // calls of spawning.
                        if (blastRows[++self.bounceTimer] == null) {
                            self.setState(3);
                        }
                    	break;
                    case 3:
                        self.flags |= Integer.MIN_VALUE;
                    	break;
                    default:
                    	break;
                }
                break;
            // Kind 11: variant4 picks frame 0 or 1. It starts 1146880 left of the camera, holds
            // for 16 calls, then closes in while puffing, shaking and advancing on elapsed, and
            // ends after its last animation.
            case 11:
                self = this;
                frameIndex = this.variant4 == 0 ? 0 : 1;
                switch (this.state) {
                    case 0:
                        self.subState = 0;
                        self.signature = 0;
                        self.playFrame(frameIndex);
                        self.position.x = World.cameraX - 1146880;
                        if (World.stage == 6) {
                            self.frameOverride = 127;
                        }

                        self.setState(1);
                        self.counter = 0;
                    	break;
                    case 1:
                        // Zeroes frameTick and elapsed on each of the 16 calls, so state 2 starts
                        // with both at 0 as left here.
                        self.frameTick = 0;
                        self.elapsed = 0;
                        if (++self.counter >= 16) {
                            self.setState(2);
                        }
                    	break;
                    case 2:
                        // Closes a quarter of the remaining gap to cameraX per call, truncating
                        // toward zero: a gap of 400000 shrinks to 300000, then 225000.
                        self.position.x += (World.cameraX - self.position.x) / 4;
                        if (self.elapsed <= 12 && self.elapsed >= 6) {
                            self.spawnPuff(64, 0, -8);
                        }

                        if (self.elapsed == 35) {
                            World.shakeScreen();
                        }

                        // The state is advanced directly rather than through setState, so
                        // clearPosition is not called and timer, subState and attackId are kept.
                        if (self.elapsed == 39) {
                            self.state += 1;
                        }
                    	break;
                    case 3:
                        if (self.frameEnded) {
                            self.setState(4);
                        }
                    	break;
                    case 4:
                        self.flags |= Integer.MIN_VALUE;
                    	break;
                    default:
                    	break;
                }
            	break;
            default:
            	break;
        }

        // Shared tail for every kind: facing is forced back to 0 on each call before drawing.
        this.facing = 0;
        this.draw();
        // Timer stays negative between hits, so this reset repeats every call until receiveHit
        // sets it again.
        if (--this.timer < 0) {
            super.signature = -1;
            super.attackId = -1;
        }

        if (GameView.gCurrentScreen == 14 && this.isOffscreen()) {
            this.markDead();
        }

    }

    /**
     * Decides whether a kind 7 blast reaches other: both must lack the sign-bit flag, other must
     * also lack flag 0x08000000, have poseTimer at most 0, lie between minY and maxY inclusive,
     * and not be this object.
     */
    private boolean hasClearShot(Fighter other, int minY, int maxY) {
        if ((other.flags & -2013265920) == 0 && (this.flags & Integer.MIN_VALUE) == 0) {
            if (other.poseTimer <= 0 && other.position.y >= minY && other.position.y <= maxY && this != other) {
                // A nonzero signature equal to other's attackId means other already holds this
                // signature, so it is skipped.
                if (super.signature != 0 && super.signature == other.attackId) {
                    return false;
                } else {
                    Sprite ownSprite = this.sprite;
                    Sprite otherSprite = other.sprite;
                    // Other is drawn first so its sprite reflects its current state before the hit
                    // test; any exception from the test is printed and counts as a miss.
                    other.draw();
                    boolean hit = false;

                    try {
                        hit = ownSprite.hitTest(otherSprite, 1, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return hit;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only kind 7 acts here: every player slot and enemy between y 819200 and laneBottom[5] that
     * passes hasClearShot takes 2500 damage with a spark. setSignature(0) runs before each hit,
     * and the signature read afterwards is what receiveHit is given.
     */
    public final void onLeave() {
        if (this.stateKind == 7) {
            int minY = 819200;
            int maxY = World.laneBottom[5];
            Fighter target;

            for (int i = 0; i < World.players.length; ++i) {
                if ((target = World.players[i]) != null && this.hasClearShot(target, minY, maxY)) {
                    this.setSignature(0);
                    target.receiveHit(this, super.signature, super.grabCode, target.compareX(this), 2500);
                    target.spawnSpark(0, 0, 40);
                }
            }

            for (int i = 0; i < World.enemies.size(); ++i) {
                target = (Fighter) World.enemies.elementAt(i);
                if (this.hasClearShot(target, minY, maxY)) {
                    this.setSignature(0);
                    target.receiveHit(this, super.signature, super.grabCode, target.compareX(this), 2500);
                    target.spawnSpark(0, 0, 40);
                }
            }

        }
    }

    public final void receiveHit(Fighter attacker, int sig, int code, int dir, int dmg) {
        // Kind 8 ignores hits with no attacker.
        if (this.stateKind == 8 && attacker == null) {
            return;
        }

        // Records sig, code and direction for the state machines and the timer, and sets targeted
        // so kinds 1 to 3 react on their next call.
        super.attackId = sig;
        super.subState = code;
        this.targetSide = dir;
        this.timer = 6;
        this.targeted = true;
        // Health is clamped at 0 instead of going negative: 100 hit for 2500 becomes 0.
        if (super.health < dmg) {
            super.health = 0;
        } else {
            super.health -= dmg;
        }
    }

    /**
     * Only raises commanded; the state machines of kinds 1, 2, 3 and 8 act on it during a later
     * onEnter.
     */
    public final void onDefeat() {
        this.commanded = true;
    }

    /**
     * The sprite is submitted only while the sign-bit flag is clear, so ended objects stop being
     * drawn.
     */
    public final void onTick() {
        if ((this.flags & -2147483648) == 0 && this.sprite != null) {
            Renderer.add(this.sprite);
        }
    }

    /**
     * Disposes this object and drops only the reference to the held fighter.
     */
    public final void onRelease() {
        this.dispose();
        if (this.child != null) {
            this.child = null;
        }

    }

    public final boolean isTargetable() {
        return false;
    }

    /**
     * Plays the impact frame, hitFrame unless targetSide is 0 (then frame 2), then reacts by
     * variant: 3 and 6 shake and spawn a blast, 9, 10, 11 and 18 do nothing extra, and all others
     * flash. The first parameter is ignored.
     */
    private void handleImpact(int unused, int hitFrame) {
        this.playFrame(this.targetSide == 0 ? 2 : hitFrame);
        switch (this.variant) {
            case 3:
                World.shakeScreen();
                this.spawnBlast(0, 0, 0);
            	break;
            case 6:
                World.shakeScreen();
                this.spawnBlast(0, 0, 0);
            	break;
            case 9:
            case 10:
            case 11:
            case 18:
            	break;
            case 13:
                World.flashScreen();
            	break;
            default:
            	World.flashScreen();
            	break;
        }

        // variant4 from 1 to 10 spawns that item offset by 12288 in y; 0, negatives and values of
        // 11 or more spawn nothing.
        if (this.variant4 > 0 && this.variant4 < 11) {
            World.spawnItem(this.variant4, this.position.x, this.position.y + 12288, 131072, 3);
        }

    }

    /**
     * Kind 3's destruction: always frame 2, since both frame choices are 2, then state 2 and 3000
     * added to the score.
     */
    private void breakApart() {
        this.handleImpact(2, 2);
        this.setState(2);
        Fighter.addScore(3000);
    }

    /**
     * Calls land on every actor with a 1792 flag bit, z exactly 0, flag 65536 clear and within
     * rangeX and rangeY of (x, y) inclusive; nothing happens while World.frozen is set.
     */
    private static void damageArea(int x, int y, int rangeX, int rangeY) {
        if (!World.frozen) {
            for (int i = 0; i < World.actors.size(); i++) {
                Fighter actor;
                if (((actor = (Fighter)World.actors.elementAt(i)).flags & 1792) != 0
                    && Math.abs(x - actor.position.x) <= rangeX
                    && Math.abs(y - actor.position.y) <= rangeY
                    && actor.position.z == 0
                    && (actor.flags & 65536) == 0) {
                    actor.land();
                }
            }

        }
    }
}
