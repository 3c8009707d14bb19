// Stand-in for the flag type ApkInspector checks before logging; not the library's code.
package flags;

public class Flag {
}
