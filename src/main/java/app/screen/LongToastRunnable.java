/*
 * Shows the screen's statusMessage as a long toast in the screen's app context. The screen is
 * fixed at construction, and the message is read only when run.
 */
package app.screen;

import android.widget.Toast;

/**
 * Toast task.
 */
final class LongToastRunnable implements Runnable
{
    /**
     * Screen
     */
    final GameScreen screen;

    /**
     * Constructor
     */
    LongToastRunnable(GameScreen screen)
    {
        // エイリアス
        this.screen = screen;
    }

    /**
     * 実行する。
     */
    @Override
    public final void run()
    {
        Toast.makeText(this.screen.app, this.screen.statusMessage, Toast.LENGTH_LONG).show();
    }
}
