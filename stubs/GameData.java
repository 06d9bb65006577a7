// Stand-in for the external in-game promotion (advertising) screen that the game opens from its
// "More games" menu entry. It offers the screen, requests no URL, and stays open until the right
// soft key.
public final class GameData {
    public static String pendingUrl;
    public static boolean hasProgress = true;

    public static void openScreen(String url, int mode) {
    }

    // Returns whether the screen stays open after key k (6 is the right soft key).
    public static boolean pollMenu(int k) {
        return k != 6;
    }
}
