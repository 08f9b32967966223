/*
 * Exercises Ykode's tag rendering against a freshly reset database. Each test inserts TAGNAMES
 * rows through tag() and checks the output of GetTag. The cases are SQLFORMAT templates split by
 * [<$>]HF with %%COLUMN%% placeholders, nested [<$>]NAME?params[<$>] tags, paging, COMMAND tags
 * that run SQL, how stored values are escaped, and genericAddToDB on a repeated form.
 */
package com.priletia.vmssupervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules by which Ykode renders local pages from TAGNAMES
@RunWith(RobolectricTestRunner.class)
public class YkodeTest {
    VMS3DB db;
    Ykode ykode;

    @Before
    public void start() throws Exception {
        TestApp.reset();
        PubVar.AppSettings.InitializeAppSettings(RuntimeEnvironment.getApplication());
        db = VMS3DB.getInstance(RuntimeEnvironment.getApplication());
        // Two branches give the SQL tags rows to list.
        db.ExecuteQuery("INSERT INTO BRANCH (BRANCHID, BRANCHNAME) VALUES ('1', 'North'), ('2', 'South')");
        ykode = new Ykode(RuntimeEnvironment.getApplication());
    }

    /**
     * NOOFROWS is passed as text. A value of 0 shows every row, while 1 makes the paging test
     * split two branches over two pages.
     */
    void tag(String name, String type, String value, String template, String notFound, String rows) {
        db.ExecuteQuery("INSERT INTO TAGNAMES (TAGNAME, TAGTYPE, TAGVALUE, TAGTEMPLATE, NOTFOUNDMESSAGE, NOOFROWS) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{name, type, value, template, notFound, rows});
    }

    @Test
    public void sqlFormatRowsNestedTagsAndParameters() {
        // The [<$>]HF markers separate header, row template and footer. %%SRNO%% numbers the rows,
        // and %%FROM%% is filled from the tag's parameters, in the not-found message as well.
        tag("T_LIST", "SQLFORMAT", "SELECT BRANCHID, BRANCHNAME FROM BRANCH WHERE BRANCHID > '%%FROM%%' ORDER BY BRANCHID",
                "<ul>[<$>]HF<li>%%SRNO%%. %%BRANCHNAME%%</li>[<$>]HF</ul>", "None after %%FROM%%", "0");
        tag("T_NAME", "SQLFORMAT", "SELECT BRANCHNAME FROM BRANCH WHERE BRANCHID = '%%BRANCHID%%'", "%%BRANCHNAME%%", "", "0");
        // T_NAME takes BRANCHID from the outer call's parameters, while T_LIST has FROM=0 written
        // into the tag itself.
        tag("T_OUTER", "STATIC", "", "Branch [<$>]T_NAME?BRANCHID=%%BRANCHID%%[<$>] of [<$>]T_LIST?FROM=0[<$>]", "", "0");

        assertEquals("<ul><li>1. North</li><li>2. South</li></ul>", ykode.GetTag("T_LIST", "FROM=0", RuntimeEnvironment.getApplication()));
        assertEquals("None after 2", ykode.GetTag("T_LIST", "FROM=2", RuntimeEnvironment.getApplication()));
        // Tag names match regardless of case, so t_outer finds T_OUTER.
        assertEquals("Branch South of <ul><li>1. North</li><li>2. South</li></ul>", ykode.GetTag("t_outer", "BRANCHID=2", RuntimeEnvironment.getApplication()));
        // An unknown tag renders a missing-tag notice instead of failing.
        assertEquals("<br><center><b>Tag: T_NONE is Missing</center></b>", ykode.GetTag("T_NONE", "", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void pagingAndCommands() {
        tag("T_PAGED", "SQLFORMAT", "SELECT BRANCHNAME FROM BRANCH ORDER BY BRANCHID", "<p>%%PAGELINKS%%[<$>]HF%%BRANCHNAME%%;[<$>]HF</p>", "", "1");
        String paged = ykode.GetTag("T_PAGED", "", RuntimeEnvironment.getApplication());
        // With one row per page, page 1 holds only North and %%PAGELINKS%% shows Page 1 of 2.
        assertTrue(paged, paged.contains("North;</p>") && paged.contains("Page <B>1</B> of 2"));
        // The page number is read from the request data, not from the tag parameters.
        ykode.MyRequestData.put("SQLREPORTPAGENUMBER", "2");
        paged = ykode.GetTag("T_PAGED", "", RuntimeEnvironment.getApplication());
        assertTrue(paged, paged.contains("South;</p>") && !paged.contains("North;") && paged.contains("Page <B>2</B> of 2"));
        tag("T_RENAME", "COMMAND", "UPDATE BRANCH SET BRANCHNAME = '%%NAME%%' WHERE BRANCHID = '%%BRANCHID%%'", "Renamed to %%NAME%%", "", "0");
        // A COMMAND tag runs its SQL with the parameters filled in, then renders its template with
        // the same values.
        assertEquals("Renamed to East", ykode.GetTag("T_RENAME", "BRANCHID=1&NAME=East", RuntimeEnvironment.getApplication()));
        assertEquals("East", db.GetColValue("SELECT BRANCHNAME FROM BRANCH WHERE BRANCHID = '1'"));
    }

    @Test
    public void valuesNamesAndShortTagsRenderAsGiven() {
        db.ExecuteQuery("INSERT INTO BRANCH (BRANCHID, BRANCHNAME) VALUES ('3', 'Rs $5 \\ <textarea>')");
        tag("T_NOTE", "SQLFORMAT", "SELECT BRANCHNAME, count(*) FROM BRANCH WHERE BRANCHID = '3'", "%%BRANCHNAME%% (%%count(*)%%)", "", "0");
        // Dollar signs and backslashes come through as written, while <textarea> becomes
        // <$$TA$$>>. A column named count(*) is reached by exactly that name.
        assertEquals("Rs $5 \\ <$$TA$$>> (1)", ykode.GetTag("T_NOTE", "", RuntimeEnvironment.getApplication()));
        tag("AB", "STATIC", "", "short %%X%%", "", "0");
        // A two-letter tag name renders like any other.
        assertEquals("short 1", ykode.GetTag("AB", "X=1", RuntimeEnvironment.getApplication()));
        // EXEC_FILENAME needs no TAGNAMES row and returns the name part of FILE.
        assertEquals("a.jpg", ykode.GetTag("EXEC_FILENAME", "FILE=/sdcard/a.jpg", RuntimeEnvironment.getApplication()));

        String page = new YkodeMini().CreateTag("SELECT BRANCHNAME, count(*) FROM BRANCH WHERE BRANCHID = '3'", 0, "GET", "");
        // YkodeMini's table HTML-escapes the same value instead.
        assertTrue(page, page.contains(">Rs $5 \\ &lt;textarea&gt;</td>") && page.contains(">1</td>"));
    }

    @Test
    public void aRepeatedFormIsSavedOnce() {
        // The doubled quotes store single quotes in DYQUERY, so the saved query inserts branch 9
        // using the NAME value.
        db.ExecuteQuery("INSERT INTO TAGNAMES (TAGNAME, DYQUERY) VALUES ('F_ADD', 'INSERT INTO BRANCH (BRANCHID, BRANCHNAME) VALUES (''9'', ''%%NAME%%'')')");
        ykode.MyRequestData.put("DYPAGE", "F_ADD");
        ykode.MyRequestData.put("NAME", "West");
        assertTrue(ykode.genericAddToDB(db));
        // A second save with the same request still returns true but adds no second row.
        assertTrue(ykode.genericAddToDB(db));
        assertEquals("1", db.GetColValue("SELECT count(*) FROM BRANCH WHERE BRANCHNAME = 'West'"));
    }
}
