/*
 * Holds a placement style and a print flag for one or more drawing objects and maps them onto each
 * shape's anchor. put reads both from a shape. add then keeps each property defined only while
 * further shapes agree with it. get writes the values back. Move-and-size clears both anchor
 * flags, move sets only the don't-size flag, and free-floating sets both.
 */
package sheet;

import app.binary.ErrorDefinitions;
import app.binary.PropertyHolder;
import app.binary.PropertyState;
import app.drawing.ControlSource;
import app.drawing.DrawingGroupHolder;
import app.drawing.ShapeImpl;

public class DrawingObjectPlacement extends PropertyState implements PlacementProperties, ControlSource
{
   protected Positionable.EPlacement placement;
   protected boolean printObject;


   public Positionable.EPlacement getPlacementStyle()
   {
      return placement;
   }


   public boolean isPrintObject()
   {
      return printObject;
   }


   public void setPlacementStyle( Positionable.EPlacement placement )
   {
      this.placement = placement;
      setDefineProp( ePlacement, true );
   }


   public void setPrintObject( boolean print )
   {
      this.printObject = print;
      setDefineProp( ePrintObject, true );
   }


   public void get( ShapeImpl drawingObject )
   {
      ObjectAnchor anchor = (ObjectAnchor)drawingObject.getClientAnchor();
      // A placement outside the three known values leaves the anchor flags unchanged.
      if ( placement == Positionable.eMoveAndSize )
      {
         anchor.m_bDontSize = false; anchor.m_bDontMove = false;
      }
      else if ( placement == Positionable.eMove )
      {
         anchor.m_bDontSize = true; anchor.m_bDontMove = false;
      }
      else if ( placement == Positionable.eFreeFloating )
      {
         anchor.m_bDontSize = anchor.m_bDontMove = true;
      }
      // Pairs with the getClientAnchor call above.
      drawingObject.releaseClientAnchor();

      if ( isDefineProp( ePrintObject ) )
         ((ShapeAnchor)drawingObject.m_cd).setPrint( printObject );
   }


   public void put( ShapeImpl drawingObject )
   {
      // Placement is defined only for top-level shapes; nested shapes are always read as
      // move-and-size.
      if ( drawingObject.isTopLevel() )
         setDefineProp( ePlacement, true );
      setDefineProp( ePrintObject, true );

      ObjectAnchor confAnchor = (ObjectAnchor)drawingObject.getClientAnchorReadOnly();
      if ( !drawingObject.isTopLevel() || !confAnchor.m_bDontSize )
         placement = Positionable.eMoveAndSize;
      else if ( confAnchor.m_bDontMove )
         placement = Positionable.eFreeFloating;
      else
         placement = Positionable.eMove;

      printObject = ((ShapeAnchor)drawingObject.m_cd).isPrint();
   }


   public void add( ShapeImpl drawingObject )
   {
      Positionable.EPlacement drawingPlacement;

      if ( isDefineProp( ePlacement ) )
      {
         ObjectAnchor confAnchor = (ObjectAnchor)drawingObject.getClientAnchorReadOnly();
         if ( !drawingObject.isTopLevel() || !confAnchor.m_bDontSize )
            drawingPlacement = Positionable.eMoveAndSize;
         else if ( confAnchor.m_bDontMove )
            drawingPlacement = Positionable.eFreeFloating;
         else
            drawingPlacement = Positionable.eMove;
         // A shape whose placement differs clears the definition, and once it is cleared, later
         // shapes are no longer compared.
         setDefineProp( ePlacement, placement == drawingPlacement );
      }
      if ( isDefineProp( ePrintObject ) )
         setDefineProp( ePrintObject, printObject == ((ShapeAnchor)drawingObject.m_cd).isPrint() );
   }


   public DrawingObjectPlacement( DrawingGroupHolder group )
   {
      super( group );
   }


   public void validateProperty( PropertyHolder.EProperty prop ) throws ErrorDefinitions
   {
      // Any property that is not a PlacementProperties property is rejected with an exception.
      if ( !(prop instanceof PlacementProperties.EProperty) )
         throw new ErrorDefinitions();
   }
}
