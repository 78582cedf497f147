/*
 * Builds and sends one HTTP request: a factory picks GET or POST, withAuth and withBody set
 * optional state, and send turns the request from request() into a RestResult. Credentials become
 * a Basic header and a POST picks up its body only inside send, so both builders must be called
 * before it. Every send builds a new HttpClient around a lazily created, shared SSL socket
 * factory and closes it with the response once the result is read, and any failure is reported as
 * the error result rather than thrown.
 */
package ru.renrafen.utils;

import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public abstract class RestCall {
    protected final String url;
    protected String body;
    private String login;
    private String pwd;
    private static SSLConnectionSocketFactory SSL_SF;

    public static RestCall GET(final String url) {
        return new GET(url);
    }

    public static RestCall POST(final String url) {
        return new POST(url);
    }

    /**
     * Private, so only the nested GET and POST classes can extend this class.
     */
    private RestCall(final String url) {
        this.url = url;
    }

    protected abstract HttpRequestBase request();

    public RestCall withAuth(String login, String pwd) {
        this.login = login;
        this.pwd = pwd;
        return this;
    }

    public RestCall withBody(final String body) {
        this.body = body;
        return this;
    }

    public RestResult send() {
        HttpRequestBase req = this.request();
        if (DMUtils.isNotEmpty(login)) {
            // Credentials are joined as "login:pwd"; a null pwd becomes the text "null" through
            // string concatenation.
            String encoder = DMUtils.toBase64(DMUtils.toBytes(login + ":" + pwd));
            req.addHeader("Authorization", "Basic " + encoder);
        }
        try (CloseableHttpClient client = httpClient();
             CloseableHttpResponse response = client.execute(req)) {
            return RestResult.of(response);
        } catch (Exception ex) {
            System.out.println("RestCaller.run (" + this.url + "): " + ex);
            return RestResult.error();
        }
    }

    private static CloseableHttpClient httpClient() {
        // The factory is built once and reused by later calls; if creating the default SSL context
        // throws, the field stays null and the builder is handed null.
        if (SSL_SF == null) {
            SSLContext sslContext = null;
            try {
                sslContext = SSLContexts.createDefault();
            } catch (Exception ignored) {
            }
            if (sslContext != null)
                SSL_SF = new SSLConnectionSocketFactory(sslContext);
        }
        return HttpClientBuilder.create().setSSLSocketFactory(SSL_SF).build();
    }

    public static class GET extends RestCall {
        public GET(String url) {
            super(url);
        }

        @Override
        protected HttpRequestBase request() {
            return new HttpGet(super.url);
        }
    }

    public static class POST extends RestCall {
        public POST(String url) {
            super(url);
        }

        @Override
        protected HttpRequestBase request() {
            HttpPost post = new HttpPost(super.url);
            // A body that DMUtils.isNotEmpty rejects sends a POST with no entity.
            if (DMUtils.isNotEmpty(super.body)) post.setEntity(new StringEntity(super.body, "UTF-8"));
            return post;
        }
    }

    /**
     * Готовый результат исполнения
     */
    public static class RestResult {
        public int code;
        public String body;
        public byte[] bodyBytes;
        public Map<String, String> headers;

        public static RestResult of(final HttpResponse response) throws Exception {
            if (response == null) return error();
            RestResult r = new RestResult();
            r.code = response.getStatusLine().getStatusCode();
            // Any exception here, e.g. from a response that has no entity, propagates to send,
            // which turns it into error().
            Header hContentType = response.getEntity().getContentType();
            // Lowercasing lets the text check below match regardless of case; a missing header
            // gives "", which counts as text.
            String contentType = (hContentType == null) ? "" : DMUtils.lower(DMUtils.assertNull(hContentType.getValue()));
            // Exactly one of body or bodyBytes is filled, so callers must check the one that fits
            // the content type.
            if (isTextContentType(contentType))
                r.body = EntityUtils.toString(response.getEntity());
            else
                r.bodyBytes = EntityUtils.toByteArray(response.getEntity());
            r.headers = StreamDM.streamDM(response.getAllHeaders()).toMap(NameValuePair::getName, NameValuePair::getValue);
            return r;
        }

        public static RestResult error() {
            RestResult r = new RestResult();
            // 404 with an empty body stands for any failure to get a response; bodyBytes and
            // headers stay null.
            r.code = 404;
            r.body = "";
            return r;
        }

        public boolean isSuccess() {
            // Only 200 counts; other 2xx codes such as 204 report false.
            return this.code == 200;
        }

        private static boolean isTextContentType(String content) {
            if (DMUtils.isEmpty(content))  return true;
            String[] cTypes = new String[]{"text/html", "application/json", "text/plain", "application/xml", "text/xml"};
            // Matching by containment lets parameters follow the type, e.g. "application/json;
            // charset=utf-8" counts as text when checkContains finds "application/json" in it.
            return StreamDM.streamDM(cTypes).anyMatch(ct -> DMUtils.checkContains(content, ct));
        }

    }
}
