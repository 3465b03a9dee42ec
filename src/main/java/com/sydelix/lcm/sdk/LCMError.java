/*
 * The error value reported to the game: a numeric code, a message and an ErrorType from the nested
 * enum, which holds each type's default code and message. A caller can copy the type's pair, give
 * any code and message, or keep the type's code and append text that MessageUtils takes from an
 * HttpError. All three fields are final, so an instance does not change after it is built.
 */
package com.sydelix.lcm.sdk;

import com.sydelix.lcm.base.utils.MessageUtils;
import com.sydelix.lcm.http.exception.HttpError;

/**
 * An SDK error as the game sees it: a code, a message and the kind of failure.
 */
public class LCMError {

    private final int errorCode;
    private final String errorMsg;
    private final ErrorType errorType;

    public LCMError(ErrorType errorType) {
        // LOGIN_ERROR, for example, gives code 1101 and the message "Login failed".
        this(errorType.getErrorCode(), errorType.getErrorMsg(), errorType);
    }

    /**
     * The code and message are taken as given and need not match the type's defaults.
     */
    public LCMError(int errorCode, String errorMsg, ErrorType errorType) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.errorType = errorType;
    }

    /**
     * The code stays the type's; the message gets the server's message (or the HTTP failure text).
     */
    public LCMError(HttpError httpError, ErrorType errorType) {
        // With BANK_NOTIFY_ERROR this gives code 1406 and "Notify failed: " followed by the
        // extracted text. A null httpError leaves "Notify failed" unchanged.
        this(errorType.getErrorCode(),
                errorType.getErrorMsg() + (httpError == null ? "" : ": " + MessageUtils.getErrorMsgFromHttpError(httpError)),
                errorType);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        // The type is printed by its enum name, e.g. LOGIN_ERROR, and the message is not quoted.
        return "{errorCode:" + errorCode + ", errorMsg:" + errorMsg + ", errorType:" + errorType + "}";
    }

    /**
     * Codes are grouped by hundreds: 10xx general, 11xx init and login, 12xx announcement, 13xx
     * auth, 14xx bank and 15xx update.
     */
    public enum ErrorType {
        LCM_ERROR(1000, "LCM error"),
        PARAMETER_ERROR(1001, "Parameter error"),
        INIT_ERROR(1100, "SDK init failed"),
        LOGIN_ERROR(1101, "Login failed"),

        ANNOUNCEMENT_ERROR(1200, "Check announcement failed"),
        ANNOUNCEMENT_NONE_ERROR(1201, "No announcement"),

        AUTH_GET_LINK_INFO_ERROR(1300, "Get link info failed"),
        AUTH_LINK_ACCOUNT_ERROR(1301, "Link account failed"),
        AUTH_UNLINK_ACCOUNT_ERROR(1302, "Unlink account failed"),
        AUTH_LOAD_ACCOUNT_ERROR(1303, "Load account failed"),
        AUTH_LINKORLOAD_ACCOUNT_ERROR(1304, "Link or load account failed"),
        AUTH_SOCIAL_ACCOUNT_ERROR(1305, "Get social account failed"),
        INIT_SOCIAL_PROVIDER_ERROR(1306, "Social provider not found"),
        AUTH_GET_ALL_USER_IDS_ERROR(1307, "Get all user ids failed"),
        AUTH_RESET_USER_ERROR(1308, "Reset user failed"),
        AUTH_SWITCH_USER_ERROR(1309, "Switch user failed"),

        BANK_GET_VCBUNDLE_ERROR(1400, "Get VC bundles failed"),
        BANK_GET_BALANCE_INFO_ERROR(1401, "Get balance info failed"),
        BANK_GET_CURRENT_BALANCE_ERROR(1402, "Get current balance failed"),
        BANK_CREATE_ORDER_ERROR(1403, "Create order failed"),
        BANK_CREATE_ORDER_PURCHASE_INTERCEPT(1404, "Purchase intercepted"),
        BANK_CREATE_ORDER_PAYMENT_OFF_ERROR(1405, "Payment is off"),
        BANK_NOTIFY_ERROR(1406, "Notify failed"),
        BANK_REPAY_ERROR(1407, "Repay failed"),
        /**
         * From 1410 on, the codes describe purchase outcomes rather than failed requests.
         */
        BANK_PURCHASE_CANCEL(1410, "Purchase canceled"),
        BANK_PURCHASE_FAILURE(1411, "Purchase failed"),
        BANK_PURCHASE_PENDING(1412, "Purchase pending"),
        BANK_PURCHASE_NO_GOOGLE_ACCOUNT(1413, "No Google account"),
        /**
         * Codes 1415 to 1417 pair a purchase result with a failed notify.
         */
        BANK_PURCHASE_RESULT_UNKNOWN(1414, "Purchase result unknown"),
        BANK_PURCHASE_CANCEL_WITH_NOTIFY_ERROR(1415, "Purchase canceled, notify failed"),
        BANK_PURCHASE_FAILURE_WITH_NOTIFY_ERROR(1416, "Purchase failed, notify failed"),
        /**
         * Codes 1417 to 1420 all start from a successful purchase and differ in what followed it.
         */
        BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR(1417, "Purchase succeeded, notify failed"),
        BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_CANCEL(1418, "Purchase succeeded, server order canceled"),
        BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_FAILURE(1419, "Purchase succeeded, server order failed"),
        BANK_PURCHASE_SUCCESS_WITH_SERVER_ORDER_UNKNOWN(1420, "Purchase succeeded, server order unknown"),

        /**
         * UPDATE_DOWNLOAD_ERROR is the only code in the 15xx group.
         */
        UPDATE_DOWNLOAD_ERROR(1500, "Update download failed");

        /**
         * Each type's default code and message are fixed when the enum is initialised.
         */
        private final int errorCode;
        private final String errorMsg;

        ErrorType(int errorCode, String errorMsg) {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }
}
