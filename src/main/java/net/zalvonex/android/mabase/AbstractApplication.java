/*
 * Base application class that opens packaged assets as file descriptors. A failure is reported on
 * standard output and returned as null instead of being thrown.
 */
package net.zalvonex.android.mabase;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;

abstract
public class AbstractApplication extends Application 
{
	/**
	 * A static slot for an application-wide context, shared by all code in the process.
	 */
	public static Context mAppContext;
	public final AssetFileDescriptor getAsset(AssetManager assets, String asset_name)
	{
		AssetFileDescriptor descriptor;
		try
		{
			// openFd throws IOException when the asset is missing or cannot be opened as a
			// descriptor. Callers must check the result for null.
			descriptor = assets.openFd(asset_name);
		}
		catch (IOException e)
		{
			System.out.println("Error opening asset file, error: " + e);
			descriptor = null;
		}
		return descriptor;
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}
}
