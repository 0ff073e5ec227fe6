/*
 * Creates the shape for a form control on the view's sheet, with the kind fixed at construction.
 */
package sheet;

import app.binary.ChartData;
import app.drawing.ClientAnchor;
import app.drawing.ContainerShape;

public class FormControlFactory extends ChartData implements app.drawing.FormControlFactory, DrawingHost
{
    BookView2   view;
    short       formType;
    
    FormControlFactory(BookView2 v, short t)
    {
        view    = v;
        formType= t;
    }

    private Worksheet getSheet()
    {
        return view.getSheet();
    }


    public ContainerShape createFormControl(ClientAnchor size)
    {
        // Type 20 yields a combo box, and type 5 yields a chart given its defaults and then the
        // view's current selection. Any other type yields null, which callers must handle.
        switch(formType)
        {
            case 20:
                return new ComboBoxControl(getSheet(), size);
            case 5:
                ChartImpl   chart   = new ChartImpl(getSheet(), size);
                chart.setDefaults();
                chart.parseSelection(view.getSelection());
                return chart;
        }
        return null;
    }

}
