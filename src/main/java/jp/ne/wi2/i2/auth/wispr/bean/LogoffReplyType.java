package jp.ne.wi2.i2.auth.wispr.bean;

/**
 * WISPr Logoffレスポンスの情報を保持するBeanクラスです。
 */
public class LogoffReplyType extends BaseMessageType
{
	/** シリアルバージョン */
	private static final long serialVersionUID = 8010798482658738135L;

}
