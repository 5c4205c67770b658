/**
 * Inherits the StateSnapshot fields and adds frame and payload data.
 */
public final class LevelHeader extends StateSnapshot
{
	short sceneId;
	byte offsetX = 0;
	byte offsetY=0;
	byte footprintRows = 0;
	byte footprintCols = 0;

	byte[][] footprint;
}
