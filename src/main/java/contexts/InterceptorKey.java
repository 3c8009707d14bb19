/*
 * Key under which a context holds its dispatcher; launch reads the dispatcher under this key.
 */
package contexts;

public final class InterceptorKey {
    public static final InterceptorKey INSTANCE = new InterceptorKey();
}
