package com.galnodor.config;

/**
 * Card networks, told apart by the first digits of the card number.
 */
public enum CardBrand {
    VISA, MASTERCARD, AMEX, ELO, OTHER;

    public static CardBrand fromDigits(String firstDigits) {
        if (firstDigits == null || firstDigits.isEmpty()) return OTHER;
        String d = firstDigits.replaceAll("\\D", "");
        if (d.startsWith("4011") || d.startsWith("4389") || d.startsWith("4514") || d.startsWith("5067")
                || d.startsWith("6277") || d.startsWith("6362") || d.startsWith("6363")) return ELO;
        if (d.startsWith("4")) return VISA;
        if (d.startsWith("34") || d.startsWith("37")) return AMEX;
        if (d.length() >= 2) {
            int two = Integer.parseInt(d.substring(0, 2));
            if (two >= 51 && two <= 55) return MASTERCARD;
        }
        if (d.length() >= 4) {
            int four = Integer.parseInt(d.substring(0, 4));
            if (four >= 2221 && four <= 2720) return MASTERCARD;
        }
        return OTHER;
    }
}
