/*
 * Sends HTTP requests through one Volley RequestQueue held by a singleton and created from the
 * application context by getInstance(Context); the no-argument getInstance only works after that.
 * WebService and FutureWebService POST form parameters either to a full URL or to the configured
 * web-service address with a page parameter. They hand the body text or the error text to a
 * VolleyWebServiceCallBack with SUCCESS or FAIL, plus the caller's ReturnData unchanged.
 * ImageWebService GETs raw bytes through the nested InputStreamVolleyRequest, writes them to a
 * file under the given folder and reports through VolleyFileDownloadCallBack. Each callback also
 * receives the PageName or file URL it was started with, so one handler can serve many requests.
 */
package com.priletia.vmssupervisor;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class VolleyWebService {

    public RequestQueue MyVolleyQueueObj=null;
    private static VolleyWebService instance;

    private VolleyWebService(Context context)
    {
        // Uses the application context so the queue held by the long-lived singleton does not keep
        // an Activity alive.
        MyVolleyQueueObj= Volley.newRequestQueue(context.getApplicationContext());

    }
    /**
     * Passed as ResponseCode to both callback interfaces: 1 when a body or file was produced, 0 on
     * a network, parse or file error.
     */
    static final int SUCCESS=1;
    static final int FAIL=0;

    public interface VolleyWebServiceCallBack
    {
        /**
         * PassedData is the ReturnData map given when the request was started, returned untouched
         * so the caller can match a response to its request.
         */
        void FuncWebServiceCalBack(String page,String response,int ResponseCode,Map<String,String> PassedData);
    }
    public interface VolleyFileDownloadCallBack
    {
        /**
         * On SUCCESS saveLoction holds the full written path; on FAIL it holds the error text
         * instead.
         */
        void CallBack(String fileName,String saveLoction,int ResponseCode,Map<String,String> PassedData);
    }
    public static synchronized VolleyWebService getInstance(Context context)
    {
        if(instance==null)
        {
            instance=new VolleyWebService(context);
        }
        return instance;
    }
    /**
     * Throws IllegalStateException until getInstance(Context) has run once, because the queue
     * needs a context.
     */
    public static synchronized VolleyWebService getInstance()
    {

        if(instance==null)
        {   throw new IllegalStateException(VolleyWebService.class.getSimpleName()+" is not initialized, call getInstance(...) first");
        }
        return instance;
    }

    public void FutureWebService(final Map<String, String> PostData, final Map<String, String> ReturnData, final String PageName, Context context, final VolleyWebServiceCallBack CallBackObj){

        String WsUrl="";
        if(PageName.indexOf("http://") > -1 || PageName.indexOf("https://") > -1)
            WsUrl=PageName;
        else
            if(PageName.equalsIgnoreCase("SendSmsBulk@#"))
                WsUrl="http://www.smszone.in/vmsalert.asp?";
            else
                WsUrl=PubVar.AppSettings.Domain_Ws_url+"?page="+PageName;

        Logger.Console("WebService Called. " + PageName +" Params Count: "+PostData.toString());
        // the answer reaches the callback on the main thread, as WebService's does
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CallBackObj.FuncWebServiceCalBack(PageName, response, SUCCESS, ReturnData);
            }
        };
        Response.ErrorListener errorlistener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CallBackObj.FuncWebServiceCalBack(PageName, error.toString(), FAIL, ReturnData);
            }
        };


         StringRequest stringRequest = new StringRequest(Request.Method.POST, WsUrl, listener, errorlistener) {

             @Override
             protected Map<String, String> getParams() {

                 // The quoted values go into a new map, so the caller's PostData stays as given
                 // and a retried request sends the same values.
                 Map<String, String> QuotedData = new HashMap<String, String>();
                 for (Map.Entry<String, String> entry : PostData.entrySet()) {
                      QuotedData.put(entry.getKey(),PubFun.quote(entry.getValue()));

                 }

                 return QuotedData;
             }

             @Override
             protected Response<String> parseNetworkResponse(NetworkResponse response) {
                 String utf8String = "";
                 try {
                     utf8String = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                     // Logs characters 1 through 99 of the body, so a 250-character reply logs 99
                     // characters starting from the second one.
                     if(utf8String.length()>0)
                     Logger.Console("WebService Response. "+PageName+utf8String.substring(1,utf8String.length()>100?100:utf8String.length()));

                 } catch (Exception e) {
                     // log error
                     Logger.Console("WebService Error. "+PageName+e.toString());
                     Logger.log("error "+e.toString(),true);
                     // the error listener gives the callback FAIL
                     return Response.error(new ParseError(e));
                 }
                 // Cache headers from the response are passed on, and unlike WebService this
                 // request does not turn caching off.
                 return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
             }

                 // Any policy handed to this request is ignored and replaced with a 30-second
                 // timeout, one retry and a backoff multiplier of 1, so each call makes at most
                 // two attempts before FAIL.
                 @Override
                 public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
                     return super.setRetryPolicy(new DefaultRetryPolicy(30000 //30 seconds
                             ,1,//you can change to "0" & errorhandling. if it is not to be retried.
                             1f));
                 }
             };

         MyVolleyQueueObj.add(stringRequest);
     }


    /**
     * Uses the same URL rule as FutureWebService, without the SMS key. PostData is returned as the
     * same map and unquoted, so Volley sends whatever the map holds when it builds the body.
     * Errors while building the request are only logged, and the callback is then never called.
     */
    public void WebService(final Map<String, String> PostData, final Map<String, String> ReturnData, final String PageName, Context context, final VolleyWebServiceCallBack CallBackObj)
    {       try {

            String WsUrl = "";
            if (PageName.indexOf("http://") > -1 || PageName.indexOf("https://") > -1)
                WsUrl = PageName;
            else
                WsUrl = PubVar.AppSettings.Domain_Ws_url + "?page=" + PageName;

            // The constructor normally creates the queue. A queue is built here from the passed
            // context only if the public field has been set to null.
            if (MyVolleyQueueObj == null) {
                MyVolleyQueueObj = Volley.newRequestQueue(context);
            }


            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    CallBackObj.FuncWebServiceCalBack(PageName, response, SUCCESS, ReturnData);
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    CallBackObj.FuncWebServiceCalBack(PageName, error.toString(), FAIL, ReturnData);
                }
            };

            StringRequest stringRequest = new StringRequest(Request.Method.POST, WsUrl, listener, errorListener) {

                @Override
                protected Map<String, String> getParams() {
                    return PostData;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {

                    String utf8String = "";
                    try {
                        utf8String = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    } catch (Exception e) {
                        // log error
                        Logger.log("error " + e.toString(), true);
                        // the error listener gives the callback FAIL
                        return Response.error(new ParseError(e));
                    }
                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                }
            };
            // Responses for this call are neither stored in nor served from Volley's cache.
            stringRequest.setShouldCache(false);
            MyVolleyQueueObj.add(stringRequest);
        }catch (Exception ex)
        {
            Logger.log("error in webservice in volleywebservice"+ex.toString(),true);
        }    }



    /**
     * Builds the target path by adding a trailing "/" to SaveLocation when it is missing, so
     * "imgs" becomes "imgs/". It then appends the lowercased result of
     * PubFun.GetFileNameFromPath(FileUrl). FileOutputStream overwrites any existing file at that
     * path.
     */
    public void ImageWebService(final String FileUrl, final Map<String,String> ReturnData, String SaveLocation, Context context, final VolleyFileDownloadCallBack CallBackObj)
    {
        if(!SaveLocation.substring(SaveLocation.length()-1).equalsIgnoreCase("/" ))
        {
            SaveLocation=SaveLocation+"/";
        }
        final String FileName=SaveLocation+PubFun.GetFileNameFromPath(FileUrl).toLowerCase();
        if (MyVolleyQueueObj == null) {
            MyVolleyQueueObj = Volley.newRequestQueue(context);
        }


        Response.Listener<byte[]> listener = new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                InputStream input = null;
                OutputStream output = null;
                Map<String,String> returnmap=new HashMap<String, String>();
                if (response != null) {
                    try {

                        input = new ByteArrayInputStream(response);
                        final File resumeFile = new File(FileName);
                        returnmap.put("resume_path",resumeFile.toString());

                        output = new BufferedOutputStream(new FileOutputStream(resumeFile));

                        byte data[] = new byte[1024];

                        int count;
                        // Copies the in-memory body in 1024-byte chunks; the whole download is
                        // already in the byte array, so chunking only bounds each write call.
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();
                        Logger.Console("File Saved "+FileUrl+" To "+FileName);
                    } catch (Exception e) {
                     try {
                         Logger.Console("Error Saving Download File " + FileUrl + " To " + FileName);
                         // Only the output is closed, since the input is a ByteArrayInputStream
                         // over memory.
                         if (output != null) output.close();
                     }catch (Exception ex){
                         Logger.Console("Error Downloading File "+FileUrl+" To "+FileName);
                     }
                     // the file is missing or partial, so the caller is told FAIL
                     CallBackObj.CallBack(FileUrl, e.toString(), FAIL, ReturnData);
                     return;
                    }

                }
                // SUCCESS is sent for any delivered response whose file was written, and for a
                // null body.
                CallBackObj.CallBack(FileUrl, FileName, SUCCESS, ReturnData);
            }
        };


        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CallBackObj.CallBack(FileUrl, error.toString(), FAIL, ReturnData);

            }
        };
        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, FileUrl, listener,  errorListener, null);

        MyVolleyQueueObj.add(request);
    }

    /**
     * Hands Volley's raw response bytes to the listener without decoding them, and keeps the
     * response headers in responseHeaders for code that holds the request. As an inner class, each
     * instance refers to the enclosing VolleyWebService.
     */
    public class InputStreamVolleyRequest extends Request<byte[]> {
        private Map<String, String> mParams;
        public Map<String, String> responseHeaders ;
        private final Response.Listener<byte[]> mListener;

        public InputStreamVolleyRequest(int method, String mUrl ,Response.Listener<byte[]> listener,
                                        Response.ErrorListener errorListener, HashMap<String, String> params) {
            super(method, mUrl, errorListener);
            // this request would never use cache.
            setShouldCache(false);
            mListener = listener;
            mParams=params;
        }

        @Override
        protected Map<String, String> getParams()
                throws AuthFailureError {
            return mParams;
        }

        @Override
        protected void deliverResponse(byte[] response) {
            mListener.onResponse(response);
        }


        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response)
        {
            // Volley parses on its worker thread before delivering, so responseHeaders is set by
            // the time the listener runs.
            responseHeaders = response.headers;
            return Response.success(response.data,HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
