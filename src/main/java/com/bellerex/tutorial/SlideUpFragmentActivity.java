package com.bellerex.tutorial;

/**
 * Interface to communicate TutorialConnectFragment with its hosting activity.
 */
public interface SlideUpFragmentActivity {
    /**
     * Called by TutorialConnectFragment when the user clicks its info container.
     */
    void slideUp();
}
