/*
 * One method serves both outcomes, so callers must test result for null before using it.
 */
package org.elnenor.token.utils;

/**
 * Result of SmsSender.sendSms: the message on success, null when sending failed or threw.
 */
public interface SmsCallback {
    void onResult(String result);
}
