/*
 * Uses the base history dialog fragment as it is, adding nothing.
 */
package net.zalvonex.android.app;

import net.zalvonex.android.mabase.AbstractHistoryDialogFragment;

public class HistoryDialogFragment extends AbstractHistoryDialogFragment {
}
