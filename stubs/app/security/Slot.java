// Stand-in for the slot objects ApkInspector creates; not the library's code.
package app.security;

public class Slot {
    private final int value;

    public Slot(int value) {
        this.value = value;
    }
}
