/*
 * Shows every image in the device's external MediaStore as a grid, highest media ID first, and
 * lets the user toggle selections and hand the chosen file paths to PopupActivity as a slideshow.
 * onCreateView queries the image paths into PreviewItem objects, sizes the grid columns from the
 * screen width, and wires the back, send and item-click listeners from the sibling listener
 * classes. While open, the fragment registers itself as PopupActivity.backHandler. close() removes
 * the fragment by the ViewHelper.galleryFragment tag and clears that static reference, unless the
 * fragment manager was null. The ready flag stops sendSelected from running twice while the first
 * send is closing the gallery.
 */
package com.zennetro.moodthememanager.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import com.bumptech.glide.Glide;
import com.zennetro.moodthememanager.PopupActivity;
import com.zennetro.moodthememanager.R;
import com.zennetro.moodthememanager.Utils.ViewHelper;
import com.zennetro.moodthememanager.adapters.GalleryAdapter;
import com.zennetro.moodthememanager.model.PreviewItem;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment
{
    GalleryAdapter adapter;
    private ImageButton backButton;
    private ImageButton sendButton;
    private GridView gridView;
    private List<PreviewItem> images ;
    /**
     * Minimum cell width in dp. It divides the physical screen width to give the column count,
     * both on creation and on rotation.
     */
    private int thumbSize = 100; // in dp
    private int imageCount;
    private View rootView;
    /**
     * Becomes true only once the adapter exists, because sendSelected reads adapter.selectedNames.
     * It is cleared while a send is in progress.
     */
    private boolean ready;

    public GalleryFragment()
    {
        super();
    }

    public static GalleryFragment newInstance()
    {
        return new GalleryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);

        View toolsBar = view.findViewById(R.id.gif_toolbar);
        toolsBar.setBackgroundColor(getResources().getColor(R.color.mood_indigo));

        // Lets PopupActivity route back presses to this fragment. close() clears the reference
        // again.
        PopupActivity.backHandler = this;
        // Empties Glide's memory cache and asks for a GC before the gallery starts loading many
        // thumbnails.
        Glide.get(getActivity()).clearMemory();
        System.gc();
        rootView = view;

        String columns[] = new String[] { MediaStore.Images.Media.DATA,  MediaStore.Images.Media._ID };
        Cursor imageCursor = null;
        try
        {
            // A null selection returns every image, sorted by _ID in ascending order. Only the
            // DATA column is read later.
            imageCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, MediaStore.Images.Media._ID);

            // The list is created before the null check, so a null cursor leaves the adapter with
            // an empty list.
            images = new ArrayList<PreviewItem>();

            if(imageCursor != null)
            {
                imageCount = imageCursor.getCount();

                // Walking positions from last to first reverses the ascending _ID sort. With 3
                // rows the order is positions 2, 1, 0, so the highest IDs come first.
                for (int i = imageCount - 1; i >= 0; i--) { // in reverse order
                    imageCursor.moveToPosition(i);
                    int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    images.add(new PreviewItem(imageCursor.getString(dataColumnIndex)));
                }
            }
        }
        catch (Exception e)
        {
            // Query or read failures are only printed. The view is still built with whatever
            // entries were added.
            e.printStackTrace();
        }
        finally
        {
            // Runs on success and on exception, so the cursor is always released.
            if (imageCursor != null)
                imageCursor.close();
        }

        // close gallery fragment
        backButton = view.findViewById(R.id.frag_back);
        backButton.setOnClickListener(new GalleryBackListener(this));
        gridView = view.findViewById(R.id.grid_gallery);
        // Calculated the neccessary columns
        int columnCount = (int) (getResources().getDisplayMetrics().widthPixels/ (thumbSize * getResources().getDisplayMetrics().density));
        // Integer division truncates. For example, 1080 px wide at density 2.625 gives 1080 /
        // 262.5 = 4.11, which becomes 4 columns. A screen narrower than 100 dp would give 0.
        gridView.setNumColumns(columnCount);
        adapter = new GalleryAdapter(getActivity(), images);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new GalleryItemClickListener(this));
        ready = true;

        // send button
        sendButton = view.findViewById(R.id.gallery_send);
        sendButton.setOnClickListener(new GallerySendListener(this));

        return view;
    }

    /* Close the gallery with an animation */
    public void close()
    {
        // Becomes false only when the fragment manager is null, and in that case backHandler is
        // left set.
        boolean animEnabled = true;
        if(getActivity() != null) // TODO : investigate how activity can be null
        {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            if (animEnabled)
            {
                // Only an exit animation is given (enter 0), so the gallery fades out as it is
                // removed.
                transaction.setCustomAnimations(0,R.anim.fade_out);
            }
            FragmentManager manager = getActivity().getSupportFragmentManager();
            if (manager != null)
            {
                Fragment fragment = manager.findFragmentByTag(ViewHelper.galleryFragment);
                if (fragment != null)
                {
                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // has saved its state.
                    transaction.remove(fragment).commitAllowingStateLoss();
                }
            }
            else
            {
                animEnabled = false;
            }

            // Releases the thumbnails held in Glide's memory cache once the gallery is gone.
            Glide.get(getActivity()).clearMemory();
            System.gc();
            if (animEnabled)
            {
                PopupActivity.backHandler = null;
            }
        }
        else
        {
            // With no activity, nothing can be removed, so only the static back handler is
            // cleared.
            PopupActivity.backHandler = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Same column formula as onCreateView, rerun because the width changes on rotation.
        int columnCount = (int) (getResources().getDisplayMetrics().widthPixels/ (thumbSize * getResources().getDisplayMetrics().density));
        gridView.setNumColumns(columnCount);
    }

    public void sendSelected()
    {
        if(ready)
        {
            // Cleared before any work, so taps on send while the gallery is closing are ignored.
            // The flag is never set back after a successful send.
            ready = false;
            boolean selected = false;
            List<String> selection = new ArrayList<String>();
            // Copies the adapter's selection into a fresh list. selected becomes true as soon as
            // there is at least one entry.
            for(String data : adapter.selectedNames)
            {
                selection.add(data);
                selected = true;
            }
            if(selected)
            {
                if(PopupActivity.instance != null)
                {
                    PopupActivity.instance.setSlideshowPaths(selection);
                }
                // The selection is cleared only after the copy has been handed to PopupActivity,
                // so the slideshow keeps its own list.
                adapter.selectedNames.clear();
                close();
            }
            else
            {
                // Nothing was selected, so the flag is restored and the user can pick images and
                // send again.
                ready = true;
            }
        }
    }
}
