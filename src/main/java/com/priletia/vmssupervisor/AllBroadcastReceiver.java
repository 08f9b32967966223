/*
 * Marks SMS verification done when an SMS Retriever broadcast carries a message containing the
 * profile's auth key. onReceive acts only on the retrieved action. A success status checks the
 * message text, a timeout is logged, and any other status code does nothing. IncommingSMS reads
 * raw PDU extras and sets the same flag by sender address instead.
 */
package com.priletia.vmssupervisor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class AllBroadcastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, final Intent intent)
    {
        try {
            // Broadcasts with any other action pass through with no effect.
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                String SMSMessage = "";
                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        SMSMessage = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        // The flag is only ever set to true here, never cleared, so one matching
                        // message is enough.
                        if (SMSMessage.contains(PubVar.Profile.AuthKey))
                            PubVar.AppSettings.SMSVerified = true;
                        break;
                    case CommonStatusCodes.TIMEOUT:
                        Logger.log("SMS Waiting timmed out", true);
                        break;
                }
            }
        }catch (Exception error)
        {
            // A null extras bundle, status or message text throws here and is logged without
            // rethrowing.
            Logger.logError("Error in onReceive",error);
        }
    }
    /**
     * Builds an SmsMessage from each "pdus" entry in order and sets SMSVerified as soon as any
     * sender address contains "VMS". Without extras it does nothing.
     */
    private void IncommingSMS(Context context,Intent intent)
    {
        try
        {
            String smsMessageStr = "";
            String address = "";
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                Object[] smsextras = (Object[]) extras.get("pdus");
                final SmsMessage[] smsMessage = new SmsMessage[smsextras.length];
                for (int i = 0; i < smsMessage.length; i++) {
                    smsMessage[i] = SmsMessage.createFromPdu((byte[]) smsextras[i]);

                    address = smsMessage[i].getOriginatingAddress();

                    smsMessageStr += smsMessage[i].getMessageBody().toString();
                    if (address.contains("VMS"))
                        PubVar.AppSettings.SMSVerified = true;
                }

            }
        }
        catch (Exception error)
        {
            Logger.logError("Error in INcomminsms",error);
        }
    }
}
