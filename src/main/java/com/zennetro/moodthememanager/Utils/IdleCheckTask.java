/*
 * Timer job that, once no sensor getter has run for over 20 seconds, stops its own timer and
 * releases the DeviceSensors instance.
 */
package com.zennetro.moodthememanager.Utils;

import java.util.Date;
import java.util.TimerTask;

class IdleCheckTask extends TimerTask {
    final  DeviceSensors owner;
    IdleCheckTask(DeviceSensors owner) {
        this.owner = owner;    }

    @Override
    public void run() {
        if (new Date().getTime() - DeviceSensors.lastActivityTime > 20000L) {
            this.owner.idleTimer.cancel();
            DeviceSensors.release();
        }
    }
}
