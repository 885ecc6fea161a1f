/*
 * Reports a failed referral-data call through FailureTask, so its error text begins "Referral data
 * failed:".
 */
package O0000000000000000000.OO000000000000000000;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;

public class ReferralDataFailureTask extends FailureTask {
    public ReferralDataFailureTask(AppFunctionManager.Callback callback, Throwable throwable) {
        super("Referral data", callback, throwable);
    }
}
