/*
 * Shows a loading screen with a background image, a heading, several text lines and either a
 * progress bar or six animated dots. startLoading paints once and starts a LoadingThread bound to
 * this canvas. stopLoading clears that worker's running flag and returns the progress reached. The
 * package-level static helpers change progress and activeDot, and paint reads both on each
 * repaint. A positive tick total given to the constructor selects the bar; otherwise the dots are
 * drawn.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Экран загрузки с индикатором прогресса.
 */

public final class SplashCanvas extends Canvas {
    private int screenWidth, screenHeight;
    private Image logo;
    private Font lf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private int marginX, progressBarY;
    private int barHeight;
    private int progress, progressMax;
    private int activeDot;
    private LoadingThread worker;

    public SplashCanvas(int ticks) {
        // Full-screen mode is only requested when the profile string contains "2.", since
        // setFullScreenMode belongs to MIDP 2. The size is read afterwards, so it reflects the
        // full-screen bounds.
        if(System.getProperty("microedition.profiles").indexOf( "2.")> -1) {
            setFullScreenMode(true);        
        }        
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        barHeight = screenWidth / 15;
        // Centres a span of 11 bar units; for example, width 240 gives barHeight 16 and marginX
        // (240 - 176) / 2 = 32.
        marginX = (screenWidth - barHeight * 11) / 2;
        progressBarY = screenHeight - lf.getHeight() - 1;
        activeDot = 0;
        progress = 0;
        // A tick count of zero or less makes paint draw the dot animation instead of the bar.
        progressMax = ticks;
        try {
            // An IOException leaves logo null, and paint then skips the image.
            logo = Image.createImage("/fon.jpg");
        } catch (IOException exc) {
        }
        System.gc();
    }

    public final void startLoading() {
        this.repaint();
        worker = new LoadingThread(this);
        worker.start();
    }

    /**
     * Requires startLoading to have run first, because worker is only assigned there.
     */
    public final int stopLoading() {
        worker.running = false;
        return progress;
    }

    public final void paint(Graphics g) {
        g.setColor(0,0,0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(lf);
        int scrX = screenWidth/2, scrY = screenHeight/2, oH = lf.getHeight();
        if (logo != null) g.drawImage(logo, scrX, 0, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255,0,0);
	g.drawString("tRaShkOo ScRIpT", scrX, 0, Graphics.TOP | Graphics.HCENTER);

	// Most lines are drawn twice, first one pixel to the right in a darker shade and then on top
	// in the bright shade, which gives a drop shadow.
	g.drawString("by J. Doe", scrX + 1, scrY - oH, Graphics.TOP | Graphics.HCENTER);
	g.setColor(255,255,0);
	g.drawString("by J. Doe", scrX, scrY - oH, Graphics.TOP | Graphics.HCENTER);

	g.setColor(64, 128, 0);
	g.drawString("author@mail.example", scrX + 1, scrY + 4, Graphics.TOP | Graphics.HCENTER);
	g.setColor(64, 255, 64);
	g.drawString("author@mail.example", scrX, scrY + 4, Graphics.TOP | Graphics.HCENTER);

	g.setColor(64, 64, 255);
        g.drawString("http://site.example/", scrX, scrY + oH + 6, Graphics.TOP | Graphics.HCENTER);

	g.setColor(0, 128, 64);
	g.drawString("Loading...", scrX + 1, progressBarY - (oH + 2), Graphics.TOP | Graphics.HCENTER);
	g.setColor(0,255,64);
	g.drawString("Loading...", scrX, progressBarY - (oH + 2), Graphics.TOP | Graphics.HCENTER);
        if (this.progressMax > 0) {
            g.setColor(0, 192, 0);
            g.fillRect(marginX - barHeight / 2 - 1, progressBarY - 1, (barHeight << 1) * 6 + 2, barHeight / 2 + 2);
            g.setColor(0,0,64);
            g.fillRect(marginX - barHeight / 2, progressBarY, (barHeight << 1) * 6, barHeight / 2);
            g.setColor(0,255,64);
            // Raises progressMax when progress runs past it, so the filled part never exceeds its
            // frame.
            if (progress - 1 > progressMax) progressMax = progress - 1;
            // The full bar is 12 * barHeight pixels wide. With barHeight 16, progressMax 10 and
            // progress 6 the width is 192 * 5 / 10 = 96. At progress 0 the width is negative, and
            // MIDP fillRect draws nothing.
            int width = (barHeight << 1) * 6 * (progress - 1) / progressMax;
            g.fillRect(marginX - barHeight / 2, progressBarY, width, barHeight / 2);
        } else {
            // Six dots are spaced two bar units apart and only the one at activeDot is lit, so a
            // value of 6 or more lights none.
            for (int a = 0; a < 6; a++) {
                if (a == activeDot) g.setColor(0, 192, 0);
                else g.setColor(0, 64, 0);
                g.fillRect(marginX + (a << 1) * barHeight, progressBarY + 2, barHeight / 2, barHeight / 2);
                g.setColor(0, 64, 64);
                g.drawRect(marginX + (a << 1) * barHeight, progressBarY + 2, barHeight / 2, barHeight / 2);
            }
        }
    }

    /**
     * Post-increment returns the value before it is raised. advanceDot works the same way and
     * never wraps, so resetActiveDot is needed to restart the dot cycle.
     */
    static int incrementProgress(SplashCanvas canvas) {
        return canvas.progress++;
    }

    static int advanceDot(SplashCanvas canvas) {
        return canvas.activeDot++;
    }

    static int getActiveDot(SplashCanvas canvas) {
        return canvas.activeDot;
    }

    static int resetActiveDot(SplashCanvas canvas) {
        canvas.activeDot = 0;
        return 0;
    }
}
