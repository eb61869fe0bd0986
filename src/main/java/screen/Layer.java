package screen;

/**
 * 画面レイヤ。LayerManager に push されると attach で表示に取り付けられる。
 */
public interface Layer {
	void attach();
}
