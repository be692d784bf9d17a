package com.talvidor.crmv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvidor.crmv.helper.PatternMatchHelper;
import org.junit.Test;

/** The phone rule that the record, form and audit screens check before dialling. */
public class PatternMatchHelperTest {
    @Test
    public void phoneNumbersAreMobileOrFixedLine() {
        PatternMatchHelper p = PatternMatchHelper.INSTANCE;
        assertTrue(p.matchPhoneNumber("13812345678"));
        assertTrue(p.matchPhoneNumber("010-12345678"));
        assertFalse(p.matchPhoneNumber("12345"));
        assertFalse(p.matchPhoneNumber("23812345678"));
    }
}
