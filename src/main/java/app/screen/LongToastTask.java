/*
 * Shows the screen's current statusMessage as a long toast in its app context. The message is read
 * when run, not when the task is built.
 */
package app.screen;

import android.widget.Toast;

/**
 * Toast task.
 */
final class LongToastTask implements Runnable
{
    /**
     * Screen
     */
    final GameScreen screen;

    /**
     * Constructor
     */
    LongToastTask(GameScreen screen)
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
