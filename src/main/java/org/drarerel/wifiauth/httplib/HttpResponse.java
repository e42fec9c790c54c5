package org.drarerel.wifiauth.httplib;

/**
 * IN接続・OUT接続に共通のHTTPレスポンス格納クラス.
 * ステータスコード・ResponseBodyを格納します。
 *
 */
class HttpResponse {
    /**
     * 408 is also used when the request fails with an IOException.
     */
    private int statusCode;
  
    /**
     * Null for any status other than 200 and for failed requests.
     */
    private String bodyData;

    /**
     *コンストラクタ.
     * @param statusCode : HttpレスポンスCode
     * @param bodyData : Response Body
     */
    public HttpResponse(int statusCode, String bodyData) {
        super();
        this.statusCode = statusCode;
        this.bodyData = bodyData;
    }

    /**
     * ステータス Codeを受け取り するメソット.
     * 
     * @return ステータス Code
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * ステータス Codeを保存します。
     * 
     * @param statusCode ステータス Code
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Bodyを受け取り.
     */
    public String getBodyData() {
        return bodyData;
    }

    /**
     * Body 設定.
     */
    public void setBodyData(String bodyData) {
        this.bodyData = bodyData;
    }

}
