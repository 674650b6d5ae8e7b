/*
 * Checks that ProJdbcExecutor.extractObjectInfo gives the type, owner and name of the stored logic
 * a CREATE statement makes, and gives null for a table, for other statements and for null.
 */
package com.dradedex.liquibase.ext.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ExtractObjectInfoTest {

    /**
     * Joins the three fields with spaces so one string compares all of them. A null result stays
     * null, so assertNull can tell "no object" apart from an object with no owner, whose owner
     * shows as "null" in the text.
     */
    private static String describe(String sql) {
        ProJdbcExecutor.ObjectInfo info = ProJdbcExecutor.extractObjectInfo(sql);
        return info == null ? null : info.type + " " + info.owner + " " + info.name;
    }

    @Test
    void findsTheStoredLogicThatTheSqlCreates() {
        // An unqualified name gives a null owner, and the two-word type PACKAGE BODY is kept
        // whole.
        assertEquals("PACKAGE BODY null PKG", describe("CREATE OR REPLACE PACKAGE BODY PKG AS\nEND;"));
        // Lowercase SQL still matches, and the owner and name keep the case they were written in,
        // hr and T_ADDR.
        assertEquals("TYPE BODY hr T_ADDR", describe("create or replace type body hr.T_ADDR as\nend;"));
        assertEquals("PACKAGE null PKG", describe("CREATE PACKAGE PKG AS\nEND;"));
        assertEquals("TYPE null T_ADDR", describe("CREATE OR REPLACE TYPE T_ADDR AS OBJECT (street VARCHAR2(30));"));
        // Quoted names lose their quotes but keep their case, and the EDITIONABLE keyword is
        // passed over.
        assertEquals("PROCEDURE HR Add_Job", describe("CREATE OR REPLACE EDITIONABLE PROCEDURE \"HR\".\"Add_Job\" AS BEGIN NULL; END;"));
        // FORCE before VIEW is passed over in the same way.
        assertEquals("VIEW APP V1", describe("CREATE OR REPLACE FORCE VIEW APP.V1 AS SELECT * FROM T"));
        assertEquals("TRIGGER null TRG", describe("CREATE TRIGGER TRG BEFORE INSERT ON T FOR EACH ROW BEGIN NULL; END;"));
        assertNull(describe("CREATE TABLE T (ID NUMBER)"));
        // The words CREATE VIEW inside a string literal of an INSERT must not be taken for a
        // CREATE statement.
        assertNull(describe("INSERT INTO T VALUES ('CREATE VIEW')"));
        assertNull(describe(null));
    }
}
