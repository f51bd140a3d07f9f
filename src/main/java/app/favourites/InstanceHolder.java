package app.favourites;

public class InstanceHolder {
    public static InstanceHolder instance;
}
