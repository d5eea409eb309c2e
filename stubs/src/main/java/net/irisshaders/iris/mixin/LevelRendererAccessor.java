// Stand-in for Iris's net.irisshaders.iris.mixin.LevelRendererAccessor: Iris's view of the LevelRenderer (a type only here).
package net.irisshaders.iris.mixin;

public interface LevelRendererAccessor {
}
