/*
 * Fills an AdapterView with favorite-series tiles, each showing the series image loaded by Picasso
 * and a star icon that reflects whether the series is a favorite. Rows are recycled through a
 * ViewHolder stored as the row's tag, and a recycled row's pending image request is cancelled
 * before a new one starts. When the image loads, the progress bar is hidden, the tile scales in
 * from nothing and the star container is shown. A failed load shows a toast and leaves the
 * placeholder in place.
 */
package com.bellerex.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.bellerex.R;
import com.bellerex.models.FavoriteSeries;

import java.util.List;

public class SeriesAdapter extends BaseAdapter {

    private List<FavoriteSeries> mSeries;
    private Activity mContext;

    public SeriesAdapter(Activity context, List<FavoriteSeries> series) {
        mContext = context;
        mSeries = series;
    }

    @Override
    public int getCount() {
        return mSeries.size();
    }

    @Override
    public FavoriteSeries getItem(int position) {
        return mSeries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than identifying a
        // series.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        FavoriteSeries series = getItem(position);
        // Inflates and caches child views only when there is no view to recycle; otherwise the
        // holder is read back from the tag.
        if (convertView == null) {
            rowView = mContext.getLayoutInflater().inflate(R.layout.fragment_favorite_series_item, parent, false);
            viewHolder = new SeriesAdapter.ViewHolder();
            viewHolder.rlParentContainer = (RelativeLayout) rowView.findViewById(R.id.rlParentContainer);
            viewHolder.llContainer = (RelativeLayout) rowView.findViewById(R.id.llStarContainer);
            viewHolder.ivSeriesImage = (ImageView) rowView.findViewById(R.id.ivSeriesImage);
            viewHolder.ivSelectSeriesImage = (ImageView) rowView.findViewById(R.id.ivSelectFavSeries);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (SeriesAdapter.ViewHolder) rowView.getTag();
            // Cancelling stops an earlier load, made for another position, from landing in this
            // reused image view.
            Picasso.with(mContext).cancelRequest(viewHolder.ivSeriesImage);
        }
        // The star is reset on every bind, so a recycled row never keeps the previous series'
        // favorite state.
        if (series.isFavorite()) {
            viewHolder.ivSelectSeriesImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_list_icon_add_to_favorite_selected));
        } else {
            viewHolder.ivSelectSeriesImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_list_icon_add_to_favorite));
        }
        // A final copy lets the Picasso callback reach this row's views.
        final SeriesAdapter.ViewHolder finalHolder = viewHolder;
        // Looked up on each call rather than cached in the holder.
        final ProgressBar progressBar =
                (ProgressBar) rowView.findViewById(R.id.pbSeriesItemProgressBar);
        String imageUrl = series.getImageUrl();
        // fit() resizes the image to the ImageView's bounds. Tagging with the activity groups
        // every tile request under one tag for Picasso's tag-based pause and cancel.
        Picasso.with(mContext)
                .load(imageUrl)
                .placeholder(R.drawable.img_placeholder)
                .error(R.drawable.img_placeholder)
                .fit()
                .tag(mContext)
                .into(viewHolder.ivSeriesImage,
                        new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.INVISIBLE);
                                // The tile animates in only after its image is ready, so it
                                // appears with its picture.
                                animateTileParent(finalHolder.rlParentContainer);
                                finalHolder.llContainer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError() {
                                // Only a toast is shown here; error() has already put the
                                // placeholder in the view.
                                Toast.makeText(mContext,
                                        R.string.warning_load_image, Toast
                                                .LENGTH_SHORT).show();
                            }
                        });

        return rowView;

    }

    /**
     * Scales the view from 0 to 1 on both axes together over 250 ms with ease-in-out. It runs
     * after each successful load, including on recycled rows.
     */
    private void animateTileParent(View view) {
        ObjectAnimator parentScaleX =
                ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f)
                        .setDuration(250);
        parentScaleX.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator parentScaleY =
                ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f)
                        .setDuration(250);
        parentScaleY.setInterpolator(new AccelerateDecelerateInterpolator());
        AnimatorSet set = new AnimatorSet();
        set.playTogether(parentScaleX, parentScaleY);
        set.start();
    }

    /**
     * Views cached per row; llContainer holds the star and is shown only after the image loads.
     */
    static class ViewHolder {
        public RelativeLayout rlParentContainer;
        public ImageView ivSeriesImage;
        public ImageView ivSelectSeriesImage;
        public RelativeLayout llContainer;
    }
}
