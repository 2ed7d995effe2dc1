/*
 * Shows the mood download screen with one call-to-action button, whose label switches to the
 * update text when the mood is not new. newInstance stores the flag directly on the instance, and
 * clicks go to MoodCtaClickListener.
 */
package com.zennetro.moodthememanager.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zennetro.moodthememanager.R;

public class MoodDownloadFragment extends Fragment
{
    private Button ctaButton ;
    /**
     * Defaults to true, and only newInstance changes it. A fragment built any other way keeps the
     * layout's button text.
     */
    private Boolean isNew = true;

    public static MoodDownloadFragment newInstance(boolean isNew)
    {
        MoodDownloadFragment fragment = new MoodDownloadFragment();
        fragment.isNew = isNew;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_mood_download, container, false);

        ctaButton = view.findViewById(R.id.mood_cta);
        // Only the not-new case overrides the label, with update_mood.
        if(!isNew)
        {
            ctaButton.setText(R.string.update_mood);
        }
        ctaButton.setOnClickListener(new MoodCtaClickListener(this));

        return view;
    }
}
