package net.beltaza.mod.lib.storage;

import java.util.Map;

/**
 * Rows of text fields, grouped by namespace and key. Every failure surfaces as a
 * RuntimeException.
 */
public interface Storage {

    /** Every row of a namespace: key -> field -> value. */
    Map<String, Map<String, String>> readAll(String ns);

    /** Replaces the row under this key with exactly these fields. */
    void write(String ns, String key, Map<String, String> fields);

    void delete(String ns, String key);

    /** Makes what was written so far durable. */
    void flush();

    void close();
}
