/*
 * Adds a single addr string to the BaseResponse status fields. getAddr and getVpa both return that
 * same field, which can be set through setAddr or directly, since it is public.
 */
package registration;

import app.network.model.BaseResponse;

/**
 * Outcome of a UserReg request: the status fields and the address (VPA) the server gave the new
 * wallet.
 */
public class UserRegResponse extends BaseResponse {

    public String addr;

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getAddr() {
        return addr;
    }

    /**
     * The registered address under the name the screens use.
     */
    public String getVpa() {
        return addr;
    }
}
