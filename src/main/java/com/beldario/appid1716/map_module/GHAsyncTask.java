package com.beldario.appid1716.map_module;

import android.os.AsyncTask;

/**
 * Any Throwable from safeDoInBackground is stored rather than thrown. The result is then null, so
 * hasError tells a failure apart from a null result.
 */
public abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C> {
    private Throwable error;

    @Override
    protected C doInBackground(A... args) {
        try {
            return safeDoInBackground(args);
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    public boolean hasError() {
        return error != null;
    }

    /**
     * getMessage may itself be null even when hasError is true.
     */
    public String getErrorMessage() {
        if (hasError())
            return error.getMessage();
        else
            return "No Error";
    }

    protected abstract C safeDoInBackground(A... args) throws Exception;
}
