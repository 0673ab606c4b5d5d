/*
 * Gives each instance an id from the subclass's incIdCount, taken during construction.
 */
package net.zalvonex.android.mabase;

public abstract class IdProvider {
    public final int mid;

    public IdProvider() {
        mid= incIdCount();
    }

    public abstract int incIdCount();

}
