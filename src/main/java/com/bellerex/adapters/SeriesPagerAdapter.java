/*
 * Splits the favorite series into pages of three and builds one FavoriteSeriesFragment per page
 * from the series image URLs. getCount rounds the page count up, and calculateFrags uses it to
 * find the last page. That last page gets a one- or two-series fragment when the list size is not
 * a multiple of three. getSeries returns the same list the adapter pages through.
 */
package com.bellerex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bellerex.fragments.FavoriteSeriesFragment;
import com.bellerex.models.FavoriteSeries;

import java.util.List;

public class SeriesPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * calculateFrags and getCount are written for exactly three: they compute three indices and
     * branch only on remainders 1 and 2.
     */
    private static final int NUM_OF_SERIES_IN_PAGE = 3;

    private List<FavoriteSeries> mSeries;

    public SeriesPagerAdapter(FragmentManager fm, List<FavoriteSeries> series) {
        super(fm);
        mSeries = series;
    }

    public List<FavoriteSeries> getSeries(){
        return mSeries;
    }

    @Override
    public Fragment getItem(int position) {
        return calculateFrags(position);
    }

    private Fragment calculateFrags(int pagePosition) {
        FavoriteSeriesFragment fragment;
        int firstPosition = 0,
                secondPosition = 0,
                thirdPosition = 0;
        if (mSeries != null && !mSeries.isEmpty()) {
            // Page 1, for example, covers series 3, 4 and 5.
            firstPosition = pagePosition * NUM_OF_SERIES_IN_PAGE;
            secondPosition = pagePosition * NUM_OF_SERIES_IN_PAGE + 1;
            thirdPosition = pagePosition * NUM_OF_SERIES_IN_PAGE + 2;
            final int seriesTotalSize = mSeries.size();
            final int lastPage = getCount() - 1;
            // With 7 series, 7 % 3 = 1 and there are three pages, so page 2 holds only series 6;
            // earlier pages fall through to the three-series case.
            if (seriesTotalSize % NUM_OF_SERIES_IN_PAGE == 1) {
                if (pagePosition == lastPage) {
                    return FavoriteSeriesFragment
                            .newOneSeriesFrag(getImageUrl(mSeries.get(firstPosition)),
                                    pagePosition);
                }
            } else if (seriesTotalSize % NUM_OF_SERIES_IN_PAGE == 2) {
                if (pagePosition == lastPage) {
                    return FavoriteSeriesFragment
                            .newTwoSeriesFrag(getImageUrl(mSeries.get(firstPosition)),
                                    getImageUrl(mSeries.get(secondPosition)),
                                    pagePosition);
                }
            }
            // Used for every page before the last, and for the last page when the size is a
            // multiple of three.
            fragment =
                    FavoriteSeriesFragment
                            .newThreeSeriesFrag(getImageUrl(mSeries.get(firstPosition)),
                                    getImageUrl(mSeries.get(secondPosition)),
                                    getImageUrl(mSeries.get(thirdPosition)),
                                    pagePosition);
        } else {
            // A null or empty list yields no fragment.
            fragment = null;
        }
        return fragment;
    }

    private String getImageUrl(FavoriteSeries favoriteSeries) {
        return favoriteSeries.getImageUrl();
    }

    @Override
    public int getCount() {
        // Rounds up: 6 series gives 2 pages, 7 gives 7 / 3 + 1 = 3, and an empty list gives 0.
        int pagerCount = 0;
        int seriesSize = mSeries.size();
        if (seriesSize % NUM_OF_SERIES_IN_PAGE == 0) {
            pagerCount = seriesSize / NUM_OF_SERIES_IN_PAGE;
        } else if (seriesSize % NUM_OF_SERIES_IN_PAGE == 1
                || seriesSize % NUM_OF_SERIES_IN_PAGE == 2) {
            pagerCount = seriesSize / NUM_OF_SERIES_IN_PAGE + 1;
        }
        return pagerCount;
    }
}
