public final class Buffers
{
	short[] shortA;
	short[] shortB;
	byte[][][] tiles;
	
	/**
	 * All three arrays get the same length, so one index addresses one tile.
	 */
	public final void allocate(int tileCount)
	{
		shortA = new short[tileCount];
		shortB = new short[tileCount];
		tiles = new byte[tileCount][][];
	}
}
