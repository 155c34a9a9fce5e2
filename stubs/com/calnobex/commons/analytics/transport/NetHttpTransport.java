/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.analytics.transport;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.io.pagereader.api.ReadURLSettingsBuilder;
import com.calnobex.commons.io.pagereader.api.exception.HttpResponseIOExeption;
import com.calnobex.commons.io.pagereader.api.post.PostData;
import com.calnobex.commons.util.UnicodeURL;
import com.google.api.client.http.HttpMethods;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A google-http-client transport whose requests go through a PageReader, so its proxy, timeouts and
 * user agent apply. It sends GET and POST; the Google clients send other methods as a POST with
 * X-HTTP-Method-Override.
 */
public class NetHttpTransport extends HttpTransport {

    private final PageReader pageReader;

    public NetHttpTransport(PageReader pageReader) {
        this.pageReader = pageReader;
    }

    @Override
    public boolean supportsMethod(String method) {
        return HttpMethods.GET.equals(method) || HttpMethods.POST.equals(method);
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new Request(method, url);
    }

    private class Request extends LowLevelHttpRequest {
        private final String method;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public void addHeader(String name, String value) {
            // the reader sets its own User-Agent and hands on the body as it comes, not gzipped
            if (!name.equalsIgnoreCase("User-Agent") && !name.equalsIgnoreCase("Accept-Encoding")) {
                headers.merge(name, value, (first, next) -> first + ", " + next);
            }
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {
            if (getContentEncoding() != null) {
                headers.put("Content-Encoding", getContentEncoding());
            }
            ReadURLSettingsBuilder settings = new ReadURLSettingsBuilder().setHeaders(headers);
            if (HttpMethods.POST.equals(method)) {
                settings.setPostData(new PostData() {
                    @Override
                    public String getContentType() {
                        return Request.this.getContentType();
                    }

                    @Override
                    public void execute(OutputStream stream) throws IOException {
                        if (getStreamingContent() != null) {
                            getStreamingContent().writeTo(stream);
                        }
                    }
                });
            }
            try {
                return new Response(pageReader.getContent(new UnicodeURL(url), settings.build()));
            } catch (HttpResponseIOExeption e) {
                return new Response(e.getContent());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
    }

    private static class Response extends LowLevelHttpResponse {
        private final PageReaderContent content;
        private final List<String[]> headers = new ArrayList<>();

        Response(PageReaderContent content) {
            this.content = content;
            content.getHeaders().forEach((name, values) -> {
                if (name != null) {
                    values.forEach(value -> headers.add(new String[] {name, value}));
                }
            });
        }

        @Override
        public InputStream getContent() {
            return new ByteArrayInputStream(content.getPageBytes());
        }

        @Override
        public String getContentEncoding() {
            return null;
        }

        @Override
        public long getContentLength() {
            return content.getPageBytes().length;
        }

        @Override
        public String getContentType() {
            String type = content.getContentType();
            if (type.isEmpty()) {
                return null;
            }
            return content.getCharset() == null ? type : type + "; charset=" + content.getCharset();
        }

        @Override
        public String getStatusLine() {
            return null;
        }

        @Override
        public int getStatusCode() {
            return content.getResponseCode();
        }

        @Override
        public String getReasonPhrase() {
            return null;
        }

        @Override
        public int getHeaderCount() {
            return headers.size();
        }

        @Override
        public String getHeaderName(int index) {
            return headers.get(index)[0];
        }

        @Override
        public String getHeaderValue(int index) {
            return headers.get(index)[1];
        }
    }
}
