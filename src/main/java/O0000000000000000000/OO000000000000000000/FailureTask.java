package O0000000000000000000.OO000000000000000000;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;

/**
 * Hands a cloud function's transport or conversion failure to its callback on the main thread.
 */
public class FailureTask implements Runnable {
    public final String action;
    public final AppFunctionManager.Callback callback;
    public final Throwable throwable;

    public FailureTask(String action, AppFunctionManager.Callback callback, Throwable throwable) {
        this.action = action;
        this.callback = callback;
        this.throwable = throwable;
    }

    @Override
    public void run() {
        if (callback != null) callback.onError(action + " failed: " + throwable);
    }
}
