package oblanix.app;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean equals(Object a, Object b) {
        // This uses a's equals, so an asymmetric equals can answer differently with the arguments
        // swapped.
        return a == null ? b == null : a.equals(b);
    }
}
