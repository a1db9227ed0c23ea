package dispatch;

/**
 * Where a state observer hands its work.
 */
public interface Dispatcher {
}
