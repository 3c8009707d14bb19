/*
 * Holds the charset used where no other is named: UTF-8.
 */
package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class CharsetConstants {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
}
