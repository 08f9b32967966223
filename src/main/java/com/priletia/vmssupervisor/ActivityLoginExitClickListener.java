/*
 * Dialog button handler that dismisses ActivityLogin's terms dialog and then finishes that
 * activity, whichever button it is attached to.
 */
package com.priletia.vmssupervisor;

import android.content.DialogInterface;

class ActivityLoginExitClickListener implements DialogInterface.OnClickListener {
    private final ActivityLogin activity;

    ActivityLoginExitClickListener(ActivityLogin act) {activity = act;}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.TermsConditionAlertDialog.dismiss();
        activity.finish();
    }
}
