/*
 * Checks phone number formatting, normalisation and validation. It also checks that generated
 * numbers never repeat an occupied one, have the full length, and carry 9 as their third digit.
 */
package com.lanvotro.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class NumbersTest {

    @Test
    void formatsNormalisesAndValidates() {
        // Eleven digits format as "(11) 91234-5678", with "+55 " added in the international form.
        // Nine digits group in threes. Six digits are padded with zeros to "000-123-456". "12-34"
        // only loses its punctuation.
        assertEquals("(11) 91234-5678", Numbers.formatar("11912345678"));
        assertEquals("+55 (11) 91234-5678", Numbers.formatarInternacional("11912345678"));
        assertEquals("123-456-789", Numbers.formatarInternacional("123456789"));
        assertEquals("000-123-456", Numbers.formatar("123456"));
        assertEquals("1234", Numbers.formatar("12-34"));
        assertEquals("", Numbers.formatar("  "));
        // Only eleven digits are kept, so the 9 from "ext 9" is dropped.
        assertEquals("11912345678", Numbers.normalizar("(11) 91234-5678 ext 9"));
        assertTrue(Numbers.valido("11912345678"));
        assertTrue(Numbers.valido("123456"));
        assertFalse(Numbers.valido("1234567"));
        assertFalse(Numbers.valido("1191234567x"));
    }

    @Test
    void generatedNumbersAreFreshAndWellFormed() {
        Set<String> ocupados = new HashSet<>();
        // Each generated number is added to ocupados, so every later call must avoid it; 200
        // rounds test that freshness.
        for (int i = 0; i < 200; i++) {
            String n = Numbers.gerar(ocupados);
            assertTrue(Numbers.valido(n) && n.length() == Numbers.DIGITOS && n.charAt(2) == '9', n);
            assertTrue(ocupados.add(n));
        }
    }
}
