package app.inject;

/**
 * Static convenience methods that help a method or constructor check whether it was invoked 
 * correctly (whether its <i>preconditions</i> have been met). These methods generally throw
 * {@link IllegalArgumentException}, {@link NullPointerException} or {@link IllegalStateException}
 */
public abstract class Preconditions {

  /**
   * Ensures that an object reference passed as a parameter to the calling method is not null.
   *
   * @param reference an object reference
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code reference} is null
   */
  public static Object checkNotNull(final Object reference, final String errorMessage) {
    // Returns the same reference so a check can wrap an assignment. The return type is Object, so
    // callers cast the result.
    if (reference == null) {
      throw new NullPointerException(errorMessage);
    }
    return reference;
  }

  /**
   * Ensures the truth of an expression about the method state.
   *
   * @param expression a boolean expression
   * @throws IllegalStateException if {@code expression} is false
   */
  public static void checkState(final boolean expression, final String msg) {
    // The message is used as given, with no formatting. A null message gives an exception without
    // a message.
    if (!expression) {
      throw new IllegalStateException(msg);
    }
  }

  /**
   * Ensures the truth of an expression about the method parameters.
   *
   * @param expression a boolean expression
   * @param msg The msg to include in the exception.
   * @throws IllegalArgumentException if {@code expression} is false
   */
  public static void checkArgument(final boolean expression, final String msg) 
  {
    // Use this for bad arguments; checkState is for the object's own state being wrong at call
    // time.
    if (!expression) {
      throw new IllegalArgumentException(msg);
    }
  }
}
