/*
 * The contract through which QrAnalyzer reports a frame's outcome; it is called only after that
 * frame has been closed.
 */
package app.scanner;

/**
 * Result of QrAnalyzer. onScanSuccess gets the decoded text of a QR code; onScanFailed means a QR
 * code was found in a frame but could not be read (frames without a code report nothing).
 */
public interface QrScanCallback {

    void onScanSuccess(String qr);

    void onScanFailed();
}
