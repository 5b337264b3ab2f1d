/*
 * Gson fills the nesting in three levels. The envelope holds Body under the prefixed element name,
 * Body holds the payload and the head, and HeadInfo holds the two head attributes as strings. Any
 * element missing from the input leaves its field null, so each getter along the chain may return
 * null.
 */
package verify;

import com.google.gson.annotations.SerializedName;

import credentials.VerifyTokenResult;

/**
 * The whole converted VerifyToken answer, read by Gson:
 * <ns2:RespVerifyToken><Head orgId msgId/><ResDetails><Resp result msg errCode/><User><Details>
 * <Detail name value/>…</Details></User></ResDetails></ns2:RespVerifyToken>.
 * The body is the ns2:RespVerifyToken element, its payload is ResDetails and its head is Head.
 */
public class VerifyTokenEnvelope {

    /**
     * The key keeps the ns2 prefix literally, so this field is filled only when the converted text
     * uses the same prefix.
     */
    @SerializedName("ns2:RespVerifyToken")
    private Body body;

    public Body getBody() {
        return body;
    }

    public static class Body {

        @SerializedName("ResDetails")
        private VerifyTokenResult payload;

        @SerializedName("Head")
        private HeadInfo head;

        public VerifyTokenResult getPayload() {
            return payload;
        }

        public HeadInfo getHead() {
            return head;
        }
    }

    /**
     * The Head element. The parser stores orgId as the merchant category and msgId as the city.
     */
    public static class HeadInfo {

        @SerializedName("orgId")
        private String orgId;

        @SerializedName("msgId")
        private String msgId;

        public String getOrgId() {
            return orgId;
        }

        public String getMsgId() {
            return msgId;
        }
    }
}
