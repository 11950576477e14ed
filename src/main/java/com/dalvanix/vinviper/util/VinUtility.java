package com.dalvanix.vinviper.util;

/**
 * Checks a VIN against the standard rules: 17 characters, digits and the capital letters other
 * than I, O and Q, and the check digit in position 9.
 */
public class VinUtility
{
    /** A character's value is its index here modulo 10; a dot stands for a letter no VIN holds. */
    private static final String VALUES = "0123456789.ABCDEFGH..JKLMN.P.R..STUVWXYZ";

    private static final int[] WEIGHTS = { 8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2 };

    /**
     * Returns when the VIN is valid, and throws InvalidVinException naming the rule it breaks
     * otherwise.
     */
    public static void validate(final String vin) throws InvalidVinException
    {
        if (vin == null || vin.length() != 17)
        {
            throw new InvalidVinException("A VIN has 17 characters: " + vin);
        }

        int sum = 0;
        for (int i = 0; i < vin.length(); i++)
        {
            final char c = vin.charAt(i);
            final int index = c == '.' ? -1 : VALUES.indexOf(c);
            if (index < 0)
            {
                throw new InvalidVinException("A VIN holds no '" + c + "': " + vin);
            }
            sum += (index % 10) * WEIGHTS[i];
        }

        final int remainder = sum % 11;
        final char checkDigit = remainder == 10 ? 'X' : (char) ('0' + remainder);
        if (vin.charAt(8) != checkDigit)
        {
            throw new InvalidVinException("The check digit should be " + checkDigit + ": " + vin);
        }
    }
}
