/*
 * Combo-box panel whose shape is a ChartFieldButton; getChart reaches the chart through that
 * button. createController casts the inherited m_view, so it expects the ChartFieldButton.View
 * built by createView to be in place first.
 */
package sheet;

import chart.ChartImpl;
import view.AbstractComponent;
import view.ComponentView;
import view.ViewController;

public class FieldButtonShape extends ComboBoxPanel
{
    public FieldButtonShape( BookView2 base, AbstractComponent ac )
    {
        super( base, ac );
    }

    public ChartImpl getChart()
    {
        return getFcFieldButton().getChart();
    }

    public ChartFieldButton getFcFieldButton()
    {
        return (ChartFieldButton) getShape();
    }

    ViewController createController( SheetObject owner )
    {
        return new ChartFieldButton.Controller((ChartFieldButton.View)super.m_view);
    }

    ComponentView createView( SheetObject owner )
    {
        return new ChartFieldButton.View( this );
    }
}
