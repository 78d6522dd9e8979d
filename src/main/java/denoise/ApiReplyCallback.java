package denoise;

/** Receives the speech enhancement engine's authorisation code (0: authorised). */
public interface ApiReplyCallback {
    void onAuthResult(int code);
}
