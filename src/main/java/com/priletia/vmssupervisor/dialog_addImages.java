/*
 * Lets the user photograph images for one complaint number, saves each photo's path in the IMAGES
 * table and shows that complaint's images in a WebView page built from a query. The complaint
 * number comes from the arguments set by newInstance, and the database handles and host callback
 * are set in onAttach and onCreate before onCreateDialog builds the view. A photo is taken in
 * steps: dispatchTakePictureIntent creates the target file and keeps its path in ImagePath, the
 * camera result reaches onActivityResult, and that inserts the row and rebuilds the page. The page
 * calls back through a bridge to delete an image or fetch a tag value. Confirm reports to the
 * host, and cancel first deletes the complaint's image rows.
 */
package com.priletia.vmssupervisor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class dialog_addImages extends DialogFragment {
    /**
     * Handle used for the insert, lookup and delete queries, fetched with the application context
     * in onCreate.
     */
    private VMS3DB tempDB = null;
    private WebView wvshowImage;
    /**
     * Shared by every query-building method; each one overwrites it before use.
     */
    private String sqlquery = "";
    /**
     * Passed unchanged to CreateTag as the page parameters.
     */
    private String PageParameters = "";
    private Button btnAddImage;
    /**
     * Set in onAttach from the host activity, which must implement DialogClickListener; a failed
     * cast is only logged.
     */
    private DialogClickListener callback;

    private String ComplaintNo;

    /**
     * Matched in onActivityResult to recognise the camera result.
     */
    private final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Absolute path with a "file:" prefix of the latest photo file; it is saved in the instance
     * state because the fragment can be recreated while the camera app runs.
     */
    private String ImagePath;

    /**
     * Used only by GetTag.
     */
    VMS3DB vmsDb = null;
    Ykode ykode = null;
    private String getFormType;

    /**
     * Stores tranId under TRAN_ID_KEY, which onCreate reads back as ComplaintNo; returns null only
     * if building the fragment throws.
     */
    public static dialog_addImages newInstance(String tranId) {
        try {
            dialog_addImages frag = new dialog_addImages();
            Bundle args = new Bundle();
            args.putString(PubVar.TRAN_ID_KEY, tranId);
            frag.setArguments(args);
            return frag;
        } catch (Exception ex) {
            Logger.Console("[dialog_addImages]:[newInstance]:" + ex.toString());
        }

        return null;
    }

    /**
     * The system calls this only when creating the layout in a dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Confirm keeps the stored rows and tells the host yes.
            builder.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onYesClick();
                    dialog.dismiss();
                }
            });
            // Cancel removes every IMAGES row with this complaint number, including rows stored
            // before this dialog opened, then tells the host no.
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    deleteAllImages();
                    callback.onNoClick();
                    dialog.dismiss();
                }

            });
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Pass null as the parent view because its going in the dialog layout
            View view = inflater.inflate(R.layout.dialog_addimages, null);

            // The button starts the camera flow.
            btnAddImage = view.findViewById(R.id.btnAddNewImage);
            btnAddImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchTakePictureIntent();
                }
            });

            wvshowImage = view.findViewById(R.id.wv_showImages);
            builder.setView(view);
            // Runs after wvshowImage is found, since UpdateWebView loads into it.
            UpdateWebView();

            return builder.create();
        } catch (Exception ex) {
            Logger.Console("[FragmentComplaints:NewComplaintDialogFragment] *ERROR* IN $onCreateDialog$ :: error = " + ex.toString());
        }
        // Reached only when building the dialog threw.
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callback = (DialogClickListener) activity;
            vmsDb = VMS3DB.getInstance(getActivity());
            ykode = new Ykode(getActivity());
        } catch (Exception ex) {
            Logger.Console("[dialog_addImages]:[onAttach]:" + ex.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        try {
            tempDB = VMS3DB.getInstance(PubVar.AppSettings.AppContext);
            ComplaintNo = getArguments().getString(PubVar.TRAN_ID_KEY);
            // the photo asked for before the fragment was recreated
            if (savedState != null) ImagePath = savedState.getString("IMAGEPATH");
        } catch (Exception ex) {
            Logger.Console("[dialog_addImages]:[onCreate]:" + ex.toString());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate so onActivityResult still knows which file the camera wrote.
        outState.putString("IMAGEPATH", ImagePath);
    }

    /**
     * Shows its toast only when ExecuteQuery reports success; errors are logged.
     */
    private void deleteAllImages() {
        try {
            VMS3DB tempDB = VMS3DB.getInstance(PubVar.AppSettings.AppContext);
            if (tempDB.ExecuteQuery("delete from IMAGES where COMPLAINTNO = '" + escapeSqlText(ComplaintNo) + "'")) {
                Toast.makeText(PubVar.AppSettings.AppContext, "No Image Saved", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Logger.log("Errror in deleteAllImages" + ex.toString(), true);
        }
    }

    /**
     * Doubles each single quote so the value stays one SQL string literal, for example A'1 becomes
     * A''1; null is returned as null.
     */
    private static String escapeSqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private void InsertImageIntoDB(String path) {
        try {
            // Each %%NAME%% placeholder is replaced below by a separate replace call; new rows
            // start with SYNCFLAG '0'.
            sqlquery = "Insert into IMAGES (IMAGEID, IMAGEENTRYDATE, IMAGEPATH, COMPLAINTNO, LAT, LON, SYNCFLAG)VALUES (NULL, '%%IMAGEENTRYDATE%%', '%%IMAGEPATH%%','%%COMPLAINTNO%%', '%%LAT%%', '%%LON%%', '0')";

            //COMPRESS IMAGE
            PubFun.CompressImage(path);

            // Entry date, path and complaint number are quoted text values in the template.
            sqlquery = sqlquery.replace("%%IMAGEENTRYDATE%%", PubFun.GetDateTimeYMD());
            sqlquery = sqlquery.replace("%%IMAGEPATH%%", escapeSqlText(path));
            sqlquery = sqlquery.replace("%%COMPLAINTNO%%", escapeSqlText(ComplaintNo));
            // Coordinates are the GPS values current at insert time.
            sqlquery = sqlquery.replace("%%LAT%%", String.valueOf(PubVar.GPS.CurrentLat));
            sqlquery = sqlquery.replace("%%LON%%", String.valueOf(PubVar.GPS.CurrentLon));
            sqlquery = sqlquery.replace("%%UPLOADDATE%%", PubFun.GetDateTimeYMD());

            //Update Changes
            // The pending count rises only when the row was inserted.
            if (tempDB.ExecuteQuery(sqlquery)) {
                // PendingImageCount is an app-wide setting.
                PubVar.AppSettings.PendingImageCount++;
                Toast.makeText(PubVar.AppSettings.AppContext, "Image Added", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Logger.Console("[dialog_addImages]:[onSubmitClick]" + ex.toString());
        }
    }

    private void UpdateWebView() {
        String t_html = "";

        try {
            YkodeMini ymini = new YkodeMini();

            sqlquery = "SELECT IMAGEID, IMAGEPATH, IMAGEENTRYDATE FROM IMAGES where COMPLAINTNO='" + escapeSqlText(ComplaintNo) + "'";

            // Now apply YKODE to create an HTML page using this query
            t_html = ymini.CreateTag(sqlquery, R.raw.dialog_addimage, "dialog_addImage", PageParameters);

            // Setup the call back function to work with the call back on the JS of the calling HTML page
            SetWebViewCallBack();

            // Set the options for the Zoom capability of the WebView
            wvshowImage.getSettings().setBuiltInZoomControls(false);

            // Attach the HTML file to the Webview
            wvshowImage.loadUrl("file://" + t_html);
        } catch (Exception ex) {
            Logger.Console("[editKyc]:[UpdateWebView]:" + ex.toString());
        }
    }

    /**
     * Routes calls from the page's JavaScript: target "vms" is handled here, any other target
     * stores action and data in PubVar.map.
     */
    private void SetWebViewCallBack() {
        try {
            WebViewBridge2 bridge = new WebViewBridge2();

            bridge.BridgeWebView(wvshowImage, new WebViewBridge2.CallBack() {
                @Override
                public void Call(String query, String action, String data, String target) {
                    int idStart;
                    String imagetempid;

                    // For target "vms" the checks run in order, so an "ID=" in the query wins over
                    // every action.
                    if (target.equalsIgnoreCase("vms")) {
                        if (query.toUpperCase().contains("ID=")) {
                            // A query carrying an image id removes that image
                            idStart = query.toUpperCase().indexOf("ID=");
                            if (idStart > 0) {
                                idStart += 3;
                                imagetempid = query.substring(idStart);
                                DeleteImage(Integer.parseInt(imagetempid));
                            }
                        } else if (action.equalsIgnoreCase("getlocation")) {
                            // Answers a location request with the literal 'LatLon'.
                            wvshowImage.loadUrl("javascript:callbackfromandroid('getlocation','LatLon');");
                        } else if (action.equalsIgnoreCase("getvideo") || action.equalsIgnoreCase("getmultiimage")) {
                            // Nothing to do for video or multi-image requests
                        } else if (query.contains("showpictures")) {
                            idStart = query.lastIndexOf("=") + 1;
                            imagetempid = query.substring(idStart);
                        } else if (query.contains("getpicture")) {
                            // Action for Image Options
                        } else {
                            // Any other action gets its value from GetTag and is sent back to the
                            // page through callbackfromandroid.
                            String _mydata = GetTag(action, data);

                            // Send the information back to the calling page
                            wvshowImage.loadUrl("javascript:callbackfromandroid('" + action + "','" + _mydata + "');");
                        }
                    } else {
                        // Execute based on the load
                        if (action.length() > 0) {
                            // An empty action is not stored.
                            PubVar.map.put(action, data);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            Logger.log("error in SetWebViewCallBack [ViewAlerts]" + ex.toString(), true);
        }
    }

    private String GetTag(String paramName, String Defvalue) {
        // The page's data string is passed as the default value.
        return ykode.createTag(vmsDb, paramName, "G", paramName, "N", Defvalue, paramName, paramName);
    }

    /**
     * Deletes only after a lookup finds the row, and refreshes the page only then; the cursor is
     * closed in finally either way.
     */
    private void DeleteImage(Integer imagetemp) {
        Cursor t_set = null;
        try {
            sqlquery = "SELECT * FROM IMAGES WHERE IMAGEID ='%%IMAGETEMPID%%'";
            // The (?i) flag makes the placeholder match case-insensitive.
            sqlquery = sqlquery.replaceAll("(?i)%%IMAGETEMPID%%", String.valueOf(imagetemp));
            t_set = tempDB.FireQuery(sqlquery);
            if (t_set != null && t_set.getCount() > 0) {
                sqlquery = "DELETE FROM IMAGES WHERE IMAGEID ='%%IMAGETEMPID%%'";
                sqlquery = sqlquery.replaceAll("(?i)%%IMAGETEMPID%%", String.valueOf(imagetemp));
                tempDB.ExecuteQuery(sqlquery);
                // Display the List
                UpdateWebView();
            }

        } catch (Exception ex) {
            Logger.Console("[dialog_addImage]:[DeleteImage]:" + ex.toString());
        } finally {
            if (t_set != null) {
                t_set.close();
            }
        }

    }

    private void dispatchTakePictureIntent() {
        try {
            // When no camera app can handle the intent, nothing happens and nothing is logged.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (Exception ex) {
                    Logger.Console("Error Poto File " + ex.toString());
                    // Error occurred while creating the File
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // EXTRA_OUTPUT makes the camera write the full image to this file, so
                    // onActivityResult ignores the returned intent.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        } catch (Exception ex) {
            Logger.Console("[dialog_addImages]:[dispatchTakePictureIntent]:" + ex.toString());
        }
    }

    private File createImageFile() {
        try {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            // Photos go to the VMSKYC folder under external storage, made if missing.
            File storageDir = new File(Environment.getExternalStorageDirectory() + "/VMSKYC");
            if (!storageDir.exists() && !storageDir.isDirectory()) {
                storageDir.mkdirs();
            }

            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            // Keep the file: path to store once the photo has been taken
            ImagePath = "file:" + image.getAbsolutePath();
            return image;
        } catch (Exception ex) {
            Logger.Console("[dialog_addImages]:[createImageFile]:" + ex.toString());
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful camera result is stored; cancelling leaves the database unchanged.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            try {
                // Insert Image In Data Base
                InsertImageIntoDB(ImagePath);
                // Update View
                UpdateWebView();

            } catch (Exception ex) {
                Logger.Console("[dialog_addImages]:[onActivityResult]:" + ex.toString());
            }
        }
    }
}
