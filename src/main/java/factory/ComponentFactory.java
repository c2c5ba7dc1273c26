package factory;

import components.Container;

/** Makes one component for a container. */
public interface ComponentFactory {
    /**
     * Returns Object; the caller casts to the component type.
     */
    Object create(Container container);
}
