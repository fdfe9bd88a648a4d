public final class Controls {
    /* a setting: whether the touch grid is drawn over the text */
    public static boolean showTouchGrid;
}
