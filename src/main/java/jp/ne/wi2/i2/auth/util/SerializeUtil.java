package jp.ne.wi2.i2.auth.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * シリアライズに関してのUtility
 * staticのみ
 */
public class SerializeUtil {

	/**
	 * コンストラクタ
	 */
	private SerializeUtil(){}

	/**
	 * Serializeを文字列化<br>
	 * 但し、シリアライズするクラスはSerializableのimplementsが必要
	 * @param serializable Serialize
	 * @return シリアライズした文字列（Encode : Base64)
	 */
	public static String serialize(Serializable serializable) {
		/** Serializeをシリアライズ */
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A non-serializable field in the object graph raises IOException here, and null is
		// returned.
		try {
			new ObjectOutputStream(out).writeObject(serializable);
		} catch (IOException ioe) {
			return null;
		}

		/** シリアライズしたデータをBase64Encodeをしてstringへ */
		byte[] byteData = out.toByteArray();
		// DEFAULT inserts line breaks, so decode with the same flag.
		return Base64.encodeToString(byteData, Base64.DEFAULT);
	}
	
	/**
	 * 文字列をデシリアライズ<br>
	 * 但し、Class名が変更もしくは削除された場合は、復元できない
	 * @param serializedStr 対象の文字列
	 * @param clazz 復元するクラス
	 * @return デシリアライジングされたオブジェクト（SerializableなObject)
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deSerialize(String serializedStr, Class<T> clazz) {
		ObjectInputStream ois = null;
		Object obj = null;
		
		try {
			/** 文字列をDecodeし、ByteStreamへ */
			byte[] serializedBytes = Base64.decode(serializedStr, Base64.DEFAULT);
			ByteArrayInputStream byteInputStream = null;
	        byteInputStream = new ByteArrayInputStream(serializedBytes);
	        ois = new ObjectInputStream(byteInputStream);
		    
	        
		    /**
		     * デシリアライジング<br>
		     * 内部的にキャストはされないようだ<br>
		     * 復元後、処理前に復元されたインスタンスの型が合う事を確認<br>
		     */
		    obj = ois.readObject();		    
		} catch (ClassNotFoundException cnfe) {
			// An unknown or renamed class gives null rather than an exception.
			obj = null;
		} catch (IOException ioe){
			obj = null;
		} finally {
			if(ois != null) {
				try {
					ois.close();
				} catch (IOException e2) {
					// nothing to do
				}
				ois = null;
			}
		}
        
        if(obj == null) return null;
        
        // Passes when the object is a clazz, a subclass instance included.
        if(clazz.isInstance(obj)) {            
            /** キャスト・返却 */
        	return (T)obj;
        } else {
            /** キャストできない場合、nullを返却 */
        	return null;
        }
		
	}
	
}
