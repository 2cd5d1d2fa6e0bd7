package guard;

/** A guard that is released once the work it covers has run. */
public interface CloseableGuard {
    /**
     * Callers invoke this after the covered work has run, not before.
     */
    void release();
}
