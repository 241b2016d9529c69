// Stand-in for the web-app runtime (a host program, not rebuilt): marks classes the runtime reaches by reflection.
package io.dcloud.common.DHInterface;

public interface IReflectAble {
}
