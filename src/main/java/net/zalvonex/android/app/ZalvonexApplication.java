/*
 * Application start-up that loads the native libraries and registers the bundled content packages
 * with native code. Assets are handed over as the APK path together with each asset descriptor's
 * start offset and length. The steps run in a fixed order: paths and init, the package index, the
 * package list, each package's description and its files, and only then cmStart. It also holds the
 * static routine that applies the stored UI language, which needs onCreate to have set
 * mAppContext.
 */
package net.zalvonex.android.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.List;
import java.util.Locale;

import net.zalvonex.android.mabase.AbstractApplication;

public class ZalvonexApplication extends AbstractApplication {

	{
		try {
			// On releases before Lollipop the two base libraries are loaded ahead of zalvonex_net.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				System.loadLibrary("zalvonex");
				System.loadLibrary("piibelcpp");
			}
		} catch (Exception e) {
		}
		// Loaded outside the try, so a failure here is not caught and stops the application from
		// starting.
		System.loadLibrary("zalvonex_net");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept in a static field so the static setUILanguageFromPrefs, also called from settings,
		// can reach the resources.
		mAppContext = getApplicationContext();

		String filesPath = mAppContext.getFilesDir().toString();
		String packagePath = mAppContext.getPackageResourcePath();
		AssetManager am = mAppContext.getAssets();

		cmLoadPaths(filesPath, filesPath);
		pmInit();

		AssetFileDescriptor desc;
		String modulesPath = "modules/";
		String indexName = "index.json";
		String moduleName = "package.json";

		// first read packages index
		desc = getAsset(am, modulesPath + indexName);
		if (desc != null) {
			// Without an index asset this step is skipped, but pmLoadPackages still runs.
			pmLoadIndex(packagePath, "assets/" + modulesPath + indexName, (int) desc.getStartOffset(), (int) desc.getLength());
		}
		pmLoadPackages();

		String modulePath;

		String moduleHash, filename, storedName, fileType;
		List<String> moduleNames = pmPackageNames();
		List<String> moduleFiles;

		// Each package is described by modules/<name>/package.json, loaded only if that asset
		// exists; a package with no hash gets no files installed.
		for (String packageName : moduleNames) {
			modulePath = modulesPath + packageName + "/";

			desc = getAsset(am, modulePath + moduleName);
			if (desc != null) {
				pmLoadPackage(packagePath, packageName, (int) desc.getStartOffset(), (int) desc.getLength());
			}

			moduleHash =  pmPackageHash(packageName);
			if (moduleHash != null) {
				// package files come in groups of three entries: name, stored name, type
				moduleFiles = pmPackageFiles(packageName);
				// One file per triple, so the list length must be a multiple of three or get
				// throws; for six entries k takes 0 and 3.
				for (int k = 0, size = moduleFiles.size(); k < size; k += 3) {
					filename = moduleFiles.get(k);
					storedName = moduleFiles.get(k + 1);
					fileType = moduleFiles.get(k + 2);
					// Entries of type tree are skipped; a null type counts as a file.
					if (fileType == null || !fileType.equals("tree")) {
						desc = null;
						if (!packageName.equals(filename)) {	// skip the entry named after the package
							desc = getAsset(am, modulePath + filename);
						}
						// fall back to the package hash, then to the stored name, zipped variant first
						if (desc == null) {
							desc = getAsset(am, modulePath + moduleHash + ".z");
						}
						if (desc == null) {
							desc = getAsset(am, modulePath + moduleHash);
						}
						if (desc == null) {
							desc = getAsset(am, modulePath + storedName + ".z");
						}
						if (desc == null) {
							desc = getAsset(am, modulePath + storedName);
						}
						// The file is installed under its listed name whichever candidate asset
						// was found; if none exists the file is skipped without error.
						if (desc != null) {
							pmInstallPackage(packageName, packagePath, filename, (int) desc.getStartOffset(), (int) desc.getLength());
						}
					}
				}
			}
		}

		// Called once every package has gone through the loop above.
		cmStart();

		// The stored UI language is applied only when hasSerialized reports true; otherwise the
		// locale is left unchanged.
		if (hasSerialized()) {
			setUILanguageFromPrefs();
		}
	}

	/**
	 * Applies the stored language to the application resources and to the JVM default locale, so
	 * it must run after onCreate has set mAppContext. On API 17 and later a copy of the
	 * configuration is edited via setLocale; older releases edit the live object's locale field.
	 */
	public static void setUILanguageFromPrefs() {
		String lang = getPrefsLanguage();
		Context ctx = mAppContext;
		Resources resources = ctx.getResources();
		Configuration currConfiguration;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			currConfiguration = new Configuration(resources.getConfiguration());
		} else {
			currConfiguration = resources.getConfiguration();
		}
		// The region is everything from index 3 of the native locale string, so that string needs
		// at least 3 characters; for "en_US" it gives "US".
		Locale loc = new Locale(lang, getLocaleFromLang(lang).substring(3));
		Locale.setDefault(loc);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			currConfiguration.setLocale(loc);
		} else {
			currConfiguration.locale = loc;
		}
		// Pushes the new locale into these resources so later string lookups use it.
		resources.updateConfiguration(currConfiguration, resources.getDisplayMetrics());
	}

	public native void cmLoadPaths(final String currentPath, final String historyPath);
	public native void pmInit();
	public native void pmLoadIndex(final String basePath, final String modulesIndex, final long offset, final long size);
	public native void pmLoadPackage(final String basePath, final String packagePath, final long offset, final long size);
	public native void pmInstallPackage(final String packageName, final String basePath, final String zipPath, final long offset, final long size);
	public native void pmLoadPackages();
	public native List<String> pmPackageNames();
	public native String pmPackageHash(final String packagePath);
	public native List<String> pmPackageFiles(final String packageName);

	public native void cmStart();

	public native boolean hasSerialized();

	public static native String getLocaleFromLang(String language);
	public static native String getPrefsLanguage();
}
