package pin;

import app.network.model.BaseResponse;

/**
 * Outcome of a SetCre (change PIN) request. Only the status fields of BaseResponse are used.
 */
public class PinResponse extends BaseResponse {
}
