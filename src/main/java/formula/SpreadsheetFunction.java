/*
 * Evaluates a group of spreadsheet formula functions; each instance pairs a function id with an
 * opcode that picks a branch in one of two evaluate overloads. The overload without an argument
 * count mostly works on the value at one stack slot, or pulls its arguments from the evaluator.
 * The counted overload finds the first argument from the evaluator's top position and handles
 * optional arguments. Most branches overwrite the first argument's ResultValue with the result or
 * a numeric error code. Aggregation by function number resets running statistics held on the
 * FormulaEvaluator, passes each value to accumulate (directly or through collectArea) and finishes
 * in computeResult; name lookups map text to switch cases through static tables whose order
 * matters.
 */
package formula;

import app.binary.CalcDate;
import app.binary.CellMatrix;
import app.binary.CellValue;
import app.binary.CharBuffer;
import app.binary.FormatHandlerBase;
import app.binary.WeightTable;
import pivot.PivotTable2;
import sheet.Book;
import sheet.CellColumn;
import sheet.CellRange2;
import sheet.CellStyle;
import sheet.FormattedCell;
import sheet.SheetRefs;
import sheet.Worksheet;

/**
 * Function implementation whose behaviour is chosen by the opcode field; the function id goes to
 * the AddinFunction base and the flags are set on each instance after construction.
 */
class SpreadsheetFunction extends AddinFunction {
    /**
     * Branch selector for both evaluate overloads. The same value means a different function in
     * each overload: 6 is the date difference in the fixed-argument overload but the plain text
     * search in the counted one.
     */
    byte opcode;

    // Attribute names understood by the cell information function, in lookup order
    private static final CharBuffer[] keywords = {new CharBuffer("across"), new CharBuffer("address"), new CharBuffer("backgroundcolor"),
            new CharBuffer("bold"), new CharBuffer("bottomborder"), new CharBuffer("bottombordercolor"), new CharBuffer("col"),
            new CharBuffer("color"), new CharBuffer("contents"), new CharBuffer("coord"), new CharBuffer("datatype"), new CharBuffer("filedate"),
            new CharBuffer("filename"), new CharBuffer("fontface"), new CharBuffer("fontsize"), new CharBuffer("format"),
            new CharBuffer("formulatype"), new CharBuffer("halign"), new CharBuffer("height"), new CharBuffer("italic"),
            new CharBuffer("leftborder"), new CharBuffer("leftbordercolor"), new CharBuffer("orientation"), new CharBuffer("parentheses"),
            new CharBuffer("pattern"), new CharBuffer("patterncolor"), new CharBuffer("prefix"), new CharBuffer("protect"),
            new CharBuffer("rightborder"), new CharBuffer("rightbordercolor"), new CharBuffer("rotation"), new CharBuffer("row"),
            new CharBuffer("sheet"), new CharBuffer("sheetname"), new CharBuffer("textcolor"), new CharBuffer("topborder"),
            new CharBuffer("topbordercolor"), new CharBuffer("type"), new CharBuffer("underLine"), new CharBuffer("valign"),
            new CharBuffer("width"), new CharBuffer("wrap")};
    // Info types understood by the environment information function, in lookup order
    private static final CharBuffer[] infoTypes = {new CharBuffer("author"), new CharBuffer("creation-date"), new CharBuffer("editing-time"),
            new CharBuffer("dbreturncode"), new CharBuffer("dbdrivermessage"), new CharBuffer("dbrecordcount"), new CharBuffer("directory"),
            new CharBuffer("last-revision-by"), new CharBuffer("last-revision-date"), new CharBuffer("macro-step"),
            new CharBuffer("macro-trace"), new CharBuffer("memavail"), new CharBuffer("memused"), new CharBuffer("mode"),
            new CharBuffer("numfile"), new CharBuffer("origin"), new CharBuffer("osreturncode"), new CharBuffer("osversion"),
            new CharBuffer("recalc"), new CharBuffer("release"), new CharBuffer("setup-user-name"), new CharBuffer("screen-height"),
            new CharBuffer("screen-width"), new CharBuffer("selection"), new CharBuffer("selection-part"), new CharBuffer("selection-type"),
            new CharBuffer("system"), new CharBuffer("totmem"), new CharBuffer("windir"), new CharBuffer("worksheet-number"),
            new CharBuffer("worksheet-size")};
    // Units for the date difference
    private static final CharBuffer[] dateUnits = {new CharBuffer("Y"), new CharBuffer("M"), new CharBuffer("D"),
            new CharBuffer("MD"), new CharBuffer("YM"), new CharBuffer("YD")};
    // Label prefix for each horizontal alignment
    private static final String[] alignmentPrefixes = {"'", "'", "^", "\"", "\\", "'", "^"};
    // Values of the roman digits I, V, X, L, C, D, M
    private static final short[] romanValues = {1, 5, 10, 50, 100, 500, 1000};
    // Per roman form: first value of each range written with a subtractive pair (0 ends the list)
    private static final short[][] romanRangeStarts = {{4, 9, 40, 90, 400, 900, 0}, {45, 95, 450, 950, 0},
            {49, 99, 490, 990, 0}, {495, 995, 0}, {499, 999, 0}};
    // Per roman form: last value of each of those ranges
    private static final short[][] romanRangeEnds = {{4, 9, 49, 99, 499, 999}, {49, 99, 499, 999}, {49, 99, 499, 999},
            {499, 999}, {499, 999}};
    // Per roman form: the subtractive pair written for each of those ranges
    private static final String[][] romanPairs = {{"IV", "IX", "XL", "XC", "CD", "CM"}, {"VL", "VC", "LD", "LM"},
            {"IL", "IC", "XD", "XM"}, {"VD", "VM"}, {"ID", "IM"}};

    // Registers the functions evaluated by this class.
    SpreadsheetFunction() {
        // Several ids share one opcode, such as 337 and 344 both using 0, and differ only in which
        // evaluate overload runs for them. The local reference is overwritten by each following
        // entry, so this constructor itself keeps none of the instances.
        SpreadsheetFunction function = new SpreadsheetFunction((short)337, (byte)0);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)342, (byte)1);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)343, (byte)2);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)75, (byte)3);
        function.flags = 4128;
        // Only ids 358 and 359, with opcodes 10 and 2, get flags 4144 plus extraFlags 16; every
        // other entry gets flags 4128 and no extraFlags assignment.
        function = new SpreadsheetFunction((short)358, (byte)10);
        function.flags = 4144;
        function.extraFlags = 16;
        function = new SpreadsheetFunction((short)125, (byte)5);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)347, (byte)4);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)244, (byte)5);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)344, (byte)0);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)354, (byte)1);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)359, (byte)2);
        function.flags = 4144;
        function.extraFlags = 16;
        function = new SpreadsheetFunction((short)228, (byte)3);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)267, (byte)4);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)351, (byte)6);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)205, (byte)6);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)206, (byte)7);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)207, (byte)7);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)208, (byte)8);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)209, (byte)9);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)210, (byte)8);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)211, (byte)9);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)214, (byte)10);
        function.flags = 4128;
        function = new SpreadsheetFunction((short)215, (byte)11);
        function.flags = 4128;
    }

    /**
     * Passes the id to the base constructor and stores the opcode; flags and extraFlags are left
     * to the caller to assign, as the registering constructor does.
     */
    SpreadsheetFunction(short functionId, byte opcode) {
        super(functionId);
        this.opcode = opcode;
    }

    /**
     * Fixed-argument evaluation. Most branches read stack[index] and overwrite it; opcodes 7 and 8
     * take their arguments from the evaluator and leave the result in the first of them. Any
     * opcode without a branch reaches the default and changes nothing.
     */
    public void evaluate(FormulaEvaluator context, ResultValue[] stack, int index) {
        switch (this.opcode) {
            case 0:
                // The computation is handed to the evaluator as a whole; stack and index are not
                // used by this branch.
                context.power();
                break;
            case 1: {
                ResultValue result = stack[index];
                // The conversion is done in place and only when checkNumber succeeds; otherwise
                // the entry stays as checkNumber left it. For example, 180 becomes about 3.14159.
                if (result.checkNumber(context)) {
                    result.m_nNumber = toRadians(result.m_nNumber);
                }
                break;
            }
            case 2: {
                ResultValue result = stack[index];
                // Same in-place pattern as the previous branch, in the other direction: about
                // 3.14159 becomes 180.
                if (result.checkNumber(context)) {
                    result.m_nNumber = toDegrees(result.m_nNumber);
                }
                break;
            }
            case 3: {
                ResultValue result = stack[index];
                // getRegion fills the evaluator's shared tempRegion. A region with at least one
                // area yields its area count, for example 3 for a union of three ranges, and a
                // region with none gives error 1. A value that is not a region gets error 3,
                // unless it already holds an error, which is kept.
                if (result.getRegion(context.tempRegion)) {
                    if (context.tempRegion.getAreaCount() > 0) {
                        result.setValue(context.tempRegion.getAreaCount());
                    } else {
                        result.setError((short)1);
                    }
                } else if (!result.isError()) {
                    result.setError((short)3);
                }
                break;
            }
            case 4: {
                ResultValue result = stack[index];
                if (result.checkRange()) {
                    // The dimensions are read before the count call because the count is
                    // afterwards read from this same entry. A 3 by 4 range in which the count
                    // function counts 5 cells gives 12 - 5 = 7. If the call leaves a non-number,
                    // such as an error, that value stands.
                    double cellCount = result.getColCount() * result.getRowCount();
                    context.callFunction(context.m_calcEngine.countFunction, 1, index, true);
                    if (result.isNumber()) {
                        result.m_nNumber = cellCount - result.m_nNumber;
                    }
                }
                break;
            }
            case 5: {
                ResultValue result = stack[index];
                if (result.checkText(context)) {
                    CharBuffer infoType = result.m_text;

                    int typeIndex;
                    // Case-insensitive linear search through infoTypes; the position found is the
                    // case label below, so the table order and the switch must agree. The bound 31
                    // is the table length. An unknown name therefore ends at 31 and gives error 3,
                    // while a known name without its own branch, such as author or origin, gives
                    // error 7.
                    for(typeIndex = 0; typeIndex < 31 && !infoTypes[typeIndex].equalsIgnoreCase(infoType); ++typeIndex) {
                        ;
                    }

                    switch (typeIndex) {
                        case 6:
                            // directory, osversion and system read Java system properties through
                            // loadSystemProperty, which turns any failure into error 10.
                            loadSystemProperty(result, "user.dir");
                            break;
                        case 9:
                        case 10:
                            result.setValueWithoutException("No");
                            break;
                        case 11:
                            // memavail, memused and totmem report JVM heap figures from Runtime in
                            // bytes; memused is totalMemory minus freeMemory, so 64 MB total with
                            // 40 MB free reports 24 MB.
                            result.setValue(Runtime.getRuntime().freeMemory());
                            break;
                        case 12:
                            result.setValue(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
                            break;
                        case 13:
                            // mode always reports 1 and osreturncode always reports 0; macro-step
                            // and macro-trace above always report the text No.
                            result.setValue(1.0D);
                            break;
                        case 16:
                            result.setValue(0.0D);
                            break;
                        case 17:
                            loadSystemProperty(result, "os.version");
                            break;
                        case 18:
                            // recalc reflects the book's isAutoRecalc flag at the moment of
                            // evaluation, as one of two fixed words.
                            result.setValueWithoutException(context.m_book.isAutoRecalc() ? "Automatic" : "Manual");
                            break;
                        case 19:
                            result.setValueWithoutException("1.3.0");
                            break;
                        case 26:
                            loadSystemProperty(result, "os.name");
                            break;
                        case 27:
                            result.setValue(Runtime.getRuntime().totalMemory());
                            break;
                        case 29:
                            // worksheet-number needs a current sheet on the evaluator; without one
                            // the result is error 1.
                            Worksheet sheet = context.getSheet();
                            if (sheet != null) {
                                result.setValue(sheet.getSheetNumber());
                            } else {
                                result.setError((short)1);
                            }
                            break;
                        case 31:
                            result.setError((short)3);
                            break;
                        default:
                            result.setError((short)7);
                    }
                } else {
                    // A type argument that fails checkText is replaced by error 3, whatever error
                    // checkText left.
                    result.setError((short)3);
                }
                break;
            }
            case 6:
                // The numeric check covers the two serial numbers, and the third argument must be
                // text; any failure goes to failArgs(3). Serials are truncated to int, so a time
                // fraction such as 0.75 is dropped before the dates are built.
                if (context.checkNumberArgs(index) && stack[index + 2].checkText(context)) {
                    ResultValue result = stack[index];
                    int startSerial = (int)result.m_nNumber;
                    int endSerial = (int)stack[index + 1].m_nNumber;
                    CharBuffer unit = stack[index + 2].m_text;
                    // The evaluator's two scratch dates are reused, so no dates are allocated
                    // here. Both serials must convert and the end must not come before the start;
                    // otherwise the result is error 6.
                    CalcDate start = context.tempDate1;
                    CalcDate end = context.tempDate2;
                    if (start.numberToDate(startSerial, 0) && end.numberToDate(endSerial, 0) && endSerial >= startSerial) {
                        int unitIndex;
                        // Case-insensitive unit lookup in dateUnits; an unknown unit ends at 6,
                        // which is the last switch case and gives error 6.
                        for(unitIndex = 0; unitIndex < 6 && !dateUnits[unitIndex].equalsIgnoreCase(unit); ++unitIndex) {
                            ;
                        }

                        switch (unitIndex) {
                            case 0:
                                // Whole years, less one when the end month and day fall before the
                                // start month and day. Start month 5 day 15 and end month 5 day 14
                                // three years later give 3 - 1 = 2.
                                result.setValue(end.m_nYear - start.m_nYear - (end.m_nMonth >= start.m_nMonth && (end.m_nMonth != start.m_nMonth || end.m_nDay >= start.m_nDay) ? 0 : 1));
                                break;
                            case 1:
                                // Whole months: the year gap times 12 plus the month gap, less one
                                // if the end day is earlier. Start month 1 day 31 and end month 3
                                // day 1 of the same year give 0 + 2 - 1 = 1.
                                result.setValue(12 * (end.m_nYear - start.m_nYear) + (end.m_nMonth - start.m_nMonth) - (end.m_nDay >= start.m_nDay ? 0 : 1));
                                break;
                            case 2:
                                // Plain day count, taken from the truncated serials rather than
                                // the date fields.
                                result.setValue(endSerial - startSerial);
                                break;
                            case 3:
                                // Day gap ignoring months and years. When the end day is earlier,
                                // the length of the month before the end month is borrowed, with
                                // January wrapping to December. Start day 20 and end day 5 in an
                                // April give 5 + 31 - 20 = 16.
                                int startDay = start.m_nDay;
                                int endDay = end.m_nDay;
                                if (endDay >= startDay) {
                                    result.setValue(endDay - startDay);
                                } else {
                                    int prevMonth = end.m_nMonth - 1;
                                    if (prevMonth == 0) {
                                        prevMonth = 12;
                                    }

                                    result.setValue(endDay + CalcDate.getDaysInMonth(prevMonth, end.m_nYear) - startDay);
                                }
                                break;
                            case 4:
                                // Month gap ignoring years: a month difference that is not
                                // positive gets 12 added, one is taken off when the end day is
                                // earlier, and a full 12 folds to 0. Start month 11 day 10 and end
                                // month 2 day 5 give 2 - 11 + 12 - 1 = 2; the same month with a
                                // later end day gives 12, reported as 0.
                                int months = end.m_nMonth - start.m_nMonth + (end.m_nMonth > start.m_nMonth ? 0 : 12) - (end.m_nDay >= start.m_nDay ? 0 : 1);
                                if (months == 12) {
                                    months = 0;
                                }

                                result.setValue(months);
                                break;
                            case 5:
                                // Day gap ignoring years, from day-of-year numbers. In the
                                // non-wrapping case, if only the start year is a leap year the
                                // start's day-of-year drops by one, and if only the end year is
                                // the end's does; both need an end month after February. Otherwise
                                // the gap wraps through the start year's length: day 300 to day 10
                                // with a non-leap start year gives 10 + 365 - 300 = 75.
                                int startDayOfYear = start.getDayOfYear();
                                int endDayOfYear = end.getDayOfYear();
                                if (endDayOfYear >= startDayOfYear) {
                                    if (CalcDate.isLeapYear(start.m_nYear) && !CalcDate.isLeapYear(end.m_nYear) && end.m_nMonth > 2) {
                                        --startDayOfYear;
                                    }

                                    if (!CalcDate.isLeapYear(start.m_nYear) && CalcDate.isLeapYear(end.m_nYear) && end.m_nMonth >= 3) {
                                        --endDayOfYear;
                                    }

                                    result.setValue(endDayOfYear - startDayOfYear);
                                } else {
                                    int daysInYear = 365;
                                    if (CalcDate.isLeapYear(start.m_nYear)) {
                                        daysInYear = 366;
                                    }

                                    result.setValue(endDayOfYear + daysInYear - startDayOfYear);
                                }
                                break;
                            case 6:
                                // Reached only for an unknown unit, since the lookup stops at 6.
                                result.setError((short)6);
                        }
                    } else {
                        result.setError((short)6);
                    }
                } else {
                    context.failArgs(3);
                }
                break;
            case 7: {
                // The four arguments are read from the last one backwards through the evaluator,
                // so target is the first argument and is where the result is left.
                ResultValue replacement = context.getCurVal();
                ResultValue charCount = context.getPreDecVal();
                ResultValue startPos = context.getPreDecVal();
                ResultValue target = context.getPreDecVal();
                if (target.checkText(context) && startPos.checkWord(context) && charCount.checkWord(context) && replacement.checkText(context)) {
                    int start = (int)startPos.m_nNumber;
                    int count = (int)charCount.m_nNumber;
                    // The start position is 1-based, so 1 maps to offset 0 and 0 is rejected with
                    // error 3. The character count goes to CharBuffer.replace unchanged, and
                    // target's text is rewritten in place.
                    if (start == 0) {
                        target.setError((short)3);
                        break;
                    }

                    target.m_text.replace(start - 1, count, replacement.m_text);
                    break;
                }

                // Any of the four checks failing sends the whole call to failArgs with the
                // argument count 4.
                context.failArgs(4);
                break;
            }
            case 8: {
                ResultValue count = context.getCurVal();
                ResultValue startPos = context.getPreDecVal();
                ResultValue target = context.getPreDecVal();
                if (target.checkText(context) && startPos.checkWord(context) && count.checkWord(context)) {
                    // The 1-based start becomes an offset, so a start of 3 reads from offset 2; a
                    // start below 1 gives error 3. mid cuts target's own text in place, which
                    // leaves the result there.
                    int start = (int)startPos.m_nNumber - 1;
                    int length = (int)count.m_nNumber;
                    if (start >= 0) {
                        target.m_text.mid(start, length);
                        break;
                    }

                    target.setError((short)3);
                    break;
                }

                context.failArgs(3);
                break;
            }
            case 9: {
                ResultValue text;
                // getText returns null for an unusable argument, and this branch then does nothing
                // more; otherwise the entry's text is replaced by its length as a number.
                if ((text = context.getText()) != null) {
                    text.setValue(text.m_text.getLength());
                }
                break;
            }
            case 10: {
                ResultValue text = context.getText();
                if (text == null) {
                    break;
                }

                CharBuffer converted = new CharBuffer();
                // The text is run through a FormatHandlerBase in mode 1 and copied one character
                // at a time until getNextChar returns 0, so a character 0 in the output ends the
                // copy. The reader is cleared only after the entry has taken the new buffer.
                FormatHandlerBase formatReader = new FormatHandlerBase(text.getText(), (short)1);

                char c;
                while((c = formatReader.getNextChar()) != 0) {
                    converted.append(c);
                }

                text.setValue(converted);
                formatReader.clear();
                break;
            }
            case 11: {
                ResultValue text = context.getText();
                if (text == null) {
                    break;
                }

                CharBuffer converted = new CharBuffer();
                // Same conversion loop as the previous branch, differing only in passing mode 2 to
                // FormatHandlerBase.
                FormatHandlerBase formatReader = new FormatHandlerBase(text.getText(), (short)2);

                char c;
                while((c = formatReader.getNextChar()) != 0) {
                    converted.append(c);
                }

                text.setValue(converted);
                formatReader.clear();
                break;
            }
            default:
                break;
        }


    }

    /**
     * Variable-argument evaluation with numArgs values on the stack; opcodes 6 to 9 locate their
     * arguments through startIndex, the others through index.
     */
    public void evaluate(FormulaEvaluator context, ResultValue[] stack, int index, int numArgs) {
        // Recomputes the first argument's slot from the evaluator's top position: with m_nVal at
        // 10 and three arguments, startIndex is 10 - 2 = 8.
        int startIndex = context.m_val.m_nVal - (numArgs - 1);
        // The label lets the array branch leave the whole switch from inside its nested argument
        // loops.
        dispatch:
        switch (this.opcode) {
            case 0: {
                ResultValue result = stack[index];
                if (!result.checkNumber(context)) {
                    break;
                }

                // The function number must be 1 to 11 and picks the statistic in computeResult,
                // for example 9 for the sum and 1 for the average; other numbers give error 3. The
                // remaining numArgs - 1 values are walked from the entry after the number.
                // Whatever ends up in that entry, a statistic or an error, is copied back onto the
                // number's entry.
                int functionNum = (int)result.m_nNumber;
                if (functionNum >= 1 && functionNum <= 11) {
                    ResultValue second = result.getNext();
                    this.collectValues(context, functionNum, numArgs - 1, second);
                    result.copy(second);
                } else {
                    result.setError((short)3);
                }
                break;
            }
            case 1: {
                ResultValue result = stack[index];
                if (!result.checkInt(context)) {
                    break;
                }

                // The optional second argument picks the subtractive-pair form 0 to 4: logical
                // TRUE keeps form 0 and FALSE selects form 4, while a number must be 0 to 4. A
                // non-numeric or out-of-range form gives error 3.
                int number = (int)result.m_nNumber;
                int form = 0;
                if (numArgs == 2) {
                    ResultValue formArg;
                    if ((formArg = stack[index + 1]).isLogical()) {
                        if (formArg.m_nNumber == 0.0D) {
                            form = 4;
                        }
                    } else {
                        if (!formArg.checkNumber(context)) {
                            result.setError((short)3);
                            break;
                        }

                        form = (int)formArg.m_nNumber;
                        if (form < 0 || form > 4) {
                            result.setError((short)3);
                            break;
                        }
                    }
                }

                // Only 0 to 3999 can be written, because M is the largest digit; 0 passes this
                // check and produces empty text.
                if (number < 0 || number > 3999) {
                    result.setError((short)3);
                    break;
                }

                // The entry is turned into empty text first, because toRoman only appends to the
                // buffer it is given.
                result.makeEmptyText(15);
                this.toRoman(number, form, result.m_text);
                break;
            }
            case 2: {
                ResultValue result = stack[index];
                if (result.checkText(context)) {
                    // With one argument, the first argument's text is itself the result. With a
                    // second argument, and when context.m_bHyperlink is false, the result becomes
                    // that argument: text that checkNumber rejects stays text, while empty text or
                    // text that checkNumber accepts is returned as its number. An error in the
                    // second argument is passed through, and any other failure becomes error 3.
                    if (numArgs == 2 && !context.m_bHyperlink) {
                        ResultValue value;
                        if ((value = stack[index + 1]).checkText(context)) {
                            if (!value.m_text.equals("") && !value.checkNumber(context)) {
                                result.setValue(value.m_text);
                            } else {
                                result.setValue(value.m_nNumber);
                            }
                        } else {
                            result.setError(value.isError() ? value.getError() : (short)3);
                        }
                    }
                } else {
                    result.setError(result.isError() ? result.getError() : (short)3);
                }
                break;
            }
            case 3: {
                ResultValue result = stack[index];

                int argIndex;
                for(argIndex = 0; argIndex < numArgs; ++argIndex) {
                    // Every argument must pass checkRWArray, and each later array must match the
                    // first array's row and column counts; otherwise the result is error 3. The
                    // products are written into the first array's cells, which act as the
                    // accumulator: {1,2} with {3,4} leaves {3,8}, which sums to 11.
                    if (!stack[index + argIndex].checkRWArray()) {
                        result.setError((short)3);
                        break dispatch;
                    }
                }

                CellMatrix array = result.m_rwArray;
                int rowCount = array.getRowCount();
                int colCount = array.getColCount();

                for(argIndex = 1; argIndex < numArgs; ++argIndex) {
                    CellMatrix other = stack[index + argIndex].m_rwArray;
                    if (other.getRowCount() != rowCount || other.getColCount() != colCount) {
                        result.setError((short)3);
                        break dispatch;
                    }

                    for(int r = 0; r < rowCount; ++r) {
                        CellValue[] row = array.getRow(r);
                        CellValue[] otherRow = other.getRow(r);

                        for(int c = 0; c < colCount; ++c) {
                            // An entry whose partner in the other array is not a number is set to
                            // 0 before the next array is applied.
                            if (r == 1 && !row[c].isNumber() || !otherRow[c].isNumber()) {
                                row[c].setValue(0.0D);
                            } else {
                                row[c].m_nNumber *= otherRow[c].m_nNumber;
                            }
                        }
                    }
                }

                // After all the multiplications, only the cells still marked as numbers are added
                // up.
                double sum = 0.0D;

                for(int r = 0; r < rowCount; ++r) {
                    CellValue[] row = array.getRow(r);

                    for(int c = 0; c < colCount; ++c) {
                        if (row[c].isNumber()) {
                            sum += row[c].m_nNumber;
                        }
                    }
                }

                result.setValue(sum);
                break;
            }
            case 4:
                // This opcode always yields error 7, whatever its arguments are.
                stack[index].setError((short)7);
                break;
            case 5: {
                ResultValue result = stack[index];
                ResultValue reference = stack[index + 1];
                // The first argument names the attribute. With two arguments the second must be a
                // range; otherwise its value, such as an error, is copied as the result. With one
                // argument, the spare entry after it is filled with the cell being calculated, or
                // with the relative offsets when there is none.
                if (!result.checkText(context)) {
                    break;
                }

                if (numArgs == 2) {
                    if (!reference.checkRange()) {
                        result.copy(reference);
                        break;
                    }
                } else if (context.m_calcCell != null) {
                    reference.setCell(context.m_sheet, context.m_calcCell.m_iRow, context.m_calcCell.m_iCol);
                } else {
                    reference.setCell(context.m_sheet, context.m_iRelativeRowOffset, context.m_iRelativeColOffset);
                }

                CharBuffer infoType = result.m_text;

                int typeIndex;
                // Case-insensitive search in keywords; the position found is the case label below,
                // so the table order and the switch must agree. The bound 42 is the table length,
                // so an unknown name reaches case 42 and error 3.
                for(typeIndex = 0; typeIndex < 42 && !keywords[typeIndex].equalsIgnoreCase(infoType); ++typeIndex) {
                    ;
                }

                // Only the top-left cell of the reference is examined. A reference without a sheet
                // gives error 4.
                int row = reference.getRow1();
                int col = reference.getCol1();
                Worksheet sheet = reference.getSheet();
                if (sheet == null) {
                    result.setError((short)4);
                    break;
                }

                Book book = sheet.m_book;
                switch (typeIndex) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 10:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 19:
                    case 20:
                    case 21:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 41:
                        // Style-based attributes fall back to the book's default style when no
                        // cell exists, so formatting queries on empty positions report the
                        // defaults instead of failing.
                        FormattedCell cell = sheet.getCell(row, col);
                        CellStyle format;
                        if (cell != null) {
                            format = cell.m_format;
                        } else {
                            format = book.getDefaultFormat();
                        }

                        String txt;
                        switch (typeIndex) {
                            case 0:
                                // across is 1 exactly when the horizontal alignment value is 6.
                                result.setValue(format.getHorizontalAlignment() == 6 ? 1 : 0);
                                break;
                            case 2:
                                // Pattern and border attributes read as 0 unless the style's
                                // pattern or border flag is set, so a colour stored while the flag
                                // is off is not reported.
                                result.setValue(format.m_bUsePattern ? (int)format.m_nBGColor : 0);
                                break;
                            case 3:
                                result.setValue(format.m_font.getBold() ? 1 : 0);
                                break;
                            case 4:
                                result.setValue(format.m_bUseBorder ? (int)format.m_border.m_nBottomStyle : 0);
                                break;
                            case 5:
                                result.setValue(format.m_bUseBorder ? (int)format.m_border.m_nBottomColor : 0);
                                break;
                            case 7:
                                result.setValue(format.m_valueFormat.isColor() ? 1 : 0);
                                break;
                            case 10:
                                // Type letter: b for an absent or empty cell, l for text, n for
                                // error code 7, e for any other error, and v for every other
                                // value.
                                txt = null;
                                String s;
                                if (cell != null && !cell.isEmpty()) {
                                    if (cell.isText()) {
                                        s = "l";
                                    } else if (cell.isError()) {
                                        if (cell.getError() == 7) {
                                            s = "n";
                                        } else {
                                            s = "e";
                                        }
                                    } else {
                                        s = "v";
                                    }
                                } else {
                                    s = "b";
                                }

                                result.setValueWithoutException(s);
                                break;
                            case 13:
                                result.setValueWithoutException(format.m_font.getName());
                                break;
                            case 14:
                                result.setValue(format.m_font.getSizeInPoints(100));
                                break;
                            case 15:
                                result.setError((short)7);
                                break;
                            case 16:
                                // Same letters as datatype, prefixed with f when the cell holds a
                                // formula, for example fv for a formula with a numeric result or
                                // fe for one ending in an error other than 7.
                                txt = null;
                                String s1;
                                if (cell != null && !cell.isEmpty()) {
                                    if (cell.isFormula()) {
                                        if (cell.isText()) {
                                            s1 = "fl";
                                        } else if (cell.isError()) {
                                            if (cell.getError() == 7) {
                                                s1 = "fn";
                                            } else {
                                                s1 = "fe";
                                            }
                                        } else {
                                            s1 = "fv";
                                        }
                                    } else if (cell.isText()) {
                                        s1 = "l";
                                    } else if (cell.isError()) {
                                        if (cell.getError() == 7) {
                                            s1 = "n";
                                        } else {
                                            s1 = "e";
                                        }
                                    } else {
                                        s1 = "v";
                                    }
                                } else {
                                    s1 = "b";
                                }

                                result.setValueWithoutException(s1);
                                break;
                            case 17:
                                result.setValue(format.getHorizontalAlignment());
                                break;
                            case 19:
                                result.setValue(format.m_font.getItalic() ? 1 : 0);
                                break;
                            case 20:
                                result.setValue(format.m_bUseBorder ? (int)format.m_border.m_nLeftStyle : 0);
                                break;
                            case 21:
                                result.setValue(format.m_bUseBorder ? (int)format.m_border.m_nLeftColor : 0);
                                break;
                            case 23:
                                result.setValue(format.m_valueFormat.isParens() ? 1 : 0);
                                break;
                            case 24:
                                result.setValue(format.m_bUsePattern ? (int)format.m_nFillPattern : 0);
                                break;
                            case 25:
                                result.setValue(format.m_bUsePattern ? (int)format.m_nFGColor : 0);
                                break;
                            case 26:
                                if (cell != null && cell.isText()) {
                                    // A text cell's horizontal alignment indexes alignmentPrefixes
                                    // directly, so it must stay within 0 to 6. Non-text and absent
                                    // cells give empty text.
                                    result.setValueWithoutException(alignmentPrefixes[format.getHorizontalAlignment()]);
                                } else {
                                    result.setValueWithoutException("");
                                }
                                break;
                            case 27:
                                result.setValue(format.isLocked() ? 1 : 0);
                                break;
                            case 28:
                                result.setValue(format.m_bUseBorder ? (int)format.m_border.m_nRightStyle : 0);
                                break;
                            case 29:
                                result.setValue(format.m_bUseBorder ? (int)format.m_border.m_nRightColor : 0);
                                break;
                            case 34:
                                result.setValue(format.m_font.getColor());
                                break;
                            case 35:
                                result.setValue(format.m_bUseBorder ? (int)format.m_border.m_nTopStyle : 0);
                                break;
                            case 36:
                                result.setValue(format.m_bUseBorder ? (int)format.m_border.m_nTopColor : 0);
                                break;
                            case 37:
                                // Only a constant text cell reports l; formulas (whatever their
                                // result) and numbers report v, and absent or empty cells report
                                // b.
                                txt = null;
                                String s2;
                                if (cell != null && !cell.isEmpty()) {
                                    if (!cell.isFormula() && cell.isText()) {
                                        s2 = "l";
                                    } else {
                                        s2 = "v";
                                    }
                                } else {
                                    s2 = "b";
                                }

                                result.setValueWithoutException(s2);
                                break;
                            case 38:
                                result.setValue(format.m_font.getUnderline() ? 1 : 0);
                                break;
                            case 39:
                                result.setValue(format.m_eVAlignment);
                                break;
                            case 41:
                                result.setValue(format.m_bWrap ? 1 : 0);
                        }
                        break;
                    case 1:
                        // The attribute name's buffer is cleared and reused for the output, so the
                        // address text is written straight into the result entry; formatRCNr gets
                        // the top-left row and column with both flags true.
                        infoType.clear();
                        SheetRefs.formatRCNr(reference.getRow1(), reference.getCol1(), true, true, infoType);
                        break;
                    case 6:
                        // Rows and columns are held 0-based, so column index 2 reports 3, and row
                        // index 4 reports 5 in the row attribute.
                        result.setValue(col + 1);
                        break;
                    case 8:
                        // getValue writes the cell's stored value into the result entry itself,
                        // replacing the attribute name.
                        sheet.getValue(row, col, result);
                        break;
                    case 9:
                        infoType.clear();
                        // The book name in brackets and the sheet name followed by ! are prefixed
                        // only when the referenced sheet differs from the evaluating sheet.
                        if (sheet != context.m_sheet) {
                            infoType.append('[');
                            infoType.append(sheet.m_book.getRealName());
                            infoType.append(']');
                            infoType.append(sheet.getName());
                            infoType.append('!');
                        }

                        SheetRefs.formatRCNr(reference.getRow1(), reference.getCol1(), true, true, infoType);
                        break;
                    case 11:
                    case 12:
                    case 22:
                    case 30:
                        result.setError((short)7);
                        break;
                    default:
                        break;
                    case 18:
                        // The stored row height is divided by 20, so a stored 300 reports 15.
                        result.setValue((double)sheet.getRowHeight(row) / 20.0D);
                        break;
                    case 31:
                        result.setValue(row + 1);
                        break;
                    case 32:
                        // The sheet number is rendered by formatColNr into the reused text buffer,
                        // the same way as sheetname does for a sheet without a name.
                        int sheetNumber = sheet.getSheetNumber();
                        infoType.clear();
                        SheetRefs.formatColNr(sheetNumber, infoType);
                        break;
                    case 33:
                        // A non-empty sheet name is returned as is; an empty name falls back to
                        // the formatColNr rendering of the sheet number.
                        String name = sheet.getName();
                        if (name.length() > 0) {
                            result.setValueWithoutException(name);
                            break;
                        }

                        infoType.clear();
                        SheetRefs.formatColNr(sheet.getSheetNumber(), infoType);
                        break;
                    case 40:
                        // The column width is divided by 256 unless the book stores widths in
                        // twips, in which case the raw value is used; a stored 2560 thus reports
                        // 10.
                        int colWidth = sheet.getColWidth(col);
                        result.setValue(book.isColWidthInTwips() ? colWidth / 1 : colWidth / 256);
                        break;
                    case 42:
                        result.setError((short)3);
                }
                break;
            }
            case 6: {
                ResultValue result = stack[startIndex];
                // The optional third argument is a 1-based start, with 1 as the default, and it is
                // checked before the two text arguments. The start is decremented and must land
                // inside the searched text, so a start of 3 searches from offset 2, and any start
                // past the end, or any empty searched text, gives error 3 without a search. A
                // match at offset 4 is reported as 5.
                int startPos = 1;
                if (numArgs == 3) {
                    if (!stack[startIndex + 2].checkIntWithDefaultValue(context, 1)) {
                        context.failArgsAt(3, startIndex);
                        break;
                    }

                    startPos = (int)stack[startIndex + 2].m_nNumber;
                }

                if (!context.checkTextArgs(2, startIndex)) {
                    break;
                }

                CharBuffer findText = result.m_text;
                CharBuffer within = stack[startIndex + 1].m_text;
                int find = -1;
                if (--startPos >= 0 && startPos < within.getLength()) {
                    find = within.find(startPos, findText);
                }

                if (find < 0) {
                    result.setError((short)3);
                } else {
                    result.setValue(find + 1);
                }
                break;
            }
            case 7: {
                ResultValue result = stack[startIndex];
                ResultValue which = stack[startIndex + 1];
                ResultValue start = stack[startIndex + 2];
                // Same flow as the previous branch: the first argument is the pattern and the
                // second the text searched. The search goes through findWildcard with the
                // WeightTable of the engine's m_group, starting at the decremented start.
                int startPos = 1;
                if (numArgs == 3) {
                    if (!start.checkIntWithDefaultValue(context, 1)) {
                        context.failArgsAt(3, startIndex);
                        break;
                    }

                    startPos = (int)start.m_nNumber;
                }

                if (!context.checkTextArgs(2, startIndex)) {
                    break;
                }

                int find = -1;
                if (--startPos >= 0 && startPos < which.m_text.getLength()) {
                    find = which.m_text.findWildcard(WeightTable.getWeightTable(context.m_calcEngine.m_group), startPos, result.m_text, 0, true, true, null);
                }

                if (find < 0) {
                    result.setError((short)3);
                } else {
                    result.setValue(find + 1);
                }
                break;
            }
            case 8: {
                ResultValue result = stack[startIndex];
                // With one argument the count is 1; with two, checkWordWithDefaultValue checks the
                // count with 1 as the default. The text is cut in place by CharBuffer.left, and
                // any failure goes to failArgsAt with the argument count.
                if (result.checkText(context) && (numArgs == 1 || stack[startIndex + 1].checkWordWithDefaultValue(context, 1))) {
                    result.m_text.left(numArgs < 2 ? 1 : (int)stack[startIndex + 1].m_nNumber);
                } else {
                    context.failArgsAt(numArgs, startIndex);
                }
                break;
            }
            case 9: {
                ResultValue result = stack[startIndex];
                // Mirror of the previous branch, cutting from the other end with CharBuffer.right,
                // also with a default count of 1.
                if (result.checkText(context) && (numArgs == 1 || stack[startIndex + 1].checkWordWithDefaultValue(context, 1))) {
                    result.m_text.right(numArgs < 2 ? 1 : (int)stack[startIndex + 1].m_nNumber);
                } else {
                    context.failArgsAt(numArgs, startIndex);
                }
                break;
            }
            case 10: {
                ResultValue result = stack[index];
                // There are two call shapes. With two arguments and a reference first, the
                // reference locates the pivot table by its area and the text names the body entry.
                // Otherwise the first argument is the data field name, the second the pivot range,
                // and the rest are field name and value pairs.
                if (numArgs == 2 && result.isRef()) {
                    ResultValue columnFieldsArgument = stack[index + 1];
                    if (result.checkRange() && columnFieldsArgument.checkText(context)) {
                        // The pivot table is looked up on the sheet that the reference lies on.
                        Worksheet worksheetFromBook = result.getSheet();
                        // The reference's area is copied into the evaluator's shared tempArea,
                        // which getPivotRange then matches against the sheet's pivot tables.
                        result.getArea(context.tempArea);
                        PivotTable2 query = worksheetFromBook.getPivotRange(context.tempArea);
                        if (query == null || !columnFieldsArgument.isText()) {
                            result.setError((short)4);
                            break;
                        }

                        CellValue val = query.findBodyEntry(columnFieldsArgument.m_text, result);
                        if (val == null) {
                            result.setError((short)4);
                            break;
                        }

                        // A found but empty body entry counts as 0, while an entry that isn't
                        // found gives error 4.
                        if (val.isEmpty()) {
                            result.setValue(0.0D);
                            break;
                        }

                        result.copy(val);
                        break;
                    }

                    context.failArgsAt(numArgs, startIndex);
                    break;
                }

                // The name and value arrays live on the evaluator: they are allocated once with 30
                // slots and reused by later calls, and only the first pairCount slots matter in
                // each call.
                if (context.pivotFieldNames == null) {
                    context.pivotFieldNames = new CharBuffer[30];
                }

                if (context.pivotFieldValues == null) {
                    context.pivotFieldValues = new ResultValue[30];
                }

                ResultValue pivotRef = stack[index + 1];
                if (result.checkText(context) && pivotRef.checkRange()) {
                    Worksheet worksheetFromBook = pivotRef.getSheet();
                    pivotRef.getArea(context.tempArea);
                    PivotTable2 query = worksheetFromBook.getPivotRange(context.tempArea);
                    int pairCount = (numArgs - 2) / 2;
                    CharBuffer searchBuffer = result.m_text;
                    // Up to 14 pairs are accepted and the argument count must be even: 6 arguments
                    // give 2 pairs, at index+2/index+3 and index+4/index+5. A missing pivot table,
                    // too many pairs or an odd count gives error 4, as does a field name that
                    // fails checkText, which ends evaluation at once.
                    if (query != null && pairCount <= 14 && (numArgs & 1) == 0) {
                        for(int pair = 0; pair < pairCount; ++pair) {
                            ResultValue arg = stack[index + 2 + 2 * pair];
                            ResultValue condition = stack[index + 3 + 2 * pair];
                            if (!arg.checkText(context)) {
                                result.setError((short)4);
                                return;
                            }

                            // Each condition is run through checkValue and then stored by
                            // reference, not copied, in the shared value array.
                            condition.checkValue(context);
                            context.pivotFieldNames[pair] = arg.m_text;
                            context.pivotFieldValues[pair] = condition;
                        }

                        // The lookup matches all pairs together; an absent entry is error 4, an
                        // empty one counts as 0, and anything else is copied as the result.
                        CellValue resultValue = query.findBodyEntry(pairCount, searchBuffer, context.pivotFieldNames, context.pivotFieldValues);
                        if (resultValue == null) {
                            result.setError((short)4);
                        } else if (resultValue.isEmpty()) {
                            result.setValue(0.0D);
                        } else {
                            result.copy(resultValue);
                        }
                    } else {
                        result.setError((short)4);
                    }
                } else {
                    context.failArgsAt(numArgs, startIndex);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Stores a system property's text in the result; any Throwable during the lookup or the store,
     * such as a SecurityException from System.getProperty, becomes error 10.
     */
    private static final void loadSystemProperty(ResultValue result, String str) {
        try {
            result.setValueWithoutException(System.getProperty(str));
        } catch (Throwable e) {
            result.setError((short)10);
        }

    }

    /**
     * Multiplies by 180/pi; 1 radian gives about 57.2958.
     */
    private static final double toDegrees(double d) {
        return d * 57.29577951308232D;
    }

    /**
     * Multiplies by pi/180; 90 degrees gives about 1.5708.
     */
    private static final double toRadians(double d) {
        return d * 0.017453292519943295D;
    }

    /**
     * Appends the roman numeral for num to result and returns the same buffer. index walks
     * romanValues down from M. At each digit the subtractive ranges of the chosen form are tried
     * first, then those of each simpler form down to 0; a match appends its pair and subtracts the
     * range start. What remains at or above the digit's value is then written as repeated digits.
     * For 1999 with form 0, M leaves 999, CM leaves 99, XC leaves 9 and IX leaves 0, giving
     * MCMXCIX; form 4 writes 499 as ID.
     */
    private CharBuffer toRoman(int num, int offset, CharBuffer result) {
        int index = 6;

        while(num > 0) {
            short iWeight = romanValues[index];
            if (num < iWeight) {
                --index;
            } else {
                for(int set = offset; set >= 0; --set) {
                    int i = 0;

                    short range;
                    // Ranges are scanned in ascending order until the 0 terminator or a start
                    // above num. romanRangeStarts, romanRangeEnds and romanPairs are matched by
                    // position, and the scan stops after one match so the digit loop can check
                    // what is left.
                    while((range = romanRangeStarts[set][i]) > 0 && range <= num) {
                        if (num >= range && num <= romanRangeEnds[set][i]) {
                            result.append(romanPairs[set][i]);
                            num -= range;
                            break;
                        }

                        ++i;
                    }

                    // Once the remainder is below the current digit, no simpler form is tried,
                    // because a later pass at a smaller digit handles it.
                    if (num < iWeight) {
                        break;
                    }
                }

                // Plain repetition of the current digit, so 3000 yields MMM and 30 yields XXX.
                while(num >= iWeight) {
                    result.append("IVXLCDM".charAt(index));
                    num -= iWeight;
                }

                --index;
            }
        }

        return result;
    }

    /**
     * Runs one aggregation over count arguments linked by getNext, starting at arg, and leaves
     * either the statistic or the first error met in arg. Single cells, areas and every area of a
     * region are read from the sheet's stored cells, skipping those for which hasSubtotal is true.
     * Arrays and plain values go straight to accumulate.
     */
    private void collectValues(FormulaEvaluator context, int op, int count, ResultValue arg) {
        ResultValue next = arg;
        // The totals on the evaluator are reset on every call, so a previous aggregation's figures
        // are discarded. Min and max start at the opposite extremes so that the first counted
        // value replaces both.
        context.statCount = 0L;
        context.statSum = 0.0D;
        context.statSumOfSquares = 0.0D;
        context.statProduct = 1.0D;
        context.statMin = Double.MAX_VALUE;
        context.statMax = -Double.MAX_VALUE;

        while(count-- > 0) {
            // A single cell without a sheet gives error 4, a cell that does not exist is skipped,
            // and an error cell ends the walk with that cell's code.
            if (next.isCell()) {
                if (next.m_sheet == null) {
                    arg.setError((short)4);
                    return;
                }

                FormattedCell cell = next.m_sheet.getCell(next.getRow1(), next.getCol1());
                if (cell != null) {
                    if (cell.isError()) {
                        arg.setError(cell.getError());
                        return;
                    }

                    if (!cell.hasSubtotal()) {
                        this.accumulate(context, op, cell);
                    }
                }
            } else if (next.isArea()) {
                if (!this.collectArea(context, op, next.m_sheet, next.getRow1(), next.getCol1(), next.getRow2(), next.getCol2(), arg)) {
                    return;
                }
            } else if (next.isRegion()) {
                for(int index = 0; index < next.m_region.getAreaCount(); ++index) {
                    CellRange2 range = next.m_region.getArea(index);
                    if (!this.collectArea(context, op, next.m_region.m_sheet, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), arg)) {
                        return;
                    }
                }
            } else if (next.isArea3d()) {
                // 3-D areas are not aggregated and give error 3 straight away.
                arg.setError((short)3);
                return;
            } else if (next.isEitherArray()) {
                CellMatrix array = next.getEitherArray();
                int rowCount = array.getRowCount();
                int colCount = array.getColCount();

                for(int j = 0; j < rowCount; ++j) {
                    CellValue[] row = array.getRow(j);
                    for(int h = 0; h < colCount; ++h) {
                        CellValue value = row[h];
                        // Array values go to accumulate unfiltered, and accumulate decides which
                        // non-numbers count; an error value is copied whole into arg and ends the
                        // walk.
                        if (value.isError()) {
                            arg.copy(value);
                            return;
                        }

                        this.accumulate(context, op, value);
                    }
                }
            } else {
                if (next.isError()) {
                    arg.copy(next);
                    return;
                }

                // A plain value is passed on only when it is a number or the function number is 3;
                // under 3, accumulate counts a non-number as 0, or as 0 or 1 for a logical.
                if (next.isNumber() || op == 3) {
                    this.accumulate(context, op, next);
                }
            }

            next = next.getNext();
        }

        // Reached only when no early return happened, so the statistic never overwrites an error
        // already in arg.
        this.computeResult(context, op, arg);
    }

    /**
     * Walks the rectangle row by row through stored rows and cells only. The last row is clamped
     * to the sheet's last row and the last column to each row's last cell, so a reference to rows
     * 0 to 9999 on a sheet whose last row is 20 visits at most 21 rows. Returns false after
     * putting the first error cell's code, or error 4 for a missing sheet, into arg, and the
     * caller then stops.
     */
    private boolean collectArea(FormulaEvaluator context, int op, Worksheet sheet, int row1, int col1, int row2, int col2, ResultValue arg) {
        if (sheet == null) {
            arg.setError((short)4);
            return false;
        }

        if (row2 > sheet.getRow2()) {
            row2 = sheet.getRow2();
        }

        for(int rowIndex = row1; rowIndex <= row2; ++rowIndex) {
            CellColumn row;
            if ((row = sheet.getRow(rowIndex)) != null) {
                int upperBound = col2;
                if (col2 > row.getCell2()) {
                    upperBound = row.getCell2();
                }

                for(int col = col1; col <= upperBound; ++col) {
                    FormattedCell cell;
                    if ((cell = row.getCell(col)) != null) {
                        if (cell.isError()) {
                            arg.setError(cell.getError());
                            return false;
                        }

                        if (!cell.hasSubtotal()) {
                            this.accumulate(context, op, cell);
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Adds one value to the running statistics on the evaluator. Numbers always count. Other
     * values count only for function number 3, or for 6 and 9 when the evaluating sheet has
     * m_bLotusEvaluation set; a logical then counts as 0 or 1 and anything else as 0. So under
     * function 3 a text value raises the count but not the sum.
     */
    private void accumulate(FormulaEvaluator context, int op, CellValue cell) {
        double number;
        if (cell.isNumber()) {
            number = cell.m_nNumber;
        } else {
            if (op != 3 && (!context.m_sheet.m_bLotusEvaluation || op != 9 && op != 6)) {
                return;
            }

            if (cell.isLogical()) {
                number = cell.m_nNumber == 0.0D ? 0.0D : 1.0D;
            } else {
                number = 0.0D;
            }
        }

        ++context.statCount;
        context.statSum += number;
        context.statSumOfSquares += number * number;
        // The product starts at 1 and a counted non-number adds 0, so one counted text cell makes
        // the product 0, and the values 2, 4 and 6 give 48.
        context.statProduct *= number;
        if (number < context.statMin) {
            context.statMin = number;
        }

        if (number > context.statMax) {
            context.statMax = number;
        }

    }

    /**
     * Turns the running totals into the statistic chosen by type. Average, standard deviations and
     * variances give error 2 when too few values were counted; max, min and product give 0 on an
     * empty set, and count and sum just report the totals. The variance is (n*sumsq - sum*sum)
     * divided by n(n-1) for types 7 and 10, or by n*n for 8 and 11. Values 2, 4, 6 give n 3, sum
     * 12 and sumsq 56, so type 10 is (168 - 144)/6 = 4, type 7 is 2 and type 11 is 24/9.
     */
    private void computeResult(FormulaEvaluator context, int type, ResultValue result) {
        switch (type) {
            case 1:
                // Average of the counted values, so 2, 4 and 6 give 12/3 = 4; with nothing counted
                // the result is error 2 instead of a division by zero.
                if (context.statCount > 0L) {
                    result.setValue(context.statSum / context.statCount);
                } else {
                    result.setError((short)2);
                }
                break;
            case 2:
            case 3:
                // Types 2 and 3 both report the count; they differ only in which values accumulate
                // let through.
                result.setValue(context.statCount);
                break;
            case 4:
                result.setValue(context.statCount > 0L ? context.statMax : 0.0D);
                break;
            case 5:
                result.setValue(context.statCount > 0L ? context.statMin : 0.0D);
                break;
            case 6:
                result.setValue(context.statCount > 0L ? context.statProduct : 0.0D);
                break;
            case 7:
                if (context.statCount < 2L) {
                    result.setError((short)2);
                } else {
                    result.setValue(Math.sqrt((context.statCount * context.statSumOfSquares - context.statSum * context.statSum) / (context.statCount * (context.statCount - 1L))));
                }
                break;
            case 8:
                if (context.statCount < 1L) {
                    result.setError((short)2);
                } else {
                    result.setValue(Math.sqrt((context.statCount * context.statSumOfSquares - context.statSum * context.statSum) / (context.statCount * context.statCount)));
                }
                break;
            case 9:
                result.setValue(context.statSum);
                break;
            case 10:
                if (context.statCount < 2L) {
                    result.setError((short)2);
                } else {
                    result.setValue((context.statCount * context.statSumOfSquares - context.statSum * context.statSum) / (context.statCount * (context.statCount - 1L)));
                }
                break;
            case 11:
                if (context.statCount < 1L) {
                    result.setError((short)2);
                } else {
                    result.setValue((context.statCount * context.statSumOfSquares - context.statSum * context.statSum) / (context.statCount * context.statCount));
                }
        }

    }
}
