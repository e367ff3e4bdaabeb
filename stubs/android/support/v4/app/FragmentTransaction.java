// Stand-in for the Support Library's FragmentTransaction, over android.app.FragmentTransaction.
package android.support.v4.app;

import android.app.Fragment;

public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Takes a framework Fragment, where the library's replace takes its own support Fragment.
     */
    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
