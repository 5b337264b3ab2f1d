/*
 * String and numeric constants used as lookup keys, status and type values, labels, names and
 * limits. As interface fields, every one is implicitly public, static and final, and each has a
 * constant initializer, so the compiler copies the value into every class that reads it; a changed
 * value only reaches a caller after that caller is recompiled. Lookups by these keys compare the
 * exact string, case included, so writer and reader must use the same constant.
 */
package app.network.request;

/**
 * Keys and values shared across the application.
 */
public interface IntentKeys {

    /**
     * Values in this group do not share one prefix: some start with KEY_ and some do not, so an
     * entry is found by the value, not by the constant name.
     */
    String USER_NAME_KEY = "USER_NAME";
    String IS_EXISTING_USER_KEY = "IS_EXISTING_USER";
    String LINKED_ACC_PVDS_KEY = "KEY_LINKED_ACC_PVDS";
    String LINKED_ACCOUNTS_KEY = "KEY_LINKED_ACCOUNTS";
    String DISPUTE_RAISED_FROM_KEY = "KEY_DISPUTE_RAISED_FROM";
    String WV_AMOUNT_KEY = "KEY_WV_AMOUNT";
    String WV_TRANSACTION_ID_KEY = "KEY_WV_TRANSACTION_ID";
    String IS_RECOVERY_REQUIRED_KEY = "KEY_IS_RECOVERY_REQUIRED";
    String WALLET_SELECTED_DETAILS_KEY = "KEY_WALLET_SELECTED_DETAILS";
    String USER_ID_KEY = "USER_ID";
    String USER_VPA_KEY = "USER_VPA";
    String USER_WALLET_ADDRESS_KEY = "USER_WALLET_ADDRESS";
    String TRANSACTION_ERROR_CODE_KEY = "TRANSACTION_ERROR_CODE";
    String TRANSACTION_ERROR_MESSAGE_KEY = "TRANSACTION_ERROR_MESSAGE";
    String IS_TOKEN_LOCKED_KEY = "IS_TOKEN_LOCKED";
    /**
     * Its value KEY_IS_FROM differs from IS_FROM_KEY's value IS_FROM, so an entry written under
     * one constant cannot be read back with the other.
     */
    String IS_FROM_FLAG_KEY = "KEY_IS_FROM";
    String PAY_TRANSACTION_RESPONSE_KEY = "KEY_PAY_TRANSACTION_RESPONSE";
    String FROM_DASHBOARD_TRANSACTION_HISTORY_KEY = "FROM_DASHBOARD_TRANSACTION_HISTORY";
    String DISPUTE_DETAILS_KEY = "KEY_DISPUTE_DETAILS";
    String FROM_TRANSACTION_HISTORY_KEY = "FROM_TRANSACTION_HISTORY";
    String FROM_DASHBOARD_KEY = "FROM_DASHBOARD";
    String BANK_DETAILS_KEY = "KEY_BANK_DETAILS";
    String FROM_PROFILE_KEY = "FROM_PROFILE";
    String FROM_DE_REG_INSTRUCTION_KEY = "FROM_DE_REG_INSTRUCTION";
    String BANK_ID_KEY = "KEY_BANK_ID";
    String BANK_NAME_KEY = "KEY_BANK_NAME";
    String PHONE_NUMBER_KEY = "PHONE_NUMBER";
    String WALLET_TYPE_KEY = "WALLET_TYPE";
    String NEW_USER_KEY = "NEW_USER";
    String KYC_COMPLETED_KEY = "KYC_COMPLETED";

    String PF_CL_TOKEN_KEY = "PF_CL_TOKEN";
    // Fragment-related keys
    String FRAGMENT_IS_FROM_PROFILE_KEY = "KEY_FRAGMENT_IS_FROM_PROFILE";
    /**
     * Every value in this group starts with KEY_, so none of them equals one of the unprefixed
     * keys listed earlier.
     */
    String FRAGMENT_IS_FROM_PROFILE_JOURNEY_KEY = "KEY_FRAGMENT_IS_FROM_PROFILE_JOURNEY";
    String FRAGMENT_MASKED_ACCOUNT_NUMBER_KEY = "KEY_FRAGMENT_MASKED_ACCOUNT_NUMBER";
    String FRAGMENT_BANK_SELECTED_KEY = "KEY_FRAGMENT_BANK_SELECTED";
    String FRAGMENT_BANK_NAME_KEY = "KEY_FRAGMENT_BANK_NAME";
    String FRAGMENT_TOKEN_DETAILS_KEY = "KEY_FRAGMENT_TOKEN_DETAILS";
    String TOKEN_LIST_POSITION_KEY = "KEY_TOKEN_LIST_POSITION";
    String TAB_POSITION_KEY = "KEY_TAB_POSITION";
    String FRAGMENT_DATA_KEY = "KEY_FRAGMENT_DATA";
    String TOKEN_LIST_KEY = "KEY_TOKEN_LIST";
    String FRAGMENT_USER_ACTION_KEY = "KEY_FRAGMENT_USER_ACTION";
    String FRAGMENT_VALIDATE_RESPONSE_KEY = "KEY_FRAGMENT_VALIDATE_RESPONSE";
    String PAYEE_DETAILS_KEY = "KEY_PAYEE_DETAILS";
    String FRAGMENT_LOAD_TOKEN_AMOUNT_KEY = "KEY_FRAGMENT_LOAD_TOKEN_AMOUNT";
    String FRAGMENT_TOKEN_TRANSACTION_DETAILS_KEY = "KEY_FRAGMENT_TOKEN_TRANSACTION_DETAILS";
    String FRAGMENT_WALLET_TRANSACTION_DETAILS_KEY = "KEY_FRAGMENT_WALLET_TRANSACTION_DETAILS";
    String FRAGMENT_APPROVE_KEY = "KEY_FRAGMENT_APPROVE";
    String FRAGMENT_LOAD_TOKEN_TRANSACTION_DETAILS_KEY = "KEY_FRAGMENT_LOAD_TOKEN_TRANSACTION_DETAILS";

    // Regex pattern
    String DOT_REGEX = "\\.";

    /**
     * DOT_REGEX above escapes its dot because String.split takes a regular expression in which a
     * bare dot matches any character; a comma has no special meaning there and can be passed to
     * split as it stands.
     */
    String COMMA_SEPARATOR = ",";

    /**
     * Milliseconds held as an int, so 1200 is 1.2 seconds.
     */
    int DEFAULT_TIMEOUT_MS = 1200;
    int DEFAULT_LIMIT = 1000;
    int MAX_RETRIES = 15;
    /**
     * SCORE_THRESHOLD is a double while the thresholds below are floats; comparing a float against
     * it first widens the float to double.
     */
    double SCORE_THRESHOLD = 95.0;
    /**
     * The float thresholds descend from HIGH to MEDIUM to LOW, so checking from HIGH down, a value
     * of 0.8 first passes MEDIUM.
     */
    float HIGH_THRESHOLD = 0.9f;
    float MEDIUM_THRESHOLD = 0.7f;
    float LOW_THRESHOLD = 0.19999999f;
    int DEFAULT_PORT = 80;

    // Special field values
    String ZERO_PIN = "0000";
    /**
     * ZERO_PIN above is kept as a String so its leading zeros survive. Boolean.parseBoolean
     * ignores case, so TRUE_VALUE parses to true, but equals against lowercase text fails.
     */
    String YES_VALUE = "YES";
    String NO_VALUE = "NO";
    String TRUE_VALUE = "TRUE";
    String FALSE_VALUE = "FALSE";
    String FIXED_CODE = "159022";
    String NA_VALUE = "NA";

    /**
     * A literal dot for joining text; passed to split in place of DOT_REGEX it makes every
     * character a delimiter and returns an empty array for any non-empty input.
     */
    String DOT_SEPARATOR = ".";

    String TIMESTAMP_KEY = "TIMESTAMP_KEY";
    String DEVICE_BINDING_SIM_INFO_KEY = "DEVICE_BINDING_SIM_INFO";
    String DEVICE_BINDING_TOKEN_KEY = "DEVICE_BINDING_TOKEN";
    String CHALLENGE_STRING_KEY = "CHALLENGE_STRING";
    String QR_SUFFIX = "_QR";
    /**
     * FAILED and FAILURE are separate strings, IN-PROGRESS uses a hyphen, and NO_STATUS holds the
     * same text as NO_VALUE, so an equals check cannot tell those two apart.
     */
    String SUCCESS_STATUS = "SUCCESS";
    String PENDING_STATUS = "PENDING";
    String FAILED_STATUS = "FAILED";
    String NO_STATUS = "NO";
    String RAISED_STATUS = "RAISED";
    String RESOLVED_STATUS = "RESOLVED";
    String IN_PROGRESS_STATUS = "IN-PROGRESS";
    String FAILURE_STATUS = "FAILURE";
    String USER_ABORTED_STATUS = "USER_ABORTED";


    String API_RESPONSE_KEY = "API_RESPONSE";
    /**
     * Lowercase value, unlike most keys here; like CUSTODIAN_KEY and USER_HELD_KEY below, it
     * matches only text with the same case.
     */
    String PAYLOAD_KEY = "payload";

    String CUSTODIAN_KEY = "custodian";
    String USER_HELD_KEY = "userHeld";

    /**
     * Several constants in this group hold identical text, so code comparing a string cannot tell
     * which of them produced it.
     */
    String ICICI_PROD_ENV = "ICICI_PROD";
    String ICICI_DR_ENV = "ICICI_DR";
    String ICICI_LABEL = "ICICI";
    String COINS_LABEL = "Coins";
    String NOTES_LABEL = "Notes";
    String UPI_LABEL = "UPI";
    String WALLET_LABEL = "Wallet";
    String PHONE_LABEL = "Phone";
    String ICICI_NAME = "ICICI";
    String IDFC_NAME = "IDFC";
    String SBI_NAME = "SBI";
    String SARVATRA_NAME = "SARVATRA";
    String BANK_A_NAME = "BANK_A";
    String BANK_B_NAME = "BANK_B";
    String BANK_C_NAME = "BANK_C";
    String BANK_D_NAME = "BANK_D";
    String ICICI_BANK_NAME = "ICICI BANK";
    String YES_BANK_NAME = "YES BANK";
    String STATE_BANK_OF_INDIA_NAME = "STATE BANK OF INDIA";
    String IDFC_FIRST_NAME = "IDFC FIRST";
    String IDFC_FIRST_BANK_NAME = "IDFC FIRST BANK";
    String IDFC_BANK_NAME = "IDFC BANK";
    String LOCALHOST_IP = "127.0.0.1";
    String AADHAAR_TYPE = "AADHAAR";
    String ACCOUNT_TYPE = "ACCOUNT";
    String SDK_LOG_TAG = "SDK-LOG";
    String ERROR_LABEL = "error";
    String PORT_VPA_SUFFIX = "PORT-VPA";
    String DRYESB_CODE = "dryesb";
    String DRICICI_CODE = "dricici";
    String DRIDFC_CODE = "dridfc";
    String BANKD_CODE = "bankd";
    String DRSBI_CODE = "drsbi";
    String GTZ_CODE = "GTZ";

    String PAY_TYPE = "PAY";
    String RECEIVE_TYPE = "RECEIVE";
    String SEND_TYPE = "SEND";
    String CREDIT_TYPE = "CREDIT";
    String DEBIT_TYPE = "DEBIT";
    String TRANSFER_TYPE = "TRANSFER";
    String REDEEM_TYPE = "REDEEM";

    String SUPPORT_NUMBER = "18000000";


    String LIST_KEY_KEY = "PF_LIST_KEY_KEY";
    String PF_RECOVERY_CODE_KEY = "PF_RECOVERY_CODE";
    String PF_GET_WALLET_KEY_PAYLOAD_KEY = "PF_GET_WALLET_KEY_PAYLOAD";
    String PF_SELECTED_TSP_KEY = "PF_SELECTED_TSP";
    String PF_META_MAX_TOKEN_PER_TRANSACTION_KEY = "PF_META_MAX_TOKEN_PER_TRANSACTION";


    String PF_PEOPLE_DETAILS_KEY = "PF_PEOPLE_DETAILS";
    String PF_TOKEN_LOCKED_DETAILS_KEY = "PF_TOKEN_LOCKED_DETAILS";
    String PF_REGISTRATION_COMPLETE_KEY = "PF_REGISTRATION_COMPLETE";
    String PF_PIN_SETUP_COMPLETE_KEY = "PF_PIN_SETUP_COMPLETE";
    String PF_LOGOUT_FROM_DASHBOARD_KEY = "PF_LOGOUT_FROM_DASHBOARD";
    String PF_META_MAX_TOKEN_IN_SDK_KEY = "PF_META_MAX_TOKEN_IN_SDK";
    String PF_META_TSP_VPA_KEY = "PF_META_TSP_VPA";
    String PF_META_TSP_HANDLE_KEY = "PF_META_TSP_HANDLE";
    String PF_META_TSP_NAME_KEY = "PF_META_TSP_NAME";
    String PF_META_TSP_WALLET_ADDRESS_KEY = "PF_META_TSP_WALLET_ADDRESS";
    String PF_ACTIVE_TOKENS_COUNT_KEY = "PF_ACTIVE_TOKENS_COUNT";

    String TAG_FINALLY = "TAG_FINALLY";
    String ANDROID_PLATFORM = "Android";
    String CURRENCY_INR = "INR";

    String PAY_COLLECT_TYPE = "PAY_COLLECT";
    String RECEIVE_COLLECT_TYPE = "RECEIVE_COLLECT";
    String APPROVE_ACTION = "APPROVE";
    String DECLINE_ACTION = "DECLINE";
    /**
     * Kept as a String so both leading zeros stay; as an int it would read as 1.
     */
    String CODE_001 = "001";
    String IS_FROM_KEY = "IS_FROM";

    String LOAD_TYPE = "LOAD";
    String UNLOAD_TYPE = "UNLOAD";

    /**
     * FULL and MIN match the endings of WalletOperation's SET_FORGET_PIN names, but these are
     * plain strings, not enum values.
     */
    String FULL_TYPE = "FULL";
    String MIN_TYPE = "MIN";

}
