/*
 * Passes a claim-reward reply to ResponseTask: a 2xx body becomes JSON, and any other status
 * becomes a "Claim reward failed" error.
 */
package O0000000000000000000.OO000000000000000000;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;

import retrofit2.Response;

public class ClaimSuccessTask extends ResponseTask {
    public ClaimSuccessTask(Response<Object> response, AppFunctionManager.Callback callback) {
        super("Claim reward", response, callback);
    }
}
