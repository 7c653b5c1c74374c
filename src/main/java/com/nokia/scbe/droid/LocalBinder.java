/*
 * Carries one service object of type S, fixed at construction; getService returns that same
 * reference, which ScbeRemoteTest obtains after onBind.
 */
package com.nokia.scbe.droid;

import android.os.Binder;

/**
 * Binder returned by a service to components bound in the same process. It holds the service
 * itself, so the bound component calls the service's methods directly.
 */
public class LocalBinder<S> extends Binder {
    private final S mService;

    public LocalBinder(S service) {
        mService = service;
    }

    public S getService() {
        return mService;
    }
}
