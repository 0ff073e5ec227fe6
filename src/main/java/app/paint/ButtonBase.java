package app.paint;

import app.binary.CopyInfo;
import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;

/**
 * Base of the formats of buttons; it has no properties of its own and so accepts none.
 */
public abstract class ButtonBase extends StyleBase implements ControlProperties {
    protected ButtonBase(ButtonBase src, CopyInfo info) {
        super(src, info);
    }

    public ButtonBase(DocumentContext context) {
        super(context);
    }

    public void validateProperty(PropertyHolder.EProperty property) throws ErrorDefinitions {
        throw new ErrorDefinitions();
    }
}
