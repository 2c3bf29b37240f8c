/*
 * Base for list adapters backed by a ListData; it holds the inflater, the context, the data, one
 * bitmap and the local file paths for subclasses. The base getCount follows the ListData size. The
 * base getItem returns null, and item ids are the positions themselves. freeMemory drops the data,
 * bitmap, inflater and context, after which the base getCount reports 0.
 */
package com.symerel.photomoviecreator_core.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.symerel.photomoviecreator_core.models.ListData;

import java.util.ArrayList;

public abstract class PiCsAdapter extends BaseAdapter {

    /*
     * @Member mItems ListData item array
     * @Member mBitmap  Bitmap for ImageView
     * @Member mLocalPaths Array String for Image path
     * @Member mContext
     * @Member mInflater
     */

    protected ListData mItems;

    /**
     * Set by subclasses; ListMoviesAdapter keeps its default thumbnail here.
     */
    protected Bitmap mBitmap;

    /**
     * May be null; BGMAdapter passes null.
     */
    protected ArrayList<String> mLocalPaths;

    protected Context mContext;

    protected LayoutInflater mInflater;

    /***
     * PiCsAdapter
     *
     * @param context
     * @param listDatas
     * @param filePaths
     *
     */
    public PiCsAdapter(final Context context, final ListData listDatas,
            final ArrayList<String> filePaths) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mItems = listDatas;
        this.mLocalPaths = filePaths;
    }

    /**
     * Hook for releasing one row's resources. BGMAdapter and ListMoviesAdapter implement it as a
     * no-op.
     */
    public abstract void freeMemoryView(View v);

    @Override
    public int getCount() {
        return (mItems == null) ? 0 : mItems.getNumberItems();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(final int itemID) {
        // The id equals the position passed in.
        return itemID;
    }

    public void freeMemory() {
        // Clears references only; mLocalPaths is left as it was.
        mItems = null;
        mBitmap = null;
        mInflater = null;
        mContext = null;
    }
}
