/*
 * Runs the supervisor login. On start it loads settings and the saved profile and starts
 * MasterServiceV3. It goes straight to Activity_SyncMasterData when a profile exists and needs no
 * re-authentication; otherwise it shows a mobile-number form. Submitting posts the number and
 * device details to the web service. A successful reply with a 23-character auth key sends an OTP
 * SMS and starts the SMS Retriever, while a background thread polls the shared SMSVerified flag
 * for one minute and logs the user in once it turns true. A parallel 60-second on-screen countdown
 * opens Activity_Register with the raw server reply if it runs out.
 */
package com.priletia.vmssupervisor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click listener; onClick routes only the register button and ignores other views.
 */
public class ActivityLogin extends Activity implements View.OnClickListener {

    /**
     * The terms dialog that the listener classes dismiss before they finish this activity.
     */
    AlertDialog TermsConditionAlertDialog;
    /**
     * Holds the parsed login reply; TryRegisterCallBack treats null as a failed request.
     */
    JSONObject RegisterObj = null;
    Button registerbtn;
    EditText txtmobileNo;
    /**
     * The current 60-second countdown, kept so that a new try or a failed login can cancel it
     * before its onFinish opens the register screen.
     */
    CountDownTimer timer;
    /**
     * Ticks counted so far; the label shows 60 minus this value, and it is forced to 60 once SMS
     * verification succeeds.
     */
    public int counter;
    /**
     * Raw text of the last login reply, reused by LoginUser to build the profile and passed to
     * Activity_Register as the serverresponse extra.
     */
    String TryRegisterCallBack_Response = "";
    /**
     * Result of LoginUser, written on the polling thread and read afterwards on the UI thread to
     * decide whether to show the registration error.
     */
    boolean SaveSetup = false;

    /**
     * One callback serves both the login request and the OTP SMS request, and only the request
     * type tells them apart.
     */
    private VolleyWebService.VolleyWebServiceCallBack WebServiceCallBackObj = new VolleyWebService.VolleyWebServiceCallBack() {
        @Override
        public void FuncWebServiceCalBack(String ReqType, final String ApiResponse, final int ResultCode, Map<String, String> Parameters) {
            // The SMS send reply is only logged; any other request type is handled as the login
            // reply.
            if (ReqType.equalsIgnoreCase("SendSmsBulk@#"))
                Logger.log("SMS sent", true);
            else // the callback changes views, so it runs on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TryRegisterCallBack(ApiResponse, ResultCode);
                    }
                });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Settings and profile must be loaded before anything below reads PubVar.Profile. The
            // web service singleton is created with the application context rather than the
            // activity.
            PubVar.AppSettings.InitializeAppSettings(getApplicationContext());
            PubVar.Profile.GetProfileInfo(this);

            VolleyWebService.getInstance(getApplicationContext());
            // Relies on PubVar.AppSettings.AppContext being set by this point; a null context
            // throws and ends in the error toast below.
            startService(new Intent(PubVar.AppSettings.AppContext, MasterServiceV3.class));
            // Stores the package versionCode as text; it is sent as VER with each login.
            PubVar.AppSettings.AppVerNo = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);

            // A saved profile that is not flagged for re-authentication skips the login form
            // entirely.
            if (PubVar.Profile.ProfileFound && !PubVar.Profile.Reauthenticate) {
                PubVar.AuthenticationFailed = false;
                PubVar.Profile.Reauthenticate = false;

                StartHomeIntent();
            } else callTermsCondition();
        } catch (Exception exp) {
            // An exception reaching here means checkLogin never ran, so the screen has no login
            // layout and only this toast appears.
            Toast.makeText(this, "Error Initializing Application. Contact VMS Administration." + exp.toString(), Toast.LENGTH_LONG).show();
            Logger.log("[Login] $onCreate$ :: error = " + exp.toString(), true);
        }
    }

    private void callTermsCondition() {
        try {
            // Forces the login form: with Reauthenticate set, checkLogin cannot take its home
            // branch.
            PubVar.Profile.Reauthenticate = true;
            checkLogin();

        } catch (Exception exp) {
            Logger.log("[Login] *ERROR* IN $callTermsCondition$ :: error = " + exp.toString(), true);
        }
    }

    /**
     * Package-private, which lets ActivityLoginAcceptClickListener call it. It re-checks the
     * profile, so a later call can still go straight home.
     */
    final void checkLogin() {
        try {
             Logger.log("ChekLogin", true);
            if (PubVar.Profile.ProfileFound && !PubVar.Profile.Reauthenticate) StartHomeIntent();
            else {
                // The view fields are bound only here, so ShowProgressBar, ShowNoInternet and
                // StopProgressBar depend on this branch having run first.
                setContentView(R.layout.activity_login);
                txtmobileNo = findViewById(R.id.Login_TxtMobileNumber);
                registerbtn = findViewById(R.id.Login_BtnRegister);
                // The IMEI is cached in the profile for RegisterBtnClick to pass along.
                PubVar.Profile.IMEI = PubVar.getIMEI(this);
            }

        } catch (Exception exp) {
            Logger.log("[Login] *ERROR* IN $checkLogin$ :: error = " + exp.toString(), true);
        }
    }

    private void StartHomeIntent() {
        try {
            Intent intent = new Intent(this, Activity_SyncMasterData.class);
            startActivity(intent);
            // Finishing after the start removes the login screen from the back stack, so Back from
            // the next screen does not return here.
            finish();
        } catch (Exception exp) {
            Logger.log("[Login] *ERROR* IN $StartHomeIntent$ :: error = " + exp.toString(), true);
        }
    }

    public void TryRegister(Context context, String IMEI, VolleyWebService.VolleyWebServiceCallBack callBack) {
        try {
            Logger.log("Try Registering", true);
            // Builds a multi-line device description from android.os.Build fields; it is sent as
            // the DEVICE parameter.
            String DEVICE = "Debug-infos";
            DEVICE += ":DeviceName:" + PubVar.getDeviceName();
            DEVICE += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
            DEVICE += "\n OS API Level: " + Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.SDK_INT + ")";
            DEVICE += "\n Device: " + android.os.Build.DEVICE;
            DEVICE += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";

            HashMap<String, String> Parameters = new HashMap<String, String>();
            Parameters.put("page", "ws_supervisor_login");
            // The number is trimmed here, although RegisterBtnClick stored the untrimmed text in
            // the profile.
            Parameters.put("mobileno", PubVar.Profile.UserName.trim());
            Parameters.put("imei", PubVar.getIMEI(this));
            Parameters.put("VER", PubVar.AppSettings.AppVerNo);
            Parameters.put("DEVICE", DEVICE);
            Parameters.put("GCMID", PubVar.Profile.GcmID);
            Parameters.put("SUPERVISOR", "2");

            Logger.log("All Login Details MOBNO:" + PubVar.Profile.UserName.trim() + "imei" + PubVar.getIMEI(this)
                    + "ver" + PubVar.AppSettings.AppVerNo + "Divice:" + DEVICE + "GCMID" + PubVar.Profile.GcmID, true);

            // The reply is delivered to callBack; with WebServiceCallBackObj that leads to
            // TryRegisterCallBack on the UI thread.
            VolleyWebService.getInstance(this).FutureWebService(Parameters, null, "ws_supervisor_login", this, callBack);
        } catch (Exception exp) {
            Toast.makeText(this, "Error while Login-In " + exp.toString(), Toast.LENGTH_LONG).show();
            Logger.log("[Login] $RegisterBtnClick$ :: error = " + exp.toString(), true);
        }
    }

    private void TryRegisterCallBack(final String ApiResponse, int ResultCode) {
        try {
            Logger.log("Response Login received", true);
            // The raw reply is kept before parsing, so LoginUser and the register screen get the
            // same text even when parsing fails.
            TryRegisterCallBack_Response = ApiResponse;
            RegisterObj = PubFun.GetJsonObject(ApiResponse);
            // A failed request and an unparsable reply both end in the no-connection panel.
            // StopProgressBar runs first because, already on the UI thread, it hides that same
            // panel at once, and ShowNoInternet then shows it again.
            if (RegisterObj == null || ResultCode == VolleyWebService.FAIL) {
                StopProgressBar();
                ShowNoInternet();
                TextView pnlnoInternet = findViewById(R.id.txtloginnoInternet);
                pnlnoInternet.setText("No Internet connection found, click try again after enabling Internet or contact VMS Support.");
                Toast.makeText(this, "Check Internet connection and try again", Toast.LENGTH_LONG).show();
            } else {
                // Any result other than exactly "success" (case-sensitive) is reported as an
                // unregistered number.
                String Result = PubFun.GetJsonStr(RegisterObj, "result");

                if (Result.equals("success")) {
                    PubVar.Profile.AuthKey = PubFun.GetJsonStr(RegisterObj, "AUTHKEY").trim();
                    PubVar.Profile.UserName = PubFun.GetJsonStr(RegisterObj, "USERNAME").trim();
                    PubVar.AppSettings.SMSmessageSent = false;
                    // The OTP path needs an auth key of exactly 23 characters after trimming. With
                    // any other length no SMS is sent and SMSmessageSent stays false, yet the
                    // one-minute wait still starts.
                    if (PubVar.Profile.AuthKey.trim().length() == 23) {
                        // these numbers skip the SMS verification
                        if (!PubVar.Profile.UserName.equals("9000000001") && !PubVar.Profile.UserName.equals("1111111111") && !PubVar.Profile.UserName.equals("8989898989")) {
                            CallSMSService();
                            PubVar.AppSettings.SMSmessageSent = true;
                        } else {
                            PubVar.AppSettings.SMSVerified = true;
                            PubVar.AppSettings.SMSmessageSent = true;
                        }
                    } else {
                        Logger.Console("[Login] *MESSAGE* FOR $TryRegister$ :: Authkey length is invalid must be 23 characters long");
                    }
                    // Runs for every successful reply, so the polling thread also covers the
                    // numbers already marked verified, which log in on its first check.
                    WaitFor1MinuteForSMSMessage();
                } else {
                    StopProgressBar();
                    ShowNoInternet();
                    TextView pnlnoInternet = findViewById(R.id.txtloginnoInternet);
                    pnlnoInternet.setText("Mobile Number is not registered, try different number or contact VMS support");
                }
            }
        } catch (Exception exp) {
            Logger.log("Error in TryRegistercallback" + exp.toString(), true);
        }
    }

    /**
     * Ticks about once a second for 60 seconds on Login_Counter, showing 60 minus counter: the
     * first tick shows 60, the tenth shows 51.
     */
    private void showTimer() {
        try {
            final TextView counttime = findViewById(R.id.Login_Counter);
            // a countdown from an earlier try ends here, and the new one starts from 60
            if (timer != null) timer.cancel();
            counter = 0;
            timer =
                    new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long l) {
                            // Once the shared SMSVerified flag is true, the countdown is stopped
                            // so it no longer runs on toward onFinish.
                            if (PubVar.AppSettings.SMSVerified) {
                                counter = 60;
                                this.cancel();
                            } else {
                                counttime.setText(String.valueOf(60 - counter));
                                counter++;
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Reaching the end means no verification arrived in time. The login
                            // reply is handed to Activity_Register while this activity stays open
                            // underneath.
                            StopProgressBar();
                            this.cancel();
                            startActivity(new Intent(ActivityLogin.this, Activity_Register.class).putExtra("serverresponse", TryRegisterCallBack_Response));

                        }
                    }.start();
        } catch (Exception ex) {
            Logger.log("Error" + ex.toString(), true);
        }
    }

    private void RegisterBtnClick() {
        try {
            // Resets the form from a previous failure before a new try: the no-connection panel is
            // hidden and the button label goes back from TRY AGAIN.
            View progressBarPnl = findViewById(R.id.Login_PnlNoInernet);
            progressBarPnl.setVisibility(View.GONE);
            Button registerBtn = findViewById(R.id.Login_BtnRegister);
            registerBtn.setText("REGISTER");

            // The number is stored before the length check and untrimmed. More than 9 characters
            // passes: 10 digits proceed, 9 show the toast.
            PubVar.Profile.UserName = txtmobileNo.getText().toString();
            if (txtmobileNo.getText().toString().length() > 9) {
                ShowProgressBar();
               TryRegister(ActivityLogin.this, PubVar.Profile.IMEI, WebServiceCallBackObj);
            } else
                Toast.makeText(this, "Please Enter Valid Mobile Number", Toast.LENGTH_LONG).show();
        } catch (Exception exp) {
            txtmobileNo.setEnabled(true);
            Logger.log("[Login] $RegisterBtnClick$ :: error = " + exp.toString(), true);
        }
    }

    private void WaitFor1MinuteForSMSMessage() {
        try {
            // polls for up to one minute until the SMS is verified
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The deadline is fixed at the start, and the loop checks the flag about once
                    // a second until then.
                    long futuretime = System.currentTimeMillis() + 60000; // starting time with duration
                    while (System.currentTimeMillis() < futuretime) {
                        try {
                            // Unverified: sleep a second and check again. Verified: LoginUser runs
                            // on this background thread, and the loop ends whatever it returns.
                            if (!PubVar.AppSettings.SMSVerified)
                                Thread.sleep(1000);
                            else {
                                SaveSetup = LoginUser();
                                break;
                            }

                        } catch (Exception ex) {
                            // Errors, such as an interrupted sleep, are only logged, and polling
                            // continues until the deadline.
                            Logger.Console("[Login] $WaitFor1MinuteForSMSMessage$ :: error = " + ex.toString());

                        }
                    }
                    // The outcome is shown on the UI thread. Still unverified after a minute just
                    // stops the spinner; verified but not saved also shows an error toast; a
                    // successful login leaves the screen to StartHomeIntent.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!PubVar.AppSettings.SMSVerified) StopProgressBar();
                            else if (!SaveSetup) {
                                StopProgressBar();
                                Toast.makeText(PubVar.AppSettings.AppContext, "Error Registering account please try again", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }).start();

        } catch (Exception ex) {
            Logger.log("[Login] *ERROR* IN $WaitFor1MinuteForSMSMessage$ :: error = " + ex.toString(), true);
        }
    }

    /**
     * Locks the form and shows the indeterminate spinner, then starts the 60-second countdown that
     * runs alongside the login request.
     */
    private void ShowProgressBar() {
        try {
            View progressBarPnl = findViewById(R.id.Login_PnlMessage);
            progressBarPnl.setVisibility(View.VISIBLE);
            txtmobileNo.setEnabled(false);
            registerbtn.setEnabled(false);
            ProgressBar progressBar = findViewById(R.id.Login_ProgressBar);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            showTimer();
        } catch (Exception exp) {
            Logger.log("[Login] *ERROR* IN $ShowProgressBar$ :: error = " + exp.toString(), true);
        }
    }

    private void ShowNoInternet() {
        try {
            // the login failed, so the key screen does not follow
            if (timer != null) timer.cancel();
            View view = findViewById(R.id.Login_PnlNoInernet);
            view.setVisibility(View.VISIBLE);
            txtmobileNo.setEnabled(true);
            registerbtn.setEnabled(true);
            registerbtn.setText("TRY AGAIN");
        } catch (Exception exp) {
            Logger.log("[Login] *ERROR* IN $StopProgressBar$ :: error = " + exp.toString(), true);
        }
    }

    private void StopProgressBar() {
        try {
            // Posted to the UI thread because it is called from the polling thread as well as from
            // UI callbacks. It re-enables the form and hides the spinner and the no-connection
            // panel.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = findViewById(R.id.Login_PnlNoInernet);
                    view.setVisibility(View.GONE);
                    txtmobileNo.setEnabled(true);
                    registerbtn.setEnabled(true);

                    ProgressBar progressBar = findViewById(R.id.Login_ProgressBar);
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception exp) {
            Logger.log("[Login] *ERROR* IN $StopProgressBar$ :: error = " + exp.toString(), true);
        }
    }

    private boolean LoginUser() {
        try {
            Logger.log("Loginuser()", true);
            // Builds the saved profile from the stored login reply. Only when that succeeds is
            // re-authentication cleared and the home screen opened.
            if (PubVar.Profile.SetProfile(TryRegisterCallBack_Response, true)) {
                PubVar.Profile.Reauthenticate = false;
                StartHomeIntent();
                return true;
            }
            return false;
        } catch (Exception exp) {
            Logger.log("[Login] *ERROR* IN $LoginUser$ :: error = " + exp.toString(), true);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.Login_BtnRegister) RegisterBtnClick();
        } catch (Exception exp) {
            Logger.log("[Login] *ERROR* IN $onClick$ :: error = " + exp.toString(), true);
        }
    }

    private void CallSMSService() {
        try {
                // The message carries the auth key as the OTP plus this app's signature text with
                // square brackets removed, in the "<#>" form the SMS Retriever matches.
                AppSignatureHelper appSignatureHelper = new AppSignatureHelper(this);
                String signature = appSignatureHelper.getAppSignatures().toString();
                signature =signature.replaceAll("\\[","");
                signature =signature.replaceAll("\\]","");
                String msg = "<#> OTP: " + PubVar.Profile.AuthKey + "\n " + signature ;
                HashMap<String, String> Parameters = new HashMap<String, String>();
                Parameters.put("mobileno", PubVar.Profile.UserName.trim());
                Parameters.put("number", PubVar.Profile.UserName.trim());
                Parameters.put("message", msg);

                // Sent with the SendSmsBulk@# type, so WebServiceCallBackObj only logs its reply.
                VolleyWebService.getInstance(this).FutureWebService(Parameters, null, "SendSmsBulk@#", this, WebServiceCallBackObj);
            // The retriever is started whether or not the send request succeeds.
            startSMSRetriver();
        }catch (Exception ex){
            Logger.log("Error in CallSMSService" + ex.toString(), true);
        }
    }

    private void startSMSRetriver() {
        try {

            // Starts the Play Services SMS Retriever, which listens for an incoming message
            // carrying this app's hash; success and failure of starting it are only logged.
            Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
            task.addOnSuccessListener(
                    new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Logger.log("sms retriver initiated", true);
                        }
                    });
            task.addOnFailureListener(
                    new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Logger.log("Failed sms retriver initiated", true);
                        }
                    });
        }catch (Exception ex){
            Logger.log("error: "+ ex.toString(), true);
        }
    }
}
