/*
 * Robolectric tests that pin down PubFun's string, number, URL, cursor and file-name helpers. Each
 * assertion feeds a fixed input and checks the exact output, so any change to an edge case shows
 * up here.
 */
package com.priletia.vmssupervisor;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The PubFun rules that tag rendering, the web service and the database calls rest on
@RunWith(RobolectricTestRunner.class)
public class PubFunTest {

    @Test
    public void replacesLiterallyQuotesAndFallsBack() {
        // With the flag true the match ignores case, so the lowercase token is replaced as well.
        assertEquals("<b>x</b> and <b>x</b>", PubFun.replaceAll("[<$>]T[<$>]", "<b>x</b>", "[<$>]T[<$>] and [<$>]t[<$>]", true));
        // With the flag false only the exact-case token is replaced, and "a$1" is inserted as
        // written rather than read as a group reference.
        assertEquals("a$1 [<$>]t[<$>]", PubFun.replaceAll("[<$>]T[<$>]", "a$1", "[<$>]T[<$>] [<$>]t[<$>]", false));
        assertEquals("O''Neil", PubFun.quote("O'Neil"));
        assertEquals("", PubFun.quote(null));
        // Text that does not parse returns the given default. The next line shows that surrounding
        // spaces are trimmed and that a value past int range comes back whole through the long
        // overload.
        assertEquals(-1, PubFun.IsNumeric("12a", -1));
        assertEquals(1797519126410L, PubFun.IsNumeric(" 1797519126410 ", 0L));
        assertEquals("a b c", PubFun.DecodeUrl("a+b%20c"));
        // A lone % with no hex digits after it is kept as it is, and the decode does not fail.
        assertEquals("100%", PubFun.DecodeUrl("100%"));
    }

    @Test
    public void readsCursorColumnsAndFileNames() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"NAME", "EMPTY", "NOTHING"});
        cursor.addRow(new Object[]{"Asha", "", null});
        cursor.moveToFirst();
        assertEquals("Asha", PubFun.isNULL(cursor, "NAME", "-"));
        assertEquals("-", PubFun.isNULL(cursor, "NOTHING", "-"));
        assertEquals("-", PubFun.isNULL(cursor, "MISSING", "-"));
        // isNULL falls back only for a null or absent column, and returns an empty string as it
        // is.
        assertEquals("", PubFun.isNULL(cursor, "EMPTY", "-"));
        // isNULLAndEmpty also treats the empty string as missing.
        assertEquals("-", PubFun.isNULLAndEmpty(cursor, "EMPTY", "-"));
        // The query string after ? is dropped from the file name.
        assertEquals("help.html", PubFun.GetFileNameFromPath("https://school-service.example/files/help.html?v=2"));
        assertEquals("jpg", PubFun.GetFileExtention("file:/sdcard/FRT/Sent/JPEG_1.jpg"));
        // A name with no dot gives an empty extension.
        assertEquals("", PubFun.GetFileExtention("/sdcard/FRT/Sent/README"));
    }
}
