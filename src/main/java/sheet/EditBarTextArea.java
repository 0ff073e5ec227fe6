package sheet;

import app.listener.TextArea;

/**
 * A text area of the edit bar; the platform adapter makes it (ViewComponentFactory). Its minimize
 * button toggles the listener given to addListener(Minimizable).
 */
public interface EditBarTextArea extends TextArea
{
    void addListener(Minimizable listener);

    void setMinimized(boolean minimized);

    void setShowMinimizeButton(boolean show);
}
