/*
 * Reports a failed create-referral call through FailureTask, so its error text begins "Create
 * referral failed:".
 */
package O0000000000000000000.OO000000000000000000;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;

public class CreateReferralFailureTask extends FailureTask {
    public CreateReferralFailureTask(AppFunctionManager.Callback callback, Throwable throwable) {
        super("Create referral", callback, throwable);
    }
}
