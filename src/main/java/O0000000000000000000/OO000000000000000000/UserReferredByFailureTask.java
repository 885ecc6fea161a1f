/*
 * Reports a failed referred-by call through FailureTask, so its error text begins "Referred by
 * failed:".
 */
package O0000000000000000000.OO000000000000000000;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;

public class UserReferredByFailureTask extends FailureTask {
    public UserReferredByFailureTask(AppFunctionManager.Callback callback, Throwable throwable) {
        super("Referred by", callback, throwable);
    }
}
