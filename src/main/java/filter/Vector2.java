/*
 * Read-only access to a two-dimensional point's x and y values.
 */
package filter;

public interface Vector2 {
	double getX();
	double getY();
}
