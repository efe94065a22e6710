package com.bellerex.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bellerex.R;
import com.bellerex.helpers.DeviceInfoHelper;

public class TutorialFragment extends Fragment {

    /**
     * The argument key for the page number this fragment represents.
     */
    private static final String ARG_PAGE = "position";

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPosition;


    /**
     * Kept in the arguments so the page number survives when the system recreates the fragment
     * with its empty constructor.
     */
    public static TutorialFragment newInstance(int position) {
        TutorialFragment tutorialFragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, position);
        tutorialFragment.setArguments(args);
        return tutorialFragment;
    }

    /**
     * Inflates the tutorial layout that belongs to the fragment's page number.
     *
     * @param inflater           The LayoutInflater object used to inflate the layout.
     * @param container          The parent view the fragment's UI will be attached to.
     * @param savedInstanceState The previously saved state, if any.
     * @return The View for the fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {

        // assignment
        mPosition = getArguments().getInt(ARG_PAGE);

        // layout setup
        int layoutToInflate;
        // register the layouts to inflate per position
        switch (mPosition) {
            // Only pages 1 to 3 have their own layout; any other number, including 0 or negatives,
            // gets the default one.
            case 1:
                layoutToInflate = R.layout.fragment_tutorial_1;
                break;
            case 2:
                layoutToInflate = R.layout.fragment_tutorial_2;
                break;
            case 3:
                layoutToInflate = R.layout.fragment_tutorial_3;
                break;
            default:
                layoutToInflate = R.layout.fragment_tutorial_0;
                break;
        }

        // attachToRoot is false because the container adds the returned view itself.
        return inflater.inflate(layoutToInflate, container, false);
    }

    /**
     * Swaps the tutorial image for its Greek version when the device language is Greek.
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState The previously saved state, if any.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String deviceLanguage = DeviceInfoHelper.getDeviceLanguage();
        // mPosition is already set here, because onCreateView runs before onViewCreated. Other
        // languages keep the image from the layout.
        if (deviceLanguage.equalsIgnoreCase("el")) {
            // assign drawable to image view
            ImageView ivTutorialGreek = (ImageView) view.findViewById(R.id.ivTutorialImage);

            int drawableId;

            // Mirrors the layout switch, so each page's image matches its layout, with the same
            // default.
            switch (mPosition) {
                case 1:
                    drawableId = R.drawable.tutorial_1_el;
                    break;
                case 2:
                    drawableId = R.drawable.tutorial_2_el;
                    break;
                case 3:
                    drawableId = R.drawable.tutorial_3_el;
                    break;
                default:
                    drawableId = R.drawable.tutorial_0_el;
                    break;
            }

            // Every page layout needs an ivTutorialImage view, or this call fails for Greek
            // devices.
            ivTutorialGreek.setImageDrawable(ContextCompat.getDrawable(getActivity(), drawableId));
        }
    }
}
