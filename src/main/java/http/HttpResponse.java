package http;

/**
 * One answer of HttpFetcher.fetch: the status code, the Content-Type header (or "") and the body
 * read as UTF-8 text.
 */
public final class HttpResponse {
    public final int status;
    public final String contentType;
    public final String body;

    public HttpResponse(int status, String contentType, String body) {
        this.status = status;
        this.contentType = contentType == null ? "" : contentType;
        this.body = body == null ? "" : body;
    }
}
