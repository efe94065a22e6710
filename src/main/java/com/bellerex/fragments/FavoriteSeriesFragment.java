/*
 * Shows up to three series images on one page, taken from per-slot URL keys in the fragment
 * arguments, and blurs them until a shared preference records that the user has added favorite
 * series. The one- and two-image factories pass nulls to the three-image factory, which writes
 * only non-empty URLs. onViewCreated loads an image only for slots whose key is present. All loads
 * go through the application's Picasso instance with one tag per fragment, which onDestroyView
 * cancels.
 */
package com.bellerex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.bellerex.R;
import com.bellerex.WinksApplication;
import com.bellerex.managers.SharedPrefManager;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class FavoriteSeriesFragment extends Fragment {
    
	private final Object tag = new Object();
	
    /**
     * Create a new instance of FavoriteSeriesFragment
     */
    public static FavoriteSeriesFragment newOneSeriesFrag(String firstImageUrl, int position) {
        // Nulls for the missing URLs mean their keys are never written, so those image views stay
        // as the layout defines them.
        return newThreeSeriesFrag(firstImageUrl, null, null, position);
    }
    
    /**
     * Create a new instance of FavoriteSeriesFragment
     */
    public static FavoriteSeriesFragment newTwoSeriesFrag(String firstImageUrl, String secondImageUrl, int position) {
        return newThreeSeriesFrag(firstImageUrl, secondImageUrl, null, position);
    }
    
    /**
     * Create a new instance of FavoriteSeriesFragment
     */
    public static FavoriteSeriesFragment newThreeSeriesFrag(String firstImageUrl, String secondImageUrl, String thirdImageUrl, int position) {
        // Only non-empty URLs get a key, so "" behaves like null and onViewCreated never starts a
        // load for an empty URL.
        FavoriteSeriesFragment frag = new FavoriteSeriesFragment();
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(firstImageUrl)) {
        	bundle.putString("first_url_tag", firstImageUrl);
        }
        if (!TextUtils.isEmpty(secondImageUrl)) {
        	bundle.putString("second_url_tag", secondImageUrl);
        }
        if (!TextUtils.isEmpty(thirdImageUrl)) {
        	bundle.putString("third_url_tag", thirdImageUrl);
        }
        frag.setArguments(bundle);
        return frag;
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the series layout
        return inflater.inflate(R.layout.fragment_favorite_series, container, false);
    }
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Each present key leads to loadImageFromURL, which reads the added-favorite-series
        // preference on every call. While it is false, the image is blurred and kept out of
        // Picasso's memory cache. Otherwise it loads unblurred with the default cache policy.
        // Images already shown don't change when the preference flips; only the next view creation
        // picks it up.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Slots are independent: a second URL without a first still loads into the second view
            // and leaves the first at its layout default.
            if (bundle.containsKey("first_url_tag")) {
            	// Load the first image
            	String firstImageUrl = bundle.getString("first_url_tag");
            	ImageView firstImage = (ImageView) view.findViewById(R.id.ivFirstSeriesImage);
            	loadImageFromURL(firstImageUrl, firstImage);
            }
        	
            if (bundle.containsKey("second_url_tag")) {
            	// Load the second image
            	String secondImageUrl = bundle.getString("second_url_tag");
            	ImageView secondImage = (ImageView) view.findViewById(R.id.ivSecondSeriesImage);
            	loadImageFromURL(secondImageUrl, secondImage);
            }
            
            if (bundle.containsKey("third_url_tag")) {
            	// Load the third image
            	String thirdImageUrl = bundle.getString("third_url_tag");
            	ImageView thirdImage = (ImageView) view.findViewById(R.id.ivThirdSeriesImage);
            	loadImageFromURL(thirdImageUrl, thirdImage);
            }
        }
    }
    
    /**
     * Cancels this fragment's pending loads on the application's Picasso instance, the same one
     * loadImageFromURL uses, so no finished download writes into a view that is being torn down.
     */
    @Override
	public void onDestroyView() {
    	((WinksApplication)getActivity().getApplication()).getPicasso().cancelTag(tag);
        super.onDestroyView();
    }
    
    /**
     * Function to load image from URL
     */
    private void loadImageFromURL(String imageUrl, ImageView imageview) {
		// Blur the images until the user has added favorite series
		if (!SharedPrefManager.INSTANCE.getBoolSharedPreference(SharedPrefManager.INSTANCE.getUSER_ADDED_FAV_SERIES())) {
			((WinksApplication)getActivity().getApplication()).getPicasso().load(imageUrl)
	    	.placeholder(R.drawable.avatar_placeholder)
			.error(R.drawable.avatar_placeholder)
			.memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE)
			.fit()
			.tag(tag)
			.centerInside()
			.transform(new BlurTransformation(getActivity()))
	    	.into(imageview);
    	} else {
    		((WinksApplication)getActivity().getApplication()).getPicasso().load(imageUrl)
	    	.placeholder(R.drawable.avatar_placeholder)
			.error(R.drawable.avatar_placeholder)
			.fit()
			.tag(tag)
			.centerInside()
	    	.into(imageview);
    	}
    }
    
}
