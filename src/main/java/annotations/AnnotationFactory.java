/*
 * Builds an Annotation from a string id and its AnnotationOptions.
 */
package annotations;

public interface AnnotationFactory {
  Annotation createAnnotation(String id, AnnotationOptions options);
}
