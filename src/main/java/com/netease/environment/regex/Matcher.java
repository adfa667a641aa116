/*
 * Abstract cursor over the matches of one Pattern, so callers never touch the JDK types. Read
 * start, end and group only after find has returned true.
 */
package com.netease.environment.regex;

/**
 * One search of a pattern over a text: find moves to the next match, and start, end and group
 * describe the current one.
 */
public abstract class Matcher {

    public abstract boolean find();

    public abstract int start();

    public abstract int end();

    public abstract String group();
}
