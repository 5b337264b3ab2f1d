package verify;

import com.google.gson.annotations.SerializedName;

import credentials.VerifyTokenResult;

/**
 * The whole converted VerifyToken answer, read by Gson:
 * <ns2:RespVerifyToken><Head orgId msgId/><ResDetails><Resp result msg errCode/><User><Details>
 * <Detail name value/>…</Details></User></ResDetails></ns2:RespVerifyToken>.
 * The body is the ns2:RespVerifyToken element, its payload is ResDetails and its response is
 * Head.
 */
public class VerifyTokenEnvelope {

    @SerializedName("ns2:RespVerifyToken")
    private Body body;

    public Body getBody() {
        return body;
    }

    public static class Body {

        @SerializedName("ResDetails")
        private VerifyTokenResult payload;

        @SerializedName("Head")
        private HeadInfo response;

        public VerifyTokenResult getPayload() {
            return payload;
        }

        public HeadInfo getResponse() {
            return response;
        }
    }

    /**
     * The Head element. The parser stores orgId as the city name and msgId as the category name.
     */
    public static class HeadInfo {

        @SerializedName("orgId")
        private String cityName;

        @SerializedName("msgId")
        private String categoryName;

        public String getCityName() {
            return cityName;
        }

        public String getCategoryName() {
            return categoryName;
        }
    }
}
