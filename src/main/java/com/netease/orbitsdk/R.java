package com.netease.orbitsdk;

public final class R {

  private R() {

  }
}
