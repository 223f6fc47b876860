package com.infoengine.log;

public final class RequestStatistic {

    private final String host;
    private final long elapsedMillis;
    private final int redirects;
    private final int activeCount;
    private final String method;
    private final String result;
    private final String detail;
    private final String user;

    public RequestStatistic(String host, long elapsedMillis, int redirects, int activeCount, String method,
                            String result, String detail, String user) {
        this.host = host;
        this.elapsedMillis = elapsedMillis;
        this.redirects = redirects;
        this.activeCount = activeCount;
        this.method = method;
        this.result = result;
        this.detail = detail;
        this.user = user;
    }

    @Override
    public String toString() {
        return host + ", " + elapsedMillis + ", " + redirects + ", " + activeCount + ", " + method + ", " +
               result + ", " + detail + ", " + user;
    }
}
