/*
 * Dialog button handler that calls ActivityLogin.checkLogin, which either shows the login form or
 * goes to the home screen.
 */
package com.priletia.vmssupervisor;

import android.content.DialogInterface;

class ActivityLoginAcceptClickListener implements DialogInterface.OnClickListener {
    private final ActivityLogin activity;

    ActivityLoginAcceptClickListener(ActivityLogin act) {activity = act;}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.checkLogin();
    }
}
