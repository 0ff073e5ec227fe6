/*
 * Declares an empty package-private class with no fields or methods.
 */
package app.binary;

class ContextLocal1 {
}
