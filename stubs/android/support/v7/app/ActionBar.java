// Stand-in for the Support Library's ActionBar, over android.app.ActionBar. a(), b() and c() keep
// their obfuscated names: the settings screen calls them with no argument, which tells no setter.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(int titleId) {
        bar.setTitle(titleId);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Display-option setters whose arguments are fixed; the framework's defaults stand. */
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void setDisplayShowHomeEnabled(boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }
}
