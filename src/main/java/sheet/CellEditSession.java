package sheet;

import app.binary.CharBuffer;
import app.listener.SyncableTextArea;
import app.listener.TextArea;
import app.paint.Font;
import app.paint.FontRunList;
import app.paint.RichText;

/**
 * The edit of the active cell's entry: the text with its fonts and alignment, the editors that
 * show it (the edit bar's text area and the text area in the cell), the one of them being typed
 * in, and the selection taken when the edit started. setEntry only sets the text; an editor gets
 * it when it becomes the active one, and refresh reads it back from that editor.
 */
class CellEditSession implements EditInfo
{
    private final SheetController controller;
    private final SheetController.SelectionState selectionState;
    private final RichText text = new RichText();
    private SyncableTextArea textArea;
    private TextArea activeEditor;
    private boolean barActive;
    private boolean active;
    // The edit bar's text area
    TextArea barEditor;
    boolean readOnly;
    // The span of the reference last inserted into the text; refStart -1 when there is none
    int refStart = -1;
    int refEnd;

    CellEditSession(SheetController controller)
    {
        this.controller = controller;
        this.selectionState = controller.new SelectionState();
    }

    SheetController.SelectionState getSelectionState()
    {
        return selectionState;
    }

    BookView2 getEditView()
    {
        return controller.view;
    }

    void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * True while the edit runs in the edit bar's text area.
     */
    boolean isBarActive()
    {
        return active && barActive;
    }

    /**
     * The new editor takes the text of the session; false when it already is the active one.
     */
    boolean setActiveEditor(TextArea editor)
    {
        if (editor == activeEditor) {
            return false;
        }
        refresh();
        activeEditor = editor;
        barActive = editor != null && editor == barEditor;
        if (editor == textArea && textArea != null) {
            textArea.set(text);
        }
        else if (editor != null) {
            editor.setCheckedText(text.getText().toString());
        }
        return true;
    }

    TextArea getActiveEditor()
    {
        return activeEditor;
    }

    void setEditor(TextArea editor)
    {
        activeEditor = editor;
    }

    /**
     * Reads the text back from the active editor.
     */
    void refresh()
    {
        if (activeEditor == textArea && textArea != null) {
            textArea.get(text);
        }
        else if (activeEditor != null) {
            text.setText(activeEditor.getText());
        }
    }

    void setEntry(String entry)
    {
        text.setText(entry);
    }

    CharBuffer getText()
    {
        return text.getText();
    }

    boolean isFormula()
    {
        CharBuffer chars = text.getText();
        return chars.getLength() > 0 && chars.charAt(0) == '=';
    }

    void select(int start, int end)
    {
        if (activeEditor != null) {
            activeEditor.select(start, end);
        }
    }

    void setDefaultFont(Font font)
    {
        text.setFont(font);
        text.setRuns(null);
    }

    void setFont(Font font)
    {
        text.setFont(font);
    }

    void setTextRuns(FontRunList runs)
    {
        text.setRuns(runs);
    }

    FontRunList getTextRuns()
    {
        if (textArea != null) {
            textArea.get(text);
        }
        return text.getRuns();
    }

    void setWrap(boolean wrap)
    {
        text.setWordWrap(wrap);
    }

    void setHorizontalAlignment(int alignment)
    {
        text.setHorizontalAlignment(alignment);
    }

    void setVerticalAlignment(int alignment)
    {
        text.setVerticalAlignment(alignment);
    }

    /**
     * The text area in the cell comes from the platform adapter; it shows the session's text and
     * keeps its selection in step with the edit bar's text area.
     */
    SyncableTextArea createTextArea(TextArea editControl, int color)
    {
        textArea = ((ViewComponentFactory) controller.getAdapter()).createInCellTextArea(controller.view, null, color,
                text.isWordWrap());
        if (editControl != null) {
            textArea.addSync(editControl);
        }
        textArea.set(text);
        return textArea;
    }

    SyncableTextArea getTextArea()
    {
        return textArea;
    }

    void removeTextArea()
    {
        textArea.removeAllSyncs();
        if (activeEditor == textArea) {
            activeEditor = null;
        }
        textArea = null;
    }

    public SyncableTextArea getMFTextArea()
    {
        return textArea;
    }

    public boolean usesFontFormat()
    {
        return textArea != null;
    }
}
