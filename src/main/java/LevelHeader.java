/**
 * Inherits the StateSnapshot fields and adds the scene id, offsets and collision footprint.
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
