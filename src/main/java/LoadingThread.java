/**
 * Moves the loading screen's progress and dots while the program loads.
 */
public final class LoadingThread extends Thread {
    /**
     * Cleared by another thread to end the loop; volatile so this thread sees the change.
     */
    public volatile boolean running = true;
    private SplashCanvas canvas;

    public LoadingThread(SplashCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        while (running) {
            SplashCanvas.incrementProgress(canvas);
            SplashCanvas.advanceDot(canvas);
            // Wraps the dot index once it passes 5, so the dots cycle.
            if (SplashCanvas.getActiveDot(canvas) > 5) SplashCanvas.resetActiveDot(canvas);
            canvas.repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }
}
