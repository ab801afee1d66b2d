package com.prisavia.common;

import java.util.regex.Pattern;

/**
 * The rule an account password must meet: 6 to 12 letters, digits or the special characters
 * .!@#$%^&*()_ (the set the error message names).
 */
public final class PasswordRules {
    public static final Pattern passwordPattern = Pattern.compile("[A-Za-z0-9.!@#$%^&*()_]{6,12}");

    private PasswordRules() { }
}
