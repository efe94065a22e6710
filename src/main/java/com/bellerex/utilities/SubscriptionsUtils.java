package com.bellerex.utilities;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Static utility class to remove boilerplate code for the Observable or Single manipulations.
 */
public class SubscriptionsUtils {

    public static void dispose(CompositeDisposable compositeDisposable) {
        // Once disposed, the composite disposes anything added later, so resubscribing needs a new
        // one.
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }
}
