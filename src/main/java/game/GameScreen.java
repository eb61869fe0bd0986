package game;

/**
 * スタジオ画面 (Game.screen)。scale は画面の拡大率 (百分率、100 で等倍) で、BannerLayer が画面上に
 * 描くエフェクトアイコンの拡大に使う。
 */
public final class GameScreen {
	public int scale = 100;
}
