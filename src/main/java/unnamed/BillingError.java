package unnamed;

/**
 * A purchase or restore that failed, with the text shown to the user.
 */
public class BillingError {

    private final String message;

    public BillingError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
