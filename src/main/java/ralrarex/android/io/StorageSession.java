package ralrarex.android.io;

import java.io.IOException;

/**
 * First-run storage setup: each advance() adds one empty record at the end of the store.
 */
public final class StorageSession {

	private final RecordStore store;

	private StorageSession(RecordStore store) {
		this.store = store;
	}

	// 保存先フォルダを作る
	public static void prepare() {
		RecordStore.root().mkdirs();
	}

	public static StorageSession open(int store) {
		return new StorageSession(RecordStore.open(store));
	}

	public void advance() throws IOException {
		this.store.write(this.store.size(), new byte[0]);
	}

	public static void close() {
		RecordStore.close();
	}
}
