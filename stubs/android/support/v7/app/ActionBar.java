// Stand-in for the Support Library's (obfuscated) ActionBar, over android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setTitle */
    public void a(int titleId) {
        bar.setTitle(titleId);
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Display-option setters whose arguments are fixed; the framework's defaults stand. */
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    /** setDisplayShowHomeEnabled: the settings screen sets its title after turning this off. */
    public void b(boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }
}
