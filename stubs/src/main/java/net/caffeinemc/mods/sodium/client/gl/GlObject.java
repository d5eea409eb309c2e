// Stand-in for Sodium 0.6's net.caffeinemc.mods.sodium.client.gl.GlObject: holds one GL object name.
package net.caffeinemc.mods.sodium.client.gl;

public abstract class GlObject {
    private static final int INVALID_HANDLE = Integer.MIN_VALUE;

    private int handle = INVALID_HANDLE;

    protected final void setHandle(int handle) {
        this.handle = handle;
    }

    public final int handle() {
        if (this.handle == INVALID_HANDLE) throw new IllegalStateException("Handle is not valid");
        return this.handle;
    }

    protected final void invalidateHandle() {
        this.handle = INVALID_HANDLE;
    }
}
