package org.elnenor.token.utils;

/**
 * Result of SmsSender.sendSms: the message on success, null when sending failed, or the failure
 * text when sending threw.
 */
public interface SmsCallback {
    void onResult(String result);
}
