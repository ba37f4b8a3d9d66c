/*
 * Wraps one Apache XML-RPC client pointed at the site's "/xmlrpc" endpoint. call prefixes every
 * method name with "forum." and casts the answer to a struct. response turns that struct into a
 * Response whose data is kept only when "result" is true.
 */
package api;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * The XML-RPC client of one forum site. Every answer is a struct holding at least "result", and
 * "result_text" when the server refuses.
 */
public class ForumApi {
    /**
     * One call's outcome: the server's verdict, its message, and the data when it succeeded.
     */
    public static class Response<T> {
        public boolean success;
        public String message;
        public T data;
    }

    public final XmlRpcClient client = new XmlRpcClient();

    public ForumApi(String forumUrl) throws MalformedURLException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // A forumUrl that does not form a URL throws MalformedURLException here, before any
        // request is made.
        config.setServerURL(new URL(forumUrl + "/xmlrpc"));
        // Timeouts are in milliseconds: 15 s to connect and 30 s to wait for the reply.
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        this.client.setConfig(config);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String method, Object... params) throws XmlRpcException {
        return (Map<String, Object>) this.client.execute("forum." + method, params);
    }

    public static <T> Response<T> response(Map<String, Object> answer, T data) {
        Response<T> response = new Response<>();
        // A missing or non-Boolean "result" counts as a refusal.
        response.success = Boolean.TRUE.equals(answer.get("result"));
        response.message = (String) answer.get("result_text");
        response.data = response.success ? data : null;
        return response;
    }
}
