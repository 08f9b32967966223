/*
 * Checks registration against an auth key sent by the server. The server response comes in through
 * the intent, and its AUTHKEY is extracted. The register button succeeds when the text field
 * contains that key: it saves the profile and moves on to the master data sync screen.
 */
package com.priletia.vmssupervisor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

public class Activity_Register extends Activity implements View.OnClickListener {
    String ServerResponse = "";
    JSONObject RegisterObj = null;
    String AuthKey = "";
    EditText TxtAuthKey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServerResponse = PubFun.GetIntentData("serverresponse", getIntent());
        RegisterObj = PubFun.GetJsonObject(ServerResponse);
        AuthKey = PubFun.GetJsonStr(RegisterObj, "AUTHKEY");
        setContentView(R.layout.activity_registration);
        try {
            TxtAuthKey = findViewById(R.id.txt_AuthKey);
            String tmpstr = TxtAuthKey.getText().toString().trim();
            // The layout's preset text may hold a "%%" placeholder, which is replaced with the
            // user name.
            tmpstr = tmpstr.replace("%%", PubVar.Profile.UserName);
            TxtAuthKey.setText(tmpstr);
        } catch (Exception ex) {
            Logger.log("error in Activity_Register $Activity_Register$" + ex.toString(), true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        try {
            if (id == R.id.btn_register) {
                // Succeeds when the key appears anywhere in the field's text, not only as the
                // whole text.
                if (TxtAuthKey.getText().toString().contains(AuthKey)) {
                    //Authorization is Given.
                    PubVar.Profile.SetProfile(ServerResponse, true);
                    StartHomeIntent();
                } else {
                    Toast.makeText(this, "Invalid Authorization Key, enter proper authorization key or Try Changing Number", Toast.LENGTH_LONG).show();
                }
            }
            if (id == R.id.btn_changeNuber) {
                // Opens the sync screen without finishing, so back returns here.
                startActivity(new Intent(this, Activity_SyncMasterData.class));
            }
        } catch (Exception ex) {
            Logger.log("errro in onClick Activity_Register" + ex.toString(), true);
        }
    }

    private void StartHomeIntent() {
        try {
            // Finishing here means back does not return to the registration screen.
            startActivity(new Intent(this, Activity_SyncMasterData.class));
            finish();
        } catch (Exception ex) {
            Logger.log("[Login] *ERROR* IN $StartHomeIntent$ :: error = " + ex.toString(), true);
        }
    }
}
