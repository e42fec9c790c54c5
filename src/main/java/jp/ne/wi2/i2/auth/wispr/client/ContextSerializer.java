package jp.ne.wi2.i2.auth.wispr.client;

/** 生成したcontextをSerialize可能なインターフェースです。 */
public interface ContextSerializer
{
	/**
	 * context情報をSerializeします。
	 * 
	 * @param httpContext セットするシリアライズの対象情報
	 */
	void serializeContext(WISPrHttpContext httpContext);

	/**
	 * Serializeしたcontext情報を戻します。
	 * 
	 * @return contextインスタンス情報
	 */
	WISPrHttpContext deSerializeContext();

	/** Serializeしたcontext情報を削除します。 */
	void removeSerializeContext();

	/**
	 * Serializeのcontext情報が存在するかを示します。
	 * 
	 * @return Serializeのcontext情報が存在する場合<code>true</code> / Serializeのcontext情報が存在しない場合<code>false</code>
	 */
	boolean hasSerializeContext();
}
