package denoise;

/** The app's one SeManager. */
public final class SeManagerHolder {
    public static final SeManager instance = new SeManager();

    private SeManagerHolder() {
    }
}
