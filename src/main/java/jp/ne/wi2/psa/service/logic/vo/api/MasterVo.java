/*
 * Parses the master response. Each element of the "message" array becomes a Message, stored in a
 * HashMap under its message_id so callers can look one up by ID, and the top-level response_code
 * is kept as the status code.
 */
package jp.ne.wi2.psa.service.logic.vo.api;

import java.util.HashMap;
import java.util.Map;

import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

/**
 * マスタ情報（メッセージ情報含む）を取得するAPI
 */
public class MasterVo extends BaseApiResponseVo {

    private String                 status_code;
    private Map<String, Message> messages;

    public MasterVo(JSONObject jsonObject) {
        super(jsonObject);

        status_code    = JsonUtil.getString(jsonObject, "response_code");

        // Being a HashMap, the iteration order of getMessages does not follow the JSON array; if
        // two elements share a message_id, the later one replaces the earlier.
        messages = new HashMap<String, Message>();
        for(JSONObject message : JsonUtil.getObjectList(jsonObject, "message")) {
            Message objMessage = new Message();
            objMessage.setService_id(JsonUtil.getString(message, "service_id"));
            objMessage.setProduct_id(JsonUtil.getString(message, "product_id"));
            objMessage.setMessage_id(JsonUtil.getString(message, "message_id"));
            objMessage.setTitle(JsonUtil.getString(message, "title"));
            objMessage.setBody(JsonUtil.getString(message, "body"));
            objMessage.setIntended_use(JsonUtil.getString(message, "intended_use"));
            // message_id is read a second time for the key, so each key equals the stored entry's
            // own message_id.
            messages.put(JsonUtil.getString(message, "message_id"), objMessage);
        }
    }

    public String getStatus_code() {
        return status_code;
    }

    /**
     * Returns the map held by this object, not a copy.
     */
    public Map<String, Message> getMessages() {
        return messages;
    }

    /**
     * Returns null when no message has the given ID, as HashMap.get does.
     */
    public Message getMessage(String messageId) {
        return messages.get(messageId);
    }

    /**
     * An inner class filled only through its setters in the constructor loop; every field is kept
     * as a string, including service_id and product_id.
     */
    public class Message {
        private String service_id;
        private String product_id;
        private String message_id;
        private String title;
        private String body;
        private String intended_use;

        public String getService_id() {
            return service_id;
        }

        public void setService_id(String service_id) {
            this.service_id = service_id;
        }

        public String getProduct_id() {
            return product_id;
        }

        public void setProduct_id(String product_id) {
            this.product_id = product_id;
        }

        public String getMessage_id() {
            return message_id;
        }

        public void setMessage_id(String message_id) {
            this.message_id = message_id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getIntended_use() {
            return intended_use;
        }

        public void setIntended_use(String intended_use) {
            this.intended_use = intended_use;
        }
    }

}
