/*
 * Adds an info text to BaseResponse, with a setter but no getter.
 */
package app.network.model;

public class DetailedResponse extends BaseResponse{
    public String info;

    public void setInfo(String info) {
        this.info = info;
    }
}
