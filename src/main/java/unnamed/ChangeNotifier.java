/*
 * Keeps one shared Observable, made on first use; notifyChange calls setChanged first because
 * notifyObservers does nothing unless the object is marked changed.
 */
package unnamed;

import java.util.Observable;

/**
 * Tells observers that a user setting changed.
 */
public class ChangeNotifier extends Observable {

    private static ChangeNotifier instance;

    public static synchronized ChangeNotifier getInstance() {
        if (instance == null) {
            instance = new ChangeNotifier();
        }
        return instance;
    }

    public void notifyChange() {
        setChanged();
        notifyObservers();
    }
}
