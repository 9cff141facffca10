package com.evvonia.ijugou.util;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address (register screens)
 */
public class EmailValidator {

    private static final String EMAIL_PATTERN =
            "^[A-Za-z0-9_+-]+(\\.[A-Za-z0-9_+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$";

    private Pattern pattern;

    public EmailValidator() {
        pattern = Pattern.compile(EMAIL_PATTERN);
    }

    /**
     * @param email
     * @return true if email has the form of an e-mail address
     */
    public boolean validate(String email) {
        return pattern.matcher(email).matches();
    }
}
