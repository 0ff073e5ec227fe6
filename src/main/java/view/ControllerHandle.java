/*
 * Mouse handler bound to a controller, using the given code and false as its last constructor
 * argument.
 */
package view;

public class ControllerHandle extends MouseHandler
{
    public ControllerHandle(final ViewController controller, final short n) {
        super(controller, n, false);
    }
}
