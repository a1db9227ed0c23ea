/*
 * Publishes two sets of fixed int data with no methods and no instance state: named int constants
 * written as eight-digit hexadecimal literals, and named int arrays of larger decimal values.
 * Callers read the fields directly, so nothing here depends on call order. The constants are fixed
 * at compile time, and the arrays are built once when the class is initialized. Many constants
 * share a value, and many array values recur in several arrays at different positions, so neither
 * a constant's value nor an array value on its own identifies a single field.
 */
package app.ids;

/**
 * Declared final, so it cannot be subclassed. With no explicit constructor, Java supplies a public
 * no-argument one, although an instance carries no fields of its own. Every int below is a
 * compile-time constant, which the compiler copies into each class that reads it, so a changed
 * value reaches those callers only after they are recompiled too.
 */
public final class ResourceIds {
    /**
     * Unsuffixed uppercase names form two separate runs: slotA through slotH count up from 4 to
     * 11, and slotM through slotZ count up from 0 to 13. The runs overlap, so slotA and slotQ both
     * equal 4, and slotH and slotX both equal 11.
     */
    public static final int slotA = 0x00000004;
    /**
     * Names ending in 0 climb by one per letter from slotA0 at 0x10, which is 16, to slotV0 at
     * 0x25, which is 37. slotW0 then jumps to 0x27, so 38 belongs to no uppercase 0-suffixed name,
     * and slotY0 ends the run at 41.
     */
    public static final int slotA0 = 0x00000010;
    /**
     * 2-suffixed uppercase names from slotA2 to slotJ2 count 7 to 16 in steps of one. slotK2 then
     * jumps to 19 and slotL2 is 20, so 17 and 18 are skipped in this run.
     */
    public static final int slotA2 = 0x00000007;
    /**
     * slotA4 through slotE4 count 2 to 6, then slotF4 skips to 9 and slotG4 to 10. A second
     * 4-suffixed uppercase run restarts at 0 with slotK4.
     */
    public static final int slotA4 = 0x00000002;
    /**
     * The 5-suffixed uppercase names cover all 26 letters without a gap: slotA5 is 8, each next
     * letter adds one, and slotZ5 ends at 33 (0x21).
     */
    public static final int slotA5 = 0x00000008;
    /**
     * slotA6 at 0x3e, which is 62, carries on directly from slotLowerZ6 at 61, and slotA6 through
     * slotE6 continue by one to 66.
     */
    public static final int slotA6 = 0x0000003e;
    public static final int slotB = 0x00000005;
    public static final int slotB0 = 0x00000011;
    /**
     * slotB2 equals slotA5 and slotE at 8. Values repeat across suffix groups, so looking up a
     * name from a value would find several candidates.
     */
    public static final int slotB2 = 0x00000008;
    /**
     * slotB3 opens a 3-suffixed run from 0 to 2 that ends at slotD3. slotG3 restarts at 0 and runs
     * to slotK3 at 4, so slotB3 and slotG3 are both 0.
     */
    public static final int slotB3 = 0x00000000;
    public static final int slotB4 = 0x00000003;
    public static final int slotB5 = 0x00000009;
    public static final int slotB6 = 0x0000003f;
    public static final int slotC = 0x00000006;
    public static final int slotC0 = 0x00000012;
    public static final int slotC2 = 0x00000009;
    public static final int slotC3 = 0x00000001;
    /**
     * slotC4 is 4, the same as slotA, slotQ, slotK3 and slotO4, so one value is shared by names
     * from several groups.
     */
    public static final int slotC4 = 0x00000004;
    public static final int slotC5 = 0x0000000a;
    public static final int slotC6 = 0x00000040;
    public static final int slotD = 0x00000007;
    public static final int slotD0 = 0x00000013;
    public static final int slotD2 = 0x0000000a;
    public static final int slotD3 = 0x00000002;
    public static final int slotD4 = 0x00000005;
    public static final int slotD5 = 0x0000000b;
    public static final int slotD6 = 0x00000041;
    public static final int slotE = 0x00000008;
    public static final int slotE0 = 0x00000014;
    /**
     * 1-suffixed uppercase names come in short runs that each restart at 0: slotE1 and slotF1,
     * then slotI1 alone, slotK1 and slotL1, and slotP1 through slotR1 at 0 to 2.
     */
    public static final int slotE1 = 0x00000000;
    public static final int slotE2 = 0x0000000b;
    public static final int slotE4 = 0x00000006;
    public static final int slotE5 = 0x0000000c;
    public static final int slotE6 = 0x00000042;
    public static final int slotF = 0x00000009;
    public static final int slotF0 = 0x00000015;
    public static final int slotF1 = 0x00000001;
    public static final int slotF2 = 0x0000000c;
    /**
     * The jump from slotE4 at 6 to slotF4 at 9 leaves 7 and 8 unused in this run. slotF4 therefore
     * matches slotF and slotB5 instead of sitting one above slotE4.
     */
    public static final int slotF4 = 0x00000009;
    public static final int slotF5 = 0x0000000d;
    public static final int slotG = 0x0000000a;
    public static final int slotG0 = 0x00000016;
    public static final int slotG2 = 0x0000000d;
    public static final int slotG3 = 0x00000000;
    public static final int slotG4 = 0x0000000a;
    public static final int slotG5 = 0x0000000e;
    /**
     * slotG6 is 0 and starts a three-name run through slotI6 at 2, apart from the slotA6 run at 62
     * and above. Sharing a suffix does not mean sharing a range.
     */
    public static final int slotG6 = 0x00000000;
    public static final int slotH = 0x0000000b;
    public static final int slotH0 = 0x00000017;
    public static final int slotH2 = 0x0000000e;
    public static final int slotH3 = 0x00000001;
    public static final int slotH5 = 0x0000000f;
    public static final int slotH6 = 0x00000001;
    public static final int slotI0 = 0x00000018;
    public static final int slotI1 = 0x00000000;
    public static final int slotI2 = 0x0000000f;
    public static final int slotI3 = 0x00000002;
    public static final int slotI5 = 0x00000010;
    public static final int slotI6 = 0x00000002;
    public static final int slotJ0 = 0x00000019;
    public static final int slotJ2 = 0x00000010;
    public static final int slotJ3 = 0x00000003;
    public static final int slotJ5 = 0x00000011;
    public static final int slotK0 = 0x0000001a;
    public static final int slotK1 = 0x00000000;
    /**
     * slotK2 is 0x13, or 19, three above slotJ2 at 16. Past J, letter position no longer predicts
     * the value: slotL2 is 20, not 17.
     */
    public static final int slotK2 = 0x00000013;
    public static final int slotK3 = 0x00000004;
    /**
     * slotK4 restarts the 4-suffixed uppercase values at 0 and counts up to slotR4 at 7. This
     * overlaps the slotA4 run, so slotM4 and slotA4 are both 2.
     */
    public static final int slotK4 = 0x00000000;
    public static final int slotK5 = 0x00000012;
    public static final int slotL0 = 0x0000001b;
    public static final int slotL1 = 0x00000001;
    public static final int slotL2 = 0x00000014;
    public static final int slotL4 = 0x00000001;
    public static final int slotL5 = 0x00000013;
    /**
     * slotM begins the second unsuffixed run at 0. Each later letter adds one, so slotZ, thirteen
     * letters on, is 0xd.
     */
    public static final int slotM = 0x00000000;
    public static final int slotM0 = 0x0000001c;
    public static final int slotM4 = 0x00000002;
    public static final int slotM5 = 0x00000014;
    public static final int slotN = 0x00000001;
    public static final int slotN0 = 0x0000001d;
    /**
     * slotN2 to slotP2 count 0 to 2, and another 2-suffixed run starts at slotR2 with 1. As a
     * result slotO2 and slotR2 are both 1, and slotP2 and slotS2 are both 2.
     */
    public static final int slotN2 = 0x00000000;
    public static final int slotN4 = 0x00000003;
    public static final int slotN5 = 0x00000015;
    public static final int slotO = 0x00000002;
    public static final int slotO0 = 0x0000001e;
    public static final int slotO2 = 0x00000001;
    public static final int slotO4 = 0x00000004;
    public static final int slotO5 = 0x00000016;
    public static final int slotP = 0x00000003;
    public static final int slotP0 = 0x0000001f;
    public static final int slotP1 = 0x00000000;
    public static final int slotP2 = 0x00000002;
    public static final int slotP4 = 0x00000005;
    public static final int slotP5 = 0x00000017;
    public static final int slotQ = 0x00000004;
    public static final int slotQ0 = 0x00000020;
    public static final int slotQ1 = 0x00000001;
    public static final int slotQ4 = 0x00000006;
    public static final int slotQ5 = 0x00000018;
    public static final int slotR = 0x00000005;
    public static final int slotR0 = 0x00000021;
    public static final int slotR1 = 0x00000002;
    public static final int slotR2 = 0x00000001;
    public static final int slotR4 = 0x00000007;
    public static final int slotR5 = 0x00000019;
    public static final int slotS = 0x00000006;
    public static final int slotS0 = 0x00000022;
    public static final int slotS2 = 0x00000002;
    public static final int slotS5 = 0x0000001a;
    public static final int slotT = 0x00000007;
    public static final int slotT0 = 0x00000023;
    public static final int slotT2 = 0x00000003;
    public static final int slotT5 = 0x0000001b;
    public static final int slotU = 0x00000008;
    public static final int slotU0 = 0x00000024;
    public static final int slotU2 = 0x00000004;
    public static final int slotU5 = 0x0000001c;
    public static final int slotV = 0x00000009;
    public static final int slotV0 = 0x00000025;
    /**
     * slotV2 is 6, two above slotU2 at 4, so 5 is skipped in this run; slotW2 through slotY2
     * continue from 7 to 9.
     */
    public static final int slotV2 = 0x00000006;
    public static final int slotV5 = 0x0000001d;
    public static final int slotW = 0x0000000a;
    /**
     * slotW0 is 0x27, or 39, two above slotV0. No uppercase 0-suffixed name holds 0x26, though
     * slotLowerE6 does.
     */
    public static final int slotW0 = 0x00000027;
    public static final int slotW2 = 0x00000007;
    public static final int slotW5 = 0x0000001e;
    public static final int slotX = 0x0000000b;
    public static final int slotX0 = 0x00000028;
    public static final int slotX2 = 0x00000008;
    public static final int slotX5 = 0x0000001f;
    public static final int slotY = 0x0000000c;
    public static final int slotY0 = 0x00000029;
    public static final int slotY2 = 0x00000009;
    public static final int slotY5 = 0x00000020;
    public static final int slotZ = 0x0000000d;
    /**
     * slotZ5 at 0x21, or 33, ends the uppercase 5-suffixed run. The lowercase 5-suffixed names
     * restart from 0 instead of continuing at 34.
     */
    public static final int slotZ5 = 0x00000021;
    /**
     * slotLowerA0 is 0xe, or 14, and lowercase 0-suffixed names rise by one to slotLowerG0 at 20.
     * A second run from slotLowerK0 at 0 reaches 14 again at slotLowerY0, so slotLowerA0 and
     * slotLowerY0 share a value.
     */
    public static final int slotLowerA0 = 0x0000000e;
    /**
     * slotLowerA1 through slotLowerG1 count 0 to 6. The later lowercase 1-suffixed runs at
     * slotLowerJ1 and slotLowerM1 each restart at 0.
     */
    public static final int slotLowerA1 = 0x00000000;
    /**
     * slotLowerA3 opens the longest lowercase 3-suffixed run, counting 0 through 9 to slotLowerJ3
     * with one name for every letter from A to J.
     */
    public static final int slotLowerA3 = 0x00000000;
    /**
     * slotLowerA6, which is 0x22 or 34, starts a run that climbs by one per letter to slotLowerW6
     * at 56. It then jumps to 59 at slotLowerX6 and ends at 61, from where slotA6 continues.
     */
    public static final int slotLowerA6 = 0x00000022;
    public static final int slotLowerB0 = 0x0000000f;
    public static final int slotLowerB1 = 0x00000001;
    public static final int slotLowerB3 = 0x00000001;
    public static final int slotLowerB6 = 0x00000023;
    public static final int slotLowerC0 = 0x00000010;
    public static final int slotLowerC1 = 0x00000002;
    public static final int slotLowerC3 = 0x00000002;
    /**
     * slotLowerC5 restarts the lowercase 5-suffixed values at 0 and climbs by one to slotLowerM5
     * at 10. After that the step widens to two, with slotLowerN5 at 12 and slotLowerO5 at 14.
     */
    public static final int slotLowerC5 = 0x00000000;
    public static final int slotLowerC6 = 0x00000024;
    public static final int slotLowerD0 = 0x00000011;
    public static final int slotLowerD1 = 0x00000003;
    public static final int slotLowerD3 = 0x00000003;
    public static final int slotLowerD5 = 0x00000001;
    public static final int slotLowerD6 = 0x00000025;
    public static final int slotLowerE0 = 0x00000012;
    public static final int slotLowerE1 = 0x00000004;
    public static final int slotLowerE3 = 0x00000004;
    /**
     * slotLowerE4 is 0 on its own. slotLowerK4, slotLowerN4 and slotLowerY4 each restart the
     * lowercase 4-suffixed values at 0 as well, so four names in this group hold 0.
     */
    public static final int slotLowerE4 = 0x00000000;
    public static final int slotLowerE5 = 0x00000002;
    public static final int slotLowerE6 = 0x00000026;
    public static final int slotLowerF0 = 0x00000013;
    public static final int slotLowerF1 = 0x00000005;
    public static final int slotLowerF3 = 0x00000005;
    public static final int slotLowerF5 = 0x00000003;
    public static final int slotLowerF6 = 0x00000027;
    public static final int slotLowerG0 = 0x00000014;
    public static final int slotLowerG1 = 0x00000006;
    public static final int slotLowerG3 = 0x00000006;
    public static final int slotLowerG5 = 0x00000004;
    public static final int slotLowerG6 = 0x00000028;
    public static final int slotLowerH3 = 0x00000007;
    public static final int slotLowerH5 = 0x00000005;
    public static final int slotLowerH6 = 0x00000029;
    public static final int slotLowerI3 = 0x00000008;
    public static final int slotLowerI5 = 0x00000006;
    public static final int slotLowerI6 = 0x0000002a;
    /**
     * slotLowerJ1 and slotLowerJ2 are both 0, and slotLowerK1 and slotLowerK2 are both 1, so
     * neighbouring suffix groups under the same letter can hold the same value.
     */
    public static final int slotLowerJ1 = 0x00000000;
    public static final int slotLowerJ2 = 0x00000000;
    public static final int slotLowerJ3 = 0x00000009;
    public static final int slotLowerJ5 = 0x00000007;
    public static final int slotLowerJ6 = 0x0000002b;
    /**
     * slotLowerK0 at 0 starts the second lowercase 0-suffixed run, which climbs one per letter to
     * slotLowerZ0 at 15 (0xf).
     */
    public static final int slotLowerK0 = 0x00000000;
    public static final int slotLowerK1 = 0x00000001;
    public static final int slotLowerK2 = 0x00000001;
    public static final int slotLowerK4 = 0x00000000;
    public static final int slotLowerK5 = 0x00000008;
    public static final int slotLowerK6 = 0x0000002c;
    public static final int slotLowerL0 = 0x00000001;
    public static final int slotLowerL2 = 0x00000002;
    public static final int slotLowerL5 = 0x00000009;
    public static final int slotLowerL6 = 0x0000002d;
    public static final int slotLowerM0 = 0x00000002;
    public static final int slotLowerM1 = 0x00000000;
    public static final int slotLowerM2 = 0x00000003;
    public static final int slotLowerM3 = 0x00000000;
    public static final int slotLowerM5 = 0x0000000a;
    public static final int slotLowerM6 = 0x0000002e;
    /**
     * slotLowerN, slotLowerO and slotLowerP count 0 to 2, and slotLowerW to slotLowerZ count 0 to
     * 3, so slotLowerN and slotLowerW are both 0.
     */
    public static final int slotLowerN = 0x00000000;
    public static final int slotLowerN0 = 0x00000003;
    public static final int slotLowerN1 = 0x00000001;
    public static final int slotLowerN3 = 0x00000001;
    public static final int slotLowerN4 = 0x00000000;
    /**
     * slotLowerN5 at 0xc, or 12, skips 11 after slotLowerM5 at 10. No lowercase 5-suffixed name
     * holds 11 or 13.
     */
    public static final int slotLowerN5 = 0x0000000c;
    public static final int slotLowerN6 = 0x0000002f;
    public static final int slotLowerO = 0x00000001;
    public static final int slotLowerO0 = 0x00000004;
    public static final int slotLowerO1 = 0x00000002;
    public static final int slotLowerO3 = 0x00000002;
    public static final int slotLowerO4 = 0x00000001;
    public static final int slotLowerO5 = 0x0000000e;
    public static final int slotLowerO6 = 0x00000030;
    public static final int slotLowerP = 0x00000002;
    public static final int slotLowerP0 = 0x00000005;
    public static final int slotLowerP2 = 0x00000000;
    public static final int slotLowerP4 = 0x00000002;
    public static final int slotLowerP6 = 0x00000031;
    public static final int slotLowerQ0 = 0x00000006;
    public static final int slotLowerQ2 = 0x00000001;
    public static final int slotLowerQ4 = 0x00000003;
    /**
     * slotLowerQ5 stands alone at 0, and slotLowerS5 starts another run from 0 to slotLowerZ5 at
     * 7. Three lowercase 5-suffixed names therefore hold 0.
     */
    public static final int slotLowerQ5 = 0x00000000;
    public static final int slotLowerQ6 = 0x00000032;
    public static final int slotLowerR0 = 0x00000007;
    public static final int slotLowerR2 = 0x00000002;
    public static final int slotLowerR3 = 0x00000000;
    public static final int slotLowerR4 = 0x00000004;
    public static final int slotLowerR6 = 0x00000033;
    public static final int slotLowerS0 = 0x00000008;
    public static final int slotLowerS3 = 0x00000001;
    public static final int slotLowerS4 = 0x00000005;
    public static final int slotLowerS5 = 0x00000000;
    public static final int slotLowerS6 = 0x00000034;
    public static final int slotLowerT0 = 0x00000009;
    public static final int slotLowerT2 = 0x00000000;
    public static final int slotLowerT4 = 0x00000006;
    public static final int slotLowerT5 = 0x00000001;
    public static final int slotLowerT6 = 0x00000035;
    public static final int slotLowerU0 = 0x0000000a;
    public static final int slotLowerU2 = 0x00000001;
    public static final int slotLowerU3 = 0x00000000;
    public static final int slotLowerU4 = 0x00000007;
    public static final int slotLowerU5 = 0x00000002;
    public static final int slotLowerU6 = 0x00000036;
    public static final int slotLowerV0 = 0x0000000b;
    public static final int slotLowerV2 = 0x00000002;
    public static final int slotLowerV3 = 0x00000001;
    public static final int slotLowerV4 = 0x00000008;
    public static final int slotLowerV5 = 0x00000003;
    public static final int slotLowerV6 = 0x00000037;
    public static final int slotLowerW = 0x00000000;
    public static final int slotLowerW0 = 0x0000000c;
    public static final int slotLowerW2 = 0x00000003;
    public static final int slotLowerW4 = 0x00000009;
    public static final int slotLowerW5 = 0x00000004;
    public static final int slotLowerW6 = 0x00000038;
    public static final int slotLowerX = 0x00000001;
    public static final int slotLowerX0 = 0x0000000d;
    public static final int slotLowerX2 = 0x00000004;
    public static final int slotLowerX3 = 0x00000000;
    public static final int slotLowerX5 = 0x00000005;
    /**
     * slotLowerX6 is 0x3b, or 59, three above slotLowerW6 at 56. No 6-suffixed name holds 57 or 58
     * (0x39 and 0x3a).
     */
    public static final int slotLowerX6 = 0x0000003b;
    public static final int slotLowerY = 0x00000002;
    public static final int slotLowerY0 = 0x0000000e;
    public static final int slotLowerY2 = 0x00000005;
    public static final int slotLowerY3 = 0x00000001;
    public static final int slotLowerY4 = 0x00000000;
    public static final int slotLowerY5 = 0x00000006;
    public static final int slotLowerY6 = 0x0000003c;
    public static final int slotLowerZ = 0x00000003;
    public static final int slotLowerZ0 = 0x0000000f;
    public static final int slotLowerZ2 = 0x00000006;
    public static final int slotLowerZ3 = 0x00000002;
    public static final int slotLowerZ4 = 0x00000001;
    public static final int slotLowerZ5 = 0x00000007;
    /**
     * slotLowerZ6 at 0x3d, or 61, is the last lowercase 6-suffixed value, and slotA6 at 62 takes
     * the next number.
     */
    public static final int slotLowerZ6 = 0x0000003d;

    /**
     * The arrays below hold decimal ints in two bands: values near 16.8 million and values a
     * little above 2.13 billion. Each array lists its values in strictly ascending order, so the
     * lower band comes first and Arrays.binarySearch works on them. For example, searching
     * attrIdsA for 2130903118 returns 1. Searching it for 2130903112 returns -2, which is the
     * insertion point 1, negated, minus one.
     */
    public static final int[] attrIdsA = {
        2130903111, 2130903118, 2130903119, 2130903316, 2130903317,
        2130903318, 2130903319, 2130903320, 2130903321, 2130903359,
        2130903384, 2130903385, 2130903418, 2130903529, 2130903536,
        2130903542, 2130903543, 2130903547, 2130903565, 2130903588,
        2130903711, 2130903832, 2130903885, 2130903905, 2130903906,
        2130904019, 2130904023, 2130904156, 2130904169,
    };
    /**
     * attrIdsB holds one value, 16842931, which also opens attrIdsY1 and attrIdsf2 and appears in
     * attrIdsX3. Declaring the field final fixes only its reference, so the element can still be
     * written, and any write is seen by every reader of this one array object.
     */
    public static final int[] attrIdsB = {
        16842931,
    };
    /**
     * attrIdsC's single value 16843071 sits at index 0 in attrIdsLowerI0, index 11 in attrIdsT1
     * and index 3 in attrIdsr5, so an index found in one array does not carry over to another.
     */
    public static final int[] attrIdsC = {
        16843071,
    };
    /**
     * attrIdsD has length 0. A for-each loop over it runs no iterations, reading index 0 throws
     * ArrayIndexOutOfBoundsException, and Arrays.binarySearch returns -1 for any key because the
     * insertion point is 0.
     */
    public static final int[] attrIdsD = {
    };
    /**
     * attrIdsE shares five of its six values with attrIdsA, at other positions: 2130903529 is
     * index 3 here but index 13 in attrIdsA, which lists more values below it.
     */
    public static final int[] attrIdsE = {
        2130903111, 2130903118, 2130903254, 2130903529, 2130904023,
        2130904169,
    };
    /**
     * attrIdsF holds two upper-band values. A binary search for any key between them, such as
     * 2130903500, returns -2.
     */
    public static final int[] attrIdsF = {
        2130903444, 2130903571,
    };
    /**
     * attrIdsG has one lower-band value, 16842994, followed by seven upper-band values, because
     * ascending order puts the smaller band first.
     */
    public static final int[] attrIdsG = {
        16842994, 2130903172, 2130903173, 2130903700, 2130903701,
        2130903828, 2130903966, 2130903970,
    };
    /**
     * attrIdsH holds the same six values in the same order as attrIdsU4, but the two fields are
     * separate array objects: attrIdsH == attrIdsU4 is false, while Arrays.equals(attrIdsH,
     * attrIdsU4) is true.
     */
    public static final int[] attrIdsH = {
        16843036, 16843156, 16843157, 16843158, 16843532,
        16843533,
    };
    /**
     * 16843161 is index 1 in attrIdsI, index 0 in attrIdsJ and the sole element of attrIdsV4.
     */
    public static final int[] attrIdsI = {
        16842960, 16843161,
    };
    public static final int[] attrIdsJ = {
        16843161, 16843849, 16843850, 16843851,
    };
    /**
     * attrIdsK has three lower-band values, 16842964, 16843919 and 16844096, before five
     * upper-band ones. 2130903418, at index 3 here, also appears in attrIdsA, attrIdsUpperJ and
     * attrIdsB1, among others.
     */
    public static final int[] attrIdsK = {
        16842964, 16843919, 16844096, 2130903418, 2130903445,
        2130903690, 2130903691, 2130904009,
    };
    /**
     * attrIdsL holds 2130904003 and 2130904004, skips 2130904005 and resumes at 2130904006 and
     * 2130904007, so a search for 2130904005 returns -3.
     */
    public static final int[] attrIdsL = {
        2130904003, 2130904004, 2130904006, 2130904007,
    };
    /**
     * attrIdsM holds three consecutive values, 2130903686 to 2130903688.
     */
    public static final int[] attrIdsM = {
        2130903686, 2130903687, 2130903688,
    };
    /**
     * attrIdsQ opens with one lower-band value, 16843033, and ends with the consecutive pair
     * 2130904154 and 2130904155.
     */
    public static final int[] attrIdsQ = {
        16843033, 2130903994, 2130904154, 2130904155,
    };
    /**
     * attrIdsR also pairs one lower-band value with three upper-band ones, here the consecutive
     * 2130904150 to 2130904152.
     */
    public static final int[] attrIdsR = {
        16843074, 2130904150, 2130904151, 2130904152,
    };
    /**
     * attrIdsS holds only lower-band values. Its first, 16842804, also opens attrIdsT,
     * attrIdsLowerJ0, attrIdsA3, attrIdsF6 and attrIdsK6.
     */
    public static final int[] attrIdsS = {
        16842804, 16843117, 16843118, 16843119, 16843120,
        16843666, 16843667,
    };
    /**
     * attrIdsT runs from 2130903397 to 2130903405 with 2130903401 absent, so the values in that
     * stretch are not contiguous.
     */
    public static final int[] attrIdsT = {
        16842804, 2130903105, 2130903106, 2130903107, 2130903108,
        2130903109, 2130903397, 2130903398, 2130903399, 2130903400,
        2130903402, 2130903403, 2130903404, 2130903405, 2130903422,
        2130903476, 2130903507, 2130903516, 2130903615, 2130903693,
        2130904071, 2130904126,
    };
    /**
     * attrIdsU has two lower-band values, 16842839 and 16842926, ahead of a long upper-band list.
     * Gaps inside its runs, such as 2130903055 missing between 2130903054 and 2130903056, mean an
     * element's index cannot be found by subtracting a base from its value.
     */
    public static final int[] attrIdsU = {
        16842839, 16842926, 2130903042, 2130903043, 2130903044,
        2130903045, 2130903046, 2130903047, 2130903048, 2130903049,
        2130903050, 2130903051, 2130903052, 2130903053, 2130903054,
        2130903056, 2130903057, 2130903058, 2130903059, 2130903060,
        2130903061, 2130903062, 2130903063, 2130903064, 2130903065,
        2130903066, 2130903067, 2130903068, 2130903069, 2130903070,
        2130903071, 2130903072, 2130903073, 2130903074, 2130903079,
        2130903082, 2130903083, 2130903084, 2130903085, 2130903104,
        2130903147, 2130903165, 2130903166, 2130903167, 2130903168,
        2130903169, 2130903174, 2130903175, 2130903202, 2130903212,
        2130903267, 2130903268, 2130903269, 2130903271, 2130903272,
        2130903273, 2130903274, 2130903291, 2130903293, 2130903303,
        2130903331, 2130903375, 2130903380, 2130903381, 2130903387,
        2130903392, 2130903409, 2130903410, 2130903414, 2130903415,
        2130903417, 2130903542, 2130903559, 2130903696, 2130903697,
        2130903698, 2130903699, 2130903702, 2130903703, 2130903704,
        2130903705, 2130903706, 2130903707, 2130903708, 2130903709,
        2130903710, 2130903860, 2130903861, 2130903862, 2130903884,
        2130903886, 2130903913, 2130903915, 2130903916, 2130903917,
        2130903939, 2130903944, 2130903946, 2130903947, 2130903981,
        2130903982, 2130904035, 2130904094, 2130904096, 2130904097,
        2130904098, 2130904100, 2130904101, 2130904102, 2130904103,
        2130904114, 2130904115, 2130904171, 2130904172, 2130904174,
        2130904175, 2130904209, 2130904224, 2130904225, 2130904226,
        2130904227, 2130904228, 2130904229, 2130904230, 2130904231,
        2130904232, 2130904233,
    };
    /**
     * attrIdsV has no lower-band values; its twelve entries run from 2130903112 to 2130904208.
     */
    public static final int[] attrIdsV = {
        2130903112, 2130903122, 2130903123, 2130903125, 2130903126,
        2130903127, 2130903544, 2130903545, 2130903777, 2130903839,
        2130904207, 2130904208,
    };
    /**
     * attrIdsUpperI opens with 16843065 and ends with three values that are close but not
     * consecutive: 2130904183, 2130904186 and 2130904188.
     */
    public static final int[] attrIdsUpperI = {
        16843065, 2130903534, 2130903566, 2130903789, 2130903958,
        2130903960, 2130904183, 2130904186, 2130904188,
    };
    /**
     * attrIdsUpperJ ends with 2130903853, 2130903855 and 2130903856. These three also appear in
     * attrIdsUpperL and attrIdsX1Upper, at different indexes in each.
     */
    public static final int[] attrIdsUpperJ = {
        2130903120, 2130903418, 2130903462, 2130903463, 2130903464,
        2130903465, 2130903466, 2130903537, 2130903831, 2130903853,
        2130903855, 2130903856,
    };
    public static final int[] attrIdsUpperK = {
        16843072, 2130903582,
    };
    /**
     * attrIdsUpperL opens with three lower-band values and ends with 2130903951 and 2130903954,
     * the pair that makes up all of attrIdst3.
     */
    public static final int[] attrIdsUpperL = {
        16843039, 16843040, 16843840, 2130903120, 2130903134,
        2130903135, 2130903136, 2130903137, 2130903138, 2130903140,
        2130903141, 2130903142, 2130903523, 2130903734, 2130903735,
        2130903736, 2130903853, 2130903855, 2130903856, 2130903859,
        2130903951, 2130903954,
    };
    /**
     * attrIdsLowerH0 holds a single value, 2130903089, so its only valid index is 0.
     */
    public static final int[] attrIdsLowerH0 = {
        2130903089,
    };
    /**
     * attrIdsLowerI0 opens with the consecutive pair 16843071 and 16843072. It contains 2130903322
     * to 2130903328 but leaves out 2130903324 and 2130903327, whereas attrIdsx4 holds all seven.
     */
    public static final int[] attrIdsLowerI0 = {
        16843071, 16843072, 2130903178, 2130903179, 2130903180,
        2130903182, 2130903183, 2130903184, 2130903322, 2130903323,
        2130903325, 2130903326, 2130903328,
    };
    /**
     * attrIdsLowerJ0 opens with seven lower-band values, from 16842804 to 16843237, before its
     * upper-band values begin at 2130903205.
     */
    public static final int[] attrIdsLowerJ0 = {
        16842804, 16842901, 16842904, 16842923, 16843039,
        16843087, 16843237, 2130903205, 2130903206, 2130903210,
        2130903211, 2130903213, 2130903214, 2130903215, 2130903217,
        2130903218, 2130903219, 2130903220, 2130903221, 2130903222,
        2130903223, 2130903228, 2130903229, 2130903230, 2130903232,
        2130903247, 2130903248, 2130903249, 2130903250, 2130903251,
        2130903252, 2130903253, 2130903434, 2130903535, 2130903548,
        2130903553, 2130903928, 2130903951, 2130903954, 2130903962,
        2130904116, 2130904131,
    };
    /**
     * attrIdsZ0 and attrIdsM2 both hold 2130903948 and 2130903973, at indexes 4 and 6 here and at
     * indexes 1 and 2 there.
     */
    public static final int[] attrIdsZ0 = {
        2130903204, 2130903224, 2130903225, 2130903226, 2130903948,
        2130903971, 2130903973,
    };
    /**
     * attrIdsLowerH1 holds 2130903567, 2130903569 and 2130903570. The missing 2130903568 appears
     * in attrIdsg2 instead.
     */
    public static final int[] attrIdsLowerH1 = {
        2130903567, 2130903569, 2130903570,
    };
    /**
     * attrIdsLowerI1 shares no value with attrIdsLowerL1, although 2130903244 there falls between
     * its two values.
     */
    public static final int[] attrIdsLowerI1 = {
        2130903243, 2130903246,
    };
    public static final int[] attrIdsLowerL1 = {
        2130903244, 2130903765, 2130903949,
    };
    /**
     * attrIdsP1 is upper-band only, from 2130903258 to 2130904170, with a consecutive stretch from
     * 2130903447 to 2130903454.
     */
    public static final int[] attrIdsP1 = {
        2130903258, 2130903259, 2130903260, 2130903329, 2130903447,
        2130903448, 2130903449, 2130903450, 2130903451, 2130903452,
        2130903453, 2130903454, 2130903461, 2130903518, 2130903780,
        2130903934, 2130903936, 2130904010, 2130904156, 2130904158,
        2130904159, 2130904166, 2130904170,
    };
    public static final int[] attrIdsQ1 = {
        2130903624, 2130903625,
    };
    /**
     * attrIdsR1 has three lower-band values, then two upper-band ones. 16843551, at index 1 here,
     * also opens attrIdsY1Upper and attrIdsZ1Upper.
     */
    public static final int[] attrIdsR1 = {
        16843173, 16843551, 16844359, 2130903090, 2130903611,
    };
    public static final int[] attrIdsS1 = {
        16843015, 2130903170, 2130903176, 2130903177,
    };
    /**
     * attrIdsT1, attrIdsU1 and attrIdsW1 share a long stretch of values from 2130903626 to
     * 2130903689, but not identically: attrIdsT1 includes 2130903644 and 2130903667, which
     * attrIdsW1 lacks. Arrays that look alike therefore cannot stand in for each other by index.
     */
    public static final int[] attrIdsT1 = {
        16842948, 16842960, 16842972, 16842996, 16842997,
        16842999, 16843000, 16843001, 16843002, 16843039,
        16843040, 16843071, 16843072, 16843551, 16843552,
        16843553, 16843554, 16843555, 16843556, 16843557,
        16843558, 16843559, 16843560, 16843701, 16843702,
        16843770, 16843840, 2130903094, 2130903095, 2130903129,
        2130903130, 2130903131, 2130903197, 2130903311, 2130903312,
        2130903396, 2130903487, 2130903488, 2130903489, 2130903490,
        2130903491, 2130903492, 2130903493, 2130903494, 2130903495,
        2130903496, 2130903497, 2130903498, 2130903499, 2130903501,
        2130903502, 2130903503, 2130903504, 2130903505, 2130903525,
        2130903626, 2130903627, 2130903628, 2130903629, 2130903630,
        2130903631, 2130903632, 2130903633, 2130903634, 2130903635,
        2130903636, 2130903637, 2130903638, 2130903639, 2130903640,
        2130903641, 2130903642, 2130903643, 2130903644, 2130903645,
        2130903646, 2130903647, 2130903648, 2130903649, 2130903650,
        2130903651, 2130903652, 2130903653, 2130903654, 2130903655,
        2130903656, 2130903657, 2130903658, 2130903659, 2130903660,
        2130903661, 2130903662, 2130903663, 2130903664, 2130903665,
        2130903666, 2130903667, 2130903668, 2130903669, 2130903670,
        2130903671, 2130903673, 2130903674, 2130903675, 2130903676,
        2130903677, 2130903678, 2130903679, 2130903680, 2130903681,
        2130903684, 2130903689, 2130903822, 2130903823, 2130903868,
        2130903876, 2130903882, 2130903907, 2130903908, 2130903909,
        2130904191, 2130904193, 2130904195, 2130904214,
    };
    /**
     * attrIdsU1 ends its lower band with 16844091 and 16844092 and has 2130903685 near its end.
     * None of these three appears in attrIdsT1 or attrIdsW1.
     */
    public static final int[] attrIdsU1 = {
        16842948, 16842965, 16842966, 16842967, 16842968,
        16842969, 16842972, 16842996, 16842997, 16842998,
        16842999, 16843000, 16843001, 16843002, 16843039,
        16843040, 16843071, 16843072, 16843699, 16843700,
        16843701, 16843702, 16843840, 16844091, 16844092,
        2130903129, 2130903130, 2130903131, 2130903197, 2130903235,
        2130903236, 2130903237, 2130903238, 2130903239, 2130903308,
        2130903311, 2130903312, 2130903487, 2130903488, 2130903489,
        2130903490, 2130903491, 2130903492, 2130903493, 2130903494,
        2130903495, 2130903496, 2130903497, 2130903498, 2130903499,
        2130903501, 2130903502, 2130903503, 2130903504, 2130903505,
        2130903525, 2130903618, 2130903626, 2130903627, 2130903628,
        2130903629, 2130903630, 2130903631, 2130903632, 2130903633,
        2130903634, 2130903635, 2130903636, 2130903637, 2130903638,
        2130903639, 2130903640, 2130903641, 2130903642, 2130903643,
        2130903644, 2130903645, 2130903646, 2130903647, 2130903648,
        2130903649, 2130903650, 2130903651, 2130903652, 2130903653,
        2130903654, 2130903655, 2130903656, 2130903657, 2130903658,
        2130903659, 2130903660, 2130903661, 2130903662, 2130903663,
        2130903664, 2130903665, 2130903666, 2130903667, 2130903668,
        2130903669, 2130903670, 2130903671, 2130903673, 2130903674,
        2130903675, 2130903676, 2130903677, 2130903678, 2130903679,
        2130903680, 2130903681, 2130903684, 2130903685, 2130903689,
    };
    public static final int[] attrIdsV1 = {
        2130903314, 2130903881,
    };
    /**
     * attrIdsW1 holds the lower-band values 16843189 and 16843190, which neither attrIdsT1 nor
     * attrIdsU1 holds.
     */
    public static final int[] attrIdsW1 = {
        16842948, 16842960, 16842972, 16842996, 16842997,
        16842999, 16843000, 16843001, 16843002, 16843039,
        16843040, 16843071, 16843072, 16843189, 16843190,
        16843551, 16843552, 16843553, 16843554, 16843555,
        16843556, 16843557, 16843558, 16843559, 16843560,
        16843701, 16843702, 16843770, 16843840, 2130903094,
        2130903095, 2130903129, 2130903130, 2130903131, 2130903197,
        2130903307, 2130903311, 2130903312, 2130903374, 2130903396,
        2130903487, 2130903488, 2130903489, 2130903490, 2130903491,
        2130903492, 2130903493, 2130903494, 2130903495, 2130903496,
        2130903497, 2130903498, 2130903499, 2130903501, 2130903502,
        2130903503, 2130903504, 2130903505, 2130903525, 2130903626,
        2130903627, 2130903628, 2130903629, 2130903630, 2130903631,
        2130903632, 2130903633, 2130903634, 2130903635, 2130903636,
        2130903637, 2130903638, 2130903639, 2130903640, 2130903641,
        2130903642, 2130903643, 2130903645, 2130903646, 2130903647,
        2130903648, 2130903649, 2130903650, 2130903651, 2130903652,
        2130903653, 2130903654, 2130903655, 2130903656, 2130903657,
        2130903658, 2130903659, 2130903660, 2130903661, 2130903662,
        2130903663, 2130903664, 2130903665, 2130903666, 2130903668,
        2130903669, 2130903670, 2130903671, 2130903673, 2130903674,
        2130903675, 2130903676, 2130903677, 2130903678, 2130903679,
        2130903680, 2130903681, 2130903684, 2130903689, 2130903822,
        2130903823, 2130903868, 2130903876, 2130903882, 2130903909,
        2130904193, 2130904195,
    };
    public static final int[] attrIdsX1 = {
        2130903610, 2130904008,
    };
    /**
     * attrIdsY1 opens with 16842931, the sole value of attrIdsB, and follows it with six
     * upper-band values.
     */
    public static final int[] attrIdsY1 = {
        16842931, 2130903621, 2130903622, 2130903623, 2130903672,
        2130903682, 2130903683,
    };
    /**
     * attrIdsZ1 contains 2130903353 to 2130903362 with only 2130903359 absent; that value appears
     * in attrIdsA instead.
     */
    public static final int[] attrIdsZ1 = {
        2130903102, 2130903353, 2130903354, 2130903355, 2130903356,
        2130903357, 2130903358, 2130903360, 2130903361, 2130903362,
        2130903786,
    };
    public static final int[] attrIdsA1 = {
        2130903100, 2130903101, 2130903128, 2130903266, 2130903401,
        2130903522, 2130903980, 2130904138,
    };
    /**
     * attrIdsB1's only value, 2130903418, also appears in attrIdsA, attrIdsK, attrIdsUpperJ,
     * attrIdsC1, attrIdsG1, attrIdss2, attrIdsV3, attrIdsX3 and attrIdsJ4.
     */
    public static final int[] attrIdsB1 = {
        2130903418,
    };
    public static final int[] attrIdsC1 = {
        2130903257, 2130903418, 2130903455, 2130903535, 2130903962,
        2130903967,
    };
    /**
     * attrIdsD1 holds 2130903132 and 2130903133. attrIdsH1 holds just the first of these, so
     * attrIdsH1[0] equals attrIdsD1[0].
     */
    public static final int[] attrIdsD1 = {
        2130903132, 2130903133,
    };
    /**
     * attrIdsG1 opens with 16842766, the same lower-band value that opens attrIdsL3, attrIdsH4 and
     * attrIdsr5.
     */
    public static final int[] attrIdsG1 = {
        16842766, 2130903120, 2130903121, 2130903146, 2130903418,
        2130903434, 2130903467, 2130903468, 2130903535, 2130903546,
        2130903779, 2130903903, 2130903928, 2130903951, 2130903954,
        2130903962, 2130904203,
    };
    public static final int[] attrIdsH1 = {
        2130903132,
    };
    public static final int[] attrIdsJ1 = {
        2130903599, 2130903694,
    };
    /**
     * attrIdsM1 holds seven consecutive values, 2130903508 to 2130903514, so within this array
     * each value is exactly 2130903508 plus its index.
     */
    public static final int[] attrIdsM1 = {
        2130903508, 2130903509, 2130903510, 2130903511, 2130903512,
        2130903513, 2130903514,
    };
    /**
     * attrIdsN1 has five lower-band values, the largest being 16844144, before five upper-band
     * ones.
     */
    public static final int[] attrIdsN1 = {
        16844082, 16844083, 16844095, 16844143, 16844144,
        2130903506, 2130903515, 2130903516, 2130903517, 2130904200,
    };
    public static final int[] attrIdsO1 = {
        16843017, 16843264, 2130903519,
    };
    /**
     * attrIdsS1Upper and attrIdsT1Upper differ only by 16842960, which the second lacks. As a
     * result, 16842961 is index 2 in attrIdsS1Upper and index 1 in attrIdsT1Upper.
     */
    public static final int[] attrIdsS1Upper = {
        16842755, 16842960, 16842961,
    };
    public static final int[] attrIdsT1Upper = {
        16842755, 16842961,
    };
    /**
     * attrIdsU1Upper is lower-band only, with the runs 16843169 to 16843172 and 16844048 to
     * 16844051.
     */
    public static final int[] attrIdsU1Upper = {
        16843165, 16843166, 16843169, 16843170, 16843171,
        16843172, 16843265, 16843275, 16844048, 16844049,
        16844050, 16844051,
    };
    /**
     * 16843173 here is also index 0 in attrIdsR1 and index 2 in attrIdsU3.
     */
    public static final int[] attrIdsV1Upper = {
        16843173, 16844052,
    };
    public static final int[] attrIdsW1Upper = {
        2130903092, 2130903143, 2130903164, 2130903330, 2130903350,
        2130903560, 2130903561, 2130903562, 2130903563, 2130903851,
        2130903930, 2130903931, 2130903932, 2130904216,
    };
    public static final int[] attrIdsX1Upper = {
        2130903734, 2130903735, 2130903736, 2130903853, 2130903855,
        2130903856, 2130903859,
    };
    /**
     * attrIdsY1Upper opens with ten consecutive lower-band values, 16843551 to 16843560.
     */
    public static final int[] attrIdsY1Upper = {
        16843551, 16843552, 16843553, 16843554, 16843555,
        16843556, 16843557, 16843558, 16843559, 16843560,
        16843770, 16843840, 2130903352, 2130903521, 2130903822,
        2130903824, 2130904191, 2130904193, 2130904195,
    };
    /**
     * attrIdsZ1Upper and attrIdsb2 hold the same first sixteen values and differ only in their
     * last five: 2130904218 to 2130904222 here against 2130904217 to 2130904221 there. So index 16
     * holds 2130904218 here and 2130904217 there.
     */
    public static final int[] attrIdsZ1Upper = {
        16843551, 16843554, 16843555, 16843556, 16843557,
        16843558, 16843559, 16843560, 16843770, 16843840,
        2130903352, 2130903521, 2130903822, 2130903824, 2130904193,
        2130904195, 2130904218, 2130904219, 2130904220, 2130904221,
        2130904222,
    };
    public static final int[] attrIdsa2 = {
        2130903352, 2130903396, 2130903521, 2130903608, 2130903824,
        2130903868, 2130903870, 2130903871, 2130903872, 2130903873,
        2130903974, 2130904193,
    };
    /**
     * Like attrIdsZ1Upper, attrIdsb2 skips 16843552 and 16843553, both of which attrIdsY1Upper
     * holds.
     */
    public static final int[] attrIdsb2 = {
        16843551, 16843554, 16843555, 16843556, 16843557,
        16843558, 16843559, 16843560, 16843770, 16843840,
        2130903352, 2130903521, 2130903822, 2130903824, 2130904193,
        2130904195, 2130904217, 2130904218, 2130904219, 2130904220,
        2130904221,
    };
    public static final int[] attrIdsc2 = {
        2130903521, 2130903824, 2130903825, 2130903826, 2130903841,
        2130903843, 2130903844, 2130904197, 2130904198, 2130904199,
        2130904211, 2130904212, 2130904213,
    };
    /**
     * attrIdsd2 follows the shared run that starts at 2130903626 but leaves out 2130903660, which
     * attrIdsc4 holds.
     */
    public static final int[] attrIdsd2 = {
        16842948, 16842996, 16842997, 16842999, 16843000,
        16843001, 16843002, 16843701, 16843702, 2130903129,
        2130903130, 2130903131, 2130903197, 2130903311, 2130903312,
        2130903525, 2130903626, 2130903627, 2130903628, 2130903629,
        2130903630, 2130903631, 2130903632, 2130903633, 2130903634,
        2130903635, 2130903636, 2130903637, 2130903638, 2130903639,
        2130903640, 2130903641, 2130903642, 2130903643, 2130903644,
        2130903645, 2130903646, 2130903647, 2130903648, 2130903649,
        2130903650, 2130903651, 2130903652, 2130903653, 2130903654,
        2130903655, 2130903656, 2130903657, 2130903658, 2130903659,
        2130903661, 2130903662, 2130903663, 2130903664, 2130903665,
        2130903666, 2130903667, 2130903668, 2130903669, 2130903670,
        2130903671, 2130903673, 2130903674, 2130903675, 2130903676,
        2130903677, 2130903678, 2130903679, 2130903680, 2130903681,
        2130903684, 2130903689, 2130903778, 2130903782, 2130903788,
        2130903792,
    };
    public static final int[] attrIdse2 = {
        16842927, 16842948, 16843046, 16843047, 16843048,
        2130903385, 2130903390, 2130903783, 2130903961,
    };
    /**
     * attrIdsf2 is lower-band only, with the consecutive pair 16842996 and 16842997 in the middle.
     */
    public static final int[] attrIdsf2 = {
        16842931, 16842996, 16842997, 16843137,
    };
    public static final int[] attrIdsg2 = {
        2130903564, 2130903568,
    };
    public static final int[] attrIdsh2 = {
        16843436, 16843437,
    };
    /**
     * attrIdsi2 holds four consecutive values, 2130903113 to 2130903116.
     */
    public static final int[] attrIdsi2 = {
        2130903113, 2130903114, 2130903115, 2130903116,
    };
    /**
     * attrIdsn2 holds six consecutive values, 2130903737 to 2130903742.
     */
    public static final int[] attrIdsn2 = {
        2130903737, 2130903738, 2130903739, 2130903740, 2130903741,
        2130903742,
    };
    /**
     * 16843296 is index 0 here and index 2 in attrIdsl4.
     */
    public static final int[] attrIdso2 = {
        16843296, 2130903968, 2130903969,
    };
    /**
     * attrIdss2 contains the run 16843191 to 16843194, which also opens attrIdsZ2, and 2130903338,
     * which is missing from the run in attrIdsm4.
     */
    public static final int[] attrIdss2 = {
        16842964, 16843191, 16843192, 16843193, 16843194,
        16843237, 2130903120, 2130903121, 2130903338, 2130903418,
        2130903547, 2130903549, 2130903550, 2130903551, 2130903554,
        2130903555, 2130903928, 2130903951, 2130903954, 2130904011,
        2130904012,
    };
    public static final int[] attrIdsM2 = {
        2130903203, 2130903948, 2130903973,
    };
    /**
     * attrIdsQ2 ends with three consecutive values, 2130904238 to 2130904240.
     */
    public static final int[] attrIdsQ2 = {
        16843277, 2130903363, 2130903364, 2130903365, 2130903366,
        2130903838, 2130903914, 2130904238, 2130904239, 2130904240,
    };
    public static final int[] attrIdsZ2 = {
        16843191, 16843192, 16843193, 16843194, 2130903580,
        2130903592, 2130903593, 2130903600, 2130903601, 2130903605,
    };
    public static final int[] attrIdsk3 = {
        16843237, 2130903181, 2130903205, 2130903207, 2130903208,
        2130903209, 2130903210, 2130903928, 2130903951, 2130903954,
        2130904005, 2130904011, 2130904012,
    };
    /**
     * 2130904204 is index 2 in attrIdsl3, index 1 in attrIdsq3 and index 0 in attrIdsY4. attrIdsq3
     * is attrIdsl3 without 2130903196.
     */
    public static final int[] attrIdsl3 = {
        2130903176, 2130903196, 2130904204,
    };
    public static final int[] attrIdsp3 = {
        2130903386, 2130903388, 2130903389, 2130903391, 2130903616,
    };
    public static final int[] attrIdsq3 = {
        2130903176, 2130904204,
    };
    public static final int[] attrIdst3 = {
        2130903951, 2130903954,
    };
    /**
     * attrIdsw3 and attrIdsA3 differ only in their first value, 16843958 against 16842804. Both
     * hold 16844159 at index 1 and 2130903693 at index 2.
     */
    public static final int[] attrIdsw3 = {
        16843958, 16844159, 2130903693,
    };
    public static final int[] attrIdsA3 = {
        16842804, 16844159, 2130903693,
    };
    public static final int[] attrIdsE3 = {
        2130903245, 2130903609,
    };
    public static final int[] attrIdsF3 = {
        2130903712, 2130903714, 2130903831, 2130904020, 2130904157,
    };
    /**
     * Five of attrIdsL3's six lower-band values also appear in attrIdsM3; the exception is
     * 16843232, which attrIdsM3 lacks.
     */
    public static final int[] attrIdsL3 = {
        16842766, 16842960, 16843156, 16843230, 16843231,
        16843232,
    };
    /**
     * attrIdsM3 has thirteen lower-band values before its upper band begins at 2130903055.
     */
    public static final int[] attrIdsM3 = {
        16842754, 16842766, 16842960, 16843014, 16843156,
        16843230, 16843231, 16843233, 16843234, 16843235,
        16843236, 16843237, 16843375, 2130903055, 2130903075,
        2130903077, 2130903091, 2130903315, 2130903554, 2130903555,
        2130903840, 2130903959, 2130904177,
    };
    /**
     * attrIdsN3 holds the consecutive lower-band values 16843052 to 16843057 between one
     * lower-band value and two upper-band ones.
     */
    public static final int[] attrIdsN3 = {
        16842926, 16843052, 16843053, 16843054, 16843055,
        16843056, 16843057, 2130903902, 2130904013,
    };
    /**
     * attrIdsO3 holds six consecutive values, 2130903793 to 2130903798.
     */
    public static final int[] attrIdsO3 = {
        2130903793, 2130903794, 2130903795, 2130903796, 2130903797,
        2130903798,
    };
    public static final int[] attrIdsP3 = {
        2130903094, 2130903095, 2130903396, 2130903821, 2130903823,
        2130903868, 2130903907, 2130903908, 2130903909, 2130904193,
    };
    public static final int[] attrIdsQ3Upper = {
        2130903842, 2130903845,
    };
    public static final int[] attrIdsR3 = {
        2130903098, 2130903351, 2130903618, 2130903799, 2130903822,
        2130903963,
    };
    public static final int[] attrIdsS3 = {
        2130903367, 2130903619,
    };
    /**
     * attrIdsT3 holds three consecutive values, 2130904068 to 2130904070.
     */
    public static final int[] attrIdsT3 = {
        2130904068, 2130904069, 2130904070,
    };
    public static final int[] attrIdsU3 = {
        16843093, 16843097, 16843173, 2130903733, 2130903951,
    };
    public static final int[] attrIdsV3 = {
        2130903120, 2130903418, 2130903578, 2130903579, 2130903584,
        2130903585, 2130903589, 2130903590, 2130903591, 2130903603,
        2130903604, 2130903605, 2130903614, 2130903784,
    };
    public static final int[] attrIdsW3 = {
        2130903528, 2130903587, 2130903785, 2130903853, 2130903859,
    };
    public static final int[] attrIdsX3 = {
        16842931, 16842964, 16842973, 16843039, 2130903149,
        2130903388, 2130903389, 2130903407, 2130903418, 2130903528,
        2130903579, 2130903581, 2130903583, 2130903584, 2130903585,
        2130903586, 2130903591, 2130903592, 2130903593, 2130903594,
        2130903595, 2130903596, 2130903597, 2130903598, 2130903602,
        2130903605, 2130903606, 2130903784, 2130903951, 2130903954,
        2130904014, 2130904015, 2130904016, 2130904017, 2130904178,
    };
    public static final int[] attrIdsY3 = {
        2130903242, 2130904067,
    };
    /**
     * attrIdsZ3 is upper-band only and includes the consecutive runs 2130903393 to 2130903395,
     * 2130903989 to 2130903993, and 2130904179 to 2130904181.
     */
    public static final int[] attrIdsZ3 = {
        2130903103, 2130903393, 2130903394, 2130903395, 2130903692,
        2130903774, 2130903781, 2130903827, 2130903836, 2130903847,
        2130903929, 2130903989, 2130903990, 2130903991, 2130903992,
        2130903993, 2130904179, 2130904180, 2130904181,
    };
    /**
     * 16843126 is index 0 here and index 1 in attrIdsS4.
     */
    public static final int[] attrIdsa4 = {
        16843126, 16843465, 2130903850,
    };
    public static final int[] attrIdsb4 = {
        2130904002,
    };
    public static final int[] attrIdsc4 = {
        16842972, 16843551, 2130903660, 2130903822, 2130904214,
    };
    /**
     * attrIdsd4's only value, 2130903765, is index 1 in attrIdsLowerL1.
     */
    public static final int[] attrIdsd4 = {
        2130903765,
    };
    public static final int[] attrIdsf4 = {
        2130903790, 2130904206,
    };
    public static final int[] attrIdsg4 = {
        2130903852, 2130903858,
    };
    public static final int[] attrIdsh4 = {
        16842948, 16842987, 16842993, 2130903469, 2130903470,
        2130903471, 2130903472, 2130903473, 2130903620, 2130903927,
        2130903979, 2130903995,
    };
    public static final int[] attrIdsi4 = {
        2130903573,
    };
    public static final int[] attrIdsj4 = {
        2130903139,
    };
    public static final int[] attrIdsl4 = {
        16842970, 16843039, 16843296, 16843364, 2130903247,
        2130903306, 2130903368, 2130903524, 2130903556, 2130903617,
        2130903910, 2130903911, 2130903937, 2130903938, 2130904018,
        2130904027, 2130904215,
    };
    /**
     * attrIdsm4 counts from 2130903333 to 2130903343 with 2130903338 left out, so from index 5
     * onward each value sits one further from the first than its index suggests.
     */
    public static final int[] attrIdsm4 = {
        2130903333, 2130903334, 2130903335, 2130903336, 2130903337,
        2130903339, 2130903340, 2130903341, 2130903342, 2130903343,
    };
    public static final int[] attrIdsx4 = {
        2130903322, 2130903323, 2130903324, 2130903325, 2130903326,
        2130903327, 2130903328, 2130903951, 2130903954, 2130904011,
        2130904012,
    };
    public static final int[] attrIdsH4 = {
        16842766, 16842788, 16843078, 16843486, 16843487,
        2130903526, 2130903527, 2130903612, 2130903613, 2130904139,
        2130904140, 2130904141, 2130904142, 2130904143, 2130904147,
        2130904148, 2130904149, 2130904153, 2130904183, 2130904184,
        2130904185, 2130904187,
    };
    public static final int[] attrIdsI4Upper = {
        2130903976, 2130903977, 2130903978,
    };
    public static final int[] attrIdsJ4 = {
        16843039, 2130903076, 2130903096, 2130903117, 2130903120,
        2130903121, 2130903418, 2130903775,
    };
    public static final int[] attrIdsS4 = {
        16842930, 16843126, 16843131, 16843362, 2130903885,
    };
    /**
     * 2130903313 is index 1 in attrIdsT4 and index 0 in attrIdsN6.
     */
    public static final int[] attrIdsT4 = {
        16842960, 2130903313,
    };
    /**
     * Same contents as attrIdsH, but a separate array object, so a write to one is not seen
     * through the other.
     */
    public static final int[] attrIdsU4 = {
        16843036, 16843156, 16843157, 16843158, 16843532,
        16843533,
    };
    public static final int[] attrIdsV4 = {
        16843161,
    };
    public static final int[] attrIdsW4 = {
        2130903369,
    };
    public static final int[] attrIdsX4 = {
        16843044, 16843045, 16843074, 2130903965, 2130903988,
        2130904031, 2130904032, 2130904036, 2130904144, 2130904145,
        2130904146, 2130904182, 2130904189, 2130904190,
    };
    public static final int[] attrIdsY4 = {
        2130904204,
    };
    public static final int[] attrIdsZ4 = {
        16842754, 16842994, 16843087,
    };
    /**
     * attrIdsa5 counts from 2130904039 to 2130904060 without a gap, then holds 2130904062,
     * 2130904064, 2130904065 and 2130904066, leaving out 2130904061 and 2130904063.
     */
    public static final int[] attrIdsa5 = {
        2130904039, 2130904040, 2130904041, 2130904042, 2130904043,
        2130904044, 2130904045, 2130904046, 2130904047, 2130904048,
        2130904049, 2130904050, 2130904051, 2130904052, 2130904053,
        2130904054, 2130904055, 2130904056, 2130904057, 2130904058,
        2130904059, 2130904060, 2130904062, 2130904064, 2130904065,
        2130904066,
    };
    /**
     * attrIdsb5 has twelve lower-band values, including the run 16843105 to 16843108, before four
     * upper-band ones.
     */
    public static final int[] attrIdsb5 = {
        16842901, 16842902, 16842903, 16842904, 16842906,
        16842907, 16843105, 16843106, 16843107, 16843108,
        16843692, 16844165, 2130903507, 2130903516, 2130904071,
        2130904126,
    };
    public static final int[] attrIdsp5 = {
        2130904121,
    };
    /**
     * attrIdsr5 opens with seven lower-band values and then holds several upper-band runs, such as
     * 2130903153 to 2130903163.
     */
    public static final int[] attrIdsr5 = {
        16842766, 16842906, 16843039, 16843071, 16843088,
        16843095, 16843098, 2130903153, 2130903154, 2130903155,
        2130903156, 2130903157, 2130903158, 2130903159, 2130903160,
        2130903161, 2130903162, 2130903163, 2130903344, 2130903345,
        2130903346, 2130903347, 2130903348, 2130903349, 2130903426,
        2130903427, 2130903428, 2130903429, 2130903430, 2130903431,
        2130903437, 2130903438, 2130903439, 2130903440, 2130903441,
        2130903442, 2130903443, 2130903446, 2130903530, 2130903531,
        2130903532, 2130903533, 2130903538, 2130903539, 2130903540,
        2130903541, 2130903863, 2130903864, 2130903865, 2130903866,
        2130903867, 2130903878, 2130903879, 2130903880, 2130903899,
        2130903900, 2130903901, 2130903951, 2130903954, 2130903997,
        2130903998, 2130903999, 2130904000, 2130904001, 2130904024,
        2130904025, 2130904026,
    };
    public static final int[] attrIdsF6 = {
        16842804, 2130903432, 2130903433,
    };
    /**
     * attrIdsJ6 shares 2130903316 to 2130903321 with attrIdsA, at indexes 5 to 10 here and 3 to 8
     * there.
     */
    public static final int[] attrIdsJ6 = {
        16842927, 16843072, 2130903171, 2130903255, 2130903256,
        2130903316, 2130903317, 2130903318, 2130903319, 2130903320,
        2130903321, 2130903711, 2130903713, 2130903776, 2130903784,
        2130903829, 2130903830, 2130903885, 2130904019, 2130904021,
        2130904022, 2130904156, 2130904160, 2130904161, 2130904162,
        2130904163, 2130904164, 2130904165, 2130904167, 2130904168,
    };
    public static final int[] attrIdsK6 = {
        16842804, 16842904, 16842965, 16842998, 16843071,
        16843072, 16843087, 2130903120,
    };
    /**
     * attrIdsL6's lower-band values match those of attrIdsY1Upper except for 16843551, which is
     * missing here, so every shared value sits one index lower.
     */
    public static final int[] attrIdsL6 = {
        16843552, 16843553, 16843554, 16843555, 16843556,
        16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130904191,
    };
    public static final int[] attrIdsM6 = {
        16842960, 2130903110, 2130903309, 2130903310, 2130903412,
        2130903619, 2130903819, 2130903868, 2130903996, 2130904192,
        2130904194,
    };
    public static final int[] attrIdsN6 = {
        2130903313, 2130903923, 2130903924, 2130903925, 2130903926,
    };
    public static final int[] attrIdsO6 = {
        16842752, 16842970, 2130903854, 2130903857, 2130904136,
    };
    /**
     * attrIdsP6 also opens attrIdss2, where 16842964, 2130903120 and 2130903121 appear in the same
     * order but not at the same indexes.
     */
    public static final int[] attrIdsP6 = {
        16842964, 2130903120, 2130903121,
    };
    /**
     * attrIdsQ6's single value 16842948 also opens attrIdsT1, attrIdsU1, attrIdsW1, attrIdsd2 and
     * attrIdsh4.
     */
    public static final int[] attrIdsQ6 = {
        16842948,
    };
    /**
     * attrIdsR6 ends with the consecutive pair 16842994 and 16842995. 16842994 also appears in
     * attrIdsG and attrIdsZ4.
     */
    public static final int[] attrIdsR6 = {
        16842960, 16842994, 16842995,
    };
}
