/*
 * Stand-in for the host's ExtensionPoint marker: a type whose implementations are found as
 * extensions.
 */
package hudson;

public interface ExtensionPoint {
}
