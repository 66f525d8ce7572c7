/*
 * Generates identifiers from UUID.randomUUID, so keys are random rather than time-ordered.
 */
package com.je.core.util;

import java.util.UUID;

public class JEUUID {
    /**
     * 32 位无连字符的 UUID
     */
    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
