/** The loader object AppManager.newLoader hands out; start-up progress itself is drawn by DCHook. */
public final class LoadingScreen {
}
