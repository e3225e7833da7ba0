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
    // Maps each ValidationError ordinal to a case number. Unlisted constants stay 0 and fall to
    // the default branch.
    public static final int[] $SwitchMap$com$galnodor$util$InputValidator$ValidationError = new int[FormValidator.NameCheckResult.values().length];
    public static final int[] $SwitchMap$com$galnodor$util$InputValidator$ValidationError$;

    static {
        FormValidator.NameCheckResult sizeError = FormValidator.NameCheckResult.SIZE_ERROR;
        $SwitchMap$com$galnodor$util$InputValidator$ValidationError[sizeError.ordinal()] = 1;
        FormValidator.NameCheckResult invalidFormat = FormValidator.NameCheckResult.INVALID_FORMAT;
        $SwitchMap$com$galnodor$util$InputValidator$ValidationError[invalidFormat.ordinal()] = 2;
        // A second, identical table for a separate switch over the same enum. Both must change
        // together if cases are added.
        $SwitchMap$com$galnodor$util$InputValidator$ValidationError$ = new int[FormValidator.NameCheckResult.values().length];
        $SwitchMap$com$galnodor$util$InputValidator$ValidationError$[sizeError.ordinal()] = 1;
        $SwitchMap$com$galnodor$util$InputValidator$ValidationError$[invalidFormat.ordinal()] = 2;
    }
}
