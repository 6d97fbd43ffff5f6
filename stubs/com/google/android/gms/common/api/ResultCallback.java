// Stand-in for the Play Games services callback type (the real library is not served).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
