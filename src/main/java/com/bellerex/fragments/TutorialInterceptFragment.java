package com.bellerex.fragments;

/**
 * Implemented by fragments that can remove their tutorial overlay when asked.
 */
public interface TutorialInterceptFragment {
	
	/**
	 * Clear tutorial overlay
	 */
	void clearTutorialOverlay();
	
}
