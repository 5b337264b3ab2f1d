package errors;

/**
 * Numeric failure codes of the network layer itself, used as text (""+code) in place of a server
 * error code. They differ from the server codes in app.network.request.ErrorCodes.
 */
public interface ErrorCodes {
    /**
     * The request did not get an answer: no connection, a non-200 status or an I/O error.
     */
    int API_CALL_FAILURE = 1001;
    /**
     * The answer arrived but could not be read.
     */
    int RESPONSE_PARSING_ERROR = 1002;
}
