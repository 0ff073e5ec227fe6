/*
 * Turns a double into decimal digit strings held in three buffers (integer digits, fraction
 * digits, exponent digits) plus two sign flags. append then writes them out as text.
 * doubleToDigits must run before append, because append only reads the fields it fills. The value
 * becomes a whole-number digit string. That string is then laid out in plain notation by moving
 * digits into the fraction, or in scientific notation by moving them into the exponent.
 * approximateFraction separately finds an integer part, numerator and denominator for showing the
 * value as a fraction.
 */
package app.binary;

import util.MathUtil;

public class DoubleFormatter
{

    public DoubleFormatter()
    {
        mantissa = new CharBuffer();
        fraction = new CharBuffer();
        exponentDigits = new CharBuffer();
    }

    public void append(CharBuffer out, CharValue decimal)
    {
        if (negative)
            out.append('-');
        // An empty mantissa, left by the zero rounding in doubleToDigits, prints as 0.
        if (mantissa.m_nLength == 0)
            out.append('0');
        else
            out.append(mantissa);
        if (fraction.m_nLength != 0)
        {
            out.append(decimal);
            out.append(fraction);
        }
        if (exponentDigits.m_nLength != 0)
        {
            out.append('E');
            out.append(expNegative ? '-' : '+');
            // One-digit exponents get a leading zero, so exponent 5 prints as E+05 and 123 prints
            // as E+123.
            if (exponentDigits.m_nLength == 1)
                out.append('0');
            out.append(exponentDigits);
        }
    }

    public void appendDoubleToBuf(double value, CharBuffer out, CharValue decimal)
    {
        // Uses 15 digits and trims trailing fraction zeros. Scientific notation starts once the
        // decimal exponent reaches 21 or falls to -20.
        doubleToDigits(value, 15, 21, true, 0);
        append(out, decimal);
    }

    public void doubleToDigits(double value, int sigDigits, int decimalDigits, boolean trimZeros, int maxDigits)
    {
        exponent = 0;
        expNegative = false;
        mantissa.clear();
        fraction.clear();
        exponentDigits.clear();
        // A negative decimalDigits selects fixed decimals, where the mantissa holds value times
        // 10^sigDigits and exponent becomes -sigDigits. Zero forces scientific notation, and a
        // positive value sets the threshold for switching to it.
        boolean fixedDecimals = decimalDigits < 0;
        // Comparing with -0 leaves negative zero unflagged, so it prints without a sign.
        negative = value < -0D;
        if (negative)
            value = -value;
        if (value <= 0.0D) // non-positive
        {
            // leave the mantissa empty; the length switch below handles zero
        } else
        {
            if (value >= (1.0D / 0.0D)) // clamp infinity to the largest finite double
                value = 1.7976931348623157E+308D;

            double factor;
            if (fixedDecimals && (factor = MathUtil.pow10(value, sigDigits)) < 1E+015D) // easy case, no normalization involved
                exponent = -sigDigits;
            else
            {

                if (fixedDecimals)
                    sigDigits = 15;     // fall back to 15 significant digits
                int decimalExp = sigDigits - MathUtil.firstDigit(value);
                exponent -= decimalExp;
                if (decimalExp > 308) //normalize ridiculously small numbers
                {
                    value = MathUtil.pow10(value, decimalExp - 308);
                    decimalExp = 308;
                }
                factor = MathUtil.pow10(value, decimalExp);
            }
            // scale to 15 significant digits and round
            int decimalAdj = 14 - (int)MathUtil.log10(factor);
            double rounder = MathUtil.pow10(factor, decimalAdj) + 0.5D;
            mantissa.append((long)(MathUtil.pow10((long)rounder, -decimalAdj) + 0.5D));
        }
        switch (mantissa.m_nLength)
        {

            case 0: // 0 or positive too small
                negative = false;   // round -0 to plain 0
                if (!fixedDecimals)
                    mantissa.append('0');
                break;

            case 1: // positive one-digit
                if (fixedDecimals && mantissa.m_chars[0] == '0')
                { // round small numbers below half of unit to 0
                    negative = false;
                    mantissa.m_nLength = 0;
                }
                break;

            default: // > 1 : multi-digit positive:
                break;  // print to required precision
        }

        boolean scientific = decimalDigits == 0;

        // switch to scientific notation when the decimal exponent exceeds the requested precision
        if (!scientific && decimalDigits > 0)
        {
            // decimalExp is the power of ten of the leading digit. For mantissa "12345" with
            // exponent -2 (123.45), it is 5 - 2 - 1 = 2.
            int decimalExp = mantissa.m_nLength + exponent - 1;
            // With decimalDigits 21, this goes scientific for exponents of 21 and above or -20 and
            // below.
            scientific = decimalExp >= decimalDigits || decimalExp <= -(decimalDigits - 1);
        }
        if (scientific)
        {
            // move trailing zeros of the mantissa into the exponent
            while (mantissa.m_nLength > 1 && mantissa.m_chars[mantissa.m_nLength - 1] == '0')
            {
                mantissa.m_nLength--;
                exponent++;
            }
            // maxDigits sets how many digits stay before the point, at least one. Example: "12345"
            // with exponent 0 and one integer digit makes the exponent 4 and moves "2345" into the
            // fraction, giving 1.2345E+04.
            int intPartSize = maxDigits < 1 ? 1 : maxDigits;
            if (mantissa.m_nLength > intPartSize)   // move digits past the integer part into the fraction
            {
                exponent += mantissa.m_nLength - intPartSize;
                fraction.cut(mantissa, intPartSize, 0, mantissa.m_nLength - intPartSize);
            }
            // The sign goes into expNegative, and exponentDigits holds only the magnitude.
            if (expNegative = exponent < 0)
                exponent = -exponent;
            exponentDigits.append(exponent);
            if (fraction.m_nLength > sigDigits)
                fraction.m_nLength = sigDigits;
        } else
        {
            if (exponent > 0)         // append zeroes
                mantissa.repeatChar('0', exponent);
            else
            if (exponent < 0)      // move the fraction point behind -exponent places away, pad with zeros as necessary
            {
                // Example: mantissa "5" with exponent -3 moves the one digit into the fraction and
                // pads two zeros in front. The result is 0.005, with the mantissa left empty and
                // printed as 0.
                int frSize = -exponent;
                if (frSize > mantissa.m_nLength)
                    frSize = mantissa.m_nLength;
                fraction.cut(mantissa, mantissa.m_nLength - frSize, 0, frSize);
                if (frSize < -exponent)     // pad fraction with zeros if there are too few first digits in mantissa
                    fraction.repeatChar('0', 0, -exponent - frSize);
            }
            // Plain notation keeps no exponent, so exponentDigits stays empty and append writes
            // none.
            exponent = 0;
        }
        if (trimZeros)
            while (fraction.m_nLength > 0 && fraction.m_chars[fraction.m_nLength - 1] == '0')
                fraction.m_nLength--;
    }

    /**
     * A nonzero mixed splits off the integer part. A nonzero fixedDenom fixes the denominator;
     * otherwise denominators below denomEnd are searched.
     */
    void approximateFraction(double v, int mixed, int denomDigits, int fixedDenom)
    {
        boolean fixedDenominator = fixedDenom != 0;
        integerPart = 0.0D;
        denominator = fixedDenominator ? fixedDenom : 1.0D;
        if (negative = v < 0.0D)
            v = -v;
        double denomEnd = fixedDenominator ? denominator + 1.0D : MathUtil.pow10(denomDigits);
        // This equals 1/(denomEnd - 1). Half of it is added before flooring, so a value just under
        // a whole number rounds up to it: with denomEnd 100, 2.999 becomes 3 with no remainder.
        double minimum = 1.0D - ((denomEnd - 2D) / (denomEnd - 1D));
        double intpart = MathUtil.floor(v + minimum / 2D);
        if (v < intpart)
            v = intpart;
        double remainder = v - intpart;
        if (mixed != 0)
        {
            v = remainder;
            integerPart = intpart;
        }
        if (fixedDenominator)
        {
            numerator = MathUtil.floor(denominator * v + 0.5D);
        } else
        {
            if (remainder != 0.0D)
            {
                double error = (1.0D / 0.0D);
                // The search starts one below the denominator nearest 1/remainder. For remainder
                // 0.25 and denomEnd 10, it tries 3 (1/3, error about 0.083), then 4 (1/4, error
                // 0), and stops.
                double den = MathUtil.floor(1.0D / remainder) - 1.0D;
                if (den < 1.0D)
                    den = 1.0D;
                for (; den < denomEnd; den++)
                {
                    double num = MathUtil.floor(remainder * den + 0.5D);
                    if (Math.abs(num / den - remainder) < error)
                    {
                        denominator = den;
                        error = Math.abs(num / den - remainder);
                        if (error < 1.0E-014D)  // stop once the error is within rounding noise
                            break;
                    }
                }

            }
            // Without mixed, v still holds the whole value, so 2.25 with denominator 4 gives
            // numerator 9.
            numerator = MathUtil.floor(v * denominator + 0.5D);
        }
        // A zero numerator is shown over 1.
        if (numerator == 0.0D)
            denominator = 1.0D;
    }

    CharBuffer mantissa;
    CharBuffer fraction;
    boolean negative;
    boolean expNegative;
    int exponent;
    CharBuffer exponentDigits;
    double integerPart;
    double numerator;
    double denominator;
}
