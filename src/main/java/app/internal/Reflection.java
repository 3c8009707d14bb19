package app.internal;

public final class Reflection {
    public static final Reflection factory = new Reflection();
}
