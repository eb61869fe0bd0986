package ralrarex.android.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.StreamIO;

/**
 * Numbered records of a store, one file each ("rms/&lt;store&gt;_&lt;record&gt;" in the app's
 * files dir). Records are numbered from 0 with no gaps; every write goes straight to its file.
 */
public final class RecordStore {

	private final int store;

	private RecordStore(int store) {
		this.store = store;
	}

	static File root() {
		return new File(IApplication.getInstance().getFilesDir(), "rms");
	}

	private File file(int rec) {
		return new File(root(), this.store + "_" + rec);
	}

	public static RecordStore open(int store) {
		return new RecordStore(store);
	}

	// ファイルは書き込みごとに閉じているので何もしない
	public static void close() {
	}

	public int size() {
		int n = 0;
		while (this.file(n).exists()) {
			n++;
		}
		return n;
	}

	public int length(int rec) {
		return (int) this.file(rec).length();
	}

	public byte[] read(int rec) throws IOException {
		InputStream in = new FileInputStream(this.file(rec));
		try {
			return StreamIO.readAll(in);
		} finally {
			in.close();
		}
	}

	public void write(int rec, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(this.file(rec));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static byte[] read(int store, int rec) throws IOException {
		return open(store).read(rec);
	}

	/**
	 * Writes the normal save of slot 0 (record 1 of store 0), the slot whose summary the callers
	 * update after a download.
	 */
	public static void save(byte[] data) throws IOException {
		open(0).write(1, data);
	}
}
