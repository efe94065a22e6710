/*
 * Splits a list of friends into pages of four and builds one FacebookFriendsFragment per page from
 * each friend's name and an image URL derived from the friend's id. getCount rounds the page count
 * up, and calculateFrags uses that count to find the last page. When the list size leaves a
 * remainder of one to three, the last page gets a one-, two- or three-friend fragment instead of
 * the four-friend one. The list is kept by reference, not copied, so changes to it alter paging on
 * the next call.
 */
package com.bellerex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bellerex.config.Config;
import com.bellerex.fragments.FacebookFriendsFragment;
import com.bellerex.models.FacebookFriend;

import java.util.List;

public class FacebookFriendsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * calculateFrags and getCount are written for exactly four per page: they compute four indices
     * and branch only on remainders 1 to 3.
     */
    private static final int NUM_OF_FRIENDS_IN_PAGE = 4;

    private List<FacebookFriend> mFriends;

    public FacebookFriendsPagerAdapter(FragmentManager fm, List<FacebookFriend> friends) {
        super(fm);
        mFriends = friends;
    }

    @Override
    public Fragment getItem(int position) {
        return calculateFrags(position);
    }

    private Fragment calculateFrags(int pagePosition) {
        FacebookFriendsFragment fragment;
        int firstPosition = 0,
                secondPosition = 0,
                thirdPosition = 0,
                fourthPosition = 0;
        // A null or empty list yields no fragment.
        if (mFriends == null || mFriends.isEmpty()) {
            fragment = null;
        } else {
            // Indices of this page's friends; for example, page 2 covers friends 8, 9, 10 and 11.
            firstPosition = pagePosition * NUM_OF_FRIENDS_IN_PAGE;
            secondPosition = pagePosition * NUM_OF_FRIENDS_IN_PAGE + 1;
            thirdPosition = pagePosition * NUM_OF_FRIENDS_IN_PAGE + 2;
            fourthPosition = pagePosition * NUM_OF_FRIENDS_IN_PAGE + 3;
            int friendsTotalSize = mFriends.size();
            int lastPage = getCount() - 1;
            // Only the last page can be partial. For example, 10 friends gives 10 % 4 = 2 and
            // three pages; page 2 takes friends 8 and 9 through the two-friend fragment, while
            // pages 0 and 1 fall through to the four-friend case.
            if (friendsTotalSize % NUM_OF_FRIENDS_IN_PAGE == 1) {
                if (pagePosition == lastPage) {
                    return FacebookFriendsFragment.newOneFriendFrag(getImageUrl(mFriends.get(firstPosition)),
                            mFriends.get(firstPosition).getName(),
                            pagePosition);
                }
            } else if (friendsTotalSize % NUM_OF_FRIENDS_IN_PAGE == 2) {
                if (pagePosition == lastPage) {
                    return FacebookFriendsFragment.newTwoFriendsFrag(getImageUrl(mFriends.get(firstPosition)),
                            getImageUrl(mFriends.get(secondPosition)),
                            mFriends.get(firstPosition).getName(),
                            mFriends.get(secondPosition).getName(),
                            pagePosition);
                }
            } else if (friendsTotalSize % NUM_OF_FRIENDS_IN_PAGE == 3) {
                if (pagePosition == lastPage) {
                    return FacebookFriendsFragment.newThreeFriendsFrag(getImageUrl(mFriends.get(firstPosition)),
                            getImageUrl(mFriends.get(secondPosition)),
                            getImageUrl(mFriends.get(thirdPosition)),
                            mFriends.get(firstPosition).getName(),
                            mFriends.get(secondPosition).getName(),
                            mFriends.get(thirdPosition).getName(),
                            pagePosition);
                }
            }
            // Reached for every page before the last, and for the last page too when the size is a
            // multiple of four.
            fragment =
                    FacebookFriendsFragment.newFourFriendsFrag(getImageUrl(mFriends.get(firstPosition)),
                            getImageUrl(mFriends.get(secondPosition)),
                            getImageUrl(mFriends.get(thirdPosition)),
                            getImageUrl(mFriends.get(fourthPosition)),
                            mFriends.get(firstPosition).getName(),
                            mFriends.get(secondPosition).getName(),
                            mFriends.get(thirdPosition).getName(),
                            mFriends.get(fourthPosition).getName(),
                            pagePosition);
        }

        return fragment;
    }

    /**
     * The image URL comes from the shared Config, keyed by the friend's id.
     */
    private String getImageUrl(FacebookFriend facebookFriend) {
        return Config.INSTANCE.getFBImageURL(facebookFriend.getId());
    }

    @Override
    public int getCount() {
        // Rounds up: 8 friends gives 2 pages, 9 gives 9 / 4 + 1 = 3, and an empty list gives 0.
        int pagerCount = 0;
        int friendsSize = mFriends.size();
        if (friendsSize % NUM_OF_FRIENDS_IN_PAGE == 0) {
            pagerCount = friendsSize / NUM_OF_FRIENDS_IN_PAGE;
        } else if (friendsSize % NUM_OF_FRIENDS_IN_PAGE == 1
                || friendsSize % NUM_OF_FRIENDS_IN_PAGE == 2
                || friendsSize % NUM_OF_FRIENDS_IN_PAGE == 3) {
            pagerCount = friendsSize / NUM_OF_FRIENDS_IN_PAGE + 1;
        }
        return pagerCount;
    }
}
