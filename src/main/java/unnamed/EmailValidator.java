package unnamed;

import java.util.regex.Pattern;

/**
 * Checks the form of an email address: name@domain.tld, without spaces.
 */
public final class EmailValidator {

    private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]{2,}");

    private EmailValidator() {
    }

    public static boolean isValid(CharSequence address) {
        return address != null && ADDRESS.matcher(address).matches();
    }
}
