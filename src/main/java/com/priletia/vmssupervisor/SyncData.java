package com.priletia.vmssupervisor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads a master table's new rows from the web service and writes them to SQLite.
 */
public class SyncData {
    // A quoted '%COLUMN%' placeholder of the caller's SQL
    private static final Pattern Placeholder = Pattern.compile("'%(\\w+)%'");
    private final Context ContextObj;

    public SyncData(Context context) {
        ContextObj = context;
    }

    /**
     * Asks Page (a page name or a whole URL) for the rows after the id that MaxIDQuery gives, and
     * writes each with UpdateQuery when a row with its IDColName already exists, else with
     * InsertQuery. Waits up to a minute for the answer; returns the rows written, or -1.
     */
    public int DownLoadDataFromServer(final String TableName, String Page, final String InsertQuery, final String UpdateQuery,
                                      final String IDColName, String MaxIDQuery, final String SyncName) {
        final VMS3DB db = VMS3DB.getInstance(ContextObj);
        final int[] written = {-1};
        final CountDownLatch answered = new CountDownLatch(1);
        try {
            HashMap<String, String> Params = new HashMap<String, String>();
            Params.put("id", String.valueOf(PubFun.IsNumeric(db.GetColValue(MaxIDQuery), 0L)));
            Params.put("authkey", PubVar.Profile.AuthKey);
            Params.put("mobileno", PubVar.Profile.MobileNo);
            Params.put("userid", String.valueOf(PubVar.Profile.TeacherId));
            Params.put("VER", PubVar.AppSettings.AppVerNo);
            VolleyWebService.getInstance(ContextObj).FutureWebService(Params, null, Page, ContextObj, new VolleyWebService.VolleyWebServiceCallBack() {
                @Override
                public void FuncWebServiceCalBack(String page, String response, int ResponseCode, Map<String, String> PassedData) {
                    if (ResponseCode == VolleyWebService.SUCCESS)
                        written[0] = WriteRows(db, response, TableName, InsertQuery, UpdateQuery, IDColName);
                    Logger.Console("[SyncData] " + SyncName + " rows written: " + written[0]);
                    answered.countDown();
                }
            });
            answered.await(60, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Logger.log("[SyncData] $DownLoadDataFromServer$ " + SyncName + " :: error = " + ex.toString(), true);
        }
        return written[0];
    }

    int WriteRows(VMS3DB db, String response, String TableName, String InsertQuery, String UpdateQuery, String IDColName) {
        JSONObject json = PubFun.GetJsonObject(response);
        JSONArray rows = PubFun.GetJsonArray(json, "data");
        if (!PubFun.GetJsonStr(json, "result").equalsIgnoreCase("success") || rows == null) return -1;
        // The row's key that the update's WHERE compares the id column with
        String IDKey = null;
        Matcher where = Pattern.compile("(?i)\\b" + Pattern.quote(IDColName) + "\\s*=\\s*'%(\\w+)%'").matcher(UpdateQuery);
        if (IDColName.length() > 0 && where.find()) IDKey = where.group(1).toUpperCase();
        int written = 0;
        for (int i = 0; i < rows.length(); i++) {
            Map<String, String> row = new HashMap<String, String>();
            JSONObject rowJson = rows.optJSONObject(i);
            for (Iterator<String> keys = rowJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                row.put(key.toUpperCase(), PubFun.GetJsonStr(rowJson, key));
            }
            boolean exists = IDKey != null && PubFun.IsNumeric(db.GetColValue("SELECT count(1) FROM " + TableName
                    + " WHERE " + IDColName + " = ?", new String[]{PubFun.IsNull(row.get(IDKey))}), 0) > 0;
            if (RunStatements(db, exists ? UpdateQuery : InsertQuery, row)) written++;
        }
        return written;
    }

    // Runs each "@@"-separated statement with its placeholders bound to the row's values
    static boolean RunStatements(VMS3DB db, String Sql, Map<String, String> row) {
        for (String statement : Sql.split("@@")) {
            if (statement.trim().length() == 0) continue;
            ArrayList<Object> values = new ArrayList<Object>();
            Matcher matcher = Placeholder.matcher(statement);
            StringBuffer bound = new StringBuffer();
            while (matcher.find()) {
                values.add(PubFun.IsNull(row.get(matcher.group(1).toUpperCase())));
                matcher.appendReplacement(bound, "?");
            }
            matcher.appendTail(bound);
            if (!db.ExecuteQuery(bound.toString(), values.toArray())) return false;
        }
        return true;
    }
}
