/*
 * Passes a referred-by reply to ResponseTask: a 2xx body becomes JSON, and any other status
 * becomes a "Referred by failed" error.
 */
package O0000000000000000000.OO000000000000000000;

import com.google.firebase.CloudFunction.AppFunction.AppFunctionManager;

import retrofit2.Response;

public class UserReferredBySuccessTask extends ResponseTask {
    public UserReferredBySuccessTask(Response<Object> response, AppFunctionManager.Callback callback) {
        super("Referred by", response, callback);
    }
}
