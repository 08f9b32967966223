/*
 * Wraps one app-wide SQLite database in a lazily created singleton whose helper and open handle
 * live in static fields, so every caller shares the same connection once getInstance has run with
 * a context. The helper builds the schema by running the frtdb raw resource split on "@@", and its
 * upgrade path drops every user table before running that script again. Write methods run
 * statements through execSQL and report success as a boolean. Read methods turn the first row or
 * the first column of a query into hash tables, lists or strings. The Ykode variants do the same
 * work but also leave an HTML-wrapped error text in YkodeError for the caller to show.
 */
package com.priletia.vmssupervisor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class VMS3DB {
    /**
     * Created on the first getInstance call; later calls return this same object and ignore the
     * context they pass.
     */
    private static VMS3DB vms3DbSingleTonObj = null;
    /**
     * Reset to "" at the start of each Ykode call and filled with a div-wrapped exception text on
     * failure, so it only describes the most recent Ykode call made through this shared instance.
     */
    public String YkodeError = "";

    private VMS3DB(Context context) {
        try {

            // The handles are static, so a database opened by an earlier construction is reused
            // rather than opened again.
            if (dbHelperObj == null || databaseObj == null)
                databaseObj = Dbopen(context);
        } catch (Exception ex) {// If database creation failed
            // A failed open is only logged; the instance is still created, and later calls run
            // against whatever databaseObj holds.
            Logger.log("Error in VMS3DB" + ex.toString(), true);

        }


    }

    /**
     * Only the first call's context is used to open the database.
     */
    public static VMS3DB getInstance(Context PASSED_AppContext) {
        if (vms3DbSingleTonObj == null) {
            vms3DbSingleTonObj = new VMS3DB(PASSED_AppContext);
        }
        return vms3DbSingleTonObj;
    }

    /**
     * Passed to SQLiteOpenHelper as the database file name; the schema version is fixed at 1 in
     * DbHelper.
     */
    private static final String DBNAME = "teacherdb.sql";
    private static DbHelper dbHelperObj;
    private static SQLiteDatabase databaseObj;
    private static Context context;


    //Open the database connection.
    private SQLiteDatabase Dbopen(Context contextObj) throws SQLException {
        // Only a StringIndexOutOfBoundsException is caught here; any other exception from opening
        // goes up to the constructor's catch.
        dbHelperObj = new DbHelper(contextObj);

        try{
            databaseObj = dbHelperObj.getWritableDatabase();
        }catch (StringIndexOutOfBoundsException ex){
            Logger.log("Error in dpopen" + ex.toString(), true);
        }

        return databaseObj;
    }

    //close database connection.
    public void Dbclose() {
        // Closes the shared helper, and with it the connection that every user of this singleton
        // relies on.
        dbHelperObj.close();
    }

    /**
     * Splits passedQuery on delemiter and runs each piece. String.split treats delemiter as a
     * regular expression, so characters such as "|" or "." carry regex meaning. Null or blank
     * input counts as success. The first failing statement stops the loop and returns false, and
     * the statements before it stay applied because no transaction wraps them.
     */
    public boolean ExecuteMultipleQuery(String passedQuery, String delemiter) {


        try {

            if (PubFun.IsNull(passedQuery).length() < 1)
                return true;


            String SingleQuery[];
            // If string have more than one query
            if (passedQuery.contains(delemiter)) {
                SingleQuery = passedQuery.split(delemiter);

                // Pieces whose length after PubFun.IsNull is 0 or 1 are skipped, which drops the
                // empty text left by a trailing delimiter.
                for (String AQuery : SingleQuery) {
                    //Skip invalid query or blank query
                    if (PubFun.IsNull(AQuery).length() > 1 )
                        databaseObj.execSQL(AQuery);
                }
            } else
                databaseObj.execSQL(passedQuery);

        } catch (Exception ex) {
            Logger.log("error in Executemultiplequery" + ex.toString(), true);
            return false;
        }
        return true;
    }
    /**
     * Compares tbl_name against tableName with both sides in upper case, so "images" matches a
     * table named "Images". It is static and takes the database as an argument so the static
     * DbHelper can call it during onCreate and onUpgrade, before databaseObj has been assigned.
     */
    public static boolean isTableExists(String tableName, SQLiteDatabase Db)
    {
        boolean isExist = false;
        //Check tablename exist or not
           Cursor cursor = Db.rawQuery(
                "select DISTINCT tbl_name from sqlite_master where  UPPER(tbl_name) = ?", new String[]{tableName.toUpperCase()});
        // The cursor is closed in both branches; a null cursor simply yields false.
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                isExist = true;
                cursor.close();
            }
            else
            {cursor.close();}

        }

        return isExist;
    }

    /**
     * Null or empty text counts as success without touching the database; any SQL error is logged
     * to the console and returned as false.
     */
    public boolean ExecuteQuery(String passedQuery) {
        try {
            if (PubFun.IsNull(passedQuery).length() < 1)
                return true;
            databaseObj.execSQL(passedQuery);
        } catch (Exception ex) {
            Logger.Console("Error in ExecuteQuery" + ex.toString());
            return false;
        }
        return true;
    }


    // Runs one statement with its values bound as parameters
    public boolean ExecuteQuery(String passedQuery, Object[] bindArgs) {
        // bindArgs fill the ? placeholders in order, so the values are never spliced into the SQL
        // text.
        try {
            databaseObj.execSQL(passedQuery, bindArgs);
        } catch (Exception ex) {
            Logger.Console("Error in ExecuteQuery" + ex.toString());
            return false;
        }
        return true;
    }

    //Get Query Resultset (Cursor)
    public Cursor FireQuery(String passedQuery) {
        // A non-null result is already on its first row and stays open; the caller must read it
        // before moving and must close it. Null stands for an empty query, no rows or an error,
        // and these cases cannot be told apart.
        Cursor cursor=null;
        if (PubFun.IsNull(passedQuery).length() < 1)
            return cursor;
        try {
            cursor = databaseObj.rawQuery(passedQuery, null);
            if (cursor == null) {
                return null;
            }

            // Empty results are closed here and reported as null, so a returned cursor always has
            // at least one row.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

        } catch (Exception ex) {
            Logger.log("Firequery Error " + ex.toString() + passedQuery.toString(), true);
            return null;
        }
        return cursor;
    }


    /*
    Get a Row records of Passed Query format Hash table
    */
    public Hashtable<String, String> GetRowData(String passedQuery) {
        Cursor cursor;
        // Keys are column names in upper case, so callers look up "NAME" whatever case the SELECT
        // used. Duplicate names, such as two "ID" columns from a join, collapse into one key, and
        // the later column wins. Each value passes through PubFun.isNULL with "-1" as its second
        // argument, where the cursor overload uses "". Only the first row is read. No rows or an
        // error gives null rather than an empty table.
        Hashtable<String, String> HashTableObj = new Hashtable<String, String>();
        try {
            cursor = databaseObj.rawQuery(passedQuery, null);
            if (cursor == null)
                return null;

            if (cursor.moveToFirst()) {
                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    HashTableObj.put(PubFun.isNULL(cursor.getColumnName(i),"").toUpperCase(), PubFun.isNULL(cursor.getString(i),"-1"));
                }
                cursor.close();//closing cursor

            } else {
                cursor.close();
                return null;
            }
        } catch (Exception ex) {
            Logger.log("Error in GetData " + ex.toString() + passedQuery.toString(), true);
            return null;
        }
        return HashTableObj;
    }


    /*
        Get passed cursor records of Passed Query format Hash table
        If passed cursor obj contained more than one records then also this method read only first record.
    */
    public Hashtable<String, String> GetRowData(Cursor cursor) {

        // Reads the cursor's current row without moving it, so the caller must have positioned it,
        // for example through FireQuery's moveToFirst. The cursor is left open for the caller.
        Hashtable<String, String> HashTableObj = new Hashtable<String, String>();
        if (cursor != null)

            try {

                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    HashTableObj.put(cursor.getColumnName(i).toUpperCase(), PubFun.isNULL(cursor.getString(i),""));
                }
            } catch (Exception ex) {
                Logger.log("Error in GetData-CursorObj " + ex.toString(), true);
                return null;
            }
        else
            return null;

        return HashTableObj;
    }

    /**
     * Builds the same upper-case mapping as GetRowData(Cursor), but into a HashMap. A null cursor
     * gives an empty map instead of null, and exceptions are not caught here.
     */
    public Map<String, String> GetRowArrayList(Cursor cursor) {
        Map<String,String> RowData = new HashMap<String,String>();

        if (cursor != null) {
            int columnCount = cursor.getColumnCount();
            for (int i = 0; i < columnCount; i++) {
                RowData.put(PubFun.isNULL(cursor.getColumnName(i),"").toUpperCase(), PubFun.isNULL(cursor.getString(i),""));
            }
        }
        return RowData;

    }


    //Get A first column values in ArrayList
    public ArrayList<String> GetArrayList(String passedQuery) {
        // Collects column 0 of every row in order. No rows gives null, not an empty list, so
        // callers must check for null before iterating.
        ArrayList<String> List = new ArrayList<String>();
        Cursor cursor = null;
        try {

            cursor = databaseObj.rawQuery(passedQuery, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        //get records from 0 index column only
                        List.add(PubFun.IsNull(cursor.getString(0)));

                    } while (cursor.moveToNext());
                    cursor.close();//closing cursor
                } else {
                    cursor.close();
                    return null;
                }
            } else
                return null;
        } catch (Exception ex) {
            Logger.log("Error in GetArrayList " + ex.toString() + passedQuery.toString(), true);
            // The cursor is closed on the error path too, since an exception inside the loop skips
            // the closes above.
            if (cursor != null) cursor.close();
            return null;
        }
        return List;
    }

    /*
    Get first record first column value.
     */
    public String GetColValue(String passedQuery) {
        return GetColValue(passedQuery, null);
    }

    // Same, with the query's values bound as parameters
    public String GetColValue(String passedQuery, String[] selectionArgs) {
        // sColVal stays "" when the query has no rows, fails, or the first value maps to "", so an
        // empty value cannot be told apart from no row. selectionArgs fill the ? placeholders; the
        // one-argument overload passes null, meaning no bindings.
        Cursor cursor = null;
        String sColVal = "";
        try {
            cursor = databaseObj.rawQuery(passedQuery, selectionArgs);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    sColVal = PubFun.isNULL(cursor.getString(0),"");
                }
                cursor.close();//closing cursor
            }
        } catch (Exception ex) {
            Logger.log("Error in GetColValue:: " + ex.toString() + passedQuery.toString(), true);
        }
        return sColVal;
    }


    public boolean YkodeExecuteMultipleQuery(String passedQuery) {
        try {
            YkodeError = "";
            // indexOf > 0 means a "##" found only at position 0 does not trigger splitting, and
            // the whole text goes to execSQL as one statement. Unlike ExecuteMultipleQuery, blank
            // pieces are not skipped.
            if (passedQuery.indexOf("##") > 0) {
                for (String AQuery : passedQuery.split("##")) {
                    databaseObj.execSQL(AQuery);
                }
            } else
                databaseObj.execSQL(passedQuery);

        } catch (Exception ex) {
            Logger.log("error in Executemultiplequery" + ex.toString(), true);
            YkodeError = "<div class='ykodeerror'>" + ex.toString() + "</div>";
            return false;

        }
        return true;
    }

    public boolean YkodeExecuteQuery(String passedQuery) {
        try {
            YkodeError = "";
            databaseObj.execSQL(passedQuery);
        } catch (Exception ex) {
            Logger.Console("Error in ExecuteQuery" + ex.toString() + passedQuery);
            YkodeError = "<div class='ykodeerror'>" + ex.toString() + "</div>";
            return false;
        }
        return true;
    }


    //Get Query Resultset (Cursor)
    public Cursor YkodeFireQuery(String passedQuery) {
        // Works like FireQuery but has no blank-query check, and it also writes failures to
        // YkodeError. An empty result returns null without setting YkodeError.
        Cursor cursor = null;
        YkodeError = "";
        try {
            cursor = databaseObj.rawQuery(passedQuery, null);
            if (cursor == null) {
                return null;
            }

            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
        } catch (Exception ex) {
            Logger.log("Firequery Error " + ex.toString(), true);
            YkodeError = "<div class='ykodeerror'>Error " + ex.toString() + "</div>";
            return null;
        }
        return cursor;
    }

    /**
     * Concatenates the first row's column values with nothing between them, so values "A" and "12"
     * give "A12". No row or an error gives "".
     */
    public String GetRowCSV(String passedQuery) {
        Cursor cursor;
        String csvString = "";
        try {
            cursor = databaseObj.rawQuery(passedQuery, null);
            if (cursor == null)
                return csvString;

            if (cursor.moveToFirst()) {
                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    csvString += PubFun.isNULL(cursor.getString(i),"");
                }
            }
            cursor.close();//closing cursor
        } catch (Exception ex) {
            Logger.log("Error in GetData " + ex.toString() + passedQuery.toString(), true);

        }
        return csvString;
    }

    /**
     * A static nested helper cannot reach the singleton's instance methods, which is why it has
     * its own ExecuteScript and calls the static isTableExists.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        Context DbContext;
        public DbHelper(Context passedContext) {
            super(passedContext, DBNAME, null, 1);
            DbContext = passedContext;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creation runs the frtdb script and then onUpgrade(db, 1, 2). That call falls
            // through, drops every table and runs the script again, so the schema ends up as one
            // clean run of the script.
            ExecuteScript(
                    PubFun.GetRawFileInString(R.raw.frtdb,DbContext)
                    ,
                    db);
            onUpgrade(db, 1, 2);
        }

        // Method is called during an upgrade of the database,
        // e.g. if you increase the database version
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            try {
                // Case 1 has no break, so version 1 falls into case 2; any other oldVersion
                // matches no case and changes nothing. In case 2 an existing IMAGES table triggers
                // a full drop before the script; otherwise the script runs over the existing
                // tables.
                switch (oldVersion) {
                    case 1:
                        dropAllTable(db);
                    case 2:
                        if (isTableExists("IMAGES", db)) {
                            dropAllTable(db);
                            ExecuteScript(
                                    PubFun.GetRawFileInString(R.raw.frtdb,DbContext)
                                    ,
                                    db);
                        } else {
                            ExecuteScript(
                                    PubFun.GetRawFileInString(R.raw.frtdb,DbContext)
                                    ,
                                    db);
                        }
                }
            } catch (Exception ex) {
                Logger.log("error inonUpgrade [VMS3Db]" + ex.toString(), true);
            }
        }

        //Execute the Query String in passed instance of SQLiteDatabase
        private boolean ExecuteScript(String sQueries, SQLiteDatabase SqliteDb) {
            // Runs on the passed db rather than databaseObj, because during onCreate the
            // singleton's handle is not yet assigned. The first failing statement stops the script
            // and leaves the earlier ones applied.
            try {
                if (sQueries.contains("@@")) {
                    String SingleQuery[] = sQueries.split("@@");
                    for (String AQuery : SingleQuery) {
                        SqliteDb.execSQL(AQuery);
                    }
                } else
                    SqliteDb.execSQL(sQueries);

            } catch (Exception ex) {
                Logger.log("error in Executemultiplequery" + ex.toString(), true);
                return false;
            }
            return true;
        }

        private void dropAllTable(SQLiteDatabase SqliteDb) {
            Cursor cursor = null;
            try {

                // android_metadata and sqlite_sequence are left out because Android and SQLite
                // maintain them. Every other table is dropped, including any that the script did
                // not create.
                cursor = SqliteDb.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name != 'android_metadata' AND name != 'sqlite_sequence'", null);

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        SqliteDb.execSQL("DROP TABLE " + cursor.getString(cursor.getColumnIndex("name")));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                Logger.Console("error in dropAllTable" + ex.toString());
            }
        }
    }
}
