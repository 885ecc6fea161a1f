/*
 * Passes a create-referral reply to ResponseTask: a 2xx body becomes JSON, and any other status
 * becomes a "Create referral failed" error.
 */
package O0000000000000000000.OO000000000000000000;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;

import retrofit2.Response;

public class CreateReferralSuccessTask extends ResponseTask {
    public CreateReferralSuccessTask(Response<Object> response, AppFunctionManager.Callback callback) {
        super("Create referral", response, callback);
    }
}
