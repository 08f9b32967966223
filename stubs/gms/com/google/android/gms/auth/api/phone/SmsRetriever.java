/*
 * Stand-in for Google Play services' SMS Retriever (served only as AARs that need the Play
 * services app). Starting it always succeeds; the phone's part, the SMS_RETRIEVED_ACTION
 * broadcast with EXTRA_STATUS and EXTRA_SMS_MESSAGE, is sent by the run or test that drives the app.
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    public static Client getClient(Context context) {
        return new Client();
    }

    public static final class Client {
        public Task<Void> startSmsRetriever() {
            return new Task<Void>(null);
        }
    }
}
