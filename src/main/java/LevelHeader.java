/**
 * Inherits the StateSnapshot fields and adds frame and payload data.
 */
public final class LevelHeader extends StateSnapshot
{
	short frameId;
	byte offsetX = 0;
	byte flagB=0;
	byte flagH = 0;
	byte flagI = 0;

	byte[][] payload;
}
