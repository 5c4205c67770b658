public final class FrameData
{
	short widthCode;
	short heightCode;
	short countCode;
	/**
	 * Always fifteen entries, whatever the frame size.
	 */
	byte[] flags = new byte[15];
	short[] indexA;
	short[] indexB;
	short[] indexC;
	byte[] data;
	
	short[][] matrix;
	byte[][] rows;
}
