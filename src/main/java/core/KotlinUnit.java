package core;

/**
 * The single value that a task returns when it has no result of its own.
 */
public final class KotlinUnit {
    public static final KotlinUnit INSTANCE = new KotlinUnit();

    private KotlinUnit() {
    }

    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
