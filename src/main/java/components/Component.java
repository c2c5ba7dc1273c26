package components;

/** A component that a container hands out. */
public interface Component {
}
