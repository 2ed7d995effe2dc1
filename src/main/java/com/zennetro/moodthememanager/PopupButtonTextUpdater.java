/*
 * Runnable that acts only while buttonEnabled is false. It labels the apply button with
 * pendingLabel when billing is ready and applyReady is unset. It uses the apply string when
 * applyReady is set.
 */
package com.zennetro.moodthememanager;

class PopupButtonTextUpdater implements Runnable {

    final PopupActivity activity;
    PopupButtonTextUpdater(PopupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run() {
        if(!activity.buttonEnabled)
        {
            if(activity.billingReady && !activity.applyReady)
            {
                activity.applyButton.setText(activity.pendingLabel);
            }
            else if(activity.applyReady)
            {
                activity.applyButton.setText(R.string.apply);
            }
        }
    }
}
