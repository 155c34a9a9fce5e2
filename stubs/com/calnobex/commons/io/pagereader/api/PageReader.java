/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api;

import com.calnobex.commons.io.pagereader.api.exception.HttpResponseIOExeption;
import com.calnobex.commons.io.pagereader.api.exception.TooManyRedirectsException;
import com.calnobex.commons.io.pagereader.api.post.PostData;
import com.calnobex.commons.io.pagereader.api.proxy.ProxySettings;
import com.calnobex.commons.util.RegPatternUtil;
import com.calnobex.commons.util.UnicodeURL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads pages over HTTP(S) with java.net. Follows redirects itself (at most 20) and keeps the cookies
 * it is sent, so a session lasts across its requests.
 */
public class PageReader {

    private static final int MAX_REDIRECTS = 20;
    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    private final Settings settings;
    private final CookieManager cookies = new CookieManager();

    /**
     * @param connectionTimeOut milliseconds
     * @param readTimeOut milliseconds
     * @param proxySettings null for a direct connection
     */
    public PageReader(int connectionTimeOut, int readTimeOut, ProxySettings proxySettings) {
        settings = new Settings(connectionTimeOut, readTimeOut, proxySettings);
    }

    public IPageReadersSettings getPageReaderSettings() {
        return settings;
    }

    /** GET of the URL, following redirects. */
    public PageReaderContent getContent(UnicodeURL url) throws IOException, InterruptedException {
        return getContent(url, new ReadURLSettingsBuilder().build());
    }

    /**
     * @throws TooManyRedirectsException when more than 20 redirects would have to be followed
     * @throws HttpResponseIOExeption when the answer has an error status (4xx, 5xx)
     */
    public PageReaderContent getContent(UnicodeURL url, ReadURLSettings readSettings) throws IOException, InterruptedException {
        UnicodeURL current = url;
        PostData postData = readSettings.postData;
        for (int redirects = 0; ; redirects++) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            PageReaderContent content = receive(connect(current.getURL(), readSettings.headers, postData), current);
            if (!readSettings.followRedirects || !content.needRedirect()) {
                if (content.getResponseCode() >= 400) {
                    throw new HttpResponseIOExeption(content);
                }
                return content;
            }
            if (redirects == MAX_REDIRECTS) {
                throw new TooManyRedirectsException(url.toUnicodeString());
            }
            current = content.getRedirectUrl();
            if (content.getResponseCode() != 307 && content.getResponseCode() != 308) {
                postData = null;
            }
        }
    }

    private HttpURLConnection connect(URL url, Map<String, String> headers, PostData postData) throws IOException {
        ProxySettings proxy = settings.proxySettings;
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection()
                : url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getProxyHost(), proxy.getProxyPort()))));
        if (proxy != null && proxy.getUser() != null && !proxy.getUser().isEmpty()) {
            String credentials = proxy.getUser() + ":" + proxy.getPassword();
            connection.setRequestProperty("Proxy-Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(settings.connectionTimeOut);
        connection.setReadTimeout(settings.readTimeOut);
        if (settings.userAgent != null) {
            connection.setRequestProperty("User-Agent", settings.userAgent);
        }
        // one Cookie header for all the cookies, as RFC 6265 asks
        List<String> cookieValues = cookies.get(cookieUri(url), Map.of()).get("Cookie");
        if (!cookieValues.isEmpty()) {
            connection.setRequestProperty("Cookie", String.join("; ", cookieValues));
        }
        headers.forEach(connection::setRequestProperty);
        if (postData != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            if (postData.getContentType() != null) {
                connection.setRequestProperty("Content-Type", postData.getContentType());
            }
            try (OutputStream out = connection.getOutputStream()) {
                postData.execute(out);
            }
        }
        return connection;
    }

    private PageReaderContent receive(HttpURLConnection connection, UnicodeURL requestUrl) throws IOException {
        int code = connection.getResponseCode();
        cookies.put(cookieUri(connection.getURL()), connection.getHeaderFields());
        String location = connection.getHeaderField("Location");
        UnicodeURL redirectUrl = code / 100 == 3 && location != null
                ? new UnicodeURL(new URL(connection.getURL(), location)) : null;
        byte[] bytes;
        try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            bytes = in == null ? new byte[0] : in.readAllBytes();
        }
        String type = connection.getContentType() == null ? "" : connection.getContentType();
        return new PageReaderContent(code, requestUrl, redirectUrl, RegPatternUtil.getMatch(type, CHARSET, 1),
                type.split(";")[0].trim(), bytes, connection.getHeaderFields());
    }

    private static URI cookieUri(URL url) throws MalformedURLException {
        try {
            return new URI(url.getProtocol(), url.getHost(), url.getPath(), null);
        } catch (URISyntaxException e) {
            throw new MalformedURLException(e.getMessage());
        }
    }

    private static class Settings implements IPageReadersSettings {
        private final int connectionTimeOut;
        private final int readTimeOut;
        private final ProxySettings proxySettings;
        private volatile String userAgent;

        Settings(int connectionTimeOut, int readTimeOut, ProxySettings proxySettings) {
            this.connectionTimeOut = connectionTimeOut;
            this.readTimeOut = readTimeOut;
            this.proxySettings = proxySettings;
        }

        @Override
        public int getConnectionTimeOut() {
            return connectionTimeOut;
        }

        @Override
        public int getReadTimeOut() {
            return readTimeOut;
        }

        @Override
        public ProxySettings getProxySettings() {
            return proxySettings;
        }

        @Override
        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }
    }
}
