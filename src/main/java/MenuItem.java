/**
 * A rising text effect at a world position: its label, style (small digits, large digits or
 * text) and frames left; ticksLeft defaults to 10, the other fields are left at zero or null.
 */
final class MenuItem {
	int worldX;
	int worldY;
	String label;
	byte style;
	int ticksLeft;

	MenuItem() {
		this.ticksLeft = 10;
	}
}
