/*
 * Guesses the card brand from the leading digits, after removing non-digits. Null or empty input
 * gives OTHER.
 */
package com.galnodor.config;

/**
 * Card networks, told apart by the first digits of the card number.
 */
public enum CardBrand {
    VISA, MASTERCARD, AMEX, ELO, OTHER;

    public static CardBrand fromDigits(String firstDigits) {
        if (firstDigits == null || firstDigits.isEmpty()) return OTHER;
        String digits = firstDigits.replaceAll("\\D", "");
        // Elo prefixes are checked first because some start with 4. For example, "4011 2222" gives
        // ELO, not VISA.
        if (digits.startsWith("4011") || digits.startsWith("4389") || digits.startsWith("4514") || digits.startsWith("5067")
                || digits.startsWith("6277") || digits.startsWith("6362") || digits.startsWith("6363")) return ELO;
        if (digits.startsWith("4")) return VISA;
        if (digits.startsWith("34") || digits.startsWith("37")) return AMEX;
        if (digits.length() >= 2) {
            // For example, "5412" gives 54, which is MASTERCARD.
            int firstTwo = Integer.parseInt(digits.substring(0, 2));
            if (firstTwo >= 51 && firstTwo <= 55) return MASTERCARD;
        }
        if (digits.length() >= 4) {
            int firstFour = Integer.parseInt(digits.substring(0, 4));
            // This is the 2-series Mastercard range, so 2223 gives MASTERCARD.
            if (firstFour >= 2221 && firstFour <= 2720) return MASTERCARD;
        }
        return OTHER;
    }
}
