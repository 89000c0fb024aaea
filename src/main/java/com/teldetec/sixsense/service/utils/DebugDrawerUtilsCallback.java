/*
 * Implements the debug drawer callback by holding a DebugDrawerUtils instance in a public final
 * field, which the constructor sets once.
 */
package com.teldetec.sixsense.service.utils;

import debugdrawer.DebugDrawerCallbackBase;

/** Callback bound to a {@link DebugDrawerUtils} instance. */
public final class DebugDrawerUtilsCallback implements DebugDrawerCallbackBase.DebugDrawerCallback {

  public final DebugDrawerUtils debugDrawerUtils;

  public DebugDrawerUtilsCallback(DebugDrawerUtils debugDrawerUtils) {
    this.debugDrawerUtils = debugDrawerUtils;
  }

}
