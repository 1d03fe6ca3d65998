package unnamed;

/**
 * The messages of the PhysDB entries. Only the route header is one: the other sections are plain
 * counts and indices.
 */
public final class PhysDBMessages {

    public static final class RouteHeader {
        private static final RouteHeader DEFAULT = new RouteHeader(0);
        private final int count;

        RouteHeader(int count) {
            this.count = count;
        }

        public static RouteHeader defaultInstance() {
            return DEFAULT;
        }

        /** The number of routes that follow the header. */
        public int getCount() {
            return count;
        }
    }
}
