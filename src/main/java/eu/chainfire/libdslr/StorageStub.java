/*
 * Declares an empty public class with no members.
 */
package eu.chainfire.libdslr;

public class StorageStub {
}
