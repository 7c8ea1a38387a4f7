package requests;

/**
 * One server request as the customization's templates give it: a URL and an optional body, both
 * with %_x_% placeholders that are filled in place before the request is sent.
 */
public class RequestParameters {
    private String url;
    private String body;
    private String method = "GET";
    // 0 form data, 1 XML, 2 JSON
    private int bodyType;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getBodyType() {
        return bodyType;
    }

    public void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }

    /**
     * The URL followed by the body, as far as there is one.
     */
    public String getRawData() {
        return body == null ? url : url + body;
    }

    /**
     * A separate request with the same values, so that filling it leaves this one as it is.
     */
    public RequestParameters copy() {
        RequestParameters copy = new RequestParameters();
        copy.url = url;
        copy.body = body;
        copy.method = method;
        copy.bodyType = bodyType;
        return copy;
    }
}
