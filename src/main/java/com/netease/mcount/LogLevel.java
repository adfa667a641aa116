/*
 * Enum with a single level; the level's name is what gets stored.
 */
package com.netease.mcount;

/**
 * The server config's log_level, stored by name; DISABLED is its default.
 */
public enum LogLevel {
    DISABLED
}
