/*
 * Controller for a TabView. It first lets the base controller pick a mouse handler, and then falls
 * back to a fixed list of tab and splitter handlers. Subclasses supply the copy, move,
 * double-click and new-tab actions.
 */
package view;

public abstract class TabController extends ViewController
{
    public TabController(TabView view)
    {
        super(view);
    }
    
    protected boolean pickLock(MouseHandler[] hits)
    {
        // The base controller's handlers take priority; the tab handlers are consulted only when
        // it finds nothing.
        boolean bResult = super.pickLock(hits);
        if (!bResult)
        {
            bResult = true;
            // Handlers are tried in a fixed order and the first hit wins, so where regions
            // overlap, reordering these branches changes which handler gets the mouse; hits needs
            // at least one slot.
            if (splitterHandle.hit())
            {
                hits[0] = splitterHandle;
            }
            else if (tabHandle.hit())
            {
                hits[0] = tabHandle;
            }
            else if (splitHandle.hit())
            {
                hits[0] = splitHandle;
            }
            else if (newTabButton.hit())
            {
                hits[0] = newTabButton;
            }
            else if (dblClickTabHandle.hit())
            {
                hits[0] = dblClickTabHandle;
            }
            else if (moveTabsHandle.hit())
            {
                hits[0] = moveTabsHandle;
            }
            else if (copyTabsHandle.hit())
            {
                hits[0] = copyTabsHandle;
            }
            else if (newTabHandle.hit())
            {
                hits[0] = newTabHandle;
            }
            else
                bResult = false;
        }
        return bResult;
    }

    protected abstract void onCopyTabs(int offset);

    protected abstract void onDblClickTab(int offset);

    protected abstract void onMoveTabs(int offset);

    protected abstract void onNewTab();

    /**
     * Each controller builds its own handlers during field initialization, after the super
     * constructor returns, so each handler is bound to this controller.
     */
    final MouseHandler splitterHandle = new ContentHitMouser(this);
    final MouseHandler tabHandle = new TabHitMouser(this);
    final MouseHandler splitHandle = new SplitterTabHit(this);
    final MouseHandler newTabButton = new NewTabHitMouser(this);
    final MouseHandler dblClickTabHandle = new ViewHitMouser(this,0);
    final MouseHandler moveTabsHandle = new ViewHitMouser(this,1);
    final MouseHandler copyTabsHandle = new ViewHitMouser(this,2);
    final MouseHandler newTabHandle = new ViewHitMouser(this,3);
}
