// Stand-in for the AppsFlyer SDK's DeepLinkResult (the SDK cannot be reached here): the outcome of a
// deep link lookup, built by a test and handed to AppsFlyerLib.deliverDeepLink.
package com.appsflyer.deeplink;

public class DeepLinkResult {
    public enum Status {
        FOUND,
        NOT_FOUND,
        ERROR
    }

    public enum Error {
        TIMEOUT,
        NETWORK,
        UNEXPECTED
    }

    private final Status status;
    private final DeepLink deepLink;
    private final Error error;

    public DeepLinkResult(Status status, DeepLink deepLink, Error error) {
        this.status = status;
        this.deepLink = deepLink;
        this.error = error;
    }

    public static DeepLinkResult found(DeepLink deepLink) {
        return new DeepLinkResult(Status.FOUND, deepLink, null);
    }

    public static DeepLinkResult notFound() {
        return new DeepLinkResult(Status.NOT_FOUND, null, null);
    }

    public static DeepLinkResult failed(Error error) {
        return new DeepLinkResult(Status.ERROR, null, error);
    }

    public Status getStatus() {
        return status;
    }

    public DeepLink getDeepLink() {
        return deepLink;
    }

    public Error getError() {
        return error;
    }
}
