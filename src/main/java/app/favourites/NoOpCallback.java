package app.favourites;

public final class NoOpCallback implements f.h.a.g_2 {
    // No-op implementation
}
