package com.zennetro.moodthememanager;

class PopupButtonTextUpdater implements Runnable {

    final PopupActivity t;
    PopupButtonTextUpdater(PopupActivity activity)
    {
        t = activity;
    }

    @Override
    public void run() {
        // Relabels only while the button is disabled: the pending label until apply is ready, then
        // the apply label.
        if(!t.buttonEnabled)
        {
            if(t.billingReady && !t.applyReady)
            {
                t.applyButton.setText(t.pendingLabel);
            }
            else if(t.applyReady)
            {
                t.applyButton.setText(R.string.apply);
            }
        }
    }
}
