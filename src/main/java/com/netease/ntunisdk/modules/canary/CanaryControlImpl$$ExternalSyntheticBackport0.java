/*
 * Declares an empty final class in the canary package; it has no fields, methods or constructors
 * of its own.
 */
package com.netease.ntunisdk.modules.canary;

public final class CanaryControlImpl$$ExternalSyntheticBackport0 {}
