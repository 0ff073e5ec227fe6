/*
 * The fields of an interface are implicitly public static final, so any class that implements it
 * can use the short names directly. Each value is whatever Chart defines under the same name.
 */
package view;

// paper size codes, taken over from the chart's constants
public interface PaperSizeCodes
{
    /**
     * If the Chart constants are compile-time constants, these are too, and Java copies them into
     * the classes that use them; a changed value in Chart reaches those classes only when they are
     * recompiled.
     */
    short kPaper10x14 = Chart.kPaper10x14;
    short kPaper11x17 = Chart.kPaper11x17;
    short kPaperA3 = Chart.kPaperA3;
    short kPaperA4 = Chart.kPaperA4;
    short kPaperA4Small = Chart.kPaperA4Small;
    short kPaperA5 = Chart.kPaperA5;
    short kPaperB4 = Chart.kPaperB4;
    short kPaperB5 = Chart.kPaperB5;
    short kPaperCSheet = Chart.kPaperCSheet;
    short kPaperDSheet = Chart.kPaperDSheet;
    short kPaperEnv9 = Chart.kPaperEnv9;
    short kPaperEnv10 = Chart.kPaperEnv10;
    short kPaperEnv11 = Chart.kPaperEnv11;
    short kPaperEnv12 = Chart.kPaperEnv12;
    short kPaperEnv14 = Chart.kPaperEnv14;
    short kPaperEnvC5 = Chart.kPaperEnvC5;
    short kPaperEnvC3 = Chart.kPaperEnvC3;
    short kPaperEnvC4 = Chart.kPaperEnvC4;
    short kPaperEnvC6 = Chart.kPaperEnvC6;
    short kPaperEnvC65 = Chart.kPaperEnvC65;
    short kPaperEnvB4 = Chart.kPaperEnvB4;
    short kPaperEnvB5 = Chart.kPaperEnvB5;
    short kPaperEnvB6 = Chart.kPaperEnvB6;
    short kPaperEnvDL = Chart.kPaperEnvDL;
    short kPaperEnvItaly = Chart.kPaperEnvItaly;
    short kPaperESheet = Chart.kPaperESheet;
    short kPaperEnvMonarch = Chart.kPaperEnvMonarch;
    short kPaperEnvPersonal = Chart.kPaperEnvPersonal;
    short kPaperExecutive = Chart.kPaperExecutive;
    short kPaperFanfoldLglGerman = Chart.kPaperFanfoldLglGerman;
    short kPaperFanfoldStdGerman = Chart.kPaperFanfoldStdGerman;
    short kPaperFanfoldUS = Chart.kPaperFanfoldUS;
    short kPaperFolio = Chart.kPaperFolio;
    short kPaperLedger = Chart.kPaperLedger;
    short kPaperLegal = Chart.kPaperLegal;
    short kPaperLetter = Chart.kPaperLetter;
    short kPaperNote = Chart.kPaperNote;
    short kPaperLetterSmall = Chart.kPaperLetterSmall;
    short kPaperQuarto = Chart.kPaperQuarto;
    short kPaperStatement = Chart.kPaperStatement;
    short kPaperTabloid = Chart.kPaperTabloid;
}
