/*
 * Declares an empty final class with no fields or methods.
 */
package kr.co.dratavik.app.more;

public final class EmptyMarker { }
