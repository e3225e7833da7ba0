// Stand-in for the card form library's CardValidator (creditcard.form.input, not served): the
// checks AddCardActivity calls, done for real (Luhn, month, year not past, 3-4 digit CVV).
package creditcard.form.input.utils.validation;

import java.util.Calendar;

public class CardValidator {

    /** 13 to 19 digits whose Luhn check sum is a multiple of 10. */
    public static boolean isValidCardNumber(String number) {
        if (number == null || !number.matches("\\d{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** A month from 1 to 12, written with one or two digits. */
    public static boolean isValidMonth(String month) {
        if (month == null || !month.matches("\\d{1,2}")) return false;
        int m = Integer.parseInt(month);
        return m >= 1 && m <= 12;
    }

    /** A year of two ("27") or four digits that is not before the current year. */
    public static boolean isValidYear(String year) {
        if (year == null || !year.matches("\\d{2}|\\d{4}")) return false;
        int y = Integer.parseInt(year);
        if (year.length() == 2) y += 2000;
        return y >= Calendar.getInstance().get(Calendar.YEAR);
    }

    /** Three or four digits. */
    public static boolean isValidCvv(String cvv) {
        return cvv != null && cvv.matches("\\d{3,4}");
    }
}
