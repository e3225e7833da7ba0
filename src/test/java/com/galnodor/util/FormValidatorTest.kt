/*
 * Pins down by example what FormValidator accepts for CPF, e-mail, full name, password pair and
 * phone, and how maskInput hides a string; most tests set a passing value beside near-misses that
 * each break one rule.
 */
package com.galnodor.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormValidatorTest {

    @Test
    fun cpfCheckDigitsDecide() {
        // By the usual CPF rule the check digits of 529982247 are 11 - (295 mod 11) = 2, then,
        // weighing ten digits from 11 down to 2, 11 - (347 mod 11) = 5.
        assertTrue(FormValidator.isValidCpf("529.982.247-25"))
        assertTrue(FormValidator.isValidCpf("52998224725"))
        assertFalse(FormValidator.isValidCpf("529.982.247-24"))   // wrong second digit
        assertFalse(FormValidator.isValidCpf("529.982.247-15"))   // wrong first digit
        // These digits pass that arithmetic (54 and 65 both leave 10 mod 11, giving 1 and 1), so
        // only a separate repeated-digit rule can reject them.
        assertFalse(FormValidator.isValidCpf("111.111.111-11"))   // repeated digits
        assertFalse(FormValidator.isValidCpf("5299822"))          // too short
    }

    @Test
    fun emailNeedsUserAndDomain() {
        assertTrue(FormValidator.isValidEmail("ana.silva@exemplo.com.br"))
        assertFalse(FormValidator.isValidEmail("ana.silva@"))
        assertFalse(FormValidator.isValidEmail("   "))
    }

    @Test
    fun nameNeedsTwoPartsOfLetters() {
        assertEquals(FormValidator.NameCheckResult.SUCCESS, FormValidator.validateName("José d'Ávila"))
        assertEquals(FormValidator.NameCheckResult.SIZE_ERROR, FormValidator.validateName("Maria"))
        // An empty name is expected to count as a size failure, not a format one.
        assertEquals(FormValidator.NameCheckResult.SIZE_ERROR, FormValidator.validateName(""))
        assertEquals(FormValidator.NameCheckResult.INVALID_FORMAT, FormValidator.validateName("Maria 2"))
    }

    @Test
    fun passwordsMustMatchAndHaveSixCharacters() {
        assertTrue(FormValidator.arePasswordsValid("segredo", "segredo"))
        assertFalse(FormValidator.arePasswordsValid("segredo", "segredO"))
        assertFalse(FormValidator.arePasswordsValid("12345", "12345"))
    }

    @Test
    fun phoneIsTenOrElevenPlainDigits() {
        assertTrue(FormValidator.isValidPhone("11987654321"))
        assertFalse(FormValidator.isValidPhone("987654321"))        // nine digits, no area code
        assertFalse(FormValidator.isValidPhone("(11) 98765-4321"))  // the raw input must be digits
    }

    @Test
    fun maskHidesFiveCharactersAfterTheThird() {
        // Indices 3 to 7 become stars and the rest stays: 123 + ***** + 901.
        assertEquals("123*****901", FormValidator.maskInput("12345678901"))
        assertEquals("12", FormValidator.maskInput("12"))
        assertEquals("", FormValidator.maskInput(null))
    }
}
