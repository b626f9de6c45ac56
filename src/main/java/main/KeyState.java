package main;

public final class KeyState
{
	private static int pressed = 0;
	private static int previous = 0;
	private static int released = 0;
	private static int changed = 0;
	private static int held = 0;
	private static int lastHeld = 0;
	private static int fresh = 0;
	private static int repeated = 0;
	private static int[] history = new int[4];
	
	private static boolean enabled;
	private static int holdThreshold;
	private static int repeatDelay;
	private static int repeatGap;
	private static int tapLimit;
	private static int tapWindow;
	private static int leftTaps;
	private static int rightTaps;
	private static int upTaps;
	private static int downTaps;
	private static int leftTimer;
	private static int rightTimer;
	private static int fireTimer;
	private static int side;
	private static int current;
	private static int edges;
	
	
	

	public static void initialize()
	{
		clearState();
		enabled = true;
		holdThreshold = 5;
		repeatDelay = 5;
		repeatGap = 5;
		tapLimit = 2;
		tapWindow = 1;
        leftTaps = 0;
        rightTaps = 0;
		upTaps = 0;
        downTaps = 0;
		leftTimer = 0;
        rightTimer = 0;
        fireTimer = 0;
    }
	
	
	
	public static void clearState()
	{
		pressed = 0;
		previous = 0;
		released = 0;
		changed = 0;
		held = 0;
		lastHeld = 0;
		fresh = 0;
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
		changed = (previous ^ pressed) & (previous | pressed) & previous;
		released  = (previous ^ pressed) & pressed;
		held = previous = pressed;
		lastHeld = released;
		fresh = changed;
		repeated = lastHeld & (history[0] | history[1] | history[2] | history[3]);
		history[3] = history[2];
		history[2] = history[1];
		history[1] = history[0];
		history[0] = lastHeld;
	}
	
	
	
	public static boolean isJustPressed(int aKey)
	{
		return (lastHeld & aKey) != 0;
	}
	
	
	
	private static boolean wasHeld(int aKey)
	{
		return (fresh & aKey) != 0;
	}
	
	
	
	public static boolean isHeld(int aKey)
	{
		return (held & aKey) != 0;
	}
	
	
	
	public static boolean isJustReleased(int aKey)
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
		if(leftTimer > 0)
			leftTimer--;
		if(rightTimer > 0)
			rightTimer--;
		if(fireTimer > 0)
			fireTimer--;
		current = held;
		edges = lastHeld;
		if(enabled)
		{
			if(wasHeld(0x4000))
			{
				if(leftTaps <= holdThreshold && leftTaps > 0 && side == 0)
					edges |= 0x200000;
			}
			if(wasHeld(0x1000))
			{
				if(rightTaps <= holdThreshold && rightTaps > 0 && side == 1)
					edges |= 0x200000;
			}
			// A second press within the timer window counts as a double tap
			if(isJustPressed(0x2000))
			{
            	if(leftTimer == 0)
                	leftTimer = repeatDelay;
				else
				{
					leftTimer = 0;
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
				rightTaps = 0;
				if(leftTaps < 0xff)
					leftTaps++;
				if(leftTaps > tapLimit || side == 1)
					current |= 0x4000;
				else
					current &= ~0x4000;
			}
			else
			{
				leftTaps = 0;
                current &= ~0x4000;
			}
			if(isHeld(0x1000) && !isHeld(0x4000))
			{
				leftTaps = 0;
				if(rightTaps < 0xff)
					rightTaps++;
				if(rightTaps > tapLimit || side == 0)
					current |= 0x1000;
				else
					current &= ~0x1000;
			}
			else
			{
            	rightTaps = 0;
                current &= ~0x1000;
			}
			if(isHeld(0x2000))
			{
				if(upTaps < 0xff)
					upTaps++;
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
