/*
 * Exposes two raw ArrayLists with no declared element type: annotations and pending annotations.
 */
package annotations;

import java.util.ArrayList;

public interface AnnotationStore {
  ArrayList getAnnotations();

  ArrayList getPendingAnnotations();
}
