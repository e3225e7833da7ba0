package com.galnodor.ui.account.singup;

import com.galnodor.util.FormValidator;

import kotlin.Metadata;

// Ordinal tables for switches over the validation errors.
@Metadata(
   bv = {1, 0, 3},
   d1 = {},
   d2 = {},
   k = 3,
   mv = {1, 1, 15}
)
public final class SignUpErrorSwitchMap {
    // Maps each NameCheckResult ordinal to a case number. Unlisted constants stay 0 and fall to
    // the default branch.
    public static final int[] NAME_CASES = new int[FormValidator.NameCheckResult.values().length];
    public static final int[] MOTHER_NAME_CASES;

    static {
        FormValidator.NameCheckResult sizeError = FormValidator.NameCheckResult.SIZE_ERROR;
        NAME_CASES[sizeError.ordinal()] = 1;
        FormValidator.NameCheckResult invalidFormat = FormValidator.NameCheckResult.INVALID_FORMAT;
        NAME_CASES[invalidFormat.ordinal()] = 2;
        // A second, identical table for a separate switch over the same enum. Both must change
        // together if cases are added.
        MOTHER_NAME_CASES = new int[FormValidator.NameCheckResult.values().length];
        MOTHER_NAME_CASES[sizeError.ordinal()] = 1;
        MOTHER_NAME_CASES[invalidFormat.ordinal()] = 2;
    }
}
