/*
 * Shared logic for combatants in a side-scrolling fight. Each fighter holds a position, velocity
 * and impulse vector, a bitfield of flags and many countdown timers; subclasses supply the state
 * machine through setState, onTick and receiveHit. updateState counts down timers, advances the
 * animation and may switch to chase or escape states. updatePhysics applies motion, gravity and
 * lane limits, and runAction drives the common hurt, knockdown, slide and escape states. Hits pass
 * from canAttack and tryRangedAttack to the victim's receiveHit, and startAction turns a hit
 * sub-state into a returned state number. Grabs link two fighters through partner, which
 * clearPartner and tryReleasePartner undo.
 */
package main;

public abstract class Fighter {
    protected Sprite sprite;
    protected SpriteMath attachment;
    protected Fighter partner;
    /**
     * Money paid by applyDamage when positive damage first takes health to zero or below; set once
     * in the constructor, and 0 for types outside 4..17.
     */
    private int killReward;
    /**
     * Indexed by type - 4, so its 14 entries cover types 4 through 17.
     */
    private static final int[] killRewards = {100, 150, 200, 150, 200, 300, 1000, 1500, 2000, 2500, 2500, 3000, 10000, 5000};
    protected static final int FLAG_VISIBLE = 1;
    /**
     * Sign bit of flags: canAttack rejects a target with it set, findNearby skips any candidate
     * whose flags are negative, and markDead sets it.
     */
    protected static final int FLAG_DYING = 0x80000000;
    protected static final int STATE_DEAD = 23;
    protected static final int STATE_BOUNCE_RIGHT = 10;
    protected static final int STATE_BOUNCE_LEFT = 9;
    protected static final int FLAG_SWING = 0x200000;
    protected static final int STATE_HELD = 15;
    protected static final int FLAG_FLIP_X = 4;
    protected static final int FLAG_REFRESHING = 0x10000;
    /**
     * Passed by resetAction to runAction: entry 0 is the x shift applied when state 16 ends, and
     * entry 2 is the shift applied when state 19 ends.
     */
    public static final int[] motionSteps = {352256, 32768, 319488};
    protected int type;
    protected int variant;
    /**
     * Bitfield tested mostly through raw masks; FLAG_DYING is the sign bit, so checks such as
     * flags >= 0 also read it.
     */
    protected int flags;
    protected int state;
    protected int elapsed;
    public Vec3 position;
    protected Vec3 velocity;
    protected Vec3 impulse;
    protected int facing;
    protected int lane;
    protected int fullHealth;
    protected int health;
    /**
     * Displayed health value that updatePhysics moves toward World.scaledHealth(health), so it
     * lags behind sudden changes.
     */
    protected int healthGauge;
    protected int stunTimer;
    protected int actionTimer;
    protected int poseTimer;
    protected int recoverTimer;
    protected int frameOverride;
    protected int frame;
    protected int frameTick;
    protected boolean frameEnded;
    protected int pauseTimer;
    protected int grabCode;
    protected int subState;
    protected int power;
    /**
     * Packed by setSignature and sent with hits as the attack id; canAttack refuses a target whose
     * attackId already equals it.
     */
    protected int signature;
    protected int attackId;
    /**
     * Set by startAction to the opposite of the incoming hit direction; bounceBack turns to face
     * it and state 19 moves along it.
     */
    protected int side;
    protected boolean attackActive;
    protected boolean waiting;
    protected int pendingEffect;
    private int effectParam;
    protected Point2 offset;
    protected Point2 target;
    protected Vec3 prevPosition;
    protected int slideX;
    protected int slideY;
    protected int invincibleTimer;
    protected int stuckTime;
    private int escapeDirection;
    protected int bounceTimer;
    protected int ticks;
    /**
     * Bits set by runAction (1 in state 8, 2 in state 7), read and then cleared by updateState, so
     * a state has to set them again on every call to keep them.
     */
    protected int inputFlags;
    protected int strikeDamage;
    protected int threshold;
    protected static final int STATE_HURT = 14;
    protected static final int STATE_KNOCKED = 5;
    protected static final int STATE_ESCAPE = 8;
    protected static final int STATE_FOLLOW_BACK = 7;
    protected static final int STATE_FOLLOW = 3;

    public abstract void onTick();

    public abstract void onEnter();

    public abstract void onLeave();

    public abstract void setState(int state);

    public abstract boolean isTargetable();

    public abstract void receiveHit(Fighter source, int attackId, int hitType, int direction, int damage);

    public abstract void onDefeat();

    public abstract void onRelease();

    public final boolean isActive() {
        // State 0 is the value left by the constructor, so a new fighter counts as inactive until
        // setState gives it a state.
        return state > 0 && state < STATE_DEAD; // 1 ~ 22
    }

    /**
     * Sets every field to a neutral value: health is 10 of 10, the target and previous position
     * start at the spawn point, and there is no sprite or partner.
     */
    public Fighter(int type, int variant, int x, int y, int z, int facing, int lane) {
        this.type = type;
        this.variant = variant;
        flags = FLAG_VISIBLE;
        state = 0;
        position = new Vec3(x, y, z);
        velocity = new Vec3(0, 0, 0);
        impulse = new Vec3(0, 0, 0);
        this.facing = facing;
        this.lane = lane;
        health = 10;
        fullHealth = 10;
        stunTimer = 0;
        actionTimer = 0;
        poseTimer = 0;
        recoverTimer = 0;
        sprite = null;
        frameOverride = 0;
        frameTick = 0;
        frameEnded = false;
        frame = 0;
        pauseTimer = 0;
        grabCode = 0;
        subState = 0;
        power = 0;
        signature = 0;
        side = 0;
        attackId = 0;
        attackActive = false;
        attachment = null;
        partner = null;
        waiting = false;
        pendingEffect = 0;
        offset = new Point2();
        target = new Point2(x, y);
        prevPosition = new Vec3(x, y, z);
        invincibleTimer = 0;
        stuckTime = 0;
        escapeDirection = 0;
        bounceTimer = 0;
        ticks = 0;
        strikeDamage = 1000;
        threshold = 57;
        // Example: type 5, variant 1, difficulty 2 gives killRewards[1] 150 + 100 + 300 = 550.
        // Types 10 to 17 take the table value only.
        if (type >= 4 && type <= 17) {
            killReward = killRewards[type - 4];
            if (type <= 9) {
                if (this.variant == 1) {
                    killReward += 100;
                } else if (this.variant == 2) {
                    killReward += 200;
                }
                if (World.difficulty == 2) {
                    killReward += 300;
                }
            }
        }
    }

    /**
     * Places the fighter 0x30000 beyond the camera edge and aims it 0x64000 inward, so
     * moveTowardTarget can walk it into view. Stage 7 enters from the right with facing 1 and
     * every other stage from the left. Camera mode 2 and a pose timer of 16 are set here as well.
     */
    public final void startLaunch() {
        World.cameraMode = 2;
        poseTimer = 0x10;
        if (World.stage != 7) {
            position.x = World.cameraX - World.halfWidth - 0x30000;
            position.y = 0xc8000;
            facing = 0;
            target.setPosition(position.x + 0x64000, position.y);
        } else {
            position.x = World.cameraX + World.halfWidth + 0x30000;
            position.y = 0xc8000;
            facing = 1;
            target.setPosition(position.x - 0x64000, position.y);
        }
        position.z = 0;
    }

    /**
     * Stores the destination and hands over to subclass state 2.
     */
    public final void setTarget(int x, int y) {
        target.setPosition(x, y);
        setState(2);
    }

    /**
     * Moves at most 0x2800 on x and 0x1ccc on y per call and snaps to the target once the gap fits
     * within one step, so it lands exactly on the target and can report arrival. Example: dx =
     * 0x5000 takes one full step, then the remaining 0x2800 snaps. Facing changes only on full x
     * steps. Each call also renews camera mode 2 and the pose timer.
     */
    public final boolean moveTowardTarget() {
        World.cameraMode = 2;
        poseTimer = 0x10;
        final int dx = target.xPos - position.x;
        if (Math.abs(dx) <= 0x2800) {
            position.x = target.xPos;
        } else if (target.xPos > position.x) {
            position.x += 0x2800;
            facing = 0;
        } else {
            position.x -= 0x2800;
            facing = 1;
        }
        final int dy = target.yPos - position.y;
        if (Math.abs(dy) <= 0x1ccc) {
            position.y = target.yPos;
        } else if (target.yPos > position.y) {
            position.y += 0x1ccc;
        } else {
            position.y -= 0x1ccc;
        }
        if (position.x == target.xPos && position.y == target.yPos) {
            return true;
        }
        return false;
    }

    protected final void drawSprite(Sprite spriteToDraw, final int frameIndex, final int tick) {
        int x;
        int y;
        // flag 4: position is already in screen coordinates
        if ((flags & FLAG_FLIP_X) != 0) {
            x = position.x;
            y = position.y - position.z;
        } else {
            x = position.x - World.cameraX + World.halfWidth;
            y = position.y - position.z - World.cameraY + World.halfHeight;
        }
        // The depth value comes from getFrame; 0x10000 is passed as the last argument whenever
        // facing is not 0.
        spriteToDraw.draw(getFrame(), x, y, frameIndex, tick, (facing == 0) ? 0 : 0x10000);
    }

    /**
     * Overridable so subclasses can draw more than the main sprite; canAttack calls it on the
     * target before hit testing.
     */
    protected void draw() {
        drawSprite(sprite, frame, frameTick);
    }

    /**
     * Acts only at ground level. Setting z to -1 sends updatePhysics into its below-ground branch,
     * where z keeps falling under gravity until markDead runs at -15 << 16.
     */
    public final void land() {
        if (position.z == 0) {
            if (state != STATE_HELD && state != STATE_HURT && state != STATE_KNOCKED) {
                // Fighters that are held, hurt or knocked down keep their recover timer.
                recoverTimer = 0xa;
            }
            position.z = -1;
            // An invincible fighter starts the drop with extra downward speed.
            if (invincibleTimer > 0) {
                velocity.z = -0x4000;
            }
        }
    }

    /**
     * Handles the health gauge, horizontal motion, vertical motion with gravity, and the lane
     * limits, in that order.
     */
    protected void updatePhysics() {
        final int targetAltitude = World.scaledHealth(health);
        // The gauge falls by 1 per call but rises by up to 8. Example: gauge 10 with target 30
        // goes 18, 26, 30.
        if (healthGauge > targetAltitude) {
            --healthGauge;
        } else if (healthGauge < targetAltitude) {
            int step = targetAltitude - healthGauge;
            if (step > 8) {
                step = 8;
            }
            healthGauge += step;
        }
        if (World.cameraMode == 0) {
            // A pause timer stops velocity but not the one-shot impulse; FLAG_REFRESHING blocks
            // the impulse instead.
            if (pauseTimer == 0) {
                position.x += velocity.x;
                position.y += velocity.y;
                // On stage 6, rightward velocity decays to 92% each call, while leftward velocity
                // persists.
                if (World.stage == 6 && velocity.x > 0) {
                    velocity.x = velocity.x * 92 / 100;
                }
            }
            if ((flags & FLAG_REFRESHING) == 0) {
                position.x += impulse.x;
                position.y += impulse.y;
            }
        } else if (World.cameraMode > 0 && GameView.gCurrentScreen == 15) {
            if (World.stage != 6) {
                position.x += velocity.x;
                if ((flags & 0x100) != 0x0) {
                    clampOffset();
                }
            }
            velocity.x = velocity.x * 85 / 100;
        }
        // Impulse applies to one call only, so it is cleared whether or not it was used.
        impulse.set(0, 0, 0);
        if (pauseTimer == 0) {
            // Gravity adds -0x4000 per call, capped at -0x20000, whenever the fighter is off the
            // ground in either direction.
            if (position.z != 0) {
                velocity.z -= 0x4000;
                if (velocity.z < -0x20000) {
                    velocity.z = -0x20000;
                }
            }
            if (position.z > 0) {
                position.z += velocity.z;
                // Touching down stops all motion, including horizontal drift.
                if (position.z <= 0) {
                    position.z = 0;
                    velocity.x = 0;
                    velocity.y = 0;
                    velocity.z = 0;
                }
            } else if (position.z < 0) {
                if (sprite != null) {
                    if (World.stage == 6) {
                        if (!World.frozen) {
                            position.x += 0x6000;
                            frameOverride = 127;
                            if (state == STATE_HELD) {
                                if (subState == 2) {
                                    if (frameTick > 8) {
                                        frameTick = 8;
                                    }
                                } else {
                                    frameTick = 0;
                                }
                            }
                        }
                    } else {
                        velocity.x = 0;
                        frameOverride = 6;
                    }
                }
                // On stage 6 the sinking waits until frameTick reaches 8.
                if (World.stage != 6 || frameTick >= 8) {
                    position.z += velocity.z;
                }
                if (position.z <= -15 << 16) {
                    markDead();
                }
            }
        }
        // Clamps y into the stage lane. Flag 0x80000 lets a fighter stay outside the lane, and the
        // flag is cleared once y is back inside.
        final int minY = World.laneTop[World.stage];
        final int maxY = World.laneBottom[World.stage];
        if (position.y < minY) {
            if ((flags & 0x80000) == 0x0) {
                position.y = minY;
            }
        } else if (position.y > maxY) {
            if ((flags & 0x80000) == 0x0) {
                position.y = maxY;
            }
        } else {
            flags &= 0xfff7ffff;
        }
    }

    /**
     * Computes the point position + offset, clamps it inside the camera view inset by 0x10000 on
     * the left, right and top (there is no bottom limit), and shifts position by the same amount
     * so the offset itself is unchanged.
     */
    private void clampOffset() {
        final Point2 point2 = new Point2(position.x + offset.xPos, position.y + offset.yPos);
        final Point2 point3 = new Point2(point2.xPos, point2.yPos);
        final int maxX = World.cameraX + World.halfWidth - 0x10000;
        final int minX = World.cameraX - World.halfWidth + 0x10000;
        final int minY = World.cameraY - World.halfHeight + 0x10000;
        if (point2.xPos > maxX) {
            point2.xPos = maxX;
        } else if (point2.xPos < minX) {
            point2.xPos = minX;
        }
        if (point2.yPos < minY) {
            point2.yPos = minY;
        }
        position.x += point2.xPos - point3.xPos;
        position.y += point2.yPos - point3.yPos;
    }

    /**
     * Does nothing during camera modes. A pending pickup is released while World.forceDrop is
     * positive.
     */
    public final void updateControl() {
        if (World.cameraMode > 0) {
            return;
        }
        if (World.forceDrop > 0) {
            effectParam = 0;
            fireEffect();
        }
        // On screen 14, a special is used only when one is in stock, the key mask was just pressed
        // and the world allows it; it switches to state 3 and skips the screen clamp.
        if (GameView.gCurrentScreen == 14 && GameView.gSpecials[0] > 0 && KeyState.isJustPressed(0x40440) && World.canUseSpecial()) {
            setState(STATE_FOLLOW);
            return;
        }
        clampOffset();
    }

    /**
     * Clears bits 0x10000000 and 0x20000000, which triggerAftermath reads, at the start of each
     * call.
     */
    public void updateState() {
        flags &= 0xcfffffff;
        // While paused, every other timer, the elapsed counter and the animation are frozen.
        if (pauseTimer > 0) {
            --pauseTimer;
        } else {
            if (stunTimer > 0) {
                --stunTimer;
            }
            if (actionTimer > 0) {
                --actionTimer;
            }
            if (poseTimer > 0) {
                --poseTimer;
            }
            if (invincibleTimer > 0) {
                --invincibleTimer;
            }
            ++elapsed;
            if (sprite != null) {
                if (stunTimer > 0) {
                    final Sprite sprite = this.sprite;
                    sprite.flags |= 0x8;
                } else {
                    final Sprite sprite2 = this.sprite;
                    sprite2.flags &= 0xfffffff7;
                }
                // Flag 0x2 holds the current animation frame. frameEnded is true only on the call
                // where frameTick wraps past the sprite's frame count, and runAction uses it to
                // end timed states.
                if ((flags & 0x2) == 0x0) {
                    ++frameTick;
                    if (frameTick >= sprite.getFrameCount()) {
                        frameTick = 0;
                        frameEnded = true;
                    } else {
                        frameEnded = false;
                    }
                }
            }
        }
        if (World.cameraMode > 0) {
            return;
        }
        // Fighters with bit 0x200 or 0x400 are kept within 0xdc000 of the camera x, unless one of
        // the bits in 0x48000004 is set.
        if ((flags & 0x600) != 0x0 && (flags & 0x48000004) == 0x0) {
            if (position.x > World.cameraX + 0xdc000) {
                position.x = World.cameraX + 0xdc000;
            } else if (position.x < World.cameraX - 0xdc000) {
                position.x = World.cameraX - 0xdc000;
            }
        }
        boolean b2 = false;
        // In state 7 (bit 2), more than 20 calls without moving counts as stuck. Example:
        // stuckTime 21 gives 21 - 0x14 = 1 > 0, which triggers state 8.
        if ((inputFlags & 0x2) != 0x0) {
            boolean b3 = false;
            if (position.x == prevPosition.x && position.y == prevPosition.y) {
                ++stuckTime;
            } else {
                stuckTime = 0;
            }
            if (stuckTime - 0x14 > 0) {
                // If the target is off to the side, escape vertically toward the lane centre (0
                // moves up when below centre, 1 moves down); otherwise pick left or right at
                // random. chooseEscapeTarget turns the choice into a target point.
                if (target.xPos - position.x != 0) {
                    if (position.y - (World.cameraY + getCenterY()) > 0) {
                        escapeDirection = 0;
                    } else {
                        escapeDirection = 1;
                    }
                } else if (World.random(2) > 0) {
                    escapeDirection = 2;
                } else {
                    escapeDirection = 3;
                }
                b3 = true;
            }
            if (b3) {
                setState(STATE_ESCAPE);
                b2 = true;
            }
        }
        if (!b2) {
            // State 8 (bit 1) falls back to state 7 after 120 elapsed calls, and bit 4 does the
            // same unless the fighter is near the stage edge.
            if ((inputFlags & 0x1) != 0x0) {
                if (elapsed - 0x78 > 0) {
                    setState(STATE_FOLLOW_BACK);
                    b2 = true;
                }
            }
            if (!b2 && (inputFlags & 0x4) != 0x0 && !isNearStageEdge()) {
                setState(STATE_FOLLOW_BACK);
                b2 = true;
            }
        }
        // The previous position is stored only after the stuck check, so the next call compares
        // against this call's position.
        prevPosition.copyFrom(position);
        inputFlags = 0;
        // onDefeat is called on every update while health stays at or below zero.
        if (health <= 0) {
            onDefeat();
        }
    }

    /**
     * Cheap checks come first and the sprite hit test last. The mask 0x88000000 covers FLAG_DYING
     * and bit 0x8000000, which also makes startAction ignore hits. range limits only the y gap;
     * horizontal overlap is left to the sprite test.
     */
    public boolean canAttack(final Fighter other, final int range) {
        if ((other.flags & 0x88000000) != 0x0 || (flags & FLAG_DYING) != 0x0) {
            return false;
        }
        if (other.poseTimer > 0) {
            return false;
        }
        if (verticalDistance(other) > range) {
            return false;
        }
        if (this == other) {
            return false;
        }
        if (signature != 0 && signature == other.attackId) {
            return false;
        }
        final Sprite ownSprite = this.sprite;
        final Sprite otherSprite = other.sprite;
        other.draw();
        boolean hit = false;
        // An exception from the hit test is printed and treated as a miss.
        try {
            hit = ownSprite.hitTest(otherSprite, 1, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hit;
    }

    /**
     * Returns the first match in player array order, not the nearest. It needs flag 0x8000 on the
     * player, no pose timer on the player, no action timer on this fighter, and gaps strictly
     * below both ranges. It returns null while this fighter holds a partner.
     */
    public final Fighter findTarget(int range, int rangeY) {
        if (partner != null) {
            return null;
        }
        for (int i = 0; i < World.players.length; i++) {
            Fighter fighter;
            if ((fighter = World.players[i]) != null) {
                if ((fighter.flags & 0x8000) != 0x0) {
                    if (fighter.poseTimer <= 0 && actionTimer <= 0) {
                        if (horizontalDistance(fighter) < range && verticalDistance(fighter) < rangeY && fighter.isTargetable()) {
                            return fighter;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 for no grab, 1 for face to face, or 2 from behind. It needs no current partner, no
     * swing flag and no recovery time, plus a target ahead found by findNearby with mask 0x700.
     */
    public final int tryGrab(final int rangeX, final int rangeY, final int depth) {
        int result = 0;
        int faceToFace = 0;
        int fromBehind = 0;
        if (partner != null) {
            return 0;
        }
        if ((flags & FLAG_SWING) != 0x0) {
            return 0;
        }
        if (recoverTimer > 0) {
            return 0;
        }
        final Fighter fighter;
        if ((fighter = findNearby(this, 0x700, rangeX, rangeY)) != null) {
            // The key mask checked depends on this fighter's facing (0xe000 for 0, 0xb000 for 1).
            // A target facing the other way is grabbed face to face, and one facing the same way
            // is grabbed from behind.
            if (facing == 0 && KeyState.isActive(0xe000)) {
                if (fighter.facing == 1) {
                    faceToFace = 1;
                } else if (fighter.facing == 0) {
                    fromBehind = 1;
                }
            } else if (facing == 1 && KeyState.isActive(0xb000)) {
                if (fighter.facing == 0) {
                    faceToFace = 1;
                } else if (fighter.facing == 1) {
                    fromBehind = 1;
                }
            }
            if (faceToFace != 0) {
                result = 1;
            } else if (fromBehind != 0) {
                result = 2;
            }
            // Type 3 cannot be grabbed from behind, so that case becomes face to face.
            if (fighter.type == 3 && result == 2) {
                result = 1;
            }
            if (result == 1) {
                // grabCode 10 and 11 match the sub-states that startAction maps to states 12 and
                // 13; tryRangedAttack sends grabCode as the hit type.
                grabCode = 10;
                partner = fighter;
                return 1;
            }
            if (result == 2) {
                grabCode = 11;
                partner = fighter;
                return 2;
            }
        }
        return 0;
    }

    /**
     * Clearing waiting lets runAction end states 12 and 13, moving to state 3 with a recover timer
     * of 6.
     */
    public final void clearHold() {
        waiting = false;
    }

    /**
     * Returns true if no partner remains. A partner is let go only when it has no health or is in
     * state 15, 3 or 4; otherwise the hold is kept and false is returned.
     */
    public final boolean tryReleasePartner() {
        if (partner == null) {
            return true;
        }
        final int partnerState = partner.state;
        if (partner.health <= 0 || partnerState == STATE_HELD || partnerState == 3 || partnerState == 4) {
            partner.clearHold();
            partner = null;
            return true;
        }
        return false;
    }

    /**
     * Restarts the animation at tick 0 and updates the sprite's flip from the current facing.
     */
    public void playFrame(final int frame) {
        frameTick = 0;
        this.frame = frame;
        sprite.setFrame(frameTick);
        sprite.setFlip((facing == 0) ? 0 : 65536);
        sprite.setFrameIndex(this.frame);
        frameEnded = false;
    }

    public final void resetVelocityAndPlay(final int frame) {
        velocity.x = 0;
        velocity.y = 0;
        playFrame(frame);
    }

    /**
     * An override wins. Below ground the result is 126 on stage 6 and 6 elsewhere. On or above
     * ground it is the depth in the lane: (y - laneTop) >> 12 plus 8, clamped to 8..120. Example:
     * 0x20000 below laneTop gives 32 + 8 = 40. Flag 0x10, set by lockToPartner and holdPartner,
     * adds 1.
     */
    public final int getFrame() {
        if (frameOverride > 0) {
            return frameOverride;
        }
        if (position.z < 0) {
            if (World.stage == 6) {
                return 126;
            }
            return 6;
        } else {
            int layer = (position.y - World.laneTop[World.stage] >> 12) + 8;
            if ((flags & 0x10) != 0x0) {
                ++layer;
            }
            if (layer > 120) {
                layer = 120;
            } else if (layer < 8) {
                layer = 8;
            }
            return layer;
        }
    }

    /**
     * Same depth rule for any point, without the override or the partner flag; below ground it
     * returns 127 on stage 6 instead of 126.
     */
    public static int frameForHeight(final int y, final int z) {
        if (z < 0) {
            if (World.stage == 6) {
                return 127;
            }
            return 6;
        } else {
            int layer = (y - World.laneTop[World.stage] >> 12) + 8;
            if (layer > 120) {
                layer = 120;
            } else if (layer < 8) {
                layer = 8;
            }
            return layer;
        }
    }

    public final int horizontalDistance(final Fighter other) {
        return Math.abs(position.x - other.position.x);
    }

    public final int verticalDistance(final Fighter other) {
        return Math.abs(position.y - other.position.y);
    }

    public final int distanceToPlayer() {
        return Math.abs(World.cameraX - position.x);
    }

    /**
     * Returns 1 when this fighter is right of other. steerToTarget stores the result as facing, so
     * a fighter right of the player gets facing 1, the facing used for leftward moves.
     */
    public final int compareX(final Fighter other) {
        if (position.x > other.position.x) {
            return 1;
        }
        return 0;
    }

    /**
     * True when other faces toward this fighter.
     */
    public final boolean isFacing(final Fighter other) {
        if (position.x < other.position.x) {
            return (other.facing == 1);
        }
        return (other.facing == 0);
    }

    public final boolean isDisabled() {
        return (state == STATE_HELD && subState == 2) || state == STATE_KNOCKED || state == STATE_HURT;
    }

    /**
     * Returns a new vector, mirrored on x by facing; dz is not used.
     */
    public final Vec3 offsetPosition(final int dx, final int dy, final int dz) {
        final Vec3 vec;
        (vec = new Vec3(position.x, position.y, position.z)).x += ((facing == 0) ? dx : (-dx));
        vec.y += dy;
        return vec;
    }

    /**
     * The array must have at least one element. On a tie in squared distance, the earlier point is
     * kept.
     */
    public final Vec3 nearestPoint(final Vec3[] array) {
        Vec3 vec = array[0];
        int dist;
        int best = dist = SpriteMath.squaredDistance(position.x, position.y, array[0].x, array[0].y);
        for (int i = 1; i < array.length; ++i) {
            if ((dist = SpriteMath.squaredDistance(position.x, position.y, array[i].x, array[i].y)) < best) {
                vec = array[i];
                best = dist;
            }
        }
        return vec;
    }

    /**
     * Packs type, state and a counter. Example: type 5, state 16, additional 0 gives 0x50000 +
     * 0x1000 + 1 = 0x51001.
     */
    public final void setSignature(int additional) {
        signature = ((type & 0xFFF) << 16) + ((state & 0xFF) << 8) + ((additional + 1) & 0xFF);
    }

    /**
     * A negative amount deals the same damage without paying the kill reward. The reward is paid
     * only on the call that takes health from positive to zero or below.
     */
    public final void applyDamage(int damage) {
        boolean give = true;
        if (damage < 0) {
            give = false;
            damage = -damage;
        }
        if (health > 0) {
            health -= damage;
            if (health <= 0) {
                if (give) {
                    GameView.addMoney(killReward);
                }
                // On stage 7, a fighter with both 0x200 and 0x400 flags that is not type 13 or 14
                // ends the boss fight and resumes the stage when it dies.
                if ((flags & 0x200) != 0x0 && (flags & 0x400) != 0x0 && World.stage == 7 && type != 14 && type != 13) {
                    World.endBossFight();
                    World.resumeStage();
                }
                if (subState != 6) {
                    subState = 2;
                }
            }
        }
        // Any non-zero damage clears stored power. startAction relies on this when it stores power
        // and then calls applyDamage(0), which keeps the power.
        if (damage != 0) {
            power = 0;
        }
        // Fighters with bit 0x200 or 0x400 report every call to the world, including zero-damage
        // calls.
        if ((flags & 0x600) != 0x0) {
            World.onActorDamaged(this);
        }
    }

    public final void spawnSpark(int offsetX, final int offsetY, final int offsetZ) {
        if (World.frozen) {
            return;
        }

        if (facing != 0) {
            offsetX = -offsetX;
        }

        // The + binds tighter than <<, so the ±10 jitter is added before the shift by 12.
        offsetX = offsetX + World.random(20) - 10 << 12;

        int dy = World.random(20) - 10 << 12;

        int z = position.z + (offsetZ << 12);

        World.particles.addElement(new Particle(1, position.x + offsetX, position.y + dy, z, 0));
    }

    /**
     * Kind 1 gives particle type 3 and any other kind gives type 2. The y jitter is centred on +5,
     * and the height is fixed at 0x30 << 12 above the fighter.
     */
    public final void spawnDust(int offsetX, final int offsetY, final int offsetZ, final int kind) {
        if (World.frozen) {
            return;
        }
        if (facing != 0) {
            offsetX = -offsetX;
        }
        final int dx = offsetX + World.random(20) - 10 << 12;
        final int dy = World.random(20) - 10 + 5 << 12;
        int particleType = 2;
        if (kind == 1) {
            particleType = 3;
        }
        final int z = position.z + (0x30 << 12);
        World.particles.addElement(new Particle(particleType, position.x + dx, position.y + dy, z, 0));
    }

    /**
     * Unlike the other spawners, this one still runs while the world is frozen. Jitter is -3..4 in
     * both axes before the shift.
     */
    public final void spawnPuff(int offsetX, final int offsetY, final int offsetZ) {
        if (facing != 0) {
            offsetX = -offsetX;
        }
        final int dx = offsetX + 4 - World.random(8) << 12;
        final int dy = offsetY + 4 - World.random(8) << 12;
        final int z = position.z + (offsetZ << 12);
        World.particles.addElement(new Particle(4, position.x + dx, position.y + dy, z, 0));
    }

    /**
     * Two particles at the fighter's own height, spread about ±24 on x and ±8 on y before the
     * shift.
     */
    public final void spawnDebris(int offsetX, final int offsetY, final int offsetZ) {
        if (World.frozen) {
            return;
        }
        if (facing != 0) {
            offsetX = -offsetX;
        }
        for (int i = 0; i < 2; ++i) {
            final int dx = offsetX + 24 - World.random(48) << 12;
            final int dy = 8 - World.random(16) << 12;
            World.particles.addElement(new Particle(4, position.x + dx, position.y + dy, position.z, 0));
        }
    }

    /**
     * Three puffs spaced 24 apart on x and staggered on y.
     */
    public final void spawnShockwave(final int offsetX) {
        spawnPuff(offsetX + 24, 8, 0);
        spawnPuff(offsetX, -4, 0);
        spawnPuff(offsetX - 24, -2, 0);
    }

    /**
     * Adds five type-5 particles to the shockwave, each given its loop index as the last argument.
     */
    public final void spawnBlast(int offsetX, final int offsetY, final int offsetZ) {
        spawnShockwave(offsetX);
        for (int i = 0; i < 5; ++i) {
            final int dirX = (facing == 0) ? offsetX : -offsetX;
            final int dx = dirX + 4 - World.random(8) << 12;
            final int dy = 4 - World.random(8) << 12;
            final int z = position.z + (offsetZ << 12);
            World.particles.addElement(new Particle(5, position.x + dx, position.y + dy, z, i));
        }
    }

    /**
     * Picks the nearest candidate strictly in front of source, more than 0x4000 away and within
     * maxDistance. Both fighters must be on the ground, the candidate must not be dying, and it
     * needs flag 0x8000 plus one of the mask bits. The initial best also caps the distance.
     */
    public static Fighter findNearby(final Fighter source, int mask, final int maxDistance, final int maxDepth) {
        int best = 4091904;
        Fighter fighter = null;
        if (source.position.z != 0) {
            return null;
        }
        for (int i = 0; i < World.actors.size(); ++i) {
            final Fighter candidate;
            if ((candidate = (Fighter) World.actors.elementAt(i)).flags >= 0x0 && candidate.position.z == 0 && (candidate.flags & 0x8000) != 0x0) {
                if ((candidate.flags & mask) != 0x0) {
                    int distance;
                    if (source.facing == 0) {
                        distance = candidate.position.x - source.position.x;
                    } else {
                        distance = source.position.x - candidate.position.x;
                    }
                    if (distance < best && 0x4000 < distance && distance <= maxDistance && source.verticalDistance(candidate) < maxDepth && candidate.isTargetable()) {
                        fighter = candidate;
                        best = distance;
                    }
                }
            }
        }
        return fighter;
    }

    /**
     * Resets the state clock and animation tick and clears flags 0x10, 0x10000, 0x20000, 0x40000
     * and 0x100000, which are the partner-lock, impulse-block and no-damage bits used elsewhere.
     */
    public final void clearPosition() {
        elapsed = 0;
        frameTick = 0;
        grabCode = 0;
        flags &= 0xffe8ffef;
        threshold = 57;
    }

    /**
     * Margins are shifted by 12 and added to a base window of 0xa0000 by 0x78000 around the
     * camera.
     */
    public final boolean isNear(final int marginX, final int marginY) {
        if (Math.abs(World.cameraX - position.x) < 0xa0000 + (marginX << 12) && Math.abs(World.cameraY - position.y) < 0x78000 + (marginY << 12)) {
            return true;
        }
        return false;
    }

    /**
     * Stage 7 checks the right bound, matching startLaunch's entry from the right; other stages
     * check the left. True within 0xa0000 of the point 0xa0000 inside the bound.
     */
    public final boolean isNearStageEdge() {
        if (World.stage == 7) {
            return Math.abs(World.rightBound - 0xa0000 - position.x) < 0xa0000;
        }
        return Math.abs(World.leftBound + 0xa0000 - position.x) < 0xa0000;
    }

    /**
     * Flags 0xc0080004, which include FLAG_DYING and the lane-escape bit, exempt a fighter, and
     * nothing counts as offscreen while the world is frozen. The test is 0x40000 past the bound
     * behind the entry side.
     */
    public final boolean isOffscreen() {
        if ((flags & 0xc0080004) != 0x0) {
            return false;
        }
        if (World.frozen) {
            return false;
        }
        if (World.stage == 7) {
            return World.rightBound + 0x40000 < position.x;
        }
        return position.x < World.leftBound - 0x40000;
    }

    /**
     * Both bounds are inclusive, so isWithin(0, 0) means the fighter is exactly on target.
     */
    public final boolean isWithin(final int rangeX, final int rangeY) {
        return rangeX >= Math.abs(target.xPos - position.x) && rangeY >= Math.abs(target.yPos - position.y);
    }

    public static int getFloorY() {
        return World.laneTop[World.stage];
    }

    public static int getCeilingY() {
        return World.laneBottom[World.stage];
    }

    public static int getHeight() {
        return World.laneBottom[World.stage] - World.laneTop[World.stage];
    }

    public static int getCenterY() {
        return World.laneTop[World.stage] + getHeight() / 2;
    }

    /**
     * Returns true when the target was clamped, including when it lay exactly on a lane edge.
     */
    public final boolean clampTargetY() {
        boolean b = false;
        if (target.yPos <= World.laneTop[World.stage]) {
            target.yPos = World.laneTop[World.stage];
            b = true;
        } else if (target.yPos >= World.laneBottom[World.stage]) {
            b = true;
            target.yPos = World.laneBottom[World.stage];
        }
        return b;
    }

    /**
     * These fling helpers keep vertical velocity but stop ground motion, and set the per-call
     * slide that runAction states 9 to 11 add to position.
     */
    public static void flingDown(final Fighter fighter) {
        fighter.velocity.set(0, 0, fighter.velocity.z);
        fighter.slideY = 20480;
    }

    public static void flingLeft(final Fighter fighter) {
        fighter.velocity.set(0, 0, fighter.velocity.z);
        fighter.slideX = -20480;
    }

    public static void flingUp(final Fighter fighter) {
        fighter.velocity.set(0, 0, fighter.velocity.z);
        fighter.slideY = -20480;
    }

    /**
     * Sets both slide caps to 20480 for steerToTarget and places the target 204800 (ten caps) away
     * along one axis, keeping the other axis where the fighter is. Only y is then clamped to the
     * lane.
     */
    public static void chooseEscapeTarget(final Fighter fighter) {
        fighter.slideX = 20480;
        fighter.slideY = 20480;
        if (fighter.escapeDirection < 2) {
            fighter.target.xPos = fighter.position.x;
        } else {
            fighter.target.yPos = fighter.position.y;
        }
        switch (fighter.escapeDirection) {
            case 0: fighter.target.yPos = fighter.position.y - 204800; break;
            case 1: fighter.target.yPos = fighter.position.y + 204800; break;
            case 2: fighter.target.xPos = fighter.position.x - 204800; break;
            default: fighter.target.xPos = fighter.position.x + 204800;
        }
        fighter.clampTargetY();
    }

    /**
     * Aims at the camera x on the fighter's current lane y, with the same 20480 step caps.
     */
    public static void trackPlayer(final Fighter fighter) {
        fighter.slideX = 20480;
        fighter.slideY = 20480;
        fighter.target.setPosition(World.cameraX, fighter.position.y);
    }

    /**
     * Jumps back 0x14000 against facing, adds backward speed, and sets 0x10000 so impulses are
     * ignored.
     */
    public final void recoil() {
        position.x += ((facing == 0) ? -0x14000 : 0x14000);
        velocity.x += ((facing == 0) ? -0x8000 : 0x8000);
        velocity.y = 0;
        subState = 9;
        flags |= 0x10000;
    }

    /**
     * Turns to face side, the direction the hit came from, drifts backward and blocks impulses for
     * the timers' 12 calls.
     */
    public final void bounceBack() {
        flags |= FLAG_REFRESHING;
        actionTimer = 0xc;
        poseTimer = 0xc;
        facing = side;
        velocity.x = ((facing == 0) ? -0x4000 : 0x4000);
    }

    /**
     * Acts only outside states 9 to 11. If both bits are set, the second setState (state 10) wins.
     */
    public static void triggerAftermath(final Fighter fighter) {
        if (STATE_BOUNCE_LEFT > fighter.state || fighter.state > 11) {
            if ((fighter.flags & 0x10000000) != 0x0) {
                fighter.setState(STATE_BOUNCE_LEFT);
            }
            if ((fighter.flags & 0x20000000) != 0x0) {
                fighter.setState(STATE_BOUNCE_RIGHT);
            }
        }
    }

    /**
     * Requires a partner. It stops both fighters and sets flag 0x10, which raises this fighter's
     * depth by one.
     */
    public final void lockToPartner() {
        flags |= 0x10;
        velocity.x = 0;
        velocity.y = 0;
        partner.velocity.x = 0;
        partner.velocity.y = 0;
    }

    /**
     * Puts this fighter distance behind the partner relative to its own facing and turns the
     * partner (reversed when reverse is set). It then sends a zero-damage hit of type 10 or 11.
     */
    public final void throwPartner(final boolean reverse, final int distance) {
        final int hitType = (reverse ? 10 : 11);
        final int direction = (reverse ? (facing ^ 0x1) : facing);
        position.set(partner.position.x + ((facing == 0) ? (-distance) : distance), partner.position.y, position.z);
        lockToPartner();
        partner.facing = direction;
        partner.receiveHit(this, 0, hitType, facing, 0);
    }

    /**
     * Snaps the partner 0x14000 in front of this fighter with the same facing, or the opposite
     * facing when reverse is set.
     */
    public final void attachPartner(final boolean reverse) {
        if (partner != null) {
            partner.position.copyFrom(position);
            partner.position.x += ((facing == 0) ? 0x14000 : (-0x14000));
            partner.facing = facing;
            if (reverse) {
                partner.facing ^= 0x1;
            }
        }
    }

    /**
     * Moves this fighter to the partner rather than the reverse. The partner's pose timer of 2
     * keeps canAttack and findTarget from picking it while the hold is renewed.
     */
    public final void holdPartner(final boolean reverse, final int distance) {
        if (partner != null && partner.health > 0) {
            flags |= 0x10;
            partner.poseTimer = 2;
            partner.facing = facing;
            position.copyFrom(partner.position);
            position.x += ((facing == 0) ? (-distance) : distance);
        }
    }

    /**
     * Only while facing 1 during the first 5 calls of a state, and only right of x 0x6e000; both
     * fighters shift left together.
     */
    public final void pushApart() {
        if (partner != null && facing == 1) {
            if (position.x > 0x6e000 && elapsed < 5) {
                position.x -= 0x8000;
                partner.position.x -= 0x8000;
            }
        }
    }

    public static int randomOffset() {
        // Subtraction binds before the shift, so the random value minus 2 is shifted by 11.
        return World.random(4) - 2 << 11;
    }

    /**
     * Releases any partner, hides the fighter and sets the dying bit that stops it being hit or
     * found.
     */
    public final void markDead() {
        clearPartner();
        flags &= 0xfffffffe;
        flags |= FLAG_DYING;
    }

    public final void fireEffect() {
        if (pendingEffect == 0) {
            return;
        }
        // With flag 0x100 the amount comes from the stored event parameter, and otherwise it is 1.
        final int count = ((flags & 0x100) != 0) ? (effectParam - 1) : 1;
        switch (pendingEffect) {
            case 1: {
                World.spawnItem(3, position.x, position.y, 0x20000, count);
                break;
            }
            case 2: {
                World.spawnItem(4, position.x, position.y, 0x20000, count);
                break;
            }
            case 3: {
                World.spawnItem(5, position.x, position.y, 0x20000, count);
                break;
            }
        }
        // Cleared after spawning, so each pending effect fires at most once.
        pendingEffect = 0;
    }

    public static void addScore(final int amount) {
        GameView.addMoney(amount);
    }

    public final void handleEvent(final int event, final int param) {
        switch (event) {
            default: {
                return;
            }
            case 1: {
                GameView.addMoney(500);
                return;
            }
            case 2: {
                GameView.addMoney(2000);
                return;
            }
            case 3:
            case 4:
            case 5: {
                // A previous pending effect is fired before the new one replaces it, so it is not
                // lost.
                fireEffect();
                pendingEffect = event - 2;
                effectParam = param;
                return;
            }
            case 6: {
                // Already at full health pays a bonus instead. Example: health 8500 becomes 11500
                // and is capped to 10000.
                if (health >= 10000) {
                    GameView.addMoney(500);
                }
                health += 3000;
                if (health > 10000) {
                    health = 10000;
                    return;
                }
                return;
            }
            case 7: {
                if (health >= 10000) {
                    GameView.addMoney(10000);
                }
                health = 10000;
                return;
            }
            case 8: {
                // Lives and specials are capped at 9.
                if (++GameView.gLives[0] > 9) {
                    GameView.gLives[0] = 9;
                    return;
                }
                return;
            }
            case 9: {
                if (++GameView.gSpecials[0] > 9) {
                    GameView.gSpecials[0] = 9;
                    return;
                }
                return;
            }
            case 10: {
                World.spawnObject(3, 0, 0xf0000, 0);
                return;
            }
        }
    }

    public final void resetAction() {
        runAction(state, motionSteps);
    }

    /**
     * Runs the common timed states; other values fall to default and do nothing. attackActive is
     * reset on every call and set again only in states 16 to 19, which tryRangedAttack checks.
     */
    public final void runAction(int action, final int[] array) {
        attackActive = false;
        switch (action) {
            default: {
                break;
            }
            case 22: {
                if (240 <= elapsed) {
                    setState(STATE_FOLLOW);
                    break;
                }
                break;
            }
            case 20: {
                if (frameEnded) {
                    setState(12);
                    break;
                }
                break;
            }
            // Stored power is dealt as damage exactly when elapsed hits 11. When the animation
            // ends the fighter is shifted along its facing, then goes to 14 if dead or 5
            // otherwise.
            case 16: {
                attackActive = true;
                if (elapsed == 11) {
                    invincibleTimer = 20;
                    applyDamage(power);
                    World.shakeScreen();
                    spawnBlast(array[0] >> 12, 0, 0);
                }
                if (frameEnded) {
                    position.x += ((facing == 0) ? array[0] : (-array[0]));
                    if (health <= 0) {
                        setState(14);
                        break;
                    }
                    setState(5);
                    break;
                }
                break;
            }
            // Like state 16 but hits at elapsed 7 and moves along side using array entry 2.
            case 19: {
                attackActive = true;
                if (elapsed == 7) {
                    invincibleTimer = 20;
                    applyDamage(power);
                    World.shakeScreen();
                    spawnBlast(-36, 0, -8);
                }
                if (frameEnded) {
                    position.x += ((side == 0) ? array[2] : (-array[2]));
                    if (health <= 0) {
                        setState(14);
                        break;
                    }
                    setState(5);
                    break;
                }
                break;
            }
            case 17: {
                attackActive = true;
                if (frameEnded) {
                    setState(18);
                    break;
                }
                break;
            }
            // Hits at elapsed 12, clears the impulse block, and turns around when the animation
            // ends.
            case 18: {
                attackActive = true;
                if (elapsed == 12) {
                    flags &= 0xfffeffff;
                    invincibleTimer = 20;
                    applyDamage(power);
                    World.flashScreen();
                    spawnBlast(16, 0, 0);
                }
                if (frameEnded) {
                    facing ^= 0x1;
                    if (health <= 0) {
                        setState(14);
                        break;
                    }
                    setState(5);
                    break;
                }
                break;
            }
            // Frozen in place with a short pose timer each call until elapsed passes 21, then
            // marked dead.
            case 14: {
                velocity.set(0, 0, velocity.z);
                poseTimer = 3;
                if (elapsed > 21) {
                    markDead();
                    break;
                }
                break;
            }
            case 15: {
                // Impact effects fire only for sub-state 2 on the ground, at one set elapsed
                // value: 11, or 13 for types 12 and 15, when flag 0x400 is set. Types 13 and 14
                // trigger the boss impact, and a death adds the larger blast.
                if (subState == 2 && position.z == 0) {
                    if ((flags & 0x400) != 0x0) {
                        int impactFrame = 11;
                        if (type == 12 || type == 15) {
                            impactFrame = 13;
                        }
                        if (elapsed == impactFrame) {
                            if (type == 14 || type == 13) {
                                World.impactBoss();
                            } else {
                                World.shakeScreen();
                            }
                            poseTimer = 32;
                            if (health <= 0) {
                                if ((flags & 0x200) == 0x0) {
                                    World.offerGroup.size();
                                }
                                spawnBlast(-32, 0, 0);
                            } else {
                                spawnShockwave(-32);
                            }
                        }
                    } else if ((flags & 0x200) != 0x0) {
                        if (elapsed == 12) {
                            invincibleTimer = 8;
                            flags &= 0xfffeffff;
                        }
                        if (elapsed == 13) {
                            if (type == 9) {
                                World.flashScreen();
                            }
                            spawnShockwave(-16);
                        }
                    }
                }
                // When the animation ends, a dead fighter goes to 14, sub-state 1 goes to 3, and
                // everything else goes to 5.
                if (frameEnded) {
                    if (health <= 0) {
                        setState(14);
                        break;
                    }
                    if (subState != 1) {
                        setState(5);
                        break;
                    }
                    setState(3);
                    break;
                } else {
                    break;
                }
            }
            // States 9 to 11 slide for 30 calls; state 10 slides on x and then chains into 11 on
            // y.
            case 9: {
                position.y += slideY;
                if (30 < elapsed) {
                    setState(STATE_FOLLOW);
                    break;
                }
                break;
            }
            case 10: {
                position.x += slideX;
                if (30 < elapsed) {
                    setState(11);
                    break;
                }
                break;
            }
            case 11: {
                position.y += slideY;
                if (30 < elapsed) {
                    setState(STATE_FOLLOW);
                    break;
                }
                break;
            }
            // Held until clearHold is called; the recover timer then blocks tryGrab for 6 calls.
            case 12:
            case 13: {
                if (!waiting) {
                    setState(STATE_FOLLOW);
                    recoverTimer = 6;
                    break;
                }
                break;
            }
            // Escape: steers to the target set by chooseEscapeTarget until exactly there. Bit 1
            // lets updateState end it after 120 calls.
            case 8: {
                steerToTarget(this);
                if (this.isWithin(0, 0)) {
                    setState(STATE_FOLLOW);
                    break;
                }
                inputFlags = 1;
                break;
            }
            // Chase: retargets the camera x every call and stops within 409600. Bit 2 enables the
            // stuck check in updateState.
            case 7: {
                target.setPosition(World.cameraX, position.y);
                steerToTarget(this);
                final boolean b = Math.abs(World.cameraX - position.x) < 409600;
                if (b) {
                    setState(STATE_FOLLOW);
                    break;
                }
                inputFlags = 2;
                break;
            }
            case 5: {
                velocity.set(0, 0, velocity.z);
                if (frameEnded) {
                    setState(STATE_FOLLOW);
                    break;
                }
                break;
            }
        }
    }

    public final void clearPartner() {
        if (partner != null) {
            partner.clearHold();
            partner = null;
        }
    }

    /**
     * Turns toward the player only every third elapsed tick, which keeps facing from flipping on
     * every call. Each axis step is capped by the slide value. Example: dx 50000 with slideX 20480
     * moves 20480.
     */
    public static void steerToTarget(final Fighter fighter) {
        if (World.frozen) {
            return;
        }
        if (fighter.bounceTimer > 0) {
            --fighter.bounceTimer;
        }
        ++fighter.ticks;
        final Fighter nearest = World.findPlayer();
        if (nearest != null && fighter.elapsed % 3 == 0) {
            fighter.facing = fighter.compareX(nearest);
        }
        int dx = fighter.target.xPos - fighter.position.x;
        if (dx > fighter.slideX) {
            dx = fighter.slideX;
        } else if (dx < -fighter.slideX) {
            dx = -fighter.slideX;
        }
        int dy = fighter.target.yPos - fighter.position.y;
        if (dy > fighter.slideY) {
            dy = fighter.slideY;
        } else if (dy < -fighter.slideY) {
            dy = -fighter.slideY;
        }
        fighter.position.x += dx;
        fighter.position.y += dy;
    }

    /**
     * Works only on screen 14 and has two modes. While busy or attacking, an active attack hits
     * other actors with bits in 0xe00. Otherwise it hits players in contact and returns true.
     */
    public final boolean tryRangedAttack(final int damage, final int extra) {
        boolean b = false;
        if (GameView.gCurrentScreen != 14) {
            return false;
        }
        if (actionTimer != 0 || attackActive || (flags & 0x100) != 0x0) {
            if (attackActive) {
                if ((flags & 0x600) != 0x0) {
                    for (int i = 0; i < World.actors.size(); ++i) {
                        final Fighter other;
                        if ((other = (Fighter) World.actors.elementAt(i)) != null) {
                            if (other != this) {
                                if ((other.flags & 0xe00) != 0x0) {
                                    if (canAttack(other, 0x20000)) {
                                        setSignature(0);
                                        int direction;
                                        // State 16 knocks targets along facing and other attacks
                                        // knock them the other way; each hit pauses this fighter
                                        // for 3 calls.
                                        if (state == 16) {
                                            direction = facing;
                                        } else {
                                            direction = (facing ^ 0x1);
                                        }
                                        other.receiveHit(this, signature, 2, direction, 2000);
                                        other.spawnSpark(0, 0, 32);
                                        pauseTimer = 3;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            for (int j = 0; j < World.players.length; ++j) {
                final Fighter player;
                if ((player = World.players[j]) != null && canAttack(player, 0x10000)) {
                    // Flag 0x100000 suppresses damage, but the contact still counts for the return
                    // value.
                    if ((flags & 0x100000) == 0x0) {
                        setSignature(0);
                        player.receiveHit(this, signature, grabCode, facing, damage);
                        player.spawnSpark(0, 0, 40);
                        player.poseTimer = 5;
                    }
                    b = true;
                }
            }
        }
        return b;
    }

    /**
     * Returns the state number the hit leads to, or 0 when the hit is ignored (no health, bit
     * 0x8000000, or an unknown sub-state). Any held partner is released first, and a hit with no
     * source is negated so it pays no reward.
     */
    public final int startAction(final Fighter fighter, final int attackId, final int subState, final int direction, final int damage) {
        if (health <= 0) {
            return 0;
        }
        if ((flags & 0x8000000) != 0x0) {
            return 0;
        }
        clearPartner();
        this.attackId = attackId;
        this.subState = subState;
        side = ((direction == 0) ? 1 : 0);
        recoverTimer = 0;
        int amount;
        if (fighter != null) {
            amount = damage;
        } else {
            amount = -damage;
        }
        switch (subState) {
            default: {
                return 0;
            }
            case 11: {
                waiting = true;
                applyDamage(0);
                return 13;
            }
            case 10: {
                waiting = true;
                applyDamage(0);
                return 12;
            }
            // Sub-states 7, 8, 9 and 12 store the damage as power for runAction to deal at a timed
            // frame; applyDamage(0) still notifies the world without clearing that power.
            case 9: {
                power = amount;
                applyDamage(0);
                return 17;
            }
            case 8: {
                power = amount;
                applyDamage(0);
                return 16;
            }
            case 7: {
                power = amount;
                applyDamage(0);
                return 19;
            }
            case 6: {
                waiting = false;
                power = amount;
                return 15;
            }
            case 5:
            case 4: {
                applyDamage(amount);
                return 20;
            }
            // Immediate damage. Example: sub-state 2 from a source with 3000 damage takes 3000
            // health and returns 15.
            case 3:
            case 2:
            case 1: {
                waiting = false;
                applyDamage(amount);
                return 15;
            }
            case 12: {
                power = amount;
                applyDamage(0);
                return 22;
            }
            case 0: {
                return 0;
            }
        }
    }

    /**
     * Always releases the partner and zeroes health. It returns false while the fighter is in a
     * timed hit state (14, 16 to 19, or 15 with sub-state 2), and true otherwise.
     */
    public final boolean isActionOver() {
        clearPartner();
        health = 0;
        switch (state) {
            default: {
                return true;
            }
            case 14:
            case 16:
            case 17:
            case 18:
            case 19: {
                return false;
            }
            case 15: {
                return subState != 2;
            }
        }
    }

    /**
     * Releases the sprite and attachment and nulls both, so a second call does nothing.
     */
    public final void dispose() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
        if (attachment != null) {
            attachment.clear();
            attachment = null;
        }
    }
}
