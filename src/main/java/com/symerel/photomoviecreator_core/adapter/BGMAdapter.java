/*
 * Lists Music items from a ListData as background-music rows, inflating one bgm_item view per
 * position and recycling rows through a MusicHolder kept in the view's tag. Each row shows either
 * a section header or the item's title and artist. Type 1 text is first passed through
 * CommonUtils.parseBGMInfoByLocale with the current language code. Selected items (getSelected()
 * == 1) show a check mark and a play/pause button. Tapping that button flips the item's play flag,
 * redraws the list and then calls the BGMListener set at construction or through setListener.
 */
package com.symerel.photomoviecreator_core.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.EditBGMActivity;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

public class BGMAdapter extends PiCsAdapter {
    private static final String TAG = "BGMAdapter";

    /**
     * Called after a row's play flag has been toggled and the list has been asked to redraw.
     */
    public interface BGMListener {
        void changeState();
    }

    private BGMListener mListener;

    public BGMAdapter(final Context context, final ListData items, BGMListener bgmListner) {
        // Local paths are passed as null, so mLocalPaths stays null; this adapter reads only the
        // ListData.
        super(context, items, null);
        setListener(bgmListner);
    }

    @Override
    public final  int getCount() {

        int count = 0;
        // mItems can be null, for example after PiCsAdapter.freeMemory clears it, and the list is
        // then empty.
        if (mItems != null) {
            count = mItems.getNumberItems();
        }
        return count;
    }

    @Override
    public final  Music getItem(final int position) {
        // Out-of-range positions give null instead of throwing: with 3 items, both getItem(3) and
        // getItem(-1) return null. The cast assumes every ListData element is a Music.
        return (mItems != null && mItems.getNumberItems() > position && position >= 0) ? ((Music) mItems
                .getItem(position)) : null;
    }

    /**
     * Rows hold no bitmaps of their own, so there is nothing to release.
     */
    @Override
    public void freeMemoryView(final View v) {
    }

    @Override
    public final View getView(final int position, View convertView,
            final ViewGroup parent) {
        // Positions at or past getCount() return convertView unchanged, which may be null.
        if (position < getCount()) {
            MusicHolder holder;

            if (convertView == null) {
                // The parent is passed with attachToRoot false, so the row gets the parent's
                // layout params while the list attaches it itself.
                convertView = mInflater.inflate(R.layout.bgm_item, parent,
                        false);

                holder = new MusicHolder();
                holder.mLlBGMsTypeName = (LinearLayout) convertView
                        .findViewById(R.id.bgm_item_linearlayout_type_name);
                holder.mTvwBGMsTypeName = (TextView) convertView
                        .findViewById(R.id.bgm_item_textview_type_name);
                holder.mLlBGMsContent = (LinearLayout) convertView
                        .findViewById(R.id.bgm_item_content);
                holder.mFrBgm = (FrameLayout) convertView.findViewById(R.id.fr_bgm);
                holder.mIsChecked = (ImageView) convertView.findViewById(R.id.iv_isChecked);
                holder.mTitle = (TextView) convertView.findViewById(R.id.tv_bgm_name);
                holder.mArtist = (TextView) convertView.findViewById(R.id.tv_bgm_artist_name);
                holder.mIvStopPlay = (ImageView) convertView.findViewById(R.id.iv_stop_play);
                convertView.setTag(holder);
            } else {
                holder = (MusicHolder) convertView.getTag();
            }

            // This is a language code such as "ja". It is used only for type 1 items.
            String language = this.mContext.getResources().getConfiguration().locale.getLanguage();
            // Type 0 text is shown as stored and type 1 text is resolved per language. Other types
            // set no text, so a recycled row keeps its previous title and artist.
            if (getItem(position).getType() == 0) {
                holder.mTitle.setText(mItems.getTitle(position));
                holder.mArtist.setText(mItems.getArtist(position));
            } else if (getItem(position).getType() == 1) {
                holder.mTitle.setText(CommonUtils.parseBGMInfoByLocale(mItems.getTitle(position), language));
                holder.mArtist.setText(CommonUtils.parseBGMInfoByLocale(mItems.getArtist(position), language));
            }


            // pause & play
            holder.mIvStopPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The item is looked up again when the tap happens. The flag only flips if the
                    // item at that position is still selected.
                    if (getItem(position).getSelected() == 1) {
                        if (getItem(position).isPlay())
                            getItem(position).setPlay(false);
                        else
                            getItem(position).setPlay(true);

                        // The redraw happens first, so the button picks up its new pause or play
                        // image before the listener reacts.
                        notifyDataSetChanged();
                        mListener.changeState();
                    }
                }
            });
            // Unselected rows hide both the check mark and the button, so only a selected row can
            // be toggled.
            if (getItem(position).getSelected() == 0) {
                holder.mIvStopPlay.setVisibility(View.GONE);
                holder.mIsChecked.setVisibility(View.GONE);
            } else {
                // A playing item shows the pause image, and a stopped one shows the play image.
                if (getItem(position).isPlay())
                    holder.mIvStopPlay.setBackgroundResource(R.drawable.b003_pause);
                else
                    holder.mIvStopPlay.setBackgroundResource(R.drawable.b003_play);

                holder.mIvStopPlay.setVisibility(View.VISIBLE);
                holder.mIsChecked.setVisibility(View.VISIBLE);
            }

            // section header rows
            if (getItem(position).getType() == -1) {
                holder.mLlBGMsTypeName.setVisibility(View.VISIBLE);
                holder.mTvwBGMsTypeName.setText(R.string.string_510);
                holder.mLlBGMsContent.setVisibility(View.GONE);
            } else if (getItem(position).getType() == -2 && EditBGMActivity.getExistingBGMStattus()) {
                holder.mLlBGMsTypeName.setVisibility(View.VISIBLE);
                holder.mTvwBGMsTypeName
                        .setText(R.string.string_511);
                holder.mLlBGMsContent.setVisibility(View.GONE);
            } else {
                // Every branch sets both the header and the content visibility, because a recycled
                // row may still hold either state.
                holder.mLlBGMsTypeName.setVisibility(View.GONE);
                holder.mLlBGMsContent.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * ViewHolder cache component
     * 
     */
    static class MusicHolder {
        protected TextView mArtist;
        protected FrameLayout mFrBgm;
        protected ImageView mIsChecked;
        protected ImageView mIvStopPlay;
        protected LinearLayout mLlBGMsContent;
        protected LinearLayout mLlBGMsTypeName;
        protected TextView mTitle;
        protected TextView mTvwBGMsTypeName;
    }

    /**
     * The play/pause button calls whichever listener is set at the moment of the tap.
     */
    public void setListener(BGMListener mListener) {
        this.mListener = mListener;
    }

    public BGMListener getListener() {
        return mListener;
    }
}
