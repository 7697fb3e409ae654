/*
 * Unchecked exception that carries one BNS_ERROR code and a readable message. The message is built
 * from the code by errorToString, optionally followed by extra detail. The package throws it for
 * bad input, agent communication failures, timeouts and nonzero agent retcodes. getErrorCode lets
 * handlers branch on the code instead of parsing the message.
 */
package com.baidu.noah.naming;

public class BNSException extends RuntimeException {

    private static final long serialVersionUID = 7908972279839116645L;
    private BNS_ERROR errCode;

    /**
     * &Warning, if you add any new error type,
     * &Warning, please add relative error message at errorToString(BNS_ERROR)
     */
    public enum BNS_ERROR {
        BNS_SERVICE_NOTEXIST,
        BNS_INPUT_ERROR_PARAM,
        BNS_TALK_TO_AGENT_ERROR,
        BNS_INTERACT_TIMEOUT_ERROR,
        BNS_SERVICE_BEYOND_THRESHOLD,
        BNS_RET_UNKNOWN
    }

    public BNSException(BNS_ERROR errorCode) {
        super(errorToString(errorCode));
        this.errCode = errorCode;
    }

    public BNSException(BNS_ERROR errorCode, String msg) {
        // The message is the code's fixed text, then ".Extra info: ", then msg, so an empty msg
        // still leaves the suffix.
        super(errorToString(errorCode) + ".Extra info: " + msg);
        this.errCode = errorCode;
    }

    static public String errorToString(BNS_ERROR errorNo) {
        // BNS_RET_UNKNOWN, and any enum value added without its own case, falls to the default
        // text. A null code throws NullPointerException from the switch.
        switch (errorNo) {
            case BNS_SERVICE_NOTEXIST:
                return "The service Name does not exist. Check this with your op.";
            case BNS_INPUT_ERROR_PARAM:
                return "Your input is illegal. Consider this your bug.";
            case BNS_TALK_TO_AGENT_ERROR:
                return "// Some communication errors occur. Retry several times,"
                        + " if still failure, contact support@helpdesk.example";
            case BNS_INTERACT_TIMEOUT_ERROR:
                return "// Timeout occur. Retry several times, "
                        + "if still failure, change your timeout parameter "
                        + "or contact support@helpdesk.example";
            case BNS_SERVICE_BEYOND_THRESHOLD:
                return "The current instance list is beyond the threshold you configured on the web. "
                        + "Make sure this is what you want. You can change the threshold on the web.";
            default:
                return "Unkown error, Retry several times, "
                        + "if still failure, contact support@helpdesk.example";
        }
    }

    public BNS_ERROR getErrorCode() {
        return errCode;
    }

}
