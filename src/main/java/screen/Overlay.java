package screen;

/**
 * 画面の一番上に重ねるレイヤの目印 (BaseForm.overlay)。
 */
public final class Overlay {
}
