/*
 * Carries a failure as three numbers packed into one code and prefixes every message with that
 * code in hex.
 */
package error;

/**
 * A failed identification. Its code is {@code category << 24 | interfaceCode << 8 | reason}, the
 * number that the identification screen maps to a message (0x02000001 timeout, 0x00000002
 * interrupted, ...).
 */
public class AccessException extends Exception {
    private final int category;
    private final int interfaceCode;
    private final int reason;

    protected AccessException(String message, Throwable cause, int category, int interfaceCode, int reason) {
        super(message, cause);
        this.category = category;
        this.interfaceCode = interfaceCode;
        this.reason = reason;
    }

    public AccessException(Throwable cause, int category, int interfaceCode, int reason) {
        this(null, cause, category, interfaceCode, reason);
    }

    public AccessException(int category, int interfaceCode, int reason) {
        this(null, null, category, interfaceCode, reason);
    }

    public int getCode() {
        // The category fills bits 24 and up, the interface code bits 8 to 23 and the reason bits 0
        // to 7, so 2, 0, 6 give 0x02000006. The fields stay apart only while the reason fits in 8
        // bits and the interface code in 16.
        return category << 24 | interfaceCode << 8 | reason;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        String code = String.format("Access error 0x%08x", getCode());
        // Without a message only the code remains, such as "Access error 0x02000001".
        return message == null ? code : code + ": " + message;
    }
}
