/*
 * Handles a click by sending a view intent for the companion app's store listing through the
 * owning fragment. When no installed app can handle that intent, the exception is printed and the
 * click does nothing else.
 */
package com.zennetro.moodthememanager.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the companion app's store page, to install or update it.
 */
class MoodCtaClickListener implements View.OnClickListener
{
    private final MoodDownloadFragment fragment;

    MoodCtaClickListener(MoodDownloadFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zennetro.echo"));
        try
        {
            fragment.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
