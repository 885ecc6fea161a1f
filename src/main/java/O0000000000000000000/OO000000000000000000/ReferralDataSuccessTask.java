/*
 * Passes a referral-data reply to ResponseTask: a 2xx body becomes JSON, and any other status
 * becomes a "Referral data failed" error.
 */
package O0000000000000000000.OO000000000000000000;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;

import retrofit2.Response;

public class ReferralDataSuccessTask extends ResponseTask {
    public ReferralDataSuccessTask(Response<Object> response, AppFunctionManager.Callback callback) {
        super("Referral data", response, callback);
    }
}
