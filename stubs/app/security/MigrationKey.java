// Stand-in for the secure-storage migration key ApkInspector passes along; not the library's code.
package app.security;

public class MigrationKey {
}
