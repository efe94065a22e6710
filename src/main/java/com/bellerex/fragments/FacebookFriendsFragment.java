/*
 * Shows up to four friend avatars with names on one page, filling each slot from the fragment
 * arguments. The factory methods store each non-empty URL and name under a per-slot key.
 * onViewCreated checks each key and sets the image or text only for slots that were given, leaving
 * the others as the layout defines them. Every image request carries one tag per fragment
 * instance, so onDestroyView can cancel all of this fragment's pending loads at once.
 */
package com.bellerex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.bellerex.R;

public class FacebookFriendsFragment extends Fragment {
    
	/**
	 * A fresh Object equals only itself, so cancelling this tag never touches requests started by
	 * another fragment.
	 */
	private final Object tag = new Object();
		
    /**
     * Create a new instance of FacebookFriendsFragment
     */
    public static FacebookFriendsFragment newOneFriendFrag(String firstImageUrl, String firstName, int position) {
        // Delegates to the three-slot factory with nulls. TextUtils.isEmpty treats null as empty,
        // so only the first slot's keys are written. Only newFourFriendsFrag writes the
        // fourth-slot keys.
        return newThreeFriendsFrag(firstImageUrl, null, null, firstName, null, null, position);
    }
    
    /**
     * Create a new instance of FacebookFriendsFragment
     */
    public static FacebookFriendsFragment newTwoFriendsFrag(String firstImageUrl, String secondImageUrl, String firstName, String secondName, int position) {
        // Same delegation, so only the first two slots get keys.
        return newThreeFriendsFrag(firstImageUrl, secondImageUrl, null, firstName, secondName, null, position);
    }
    
    /**
     * Create a new instance of FacebookFriendsFragment
     */
    public static FacebookFriendsFragment newThreeFriendsFrag(String firstImageUrl, String secondImageUrl, String thirdImageUrl, String firstName, String secondName, String thirdName, int position) {
        // An unused slot is marked by a missing key, not an empty string. Since onViewCreated uses
        // containsKey, an empty name here leaves the layout's default text in place rather than
        // clearing it.
        FacebookFriendsFragment frag = new FacebookFriendsFragment();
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
        if (!TextUtils.isEmpty(thirdImageUrl)) {
        	bundle.putString("third_url_tag", thirdImageUrl);
        }
        if (!TextUtils.isEmpty(firstName)) {
        	bundle.putString("first_name_tag", firstName);
        }
        if (!TextUtils.isEmpty(secondName)) {
        	bundle.putString("second_name_tag", secondName);
        }
        if (!TextUtils.isEmpty(thirdName)) {
        	bundle.putString("third_name_tag", thirdName);
        }
        frag.setArguments(bundle);
        return frag;
    }
    
    /**
     * Create a new instance of FacebookFriendsFragment
     */
    public static FacebookFriendsFragment newFourFriendsFrag(String firstImageUrl, String secondImageUrl, String thirdImageUrl, String fourthImageUrl, String firstName, String secondName, String thirdName, String fourthName, int position) {
        // Uses the same per-slot scheme as newThreeFriendsFrag, plus the fourth URL and name keys.
        // Each slot's URL and name are independent: for example, a null third URL with a non-empty
        // third name sets slot three's text but never starts a load for its image.
        FacebookFriendsFragment frag = new FacebookFriendsFragment();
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
        if (!TextUtils.isEmpty(fourthImageUrl)) {
        	bundle.putString("fourth_url_tag", fourthImageUrl);
        }
        if (!TextUtils.isEmpty(firstName)) {
        	bundle.putString("first_name_tag", firstName);
        }
        if (!TextUtils.isEmpty(secondName)) {
        	bundle.putString("second_name_tag", secondName);
        }
        if (!TextUtils.isEmpty(thirdName)) {
        	bundle.putString("third_name_tag", thirdName);
        }
        if (!TextUtils.isEmpty(fourthName)) {
        	bundle.putString("fourth_name_tag", fourthName);
        }
        frag.setArguments(bundle);
        return frag;
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the friends layout
        return inflater.inflate(R.layout.fragment_facebook_friends, container, false);
    }
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Fill the images and names that were passed in
        Bundle bundle = getArguments();
        // Every factory calls setArguments, so the bundle is null only if the fragment was built
        // another way; then all slots keep their layout defaults.
        if (bundle != null) {
        	
        	if (bundle.containsKey("first_url_tag")) {
        		// Load the first image
            	String firstImageUrl = bundle.getString("first_url_tag");
            	ImageView firstImage = (ImageView) view.findViewById(R.id.ivFirstFBFriend);
            	loadImageFromURL(firstImageUrl, firstImage);
            }
        	
        	if (bundle.containsKey("first_name_tag")) {
        		// Load the first name
            	String name = bundle.getString("first_name_tag");
            	TextView nameText = (TextView) view.findViewById(R.id.tvFirstName);
            	nameText.setText(name);
            }
        	
            if (bundle.containsKey("second_url_tag")) {
            	// Load the second image
            	String secondImageUrl = bundle.getString("second_url_tag");
            	ImageView secondImage = (ImageView) view.findViewById(R.id.ivSecondFBFriend);
            	loadImageFromURL(secondImageUrl, secondImage);
            }
            
            if (bundle.containsKey("second_name_tag")) {
        		// Load the second name
            	String name = bundle.getString("second_name_tag");
            	TextView nameText = (TextView) view.findViewById(R.id.tvSecondName);
            	nameText.setText(name);
            }
        	
            if (bundle.containsKey("third_url_tag")) {
            	// Load the third image
            	String thirdImageUrl = bundle.getString("third_url_tag");
            	ImageView thirdImage = (ImageView) view.findViewById(R.id.ivThirddFBFriend);
            	loadImageFromURL(thirdImageUrl, thirdImage);
            }
            
            if (bundle.containsKey("third_name_tag")) {
        		// Load the third name
            	String name = bundle.getString("third_name_tag");
            	TextView nameText = (TextView) view.findViewById(R.id.tvThirdName);
            	nameText.setText(name);
            }
            
            if (bundle.containsKey("fourth_url_tag")) {
            	// Load the fourth image
            	String fourthImageUrl = bundle.getString("fourth_url_tag");
            	ImageView fourthImage = (ImageView) view.findViewById(R.id.ivFourthdFBFriend);
            	loadImageFromURL(fourthImageUrl, fourthImage);
            }
          
            if (bundle.containsKey("fourth_name_tag")) {
        		// Load the fourth name
            	String name = bundle.getString("fourth_name_tag");
            	TextView nameText = (TextView) view.findViewById(R.id.tvFourthName);
            	nameText.setText(name);
            }
        }
    }
    
    @Override
	public void onDestroyView() {
    	// Cancelling before the view goes away stops a download that finishes later from writing
    	// into an ImageView of a destroyed view. The cancel must go to the same Picasso instance
    	// that started the loads, here Picasso.with in both places.
    	Picasso.with(getActivity()).cancelTag(tag);
        super.onDestroyView();
    }
    
    /**
     * Function to load image from URL
     */
    private void loadImageFromURL(String imageUrl, ImageView imageview) {
    	// The placeholder shows while loading and again if the load fails. NO_STORE and NO_CACHE
    	// make Picasso neither read the bitmap from nor write it to its memory cache, so each view
    	// creation loads it again rather than reusing a decoded bitmap. fit() waits until the
    	// ImageView is measured and decodes to that size, and centerInside keeps the whole image
    	// visible within those bounds.
    	Picasso.with(getActivity()).load(imageUrl)
    	.placeholder(R.drawable.avatar_placeholder)
		.error(R.drawable.avatar_placeholder)
		.memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE)
		.fit()
		.tag(tag)
		.centerInside()
		.into(imageview);
    }
    
}
