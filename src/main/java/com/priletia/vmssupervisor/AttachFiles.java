/*
 * Works as a screen with no layout that gets one file for a transaction and records it in the
 * local FILE table. onCreate reads FILETYPE, TRANID and FILECATEGORY from the launching intent and
 * opens the camera, an image picker or a document picker; any other FILETYPE launches nothing.
 * onActivityResult hands the result to ProcessFiles. For the camera, ProcessFiles uses the path
 * that createImageFile stored in strLocalImagePath; for pickers, it turns each returned URI into a
 * path with PubFun.getPath. InsertFileInDb then checks the size, copies the file into AppTempPath,
 * measures images and videos, inserts a row, and finishes with RESULT_OK and a FILEPATH extra.
 */
package com.priletia.vmssupervisor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AttachFiles extends Activity {
    String FileType = "",Category ="", TranId ="", Type = "";
    int maxAllowedImages = 30;
    int exisitingimagecount= 0,diffInExistingandsaved = 0;
    /**
     * strLocalImagePath is written when the camera file is created and read when the camera result
     * comes back, so it must survive the camera round trip.
     */
    String strLocalImagePath = "",strGalleryImagePath="";

    /**
     * These request codes are how ProcessFiles tells camera results from picker results.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int SELECT_FILE = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FileType = PubFun.GetIntentData("FILETYPE" , getIntent());
        TranId = PubFun.GetIntentData("TRANID" , getIntent());
        Category = PubFun.GetIntentData("FILECATEGORY" , getIntent());

        // Matching ignores case, so "gallery" and "GALLERY" both open the picker.
        if (FileType.equalsIgnoreCase("CAMERAPICTURE"))
           TakeNewPicture();
        else if (FileType.equalsIgnoreCase("GALLERY"))
            chooseFromGallery();
        else if (FileType.equalsIgnoreCase("DOCUMENT"))
            chooseDocument();


    }
    //----------Strat Camera Logic----------//
    private void TakeNewPicture() {
        try {
            Intent intentPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When no app can handle image capture, nothing is launched.
            if (intentPicture.resolveActivity(getPackageManager()) != null) {
                File PhotoFile = null;
                try {

                    PhotoFile = createImageFile();
                    if (PhotoFile != null) {

                        // The camera writes the full image to this FileProvider URI, so the result
                        // intent does not need to carry the picture.
                        intentPicture.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(this, "com.priletia.vmssupervisor.provider",
                                        createImageFile()));
                        startActivityForResult(intentPicture, REQUEST_CAMERA);
                    }
                } catch (Exception e) {
                    Logger.Console("Error Photo File " + e.toString());
                }

            }
        }catch (Exception error)
        {
            Logger.log("NewPicture:" + error.toString(),true);
        }
    }

    private File createImageFile()
    {
        File storageDir = null;
        File image = null;
        try
        {
            // The name is JPEG_ plus the local time to the second, and createTempFile adds random
            // digits and .jpg, so two pictures in the same second still get separate files.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            storageDir = new File(PubVar.AppSettings.AppTempPath);
            if (storageDir != null) {
                // Missing folders on the temp path are created before createTempFile, which needs
                // an existing directory.
                if (!storageDir.exists() && !storageDir.isDirectory()) {
                    storageDir.mkdirs();
                }
            }
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            strLocalImagePath = image.getAbsolutePath();
        }
        catch (Exception error)
        {
            Logger.log("[NewImageWithDescription]:[createImageFile]:"+ error.toString(), true);
            // A null return tells TakeNewPicture not to launch the camera.
            return null;
        }
        return image;
    }

    private void chooseFromGallery() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            // With multiple selection allowed, the picker may return several items through
            // ClipData, which ProcessFiles loops over.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            getIntent().putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);

        } catch (Exception e) {
            Logger.log("error in chooseFromGallery" + e.toString(), true);
        }
    }
    private void chooseDocument() {
        try {
           Intent intent = new Intent();
            intent.setType("*/*");

            intent.putExtra(Intent.ACTION_OPEN_DOCUMENT, true);

            getIntent().putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
        } catch (Exception e) {
            Logger.log("error in chooseFromGallery" + e.toString(), true);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void ProcessFiles(final int reqCode, final int resCode, final Intent data)
    {
        try {
            // The camera branch relies on strLocalImagePath rather than the result intent, because
            // the image was written to the given output URI.
            if (reqCode == REQUEST_CAMERA && resCode == RESULT_OK)
            {
                InsertFileInDb(strLocalImagePath);
            } else if (reqCode == SELECT_FILE && resCode == RESULT_OK && data != null)
            {
                Uri selectedImageUri = data.getData();
                String[] projection = {MediaStore.MediaColumns.DATA};
                if (data == null) {
                    Cursor cursor = managedQuery(selectedImageUri, projection, null, null, null);
                    if (cursor != null)
                    {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        strGalleryImagePath = cursor.getString(column_index);
                    }
                    else
                    {
                        if (selectedImageUri != null)
                        {
                            strGalleryImagePath = selectedImageUri.getPath();
                        }
                    }
                    InsertFileInDb(strGalleryImagePath);
                }
                else
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    {
                        // Each ClipData item is inserted in turn. Every successful insert calls
                        // setResult, so the FILEPATH returned is the one set last.
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri imgsURI = item.getUri();
                                String imgPath = PubFun.getPath(AttachFiles.this, imgsURI);
                                InsertFileInDb(imgPath);
                            }
                        }
                        else
                        {
                            Uri FileUri = data.getData();
                            String imgPathDocumment = PubFun.getPath(this, FileUri);
                            InsertFileInDb(imgPathDocumment);
                        }
                    }
                    else
                        {
                        Uri SingleFileUri = data.getData();
                        String imgPath = PubFun.getPath(this, SingleFileUri);
                        InsertFileInDb(imgPath);
                    }
                }
            }
            else
            {
                // Cancelled or unmatched results finish without calling setResult, so the caller
                // receives RESULT_CANCELED.
                finish();
            }
        }
        catch (Exception error)
        {
            Logger.log("Error in ProcessFiles" + error.toString(), true);
        }

    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        try
        {
            ProcessFiles(requestCode, resultCode, imageReturnedIntent);
        }
        catch (Exception error)
        {
            Logger.log("[NewImageWithDescription]:[onActivityResult]: "+ error.toString(),true);
        }
    }

    //------------END Camera Logic------------------------//
    private void InsertFileInDb(String FileName)
    {
        String strWidth = "0", strHeight = "0", strDuration = "0";
        try {
            // Integer division floors the size, so a file of 21,000,000 bytes gives 20507 KB and
            // then 20 MB and passes; only files of 21 MB (22,020,096 bytes) or more are refused.
            long fileSizeInMB = (new File(FileName).length()) / 1024 / 1024;
            if (fileSizeInMB > 20) {
                Toast.makeText(AttachFiles.this, "The Allowed size of file is 20 MB. Please compress the file and try again.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // A path of 5 characters or fewer is treated as no file chosen.
            if (FileName.length() > 5) {   //Compress Image
                // Files outside AppTempPath are copied into it first; an empty returned name means
                // the copy failed.
                if (FileName.indexOf(PubVar.AppSettings.AppTempPath) < 0)
                    FileName = PubFun.CopyFile(FileName, PubVar.AppSettings.AppTempPath);
                if (FileName.length() < 1) {
                    Toast.makeText(this, "Error Saving File to Temp Path, Please Try Again.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Logger.log("---Image after getting exact path--::" + FileName, true);
                    String Extension = PubFun.GetFileExtention(FileName);
                    if (Extension.equalsIgnoreCase("JPG") || Extension.equalsIgnoreCase("JPEG") || Extension.equalsIgnoreCase("PNG") || Extension.equalsIgnoreCase("BMP")) {
                        String strHeightWidth = PubVar.getHeightWidth(FileName);
                        // The helper's string is split on a comma and taken as height first, then
                        // width.
                        String[] strHW = strHeightWidth.split(",");
                        strHeight = strHW[0];
                        strWidth = strHW[1];
                        PubFun.CompressImage(FileName);
                    }
                    else if (Extension.equalsIgnoreCase("AVI") || Extension.equalsIgnoreCase("MPEG") || Extension.equalsIgnoreCase("MP4") || Extension.equalsIgnoreCase("3GP"))
                        strDuration = getDuration(FileName);
                    String InsertQuery = "INSERT INTO FILE (TRANSACTIONID," +
                            "FILEPATH ," +
                            "FILETYPE ," +
                            "HEIGHT , " +
                            "WIDTH, " +
                            "DURATION , " +
                            "FILESIZEKB, " +
                            "FILEENTRYDATE," +
                            "FILENAME, " +
                            "FROMID, " +
                            "FROMNAME, " +
                            "FILECATEGORY) " +
                            "VALUES(" +
                            "'%TRANSACTIONID%'," +
                            "'%FILEPATH%'," +
                            "'%FILETYPE%'," +
                            "'%HEIGHT%'," +
                            "'%WIDTH%'," +
                            "'%DURATION%'," +
                            "'%FILESIZEKB%'," +
                            "'%FILEENTRYDATE%'," +
                            "'%FILENAME%'," +
                            "'%FROMID%'," +
                            "'%FROMNAME%'," +
                            "'%FILECATEGORY%')";

                    // Single quotes are doubled so the values stay inside their SQL literals
                    InsertQuery = InsertQuery.replace("%TRANSACTIONID%", TranId.replace("'", "''"));
                    InsertQuery = InsertQuery.replace("%FILEPATH%", FileName.replace("'", "''"));
                    InsertQuery = InsertQuery.replace("%FILETYPE%", Extension.replace("'", "''"));
                    // Duration, height and width are put in without quote doubling.
                    InsertQuery = InsertQuery.replace("%DURATION%", strDuration);
                    InsertQuery = InsertQuery.replace("%HEIGHT%", strHeight);
                    InsertQuery = InsertQuery.replace("%WIDTH%", strWidth);
                    InsertQuery = InsertQuery.replace("%FILESIZEKB%", getFileSize(FileName));
                    InsertQuery = InsertQuery.replace("%FILEENTRYDATE%", PubFun.GetCurrentDateTime());
                    InsertQuery = InsertQuery.replace("%FILENAME%", PubFun.GetFileNameFromPath(FileName).replace("'", "''"));
                    InsertQuery = InsertQuery.replace("%FROMID%", String.valueOf(PubVar.Profile.TeacherId));
                    InsertQuery = InsertQuery.replace("%FROMNAME%", PubVar.Profile.TeacherName.replace("'", "''"));
                    InsertQuery = InsertQuery.replace("%FILECATEGORY%", Category.replace("'", "''"));

                    // When the insert fails, the activity finishes without a result, so the caller
                    // sees RESULT_CANCELED.
                    if (VMS3DB.getInstance(AttachFiles.this).ExecuteQuery(InsertQuery) == false) {
                        Toast.makeText(this, "Error Saving File, Please Try Again.", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // the page that asked for the file is shown again with its path
                        setResult(RESULT_OK, new Intent().putExtra("FILEPATH", FileName));
                        finish();
                    }

                }

            } else {
                Toast.makeText(this, "No Files were chosen, Try Again.", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception error) {
            Logger.log("Error in insertIntoDB" + error.toString(), true);
            Toast.makeText(this, "Some Error Occured While Attaching File", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Returns f.length() as a byte count, or "0" when the file is missing or the read fails.
     */
    private String getFileSize(String Image)
    {
        String strFileSize = "0";
        try
        {
            File f = new File(Image);
            if(f.exists()) {
                strFileSize= String.valueOf(f.length());
            }
        }
        catch (Exception e)
        {
            strFileSize = "0";
            Logger.log("error in getFileSize" + e.toString(), true);
        }
        return strFileSize;
    }

    /**
     * Turns the duration in milliseconds into whole seconds, removes whole hours and returns the
     * whole minutes left. For 3,725,000 ms that gives 3725 s, then 1 hour, then 125 s, so "2". It
     * returns "" for a missing file and "Not-Set" when the metadata is absent or cannot be parsed.
     */
    private String getDuration(String videoUrl)
    {
        String strVideoDuration = "";
        try {
            File f = new File(videoUrl);
            if(f.exists())
            {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoUrl);

                String Time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();

                long timeInmillisec = Long.parseLong(Time );
                timeInmillisec =  timeInmillisec / 1000;
                long hours = timeInmillisec / 3600;
                timeInmillisec = timeInmillisec - (hours * 3600);
                strVideoDuration = String.valueOf(timeInmillisec / 60);

            }
        }

        catch (Exception e)
        {
            strVideoDuration = "Not-Set";
            Logger.log("Error in getDuration" + e.toString(), true);
        }
        return strVideoDuration;
    }

}
