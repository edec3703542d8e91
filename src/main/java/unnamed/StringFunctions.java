/*
 * Base of the string helpers; StringSearch extends it.
 */
package unnamed;

public abstract class StringFunctions {
}
