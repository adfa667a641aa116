package com.netease.ntunisdk.calendar;

public final class R {
}
