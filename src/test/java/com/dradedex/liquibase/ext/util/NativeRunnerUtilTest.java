/*
 * Checks that NativeRunnerUtil.validateTimeout accepts -1 and positive seconds, and refuses 0,
 * other negatives and null with a message naming liquibase.sqlplus.timeout.
 */
package com.dradedex.liquibase.ext.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NativeRunnerUtilTest {

    @Test
    void timeoutIsMinusOneOrPositiveSeconds() {
        assertDoesNotThrow(() -> NativeRunnerUtil.validateTimeout(-1));
        assertDoesNotThrow(() -> NativeRunnerUtil.validateTimeout(1));
        // Integer rather than int, so null can be passed as one of the refused values.
        for (Integer refused : new Integer[]{0, -2, null}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> NativeRunnerUtil.validateTimeout(refused));
            assertTrue(e.getMessage().contains("liquibase.sqlplus.timeout"), e.getMessage());
        }
    }
}
