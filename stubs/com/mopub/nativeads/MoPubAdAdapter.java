// Stand-in for the native-ad network's list adapter (an ad service that can't be had here): wraps
// the app's adapter and passes its rows through unchanged; it loads no ad.
package com.mopub.nativeads;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

public class MoPubAdAdapter extends BaseAdapter
{
    private final Adapter original;
    private final DataSetObserver observer = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated()
        {
            notifyDataSetInvalidated();
        }
    };

    public MoPubAdAdapter(Activity activity, Adapter original)
    {
        this.original = original;
        original.registerDataSetObserver(observer);
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer)
    {
    }

    /**
     * Empty here, so no ad ever loads and count and positions always match the wrapped adapter,
     * unlike the real adapter, which inserts ad rows.
     */
    public void loadAds(String adUnitId, RequestParameters requestParameters)
    {
    }

    public void destroy()
    {
        original.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount()
    {
        return original.getCount();
    }

    @Override
    public Object getItem(int position)
    {
        return original.getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        return original.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return original.getView(position, convertView, parent);
    }
}
