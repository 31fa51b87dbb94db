package androidx.databinding;

/**
 * The component that binding code may be handed; normally generated, and empty here because the
 * layouts name no binding adapters that need an instance.
 */
public interface DataBindingComponent {
}
