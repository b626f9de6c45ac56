/*
 * Models a short-lived flying actor that is either placed directly or launched from another
 * Fighter, moves along a fixed, aimed or decelerating path, and removes itself once it leaves
 * bounds, lands or finishes its animation. Each frame, onEnter runs checks chosen by type and then
 * physics and drawing, onLeave tests contact against the other actors in World.actors and deals
 * damage, and onTick queues the sprite and removes crashed instances. Behavior is selected by the
 * integer type and state, and being hit moves types 8, 15 and 19 into state 14. The static target2
 * is shared by all instances and is overwritten by each new type 10 launch.
 */
package main;

public final class Aircraft extends Fighter
{

	// Positions and velocities are fixed point with 12 fractional bits.
	private static final int[]		SPEEDS		= {81920, 94208, 81920, 81920};
	private static final int[]		SPEED_B;
	private static final int[]		ACCEL_A;
	private static final int[]		ACCEL_B;
	private static final int[]		TURN_RATE;
	private static final int[]		TURN_RATE_ALT;
	
	
	/**
	 * Launcher of the most recent type 10 aircraft, shared by every instance; onLeave hits it when
	 * close, and receiveHit removes a type 10 aircraft only when the hit comes from it.
	 */
	private static Fighter			target2;

	/**
	 * Allocated only for type 10, the only type whose physics reads it, as a per-frame change to
	 * velocity.
	 */
	private Vec3					accel;
	/**
	 * Launcher facing captured for type 10; onEnter uses it to choose which world bound ends the
	 * flight.
	 */
	private int						direction;
	/**
	 * Damage dealt on contact by types 8, 10, 15 and 17; a type 15 aircraft zeroes it when hit.
	 */
	private int						hitDamage;
	/**
	 * Only type 17, pattern 3, sets this, giving that debris a falling arc.
	 */
	private boolean					hasGravity;
	/**
	 * Set when a type 17 bounce becomes too weak; onTick then removes the actor.
	 */
	private boolean					crashed;




	/**
	 * Placement constructor: the variant passed to the superclass is 0, state starts at 4 except
	 * for type 19, which waits in state 3, and type 18 flies at TURN_RATE speed in the direction
	 * of aFacing.
	 */
	public Aircraft(AnimatedSprite aRes, int aSource, int aType, int x, int y, int z, int aFacing, int aLane)
	{
		super(aType, 0, x, y, z, aFacing, aLane);
		if (aType == 20 || aType == 23)
			facing = 1;
		flags |= 0x801;
		sprite = new Sprite(0, aRes);
		slideX = 32768;
		slideY = 8192;
		health = 1;
		playFrame(0);
		sprite.setFrame(getFrame());
		// Health is 1, so full health and the gauge both start at one hit.
		fullHealth = health;
		healthGauge = World.scaledHealth(health);
		state = 4;
		switch (type)
		{
		case 19:
			state = 3;
			break;

		case 18:
			threshold = 60;
			grabCode = 2;
			if (aFacing == 0)
			{
				velocity.x = +TURN_RATE[variant];
				break;
			}
			velocity.x = -TURN_RATE[variant];
			break;

		case 20:
			grabCode = 12;
			break;

		case 21:
			grabCode = 1;
			break;
		}
	}




	/**
	 * Launch constructor: copies type, variant and position from the launcher, and x selects the
	 * flight pattern. Facing is inherited only from a type 17 launcher and is otherwise 1.
	 */
	public Aircraft(AnimatedSprite aRes, Fighter levelManager, int aSource, int aType, int x, int aDamage)
	{
		super(levelManager.type, levelManager.variant, levelManager.position.x, levelManager.position.y, levelManager.position.z, levelManager.type == 17 ? levelManager.facing : 1, 0);
		flags |= 0x801;
		sprite = new Sprite(0, aRes);
		slideX = 32768;
		slideY = 8192;
		attackActive = false;
		playFrame(aSource);
		health = 1;
		fullHealth = health;
		healthGauge = World.scaledHealth(health);
		hitDamage = aDamage;
		state = 4;
		int distX = 0;
		int distY = 0;
		// The distances stay 0 when there is no player, so aiming formulas fall back to flat
		// shots.
		Fighter player = World.findPlayer();
		if (player != null)
		{
			distX = horizontalDistance(player);
			distY = player.position.y - levelManager.position.y;
		}
		switch (type)
		{
		case 0:
		case 8:
			velocity.set(0, 0, 0);
			grabCode = 1;
			// Starts 30 units ahead of the launcher (122880 in fixed point) and 50 units up.
			position.x += (levelManager.facing == 0 ? 122880 : -122880);
			position.z += +50 << 12;
			// The pattern index is also the state, so patterns 1 and 3 use the superclass physics
			// in updatePhysics.
			state = x;
			threshold = 4;
			switch (x)
			{
			case 0:
				grabCode = 2;
				velocity.x = (levelManager.facing == 0 ? +32768 : -32768);
				break;

			case 1:
				velocity.z = +25 << 12;
				// Dividing the gap by 12 makes the shot reach the player's x in about 12 frames.
				velocity.x = player == null ? 0 : (player.position.x - position.x) / 12;
				break;

			case 2:
				grabCode = 2;
				velocity.x = (levelManager.facing == 0 ? +49152 : -49152);
				break;

			case 3:
				velocity.z = +25 << 12;
				velocity.x = player == null ? 0 : (player.position.x - position.x) / 12;
				break;
			}
			break;

		case 15:
			threshold = 4;
			grabCode = 1;
			position.x += (levelManager.facing == 0 ? 122880 : -122880);
			velocity.set(0, 0, 0);
			position.z += +50 << 12;
			velocity.x = (levelManager.facing == 0 ? +32768 : -32768);
			switch (x)
			{
			case 0:
				velocity.x = (levelManager.facing == 0 ? +32768 : -32768);
				// Aims at the player only while the launcher has more than two thirds of its
				// maximum health; for example, a maximum of 300 gives (300 / 3) << 1 = 200.
				if (player != null && Gunship3.MAX_HEALTH[levelManager.variant] / 3 << 1 < levelManager.health)
				{
					// steps is the frame count, itself in fixed point, needed to cover the x gap.
					// For example, with a gap of 100 units (409600) and velocity.x of 32768, steps
					// is 51200 (12.5 frames), so a y gap of 20 units gives velocity.y = 81920 <<
					// 12 / 51200 = 6553, about 1.6 units per frame; the result is then clamped to
					// ±2 units.
					long steps = ((long) player.position.x - position.x << 12) / velocity.x;
					velocity.y = (int) (((long) player.position.y - position.y << 12) / (steps == 0 ? 1 : steps));
				}
				if (+8192 < Math.abs(velocity.y))
					velocity.y = +8192 * (velocity.y < 0 ? -1 : +1);
				break;

			case 1:
				velocity.x = (levelManager.facing == 0 ? +24576 : -24576);
				velocity.y = +8192;
				break;

			case 2:
				velocity.x = (levelManager.facing == 0 ? +24576 : -24576);
				velocity.y = -8192;
				break;

			case 3:
				position.y += +12 << 12;
				velocity.x = (levelManager.facing == 0 ? +32768 : -32768);
				break;

			case 4:
				velocity.x = (levelManager.facing == 0 ? +16384 : -16384);
				velocity.y = +16384;
				break;

			case 5:
				velocity.x = (levelManager.facing == 0 ? +16384 : -16384);
				velocity.y = -16384;
				break;
			}
			// Scales the chosen speed by 1.5 (6144 / 4096), so 32768 becomes 49152.
			velocity.x = velocity.x * 6144 >> 12;
			velocity.y = velocity.y * 6144 >> 12;
			break;

		case 10:
			threshold = 60;
			variant = x;
			target2 = levelManager;
			position.x += (levelManager.facing == 0 ? +50 : -50) << 12;
			position.z += +50 << 12;
			grabCode = 1;
			direction = levelManager.facing;
			accel = new Vec3();
			if (2 == x)
			{
				velocity.x = (levelManager.facing == 0 ? SPEEDS[x] : -SPEEDS[x]);
				// Pattern 2 divides the y gap by the frame count needed to cover distX, with a
				// floor of 1 frame to avoid dividing by zero.
				velocity.y = (int) (((long) distY << 12) / Math.max(1, ((long) distX << 12) / Math.abs(velocity.x)));
				// Acceleration opposes the starting velocity. For pattern 0, 81920 / 25 gives
				// -3276 per frame, so x speed nears zero after about 25 frames.
				accel.x = -velocity.x / ACCEL_A[x];
				accel.y = -velocity.y / ACCEL_B[x];
			} else
			{
				velocity.x = (levelManager.facing == 0 ? SPEEDS[x] : -SPEEDS[x]);
				velocity.y = SPEED_B[x];
				accel.x = -velocity.x / ACCEL_A[x];
				accel.y = -velocity.y / ACCEL_B[x];
			}
			break;

		case 17:
			threshold = 60;
			hasGravity = false;
			grabCode = 2;
			position.y = levelManager.position.y;
			position.z = levelManager.position.z + 163840;
			// Subtraction binds tighter than the shift, so this is (1 - random(3)) whole units of
			// sideways drift.
			velocity.y = 1 - World.random(3) << 12;
			switch (x)
			{
			case 0:
				position.x = levelManager.position.x + (levelManager.facing == 0 ? 204800 : -204800);
				position.z = levelManager.position.z + 253952;
				velocity.x = (levelManager.facing == 0 ? +40960 : -40960);
				break;

			case 1:
				position.x = levelManager.position.x + (levelManager.facing == 0 ? 163840 : -163840);
				velocity.x = (levelManager.facing == 0 ? +28672 : -28672);
				velocity.y = +28672;
				break;

			case 2:
				position.x = levelManager.position.x + (levelManager.facing == 0 ? 32768 : -32768);
				velocity.y = +40960;
				break;

			case 3:
				// Pattern 3 updates and draws itself first so that its sprite is laid out, then
				// starts at the attach point found on its sprite at the launcher's frameTick, with
				// a random spread and gravity.
				Point2 offset = new Point2();
				facing = 1;
				updateState();
				draw();
				sprite.getAttachPoint(2020793310, levelManager.frameTick, offset);
				playFrame(27);
				position.x = levelManager.position.x + offset.xPos;
				position.y = levelManager.position.y;
				position.z = -offset.yPos;
				velocity.x = 10 - World.random(21) << 12;
				velocity.z = 10 + World.random(11) << 12;
				hasGravity = true;
				break;
			}
			break;
		}
	}

	/**
	 * Per-frame update: each type first checks its own removal conditions, then every type moves
	 * and draws. Removal covers type 8 reaching the ground, type 15 leaving the screen span from
	 * leftBound, types 18 and 19 passing 200 units beyond the camera, and animated types ending
	 * their animation.
	 */
	public final void onEnter()
	{
		Fighter player = World.findPlayer();
		attackActive = false;
		switch (type)
		{
		case 8:
			if (position.z <= 0)
				markDead();
			else if (!isNear(50, 0))
				markDead();
			break;
		case 17:
			if (!isNear(50, 50))
				markDead();
			break;
		case 15:
			switch (state)
			{
			case 14:
				switch (type)
				{
				case 15:
					poseTimer++;
					if (position.z <= 0)
						markDead();
					break;
				}
				break;
			case 4:
				switch (type)
				{
				case 15:
					if (+0 < velocity.x && World.leftBound + (+320 << 12) < position.x || velocity.x < 0 && position.x < World.leftBound)
						markDead();
					break;
				}
				break;
			}
			break;
		case 10:
			if (direction == 0)
			{
				if (position.x < World.leftBound)
					markDead();
			} else if (World.rightBound < position.x)
				markDead();
			break;
		case 18:
		case 19:
			switch (state)
			{
			case 14:
				if (frameEnded)
					markDead();
				break;
			case 4:
				// In state 4 this push is added each frame on top of the velocity applied in
				// updatePhysics.
				position.x += 24576;
				if (facing == 0 && World.cameraX + (+200 << 12) < position.x || facing != 0 && position.x < World.cameraX - (+200 << 12))
					markDead();
				break;
			case 3:
				poseTimer++;
				actionTimer++;
				sprite.flags |= 1;
				// Type 19 waits in state 3 until the player's x is below its own, then launches
				// through setState(4).
				if (player != null && player.position.x < position.x)
					setState(4);
				break;
			}
			break;
		case 20:
			if (frameEnded)
				markDead();
			break;
		case 21:
			if (frameEnded)
			{
				// When its animation ends, type 21 spawns actor 109 120 units ahead in its facing,
				// then removes itself.
				World.spawn(109, facing == 0 ? position.x + (+120 << 12) : position.x - (+120 << 12), position.y, position.z, facing, 0, 0);
				markDead();
			}
			break;
		case 23:
			sprite.delay = 450;
			if (frameEnded)
				markDead();
			break;
		}
		updatePhysics();
		draw();
	}


	/**
	 * Contact pass, skipped while actionTimer is positive or when the screen is not 14. Each type
	 * picks its victims by the other actor's flag bits or type. A contact sparks and either deals
	 * damage through receiveHit or, for type 21, spawns actor 109 at its first part's bounds and
	 * dies.
	 */
	public final void onLeave()
	{
		if (actionTimer > 0)
			return;
		if (GameView.gCurrentScreen != 14)
			return;
		int range = +20 << 12;
		for (int index = 0; index < World.actors.size(); index++)
		{
			boolean isHit = false;
			Fighter actor = (Fighter) World.actors.elementAt(index);
			if (this != actor)
			{
				switch (type)
				{
				case 8:
				case 10:
				case 15:
					// This return leaves the whole method, so a hit projectile also skips the
					// target2 check below.
					if (state == 14)
						return;
					isHit = (actor.flags & 0x600) == 0 && (actor.flags & 0x800) == 0;
					break;
				case 17:
					isHit = actor.type != 17;
					break;
				case 19:
					isHit = (actor.flags & 0x700) != 0;
					break;
				case 20:
				case 21:
				case 23:
					isHit = (actor.flags & 0x600) != 0;
					break;
				}
				if (actionTimer > 0)
					isHit = false;
				if (isHit && canAttack(actor, range))
				{
					if (type == 19)
						spawnSpark(0x24, 0, 0x24);
					else if (type == 21)
						actor.spawnSpark(0, 0, 0x28);
					else
						spawnSpark(0, 0, 8);
					if (type != 21)
					{
						// Types 20 and 23 pass 0 damage, and type 19 always deals 1000.
						int damage = 0;
						switch (type)
						{
						case 10:
						case 15:
						case 17:
						case 8:
							damage = hitDamage;
							break;
						case 19:
							damage = 1000;
							break;
						}
						actor.receiveHit(null, signature, grabCode, facing, damage);
						actor.poseTimer = 10;
					} else
					{
						sprite.getParts()[0].fillBounds(HitBox.boundsCache);
						int offsetX = HitBox.boundsCache[0] * (facing == 0 ? 1 : -1) << 12;
						int offsetZ = -HitBox.boundsCache[1] << 12;
						World.spawn(109, position.x + offsetX, position.y, offsetZ, facing, 0, 0);
						markDead();
					}
				}
			}
		}
		switch (type)
		{
		case 10:
			// A type 10 aircraft within 20 units (81920) of its launcher hits it with itself as
			// the actor.
			if (canAttack(target2, 81920))
			{
				setSignature(0);
				target2.receiveHit(this, 0, 0, 0, 0);
			}
			break;
		}
	}

	/**
	 * Hits are ignored once health reaches 0. The recorded side is opposite to the attacker's
	 * facing. Types 8, 15 and 19 switch to state 14, and type 10 dies only when target2 hits it.
	 */
	public final void receiveHit(Fighter actor, int aSignature, int aGrabCode, int aFacing, int aDamage)
	{
		if (health <= 0)
			return;
		attackId = aSignature;
		subState = aGrabCode;
		side = aFacing == 0 ? 1 : 0;
		recoverTimer = 0;
		switch (type)
		{
		case 15:
			setState(14);
			break;
		case 8:
			setState(14);
			break;
		case 19:
			setState(14);
			break;
		case 10:
			if (actor == target2)
				markDead();
			break;
		case 0:
			break;
		}
	}

	/**
	 * Leaves states 14, 17, 18 and 19 unchanged. State 15 stays put only when subState is already
	 * 2; otherwise it falls through into default and restarts state 15 with subState 2.
	 */
	public final void onDefeat()
	{
		health = 0;
		switch (state)
		{
		case 14:
		case 17:
		case 18:
		case 19:
			break;
		case 15:
			if (subState == 2)
				break;
		default:
			subState = 2;
			setState(15);
			break;
		}
	}


	public final void onTick()
	{
		if ((flags & 0x80000000) == 0)
			Renderer.add(sprite);
		if (crashed)
			markDead();
	}


	public final void onRelease()
	{
		dispose();
	}

	public final boolean isTargetable()
	{
		return false;
	}

	protected final void updatePhysics()
	{
		switch (type)
		{
		case 8:
			if (state == 1 || state == 3)
				super.updatePhysics();
			else
			{
				position.x += velocity.x;
				position.z += velocity.z;
				// Gravity runs only while vertical velocity is nonzero, removing 4 units per frame
				// down to -32. This is why state 14 seeds velocity.z with a nonzero value.
				if (velocity.z != 0 && (velocity.z -= +4 << 12) < -32 << 12)
					velocity.z = -32 << 12;
			}
			break;
		case 15:
			position.x += velocity.x;
			position.y += velocity.y;
			position.z += velocity.z;
			if (velocity.z != 0 && (velocity.z -= +4 << 12) < -32 << 12)
				velocity.z = -32 << 12;
			break;
		case 10:
			position.x += velocity.x;
			position.y += velocity.y;
			velocity.x += accel.x;
			velocity.y += accel.y;
			break;
		case 18:
		case 19:
			position.x += velocity.x;
			break;
		case 17:
			// Type 17 moves only when elapsed is nonzero.
			if (elapsed != 0)
			{
				position.x += velocity.x;
				position.y += velocity.y;
				position.z += velocity.z;
				if (position.z < 0)
				{
					position.z = 0;
					// The bounce reverses and halves vertical speed. Landing at -20480 rebounds at
					// 10240 and keeps going, while -12288 rebounds at 6144, which is below 8192,
					// so the actor crashes.
					velocity.z = -(velocity.z / 2);
					if (Math.abs(velocity.z) < 8192)
						crashed = true;
				}
				if (hasGravity)
					if (hasGravity && (velocity.z -= +4 << 12) < -32 << 12)
						velocity.z = -32 << 12;
			}
			break;
		}
		// The gauge moves one step per frame toward the scaled health instead of jumping to it.
		int targetHeight = World.scaledHealth(health);
		if (healthGauge > targetHeight)
			healthGauge--;
		else if (targetHeight > healthGauge)
			healthGauge++;
	}

	/**
	 * Stores the state, then applies type-specific entry effects. When type 19 launches it jumps
	 * 200 units back against its facing, lines up with the player's y, and uses TURN_RATE_ALT as
	 * slideX.
	 */
	public final void setState(int aState)
	{
		Fighter player = World.findPlayer();
		this.state = aState;
		switch (type)
		{
		case 19:
			switch (aState)
			{
			case 14:
				playFrame(1);
				break;
			case 4:
				sprite.flags &= -2;
				grabCode = 2;
				position.x = facing == 0 ? position.x - (+200 << 12) : position.x + (+200 << 12);
				position.y = player.position.y;
				if (facing == 0)
					slideX = TURN_RATE_ALT[variant];
				else
					slideX = -TURN_RATE_ALT[variant];
				break;
			}
			break;
		case 15:
			switch (aState)
			{
			case 14:
				hitDamage = 0;
				velocity.x = -velocity.x;
				velocity.z = +10 << 12;
				break;
			}
			break;
		case 8:
			switch (aState)
			{
			case 14:
				grabCode = 0;
				velocity.x = -velocity.x;
				// A nonzero z velocity of -1 is enough to start gravity in updatePhysics, so the
				// hit projectile falls.
				velocity.z = -1;
				break;
			case 0:
				break;
			}
			break;
		case 10:
			break;
		case 0:
			break;
		}
	}


	/**
	 * All tables are indexed by variant or launch pattern. TURN_RATE and TURN_RATE_ALT have three
	 * entries, while the others have four.
	 */
	static
	{
		int[] baseSpeeds = {4096, 4096, 4096, 4096};
		SPEED_B = new int[] {10240, 10240, 4096, 10240};
		int[] baseAccels = {532, 532, 409, 532};
		ACCEL_A = new int[] {25, 25, 25, 25};
		ACCEL_B = new int[] {23, 24, 27, 30};
		TURN_RATE = new int[] {32768, 32768, 32768};
		TURN_RATE_ALT = new int[] {20480, 32768, 32768};
	}


}
