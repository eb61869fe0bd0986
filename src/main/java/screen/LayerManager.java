/*
 * Lazily makes one shared LayerManager, whose push attaches a layer at once and keeps no stack.
 */
package screen;

/**
 * レイヤを表示に取り付ける。
 */
public final class LayerManager {
	private static LayerManager instance;

	public static LayerManager getInstance() {
		if (instance == null) {
			instance = new LayerManager();
		}
		return instance;
	}

	public void push(Layer layer) {
		layer.attach();
	}
}
