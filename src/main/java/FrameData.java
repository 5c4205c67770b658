public final class FrameData
{
	short wanderRange;
	short leashRange;
	short sightRange;
	/**
	 * Always fifteen entries, whatever the frame size.
	 */
	byte[] waitTicks = new byte[15];
	short[] minDistances;
	short[] maxDistances;
	short[] hpPercents;
	byte[] requiredActions;
	
	short[][] optionWeights;
	byte[][] optionActions;
}
