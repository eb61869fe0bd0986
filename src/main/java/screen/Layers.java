package screen;

import app.screen.BannerLayer;

/**
 * 既定のレイヤ。BASE_LAYER は上部バーとステータスバーを持つ BannerLayer を GameView に取り付ける。
 */
public final class Layers {
	public static final Layer BASE_LAYER = new Layer() {
		public void attach() {
			BannerLayer.initialize();
		}
	};

	public static final Overlay BASE_OVERLAY = new Overlay();
}
