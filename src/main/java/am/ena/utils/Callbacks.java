/*
 * Declares a listener contract for start, success and failure notifications.
 */
package am.ena.utils;

class Callbacks {

    public interface Listener {

        void onStart();
        void onSuccess();
        void onFailure();
    }
}
