/*
 * Collects a new complaint for one complaint type and zone, both taken from the launching intent,
 * and stores it in the local COMPLAINTS table. onCreate creates a TransactionID that links the
 * complaint to images added through dialog_addImages, and asks the user to turn on GPS if it is
 * off. Save validates the description and inserts the row with the current image count and a
 * SYNCFLAG of '0'. It then flags the images as saved, raises PubVar.AppSettings.sendComplaint and
 * closes. Cancel discards the images and closes. The image dialog's yes and no answers both
 * refresh the pending-image count.
 */
package com.priletia.vmssupervisor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityNewComplaint extends FragmentActivity implements View.OnClickListener, DialogClickListener {

    ImageView iv;
    String sqlquery = "";
    /**
     * Key shared by the image dialog, the images table rows and the new COMPLAINTS row as
     * COMPLAINTNO; it is set once per screen in onCreate.
     */
    String TransactionID = "";
    /**
     * Database handle used by Cancel and by the image-count refresh; SaveEntry fetches its own.
     */
    VMS3DB ComplaintDB = null;
    Cursor cursorSales = null;

    /**
     * Complaint type, name and zone are read from the launching intent in onCreate.
     */
    String ComplaintTypeID="";
    String strComplaintName = "";
    String imageLocalPath = "";
    String Zoneid="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Replaces the shared application context with this activity, so code reading
            // PubVar.AppSettings.AppContext afterwards gets this screen.
            PubVar.AppSettings.AppContext = this;
            setContentView(R.layout.activity_complaint);
            ComplaintDB = VMS3DB.getInstance(PubVar.AppSettings.AppContext);
            ComplaintTypeID = "";
            strComplaintName = "";

            // IDs are four characters plus a 12-digit ddMMyyHHmmss timestamp. Without a
            // 10-character mobile number a random 1000–9999 is used (the int of a value below
            // 9000, plus 1000). Otherwise the characters at indexes 6 to 9 of MobileNo are used,
            // which is the last four for a 10-character number.
            if(PubVar.Profile.MobileNo.length() < 10)TransactionID = ((int)(Math.random() * 9000.0) + 1000) + new SimpleDateFormat("ddMMyyHHmmss").format(new Date());

            else TransactionID = PubVar.Profile.MobileNo.substring(6,10)+ new SimpleDateFormat("ddMMyyHHmmss").format(new Date());
            ComplaintTypeID = PubFun.GetIntentData("complaintid", getIntent());
            strComplaintName = PubFun.GetIntentData("complaintname", getIntent());
            Zoneid = PubFun.GetIntentData("zoneid", getIntent());
            TextView title = findViewById(R.id.activity_dashboard_title);
            title.setText( "New "+strComplaintName+ " Complaint");

            // Prompts only when GPS is off; CheckGPS repeats the check itself.
            if(!PubVar.GPS.CheckGPSEnable()) CheckGPS();

        } catch (Exception ex) {
            Logger.Console("Error Opening/Creating New KYC " + ex.toString());
        }
    }

    private  void CheckGPS(){
        try{
            if(!PubVar.GPS.CheckGPSEnable()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                // From Android 4.2 on, the dialog offers OK, which opens the system location
                // settings, and Cancel; older versions get a toast instead of the message and
                // buttons.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    dialog.setMessage("Dear user please make your gps enable!!")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    ActivityNewComplaint.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    dialogInterface.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.cancel();
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                }
                            });
                } else {
                    Toast.makeText(this, "Please Make the GPS Enable For Better Service..", Toast.LENGTH_LONG).show();
                }
                dialog.create().show();
            }
        }catch (Exception ex){
            Logger.log("Error checkGPS" + ex.toString(), true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddImage:
                CallDialogAddImages();
                break;
            case R.id.btnSave:
                // An invalid description keeps the screen open and shows a toast.
                if (validate()) {
                    SaveEntry();
                } else {
                    Toast.makeText(this, "Please make sure that you have enter proper complaint ", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.btnCancel:
                // Cancel discards the images under this transaction key before closing without
                // saving.
                PubFun.DeleteImage(TransactionID, ComplaintDB);
                finish();
                break;
        }
    }

    /**
     * Only the description is checked: it needs more than 3 characters, so "abc" fails and "abcd"
     * passes, and the landmark may be empty. Any error leaves the result invalid.
     */
    private boolean validate() {
        boolean valid = false;
        try {
            EditText txtcomplaint = findViewById(R.id.txtComplaintDescrption);
            if (txtcomplaint.getText().toString().length() > 3) {
                valid = true;
            }
        } catch (Exception ex) {
            Logger.log("error in validate $ActivityNewComplaints$" + ex.toString(), true);
        }
        return valid;
    }

    private void CallDialogAddImages() {
        try {

            // The dialog gets TransactionID, the same key that getImageCount and updateForImage
            // use in the images table.
            dialog_addImages AddImagesDialog = dialog_addImages.newInstance(TransactionID);
            AddImagesDialog.show(getFragmentManager(), "dialog");
        } catch (Exception ex) {
            Logger.Console("[dialog_addImages]:[CallDialogAddImages]:" + ex.toString());
        }
    }

    private void SaveEntry() {
        try {
            VMS3DB ComplaintDB = VMS3DB.getInstance(this);
            // The %%NAME%% placeholders are filled by plain text replacement below. COMPLAINTID is
            // NULL and SYNCFLAG starts at '0'.
            String sqlquery = "Insert into COMPLAINTS " +
                    " (COMPLAINTID," +
                    " CITYID, " +
                    " ZONEID," +
                    " COMPLAINTNO," +
                    " COMPLAINTTYPEID," +
                    " COMPLAINTDESCRPTION," +
                    " IMAGECOUNT," +
                    " COMPLAINTDATE," +
                    " SYNCFLAG) " +
                    " values " +
                    " (NULL," +
                    " '%%CITYID%%'," +
                    " '%%ZONEID%%'," +
                    " '%%COMPLAINTNO%%'," +
                    " '%%COMPLAINTTYPEID%%'," +
                    " '%%COMPLAINTDESCRPTION%%'" +
                    " ,'%%IMAGECOUNT%%'" +
                    " ,'%%COMPLAINTDATE%%'" +
                    " ,'0') ";

            EditText txtDescription = findViewById(R.id.txtComplaintDescrption);
            EditText txtLandmark = findViewById(R.id.txtLandmark);

            sqlquery = sqlquery.replace("%%CITYID%%", "1");
            sqlquery = sqlquery.replace("%%COMPLAINTNO%%", TransactionID);

            // Intent values are escaped by doubling their quotes, since they sit inside quoted
            // literals.
            sqlquery = sqlquery.replace("%%COMPLAINTTYPEID%%", escapeSqlLiteral(ComplaintTypeID));

            sqlquery = sqlquery.replace("%%ZONEID%%", escapeSqlLiteral(Zoneid));
            // Description and landmark are joined into one text, and apostrophes become spaces
            // before PubFun.quote; for example, a landmark "gate's" is stored as "gate s".
            sqlquery = sqlquery.replace("%%COMPLAINTDESCRPTION%%", PubFun.quote((txtDescription.getText().toString() + " Location LandMark: "+ txtLandmark.getText().toString()).replaceAll("'", " ")));
            // The image count is read at save time, so it reflects every image added up to this
            // point.
            sqlquery = sqlquery.replace("%%IMAGECOUNT%%",getImageCount());
            sqlquery = sqlquery.replace("%%COMPLAINTDATE%%", PubFun.GetDateTimeYMD());

            // Images are flagged only after the insert succeeds. On failure the screen stays open
            // and the images stay unflagged, so saving can be tried again.
            if(ComplaintDB.ExecuteQuery(sqlquery)) {
                updateForImage(TransactionID);
                // The shared sendComplaint flag is raised after a successful save, before the
                // screen closes.
                PubVar.AppSettings.sendComplaint = true;
                finish();
            }
            else
                Toast.makeText(this, "error while inserting complaint", Toast.LENGTH_LONG).show();

        } catch (Exception ex) {
            Toast.makeText(this, "Error Saving, Please try again " + ex.toString(), Toast.LENGTH_LONG).show();
            Logger.Console("Error Saving New KYC " + ex.toString());
        }
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal: ab'c becomes
     * ab''c. Null is passed through unchanged.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private void updateForImage(String TransactionID){
        try{
            // Marks every image row with this COMPLAINTNO as saved and reports the outcome in a
            // toast.
            if(VMS3DB.getInstance(this).ExecuteQuery("update images set IMAGESAVEFLAG='1' where COMPLAINTNO= '"+TransactionID+"'"))
                Toast.makeText(this, "Your complaints is posted for further processing", Toast.LENGTH_LONG).show();
            else Toast.makeText(this, "Error while saving images", Toast.LENGTH_LONG).show();
        }catch (Exception ex){
            Logger.log("error while updating image" + ex.toString(), true);
        }
    }

    private String getImageCount() {
        String ImageCount = "0";
        try {
            // Counts with a bound parameter. If the query throws, "0" is returned; the value is
            // placed into the insert as text.
            ImageCount = VMS3DB.getInstance(this).GetColValue("select count(*) from images " + "where complaintno= ?", new String[]{TransactionID});

        } catch (Exception ex) {
            Logger.log("Error in getImageCount $ActivityNewComplaints$" + ex.toString(), true);
        }
        return ImageCount;
    }

    /**
     * Both dialog answers refresh the pending-image label the same way.
     */
    @Override
    public void onYesClick() {
        PubVar.ShowImageCount("COMPLAINT", TransactionID, ComplaintDB, findViewById(R.id.txtpendingImages));
    }

    @Override
    public void onNoClick() {
        PubVar.ShowImageCount("COMPLAINT", TransactionID, ComplaintDB, findViewById(R.id.txtpendingImages));
    }

    /**
     * Decodes the file into a bitmap for the view. A missing file leaves the view unchanged, and
     * errors are only logged.
     */
    private void setImage(String imagelocalPath, ImageView iv) {
        try {
            File imgFile = new File(imagelocalPath);
            if (imgFile.exists()) {
                Bitmap bMap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                iv.setImageBitmap(bMap);
            }
        } catch (Exception ex) {
            Logger.log("[NewImageWithDescription]:[setImage]: " + ex.toString(), true);
        }
    }
}
