/*
 * STAND-IN for the UPI common-library (CL) service client, which is an external library that is not
 * available here. See CLServices for what the stand-in does.
 */
package org.elnenor.upi.security.services;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Carries the caller's ResultReceiver to getCredential. The answer Bundle holds either "credBlocks"
 * (a HashMap&lt;String,String&gt;, see CLServices) or "error" ("USER_ABORTED").
 */
public class CLRemoteResultReceiver {

    private final ResultReceiver resultReceiver;

    public CLRemoteResultReceiver(ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    public void send(int resultCode, Bundle resultData) {
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, resultData);
        }
    }
}
