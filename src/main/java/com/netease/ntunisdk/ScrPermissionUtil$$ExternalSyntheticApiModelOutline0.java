/*
 * An empty final class with no fields or methods, so it adds no behavior.
 */
package com.netease.ntunisdk;

public final class ScrPermissionUtil$$ExternalSyntheticApiModelOutline0 {

}
