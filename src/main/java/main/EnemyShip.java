/*
 * Runs one enemy fighter as a numbered state machine on top of Fighter. setState enters a state by
 * clearing motion and setting slide speeds, a target point, grab codes and an animation frame;
 * onEnter then runs the current state's per-call logic, chooses the next state, calls
 * updatePhysics and draws. Most tables are indexed by `variant`. The chance and range tables are
 * also indexed by a hard index, which is 1 only when World.difficulty is 2. Chance values are
 * percentages tested against one `World.random(100)` roll per call, and ranges feed attackDamage.
 */
package main;

public final class EnemyShip extends Fighter {
	/**
	 * Starting health per variant, copied into both `health` and `fullHealth` by the constructor.
	 */
	private static final int[] startHealth = new int[]{
		5000,
		10000,
		12500
	};

	/**
	 * Speed tables indexed by variant, in the same units as positions, where distances elsewhere
	 * are written as multiples of 4096; getSpeedX and getSpeedY pick one by state and rescale it
	 * by World.speedScale.
	 */
	private static final int[] speedXTable = new int[]{
		10240,
		11468,
		12288
	};

	private static final int[] speedYTable = new int[]{
		10240,
		11468,
		12288
	};

	private static final int[] speedXDive = new int[]{
		21299,
		9011,
		9011
	};

	private static final int[] speedYDive = new int[]{
		9011,
		9011,
		9011
	};

	private static final int[] speedXSweep = new int[]{
		11468,
		11468,
		11468
	};

	private static final int[] speedYSweep = new int[]{
		9011,
		9011,
		9011
	};

	private static final int[] speedXRetreat = new int[]{
		24576,
		24576,
		24576
	};

	private static final int[] speedYArc = new int[]{
		9011,
		11059,
		13107
	};

	/**
	 * Chance tables are laid out [hard][variant]; each entry is compared against a roll in onEnter
	 * through getLimit.
	 */
	private static final int[][] stompChance = new int[][]{
		{15, 30, 40},
		{20, 20, 20}
	};

	private static final int[][] swoopChance = new int[][]{
		{15, 30, 40},
		{15, 30, 40}
	};

	private static final int[][] dashChance = new int[][]{
		{15, 20, 25},
		{15, 20, 25}
	};

	/**
	 * Laid out [hard][variant][slot]: slot 0 feeds the first test in state 23, and slots 0 and 1
	 * decide whether states 40 and 41 continue to the next state.
	 */
	private static final int[][][] comboChance = new int[][][]{
		{
			{35, 20, 5}, {15, 30, 20}, {10, 30, 30}
		},
		{
			{50, 20, 5}, {50, 30, 20}, {50, 30, 30}
		}
	};

	private static final int[][] grabChance = new int[][]{
		{20, 30, 50},
		{50, 50, 50}
	};

	private static final int[][] stompAfterHitChance = new int[][]{
		{70, 70, 70},
		{70, 70, 70}
	};
	
	/**
	 * Offset from the player that state 26 steers toward, picked once in setState and re-added to
	 * the player's position on each call.
	 */
	private int targetOffsetX;
	private int targetOffsetY;
	private boolean idleFlag;
	/**
	 * Counts entries into state 30 since state 28 reset it; state 29 checks it to end the pass
	 * cycle.
	 */
	private int attackCount;
	/**
	 * Phase of the track changes in onEnter, from 0 to 3; it only ever increases.
	 */
	private int phase;
	private static final int[] resetHealth = new int[]{
		20000,
		20000
	};

	/**
	 * Damage tables for attackDamage, laid out [hard][variant] and chosen by the current attack
	 * state.
	 */
	private static final int[][] rangeA = new int[][]{
		{800, 800, 800}, {800, 800, 800}
	};

	private static final int[][] rangeB = new int[][]{
		{1500, 1500, 1500}, {1500, 1500, 1500}
	};

	private static final int[][] rangeC = new int[][]{
		{1000, 1000, 1000}, {1000, 1000, 1000}
	};

	private static final int[][] rangeD = new int[][]{
		{1800, 1800, 1800}, {1800, 1800, 1800}
	};

	private static final int[][] rangeE = new int[][]{
		{2300, 2300, 2300}, {2300, 2300, 2300}
	};
	
	public EnemyShip(AnimatedSprite animS, int variantIndex, int startX, int startY, int startZ, int startFacing, int lane) {
		super(9, variantIndex, startX, startY, startZ, startFacing, lane);
		this.flags = this.flags | 33281;
		this.sprite = new Sprite(0, animS);
		this.attachment = new SpriteMath(this.position, new Vec3(65536, 32768, 131072));
		this.bounceTimer = 0;
		this.ticks = 0;
		this.prevPosition = new Vec3(this.position.x, this.position.y, this.position.z);
		this.stuckTime = 0;
		// Health depends on `variant`, so the variant must already be set by the super
		// constructor.
		this.health = startHealth[this.variant];
		this.fullHealth = this.health;
		this.healthGauge = World.scaledHealth(this.health);
		this.phase = 0;
	}
	
	/**
	 * Replaces the variant's start health with the larger reset value and recomputes the gauge.
	 * With health at 20000, the phase checks in onEnter pass the first two thresholds on
	 * consecutive calls.
	 */
	public final void setBossHealth() {
		this.health = resetHealth[this.variant];
		this.fullHealth = this.health;
		this.healthGauge = World.scaledHealth(this.health);
	}
	
	/**
	 * Enters `newState`. The state is stored before the switch, so getSpeedX, getSpeedY and
	 * attackDamage inside it read the new state's tables. Velocity x and y are zeroed for every
	 * state and z is kept, so each state starts with no horizontal motion.
	 */
	public final void setState(int newState) {
		EnemyShip self = this;
		Fighter target = World.findPlayer();
		self.state = newState;
		self.clearPosition();
		self.idleFlag = false;
		self.velocity.set(0, 0, self.velocity.z);
		switch(newState) {
			case 3:
				self.velocity.set(0, 0, self.velocity.z);
				self.slideX = self.getSpeedX();
				self.slideY = self.getSpeedY();
				self.playFrame(1);
				break;
			case 4:
				self.playFrame(0);
				break;
			case 5:
				self.resetVelocityAndPlay(15);
				break;
			case 7:
				trackPlayer(self);
				self.playFrame(0);
				break;
			case 8:
				chooseEscapeTarget(self);
				self.playFrame(0);
				break;
			case 9:
				flingUp(self);
				self.playFrame(0);
				break;
			case 10:
				flingLeft(self);
				self.playFrame(0);
				break;
			case 11:
				flingDown(self);
				self.playFrame(0);
				break;
			case 12:
				self.resetVelocityAndPlay(7);
				break;
			case 13:
				self.resetVelocityAndPlay(8);
				break;
			case 14:
				self.stunTimer = 32;
				self.resetVelocityAndPlay(13);
				break;
			case 15:
				// Set by onDefeat to 2 for the bounce-back form; any other subState gets the plain
				// frame-5 reset.
				switch(self.subState) {
					case 2:
						self.bounceBack();
						self.playFrame(9);
						draw();
						return;
					default:
						self.resetVelocityAndPlay(5);
						draw();
						return;
				}
			case 16:
				self.resetVelocityAndPlay(16);
				break;
			case 17:
				self.resetVelocityAndPlay(11);
				break;
			case 18:
				self.recoil();
				self.playFrame(10);
				break;
			case 19:
				self.resetVelocityAndPlay(12);
				break;
			case 20:
				self.resetVelocityAndPlay(6);
				break;
			case 22:
				self.resetVelocityAndPlay(21);
				break;
			case 23:
				self.bounceTimer = (World.random(15) + 15);
				self.playFrame(1);
				break;
			case 24:
				self.facing = self.compareX(target);
				self.slideX = self.getSpeedX();
				self.slideY = self.getSpeedY();
				// Picks a point above or below the player on a random side, at least 5 units away
				// in the 4096 scale, then clamps it.
				int offset = (5 + World.random(45)) << 12;
				int dir = World.random(2) == 0 ? 1 : -1;
				self.target.yPos = (target.position.y + (offset * dir));
				self.clampTargetY();
				self.playFrame(0);
				break;
			case 25:
				self.slideX = self.getSpeedX();
				self.slideY = self.getSpeedY();
				self.target.yPos = (target.position.y + (30 * 4096 * (self.position.y < target.position.y ? -1 : 1)));
				self.clampTargetY();
				self.playFrame(0);
				break;
			case 26:
				self.targetOffsetX = 50 * 4096 * (self.compareX(target) == 0 ? -1 : 1);
				// Subtraction binds tighter than the shift, so this is `(25 - random(50)) << 12`,
				// which centres the offset around the player.
				self.targetOffsetY = 25 - World.random(50) << 12;
				self.playFrame(0);
				break;
			case 27:
				self.target.xPos = (target.position.x + (60 * 4096 * (self.compareX(target) == 0 ? -1 : 1)));
				self.target.yPos = (World.random(2) == 0 ? target.position.y + (5 * 4096) : target.position.y - (5 * 4096));
				if((self.ticks & 3) == 0) {
					self.facing = self.compareX(target);
				}
				
				self.slideX = self.getSpeedX();
				self.slideY = self.getSpeedY();
				self.playFrame(0);
				break;
			case 28:
				self.attackCount = 0;
				if(self.compareX(target) == 0) {
					self.facing = 1;
					self.target.xPos = (target.position.x - 150 * 4096);
					self.slideX = -(self.getSpeedX());
				} else {
					self.facing = 0;
					self.target.xPos = (target.position.x + 150 * 4096);
					self.slideX = self.getSpeedX();
				}
			
				self.target.yPos = target.position.y;
				// Spreads the vertical gap over the same number of steps the horizontal gap takes
				// at `slideX`. Example: dx = 614400 and slideX = 24576 give (614400<<12)/24576 =
				// 102400 steps in fixed point. Then dy = 40960 gives (40960<<12)/102400 = 1638,
				// which is under the variant-0 arc speed 9011, so no clamp applies. `max(1, …)`
				// keeps the outer divisor from being zero.
				self.slideY = (int)((((long)target.position.y - (long)self.position.y) << 12) / Math.max(1, Math.abs((((long)target.position.x - (long)self.position.x) << 12) / (long)self.slideX)));
				// Caps the vertical slide at the state's Y speed and keeps its sign.
				if(self.getSpeedY() < Math.abs(self.slideY)) {
					int sign = 1;
					if(self.slideY < 0) {
						sign = -1;
					}
					
					self.slideY = self.getSpeedY() * sign;
				}
				self.playFrame(19);
				break;
			case 29:
			case 34:
				self.facing = self.compareX(target);
				// Converts the slide into velocity and turns `slideX` into a brake that onEnter
				// adds on each call. Example: 24576 becomes velocity 24576 with slideX -2457, so
				// after ten calls velocity is down to 6.
				self.velocity.x = self.slideX;
				self.slideX = -self.slideX / 10;
				self.velocity.y = self.slideY;
				self.slideY = -self.slideY / 10;
				self.frameTick = 6;
				self.playFrame(3);
				break;
			case 30:
				self.attackCount++;
				self.facing = self.compareX(target);
				// `facing` 0 slides toward positive x and any other value toward negative x; the Y
				// slide is then derived the same way as in state 28.
				self.slideX = self.getSpeedX() * (self.facing == 0 ? 1 : -1);
				self.target.yPos = target.position.y;
				self.slideY = (int)((((long)target.position.y - (long)self.position.y) << 12) / Math.max(1, Math.abs((((long)target.position.x - (long)self.position.x) << 12) / (long)self.slideX)));
				if(self.getSpeedY() < Math.abs(self.slideY)) {
					int sign = 1;
					if(self.slideY < 0) {
						sign = -1;
					}
					
					self.slideY = self.getSpeedY() * sign;
				}
				self.playFrame(19);
				break;
			case 31:
				self.slideX = self.getSpeedX() * (self.compareX(target) == 0 ? 1 : -1);
				self.playFrame(19);
				break;
			case 32:
				self.frameTick = 23;
				self.playFrame(2);
				break;
			case 33:
				if(self.compareX(target) == 0) {
					self.facing = 0;
					self.target.xPos = (target.position.x + 50 * 4096);
				} else {
					self.facing = 1;
					self.target.xPos = (target.position.x - 50 * 4096);
				}

				self.slideX = self.getSpeedX();
				self.target.yPos = target.position.y;
				self.slideY = self.getSpeedY();
				self.playFrame(19);
				break;
			case 35:
				self.slideX = self.getSpeedX();
				self.slideY = self.getSpeedY();
				self.playFrame(0);
				break;
			case 36:
				self.slideX = self.getSpeedX();
				self.slideY = self.getSpeedY();
				self.playFrame(0);
				break;
			case 37:
				self.facing = self.compareX(target);
				self.grabCode = 2;
				self.playFrame(2);
				break;
			case 38:
				self.facing = self.compareX(target);
				self.grabCode = 2;
				self.playFrame(20);
				break;
			case 39:
				self.grabCode = 2;
				self.playFrame(20);
				break;
			case 40:
			case 41:
				self.grabCode = 1;
				self.playFrame(4);
				break;
			case 42:
				self.grabCode = 2;
				self.playFrame(3);
				break;
			case 43:
				// A throw needs a partner; without one it falls back to idle through a nested
				// setState.
				if(self.partner == null) {
					self.setState(3);
					break;
				}
				
				self.throwPartner(true, 30 * 4096);
				self.playFrame(17);
				break;
			case 44:
				// Hits the held partner with the damage for state 44, taken from the `rangeE`
				// table.
				self.partner.receiveHit(self, self.signature, 7, self.facing, self.attackDamage());
				self.grabCode = 6;
				self.playFrame(18);
		}
		
		draw();
	}
	
	/**
	 * Per-call update. It finds the player, drops to idle when a throw has lost its partner or
	 * recoverTimer is still running, and runs the current state. It then advances physics, updates
	 * the track phase and draws.
	 */
	public final void onEnter() {
		Fighter target = World.findPlayer();
		int dx = 0;
		int dy = 0;
		if(target == null) {
			// With no player, an inactive ship is put on a 10-call recovery, which holds it in
			// idle below.
			if(!isActive()) {
				recoverTimer = 10;
			}
		} else {
			dx = horizontalDistance(target);
			dy = verticalDistance(target);
		}
		
		attackActive = false;
		if(43 <= state && state <= 44) {
			// A throw needs a held partner; without one, fall back to idle
			if(partner == null) {
				setState(3);
				recoverTimer = 4;
			}
		} else {
			// Outside the throw states no partner is kept.
			clearPartner();
		}
		
		if(state != 3 && recoverTimer > 0) {
			setState(3);
		}
		
		triggerAftermath(this);
		stateLogic:
		{
			// States 6 through 22 are handled by the shared runAction logic; every other state
			// goes through the switch below.
			if(5 < state && state <= 22) {
				runAction(state, motionSteps);
			} else {
				int absDy = dy;
				int absDx = dx;
				Fighter target2 = target;
				EnemyShip self = this;
				// One roll per call is shared by every chance test in this call. Each test asks
				// `limit > roll`, so a limit of 0 never passes.
				int roll = World.random(100);
				switch(self.state) {
					case 0:
						self.setState(3);
						break;
					// Cases that `break` instead of `break stateLogic`, here 0 and 3, fall through
					// to the idle tail that counts down recoverTimer.
					case 3:
						break;
					case 4:
						self.signature = 0;
						self.attackId = 0;
						break stateLogic;
					case 5:
						if(!self.frameEnded) {
							break stateLogic;
						}
						
						// 327680 is 80 units and 61440 is 15 units in the 4096 scale.
						if(327680 < absDx && 61440 < absDy && self.getLimit(0) > roll) {
							self.setState(37);
							break stateLogic;
						}
						
						self.setState(3);
						break stateLogic;
					case 23:
						// Waits out the random 15-to-29-call delay set when state 23 was entered.
						if(self.bounceTimer < self.elapsed) {
							// getLimit returns cumulative thresholds here. For easy variant 0 they
							// are 35, 55 and 70. A roll of 40 fails the first test and passes the
							// second, which selects state 36.
							if(self.getLimit(0) > roll) {
								self.setState(35);
								break stateLogic;
							}
							
							if(self.getLimit(1) > roll) {
								self.setState(36);
								break stateLogic;
							}
							
							if(self.getLimit(2) > roll) {
								self.setState(28);
								break stateLogic;
							}
							
							// Close horizontally (under 40 units) but offset by at least 5 units
							// vertically: circle the player in state 26.
							if(163840 > absDx && 20480 <= absDy && absDx <= 204800) {
								self.setState(26);
								break stateLogic;
							}
							
							self.setState(24);
						}
						break stateLogic;
					case 24:
						// Aims 40 units to one side of the player, on the side given by compareX,
						// and steers toward it.
						self.target.xPos = (target2.position.x + 40 * 4096 * (self.compareX(target2) == 0 ? -1 : 1));
						self.steerToTarget(self);
						if(327680 > absDx && 40960 > absDy && self.getLimit(0) > roll) {
							self.setState(37);
							break stateLogic;
						}
						
						if(450560 < absDx && 40960 >= absDy && self.getLimit(1) > roll) {
							self.setState(31);
							break stateLogic;
						}
						
						if(163840 > absDx && 20480 <= absDy && absDx <= 204800) {
							self.setState(26);
							break stateLogic;
						}
						
						// With no attack chosen, the ship returns to state 23 every 24 elapsed
						// calls to roll again.
						if((self.elapsed % 24) == 0) {
							self.setState(23);
						}
						break stateLogic;
					case 26:
						self.target.xPos = target2.position.x + self.targetOffsetX;
						self.target.yPos = target2.position.y + self.targetOffsetY;
						self.steerToTarget(self);
						if(32 < self.elapsed) {
							self.setState(23);
						}
						break stateLogic;
					case 27:
						self.steerToTarget(self);
						if(32 < self.elapsed) {
							self.setState(23);
							break stateLogic;
						}
						
						if(self.isWithin(0, 0)) {
							// On reaching the point early, the rest of the 32-call window becomes
							// recovery time.
							self.recoverTimer = 32 - self.elapsed;
						}
						break stateLogic;
					// Position moves directly by the slide; once inside the isWithin window,
					// `++state` moves 28 to 29 or 33 to 34.
					case 28:
					case 33:
						self.position.x += self.slideX;
						self.position.y += self.slideY;
						if(self.isWithin(10 * 4096, 100 * 4096)) {
							self.setState(++self.state);
						}
						
						self.inputFlags = 3;
						break stateLogic;
					case 29:
					case 34:
						self.velocity.x += self.slideX;
						self.velocity.y += self.slideY;
						self.spawnPuff(0, 0, 0);
						self.frameTick = 6;
						if(10 < self.elapsed) {
							// From 29 the cycle alternates with 30 until attackCount reaches 3. So
							// 28 resets it, three entries into 30 raise it to 3, and the next 29
							// goes to 32. State 34 always leads to 37.
							self.setState(self.state == 29 ? (3 > self.attackCount ? 30 : 32) : 37);
						}
						
						self.inputFlags = 2;
						break stateLogic;
					case 30:
						self.position.x += self.slideX;
						self.position.y += self.slideY;
						// Still facing the player and within 70 by 10 units: attack with state 38.
						if(self.facing == self.compareX(target2) && 70 * 4096 > absDx && 10 * 4096 > absDy) {
							self.setState(38);
							break stateLogic;
						}
						
						// Once the player is behind and more than 50 units away, brake and turn
						// through state 29.
						if(self.facing != self.compareX(target2) && 50 * 4096 < absDx) {
							self.setState(29);
							break stateLogic;
						}
						
						self.inputFlags = 7;
						break stateLogic;
					case 31:
						self.position.x += self.slideX;
						self.spawnPuff(0, 0, 0);
						// Moves horizontally only and attacks with state 39 within 70 by 10 units.
						if(70 * 4096 > absDx && 10 * 4096 > absDy) {
							self.setState(39);
							break stateLogic;
						}
						
						self.inputFlags = 7;
						break stateLogic;
					case 32:
						// Holds the frame tick at 23 for about 30 calls before returning to idle.
						self.frameTick = 23;
						if(30 < self.elapsed) {
							self.setState(3);
						}
						break stateLogic;
					case 35:
						// Approaches a point 50 units from the player, on the side chosen by
						// compareX, and starts state 40 once inside the 5 by 10 unit window.
						if(self.compareX(target2) == 0) {
							self.target.xPos = (target2.position.x - 50 * 4096);
						} else {
							self.target.xPos = (target2.position.x + 50 * 4096);
						}
						
						self.target.yPos = target2.position.y;
						self.steerToTarget(self);
						if(self.isWithin(5 * 4096, 10 * 4096)) {
							self.setState(40);
							break stateLogic;
						}
						
						self.inputFlags = 7;
						break stateLogic;
					case 36:
						if(self.compareX(target2) == 0) {
							self.target.xPos = (target2.position.x - 30 * 4096);
						} else {
							self.target.xPos = (target2.position.x + 30 * 4096);
						}
						
						self.target.yPos = target2.position.y;
						self.steerToTarget(self);
						// At the 30-unit point it looks for a fighter within 32 by 5 units to
						// seize; with none found it idles for 10 calls.
						if(self.isWithin(1 * 4096, 5 * 4096)) {
							Fighter found;
							if((found = self.findTarget(32 * 4096, 5 * 4096)) != null) {
								self.partner = found;
								self.setState(43);
								break stateLogic;
							}
							
							self.recoverTimer = 10;
							self.setState(3);
							break stateLogic;
						}
						
						self.inputFlags = 7;
						break stateLogic;
					case 37:
						// Lunges toward the player at elapsed 7, stops and shakes the screen at
						// 15, then spawns three puffs on each later call until the frame ends.
						if(7 == self.elapsed) {
							if(self.position.x < target2.position.x) {
								self.velocity.x = self.getSpeedX();
							} else {
								self.velocity.x = -self.getSpeedX();
							}
						}
						
						if(15 == self.elapsed) {
							self.velocity.x = 0;
							World.shakeScreen();
						}
						
						if(15 < self.elapsed) {
							self.spawnPuff(5 - World.random(10), 0, 0);
							self.spawnPuff(25 - World.random(10), 0, 0);
							self.spawnPuff(-15 - World.random(10), 0, 0);
						}
						
						if(self.frameEnded) {
							self.setState(3);
							break stateLogic;
						}
						break stateLogic;
					case 38:
						if(self.frameEnded) {
							self.setState(3);
							break stateLogic;
						}
						break stateLogic;
					case 39:
						if(self.frameEnded) {
							self.setState(3);
							break stateLogic;
						}
						break stateLogic;
					case 40:
					case 41:
						if(self.frameEnded) {
							// getLimit reads comboChance slot `state - 40`, so 40 tests slot 0 and
							// 41 tests slot 1; a pass advances to 41 or 42.
							if(self.getLimit(0) > roll) {
								self.setState(++self.state);
							} else {
								self.setState(3);
							}
						}
						break stateLogic;
					case 42:
						if(self.frameEnded) {
							self.setState(3);
							break stateLogic;
						}
						break stateLogic;
					case 43:
						self.holdPartner(true, 30 * 4096);
						// Holds the partner for 8 calls, then sets its pose timer and moves to
						// state 44.
						if(8 < self.elapsed) {
							self.partner.poseTimer = 16;
							self.setState(44);
						}
						break stateLogic;
					case 44:
						if(self.frameEnded) {
							self.setState(3);
						}
						break stateLogic;
					default:
						break stateLogic;
				}
			
				// Idle tail: attack ids are cleared, and once recoverTimer is spent the ship
				// starts tracking the player in state 24, or waits another 10 calls if there is no
				// player.
				self.signature = 0;
				self.attackId = 0;
				if(self.recoverTimer > 0) {
					self.recoverTimer--;
				} else {
					if(target2 != null) {
						self.setState(24);
					} else {
						self.recoverTimer = 10;
					}
				}
			}
		}
		
		super.updatePhysics();
		// Signal each boss phase as health drops past its thresholds
		if((1024 & this.flags) > 0) {
			// On stage 7 every phase plays track 2. Elsewhere phase 0 plays track 4 at once, then
			// tracks 3 and 7 play as health reaches 20000 and 10000.
			int mode = World.stage == 7 ? 1 : 0;
			if(this.phase == 0) {
				World.setTrack(mode != 0 ? 2 : 4);
				++this.phase;
			} else if(this.phase == 1) {
				if(this.health <= 20000) {
					World.setTrack(mode != 0 ? 2 : 3);
					++this.phase;
				}
			} else if(this.phase == 2) {
				if(this.health <= 10000) {
					World.setTrack(mode != 0 ? 2 : 7);
					++this.phase;
				}
			}
		}
		
		draw();
	}
	
	/**
	 * Damage for the current attack state comes from the matching range table. Difficulty 2 uses
	 * the hard row and adds 100; for example, state 44 gives 2300 + 100 = 2400. States without a
	 * table return 1000 and get no bonus.
	 */
	private int attackDamage() {
		int hard = 2 == World.difficulty ? 1 : 0;
		int timing;
		switch(this.state) {
			case 37:
				timing = rangeC[hard][this.variant];
				break;
			case 40:
			case 41:
				timing = rangeA[hard][this.variant];
				break;
			case 42:
				timing = rangeB[hard][this.variant];
				break;
			case 38:
			case 39:
				timing = rangeD[hard][this.variant];
				break;
			case 44:
				timing = rangeE[hard][this.variant];
				break;
			default:
				return 1000;
		}
		
		return timing + (2 == World.difficulty ? 100 : 0);
	}
	
	public final void onLeave() {
		tryRangedAttack(this.attackDamage(), 0);
	}
	
	/**
	 * startAction decides the reaction; only a positive result is taken as the next state.
	 */
	public final void receiveHit(Fighter attacker, int attackId, int hitType, int direction, int damage) {
		int result;
		if((result = this.startAction(attacker, attackId, hitType, direction, damage)) > 0) {
			this.setState(result);
		}
	}
	
	public final void onDefeat() {
		// Only once the current action is over does it switch to the bounce-back form of state 15.
		if(this.isActionOver()) {
			this.subState = 2;
			this.setState(15);
		}
	}
	
	public final void onTick() {
		Renderer.add(this.sprite);
	}
	
	public final void onRelease() {
		this.dispose();
	}
	
	/**
	 * Targetable only when poseTimer has run out and the ship is not waiting, and only in the
	 * listed states.
	 */
	public final boolean isTargetable() {
		if(poseTimer <= 0 && !waiting) {
			switch(state) {
				case 3:
				case 4:
				case 9:
				case 10:
				case 11:
				case 22:
				case 23:
				case 24:
				case 26:
				case 27:
				case 32:
				case 35:
				case 36:
					break;
				case 15:
					// State 15 counts only with subState 1; any other subState falls through to
					// the default.
					if(subState == 1) {
						break;
					}
				default:
					return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * States not listed get 0. A non-default speedScale rescales the speed in long arithmetic; for
	 * example, 24576 with a scale of 2048 gives 12288.
	 */
	private int getSpeedX() {
		int i = 0;
		switch(state) {
			case 24:
			case 27:
			case 35:
			case 36:
				i = speedXTable[variant];
				break;
			case 25:
				i = speedXDive[variant];
				break;
			case 28:
			case 30:
			case 31:
				i = speedXRetreat[variant];
				break;
			case 33:
			case 37:
				i = speedXSweep[variant];
		}
		
		if(4096 != World.speedScale) {
			i = (int)((long)i * (long)World.speedScale >> 12);
		}
		
		return i;
	}
	
	private int getSpeedY() {
		int i = 0;
		// States 31 and 37 are absent here, so their Y speed is 0.
		switch(this.state) {
			case 24:
			case 27:
			case 35:
			case 36:
				i = speedYTable[this.variant];
				break;
			case 25:
				i = speedYDive[this.variant];
				break;
			case 28:
			case 30:
				i = speedYArc[this.variant];
				break;
			case 33:
				i = speedYSweep[this.variant];
		}
		
		if(4096 != World.speedScale) {
			i = (int)((long)i * (long)World.speedScale >> 12);
		}
		
		return i;
	}
	
	/**
	 * Reads the table chosen by the current state, so it must be called before setState changes
	 * the state. Unlisted states and indexes return 0, which no roll passes.
	 */
	private int getLimit(int index) {
		int limit = 0;
		int hard = 2 == World.difficulty ? 1 : 0;
		switch(this.state) {
			case 5:
				limit = stompAfterHitChance[hard][this.variant];
				break;
			case 23:
				switch(index) {
					case 0:
						limit = comboChance[hard][this.variant][0];
						break;
					case 1:
						limit = comboChance[hard][this.variant][0] + grabChance[hard][this.variant];
						break;
					case 2:
						limit = comboChance[hard][this.variant][0] + grabChance[hard][this.variant] + swoopChance[hard][this.variant];
				}
				break;
			case 24:
				switch(index) {
					case 0:
						limit = stompChance[hard][this.variant];
						break;
					case 1:
						limit = dashChance[hard][this.variant];
				}
				break;
			case 40:
			case 41:
				limit = comboChance[hard][this.variant][this.state - 40];
		}
		
		return limit;
	}
}
