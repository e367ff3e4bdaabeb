// Stand-in for the Support Library's (obfuscated) ActionBar, over android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayShowTitleEnabled */
    public void b(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }
}
