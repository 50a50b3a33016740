/*
 * Unchecked exception type carrying no fields or message of its own.
 */
package eu.chainfire.dslrcontroller;

@SuppressWarnings("serial")
public class ControllerException extends RuntimeException {
}
