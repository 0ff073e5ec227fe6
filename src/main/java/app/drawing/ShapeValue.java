/*
 * Final TypedValue subclass that declares no members of its own.
 */
package app.drawing;

import app.binary.TypedValue;

public final class ShapeValue extends TypedValue
{
    }
