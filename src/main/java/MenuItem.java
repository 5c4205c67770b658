/**
 * maxLength defaults to 10; the other fields are left at zero or null.
 */
final class MenuItem {
	int cursorX;
	int cursorY;
	String label;
	byte align;
	int maxLength;

	MenuItem() {
		this.maxLength = 10;
	}
}
