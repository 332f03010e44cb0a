package unnamed;

/**
 * 16.16 fixed-point helpers.
 */
public final class FixedMath {
    /**
     * Product of two 16.16 values: mul(3 << 16, 1 << 15) is 1.5 in 16.16.
     */
    public static final int mul(final int a, final int b) {
        return (int) ((long) a * b >> 16);
    }

    /**
     * Quotient as 16.16; plain ints give their ratio, so div(50, 100) is 32768 and
     * div(65536, 4194304) is 1024.
     */
    public static final int div(final int a, final int b) {
        return (int) (((long) a << 16) / b);
    }

    /**
     * Whole part of a 16.16 value, rounded toward minus infinity.
     */
    public static final int toInt(final int a) {
        return a >> 16;
    }
}
