/*
 * Base activity whose memory-trim completion callback does nothing.
 */
package net.zalvonex.android.app;

import net.zalvonex.android.mabase.AbstractBaseActivity;

public class InfoActivity extends AbstractBaseActivity {
	@Override
	public void onTrimMemComplete() {
	}
}
