/*
 * Formats doubles as text, either into an exact column width or as a compact string with about six
 * significant digits, and parses numbers and number-with-unit strings. formatFixedWidth compares
 * how many significant digits the float and scientific layouts would show at the width and
 * delegates to formatFloat or formatSci. Both share getSciExp, chars, expandsWhenRounded and a
 * static cache of DecimalFormat patterns keyed by fraction digits. format(double) searches widths
 * 6 to 13 for the first that reaches NUM_DISPLAY_SIG_DIGS digits. parseUnitDouble builds on
 * parseDouble and the JScience Unit parser.
 */
package melvotra.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.units.UnitDouble;

public class Global {

    public static String s_engLenFormat = "ft;in;";
    /**
     * Target significant-digit count for format(double), which is also the smallest width it
     * tries.
     */
    public static final int NUM_DISPLAY_SIG_DIGS = 6;

    /**
     * Returns floor(log10 |n|), the power of ten of the leading digit, and 0 for zero. The cast
     * truncates toward zero, so negative logarithms need the decrement: 0.05 gives -1.30, cast to
     * -1, corrected to -2.
     */
    private static int getSciExp(double n) {
        if (n == 0) {
            return 0;
        }

        double sciExp;
        if (n < 0) {
            sciExp = Math.log10(-n);
        } else {
            sciExp = Math.log10(n);
        }
        int iSciExp = (int) sciExp;
        if (sciExp < iSciExp) {
            iSciExp--;
        }
        return iSciExp;
    }

    /**
     * Counts the characters in the integer part of n, including a minus sign, with a minimum of 1:
     * 123 gives 3, 0.5 gives 1 and -5 gives 2. It also sizes an exponent, so -3 needs 2
     * characters.
     */
    private static int chars(double n) {
        int chars = Math.max((int) Math.log10(Math.abs(n)) + 1, 1);
        if (n < 0) {
            return chars + 1;
        }
        return chars;
    }

    public static String formatFixedWidth(double n, int w) {
        return (isFloatPreferred(n, w)) ? formatFloat(n, w) : formatSci(n, w);
    }

    /**
     * Zero always takes float form. Positive values between 0.0001 and 100000 keep float on a tie
     * in significant digits; any other value needs float to show strictly more digits than
     * scientific.
     */
    private static boolean isFloatPreferred(double n, int w) {
        int digitsFloat = getSigDigitsFloat(n, w);
        int digitsSci = getSigDigitsSci(n, w);

        if (n == 0) {
            return true;
        }

        if (0.0001 < n && n < 100000) {
            if (digitsSci <= digitsFloat) {
                return true;
            } else {
                return false;
            }
        } else if (digitsSci < digitsFloat) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns one less than the number of significant digits the float layout can show at this
     * width, or 0 when the leading digit falls outside the exponents that fit. One character goes
     * to the decimal point and one more to a minus sign. Example: 123.456 at width 8 gives 7 digit
     * slots, leading exponent 2, last-digit exponent -4 and precision 4, with no carry, so the
     * result is 6.
     */
    private static int getSigDigitsFloat(double n, int width) {
        int availableDigits = width - 1;
        if (n < 0) {
            availableDigits--;
        }
        int maxExp = availableDigits - 2;
        int minExp = -availableDigits + 1;
        int expMsd = getSciExp(n);

        if (expMsd < minExp || maxExp < expMsd) {
            return 0;
        } else {
            int expLsd = Math.max(minExp, expMsd - (availableDigits - 1));
            int precision = availableDigits - Math.max(0, expMsd + 1);
            // Rounding can carry into a new leading digit (9.996 becomes 10.00), which shifts the
            // whole layout one place left and may push it past maxExp.
            if (expandsWhenRounded(n, precision)) {
                expMsd++;
                if (maxExp < expMsd) {
                    return 0;
                }
            }
            return expMsd - expLsd;
        }
    }

    /**
     * Returns the fraction digits available in scientific layout: the width minus the leading
     * digit, the E, the exponent characters, an optional minus sign and the decimal point. For
     * 123.456 at width 8 the exponent is 2, giving 8 - 3 - 1 = 4, as in 1.2346E2.
     */
    private static int getSigDigitsSci(double n, int width) {
        int sciExpPart = getSciExp(n);
        int digitsReq = 2 + chars(sciExpPart);
        if (n < 0) {
            digitsReq++;
        }
        return width - digitsReq - 1;
    }

    /**
     * Rounds n to precision decimal places and reports whether its power of ten grew. With
     * precision 2, 9.996 becomes 10.00 and the exponent rises from 0 to 1.
     */
    private static boolean expandsWhenRounded(double n, int precision) {
        double shift = Math.pow(10, precision);
        long rounded = Math.round(n * shift);
        if (getSciExp(n) < getSciExp(rounded / shift)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Right-aligns n in w characters and spends whatever the integer part leaves on fraction
     * digits. It then turns trailing fraction zeros into leading spaces, so the width stays w.
     * Example: 3.14159 at width 7 has 1 integer character and precision 5, giving 3.14159.
     */
    public static String formatFloat(double n, int w) {
        if (Double.isInfinite(n) || Double.isNaN(n)) {
            return pad(Double.toString(n), w);
        }

        // The comparison also matches positive zero; assigning 0.0 drops the sign of -0.0 so it
        // prints without a minus.
        if (n == -0.0) {
            n = 0.0;
        }

        int nchars = chars(n);
        int precision = Math.max(0, w - nchars - 1);
        // A rounding carry adds an integer digit, so one fraction digit is given up to keep the
        // width.
        if (expandsWhenRounded(n, precision)) {
            nchars++;
            precision--;
        }

        // When not even one fraction digit fits, the fixed text 0.0 is returned right-aligned.
        if (precision < 1) {
            return pad("0.0", w);
        }

        DecimalFormat format = getFloatFormat(precision);

        String formatted = format.format(n);
        String padded = pad(formatted, w);

        return convertTrailingZerosToLeadingSpaces(padded);
    }

    /**
     * Right-aligns str in width characters with leading spaces, or cuts it to its first width
     * characters when it is too long. On any exception it prints the stack trace and the arguments
     * to standard error and falls back to String.format with a width field.
     */
    private static String pad(String str, int width) {
        try {
            if (width <= str.length()) {
                return str.substring(0, width);
            }
            int numZeros = width - str.length();
            char[] buffer = new char[width];

            for (int m = 0; m < numZeros; m++) {
                buffer[m] = ' ';
            }

            for (int m = numZeros; m < width; m++) {
                buffer[m] = str.charAt(m - numZeros);
            }

            return new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error on: " + String.format("pad(%s, %d)", str, width));
            String fmt = "%" + width + "s";
            return String.format(fmt, str);
        }
    }
    /**
     * Shared DecimalFormat instances indexed by fraction-digit count and created on demand; slots
     * stay null until first requested.
     */
    private final static ArrayList<DecimalFormat> s_decFormats = new ArrayList<DecimalFormat>();

    /**
     * Grows the list with nulls up to the requested index, then builds and stores the pattern 0.
     * followed by precision zeros, so precision 3 gives 0.000 with exactly three fraction digits.
     */
    private static DecimalFormat getFloatFormat(int precision) {
        if (precision >= s_decFormats.size()) {
            for (int m = s_decFormats.size(); m <= precision; m++) {
                s_decFormats.add(null);
            }
        }

        DecimalFormat format = s_decFormats.get(precision);
        if (format == null) {
            char[] buffer = new char[2 + precision];
            buffer[0] = '0';
            buffer[1] = '.';

            for (int m = 2; m < precision + 2; m++) {
                buffer[m] = '0';
            }

            format = new DecimalFormat(new String(buffer));
            s_decFormats.set(precision, format);
            return format;
        } else {
            return format;
        }
    }

    /**
     * Scans back from the end while it sees 0, stopping at the first fraction digit so at least
     * one remains. It emits one space per zero and then the untouched head, so the length is kept:
     * 2.000 becomes two spaces plus 2.0. Strings without a decimal point are returned unchanged.
     */
    private static String convertTrailingZerosToLeadingSpaces(String str) {
        int decimalLocation = str.indexOf(".");
        if (decimalLocation != -1) {
            int len = str.length();
            StringBuilder result = new StringBuilder(len);
            for (int i = len - 1; decimalLocation + 1 < i; i--) {
                if (str.charAt(i) == '0') {
                    result.append(" ");
                } else {
                    break;
                }
            }

            int tailLen = len - result.length();
            for (int m = 0; m < tailLen; m++) {
                result.append(str.charAt(m));
            }

            return result.toString();
        } else {
            return str;
        }
    }

    /**
     * Writes n as a one-digit mantissa, E and a decimal exponent, with the mantissa's fraction
     * digits chosen so the whole takes w characters. Trailing mantissa zeros become leading
     * spaces. Example: 123.456 at width 8 has exponent 2 and 4 fraction digits, giving 1.2346E2.
     */
    public static String formatSci(double n, int w) {
        if (Double.isInfinite(n) || Double.isNaN(n)) {
            return pad(Double.toString(n), w);
        }

        if (n == -0.0) {
            n = 0.0;
        }

        int sciExpPart = getSciExp(n);
        int sciExpChars = chars(sciExpPart);
        int digitsReq = 2 + sciExpChars;
        if (n < 0) {
            digitsReq++;
        }

        double sciFloatPart = n / Math.pow(10, sciExpPart);
        int fractionDigits = w - digitsReq - 1;
        // If rounding the mantissa carries to 10 (9.99997 at 4 fraction digits, for instance), the
        // exponent is raised by one. The mantissa and digit budget are then recomputed, since the
        // exponent may now need another character.
        if (expandsWhenRounded(sciFloatPart, fractionDigits)) {
            sciExpPart++;
            sciExpChars = chars(sciExpPart);
            digitsReq = 2 + sciExpChars;
            if (n < 0) {
                digitsReq++;
            }

            sciFloatPart = n / Math.pow(10, sciExpPart);
            fractionDigits = w - digitsReq - 1;
        }

        // Dividing by a power of ten can give an infinite or NaN mantissa at the extremes of the
        // double range; that value is then printed as text.
        if (Double.isInfinite(sciFloatPart) || Double.isNaN(sciFloatPart)) {
            return pad(Double.toString(sciFloatPart), w);
        }

        DecimalFormat format = getFloatFormat(fractionDigits);
        String strFraction = format.format(sciFloatPart);

        strFraction = convertTrailingZerosToLeadingSpaces(strFraction);
        String str = strFraction + "E" + sciExpPart;
        return str;
    }

    /**
     * Returns a trimmed string with at least NUM_DISPLAY_SIG_DIGS significant digits by trying
     * widths 6 to 13 and taking the first that is wide enough. Scientific form is used for nonzero
     * magnitudes below 0.001 or from 10000 up. Example: 1234.5678 shows 5 digits at width 6 and 6
     * at width 7, so it prints 1234.57. If no width suffices, Double.toString is used.
     */
    public static String format(double n) {
        if (Double.isNaN(n) || Double.isInfinite(n)) {
            return Double.toString(n);
        }

        double abs = Math.abs(n);
        if (n != 0 && (!(abs >= .001) || !(abs < 10000))) {
            // use sci notation.
            for (int m = Global.NUM_DISPLAY_SIG_DIGS; m < 14; m++) {
                int sigDigs = getSigDigitsSci(n, m) + 1;
                if (sigDigs >= Global.NUM_DISPLAY_SIG_DIGS) {
                    return formatSci(n, m).trim();
                }
            }
        } else {
            // use float notation
            for (int m = Global.NUM_DISPLAY_SIG_DIGS; m < 14; m++) {
                int sigDigs = getSigDigitsFloat(n, m) + 1;
                if (sigDigs >= Global.NUM_DISPLAY_SIG_DIGS) {
                    return formatFloat(n, m).trim();
                }
            }
        }

        return Double.toString(n);
    }

    /**
     * Chooses a DecimalFormat pattern by magnitude. Zero gives 0.0, 100 to under 9999 gets one
     * decimal and 1 to under 100 gets two. Above 0.099 and under 1 it uses three decimals with no
     * leading zero (0.5 gives .500), and any other value goes to scientific form with a two-digit
     * exponent.
     */
    public static String formatGraph(double number) {
        DecimalFormat df = new DecimalFormat();

        if (Math.abs(number) == 0) {
            df.applyPattern("##0.0");
        } else if (Math.abs(number) < 9999 && Math.abs(number) >= 100) {
            df.applyPattern("###0.0");
        } else if (Math.abs(number) < 100 && Math.abs(number) >= 1) {
            df.applyPattern("#0.00");
        } else if (Math.abs(number) < 1 && Math.abs(number) > 0.099) {
            df.applyPattern("#.000");
        } else {
            df.applyPattern("0.0##E00");
        }

        return df.format(number);
    }

    /**
     * Parses with the default locale's NumberFormat after upper-casing, which lets a lowercase e
     * act as the exponent marker. A leading + is dropped unless it is the whole text. The text
     * must be consumed completely, so 12abc fails; the error carries the index where parsing
     * stopped, and the message shows the original text.
     */
    public static double parseDouble(String origText) throws ParseException {
        NumberFormat nf = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        String text = origText.toUpperCase();
        if (text.startsWith("+") && text.length() > 1) {
            text = text.substring(1);
        }
        // Make sure to strip the + from "5E+4"
        int badExp = text.indexOf("E+");
        // badExp > 0 leaves an E+ at the very start untouched; elsewhere the two characters are
        // replaced by a single E.
        if (badExp > 0 && text.length() > badExp + 1) {
            text = text.substring(0, badExp) + "E" + text.substring(badExp + 2, text.length());
        }

        Number num = nf.parse(text.toUpperCase(), pos);
        if (num != null && pos.getIndex() == text.length()) {
            return num.doubleValue();
        } else {
            String msg = String.format(Intl.__("Unparseable number: %s"), origText);
            throw new ParseException(msg, pos.getIndex());
        }
    }

    public static UnitDouble parseUnitDouble(String value) throws ParseException {
        return parseUnitDouble(value, null);
    }

    /**
     * Splits on spaces. No tokens gives null, and one token is a bare number in defUnit, or in
     * Unit.ONE when none is given. Otherwise the first token is the number and the second the unit
     * name, and further tokens are ignored. A unit that UnitDouble.areCompatible rejects against
     * defUnit raises ParseException.
     */
    public static UnitDouble parseUnitDouble(String value, Unit defUnit) throws ParseException {
        StringTokenizer tok = new StringTokenizer(value, " ");

        int numToks = tok.countTokens();

        if (numToks == 0) {
            return null;
        }

        if (numToks == 1) {
            if (defUnit == null) {
                defUnit = Unit.ONE;
            }
            return new UnitDouble(Global.parseDouble(tok.nextToken()), defUnit);
        }

        double val = Global.parseDouble(tok.nextToken());
        String unitName = tok.nextToken();

        try {
            Unit u = Unit.valueOf(unitName);
            if (defUnit != null && !UnitDouble.areCompatible(u, defUnit)) {
                String msg = String.format(Intl.__("Incompatible unit: %s"), unitName);
                throw new ParseException(msg, 0);
            }
            return new UnitDouble(val, u);
        } catch (ParseException e) {
            throw e;
        } catch (Throwable e) {
            String txt = String.format(Intl.__("Unrecognized unit: %s"), unitName);
            throw new ParseException(txt, 0);
        }
    }
    /**
     * Display symbols for feet and inches, the prime and double-prime marks, filled once when the
     * class loads.
     */
    private static Map<Unit, String> s_unitDisplays = new HashMap<Unit, String>();

    static {
        s_unitDisplays.put(NonSI.FOOT, "'");
        s_unitDisplays.put(NonSI.INCH, "\"");
    }

    public static String format(UnitDouble val) {
        return format(val.getValueNoUnit(), val.getUnit());
    }

    /**
     * Formats the number as format(double) does and appends the unit's own string form after one
     * space.
     */
    public static String format(double val, Unit unit) {
        return format(val) + " " + unit;
    }
}
