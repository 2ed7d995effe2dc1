/*
 * Copies each value of MainActivity's iconAlphaAnimator onto the open menu item's icon as its
 * alpha.
 */
package com.zennetro.moodthememanager;

import android.animation.ValueAnimator;

/**
 * Sets the Open Mood icon's alpha from iconAlphaAnimator.
 */
class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
    private final MainActivity activity;

    AnimationUpdateListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        // The item is null until the menu has been created, and the cast means the animator must
        // produce Integer values, which Drawable.setAlpha reads in the range 0 to 255.
        if (activity.openMoodMenuItem != null)
            activity.openMoodMenuItem.getIcon().setAlpha((Integer) animation.getAnimatedValue());
    }
}
