package app.account;

import android.content.Context;

/**
 * Deletes the logged-in user's account on the server.
 */
public interface AccountDeleter {

    interface DeleteCallback {
        void onSuccess();

        /** errorMessage is the server's error text, or null when there is none. */
        void onError(String errorMessage);
    }

    void delete(Context context, DeleteCallback callback);
}
