/*
 * Four fixed int constants named as string resource ids, with no logic around them.
 */
package resources;

/**
 * String resource ids.
 */
public final class ResourceIds {
    public static final int firstStringId = 2131886085;
    public static final int secondStringId = 2131886646;
    public static final int thirdStringId = 2131886658;
    public static final int fourthStringId = 2131886659;
}
