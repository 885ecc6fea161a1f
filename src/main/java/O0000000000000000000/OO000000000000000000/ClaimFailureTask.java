/*
 * Reports a failed claim-reward call through FailureTask, so its error text begins "Claim reward
 * failed:".
 */
package O0000000000000000000.OO000000000000000000;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;

public class ClaimFailureTask extends FailureTask {
    public ClaimFailureTask(AppFunctionManager.Callback callback, Throwable throwable) {
        super("Claim reward", callback, throwable);
    }
}
