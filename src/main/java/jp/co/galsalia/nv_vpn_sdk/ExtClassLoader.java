/*
 * Extracts a dex file named "ext" from the app's assets into a private folder, builds a
 * DexClassLoader over it, and uses reflection through Application.mBase.mPackageInfo to replace
 * the LoadedApk's mClassLoader with a loader that sends class names under the listed prefixes to
 * that dex loader. init must run first: it installs both loaders, then calls loadJNI on the VPN
 * service class by reflection. The asset is copied again only when the package's lastUpdateTime is
 * newer than the value saved in shared preferences after the last successful copy. If the dex
 * loader cannot be built, the original loader is put back.
 */
package jp.co.galsalia.nv_vpn_sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import jp.co.galsalia.nv_vpn_sdk.internal.DebugLogBase;

/**
 * VPN本体クラス等の拡張を行う為のClassLoader.
 *
 * SDKの初期化時
 *   defaultLoader  : アプリ起動時の既定のClassLoader
 *   extLoader      : VPN本体クラス等の拡張を行う為のClassLoader
 *
 *
 */
class ExtClassLoader {

	/**
	 * VPNSDKのClassLoaderが後処理する必要のあるパッケージ名を指定.
	 * このパッケージ名から始まるクラスは、extLoaderでロードする.
	 */
	private static final String[] FORCE_EXT_LOAD_CLASS_PREFIX = new String[]{
		"jp.co.galsalia.nv_vpn_sdk.extension.",
		"jp.co.galsalia.vpn."
	};

	/** VPN本体クラスのパッケージ名プレフィックス */
	private static final String STRONG_SWAN_CLASS_PREFIX = "jp.co.galsalia.vpn.";

	/** 最適化済みdexの出力先フォルダー名 */
	private static final String EXTS_O_FOLDER_NAME = "o_exts";

	/** アプリケーションインスタンス */
	private final Application mApp;

	/** 現在のデフォルトClassLoader */
	private ClassLoader defaultLoader = null;

	/** ext拡張クラスを提供するClassLoader */
	private ClassLoader extLoader = null;

	/**
	 * コンストラクタ.
	 * @param app Application
	 */
	ExtClassLoader(final Application app) {
		mApp = app;
	}

	/**
	 * SDK内に一緒に提供されているファイルを取り出してファイルパスを返す.
	 *
	 * @param fileName SDK内に一緒に提供されているファイル名
	 * @param assetsSourceDir 展開元フォルダー名
	 * @param outDirId 展開先フォルダー名
	 * @return 保存先のファイルパス
	 */
	private String copyAssetFile(final String fileName, final String assetsSourceDir, final String outDirId) {
		InputStream in = null;
		FileOutputStream out = null;
		String path = null;

		// The saved value defaults to -1, so the first call always extracts; later calls reuse the
		// copied file until the package update time grows.
		if (isUpdateExt()) {
			// 更新時間が異なる為、元のファイルを展開し直す.
			String src = assetsSourceDir + "/" + fileName;
			try {
				in = mApp.getAssets().open(src);

				// mkdirs does nothing harmful when getDir has already created the folder; the copy
				// overwrites any earlier file of the same name.
				File outDir = mApp.getDir(outDirId, Context.MODE_PRIVATE);
				outDir.mkdirs();
				File file = new File(outDir, "" + fileName);
				path = file.getAbsolutePath();

				out = new FileOutputStream(file);
				byte[] buf = new byte[4096];
				// Copies in 4096-byte chunks until read returns -1 at end of stream.
				for (int size = 0; (size = in.read(buf)) > 0; ) {
					out.write(buf, 0, size);
				}

				// 正常終了
				mApp.getSharedPreferences("NV_VPN_SDK_PREFERENCE", Context.MODE_PRIVATE)
						.edit()
						.putLong("lastUpdateTime", getLastUpdateTime())
						.apply();

				return file.getAbsolutePath();
				
			} catch (IllegalArgumentException ex) {
				// nop
				
			} catch (IOException ex) {
				// nop
				
			} finally {
				// This finally block also runs after the return at the end of the try, so both
				// streams are always closed on success and on failure; errors from close are
				// ignored.
				if (in != null) {
					try {
						in.close();
					} catch (IOException ex2) {
						// nop
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException ex2) {
						// nop
					}
				}
			}

		} else {
			// 更新時間が同一の為、既に展開済のファイルを使用する.
			File outDir = mApp.getDir(outDirId, Context.MODE_PRIVATE);
			// In this branch a missing file falls through to null; the asset is not extracted
			// again until the package update time changes.
			File file = new File(outDir, "" + fileName);

			if (file.exists()) {
				// 正常終了
				try {
					path = file.getAbsolutePath();
					return path;
					
				} catch (IllegalArgumentException ex) {
					// nop
				}
			}
		}

		// Reached on an IO or argument failure during extraction, or when the reused file is
		// missing; callers treat null as failure.
		return null;
	}
	
	/**
	 * インスタンスからフィールドを取得する.
	 * @param instance フィールドを取得するインスタンス
	 * @param fieldName フィールドの文字列
	 * @return フィールド
	 * @throws NoSuchFieldException フィールドが見つからなかった
	 */
	private static Field getField(final Object instance, final String fieldName) throws NoSuchFieldException {
		// Walks from the runtime class up through its superclasses, so a field declared higher up,
		// such as mBase on ContextWrapper, is still found; the match nearest the runtime class
		// wins.
		for (Class cls = instance.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				Field f = cls.getDeclaredField(fieldName);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException ex) {
				// nop
			}
		}
		// Reached only after Object has been searched without a match.
		throw new NoSuchFieldException("Not found Field:" + fieldName);
	}
	
	/**
	 * インスタンスからフィールドのオブジェクトを取得する.
	 * @param instance フィールドを取得するインスタンス
	 * @param fieldName フィールドの文字列
	 * @return フィールドのオブジェクト
	 * @throws NoSuchFieldException フィールドが見つからなかった
	 * @throws IllegalAccessException フィールドにアクセスできなかった
	 */
	private static Object getFieldObject(final Object instance, final String fieldName)
			throws NoSuchFieldException, IllegalAccessException {
		Field field = getField(instance, fieldName);
		try {
			return field.get(instance);
		} catch (ClassCastException ex) {
			// 通常ここに入ることはありません。
			throw new IllegalArgumentException("Cast object error:" + fieldName);
		}
	}

	/**
	 * アプリケーションの最終更新日を取得する.
	 * @return アプリケーションの最終更新日
	 */
	private long getLastUpdateTime() {
		try {
			// Falls back to 0 on failure; because the saved default is -1, a first run still
			// extracts.
			return mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return 0;
	}

	/**
	 * SDK内に一緒に提供されているextファイルから、VPN本体クラスを読み込むClassLoaderを作成する.
	 * @param target_ext extファイルのファイル名
	 * @return 取得できた場合はextLoader、失敗した場合はnull
	 */
	private  ClassLoader installExtLoader(final String target_ext) {
		// Reads asset "exts/ext" and writes it into the private "exts" folder under the same name.
		String src = copyAssetFile(target_ext, "exts", "exts");
		if (src != null) {
			File dexOutputDir = mApp.getDir(EXTS_O_FOLDER_NAME, Context.MODE_PRIVATE);
			dexOutputDir.mkdirs();
			File libPath = mApp.getDir("exts", Context.MODE_PRIVATE);
			// Arguments are the dex path, the optimized-dex output folder, the native library
			// folder and the parent. The parent is the original loader, not the replacement, so
			// classes missing from the dex resolve normally without looping back through the
			// prefix redirect.
			return new DexClassLoader(src, dexOutputDir.getAbsolutePath(), libPath.getAbsolutePath(), defaultLoader);
		}
		return null;
	}
	
	/**
	 * 指定のクラス名が指定のPrefixのいずれかで始まるか判定する.
	 * @param exclasses 判定に使うPrefix
	 * @param className 判定するクラス名
	 * @return いずれかのPrefixで始まる場合は、true
	 */
	private static boolean isPrefixMatch(final String[] exclasses, final String className) {
		for (String n: exclasses) {
			if (className.startsWith(n)) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * このVPNSDKはアップデートする必要があるか判定する.
	 * @return VPNSDKはアップデートする必要がある場合、true
	 */
	private boolean isUpdateExt() {
		SharedPreferences pref = mApp.getSharedPreferences("NV_VPN_SDK_PREFERENCE", Context.MODE_PRIVATE);
		long last = pref.getLong("lastUpdateTime", -1L);

		// Example: saved 1000 and package 2000 gives true, so the asset is copied again; equal
		// values give false.
		return (last < getLastUpdateTime());
	}

	/**
	 * VPN本体クラスを読み込むClassLoaderを設定する.
	 * @return 成功した場合、true
	 */
	private boolean loadExtClassLoader() {
		Object packageInfo;
		try {
			// アプリケーションのmBase(ContextImpl)を取得.
			Context mBase = (Context) getFieldObject(mApp, "mBase");

			// mBaseのmPackageInfo(LoadedApk)を取得.
			packageInfo = getFieldObject(mBase, "mPackageInfo");

			// private ClassLoader mClassLoader を defaultLoaderに保存.
			defaultLoader = (ClassLoader) getFieldObject(packageInfo, "mClassLoader");

			ClassLoader newClassLoader = null;
			// When the default loader is a PathClassLoader, the replacement is also a
			// PathClassLoader, built over the extracted "ext" file path with the default as
			// parent. Otherwise it is a plain ClassLoader that only delegates to the default.
			if (defaultLoader instanceof PathClassLoader) {
				newClassLoader = new ExtPathClassLoaderInternal(
						new File(mApp.getDir("exts", Context.MODE_PRIVATE), "ext").getAbsolutePath(),
						defaultLoader);
			} else {
				newClassLoader = new ExtClassLoaderInternal(defaultLoader);
			}

			// mClassLoader の入れ替え
			setFieldObject(packageInfo, newClassLoader, "mClassLoader");

		} catch (NoSuchFieldException ex) {
			ex.printStackTrace();
			DebugLogBase.err(this, "Can't override default class loader (NoSuchFieldException)");
			return false;

		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
			DebugLogBase.err(this, "Can't override default class loader (IllegalAccessException)");
			return false;
		}

		extLoader = installExtLoader("ext");
		if (extLoader == null) {
			// 失敗した場合、mClassLoader を元に戻す
			try {
				// Puts the original loader back and clears defaultLoader; false is returned
				// whether or not the restore succeeds.
				setFieldObject(packageInfo, defaultLoader, "mClassLoader");
				defaultLoader = null;
			} catch (NoSuchFieldException ex) {
				ex.printStackTrace();
				DebugLogBase.err(this, "Can't restore default class loader (NoSuchFieldException)");

			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
				DebugLogBase.err(this, "Can't restore default class loader (IllegalAccessException)");
			}

			return false;
		}

		return true;
	}
	
	/**
	 * インスタンスに値を設定する.
	 * @param instance フィールドを設定するインスタンス
	 * @param obj フィールドに設定するオブジェクト
	 * @param fieldName フィールドの文字列
	 * @throws NoSuchFieldException フィールドが見つからなかった場合
	 * @throws IllegalAccessException フィールドにアクセスできなかった場合
	 */
	private static void setFieldObject(final Object instance, final Object obj, final String fieldName)
			throws NoSuchFieldException, IllegalAccessException {
		Field field = getField(instance, fieldName);
		field.set(instance, obj);
	}

	/**
	 * VPN本体クラス等の拡張を行う為のClassLoader.<br />
	 * 拡張クラスが存在しない場合は、nullを返す.
	 * @return VPN本体クラス等の拡張を行う為のClassLoader
	 */
	public ClassLoader getClassLoader() {
		if (extLoader != null) {
			return extLoader;
		} else {
			return null;
		}
	}
	
	/**
	 * SDKの初期化.
	 * @return VPN本体の初期化に成功した場合、true
	 */
	public boolean init() {
		// The boolean result is not used; the extLoader check below catches both failure paths.
		loadExtClassLoader();

		if (extLoader == null) {
			return false;
		}

		try {
			// loadJNI is called as a static method, with a null receiver and the Application as
			// its Context argument; any reflective failure prints the stack trace and returns
			// false.
			getClassLoader()
					.loadClass("jp.co.galsalia.vpn.logic.GalsaLiaVpnService")
					.getMethod("loadJNI", Context.class)
					.invoke(null, mApp);
			return true;
			
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		}
		return false;
	}
	

	/**
	 * 既定のClassLoaderがPathClassLoaderの場合に差し替えるClassLoader.
	 *
	 */
	class ExtPathClassLoaderInternal extends PathClassLoader {
		
		/**
		 * コンストラクタ.
		 * @param path パス
		 * @param parent 親ClassLoader
		 */
		public ExtPathClassLoaderInternal(final String path, final ClassLoader parent) {
			super(path, parent);
		}

		// 指定Prefixのクラスは extLoader から読み込む
		@Override
		public Class<?> loadClass(final String className) throws ClassNotFoundException {
			// Example: "jp.co.galsalia.vpn.logic.GalsaLiaVpnService" matches the second prefix and
			// goes to extLoader, while "jp.co.galsalia.nv_vpn_sdk.SDK" matches none and goes to
			// super.
			if (extLoader != null) {
				if (isPrefixMatch(FORCE_EXT_LOAD_CLASS_PREFIX, className)) {
					Class<?> r = extLoader.loadClass(className);
					// A ClassNotFoundException from extLoader is passed on to the caller; the
					// fallback to super runs only when the result is null.
					if (r == null) {
						DebugLogBase.err(this, "Class Not Found in ext classes. class=" + className);
						return super.loadClass(className);
					}
					return r;
				}
			}
			return super.loadClass(className);
		}
	}

	
	/**
	 * 既定のClassLoaderがPathClassLoader以外の場合に差し替えるClassLoader.
	 *
	 */
	class ExtClassLoaderInternal extends ClassLoader {
		
		/**
		 * コンストラクタ.
		 * @param parent 親ClassLoader
		 */
		ExtClassLoaderInternal(final ClassLoader parent) {
			super(parent);
		}
		
		
		@Override
		public Class<?> loadClass(final String className) throws ClassNotFoundException {
			// Same routing as the PathClassLoader variant; here super.loadClass delegates to the
			// default loader passed in as the parent.
			if (extLoader != null) {
				if (isPrefixMatch(FORCE_EXT_LOAD_CLASS_PREFIX, className)) {
					Class<?> r = extLoader.loadClass(className);
					if (r == null) {
						DebugLogBase.err(this, "Class Not Found in ext classes. class=" + className);
						return super.loadClass(className);
					}
					return r;
				}
			}
			return super.loadClass(className);
		}

	}
}
