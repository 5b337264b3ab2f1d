/*
 * The nested classes mirror the answer's elements. A detail row is therefore reached through
 * getData, then getDetailList, then DetailList's rows. Each step returns null when its element was
 * absent, so callers must check every level.
 */
package credentials;

import com.google.gson.annotations.SerializedName;

import details.DetailList;

/**
 * The ResDetails element of a VerifyToken answer: its Resp (status info) and its User details.
 */
public class VerifyTokenResult {

    @SerializedName("Resp")
    private StatusInfo statusInfo;

    @SerializedName("User")
    private Data data;

    public StatusInfo getStatusInfo() {
        return statusInfo;
    }

    public Data getData() {
        return data;
    }

    /**
     * <Resp result msg errCode/>: status is the result, message the msg and errorCode the errCode.
     */
    public static class StatusInfo {

        /**
         * The wire names result, msg and errCode are read into clearer field names. The values
         * remain raw text, with no parsing of the result or the code.
         */
        @SerializedName("result")
        private String status;

        @SerializedName("msg")
        private String message;

        @SerializedName("errCode")
        private String errorCode;

        public String getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public String getErrorCode() {
            return errorCode;
        }
    }

    /**
     * <User><Details><Detail name value/>…</Details></User>.
     */
    public static class Data {

        @SerializedName("Details")
        private DetailList detailList;

        public DetailList getDetailList() {
            return detailList;
        }
    }
}
