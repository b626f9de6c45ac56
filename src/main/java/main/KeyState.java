/*
 * Tracks keys as bit masks in static state. press and release edit the live mask from events.
 * poll, run once per frame, turns it into held, newly pressed, newly released and repeat masks,
 * and update then builds the filtered current and edges masks with tap, double-tap and hold
 * delays. update depends on masks produced by poll, so poll must run first each frame.
 */
package main;

public final class KeyState
{
	private static int pressed = 0;
	private static int previous = 0;
	private static int pressedNow = 0;
	private static int changed = 0;
	private static int held = 0;
	private static int newlyPressed = 0;
	private static int newlyReleased = 0;
	private static int repeated = 0;
	private static int[] history = new int[4];
	
	private static boolean enabled;
	private static int holdThreshold;
	private static int repeatDelay;
	private static int repeatGap;
	private static int tapLimit;
	private static int tapWindow;
	private static int rightHoldFrames;
	private static int leftHoldFrames;
	private static int upTaps;
	private static int downTaps;
	private static int upTimer;
	private static int rightTimer;
	private static int fireTimer;
	private static int side;
	private static int current;
	private static int edges;
	
	
	

	/**
	 * side is not reset here and keeps its last value.
	 */
	public static void initialize()
	{
		clearState();
		enabled = true;
		holdThreshold = 5;
		repeatDelay = 5;
		repeatGap = 5;
		tapLimit = 2;
		tapWindow = 1;
        rightHoldFrames = 0;
        leftHoldFrames = 0;
		upTaps = 0;
        downTaps = 0;
		upTimer = 0;
        rightTimer = 0;
        fireTimer = 0;
    }
	
	
	
	/**
	 * Clears only the raw and per-poll masks, leaving current, edges and the tap counters as they
	 * were.
	 */
	public static void clearState()
	{
		pressed = 0;
		previous = 0;
		pressedNow = 0;
		changed = 0;
		held = 0;
		newlyPressed = 0;
		newlyReleased = 0;
		repeated = 0;
		for(int i = 0; i < history.length; i++)
			history[i] = 0;
	}
	
	

	public static void resetInput()
	{
		clearState();
	}
	

	
	public static void press(int aKey)
	{
		pressed = (pressed | aKey);
	}
	
	
	
	public static void release(int aKey)
	{
        pressed = (pressed & ~aKey);
	}
	
	
	
	public static void poll()
	{
		// Yields the bits set in previous but not in pressed. For example, previous 011 and
		// pressed 110 give released 001 and pressedNow 100.
		changed = (previous ^ pressed) & (previous | pressed) & previous;
		pressedNow  = (previous ^ pressed) & pressed;
		held = previous = pressed;
		newlyPressed = pressedNow;
		newlyReleased = changed;
		// A key counts as repeated when it is newly pressed again within the last four polls.
		repeated = newlyPressed & (history[0] | history[1] | history[2] | history[3]);
		history[3] = history[2];
		history[2] = history[1];
		history[1] = history[0];
		history[0] = newlyPressed;
	}
	
	
	
	public static boolean isJustPressed(int aKey)
	{
		return (newlyPressed & aKey) != 0;
	}
	
	
	
	private static boolean wasHeld(int aKey)
	{
		return (newlyReleased & aKey) != 0;
	}
	
	
	
	public static boolean isHeld(int aKey)
	{
		return (held & aKey) != 0;
	}
	
	
	
	public static boolean isDoublePressed(int aKey)
	{
		return (repeated & aKey) != 0;
	}
	
	
	
	public static void setSide(int aSide)
	{
		side = aSide;
	}
	
	
	
	public static boolean isFresh(int aKey)
	{
		return (edges & aKey) != 0;
	}
	
	
    
	public static boolean isActive(int aKey) 
    {
    	return (current & aKey) != 0;
    }
	
	
	
	public static void update()
	{
		if(upTimer > 0)
			upTimer--;
		if(rightTimer > 0)
			rightTimer--;
		if(fireTimer > 0)
			fireTimer--;
		// Starts from the raw masks; the filtering below adds and removes bits.
		current = held;
		edges = newlyPressed;
		if(enabled)
		{
			if(wasHeld(0x4000))
			{
				// Releasing 0x4000 after 1 to holdThreshold frames while side is 0 adds the
				// short-tap bit 0x200000; 0x1000 does the same for side 1.
				if(rightHoldFrames <= holdThreshold && rightHoldFrames > 0 && side == 0)
					edges |= 0x200000;
			}
			if(wasHeld(0x1000))
			{
				if(leftHoldFrames <= holdThreshold && leftHoldFrames > 0 && side == 1)
					edges |= 0x200000;
			}
			// A second press within the timer window counts as a double tap
			if(isJustPressed(0x2000))
			{
            	// The first press arms a 5-frame window, and a second press before the window
            	// counts down adds bit 1. 0x10000 uses the same scheme with repeatGap to add bit
            	// 0x20.
            	if(upTimer == 0)
                	upTimer = repeatDelay;
				else
				{
					upTimer = 0;
                	edges |= 0x00000001;
            	}
			}
            if(isJustPressed(0x10000))
			{
            	if(fireTimer == 0)
				fireTimer = repeatGap;
                else
				{
                	fireTimer = 0;
                	edges |= 0x00000020;
				}
			}
			if(isHeld(0x4000))
			{
				leftHoldFrames = 0;
				if(rightHoldFrames < 0xff)
					rightHoldFrames++;
				// With tapLimit 2, the first two held frames are hidden and the bit appears on
				// frame 3, unless side is 1. The counter stops at 255.
				if(rightHoldFrames > tapLimit || side == 1)
					current |= 0x4000;
				else
					current &= ~0x4000;
			}
			else
			{
				rightHoldFrames = 0;
                current &= ~0x4000;
			}
			// 0x1000 is counted only while 0x4000 is up, so holding both keys reports only 0x4000.
			if(isHeld(0x1000) && !isHeld(0x4000))
			{
				rightHoldFrames = 0;
				if(leftHoldFrames < 0xff)
					leftHoldFrames++;
				if(leftHoldFrames > tapLimit || side == 0)
					current |= 0x1000;
				else
					current &= ~0x1000;
			}
			else
			{
            	leftHoldFrames = 0;
                current &= ~0x1000;
			}
			if(isHeld(0x2000))
			{
				if(upTaps < 0xff)
					upTaps++;
				// With tapWindow 1, the first held frame of 0x2000 or 0x8000 is hidden from
				// current.
				if(upTaps > tapWindow)
					current |= 0x2000;
				else
                	current &= ~0x2000;
			}
			else
			{
            	upTaps = 0;
                current &= ~0x00002000;
			}
			if(isHeld(0x8000))
			{
				if(downTaps < 0xff)
					downTaps++;
				if(downTaps > tapWindow)
					current |= 0x8000;
				else
                	current &= ~0x8000;
			}
			else
			{
            	downTaps = 0;
                current &= ~0x8000;
			}
        }
	}
}
