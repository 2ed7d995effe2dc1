/*
 * LicenseChecker.finishSetup posts this to its main-thread handler with its own copy of the
 * pending listeners. Each listener gets the same Result once, even if new listeners register in
 * the meantime.
 */
package com.zennetro.moodthememanager.Utils.billing;

import java.util.List;

/**
 * Answers the listeners that waited for the checker's setup, on the main thread.
 */
class SetupFinishedNotifier implements Runnable
{
    final List<LicenseChecker.OnSetupFinishedListener> listeners;
    final LicenseChecker.Result result;

    SetupFinishedNotifier(List<LicenseChecker.OnSetupFinishedListener> listeners, LicenseChecker.Result result)
    {
        this.listeners = listeners;
        this.result = result;
    }

    @Override
    public void run()
    {
        for(LicenseChecker.OnSetupFinishedListener l : listeners)
            l.onSetupFinished(result);
    }
}
