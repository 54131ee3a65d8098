package com.google.firebase.a;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.c.bb;

public final class a {

  private final bb a;

  public a(bb measurement) {
    com.google.android.gms.common.internal.c.a(measurement);
    this.a = measurement;
  }

  public static class c {

  }

  public static class b {

  }

  public static class a_2 {

  }

  public static a a(Context context) {
    return bb.a(context).n();
  }

  /**
   * Forwards name and params unchanged; this method adds no checks of its own.
   */
  public void a(String name, Bundle params) {
    this.a.m().a(name, params);
  }
}
