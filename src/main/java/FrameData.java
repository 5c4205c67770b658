public final class FrameData
{
	short wanderRange;
	short leashRange;
	short sightRange;
	/**
	 * Always fifteen entries, one per action type.
	 */
	byte[] waitTicks = new byte[15];
	short[] minDistances;
	short[] maxDistances;
	short[] hpPercents;
	byte[] requiredActions;
	
	short[][] optionWeights;
	byte[][] optionActions;
}
