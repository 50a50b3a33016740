/*
 * Public final class that declares no fields or methods.
 */
package eu.chainfire.libdslr;

public final class LibraryConstants {
}
