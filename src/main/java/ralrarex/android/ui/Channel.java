/*
 * Plays one sound held in memory through a MediaPlayer that reads from the byte array through a
 * MediaDataSource. apply() gives up any slot the channel holds, asks SoundPlayer for a free one by
 * priority and attaches to it, then sets the volume and restarts from the beginning. stop()
 * unregisters and detaches before pausing.
 */
package ralrarex.android.ui;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;

import ralrarex.android.util.GrowableList;

/**
 * 1つの音. slot は音量グループ (0 または 1)、priority は再生枠を取るときの優先度.
 * 再生・停止は SoundPlayer の再生枠とリスナー登録を通す.
 */
public class Channel implements MediaPlayer.OnCompletionListener {

	/** 作られたすべてのチャンネル (SoundPlayer.suspend が止める) */
	public static GrowableList all = new GrowableList();

	public int slot;

	public int priority;

	private final MediaPlayer player;

	private final boolean loop;

	/** data は音声ファイルの中身 (ogg など) */
	public Channel(final byte[] data, int slot, int priority, boolean loop) throws IOException {
		this.slot = slot;
		this.priority = priority;
		this.loop = loop;
		this.player = new MediaPlayer();
		this.player.setDataSource(new MediaDataSource() {
			@Override
			public int readAt(long position, byte[] buffer, int offset, int size) {
				// Returning -1 at or past the end tells MediaPlayer that the data is over.
				if (position >= data.length) {
					return -1;
				}
				int n = Math.min(size, data.length - (int) position);
				System.arraycopy(data, (int) position, buffer, offset, n);
				return n;
			}

			@Override
			public long getSize() {
				return data.length;
			}

			@Override
			public void close() {
			}
		});
		this.player.setLooping(loop);
		this.player.setOnCompletionListener(this);
		// prepare() runs synchronously, so the constructor blocks until the sound is ready, and
		// only a prepared channel is added to Channel.all.
		this.player.prepare();
		Channel.all.add(this);
	}

	/**
	 * 音量を設定して頭から再生する. 空き枠が無ければ鳴らさない.
	 * ループする音は設定変更と一時停止からの再開のためにリスナー登録する.
	 */
	public void apply(int volume, boolean mute) {
		SoundPlayer sp = SoundPlayer.getInstance();
		// Detaching first means a replayed channel cannot end up holding two slots.
		sp.detach(this);
		int free = sp.findFreeSlot(this.priority);
		if (free == -1) {
			return;
		}
		sp.attach(free, this);
		if (this.loop) {
			sp.register(this);
		}
		update(volume, mute);
		this.player.seekTo(0);
		this.player.start();
	}

	/** 鳴っている音の音量を変える (volume は 0-255) */
	public void update(int volume, boolean mute) {
		// Maps 0-255 onto MediaPlayer's 0.0-1.0 range, so 128 gives about 0.50; mute forces 0.
		float v = mute ? 0f : volume / 255f;
		this.player.setVolume(v, v);
	}

	/** 止めて再生枠とリスナー登録を外す */
	public void stop() {
		SoundPlayer sp = SoundPlayer.getInstance();
		sp.unregister(this);
		sp.detach(this);
		if (this.player.isPlaying()) {
			this.player.pause();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A looping player does not complete, so only one-shot sounds reach this point, and each
		// gives back its slot when it ends.
		stop();
	}

}
