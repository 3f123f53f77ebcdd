/*
 * Sets up the app-wide libraries once per process: multidex support before anything else loads,
 * then Fresco, the Mint crash session, and the shared Universal Image Loader configuration that
 * later image requests use.
 */
package com.talterel.android.tools;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.splunk.mint.Mint;

import java.io.File;

public class PinApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Fresco.initialize( this );
		Mint.enableDebug();
		Mint.enableLogging(true);
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		// The memory cache is 1024*1024*2 = 2,097,152 bytes; the disk cache in StaticTools' image
		// directory is sized at 1024*1024*150 = 157,286,400 bytes and 100 files, named by hash
		// code, with three loader threads.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
				.memoryCache(new LruMemoryCache(1024*1024*2))
				.memoryCacheSize(1024*1024*2)
				.memoryCacheSizePercentage(16)
				.diskCache(new UnlimitedDiscCache(new File(StaticTools.getImageCacheDir(this))))
				.diskCacheSize(1024*1024*150)
				.diskCacheFileCount(100)
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .defaultDisplayImageOptions(StaticTools.getImLoOpts())
				.threadPoolSize(3)
				.build();
		ImageLoader.getInstance().init(config);

	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext, which runs before onCreate, so classes in secondary dex
		// files can be loaded when the libraries above initialise.
		MultiDex.install(this);
	}

}
