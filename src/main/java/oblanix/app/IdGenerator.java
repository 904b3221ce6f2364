package oblanix.app;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within this process, so PendingIntents are not merged.
 */
public final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        // Numbers start at 1 and are unique only while this process lives.
        return nextId.getAndIncrement();
    }
}
