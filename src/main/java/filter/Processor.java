/*
 * Declares a stage with vector input and output, a double transform and status checks.
 */
package filter;

public interface Processor {
	boolean accepts(int i, int j);
	void setInput(Vector2 vec);
	double transform(double t);
	void setOutput(Vector2 vec);
	boolean isReady();
	boolean isDone();
}
