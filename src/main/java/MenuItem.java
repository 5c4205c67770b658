/**
 * maxLength defaults to 10; the other fields are left at zero or null.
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
