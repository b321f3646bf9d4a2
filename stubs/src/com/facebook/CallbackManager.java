// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only; it signs nobody in.
package com.facebook;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class CallbackManager {
    private final List<FacebookCallback<?>> callbacks = new ArrayList<FacebookCallback<?>>();

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void register(FacebookCallback<?> callback) {
        callbacks.add(callback);
    }

    public void cancel() {
        for (FacebookCallback<?> callback : callbacks) {
            callback.onCancel();
        }
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
