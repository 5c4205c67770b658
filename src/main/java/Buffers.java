public final class Buffers
{
	short[] aniIds;
	short[] baseAnims;
	byte[][][] colorMaps;
	
	/**
	 * All three arrays get the same length, so one index addresses one recolor animation.
	 */
	public final void allocate(int tileCount)
	{
		aniIds = new short[tileCount];
		baseAnims = new short[tileCount];
		colorMaps = new byte[tileCount][][];
	}
}
