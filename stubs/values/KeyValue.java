// Stand-in for the value type ApkInspector keeps for its text-span kind; not the library's code.
package values;

public class KeyValue {
}
