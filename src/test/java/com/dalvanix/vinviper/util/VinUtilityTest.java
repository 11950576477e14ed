/*
 * Checks that VinUtility.validate accepts two valid VINs and that each broken rule gives an
 * InvalidVinException whose message names that rule.
 */
package com.dalvanix.vinviper.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class VinUtilityTest
{
    @Test
    public void validatesEachRule() throws InvalidVinException
    {
        // Weighted sum 311, and 311 mod 11 is 3, matching the 3 in position 9.
        VinUtility.validate("1HGCM82633A004352");
        // Weighted sum 351, and 351 mod 11 is 10, so the check digit must be X.
        VinUtility.validate("1M8GDM9AXKP042788");

        // Position 9 changed to 4 carries weight 0, so the sum stays 311 and the expected digit
        // stays 3.
        assertInvalid("1HGCM82643A004352", "check digit");
        assertInvalid("1HGCM82633A00435", "17 characters");
        assertInvalid(null, "17 characters");
        assertInvalid("1HGCM82633AO04352", "'O'");
        assertInvalid("1HGCM82633A.04352", "'.'");
    }

    private static void assertInvalid(final String vin, final String rule)
    {
        try
        {
            VinUtility.validate(vin);
            fail("valid: " + vin);
        }
        catch (InvalidVinException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(rule));
        }
    }
}
