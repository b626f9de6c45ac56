/*
 * Runs one enemy fighter as a state machine on 12-bit fixed-point coordinates. Each frame, onEnter
 * reads the player's distance, advances the current state's timers or movement, and picks the next
 * state, then applies physics and draws. setState does the one-time setup for a state, such as
 * slide velocities, aim points or reinforcement spawns. It assigns this.state before anything
 * else, because getXSpeed and getYSpeed choose their table by state. During the dash state a
 * second sprite, track, is drawn and used for hit tests. An attacker that puts this fighter into
 * states 16-19 is remembered and struck back later by strikeBack.
 */
package main;

public final class Gunship extends Fighter {
    /**
     * Indexed by variant; lookupTableValue also compares health against half of this value to
     * choose a weight column.
     */
    private static final int[] MAX_HEALTH = {0x7530, 20000};
    /**
     * X speed for state 34, and 1.5 times that (x6144>>12) for state 24; all speed tables are
     * scaled by World.speedScale when read.
     */
    private static final int[] JUMP_SPEED_TABLE = {14336, 14336, 14336};
    /**
     * Y speed for states 25 and 34, and 1.5 times that for state 24.
     */
    private static final int[] MAX_SPEED_TABLE = {14336, 14336, 14336};
    /**
     * X speed of the dash states 32 and 33.
     */
    private static final int[] ACCEL_TABLE = {23756, 23756, 23756};
    /**
     * Y speed limit of the dash states 32 and 33.
     */
    private static final int[] TURN_SPEED_TABLE = {9830, 9830, 9830};
    /**
     * Read as [hard][variant][column] by lookupTableValue(1) when state 25 times out and compared
     * with a 0-99 roll. While health is above half, column 0 is 0, so the roll never wins and
     * state 26 follows. Below half, column 1 is 50, so rolls 0-49 choose state 30.
     */
    private static final int[][][] SPAWN_WEIGHTS = {
            {
                    {0, 50},
                    {0, 50},
                    {0, 50}
            },
            {
                    {0, 50},
                    {0, 50},
                    {0, 50}
            }
    };
    /**
     * Read by lookupTableValue(0) only when the roll r is at least 50. Column 0 is 100, so above
     * half health state 34 always follows. Column 1 is 50, which never exceeds such an r, so below
     * half health state 30 follows.
     */
    private static final int[][][] DIRECTION_WEIGHTS = {
            {
                    {100, 50},
                    {100, 50},
                    {100, 50}
            },
            {
                    {100, 50},
                    {100, 50},
                    {100, 50}
            }
    };
    /**
     * Counts frames in which World.enemyCount is zero and resets while any other enemy exists;
     * above 96, idle state 3 moves to state 27, which spawns reinforcements.
     */
    private int idleTicks;
    /**
     * Hits landed during state 32; a dash ending with exactly 3 chooses state 29, which zeroes it.
     */
    private int hitCount;
    /**
     * Length of a state-25 hover, randomly 16-31 frames.
     */
    private int stateTimer;
    /**
     * Cleared at every dash setup and set by onLeave when an attack connects, deciding whether a
     * dash ends or makes another pass.
     */
    private boolean hasHit;
    /**
     * Extra dash passes made; reset in state 30, and at 2 the dash ends in state 31 once
     * bounceTimer frames have elapsed.
     */
    private int strikeCount;
    /**
     * Frame row for track, 14 or 15 depending on the dash's vertical slope.
     */
    private int animBase;
    /**
     * Frame index of track, advanced in updateState and wrapped at the track's frame count.
     */
    private int animFrame;
    /**
     * Second sprite, drawn and hit-tested only in state 32.
     */
    private Sprite track;
    /**
     * Attacker recorded when a hit puts this fighter into states 16-19; strikeBack hits it once
     * and clears it.
     */
    private Fighter heldTarget;
    /**
     * These three tables are indexed [hard][variant] and chosen by state in attackPower.
     */
    private static final int[][] ATTACK_POWER_BASE = new int[][]{{1200, 1200, 1200}, {2500, 2500, 2500}};
    private static final int[][] ATTACK_POWER_MID = new int[][]{{1500, 1500, 1500}, {2200, 2200, 2200}};
    private static final int[][] ATTACK_POWER_IDLE = new int[][]{{1000, 1000, 1000}, {1800, 1800, 1800}};

    /**
     * Builds both the body sprite and track from the same model, then sets health and fullHealth
     * to the variant's maximum and derives the gauge from it.
     */
    public Gunship(AnimatedSprite model, int variant, int x, int y, int z, int facing, int lane) {
        super(12, variant, x, y, z, facing, lane);
        flags |= 33793;
        this.sprite = new Sprite(0, model);
        this.attachment = new SpriteMath(this.position, new Vec3(131072, 131072, 131072));
        this.bounceTimer = 0;
        this.ticks = 0;
        this.idleTicks = 0;
        this.hitCount = 0;
        this.track = new Sprite(0, model);
        this.track.delay = 480;
        this.attackActive = false;
        this.health = MAX_HEALTH[this.variant];
        this.fullHealth = this.health;
        this.healthGauge = World.scaledHealth(this.health);
    }

    public final void onEnter() {
        Fighter enemy;
        // isLeft is -1 when there is no player; otherwise it is the side reported by compareX.
        int isLeft = (enemy = World.findPlayer()) != null ? this.compareX(enemy) : -1;
        int r = World.random(100);
        int dx = 0;
        int dy = 0;
        // Without a player dx and dy stay 0, and the fighter falls back to idle unless it is in
        // state 23 or isActive reports true.
        if (enemy == null) {
            if (this.state != 23 && !this.isActive()) {
                this.setState(3);
            }
        } else {
            dx = this.horizontalDistance(enemy);
            dy = this.verticalDistance(enemy);
        }

        this.attackActive = false;
        // A pending recoverTimer forces idle first, so the countdown in case 3 runs before any new
        // decision.
        if (this.state != 3 && this.recoverTimer > 0) {
            this.setState(3);
        }

        // States up to 5, above 22, and 16-19 are handled here; states 6-15 and 20-22 are driven
        // by runAction with motionSteps.
        if ((this.state <= 5 || this.state > 22 || isAttackState(this.state))) {
            int edgeMargin = 655360;
            int chargeMargin = 491520;
            switch(this.state) {
                case 0:
                    if ((this.flags & 0x8000000) != 0) {
                        this.setState(23);
                    } else {
                        this.setState(3);
                        // setState(3) ran first, so a strike back here uses the default power of
                        // 1000.
                        if (6 == this.elapsed) {
                            this.strikeBack();
                        }
                    }
                    break;
                case 3:
                    // Idle clears attack ids and velocity, counts down recoverTimer, then picks
                    // state 27 after long idling or the hover state 25; with no player it waits 10
                    // frames and retries.
                    this.signature = 0;
                    this.attackId = 0;
                    this.velocity.set(0, 0, 0);
                    if (this.recoverTimer > 0) {
                        --this.recoverTimer;
                    } else if (enemy != null) {
                        if (this.idleTicks > 96) {
                            this.setState(27);
                        } else {
                            this.setState(25);
                        }
                    } else {
                        this.recoverTimer = 10;
                    }
                    break;
                case 4:
                    this.signature = 0;
                    this.attackId = 0;
                    break;
                case 5:
                    if (this.frameEnded) {
                        this.setState(3);
                        // poseTimer 16 keeps the fighter untargetable for a while after this
                        // state.
                        this.poseTimer = 16;
                    }
                    break;
                case 16:
                    // States 16, 17 and 19 strike back on frames 6, 2 and 1; strikeBack does
                    // nothing unless a held target exists.
                    if (6 == this.elapsed) {
                        this.strikeBack();
                    }
                    break;
                case 17:
                    if (2 == this.elapsed) {
                        this.strikeBack();
                    }
                    break;
                case 19:
                    if (1 == this.elapsed) {
                        this.strikeBack();
                    }
                    break;
                case 23:
                    if ((this.flags & 0x8000000) == 0) {
                        this.setState(3);
                    }
                    break;
                case 24:
                    // Steers toward the target point chosen in setState(24) and goes idle once it
                    // is reached.
                    Fighter.steerToTarget(this);
                    if (this.isWithin(0, 0)) {
                        this.setState(3);
                    }
                    break;
                case 25:
                    // Close in x (dx below 450560): a roll of 50 or more with dy below 245760
                    // attacks via state 34 or 30, otherwise state 24 repositions. Far away, the
                    // fighter hovers vertically.
                    if (450560 > dx) {
                        this.setState(245760 > dy && 50 <= r ? (lookupTableValue(0) > r ? 34 : 30) : 24);
                    } else {
                        this.position.y += this.slideY;
                        // Facing is refreshed only on every fourth tick.
                        if ((this.ticks & 3) == 0) {
                            this.facing = this.compareX(enemy);
                        }

                        if (this.bounceTimer > 0) {
                            --this.bounceTimer;
                        } else {
                            this.bounceTimer = World.random(16) + 16;
                            // Each bounce gives slideY full speed in the opposite sign to its
                            // previous value.
                            this.slideY = this.getYSpeed() * (this.slideY < 0 ? 1 : -1);
                        }

                        // After stateTimer frames the hover ends in state 30 or 26; before that,
                        // leaving the stage-edge band switches to state 7.
                        if (this.stateTimer < this.elapsed) {
                            this.setState(lookupTableValue(1) > r ? 30 : 26);
                        } else if (!this.isNearStageEdge()) {
                            this.setState(7);
                        }
                    }
                    break;
                case 26:
                    if (30 < this.elapsed) {
                        this.setState(3);
                    }
                    break;
                case 27:
                    // poseTimer keeps growing here, so isTargetable stays false for the whole
                    // 30-frame pose.
                    ++this.poseTimer;
                    if (30 < this.elapsed) {
                        this.setState(409600 < dx ? 25 : 24);
                    }
                    break;
                case 28:
                case 29:
                    // State 28 waits 30 frames, state 29 waits 60.
                    if ((this.state == 28 ? 30 : 60) < this.elapsed) {
                        this.setState(3);
                    }
                    break;
                case 30:
                    if (this.frameEnded) {
                        this.setState(32);
                    }
                    break;
                case 31:
                    if (this.frameEnded) {
                        this.setState(3);
                    }
                    break;
                case 32:
                    // Each pass ends past an edge line: rightBound-655360 on stage 7, else
                    // leftBound+655360. Moving left it ends once x is more than 655360 left of
                    // that line; moving right, more than 655360 right of it. With leftBound 0, a
                    // rightward pass ends once x exceeds 1310720.
                    this.position.x += this.slideX;
                    this.position.y += this.slideY;
                    if (2 == this.strikeCount && this.bounceTimer < this.elapsed) {
                        this.setState(31);
                    } else if ((this.slideX < 0 ? (edgeMargin < (World.stage == 7 ? World.rightBound - 655360 : World.leftBound + 655360) - this.position.x) : (World.stage == 7 ? World.rightBound - 655360 : World.leftBound + 655360) - this.position.x < -655360)) {
                        // Faces the player using the side read at the start of the frame.
                        this.facing = isLeft;
                        if (this.hasHit) {
                            this.setState(3 == this.hitCount ? 29 : 28);
                        } else {
                            ++this.strikeCount;
                            this.bounceTimer = World.random(30) + 16;
                            // Re-entering state 32 re-aims at the player's current position for
                            // another pass.
                            this.setState(32);
                        }
                    }
                    break;
                case 34:
                    this.position.x += this.slideX;
                    this.position.y += this.slideY;
                    // Debris every third frame and a screen pulse every frame while charging.
                    if (Main.frameCount % 3 == 0) {
                        this.spawnDebris(-20, 0, 0);
                    }

                    World.pulseScreen();
                    if (this.slideX < 0) {
                        // Ends in state 31 past the same edge line by 491520, or after 80 frames.
                        if (chargeMargin < (World.stage == 7 ? World.rightBound - 655360 : World.leftBound + 655360) - this.position.x) {
                            this.setState(31);
                        }
                    } else if ((World.stage == 7 ? World.rightBound - 655360 : World.leftBound + 655360) - this.position.x < -491520) {
                        this.setState(31);
                    }
                    if (80 < this.elapsed) {
                        this.setState(31);
                    }
                    break;
                case 35:
                    if (3 == this.elapsed) {
                        // Shake on frame 3, then three debris bursts per frame until the animation
                        // ends.
                        World.shakeScreen();
                    }

                    if (3 < this.elapsed) {
                        this.spawnDebris(0, 0, 0);
                        this.spawnDebris(-20, 0, 0);
                        this.spawnDebris(20, 0, 0);
                    }

                    if (this.frameEnded) {
                        this.setState(3);
                    }
                    break;
                default:
                    break;
            }
        } else {
            this.runAction(this.state, this.motionSteps);
        }

        this.idleTicks = World.enemyCount > 0 ? 0 : this.idleTicks + 1;
        // Physics and drawing follow the state logic, so moves set above take effect this frame.
        super.updatePhysics();
        this.draw();
    }

    /**
     * Strikes the held target once with the current state's power and clears it; facing flips
     * except in state 16, and state 35 follows.
     */
    private void strikeBack() {
        if (this.heldTarget != null) {
            this.heldTarget.receiveHit(this, 0, 2, this.facing, this.attackPower());
            this.heldTarget = null;
            if (this.state != 16) {
                this.facing ^= 1;
            }
            this.setState(35);
        }

    }

    /**
     * In state 32 hits come from track's sprite test rather than the base check. The target must
     * have no poseTimer, be within 16384 vertically and not be this fighter, and a nonzero
     * signature matching its attackId blocks a repeat hit. other.draw() updates its sprite before
     * the test, and an exception counts as no hit.
     */
    public final boolean canAttack(Fighter other, int kind) {
        switch(this.state) {
            case 32:
                if (other.poseTimer <= 0 && this.verticalDistance(other) <= 16384 && this != other) {
                    if (this.signature != 0 && this.signature == other.attackId) {
                        return false;
                    } else {
                        boolean collided = false;
                        Sprite ownTrack = this.track;
                        Sprite otherSprite = other.sprite;
                        other.draw();

                        try {
                            collided = ownTrack.hitTest(otherSprite, 1, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return collided;
                    }
                }
                return false;
            default:
                return super.canAttack(other, kind);
        }
    }

    /**
     * Chooses a table by state, using row 1 on difficulty 2, then adds 100 on that difficulty;
     * other states return 1000 with no bonus. Example: variant 0 charging in state 34 on
     * difficulty 2 gives 2500 + 100 = 2600.
     */
    private int attackPower() {
        int hard = 2 == World.difficulty ? 1 : 0;
        int power;
        switch(this.state) {
            case 16:
            case 17:
            case 19:
            case 35:
                power = ATTACK_POWER_IDLE[hard][this.variant];
                break;
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            default:
                return 1000;
            case 32:
            case 33:
                power = ATTACK_POWER_MID[hard][this.variant];
                break;
            case 34:
                power = ATTACK_POWER_BASE[hard][this.variant];
        }

        return power + (2 == World.difficulty ? 100 : 0);
    }

    /**
     * hasHit is set by any hit, but hitCount counts only hits made during the dash.
     */
    public final void onLeave() {
        if (this.tryRangedAttack(this.attackPower(), 0)) {
            this.hasHit = true;
            if (this.state == 32) {
                ++this.hitCount;
            }
        }

    }

    /**
     * startAction returns the reaction state; 16-19 remembers the attacker for strikeBack, and
     * zero or less leaves the state unchanged.
     */
    public final void receiveHit(Fighter attacker, int attackId, int hitType, int direction, int damage) {
        int nextState = this.startAction(attacker, attackId, hitType, direction, damage);
        if (isAttackState(nextState)) {
            this.heldTarget = attacker;
        }

        if (nextState > 0) {
            this.setState(nextState);
        }

    }

    /**
     * subState 2 makes setState(15) bounce back and play frame 10.
     */
    public final void onDefeat() {
        if (this.isActionOver()) {
            this.subState = 2;
            this.setState(15);
        }

    }

    public final void onTick() {
        Renderer.add(this.sprite);
        switch(this.state) {
            case 32:
                // Falls through to the empty default, so only state 32 adds track.
                Renderer.add(this.track);
            default:
        }
    }

    public final void onRelease() {
        // Disposes the fighter first, then drops the track reference.
        this.dispose();
        if (this.track != null) {
            this.track = null;
        }

    }

    public final boolean isTargetable() {
        // Untargetable while poseTimer is positive or waiting is set; state 15 counts only with
        // subState 1.
        if (this.poseTimer <= 0 && !this.waiting) {
            boolean targetable = false;
            switch(this.state) {
                case 3:
                case 4:
                case 24:
                case 25:
                case 26:
                case 30:
                case 31:
                    targetable = true;
                    break;
                case 15:
                    targetable = this.subState == 1;
            }

            return targetable;
        } else {
            return false;
        }
    }

    public final void updateState() {
        super.updateState();
        if (this.track != null) {
            // Bit 8 of track's flags follows stunTimer, so the track shows the same stun as the
            // body.
            if (this.stunTimer > 0) {
                this.track.flags |= 8;
            } else {
                this.track.flags &= -9;
            }

            ++this.animFrame;
            if (this.animFrame >= this.track.getFrameCount()) {
                this.animFrame = 0;
            }
        }

    }

    protected final void draw() {
        super.draw();
        // Draws track after the body, using the row and frame kept by setState and updateState.
        super.drawSprite(this.track, this.animBase, this.animFrame);
    }

    public final void setState(int state) {
        Fighter enemy = World.findPlayer();
        int isLeft = 0;
        World.random(100);
        // Assigned first so getXSpeed and getYSpeed below read the new state.
        this.state = state;
        this.clearPosition();
        if (enemy != null) {
            this.horizontalDistance(enemy);
            this.verticalDistance(enemy);
            isLeft = this.compareX(enemy);
        }
        // Screen-side test point: left of it means the left part of the stage.
        int centerX = World.leftBound + 655360;

        switch(this.state) {
            case 3:
            case 4:
                this.playFrame(0);
                break;
            case 5:
                this.resetVelocityAndPlay(9);
                break;
            case 7:
                Fighter.trackPlayer(this);
                this.playFrame(0);
                break;
            case 12:
            case 13:
                this.resetVelocityAndPlay(6);
                break;
            case 14:
                this.stunTimer = 32;
                this.resetVelocityAndPlay(8);
                break;
            case 15:
                switch(this.subState) {
                    case 2:
                        this.bounceBack();
                        this.playFrame(10);
                        break;
                    default:
                        this.facing = this.side;
                        this.resetVelocityAndPlay(5);
                }
                break;
            case 16:
                this.resetVelocityAndPlay(17);
                break;
            case 17:
                this.subState = 9;
                this.resetVelocityAndPlay(11);
                break;
            case 18:
                this.recoil();
                this.playFrame(12);
                break;
            case 19:
                this.resetVelocityAndPlay(12);
                break;
            case 20:
                this.resetVelocityAndPlay(5);
                break;
            case 23:
                this.playFrame(1);
                break;
            case 24:
                // Flies to the far side: leftBound + 270<<12 when left of centerX, else leftBound
                // + 50<<12, and to the floor when its y is below the player's y, else the ceiling.
                this.poseTimer = 10;
                this.slideX = this.getXSpeed();
                this.slideY = this.getYSpeed();
                this.target.xPos = World.leftBound + ((this.position.x < centerX ? 270 : 50) << 12);
                this.target.yPos = this.position.y < enemy.position.y ? this.getFloorY() : this.getCeilingY();
                this.playFrame(0);
                break;
            case 25:
                // Both hover timers are random from 16 to 31, and the first vertical direction is
                // random.
                this.stateTimer = World.random(16) + 16;
                this.bounceTimer = World.random(16) + 16;
                this.slideY = this.getYSpeed() * (World.random(2) == 0 ? 1 : -1);
                this.playFrame(0);
                break;
            case 26:
            case 27:
                // Call in reinforcements beside the screen edge, then settle like states 28/29
                int edgeX = World.stage == 7 ? World.rightBound - 655360 : World.leftBound + 655360;
                // Target total is 1 on stage 7, else 3 on difficulty 2 or 2, less enemies already
                // present; zero or negative spawns none. Example: difficulty 2, stage 3, one
                // enemy, so 2 are spawned.
                int spawnCount = (World.stage == 7 ? 1 : 2 == World.difficulty ? 3 : 2) - World.enemyCount;
                for(int n = 0; n < spawnCount; ++n) {
                    int spawnX = edgeX;
                    // Each spawn sits 737280 either side of the edge line, with y from the floor
                    // to 99<<12 beyond it.
                    int spawnY = this.getFloorY() + (World.random(100) << 12);
                    spawnX += 737280 * (World.random(2) == 0 ? 1 : -1);
                    if (World.stage != 7) {
                        // Half the time kind 10, otherwise 12 or 14 equally; stage 7 uses 30, 32
                        // and 34 the same way.
                        int kind = World.random(2) == 0 ? 10 : (World.random(2) == 0 ? 12 : 14);
                        World.spawn(kind, spawnX, spawnY, 0, 1, 0, 0);
                    } else {
                        int kind = World.random(2) == 0 ? 30 : (World.random(2) == 0 ? 32 : 34);
                        World.spawn(kind, spawnX, spawnY, 0, 1, 0, 0);
                    }
                }
            case 28:
            case 29:
                // Only the long rest after three hits resets hitCount.
                if (this.state == 29) {
                    this.hitCount = 0;
                }

                this.velocity.set(0, 0, 0);
                this.playFrame(2);
                break;
            case 30:
                // Wind-up for a new dash sequence, so the pass count starts over.
                this.strikeCount = 0;
                this.velocity.set(0, 0, 0);
                this.playFrame(3);
                break;
            case 31:
                this.playFrame(19);
                break;
            case 32:
            case 33:
                this.hasHit = false;
                this.facing = this.compareX(enemy);
                this.target.xPos = enemy.position.x;
                // Aims at the player so x and y arrive together: steps is (|dx|<<12)/xSpeed, at
                // least 1, and slideY is (dy<<12)/steps. Example: dx 409600, dy 102400, xSpeed
                // 23756 give steps 70623 and slideY 5939, below the 9830 limit.
                this.slideX = this.getXSpeed() * (isLeft == 0 ? 1 : -1);
                int steps = Math.max(1, (int)(((long)Math.abs(enemy.position.x - this.position.x) << 12) / this.getXSpeed()));
                this.slideY = (int)(((long)(enemy.position.y - this.position.y) << 12) / steps);
                // Vertical speed is capped at the table value, 12288 higher on difficulty 2.
                if (this.getYSpeed() + (2 == World.difficulty ? 12288 : 0) < Math.abs(this.slideY)) {
                    this.slideY = this.getYSpeed() * (this.slideY < 0 ? -1 : 1);
                }

                this.animFrame = 0;
                // Steeper downward slopes (slideY above 4096) use track row 15.
                this.animBase = 4096 < this.slideY ? 15 : 14;
                // State 33 becomes 32, so onEnter, canAttack and onTick handle both alike.
                this.state = 32;
                this.track.setFrame(this.animFrame);
                this.track.setFlip(this.facing == 0 ? 0 : 65536);
                this.track.setFrameIndex(this.frame);
                this.grabCode = 2;
                this.playFrame(4);
                break;
            case 34:
                // Charges toward centerX, but only at a player that is not disabled and lies on
                // the side it is heading; otherwise it repositions through state 24.
                this.slideX = this.getXSpeed() * (this.position.x < centerX ? 1 : -1);
                if (!enemy.isDisabled() && (this.slideX >= 0 || isLeft != 0) && (this.slideX <= 0 || isLeft == 0)) {
                    this.slideX = this.slideX == 0 ? this.getXSpeed() * (this.position.x < centerX ? 1 : -1) : this.slideX;
                    this.slideY = enemy.position.y - this.position.y;
                    if (this.slideY != 0) {
                        // Scales the y gap by how many slideX steps the x gap takes, with the
                        // divisor held at 1 or more, then caps it at the state's Y speed.
                        this.slideY = (int)(((long)this.slideY << 12) / Math.max(1, ((long)enemy.position.x - (long)this.position.x << 12) / (long)this.slideX));
                    }

                    if (this.getYSpeed() < Math.abs(this.slideY)) {
                        this.slideY = this.getYSpeed() * (this.slideY >= 0 ? 1 : -1);
                    }

                    this.facing = this.slideX < 0 ? 1 : 0;
                    this.grabCode = 2;
                    this.playFrame(18);
                } else {
                    this.setState(24);
                }
                break;
            case 35:
                this.grabCode = 2;
                this.playFrame(13);
        }

    }

    /**
     * Only states 24, 32, 33 and 34 move horizontally; others get 0. The result is scaled by
     * speedScale/4096, so 2048 halves it; state 24 of variant 0 gives 14336*6144>>12 = 21504 at
     * full scale.
     */
    private int getXSpeed() {
        int speed = 0;
        switch(this.state) {
            case 24:
                speed = JUMP_SPEED_TABLE[this.variant] * 6144 >> 12;
                break;
            case 32:
            case 33:
                speed = ACCEL_TABLE[this.variant];
                break;
            case 34:
                speed = JUMP_SPEED_TABLE[this.variant];
                break;
            default:
                break;
        }

        if (4096 != World.speedScale) {
            speed = (int)((long)speed * World.speedScale >> 12);
        }

        return speed;
    }

    /**
     * Only states 24, 25, 32, 33 and 34 have a vertical speed; state 24 gets 1.5 times the table
     * value, the others get it unchanged.
     */
    private int getYSpeed() {
        int speed = 0;
        switch(this.state) {
            case 24:
                speed = MAX_SPEED_TABLE[this.variant] * 6144 >> 12;
                break;
            case 25:
            case 34:
                speed = MAX_SPEED_TABLE[this.variant];
                break;
            case 32:
            case 33:
                speed = TURN_SPEED_TABLE[this.variant];
                break;
            default:
                break;
        }

        if (4096 != World.speedScale) {
            speed = (int)((long)speed * World.speedScale >> 12);
        }

        return speed;
    }

    /**
     * True for states 16 to 19 inclusive.
     */
    private static boolean isAttackState(int state) {
        boolean result = false;
        if (16 <= state && state <= 19) {
            result = true;
        }

        return result;
    }

    /**
     * Nonzero only in state 25: table 0 reads DIRECTION_WEIGHTS, any other value reads
     * SPAWN_WEIGHTS. Column 0 applies while health exceeds half the variant maximum; variant 1 at
     * 8000 health is below its half of 10000, so it uses column 1.
     */
    private int lookupTableValue(int table) {
        int value = 0;
        int hard = 2 == World.difficulty ? 1 : 0;
        int column = MAX_HEALTH[this.variant] / 2 < this.health ? 0 : 1;

        switch(this.state) {
            case 25:
                value = table == 0 ? DIRECTION_WEIGHTS[hard][this.variant][column] : SPAWN_WEIGHTS[hard][this.variant][column];
                break;
            default:
                break;
        }
        return value;
    }
}
