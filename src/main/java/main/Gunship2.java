/*
 * Drives one gunship enemy as a per-tick state machine. onEnter reads the first player's position,
 * runs the branch for the current state number, applies physics, moves the music track on by
 * health and draws. setState makes each transition and sets that state's slide speeds, target
 * point, timers and frame, which the onEnter branch then reads. getRange and the static tables
 * turn difficulty, variant and half-health into the roll thresholds behind each branch, and
 * attackDamage prices the shot or bomb that state 39 and states 40 to 43 deliver. receiveHit,
 * onDefeat and isTargetable link the ship to the shared combat code.
 */
package main;

/**
 * Gunship -- 무장 비행선.
 */
public final class Gunship2 extends Fighter {

    /**
     * Starting health per variant; it also sets the half-health line (20000 or 10000) that
     * switches getRange and several onEnter branches into their low-health rows.
     */
    private static final int[] maxHealth = { 40000, 20000 };
    private static final int[] diveSpeedX = { 12288, 12288, 12288 };
    private static final int[] swaySpeedY = { 12288, 12288, 12288 };
    private static final int[] attackSpeedX = { 16384, 16384, 16384 };
    private static final int[] attackSpeedY = { 8192, 8192, 4096 };
    /**
     * Speeds are fixed-point and rounded down by integer division: 8192 * 3 / 10 is 2457, and
     * getHorizontalSpeed and getVerticalSpeed scale them again by World.speedScale.
     */
    private static final int[] retreatSpeedY = { 8192 * 3 / 10, 8192 * 3 / 10, 8192 * 3 / 10 };
    private static final int[] climbSpeedX = { 8192, 8192, 8192 };
    private static final int[] climbSpeedY = { 8192 * 3 / 10, 8192 * 3 / 10, 8192 * 8 / 10 };
    private static final int[] dashSpeedX = { 8192 * 24 / 10, 8192 * 24 / 10, 8192 * 24 / 10 };
    private static final int[] dashSpeedY = { 8192 * 11 / 10, 8192 * 11 / 10, 8192 * 11 / 10 };
    private static final int[] approachSpeedX = { 20480, 20480, 20480 };
    private static final int[] approachSpeedY = { 20480 / 2, 20480 / 2, 20480 / 2 };

    // 공격 판정 값 [난이도][체력 절반 이하][공격 횟수]
    private static final int[][][] attackRanges = {
            { { 50 },     { 30, 50, 65 } },
            { { 75 },     { 55, 50, 65 } },
    };

    // 상태 37에서 26번으로 넘어갈 확률 [diff][체력 2% 이하]
    private static final int[][] strafeThresholds = {
            { 50, 50, 75 }, { 23, 50, 75 }
    };

    // 상태 25, 30, 31 판정 값 [diff][half]
    private static final int[][] hoverRanges = {
            { 35, 55, 65 }, { 60, 65, 90 }
    };

    // 상태 39 판정 값 [diff][half]
    private static final int[][] guardRanges = {
            { 50, 50, 50 }, { 50, 50, 50 }
    };

    /**
     * Damage tables are read as [difficulty is 2 ? 1 : 0][variant] by attackDamage.
     */
    private static final int[][] shotDamages = {
            { 700, 700, 700 }, { 700, 700, 700 }
    };
    private static final int[][] bombDamages = {
            { 1500, 1500, 1500 }, { 1500, 1500, 1500 }
    };

    /**
     * Static, so every instance shares the sprite source most recently passed to a constructor;
     * onEnter hands it to each spawned Aircraft.
     */
    private static AnimatedSprite game;
    /**
     * Shots fired since the last entry into states 26 to 28; getRange uses it as the index into
     * the third level of attackRanges.
     */
    private int attackCount;
    /**
     * Recorded when a shot is fired and read by setState(34) to choose the sign of the vertical
     * drift.
     */
    private boolean aboveTarget;
    private int phase;
    /**
     * Cleared when a shot state starts and set again on reaching the approach point or on a hit
     * from the same fighter type; playFrame reads it to swap frames 0 and 2 for 1 and 3.
     */
    private boolean aggressive;

    /**
     * Health, the full-health copy and the gauge all come from maxHealth[variant], so variant must
     * be 0 or 1 here.
     */
    public Gunship2(AnimatedSprite game, int variant, int x, int y, int z, int facing, int lane) {
        super(10, variant, x, y, z, facing, lane);
        flags |= 0x8400 | 0x0001;
        sprite = new Sprite(0, game);
        attachment = new SpriteMath(position, new Vec3(131072, 131072, 131072));
        bounceTimer = 0;
        ticks = 0;
        phase = 0;
        attackActive = false;
        aggressive = true;
        Gunship2.game = game;
        health = maxHealth[variant];
        fullHealth = health;
        healthGauge = World.scaledHealth(health);
    }

    /**
     * Per-tick update: the switch picks the next state, then physics, the music phase and drawing
     * run every tick whatever state was chosen.
     */
    public final void onEnter() {
        int roll = World.random(100);
        Fighter player = World.findPlayer();
        int distX = 0;
        int distY = 0;
        if (player == null) {
            if (!isActive())
                setState(3);
        } else {
            distX = horizontalDistance(player);
            distY = verticalDistance(player);
        }
        attackActive = false;
        // A pending recover timer forces the idle state 3, where it is counted down before any new
        // approach can start.
        if (state != 3 && recoverTimer > 0) {
            setState(3);
        }
        // States 6 to 22 are reaction states handled entirely by runAction.
        if (5 < state && state <= 22) {
            runAction(state, motionSteps);
        } else
            switch (state) {
                default:
                    break;

                case 23: // '\027'
                    if ((flags & 0x8000000) == 0) {
                        setState(3);
                    }
                    break;

                // Without the 0x8000000 flag the ship enters 3 and falls through, so the idle body
                // below runs in this same tick.
                case 0: // '\0'
                    if ((flags & 0x8000000) != 0) {
                        setState(23);
                        break;
                    }
                    setState(3);
                    // fall through

                case 3: // '\003'
                    signature = 0;
                    attackId = 0;
                    velocity.set(0, 0, 0);
                    // When no player exists the timer is reloaded with 10, so the search for a
                    // player repeats after that many idle ticks.
                    if (recoverTimer > 0)
                        recoverTimer--;
                    else if (player != null)
                        setState(24);
                    else
                        recoverTimer = 10;
                    break;

                case 4: // '\004'
                    signature = 0;
                    attackId = 0;
                    break;

                // After the reaction frame ends, a player within 81920 horizontally and 40960
                // vertically draws the close-range state 39; anything else returns to idle.
                case 5: // '\005'
                    if (frameEnded)
                        if (81920 > distX && 40960 > distY)
                            setState(39);
                        else
                            setState(3);
                    break;

                // Steers to the corner point set in setState(24); on reaching it the ship turns
                // aggressive and starts the centre-height approach.
                case 24: // '\030'
                    steerToTarget(this);
                    if (isWithin(0, 0)) {
                        aggressive = true;
                        setState(25);
                    }
                    break;

                // Waits until y matches the centre height from setState(25), then picks the close
                // attack 39 if within 245760 by 20480, or the hover decision state 30.
                case 25: // '\031'
                    steerToTarget(this);
                    if (position.y == target.yPos) {
                        if (245760 > distX && 20480 > distY)
                            setState(39);
                        else
                            setState(30);
                    } else {
                        inputFlags = 7;
                    }
                    break;

                case 26: // '\032'
                case 27: // '\033'
                case 28: // '\034'
                    // The aim point is 614400 to one side of the player and 40960 below the
                    // player's y, the side chosen by compareX.
                    int frontOffset = 30720 * 20;
                    target.xPos = player.position.x + frontOffset * (compareX(player) != 0 ? 1 : -1);
                    target.yPos = player.position.y - 10240 * 4;
                    steerToTarget(this);
                    // Off the stage edge check the run is dropped for 24; otherwise, once within
                    // 40960 of the aim point with the player no higher in y, state 26, 27 or 28
                    // fires as 40, 41 or 42.
                    if (!isNearStageEdge()) {
                        setState(24);
                    } else if (40960 > Math.abs(target.xPos - position.x) && 0xb000 > distY && player.position.y >= position.y)
                        setState(40 + (state - 26));
                    break;

                case 29: // '\035'
                    // The aim point is 327680 to the side and 122880 above the player's y.
                    int sideOffset = 10240 * 32;
                    target.xPos = player.position.x + sideOffset * (compareX(player) != 0 ? 1 : -1);
                    target.yPos = player.position.y + 10240 * 12;
                    steerToTarget(this);
                    // A player within 122880 of the ceiling or floor sends the ship back to 24.
                    if (10240 * 12 > getCeilingY() - player.position.y || 10240 * 12 > player.position.y - getFloorY()) {
                        setState(24);
                    }
                    // The reach check still runs after a fallback to 24, so reaching the point in
                    // that same tick ends in 41.
                    if (isWithin(0, 0))
                        setState(41);
                    break;

                case 30: // '\036'
                    // A close player in x cuts the hover short for the close attack 39.
                    if (245760 > distX) {
                        setState(39);
                        break;
                    }
                    // bounceTimer was set by setState(30) and works here as a delay before
                    // rolling.
                    if (bounceTimer > 0) {
                        bounceTimer--;
                        break;
                    }
                    // One roll is compared to two cumulative ranges; for example on easy at or
                    // below half health, group 0 is 30 and group 1 is 30 + 55 = 85, so a roll of
                    // 40 picks state 36 and 90 picks 31.
                    if (getRange(0) > roll) {
                        if (maxHealth[variant] / 2 < health) {
                            setState(World.random(2) != 0 ? 28 : 26);
                            break;
                        }
                        int pick = World.random(3);
                        // The three-way pick maps 0 to 26, 1 to 27 and 2 to 28.
                        setState(pick != 0 ? 1 != pick ? 28 : 27 : 26);
                        break;
                    }
                    if (getRange(1) > roll)
                        setState(36);
                    else
                        setState(31);
                    break;

                case 31: // '\037'
                    // Faces the player every fourth tick while drifting vertically; each time
                    // bounceTimer runs out the drift reverses and a new timer is set.
                    if ((ticks & 3) == 0)
                        facing = compareX(player);
                    position.y += slideY;
                    if (bounceTimer > 0) {
                        bounceTimer--;
                    } else {
                        bounceTimer = 16 + World.random(16);
                        slideY = getVerticalSpeed() * (slideY < 0 ? 1 : -1);
                    }
                    if (245760 > distX && 40960 > distY)
                        setState(39);
                    // Shift binds looser than %, so this is (elapsed % 16) << 1 == 0, true when
                    // elapsed is a multiple of 16 such as 32.
                    if (elapsed % 16 << 1 == 0) {
                        int chance = roll;
                        Gunship2 ship = this;
                        if (getRange(0) > chance) {
                            // Above half health the roll picks 26 or 42, at or below half it picks
                            // 26, 27 or 42, and group 1 gives state 36.
                            if (maxHealth[ship.variant] / 2 < ship.health) {
                                if (World.random(2) == 0) {
                                    setState(26);
                                    break;
                                } else {
                                    setState(42);
                                    break;
                                }
                            }
                            switch (World.random(3)) {
                                case 0: // '\0'
                                    ship.setState(26);
                                    break;

                                case 1: // '\001'
                                    ship.setState(27);
                                    break;

                                case 2: // '\002'
                                    ship.setState(42);
                                    break;
                            }
                        } else if (ship.getRange(1) > chance)
                            setState(36);
                        // When the roll changed state the branch ends here; otherwise the 80-tick
                        // limit below still applies.
                        if (31 != state) {
                            break;
                        }
                    }
                    if (80 < elapsed)
                        setState(24);
                    break;

                case 32: // ' '
                case 33: // '!'
                case 34: // '"'
                    // The vertical drift speed set by setState for 32 to 34 starts only after 10
                    // ticks.
                    if (10 < elapsed)
                        position.y += slideY;
                    // At or below half health a close, able player (614400 by 40960) triggers the
                    // run-in state 36; otherwise the retreat lasts 48 ticks and ends in idle.
                    if (maxHealth[variant] / 2 > health && !player.isDisabled() && 0x96000 > distX && 10240 * 4 > distY) {
                        setState(36);
                        break;
                    }
                    if (48 < elapsed) {
                        setState(3);
                        break;
                    }
                    inputFlags = 7;
                    break;

                case 35: // '#'
                    steerToTarget(this);
                    if (120 < elapsed)
                        setState(24);
                    inputFlags = 7;
                    break;

                case 36: // '$'
                    // The aim point is 286720 from the player on the ship's own side, at the
                    // player's height.
                    if (position.x < player.position.x)
                        target.xPos = player.position.x - 10240 * 28;
                    else
                        target.xPos = player.position.x + 10240 * 28;

                    target.yPos = player.position.y;
                    steerToTarget(this);
                    if (327680 > distX && 20480 > distY) {
                        setState(39);
                        break;
                    }
                    // The dash holds only while isNearStageEdge holds and bounceTimer is nonzero;
                    // else it returns to idle.
                    if (isNearStageEdge() && bounceTimer != 0)
                        break;
                    setState(3);
                    break;

                case 37: // '%'
                    position.x += slideX;
                    position.y += slideY;
                    // After 30 ticks of drifting a fresh roll and fresh distances decide the next
                    // move.
                    if (30 < elapsed) {
                        Fighter foe = player;
                        Gunship2 ship = this;
                        int chance = World.random(100);
                        int dx = ship.horizontalDistance(foe);
                        int dy = ship.verticalDistance(foe);
                        int hard = 2 != World.difficulty ? 0 : 1;
                        // Here the low row means health at or below 2% of the start value, 800 for
                        // variant 0.
                        int low = maxHealth[ship.variant] / 50 >= ship.health ? 1 : 0;
                        if (409600 > dx && 20480 > dy)
                            ship.setState(36);
                        else if (819200 < dx)
                            ship.setState(37);
                        else if (ship.aggressive) {
                            // Needs 122880 of room from ceiling and floor and 614400 of stage in
                            // front of the player on the side compareX names before the side run
                            // 29 is chosen.
                            if (122880 < getCeilingY() - foe.position.y && 122880 < foe.position.y - getFloorY())
                                if (ship.compareX(foe) != 0) {
                                    if (614400 < World.rightBound - foe.position.x) {
                                        ship.setState(29);
                                        break;
                                    }
                                } else if (614400 < foe.position.x - World.leftBound) {
                                    ship.setState(29);
                                    break;
                                }
                            // Otherwise strafeThresholds gives the chance for the attack run 26,
                            // with 24 as the fallback.
                            if (strafeThresholds[hard][low] > chance)
                                ship.setState(26);
                            else
                                ship.setState(24);
                        }
                    }
                    break;

                case 39: // '\''
                    if (frameEnded)
                        setState(24);
                    break;

                case 40: // '('
                case 41: // ')'
                case 42: // '*'
                case 43: // '+'
                    // At or below half health a close, able player interrupts the shot for the
                    // run-in state 36.
                    if (maxHealth[variant] / 2 > health && !player.isDisabled()) {
                        if (0x96000 > distX && 10240 * 4 > distY) {
                            setState(36);
                            break;
                        }
                    }
                    // The shot is spawned on the fifth tick of the state, and the ship's height
                    // relative to the player is kept for the retreat.
                    if (elapsed - 5 == 0) {
                        attackCount++;
                        aboveTarget = position.y >= player.position.y;
                        int shotIndex = state - 40;
                        // Shot index is state - 40, so 40 to 43 give 0 to 3; damage is priced
                        // while the state is still 40 to 43.
                        World.actors.addElement(new Aircraft(game, this, 18, 18, shotIndex, attackDamage()));
                    }
                    // At or below half health the shot repeats as 40 while attackCount is below 3
                    // and the roll is under getRange(0); otherwise 40 to 43 map to retreats 32 to
                    // 35. In 43 getRange returns 0, so it never repeats.
                    if (frameEnded)
                        if (maxHealth[variant] / 2 > health && attackCount < 3 && getRange(0) > roll)
                            setState(40);
                        else
                            setState(32 + (state - 40));
                    break;
            }
        super.updatePhysics();
        byte stageFlag = World.stage != 7 ? (byte) 0 : 1;
        // The track moves on once per phase as health falls to 20000 and then 10000; stage 7
        // always uses track 2. A variant-1 ship starts at 20000, so phase 1 passes on its second
        // tick.
        if (phase == 0) {
            World.setTrack(stageFlag != 0 ? 2 : 4);
            phase++;
        } else if (phase == 1) {
            if (health <= 20000) {
                World.setTrack(stageFlag != 0 ? 2 : 3);
                phase++;
            }
        } else if (phase == 2) {
            if (health <= 10000) {
                World.setTrack(stageFlag != 0 ? 2 : 7);
                phase++;
            }
        }
        draw();
    }

    /**
     * Bomb damage for 39 and shot damage for 40 to 43 add 100 on difficulty 2; for example a hard
     * bomb is 1500 + 100 = 1600. Other states return 1000 with no bonus.
     */
    private int attackDamage() {
        int k = 2 != World.difficulty ? 0 : 1;
        int j;
        switch (state) {
            case 39: // '\''
                j = bombDamages[k][variant];
                break;

            case 40: // '('
            case 41: // ')'
            case 42: // '*'
            case 43: // '+'
                j = shotDamages[k][variant];
                break;

            default:
                return 1000;
        }
        return j + (2 != World.difficulty ? 0 : 100);
    }

    /**
     * Delivers the damage of the state being left through tryRangedAttack.
     */
    public final void onLeave() {
        tryRangedAttack(attackDamage(), 0);
    }

    /**
     * A ship already at zero health ignores hits.
     */
    public final void receiveHit(Fighter attacker, int attackId, int hitType, int direction, int damage) {
        if (health <= 0)
            return;
        // A hit from a fighter of the same type during a retreat state is returned with zero
        // damage, and the ship turns aggressive and goes idle.
        if (attacker != null && 32 <= state && state <= 35 && attacker.type == type) {
            aggressive = true;
            attacker.receiveHit(this, 0, 0, 0, 0);
            setState(3);
        } else {
            int nextState;
            // Any other hit goes to startAction, whose positive result becomes the new state.
            if ((nextState = startAction(attacker, attackId, hitType, direction, damage)) > 0)
                setState(nextState);
        }
    }

    /**
     * On defeat, once the current action is over, state 15 with subState 2 runs setState's
     * bounce-back branch with frame 8.
     */
    public final void onDefeat() {
        if (isActionOver()) {
            subState = 2;
            setState(15);
        }
    }

    public final void onTick() {
        Renderer.add(sprite);
    }

    public final void onRelease() {
        dispose();
    }

    /**
     * Only idle and movement states accept targeting, and state 15 only in subState 1; a pose
     * timer or waiting blocks all states.
     */
    public final boolean isTargetable() {
        if (poseTimer > 0 || waiting)
            return false;
        switch (state) {
            case 3: // '\003'
            case 4: // '\004'
            case 24: // '\030'
            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
            case 29: // '\035'
            case 30: // '\036'
            case 31: // '\037'
            case 32: // ' '
            case 33: // '!'
            case 36: // '$'
            case 37: // '%'
            case 38: // '&'
                return true;

            case 15: // '\017'
                return subState == 1;

            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            case 16: // '\020'
            case 17: // '\021'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
            case 21: // '\025'
            case 22: // '\026'
            case 23: // '\027'
            case 25: // '\031'
            case 34: // '"'
            case 35: // '#'
            case 39: // '\''
            case 40: // '('
            case 41: // ')'
            case 42: // '*'
            case 43: // '+'
            default:
                return false;
        }
    }

    /**
     * A non-aggressive ship plays frame 1 in place of 0 and 3 in place of 2, so idle and frame-2
     * poses take their alternate look after firing.
     */
    public final void playFrame(int frame) {
        if (!aggressive)
            switch (frame) {
                case 0: // '\0'
                case 2: // '\002'
                    frame++;
                    break;
            }
        super.playFrame(frame);
    }

    /**
     * Sets the state, clears position data through clearPosition, then prepares speeds, targets,
     * timers and the frame for the new state.
     */
    public final void setState(int newState) {
        int newState1 = newState;
        Gunship2 ship = this;
        // The stage midpoint used by state 24 lies 655360 right of the left bound.
        int midX = World.leftBound + 655360;
        int playerSide = 0;
        Fighter firstPlayer = World.findPlayer();
        if (firstPlayer != null) {
            playerSide = ship.compareX(firstPlayer);
            ship.horizontalDistance(firstPlayer);
            ship.verticalDistance(firstPlayer);
        }
        ship.state = newState1;
        ship.clearPosition();
        switch (ship.state) {
            default:
                break;

            case 3: // '\003'
            case 4: // '\004'
                ship.playFrame(0);
                break;

            case 5: // '\005'
                ship.resetVelocityAndPlay(10);
                break;

            case 14: // '\016'
                ship.stunTimer = 32;
                ship.resetVelocityAndPlay(17);
                break;

            case 23: // '\027'
                ship.resetVelocityAndPlay(2);
                break;

            case 16: // '\020'
                ship.resetVelocityAndPlay(16);
                break;

            case 12: // '\f'
            case 13: // '\r'
                ship.resetVelocityAndPlay(5);
                break;

            case 17: // '\021'
                ship.subState = 9;
                ship.resetVelocityAndPlay(11);
                break;

            case 20: // '\024'
                ship.resetVelocityAndPlay(7);
                break;

            case 18: // '\022'
                ship.recoil();
                ship.playFrame(12);
                break;

            case 19: // '\023'
                ship.resetVelocityAndPlay(14);
                break;

            case 15: // '\017'
                switch (ship.subState) {
                    case 2: // '\002'
                        ship.bounceBack();
                        ship.playFrame(8);
                        break;

                    case 0: // '\0'
                    case 1: // '\001'
                    default:
                        ship.facing = ship.side;
                        ship.resetVelocityAndPlay(6);
                        break;
                }
                break;

            case 24: // '\030'
                ship.slideX = ship.getHorizontalSpeed();
                ship.slideY = ship.getVerticalSpeed();
                // The corner target sits 204800 inside the edge opposite the ship's half: left of
                // midpoint aims at leftBound + 1105920, otherwise at leftBound + 204800.
                if (ship.position.x < midX)
                    ship.target.xPos = (World.leftBound + 1310720) - (10240 * 20);
                else
                    ship.target.xPos = World.leftBound + 10240 * 20;
                // Vertical target is the floor when the ship's y is below the player's, else the
                // ceiling.
                if (ship.position.y < firstPlayer.position.y)
                    ship.target.yPos = getFloorY();
                else
                    ship.target.yPos = getCeilingY();
                ship.playFrame(0);
                break;

            case 39: // '\''
                ship.threshold = 60;
                ship.grabCode = 2;
                ship.playFrame(4);
                break;

            case 25: // '\031'
                ship.slideX = ship.getHorizontalSpeed();
                ship.slideY = ship.getVerticalSpeed();
                ship.target.yPos = getCenterY();
                ship.playFrame(0);
                break;

            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
                ship.attackCount = 0;
                ship.slideX = ship.getHorizontalSpeed();
                ship.slideY = ship.getVerticalSpeed();
                ship.playFrame(0);
                break;

            case 40: // '('
            case 41: // ')'
            case 42: // '*'
            case 43: // '+'
                // Entering any shot state clears the aggressive flag, which changes frames through
                // playFrame until it is set again.
                ship.aggressive = false;
                ship.grabCode = 2;
                ship.playFrame(15);
                break;

            case 29: // '\035'
                ship.slideX = ship.getHorizontalSpeed();
                ship.slideY = ship.getVerticalSpeed();
                ship.playFrame(0);
                break;

            case 30: // '\036'
                ship.bounceTimer = World.random(24);
                ship.playFrame(0);
                break;

            case 31: // '\037'
                ship.bounceTimer = 16 + World.random(16);
                if (World.random(2) == 0)
                    ship.slideY = ship.getVerticalSpeed();
                else
                    ship.slideY = -ship.getVerticalSpeed();
                ship.playFrame(0);
                break;

            case 32: // ' '
            case 33: // '!'
                ship.slideY = -ship.getVerticalSpeed();
                ship.playFrame(1);
                break;

            case 34: // '"'
                // The retreat drifts 2048 per tick in y, its sign from the height recorded when
                // the shot was fired.
                if (ship.aboveTarget)
                    ship.slideY = -2048;
                else
                    ship.slideY = 2048;
                ship.playFrame(1);
                break;

            case 37: // '%'
                // States 37 and 38 take opposite horizontal signs for the same playerSide.
                ship.slideX = ship.getHorizontalSpeed() * (playerSide != 0 ? -1 : 1);
                ship.slideY = ship.getVerticalSpeed() * (World.random(2) == 0 ? 1 : -1);
                ship.playFrame(0);
                break;

            case 38: // '&'
                ship.slideX = ship.getHorizontalSpeed() * (playerSide != 0 ? 1 : -1);
                ship.playFrame(0);
                break;

            case 36: // '$'
                ship.bounceTimer = 16 + World.random(33);
                ship.slideX = ship.getHorizontalSpeed();
                ship.slideY = ship.getVerticalSpeed();
                ship.playFrame(0);
                break;
        }
    }

    /**
     * Speed depends on the state being entered; states not listed, such as 28 or 31, get 0
     * horizontal speed.
     */
    private int getHorizontalSpeed() {
        int speed = 0;
        switch (state) {
            case 24: // '\030'
            case 25: // '\031'
            case 29: // '\035'
                speed = approachSpeedX[variant];
                break;
            case 26: // '\032'
            case 27: // '\033'
                speed = attackSpeedX[variant];
                break;
            case 33: // '!'
                speed = climbSpeedX[variant];
                break;
            case 37: // '%'
            case 38: // '&'
                speed = diveSpeedX[variant];
                break;
            case 36: // '$'
                speed = dashSpeedX[variant];
                break;
        }
        // 4096 is unit scale: 16384 at a speedScale of 2048 gives 16384 * 2048 >> 12 = 8192. The
        // long product avoids int overflow.
        if (4096 != World.speedScale) {
            speed = (int) ((long) speed * World.speedScale >> 12);
        }
        return speed;
    }

    private int getVerticalSpeed() {
        int speed = 0;
        switch (state) {
            case 24: // '\030'
            case 25: // '\031'
            case 29: // '\035'
                speed = approachSpeedY[variant];
                break;
            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
                speed = attackSpeedY[variant];
                break;
            case 31: // '\037'
            case 37: // '%'
                speed = swaySpeedY[variant];
                break;
            case 32: // ' '
                speed = retreatSpeedY[variant];
                break;
            case 33: // '!'
                speed = climbSpeedY[variant];
                break;
            case 36: // '$'
                speed = dashSpeedY[variant];
                break;
        }
        if (4096 != World.speedScale) {
            speed = (int) ((long) speed * World.speedScale >> 12);
        }
        return speed;
    }

    /**
     * Returns the roll threshold for the current state; group 1 in 30 and 31 is cumulative with
     * group 0 so one roll covers three outcomes.
     */
    private int getRange(int group) {
        int range = 0;
        int hard = 2 == World.difficulty ? 1 : 0;
        // The low row is health at or below half of the variant's starting health.
        int low = maxHealth[variant] / 2 >= health ? 1 : 0;
        switch (state) {
            default:
                break;

            case 30: // '\036'
            case 31: // '\037'
                switch (group) {
                    case 0: // '\0'
                        range = attackRanges[hard][low][0];
                        break;
                    case 1: // '\001'
                        range = attackRanges[hard][low][0] + hoverRanges[hard][low];
                        break;
                }
                break;

            case 25: // '\031'
                range = hoverRanges[hard][low];
                break;

            case 40: // '('
            case 41: // ')'
            case 42: // '*'
                // attackCount indexes the third level, so the full-health row, which has one
                // entry, is read only at count 0.
                range = attackRanges[hard][low][attackCount];
                break;

            case 39: // '\''
                range = guardRanges[hard][low];
                break;
        }
        return range;
    }
}
