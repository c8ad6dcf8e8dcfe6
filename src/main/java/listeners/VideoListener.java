package listeners;

/**
 * What K4LVideoTrimmer reports of its player.
 */
public interface VideoListener {

    void onVideoPrepared();
}
