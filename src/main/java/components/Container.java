package components;

/** Holds components and asks factories for them. */
public interface Container {
}
