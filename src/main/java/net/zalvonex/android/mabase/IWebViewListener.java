/*
 * Marker interface with no methods.
 */
package net.zalvonex.android.mabase;

public interface IWebViewListener {
}
