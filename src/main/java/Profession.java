/**
 * Base value and growth per level of each stat, one entry per attribute.
 */
public final class Profession {
    /**
     * Both arrays are indexed by attribute, with one entry per attribute each.
     */
    int[] base;
    int[] growth;
}
