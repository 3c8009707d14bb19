package markers;

/**
 * Returned by a task that has not finished yet; its completion is resumed later.
 */
public enum SuspendMarker {
    COROUTINE_SUSPENDED
}
