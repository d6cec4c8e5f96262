// Stand-in for android-gif-drawable (pl.droidsonroids.gif), whose native libraries cannot load
// here: only the members the app calls.
package pl.droidsonroids.gif;

/**
 * Told by GifDrawable each time it has shown its last frame and starts over.
 */
public interface AnimationListener {
    /**
     * @param loopNumber the number of the loop just finished, from 0
     */
    void onAnimationCompleted(int loopNumber);
}
