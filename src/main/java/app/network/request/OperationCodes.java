/*
 * Declares a fixed set of operation code strings as constants. Interface fields are implicitly
 * public static final, so any class can read them through the interface without implementing it.
 * Letter case varies between values, such as "Otp" beside "PAY", so equals comparisons against
 * them are case-sensitive.
 */
package app.network.request;

/**
 * The interface contains OperationCodes that the application uses to perform call server operations
 */
public interface OperationCodes {
    String getToken = "GetToken";
    String listKeys = "ListKeys";
    String getWalletKey = "GetWalletKey";
    String listAccountProvider = "ListAccPvd";
    String listAccount = "ListAccount";
    String fetch = "FETCH";
    String create = "CREATE";
    String pin = "PIN";
    String kyc = "KYC";
    String otp = "Otp";
    String valueAdd = "ValAdd";
    String pay = "PAY";
    String deregister = "DEREGISTER";
    String setCredentials = "SetCre";
    String bank = "BANK";
    String uidai = "UIDAI";
    String load = "LOAD";
    String meta = "META";
    String sync = "SYNC";
}
