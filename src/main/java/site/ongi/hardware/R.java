package site.ongi.hardware;

public final class R {
    private R() {}
}
