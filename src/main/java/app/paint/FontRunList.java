package app.paint;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyableContainer;
import app.binary.CopySource;

/**
 * The font runs of a rich text: run i applies its font from its position up to the position of
 * run i + 1, the last run to the end of the text. Positions rise from run to run.
 */
public class FontRunList extends ChartData {
    private FontRun[] m_runs;
    private int m_nRuns;

    public FontRunList() {
        m_runs = new FontRun[1];
    }

    public FontRunList(FontRun[] runs) {
        m_runs = runs;
        m_nRuns = runs.length;
    }

    public CopyableContainer newInstance(CopyInfo info) {
        return new FontRunList();
    }

    public void copy(CopySource src, CopyInfo info) {
        FontRunList list = (FontRunList)src;
        m_runs = new FontRun[Math.max(list.m_nRuns, 1)];
        m_nRuns = list.m_nRuns;
        for (int i = 0; i < m_nRuns; i++)
            m_runs[i] = (FontRun)list.m_runs[i].clone(info);
    }

    public void copy(FontRunList list) {
        copy(list, null);
    }

    public int getNumFonts() {
        return m_nRuns;
    }

    public Font getFont(int run) {
        return m_runs[run].m_font;
    }

    public int getFontPos(int run) {
        return m_runs[run].m_iPos;
    }

    public void setFont(int run, Font font) {
        m_runs[run].m_font = font;
    }

    /**
     * Makes font the one run of the whole text.
     */
    public void setFont(Font font) {
        m_nRuns = 0;
        insertRun(0, font, 0);
    }

    /**
     * Applies font to the length chars from start of a text of textLength chars; the font that
     * was in force at start + length goes on after the range.
     */
    public void setFont(Font font, int start, int length, int textLength) {
        int end = start + length;
        if (m_nRuns == 0 || length <= 0)
            return;
        Font after = getFont(findFontForPos(end));
        // runs that begin inside the range are replaced by the new one
        int first = findFontForPos(start);
        if (getFontPos(first) < start)
            first++;
        int last = first;
        while (last < m_nRuns && getFontPos(last) <= end)
            last++;
        System.arraycopy(m_runs, last, m_runs, first, m_nRuns - last);
        m_nRuns -= last - first;
        insertRun(first, font, start);
        if (end < textLength && (first + 1 == m_nRuns || getFontPos(first + 1) > end))
            insertRun(first + 1, after, end);
    }

    /**
     * The index of the run that applies at pos.
     */
    public int findFontForPos(int pos) {
        int run = 0;
        while (run + 1 < m_nRuns && getFontPos(run + 1) <= pos)
            run++;
        return run;
    }

    /**
     * Joins each run into the one before it when both have the same font.
     */
    public void cleanup() {
        int n = 0;
        for (int i = 0; i < m_nRuns; i++)
            if (n == 0 || m_runs[n - 1].m_font != m_runs[i].m_font)
                m_runs[n++] = m_runs[i];
        for (int i = n; i < m_nRuns; i++)
            m_runs[i] = null;
        m_nRuns = n;
    }

    private void insertRun(int index, Font font, int pos) {
        if (m_nRuns == m_runs.length) {
            FontRun[] runs = new FontRun[m_nRuns * 2 + 1];
            System.arraycopy(m_runs, 0, runs, 0, m_nRuns);
            m_runs = runs;
        }
        System.arraycopy(m_runs, index, m_runs, index + 1, m_nRuns - index);
        FontRun run = new FontRun();
        run.m_font = font;
        run.m_iPos = pos;
        m_runs[index] = run;
        m_nRuns++;
    }
}
