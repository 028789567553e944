package app.common;

/**
 * What a dialog button or menu item does when clicked.
 */
public interface Action {
    void run();
}
