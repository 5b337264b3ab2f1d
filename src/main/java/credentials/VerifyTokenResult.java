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
     * <Resp result msg errCode/>: status is the result, detail the msg and reference the errCode.
     */
    public static class StatusInfo {

        @SerializedName("result")
        private String status;

        @SerializedName("msg")
        private String detail;

        @SerializedName("errCode")
        private String reference;

        public String getStatus() {
            return status;
        }

        public String getDetail() {
            return detail;
        }

        public String getReference() {
            return reference;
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
