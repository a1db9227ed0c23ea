package dispatch;

/**
 * Where a state observer hands its work; the first commit names the type only.
 */
public interface Dispatcher {
}
