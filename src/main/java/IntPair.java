/**
 * Groups two int arrays as package-private fields, with no constructor or methods.
 */
public final class IntPair
{
	int[] valuesA;
	int[] valuesB;
}
