public final class Buffers
{
	short[] aniIds;
	short[] aniSprites;
	byte[][][] colorMaps;
	
	/**
	 * All three arrays get the same length, so one index addresses one tile.
	 */
	public final void allocate(int tileCount)
	{
		aniIds = new short[tileCount];
		aniSprites = new short[tileCount];
		colorMaps = new byte[tileCount][][];
	}
}
