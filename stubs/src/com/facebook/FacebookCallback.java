// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only; it signs nobody in.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
