/*
 * Lists the ThemeInfo entries of one section, with MoPub native ads mixed in by wrapping
 * ThemeListAdapter in a MoPubAdAdapter. setThemes can be called before or after the view exists.
 * Before, the list waits in a field until onCreateView builds the adapter; after, it is forwarded
 * to the adapter at once. Ads are requested on every resume, and the ad adapter is destroyed with
 * the fragment. Row taps go to ThemeItemClickListener.
 */
package com.zennetro.moodthememanager.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zennetro.moodthememanager.R;
import com.zennetro.moodthememanager.adapters.ThemeListAdapter;
import com.zennetro.moodthememanager.model.ThemeInfo;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.List;

/**
 *  List of themes of a particular section (themes, purchased, history)
 */
public class ThemeListFragment extends Fragment
{
    public enum Section {eThemes, ePurchased, eHistory}

    private ThemeListAdapter adapter;
    private MoPubAdAdapter adAdapter;
    private int section;
    private ListView listView;
    private List<ThemeInfo> themes = null;

    public static ThemeListFragment newInstance(int section)
    {
        ThemeListFragment fragment = new ThemeListFragment();
        fragment.section = section;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_theme, container, false);

        listView = view.findViewById(R.id.listview);

        adapter = new ThemeListAdapter(getContext(), themes);
        adAdapter = new MoPubAdAdapter(getActivity(), adapter);
        // Maps each native ad field onto a view id in the item_ad layout. The static renderer uses
        // these ids to fill ad rows.
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.item_ad)
                .titleId(R.id.infos_title)
                .mainImageId(R.id.preview_image)
                .iconImageId(R.id.pub_icon)
                .textId(R.id.infos_text)
                .privacyInformationIconImageId(R.id.pub_privacy)
                .callToActionId(R.id.pub_cta)
                .build();
        adAdapter.registerAdRenderer(new MoPubStaticNativeAdRenderer(viewBinder));

        // The list is given the ad-wrapping adapter, so list positions include ad slots. The click
        // listener therefore works from the tapped view, not the position.
        listView.setAdapter(adAdapter);
        listView.setOnItemClickListener(new ThemeItemClickListener(this));

        return view;
    }

    /**
     * If this is called before onCreateView, the adapter is still null and the list is only stored
     * for later.
     */
    public void setThemes(List<ThemeInfo> themes)
    {
        this.themes = themes;
        if(adapter != null)
        {
            adapter.setThemes(themes);
        }
    }

    public ThemeListAdapter getAdapter()
    {
        return adapter;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Any RuntimeException from the ad request is swallowed, including one from a null
        // adAdapter, so resume still completes.
        try {
            adAdapter.loadAds("YOUR_MOPUB_AD_UNIT_ID", new RequestParameters.Builder().build());
        }catch (RuntimeException e){}
    }

    @Override
    public void onDestroy()
    {
        // adAdapter is null if the fragment is destroyed before its view was ever created.
        if(adAdapter != null)
        {
            adAdapter.destroy();
        }
        super.onDestroy();
    }
}
