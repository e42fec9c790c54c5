package jp.ne.wi2.i2.auth.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * リソースに関連するUtility
 */
public class ResourceUtil {
	
	/**
	 * コンストラクタ
	 */
	protected ResourceUtil() {}
	
	
	/**
	 * ClassLoaderを返却
	 * @return ClassLoader
	 */
	public static ClassLoader getClassLoader() {
		// The thread's context loader may be null, and then every lookup below returns null.
		return Thread.currentThread().getContextClassLoader();
	}
	
	/**
	 * Classpathからリソースを取得。
	 * 
	 * @param resourcePath リソース取得パス
	 * @return URLクラス
	 */
	public static URL getResourceURL(String resourcePath) {
		return getResourceURL(resourcePath, getClassLoader());
	}
	
	/**
	 * Classpathからリソースを取得。
	 * 
	 * @param resourcePath リソース取得パス
	 * @param loader クラスローダー(nullの場合、nullを返却）
	 * @return URLクラス
	 */
	public static URL getResourceURL(String resourcePath, ClassLoader loader ) {
		// Null path or loader yields null instead of throwing.
		if(resourcePath == null || loader == null) return null;
		
		return loader.getResource(resourcePath);
	}

	/**
	 * Classpathからリソースを取得。
	 * 
	 * @param resourcePath リソース取得パス
	 * @return InputStream
	 */
	public static InputStream getResourceStream(String resourcePath) {
		return getResourceStream(resourcePath, getClassLoader());
	}
	
	
	/**
	 * Classpathからリソースを取得。
	 * 
	 * @param resourcePath リソース取得パス
	 * @param loader クラスローダー
	 * @return InputStream
	 */
	public static InputStream getResourceStream(String resourcePath, ClassLoader loader) {
		URL url = getResourceURL(resourcePath, loader);
		if(url == null) return null;
		
		try {
			// The caller owns the returned stream and must close it; open failures come back as
			// null.
			return url.openStream();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 指定されたリソースが存在するかを判別
	 * @param path リソースパス
	 * @return リソースが存在する場合、true
	 */
	public static boolean isExist(String path) {
		// Checks the classpath only, not the file system used by getResourceFileStream.
		return (getResourceURL(path) != null);
	}
	
	/**
	 * ファイルパスよりInputStreamを取得。
	 * @param filePath ファイルパス
	 * @return InputStream
	 */
	public static InputStream getResourceFileStream(String filePath) {
		InputStream inS = null;
		
		try {
			// Turns FileNotFoundException, e.g. from an unreadable file, into a null result.
			inS = getResourceFileStreamWithException(filePath);
		} catch (IOException e) {
			// nothing to do
		}
		return inS;
	}
	
	/**
	 * ファイルパスよりInputStreamを取得。
	 * @param filePath ファイルパス
	 * @return InputStream
	 * @throws FileNotFoundException
	 */
	public static InputStream getResourceFileStreamWithException(String filePath)
			throws FileNotFoundException {
		if (filePath == null) {
			return null;
		}

		File f = new File(filePath);

		// A missing file returns null; a path that exists but cannot be opened still throws.
		if(!f.exists()) {
			return null;
		}

		// The caller owns this stream and must close it.
		return new FileInputStream(f);
	}

}
