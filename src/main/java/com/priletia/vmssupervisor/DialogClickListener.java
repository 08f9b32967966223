package com.priletia.vmssupervisor;

/**
 * Told by a dialog which of its buttons closed it.
 */
public interface DialogClickListener {
    void onYesClick();

    void onNoClick();
}
