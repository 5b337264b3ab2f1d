/*
 * STAND-IN for the UPI common-library (CL) service client, which is an external library that is not
 * available here. See CLServices for what the stand-in does.
 */
package org.elnenor.upi.security.services;

/** Told when the CL service connection comes up or goes away. */
public interface ServiceConnectionStatusNotifier {

    void serviceConnected(CLServices services);

    void serviceDisconnected();
}
