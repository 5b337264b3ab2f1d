/*
 * Error and result code constants; most are uppercase Strings beginning with ERR, so checks must
 * use equals and match case exactly.
 */
package app.network.request;

public interface ErrorCodes {
    String ERROR = "ERR";
    String ERROR_ONE = "ERR1";
    /**
     * The only int code here; it is compared with ==, and it never equals any of the String codes.
     */
    int CODE_101 = 101;

    String INTER_SERVER_ERROR = "ERRINTERSERVER";
    String CREATE_DEVICE_ERROR = "ERRCRTDVIC";
    String RETRY_DEVICE_ERROR = "ERRRTYDVIC";
    String BIND_DEVICE_ERROR = "ERRBINDVIC";
    String REGISTRATION_FAILED_ERROR = "ERRREGFAILED";
    String INVALID_WALLET_ADDRESS = "INVWALLETADDR";
    String INVALID_RECOVERY_CODE = "INVRECVRCODE";
    String SET_PIN_FAILED_ERROR = "ERRSETPINFAILED";
    String NO_BANK_ERROR = "ERRNOBANK";
    String NO_ACCOUNT_ERROR = "ERRNOACCT";
    String UTILITY_FETCH_ERROR = "ERRUTFETCH";
    String LINK_FAILED_ERROR = "ERRLINKFAILED";
    String UPDATE_DEFAULT_ERROR = "ERRUPDATEDEFUALT";
    String CREDIT_BLOCKED_ERROR = "ERRCREDBL";
    String INVALID_PIN_ERROR = "ERRINVPIN";
    String DEBIT_FAILED_ERROR = "ERRFAILDEBIT";
    String PSO_REJECT_ERROR = "ERRPSOREJECT";
    String NO_TOKEN_ERROR = "ERRNOTOKEN";
    String INVALID_TOKEN_ERROR = "ERRINVLTKN";
    String CREDIT_FAILED_ERROR = "ERRFAILCREDIT";
    String NO_CHANGE_ERROR = "ERRNOCHNG";
    String DEREGISTER_FAILED_ERROR = "ERRFAILDREG";
    String NO_ARPC_ERROR = "ERRNOARPC";
    String DS_PRAISED_ERROR = "ERRDSPRAISED";
    /**
     * Two-digit text, not a number: the String 00 does not equal the int 0 or the String 0.
     */
    String SUCCESS_CODE = "00";


    String ZZ_CODE = "ZZ";
}
