/*
 * Shows the screen's statusMessage as a short toast using the screen's app context. The message is
 * read at run time rather than at construction.
 */
package app.screen;

import android.widget.Toast;

/**
 * Toast task.
 */
final class ShortToastRunnable implements Runnable
{
    /**
     * Screen
     */
    final GameScreen screen;

    /**
     * Constructor
     */
    ShortToastRunnable(GameScreen screen)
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
        Toast.makeText(this.screen.app, this.screen.statusMessage, Toast.LENGTH_SHORT).show();
    }
}
