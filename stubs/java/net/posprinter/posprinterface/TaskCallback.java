package net.posprinter.posprinterface;

/**
 * Stand-in for the printer vendor's SDK (no registry serves it): the outcome of one printer task,
 * called on the main thread.
 */
public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
