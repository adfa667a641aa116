package com.netease.ntunisdk.base;

/**
 * A game-pad event as handed to OnControllerListener.
 */
public class PadEvent {
}
