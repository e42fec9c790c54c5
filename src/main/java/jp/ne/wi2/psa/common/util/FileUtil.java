/*
 * Copies data from an input stream, a byte array or a content URI into a file under the app's
 * internal files directory, and resolves and checks paths there. Each public writeToDataFile turns
 * the caller's relative path into an absolute one with getContentsFullPath and passes it to the
 * matching private writer. The writer creates any missing parent directories, overwrites the
 * target and returns the path relative to the files directory. The public method uses that result
 * only to tell success from failure, returning the absolute path or null. Failures are logged and
 * reported as null rather than thrown.
 */
package jp.ne.wi2.psa.common.util;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.log.Log;

public final class FileUtil {

    /**
     * ログ出力用TAG
     */
    private static final String TAG = jp.ne.wi2.psa.common.util.FileUtil.class.getName();
    /**
     * プロフィール画像
     */
    public static final String PROFILE_PICTURE_COMMON_PATH = "profile";
    /**
     * プロフィール画像
     */
    public static final String PROFILE_PICTURE = "profile/picture";

    private FileUtil() {

    }

    /**
     * ストリームの内容をデータファイルに書き込みます。
     * @param is 書き込むデータ
     * @param path データファイルのパス
     * @return 書き込んだ場合パス、書き込みに失敗した場合null
     */
    public static String writeToDataFile(InputStream is, String path) {
        // パスの生成
        String fullPath = getContentsFullPath(path);
        // 書き込み処理
        String ret = writeToDataFileForFullPath(is, fullPath);
        // The relative path from the writer is discarded, so callers get the absolute path, for
        // example /a/files/profile/picture rather than profile/picture.
        if (ret == null) {
            return null;
        }
        return fullPath;
    }

    /**
     * ストリームの内容をデータファイルに書き込みます。<br>
     * fullPathを絶対指定で書き込みます。
     * 書き込み中のエラーはログ出力し、nullを返します。
     * @param is 書き込むデータ
     * @param fullPath データファイルのパス
     * @return 相対パス、ディレクトリまたはファイルの作成に失敗した場合null
     */
    private static String writeToDataFileForFullPath(InputStream is, String fullPath) {

        // Parent directories, including intermediate ones, are created first because the file
        // cannot be created or opened without them; a failed mkdirs ends the write with null.
        File file = new File(fullPath);
        String dirPath = file.getParent();
        File fileDirPath = new File(dirPath);
        if (!fileDirPath.exists()) {
            // ディレクトリが存在しない場合ディレクトリを作成
            if (!fileDirPath.mkdirs()) {
                return null;
            }
        }

        try {
            // An IOException while creating the empty file is logged and gives null before any
            // data is read from the stream.
            if (!file.exists()) {
                // ファイルが存在しない場合ファイル作成
                if (!file.createNewFile()) {
                    return null;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "ファイルの作成に失敗しました。", e);
            return null;
        }

        // File書き込み
        byte[] readByte = new byte[1024];
        FileOutputStream fos = null;
        try {
            // Passing false for append makes the write replace any existing content from the
            // start.
            fos = new FileOutputStream(file, false);
            int data = 0;
            // Copies in 1024-byte chunks until read returns -1; a 2500-byte stream takes writes of
            // 1024, 1024 and 452 bytes. The stream passed in is not closed here, so the caller
            // keeps ownership of it.
            while ((data = is.read(readByte)) > 0) {
                fos.write(readByte, 0, data);
            }
        } catch (FileNotFoundException e) {
            // Read or write errors are logged and reported to the caller as failure with null.
            Log.e(TAG, "ファイルが見つかりませんでした。", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "ファイルが書き込めませんでした。", e);
            return null;
        } finally {
            // fos stays null when the constructor threw, so only an opened stream is closed; a
            // close failure is only warned about and does not change the result.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.w(TAG, "ファイルをクローズできませんでした。", e);
                }
            }
        }

        // With files directory /a/files (8 characters) and full path /a/files/profile/picture,
        // substring(9) skips the directory and its separator and yields profile/picture.
        String profileImageDirPath = PSAApp.getContext().getFilesDir().getAbsolutePath();
        // When the full path is no longer than the files directory, the empty string is returned;
        // being non-null, it still counts as success for the public caller.
        if (profileImageDirPath.length() < fullPath.length()) {
            return fullPath.substring(profileImageDirPath.length() + 1);
        } else {
            return "";
        }
    }

    /**
     * byte値をデータファイルに書き込みます。
     * @param data 書き込むデータ
     * @param path データファイルのパス
     * @return 書き込んだ場合パス、書き込みに失敗した場合null
     */
    public static String writeToDataFile(byte[] data, String path) {
        // パスの生成
        String fullPath = getContentsFullPath(path);
        // 書き込み処理
        String ret = writeToDataFileForFullPath(data, fullPath);
        if (ret == null) {
            return null;
        }
        return fullPath;
    }

    /**
     * byte値をデータファイルに書き込みます。<br>
     * fullPathを絶対指定で書き込みます。
     * @param data 書き込むデータ
     * @param fullPath データファイルのパス
     * @return 書き込んだ場合相対パス、書き込みに失敗した場合null
     */
    private static String writeToDataFileForFullPath(byte[] data, String fullPath) {
        // A null array is rejected before any directory is created, so nothing is left on disk.
        if (data == null) {
            Log.e(TAG, "保存するファイル情報が存在しません");
            return null;
        }

        File file = new File(fullPath);
        String dirPath = file.getParent();
        File fileDirPath = new File(dirPath);
        if (!fileDirPath.exists()) {
            // ディレクトリが存在しない場合ディレクトリを作成
            if (!fileDirPath.mkdirs()) {
                return null;
            }
        }

        // 値保存
        BufferedOutputStream bos = null;
        // The inner finally closes the buffered stream, which also closes the FileOutputStream it
        // wraps; an IOException from open, write, flush or close reaches the outer catch and gives
        // null.
        try {
            try {
                bos = new BufferedOutputStream(new FileOutputStream(file, false));
                bos.write(data, 0, data.length);
                bos.flush();
            } finally {
                if (bos != null) {
                    bos.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }

        String profileImageDirPath = PSAApp.getContext().getFilesDir().getAbsolutePath();
        return fullPath.substring(profileImageDirPath.length() + 1);
    }

    /**
     * uriをデータファイルに書き込みます。
     * @param uri uri
     * @param path データファイルのパス
     * @return 書き込んだ場合パス、書き込みに失敗した場合null
     */
    public static String writeToDataFile(Uri uri, String path) {
        // パスの生成
        String fullPath = getContentsFullPath(path);
        // 書き込み処理
        String ret = writeToDataFileForFullPath(uri, fullPath);
        if (ret == null) {
            return null;
        }
        return fullPath;
    }

    /**
     * uriをデータファイルに書き込みます。<br>
     * fullPathを絶対指定で書き込みます<br>
     * @param uri ファイルのURI
     * @param fullPath データファイルのパス
     * @return 書き込んだ場合相対パス、書き込みに失敗した場合null
     */
    private static String writeToDataFileForFullPath(Uri uri, String fullPath) {
        File file = new File(fullPath);
        String dirPath = file.getParent();
        File fileDirPath = new File(dirPath);
        if (!fileDirPath.exists()) {
            // ディレクトリが存在しない場合ディレクトリを作成
            if(!fileDirPath.mkdirs()) {
                return null;
            }
        }

        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = (FileInputStream) PSAApp.getContext().getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();

            // transferTo copies from position 0 for the input channel's whole size in one call, so
            // no buffer loop is needed.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            // Each stream is closed in its own try block, so a failure closing the input still
            // lets the output be closed.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.w(TAG, e.getMessage(), e);
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }

        String profileImageDirPath = PSAApp.getContext().getFilesDir().getAbsolutePath();
        return fullPath.substring(profileImageDirPath.length() + 1);
    }


    /**
     * コンテンツフルパスを生成します。
     * @param path 相対パス
     * @return フルパス
     */
    public static String getContentsFullPath(String path) {

        // アプリのファイルディレクトリのパス取得
        String profileFullPath = PSAApp.getContext().getFilesDir().getAbsolutePath();

        StringBuilder strBuilder = new StringBuilder(profileFullPath);
        // A blank path yields the files directory itself.
        if (StringUtil.isBlank(path)) {
            return strBuilder.toString();
        }

        // A separator is inserted only when path lacks a leading one, so profile/picture and
        // /profile/picture both give /a/files/profile/picture.
        if (!path.startsWith(File.separator)) {
            strBuilder.append(File.separator);
        }
        strBuilder.append(path);

        return strBuilder.toString();

    }

    /**
     * 対象のパス上のファイルが存在するか判定します。
     * @param path 相対パス
     * @return ファイル存在有り：true ファイル存在なし：false
     */
    public static boolean isExisting(String path) {
        // Resolves against the files directory like the writers, so callers pass the same relative
        // path they wrote with.
        String fullPath = getContentsFullPath(path);
        File file = new File(fullPath);
        return file.exists();
    }
}
