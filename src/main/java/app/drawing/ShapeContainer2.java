/*
 * Declares the operations of a container of drawing shapes. Callers can add a typed shape, or a
 * picture read from a byte array or a stream, each tagged with a ShapeTag. They can find shapes by
 * id, by name or by a set of ids, and read them by index below getShapeCount.
 */
package app.drawing;

import app.binary.EncryptionException;
import app.binary.ErrorDefinitions;
import app.binary.LocalizedException;

import java.io.InputStream;

public interface ShapeContainer2 {
     ShapeObject addShape(ShapeType type, ShapeTag tag)
	    throws EncryptionException, LocalizedException;

     ShapeObject addPicture(byte[] bytes, ShapeTag tag)
	    throws EncryptionException, ErrorDefinitions,
	    LocalizedException;

     ShapeObject addPicture(InputStream stream,
	    ShapeTag tag) throws EncryptionException,
	    ErrorDefinitions, LocalizedException;

     ShapeObject findShape(int id) throws ErrorDefinitions;

     ShapeObject findShape(String name) throws ErrorDefinitions;

     ShapeContainer findShapes(int[] ids) throws ErrorDefinitions;

     ShapeContainer getAllShapes();

     ShapeObject getShape(int index);

     int getShapeCount();
}
