package mobi.rennovik.taskmanagerpro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
