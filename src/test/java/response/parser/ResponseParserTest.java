/*
 * Builds answer XML from small string helpers, feeds it to the parser singleton and checks the
 * model objects it returns. Every answer shares the same Head, so msgId M1 can be read back, and
 * resp() gives a Resp with the chosen result and errCode. Each list-reading method is called once
 * with a single repeated element and once with several, to show both give matching rows.
 */
package response.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import app.network.model.BankListResponse;
import app.network.model.DisputeInfo;
import app.network.model.ErrorResponse;
import app.network.model.TokenItem;

import registration.UserRegResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reading rules the network jobs rest on: a repeated element arrives as a list and a single
 * one as an object, and both must give the same rows; a failure answer carries its error code
 * wherever its Resp sits.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    /**
     * Every answer uses this head; only its msgId "M1" is ever asserted, through getMsgId.
     */
    private static final String HEAD = "<Head ver=\"2.0\" ts=\"2024-01-01T10:00:00\" orgId=\"129229\" msgId=\"M1\"/>";
    /**
     * JUnit makes a new test instance per method, so this field is read again for each test.
     */
    private final ResponseParser parser = ResponseParser.getInstance();

    @Test
    public void oneBankOrSeveralGiveTheSameRows() {
        String hdfc = bank("HDFC", "HDFC Bank");
        String sbin = bank("SBIN", "State Bank of India");
        // One Bank inside Banks is the single-object case, and two Banks are the list case.
        assertEquals(Arrays.asList("HDFC"), bankIds(parser.parseGetBankList(bankList(hdfc))));
        assertEquals(Arrays.asList("HDFC", "SBIN"), bankIds(parser.parseGetBankList(bankList(hdfc + sbin))));
    }

    @Test
    public void oneDenominationOrSeveralKeepValueCountAndSerials() {
        // serialNumbers holds a bracketed, quoted list that must come out as separate serials.
        String five = "<Denomination value=\"500.00\" count=\"2\" serialNumbers=\"['S1','S2']\"/>";
        String one = "<Denomination value=\"100.00\" count=\"1\" serialNumbers=\"['S3']\"/>";
        List<TokenItem> single = parser.parseGetTxn(txn(five)).getSummary().getDenominations();
        assertEquals(1, single.size());
        // The count stays the string "2", while the value is checked as a number by
        // assertDenomination.
        assertDenomination(single.get(0), 500, "2", "S1", "S2");
        List<TokenItem> several = parser.parseGetTxn(txn(five + one)).getSummary().getDenominations();
        assertEquals(2, several.size());
        // Document order is kept, with the 500 entry first as written.
        assertDenomination(several.get(0), 500, "2", "S1", "S2");
        assertDenomination(several.get(1), 100, "1", "S3");
    }

    @Test
    public void failureAnswersCarryTheirErrorCode() {
        // Resp inside ResDetails (most operations) ...
        BankListResponse banks = parser.parseGetBankList("<ns2:RespGetBankList xmlns:ns2=\"x\">" + HEAD
                + "<ResDetails>" + resp("FAILURE", "ERRNOBANK") + "</ResDetails></ns2:RespGetBankList>");
        assertFalse(banks.isSuccess());
        assertEquals("ERRNOBANK", banks.getErrorCode());
        // ... or at top level (Pay), here without the Refs a success carries.
        ErrorResponse pay = parser.parsePayResponse("<ns2:RespPay xmlns:ns2=\"x\">" + HEAD
                + "<Txn id=\"T1\" note=\"PAY\" refId=\"0\" type=\"PAY\"/>" + resp("FAILURE", "ERRINVPIN") + "</ns2:RespPay>");
        assertFalse(pay.isSuccess());
        assertEquals("ERRINVPIN", pay.getErrorCode());
        // A failed pay answer without Refs still gives an empty creds list rather than null.
        assertEquals(0, pay.getCreds().size());
        // ... or inside ResDetails for a user registration.
        UserRegResponse reg = parser.parseUserReg("<ns2:RespUserReg xmlns:ns2=\"x\">" + HEAD
                + "<ResDetails>" + resp("FAILURE", "ERRREGFAILED") + "</ResDetails></ns2:RespUserReg>");
        assertFalse(reg.isSuccess());
        assertEquals("ERRREGFAILED", reg.getErrorCode());
        // The message id comes from Head even when the answer is a failure.
        assertEquals("M1", reg.getMsgId());
    }

    @Test
    public void severalDisputesGiveOneRowEach() {
        // Two Dispute elements sit under Disputes, and each row takes disputeId and txnId from its
        // Detail name/value pairs.
        List<DisputeInfo> disputes = parser.parseGetAllDispute("<ns2:RespGetAllDispute xmlns:ns2=\"x\">" + HEAD + "<ResDetails>"
                + resp("SUCCESS", "") + "<User><Disputes>" + dispute("D1", "T1") + dispute("D2", "T2")
                + "</Disputes></User></ResDetails></ns2:RespGetAllDispute>").getItems();
        // Joining the two ids checks both fields and their pairing in a single list comparison.
        assertEquals(Arrays.asList("D1/T1", "D2/T2"), disputes.stream().map(d -> d.getDisputeId() + "/" + d.getTxnId())
                .collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void credentialsAreReadOneOrSeveralWhereTheySit() {
        // Several Creds of a collect answer: TOKEN and SIGN both.
        ErrorResponse collect = parser.parseCollectPay("<ns2:ReqPayAck xmlns:ns2=\"x\">" + HEAD + "<ResDetails>" + resp("SUCCESS", "")
                + "<Payer><Transactions><Transaction><Detail name=\"TxnId\" value=\"T1\"/><Detail name=\"TxnType\" value=\"PAY_COLLECT\"/>"
                + "</Transaction></Transactions><Creds><Cred type=\"TOKEN\" subType=\"COLLECT\"><Datacode>tok</Datacode></Cred>"
                + "<Cred type=\"SIGN\" subType=\"COLLECT\"><Datacode>sig</Datacode></Cred></Creds></Payer></ResDetails></ns2:ReqPayAck>");
        // Token and sign are picked by Cred type out of the several Creds under Payer.
        assertEquals("tok", collect.getToken());
        assertEquals("sig", collect.getSign());
        // A pay answer with a single Ref.
        ErrorResponse pay = parser.parsePayResponse("<ns2:RespPay xmlns:ns2=\"x\">" + HEAD + "<Txn id=\"T1\" note=\"PAY\" refId=\"0\" type=\"PAY\"/>"
                + "<Resp result=\"SUCCESS\" msg=\"\" errCode=\"\"><Ref type=\"PAYER\" seqNum=\"1\" addr=\"a@tsp\"><Creds>" + CRED
                + "</Creds></Ref></Resp></ns2:RespPay>");
        assertTrue(pay.isSuccess());
        // One Cred under Ref's Creds gives a list of exactly one.
        assertEquals(1, pay.getCreds().size());
        assertEquals("M1", pay.getMsgId());
        // A registration answer with its Creds under Resp.
        assertEquals(1, parser.parseRegMob("<ns2:RespRegMob xmlns:ns2=\"x\">" + HEAD + "<Resp result=\"SUCCESS\" msg=\"\" errCode=\"\"><Creds>"
                + CRED + "</Creds></Resp></ns2:RespRegMob>").getCreds().size());
    }

    /**
     * A single Cred whose content is a Data element with code and ki attributes, used wherever one
     * credential is expected.
     */
    private static final String CRED = "<Cred type=\"TOKEN\" subType=\"STATE\"><Data code=\"TSP\" ki=\"1\">state</Data></Cred>";

    /**
     * Dispute rows, like Bank rows, carry their fields as Detail elements with name and value
     * attributes.
     */
    private static String dispute(String id, String txnId) {
        return "<Dispute><Detail name=\"disputeId\" value=\"" + id + "\"/><Detail name=\"txnId\" value=\"" + txnId + "\"/></Dispute>";
    }

    /**
     * msg is always "Refused" whatever the result, so the tests depend only on result and errCode.
     * Success answers pass an empty errCode.
     */
    private static String resp(String result, String errCode) {
        return "<Resp result=\"" + result + "\" msg=\"Refused\" errCode=\"" + errCode + "\"/>";
    }

    private static String bank(String id, String name) {
        return "<Bank><Detail name=\"bankId\" value=\"" + id + "\"/><Detail name=\"bankName\" value=\"" + name + "\"/></Bank>";
    }

    /**
     * Puts the Bank elements on the path a success answer uses: ResDetails, then a SUCCESS Resp,
     * then User and Banks.
     */
    private static String bankList(String banks) {
        return "<ns2:RespGetBankList xmlns:ns2=\"x\">" + HEAD + "<ResDetails>" + resp("SUCCESS", "")
                + "<User><Banks>" + banks + "</Banks></User></ResDetails></ns2:RespGetBankList>";
    }

    /**
     * Ids are kept in parsed order, so the tests compare order as well as content.
     */
    private static List<String> bankIds(BankListResponse response) {
        return response.getBanks().stream().map(b -> b.getBankId()).collect(java.util.stream.Collectors.toList());
    }

    /**
     * The amount is fixed at 1100.00 whatever denominations are passed, and no test checks it
     * against their sum.
     */
    private static String txn(String denominations) {
        return "<ns2:RespGetTxn xmlns:ns2=\"x\">" + HEAD + "<ResDetails>" + resp("SUCCESS", "") + "<User><Transactions><Transaction>"
                + "<Detail name=\"TxnId\" value=\"T1\"/><Detail name=\"TxnType\" value=\"CREDIT\"/></Transaction></Transactions>"
                + "<Amount value=\"1100.00\" curr=\"INR\"><Denominations>" + denominations + "</Denominations></Amount>"
                + "</User></ResDetails></ns2:RespGetTxn>";
    }

    /** The value is compared as a number: the XML reader types "500.00" (see stubs/java/org/json/XML.java). */
    private static void assertDenomination(TokenItem item, double value, String count, String... serials) {
        assertEquals(value, Double.parseDouble(item.getValue()), 0);
        assertEquals(count, item.getCount());
        // serialNumbers is read as a field rather than through a getter, and is compared as an
        // ordered list.
        assertEquals(Arrays.asList(serials), item.serialNumbers);
    }
}
