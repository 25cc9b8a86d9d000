/*
 * Callbacks that receive the Annotation being dragged when a drag starts, moves or finishes.
 */
package annotations;

public interface AnnotationDragListener {

  void onAnnotationDrag(Annotation annotation);

  void onAnnotationDragFinished(Annotation annotation);

  void onAnnotationDragStarted(Annotation annotation);
}
