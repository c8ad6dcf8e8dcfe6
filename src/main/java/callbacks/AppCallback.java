package callbacks;

/**
 * A callback MyApplication holds; it declares nothing yet.
 */
public interface AppCallback {
}
