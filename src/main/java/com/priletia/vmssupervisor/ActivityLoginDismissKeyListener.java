/*
 * On the Back key it dismisses ActivityLogin's terms dialog and finishes the activity. Returning
 * false leaves every key event unconsumed, Back included.
 */
package com.priletia.vmssupervisor;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ActivityLoginDismissKeyListener implements DialogInterface.OnKeyListener {
    private final ActivityLogin activity;

    ActivityLoginDismissKeyListener(ActivityLogin act) {activity = act;}

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.TermsConditionAlertDialog.dismiss();
            activity.finish();
        }
        return false;
    }
}
