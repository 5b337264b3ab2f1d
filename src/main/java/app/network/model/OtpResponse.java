package app.network.model;

/**
 * Outcome of an Otp request. Only the status fields of BaseResponse are used.
 */
public class OtpResponse extends BaseResponse {
}
